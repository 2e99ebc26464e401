package com.allevan.graava.views.components.tutorial;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.widget.LinearLayout;

import com.allevan.graava.R;
import com.github.amlcurran.showcaseview.ShowcaseDrawer;

/**
 * Dims the whole screen and cuts one rounded, outlined hole around the sensor panel, so all its
 * sensor icons show through together.
 */
public class GraavaSensorShowCase implements ShowcaseDrawer {

    private final Paint basicPaint;
    private final Paint eraserPaint;
    private final Paint outlinePaint;
    private final float radius;
    private final LinearLayout sensorPanel;
    private int backgroundColor;

    public GraavaSensorShowCase(Resources resources, LinearLayout sensorPanel) {
        this.radius = resources.getDimension(R.dimen.showcase_radius_material);
        this.sensorPanel = sensorPanel;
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
        return sensorPanel.getWidth();
    }

    @Override
    public int getShowcaseHeight() {
        return sensorPanel.getHeight();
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

    @Override
    public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
        canvas.drawBitmap(bitmapBuffer, 0, 0, basicPaint);
    }
}
