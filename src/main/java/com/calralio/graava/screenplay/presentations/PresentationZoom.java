/*
 * Animates the scale from 1 to zoom while moving the translation from offset to zoomedOffset on
 * top of the base offset. zoom is roiZoom capped at maxZoom when an ROI exists, and 1.07
 * otherwise. calculateParams gets both offsets by measuring the image's screen rect at scale 1 and
 * at zoom, then choosing corrections that close any gap at the target edges. inverse runs the
 * animation from zoom back to 1.
 */
package com.calralio.graava.screenplay.presentations;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.calralio.graava.channels.gles.AffineChannel;

import java.util.List;

public class PresentationZoom extends Presentation {
    private static float defaultZoom = 1.07f;

    private float zoom = 1.0f;

    private PointF offset = new PointF(0, 0);
    private PointF zoomedOffset = new PointF(0, 0);

    public PresentationZoom(AffineChannel channel, List<Rect> rois, boolean inverse) {
        super(channel, rois, inverse);
    }

    @Override
    protected void calculateParams() {
        super.calculateParams();

        if (hasRoi) {
            zoom = Math.min(roiZoom, maxZoom);
        } else {
            zoom = defaultZoom;
        }

        float tw = channel.getTargetWidth();
        float th = channel.getTargetHeight();

        RectF screenRect = new RectF();
        // At scale 1 the corrections stay in screen pixels, and later checks override earlier
        // ones, so a bottom gap wins over a top gap and a right gap over a left gap.
        channel.calculateAffineTransform(offsetToCenterOrRoi, 1f, false, screenRect, null);
        if (screenRect.top > 0) {
            offset.y = -screenRect.top;
        }
        if (screenRect.bottom < th) {
            offset.y = th - screenRect.bottom;
        }

        if (screenRect.left > 0) {
            offset.x = -screenRect.left;
        }
        if (screenRect.right < tw) {
            offset.x = tw - screenRect.right;
        }

        // When the image fits within the target on an axis, the correction cancels the base
        // offset, so the starting translation on that axis is zero.
        if (screenRect.width() <= tw) {
            offset.x = -offsetToCenterOrRoi.x;
        }

        if (screenRect.height() <= th) {
            offset.y = -offsetToCenterOrRoi.y;
        }

        RectF screenRectZoomed = new RectF();
        channel.calculateAffineTransform(offsetToCenterOrRoi, zoom, false, screenRectZoomed, null);
        if (screenRectZoomed.top > 0) {
            // At the zoomed scale the gaps are divided by zoom; the same ordering applies, with
            // bottom and right taking precedence.
            zoomedOffset.y = -screenRectZoomed.top / zoom;
        }
        if (screenRectZoomed.bottom < th) {
            zoomedOffset.y = (th - screenRectZoomed.bottom) / zoom;
        }

        if (screenRectZoomed.left > 0) {
            zoomedOffset.x = -screenRectZoomed.left / zoom;
        }
        if (screenRectZoomed.right < tw) {
            zoomedOffset.x = (tw - screenRectZoomed.right) / zoom;
        }
    }

    @Override
    protected void applyFactor(float factor) {
        super.applyFactor(factor);

        if (inverse) factor = 1f - factor;
        channel.setTranslationPixels(new PointF(
                offsetToCenterOrRoi.x + progress(offset.x, zoomedOffset.x, factor),
                offsetToCenterOrRoi.y + progress(offset.y, zoomedOffset.y, factor)));
        // The scale runs through progress from 1 to zoom with the same factor that drives both
        // offsets.
        channel.setScale(progress(1f, zoom, factor));
    }
}
