package com.allevan.graava.views.components.tutorial;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.widget.RelativeLayout;

import com.allevan.graava.R;
import com.github.amlcurran.showcaseview.ShowcaseDrawer;

/**
 * Dims the whole screen and cuts two outlined holes: a round one over the target (the trash bin
 * that deletes an item) and a rounded rectangle over the "add media" thumbnail of the item list.
 */
public class GraavaEditVideoAddOrRemoveShowCase implements ShowcaseDrawer {

    private final Paint basicPaint;
    private final Paint eraserPaint;
    private final Paint outlinePaint;
    private final float radius;
    private final RelativeLayout addMediaView;
    private int backgroundColor;

    public GraavaEditVideoAddOrRemoveShowCase(Resources resources, RelativeLayout addMediaView) {
        this.radius = resources.getDimension(R.dimen.showcase_radius_material);
        this.addMediaView = addMediaView;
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

    /**
     * The round hole is centred on the target (x, y); the rectangle follows the add-media
     * thumbnail's place in the window. The thumbnail is absent when the list has scrolled it away,
     * and then only the round hole is cut.
     */
    @Override
    public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
        Canvas bufferCanvas = new Canvas(buffer);
        bufferCanvas.drawCircle(x, y, radius, eraserPaint);
        bufferCanvas.drawCircle(x, y, radius, outlinePaint);
        if (addMediaView != null) {
            int[] location = new int[2];
            addMediaView.getLocationInWindow(location);
            float corner = radius / 4;
            RectF hole = new RectF(location[0],
                    location[1],
                    location[0] + addMediaView.getWidth(),
                    location[1] + addMediaView.getHeight());
            bufferCanvas.drawRoundRect(hole, corner, corner, eraserPaint);
            bufferCanvas.drawRoundRect(hole, corner, corner, outlinePaint);
        }
    }

    @Override
    public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
        canvas.drawBitmap(bitmapBuffer, 0, 0, basicPaint);
    }
}
