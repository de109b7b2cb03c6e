/*
 * Runs the camera scenarios against ActivityCameraNew, mostly reusing the device setup and static
 * helpers of HKActivityCameraNewTest. Before each test, the helper instance installs the fake
 * camera frame, two cameras, the granted permissions and a pass-through encoder, and it clears
 * them afterwards. Each test opens a fresh activity and drives it with clicks, key events or
 * touches. It then waits for the editor intent and reads the captured photo from the ImageCache
 * singleton.
 */
package com.brinedor.starcamera.camera;

import static com.brinedor.starcamera.camera.HKActivityCameraNewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.beautyui.gpuimage.sample.activity.ActivityMediaPlayerTest;
import com.brinedor.fotoproedit.activity.HKProEditAdjustActivity;
import com.neptune.camera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import unnamed.ImageCache;

/**
 * Native graphics mode makes bitmaps hold real pixels, which the colour checks on the captured
 * photo rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityCameraNewTest {

    private ActivityCameraNew activity;

    private final HKActivityCameraNewTest device = new HKActivityCameraNewTest();

    @Before
    public void setUp() throws Exception {
        device.setUpDevice();
    }

    @After
    public void tearDown() {
        device.tearDownDevice();
    }

    private void open() {
        // setup() takes the activity through create, start and resume, and the idle then runs work
        // posted during startup.
        activity = Robolectric.buildActivity(ActivityCameraNew.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Intent nextStarted() throws Exception {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda stores it in the
        // array to hand it back rather than lose it.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private Intent nextEditor() throws Exception {
        Intent editor = nextStarted();
        assertEquals(HKProEditAdjustActivity.class.getName(), editor.getComponent().getClassName());
        return editor;
    }

    private int icon(int id) {
        // Gives the drawable resource an ImageView was built from, so icon state can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapTakesThePhotoAndOpensTheEditorWithThePickedFilter() throws Exception {
        open();
        click(R.id.btn_capture);

        Intent editor = nextEditor();
        assertTrue(editor.getBooleanExtra(HKProEditAdjustActivity.EXTRA_FROM_CAMERA, false));
        // With no fling, the editor gets filter id 10002. One left fling changes it to 10003, as
        // filtersFlashSwitchAndRatio expects.
        assertEquals(10002, editor.getIntExtra(HKProEditAdjustActivity.EXTRA_SELECTED_FILTER_ID, 0));
        Bitmap shot = ImageCache.getInstance().getCachedBitmap();
        // The photo keeps the fake frame's width of 60, and x=5 lies in its red left half.
        assertEquals(60, shot.getWidth());
        assertTrue(Color.red(shot.getPixel(5, 40)) > 200);
    }

    @Test
    public void volumeKeyTakesAPhoto() throws Exception {
        open();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        nextEditor();
    }

    @Test
    public void threeSecondTimerTakesThePhotoAfterTheCount() throws Exception {
        open();
        click(R.id.btn_delay);
        assertEquals(R.drawable.btn_delay3_white, icon(R.id.btn_delay));
        // Emptying the cache first lets the null check below show that no photo exists 500 ms into
        // the three-second count.
        ImageCache.getInstance().clear();
        click(R.id.btn_capture);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Only 500 ms of simulated time has passed, so the capture has not happened yet.
        // nextEditor then keeps idling until it does.
        assertNull(ImageCache.getInstance().getCachedBitmap());
        nextEditor();
        assertNotNull(ImageCache.getInstance().getCachedBitmap());
    }

    @Test
    public void filtersFlashSwitchAndRatio() throws Exception {
        open();
        View preview = activity.findViewById(R.id.cameraPreview_surfaceView);
        long now = SystemClock.uptimeMillis();
        // A 200-pixel drag from right to left at y=200, the same gesture as fling(true) in the
        // other test class, which selects haze.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 200, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 200, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100, 200, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.haze), ((TextView) activity.findViewById(R.id.filterText)).getText().toString());

        // Flash moves from off to auto, and the frame button goes to 1:1 and then back to 3:4.
        click(R.id.img_flash_camera);
        assertEquals(R.drawable.btn_flashauto_white, icon(R.id.img_flash_camera));
        click(R.id.btn_frame);
        assertEquals(R.drawable.btn_frame_one2one, icon(R.id.btn_frame));
        click(R.id.btn_frame);
        assertEquals(R.drawable.btn_frame_three2four_white, icon(R.id.btn_frame));
        click(R.id.img_switch_camera);
        // On the front camera the flash button stops taking clicks.
        assertFalse(activity.findViewById(R.id.img_flash_camera).isClickable());

        click(R.id.btn_capture);
        assertEquals(10003, nextEditor().getIntExtra(HKProEditAdjustActivity.EXTRA_SELECTED_FILTER_ID, 0));
        Bitmap shot = ImageCache.getInstance().getCachedBitmap();
        // The front-camera photo is mirrored, so x=5 now shows the frame's blue half.
        assertTrue(Color.blue(shot.getPixel(5, 40)) > 200);
    }

    @Test
    public void galleryPickOpensTheEditor() throws Exception {
        open();
        click(R.id.btn_gallery);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;

        // receiveResult hands the result to the activity as if the picker had returned this URI.
        Uri photo = Uri.parse("content://media/external/images/media/5");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));

        assertEquals(photo.toString(), nextEditor().getStringExtra(HKProEditAdjustActivity.EXTRA_IMAGE_URI));
    }

    @Test
    public void recordAndStopOpenThePlayer() throws Exception {
        open();
        // One frame click switches to 1:1, so the recording is checked as 60x60 frames instead of
        // 60x80.
        click(R.id.btn_frame);
        HKActivityCameraNewTest.recordAndStop(activity, 60, 60);
    }

    @Test
    public void tooShortRecordingIsDroppedAndTheNextTapShoots() throws Exception {
        open();
        HKActivityCameraNewTest.tooShortRecordingThenTheShutterShoots(activity);
    }

    @Test
    public void refusedPermissionOpensNothingAndAMissingCameraShowsTheHint() throws Exception {
        // Camera permission is refused before the activity opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        open();
        HKActivityCameraNewTest.assertCaptureOpensNothing(activity);

        // The permission is granted back and all camera info is removed, so the second activity
        // finds no camera and shows the hint.
        HKActivityCameraNewTest.grant(Manifest.permission.CAMERA);
        ShadowCamera.clearCameraInfo();
        open();
        HKActivityCameraNewTest.assertHintClosesTheScreen(activity);
    }
}
