/*
 * Lets the user put a caption on the video and burns it in with ffmpeg's drawtext filter. onCreate
 * fills the overlay from the defaulttext extra. Touches on the overlay go through a
 * GestureDetector, so a double tap opens editText's dialog. The save button copies the font asset
 * to internal storage and then passes a drawtext filter to the inherited saveVideo. The overlay's
 * text is read only when save is tapped, so the dialog's last accepted edit is what gets drawn.
 */
package com.jj.slowmotion.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jj.slowmotion.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Shows a text over the screen, edited by a double tap, and burns it into the video.
 */
public class AddTextToVideo extends ToolActivity {

    private static final String TAG = AddTextToVideo.class.getSimpleName();
    private TextView txt_overlay;
    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolContentView(R.layout.add_text_activity);

        txt_overlay = findViewById(R.id.txt_overlay);
        txt_overlay.setTypeface(setCustomFont());
        // Without the extra, getStringExtra gives null and the overlay starts empty.
        txt_overlay.setText(getIntent().getStringExtra("defaulttext"));

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // onDown must return true, or the detector drops the rest of the gesture and
            // onDoubleTap never fires.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                editText();
                return true;
            }
        });
        txt_overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning the detector's answer, true for every down, keeps the overlay
                // receiving the rest of each touch sequence.
                return gestureDetector.onTouchEvent(event);
            }
        });

        ImageView save = findViewById(R.id.btn_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ffmpeg draws with the app's own font, copied out of the assets to a file.
                    File fontFile = new File(getFilesDir(), "aftaserifthin.otf");
                    InputStream fis = getAssets().open("fonts/aftaserifthin.otf");
                    FileOutputStream fos = new FileOutputStream(fontFile);
                    // The copy uses 1 KB chunks and stops when read returns no more bytes.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = fis.read(buf)) > 0) {
                        fos.write(buf, 0, len);
                    }
                    fis.close();
                    fos.close();

                    // The filter centres the text: on a 640 by 480 frame with text 200 pixels
                    // wide, x is (640-200)/2 = 220, and fontsize h/10 is 48. The whole filter is
                    // one argument, and -c:a copy keeps the sound as it is.
                    saveVideo("-vf", "drawtext=fontfile=" + fontFile.getAbsolutePath() + ":text='" + txt_overlay.getText()
                            + "':fontcolor=white:fontsize=h/10:x=(w-text_w)/2:y=(h-text_h)/2", "-c:a", "copy");
                } catch (Exception e) {
                    // Only failures raised here reach this catch, such as the font copy. ffmpeg's
                    // own failure comes later through saveVideo's handler, with the same toast.
                    Log.e(TAG, "Font copy failed", e);
                    Toast.makeText(AddTextToVideo.this, "Failed to save Video", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The dialog starts with the current caption. OK replaces it, even with an empty entry, and
     * Cancel leaves it unchanged.
     */
    private void editText() {
        final EditText input = new EditText(this);
        input.setText(txt_overlay.getText());
        new AlertDialog.Builder(this)
                .setTitle("Edit Text")
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        txt_overlay.setText(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
