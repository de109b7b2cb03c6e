/*
 * Reads and writes booleans and strings in one private preferences file named PrefHelper, kept
 * apart from the app's other helpers' files, by way of the application context.
 */
package unnamed;

import android.content.Context;

import com.brinedor.starcamera.application.InstaCameraApplication;

/**
 * The camera screens' remembered states.
 */
public class PrefHelper {
    /**
     * Key of a boolean in this file.
     */
    public static final String KEY_PREVIEW_RATIO_LOGGED = "preview_ratio_logged";
    /** The share target used last. */
    public static final String RECENT_SHARE_KEY = "recent_share";
    /**
     * Names the preferences file; changing it would leave values already saved under the old name
     * unread.
     */
    private static final String PREF_NAME = "PrefHelper";

    public static boolean getBoolean(String key, boolean defaultValue) {
        return InstaCameraApplication.appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply writes to disk in the background; reads in this process see the new value at once.
        InstaCameraApplication.appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return InstaCameraApplication.appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(key, defaultValue);
    }
}
