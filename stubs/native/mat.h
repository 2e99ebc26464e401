/*
 * Stand-in for the memory behind an OpenCV cv::Mat: the layout that the org.opencv stand-in's
 * natives (libopencv_java4) allocate and that Mat.getNativeObjAddr() hands out, and that the
 * GraavaEngine stand-in reads in motionDifference.
 */
#ifndef STAND_IN_MAT_H
#define STAND_IN_MAT_H

typedef struct {
    int rows;
    int cols;
    int type;             /* org.opencv.core.CvType; the stand-in keeps CV_8UC1 only */
    unsigned char *data;  /* rows * cols grey levels, row after row */
} StandInMat;

#endif
