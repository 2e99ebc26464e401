/*
 * Runs a step-by-step overlay tutorial on the duration wheel. It acts only while tutorial skipping
 * is off and the session's camera tutorial stage is DURATION. setupTutorial moves the wheel to a
 * quarter of the given duration and, one second later, shows an overlay drawn around the wheel.
 * wheelRelease then points an overlay at the process button, but only after that first overlay has
 * appeared and while the button is visible. musicSelected shows the final overlay and advances the
 * stage to VIDEO_RESULT. All state is static and shared: every public method hides and clears the
 * current showcaseView first, and hide and durationSelected also cancel the pending delayed
 * overlay.
 */
package com.allevan.graava.views.tutorial;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.allevan.graava.R;
import com.allevan.graava.session.Session;
import com.allevan.graava.views.components.WheelView;
import com.allevan.graava.views.components.tutorial.GraavaWheelShowCase;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.HashMap;

public class WheelTutorial {
    /**
     * The overlay currently on screen, or null; each public method hides it and sets it to null
     * before building a replacement.
     */
    private static ShowcaseView showcaseView;

    /**
     * Posts the delayed duration overlay. hide and durationSelected remove it if it is still
     * pending.
     */
    private static Handler handler;

    /**
     * Set only when the delayed wheel overlay is actually built, and cleared by hide and
     * durationSelected. wheelRelease checks it, so the process-button overlay cannot appear before
     * the wheel overlay has.
     */
    private static boolean firstTutorialDone = false;

