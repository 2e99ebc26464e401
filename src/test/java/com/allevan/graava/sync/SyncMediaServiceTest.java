package com.allevan.graava.sync;

import static android.os.Looper.getMainLooper;
import static com.allevan.graava.sync.SyncTestSupport.runIntentService;
import static com.allevan.graava.sync.SyncTestSupport.waitUntil;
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
import com.allevan.graavaengine.services.EngineHelper;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;

/** The background sync in mode ALL, started when the network comes up, on Wi-Fi with auto-upload on. */
@RunWith(RobolectricTestRunner.class)
public class SyncMediaServiceTest {
    private static final long MAY_10 = 1462874400L; // date_added, in seconds

    @Test
    public void syncAllCopiesDeviceMediaAndSensorLogsAndDropsRowsInError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SyncTestSupport.freshStart("us-east-1:0000-syncer");
        shadowOf(app).clearStartedServices(); // the app's start schedules the suggestions, which are not watched here
        Robolectric.setupContentProvider(SyncTestSupport.FakeMediaStore.class, MediaStore.AUTHORITY);
        SyncTestSupport.FakeMediaStore.add("/sdcard/DCIM/Camera/beach.jpg", 1, MAY_10);
        SyncTestSupport.FakeMediaStore.add("/sdcard/DCIM/Camera/harbour.mp4", 3, MAY_10 + 60);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SHARED_PREFERENCE_AUTO_UPLOAD", true).commit();
        File gpsLog = new File(app.getFilesDir(), "VID_20170127_050437.nmea");
        FileUtils.writeStringToFile(gpsLog, "$GPGGA,050437.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,,,,*47\n", "UTF-8");
        // a photo the app took, in the table as the camera leaves it
        File taken = new File(EngineHelper.getAlbumStorageDir(), "IMG_20170127_050437.jpg");
        FileUtils.writeByteArrayToFile(taken, new byte[512]);
        MediaReaderHelper db = MediaReaderHelper.getInstance(app);
        MediaEntry takenRow = new MediaEntry();
        takenRow.setFilePath(taken.getPath());
        takenRow.setSyncronizationState(SyncState.LOCAL);
        takenRow.setEntryRecorderByGraava(true);
        db.insertEntry(takenRow);

        networkComesUp(app);
        assertEquals(SyncState.LOCAL, db.getMediaByFilePath("/sdcard/DCIM/Camera/beach.jpg").getSyncronizationState());
        assertEquals(SyncState.LOCAL, db.getMediaByFilePath("/sdcard/DCIM/Camera/harbour.mp4").getSyncronizationState());
        assertEquals(SyncState.LOCAL, db.getMediaByFilePath(gpsLog.getPath()).getSyncronizationState());
        assertEquals(SyncState.SYNCING, db.getMediaByFilePath(taken.getPath()).getSyncronizationState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // S3 can't be reached from here: the transfer library's service fails the upload and the row is in ERROR
        TransferService transfers = Robolectric.buildService(TransferService.class).create().get();
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            assertEquals(TransferService.class.getName(), started.getComponent().getClassName());
            transfers.onStartCommand(started, 0, 1);
        }
        waitUntil(() -> db.getMediaByFilePath(taken.getPath()).getSyncronizationState() == SyncState.ERROR);

        // the next run drops the row in error and keeps the others
        networkComesUp(app);
        assertTrue(db.getAllMediaOnStatus(SyncState.ERROR).isEmpty());
        assertEquals(3, db.getAllMediaOnStatus(SyncState.LOCAL).size());
        try {
            db.getMediaByFilePath(taken.getPath());
            throw new AssertionError("the row in error is still there");
        } catch (Resources.NotFoundException expected) {
        }
    }

    /** The connectivity broadcast reaches the app's wakeful receiver, which starts the sync; it runs to its end. */
    private static void networkComesUp(Application app) throws InterruptedException {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncMediaService.class.getName(), sync.getComponent().getClassName());
        runIntentService(SyncMediaService.class, sync);
    }
}
