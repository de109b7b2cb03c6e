/*
 * Device helpers: a check for whether a package is installed, a dp-to-pixel conversion, and two
 * tests of the default locale for Chinese script.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

/**
 * Device helpers.
 */
public class DensityUtil {

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel, so 3dp at density 1.5 is 4.5, which becomes 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isSimplifiedChinese() {
        Locale locale = Locale.getDefault();
        // Any zh locale outside the three traditional regions counts, including zh with no
        // country.
        return locale.getLanguage().equals("zh") && !isTraditionalChinese();
    }

    /** Chinese written in traditional characters: Taiwan, Hong Kong and Macau. */
    public static boolean isTraditionalChinese() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage().equals("zh")
                && (locale.getCountry().equals("TW") || locale.getCountry().equals("HK") || locale.getCountry().equals("MO"));
    }
}
