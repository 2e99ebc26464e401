/*
 * Runs a chain of overlay pages that guide the user through the edit-result screen. Each setup
 * method either shows its page or hands control to the next method, and the page's Next button
 * calls that next method. A step is skipped when the session's tutorial stage does not match it,
 * and in a few stages the skip waits one second. Control moves through welcome, content review,
 * video highlight, photo highlight, photo focus, music and time, add or remove, sort and done, and
 * ends in editDone. All methods share the static overlay, the executing flag and the activity
 * saved by setupTutorial, so setupTutorial must be the entry point if editDone is to restore that
 * activity.
 */
package com.allevan.graava.views.tutorial;

import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.allevan.graava.R;
import com.allevan.graava.session.Session;
import com.allevan.graava.views.activities.EditResultActivity;
import com.allevan.graava.views.components.tutorial.GraavaAdjustableShowCase;
import com.allevan.graava.views.components.tutorial.GraavaEditVideoAddOrRemoveShowCase;
import com.allevan.graava.views.components.tutorial.GraavaEditVideoChangeMusicShowCase;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.HashMap;

public class EditVideoTutorial {
    /**
     * Overlay of the page built most recently; every Next handler hides whatever this field holds
     * when it is clicked, and editDone hides it when the chain ends.
     */
    private static ShowcaseView showcaseView;
    /**
     * True while a page is waiting for its Next button; each Next handler and editDone clear it,
     * and isTutorialExecuting exposes it.
     */
    private static boolean tutorialExecuting = false;
    /**
     * Assigned only in setupTutorial and cleared by editDone after the restore call, so a chain
     * started from a later method gives editDone no activity to restore.
     */
    private static EditResultActivity mActivity;
    /**
     * Created when the class is initialised, so it posts to the looper of the thread that first
     * loads the class; every one-second hop between steps runs through it.
     */
    private static Handler handler = new Handler();

