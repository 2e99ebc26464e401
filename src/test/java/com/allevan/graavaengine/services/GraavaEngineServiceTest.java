/*
 * Runs GraavaEngineService on Sessions built from small JPEGs that ImageIO writes into the cache
 * dir. A receiver registered in setUp collects every "GraavaEngineService" broadcast. awaitStatus
 * idles the main looper and scans the collected broadcasts by their STATUS extra for up to 20 s.
 * The tests cover a finished edit whose intervals follow the photos' timestamps and raise a
 * notification, and a silent run that starts SuggestionService without notifying. They also cover
 * a cancel sent while a FIFO holds the engine on its first input, and a non-image input reported
 * as STATUS_ERROR.
 */
package com.allevan.graavaengine.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.allevan.graava.broadcastReceivers.GraavaEngineServiceBroadcastReceiver;
import com.allevan.graava.model.media.LibraryMediaItem;
import com.allevan.graava.model.media.MediaItem;
import com.allevan.graava.services.SuggestionService;
import com.allevan.graava.session.Session;
import com.allevan.graava.session.SessionHelper;
import com.allevan.graavaengine.model.EngineMedia;
import com.allevan.graavaengine.model.FinalCut;
import com.allevan.graavaengine.model.Interval;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GraavaEngineServiceTest {

    /**
     * Broadcasts in arrival order; statuses() keeps the same indices.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from inside the app.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("GraavaEngineService"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void autoEditOfThreePhotosNamesThemInTimeOrder() throws Exception {
        // picked out of time order; the fourth the user unflagged
        Session session = session(photo("c", 3000), photo("a", 1000), photo("b", 2000), photo("d", 4000));
        // The path matches the one photo() gives "d", so that item is left out.
        session.setPhotoUnflagged(new File(app.getCacheDir(), "d.jpg").getPath());
        start(session, false);

        Intent completed = awaitStatus(GraavaEngineService.STATUS_COMPLETED, 1);
        assertTrue(completed.getBooleanExtra(GraavaEngineService.COMPLETED_EXTRA_KEY, false));
        assertTrue(completed.getStringExtra(GraavaEngineService.OUTPUT_FILE_NAME_EXTRA_KEY).endsWith(".mp4"));
        assertTrue(completed.getStringArrayListExtra(GraavaEngineService.DISCARDED_VIDEOS_EXTRA_KEY).isEmpty());
        List<String> names = new ArrayList<>();
        for (Interval interval : new FinalCut(completed.getStringExtra(GraavaEngineService.OUTPUT_ANALYSIS_RESULT)).getIntervals()) {
            assertEquals(FinalCut.IntervalType.Image, interval.getType());
            names.add(new File(interval.getPath()).getName());
        }
        // Sorted by timestamps 1000, 2000 and 3000, although the photos were picked as c, a, b; d
        // is missing because it was unflagged.
        assertEquals(List.of("a.jpg", "b.jpg", "c.jpg"), names);
        // the manifest's receiver told the user
        Notification notification = shadowOf(notificationManager()).getNotification(GraavaEngineServiceBroadcastReceiver.VideoProcessingNotificationId);
        assertEquals("Your video is ready", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void silentRunHandsItsSessionToTheSuggestions() throws Exception {
        shadowOf(app).clearStartedServices(); // the app's own start-up schedules the suggestions
        start(session(photo("a", 1000), photo("b", 2000), photo("c", 3000)), true);

        awaitStatus(GraavaEngineService.STATUS_COMPLETED, 1);
        // The next started service is the suggestion request, because the earlier starts were
        // cleared.
        Intent suggestion = shadowOf(app).getNextStartedService();
        assertEquals(SuggestionService.ACTION_PROCESSING_COMPLETE, suggestion.getAction());
        Session session = suggestion.getParcelableExtra(SuggestionService.EXTRA_SESSION);
        assertEquals(3, session.getFinalCut().getIntervals().size());
        assertTrue(session.isPhotoFlagged(new File(app.getCacheDir(), "b.jpg").getPath()));
        // A silent run gives no notification.
        assertNull(shadowOf(notificationManager()).getNotification(GraavaEngineServiceBroadcastReceiver.VideoProcessingNotificationId));
    }

    @Test
    public void cancelStopsTheRunningEngine() throws Exception {
        // The engine reads each input; a FIFO holds it on the first until the cancel has been sent.
        File gate = new File(app.getCacheDir(), "gate.jpg");
        // This needs the mkfifo command on the host; exit code 0 means the FIFO was made.
        assertEquals(0, new ProcessBuilder("mkfifo", gate.getPath()).start().waitFor());
        ExecutorService writer = Executors.newSingleThreadExecutor();
        // Opening a FIFO for writing blocks until a reader opens it, so this future completes only
        // once the engine starts reading the gate.
        Future<OutputStream> engineReading = writer.submit(() -> new FileOutputStream(gate));
        ServiceController<GraavaEngineService> service = start(session(new LibraryMediaItem("gate", gate.getPath(), EngineMedia.MediaType.Image, 1000L)), false);
        OutputStream photo = engineReading.get(20, TimeUnit.SECONDS);

        // The cancel goes to the same service instance with start id 2 while the engine is still
        // blocked on its read.
        service.get().onStartCommand(new Intent(app, GraavaEngineService.class).putExtra(GraavaEngineService.NEED_CANCEL_EXTRA_KEY, true), 0, 2);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A valid 4x4 JPEG lets the read finish, so the stopped engine can report.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        photo.write(jpeg.toByteArray());
        photo.close();
        writer.shutdown();

        // one from the request, one from the engine that stopped
        awaitStatus(GraavaEngineService.STATUS_CANCELLED, 2);
        // Only in-progress and cancelled appear; neither completed nor error was sent.
        assertEquals(Set.of(GraavaEngineService.STATUS_IN_PROGRESS, GraavaEngineService.STATUS_CANCELLED), new HashSet<>(statuses()));
        assertNull(shadowOf(notificationManager()).getNotification(GraavaEngineServiceBroadcastReceiver.VideoProcessingNotificationId));
    }

    @Test
    public void inputTheEngineCannotUseIsReportedAsAnError() throws Exception {
        File notAPhoto = new File(app.getCacheDir(), "notes.jpg");
        // Text under a .jpg name, which the engine cannot decode.
        FileUtils.writeStringToFile(notAPhoto, "not a picture", "UTF-8");
        start(session(new LibraryMediaItem("notes", notAPhoto.getPath(), EngineMedia.MediaType.Image, 1000L)), false);

        awaitStatus(GraavaEngineService.STATUS_ERROR, 1);
        assertFalse(statuses().contains(GraavaEngineService.STATUS_COMPLETED));
    }

    private MediaItem photo(String name, long timestampMillis) throws Exception {
        File file = new File(app.getCacheDir(), name + ".jpg");
        // An 8x6 all-black JPEG; the timestamp given is the one the edit orders by.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return new LibraryMediaItem(name, file.getPath(), EngineMedia.MediaType.Image, timestampMillis);
    }

    private Session session(MediaItem... items) {
        Session session = new Session();
        // A mutable copy, because List.of cannot be changed.
        session.setSelectedMediaItems(new ArrayList<>(List.of(items)));
        session.setVideoDuration(15);
        return session;
    }

    private ServiceController<GraavaEngineService> start(Session session, boolean silent) {
        Intent intent = new Intent(app, GraavaEngineService.class);
        if (silent) {
            // The extra is added only for silent runs.
            intent.putExtra("silent", true);
        }
        SessionHelper.bundleSessionToEngine(intent, session, null);
        // Flags 0 and start id 1; the controller is returned so a test can send further commands.
        return Robolectric.buildService(GraavaEngineService.class, intent).create().startCommand(0, 1);
    }

    /** The last broadcast of that status, once the service has sent `count` of them. */
    private Intent awaitStatus(int status, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            List<Integer> statuses = statuses();
            if (Collections.frequency(statuses, status) >= count) {
                // The last index in statuses is the same index in broadcasts, so this is the
                // latest matching intent.
                return broadcasts.get(statuses.lastIndexOf(status));
            }
            Thread.sleep(20);
        }
        // fail() throws, so the return after it is never reached.
        fail("no broadcast with status " + status);
        return null;
    }

    private List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // A broadcast without a STATUS extra counts as -1.
            statuses.add(broadcast.getIntExtra(GraavaEngineService.STATUS, -1));
        }
        return statuses;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
