package com.allevan.graava.views.components.tutorial;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.allevan.graava.R;
import com.github.amlcurran.showcaseview.ShowcaseDrawer;

/**
 * Dims the whole screen and cuts one round, outlined hole of the material showcase radius over the
 * target, the "time and music" button of the edit screen.
 */
public class GraavaEditVideoChangeMusicShowCase implements ShowcaseDrawer {

    private final Paint basicPaint;
    private final Paint eraserPaint;
    private final Paint outlinePaint;
    private final float radius;
    private int backgroundColor;

    public GraavaEditVideoChangeMusicShowCase(Resources resources) {
        this.radius = resources.getDimension(R.dimen.showcase_radius_material);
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
        return (int) (radius * 2);
    }

    @Override
    public int getShowcaseHeight() {
        return (int) (radius * 2);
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

    @Override
    public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
        Canvas bufferCanvas = new Canvas(buffer);
        bufferCanvas.drawCircle(x, y, radius, eraserPaint);
        bufferCanvas.drawCircle(x, y, radius, outlinePaint);
    }

    @Override
    public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
        canvas.drawBitmap(bitmapBuffer, 0, 0, basicPaint);
    }
}
