/*
 * Shows a page over the result screen when the tutorial is in the VIDEO_RESULT stage. It returns
 * that overlay to the caller, or null when the stage does not match or the tutorial is skipped.
 * Only one overlay is kept in the static field, and the one from an earlier call is hidden at the
 * start of each call.
 */
package com.allevan.graava.views.tutorial;

import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.allevan.graava.R;
import com.allevan.graava.session.Session;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.HashMap;

public class VideoResultTutorial {
    private static ShowcaseView showcaseView;

    public static ShowcaseView badGrade(FragmentActivity activity) {
        // Highlights the edit button and moves the tutorial on to the adjust stage.

        if (showcaseView != null) {
            // The earlier overlay is hidden even when this call shows nothing new.
            showcaseView.hide();
        }

        if (!Session.shouldSkipTutorial() && Session.getCameraTutorialStage() == Session.TutorialStages.VIDEO_RESULT) {
            showcaseView = new ShowcaseView.Builder(activity)
                    .setStyle(R.style.CustomShowcaseThemeCamera)
                    .setTarget(new ViewTarget(R.id.edit_button, activity))
                    .withMaterialShowcase()
                    .build();

            showcaseView.hideButton();

            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lps.gravity = Gravity.CENTER_VERTICAL;

            View viewToAdd = LayoutInflater.from(activity).inflate(R.layout.tutorial_video_result, null, false);
            showcaseView.addView(viewToAdd, lps);

            showcaseView.setGravity(Gravity.CENTER_VERTICAL);

            showcaseView.hideButton();

            // The stage advances as soon as the page is built, not when the user acts on it, so
            // EditVideoTutorial's ADJUST checks match from here on.
            Session.setCameraTutorialStage(Session.TutorialStages.ADJUST);

            HashMap<String, String> flurryParams = new HashMap<>();
            flurryParams.put("Page", "AdjustSuggest");
            FlurryAgent.logEvent("Tutorial_ShowPage", flurryParams);

            return showcaseView;
        } else {
            // A skipped tutorial or any other stage returns null and leaves the stage unchanged.
            return null;
        }
    }
}
