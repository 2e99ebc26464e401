/*
 * Stand-in for org.opencv.android.Utils (OpenCV for Android): copies a Bitmap into a Mat. The
 * stand-in's Mats are one-channel, so the pixels arrive as grey levels.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

public class Utils {

    /**
     * The Mat takes the bitmap's size, one grey level a pixel.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        nBitmapToMat(pixels, height, width, mat.nativeObj);
    }

    private static native void nBitmapToMat(int[] argb, int rows, int cols, long matAddr);
}
