package com.cyritor.sstptv;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Plays the stream given as "url" and shows its "name" and "description".
 */
public class PlayerActivity extends Activity {
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        ((TextView) findViewById(R.id.name)).setText(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.description)).setText(getIntent().getStringExtra("description"));
        videoView = findViewById(R.id.video);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        // VideoView waits until the stream is prepared, so start may come before that.
        videoView.start();
    }
}
