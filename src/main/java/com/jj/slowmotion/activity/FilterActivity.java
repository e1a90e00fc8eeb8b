/*
 * Lists colour filters and saves the video with the one tapped. FILTER_NAMES and FILTERS are
 * parallel arrays: the list shows the names, and the clicked position picks the ffmpeg video
 * filter at the same index.
 */
package com.jj.slowmotion.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jj.slowmotion.R;

/**
 * Lists a few colour filters; the chosen one is applied to the video.
 */
public class FilterActivity extends ToolActivity {

    /**
     * Must keep the same length and order as FILTERS; tapping position 1, Sepia, applies the
     * colorchannelmixer entry.
     */
    private static final String[] FILTER_NAMES = {"Black and White", "Sepia", "Negative"};
    private static final String[] FILTERS = {
            "hue=s=0",
            "colorchannelmixer=.393:.769:.189:0:.349:.686:.168:0:.272:.534:.131",
            "negate"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolContentView(R.layout.filter_activity);

        ListView filterList = findViewById(R.id.filter_list);
        filterList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, FILTER_NAMES));
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The sound, if any, is copied unchanged.
                saveVideo("-vf", FILTERS[position], "-c:a", "copy");
            }
        });
    }
}
