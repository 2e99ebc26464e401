package com.allevan.graava.sync;

import static com.allevan.graava.login.LoginTestSupport.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.allevan.graava.database.MediaReaderHelper;
import com.allevan.graava.login.LoginTestSupport;
import com.allevan.graava.services.SyncMediaService;
import com.allevan.graava.stubserver.StandInServer;
import com.allevan.graava.utils.login.CognitoSyncClientManager;
import com.allevan.graava.utils.login.DeveloperAuthenticationProvider;
import com.allevan.graava.utils.login.LoginListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/** What the sync tests share: a fresh start for the app's static helpers, the device's MediaStore, running services. */
final class SyncTestSupport {
    private SyncTestSupport() {
    }

    private static TransferService transfers;

    /**
     * The database helpers and the Cognito client live in statics, which would outlive the test's application: they
     * are made afresh for it, as a new process makes them.
     */
    static void freshStart() {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(MediaReaderHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(SyncMediaService.class, "mDbHelper", null);
        ReflectionHelpers.setStaticField(SyncMediaService.class, "mFileTransferAsyncSupport", null);
        Semaphore available = ReflectionHelpers.getStaticField(SyncMediaService.class, "available");
        available.drainPermits();
        available.release(3);
        ReflectionHelpers.<Set<?>>getStaticField(SyncMediaService.class, "mListenedTransfers").clear();
        transfers = null;
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(SyncTestSupport.class.getClassLoader(),
                "com.amazonaws.mobileconnectors.s3.transferutility.TransferDBUtil"), "transferDBBase", null);
        ReflectionHelpers.setStaticField(CognitoSyncClientManager.class, "syncClient", null);
        CognitoSyncClientManager.init(app);
        FakeMediaStore.ROWS.clear();
    }

    /** The user signs up on the stand-in and logs in through the app's login: returns the identity the backend gave. */
    static String signUp(StandInServer server, String email) throws Exception {
        LoginTestSupport.register(server.getBaseUrl(), email, "secret7");
        AtomicBoolean loggedIn = new AtomicBoolean();
        ((DeveloperAuthenticationProvider) CognitoSyncClientManager.getCredentialsProvider().getIdentityProvider())
                .login(email, "secret7", RuntimeEnvironment.getApplication(), new LoginListener() {
                    @Override public void onError(String errorMessage, int errorCode) { }
                    @Override public void onSuccess() { loggedIn.set(true); }
                });
        waitUntil(loggedIn::get);
        assertTrue("the login failed", loggedIn.get());
        return CognitoSyncClientManager.getIdentityId();
    }

    /** What the phone does with the transfer library's start requests: its TransferService takes each one. */
    static void runTransfers(Application app) {
        if (transfers == null) {
            transfers = Robolectric.buildService(TransferService.class).create().get();
        }
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (started.getComponent().getClassName().equals(TransferService.class.getName())) {
                transfers.onStartCommand(started, 0, 1);
            }
        }
    }

    /**
     * Runs an IntentService on the intent, on the service's own worker thread, until it stops itself; the main looper
     * runs meanwhile, as the work may wait for it.
     */
    static void runIntentService(Class<? extends IntentService> serviceClass, Intent intent) throws InterruptedException {
        runIntentService(serviceClass, intent, () -> { });
    }

    /** As above, doing meanwhile too while the service works. */
    static void runIntentService(Class<? extends IntentService> serviceClass, Intent intent, Runnable meanwhile) throws InterruptedException {
        IntentService service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        waitUntil(() -> {
            meanwhile.run();
            return shadowOf(service).isStoppedBySelf();
        });
        assertTrue(serviceClass.getSimpleName() + " did not finish", shadowOf(service).isStoppedBySelf());
    }

    /** MediaStore's files table: the rows a test puts in (path, media type, date added in seconds), newest first. */
    public static class FakeMediaStore extends ContentProvider {
        static final List<Object[]> ROWS = new ArrayList<>();

        static void add(String path, int mediaType, long dateAddedSeconds) {
            ROWS.add(0, new Object[]{String.valueOf(ROWS.size() + 1), mediaType, path, dateAddedSeconds});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                rows.newRow().add(MediaStore.Files.FileColumns._ID, row[0]).add(MediaStore.Files.FileColumns.MEDIA_TYPE, row[1])
                        .add(MediaStore.Files.FileColumns.DATA, row[2]).add(MediaStore.Files.FileColumns.DATE_ADDED, row[3]);
            }
            return rows;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
