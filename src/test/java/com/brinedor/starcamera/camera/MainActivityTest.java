/*
 * Drives the launcher activity under Robolectric and checks what a user sees and triggers: the
 * two-page banner pager with its indicator, the splash overlay that goes away after two seconds,
 * the open counter kept in preferences, the background colour that follows a swipe, the permission
 * checks in front of the camera and gallery buttons, the gallery result handed on to the editor,
 * and the two-press exit. The Before hook builds a fresh activity for each test, so a test sees
 * only its own clicks, results and toasts. The permission tests call onRequestPermissionsResult by
 * hand after the button has asked, standing in for the system dialog.
 */
package com.brinedor.starcamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.brinedor.fotoproedit.activity.HKProEditAdjustActivity;
import com.brinedor.starcamera.main.photoselector.SinglePhotoSelectorActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.neptune.camera.R;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import unnamed.PrefsUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void launch() {
        // Dry-run mode keeps the analytics library from sending hits; it has to be set before
        // setupActivity, which runs the activity from onCreate through onResume.
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void launchShowsTheBannersAndTheSplashAndCountsTheOpen() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.circle_page_indicator) instanceof CirclePageIndicator);
        // Content holds the main layout plus the splash overlay, so it has two children until the
        // splash is removed.
        assertEquals(2, content.getChildCount());
        // A single launch counts a single open, so the stored value goes from the default 0 to 1.
        assertEquals(1, PrefsUtils.getInt("APP_OPEN_TIME", 0));

        // Advancing the main looper by two seconds runs the delayed removal of the splash, which
        // leaves only the layout under content.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void swipingScrubsTheBackgroundColour() {
        CirclePageIndicator indicator = (CirclePageIndicator) activity.findViewById(R.id.circle_page_indicator);

        // A scroll from page 0 halfway toward page 1 is passed to the indicator, which reports the
        // offset to the activity; the test expects that offset to give the fixed background colour
        // below.
        indicator.onPageScrolled(0, 0.5f, 0);

        int colour = ((ColorDrawable) activity.findViewById(R.id.layout_content).getBackground()).getColor();
        assertEquals(0xFFFCF9F7, colour);
    }

    @Test
    public void cameraButtonOpensTheCameraOnlyWhenAllowed() {
        // The result arrays below line up with these names index by index, so a denial at index 1
        // means CAMERA was refused.
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        activity.findViewById(R.id.main_camera).performClick();
        assertEquals(251, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Drains any activity started so far, so the null check below sees only what the partly
        // denied result starts.
        shadowOf(activity).getNextStartedActivity();

        // One denied entry must be enough to keep the camera closed, even though the other two are
        // granted.
        activity.onRequestPermissionsResult(251, asked, new int[]{0, PackageManager.PERMISSION_DENIED, 0});
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onRequestPermissionsResult(251, asked, new int[]{0, 0, 0});
        assertEquals(HKActivityCameraNew.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryPickOpensTheEditorAndNoDataSaysSo() {
        activity.findViewById(R.id.main_gallery).performClick();
        assertEquals(253, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting storage lets the activity open its own photo picker for a result.
        activity.onRequestPermissionsResult(253, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SinglePhotoSelectorActivity.class.getName(), picker.getComponent().getClassName());

        Uri photo = Uri.parse("content://media/external/images/media/3");
        // Passing back the picker's own intent makes Robolectric deliver the result to
        // onActivityResult with the request code the activity used.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(HKProEditAdjustActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the picked URI as a string extra, not as the intent's data.
        assertEquals(photo.toString(), editor.getStringExtra(HKProEditAdjustActivity.EXTRA_IMAGE_URI));

        // RESULT_OK with a null intent counts as no photo found and only raises a toast.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.photoPickerNotFoundText1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() {
        // The first press only shows the exit tip and starts the timing window.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // After three seconds the window from the first press has expired, so the next press
        // counts as a first press again.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // This press comes straight after the previous one, inside the window, so the activity
        // finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
