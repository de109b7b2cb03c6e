package unnamed;

import android.graphics.Bitmap;

/**
 * Hands a photo from the camera to the editor in memory.
 */
public class ImageCache {
    private static final ImageCache INSTANCE = new ImageCache();
    private Bitmap cachedBitmap;

    public static ImageCache getInstance() {
        return INSTANCE;
    }

    public synchronized void setCachedBitmap(Bitmap bitmap) {
        cachedBitmap = bitmap;
    }

    public synchronized Bitmap getCachedBitmap() {
        return cachedBitmap;
    }

    public synchronized void clear() {
        cachedBitmap = null;
    }
}
