/*
 * Tests CameraImageHandlerView with two solid pictures, red and blue, placed in collage template
 * 10. A helper attaches the view to a plain activity and installs a listener that logs share types
 * and close calls and keeps the last shared object. Pixels are read by drawing the collage view
 * into an offscreen bitmap. The tests cover collage sizing, border and corner cycling, saving
 * through the media scanner, the share buttons and the video delete flow.
 */
package com.brinedor.starcamera.camera;

import static com.brinedor.starcamera.camera.HKActivityCameraNewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.brinedor.starcamera.commonview.EnumState;
import com.neptune.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.ImageFileUtil;
import unnamed.TemplateManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraImageHandlerViewTest {

    /**
     * Holds ShareState names and "close;" tokens in the order the listener receives them.
     */
    private final StringBuilder heard = new StringBuilder();
    /**
     * The last Bitmap or Uri handed to the listener. The tests cast it to the type they expect.
     */
    private final Object[] shared = new Object[1];
    private Activity activity;
    private CameraImageHandlerView view;

    private void show(String recentTarget) {
        activity = Robolectric.setupActivity(Activity.class);
        // Writes the recent share target before the view is built. shareButtonsReachTheListener
        // expects the recent button to report this target.
        if (recentTarget != null) {
            activity.getSharedPreferences("PrefHelper", Context.MODE_PRIVATE).edit()
                    .putString("recent_share", recentTarget).commit();
        }
        view = new CameraImageHandlerView(activity, null);
        view.setLisenter(new CameraImageHandlerView.HandlerListener() {
            @Override
            public void onShareBitmap(EnumState.ShareState type, Bitmap bitmap) {
                heard.append(type).append(';');
                shared[0] = bitmap;
            }

            @Override
            public void onShareUri(EnumState.ShareState type, Uri uri) {
                heard.append(type).append(';');
                shared[0] = uri;
            }

            @Override
            public void onResultOk(Bitmap bitmap) {
            }

            @Override
            public void onShareVideo(EnumState.ShareState type, String path) {
            }

            @Override
            public void onClose() {
                heard.append("close;");
            }
        });
        activity.setContentView(view);
        Bitmap red = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Bitmap blue = red.copy(Bitmap.Config.ARGB_8888, true);
        blue.eraseColor(Color.BLUE);
        // The red picture fills the left cell and the blue one the right cell, as the first test
        // checks at the collage's edges.
        view.setTemplateAndBmp(new ArrayList<Bitmap>(Arrays.asList(red, blue)), TemplateManager.getInstance().getTemplate(10));
        ShadowLooper.idleMainLooper();
    }

    private int collagePixel(int x, int y) {
        View collage = view.findViewById(R.id.templateview);
        // The collage must already be laid out, because a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(collage.getWidth(), collage.getHeight(), Bitmap.Config.ARGB_8888);
        collage.draw(new Canvas(picture));
        return picture.getPixel(x, y);
    }

    private void click(int id) {
        view.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void collageFitsTheFreeAreaAndBorderAndCornerCycle() {
        show(null);
        View collage = view.findViewById(R.id.templateview);
        // The collage is a square as big as the smaller of screen width minus 20 and screen height
        // minus 174. For example, a 320x480 screen gives 300 and 306, so the side is 300.
        int freeWidth = activity.getResources().getDisplayMetrics().widthPixels - 20;
        int freeHeight = activity.getResources().getDisplayMetrics().heightPixels - 174;
        assertEquals(Math.min(freeWidth, freeHeight), collage.getWidth());
        assertEquals(collage.getWidth(), collage.getHeight());
        int middle = collage.getHeight() / 2;
        assertEquals(Color.RED, collagePixel(4, middle));
        assertEquals(Color.BLUE, collagePixel(collage.getWidth() - 4, middle));

        // Each flip click steps the border through 3, 6, 9 and back to 0. With border b>0, the
        // pixel at b-1 is transparent and the one at b+1 is red. With 0, the edge pixel is opaque.
        int[] borders = {3, 6, 9, 0};
        for (int border : borders) {
            click(R.id.btn_flip);
            assertEquals(border > 0, Color.alpha(collagePixel(Math.max(0, border - 1), middle)) == 0);
            assertEquals(Color.RED, collagePixel(border + 1, middle));
        }
        // Each radius click steps the corner through 7, 14, 21 and back to 0, and the top-left
        // pixel is transparent only while rounded.
        int[] corners = {7, 14, 21, 0};
        for (int corner : corners) {
            click(R.id.btn_radius);
            assertEquals(corner > 0, Color.alpha(collagePixel(0, 0)) == 0);
        }
    }

    @Test
    public void saveWritesALargerRenderAndScansIt() throws Exception {
        show(null);
        // A save that cannot be written, into a folder under a file, lets the next save run.
        String saveDir = ImageFileUtil.getSaveDir();
        // A plain file named "file" means the "photos" folder below it cannot be created, so this
        // first save fails.
        File notAFolder = new File(activity.getCacheDir(), "file");
        notAFolder.createNewFile();
        ImageFileUtil.setSaveDir(new File(notAFolder, "photos").getPath());
        click(R.id.btn_save);
        // Gives the failing save real time to finish before the save folder is restored.
        Thread.sleep(500);
        ImageFileUtil.setSaveDir(saveDir);
        click(R.id.btn_save);

        // Exactly one scanned path shows that the failed save added nothing, and that the second
        // save went through.
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().size() == 1);
        File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(new File(ImageFileUtil.getSaveDir()), saved.getParentFile());
        // The saved render is one and a half times the on-screen collage width, by integer
        // division. A 300-pixel collage saves 450 wide.
        assertEquals(view.findViewById(R.id.templateview).getWidth() * 3 / 2,
                BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    @Test
    public void shareButtonsReachTheListener() {
        show("LINE");
        click(R.id.camhandle_share_1);
        click(R.id.camhandle_share_2);
        click(R.id.camhandle_share_3);
        click(R.id.camhandle_share_4);
        click(R.id.btn_rencent);
        // Share buttons 1 to 4 map to FACEBOOK, INSTAGRAM, TWITTER and LINE, and the recent button
        // repeats the stored LINE.
        assertEquals("FACEBOOK;INSTAGRAM;TWITTER;LINE;LINE;", heard.toString());
        assertEquals(view.findViewById(R.id.templateview).getWidth() * 3 / 2, ((Bitmap) shared[0]).getWidth());

        click(R.id.camhandle_share_more);
        Uri more = (Uri) shared[0];
        // The more button shares a Uri that points to a file actually written to disk.
        assertTrue(new File(more.getPath()).isFile());
        assertTrue(heard.toString().endsWith("MORE;"));
    }

    @Test
    public void videoDeleteAsksThenDeletesAndCloses() throws Exception {
        show(null);
        // An empty file is enough, since only its path and its existence are checked.
        File video = new File(activity.getCacheDir(), "clip.mp4");
        video.createNewFile();
        view.setVideoView(video.getPath());
        // Video mode hides the border button.
        assertEquals(View.GONE, view.findViewById(R.id.btn_flip).getVisibility());

        // In video mode the save button asks before doing anything, and the file must still exist
        // while the dialog is open.
        click(R.id.btn_save);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        assertTrue(video.exists());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(video.exists());
        click(R.id.btn_back);
        // One close comes from confirming the delete and one from the back button.
        assertEquals("close;close;", heard.toString());
    }
}
