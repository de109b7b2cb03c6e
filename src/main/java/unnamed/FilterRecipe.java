package unnamed;

import android.graphics.Bitmap;

/**
 * What rendering one filter or texture needs: its lookup table and its texture, or nothing at all
 * when it passes the photo through unchanged.
 */
public class FilterRecipe {
    /**
     * When set, the bitmaps are ignored.
     */
    public boolean passThrough;
    public Bitmap lutBitmap;
    public Bitmap textureBitmap;
}
