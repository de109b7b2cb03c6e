package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The H.264 video track of a recording. Each frame is converted to YUV 4:2:0 (a luma plane, then
 * interleaved U and V at half size) and queued as an input buffer of the encoder.
 */
public class VideoEncoder extends MediaEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    private static final long INPUT_TIMEOUT_US = 10000;
    private final int width;
    private final int height;
    private final Bitmap canvasBitmap;
    private final int[] pixels;
    private final byte[] yuv;
    private boolean accepting;
    private long startNanos;
    private EGLContext eglContext;
    private int textureId;

    /**
     * Prepares the encoder and tells the listener. The recording screens pass the camera view's
     * video height first; with portrait set, the two are swapped back so that the video is the
     * upright frame. The sizes are made even. muxerListener is the recording's listener, the
     * same one its muxer reports the start and the end to.
     */
    public VideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height,
                        boolean portrait, MediaMuxerWrapper.MuxerListener muxerListener) throws IOException {
        super(muxer, listener);
        // Halving and doubling rounds each side down to even, as 4:2:0 chroma needs; e.g. 481
        // becomes 480.
        this.width = (portrait ? height : width) / 2 * 2;
        this.height = (portrait ? width : height) / 2 * 2;
        canvasBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        pixels = new int[this.width * this.height];
        // A full luma plane plus U and V at a quarter each; e.g. 480x640 gives 307200 + 153600 =
        // 460800 bytes.
        yuv = new byte[this.width * this.height * 3 / 2];
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, this.width, this.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Four bits per pixel per second; e.g. 480x640 gives 1228800 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.width * this.height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // One key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, yuv.length);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        muxer.addEncoder(this);
        listener.onPrepared(this);
    }

    /**
     * The GL context and texture of the render that feeds this encoder. The frames reach the
     * encoder through drawFrame, so they are kept only to tell which render it belongs to.
     */
    public void setEglContext(EGLContext context, int textureId) {
        this.eglContext = context;
        this.textureId = textureId;
    }

    @Override
    synchronized void startRecording() {
        super.startRecording();
        // Timestamps of frames and of the end of stream count from this moment.
        startNanos = System.nanoTime();
        accepting = true;
    }

    /**
     * Queues one frame, scaled to cover the video, with its time since the start. Frames before
     * the start or after the end, or while the encoder has no free input buffer, are dropped.
     */
    public synchronized void drawFrame(Bitmap frame) {
        if (!accepting) {
            return;
        }
        // Waits at most 10 ms for a buffer, so a busy encoder costs a dropped frame rather than a
        // stalled caller.
        int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
        if (index < 0) {
            return;
        }
        // The larger scale covers the video, and the overflow is centered. E.g. a 720x1280 frame
        // into 480x640: scale 0.667, drawn 480x853, top -106.
        float scale = Math.max(width * 1f / frame.getWidth(), height * 1f / frame.getHeight());
        int drawnWidth = Math.round(frame.getWidth() * scale);
        int drawnHeight = Math.round(frame.getHeight() * scale);
        int left = (width - drawnWidth) / 2;
        int top = (height - drawnHeight) / 2;
        new Canvas(canvasBitmap).drawBitmap(frame, null, new Rect(left, top, left + drawnWidth, top + drawnHeight), null);
        canvasBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        toYuv();
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        input.put(yuv);
        // Presentation time in microseconds.
        codec.queueInputBuffer(index, 0, yuv.length, (System.nanoTime() - startNanos) / 1000, 0);
    }

    /** BT.601 video range: the luma of every pixel, then U and V of each 2x2 block. */
    private void toYuv() {
        int chroma = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[y * width + x];
                int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
                // Luma lands in 16..235.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // Each chroma row holds width bytes, which is width/2 UV pairs. x is even
                    // here, so U sits at an even offset and V follows it.
                    int i = chroma + (y / 2) * width + x;
                    yuv[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[i + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    /** Ends the stream with an empty input buffer that carries the end-of-stream flag. */
    @Override
    synchronized void signalEndOfStream() {
        // Later calls do nothing, so only one end-of-stream buffer is ever queued.
        if (!accepting) {
            return;
        }
        accepting = false;
        // Blocks with no timeout, so the end of stream is never dropped the way a frame can be.
        int index = codec.dequeueInputBuffer(-1);
        codec.queueInputBuffer(index, 0, 0, (System.nanoTime() - startNanos) / 1000,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
