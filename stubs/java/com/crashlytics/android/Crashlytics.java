/*
 * Stand-in for Crashlytics, which no registry here serves: its log lines go to
 * Android's log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    /**
     * Logcat only, unlike Crashlytics, which keeps these for crash reports.
     */
    public static void log(String msg) {
        Log.i("Crashlytics", msg);
    }
}
