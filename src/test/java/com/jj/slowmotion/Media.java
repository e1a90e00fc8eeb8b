/*
 * Test helpers that call the host's ffmpeg and ffprobe to build inputs and measure outputs, plus
 * Robolectric looper helpers. Every media helper builds an argument list and runs it through run,
 * which checks the exit code. waitFor lets a test poll for work the app finishes on other threads
 * while main-looper callbacks keep running.
 */
package com.jj.slowmotion;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Small test media made with this machine's ffmpeg, and waiting for work the app hands to
 * other threads.
 */
public class Media {

    /** Runs ffmpeg (or ffprobe) and returns its output; fails on a non-zero exit. */
    public static String run(String... command) throws Exception {
        // Error output is merged into standard output, so one read collects everything and the
        // process can't stall on a full error pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing standard input leaves the process nothing to wait for from the test.
        process.getOutputStream().close();
        // Output is read before waitFor, so the pipe is drained while the process runs.
        String output = new String(process.getInputStream().readAllBytes());
        // A non-zero exit fails the test with the full command line and everything it printed.
        if (process.waitFor() != 0) {
            throw new AssertionError(String.join(" ", command) + "\n" + output);
        }
        return output.trim();
    }

    /** A testsrc video of the given seconds, 160x120, with a sine sound when asked. */
    public static File video(File file, int seconds, boolean sound) throws Exception {
        // At 10 frames a second, 4 seconds make 40 frames. -y overwrites the empty file the caller
        // created.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=" + seconds));
        if (sound) {
            command.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        }
        // yuv420p is the pixel format the tests read back.
        command.addAll(Arrays.asList("-pix_fmt", "yuv420p", file.getAbsolutePath()));
        run(command.toArray(new String[0]));
        return file;
    }

    /** A sine song in mp3 of the given seconds. */
    public static File song(File file, int seconds) throws Exception {
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=880:duration=" + seconds, file.getAbsolutePath());
        return file;
    }

    /** The duration in seconds of a file's stream of the given type (v or a), as ffprobe reads it. */
    public static double duration(File file, String stream) throws Exception {
        String out = run("ffprobe", "-v", "error", "-select_streams", stream, "-show_entries", "stream=duration",
                "-of", "csv=p=0", file.getAbsolutePath());
        // A file with no stream of that type prints nothing, which becomes 0; output such as
        // 3.000000 parses to 3.0.
        return out.isEmpty() ? 0 : Double.parseDouble(out);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Frame n of a video as rgb24 bytes. */
    public static byte[] frame(File video, int n) throws Exception {
        File raw = File.createTempFile("frame", ".rgb");
        // The comma inside select is escaped so ffmpeg's filter parser doesn't read it as a filter
        // separator. n counts from 0.
        run("ffmpeg", "-v", "error", "-y", "-i", video.getAbsolutePath(), "-vf", "select=eq(n\\," + n + ")",
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", raw.getAbsolutePath());
        // At 160x120 in rgb24, one frame is 160*120*3 = 57600 bytes.
        return java.nio.file.Files.readAllBytes(raw.toPath());
    }

    /** The mean absolute difference of two frames' bytes from one byte to another. */
    public static double difference(byte[] a, byte[] b, int from, int to) {
        long sum = 0;
        for (int i = from; i < to; i++) {
            // Each byte is masked with 0xff to read it as 0 to 255. For bytes 10, 20, 30 against
            // 13, 20, 24, the result is (3+0+6)/3 = 3.0. An empty range, with from equal to to,
            // gives 0/0.0, which is NaN.
            sum += Math.abs((a[i] & 0xff) - (b[i] & 0xff));
        }
        return sum / (double) (to - from);
    }

    /** Idles the main looper until the condition holds, for at most a minute. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, 60000 ms after the call.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each poll sleeps 20 ms, then runs the main looper so callbacks posted from other
            // threads can run and change the condition.
            Thread.sleep(20);
            idle();
        }
    }
}
