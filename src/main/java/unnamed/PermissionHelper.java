/*
 * Checks a set of runtime permissions and asks for them through the activity's own permission
 * calls.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Runtime permissions.
 */
public class PermissionHelper {

    public static boolean hasPermissions(Activity activity, String[] permissions) {
        // Returns false at the first permission not granted; an empty array returns true.
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        // The answer arrives in the activity's onRequestPermissionsResult with this requestCode.
        activity.requestPermissions(permissions, requestCode);
    }
}
