/*
 * Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics kit), which Maven Central doesn't serve.
 * Only the members the app uses: getInstance() with its core and answers kits, and the static log(String).
 * Reports go to android.util.Log instead of a crash-report service.
 */
package com.crashlytics.android;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    private static Crashlytics instance;

    public final CrashlyticsCore core = new CrashlyticsCore();
    public final Answers answers = new Answers();

    public static synchronized Crashlytics getInstance() {
        if (instance == null) {
            instance = new Crashlytics();
        }
        return instance;
    }

    /**
     * Keeps the message in the in-memory breadcrumb log that a crash report would carry. It is not
     * echoed to logcat: LogRetriever feeds logcat lines into this method, and echoing them would loop.
     */
    public static void log(String msg) {
        getInstance().core.log(msg);
    }
}
