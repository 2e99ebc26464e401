package android.support.v4.animation;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Stand-in for the support library's AnimatorCompatHelper, which support 26 and later no longer have and which
 * advrecyclerview 0.10.2 still calls when it resets an item animation (the edit screen's list). Called member only.
 */
public final class AnimatorCompatHelper {

    private AnimatorCompatHelper() {
    }

    /** Gives the view's property animator back the platform's default interpolator. */
    public static void clearInterpolator(View view) {
        view.animate().setInterpolator(new AccelerateDecelerateInterpolator());
    }
}
