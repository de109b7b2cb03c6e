package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Ties one recording to a recording screen: the screen hears on the main thread when the
 * recording starts, as frames are encoded, and when the file is finished.
 */
public class MuxerCallbackBinder {

    public interface RecorderCallback {
        void onCameraReady();

        /** The recording ended; with stopPreviewOnly the file is left as it is. */
        void finishRecording(boolean stopPreviewOnly);

        void onEncoderUpdate();
    }

    private final RecorderCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Binds to the muxer; its encoders tell encoderListener about themselves directly. */
    public MuxerCallbackBinder(MediaMuxerWrapper muxer, MediaEncoder.MediaEncoderListener encoderListener,
                               RecorderCallback callback) {
        this.callback = callback;
        // Registering replaces any binder the muxer already had. encoderListener is not kept.
        muxer.setBinder(this);
    }

    void onStarted() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCameraReady();
            }
        });
    }

    /**
     * One post per encoded frame, so the screen is updated at the frame rate.
     */
    void onFrame() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onEncoderUpdate();
            }
        });
    }

    void onFinished() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Always false, so the recorded file is kept.
                callback.finishRecording(false);
            }
        });
    }
}
