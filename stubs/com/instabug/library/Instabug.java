/*
 * Stand-in for Instabug's feedback and bug-report service (com.instabug.library.Instabug). The served 2.6.2 build's
 * bytecode fails the JVM's verifier, and the service can't be reached here. Only the members the app calls: the user
 * details are kept, and invoking the feedback sender logs the request.
 */
package com.instabug.library;

import android.util.Log;

public class Instabug {
    private static final String TAG = "Instabug";

    private static String sUsername;
    private static String sUserData;

    public static void setUsername(String username) {
        sUsername = username;
    }

    public static void setUserData(String userData) {
        sUserData = userData;
    }

    public static void invoke(IBGInvocationMode mode) {
        Log.i(TAG, "feedback asked for (" + mode + ") by " + sUsername + " " + (sUserData != null ? sUserData : ""));
    }
}
