/*
 * Stand-in for com.google.android.gms.vision.face.Face (Play Services Vision; see FaceDetector). A detected face:
 * the top-left corner of its box and the box's size, in the frame's pixels.
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {
    private final PointF position;
    private final float width;
    private final float height;

    Face(PointF position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
