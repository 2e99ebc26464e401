/*
 * Slides the image vertically around the base offset at a fixed zoom of roiZoom capped at maxZoom.
 * The total slide is 5% of the image height divided by that zoom. calculateParams sets symmetric
 * top and bottom endpoints, then measures through the affine transform any gap each would leave at
 * the target's top or bottom edge, and shifts the endpoints to close it. applyFactor reverses the
 * direction when inverse is set.
 */
package com.calralio.graava.screenplay.presentations;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.calralio.graava.channels.gles.AffineChannel;

import java.util.List;

public class PresentationSlideVertical extends Presentation {
    private static final float slideLengthFactor = 0.05f;

    private float slideLength = 0;
    private float top, bottom;
    private float zoom = 1f;

    public PresentationSlideVertical(AffineChannel channel, List<Rect> rois, boolean inverse) {
        super(channel, rois, inverse);
    }

    @Override
    protected void calculateParams() {
        super.calculateParams();

        zoom = Math.min(roiZoom, maxZoom);
        // Example: a height of 800 at zoom 1.2 gives slideLength ≈ 33.3, so the endpoints start at
        // about ±16.7.
        slideLength = channel.getSelfHeight() * slideLengthFactor / zoom;
        top = slideLength * 0.5f;
        bottom = -slideLength * 0.5f;

        float topOut = calculateTopOutLength(top, zoom);
        float bottomOut = calculateBottomOutLength(bottom, zoom);

        // Endpoints change only when exactly one edge shows a gap; gaps at both edges leave the
        // endpoints unchanged.
        if ((topOut != 0 || bottomOut != 0) && !(topOut > 0 && bottomOut > 0)) {
            if (bottomOut > 0) {
                // Both endpoints shift by the bottom gap; if a top gap then appears, only top is
                // pulled back, shortening the slide.
                bottom += bottomOut;
                top += bottomOut;
                float top2Out = calculateTopOutLength(top, zoom);
                if (top2Out > 0) {
                    top -= top2Out;
                }
            }
            if (topOut > 0) {
                // This is the mirror case: both endpoints shift by the top gap, then bottom alone
                // is corrected if a bottom gap appears.
                top -= topOut;
                bottom -= topOut;
                float bottom2Out = calculateBottomOutLength(bottom, zoom);
                if (bottom2Out > 0) {
                    bottom += bottom2Out;
                }
            }
        }
    }

    private float calculateTopOutLength(float top, float zoom) {
        float th = channel.getTargetHeight();
        RectF screenRect = new RectF();
        float result = 0;
        channel.calculateAffineTransform(new PointF(offsetToCenterOrRoi.x, offsetToCenterOrRoi.y + top), zoom, false, screenRect, null);
        if (screenRect.top > 0) {
            // The gap is measured in screen pixels and divided by zoom to express it in
            // translation units.
            result = (screenRect.top - 0) / zoom;
        }
        return result;
    }

    private float calculateBottomOutLength(float bottom, float zoom) {
        float th = channel.getTargetHeight();
        RectF screenRect = new RectF();
        float result = 0;
        channel.calculateAffineTransform(new PointF(offsetToCenterOrRoi.x, offsetToCenterOrRoi.y + bottom), zoom, false, screenRect, null);
        if (screenRect.bottom < th) {
            result = (th - screenRect.bottom) / zoom;
        }
        return result;
    }

    @Override
    protected void applyFactor(float factor) {
        super.applyFactor(factor);

        if (inverse) factor = 1f - factor;
        // The factor, flipped when inverse is set, passes through progress with top and bottom as
        // endpoints, and the result is added only to the y offset.
        channel.setTranslationPixels(offsetToCenterOrRoi.x, offsetToCenterOrRoi.y + progress(top, bottom, factor));
        channel.setScale(zoom);
    }
}
