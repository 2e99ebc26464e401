/*
 * Stand-in for com.google.android.gms.vision.face.FaceDetector (Play Services Vision; play-services-vision 19
 * drags in base 17 and AndroidX, which clash with the auth 16 chain of this build). Its face model is a native
 * library that Google Play services downloads to the device; none is here, so the detector is not operational,
 * as on a device still waiting for that download, and detect() finds no faces. The app then takes its own
 * no-detector path.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {
    public static final int NO_LANDMARKS = 0;
    public static final int FAST_MODE = 0;

    private FaceDetector() {
    }

    public boolean isOperational() {
        return false;
    }

    public SparseArray<Face> detect(Frame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("No frame supplied.");
        }
        return new SparseArray<>();
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
