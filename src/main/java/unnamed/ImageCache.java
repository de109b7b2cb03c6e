package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands the camera's shot to the editor: kept in memory for the editor, and written as a JPEG to
 * the given path.
 */
public class ImageCache {
    private static final ImageCache INSTANCE = new ImageCache();
    private Bitmap cachedBitmap;

    public static ImageCache getInstance() {
        return INSTANCE;
    }

    /** Keeps the shot and writes it, on a thread of its own when async. */
    public void saveBitmap(final Bitmap bitmap, final String path, boolean async) {
        synchronized (this) {
            // The shot is kept before it is written, so the editor can read it while an async
            // write is still running.
            cachedBitmap = bitmap;
        }
        Runnable write = new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = new FileOutputStream(path);
                    try {
                        // With async, this runs after the method returns, so the caller must not
                        // recycle the bitmap before the write is done.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    // A failed write is only logged; the cached shot stays in memory.
                    Log.w("ImageCache", "could not write " + path, e);
                }
            }
        };
        if (async) {
            new Thread(write).start();
        } else {
            write.run();
        }
    }

    public synchronized Bitmap getCachedBitmap() {
        return cachedBitmap;
    }

    public synchronized void clear() {
        cachedBitmap = null;
    }
}
