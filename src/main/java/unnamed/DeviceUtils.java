package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Facts about the device and the installed app.
 */
public class DeviceUtils {

    public static String getDeviceModel() {
        // Manufacturer and model with one space between.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The app's version name; empty when the package cannot be read. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A package can have no version name; that also gives an empty string.
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
