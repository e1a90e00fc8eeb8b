/*
 * Shared helpers inherited by the app's screens: folder creation on external storage, the bundled
 * typeface, temp file removal, banner loading, opening a link, and a blocking dialog that closes
 * the screen. None of them keeps state; each acts on the calling activity.
 */
package com.jj.slowmotion.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jj.slowmotion.R;

import java.io.File;

/**
 * Parent of the app's screens: the app folders on external storage, the app font, temp files,
 * the banner, store links and the dialog for a device that can't run ffmpeg.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Creates the folder and any missing parents under external storage and returns its absolute
     * path. The result of mkdirs is ignored, so the path comes back whether the folder already
     * existed, was made or could not be made.
     */
    public String makeAppFolder(String folderName) {
        File folder = new File(Environment.getExternalStorageDirectory(), folderName);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /**
     * Works like makeAppFolder but under a given parent path; ToolActivity chains the two to get
     * VideoMotion/video.
     */
    public String makeSubAppFolder(String appFolder, String subFolderName) {
        File folder = new File(appFolder, subFolderName);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public Typeface setCustomFont() {
        // Builds a new Typeface from the asset on every call; both the overlay and the toolbar
        // title use it.
        return Typeface.createFromAsset(getAssets(), "fonts/aftaserifthin.otf");
    }

    /**
     * Deletes a temporary file. A null path, as when no song was chosen, deletes nothing.
     */
    public void deleteTempFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    public void showBannerAds(AdView adView) {
        // Makes the banner visible and requests an ad with a default request.
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void rateApp(String url) {
        // Opens whichever app handles the url through a VIEW intent.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void showUnsupportedExceptionDialog() {
        // The dialog can't be cancelled, so OK is the only way out, and OK finishes this activity.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new finishActivityListener())
                .create()
                .show();

    }

    /**
     * Closing on OK: without a working binary nothing on this screen can be saved.
     */
    class finishActivityListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int which) {

            finish();
        }
    }
}
