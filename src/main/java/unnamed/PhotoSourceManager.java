/*
 * One shared holder for a list of photos. The setter stores the caller's list reference and the
 * getter returns that same reference; the synchronization only guards the swap of the reference.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Hands the photos of a collage to the collage screen.
 */
public class PhotoSourceManager {
    private static final PhotoSourceManager INSTANCE = new PhotoSourceManager();
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    public static PhotoSourceManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setBitmaps(ArrayList<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    public synchronized ArrayList<Bitmap> getBitmaps() {
        return bitmaps;
    }
}
