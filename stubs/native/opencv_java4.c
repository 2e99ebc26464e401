/*
 * Stand-in for OpenCV's libopencv_java4 (the natives of org.opencv.core.Mat and
 * org.opencv.android.Utils): one-channel 8-bit Mats of grey levels, laid out as mat.h says.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include "mat.h"

static int resize(StandInMat *mat, int rows, int cols) {
    unsigned char *data = realloc(mat->data, (size_t) rows * cols);
    if (data == NULL && rows * cols > 0) {
        return 0;
    }
    mat->data = data;
    mat->rows = rows;
    mat->cols = cols;
    return 1;
}

JNIEXPORT jlong JNICALL Java_org_opencv_core_Mat_n_1Mat(JNIEnv *env, jclass cls, jint rows, jint cols, jint type) {
    StandInMat *mat = calloc(1, sizeof(StandInMat));
    if (mat == NULL || !resize(mat, rows, cols)) {
        free(mat);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "Mat");
        return 0;
    }
    mat->type = type;
    return (jlong) (intptr_t) mat;
}

JNIEXPORT void JNICALL Java_org_opencv_core_Mat_n_1release(JNIEnv *env, jclass cls, jlong nativeObj) {
    StandInMat *mat = (StandInMat *) (intptr_t) nativeObj;
    free(mat->data);
    mat->data = NULL;
    mat->rows = 0;
    mat->cols = 0;
}

JNIEXPORT void JNICALL Java_org_opencv_core_Mat_n_1delete(JNIEnv *env, jclass cls, jlong nativeObj) {
    StandInMat *mat = (StandInMat *) (intptr_t) nativeObj;
    if (mat != NULL) {
        free(mat->data);
        free(mat);
    }
}

/* ARGB pixels to grey levels with the BT.601 weights (0.299 R + 0.587 G + 0.114 B), as OpenCV's
 * RGB2GRAY; the Mat takes the bitmap's size. */
JNIEXPORT void JNICALL Java_org_opencv_android_Utils_nBitmapToMat(JNIEnv *env, jclass cls, jintArray argb, jint rows, jint cols, jlong matAddr) {
    StandInMat *mat = (StandInMat *) (intptr_t) matAddr;
    if (!resize(mat, rows, cols)) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "bitmapToMat");
        return;
    }
    jint *pixels = (*env)->GetIntArrayElements(env, argb, NULL);
    for (long i = 0; i < (long) rows * cols; i++) {
        uint32_t p = (uint32_t) pixels[i];
        mat->data[i] = (unsigned char) ((77 * ((p >> 16) & 0xff) + 150 * ((p >> 8) & 0xff) + 29 * (p & 0xff)) >> 8);
    }
    (*env)->ReleaseIntArrayElements(env, argb, pixels, JNI_ABORT);
}
