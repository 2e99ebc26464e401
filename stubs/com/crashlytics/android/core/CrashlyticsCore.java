/*
 * Stand-in for com.crashlytics.android.core.CrashlyticsCore (Fabric Crashlytics kit), which Maven Central doesn't
 * serve. logException writes the throwable to android.util.Log; log(String) keeps the last lines in memory, as the
 * breadcrumbs a report would carry.
 */
package com.crashlytics.android.core;

import android.util.Log;

import java.util.ArrayDeque;

public class CrashlyticsCore {
    private static final String TAG = "CrashlyticsCore";
    private static final int MAX_LOG_LINES = 200;

    private final ArrayDeque<String> logLines = new ArrayDeque<>();

    public void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception logged", throwable);
    }

    public synchronized void log(String msg) {
        if (logLines.size() == MAX_LOG_LINES) {
            logLines.removeFirst();
        }
        logLines.addLast(msg);
    }
}
