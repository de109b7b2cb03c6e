package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.brinedor.starcamera.application.InstaCameraApplication;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the images that filters and textures ship with.
 */
public class FilterConfigUtils {

    /**
     * Decodes an image from the app's assets; null when it is missing or cannot be decoded.
     */
    public static Bitmap loadAssetBitmap(String assetPath) {
        if (assetPath == null) {
            return null;
        }
        try {
            InputStream in = InstaCameraApplication.appContext.getAssets().open(assetPath);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                // Closed whether or not decoding succeeds.
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Decodes an image file; null when it is missing or cannot be decoded.
     */
    public static Bitmap loadFileBitmap(String filePath) {
        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * The largest side, in pixels, that each of imageCount photos is decoded to.
     */
    public static int getMaxImageSize(int imageCount) {
        // Four photos are each decoded to at most 400 px. Zero or a negative count is treated as
        // one, giving 1600.
        return 1600 / Math.max(1, imageCount);
    }

    /**
     * Draws the view into a bitmap of its size, measuring it first when it was never laid out.
     */
    public static Bitmap captureView(View view) {
        // A view that was never laid out has zero size; it is measured at its natural size first.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(unspecified, unspecified);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // At least 1x1, since a bitmap cannot be created with a zero side.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A copy of the photo with the watermark in its bottom-left corner, a third of the photo wide;
     * null when there is no photo.
     */
    public static Bitmap addWatermark(Context context, Bitmap photo, Bitmap watermark) {
        if (photo == null) {
            return null;
        }
        // Draws on a copy, so the caller's photo is left unchanged.
        Bitmap out = photo.copy(Bitmap.Config.ARGB_8888, true);
        if (watermark != null) {
            int width = out.getWidth() / 3;
            // Keeps the watermark's shape: a 1200 px photo gives a 400 px wide mark, 200 px high
            // for a 300x150 mark, set 48 px in from the left and bottom edges.
            int height = width * watermark.getHeight() / watermark.getWidth();
            int margin = out.getWidth() / 25;
            Rect target = new Rect(margin, out.getHeight() - margin - height, margin + width, out.getHeight() - margin);
            new Canvas(out).drawBitmap(watermark, null, target, null);
        }
        return out;
    }
}
