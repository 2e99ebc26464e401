/*
 * Checks startup as the launcher performs it. Each test waits for the application's
 * initialization, confirms that the launcher intent targets CameraActivity, and builds that
 * activity. With no stored state, the camera finishes and routes to the wall, which shows the join
 * button. With sign-in skipped and a camera present, the camera screen stays. Launching also
 * queues a schedule request to SuggestionService, and handling that request sets an alarm for nine
 * the next morning.
 */
package com.allevan.graava;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.allevan.graava.services.SuggestionService;
import com.allevan.graava.views.activities.CameraActivity;
import com.allevan.graava.views.activities.WallActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Robolectric's Application for the current test; each test gets a fresh one, so preferences
     * and started services do not carry over.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch() throws InterruptedException {
        // Waits at most 200 rounds of 20 ms, about 4 s, idling the main looper so initialization
        // posted there can finish, then fails if it still has not.
        for (int i = 0; i < 200 && !Graava.isInitialized(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(Graava.isInitialized());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(CameraActivity.class.getName(), launcher.getComponent().getClassName());
        // Builds CameraActivity directly; the assertion above guarantees that it is the class the
        // launcher intent names.
        return Robolectric.buildActivity(CameraActivity.class, launcher).setup().get();
    }

    @Test
    public void freshInstallLandsOnTheWallWithJoinUs() throws Exception {
        Activity camera = launch();
        // With neither the skip flag nor other stored state, the camera screen finishes during
        // setup and leaves the wall as its next started activity.
        assertTrue(camera.isFinishing());
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(WallActivity.class.getName(), next.getComponent().getClassName());

        Activity wall = Robolectric.buildActivity(WallActivity.class, next).setup().get();
        Button join = (Button) wall.findViewById(R.id.wall_login);
        assertEquals(View.VISIBLE, join.getVisibility());
        assertEquals(app.getString(R.string.wall_join_us), join.getText().toString());
    }

    @Test
    public void afterSkippingSignInLandsOnTheCamera() throws Exception {
        // Written before launch() so the preference is in place when the camera screen is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IS_LOGIN_SKIPPED", true).apply();
        // The camera feature is declared present as well; both settings precede launch() and lead
        // to a camera screen that stays open.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Activity camera = launch();
        assertFalse(camera.isFinishing());
        assertNotNull(camera.findViewById(R.id.bt_record));
    }

    @Test
    public void theDailySuggestionIsScheduledAtStartForNineTomorrow() throws Exception {
        launch();
        // Startup is expected to have started this service first; a different first service fails
        // on the action check.
        Intent schedule = shadowOf(app).getNextStartedService();
        assertEquals(SuggestionService.ACTION_SCHEDULE, schedule.getAction());

        // An IntentService hands each start command to its own worker looper, so startCommand only
        // queues the intent there.
        IntentService service = Robolectric.buildService(SuggestionService.class, schedule).create().startCommand(0, 1).get();
        // Idling the service's private worker looper, reached by reflection through
        // mServiceLooper, runs the queued intent on the test thread before the alarm is read.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        // Local midnight of tomorrow plus nine hours: a run at 23:30 on a Monday expects Tuesday
        // 09:00:00.000 in the default time zone.
        long nineTomorrow = new DateTime().plusDays(1).withTimeAtStartOfDay().plusHours(9).getMillis();
        assertEquals(nineTomorrow, shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime);
    }
}
