/*
 * Reads and writes ints, booleans and longs in one private preferences file named PrefsUtils. Each
 * call looks the file up again through the application context.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinedor.starcamera.application.InstaCameraApplication;

/**
 * The app's own settings and counters.
 */
public class PrefsUtils {
    private static final String PREF_NAME = "PrefsUtils";

    /**
     * The platform caches SharedPreferences by name, so this repeated lookup returns the same
     * instance.
     */
    private static SharedPreferences prefs() {
        return InstaCameraApplication.appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        // apply queues the disk write; the value is visible to readers in this process
        // immediately.
        prefs().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        // A key stored as another type makes this throw ClassCastException rather than return the
        // default.
        return prefs().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}
