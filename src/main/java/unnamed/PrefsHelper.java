/*
 * Saves and reads values in a private preferences file named PrefsHelper, through whichever
 * Context the caller passes.
 */
package unnamed;

import android.content.Context;

/**
 * The selfie video screen's remembered filter.
 */
public class PrefsHelper {
    /**
     * Key under which the filter name is stored with saveString.
     */
    public static final String KEY_FILTER_NAME = "filter_name";
    private static final String PREF_NAME = "PrefsHelper";

    public static void saveString(String key, Context context, String value) {
        // apply saves in the background; a getString right after it in the same process already
        // returns the new value.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(String key, Context context, String defaultValue) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static float getFloat(String key, Context context, float defaultValue) {
        // Throws ClassCastException if the key holds a value of another type.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getFloat(key, defaultValue);
    }
}
