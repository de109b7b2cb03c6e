package com.brinedor.fotoproedit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brinedor.fotoproedit.activity.adjust.AdjustGLSurfaceView;
import com.neptune.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HKProEditAdjustActivityTest {

    private static Bitmap photo() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                bitmap.setPixel(x, y, Color.rgb(60 + x * 3, 90 + y * 2, 140));
            }
        }
        return bitmap;
    }

    private static Uri photoFile(Bitmap bitmap) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    @Test
    public void opensAPhotoFromTheGallery() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HKProEditAdjustActivity.class)
                .putExtra(HKProEditAdjustActivity.EXTRA_IMAGE_URI, photoFile(photo()).toString());
        final HKProEditAdjustActivity activity = Robolectric.buildActivity(HKProEditAdjustActivity.class, intent).setup().get();
        final ViewGroup gl = (ViewGroup) activity.findViewById(R.id.gl_container);

        waitFor(() -> gl.getChildCount() == 2);

        assertTrue(gl.getChildAt(0) instanceof AdjustGLSurfaceView);
        Bitmap shown = ((BitmapDrawable) ((ImageView) gl.getChildAt(1)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(photo().getPixel(10, 10), shown.getPixel(10, 10));
    }
}
