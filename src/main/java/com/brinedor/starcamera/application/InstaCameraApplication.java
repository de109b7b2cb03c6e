package com.brinedor.starcamera.application;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the application context where helpers without a context of their
 * own can reach it.
 */
public class InstaCameraApplication extends Application {

    public static Context appContext;
    private static InstaCameraApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
    }

    public static InstaCameraApplication getInstance() {
        return instance;
    }
}
