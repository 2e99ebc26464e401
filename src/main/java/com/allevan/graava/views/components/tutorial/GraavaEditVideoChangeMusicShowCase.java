package com.allevan.graava.views.components.tutorial;

import android.content.res.Resources;

/**
 * The change-music step of the edit tutorial: dims the screen and cuts one round, white-outlined hole of the default
 * material showcase radius over the target.
 */
public class GraavaEditVideoChangeMusicShowCase extends GraavaAdjustableShowCase {

    public GraavaEditVideoChangeMusicShowCase(Resources resources) {
        super(resources, null, -1, null, true);
    }
}
