/*
 * Base for the editing screens that each run one ffmpeg command. A subclass calls
 * setToolContentView from onCreate, which reads the input path, creates the output folder, wires
 * the close button and loads the ffmpeg binary. Its save button then calls saveVideo with filter
 * options. videoInputPath is shared by saveVideo and backActivity, and video_output_path is set
 * just before each run, so the success handler forwards the newest file. On success the input is
 * deleted and SaveActivity opens on the new path; on failure the screen stays and shows a toast.
 */
package com.jj.slowmotion.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.jj.slowmotion.R;

/**
 * Parent of the tool screens SaveActivity opens. Each runs one ffmpeg command from VideoPath
 * into VideoMotion/video/Vid_<millis>.mp4 and hands the result to SaveActivity; close and back
 * hand back the original video.
 */
public class ToolActivity extends BaseActivity {

    private static final String TAG = ToolActivity.class.getSimpleName();
    /**
     * Package-visible, so subclasses use the same FFmpeg.getInstance object that saveVideo runs
     * commands on.
     */
    FFmpeg ffmpeg;
    private ProgressDialog progressDialog;
    /**
     * Stays null when the intent carries no extras.
     */
    String videoInputPath;
    private String video_output_path;

    /**
     * Shows the layout full screen and sets up the title bar, the progress dialog and ffmpeg.
     */
    void setToolContentView(int layoutId) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(layoutId);
        // Creates the output folder before any save; saveVideo calls the same pair again to get
        // the path.
        makeSubAppFolder(makeAppFolder("VideoMotion"), "video");

        if (getIntent().getExtras() != null) {
            videoInputPath = getIntent().getExtras().getString("VideoPath");
            Log.e(TAG, "Incoming Video File:" + videoInputPath);
        }

        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setTypeface(setCustomFont());

        ImageView btncancel = findViewById(R.id.btn_close);
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backActivity();
            }
        });

        // Not cancellable: the user waits until the handler dismisses it on success or failure.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.apply_loader));
        progressDialog.setCancelable(false);

        ffmpeg = FFmpeg.getInstance(this);
        try {
            // A failed load, or a device the library rejects, shows the blocking dialog whose OK
            // closes this screen.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showUnsupportedExceptionDialog();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionDialog();
        }
    }

    /**
     * Runs ffmpeg -i VideoPath, the given options, then the new video's path. Each option is one
     * argument, so text with spaces stays whole.
     */
    void saveVideo(String... options) {
        // Each run gets a new name from the current time in milliseconds, so saves never overwrite
        // each other's output.
        video_output_path = makeSubAppFolder(makeAppFolder("VideoMotion"), "video") + "/Vid_" + System.currentTimeMillis() + ".mp4";
        // The array has three slots beyond the options: -i, the input and the output. With the
        // reverse screen's four options it holds seven: -i, input, -vf, reverse, -af, areverse,
        // output.
        String[] command = new String[options.length + 3];
        command[0] = "-i";
        command[1] = videoInputPath;
        // Options fill slots 2 through length-2, between the input path and the output path.
        System.arraycopy(options, 0, command, 2, options.length);
        command[command.length - 1] = video_output_path;

        progressDialog.show();
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    Log.e(TAG, "Failure command : ffmpeg " + s);
                    // Dismissed in both outcomes, so the progress dialog never stays up after the
                    // command ends.
                    progressDialog.dismiss();
                    Toast.makeText(ToolActivity.this, "Failed to save Video", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(String s) {
                    progressDialog.dismiss();
                    // Only the new video is kept.
                    deleteTempFile(videoInputPath);
                    Intent saveScreenIntent = new Intent(ToolActivity.this, SaveActivity.class).putExtra("VideoPath", video_output_path);
                    startActivity(saveScreenIntent);
                    // finish takes this tool off the back stack, so the new SaveActivity replaces
                    // it.
                    finish();
                    // The new screen enters from the right, opposite to backActivity's slide.
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // A command is already running: this tap starts nothing extra.
        }
    }

    /**
     * Leaving without saving returns the original video path to SaveActivity.
     */
    private void backActivity() {
        // The input path goes back unchanged, and no file is deleted on this path.
        Intent saveScreenIntent = new Intent(this, SaveActivity.class).putExtra("VideoPath", videoInputPath);
        startActivity(saveScreenIntent);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void onBackPressed() {
        backActivity();
    }
}
