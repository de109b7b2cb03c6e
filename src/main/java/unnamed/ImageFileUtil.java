package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.brinedor.starcamera.application.InstaCameraApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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
        // The default is worked out on every call and is used only while no folder has been
        // stored.
        String defaultDir = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_PICTURES + "/NeptuneCamera").getAbsolutePath();
        return InstaCameraApplication.appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(SAVE_DIR_KEY, defaultDir);
    }

    public static void setSaveDir(String dir) {
        // apply() writes in the background; later reads in this process already see the new value.
        InstaCameraApplication.appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(SAVE_DIR_KEY, dir).apply();
    }

    /**
     * Writes the photo as a JPEG named after the time into the save folder; null when it cannot be
     * written.
     */
    public static File saveBitmap(Bitmap bitmap) {
        // The name includes milliseconds, so two shots within the same second get different files.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        return writeJpeg(bitmap, new File(getSaveDir(), name));
    }

    /** Writes the photo as a JPEG to the file; null when it cannot be written. */
    static File writeJpeg(Bitmap bitmap, File file) {
        if (bitmap == null) {
            return null;
        }
        try {
            // The result is not checked; a folder that cannot be made shows up as an IOException
            // when the file is opened.
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } finally {
                out.close();
            }
            // The file is returned even if compress reports failure.
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the photo as a JPEG to the app's share folder, for handing to another app; null when
     * it cannot be written.
     */
    public static File saveTempBitmap(Bitmap bitmap) {
        // Always the same name, so each share overwrites the previous one.
        return writeJpeg(bitmap, new File(InstaCameraApplication.appContext.getCacheDir(), "share/share.jpg"));
    }

    /**
     * Asks the media scanner to add the file to the device's gallery.
     */
    public static void notifyMediaScanner(String path, Context context) {
        // With no MIME type given, the scanner judges the file by its extension; no callback is
        // given, so nothing reports when the scan finishes.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /** The app's own folder for its working files. */
    public static String getAppDirectory() {
        return InstaCameraApplication.appContext.getFilesDir().getAbsolutePath();
    }
}
