/*
 * Stand-in for the video renderer of the camera-and-GL-renderer library, which no package registry
 * serves. X is the encoder a recording screen attaches (under the render's lock); while one is
 * attached, the render draws the camera's current picture into it thirty times a second. k() is the
 * id of the texture the frames come from (the stand-in draws without GL, so it is 0).
 */
package jp.co.cyberagent.android.gpuimage.render.export;

import android.graphics.Bitmap;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.VideoEncoder;

public class BaseVideoRender {
    private static final long FRAME_INTERVAL_MS = 1000 / 30;

    public VideoEncoder X;
    private Bitmap frame;
    private Timer timer;

    public int k() {
        return 0;
    }

    /** Starts drawing the picture into the attached encoder, if any. */
    public synchronized void start(Bitmap picture) {
        frame = picture;
        if (timer != null) {
            return;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (BaseVideoRender.this) {
                    if (X != null && frame != null) {
                        X.drawFrame(frame);
                    }
                }
            }
        }, 0, FRAME_INTERVAL_MS);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
