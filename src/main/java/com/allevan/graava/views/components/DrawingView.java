package com.allevan.graava.views.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent overlay that outlines one rectangle: the camera's focus area or a photo's region of
 * interest. The rectangle is also kept as the touch area, so callers can test touches against it.
 */
public class DrawingView extends View {

    private final Paint mPaint;
    private boolean mHaveTouch = false;
    private Rect mTouchArea;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        mPaint.setAntiAlias(true);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setWidth(float width) {
        mPaint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * With false the rectangle is hidden and the touch area becomes the given one (null clears
     * it).
     */
    public void setHaveTouch(boolean haveTouch, Rect touchArea) {
        mHaveTouch = haveTouch;
        mTouchArea = touchArea;
        invalidate();
    }

    public Rect getTouchArea() {
        return mTouchArea;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHaveTouch && mTouchArea != null) {
            canvas.drawRect(mTouchArea, mPaint);
        }
    }
}
