/*
 * Stand-in for org.opencv.core.CvType (OpenCV): the one matrix type the app makes, 8-bit unsigned,
 * one channel.
 */
package org.opencv.core;

public final class CvType {

    public static final int CV_8UC1 = 0;
}
