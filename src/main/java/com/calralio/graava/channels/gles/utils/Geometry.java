/*
 * Rectangle helpers that build a new RectF and leave their inputs unchanged, used to zoom a rect
 * about a point and to shift it back against bounds.
 */
package com.calralio.graava.channels.gles.utils;

import android.graphics.PointF;
import android.graphics.RectF;

public class Geometry {

    /**
     * Each edge's distance from origin is multiplied by factor, so origin stays fixed; e.g. a rect
     * from 0 to 100 scaled by 2 about x 25 becomes -25 to 175.
     */
    public static RectF scale(RectF source, float factor, PointF origin) {
        RectF r = new RectF();
        r.left = origin.x - (origin.x - source.left) * factor;
        r.right = origin.x + (source.right - origin.x) * factor;
        r.top = origin.y - (origin.y - source.top) * factor;
        r.bottom = origin.y + (source.bottom - origin.y) * factor;
        return r;
    }

    /**
     * Moves the rect, keeping its size, to close a gap at one edge per axis; a gap at left or top
     * is checked first and wins over right or bottom.
     */
    public static RectF constraintToBounds(RectF source, RectF bounds) {
        float dx = 0, dy = 0;
        if (source.left > bounds.left)
            dx = bounds.left - source.left;
        else if (source.right < bounds.right)
            dx = bounds.right - source.right;
        if (source.top > bounds.top)
            dy = bounds.top - source.top;
        else if (source.bottom < bounds.bottom)
            dy = bounds.bottom - source.bottom;
        return move(source, dx, dy);
    }

    public static RectF move(RectF rect, float dx, float dy) {
        RectF r = new RectF();
        r.left = rect.left + dx;
        r.right = rect.right + dx;
        r.top = rect.top + dy;
        r.bottom = rect.bottom + dy;
        return r;
    }

}
