/*
 * Hosts SelfieVideoFragment and answers its callbacks: the fragment asks for permissions, focus,
 * camera switching and back navigation, and this activity acts on the camera view it was handed
 * through setCameraView. When a permission result grants the first permission, the fragment
 * resumes the camera; when recording finishes, the file path and the camera view's video size are
 * passed to ActivityMediaPlayerTest. setCameraView must be called before any focus, preview or
 * record callback, since those use cameraView directly.
 */
package com.brinedor.beautyui.secnewui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.brinedor.beautyui.gpuimage.sample.activity.ActivityMediaPlayerTest;
import com.brinedor.starcamera.main.FullscreenActivity;
import com.neptune.camera.R;

import jp.co.cyberagent.android.gpuimage.camera.export.BeautyCameraGLSurfaceView;
import unnamed.MediaMuxerWrapper;
import unnamed.PermissionHelper;
import unnamed.RecordCallback;
import unnamed.VideoConfig;

/**
 * The selfie video screen's host: it shows SelfieVideoFragment, asks for the permissions the
 * recording needs, switches and focuses the camera for it, and plays a finished recording.
 */
public class SelfActivityCameraNew extends FullscreenActivity implements RecordCallback, MediaMuxerWrapper.Callback {
    private static final int PERMISSION_REQUEST = 245;
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private SelfieVideoFragment fragment;
    private BeautyCameraGLSurfaceView cameraView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie_camera);
        // The fragment gets a MuxerListener wrapping this activity, so muxer callbacks reach
        // onEncodeDone here.
        fragment = SelfieVideoFragment.newInstance(new VideoConfig(), new MediaMuxerWrapper.MuxerListener(this));
        // commitNow attaches the fragment synchronously, so it exists as soon as onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.selfie_fragment_container, fragment).commitNow();
    }

    public void setCameraView(BeautyCameraGLSurfaceView cameraView) {
        this.cameraView = cameraView;
    }

    public void requestPermissions() {
        PermissionHelper.requestPermissions(this, PERMISSION_REQUEST, PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result decides, and PERMISSIONS lists the camera first; the other grants
        // are not checked here.
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            fragment.resumeCamera();
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onFocusRequested() {
        // getCamera can return null before the camera is open, so focus requests are dropped until
        // then; autoFocus gets no callback.
        if (cameraView.getCamera() != null) {
            cameraView.getCamera().autoFocus(null);
        }
    }

    @Override
    public void onPreviewReady() {
        // After the preview is ready the camera is switched, the flash mode refreshed for it, and
        // the switch button hidden.
        cameraView.switchCamera();
        fragment.refreshFlashMode();
        fragment.setSwitchCamVisibility(View.GONE);
    }

    @Override
    public void onPreviewSizeChanged(int width, int height) {
    }

    @Override
    public void onRecordFinished(String path) {
        // The camera view's video width and height let the player size its view to the recording's
        // aspect ratio.
        startActivity(new Intent(this, ActivityMediaPlayerTest.class).putExtra("movie_name", path)
                .putExtra("video_width", cameraView.mVideoWidth).putExtra("video_height", cameraView.mVideoHeight));
    }

    /** The fragment hears the recording's end through its MuxerCallbackBinder. */
    @Override
    public void onEncodeDone(boolean canceledByUser) {
    }

    @Override
    public void onCameraReady() {
    }
}
