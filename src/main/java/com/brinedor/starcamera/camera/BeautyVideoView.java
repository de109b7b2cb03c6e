/*
 * Reports each touch-down on the video to one registered listener, then passes the event on to
 * VideoView so its usual touch handling still runs.
 */
package com.brinedor.starcamera.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * A video player that tells its listener when it is touched.
 */
public class BeautyVideoView extends VideoView {

    public interface VideoTouchListener {
        void onVideoTouch();
    }

    private VideoTouchListener touchListener;

    public BeautyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoViewTouchListener(VideoTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN fires the listener, so one gesture gives one callback however many move
        // or up events follow; with no listener set nothing is reported.
        if (event.getAction() == MotionEvent.ACTION_DOWN && touchListener != null) {
            touchListener.onVideoTouch();
        }
        return super.onTouchEvent(event);
    }
}
