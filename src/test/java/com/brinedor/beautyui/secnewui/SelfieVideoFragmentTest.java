/*
 * Drives the selfie camera host activity under Robolectric with native graphics, through taps,
 * swipes and touches on its views, and checks what it shows and what it stores in preferences.
 * Each test calls open first, which builds a fresh activity into the host field that every helper
 * reads, so a second open in one test switches all later reads to the new screen. The helper test
 * object is set up before each test and torn down after it. Clicks go through click, which idles
 * the main looper so work the listeners post has run before any assertion.
 */
package com.brinedor.beautyui.secnewui;

import static com.brinedor.starcamera.camera.HKActivityCameraNewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinedor.beautyui.gpuimage.sample.activity.ActivityMediaPlayerTest;
import com.brinedor.starcamera.camera.HKActivityCameraNewTest;
import com.neptune.camera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.camera.export.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.export.CameraGLSurfaceView.EnumPreviewRatio;
import unnamed.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelfieVideoFragmentTest {

    /**
     * Null until open runs; each open replaces it.
     */
    private SelfActivityCameraNew host;

    /**
     * Its setUpDevice runs before each test and tearDownDevice after each, so this class shares
     * that helper's setup.
     */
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
        host = Robolectric.buildActivity(SelfActivityCameraNew.class).setup().get();
        // Two seconds of main looper time let work posted with a delay after start run before the
        // test reads any view.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private BeautyCameraGLSurfaceView camera() {
        return (BeautyCameraGLSurfaceView) host.findViewById(R.id.cameraPreview_surfaceView);
    }

    private void click(int id) {
        host.findViewById(id).performClick();
        // Idling runs what the click posted, so the caller sees its result.
        ShadowLooper.idleMainLooper();
    }

    private String savedFilter() {
        // The null default makes a filter that was never saved read as null.
        return PrefsHelper.getString(PrefsHelper.KEY_FILTER_NAME, RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void hostShowsThePreviewTopBarAndFilterPanel() {
        open();
        assertNotNull(camera().getCamera());
        assertEquals(View.VISIBLE, host.findViewById(R.id.selfie_top_container).getVisibility());
        ViewGroup filters = (ViewGroup) host.findViewById(R.id.selfie_filter_row);
        // The filter panel must hold 14 entries.
        assertEquals(14, filters.getChildCount());
    }

    @Test
    public void filtersPickedFromThePanelAndByFlingAreSaved() {
        open();
        ViewGroup filters = (ViewGroup) host.findViewById(R.id.selfie_filter_row);
        // The fourth entry must save the string R.string.sweet as the filter name.
        filters.getChildAt(3).performClick();
        assertEquals(host.getString(R.string.sweet), savedFilter());

        long now = SystemClock.uptimeMillis();
        View preview = camera();
        // A single leftward swipe on the preview, from x 300 to x 100 at y 200 over 40 ms, must
        // move to the filter named by R.string.sexy.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 200, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 200, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100, 200, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(host.getString(R.string.sexy), savedFilter());
    }

    @Test
    public void ratioIsSavedAndRestored() {
        open();
        EnumPreviewRatio first = camera().getPreviewRatio();
        click(R.id.button_change_scale);
        EnumPreviewRatio toggled = camera().getPreviewRatio();
        // The ratio button must switch to a different ratio.
        assertFalse(first == toggled);
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("PreviewRatio", Context.MODE_PRIVATE)
                .getString("ratio", "");
        // The ratio is stored under "ratio" in the "PreviewRatio" preferences as "11" for one to
        // one and "43" for the other ratio.
        assertEquals(toggled == EnumPreviewRatio.Ratio_one2one ? "11" : "43", stored);

        open();
        // A new activity must read the stored ratio back.
        assertEquals(toggled, camera().getPreviewRatio());
    }

    @Test
    public void flashCyclesOnTheBackCameraAndTheTopBarReachesTheHost() {
        open();
        ImageView flash = (ImageView) host.findViewById(R.id.btn_top_flash);
        click(R.id.btn_top_flash);
        // On the back camera the first tap shows the auto flash picture and the second the
        // flash-on picture.
        assertEquals(R.drawable.btn_flashauto, shadowOf(flash.getDrawable()).getCreatedFromResId());
        click(R.id.btn_top_flash);
        assertEquals(R.drawable.btn_flashon, shadowOf(flash.getDrawable()).getCreatedFromResId());

        click(R.id.btn_top_switch);
        // After switching to the front camera the flash button is hidden.
        assertTrue(camera().isFrontFacing());
        assertEquals(View.GONE, flash.getVisibility());

        // A tap on the window where back shows reaches back, not the filter panel.
        int[] at = new int[2];
        View back = host.findViewById(R.id.btn_top_back);
        back.getLocationInWindow(at);
        // The touch goes to the centre of the back button, in window coordinates.
        at[0] += back.getWidth() / 2;
        at[1] += back.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        View window = host.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, at[0], at[1], 0));
        ShadowLooper.idleMainLooper();
        // Touches sent to the decor view go through the whole view tree, so the host must finish.
        assertTrue(host.isFinishing());
    }

    @Test
    public void recordingWithoutPermissionAsksTheHost() {
        // RECORD_AUDIO is denied before the screen opens, so the record tap must request a
        // permission, with request code 245.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        open();
        click(R.id.button_continous_record);
        assertEquals(245, shadowOf(host).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aFinishedRecordingReachesTheHostAndAShortOneIsDeleted() throws Exception {
        open();
        // The microphone check runs a second after the screen opens, on a thread of its own.
        Thread.sleep(500);
        // Runs what the main thread was handed while the test slept.
        ShadowLooper.idleMainLooper();
        click(R.id.button_continous_record);
        // Once recording, the movie time is shown.
        assertEquals(View.VISIBLE, host.findViewById(R.id.tv_movie_time).getVisibility());
        // Real time passes so the recording has some length before the second tap stops it.
        Thread.sleep(600);
        click(R.id.button_continous_record);
        // Polls until the stopped recording has started the player screen.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent player = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityMediaPlayerTest.class.getName(), player.getComponent().getClassName());
        String kept = player.getStringExtra("movie_name");
        // The kept file is checked by the shared helper with the sizes 60 and 60.
        HKActivityCameraNewTest.assertRecordsThePicture(new File(kept), 60, 60);

        // Recordings are named by the second they start in.
        Thread.sleep(1000);
        // Lets posted work, and the second the names depend on, pass before the next recording.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        click(R.id.button_continous_record);
        // Start and stop at once give a recording too short to keep.
        click(R.id.button_continous_record);
        assertEquals(host.getString(R.string.video_too_short), ShadowToast.getTextOfLatestToast());
        // Time and an idle let the short file be removed before the folder is counted.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        // Only the first recording must remain in its folder.
        assertEquals(1, new File(kept).getParentFile().listFiles().length);
    }
}
