/*
 * Declares a native resampler for 16-bit sample arrays between an input and an output rate,
 * loading its library when the class is initialized. jni_context_ptr starts at zero and is not
 * read or written by any Java code here.
 */
package com.allevan.graavaengine.engine;

import android.util.Log;

public class GraavaEngineResampler {
    private static final String TAG = GraavaEngineResampler.class.getSimpleName();
    static {
        Log.i(TAG, "static initializer: LOADING ENGINE LIBRARY");
        System.loadLibrary("GraavaEngineResampler");
    }

    private long jni_context_ptr = 0;

    public native boolean initResampler(int in_fs, int out_fs);

    public native void release();

    public native int resample(short[] in_buff, short[] out_buff, int in_buff_len, int out_buff_len);
}
