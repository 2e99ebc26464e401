/*
 * Stand-in for uk.co.senab.photoview.gestures.GestureDetector (PhotoView). Fed the touch events of a view; reports
 * them to its OnGestureListener as drags, flings and pinches.
 */
package uk.co.senab.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {
    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();
}
