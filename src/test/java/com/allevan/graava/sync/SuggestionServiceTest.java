package com.allevan.graava.sync;

import static com.allevan.graava.sync.SyncTestSupport.runIntentService;
import static com.allevan.graava.login.LoginTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import com.allevan.graava.services.SuggestionService;
import com.allevan.graava.stubserver.StandInServer;
import com.allevan.graava.views.activities.VideoResultActivity;
import com.allevan.graavaengine.services.GraavaEngineService;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The daily suggestion: 20 photos taken yesterday make a video in the background, and a notification offers it. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void twentyNewPhotosMakeAVideoWhoseNotificationOpensTheResult() throws Exception {
        SyncTestSupport.freshStart();
        // Static fields can outlive one test in the same JVM, so mScheduled is set back to false
        // before the schedule step is checked.
        ReflectionHelpers.setStaticField(SuggestionService.class, "mScheduled", false);
        Robolectric.setupContentProvider(SyncTestSupport.FakeMediaStore.class, MediaStore.AUTHORITY);
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        // Takes the start of yesterday plus twelve hours and divides the milliseconds by 1000 to
        // get seconds; adding i later keeps the photo times distinct, one second apart.
        long yesterdayNoon = new DateTime().minusDays(1).withTimeAtStartOfDay().plusHours(12).getMillis() / 1000;
        for (int i = 0; i < 20; i++) {
            ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", new File(camera, "IMG_" + i + ".jpg"));
        }
        // Only 19 of the 20 files are indexed, one short of the count that triggers a video.
        for (int i = 0; i < 19; i++) {
            SyncTestSupport.FakeMediaStore.add(new File(camera, "IMG_" + i + ".jpg").getPath(), 1, yesterdayNoon + i);
        }
        // the first suggested track, on the music catalogue
        File catalogue = folder.newFolder();
        // The track's content is 64 zero bytes; only its path in the catalogue is given here.
        FileUtils.writeByteArrayToFile(new File(catalogue, "Electronic/Little_Glass_Men_-_02_-_Kelp_Grooves.m4a"), new byte[64]);
        StandInServer server = new StandInServer(catalogue).start();
        try {
            // the app's start schedules the daily check
            Intent schedule = shadowOf(app).getNextStartedService();
            assertEquals(SuggestionService.ACTION_SCHEDULE, schedule.getAction());
            runIntentService(SuggestionService.class, schedule);
            // The scheduled alarm's operation is kept and fired by each check.
            PendingIntent dailyCheck = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
            check(dailyCheck); // the first check only notes its date
            check(dailyCheck);
            // A null means the check with 19 rows started no service.
            assertNull("19 photos are not enough", shadowOf(app).getNextStartedService());

            // Indexing the 20th photo, one second after the 19th, is what makes the next check
            // start the engine.
            SyncTestSupport.FakeMediaStore.add(new File(camera, "IMG_19.jpg").getPath(), 1, yesterdayNoon + 19);
            check(dailyCheck);
            Intent engine = shadowOf(app).getNextStartedService();
            assertEquals(GraavaEngineService.class.getName(), engine.getComponent().getClassName());
            assertTrue(engine.getBooleanExtra(GraavaEngineService.SILENT_EXTRA_KEY, false));

            // the engine's completion broadcast goes through the app's receiver back to the suggestions
            Robolectric.buildService(GraavaEngineService.class, engine).create().startCommand(0, 1);
            // peek leaves the intent in place, so the next line can still pop it.
            waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
            Intent complete = shadowOf(app).getNextStartedService();
            assertEquals(SuggestionService.ACTION_PROCESSING_COMPLETE, complete.getAction());
            runIntentService(SuggestionService.class, complete);
        } finally {
            server.stop();
        }

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The suggestion notification is looked up by id 30000.
        Notification suggestion = shadowOf(notifications).getNotification(30000);
        assertEquals("Hey, we made a video for you!", suggestion.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(suggestion.contentIntent).getSavedIntent();
        assertEquals(VideoResultActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("EXTRA_FROM_SUGGESTION", false));

        runIntentService(SuggestionService.class, SuggestionService.makeDismissIntent(app));
        // Running the dismiss intent must remove notification 30000.
        assertNull(shadowOf(notifications).getNotification(30000));
    }

    /** The alarm fires: the check runs on the service's worker thread. */
    private void check(PendingIntent dailyCheck) throws Exception {
        // Sending the alarm's PendingIntent records a service start in the shadow app, which is
        // then popped and run.
        dailyCheck.send();
        runIntentService(SuggestionService.class, shadowOf(app).getNextStartedService());
    }
}