    /**
     * Only the ADJUST stage shows the welcome page. Worked case: with stage EXTRA_ADJUST_PHOTO
     * this falls to content review, which falls to video highlight, which posts the photo
     * highlight for one second later; photo focus then shows too, and music, add or remove, sort
     * and done all fall through to editDone.
     */
    public static void setupTutorial(final EditResultActivity activity) {
        mActivity = activity;
        if (!Session.shouldSkipTutorial() && Session.getCameraTutorialStage() == Session.TutorialStages.ADJUST) {
            showcaseView = new ShowcaseView.Builder(activity)
                    .setStyle(R.style.CustomShowcaseThemeCamera)
                    .setTarget(Target.NONE)
                    .withMaterialShowcase()
                    .build();

            // The inflated page fills the whole overlay and is centred vertically; every page in
            // this class uses the same parameters.
            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lps.gravity = Gravity.CENTER_VERTICAL;

            // Inflated with no parent, so the layout params passed to addView decide its size
            // rather than those of the XML root.
            View viewToAdd = LayoutInflater.from(activity).inflate(R.layout.tutorial_edit_video_welcome, null, false);
            showcaseView.addView(viewToAdd, lps);

            // The library's own button is hidden, so the page can only be left through the
            // welcome_next button wired below.
            showcaseView.hideButton();
            tutorialExecuting = true;

            showcaseView.findViewById(R.id.welcome_next).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag is cleared before moving on so that the next step sets it
                            // again only if it actually shows a page.
                            tutorialExecuting = false;
                            showcaseView.hide();
                            setupTutorialContentReview(activity);
                        }
                    }
            );

            // One Tutorial_ShowPage analytics event is logged per displayed page, with the page
            // name in the Page parameter; the later pages log the same way.
            HashMap<String, String> flurryParams = new HashMap<>();
            flurryParams.put("Page", "AdjustStart");
            FlurryAgent.logEvent("Tutorial_ShowPage", flurryParams);
        } else {
            // Let's go to the next tutorial screen.
            setupTutorialContentReview(activity);
        }
    }

    /**
     * In ADJUST this shows the preview page. In EXTRA_ADJUST_VIDEO the video highlight step is
     * posted to run after 1000 ms instead of at once. In any other stage it runs immediately.
     */
    public static void setupTutorialContentReview(final EditResultActivity activity) {
        if (!Session.shouldSkipTutorial() && Session.getCameraTutorialStage() == Session.TutorialStages.ADJUST) {
            tutorialExecuting = true;

            View videoPreviewHolder = activity.findViewById(R.id.preview_holder);

            // A movie thumbnail is preferred; if the screen has none, the picture thumbnail is
            // used, and targetID keeps the ViewTarget on whichever view was chosen.
            int targetID = R.id.movie_thumbnail;
            View thumbnailView = activity.findViewById(R.id.movie_thumbnail);
            if (thumbnailView == null) {
                targetID = R.id.picture_thumbnail;
                thumbnailView = activity.findViewById(R.id.picture_thumbnail);
            }
            // The highlight radius is three quarters of the thumbnail width, so a 200 px wide
            // thumbnail gives 150 px; a view not yet laid out reports width 0.
            float circleRadius = thumbnailView.getWidth() * 0.75f;

            showcaseView = new ShowcaseView.Builder(activity)
                    .setStyle(R.style.CustomShowcaseThemeCamera)
                    .setTarget(new ViewTarget(targetID, activity))
                    .setShowcaseDrawer(new GraavaAdjustableShowCase(activity.getResources(), videoPreviewHolder, circleRadius, null, false))
                    .build();

            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lps.gravity = Gravity.CENTER_VERTICAL;

            View viewToAdd = LayoutInflater.from(activity).inflate(R.layout.tutorial_edit_review, null, false);
            showcaseView.addView(viewToAdd, lps);

            showcaseView.hideButton();

            View v = showcaseView.findViewById(R.id.tutorial_review_next);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tutorialExecuting = false;
                    showcaseView.hide();
                    // Next leads to the video highlight, which shows again only for ADJUST or
                    // EXTRA_ADJUST_VIDEO.
                    setupTutorialVideoHighlight(activity);
                }
            });

            HashMap<String, String> flurryParams = new HashMap<>();
            flurryParams.put("Page", "AdjustVideoPreview");
            FlurryAgent.logEvent("Tutorial_ShowPage", flurryParams);
        } else if (Session.getCameraTutorialStage() == Session.TutorialStages.EXTRA_ADJUST_VIDEO) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupTutorialVideoHighlight(activity);
                }
            }, 1000);
        } else {
            // Let's go to the next tutorial screen.
            setupTutorialVideoHighlight(activity);
        }
    }

    /**
     * Accepts ADJUST or EXTRA_ADJUST_VIDEO, but shows only when a video_description view exists;
     * without it, control goes straight to the photo highlight. EXTRA_ADJUST_PHOTO instead defers
     * the photo highlight by one second.
     */
    public static void setupTutorialVideoHighlight(final EditResultActivity activity) {
        if (!Session.shouldSkipTutorial() &&
                (Session.getCameraTutorialStage() == Session.TutorialStages.ADJUST ||
                Session.getCameraTutorialStage() == Session.TutorialStages.EXTRA_ADJUST_VIDEO)) {
            tutorialExecuting = true;

            View v = activity.findViewById(R.id.video_description);
            if (v == null) {
                setupTutorialPhotoHighlight(activity);
            } else {
                // The extra video stage is marked complete as soon as this page is about to show,
                // before the user presses Next.
                Session.setTutorialExtraAdjustVideoCompleted(true);

                // v is reused: it now holds the video controller footer handed to the drawer, and
                // later the page's Next button.
                v = activity.findViewById(R.id.video_controller_footer);

                showcaseView = new ShowcaseView.Builder(activity)
                        .setStyle(R.style.CustomShowcaseThemeCamera)
                        .setTarget(new ViewTarget(R.id.flag_video, activity))
                        .setShowcaseDrawer(new GraavaAdjustableShowCase(activity.getResources(), v, -1, null, activity.tutorialIsSelectedVideoVertical()))
                        .build();

                FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                lps.gravity = Gravity.CENTER_VERTICAL;

                View viewToAdd = LayoutInflater.from(activity).inflate(R.layout.tutorial_edit_video_highlight, null, false);
                showcaseView.addView(viewToAdd, lps);

                showcaseView.hideButton();

                v = showcaseView.findViewById(R.id.tutorial_video_highlight_next);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tutorialExecuting = false;
                        showcaseView.hide();
                        setupTutorialPhotoHighlight(activity);
                    }
                });

                HashMap<String, String> flurryParams = new HashMap<>();
                flurryParams.put("Page", "AdjustHighlights");
                FlurryAgent.logEvent("Tutorial_ShowPage", flurryParams);
            }
        } else if (Session.getCameraTutorialStage() == Session.TutorialStages.EXTRA_ADJUST_PHOTO) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupTutorialPhotoHighlight(activity);
                }
            }, 1000);
        } else {
            // Let's go to the next tutorial screen.
            setupTutorialPhotoHighlight(activity);
        }
    }

    /**
     * Accepts ADJUST or EXTRA_ADJUST_PHOTO and shows only when a photo_description view exists.
     * Without that view, control skips the photo focus page and goes to music and time. In
     * EXTRA_ONE the photo focus step is posted for one second later.
     */
    public static void setupTutorialPhotoHighlight(final EditResultActivity activity) {
        if (!Session.shouldSkipTutorial() &&
                (Session.getCameraTutorialStage() == Session.TutorialStages.ADJUST ||
                Session.getCameraTutorialStage() == Session.TutorialStages.EXTRA_ADJUST_PHOTO)) {
            tutorialExecuting = true;

            View v = activity.findViewById(R.id.photo_description);
            if (v == null) {
                setupTutorialChangeMusicAndTime(activity);
            } else {
                // Marked complete before the page shows, in the same way as the extra video stage
                // above.
                Session.setTutorialExtraAdjustPhotoCompleted(true);

                // The first image item is selected before the picture thumbnail is looked up and
                // measured below.
                activity.tutorialSelectFirstImageItem();

                View videoPreviewHolder = activity.findViewById(R.id.preview_holder);

                v = activity.findViewById(R.id.picture_thumbnail);
                // The same 0.75 width rule as on the content review page.
                float circleRadius = v.getWidth() * 0.75f;

                showcaseView = new ShowcaseView.Builder(activity)
                        .setStyle(R.style.CustomShowcaseThemeCamera)
                        .setTarget(new ViewTarget(R.id.picture_thumbnail, activity))
                        .setShowcaseDrawer(new GraavaAdjustableShowCase(activity.getResources(), videoPreviewHolder, circleRadius, null, false))
                        .build();

                FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                lps.gravity = Gravity.CENTER_VERTICAL;

                View viewToAdd = LayoutInflater.from(activity).inflate(R.layout.tutorial_edit_photo_highlight, null, false);
                showcaseView.addView(viewToAdd, lps);

                showcaseView.hideButton();

                v = showcaseView.findViewById(R.id.tutorial_edit_highlight_next);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tutorialExecuting = false;
                        showcaseView.hide();
                        setupTutorialPhotoFocus(activity);
                    }
                });

                HashMap<String, String> flurryParams = new HashMap<>();
                flurryParams.put("Page", "AdjustPhotoPreview");
                FlurryAgent.logEvent("Tutorial_ShowPage", flurryParams);
            }
        } else if (Session.getCameraTutorialStage() == Session.TutorialStages.EXTRA_ONE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupTutorialPhotoFocus(activity);
                }
            }, 1000);
        } else {
            // Let's go to the next tutorial screen.
            setupTutorialPhotoFocus(activity);
        }
    }

    /**
     * Accepts a wider set than the photo highlight, so EXTRA_ONE reaches this page through the
     * delayed hop. A missing photo_description again sends control to music and time.
     */
    public static void setupTutorialPhotoFocus(final EditResultActivity activity) {
        if (!Session.shouldSkipTutorial() &&
                (Session.getCameraTutorialStage() == Session.TutorialStages.ADJUST ||
                Session.getCameraTutorialStage() == Session.TutorialStages.EXTRA_ONE ||
                Session.getCameraTutorialStage() == Session.TutorialStages.EXTRA_ADJUST_PHOTO)) {
            tutorialExecuting = true;

            View v = activity.findViewById(R.id.photo_description);
            if (v == null) {
                setupTutorialChangeMusicAndTime(activity);
            } else {
                // This page can also be reached through the delayed EXTRA_ONE path, where the
                // photo highlight never ran, so the first image is selected here as well.
                activity.tutorialSelectFirstImageItem();

                View videoPreviewHolder = activity.findViewById(R.id.preview_holder);

                v = activity.findViewById(R.id.picture_thumbnail);
                float circleRadius = v.getWidth() * 0.75f;

                showcaseView = new ShowcaseView.Builder(activity)
                        .setStyle(R.style.CustomShowcaseThemeCamera)
                        .setTarget(new ViewTarget(R.id.picture_thumbnail, activity))
                        .setShowcaseDrawer(new GraavaAdjustableShowCase(activity.getResources(), videoPreviewHolder, circleRadius, null, false))
                        .build();

                FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                lps.gravity = Gravity.CENTER_VERTICAL;

                View viewToAdd = LayoutInflater.from(activity).inflate(R.layout.tutorial_edit_photo_focus, null, false);
                showcaseView.addView(viewToAdd, lps);

                showcaseView.hideButton();

                v = showcaseView.findViewById(R.id.tutorial_edit_photo_focus_next);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tutorialExecuting = false;
                        showcaseView.hide();
                        setupTutorialChangeMusicAndTime(activity);
                    }
                });

                HashMap<String, String> flurryParams = new HashMap<>();
                flurryParams.put("Page", "AdjustPhotoFocus");
                FlurryAgent.logEvent("Tutorial_ShowPage", flurryParams);
            }
        } else {
            // Let's go to the next tutorial screen.
            setupTutorialChangeMusicAndTime(activity);
        }
    }

    /**
     * Only ADJUST shows this page; every other stage, including the EXTRA ones, passes straight on
     * to the add-or-remove step.
     */
    public static void setupTutorialChangeMusicAndTime(final EditResultActivity activity) {
        if (!Session.shouldSkipTutorial() && Session.getCameraTutorialStage() == Session.TutorialStages.ADJUST) {
            tutorialExecuting = true;

            showcaseView = new ShowcaseView.Builder(activity)
                    .setStyle(R.style.CustomShowcaseThemeCamera)
                    .setTarget(new ViewTarget(R.id.redo_it, activity))
                    .withMaterialShowcase()
                    .setShowcaseDrawer(new GraavaEditVideoChangeMusicShowCase(activity.getResources()))
                    .build();

            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lps.gravity = Gravity.CENTER_VERTICAL;

            View viewToAdd = LayoutInflater.from(activity).inflate(R.layout.tutorial_edit_time_music, null, false);
            showcaseView.addView(viewToAdd, lps);

            showcaseView.hideButton();

            View v = showcaseView.findViewById(R.id.tutorial_edit_time_next);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tutorialExecuting = false;
                    showcaseView.hide();
                    setupTutorialAndOrRemove(activity);
                }
            });

            HashMap<String, String> flurryParams = new HashMap<>();
            flurryParams.put("Page", "AdjustTimeAndMusic");
            FlurryAgent.logEvent("Tutorial_ShowPage", flurryParams);
        } else {
            // Let's go to the next tutorial screen.
            setupTutorialAndOrRemove(activity);
        }
    }

    public static void setupTutorialAndOrRemove(final EditResultActivity activity) {
        // Shown only in ADJUST; the overlay targets the trash bin while the add-new-media
        // thumbnail is handed to the drawer.
        if (!Session.shouldSkipTutorial() && Session.getCameraTutorialStage() == Session.TutorialStages.ADJUST) {
            tutorialExecuting = true;

            // The cast throws ClassCastException if that view is not a RelativeLayout.
            RelativeLayout media = (RelativeLayout) activity.findViewById(R.id.add_new_media_thumbnail);

            showcaseView = new ShowcaseView.Builder(activity)
                    .setStyle(R.style.CustomShowcaseThemeCamera)
                    .setTarget(new ViewTarget(R.id.trash_bin, activity))
                    .withMaterialShowcase()
                    .setShowcaseDrawer(new GraavaEditVideoAddOrRemoveShowCase(activity.getResources(), media))
                    .build();

            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lps.gravity = Gravity.CENTER_VERTICAL;

            View viewToAdd = LayoutInflater.from(activity).inflate(R.layout.tutorial_edit_add_remove, null, false);
            showcaseView.addView(viewToAdd, lps);

            showcaseView.hideButton();

            View v = showcaseView.findViewById(R.id.tutorial_edit_add_remove_next);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tutorialExecuting = false;
                    showcaseView.hide();
                    setupTutorialSort(activity);
                }
            });

            HashMap<String, String> flurryParams = new HashMap<>();
            flurryParams.put("Page", "AdjustAddDelete");
            FlurryAgent.logEvent("Tutorial_ShowPage", flurryParams);
        } else {
            // Let's go to the next tutorial screen.
            setupTutorialSort(activity);
        }
    }

    /**
     * Accepts ADJUST or EXTRA_ONE. The overlay is built before a thumbnail is found, so when the
     * screen has neither a picture nor a movie thumbnail it is hidden again and control moves to
     * the done step.
     */
    public static void setupTutorialSort(final EditResultActivity activity) {
        if (!Session.shouldSkipTutorial() &&
                (Session.getCameraTutorialStage() == Session.TutorialStages.ADJUST ||
                 Session.getCameraTutorialStage() == Session.TutorialStages.EXTRA_ONE)) {
            tutorialExecuting = true;

            showcaseView = new ShowcaseView.Builder(activity)
                    .setStyle(R.style.CustomShowcaseThemeCamera)
                    .setTarget(new ViewTarget(R.id.chrono_icon, activity))
                    .withMaterialShowcase()
                    .build();

            // Here the picture thumbnail is preferred, the reverse of the order used on the
            // content review page.
            View thumbnailView = activity.findViewById(R.id.picture_thumbnail);
            if (thumbnailView == null) {
                thumbnailView = activity.findViewById(R.id.movie_thumbnail);
            }
            if (thumbnailView == null) {
                showcaseView.hide();
                setupTutorialDone(activity);
                return;
            }

            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lps.gravity = Gravity.CENTER_VERTICAL;

            View viewToAdd = LayoutInflater.from(activity).inflate(R.layout.tutorial_edit_sort, null, false);
            showcaseView.addView(viewToAdd, lps);

            showcaseView.hideButton();

            // Place the drag icon over the thumbnail, matching its size and screen position
            int[] location = new int[2];
            // The array receives the thumbnail's screen position in pixels, for example {40, 612},
            // and those values become the icon's X and Y inside the overlay.
            thumbnailView.getLocationOnScreen(location);
            View dragIconView = showcaseView.findViewById(R.id.drag_icon_holder);
            // This cast throws unless the holder's parent in the inflated layout is a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dragIconView.getLayoutParams();
            params.width = thumbnailView.getWidth();
            params.height = thumbnailView.getHeight();
            dragIconView.setLayoutParams(params);
            dragIconView.requestLayout();
            dragIconView.setX(location[0]);
            dragIconView.setY(location[1]);

            View v = showcaseView.findViewById(R.id.tutorial_sort_next);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tutorialExecuting = false;
                    showcaseView.hide();
                    setupTutorialDone(activity);
                }
            });

            HashMap<String, String> flurryParams = new HashMap<>();
            flurryParams.put("Page", "AdjustSort");
            FlurryAgent.logEvent("Tutorial_ShowPage", flurryParams);
        } else {
            // Let's go to the next tutorial screen.
            setupTutorialDone(activity);
        }
    }

    /**
     * EXTRA_ONE is marked complete on every call, whether or not this page shows. In ADJUST the
     * final page targets edit_done; otherwise editDone runs at once.
     */
    public static void setupTutorialDone(final EditResultActivity activity) {
        Session.setTutorialExtraOneCompleted(true);

        if (!Session.shouldSkipTutorial() && Session.getCameraTutorialStage() == Session.TutorialStages.ADJUST) {
            tutorialExecuting = true;

            showcaseView = new ShowcaseView.Builder(activity)
                    .setStyle(R.style.CustomShowcaseThemeCamera)
                    .setTarget(new ViewTarget(R.id.edit_done, activity))
                    .withMaterialShowcase()
                    .build();

            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lps.gravity = Gravity.CENTER_VERTICAL;

            View viewToAdd = LayoutInflater.from(activity).inflate(R.layout.tutorial_edit_done, null, false);
            showcaseView.addView(viewToAdd, lps);

            showcaseView.hideButton();

            View v = showcaseView.findViewById(R.id.tutorial_done_next);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Next on the last page ends the tutorial directly, and editDone clears the
                    // flag.
                    editDone();
                }
            });

            HashMap<String, String> flurryParams = new HashMap<>();
            flurryParams.put("Page", "AdjustFinish");
            FlurryAgent.logEvent("Tutorial_ShowPage", flurryParams);
        } else {
            // Let's go to the next tutorial screen.
            editDone();
        }
    }

    /**
     * Ends the chain. The activity is restored at most once because mActivity is cleared
     * afterwards, but a repeated call still hides the stored overlay and logs the completion event
     * again.
     */
    public static void editDone() {
        if (showcaseView != null) {
            showcaseView.hide();
        }
        tutorialExecuting = false;
        FlurryAgent.logEvent("Tutorial_CompletedAdjust");
        // With the stage INACTIVE, none of the stage checks in this class match, so any later call
        // to a setup method falls through the whole chain to editDone.
        Session.setCameraTutorialStage(Session.TutorialStages.INACTIVE);

        if (mActivity != null) {
            mActivity.tutorialRestoreOriginalState();
            mActivity = null;
        }
    }

    public static boolean isTutorialExecuting() { return tutorialExecuting; }
}
