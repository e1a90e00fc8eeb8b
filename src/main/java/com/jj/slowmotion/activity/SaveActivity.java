/*
 * Shows the finished video looping inside its container, keeping its aspect ratio, and lets the
 * user save a copy, share it, or pass its path to another editing screen. Saving runs on an
 * AsyncTask that copies the file into a timestamped file under the VideoMotion/video folder and
 * inserts a media store row. The oneTimeSave field, shared by the UI thread and that task's
 * result, stops a second copy. Sharing first scans the input path and sends the Uri the scanner
 * returns. A connectivity receiver registered in onCreate and unregistered in onDestroy shows or
 * hides the banner ad.
 */
package com.jj.slowmotion.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;
import com.jj.slowmotion.R;
import com.jj.slowmotion.view.RateThisApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Random;

public class SaveActivity extends BaseActivity {
    private static final String TAG = "SaveActivity";
    ImageView app_avtrimmer, app_gifmaker, app_videoreverser, app_videokit, app_loopvideo;
    private ImageView btn_back;
    private Button btn_save, btn_share;
    private ImageView video_filter, video_reverse, video_music, video_text;
    private VideoView videoView;
    private String videoInputPath;
    private RelativeLayout mVideoContainer;
    private Typeface tf;
    private TextView toolbarTitle;
    /**
     * Set to this in onCreate, so it holds the most recently created instance.
     */
    public static SaveActivity saveActivity;
    private ProgressDialog mProgressDialog;
    private File outputFolder;
    /**
     * Read only by rateDialog, where only the value 0 lets the rating dialog appear; nothing in
     * this class changes it.
     */
    public static int rateAppFlag = 0;
    /**
     * 0 means no copy has started in this instance; saveFile sets it to 1 when a copy starts, and
     * a failed copy puts it back to 0.
     */
    private int oneTimeSave = 0;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flags are set before super.onCreate and setContentView, so the window is
        // fullscreen from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_activity);

        String folderName = "VideoMotion";

        makeSubAppFolder(makeAppFolder(folderName), "video");

        saveActivity = this;
        // Without extras, videoInputPath stays null, and the player, the share scan and every tool
        // intent all receive null.
        if (getIntent().getExtras() != null) {
            videoInputPath = getIntent().getExtras().getString("VideoPath");
        }
        btn_back = findViewById(R.id.btn_back_save);


        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setTypeface(tf);
        btn_save = findViewById(R.id.save);
        btn_save.setTypeface(setCustomFont());
        btn_share = findViewById(R.id.share);
        btn_share.setTypeface(setCustomFont());

        // Links to other apps in the store

        app_loopvideo = findViewById(R.id.app_loopvideo);
        app_gifmaker = findViewById(R.id.app_gifmaker);
        app_avtrimmer = findViewById(R.id.app_avtrimmer);
        app_videokit = findViewById(R.id.app_videokit);
        app_videoreverser = findViewById(R.id.app_videoreverser);

