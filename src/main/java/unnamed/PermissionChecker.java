package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The camera screens' own switches.
 */
public class PermissionChecker {
    public static final String KEY_CAMERA_SOUND = "camera_sound_on";
    public static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The user's answer reaches the activity's onRequestPermissionsResult with this code.
     */
    private static final int REQUEST_CODE = 250;
    /**
     * This is its own preference file, so the same key in another helper is a separate value.
     */
    private static final String PREF_NAME = "PermissionChecker";

    public static boolean getBoolean(String key, Context context, boolean defaultValue) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    /** Whether the permission is granted; when it is not and ask is set, the user is asked for it. */
    public static boolean check(String permission, Activity activity, boolean ask) {
        // Activity.checkSelfPermission and requestPermissions need API 23 or later.
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (ask) {
            // Asking is asynchronous, and false is returned before the user answers.
            activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
        }
        return false;
    }
}
