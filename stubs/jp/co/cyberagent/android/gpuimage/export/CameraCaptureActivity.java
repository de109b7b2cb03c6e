/*
 * Stand-in for the camera screen base of the camera-and-GL-renderer library, which no package
 * registry serves. It keeps the one-letter members the app's camera screens use: u is the camera
 * view, w the recorder's listener, s and t the preview container's size, v the handler that starts
 * the preview once the screen is laid out (message 2), x whether a new recording may start, D
 * whether the screen is paused. The camera opens on resume when the camera permission is granted.
 * b(path) records what the camera sees into an MP4 through the app's MediaMuxerWrapper and
 * VideoEncoder, fed by the camera view's render, q() stops it, p() switches the camera; c() is called when a recording fails.
 */
package jp.co.cyberagent.android.gpuimage.export;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import jp.co.cyberagent.android.gpuimage.camera.export.CameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.render.export.BaseVideoRender;
import unnamed.MediaEncoder;
import unnamed.MediaMuxerWrapper;
import unnamed.VideoEncoder;

public class CameraCaptureActivity extends FragmentActivity {

    public enum EnumRecordResult {
        RESULT_SUCCESS, RESULT_FAIL_NOT_PREPARE, RESULT_FAIL_PERMISSION_DENY, RESULT_FAIL_UNKOWN
    }

    private static final int RECORD_DIALOG = 1;

    protected CameraGLSurfaceView u;
    protected MediaMuxerWrapper.MuxerListener w;
    protected int s;
    protected int t;
    protected boolean x = true;
    protected boolean D;
    protected Handler v = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                openCameraIfAllowed();
            }
        }
    };

    private MediaMuxerWrapper muxer;

    private final MediaEncoder.MediaEncoderListener encoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(MediaEncoder prepared) {
            attach((VideoEncoder) prepared);
        }

        @Override
        public void onStopped(MediaEncoder stopped) {
            attach(null);
        }
    };

    private void attach(VideoEncoder encoder) {
        BaseVideoRender render = u.getRender();
        synchronized (render) {
            render.X = encoder;
        }
    }

    /** Takes the camera view of the screen. */
    protected void a(CameraGLSurfaceView view, Activity activity, boolean keepScreenOn) {
        u = view;
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** The screen's size and the capture state to start in. */
    protected void a(int screenWidth, int screenHeight, CameraGLSurfaceView.EnumCameraCaptureState state) {
        s = screenWidth;
        t = screenHeight;
        u.setSurfaceContainerSize(s, t);
        u.setCaptureState(state);
    }

    /** Switches between the back and the front camera. */
    protected void p() {
        u.switchCamera();
    }

    /**
     * Starts recording what the camera sees into the file. Only one recording runs at a time, and
     * a new one waits until x is set again.
     */
    protected EnumRecordResult b(String path) {
        if (muxer != null || !x) {
            return EnumRecordResult.RESULT_FAIL_NOT_PREPARE;
        }
        try {
            muxer = new MediaMuxerWrapper(path, w);
            x = false;
            new VideoEncoder(muxer, encoderListener, u.mVideoHeight, u.mVideoWidth, true, w);
            if (!muxer.isReady()) {
                return EnumRecordResult.RESULT_FAIL_PERMISSION_DENY;
            }
            muxer.start();
            muxer.notifyStart();
        } catch (Exception e) {
            muxer = null;
            c();
            return EnumRecordResult.RESULT_FAIL_UNKOWN;
        }
        return EnumRecordResult.RESULT_SUCCESS;
    }

    /** Stops the recording; the recorder's listener hears when the file is complete. */
    protected void q() {
        if (muxer != null) {
            try {
                muxer.stop();
            } catch (RuntimeException e) {
                c();
            }
            muxer = null;
        }
    }

    /** Called when a recording fails. */
    protected void c() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCameraIfAllowed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        D = true;
        q();
        u.pauseAll();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == RECORD_DIALOG) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private void openCameraIfAllowed() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            u.resumeAll();
        }
    }
}
