/*
 * Robolectric tests of MusicActivity, the screen that lays a chosen song under the video. Each
 * test makes a 6-second silent video and a 5-second song with the host's ffmpeg, and registers
 * Songs as the media store so the song list has one row. It also tells Robolectric's media shadows
 * that the copied song at VideoMotion/audio/audio.mp3 lasts 5000 ms. Tests drive the screen
 * through its list, seek bar and buttons, wait with Media.waitFor for the real ffmpeg work, then
 * check the files left behind and the intent sent to SaveActivity.
 */
package com.jj.slowmotion.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jj.slowmotion.Media;
import com.jj.slowmotion.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {

    /** The device's media store: one audio row per song the test puts there. */
    public static class Songs extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates sees the rows setUp adds; setUp
         * clears it so rows don't carry over between tests. Each row follows the cursor's column
         * order: id, file path, display name, album, album id.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Projection, selection and sort order are ignored: every query returns all rows with
            // these five columns.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File video;
    private File song;
    private File audioCopy;

    @Before
    public void setUp() throws Exception {
        // The video has no sound, so any audio in a saved video must come from the song.
        video = Media.video(folder.newFile("in.mp4"), 6, false);
        song = Media.song(folder.newFile("song.mp3"), 5);
        Songs.rows.clear();
        // The DATA column holds the real song's path, which the screen copies.
        Songs.rows.add(new Object[]{1, song.getAbsolutePath(), "song.mp3", "Sines", 7});
        // Registered under MediaStore.AUTHORITY, so the screen's audio queries reach Songs.
        Robolectric.setupContentProvider(Songs.class, MediaStore.AUTHORITY);
        // What the device knows of the copied song: its length.
        audioCopy = new File(Environment.getExternalStorageDirectory(), "VideoMotion/audio/audio.mp3");
        // The shadows answer by path: a retriever on the copy reports 5000 ms, and a MediaPlayer
        // on it gets a 5000 ms track prepared with no delay.
        ShadowMediaMetadataRetriever.addMetadata(audioCopy.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioCopy.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /**
     * setup runs create, start and resume. Without the grant, the screen has to ask for
     * READ_EXTERNAL_STORAGE itself.
     */
    private ActivityController<MusicActivity> start(boolean permission) {
        if (permission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicActivity.class).putExtra("VideoPath", video.getAbsolutePath());
        return Robolectric.buildActivity(MusicActivity.class, intent).setup();
    }

    private MusicActivity chooseSong(MusicActivity activity) throws Exception {
        ((ListView) activity.findViewById(R.id.audio_list)).performItemClick(null, 0, 0);
        // Tapping row 0 starts the copy and the preview. The label reads isPlaying once the player
        // runs, and waitFor polls for that.
        final TextView playStop = activity.findViewById(R.id.play_stop);
        Media.waitFor(() -> "isPlaying".equals(playStop.getText().toString()));
        return activity;
    }

    private Intent savedVideo(MusicActivity activity) throws Exception {
        // Save finishes the screen only on success, so waiting for isFinishing waits out ffmpeg;
        // the next started activity is then the hand-off.
        activity.findViewById(R.id.save_btn_music).performClick();
        Media.waitFor(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    private int image(ImageView view) {
        // Reads which drawable resource the ImageView shows, through its shadow.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheDevicesSongs() {
        ListView list = start(true).get().findViewById(R.id.audio_list);
        // One provider row gives one list entry, showing the display name, the album and the
        // default art image.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("song.mp3", ((TextView) row.findViewById(R.id.audio_name)).getText().toString());
        assertEquals("Sines", ((TextView) row.findViewById(R.id.row_album)).getText().toString());
        assertEquals(R.drawable.ic_default_art, image((ImageView) row.findViewById(R.id.audio_tumb)));
    }

    @Test
    public void asksForThePermissionAndLoadsTheListOnceGranted() {
        MusicActivity activity = start(false).get();
        ListView list = activity.findViewById(R.id.audio_list);
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // The permission request uses code 5000, so the callbacks below are called with the same
        // code.
        assertEquals(5000, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A denial shows the toast and leaves the list without an adapter.
        activity.onRequestPermissionsResult(5000, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Until you grant the permission, we canot display the names", ShadowToast.getTextOfLatestToast());
        assertNull(list.getAdapter());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // After the grant, the same callback fills the list.
        activity.onRequestPermissionsResult(5000, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void choosingASongCopiesItAndPlaysItThePlayButtonToggles() throws Exception {
        MusicActivity activity = chooseSong(start(true).get());
        assertTrue(audioCopy.exists());
        // The copy has the same length as the song.
        assertEquals(song.length(), audioCopy.length());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_control_layout).getVisibility());
        assertEquals("song.mp3", ((TextView) activity.findViewById(R.id.song_name)).getText().toString());
        // mp is read by reflection; it is the preview player the play button controls.
        MediaPlayer player = ReflectionHelpers.getField(activity, "mp");
        assertTrue(player.isPlaying());

        // Each click flips both the player and the icon: pause icon while playing, play icon while
        // paused.
        ImageView play = activity.findViewById(R.id.play_music);
        assertEquals(R.drawable.ic_btn_pause, image(play));
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_btn_play, image(play));
        play.performClick();
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_btn_pause, image(play));
    }

    @Test
    public void thePreviewPausesAndResumesWithTheScreen() throws Exception {
        ActivityController<MusicActivity> controller = start(true);
        MediaPlayer player = ReflectionHelpers.getField(chooseSong(controller.get()), "mp");
        // pause stops the preview and resume restarts it.
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());
        // Closed, the screen leaves no position updates running.
        controller.pause().stop().destroy();
        // The handler and the runnable are read by reflection to check that none is still queued.
        Handler handler = ReflectionHelpers.getField(controller.get(), "mHandler");
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(controller.get(), "UpdateSongTime")));
    }

    @Test
    public void saveCutsTheSongFromTheDragAndLaysItUnderTheVideo() throws Exception {
        MusicActivity activity = chooseSong(start(true).get());
        SeekBar seekBar = activity.findViewById(R.id.play_seekbar_music);
        // The listener is driven by hand the way a drag would drive it: start, move to 2000 with
        // fromUser true, stop.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(2000);
        listener.onProgressChanged(seekBar, 2000, true);
        listener.onStopTrackingTouch(seekBar);

        Intent saved = savedVideo(activity);
        File result = new File(saved.getStringExtra("VideoPath"));
        assertEquals(SaveActivity.class.getName(), saved.getComponent().getClassName());
        // The output name and folder follow ToolActivity's pattern: Vid_ and digits, under
        // VideoMotion/video.
        assertTrue(result.getName().matches("Vid_\\d+\\.mp4"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "VideoMotion/video"), result.getParentFile());
        // The 5 s song from 00:00:02 leaves 3 s, shorter than the 6 s video.
        assertEquals(3, Media.duration(result, "a"), 0.3);
        // The picture is only checked to be longer than 2.5 s.
        assertTrue(Media.duration(result, "v") > 2.5);
        // A successful save leaves neither the input video, the song copy nor the default.mp3 cut.
        assertFalse(video.exists());
        assertFalse(audioCopy.exists());
        assertFalse(new File(audioCopy.getParentFile(), "default.mp3").exists());
    }

    @Test
    public void saveWithoutADragCutsFromTheFirstSecond() throws Exception {
        // A cut left by an earlier save is written over.
        File leftover = new File(audioCopy.getParentFile(), "default.mp3");
        // The audio folder may not exist before any copy, so it is made first.
        leftover.getParentFile().mkdirs();
        Files.write(leftover.toPath(), "old cut".getBytes());
        File result = new File(savedVideo(chooseSong(start(true).get())).getStringExtra("VideoPath"));
        // Without a drag, the cut starts at second 1: the 5 s song leaves 4 s, within 0.3 s.
        assertEquals(4, Media.duration(result, "a"), 0.3);
    }

    @Test
    public void saveWithoutASongAsksForOneAndLeavesTheScreenUsable() {
        MusicActivity activity = start(true).get();
        // With no song chosen, save shows the toast, opens no dialog and keeps the screen open.
        activity.findViewById(R.id.save_btn_music).performClick();
        assertEquals("Select song", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anFfmpegFailureShowsItsToastAndTheScreenStays() throws Exception {
        // Replacing the song with text lets the copy succeed but makes ffmpeg fail on it.
        Files.write(song.toPath(), "not audio".getBytes());
        MusicActivity activity = start(true).get();
        ((ListView) activity.findViewById(R.id.audio_list)).performItemClick(null, 0, 0);
        // Waits only for the copy to appear, then saves.
        Media.waitFor(audioCopy::exists);
        activity.findViewById(R.id.save_btn_music).performClick();
        Media.waitFor(() -> "Failed to save Video".equals(ShadowToast.getTextOfLatestToast()));
        // The last dialog opened is no longer showing; the screen stays and the input video is
        // kept.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertTrue(video.exists());
    }

    @Test
    public void closeAndBackStopThePreviewDeleteTheCopyAndReturnTheOriginalVideo() throws Exception {
        // 0 stands for the back key; each pass starts a fresh screen with a fresh song choice.
        for (int close : new int[]{R.id.close_btn_music, R.id.btn_close, 0}) {
            MusicActivity activity = chooseSong(start(true).get());
            MediaPlayer player = ReflectionHelpers.getField(activity, "mp");
            if (close == 0) {
                activity.onBackPressed();
            } else {
                activity.findViewById(close).performClick();
            }
            // Every way out stops the preview, deletes the copy and returns the untouched input
            // path to SaveActivity.
            assertFalse(player.isPlaying());
            assertFalse(audioCopy.exists());
            assertTrue(activity.isFinishing());
            Intent back = shadowOf(activity).getNextStartedActivity();
            assertEquals(SaveActivity.class.getName(), back.getComponent().getClassName());
            assertEquals(video.getAbsolutePath(), back.getStringExtra("VideoPath"));
        }
    }
}
