/*
 * Opens the photo editor under Robolectric with native graphics, either on a picked PNG or on a
 * camera shot with filter, texture and watermark extras, and checks the picture's pixels, the
 * saved files, share intents, the rating dialog and back handling. Every test opens through open,
 * which waits until the GL container holds the editor view and the preview image. The edited
 * picture is read with shown, which briefly takes over the editor view's delegate and asks it to
 * save, so the pixel checks see what the editor would write. Work on other threads is awaited with
 * waitFor, which also runs the main looper, and clicks idle the looper so their posted work has
 * run. Before each test the FileProvider root cache is cleared, and after each the default locale
 * is put back.
 */
package com.brinedor.fotoproedit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.brinedor.fotoproedit.activity.adjust.AdjustGLSurfaceView;
import com.brinedor.starcamera.camera.CameraStarFilterItemView;
import com.calmedex.view.ShareScrollView;
import com.neptune.camera.R;

import android.support.v4.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import unnamed.ImageCache;
import unnamed.ImageFileUtil;
import unnamed.OperateDelegate;
import unnamed.PrefsUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HKProEditAdjustActivityTest {

    /**
     * Read when the test object is made, before any test changes the default.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private HKProEditAdjustActivity activity;

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    /** FileProvider keeps its roots in a static cache, which would point into an earlier test's folders. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Clearing the static map by reflection makes the provider rebuild its roots for this
        // test's application folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A gradient with a dark block in the middle. */
    static Bitmap photo() {
        // 40 by 30 pixels: red runs 120 + 3x and green 90 + 2y with blue fixed at 140, e.g. (3,3)
        // is rgb(129,96,140) and (38,28) is rgb(234,146,140); the 10 by 10 block over x 15 to 24
        // and y 10 to 19 is rgb(40,30,20), and (14,15), just left of it, is rgb(162,120,140).
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                boolean block = x >= 15 && x < 25 && y >= 10 && y < 20;
                bitmap.setPixel(x, y, block ? Color.rgb(40, 30, 20) : Color.rgb(120 + x * 3, 90 + y * 2, 140));
            }
        }
        return bitmap;
    }

    static Uri photoFile(String name, Bitmap bitmap) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the editor gets the exact pixels that photo draws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Waits at most 10 seconds of wall time, idling the main looper and sleeping 5 ms between
        // checks so both posted and background work move on; a condition still false then fails
        // the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    private HKProEditAdjustActivity open(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(HKProEditAdjustActivity.class, intent).setup().get();
        // The editor view at index 0 and the preview image at index 1 are read by the other
        // helpers.
        waitFor(() -> gl().getChildCount() == 2);
        return activity;
    }

    private HKProEditAdjustActivity openPhoto() throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), HKProEditAdjustActivity.class)
                .putExtra(HKProEditAdjustActivity.EXTRA_IMAGE_URI, photoFile("picked.png", photo()).toString()));
    }

    private ViewGroup gl() {
        return (ViewGroup) activity.findViewById(R.id.gl_container);
    }

    /** What the editor's picture view shows now. */
    private Bitmap shown() {
        // The delegate is replaced only around saveImage; if the callback has not run by the time
        // saveImage returns, the result is null.
        AdjustGLSurfaceView view = (AdjustGLSurfaceView) gl().getChildAt(0);
        final Bitmap[] out = new Bitmap[1];
        view.setOperateDelegate(new OperateDelegate() {
            @Override
            public void onFilteredImageReady(Bitmap filtered) {
                out[0] = filtered;
            }
        });
        view.saveImage();
        // The activity is set back as delegate so its own saves still reach it.
        view.setOperateDelegate(activity);
        return out[0];
    }

    private void waitForShownChange(final int x, final int y, final int before) throws Exception {
        // The pixel is compared with the value before a change, since filter work may finish after
        // the click returns.
        waitFor(() -> shown().getPixel(x, y) != before);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private File save() throws Exception {
        final File dir = new File(ImageFileUtil.getSaveDir());
        // A missing folder counts as empty.
        final int before = dir.exists() ? dir.list().length : 0;
        click(R.id.btn_save);
        waitFor(() -> activity.findViewById(R.id.layout_share).getVisibility() == View.VISIBLE);
        File[] files = dir.listFiles();
        // A save must add exactly one file.
        assertEquals(before + 1, files.length);
        File newest = files[0];
        for (File file : files) {
            // The newest file is the one with the latest time; with >= a later file of equal time
            // wins.
            if (file.lastModified() >= newest.lastModified()) {
                newest = file;
            }
        }
        return newest;
    }

    private static int luminance(int color) {
        // Rec. 709 weights scaled by 10000, with integer division: the block's rgb(40,30,20) gives
        // (85040 + 214560 + 14440) / 10000 = 31.
        return (Color.red(color) * 2126 + Color.green(color) * 7152 + Color.blue(color) * 722) / 10000;
    }

    @Test
    public void opensAPhotoFromTheGallery() throws Exception {
        openPhoto();

        Bitmap preview = ((BitmapDrawable) ((ImageView) gl().getChildAt(1)).getDrawable()).getBitmap();
        // The preview image holds the photo unchanged, and so does the edited picture before any
        // edit.
        assertEquals(photo().getPixel(3, 3), preview.getPixel(3, 3));
        assertEquals(photo().getPixel(20, 15), shown().getPixel(20, 15));
    }

    @Test
    public void undecodableUriShowsTheErrorAndCloses() throws Exception {
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
        // An empty file cannot be decoded, so the screen must show the load error and finish.
        new FileOutputStream(broken).close();
        activity = Robolectric.buildActivity(HKProEditAdjustActivity.class, new Intent()
                .putExtra(HKProEditAdjustActivity.EXTRA_IMAGE_URI, Uri.fromFile(broken).toString())).setup().get();

        waitFor(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.photo_load_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensTheCameraShotWithItsFilterTextureAndWatermark() throws Exception {
        // The shot is put at origin.jpg in the cache folder before the screen opens with the
        // camera flag.
        ImageCache.getInstance().saveBitmap(photo(), new File(RuntimeEnvironment.getApplication().getCacheDir(), "origin.jpg").getPath(), false);
        open(new Intent()
                .putExtra(HKProEditAdjustActivity.EXTRA_FROM_CAMERA, true)
                .putExtra(HKProEditAdjustActivity.EXTRA_SELECTED_FILTER_ID, 10014)
                .putExtra(HKProEditAdjustActivity.EXTRA_SELECTED_FILTER_LEVEL, 1f)
                .putExtra(HKProEditAdjustActivity.EXTRA_SELECTED_BLEND_ID, 10506)
                .putExtra(HKProEditAdjustActivity.EXTRA_SELECTED_TEXTURE_LEVEL, 0.5f)
                .putExtra(HKProEditAdjustActivity.EXTRA_USE_DATE_WATERMARK, false));
        // Waits until the extras' filter and texture have changed the picture.
        waitForShownChange(3, 3, photo().getPixel(3, 3));

        int dark = shown().getPixel(20, 15);
        // Black and white, then half of the blue texture screened over it: grey lifted towards blue.
        assertTrue(Color.blue(dark) > Color.red(dark));
        // The block's luminance of 31 must rise.
        assertTrue(luminance(dark) > luminance(photo().getPixel(20, 15)));
        // The watermark extra set to false hides the date.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_water_mark).getVisibility());
    }

    @Test
    public void filterListPicksLevelsAndKeepsAFilter() throws Exception {
        openPhoto();
        final ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.filter_list_view)).getChildAt(0);
        // The list holds 15 items; the last one is the filter checked here.
        assertEquals(15, strip.getChildCount());
        final ImageView bwThumb = (ImageView) strip.getChildAt(14).findViewById(R.id.filter_icon);
        final Bitmap placeholder = ((BitmapDrawable) bwThumb.getDrawable()).getBitmap();
        // The thumbnail is replaced after opening, so the test waits for a new bitmap object.
        waitFor(() -> ((BitmapDrawable) bwThumb.getDrawable()).getBitmap() != placeholder);
        int thumb = ((BitmapDrawable) bwThumb.getDrawable()).getBitmap().getPixel(5, 5);
        int plain = placeholder.getPixel(5, 5);
        // The filtered thumbnail must have a smaller red to blue gap than the placeholder.
        assertTrue(Math.abs(Color.red(thumb) - Color.blue(thumb)) < Math.abs(Color.red(plain) - Color.blue(plain)));

        strip.getChildAt(14).performClick();
        // The first tap applies the filter partly: at (3,3) the red to blue gap of 11 must shrink.
        waitForShownChange(3, 3, photo().getPixel(3, 3));
        int partGrey = shown().getPixel(3, 3);
        assertTrue(Math.abs(Color.red(partGrey) - Color.blue(partGrey)) < Math.abs(Color.red(photo().getPixel(3, 3)) - Color.blue(photo().getPixel(3, 3))));

        // A second tap on the chosen filter opens its level slider.
        strip.getChildAt(14).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_seek_filter).getVisibility());
        SeekBar level = (SeekBar) activity.findViewById(R.id.filter_seekbar);
        level.setProgress(100);
        // setProgress does not report the end of a touch, so the listener's onStopTrackingTouch is
        // called by hand.
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        waitForShownChange(3, 3, partGrey);
        int grey = shown().getPixel(3, 3);
        // At the full level red and blue are equal.
        assertEquals(Color.red(grey), Color.blue(grey));

        click(R.id.btn_filter_done);
        ShadowLooper.idleMainLooper();
        // Done keeps the picture and hides the slider.
        assertEquals(grey, shown().getPixel(3, 3));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ly_seek_filter).getVisibility());
    }

    @Test
    public void textureIsScreenBlendedAtItsLevel() throws Exception {
        openPhoto();
        click(R.id.btn_texture);
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.texture_scroll_view)).getChildAt(0);
        // The texture row holds 11 items.
        assertEquals(11, row.getChildCount());

        // The fourth texture is blended over the block's rgb(40,30,20).
        row.getChildAt(3).performClick();
        waitForShownChange(20, 15, photo().getPixel(20, 15));
        int blended = shown().getPixel(20, 15);
        int original = photo().getPixel(20, 15);
        // Texture 03 is yellow (FFF176) at the default level 0.7: red and green lift most.
        assertTrue(Color.red(blended) > Color.red(original) + 100);
        assertTrue(Color.blue(blended) - Color.blue(original) < Color.red(blended) - Color.red(original));
    }

    @Test
    public void cameraTextureWithTheOriginalFilterIsBlendedAndKeptWhenItsLevelMoves() throws Exception {
        ImageCache.getInstance().saveBitmap(photo(), new File(RuntimeEnvironment.getApplication().getCacheDir(), "origin.jpg").getPath(), false);
        // Same camera setup with a different filter id and no filter level or watermark extras.
        open(new Intent()
                .putExtra(HKProEditAdjustActivity.EXTRA_FROM_CAMERA, true)
                .putExtra(HKProEditAdjustActivity.EXTRA_SELECTED_FILTER_ID, 10000)
                .putExtra(HKProEditAdjustActivity.EXTRA_SELECTED_BLEND_ID, 10506)
                .putExtra(HKProEditAdjustActivity.EXTRA_SELECTED_TEXTURE_LEVEL, 0.5f));
        int original = photo().getPixel(20, 15);
        waitForShownChange(20, 15, original);
        int blended = shown().getPixel(20, 15);
        // Half of the blue texture screened over the dark block: blue lifts most.
        assertTrue(Color.blue(blended) - Color.blue(original) > Color.red(blended) - Color.red(original) + 20);

        // The texture tab is opened to reach its level slider.
        click(R.id.btn_texture);
        SeekBar level = (SeekBar) activity.findViewById(R.id.texture_seekbar);
        // A lower setting must lift blue less than before, yet still by more than 5 beyond red's
        // lift.
        level.setProgress(20);
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        waitForShownChange(20, 15, blended);
        int lighter = shown().getPixel(20, 15);
        assertTrue(Color.blue(lighter) < Color.blue(blended));
        assertTrue(Color.blue(lighter) - Color.blue(original) > Color.red(lighter) - Color.red(original) + 5);
    }

    @Test
    public void eachAdjustToolMovesThePictureItsOwnWayAndCloseReverts() throws Exception {
        openPhoto();
        click(R.id.btn_adjust);
        SeekBar slider = (SeekBar) activity.findViewById(R.id.adjust_seekbar);
        // The unedited picture is read once; every tool is checked against it, which is why close
        // must restore it exactly.
        Bitmap before = shown();
        // Samples: the light corner (38,28), the dark block (20,15) and (14,15) just outside the
        // block's left edge.
        int light = before.getPixel(38, 28);
        int dark = before.getPixel(20, 15);
        int edge = before.getPixel(14, 15);
        int[] tools = {R.id.btn_brightness, R.id.btn_comtrait, R.id.btn_saturation, R.id.btn_sharpen,
                R.id.btn_balance, R.id.btn_hightlight, R.id.btn_shadow, R.id.btn_colotemp};
        for (int tool : tools) {
            click(tool);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_seek_adjust).getVisibility());
            // No touch end is sent here, so the change must follow from the progress alone and be
            // visible at once.
            slider.setProgress(100);
            Bitmap after = shown();
            int l = after.getPixel(38, 28), d = after.getPixel(20, 15), e = after.getPixel(14, 15);
            if (tool == R.id.btn_brightness) {
                assertTrue(luminance(l) > luminance(light) && luminance(d) > luminance(dark));
            } else if (tool == R.id.btn_comtrait) {
                assertTrue(luminance(l) - luminance(d) > luminance(light) - luminance(dark));
            } else if (tool == R.id.btn_saturation) {
                assertTrue(Color.red(l) - Color.blue(l) > Color.red(light) - Color.blue(light));
            } else if (tool == R.id.btn_sharpen) {
                assertTrue(luminance(e) > luminance(edge));
            } else if (tool == R.id.btn_balance) {
                assertTrue(Color.red(l) >= Color.red(light) && Color.blue(l) < Color.blue(light));
            } else if (tool == R.id.btn_hightlight) {
                // Highlights must darken the light corner by more than three times any change of
                // the block.
                assertTrue(luminance(light) - luminance(l) > 3 * Math.abs(luminance(dark) - luminance(d)));
            } else if (tool == R.id.btn_shadow) {
                // Shadows must lift the block's luminance by more than 20.
                assertTrue(luminance(d) > luminance(dark) + 20);
            } else {
                // The remaining tool must lower red and keep blue in the light corner.
                assertTrue(Color.red(l) < Color.red(light) && Color.blue(l) >= Color.blue(light));
            }
            click(R.id.btn_close);
            // Close must give back the exact pixels before the next tool is tried.
            assertEquals(light, shown().getPixel(38, 28));
            assertEquals(dark, shown().getPixel(20, 15));
        }
    }

    @Test
    public void adjustCompleteKeepsTheResult() throws Exception {
        openPhoto();
        click(R.id.btn_adjust);
        click(R.id.btn_brightness);
        ((SeekBar) activity.findViewById(R.id.adjust_seekbar)).setProgress(90);
        int brighter = shown().getPixel(20, 15);

        // Complete must keep the brighter picture.
        click(R.id.btn_complet);

        assertEquals(brighter, shown().getPixel(20, 15));
        // A second of looper time passes before the panel is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ly_seek_adjust).getVisibility());
    }

    @Test
    public void dateWatermarkTurnsOffAndOnAndIsSavedWhenOn() throws Exception {
        openPhoto();
        View watermark = activity.findViewById(R.id.tv_water_mark);
        // With a picked photo the date watermark shows by default.
        assertEquals(View.VISIBLE, watermark.getVisibility());

        click(R.id.ll_no_date);
        assertEquals(View.GONE, watermark.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_no_watermark).getVisibility());
        // Saved with no date, for comparing.
        Bitmap plain = BitmapFactory.decodeFile(save().getPath());
        click(R.id.btn_close_share);

        click(R.id.ll_date_detail);
        assertEquals(View.VISIBLE, watermark.getVisibility());
        Bitmap marked = BitmapFactory.decodeFile(save().getPath());
        int differing = 0;
        // Over the lower left quarter, x below 20 and y from 15, at least one pixel must differ in
        // luminance by more than 10.
        for (int x = 0; x < 20; x++) {
            for (int y = 15; y < 30; y++) {
                if (Math.abs(luminance(plain.getPixel(x, y)) - luminance(marked.getPixel(x, y))) > 10) {
                    differing++;
                }
            }
        }
        assertTrue(differing > 0);

        // The date is only in that file: a flip after it and a save without the date carry none.
        click(R.id.btn_close_share);
        click(R.id.ll_no_date);
        click(R.id.btn_flip_h);
        Bitmap flipped = BitmapFactory.decodeFile(save().getPath());
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                // The flipped file must mirror the plain one, x against 39 - x, within 10
                // luminance.
                assertEquals(luminance(plain.getPixel(39 - x, y)), luminance(flipped.getPixel(x, y)), 10);
            }
        }
    }

    @Test
    public void saveWritesScansAndOpensTheSharePanel() throws Exception {
        openPhoto();
        // No date, so the saved file can be compared with the photo.
        click(R.id.ll_no_date);

        File saved = save();

        Bitmap decoded = BitmapFactory.decodeFile(saved.getPath());
        // The file keeps the photo's 40 pixel width, and the block stays within 7 luminance of 31.
        assertEquals(40, decoded.getWidth());
        assertTrue(Math.abs(luminance(decoded.getPixel(20, 15)) - luminance(photo().getPixel(20, 15))) < 8);
        // The saved path must have been passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
    }

    @Test
    public void everyShareTargetGetsTheSavedImage() throws Exception {
        String[] packages = {"com.facebook.katana", "com.instagram.android", "com.twitter.android", "com.tumblr",
                "com.sina.weibo", "jp.naver.line.android", "com.kakao.talk", "com.tencent.mobileqq", "com.tencent.mm"};
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Each listed package is installed in the shadow package manager, so the share code
            // finds it.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        openPhoto();
        save();
        ShareScrollView panel = (ShareScrollView) activity.findViewById(R.id.share_scroll_view);
        // Each share name is paired with the package its intent must target; the last two names
        // share one package.
        String[][] targets = {{ShareScrollView.SHARE_FB, "com.facebook.katana"},
                {ShareScrollView.SHARE_INSTAGRAM, "com.instagram.android"}, {ShareScrollView.SHARE_TWITTER, "com.twitter.android"},
                {ShareScrollView.SHARE_TUMBLR, "com.tumblr"}, {ShareScrollView.SHARE_SINA, "com.sina.weibo"},
                {ShareScrollView.SHARE_LINE, "jp.naver.line.android"}, {ShareScrollView.SHARE_TALK, "com.kakao.talk"},
                {ShareScrollView.SHARE_QQ, "com.tencent.mobileqq"}, {ShareScrollView.SHARE_WECHAT, "com.tencent.mm"},
                {ShareScrollView.SHARE_TIMELINE, "com.tencent.mm"}};
        for (String[] target : targets) {
            // Each share action must send ACTION_SEND to its package, with a stream the content
            // resolver can open and decode as an image.
            activity.onShareAction(target[0], panel);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            // The share name is the failure message.
            assertEquals(target[0], target[1], sent.getPackage());
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
                assertNotNull(BitmapFactory.decodeStream(in));
            }
        }
        int[] buttons = {R.id.btn_share_instagram, R.id.btn_share_fb, R.id.btn_share_twitter,
                R.id.btn_share_line, R.id.btn_share_weibo};
        // Each share button on the panel must start a send intent.
        for (int button : buttons) {
            click(button);
            assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        }

        panel.findViewById(R.id.shareImage7).performClick();
        click(R.id.btn_share_fb_message);
        // The two clicks must start two view intents, read in order, whose data contains the
        // package name checked.
        for (int i = 0; i < 2; i++) {
            Intent messenger = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, messenger.getAction());
            assertTrue(messenger.getDataString().contains("com.facebook.orca"));
        }
    }

    @Test
    public void shareToAMissingAppSaysSo() throws Exception {
        openPhoto();
        save();

        // Nothing was installed, so no activity may start and the toast names the app as "Line".
        click(R.id.btn_share_line);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.share_app_not_installed, "Line"), ShadowToast.getTextOfLatestToast());
    }

    private Dialog ratingDialogAfterThirdSave() throws Exception {
        // With 2 saves stored, this save is the third.
        PrefsUtils.putInt("SavePhotoTimes", 2);
        openPhoto();
        save();
        // Two seconds of looper time let the dialog appear before the latest one is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void fiveStarsOpenTheStore() throws Exception {
        Locale.setDefault(Locale.US);
        Dialog dialog = ratingDialogAfterThirdSave();
        assertNotNull(dialog.findViewById(R.id.btn_cancel));

        // dialog_five_star_4, the highest of the star ids the tests use, must open the store and
        // set the rated flag.
        dialog.findViewById(R.id.dialog_five_star_4).performClick();

        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.neptune.camera", store.getDataString());
        assertTrue(PrefsUtils.getBoolean("hasRateInSaveShareView1", false));
    }

    @Test
    public void fewerStarsResetTheCount() throws Exception {
        Locale.setDefault(Locale.US);
        Dialog dialog = ratingDialogAfterThirdSave();

        // A low rating opens a second dialog; its OK must reset the save count to 0 and leave the
        // rated flag false.
        dialog.findViewById(R.id.dialog_five_star_1).performClick();
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertNotEquals(dialog, thanks);
        thanks.findViewById(R.id.btn_ok).performClick();

        assertEquals(0, PrefsUtils.getInt("SavePhotoTimes", -1));
        assertFalse(PrefsUtils.getBoolean("hasRateInSaveShareView1", false));
    }

    @Test
    public void noRatingPromptInChinese() throws Exception {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        Dialog dialog = ratingDialogAfterThirdSave();

        // With the Chinese locale there must be no dialog, or none with the star views.
        assertTrue(dialog == null || dialog.findViewById(R.id.dialog_five_star_0) == null);
    }

    @Test
    public void backClosesSharePanelThenAdjustPanelThenScreen() throws Exception {
        openPhoto();
        save();
        click(R.id.btn_adjust);
        click(R.id.btn_brightness);

        // Back first closes the share panel, then the adjust panel, and only the third back
        // finishes the screen.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_share).getVisibility());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ly_seek_adjust).getVisibility());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
