/*
 * Unions all ROI rects and clips the union to the image bounds. If the union does not overlap the
 * bounds, it falls back to the bounds inset by 10% on each side, so 1000x800 gives (100, 80, 900,
 * 720).
 */
package com.calralio.graava.screenplay.presentations;

import android.graphics.Rect;

import java.util.List;

public class RoiUtils {
    public static Rect combineAllRoi(List<Rect> rois, Rect imageBounds) {
        Rect result = new Rect();
        for (Rect rect : rois) {
            result.union(rect);
        }

        if (!result.intersect(imageBounds)) {
            result = new Rect(imageBounds);
            result.inset(imageBounds.width() / 10, imageBounds.height() / 10);
        }

        return result;
    }
}
