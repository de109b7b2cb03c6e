/*
 * Stand-in for the camera view of the camera-and-GL-renderer library, which no package registry
 * serves. It keeps the member names the app calls (the one-letter callbacks too) and stands for the
 * camera device and its renderer: the camera is opened through android.hardware.Camera, but what
 * it sees is the picture named by the system property "camera.frame" (JPEG or PNG), else a plain
 * generated frame. The view shows that picture as the preview, and its render draws it into an
 * attached recording encoder; takePhoto() hands it, turned to the sensor's orientation, as JPEG
 * bytes to the capture callback from a background thread. queueEvent() runs work on a thread of
 * its own, as a GL thread would. Switching
 * flips between the back and front camera; the back camera offers the usual flash modes. Filters,
 * levels and textures chosen for the preview are only remembered.
 */
package jp.co.cyberagent.android.gpuimage.camera.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.grafika.filter.export.GPUImageBeautyFilterFactory;
import jp.co.cyberagent.android.gpuimage.render.export.BaseVideoRender;

public class CameraGLSurfaceView extends ImageView {

    public enum EnumPreviewRatio {
        Ratio_none, Ratio_one2one, Ratio_four2three, Ratio_fullscreen
    }

    public enum EnumCameraCaptureState {
        STATE_TAKE_PHOTO, STATE_CONTINUOUS_PHOTO, STATE_PREPARE_CONTINOUS_RECORD, STATE_CONTINOUS_RECORD
    }

    /** Capture callback: a(jpeg) gets each photo, f() is called once the flash modes are known. */
    public interface b {
        void a(byte[] jpeg);

        void f();
    }

    /**
     * Operation callback: a(message, e) when the camera cannot open, g() after a switch, a(event)
     * with 1 when the preview starts, j() when the view needs its container size again, b(enable)
     * with whether the open camera can focus.
     */
    public interface c {
        void a(String message, Exception e);

        void g();

        void a(int eventId);

        void j();

        void b(boolean enable);
    }

    /** The size recordings are made at: the preview's size, portrait, cropped square for 1:1. */
    public int mVideoWidth;
    public int mVideoHeight;

    private final BaseVideoRender render = new BaseVideoRender();
    private Camera.AutoFocusMoveCallback autoFocusCallback;
    private boolean rotationFrontFacing;
    private boolean rotationFlipVertical;
    private b captureCallback;
    private c operateCallback;
    private Camera camera;
    private boolean frontFacing;
    private int sensorOrientation;
    private Bitmap scene;
    private boolean takingPhoto;
    private boolean switchingCamera;
    private EnumCameraCaptureState captureState = EnumCameraCaptureState.STATE_TAKE_PHOTO;
    private EnumPreviewRatio previewRatio = EnumPreviewRatio.Ratio_four2three;
    private int desiredWidth;
    private int desiredHeight;
    private String flashMode = "off";
    private GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType;
    private float filterLevel;
    private float softenLevel;
    private Bitmap screenBlendBitmap;
    private float screenBlendRatio;
    private boolean soundOn;
    private boolean useAutoFocus;
    private int displayOrientation;
    private int containerWidth;
    private int containerHeight;

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setCameraCaptureCallBack(b callback) {
        captureCallback = callback;
    }

    public void setCameraOperateCallBack(c callback) {
        operateCallback = callback;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Opens the camera facing the current way and starts showing what it sees; an open camera is
     * kept. A camera that cannot open is reported to the operation callback.
     */
    public void resumeAll() {
        if (camera != null) {
            return;
        }
        try {
            int id = findCamera(frontFacing);
            if (id < 0) {
                throw new RuntimeException("no " + (frontFacing ? "front" : "back") + " camera");
            }
            camera = Camera.open(id);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            sensorOrientation = info.orientation;
        } catch (RuntimeException e) {
            camera = null;
            if (operateCallback != null) {
                operateCallback.a("camera could not be opened", e);
            }
            return;
        }
        scene = loadScene();
        Bitmap preview = frontFacing ? mirror(scene) : scene;
        setImageBitmap(preview);
        render.start(preview);
        updateVideoSize(previewRatio);
        if (captureCallback != null) {
            captureCallback.f();
        }
        if (operateCallback != null) {
            operateCallback.b(!frontFacing);
            operateCallback.a(1);
        }
    }

    /** Closes the camera; resumeAll() opens it again. */
    public void pauseAll() {
        render.stop();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /** Turns to the other camera, when the device has one. */
    public void switchCamera() {
        if (findCamera(!frontFacing) < 0) {
            return;
        }
        pauseAll();
        frontFacing = !frontFacing;
        switchingCamera = true;
        resumeAll();
        if (operateCallback != null) {
            operateCallback.g();
        }
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public void setIsSwitchCamera(boolean switching) {
        switchingCamera = switching;
    }

    /**
     * Takes one photo of what the camera sees. Nothing happens without an open camera or while a
     * photo is being taken.
     */
    public void takePhoto() {
        if (camera == null || takingPhoto) {
            return;
        }
        takingPhoto = true;
        final Bitmap picture = scene;
        final int orientation = sensorOrientation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Matrix matrix = new Matrix();
                matrix.postRotate(-orientation);
                Bitmap sensorImage = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                sensorImage.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
                if (captureCallback != null) {
                    captureCallback.a(jpeg.toByteArray());
                }
            }
        }).start();
    }

