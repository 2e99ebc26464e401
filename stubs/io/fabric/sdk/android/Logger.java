/*
 * Stand-in for io.fabric.sdk.android.Logger, which Maven Central doesn't serve. Writes to android.util.Log.
 */
package io.fabric.sdk.android;

import android.util.Log;

public class Logger {
    public void d(String tag, String text, Throwable throwable) {
        Log.d(tag, text, throwable);
    }
}
