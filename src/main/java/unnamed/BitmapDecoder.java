package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a camera JPEG no larger than needed.
 */
public class BitmapDecoder {

    /**
     * Decodes the JPEG with the largest power-of-two reduction that keeps it at least
     * maxWidth x maxHeight; exif holds the JPEG whose size is measured (the same bytes for a camera
     * shot).
     */
    public static Bitmap decode(byte[] jpeg, byte[] exif, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the bounds, with no pixels. If exif cannot be decoded the sizes stay
        // negative, the loop never runs and the sample size stays 1.
        BitmapFactory.decodeByteArray(exif, 0, exif.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles while half the current reduction still meets both minima. For 4000x3000 and
        // 1000x750: 2 passes (2000x1500), 4 passes (1000x750), 8 fails, so 4 is used and the
        // result is 1000x750.
        while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth
                && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
    }
}
