/*
 * Drives SyncMediaService the way the phone does, through the app's connectivity broadcast under
 * Robolectric. The app's MediaReaderHelper table holds the rows, SyncTestSupport.FakeMediaStore
 * lists camera files, and a StandInServer handles sign-up and takes the S3 objects. Each test
 * first resets the app's statics with freshStart and then starts a server. It signs up and puts
 * files and rows in place, then calls networkComesUp, which sends the broadcast, idles the main
 * looper, takes the service intent that was started and runs it to its end. Uploads only move when
 * runTransfers hands the queued TransferService intents to the library's service. The tests then
 * check row states, the bytes stored on the server and the static semaphore "available", which
 * freshStart sets to three permits.
 */
package com.allevan.graava.sync;

import static android.os.Looper.getMainLooper;
import static com.allevan.graava.sync.SyncTestSupport.runIntentService;
import static com.allevan.graava.login.LoginTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.allevan.graava.database.MediaReaderHelper;
import com.allevan.graava.database.dbModel.MediaEntry;
import com.allevan.graava.database.dbModel.SyncState;
import com.allevan.graava.services.SyncMediaService;
import com.allevan.graava.stubserver.StandInServer;
import com.allevan.graavaengine.services.EngineHelper;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import static org.junit.Assert.assertArrayEquals;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/** The background sync in mode ALL, started when the network comes up, on Wi-Fi with auto-upload on. */
@RunWith(RobolectricTestRunner.class)
public class SyncMediaServiceTest {
    private static final long MAY_10 = 1462874400L; // date_added, in seconds

