/*
 * Stand-in for com.google.android.gms.vision.Frame (Play Services Vision; play-services-vision 19 drags in base 17
 * and AndroidX, which clash with the auth 16 chain of this build). An image handed to a detector.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private Bitmap bitmap;

    private Frame() {
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            if (frame.bitmap == null) {
                throw new IllegalStateException("Missing image data. Call setBitmap to specify the image");
            }
            return frame;
        }
    }
}
