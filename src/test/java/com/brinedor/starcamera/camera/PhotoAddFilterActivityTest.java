/*
 * Exercises the filter and collage screen with real bitmaps under native graphics and reads back
 * the pixels its views actually paint. Photos come either from the album, as file URIs in the
 * intent, or from the camera through the PhotoSourceManager singleton. The open helper builds the
 * activity and polls until it has finished or has laid out its image container with no progress
 * dialog showing, so every test starts from a settled screen. Saving is checked through the files
 * in the save directory and the paths reported to the media scanner shadow; the tests poll until
 * the scan has been requested.
 */
package com.brinedor.starcamera.camera;

import static com.brinedor.starcamera.camera.HKActivityCameraNewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.neptune.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import unnamed.ImageFileUtil;
import unnamed.PhotoSourceManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoAddFilterActivityTest {

    private PhotoAddFilterActivity activity;

    /**
     * Every pixel gets the same colour, so a sample anywhere inside the shown photo can be
     * compared with it exactly.
     */
    private static Bitmap plain(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static String photoUri(Bitmap bitmap) throws Exception {
        // Each call overwrites the same cache file, so a test can hold only one album photo at a
        // time. PNG is lossless, which keeps the colour exact after decoding.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    private void open(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(PhotoAddFilterActivity.class, intent).setup().get();
        // Done once the activity has finished, as it does after a load failure, or once the
        // container has a width and no dialog is showing. Because && binds tighter than ||, the
        // dialog check applies only to the laid-out case.
        waitFor(() -> activity.isFinishing() || activity.findViewById(R.id.filterimagecontainer).getWidth() > 0
                && !isProcessing());
        // One more second lets work posted after loading run before the test reads the views.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * The most recent dialog serves as the loading indicator; one that was shown and then
     * dismissed counts as not processing.
     */
    private boolean isProcessing() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing();
    }

    private Intent album(String uri) {
        return new Intent().putExtra("PHOTO_FROM_ALBUM", true)
                .putStringArrayListExtra("URIS_FROM_ALBUM", new ArrayList<String>(Arrays.asList(uri)));
    }

    /**
     * Draws the view into an offscreen bitmap of its own size and samples the pixel at the given
     * fractions of its width and height, so 0.5, 0.5 is the centre. Fractions must stay below 1,
     * because a fraction of 1 gives a coordinate equal to the width, which is off the bitmap.
     */
    private int shown(int viewId, float fx, float fy) {
        View view = activity.findViewById(viewId);
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture.getPixel((int) (view.getWidth() * fx), (int) (view.getHeight() * fy));
    }

    @Test
    public void albumPhotoFillsTheTemplateOfItsRatio() throws Exception {
        open(album(photoUri(plain(60, 80, Color.rgb(200, 60, 40)))));

        View container = activity.findViewById(R.id.filterimagecontainer);
        // A 60 by 80 photo has a ratio of 0.75, and the container is expected to take that shape
        // within 0.02.
        assertEquals(0.75f, container.getWidth() / (float) container.getHeight(), 0.02f);
        assertEquals(Color.rgb(200, 60, 40), shown(R.id.iv_originalView, 0.5f, 0.5f));
    }

    @Test
    public void undecodableAlbumUriShowsTheErrorAndCloses() throws Exception {
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
        // An empty file exists but cannot be decoded, which drives the failure path.
        new FileOutputStream(broken).close();
        open(album(Uri.fromFile(broken).toString()));

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.photo_load_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraPhotosFillTheTemplateByIdAndAreSavedWhenAllowed() throws Exception {
        HKActivityCameraNewTest.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two tall photos, red and blue, one for each cell of the template.
        PhotoSourceManager.getInstance().setBitmaps(new ArrayList<Bitmap>(Arrays.asList(
                plain(40, 80, Color.RED), plain(40, 80, Color.BLUE))));
        open(new Intent().putExtra("TEMPLATE_ID", 10));

        // The left and right quarters fall in the two photos; the centre is expected to be white,
        // in the gap between the cells.
        assertEquals(Color.RED, shown(R.id.iv_beautyview, 0.25f, 0.5f));
        assertEquals(Color.BLUE, shown(R.id.iv_beautyview, 0.75f, 0.5f));
        assertEquals(Color.WHITE, shown(R.id.iv_beautyview, 0.5f, 0.5f));

        final File dir = new File(ImageFileUtil.getSaveDir());
        // In this flow no save button is pressed, yet once storage is granted one file is
        // expected; the test waits for the scan before it counts files.
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().size() == 1);
        assertEquals(1, dir.listFiles().length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(dir.listFiles()[0].getAbsolutePath()));
    }

    @Test
    public void filtersFromTheListTheFlingAndTheIntentChangeTheShownPhoto() throws Exception {
        Intent intent = album(photoUri(plain(60, 80, Color.rgb(200, 60, 40)))).putExtra("FILTERINFO_ID", 10014);
        open(intent);
        // The intent's filter ID is expected to give a grey result, with equal red and blue at the
        // centre.
        int grey = shown(R.id.iv_compose, 0.5f, 0.5f);
        assertEquals(Color.red(grey), Color.blue(grey));

        // The item views sit inside the list's first child, and item 12 is picked by its position
        // there.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.listview_filter)).getChildAt(0);
        list.getChildAt(12).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int warm = shown(R.id.iv_compose, 0.5f, 0.5f);
        // The photo's blue channel is 40, so blue below 40 shows the new filter has changed it.
        assertTrue(Color.blue(warm) < 40);

        View touch = activity.findViewById(R.id.view_touch);
        long now = SystemClock.uptimeMillis();
        // A quick leftward drag from x 150 to 20 within 40 ms acts as a fling, which is expected
        // to step to a different filter.
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 200, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 100, 200, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 20, 200, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int serene = shown(R.id.iv_compose, 0.5f, 0.5f);
        assertTrue(serene != warm && serene != grey);
    }

    @Test
    public void strengthBlendsAndHoldingShowsTheOriginal() throws Exception {
        open(album(photoUri(plain(60, 80, Color.rgb(200, 60, 40)))).putExtra("FILTERINFO_ID", 10014));

        ((SeekBar) activity.findViewById(R.id.filter_seekbar)).setProgress(40);
        assertEquals(0.4f, activity.findViewById(R.id.iv_compose).getAlpha(), 0.001f);

        View touch = activity.findViewById(R.id.view_touch);
        long now = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Holding a finger down for a second hides the filtered layer so the original shows, and
        // lifting the finger brings it back.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_compose).getVisibility());
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_compose).getVisibility());
    }

    @Test
    public void saveWritesTheCollageAndBackCloses() throws Exception {
        open(album(photoUri(plain(60, 80, Color.rgb(200, 60, 40)))));
        activity.findViewById(R.id.btn_save).performClick();

        final File dir = new File(ImageFileUtil.getSaveDir());
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().size() == 1);
        assertEquals(1, dir.listFiles().length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(dir.listFiles()[0].getAbsolutePath()));

        // Back is sent through onKeyDown, and that key alone is expected to finish the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
