package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.brinedor.starcamera.camera.ActivityCameraNew;
import com.brinedor.starcamera.camera.HKActivityCameraNew;
import com.brinedor.starcamera.commonview.EnumState;

/**
 * A camera screen's self-timer. It ticks ten times a second (message 1 to the capture handler),
 * tells the listener as each second ends, and when the time is up sends message 0 and has the
 * screen take its photo.
 * It can be paused and resumed; a timer set to none cancels it (message 2).
 */
public class CountdownController {
    /**
     * Ten 100 ms ticks make a second, so a 3-second timer starts at 30 ticks.
     */
    private static final long TICK_MS = 100;
    private static final int TICKS_PER_SECOND = 10;

    public interface Listener {
        void onCountdownFinished();
    }

    private final Activity activity;
    private final Handler captureHandler;
    private final Listener listener;
    /**
     * Ticks run on the main thread, and removeCallbacks must go to this same handler to stop them.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private EnumState.TimeState timeState;
    private int remainingTicks;
    private boolean paused;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            remainingTicks--;
            captureHandler.sendEmptyMessage(1);
            // True at 20, 10 and 0 of a 30-tick count, so the last call comes just before the
            // capture.
            if (remainingTicks % TICKS_PER_SECOND == 0) {
                listener.onCountdownFinished();
            }
            // A zero-second timer starts at 0, drops to -1 and captures on the first tick.
            if (remainingTicks <= 0) {
                captureHandler.sendEmptyMessage(0);
                if (activity instanceof HKActivityCameraNew) {
                    ((HKActivityCameraNew) activity).takePhotoNow();
                } else {
                    ((ActivityCameraNew) activity).capturePhoto();
                }
            } else {
                // Re-posted only while time remains; nothing is pending after the capture.
                timer.postDelayed(this, TICK_MS);
            }
        }
    };

    public CountdownController(Activity activity, EnumState.TimeState timeState, Handler captureHandler,
                               Listener listener) {
        this.activity = activity;
        this.captureHandler = captureHandler;
        this.listener = listener;
        this.timeState = timeState;
        this.remainingTicks = timeState.seconds * TICKS_PER_SECOND;
    }

    public void start() {
        timer.postDelayed(tick, TICK_MS);
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        paused = true;
        // The remaining ticks are kept, so resume carries on from where the count stopped.
        timer.removeCallbacks(tick);
    }

    public void resume() {
        paused = false;
        timer.postDelayed(tick, TICK_MS);
    }

    /** A different timer restarts the count with its seconds; none cancels it. */
    public void setTimeState(EnumState.TimeState newState) {
        if (newState == timeState) {
            return;
        }
        timeState = newState;
        // The pending tick is dropped first so that only one chain of ticks ever runs.
        timer.removeCallbacks(tick);
        if (newState == EnumState.TimeState.TIME_NONE) {
            captureHandler.sendEmptyMessage(2);
        } else {
            remainingTicks = newState.seconds * TICKS_PER_SECOND;
            // While paused, the new count waits for resume.
            if (!paused) {
                timer.postDelayed(tick, TICK_MS);
            }
        }
    }
}
