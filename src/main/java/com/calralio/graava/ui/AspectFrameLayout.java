package com.calralio.graava.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that takes the largest size of a given width / height ratio that fits the space
 * it is offered. Without a ratio it measures as a plain FrameLayout.
 */
public class AspectFrameLayout extends FrameLayout {
    private double aspectRatio = -1;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Width divided by height, e.g. 16.0 / 9.0; the padding is left out of the ratio.
     */
    public void setAspectRatio(double aspectRatio) {
        if (aspectRatio <= 0) throw new IllegalArgumentException("aspectRatio " + aspectRatio);
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            int width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
            int height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
            boolean heightFree = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;

            if (width > 0) {
                // Narrower than the ratio wants: keep the width, shrink the height; else the other
                // way round. An unbounded height always follows the width.
                if (heightFree || height <= 0 || (double) width / height < aspectRatio) {
                    height = (int) Math.round(width / aspectRatio);
                } else {
                    width = (int) Math.round(height * aspectRatio);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
