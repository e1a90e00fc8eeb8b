/*
 * Lets the user pick a song from the device's media store, preview it on a looping player, and mux
 * it into a video passed in under the "VideoPath" extra. Choosing a list row copies the song to a
 * working file on a background task, and that task then starts playback. Letting go of the seek
 * bar saves a start time in preferences. Save runs two ffmpeg passes in a chain: the first cuts
 * the working copy from the start time into default.mp3, and the success handler then merges that
 * audio with the video into a new Vid_<millis>.mp4. The flags noselectSong, selectSongRange and
 * audioFlag, together with the preference keys, carry state between the list, the seek bar, the
 * copy task and the ffmpeg callbacks. When the merge finishes, the activity opens SaveActivity
 * with the new video.
 */
package com.jj.slowmotion.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdView;
import com.jj.slowmotion.R;
import com.jj.slowmotion.utils.Preferenc;
import com.jj.slowmotion.utils.VideoControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

public class MusicActivity extends BaseActivity {

    private static final String TAG = MusicActivity.class.getSimpleName();
    /**
     * Cursor over all external audio rows, shared by the adapter that draws rows and the click
     * handler that reads the chosen row; the adapter moves its position, so each reader moves to
     * its own row first.
     */
    private Cursor audioCursor;
    /**
     * Scratch column index that the adapter and the click handler overwrite before each read, so
     * it holds no lasting meaning between calls.
     */
    private int audioColumnIndex;
    private ListView audioList;
    /**
     * Created on the main thread, so UpdateSongTime runs there and may touch the seek bar.
     */
    private Handler mHandler = new Handler();
    /**
     * Replaced by a fresh player each time a song copy finishes, so the listeners always reach the
     * current instance through this field.
     */
    private MediaPlayer mp = new MediaPlayer();
    private SeekBar seekBar;
    private TextView play_stop, song_name;
    private ImageView btn_play;
    private LinearLayout music_control_layout;
    /**
     * noselectSong is 0 until a song is picked, and save refuses to run while it is 0;
     * selectSongRange turns 1 only after the user lets go of the seek bar, choosing between the
     * user start time and the one-second default.
     */
    private int selectSongRange, noselectSong;
    /**
     * output_audio_path is the cut audio file written by the first ffmpeg pass and read by the
     * second.
     */
    private String input_audio_path,output_audio_path;
    private Preferenc pref;
    FFmpeg ffmpeg;
    private ProgressDialog progressDialog,mProgressDialog;
    private String commandStr = "";
    private int audTotal_HH, audTotal_MM, audTotal_SS;
    private int aud_HH, aud_MM, aud_SS;
    private int vid_HH, vid_MM, vid_SS;
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 5000;
    private String videoInputPath;
    private long durationInMs;
    private String video_output_path;
    /**
     * Set to 1 before the cut pass so that onSuccess can tell the cut from the merge; onSuccess
     * resets it to 0 before the merge starts.
     */
    private int audioFlag = 0;
    private AdView mAdView;
    /**
     * Working copy of the chosen song in VideoMotion/audio/audio.mp3, set by the copy task and
     * read by the preview player and the cut command.
     */
    private String copyAudioPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.music_activity);

        pref = new Preferenc(getApplicationContext());
        // Makes sure the video folder exists, since the merged output is written there.
        makeSubAppFolder(makeAppFolder("VideoMotion"), "video");

        if (getIntent().getExtras() != null) {
            videoInputPath = getIntent().getExtras().getString("VideoPath");
            Log.e(TAG, "Incoming Video File:" + videoInputPath);
            // Reads the duration of the incoming video from its path parsed as a Uri; onSuccess
            // reads it again before the merge.
            durationInMs = VideoControl.getDuration(this, Uri.parse(videoInputPath));
        }

        TextView txt_selectmusicTitle = findViewById(R.id.txt_selectmusicTitle);
        txt_selectmusicTitle.setTypeface(setCustomFont());
        TextView txt_selectmusicTitleBottom = findViewById(R.id.txt_selectmusicTitleBottom);
        txt_selectmusicTitleBottom.setTypeface(setCustomFont());

        btn_play = findViewById(R.id.play_music);
        song_name = findViewById(R.id.song_name);
        song_name.setSelected(true);
        song_name.setTypeface(setCustomFont());

        seekBar = findViewById(R.id.play_seekbar_music);
        play_stop = findViewById(R.id.play_stop);
        Resources resources = getApplicationContext().getResources();
        // On M and above the theme-aware overload of getColorStateList is used, and Lollipop uses
        // the older one; below Lollipop no tint is set, since setProgressTintList needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            seekBar.setProgressTintList(resources.getColorStateList(R.color.white, getApplicationContext().getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekBar.setProgressTintList(resources.getColorStateList(R.color.white));
        }
        music_control_layout = findViewById(R.id.music_control_layout);

        // Found before the loader runs, which fills it once the permission is granted.
        audioList = findViewById(R.id.audio_list);
        audioListLoader();
        audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // A new pick counts as selected but clears any earlier range, so unless the seek
                // bar is moved again, save cuts from the one-second default.
                noselectSong = 1;
                selectSongRange = 0;
                music_control_layout.setVisibility(View.VISIBLE);
                // Stops the old preview at once; the copy task releases that player when it ends.
                if(mp.isPlaying()){
                    mp.stop();
                }
                audioColumnIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                audioCursor.moveToPosition(position);
                String filename = audioCursor.getString(audioColumnIndex);
                song_name.setText(audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
                // The path goes through preferences under "play_url" and is read back, so
                // input_audio_path matches the stored value.
                pref.putString("play_url", filename);
                input_audio_path = pref.getString("play_url");
                // Playback does not start here; the copy task starts it once the working file
                // exists.
                copyAudioFile(filename);
            }
        });

        btn_play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text of play_stop serves as the play state ("isPlaying" or "isPause"), and
                // onResume and the save handler read and write that same text.
                if (play_stop.getText().equals("isPlaying")) {
                    mp.pause();
                    play_stop.setText("isPause");
                    btn_play.setImageResource(R.drawable.ic_btn_play);
                } else {

                    mp.start();
                    play_stop.setText("isPlaying");
                    btn_play.setImageResource(R.drawable.ic_btn_pause);
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Only user drags seek the player; progress set by UpdateSongTime arrives with
                    // fromUser false and does not seek back. If the player throws, for example
                    // while in a state that rejects seekTo, the bar is disabled.
                    if (mp.isPlaying() || mp != null) {
                        if (fromUser) {
                            mp.seekTo(progress);
                        }
                    } else {
                        if (mp == null) {
                            Toast.makeText(getApplicationContext(), "Media is not running", Toast.LENGTH_SHORT).show();
                            seekBar.setProgress(0);
                        }
                    }
                } catch (Exception e) {
                    seekBar.setEnabled(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Remember the chosen start position of the song
                int seekTouch = seekBar.getProgress();
                // The progress is in milliseconds because the bar's max is the player duration,
                // e.g. 75500 ms gives 0 h, 1 min and 15 s, stored as "00:01:15".
                int hrs = (int) TimeUnit.MILLISECONDS.toHours(seekTouch) % 24;
                int min = (int) TimeUnit.MILLISECONDS.toMinutes(seekTouch) % 60;
                int sec = (int) TimeUnit.MILLISECONDS.toSeconds(seekTouch) % 60;
                pref.putInt("aud_HH",hrs);
                pref.putInt("aud_MM",min);
                pref.putInt("aud_SS",sec);
                // Marks that a start time was chosen, so save uses the stored aud_* values and not
                // the default.
                selectSongRange = 1;
                pref.putString("startingTime", String.format("%02d:%02d:%02d", hrs, min, sec));

            }
        });

        ImageView cancel = findViewById(R.id.close_btn_music);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                backActivity();
            }
        });

        ImageView btncancel = findViewById(R.id.btn_close);
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backActivity();
            }
        });

        ImageView save = findViewById(R.id.save_btn_music);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Makes sure the audio folder exists before ffmpeg writes into it.
                makeSubAppFolder(makeAppFolder("VideoMotion"), "audio");
                // Fixed file name, so every save writes over the same cut file (ffmpeg's -y).
                output_audio_path = makeSubAppFolder(makeAppFolder("VideoMotion"), "audio") + "/default.mp3";

                // The video length parts come from preferences and default to 0 when the key was
                // never written.
                vid_HH = pref.getInt("VidHH", 0);
                vid_MM = pref.getInt("VidMM", 0);
                vid_SS = pref.getInt("VidSS", 0);
                int video_totaltime = vid_MM * 60 + vid_SS;

                audTotal_HH = pref.getInt("audTotal_HH", 0);
                audTotal_MM = pref.getInt("audTota_MM", 0);
                audTotal_SS = pref.getInt("audTotal_SS", 0);

                // The start time that onStopTrackingTouch saved; the cut uses it only when
                // selectSongRange is 1.
                aud_HH = pref.getInt("aud_HH", 0);
                aud_MM = pref.getInt("aud_MM", 0);
                aud_SS = pref.getInt("aud_SS", 0);

                int audio_totaltime = (audTotal_MM - aud_MM) * 60 + audTotal_SS - aud_SS;

                int finalsec = aud_SS + vid_SS;
                int finalmin = aud_MM + vid_MM;
                int finalhr = aud_HH + vid_HH;

                if (finalsec >= 60) {
                    finalmin = finalmin + (finalsec / 60);
                    finalsec = finalsec % 60;
                }
                if (finalmin >= 60) {

                    finalhr = finalhr + (finalmin / 60);
                    finalmin = finalmin % 60;
                }

                // Without a picked song, or after a failed copy, nothing runs and only a toast is
                // shown.
                if (noselectSong == 0) {

                    Toast.makeText(getApplicationContext(), "Select song", Toast.LENGTH_SHORT).show();

                } else {
                    // Blocks the screen during the cut; executeBinaryResponseHandler dismisses it
                    // in onSuccess or onFailure.
                    progressDialog.show();
                    if (selectSongRange == 1) {

                        // Marks this as the cut pass, so its success starts the merge.
                        audioFlag = 1;
                        String app_selStarth = String.format("%02d", aud_HH);
                        String app_selStartm = String.format("%02d", aud_MM);
                        String app_selStartss = String.format("%02d", aud_SS);
                        String startingTime = app_selStarth + ":" + app_selStartm + ":" + app_selStartss;

                        String app_selendTimeh = String.format("%02d", finalhr);
                        String app_selendTimem = String.format("%02d", finalmin);
                        String app_selendTimess = String.format("%02d", finalsec);
                        String endingTime = app_selendTimeh + ":" + app_selendTimem + ":" + app_selendTimess;

                        commandStr = "";

                        // Pauses the preview and sets the state text and icon to match, so the
                        // player does not keep playing while ffmpeg reads the file.
                        mp.pause();
                        play_stop.setText("isPause");
                        btn_play.setImageResource(R.drawable.ic_btn_play);
                        try {

                            // Cut the copied song from the selected start position
                            commandStr = "-y -i " + copyAudioPath + " -strict experimental -acodec copy -ss " +startingTime + " "+ output_audio_path;
                            // The command is split on single spaces into the argument array that
                            // ffmpeg.execute takes.
                            String[] command = commandStr.split(" ");

                            if (command.length != 0) {

                                execFFmpegBinary(command);
                            } else {

                                Toast.makeText(MusicActivity.this, getString(R.string.empty_command_toast), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {

                        // No range was chosen, so the cut starts one second in.
                        audioFlag = 1;
                        String app_selStarth = String.format("%02d", 0);
                        String app_selStartm = String.format("%02d", 0);
                        String app_selStartss = String.format("%02d", 1);
                        // Builds "00:00:01" from the parts above.
                        String startingTime = app_selStarth + ":" + app_selStartm + ":" + app_selStartss;

                        String app_selendTimeh = String.format("%02d", finalhr);
                        String app_selendTimem = String.format("%02d", finalmin);
                        String app_selendTimess = String.format("%02d", finalsec);
                        String endingTime = app_selendTimeh + ":" + app_selendTimem + ":" + app_selendTimess;

                        commandStr = "";

                        mp.pause();
                        play_stop.setText("isPause");
                        btn_play.setImageResource(R.drawable.ic_btn_play);
                        try {

                            // -ss after -i applies to the output: ffmpeg reads from the start and
                            // drops audio before startingTime. -acodec copy keeps the song's encoding
                            // unchanged.
                            commandStr = "-y -i " + copyAudioPath + " -strict experimental -acodec copy -ss " +startingTime + " "+ output_audio_path;
                            String[] command = commandStr.split(" ");

                            if (command.length != 0) {

                                execFFmpegBinary(command);
                            } else {

                                Toast.makeText(MusicActivity.this, getString(R.string.empty_command_toast), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Created here, after the listeners, which is fine because no click can arrive until
        // onCreate returns.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...                   ");
        progressDialog.setCancelable(false);

        // Gets the library's ffmpeg instance and loads its binary once, before any command runs.
        ffmpeg = FFmpeg.getInstance(this);
        loadFFMpegBinary();

        mAdView = findViewById(R.id.adView);

        // Connectivity broadcasts toggle the banner; the receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkStateReceiver, filter);
    }

    /**
     * Shows the banner ad when a connectivity change reports a connection and hides it when none
     * is left.
     */
    BroadcastReceiver networkStateReceiver=new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (!noConnectivity) {

                showBannerAds(mAdView);
            } else {

                mAdView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Leaves without saving: stops the preview, deletes the working copy of the song and returns
     * to SaveActivity with the original video path.
     */
    private void backActivity(){

        if(mp != null) {
            mp.stop();
            music_control_layout.setVisibility(View.GONE);
        }
        deleteTempFile(copyAudioPath);
        Intent saveScreenIntent = new Intent(this, SaveActivity.class).putExtra("VideoPath", videoInputPath);
        startActivity(saveScreenIntent);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
    /**
     * If this device cannot run the ffmpeg binary, either the thrown exception or the handler's
     * onFailure shows the unsupported dialog.
     */
    private void loadFFMpegBinary() {

        try {
            ffmpeg.loadBinary(new loadBinaryResponseHandler());
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionDialog();
        }
    }

    /**
     * The handler keeps the command array only to log it in onStart and onFinish.
     */
    private void execFFmpegBinary(final String[] command) {
        try {
            ffmpeg.execute(command, new executeBinaryResponseHandler(command));
        } catch (FFmpegCommandAlreadyRunningException e) {
        }
    }

    /**
     * Callbacks for both ffmpeg passes; audioFlag tells them which pass just ended.
     */
    class executeBinaryResponseHandler extends ExecuteBinaryResponseHandler {
        final String[] command;

        executeBinaryResponseHandler(String[] command) {
            this.command = command;
        }

        @Override
        public void onFailure(String s) {
            Log.e(TAG,"Failure command : ffmpeg "+ s);

            // On failure of either pass, the wait dialog is dismissed and a toast is shown, and
            // the user stays on this screen.
            progressDialog.dismiss();
            Toast.makeText(MusicActivity.this, "Failed to save Video", Toast.LENGTH_SHORT).show();
            commandStr = "-i " + videoInputPath + " -i " + copyAudioPath + "-map 0.0 -map 1.0 -acodec copy -qscale 4 -vcodec mpeg4 " + video_output_path;
        }

        @Override
        public void onSuccess(String s) {
            Log.e(TAG,"Succes "+ s);

            progressDialog.dismiss();

            // First pass cut the audio; second pass merges it into the video
            if(audioFlag == 1) {
                audioFlag = 0;
                // The dialog blocks the save button again until the merge ends.
                progressDialog.show();
                durationInMs = VideoControl.getDuration(MusicActivity.this, Uri.parse(videoInputPath));

                // Names the output by the current time in milliseconds, so each merge writes a new
                // file in the video folder.
                video_output_path = makeSubAppFolder(makeAppFolder("VideoMotion"), "video") + "/Vid_" + System.currentTimeMillis() + ".mp4";
                // Takes the first video stream from the video (input 0) and the first audio stream
                // from the cut file (input 1), copies the streams, and ends at the shorter of the
                // two because of -shortest.
                commandStr = "-i " + videoInputPath + " -i " + output_audio_path + " -strict experimental -vcodec mpeg4 -b 2097152 -c copy -map 0:v:0 -map 1:a:0 -shortest " + video_output_path;

                String[] command = commandStr.split(" ");

                if (command.length != 0) {

                    execFFmpegBinary(command);
                } else {

                    Toast.makeText(MusicActivity.this, getString(R.string.empty_command_toast), Toast.LENGTH_LONG).show();
                }
            }else {

                // The merge finished: the cut audio, the working copy and the incoming video file
                // are deleted, and SaveActivity gets the new video path.
                deleteTempFile(output_audio_path);
                deleteTempFile(copyAudioPath);
                deleteTempFile(videoInputPath);
                Intent saveScreenIntent = new Intent(MusicActivity.this, SaveActivity.class).putExtra("VideoPath", video_output_path);
                startActivity(saveScreenIntent);
                finish();
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        }

        @Override
        public void onProgress(String s) {

            Log.e(TAG,"Progress command : ffmpeg "+ s);

            // ffmpeg progress lines that contain "time=" switch the dialog to the apply message.
            if(s.contains("time=")){

                progressDialog.setMessage(getResources().getString(R.string.apply_loader));
            }

        }

        @Override
        public void onStart() {
            Log.d(TAG,"Started command : ffmpeg "+command);

        }

        @Override
        public void onFinish() {
            Log.d(TAG,"Finished command : ffmpeg "+command);


        }
    }

    /**
     * Loading of the ffmpeg binary failed, so the same unsupported dialog as for the exception is
     * shown.
     */
    class loadBinaryResponseHandler extends LoadBinaryResponseHandler {

        @Override
        public void onFailure() {
            showUnsupportedExceptionDialog();
        }
    }


    /**
     * On M and above, without read permission it only asks for it; onRequestPermissionsResult
     * calls this method again once granted. Otherwise it queries every external audio row, with no
     * filter and default order, and attaches the adapter.
     */
    private void audioListLoader(){

        System.gc();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
            else {

                String[] AUDIOS_PROJECTION = {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.YEAR
                };

                // managedQuery ties the cursor's lifecycle to this activity.
                audioCursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIOS_PROJECTION, null, null, null);
                audioList.setAdapter(new AudioListAdapter(getApplicationContext()));
            }
        } else {

            String[] AUDIOS_PROJECTION = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.TRACK,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.YEAR
            };

            audioCursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIOS_PROJECTION, null, null, null);
            audioList.setAdapter(new AudioListAdapter(getApplicationContext()));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code matches the one passed to requestPermissions in audioListLoader.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    audioListLoader();
                } else {

                    Toast.makeText(this, "Until you grant the permission, we canot display the names", Toast.LENGTH_SHORT).show();
                }
            }
            // A denial only shows a toast, so the list stays empty until the screen is opened
            // again.
            return;
        }
    }

    /**
     * One row per cursor row, showing display name, album and album art.
     */
    public class AudioListAdapter extends BaseAdapter {

        private Context vContext;

        public AudioListAdapter(Context c) {
            vContext = c;
        }

        public int getCount() {
            // Reads audioCursor when the list lays out, so the cursor must be set before the
            // adapter is attached, which audioListLoader does.
            return audioCursor.getCount();
        }

        public Object getItem(int position) {
            // Both the item and its id are just the position, which matches the cursor row the
            // click handler moves to.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View v;
            LayoutInflater li = LayoutInflater.from(vContext);
            // Inflates a new row on each call and does not use convertView.
            v = li.inflate(R.layout.audio_list_row,parent, false);

            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/aftaserifthin.otf");

            TextView txtTitle = v.findViewById(R.id.audio_name);
            TextView row_album = v.findViewById(R.id.row_album);
            ImageView audio_tumb = v.findViewById(R.id.audio_tumb);

            // Each column is looked up and the cursor moved to the row again before it is read.
            audioColumnIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
            audioCursor.moveToPosition(position);
            txtTitle.setText(audioCursor.getString(audioColumnIndex));
            txtTitle.setTypeface(tf);

            audioColumnIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
            audioCursor.moveToPosition(position);
            row_album.setText(audioCursor.getString(audioColumnIndex));

            audioColumnIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            audioCursor.moveToPosition(position);
            long album_id = audioCursor.getInt(audioColumnIndex);
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, album_id);

            // Glide loads the art off the main thread and shows the default art until the image is
            // ready.
            Glide.with(getApplicationContext()).load(albumArtUri).placeholder(R.drawable.ic_default_art).into(audio_tumb);
            return v;
        }
    }

    /**
     * Copies the player position into the seek bar every 100 ms by posting itself again;
     * onPostExecute removes it before posting, so only one chain runs, and onDestroy stops it.
     */
    private Runnable UpdateSongTime = new Runnable() {

        public void run() {

            int c_time = mp.getCurrentPosition();
            seekBar.setProgress(c_time);
            mHandler.postDelayed(this, 100);
        }
    };

    /**
     * Shows a spinner that cannot be cancelled, tinted with the accent colour, and starts the copy
     * task, whose onPostExecute dismisses it.
     */
    private void copyAudioFile(String path){

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Please wait...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);

        ProgressBar mProgress= new ProgressBar(this);
        // mutate gives this progress bar its own drawable, so the colour filter does not change
        // the shared drawable.
        Drawable drawable = mProgress.getIndeterminateDrawable().mutate();
        drawable.setColorFilter(ContextCompat.getColor(MusicActivity.this,R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        mProgressDialog.setIndeterminateDrawable(drawable);
        mProgressDialog.show();

        new copyAudioFile(path).execute("");
    }

    /**
     * Copies the chosen song to the working file off the main thread, then reads its length and
     * starts the preview on the main thread.
     */
    private class copyAudioFile extends AsyncTask<String, Void, Boolean>{

        String audioPath;
        public copyAudioFile(String path) {

            audioPath = path;
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try{
                // Set here on the worker thread and read later in onPostExecute, which runs only
                // after this method returns.
                copyAudioPath = makeSubAppFolder(makeAppFolder("VideoMotion"), "audio") +  "/audio.mp3";

                FileInputStream fis =  new FileInputStream(audioPath);
                File temp_path = new File(makeSubAppFolder(makeAppFolder("VideoMotion"), "audio") +  "/audio.mp3");
                if(!temp_path.exists()){

                    temp_path.delete();
                }
                // Opening the output stream truncates any earlier copy, so the file holds only
                // this song.
                FileOutputStream fos = new FileOutputStream(copyAudioPath);

                byte[] buf = new byte[1024];
                int len;

                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                while ((len = fis.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
                fis.close();
                fos.close();

            } catch (Exception e) {

                e.printStackTrace();
                // Any error while opening or copying ends the task as failed, and onPostExecute
                // clears the selection.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            mProgressDialog.dismiss();
            super.onPostExecute(aBoolean);
            if (!aBoolean) {
                // An earlier copy must not be previewed or saved in place of this song.
                noselectSong = 0;
                Toast.makeText(getApplicationContext(), "Failed to copy song", Toast.LENGTH_SHORT).show();
                return;
            }

            try{

                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(copyAudioPath);
                // The duration is a millisecond string, e.g. "245000" gives 0 h, 4 min and 5 s,
                // stored as "00:04:05".
                String time = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long du = Long.parseLong(time);
                int hrs = (int) TimeUnit.MILLISECONDS.toHours(du) % 24;
                int min = (int) TimeUnit.MILLISECONDS.toMinutes(du) % 60;
                int sec = (int) TimeUnit.MILLISECONDS.toSeconds(du) % 60;
                pref.putString("audio_total_duration", String.format("%02d:%02d:%02d", hrs, min, sec));
                // The parts are stored under the same keys that the save handler reads back,
                // "audTota_MM" included.
                pref.putInt("audTotal_HH", hrs);
                pref.putInt("audTota_MM", min);
                pref.putInt("audTotal_SS", sec);

                // A fresh player for each selection; the click handler already stopped the
                // previous one, which is released here.
                mp.release();
                mp = new MediaPlayer();
                try {
                    mp.setDataSource(copyAudioPath);
                    // prepare runs synchronously on the main thread, so the file is ready before
                    // start.
                    mp.prepare();
                    mp.start();
                    play_stop.setText("isPlaying");
                    btn_play.setImageResource(R.drawable.ic_btn_pause);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Failed to play song", Toast.LENGTH_SHORT).show();
                    // If playback fails, the seek bar set-up and the loop listener below are
                    // skipped.
                    return;
                }

                // Sets the bar's range to the song length in milliseconds, so progress values map
                // straight onto seekTo.
                seekBar.setMax(mp.getDuration());
                pref.putString("endingTime", String.format("%02d:%02d:%02d", hrs, min, sec));
                seekBar.setProgress(mp.getCurrentPosition());
                // Removes any pending update before posting, so a new song does not start a second
                // chain of updates.
                mHandler.removeCallbacks(UpdateSongTime);
                mHandler.postDelayed(UpdateSongTime, 100);

                // Loop the preview
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.start();
                    }
                });

            } catch (IllegalArgumentException ie){
            ie.printStackTrace();
            }
            catch (RuntimeException re){
                re.printStackTrace();
            }
            catch (Exception e){
                Toast.makeText(getApplicationContext(),"Video Error",Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        backActivity();
    }
    @Override
    protected void onPause() {

        // The ad view is paused and resumed together with the activity.
        if (mAdView != null) {
            mAdView.pause();
        }
        // Preview playback follows the activity: paused here and started again in onResume when
        // it was playing.
        mp.pause();
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        // Resumes only if playback was running when the screen was paused, as the state text
        // records.
        if (play_stop.getText().equals("isPlaying")) {
            mp.start();
        }
    }

    @Override
    public void onDestroy() {

        if (mAdView != null) {
            mAdView.destroy();
        }
        // Stops the update chain before the player is released, so the runnable never reads a
        // released player.
        mHandler.removeCallbacks(UpdateSongTime);
        mp.release();
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(networkStateReceiver);
    }
}
