package unnamed;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {

    /**
     * Scales the bitmap to cover width x height and crops the middle, keeping its proportions.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        // The larger factor makes both sides cover the target. For 400x300 into 200x200: factors
        // 0.5 and 0.667, so 0.667 gives 267x200, cropped 33px in from the left.
        float factor = Math.max(width * 1f / bitmap.getWidth(), height * 1f / bitmap.getHeight());
        // Max keeps rounding from landing below the target, which would make the crop run past the
        // scaled edges.
        int scaledWidth = Math.max(width, Math.round(bitmap.getWidth() * factor));
        int scaledHeight = Math.max(height, Math.round(bitmap.getHeight() * factor));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        return Bitmap.createBitmap(scaled, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
    }
}
