package com.allevan.graava.views.components.tutorial;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.allevan.graava.R;
import com.allevan.graava.views.components.WheelView;
import com.github.amlcurran.showcaseview.ShowcaseDrawer;

/**
 * Dims the whole screen and cuts one round, outlined hole over the duration wheel, so the whole
 * wheel shows through while the tutorial explains it.
 */
public class GraavaWheelShowCase implements ShowcaseDrawer {

    private final Paint basicPaint;
    private final Paint eraserPaint;
    private final Paint outlinePaint;
    private final float radius;
    private final WheelView wheelView;
    private int backgroundColor;

    public GraavaWheelShowCase(Resources resources, WheelView wheelView) {
        this.radius = resources.getDimension(R.dimen.showcase_radius_material);
        this.wheelView = wheelView;
        // Same eraser as GraavaAdjustableShowCase: drawing with it leaves fully transparent pixels.
        this.eraserPaint = new Paint();
        this.eraserPaint.setColor(0xFFFFFF);
        this.eraserPaint.setAlpha(0);
        this.eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        this.eraserPaint.setAntiAlias(true);
        this.basicPaint = new Paint();
        this.outlinePaint = new Paint();
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setColor(Color.WHITE);
        this.outlinePaint.setStrokeWidth(3);
        this.outlinePaint.setAntiAlias(true);
    }

    @Override
    public int getShowcaseWidth() {
        return wheelView.getWidth();
    }

    @Override
    public int getShowcaseHeight() {
        return wheelView.getHeight();
    }

    @Override
    public float getBlockedRadius() {
        return radius;
    }

    @Override
    public void setShowcaseColour(int color) {
        // No use
    }

    @Override
    public void setBackgroundColour(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void erase(Bitmap bitmapBuffer) {
        bitmapBuffer.eraseColor(backgroundColor);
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

    @Override
    public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
        canvas.drawBitmap(bitmapBuffer, 0, 0, basicPaint);
    }
}
