package com.brinedor.starcamera.application;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.neptune.camera.R;

/**
 * The app's Application: keeps the application context where helpers without a context of their
 * own can reach it.
 */
public class InstaCameraApplication extends Application {

    /**
     * Set in onCreate, so it is null until the Application has been created. FilterInfoManager
     * reads it when it builds its list.
     */
    public static Context appContext;
    private static InstaCameraApplication instance;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
    }

    public static InstaCameraApplication getInstance() {
        return instance;
    }

    /** The app's Google Analytics tracker, made on first use. */
    public synchronized Tracker getTracker() {
        // Made on first call under the instance lock, so concurrent first calls still share one
        // tracker.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return tracker;
    }
}
