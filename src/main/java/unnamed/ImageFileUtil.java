package unnamed;

import android.content.Context;
import android.os.Environment;

import com.brinedor.starcamera.application.InstaCameraApplication;

import java.io.File;

/**
 * Where the app saves its photos and videos.
 */
public class ImageFileUtil {
    private static final String PREF_NAME = "ImageFileUtil";
    private static final String SAVE_DIR_KEY = "saveDir";

    /**
     * The folder the user picked, else NeptuneCamera in the public pictures folder.
     */
    public static String getSaveDir() {
        String defaultDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "NeptuneCamera").getAbsolutePath();
        return InstaCameraApplication.appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(SAVE_DIR_KEY, defaultDir);
    }

    public static void setSaveDir(String dir) {
        InstaCameraApplication.appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(SAVE_DIR_KEY, dir).apply();
    }
}
