/*
 * Reads the video path and size from the launching intent, sizes a VideoView to the screen width
 * with the video's aspect ratio, starts playback and finishes the activity on completion.
 */
package com.brinedor.beautyui.gpuimage.sample.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.brinedor.starcamera.main.FullscreenActivity;
import com.neptune.camera.R;

/**
 * Plays a recorded video ("movie_name") once, fitted to the screen by its "video_width" and
 * "video_height"; the screen closes when it ends.
 */
public class ActivityMediaPlayerTest extends FullscreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        Bundle extras = getIntent().getExtras();
        VideoView video = (VideoView) findViewById(R.id.video_view);
        int videoWidth = extras.getInt("video_width");
        int videoHeight = extras.getInt("video_height");
        // A missing width or height comes back from getInt as 0, so the view keeps its layout size
        // instead of dividing by zero.
        if (videoWidth > 0 && videoHeight > 0) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Multiplying before the integer division keeps precision: a 1080 pixel wide screen
            // and a 1280 by 720 video give 1080 * 720 / 1280 = 607 pixels of height.
            video.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenWidth * videoHeight / videoWidth,
                    Gravity.CENTER));
        }
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Closing on completion returns the user to the screen that started playback.
                finish();
            }
        });
        video.setVideoPath(extras.getString("movie_name"));
        video.start();
    }
}
