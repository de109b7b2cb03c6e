package unnamed;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * One MediaCodec encoder of a recording: once started, a thread of its own drains the encoded
 * samples into the muxer until the end of the stream, then the muxer finishes the file.
 */
public abstract class MediaEncoder implements Runnable {
    /**
     * The drain loop wakes at least every 10 ms to recheck the end-of-stream wait.
     */
    private static final long TIMEOUT_US = 10000;
    /** How long to wait for the end of the stream once it was asked for, in case the codec never sends it. */
    private static final long END_OF_STREAM_WAIT_MS = 1000;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected final MediaMuxerWrapper muxer;
    protected final MediaEncoderListener listener;
    protected MediaCodec codec;
    /**
     * 0 means no end was asked for. It is volatile because stopRecording sets it on another thread
     * than the drain loop.
     */
    private volatile long endRequestedAt;

    protected MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        this.muxer = muxer;
        this.listener = listener;
    }

    void startRecording() {
        codec.start();
        // The subclass must have set codec by now. The thread is named after the subclass.
        new Thread(this, getClass().getSimpleName()).start();
    }

    /** Asks the encoder to end its stream; the drain thread then finishes the file. */
    void stopRecording() {
        endRequestedAt = System.currentTimeMillis();
        signalEndOfStream();
    }

    abstract void signalEndOfStream();

    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (true) {
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                // A timeout ends the loop only once more than 1 s has passed since stopRecording.
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER && endRequestedAt > 0
                        && System.currentTimeMillis() - endRequestedAt > END_OF_STREAM_WAIT_MS) {
                    break;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer adds its track and starts on the codec's first output format.
                    muxer.addTrack(codec.getOutputFormat());
                } else if (index >= 0) {
                    ByteBuffer data = codec.getOutputBuffer(index);
                    // Codec-config buffers hold setup data, not samples, and empty buffers carry
                    // nothing. Neither is written.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        muxer.writeSampleData(data, info);
                        muxer.onFrameEncoded();
                    }
                    // Every buffer is released, skipped ones included, or the codec runs out of
                    // output buffers.
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            // The codec is stopped and released, and the listener told, before the muxer closes
            // the file and reports it done.
            codec.stop();
            codec.release();
            listener.onStopped(this);
            muxer.finish();
        }
    }
}
