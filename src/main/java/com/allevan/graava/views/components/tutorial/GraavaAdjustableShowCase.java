/*
 * Draws a tutorial overlay for the showcase library: it fills a bitmap with the background colour,
 * then cuts transparent holes over each highlighted area. Each hole is a circle at the main
 * target, a circle for each extra target, and a rectangle covering the given view, each optionally
 * ringed with a white outline. The library calls erase to clear the buffer, drawShowcase to cut
 * the holes, and drawToCanvas to copy the result onto the screen. The radius is fixed at
 * construction and is also what the width, height and blocked-radius queries report.
 */
package com.allevan.graava.views.components.tutorial;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Pair;
import android.view.View;

import com.allevan.graava.R;
import com.github.amlcurran.showcaseview.ShowcaseDrawer;

import java.util.List;

public class GraavaAdjustableShowCase implements ShowcaseDrawer {

    private final Paint basicPaint;
    protected final Paint eraserPaint;
    protected final Paint outlinePaint;
    protected final float radius;
    private List<Pair<Point, Float>> extraTargets;
    private boolean outlineTargets;
    private View view;
    private int backgroundColor;

    public GraavaAdjustableShowCase(Resources resources, View view, float targetRadius, List<Pair<Point, Float>> extraTargets, boolean outlineTargets) {
        // A radius of -1 asks for the default radius from the material showcase dimension
        // resource; any other value is used as given.
        if(targetRadius == -1)
            this.radius = resources.getDimension(R.dimen.showcase_radius_material);
        else
            this.radius = targetRadius;
        this.extraTargets = extraTargets;
        this.outlineTargets = outlineTargets;
        // A fully transparent source under MULTIPLY gives an output alpha of source alpha times
        // destination alpha, which is zero, so every shape drawn with this paint turns the covered
        // pixels transparent and shows the screen underneath.
        this.eraserPaint = new Paint();
        this.eraserPaint.setColor(0xFFFFFF);
        this.eraserPaint.setAlpha(0);
        this.eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        this.eraserPaint.setAntiAlias(true);
        this.basicPaint = new Paint();
        this.outlinePaint = new Paint();
        // Stroke-only white paint, 3 px wide, drawn over a hole so only its edge is visible.
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setColor(Color.WHITE);
        this.outlinePaint.setStrokeWidth(3);
        this.outlinePaint.setAntiAlias(true);
        this.view = view;
    }

    @Override
    public int getShowcaseWidth() {
        // The diameter truncated to an int, e.g. a radius of 37.5 gives 75.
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
        // Until setBackgroundColour is called the colour is the int default 0, which clears the
        // buffer to transparent.
        bitmapBuffer.eraseColor(backgroundColor);
    }

    @Override
    public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
        Canvas bufferCanvas = new Canvas(buffer);
        // Each outline is drawn after its hole so the stroke sits on top of the cleared pixels
        // rather than being erased.
        bufferCanvas.drawCircle(x, y, radius, eraserPaint);
        if(outlineTargets) {
            bufferCanvas.drawCircle(x, y, radius, outlinePaint);
        }
        if(extraTargets != null) {
            for (Pair<Point, Float> target : extraTargets) {
                // Each pair gives a centre in first and its own radius in second, independent of
                // the main radius.
                bufferCanvas.drawCircle(target.first.x, target.first.y, target.second, eraserPaint);
                if(outlineTargets) {
                    bufferCanvas.drawCircle(target.first.x, target.first.y, target.second, outlinePaint);
                }
            }
        }
        Rect drawRect = new Rect();
        if(view!=null) {
            // The view's left, top, right and bottom are relative to its parent, so the rectangle
            // matches the view only when the buffer shares the parent's coordinates.
            drawRect.set(view.getLeft(),
                    view.getTop(),
                    view.getRight(),
                    view.getBottom());
            bufferCanvas.drawRect(drawRect, eraserPaint);
            if(outlineTargets){
                bufferCanvas.drawRect(drawRect, outlinePaint);
            }
        }
    }

    @Override
    public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
        // The buffer is drawn at the origin, so it must be sized and placed to match the canvas it
        // covers.
        canvas.drawBitmap(bitmapBuffer, 0, 0, basicPaint);
    }
}
