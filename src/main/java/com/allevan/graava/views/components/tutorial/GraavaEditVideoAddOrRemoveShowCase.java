package com.allevan.graava.views.components.tutorial;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.RelativeLayout;

/**
 * Dims the whole screen and cuts two outlined holes: a round one over the target (the trash bin
 * that deletes an item) and a rounded rectangle over the "add media" thumbnail of the item list.
 */
public class GraavaEditVideoAddOrRemoveShowCase extends GraavaAdjustableShowCase {

    private final RelativeLayout addMediaView;

    public GraavaEditVideoAddOrRemoveShowCase(Resources resources, RelativeLayout addMediaView) {
        super(resources, null, -1, null, true);
        this.addMediaView = addMediaView;
    }

    @Override
    public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
        super.drawShowcase(buffer, x, y, scaleMultiplier);
        if (addMediaView != null) {
            Canvas bufferCanvas = new Canvas(buffer);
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
}
