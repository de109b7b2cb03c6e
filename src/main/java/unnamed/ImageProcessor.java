/*
 * Decodes photos from content Uris off the main thread and hands them back on it. executeTask
 * starts one new thread that walks each list in order, calls decode for every Uri, and posts
 * through mainHandler: a progress value after each photo and the finished list after each list. As
 * a result the listener always runs on the main thread. decode opens each Uri up to three times:
 * once for its size, once for the subsampled pixels and once for its EXIF orientation. It then
 * scales and rotates the result with one matrix. The worker thread reads the listener, the default
 * Uri list and the size limit while it runs, so values set after executeTask may or may not be
 * seen.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.media.ExifInterface;

import com.brinedor.starcamera.application.InstaCameraApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes picked photos on a background thread: each no larger than the size limit on its longer
 * side and turned upright by its EXIF orientation. A photo that cannot be decoded comes back as
 * null in its place.
 */
public class ImageProcessor {

    /**
     * Both callbacks are posted to the main thread; onProgress counts up to 100 within each list
     * and starts again for the next list.
     */
    public interface Listener {
        void onProgress(int progress);

        void onLoaded(ArrayList<Bitmap> bitmaps, int pageId);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private ArrayList<Uri> uris = new ArrayList<Uri>();
    /**
     * The worker thread uses this for every decode, as the limit on the longer side of each photo.
     */
    private int maxImageSize = FilterConfigUtils.getMaxImageSize(1);

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setUris(ArrayList<Uri> uris) {
        this.uris = uris;
    }

    public void setMaxImageSize(int maxImageSize) {
        this.maxImageSize = maxImageSize;
    }

    /**
     * Decodes each list (the set Uris when none is given); the listener gets each list's photos
     * on the main thread, with the list's index as the page id.
     */
    public void executeTask(final ArrayList<Uri>[] uriLists) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null or empty array falls back to the single list from setUris, which then
                // gets page id 0.
                ArrayList<Uri>[] lists = uriLists;
                if (lists == null || lists.length == 0) {
                    lists = new ArrayList[]{uris};
                }
                for (int page = 0; page < lists.length; page++) {
                    // Each page gets a fresh list, because the posted onLoaded callback keeps a
                    // reference to it after the loop moves on.
                    final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
                    for (int i = 0; i < lists[page].size(); i++) {
                        bitmaps.add(decode(lists[page].get(i), maxImageSize));
                        // Percent of this list done, by integer division: with three photos the
                        // values are 33, 66 and 100.
                        final int progress = (i + 1) * 100 / lists[page].size();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(progress);
                            }
                        });
                    }
                    final int pageId = page;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoaded(bitmaps, pageId);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The listener is checked when posting, not when the callback runs; with none set nothing is
     * posted, but decoding still takes place.
     */
    private void post(Runnable runnable) {
        if (listener != null) {
            mainHandler.post(runnable);
        }
    }

    /**
     * The photo at the Uri, at most maxSize on its longer side and upright; null when it cannot be
     * read or decoded.
     */
    public static Bitmap decode(Uri uri, int maxSize) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight, without allocating pixels.
            bounds.inJustDecodeBounds = true;
            decodeStream(uri, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while halving once more would keep the longer side at or
            // above maxSize, so a larger photo still decodes to at least maxSize: 4000 px with
            // maxSize 1000 goes to 2, then 4, and stops before 8 because 500 is below 1000.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = decodeStream(uri, options);
            if (bitmap == null) {
                return null;
            }
            Matrix matrix = new Matrix();
            // Shrinks the decoded image the rest of the way: 3000 px with maxSize 1000 decodes at
            // sample size 2 to 1500 px, so the scale is 1000/1500, about 0.67. An image already
            // under the limit keeps scale 1 and is never enlarged.
            float scale = Math.min(1f, maxSize * 1f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            matrix.postScale(scale, scale);
            // The rotation is applied after scaling, and createBitmap carries out both in one
            // filtered pass.
            matrix.postRotate(exifRotation(uri));
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            // An IOException from any of the three stream openings yields null, which executeTask
            // adds to the list in that photo's place.
            return null;
        }
    }

    /**
     * Opens a fresh stream for each pass because decoding consumes the stream; the finally closes
     * it whether decoding succeeds or throws.
     */
    private static Bitmap decodeStream(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = InstaCameraApplication.appContext.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private static int exifRotation(Uri uri) throws IOException {
        InputStream in = InstaCameraApplication.appContext.getContentResolver().openInputStream(uri);
        try {
            // Only the three rotation values map to degrees; a missing tag and every other
            // orientation value give 0.
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } finally {
            in.close();
        }
    }
}
