package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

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
        try {
            InputStream in = InstaCameraApplication.appContext.getAssets().open(assetPath);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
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
}
