/*
 * Asks the package manager for the launch intent instead of naming a class, so it starts whichever
 * activity the manifest marks as the launcher. It then steps the main looper in 100 ms slices
 * while invalidating the window, so that animations advance. After that it draws the decor view
 * into a bitmap of the window's size and walks the view tree, printing each visible text that is
 * not empty.
 */
package com.neptune.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start on its host here, Robolectric: launches the manifest's launcher activity, writes
 * a picture of its window to target/screens/main.png and prints the texts it shows. Run it with
 * "mvn -B test -Dtest=StartApp" (add -Dcamera.frame=PICTURE for the camera's view).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // If the manifest declares no launcher, launch is null and this line throws; asSubclass
        // fails at once if the class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // View animations (the splash) advance as the window is drawn.
        for (int frame = 0; frame < 20; frame++) {
            window.invalidate();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        ((ViewGroup) activity.findViewById(android.R.id.content)).clearDisappearingChildren();
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, which is the project root when Maven runs
        // the test.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/main.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getName() + "; window written to target/screens/main.png");
        printTexts(window);
    }

    /**
     * Visits a parent before its children, depth first; isShown also skips texts whose ancestors
     * are hidden.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  shows: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
