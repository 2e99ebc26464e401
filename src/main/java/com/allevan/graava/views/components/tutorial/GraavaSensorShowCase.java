package com.allevan.graava.views.components.tutorial;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.LinearLayout;

/**
 * Dims the whole screen and cuts one rounded, outlined hole around the sensor panel, so all its
 * sensor icons show through together.
 */
public class GraavaSensorShowCase extends GraavaAdjustableShowCase {

    private final LinearLayout sensorPanel;

    public GraavaSensorShowCase(Resources resources, LinearLayout sensorPanel) {
        super(resources, null, -1, null, true);
        this.sensorPanel = sensorPanel;
    }

    @Override
    public int getShowcaseWidth() {
        return sensorPanel.getWidth();
    }

    @Override
    public int getShowcaseHeight() {
        return sensorPanel.getHeight();
    }

    /**
     * The hole follows the panel's place in the window, padded by half the showcase radius, so it
     * doesn't depend on where the showcase target's centre (x, y) lies.
     */
    @Override
    public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
        Canvas bufferCanvas = new Canvas(buffer);
        int[] location = new int[2];
        sensorPanel.getLocationInWindow(location);
        float padding = radius / 2;
        RectF hole = new RectF(location[0] - padding,
                location[1] - padding,
                location[0] + sensorPanel.getWidth() + padding,
                location[1] + sensorPanel.getHeight() + padding);
        bufferCanvas.drawRoundRect(hole, padding, padding, eraserPaint);
        bufferCanvas.drawRoundRect(hole, padding, padding, outlinePaint);
    }
}
