/*
 * Plays the local video whose path arrives in the "video_path" intent extra in the layout's
 * VideoView; when the extra is missing or the file doesn't exist, the view stays empty.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.obtazo.swiftlink.mirror.tv.R;

import java.io.File;

public class VideoDisplayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_display);

        VideoView videoView = findViewById(R.id.videoView);

        // Path of the video to play, passed as an intent extra
        String videoPath = getIntent().getStringExtra("video_path");

        if (videoPath != null) {
            File file = new File(videoPath);

            if (file.exists()) {
                Uri uri = Uri.fromFile(file);
                videoView.setVideoURI(uri);
                videoView.start();
            }
        }
    }
}
