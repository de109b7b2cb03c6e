/*
 * Stand-in for the Flurry analytics agent: the served versions lack the members the app calls. It
 * keeps those members and logs sessions and events locally instead of sending them.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end: " + context.getClass().getSimpleName());
    }

    public static void onPageView() {
        Log.i(TAG, "page view");
    }

    /**
     * These setters ignore their argument, while the real agent applies each setting.
     */
    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void setContinueSessionMillis(long millis) {
    }

    public static void setReportLocation(boolean report) {
    }

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(String event, boolean timed) {
        Log.i(TAG, event + (timed ? " (timed)" : ""));
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        Log.i(TAG, event + " " + parameters);
    }

    public static void endTimedEvent(String event) {
        Log.i(TAG, event + " ended");
    }
}
