/*
 * Computes a base translation and ROI zoom for an image drawn through an AffineChannel, which
 * subclasses turn into translation and scale in applyFactor. When ROI rects are given, the
 * translation points at their combined centre and roiZoom is the scale that fits them. Otherwise a
 * portrait image is shifted up by 15% of its height and a landscape one is not moved. Both
 * initialize and every applyFactor call go through calculateParamsIfNeed, so the values are
 * computed lazily and refreshed when the channel's sizes change. Subclass overrides of
 * calculateParams call super first because they read offsetToCenterOrRoi and roiZoom.
 */
package com.calralio.graava.screenplay.presentations;

import android.graphics.PointF;
import android.graphics.Rect;

import com.calralio.graava.channels.gles.AffineChannel;
import com.calralio.graava.timeline.Animation;

import java.util.List;

public class Presentation extends Animation {
    /**
     * Subclasses cap their zoom at this value, so a tiny ROI with a large roiZoom is shown at no
     * more than 1.2x.
     */
    protected static final float maxZoom = 1.2f;

    protected final AffineChannel channel;
    protected final List<Rect> rois;
    protected final boolean inverse;

    protected boolean vertical = false;

    protected PointF offsetToCenter = new PointF();

    protected Rect combinedRoi = null;
    protected PointF offsetToRoi = new PointF();
    protected float roiZoom = 1f;
    protected boolean hasRoi = false;

    protected PointF offsetToCenterOrRoi = new PointF();

    /**
     * Sizes captured at the last successful calculation, holding -1 until then;
     * calculateParamsIfNeed compares against them to detect a resize.
     */
    private float selfWidthOnCalculate = -1;
    private float selfHeightOnCalculate = -1;
    private float targetWidthOnCalculate = -1;
    private float targetHeightOnCalculate = -1;
    private boolean calculated = false;

    public Presentation(AffineChannel channel, List<Rect> rois, boolean inverse) {
        this.channel = channel;
        this.rois = rois;
        this.inverse = inverse;
    }

    @Override
    public void initialize() {
        calculateParamsIfNeed();
    }

    protected void calculateParams() {
        channel.setConstraintToBounds(true);

        float w = channel.getSelfWidth();
        float h = channel.getSelfHeight();
        // Example: a 600x800 image is vertical and gets offset (0, -120); a square image counts as
        // landscape.
        vertical = (h > w);

        if (vertical) {
            offsetToCenter = new PointF(0, -h * 0.15f);
        } else {
            offsetToCenter = new PointF();
        }

        if (rois != null && !rois.isEmpty()) {
            hasRoi = true;
            // ROI rects are in full-resolution pixels, so the self size is scaled up by the sample
            // size here and the offset is divided back down afterwards.
            float sw = channel.getSelfWidth() * channel.getSelfSampleSize();
            float sh = channel.getSelfHeight() * channel.getSelfSampleSize();
            Rect bounds = new Rect(0, 0, Math.round(sw), Math.round(sh));
            combinedRoi = RoiUtils.combineAllRoi(rois, bounds);
            float centerX = combinedRoi.exactCenterX();
            float centerY = combinedRoi.exactCenterY();
            // Example: with sw=1000, sh=800 and an ROI centre of (700, 300), the offset is (-200,
            // -100) before the division by sample size.
            offsetToRoi = new PointF(-(centerX - sw / 2f), (centerY - sh / 2f));
            offsetToRoi.x /= channel.getSelfSampleSize();
            offsetToRoi.y /= channel.getSelfSampleSize();
            // Taking the smaller ratio makes the whole ROI fit: a 500x200 ROI in a 1000x800 image
            // gives min(2, 4) = 2.
            roiZoom = Math.min(sw / combinedRoi.width(), sh / combinedRoi.height());
            channel.setConstraintToBounds(true);
        }

        // The ROI offset replaces the portrait shift entirely rather than adding to it.
        if (hasRoi) {
            offsetToCenterOrRoi = offsetToRoi;
        } else {
            offsetToCenterOrRoi = offsetToCenter;
        }
    }

    protected void calculateParamsIfNeed() {
        float w = channel.getSelfWidth();
        float h = channel.getSelfHeight();
        float tw = channel.getTargetWidth();
        float th = channel.getTargetHeight();

        // Recalculates on the first call or when any self or target dimension differs from the
        // captured values.
        if (!calculated || w != selfWidthOnCalculate || h != selfHeightOnCalculate ||
                tw != targetWidthOnCalculate || th != targetHeightOnCalculate) {
            // Negative self sizes skip the work without setting calculated, so the next call
            // retries.
            if (w >= 0 && h >= 0) {
                calculateParams();
                calculated = true;
                selfWidthOnCalculate = w;
                selfHeightOnCalculate = h;
                targetWidthOnCalculate = tw;
                targetHeightOnCalculate = th;
            }
        }
    }

    @Override
    protected void applyFactor(float factor) {
        calculateParamsIfNeed();
    }


}
