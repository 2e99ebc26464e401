/*
 * Holds the image still at the base offset with roiZoom capped at maxZoom; factor only triggers
 * recalculation, and inverse is always false.
 */
package com.calralio.graava.screenplay.presentations;

import android.graphics.Rect;

import com.calralio.graava.channels.gles.AffineChannel;

import java.util.List;

public class PresentationNone extends Presentation {
    public PresentationNone(AffineChannel channel, List<Rect> rois) {
        super(channel, rois, false);
    }

    @Override
    protected void applyFactor(float factor) {
        super.applyFactor(factor);

        channel.setTranslationPixels(offsetToCenterOrRoi);
        channel.setScale(Math.min(roiZoom, maxZoom));
    }
}
