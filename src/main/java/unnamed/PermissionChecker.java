package unnamed;

import android.content.Context;

/**
 * The camera screens' own switches.
 */
public class PermissionChecker {
    public static final String KEY_CAMERA_SOUND = "camera_sound_on";
    private static final String PREF_NAME = "PermissionChecker";

    public static boolean getBoolean(String key, Context context, boolean defaultValue) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }
}
