/*
 * Turns raw rotation degrees into four coarse orientations, 0 to 3, and calls the subclass's
 * onSimpleOrientationChanged only when the coarse value changes. Each bucket spans 60 degrees,
 * separated by 30-degree gaps.
 */
package com.allevan.graava.utils;

import android.content.Context;
import android.view.OrientationEventListener;

public abstract class SimpleOrientationListener extends OrientationEventListener {
    private static final String TAG = SimpleOrientationListener.class.getSimpleName();
    /**
     * Starts at -1 so the first reading that lands in a bucket always triggers a callback.
     */
    public int prevOrientation = -1;

    public SimpleOrientationListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int rotation) {
        int orientation = -1;

        // Readings in a gap, such as 45, leave orientation at -1 and are ignored, so the previous
        // bucket holds until 60 is reached.
        if (rotation >= 330 || rotation < 30) {
            orientation = 0;
        } else if (rotation >= 60 && rotation < 120) {
            orientation = 1;
        } else if (rotation >= 150 && rotation < 210) {
            orientation = 2;
        } else if (rotation >= 240 && rotation < 300) {
            orientation = 3;
        }

        if (prevOrientation != orientation && orientation != -1) {
            prevOrientation = orientation;
            onSimpleOrientationChanged(orientation);
        }
    }

    public abstract int getLastOrientation();

    /**
     * @param orientation 0 = around 0 degrees, 1 = around 90 degrees, 2 = around 180 degrees, 3 = around 270 degrees
     */
    public abstract void onSimpleOrientationChanged(int orientation);
}
