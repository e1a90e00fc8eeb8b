/*
 * The save button gives saveVideo a reverse video filter and an areverse sound filter. The output
 * name, progress dialog and hand-off to SaveActivity all come from ToolActivity.
 */
package com.jj.slowmotion.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jj.slowmotion.R;

/**
 * Saves the video played backwards, its sound too.
 */
public class VideoReverseActivity extends ToolActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolContentView(R.layout.reverse_activity);

        ImageView save = findViewById(R.id.btn_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A video without sound comes out without sound: -af then has nothing to filter.
                saveVideo("-vf", "reverse", "-af", "areverse");
            }
        });
    }
}