    /**
     * Any overlay left from an earlier step is hidden even when the stage check below fails, so
     * calling this outside the tutorial still clears the screen.
     */
    public static void setupTutorial(final FragmentActivity activity, long duration, FrameLayout root) {
        if (showcaseView != null) {
            showcaseView.hide();
            showcaseView = null;
        }

        if (!Session.shouldSkipTutorial() && Session.getCameraTutorialStage() == Session.TutorialStages.DURATION) {
            final WheelView wheelView = (WheelView) root.findViewById(R.id.wheel_widget);
            // The wheel starts at a quarter of the given length; for example, a duration of 60
            // gives 15.
            wheelView.chooseViewDurationInSeconds(duration / 4, true);

            // A new Handler replaces the stored one, so hide and durationSelected only cancel
            // runnables posted by the latest call. Handler() binds to the calling thread's Looper,
            // so this must run on a thread that has one, such as the UI thread.
            handler = new Handler();
            // A hide() or durationSelected() within this second removes the pending runnable.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // No view target is set; the custom drawer receives wheelView and does the
                    // highlighting instead.
                    showcaseView = new ShowcaseView.Builder(activity)
                            .setStyle(R.style.CustomShowcaseThemeCamera)
                            .setTarget(Target.NONE)
                            .withMaterialShowcase()
                            .setShowcaseDrawer(new GraavaWheelShowCase(activity.getResources(), wheelView))
                            .build();
                    showcaseView.hideButton();
                    showcaseView.setHideOnTouchOutside(true);

                    // The inflated tutorial content fills the overlay and is centred vertically.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.gravity = Gravity.CENTER_VERTICAL;

                    showcaseView.addView(LayoutInflater.from(activity).inflate(R.layout.tutorial_wheel, null, false), layoutParams);
                    showcaseView.setGravity(Gravity.CENTER_VERTICAL);
                    showcaseView.hideButton();

                    // Marks that the wheel step has really been shown, which unlocks wheelRelease.
                    firstTutorialDone = true;
                }
            }, 1000);

            // The page event is logged right away, before the overlay appears and even if hide
            // cancels it within the second.
            HashMap<String, String> params = new HashMap<>();
            params.put("Page", "ProcessingDuration");
            FlurryAgent.logEvent("Tutorial_ShowPage", params);
        }
    }

    /**
     * Shows the process-button overlay after the wheel is let go, using the music tutorial layout.
     */
    public static void wheelRelease(FragmentActivity activity, FrameLayout root) {
        if (showcaseView != null) {
            showcaseView.hide();
            showcaseView = null;
        }
        if (!Session.shouldSkipTutorial() && Session.getCameraTutorialStage() == Session.TutorialStages.DURATION) {
            // Both a completed first step and a visible process button are required; otherwise the
            // wheel release only clears the current overlay.
            if (firstTutorialDone && root.findViewById(R.id.process_video_button).getVisibility() == View.VISIBLE) {
                showcaseView = new ShowcaseView.Builder(activity)
                        .setStyle(R.style.CustomShowcaseThemeCamera)
                        .setTarget(new ViewTarget(R.id.process_video_button, activity))
                        .withMaterialShowcase()
                        .build();
                showcaseView.hideButton();
                showcaseView.setHideOnTouchOutside(true);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;

                showcaseView.addView(LayoutInflater.from(activity).inflate(R.layout.tutorial_wheel_music, null, false), layoutParams);
                showcaseView.setGravity(Gravity.CENTER_VERTICAL);
                showcaseView.hideButton();
                // This must follow the addView call, because the arrow it moves lives in the
                // layout that was just inflated into showcaseView.
                adjustArrowPosition(activity);

                HashMap<String, String> params = new HashMap<>();
                params.put("Page", "ProcessingMusic");
                FlurryAgent.logEvent("Tutorial_ShowPage", params);
            }
        }
    }

    /**
     * Only dismisses the current overlay; the tutorial stage and firstTutorialDone are left as
     * they are.
     */
    public static void musicSelectionOpen() {
        if (showcaseView != null) {
            showcaseView.hide();
            showcaseView = null;
        }
    }

    /**
     * Unlike wheelRelease, this does not check firstTutorialDone, so it shows the final overlay
     * whenever the stage is still DURATION.
     */
    public static void musicSelected(FragmentActivity activity) {
        if (showcaseView != null) {
            showcaseView.hide();
            showcaseView = null;
        }

        if (!Session.shouldSkipTutorial() && Session.getCameraTutorialStage() == Session.TutorialStages.DURATION) {
            showcaseView = new ShowcaseView.Builder(activity)
                    .setStyle(R.style.CustomShowcaseThemeCamera)
                    .setTarget(new ViewTarget(R.id.process_video_button, activity))
                    .withMaterialShowcase()
                    .build();
            showcaseView.hideButton();
            showcaseView.setHideOnTouchOutside(true);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;

            showcaseView.addView(LayoutInflater.from(activity).inflate(R.layout.tutorial_wheel_process, null, false), layoutParams);
            showcaseView.setGravity(Gravity.CENTER_VERTICAL);
            showcaseView.hideButton();
            adjustArrowPosition(activity);

            FlurryAgent.logEvent("Tutorial_CompletedProcessing");

            // Advancing the stage makes the DURATION checks in this class fail from now on, so
            // none of these overlays reappear.
            Session.setCameraTutorialStage(Session.TutorialStages.VIDEO_RESULT);
            HashMap<String, String> params = new HashMap<>();
            params.put("Page", "ProcessingStart");
            FlurryAgent.logEvent("Tutorial_ShowPage", params);
        }
    }

    /**
     * Requires showcaseView to be set. The arrow's parent must use RelativeLayout params, or the
     * cast fails. If the inflated layout has no arrow view, nothing changes.
     */
    private static void adjustArrowPosition(FragmentActivity activity) {
        // Without hardware back/home keys an on-screen navigation bar covers the bottom of the screen
        if (!KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) ||
                !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME)) {
            View arrowView = showcaseView.findViewById(R.id.tutorial_wheel_arrow);
            if (arrowView != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrowView.getLayoutParams();
                params.bottomMargin = getNavigationBarHeight(activity);
                arrowView.setLayoutParams(params);
                arrowView.requestLayout();
            }
        }
    }

    /**
     * Reads the platform's navigation_bar_height dimension in pixels, and returns 0 when that
     * resource id is not found.
     */
    private static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    public static void durationSelected() {
        if (handler != null) {
            // Passing null removes every pending runnable and message on this handler, including
            // the delayed wheel overlay.
            handler.removeCallbacksAndMessages(null);
        }
        if (showcaseView != null) {
            showcaseView.hide();
            showcaseView = null;
        }
        firstTutorialDone = false;
    }

    /**
     * Does the same as durationSelected: cancels the pending overlay, hides the current one and
     * resets the first-step flag.
     */
    public static void hide() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (showcaseView != null) {
            showcaseView.hide();
            showcaseView = null;
        }
        firstTutorialDone = false;
    }

}