        app_loopvideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String appurl = "https://play.google.com/store/apps/details?id=com.jj.loopvideo";
                // Each app link passes a fixed store address to rateApp; only the package id
                // differs.
                rateApp(appurl);

            }
        });

        app_gifmaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appurl = "https://play.google.com/store/apps/details?id=com.jj.gifmaker";
                rateApp(appurl);
            }
        });

        app_avtrimmer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appurl = "https://play.google.com/store/apps/details?id=com.jj.videotrimmerandmp3cutter";
                rateApp(appurl);
            }
        });

        app_videokit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appurl = "https://play.google.com/store/apps/details?id=com.jj.videoeditorandtoolbox";
                rateApp(appurl);
            }
        });

        app_videoreverser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appurl = "https://play.google.com/store/apps/details?id=com.jj.videoreverser";
                rateApp(appurl);
            }
        });


        videoView = findViewById(R.id.save_videoview);
        mVideoContainer = findViewById(R.id.layout_surface_view);
        // Must run after videoView and mVideoContainer are looked up, because playFile and its
        // prepared listener read both.
        playFile();

        //Tools

        video_filter = findViewById(R.id.video_filter);
        video_reverse = findViewById(R.id.video_reverse);
        video_music = findViewById(R.id.video_music);
        video_text = findViewById(R.id.video_text);

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The rating dialog may open first, but the save still starts at once beneath it.
                rateDialog();
                saveFile(v);
            }
        });

        btn_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                rateDialog();
                try {
                    // The input path is scanned first so the chooser gets the Uri the scanner
                    // returns. The share intent is built only once the scan completes.
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{videoInputPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("video/*"); //video type
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                            startActivity(Intent.createChooser(shareIntent, "Share Video"));


                        }
                    });

                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });


        video_music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every tool screen gets the same path under the "VideoPath" key. This activity
                // then finishes, so it is not on the back stack behind the tool.
                Intent videoSoundIntent = new Intent(SaveActivity.this, MusicActivity.class);
                videoSoundIntent.putExtra("VideoPath", videoInputPath);
                startActivity(videoSoundIntent);
                finish();
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

            }
        });


        video_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent videoFilterIntent = new Intent(SaveActivity.this, FilterActivity.class);
                videoFilterIntent.putExtra("VideoPath", videoInputPath);
                startActivity(videoFilterIntent);
                finish();
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });


        video_reverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent videoReverse = new Intent(SaveActivity.this, VideoReverseActivity.class);
                videoReverse.putExtra("VideoPath", videoInputPath);
                startActivity(videoReverse);
                finish();
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

            }
        });

        video_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent videoTextIntent = new Intent(SaveActivity.this, AddTextToVideo.class);
                videoTextIntent.putExtra("VideoPath", videoInputPath);
                // The text tool also receives the placeholder text to show.
                videoTextIntent.putExtra("defaulttext", "Double Tap To Edit");
                startActivity(videoTextIntent);
                finish();
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

            }
        });

        //Banner ad, shown or hidden by the connectivity receiver
        mAdView = findViewById(R.id.adView);

        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver is called with the current
        // state right after registering. This registration is matched by the unregister in
        // onDestroy.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        this.registerReceiver(networkStateReceiver, intentFilter);


    }


    /**
     * Randomly shows the rate dialog while rateAppFlag is 0.
     */

    private void rateDialog() {


        Log.e(TAG, "rateDialog: " + rateAppFlag);
        if (rateAppFlag == 0) {
            Random r = new Random();
            // nextInt(2) returns 0 or 1, so number is 1 or 2. The dialog opens only on 2, which
            // happens on about half the calls while rateAppFlag is 0.
            int number = r.nextInt(2) + 1;
            if (number == 2) {
                RateThisApp.showRateDialog(this, R.style.MyAlertDialogStyle2);
            }
        }
    }

    /**
     * Plays videoInputPath, sizes the view once the player is prepared, and restarts playback at
     * each completion so the video loops.
     */
    public void playFile() {
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(videoInputPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                //Fit the video view into the container, keeping the video's aspect ratio

                int videoWidth = mp.getVideoWidth();
                int videoHeight = mp.getVideoHeight();
                // If the video's width-to-height ratio is greater than the container's, the video
                // fills the container's width; otherwise it fills the height. For example, a
                // 1920x1080 video (ratio 1.778) in a 1080x1500 container (ratio 0.72) gets
                // 1080x607. A 720x1280 video (ratio 0.5625) in the same container gets 843x1500.
                float videoProportion = (float) videoWidth / videoHeight;

                int width = mVideoContainer.getWidth();
                int height = mVideoContainer.getHeight();
                float screenProportion = (float) width / height;


                android.view.ViewGroup.LayoutParams lp = videoView.getLayoutParams();

                if (videoProportion > screenProportion) {
                    lp.width = width;
                    lp.height = (int) (width / videoProportion);
                } else {
                    lp.width = (int) (videoProportion * height);
                    lp.height = height;
                }
                videoView.setLayoutParams(lp);
                mp.start();
            }
        });

        // Restarting from the completion callback makes playback loop.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.start();
            }
        });
    }

    /**
     * Shows a non-cancelable spinner, then either starts the background copy or reports that the
     * file was already saved.
     */
    private void saveFile(View v) {
        mProgressDialog = new ProgressDialog(SaveActivity.this);
        mProgressDialog.setMessage(getResources().getString(R.string.apply_loader));
        // A spinner that, with setCancelable(false), stays up until the task or the already-saved
        // branch dismisses it.
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);

        // This ProgressBar is never shown; it only supplies the default indeterminate drawable.
        // mutate() lets the color filter change this copy alone and not shared drawable state.
        ProgressBar progressBar = new ProgressBar(SaveActivity.this);
        Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
        drawable.setColorFilter(ContextCompat.getColor(SaveActivity.this, R.color.circle_progress_color), PorterDuff.Mode.SRC_IN);
        mProgressDialog.setIndeterminateDrawable(drawable);

        mProgressDialog.show();

        String folderName = "VideoMotion";
        // The folders are made again right before saving, and the background task repeats this
        // call to get the folder for the output path.
        makeSubAppFolder(makeAppFolder(folderName), "video");
        // The flag is set before the copy finishes, so any later tap during this activity's life
        // shows "File Already Saved" instead of copying again, unless the copy fails. The flag
        // lives only in this instance.
        if (oneTimeSave == 0) {
            oneTimeSave = 1;
            saveVideoFile(videoInputPath, v);
        } else {
            mProgressDialog.dismiss();
            Snackbar.make(v, "File Already Saved", Snackbar.LENGTH_LONG).show();
        }
    }

    private void saveVideoFile(String videoPath, View v) {
        // The "" argument is ignored; doInBackground takes its source path from the constructor.
        new saveVideoFile(videoPath, v).execute("");
    }

    @Override
    public void onBackPressed() {

        // Only the back paths, the system back key and the toolbar back button, pass the input
        // path to deleteTempFile. The tool buttons and sharing do not.
        deleteTempFile(videoInputPath);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void onPause() {
        // The video and ad are paused here and resumed in onResume, where videoView.start() picks
        // playback up again.
        videoView.pause();
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The receiver must be unregistered here because onCreate registered it on this same
        // activity.
        videoView.stopPlayback();

        unregisterReceiver(networkStateReceiver);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        videoView.start();

        if (mAdView != null) {
            mAdView.resume();
        }

    }


    /*
    * saveVideoFile is an AsyncTask that copies the video into the app folder
    * and registers it in the media store
    * */


    private class saveVideoFile extends AsyncTask<String, Void, Boolean> {
        /**
         * videoPath is the source file, v anchors the Snackbars, and savedPath is filled in by
         * doInBackground.
         */
        String videoPath;
        View v;
        String savedPath;


        public saveVideoFile(String vPath, View view) {
            videoPath = vPath;
            v = view;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The file name comes from the current time in milliseconds, so each successful
                // save writes a new file, "Vid_" plus that number plus ".mp4". The copy moves 1024
                // bytes at a time until read returns -1 at end of file.
                FileInputStream fis = new FileInputStream(videoPath);
                Date d = new Date();
                String timestamp = String.valueOf(d.getTime());
                savedPath = makeSubAppFolder(makeAppFolder("VideoMotion"), "video") + "/Vid_" + timestamp + ".mp4";
                FileOutputStream fos = new FileOutputStream(savedPath);
                byte[] buf = new byte[1024];
                int len;
                while ((len = fis.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
                fis.close();
                fos.close();
                ContentValues values = new ContentValues();

                // DATA records the new file's path, and DATE_TAKEN is the time of the insert, not
                // the time of the recording.
                values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.MediaColumns.DATA, savedPath);
                getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);


            } catch (Exception e) {
                e.printStackTrace();
                // Any exception counts as a failure, even one from the insert after the file was
                // written. The retry that follows then copies to a new timestamped name.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs on the UI thread, so it can dismiss the dialog that saveFile showed and post
            // the result Snackbar.
            mProgressDialog.dismiss();
            super.onPostExecute(aBoolean);
            if (!aBoolean) {
                // The save did not finish, so the next tap copies again.
                oneTimeSave = 0;
                Snackbar.make(v, "Failed to save Video", Snackbar.LENGTH_LONG).show();
                return;
            }
            Snackbar.make(v, "File Saved", Snackbar.LENGTH_LONG).show();

        }
    }

    BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // When the extra is missing, the default of false treats the network as connected.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (!noConnectivity) {

                // On connection the AdView goes to showBannerAds; on loss it is set to GONE so it
                // takes no space.
                showBannerAds(mAdView);

            } else {

                mAdView.setVisibility(View.GONE);

            }

        }
    };


}
