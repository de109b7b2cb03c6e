package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.view.Surface;

import java.io.IOException;

/**
 * The H.264 video track of a recording. Frames are drawn onto the encoder's input surface.
 */
public class VideoEncoder extends MediaEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    private final int width;
    private final int height;
    private Surface inputSurface;
    private EGLContext eglContext;
    private int textureId;

    /**
     * Prepares the encoder for frames of the given size (made even) and tells the listener.
     */
    public VideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height) throws IOException {
        super(muxer, listener);
        this.width = width / 2 * 2;
        this.height = height / 2 * 2;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, this.width, this.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.width * this.height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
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

    /** Draws one frame, scaled to cover the video, onto the encoder's input. */
    public synchronized void drawFrame(Bitmap frame) {
        if (inputSurface == null) {
            return;
        }
        Canvas canvas = inputSurface.lockCanvas(null);
        try {
            float scale = Math.max(width * 1f / frame.getWidth(), height * 1f / frame.getHeight());
            int drawnWidth = Math.round(frame.getWidth() * scale);
            int drawnHeight = Math.round(frame.getHeight() * scale);
            int left = (width - drawnWidth) / 2;
            int top = (height - drawnHeight) / 2;
            canvas.drawBitmap(frame, null, new Rect(left, top, left + drawnWidth, top + drawnHeight), null);
        } finally {
            inputSurface.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    synchronized void signalEndOfStream() {
        codec.signalEndOfInputStream();
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
