/*
 * Shows one overlay on the library screen's media-group checkbox, one second after being asked,
 * while the tutorial is in the LIBRARY stage. A touch on the checkbox or the header, or the page's
 * Next button, ends it through itemSelected. itemSelected tears down the overlay and both touch
 * listeners and moves the stage to DURATION. The static fields hold the overlay and the two views
 * whose listeners must be removed.
 */
package com.allevan.graava.views.tutorial;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.allevan.graava.R;
import com.allevan.graava.session.Session;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.HashMap;

public class MediaSelectionTutorial {
    private static ShowcaseView showcaseView;
    private static CheckBox mGroupCheckBox;
    private static View mHeaderLayout;

    public static void setupTutorial(final Activity activity, final View fragmentView) {
        if (!Session.shouldSkipTutorial() && Session.getCameraTutorialStage() == Session.TutorialStages.LIBRARY) {
            // The overlay is built after 1000 ms, but the analytics event below is logged at once,
            // before the page appears.
            final Handler updateHandler = new Handler();
            updateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showcaseView = new ShowcaseView.Builder(activity)
                            .setStyle(R.style.CustomShowcaseThemeCamera)
                            .setTarget(new ViewTarget(R.id.media_group_checkbox, activity))
                            .withMaterialShowcase()
                            .build();

                    mGroupCheckBox = (CheckBox) activity.findViewById(R.id.media_group_checkbox);
                    if (mGroupCheckBox != null) {
                        // Returning true consumes the touch, so the checkbox does not handle it as
                        // a normal press while the page is up; any touch event, including the
                        // first down, ends the tutorial.
                        mGroupCheckBox.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                itemSelected();
                                return true;
                            }
                        });
                    }

                    mHeaderLayout = activity.findViewById(R.id.header_layout);
                    if (mHeaderLayout != null) {
                        // The header gets the same consuming listener, so touching it also ends
                        // the tutorial.
                        mHeaderLayout.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                itemSelected();
                                return true;
                            }
                        });
                    }

                    showcaseView.hideButton();

                    FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    lps.gravity = Gravity.CENTER_VERTICAL;

                    View viewToAdd = LayoutInflater.from(activity).inflate(R.layout.tutorial_select_media_group, null, false);
                    showcaseView.addView(viewToAdd, lps);

                    showcaseView.setGravity(Gravity.CENTER_VERTICAL);

                    showcaseView.hideButton();

                    View v = showcaseView.findViewById(R.id.tutorial_select_mg_next);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemSelected();
                        }
                    });
                }
            }, 1000);

            // Log that the tutorial page was shown.
            HashMap<String, String> flurryParams = new HashMap<>();
            flurryParams.put("Page", "ProcessingSelect");
            FlurryAgent.logEvent("Tutorial_ShowPage", flurryParams);
        }
    }

    /**
     * Acts only while an overlay is stored. Several touch events per gesture therefore advance the
     * stage once, and a call made before the delayed runnable has built the overlay does nothing.
     */
    public static void itemSelected() {
        if (showcaseView != null) {
            showcaseView.hide();
            showcaseView = null;
            if (mGroupCheckBox != null) {
                // Removing the listeners gives the checkbox and header back their normal touch
                // handling.
                mGroupCheckBox.setOnTouchListener(null);
                mGroupCheckBox = null;
            }
            if (mHeaderLayout != null) {
                mHeaderLayout.setOnTouchListener(null);
                mHeaderLayout = null;
            }
            // After this, the LIBRARY check in setupTutorial fails, so later calls do not show the
            // page again.
            Session.setCameraTutorialStage(Session.TutorialStages.DURATION);
        }
    }
}
