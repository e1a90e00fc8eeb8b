/*
 * Robolectric tests that start SaveActivity with a generated video passed as its "VideoPath"
 * extra, then click its buttons and check what follows. They check the started intents, the files
 * written to external storage, the media store inserts, the dialogs and the banner's visibility.
 * The Scanner shadow and the Player subclass take the place of the device's media scanner and
 * player so that sharing and playback run without a device. setUp resets the static rating flag
 * and registers a content provider before each activity starts, so each test begins from the same
 * state.
 */
package com.jj.slowmotion.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.VideoView;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {

    /**
     * The exact uri the Scanner shadow reports back; the share test expects this value in the send
     * intent's EXTRA_STREAM, which shows that the scanned uri is shared rather than a file uri.
     */
    static final Uri SCANNED = Uri.parse("content://media/external/video/media/7");

    /** The device's media scanner: it answers each scan with the file's media store uri. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Only the first path is answered, and it is answered at once on the calling thread;
            // any other paths in the same call get no callback. The shadow is in effect only in
            // tests that name it in @Config.
            callback.onScanCompleted(paths[0], SCANNED);
        }
    }

    /** The device's player of a video of the given size. */
    static class Player extends MediaPlayer {
        final int width, height;
        /**
         * Counts calls to start(); the override never calls the real player, so nothing plays and
         * the tests can read how often the activity started playback.
         */
        int starts;

        Player(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public int getVideoWidth() {
            return width;
        }

        @Override
        public int getVideoHeight() {
            return height;
        }

        @Override
        public void start() {
            starts++;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File video;
    private SaveActivity activity;

    @Before
    public void setUp() throws Exception {
        // The flag is static, and the rating test sets it to 0. Resetting it to 1, the value the
        // rating test shows after the user rates, keeps the rating dialog out of the other tests'
        // share taps.
        SaveActivity.rateAppFlag = 1;
        video = Media.video(folder.newFile("in.mp4"), 1, true);
        // A device's media store takes the DATA column from an app that targets API 28.
        Robolectric.setupContentProvider(MusicActivityTest.Songs.class, MediaStore.AUTHORITY);
        // The activity is built only after the provider is registered, so any media store call it
        // makes in onCreate reaches that provider.
        start();
    }

    private void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class).putExtra("VideoPath", video.getAbsolutePath());
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and have sizes before the tests read them.
        activity = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
    }

    private boolean shows(String text) {
        // Runs pending main-thread work first, so text posted by background saves is on screen
        // before the search. FIND_VIEWS_WITH_TEXT matches a contained substring and ignores case.
        Media.idle();
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void playsTheVideoFittedIntoItsContainerAndLoops() {
        VideoView videoView = activity.findViewById(R.id.save_videoview);
        View container = activity.findViewById(R.id.layout_surface_view);
        ShadowVideoView shadow = shadowOf(videoView);
        assertEquals(video.getAbsolutePath(), shadow.getVideoPath());
        int width = container.getWidth(), height = container.getHeight();
        // The container must be narrower than 4:3 for the 160x120 player to count as the wider
        // case below.
        assertTrue(width > 0 && height > 0 && width / (float) height < 160 / 120f);

        // Wider than the container: full width, height by the ratio.
        Player wide = new Player(160, 120);
        shadow.getOnPreparedListener().onPrepared(wide);
        assertEquals(width, videoView.getLayoutParams().width);
        // The width fills the container and the height follows the 4:3 ratio; a container 480 wide
        // would give (int)(480 / 1.333f) = 360.
        assertEquals((int) (width / (160 / 120f)), videoView.getLayoutParams().height);
        assertEquals(1, wide.starts);

        // Taller: full height, width by the ratio.
        Player tall = new Player(100, 1000);
        shadow.getOnPreparedListener().onPrepared(tall);
        // A ratio of 100/1000 gives a width of 0.1 of the container height; a height of 800 would
        // give 80.
        assertEquals((int) (0.1f * height), videoView.getLayoutParams().width);
        assertEquals(height, videoView.getLayoutParams().height);

        shadow.getOnCompletionListener().onCompletion(tall);
        // The first start came from onPrepared and the second from the completion listener
        // restarting playback, which is how the video loops.
        assertEquals(2, tall.starts);
    }

    @Test
    public void saveCopiesTheVideoOnceAndAddsItToTheMediaStore() throws Exception {
        File saved = new File(Environment.getExternalStorageDirectory(), "VideoMotion/video");
        activity.findViewById(R.id.save).performClick();
        Media.waitFor(() -> shows("File Saved"));
        File[] copies = saved.listFiles();
        assertEquals(1, copies.length);
        // A copy is named "Vid_" plus digits plus ".mp4" and is written under VideoMotion/video in
        // external storage.
        assertTrue(copies[0].getName().matches("Vid_\\d+\\.mp4"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(copies[0].toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        // The DATA column must hold the copy's absolute path, which is why setUp registers a
        // provider that takes DATA.
        assertEquals(copies[0].getAbsolutePath(), inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));

        activity.findViewById(R.id.save).performClick();
        // A second click gives a different message and must not write a second copy.
        Media.waitFor(() -> shows("File Already Saved"));
        assertEquals(1, saved.listFiles().length);
    }

    @Test
    public void aFailedSaveSaysSoAndCanBeTriedAgain() throws Exception {
        byte[] bytes = Files.readAllBytes(video.toPath());
        // Deleting the input makes the copy fail. Restoring the same bytes later shows that a
        // failed save does not stop the same activity from saving again.
        video.delete();
        activity.findViewById(R.id.save).performClick();
        Media.waitFor(() -> shows("Failed to save Video"));
        assertFalse(shows("File Saved"));
        Files.write(video.toPath(), bytes);
        activity.findViewById(R.id.save).performClick();
        Media.waitFor(() -> shows("File Saved"));
    }

    @Test
    @Config(shadows = Scanner.class)
    public void shareOpensAChooserWithTheScannedVideo() {
        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Video", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(SCANNED, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backDeletesTheVideoAndLeaves() {
        activity.findViewById(R.id.btn_back_save).performClick();
        assertFalse(video.exists());
        // Back removes the input file as well as finishing the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachToolOpensItsScreenWithTheVideo() {
        int[] tools = {R.id.video_music, R.id.video_filter, R.id.video_reverse, R.id.video_text};
        Class<?>[] screens = {MusicActivity.class, FilterActivity.class, VideoReverseActivity.class, AddTextToVideo.class};
        Intent started = null;
        for (int i = 0; i < tools.length; i++) {
            if (i > 0) {
                // Each tool click finishes the activity, so every tool after the first needs a
                // fresh one.
                start();
            }
            activity.findViewById(tools[i]).performClick();
            started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(video.getAbsolutePath(), started.getStringExtra("VideoPath"));
            assertTrue(activity.isFinishing());
            // Opening a tool forwards the same path and keeps the file, unlike back.
            assertTrue(video.exists());
        }
        // Only the last intent, the one for AddTextToVideo, is checked for the default overlay
        // text.
        assertEquals("Double Tap To Edit", started.getStringExtra("defaulttext"));
    }

    @Test
    public void storeIconsOpenTheirStorePages() {
        int[] icons = {R.id.app_loopvideo, R.id.app_gifmaker, R.id.app_avtrimmer, R.id.app_videokit, R.id.app_videoreverser};
        String[] apps = {"loopvideo", "gifmaker", "videotrimmerandmp3cutter", "videoeditorandtoolbox", "videoreverser"};
        for (int i = 0; i < icons.length; i++) {
            activity.findViewById(icons[i]).performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.jj." + apps[i], view.getDataString());
        }
    }

    /**
     * Taps share until a dialog shows, giving up after 60 taps. The isShowing check is needed
     * because getLatestAlertDialog can still return an earlier dialog that was dismissed.
     */
    private AlertDialog tapUntilAskedToRate() {
        for (int tap = 0; tap < 60; tap++) {
            activity.findViewById(R.id.share).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("never asked to rate");
    }

    @Test
    public void someTapsAskToRateUntilRated() throws Exception {
        // 0 lets the rating prompt appear.
        SaveActivity.rateAppFlag = 0;
        AlertDialog later = tapUntilAskedToRate();
        later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Media.idle();
        assertFalse(later.isShowing());
        // "Later" only dismisses the dialog and leaves the flag at 0, so the prompt can come back.
        assertEquals(0, SaveActivity.rateAppFlag);

        tapUntilAskedToRate().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Media.idle();
        assertEquals(1, SaveActivity.rateAppFlag);
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The share taps queued chooser intents ahead of the store intent, so earlier intents are
        // skipped up to the first ACTION_VIEW.
        while (!Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("https://play.google.com/store/apps/details?id=com.jj.slowmotion", store.getDataString());

        int dialogs = ShadowDialog.getShownDialogs().size();
        for (int tap = 0; tap < 20; tap++) {
            activity.findViewById(R.id.share).performClick();
        }
        // Once rated, 20 more taps add no dialog to the shown list.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theBannerShowsWhileConnected() {
        View banner = activity.findViewById(R.id.adView);
        // A broadcast without EXTRA_NO_CONNECTIVITY counts as connected and shows the banner; the
        // same broadcast with the extra set to true hides it.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Media.idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Media.idle();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
