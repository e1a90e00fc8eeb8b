/*
 * Robolectric test used as a launcher: it starts SaveActivity on a video and saves a picture of
 * the drawn screen. Without -Dvideo it builds a clip through Media, which needs ffmpeg on this
 * machine.
 */
package com.jj.slowmotion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.jj.slowmotion.activity.SaveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Android's part is played by Robolectric, which starts SaveActivity with VideoPath
 * (-Dvideo, else a 4-second clip made with ffmpeg) and draws the screen to target/screen.png.
 * Run by: mvn -B test -Dtest=Launch [-Dvideo=path/to/video.mp4]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        // -Dvideo reaches the test as a system property; an empty value counts as absent.
        String video = System.getProperty("video");
        if (video == null || video.isEmpty()) {
            video = Media.video(File.createTempFile("clip", ".mp4"), 4, true).getAbsolutePath();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class).putExtra("VideoPath", video);
        SaveActivity activity = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        // Runs the main looper's queued work, so layout and posted tasks finish before the screen
        // is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the screen set by the
        // Config qualifier.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must exist there, as it does in
        // a Maven run.
        File picture = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started SaveActivity with VideoPath " + video);
        System.out.println("Screen picture: " + picture);
    }
}
