/*
 * Sends one photo to one named app. Each public method fixes the target's package and display name
 * and calls share. share first checks that the package is installed, then writes the bitmap as a
 * JPEG under the share folder in the cache directory, turns the file into a content Uri and starts
 * a send intent limited to that package. The callback hears the outcome at each exit.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.neptune.camera.R;

import java.io.File;

/**
 * Sends a photo to one app. The photo is written to the app's share folder as the tag's JPEG and
 * handed over through the FileProvider; when the app is not installed the user is told so.
 */
public class ShareHelper {
    /**
     * FileProvider.getUriForFile needs a provider declared with this authority whose paths cover
     * the share folder in the cache directory.
     */
    public static final String FILE_PROVIDER = "com.kuji.camera.fileProvider";

    /**
     * shared is true only once the intent was started; (false, false) means the app is missing and
     * (false, true) means the JPEG could not be written.
     */
    public interface Callback {
        void onResult(boolean shared, boolean appInstalled);
    }

    /**
     * The first five targets pass the title on as the subject; the last five pass null, so they
     * get no subject.
     */
    public static void shareFacebook(Activity activity, Bitmap bitmap, String tag, String text, String title, Callback callback) {
        share(activity, "com.facebook.katana", "Facebook", bitmap, tag, text, title, callback);
    }

    public static void shareInstagram(Activity activity, Bitmap bitmap, String tag, String text, String title, Callback callback) {
        share(activity, "com.instagram.android", "Instagram", bitmap, tag, text, title, callback);
    }

    public static void shareTwitter(Activity activity, Bitmap bitmap, String tag, String text, String title, Callback callback) {
        share(activity, "com.twitter.android", "Twitter", bitmap, tag, text, title, callback);
    }

    public static void shareTumblr(Activity activity, Bitmap bitmap, String tag, String text, String title, Callback callback) {
        share(activity, "com.tumblr", "tumblr", bitmap, tag, text, title, callback);
    }

    public static void shareSina(Activity activity, Bitmap bitmap, String tag, String text, String title, Callback callback) {
        share(activity, "com.sina.weibo", "Weibo", bitmap, tag, text, title, callback);
    }

    public static void shareLine(Activity activity, Bitmap bitmap, String tag, String text, Callback callback) {
        share(activity, "jp.naver.line.android", "Line", bitmap, tag, text, null, callback);
    }

    public static void shareKakaoTalk(Activity activity, Bitmap bitmap, String tag, String text, Callback callback) {
        share(activity, "com.kakao.talk", "KakaoTalk", bitmap, tag, text, null, callback);
    }

    public static void shareQq(Activity activity, Bitmap bitmap, String tag, String text, Callback callback) {
        share(activity, "com.tencent.mobileqq", "QQ", bitmap, tag, text, null, callback);
    }

    public static void shareWechat(Activity activity, Bitmap bitmap, String tag, String text, Callback callback) {
        share(activity, "com.tencent.mm", "WeChat", bitmap, tag, text, null, callback);
    }

    public static void shareMoment(Activity activity, Bitmap bitmap, String tag, String text, Callback callback) {
        // Passes the same package and name as shareWechat, so the two send identical intents.
        share(activity, "com.tencent.mm", "WeChat", bitmap, tag, text, null, callback);
    }

    private static void share(Activity activity, String packageName, String appName, Bitmap bitmap, String tag,
                              String text, String title, Callback callback) {
        // Checked first so that no file is written for a missing app.
        if (!DensityUtil.isAppInstalled(activity, packageName)) {
            Toast.makeText(activity, activity.getString(R.string.share_app_not_installed, appName), Toast.LENGTH_SHORT).show();
            callback.onResult(false, false);
            return;
        }
        // The tag names the file, so the same tag reuses the same path.
        File file = ImageFileUtil.writeJpeg(bitmap, new File(activity.getCacheDir(), "share/" + tag + ".jpg"));
        if (file == null) {
            Toast.makeText(activity, R.string.photo_share_save_fail, Toast.LENGTH_SHORT).show();
            callback.onResult(false, true);
            return;
        }
        // A content Uri, because the receiving app cannot open a path in this app's cache
        // directory.
        Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        // Limits the intent to this one package instead of showing a chooser.
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Gives the receiving app read access to the Uri for this intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        activity.startActivity(intent);
        // Reported as shared once the activity has been started, whether or not the user finishes
        // the share.
        callback.onResult(true, true);
    }
}
