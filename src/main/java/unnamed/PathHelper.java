package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Paths of the app's own working files.
 */
public class PathHelper {

    /** The named file in the app's cache folder. */
    public static String getPath(Context context, String fileName) {
        // The file itself is not created. The system may clear the cache folder.
        return new File(context.getCacheDir(), fileName).getAbsolutePath();
    }
}
