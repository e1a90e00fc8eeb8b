/*
 * Reads a media item's length from its metadata with MediaMetadataRetriever.
 */
package com.jj.slowmotion.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

public class VideoControl {

    /**
     * The media's length in milliseconds, 0 when it reports none.
     */
    public static long getDuration(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(context, uri);
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The metadata is a string of milliseconds, so "5000" gives 5000; a non-numeric string
        // would throw NumberFormatException.
        return time == null ? 0 : Long.parseLong(time);
    }
}
