package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes one recording to an MP4 file: its encoder's track goes into Android's MediaMuxer, and
 * the screen hears through its MuxerListener when the recording has started and when the file is
 * done.
 */
public class MediaMuxerWrapper {

    /** What a recording screen is told, on the main thread. */
    public interface Callback {
        void onEncodeDone(boolean canceledByUser);

        void onCameraReady();
    }

    /** Passes the recorder's events on to the screen's Callback on the main thread. */
    public static class MuxerListener {
        private final Callback callback;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        public MuxerListener(Callback callback) {
            this.callback = callback;
        }

        /**
         * Called from the encoder's thread and moved to the main thread.
         */
        void onStarted() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCameraReady();
                }
            });
        }

        void onFinished(final boolean canceledByUser) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onEncodeDone(canceledByUser);
                }
            });
        }
    }

    private final MediaMuxer muxer;
    private final MuxerListener listener;
    private MediaEncoder encoder;
    private MuxerCallbackBinder binder;
    /**
     * Stays -1 until the encoder's output format arrives.
     */
    private int trackIndex = -1;
    private boolean muxerStarted;
    private boolean recording;

    public MediaMuxerWrapper(String path, MuxerListener listener) throws IOException {
        this.muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.listener = listener;
    }

    void addEncoder(MediaEncoder encoder) {
        this.encoder = encoder;
    }

    void setBinder(MuxerCallbackBinder binder) {
        this.binder = binder;
    }

    /** The switch-camera cover stays up while a recording runs, and goes once it has ended. */
    public int getCamVisibility() {
        // Recording is true from notifyStart until finish.
        return recording ? View.VISIBLE : View.GONE;
    }

    /** True once an encoder has been prepared for this recording. */
    public boolean isReady() {
        return encoder != null;
    }

    /**
     * addEncoder must come first.
     */
    public void start() {
        encoder.startRecording();
    }

    /**
     * Tells both the screen's listener and the bound recording screen, if any.
     */
    public void notifyStart() {
        recording = true;
        listener.onStarted();
        if (binder != null) {
            binder.onStarted();
        }
    }

    void onFrameEncoded() {
        if (binder != null) {
            binder.onFrame();
        }
    }

    /** Releases a muxer whose recording never started. */
    public void release() {
        // Only for a recording that never started. finish has already released the muxer.
        muxer.release();
    }

    /** Ends the recording; the listener hears when the file is complete. */
    public void stop() {
        encoder.stopRecording();
    }

    /**
     * These methods are synchronized so calls from the drain thread and others do not interleave
     * on the muxer. The muxer starts as soon as its single track is added.
     */
    synchronized void addTrack(MediaFormat format) {
        trackIndex = muxer.addTrack(format);
        muxer.start();
        muxerStarted = true;
    }

    synchronized void writeSampleData(ByteBuffer data, MediaCodec.BufferInfo info) {
        // Samples that arrive before the track is added are dropped.
        if (muxerStarted) {
            muxer.writeSampleData(trackIndex, data, info);
        }
    }

    /** Closes the file; a muxer that cannot stop cleanly is logged, and the listener hears either way. */
    synchronized void finish() {
        try {
            // MediaMuxer.stop throws on a muxer that never started, so it is skipped then.
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
        } catch (IllegalStateException e) {
            Log.w("MediaMuxerWrapper", "recording not closed cleanly", e);
        }
        recording = false;
        // Always reported as not canceled by the user.
        listener.onFinished(false);
        if (binder != null) {
            binder.onFinished();
        }
    }
}