    /**
     * Each test gets a new directory to hand to its StandInServer, and the rule removes it after
     * the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void syncAllUploadsRecordedFilesAndDropsRowsInError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This must come before the server and the sign-up, because it clears the static helpers
        // and sets the permits back to three; otherwise one test's state would leak into the next.
        SyncTestSupport.freshStart();
        StandInServer server = new StandInServer(folder.newFolder()).start();
        try {
            syncAll(app, server);
        } finally {
            // The stop is in finally so that a failed assertion still shuts the server down.
            server.stop();
        }
    }

    // recorded files deleted before the run make each send fail: every one gives its upload permit back
    @Test
    public void syncAllGivesBackThePermitOfEachRecordedFileItCannotSend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SyncTestSupport.freshStart();
        StandInServer server = new StandInServer(folder.newFolder()).start();
        try {
            signedUpOnWifiWithAutoUpload(app, server);
            MediaReaderHelper db = MediaReaderHelper.getInstance(app);
            for (int i = 0; i < 3; i++) {
                // Deleting right after recorded() leaves a LOCAL row pointing at no file; the loop
                // gives three distinct names, ending 000000, 000001 and 000002.
                assertTrue(recorded(db, "VID_20170129_00000" + i + ".mp4", 512).delete());
            }

            networkComesUp(app);
            // There is no runTransfers here, so each failure happens inside the service run
            // itself; a permit kept by a failed send would leave fewer than 3.
            Semaphore available = ReflectionHelpers.getStaticField(SyncMediaService.class, "available");
            assertEquals("permits lost", 3, available.availablePermits());
        } finally {
            server.stop();
        }
    }

    /**
     * Body of the first test: one full sequence covering the first upload, a failed upload, the
     * clean-up of ERROR rows, rows left over in SYNCING, and several runs racing the transfers.
     */
    private void syncAll(Application app, StandInServer server) throws Exception {
        String identity = signedUpOnWifiWithAutoUpload(app, server);
        // In MediaStore.Files.FileColumns numbering, media type 1 is an image and 3 is a video;
        // the run is expected to add rows for both, left in LOCAL.
        SyncTestSupport.FakeMediaStore.add("/sdcard/DCIM/Camera/beach.jpg", 1, MAY_10);
        SyncTestSupport.FakeMediaStore.add("/sdcard/DCIM/Camera/harbour.mp4", 3, MAY_10 + 60);
        // A .nmea file in the app's files dir, named after the video; its row is expected in
        // LOCAL, so it is not sent.
        File gpsLog = new File(app.getFilesDir(), "VID_20170127_050437.nmea");
        FileUtils.writeStringToFile(gpsLog, "$GPGGA,050437.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,,,,*47\n", "UTF-8");
        // a video the app recorded, in the table as the camera leaves it, big enough to go up in parts
        MediaReaderHelper db = MediaReaderHelper.getInstance(app);
        File taken = recorded(db, "VID_20170127_050437.mp4", 6 * 1024 * 1024);

        networkComesUp(app);
        assertEquals(SyncState.LOCAL, db.getMediaByFilePath("/sdcard/DCIM/Camera/beach.jpg").getSyncronizationState());
        assertEquals(SyncState.LOCAL, db.getMediaByFilePath("/sdcard/DCIM/Camera/harbour.mp4").getSyncronizationState());
        assertEquals(SyncState.LOCAL, db.getMediaByFilePath(gpsLog.getPath()).getSyncronizationState());
        // Only the app's own recording is queued; it stays SYNCING until runTransfers lets
        // TransferService move it.
        assertEquals(SyncState.SYNCING, db.getMediaByFilePath(taken.getPath()).getSyncronizationState());
        // By the time the run ends, the wake lock taken for the broadcast must be released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // the transfer library's service uploads it to S3 under the user's identity
        SyncTestSupport.runTransfers(app);
        waitUntil(() -> db.getMediaByFilePath(taken.getPath()).getSyncronizationState() == SyncState.SYNCED);
        assertEquals(SyncState.SYNCED, db.getMediaByFilePath(taken.getPath()).getSyncronizationState());
        // The object key is "simplecamera/", then the signed-up identity, then the file name; the
        // whole file is compared byte for byte.
        assertArrayEquals(FileUtils.readFileToByteArray(taken), server.getS3Object("simplecamera/" + identity + "/VID_20170127_050437.mp4"));

        // the next photo is deleted before its upload runs: the row is in ERROR
        File lost = recorded(db, "IMG_20170127_050512.jpg", 512);
        networkComesUp(app);
        // The delete comes after the run has queued the upload but before the transfer runs; that
        // is what drives the row to ERROR instead of failing inside the service.
        lost.delete();
        SyncTestSupport.runTransfers(app);
        waitUntil(() -> db.getMediaByFilePath(lost.getPath()).getSyncronizationState() == SyncState.ERROR);
        assertEquals(SyncState.ERROR, db.getMediaByFilePath(lost.getPath()).getSyncronizationState());

        // the next run drops the row in error and keeps the others
        networkComesUp(app);
        assertTrue(db.getAllMediaOnStatus(SyncState.ERROR).isEmpty());
        // The three LOCAL rows are beach.jpg, harbour.mp4 and the .nmea log.
        assertEquals(3, db.getAllMediaOnStatus(SyncState.LOCAL).size());
        assertEquals(SyncState.SYNCED, db.getMediaByFilePath(taken.getPath()).getSyncronizationState());
        try {
            // For a path with no row, the helper is expected to throw Resources.NotFoundException;
            // returning normally fails the test.
            db.getMediaByFilePath(lost.getPath());
            throw new AssertionError("the row in error is still there");
        } catch (Resources.NotFoundException expected) {
        }

        // rows an earlier process left in SYNCING: one whose upload has finished since, one whose file is gone
        File finished = recorded(db, "VID_20170126_101010.mp4", 512);
        // After the runs below, this row must read SYNCED, and the final check expects no SYNCING
        // row left, which covers the deleted one too.
        db.updateEntry(db.getMediaByFilePath(finished.getPath()).getId(), null, SyncState.SYNCING, 900);
        File gone = recorded(db, "VID_20170126_111111.mp4", 512);
        db.updateEntry(db.getMediaByFilePath(gone.getPath()).getId(), null, SyncState.SYNCING, 901);
        gone.delete();
        // then three runs with 2, 4 and 2 new videos, while the transfer library uploads, as on the phone
        List<File> videos = new ArrayList<>();
        // The names use the running list size, so the eight videos become VID_20170128_000000 to
        // 000007; the second run brings 4 videos against 3 permits.
        for (int count : new int[]{2, 4, 2}) {
            for (int i = 0; i < count; i++) {
                videos.add(recorded(db, "VID_20170128_00000" + videos.size() + ".mp4", 2048));
            }
            // runIntentService calls the runnable on every poll, so TransferService handles start
            // requests while SyncMediaService is still running.
            networkComesUp(app, () -> SyncTestSupport.runTransfers(app));
        }
        assertEquals(SyncState.SYNCED, db.getMediaByFilePath(finished.getPath()).getSyncronizationState());
        Semaphore available = ReflectionHelpers.getStaticField(SyncMediaService.class, "available");
        // Keeps feeding queued transfer intents until every permit is back and no row is in
        // SYNCING.
        waitUntil(() -> {
            SyncTestSupport.runTransfers(app);
            return available.availablePermits() == 3 && db.getAllMediaOnStatus(SyncState.SYNCING).isEmpty();
        });
        assertEquals("permits lost", 3, available.availablePermits());
        assertTrue("rows left in SYNCING", db.getAllMediaOnStatus(SyncState.SYNCING).isEmpty());
        // Every one of the eight videos must be SYNCED and stored under its own name with
        // identical bytes.
        for (File video : videos) {
            assertEquals(SyncState.SYNCED, db.getMediaByFilePath(video.getPath()).getSyncronizationState());
            assertArrayEquals(FileUtils.readFileToByteArray(video), server.getS3Object("simplecamera/" + identity + "/" + video.getName()));
        }
    }