    public boolean getIsTakingPhoto() {
        return takingPhoto;
    }

    public void setIsTakingPhoto(boolean taking) {
        takingPhoto = taking;
    }

    public EnumCameraCaptureState getCaptureState() {
        return captureState;
    }

    public void setCaptureState(EnumCameraCaptureState state) {
        captureState = state;
    }

    public EnumPreviewRatio getPreviewRatio() {
        return previewRatio;
    }

    public void setPreviewRatio(EnumPreviewRatio ratio) {
        previewRatio = ratio;
    }

    /** Sets the recordings' size for the ratio. */
    public void updateVideoSize(EnumPreviewRatio ratio) {
        mVideoWidth = getPreviewHeight();
        mVideoHeight = ratio == EnumPreviewRatio.Ratio_one2one ? mVideoWidth : getPreviewWidth();
    }

    /** Starts the preview of the open camera. */
    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    /** The turn the renderer gives the picture for the camera facing that way; only remembered. */
    public void setRotation(boolean frontFacing, boolean flipVertical) {
        rotationFrontFacing = frontFacing;
        rotationFlipVertical = flipVertical;
    }

    /** The preview size wanted for a view of the given size. */
    public void initCameraPreviewSize(int width, int height) {
        setDesiredPreviewSize(height, width);
    }

    /** Whether the open camera focuses by itself: the back camera does. */
    public boolean getSupportAutoFocus() {
        return camera != null && !frontFacing;
    }

    public void setAutoFocusCallBack(Camera.AutoFocusMoveCallback callback) {
        autoFocusCallback = callback;
    }

    public BaseVideoRender getRender() {
        return render;
    }

    /**
     * Android's GLSurfaceView.queueEvent runs events one after another on its single GL thread.
     * Here each event gets a new thread, so events may overlap and finish out of order.
     */
    public void queueEvent(Runnable event) {
        new Thread(event).start();
    }

    /** The width of what the sensor delivers, 0 before the camera opens. */
    public int getPreviewWidth() {
        if (scene == null) {
            return 0;
        }
        return sensorOrientation % 180 == 90 ? scene.getHeight() : scene.getWidth();
    }

    public int getPreviewHeight() {
        if (scene == null) {
            return 0;
        }
        return sensorOrientation % 180 == 90 ? scene.getWidth() : scene.getHeight();
    }

    public void setDesiredPreviewSize(int width, int height) {
        desiredWidth = width;
        desiredHeight = height;
    }

    public int getDesiredWidth() {
        return desiredWidth;
    }

    public int getDesiredHeight() {
        return desiredHeight;
    }

    /** The back camera's flash modes; the front camera has none. */
    public ArrayList<String> getFlashLightList() {
        if (camera == null || frontFacing) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(Arrays.asList("off", "auto", "on", "torch"));
    }

    public void setCameraFlashlight(String mode) {
        flashMode = mode;
    }

    public void setCamDisplayOrientation(int degrees) {
        displayOrientation = degrees;
    }

    public void setFilterType(GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE type) {
        filterType = type;
    }

    public void setFilterLevel(float level) {
        filterLevel = level;
    }

    public void setSoftenLevel(float level) {
        softenLevel = level;
    }

    public void setScreenBlendBitmap(Bitmap bitmap) {
        screenBlendBitmap = bitmap;
    }

    public void setScreenBlendRatio(float ratio) {
        screenBlendRatio = ratio;
    }

    public void setSoundOn(boolean on) {
        soundOn = on;
    }

    public void setVideoBgColor(float red, float green, float blue) {
        setBackgroundColor(Color.rgb((int) (red * 255), (int) (green * 255), (int) (blue * 255)));
    }

    public void setUseAutoFocus(boolean use) {
        useAutoFocus = use;
    }

    public void setSurfaceContainerSize(int width, int height) {
        containerWidth = width;
        containerHeight = height;
    }

    private static int findCamera(boolean front) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == front) {
                return id;
            }
        }
        return -1;
    }

    /** The picture named by "camera.frame", else a plain portrait frame of colour bands. */
    private static Bitmap loadScene() {
        String path = System.getProperty("camera.frame");
        Bitmap picture = path == null ? null : BitmapFactory.decodeFile(path);
        if (picture != null) {
            return picture;
        }
        int[] pixels = new int[480 * 640];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(i % 480 * 255 / 480, i / 480 * 255 / 640, 160);
        }
        return Bitmap.createBitmap(pixels, 480, 640, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap mirror(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
