/*
 * Stand-in for org.opencv.android.OpenCVLoader (OpenCV for Android; the served AAR's natives load on
 * Android only): loads the stand-in's native library, libopencv_java4 (stubs/native), found on
 * java.library.path.
 */
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {
    private static final String TAG = "OpenCV/StaticHelper";

    /**
     * Loads the library from the app's own library path; false when it is not there.
     */
    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java4");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "OpenCV library not found: " + e.getMessage());
            return false;
        }
    }
}