    /** The user signs up; the phone lets the app read its media, is on Wi-Fi and has auto-upload on. Returns the identity. */
    private static String signedUpOnWifiWithAutoUpload(Application app, StandInServer server) throws Exception {
        String identity = SyncTestSupport.signUp(server, "syncer@example.com");
        shadowOf(app).clearStartedServices(); // the app's start schedules the suggestions, which are not watched here
        // Registers FakeMediaStore under MediaStore.AUTHORITY, so the app's media queries read its
        // ROWS.
        Robolectric.setupContentProvider(SyncTestSupport.FakeMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The active network is a connected Wi-Fi network, so the sync may upload.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // commit() writes synchronously, so the setting is in place before the broadcast is sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SHARED_PREFERENCE_AUTO_UPLOAD", true).commit();
        return identity;
    }

    /**
     * Writes size bytes into the album storage dir, all zero except a final 7 (512 gives 511
     * zeros, then 7), and inserts a LOCAL row flagged as recorded by the app. size must be at
     * least 1, or bytes[size - 1] throws.
     */
    private static File recorded(MediaReaderHelper db, String name, int size) throws Exception {
        File file = new File(EngineHelper.getAlbumStorageDir(), name);
        byte[] bytes = new byte[size];
        bytes[size - 1] = 7;
        FileUtils.writeByteArrayToFile(file, bytes);
        MediaEntry row = new MediaEntry();
        row.setFilePath(file.getPath());
        row.setSyncronizationState(SyncState.LOCAL);
        row.setEntryRecorderByGraava(true);
        db.insertEntry(row);
        return file;
    }

    /** The connectivity broadcast reaches the app's wakeful receiver, which starts the sync; it runs to its end. */
    private static void networkComesUp(Application app) throws InterruptedException {
        // No work runs alongside the service.
        networkComesUp(app, () -> { });
    }

    private static void networkComesUp(Application app, Runnable meanwhile) throws InterruptedException {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to the receiver, which queues the service
        // start.
        shadowOf(getMainLooper()).idle();
        // Started services come out in order, which is why the app's own starts are cleared at
        // sign-up; if nothing was started, the next line fails.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncMediaService.class.getName(), sync.getComponent().getClassName());
        runIntentService(SyncMediaService.class, sync, meanwhile);
    }
}
