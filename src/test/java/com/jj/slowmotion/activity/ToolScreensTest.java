/*
 * Robolectric tests that open each editing screen on a generated video, trigger its action and
 * wait until the screen forwards its output to SaveActivity. They then compare frames of the
 * output with frames of the input through the Media helpers. result() holds the checks every tool
 * shares: the screen finishes, it starts SaveActivity with a new "Vid_" file, and the input is
 * gone. Because the input is deleted, setUp reads its first frame before any screen runs, and each
 * test compares against that copy.
 */
package com.jj.slowmotion.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File video;
    private byte[] firstFrame;

    @Before
    public void setUp() throws Exception {
        video = Media.video(folder.newFile("in.mp4"), 2, true);
        // Taken here because result() checks that the input file no longer exists.
        firstFrame = Media.frame(video, 0);
    }

    /** Starts the screen as SaveActivity does. */
    private <T extends Activity> T start(Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("VideoPath", video.getAbsolutePath()).putExtra("defaulttext", "Double Tap To Edit");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the screen to hand its new video to SaveActivity. */
    private File result(Activity activity) throws Exception {
        Media.waitFor(activity::isFinishing);
        Intent saved = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), saved.getComponent().getClassName());
        File result = new File(saved.getStringExtra("VideoPath"));
        assertTrue(result.getName().matches("Vid_\\d+\\.mp4"));
        // The input must have been deleted, and the output must still last more than 1.5 by
        // Media.duration.
        assertTrue(!video.exists() && Media.duration(result, "a") > 1.5);
        return result;
    }

    @Test
    public void blackAndWhiteLeavesNoColour() throws Exception {
        ListView list = start(FilterActivity.class).findViewById(R.id.filter_list);
        assertEquals("Black and White", list.getAdapter().getItem(0));
        // A null view and id 0 are enough to fire the list's item-click listener for position 0.
        list.performItemClick(null, 0, 0);
        byte[] frame = Media.frame(result((Activity) list.getContext()), 0);
        assertTrue(Media.difference(firstFrame, frame, 0, frame.length) > 20);
        // The frame is read as 3 bytes per pixel; in grey each pixel's three values lie within 8
        // of each other, while the changed frame must still differ from the coloured original by
        // more than 20.
        for (int i = 0; i < frame.length; i += 3) {
            assertTrue(Math.abs((frame[i] & 0xff) - (frame[i + 1] & 0xff)) < 8);
            assertTrue(Math.abs((frame[i + 1] & 0xff) - (frame[i + 2] & 0xff)) < 8);
        }
    }

    @Test
    public void reverseStartsWithTheLastFrame() throws Exception {
        VideoReverseActivity activity = start(VideoReverseActivity.class);
        activity.findViewById(R.id.btn_save).performClick();
        byte[] lastFrame = Media.frame(video, 19);
        byte[] frame = Media.frame(result(activity), 0);
        // The output's first frame must be close to input frame 19 and clearly differ from the
        // input's first frame.
        assertTrue(Media.difference(lastFrame, frame, 0, frame.length) < 4);
        assertTrue(Media.difference(firstFrame, frame, 0, frame.length) > 4);
    }

    private void tap(View view, long time) {
        // A down and an up 50 ms apart at (20, 20). The two taps in the test, at 1000 and 1150 ms,
        // are close enough to form a double tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    @Test
    public void aDoubleTapEditsTheTextThatSaveBurnsIn() throws Exception {
        AddTextToVideo activity = start(AddTextToVideo.class);
        TextView text = activity.findViewById(R.id.txt_overlay);
        assertEquals("Double Tap To Edit", text.getText().toString());
        tap(text, 1000);
        tap(text, 1150);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Big Words");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Media.idle();
        assertEquals("Big Words", text.getText().toString());

        activity.findViewById(R.id.btn_save).performClick();
        byte[] frame = Media.frame(result(activity), 0);
        // One row of a 160-pixel-wide frame at 3 bytes per pixel is 480 bytes, so rows 52 to 68
        // cover bytes 24960 to 32640.
        int row = 160 * 3;
        // The text is drawn across the middle rows; the top rows stay as they were.
        assertTrue(Media.difference(firstFrame, frame, 52 * row, 68 * row) > 5);
        assertTrue(Media.difference(firstFrame, frame, 0, 20 * row) < 2);
    }

    @Test
    public void closeReturnsTheOriginalVideo() {
        FilterActivity activity = start(FilterActivity.class);
        // Close forwards the original path, not a new file, and leaves that file in place.
        activity.findViewById(R.id.btn_close).performClick();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), back.getStringExtra("VideoPath"));
        assertTrue(activity.isFinishing() && video.exists());
    }
}
