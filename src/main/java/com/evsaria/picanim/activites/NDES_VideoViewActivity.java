/*
 * Shows one saved video from a file path passed in the intent and starts playback at once; the
 * back icon closes the screen.
 */
package com.evsaria.picanim.activites;

import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.evsaria.picanim.R;

/**
 * Plays one saved video, whose plain file path comes in the "vdoUri" extra.
 */
public class NDES_VideoViewActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ndes_videoview);

        VideoView videoView = findViewById(R.id.videoView);
        // The value is a file path, as the save screen sets it, and playback is requested right
        // after it is set.
        videoView.setVideoPath(getIntent().getStringExtra("vdoUri"));
        videoView.start();

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
