/*
 * Slides the image horizontally around the base offset at a fixed zoom of roiZoom capped at
 * maxZoom. The total slide is 5% of the image width divided by that zoom. calculateParams sets
 * symmetric endpoints, then uses the channel's affine transform to measure any gap each endpoint
 * would leave at the target's left or right edge, and shifts the endpoints to close it.
 * applyFactor reverses the direction when inverse is set.
 */
package com.calralio.graava.screenplay.presentations;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.calralio.graava.channels.gles.AffineChannel;

import java.util.List;

public class PresentationSlideHorizontal extends Presentation {
    private static final float slideLengthFactor = 0.05f;

    private float slideLength = 0;
    private float left, right;
    private float zoom = 1f;

    public PresentationSlideHorizontal(AffineChannel channel, List<Rect> rois, boolean inverse) {
        super(channel, rois, inverse);
    }

    @Override
    protected void calculateParams() {
        super.calculateParams();

        zoom = Math.min(roiZoom, maxZoom);
        // Example: a width of 1000 at zoom 1.2 gives slideLength ≈ 41.7, so the endpoints start at
        // about ±20.8.
        slideLength = channel.getSelfWidth() * slideLengthFactor / zoom;
        left = slideLength * 0.5f;
        right = -slideLength * 0.5f;

        float rightOut = calculateRightOutLength(right, zoom);
        float leftOut = calculateLeftOutLength(left, zoom);

        // Endpoints change only when exactly one side shows a gap; with gaps on both sides no
        // single shift closes them, so the endpoints stay.
        if ((rightOut != 0 || leftOut != 0) && !(rightOut > 0 && leftOut > 0)) {
            if (rightOut > 0) {
                // Both endpoints shift by the right gap; if that opens a gap on the left, only
                // left is pulled back, which shortens the slide.
                left += rightOut;
                right += rightOut;
                float left2Out = calculateLeftOutLength(left, zoom);
                if (left2Out > 0) {
                    left -= left2Out;
                }
            }
            if (leftOut > 0) {
                // This is the mirror case: both endpoints shift by the left gap, then right alone
                // is corrected if a right gap appears.
                left -= leftOut;
                right -= leftOut;
                float right2Out = calculateRightOutLength(right, zoom);
                if (right2Out > 0) {
                    right += right2Out;
                }
            }
        }
    }

    private float calculateLeftOutLength(float left, float zoom) {
        float tw = channel.getTargetWidth();
        RectF screenRect = new RectF();
        float result = 0;
        channel.calculateAffineTransform(new PointF(offsetToCenterOrRoi.x + left, offsetToCenterOrRoi.y), zoom, false, screenRect, null);
        if (screenRect.left > 0) {
            // The gap is measured in screen pixels and divided by zoom to express it in
            // translation units.
            result = (screenRect.left - 0) / zoom;
        }
        return result;
    }

    private float calculateRightOutLength(float right, float zoom) {
        float tw = channel.getTargetWidth();
        RectF screenRect = new RectF();
        float result = 0;
        channel.calculateAffineTransform(new PointF(offsetToCenterOrRoi.x + right, offsetToCenterOrRoi.y), zoom, false, screenRect, null);
        if (screenRect.right < tw) {
            result = (tw - screenRect.right) / zoom;
        }
        return result;
    }

    @Override
    protected void applyFactor(float factor) {
        super.applyFactor(factor);

        if (inverse) factor = 1f - factor;
        // The factor, flipped when inverse is set, passes through progress with left and right as
        // endpoints, and the result is added only to the x offset.
        channel.setTranslationPixels(offsetToCenterOrRoi.x + progress(left, right, factor), offsetToCenterOrRoi.y);
        channel.setScale(zoom);
    }
}
