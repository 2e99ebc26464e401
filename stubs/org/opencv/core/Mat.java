/*
 * Stand-in for org.opencv.core.Mat (OpenCV): a matrix of 8-bit grey levels held in native memory by
 * the stand-in's libopencv_java4 (stubs/native, layout in mat.h), so that native code handed
 * getNativeObjAddr() reads the pixels, as it would a cv::Mat. Like OpenCV's, release() frees the
 * pixels at once and the rest is freed when collected. OpenCVLoader.initDebug() must have loaded the library.
 */
package org.opencv.core;

public class Mat {

    public final long nativeObj;

    public Mat(int rows, int cols, int type) {
        nativeObj = n_Mat(rows, cols, type);
    }

    public long getNativeObjAddr() {
        return nativeObj;
    }

    public void release() {
        n_release(nativeObj);
    }

    @Override
    protected void finalize() throws Throwable {
        n_delete(nativeObj);
        super.finalize();
    }

    private static native long n_Mat(int rows, int cols, int type);

    private static native void n_release(long nativeObj);

    private static native void n_delete(long nativeObj);
}
