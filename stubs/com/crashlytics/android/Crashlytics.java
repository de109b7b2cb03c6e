/*
 * Stand-in for the Crashlytics crash reporter, which no package registry serves: it keeps only the
 * member the app calls and logs the exception locally instead of sending it.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logged exception", throwable);
    }
}
