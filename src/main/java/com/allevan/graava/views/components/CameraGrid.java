/*
 * Draws a translucent white rule-of-thirds grid over whatever lies beneath the view. Line
 * positions come from the current size on every draw, so the grid follows layout changes.
 */
package com.allevan.graava.views.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rule-of-thirds grid over the camera preview: two vertical and two horizontal lines.
 */
public class CameraGrid extends View {

    private final Paint mPaint;

    public CameraGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        // 120 of 255 leaves the lines roughly half transparent over the preview.
        mPaint.setAlpha(120);
        mPaint.setStrokeWidth(2);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        for (int i = 1; i < 3; i++) {
            // For i = 1 and 2 the lines sit at one and two thirds; a width of 1080 gives x = 360
            // and 720.
            canvas.drawLine(width * i / 3f, 0, width * i / 3f, height, mPaint);
            canvas.drawLine(0, height * i / 3f, width, height * i / 3f, mPaint);
        }
    }
}
