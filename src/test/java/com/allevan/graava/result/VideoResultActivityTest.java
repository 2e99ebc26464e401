package com.allevan.graava.result;

import static com.allevan.graava.result.ResultTestSupport.awaitSerialTasks;
import static com.allevan.graava.result.ResultTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.allevan.graava.R;
import com.allevan.graava.session.Session;
import com.allevan.graava.views.activities.ProgressActivity;
import com.allevan.graava.views.activities.VideoResultActivity;
import com.allevan.graava.views.fragments.VideoResultFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The result screen on a finished session of two photos: it opens from the saved session, saving exports the video
 * behind ProgressActivity, and five-star ratings lead to the store.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoResultActivityTest {

    @Test
    public void resultScreenOpensFromTheSavedSession() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VideoResultActivity activity = openSavedResult(context);

        // Photos only: the live preview plays the screenplay; unpaid, it carries the watermark.
        VideoResultFragment fragment = (VideoResultFragment) activity.getSupportFragmentManager().findFragmentByTag(VideoResultFragment.NAME);
        assertNotNull(fragment.getPreviewController());
        // The cut of the saved session: two photos of 2 s each.
        assertEquals(4_000_000_000L, fragment.getPreviewController().getSceneRenderer().getDurationNanos());
        assertTrue(new File(context.getCacheDir(), "watermark.png").exists());
    }

    @Test
    public void saveExportsTheVideoWhileProgressActivityShowsTheProgress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VideoResultActivity activity = openSavedResult(context);
        // The phone's encoders (Robolectric's pass the input through).
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));

        activity.findViewById(R.id.camera_button).performClick();
        // Once the screen is blurred, the progress screen is asked for.
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 500 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(ProgressActivity.PROGRESS_REQUEST_ID, started.requestCode);
        ActivityController<ProgressActivity> progress = Robolectric.buildActivity(ProgressActivity.class, started.intent).setup();
        // Over a blurred copy of the result screen.
        assertTrue(progress.get().getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
        TextView percent = progress.get().findViewById(R.id.progress_value);
        assertEquals("0%", percent.getText().toString());
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < 3000 && !progress.get().isFinishing(); i++) {
            idleFor(10);
            shown.add(percent.getText().toString());
        }

        // Progress came as it went, and the finished video comes back to the result screen.
        assertTrue(shown.toString(), shown.size() > 1 && shown.contains("100%"));
        assertEquals(ProgressActivity.PROGRESS_RESULT_COMPLETED, shadowOf(progress.get()).getResultCode());
        Intent done = shadowOf(progress.get()).getResultIntent();
        File video = new File(((Intent) done.getParcelableExtra("ProgressCompletedPayload")).getData().getPath());
        assertTrue(video.length() > 0);
        assertEquals("video/mp4", ((Intent) done.getParcelableExtra("ProgressCompletedPayload")).getType());
        // The saved session goes once the video is out.
        awaitSerialTasks();
        assertFalse(new File(context.getFilesDir(), "session.parcel").exists());
    }

    // left with back, the progress screen no longer counts as shown, so a running export shows it again
    @Test
    public void progressScreenLeftWithBackNoLongerCountsAsShown() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgressActivity.class)
                .putExtra(ProgressActivity.EXTRA_PROGRESS_TEXT, "Creating preview")
                .putExtra(ProgressActivity.EXTRA_PROGRESS_MAX, 1.0f)
                .putExtra(ProgressActivity.EXTRA_PROGRESS_CURRENT, 0.0f);
        ActivityController<ProgressActivity> progress = Robolectric.buildActivity(ProgressActivity.class, intent).setup();
        assertTrue(ProgressActivity.isProgressVisible());

        progress.get().onBackPressed();
        assertTrue(progress.get().isFinishing());
        progress.pause().stop().destroy();
        assertFalse(ProgressActivity.isProgressVisible());
    }

    @Test
    public void fiveStarsThreeTimesOverThreeDaysOfferTheStoreRating() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (int time = 1; time <= 3; time++) {
            VideoResultActivity activity = openSavedResult(context);
            // Discard the video; the rating dialog follows the confirmation.
            activity.findViewById(R.id.close_video).performClick();
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.rating_container).findViewWithTag("5").performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            AlertDialog storeOffer = ShadowAlertDialog.getLatestAlertDialog();
            if (time < 3) {
                assertNull(storeOffer);
                if (time == 1) {
                    // The first five stars were given three days ago.
                    SharedPreferences rater = context.getSharedPreferences("apprater", 0);
                    rater.edit().putLong("FIRST_MAX_RATING_DATE", rater.getLong("FIRST_MAX_RATING_DATE", 0) - Duration.ofDays(3).toMillis()).apply();
                }
                continue;
            }
            storeOffer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Uri.parse("market://details?id=com.allevan.graava"), store.getData());
        }
    }

    /** The result screen opened, as the restore does, on the session saved in filesDir/session.parcel. */
    private static VideoResultActivity openSavedResult(Context context) throws Exception {
        Session session = ResultTestSupport.finishedSession(context);
        session.getTitles().put(session.getSelectedMediaItems().get(0).getFilePath(), "Holidays");
        session.saveToFile(context, true);
        awaitSerialTasks();

        Session restored = Session.loadFromFile(context, true);
        Intent intent = new Intent(context, VideoResultActivity.class).putExtra("VIDEO_PROCESSING_SESSION", restored);
        VideoResultActivity activity = Robolectric.buildActivity(VideoResultActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
