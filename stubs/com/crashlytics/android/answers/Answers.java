/*
 * Stand-in for com.crashlytics.android.answers.Answers (Fabric Answers kit), which Maven Central doesn't serve.
 * logCustom writes the event and its attributes to android.util.Log.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";

    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.toString());
    }
}
