package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where recorded videos are kept.
 */
public class StorageHelper {

    /** NeptuneCamera in the public movies folder, created when missing. */
    public static File getVideoDirectory(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES + "/NeptuneCamera");
        // The folder is returned even when it could not be created.
        dir.mkdirs();
        return dir;
    }
}
