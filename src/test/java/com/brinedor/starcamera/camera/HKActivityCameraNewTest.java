/*
 * Tests HKActivityCameraNew on a simulated device. Setup points the camera.frame system property
 * at a generated picture, registers a back and a front camera, grants permissions and adds a
 * pass-through H.264 encoder, and teardown clears the property and cameras. Tests drive the screen
 * and then wait, with waitFor, for the editor or player intent, checking its extras and the photo
 * left in ImageCache. The static helpers here are shared with ActivityCameraNewTest.
 */
package com.brinedor.starcamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinedor.beautyui.gpuimage.sample.activity.ActivityMediaPlayerTest;
import com.brinedor.starcamera.main.photoselector.SinglePhotoSelectorActivity;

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
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import unnamed.ImageCache;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HKActivityCameraNewTest {

    private HKActivityCameraNew activity;

    /** What the test camera sees: a portrait picture, red on the left, blue on the right. */
    public static File frame() throws Exception {
        // 60x80 pixels, split at x=30 so that x<30 is red. Other checks sample x=5 for red and
        // x=55 for blue.
        Bitmap picture = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 60; x++) {
                picture.setPixel(x, y, x < 30 ? Color.RED : Color.BLUE);
            }
        }
        // Written to a fixed name in the cache folder, so each call replaces the previous file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "frame.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Camera 0 faces back with orientation 90, and camera 1 faces front with orientation 270.
     */
    public static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * The condition is checked before any idling, so one that is already true returns at once.
     * Each failed round advances the main looper by 10 ms of simulated time and then sleeps 5 ms
     * of real time, so both posted work and background threads move on. After 10 seconds of real
     * time it throws AssertionError, and exceptions from the condition pass straight through.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** A device with a back and a front camera that see frame(), and every permission granted. */
    @Before
    public void setUpDevice() throws Exception {
        // The fake camera reads its picture from this property, so it must be set before any
        // activity opens.
        System.setProperty("camera.frame", frame().getPath());
        addCameras();
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An H.264 encoder that writes its input frames unchanged, with room for one frame.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(60 * 80 * 3 / 2, 60 * 80 * 3 / 2, (in, out) -> out.put(in)));
    }

    @After
    public void tearDownDevice() {
        // Camera info is cleared so that cameras added here do not pile up across tests.
        System.clearProperty("camera.frame");
        ShadowCamera.clearCameraInfo();
    }

    private HKActivityCameraNew open() {
        activity = Robolectric.buildActivity(HKActivityCameraNew.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private Intent nextEditor() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // Consumes the next started intent and fails if it is not the editor.
        assertEquals(HKProEditAdjustActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private Intent shoot() throws Exception {
        click(R.id.btn_capture);
        return nextEditor();
    }

    /**
     * The thresholds leave room for colours shifted by capture and filtering. Pure red passes as
     * red and fails as blue.
     */
    private static boolean isRed(int color) {
        return Color.red(color) > 200 && Color.blue(color) < 60;
    }

    private static boolean isBlue(int color) {
        return Color.blue(color) > 200 && Color.red(color) < 60;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void captureButtonTakesThePhotoAndTheEditorShowsIt() throws Exception {
        open();
        click(R.id.btn_capture);

        Intent editor = nextEditor();
        assertTrue(editor.getBooleanExtra(HKProEditAdjustActivity.EXTRA_FROM_CAMERA, false));
        assertEquals(10002, editor.getIntExtra(HKProEditAdjustActivity.EXTRA_SELECTED_FILTER_ID, 0));
        // Without a fling or seek, the editor gets filter 10002 at level 0.7, with the date
        // watermark on.
        assertEquals(0.7f, editor.getFloatExtra(HKProEditAdjustActivity.EXTRA_SELECTED_FILTER_LEVEL, 0), 0.001f);
        assertTrue(editor.getBooleanExtra(HKProEditAdjustActivity.EXTRA_USE_DATE_WATERMARK, false));
        Bitmap shot = ImageCache.getInstance().getCachedBitmap();
        assertEquals(60, shot.getWidth());
        assertEquals(80, shot.getHeight());
        assertTrue(isRed(shot.getPixel(5, 40)) && isBlue(shot.getPixel(55, 40)));

        // The editor is built from the same intent. Its container gets a second child, an
        // ImageView showing the 60-wide photo, once loading finishes.
        final HKProEditAdjustActivity edit = Robolectric.buildActivity(HKProEditAdjustActivity.class, editor).setup().get();
        final ViewGroup gl = (ViewGroup) edit.findViewById(R.id.gl_container);
        waitFor(() -> gl.getChildCount() == 2);
        Bitmap shown = ((BitmapDrawable) ((ImageView) gl.getChildAt(1)).getDrawable()).getBitmap();
        assertEquals(60, shown.getWidth());
    }

    @Test
    public void volumeKeyTakesAFrontPhotoMirroredAndSquareInOneToOne() throws Exception {
        open();
        // Front camera and 1:1 together: the photo is mirrored, so blue is on the left, and
        // cropped from 80 to 60 high, so row 30 is the middle.
        click(R.id.img_switch_camera);
        click(R.id.btn_frame);

        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));

        nextEditor();
        Bitmap shot = ImageCache.getInstance().getCachedBitmap();
        assertEquals(60, shot.getWidth());
        assertEquals(60, shot.getHeight());
        assertTrue(isBlue(shot.getPixel(5, 30)) && isRed(shot.getPixel(55, 30)));
    }

    @Test
    public void threeSecondTimerCountsDownThenTakesThePhoto() throws Exception {
        open();
        click(R.id.btn_delay);
        assertEquals(R.drawable.btn_delay3_white, icon(R.id.btn_delay));
        click(R.id.btn_capture);

        // 500 ms of simulated time is well short of the three-second count. Nothing has started
        // yet, but the countdown progress is showing.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.circleProgressBar).getVisibility());

        nextEditor();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void ratioFlashAndSwitchShowTheirIcons() throws Exception {
        open();
        // Flash starts off and each click steps it to auto and then on.
        assertEquals(R.drawable.btn_flashoff_white, icon(R.id.img_flash_camera));

        click(R.id.img_flash_camera);
        assertEquals(R.drawable.btn_flashauto_white, icon(R.id.img_flash_camera));
        click(R.id.img_flash_camera);
        assertEquals(R.drawable.btn_flashon_white, icon(R.id.img_flash_camera));

        click(R.id.btn_frame);
        assertEquals(R.drawable.btn_frame_one2one, icon(R.id.btn_frame));
        // The switch icon is dark in 1:1 and white in 3:4.
        assertEquals(R.drawable.btn_cam_switch, icon(R.id.img_switch_camera));
        click(R.id.btn_frame);
        assertEquals(R.drawable.btn_frame_three2four_white, icon(R.id.btn_frame));
        assertEquals(R.drawable.btn_cam_switch_white, icon(R.id.img_switch_camera));

        click(R.id.img_switch_camera);
        // On the front camera, flash stops taking clicks and its icon goes back to off.
        assertTrue(!activity.findViewById(R.id.img_flash_camera).isClickable());
        assertEquals(R.drawable.btn_flashoff_white, icon(R.id.img_flash_camera));
    }

    private void fling(boolean toTheLeft) {
        View preview = activity.findViewById(R.id.cameraPreview_surfaceView);
        long now = android.os.SystemClock.uptimeMillis();
        // A left fling drags from x=300 to x=100 through a move at 200. A right fling does the
        // reverse. All events are at y=200, 20 ms apart.
        float from = toTheLeft ? 300 : 100, to = toTheLeft ? 100 : 300;
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 200, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, to, 200, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void filterFlingsAndLevelReachTheEditor() throws Exception {
        open();
        TextView name = (TextView) activity.findViewById(R.id.filterText);

        // Filter ids move one step per fling. Starting at 10002, a left fling gives 10003 (haze),
        // and two right flings give 10002 and then 10001 (natural).
        fling(true);
        assertEquals(activity.getString(R.string.haze), name.getText().toString());
        fling(false);
        fling(false);
        assertEquals(activity.getString(R.string.natural), name.getText().toString());
        ((SeekBar) activity.findViewById(R.id.filter_seekbar)).setProgress(40);

        Intent editor = shoot();
        assertEquals(10001, editor.getIntExtra(HKProEditAdjustActivity.EXTRA_SELECTED_FILTER_ID, 0));
        assertEquals(0.4f, editor.getFloatExtra(HKProEditAdjustActivity.EXTRA_SELECTED_FILTER_LEVEL, 0), 0.001f);
    }

    @Test
    public void texturePanelPicksATextureAndItsLevel() throws Exception {
        open();
        click(R.id.btn_texture);
        // One second of simulated time lets the texture panel finish showing before its row is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_texture_container).getVisibility());
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.texture_scroll_view)).getChildAt(0);
        assertEquals(11, row.getChildCount());

        // The fifth texture, at index 4, goes out as blend id 10504, and progress 30 gives level
        // 0.3.
        row.getChildAt(4).performClick();
        ((SeekBar) activity.findViewById(R.id.texture_seekbar)).setProgress(30);

        Intent editor = shoot();
        assertEquals(10504, editor.getIntExtra(HKProEditAdjustActivity.EXTRA_SELECTED_BLEND_ID, 0));
        assertEquals(0.3f, editor.getFloatExtra(HKProEditAdjustActivity.EXTRA_SELECTED_TEXTURE_LEVEL, 0), 0.001f);
    }

    @Test
    public void dateSwitchTurnsTheWatermarkOff() throws Exception {
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cam_date_watermark).getVisibility());

        click(R.id.date_switch);
        assertEquals(View.GONE, activity.findViewById(R.id.cam_date_watermark).getVisibility());

        // The default passed is true, so reading false shows that the extra was really set to
        // false.
        assertFalse(shoot().getBooleanExtra(HKProEditAdjustActivity.EXTRA_USE_DATE_WATERMARK, true));
    }

    @Test
    public void galleryPickOpensTheEditorAndAMissingPickSaysSo() throws Exception {
        open();
        click(R.id.btn_gallery);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SinglePhotoSelectorActivity.class.getName(), picker.getComponent().getClassName());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        Intent editor = nextEditor();
        assertEquals(photo.toString(), editor.getStringExtra(HKProEditAdjustActivity.EXTRA_IMAGE_URI));
        assertFalse(editor.getBooleanExtra(HKProEditAdjustActivity.EXTRA_FROM_CAMERA, true));

        // A result with no data gives the photoPickerNotFoundText1 toast instead of opening the
        // editor.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.photoPickerNotFoundText1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressRecordsAndStopOpensThePlayer() throws Exception {
        open();
        recordAndStop(activity, 60, 80);
    }

    /**
     * A long press records, a tap after more than half a second stops, and the player opens with
     * a file of width x height frames that hold the camera's picture.
     */
    static void recordAndStop(Activity camera, int width, int height) throws Exception {
        // A long press starts recording with no toast and shows the round progress bar.
        camera.findViewById(R.id.btn_capture).performLongClick();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.round_progressbar).getVisibility());

        // The sleep is in real time, because the half-second minimum has to pass before the stop
        // tap.
        Thread.sleep(600);
        camera.findViewById(R.id.btn_capture).performClick();

        // peek leaves the intent in place until the activity has started something, and get then
        // takes it.
        waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
        Intent player = shadowOf(camera).getNextStartedActivity();
        assertEquals(ActivityMediaPlayerTest.class.getName(), player.getComponent().getClassName());
        // The player gets the recorded file's path in the movie_name extra.
        File video = new File(player.getStringExtra("movie_name"));
        assertTrue(video.getName().endsWith(".mp4"));
        assertRecordsThePicture(video, width, height);
    }

    @Test
    public void tooShortRecordingIsDroppedAndTheNextTapShoots() throws Exception {
        open();
        tooShortRecordingThenTheShutterShoots(activity);
    }

    /**
     * A tap within half a second of the long press drops the recording and brings the controls
     * back at once, so the next tap takes a photo.
     */
    static void tooShortRecordingThenTheShutterShoots(Activity camera) throws Exception {
        // The stop tap comes right after the long press, within half a second, so the recording is
        // dropped with the video_too_short toast.
        camera.findViewById(R.id.btn_capture).performLongClick();
        camera.findViewById(R.id.btn_capture).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(camera.getString(R.string.video_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btn_gallery).getVisibility());

        camera.findViewById(R.id.btn_capture).performClick();
        waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
        assertEquals(HKProEditAdjustActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The test codec passes each YUV frame through to the file: every frame's luma is red's on the
     * left and blue's, darker, on the right, in rows of the given width.
     */
    public static void assertRecordsThePicture(File video, int width, int height) throws Exception {
        byte[] data = java.nio.file.Files.readAllBytes(video.toPath());
        // One YUV 4:2:0 frame is width*height*3/2 bytes. For 60x80 that is 7200, so the file must
        // be a whole, non-zero number of frames.
        int frameSize = width * height * 3 / 2;
        assertTrue(data.length > 0);
        assertEquals(0, data.length % frameSize);
        for (int frame = 0; frame < data.length; frame += frameSize) {
            // A step of height-1 visits only the first and last rows of each frame.
            for (int y = 0; y < height; y += height - 1) {
                // The luma at x=2 should be red's, 82, and at x=width-3 blue's, 41, each within a
                // tolerance of 2.
                assertEquals(82, data[frame + y * width + 2] & 0xff, 2);
                assertEquals(41, data[frame + y * width + width - 3] & 0xff, 2);
            }
        }
    }

    @Test
    public void refusedCameraPermissionOpensNothing() throws Exception {
        // Refusing the camera permission before the activity opens means capture never reaches the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        open();
        assertCaptureOpensNothing(activity);
    }

    @Test
    public void cameraThatCannotOpenShowsTheHint() throws Exception {
        // With no camera registered, opening fails and the screen shows its hint dialog.
        ShadowCamera.clearCameraInfo();
        open();
        assertHintClosesTheScreen(activity);
    }

    /** Without the camera permission the capture button opens neither a screen nor a hint. */
    static void assertCaptureOpensNothing(Activity camera) throws Exception {
        camera.findViewById(R.id.btn_capture).performClick();
        // Real time for any background work started by the click to finish before the checks.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(camera).getNextStartedActivity());
        // Refused permission must show no hint either, which sets it apart from the missing-camera
        // case.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The "camera cannot open" hint is showing, and its button closes the screen. */
    static void assertHintClosesTheScreen(Activity camera) {
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        // The hint is identified by its surebutton, and clicking that button must finish the
        // activity.
        assertNotNull(hint.findViewById(R.id.surebutton));
        hint.findViewById(R.id.surebutton).performClick();
        assertTrue(camera.isFinishing());
    }
}
