/*
 * Runs AdPromoteManager under Robolectric and checks four behaviours: the promote dialog's text
 * and its store link with an encoded referrer, a bare store link with and without an installed
 * store launcher, downloading and decoding an image from a local HTTP server, and reading the
 * ad-removed flag from shared preferences. Each test inspects the intents recorded by the shadow
 * of the context it passed, so nothing is really launched.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AdPromoteManagerTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own resumed activity and
     * manager.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final AdPromoteManager manager = new AdPromoteManager(activity);

    @Test
    public void promoteDialogOpensTheStoreLinkWithReferrer() {
        manager.showPromoteDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(com.neptune.camera.R.string.promote_photoplus), message.getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so the started intent and the
        // dismissal exist before the checks.
        ShadowLooper.idleMainLooper();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The referrer value utm_source=com.neptune.camera is URL-encoded, which turns its equals
        // sign into %3D.
        assertEquals("market://details?id=com.example.promoted.app&referrer=utm_source%3Dcom.neptune.camera",
                intent.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bareStoreLinkOpensInTheStoreAppWhenInstalled() {
        Context app = RuntimeEnvironment.getApplication();
        manager.openStoreLink(app, "com.example.other");
        // Started from the application context, so the intent is recorded on the application's
        // shadow, not the activity's.
        Intent plain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.other", plain.getDataString());
        // With no store launcher resolvable the intent stays unpinned and carries
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a
        // non-activity context.
        assertNull(plain.getComponent());
        assertTrue((plain.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ComponentName launcher = new ComponentName("com.android.vending", "com.android.vending.StoreLauncher");
        ActivityInfo launcherInfo = new ActivityInfo();
        launcherInfo.packageName = launcher.getPackageName();
        launcherInfo.name = launcher.getClassName();
        launcherInfo.exported = true;
        PackageInfo store = new PackageInfo();
        store.packageName = launcher.getPackageName();
        store.activities = new ActivityInfo[] {launcherInfo};
        // The installed package and the resolve info added next work together: a MAIN/LAUNCHER
        // query for that package then returns the launcher activity, and with both in place the
        // intent is expected to target that component.
        shadowOf(app.getPackageManager()).installPackage(store);
        ResolveInfo resolved = new ResolveInfo();
        resolved.activityInfo = launcherInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .setPackage(launcher.getPackageName()).addCategory(Intent.CATEGORY_LAUNCHER), resolved);

        manager.openStoreLink(activity, "com.example.other");
        Intent pinned = shadowOf(activity).getNextStartedActivity();
        assertEquals(launcher, pinned.getComponent());
        assertEquals("market://details?id=com.example.other", pinned.getDataString());
    }

    @Test
    public void loadImageDownloadsAndDecodes() throws Exception {
        Bitmap picture = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system pick a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/promo.png", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            manager.loadImage("http://127.0.0.1:" + server.getAddress().getPort() + "/promo.png");
            // The test treats loading as asynchronous and polls every 20 ms for up to 5 seconds.
            long deadline = System.currentTimeMillis() + 5000;
            while (manager.getImage() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
        } finally {
            // Stopping in finally frees the port even when the wait times out.
            server.stop(0);
        }
        assertNotNull(manager.getImage());
        assertEquals(6, manager.getImage().getWidth());
    }

    @Test
    public void adRemovedReadsTheStoredFlag() {
        // Nothing is stored yet, so the default is false; commit writes synchronously, so the next
        // read sees true.
        assertFalse(manager.isAdRemoved());
        activity.getSharedPreferences("KApplicationPref", Context.MODE_PRIVATE)
                .edit().putBoolean("adRemoveState", true).commit();
        assertTrue(manager.isAdRemoved());
    }
}
