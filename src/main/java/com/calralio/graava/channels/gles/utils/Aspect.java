/*
 * Computes the rectangle, in viewport coordinates, where an image is drawn for each ScaleType.
 * Every mode except None places the result through center, so the rectangle's middle is always the
 * viewport's middle and only its width and height differ between modes. The aspect modes derive
 * one factor from the viewport-to-image ratios and apply it to both sides, so the image keeps its
 * proportions.
 */
package com.calralio.graava.channels.gles.utils;

import android.graphics.RectF;

public class Aspect {

    /**
     * Taking the larger ratio makes the scaled image cover the viewport on both axes and overflow
     * on one; e.g. viewport 100x100 and image 200x100 give kx 0.5, ky 1, k 1, so the rect is
     * 200x100 with left -50, right 150, top 0, bottom 100.
     */
    public static RectF aspectFill(float viewport_w, float viewport_h, float image_w, float image_h) {
        RectF r;
        float kx = viewport_w / image_w;
        float ky = viewport_h / image_h;
        float k;
        k = Math.max(kx, ky);
        float crop_w = image_w * k;
        float crop_h = image_h * k;
        r = center(viewport_w, viewport_h, crop_w, crop_h);
        return r;
    }

    /**
     * Taking the smaller ratio keeps the whole image inside the viewport with bands on one axis;
     * the same 100x100 viewport and 200x100 image give k 0.5, a 100x50 rect with top 25 and bottom
     * 75.
     */
    public static RectF aspectFit(float viewport_w, float viewport_h, float image_w, float image_h) {
        RectF r;
        float kx = viewport_w / image_w;
        float ky = viewport_h / image_h;
        float k;
        k = Math.min(kx, ky);
        float crop_w = image_w * k;
        float crop_h = image_h * k;
        r = center(viewport_w, viewport_h, crop_w, crop_h);
        return r;
    }

    /**
     * Fits 70% of the image into the viewport, then scales the full image by that factor, so it
     * overflows each side; e.g. viewport 70x70 and image 100x100 give crop 70, k 1, and a 100x100
     * rect from -15 to 85.
     */
    public static RectF aspectFit70(float viewport_w, float viewport_h, float image_w, float image_h) {
        RectF r;
        float crop_w = image_w * 0.7f;
        float crop_h = image_h * 0.7f;
        float kx = viewport_w / crop_w;
        float ky = viewport_h / crop_h;
        float k;
        k = Math.min(kx, ky);
        float zoom_w = image_w * k;
        float zoom_h = image_h * k;
        r = center(viewport_w, viewport_h, zoom_w, zoom_h);
        return r;
    }

    /**
     * Uses the image size unscaled, so the rect can extend past the viewport or have negative left
     * and top when the image is larger.
     */
    public static RectF center(float viewport_w, float viewport_h, float image_w, float image_h) {
        float cx = viewport_w / 2f;
        float cy = viewport_h / 2f;
        RectF r = new RectF();
        r.left = cx - image_w / 2f;
        r.right = image_w / 2f + cx;
        r.top = cy - image_h / 2f;
        r.bottom = image_h / 2f + cy;
        return r;
    }

    /**
     * Ignores the image size and returns the whole viewport, so the image is stretched to it.
     */
    public static RectF none(float viewport_w, float viewport_h, float image_w, float image_h) {
        return new RectF(0, 0, viewport_w, viewport_h);
    }

    /**
     * Each enum constant has a case, so r is non-null for any constant; a null scaleType throws
     * NullPointerException at the switch.
     */
    public static RectF scale(ScaleType scaleType, float viewport_w, float viewport_h, float image_w, float image_h) {
        RectF r = null;
        switch (scaleType) {
            case None:
                r = none(viewport_w, viewport_h, image_w, image_h);
                break;
            case Center:
                r = center(viewport_w, viewport_h, image_w, image_h);
                break;
            case AspectFill:
                r = aspectFill(viewport_w, viewport_h, image_w, image_h);
                break;
            case AspectFit:
                r = aspectFit(viewport_w, viewport_h, image_w, image_h);
                break;
            case AspectFit70:
                r = aspectFit70(viewport_w, viewport_h, image_w, image_h);
                break;
        }
        return r;
    }

}
