package com.allevan.graava.views.components.tutorial;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.allevan.graava.views.components.WheelView;

/**
 * Dims the whole screen and cuts one round, outlined hole over the duration wheel, so the whole
 * wheel shows through while the tutorial explains it.
 */
public class GraavaWheelShowCase extends GraavaAdjustableShowCase {

    private final WheelView wheelView;

    public GraavaWheelShowCase(Resources resources, WheelView wheelView) {
        super(resources, null, -1, null, true);
        this.wheelView = wheelView;
    }

    @Override
    public int getShowcaseWidth() {
        return wheelView.getWidth();
    }

    @Override
    public int getShowcaseHeight() {
        return wheelView.getHeight();
    }

    /**
     * The hole is centred on the wheel's place in the window, with the radius of its shorter side,
     * so it doesn't depend on the showcase target (the tutorial passes none).
     */
    @Override
    public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
        Canvas bufferCanvas = new Canvas(buffer);
        int[] location = new int[2];
        wheelView.getLocationInWindow(location);
        float centerX = location[0] + wheelView.getWidth() / 2f;
        float centerY = location[1] + wheelView.getHeight() / 2f;
        float wheelRadius = Math.min(wheelView.getWidth(), wheelView.getHeight()) / 2f;
        bufferCanvas.drawCircle(centerX, centerY, wheelRadius, eraserPaint);
        bufferCanvas.drawCircle(centerX, centerY, wheelRadius, outlinePaint);
    }
}
