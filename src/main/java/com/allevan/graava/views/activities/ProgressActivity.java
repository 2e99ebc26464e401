/*
 * Shows a full-screen progress wheel with a percentage and an info line over a blurred background.
 * The launching intent sets the first state, and later broadcasts on this class's action carry the
 * same extras. Both go through applyIntent, which updates the text and percentage and, on the
 * completed state, returns that intent as the result and closes the activity. A static flag tells
 * other code whether the screen is open, and a handler loops a dot animation every half second
 * until onDestroy removes it.
 */
package com.allevan.graava.views.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.allevan.graava.R;
import com.allevan.graava.views.blur.BlurBehind;
import com.pnikosis.materialishprogress.ProgressWheel;

public class ProgressActivity extends BaseGraavaActivity {
    private static final String NAME = ProgressActivity.class.getSimpleName();

    /**
     * The broadcast action is the class's simple name, so senders must use that exact string as
     * their action.
     */
    public static final String INTENT_FILTER = NAME;
    public static final String EXTRA_PROGRESS_STATE = "ProgressState";
    public static final String EXTRA_PROGRESS_COMPLETED_PAYLOAD = "ProgressCompletedPayload";
    public static final String EXTRA_PROGRESS_TEXT = "ProgressText";
    public static final String EXTRA_PROGRESS_CURRENT = "ProgressCurrent";
    public static final String EXTRA_PROGRESS_MAX = "ProgressMax";
    public static final String EXTRA_SILENT = "ExtraSilentComplete";
    /** Held only by this app (signature level), so other apps can't send the progress broadcasts */
    private static final String BROADCAST_PERMISSION = "com.allevan.graava.permission.PROGRESS";

    /** Request code for the progress activity */
    public static final int PROGRESS_REQUEST_ID = 2000;
    /** Result code for completion */
    public static final int PROGRESS_RESULT_COMPLETED = 100;
    /** The work is in progress and a progress is to be drawn */
    public static final int PROGRESS_STATE_IN_PROGRESS = 1;
    /** The work has completed, progress will be dismissed */
    public static final int PROGRESS_STATE_COMPLETED = 2;
    /** The work has been cancelled */
    public static final int PROGRESS_STATE_CANCELLED = 3;

    /**
     * Static, so it is visible without an instance. It is set in onCreate and cleared when a
     * completed state is applied or the activity is destroyed.
     */
    private static boolean sProgressVisible = false;

    private ProgressWheel progressWheel;
    private TextView progressInfo;
    private TextView progressValue;
    private TextView progressInfoTextAnimation;
    /**
     * Created while the activity is constructed on the main thread, so its callbacks run there and
     * may touch views.
     */
    private Handler textAnimationHandler = new Handler();
    /**
     * Shown text cycles through "", ".", "..", "..." and starts over: after "..." the string grows
     * to four characters and is reset.
     */
    private String textAnimationString = "";

    /**
     * Overwritten by every intent applyIntent handles, so a broadcast without EXTRA_SILENT turns
     * silent mode off again.
     */
    private boolean silent = false;

    public static boolean isProgressVisible() {
        return ProgressActivity.sProgressVisible;
    }

    /**
     * A missing max or current defaults to -1, which skips the percentage update.
     */
    private void applyIntent(Intent intent) {
        String info = intent.getStringExtra(EXTRA_PROGRESS_TEXT);
        float max = intent.getFloatExtra(EXTRA_PROGRESS_MAX, -1);
        float current = intent.getFloatExtra(EXTRA_PROGRESS_CURRENT, -1);
        silent = intent.getBooleanExtra(EXTRA_SILENT, false);

        updateProgress(info, max, current);

        // A missing state reads as 0, which matches no state constant, so the screen stays open;
        // only PROGRESS_STATE_COMPLETED closes it.
        int state = intent.getIntExtra(EXTRA_PROGRESS_STATE, 0);
        if ( state == PROGRESS_STATE_COMPLETED ) {
            // The completing intent itself becomes the result data, so the caller's
            // onActivityResult gets its extras, such as a completed payload, along with
            // PROGRESS_RESULT_COMPLETED.
            setResult(PROGRESS_RESULT_COMPLETED, intent);
            finish();
            sProgressVisible = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);

        progressInfo = (TextView) findViewById(R.id.progress_info);
        progressValue = (TextView) findViewById(R.id.progress_value);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        progressInfoTextAnimation = (TextView) findViewById(R.id.progress_info_animation);

        // Registered before the launching intent is applied; senders must hold
        // BROADCAST_PERMISSION, and onDestroy unregisters the receiver.
        registerBroadcastReceivers();

        /* Background blur processing */
        BlurBehind.getInstance()
                .withAlpha(100)
                .setBackground(this);

        applyIntent(getIntent());
        starTextAnimation();

        sProgressVisible = true;
    }

    private void starTextAnimation() {
        textAnimationHandler.postDelayed(textAnimationRun, 500);
    }

    /**
     * A null info keeps the previous text. Both values must be above -1, so 0 is accepted. The
     * text is rounded up, e.g. current 1 of max 3 sets the wheel to 0.333 and the text to "34%".
     */
    private void updateProgress(String info, float max, float current) {
        if ( info != null ) {
            progressInfo.setText(info);
        }

        if ( max > -1 && current > -1 ) {
            float percent = current / max;
            progressWheel.setProgress(percent);

            String progressString = String.format("%d%%",
                    (int) Math.ceil(percent * 100));

            progressValue.setText(progressString);
        }
    }

    @Override
    public void onBackPressed() {
        /* Ignore back button when in silent mode */
        if ( !silent ) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterBroadcastReceivers();
        // Stops the self-rescheduling animation loop; otherwise the runnable would keep posting
        // itself and update views of the destroyed activity.
        textAnimationHandler.removeCallbacks(textAnimationRun);
        sProgressVisible = false;
    }

    private void unregisterBroadcastReceivers() {
        unregisterReceiver(progressReceiver);
    }

    private void registerBroadcastReceivers() {
        registerReceiver(progressReceiver, new IntentFilter(INTENT_FILTER), BROADCAST_PERMISSION, null);
    }

    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applyIntent(intent);
        }
    };

    private Runnable textAnimationRun = new Runnable() {
        @Override
        public void run() {
            progressInfoTextAnimation.setText(textAnimationString);
            textAnimationString += ".";
            if ( textAnimationString.length() > 3 ) {
                textAnimationString = "";
            }

            // Each run schedules the next one 500 ms later, so only removeCallbacks in onDestroy
            // ends the loop.
            starTextAnimation();
        }
    };
}
