/*
 * Uploads local media and phone sensor entries to S3 while keeping each one's state in a local
 * database, and once both a video and its thumbnail flagged for the wall have finished, sends a
 * wall post. Each run of onHandleIntent picks a mode: ALL scans storage and sensor data into the
 * database as LOCAL, deletes ERROR rows, sends LOCAL rows and then resumes SYNCING rows, while the
 * two resume modes only resume. A send moves a row from LOCAL to SYNCING, and the one static
 * listener later marks it SYNCED or ERROR on a thread of its own. The static database helper,
 * transfer client, listener, semaphore, set of followed transfers and request queue are shared by
 * every service run and by uploadFile(), and the class lock orders database writes around sends
 * and completions.
 */
package com.allevan.graava.services;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.database.MediaReaderHelper;
import com.allevan.graava.database.dbModel.MediaEntry;
import com.allevan.graava.database.dbModel.SyncState;
import com.allevan.graava.mediaTasks.MediaLoaderHelper;
import com.allevan.graava.model.Post;
import com.allevan.graava.model.Video;
import com.allevan.graava.network.FileTransferAsyncSupport;
import com.allevan.graava.utils.NetworkUtils;
import com.allevan.graava.utils.PostVideoOnWall;
import com.allevan.graava.utils.login.CognitoSyncClientManager;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send media files to Amazon AWS. It can resume from previous uploads
 */
public class SyncMediaService extends IntentService {

    /**
     * Extras key whose value is a ServiceMode; when the key is absent or holds null,
     * onHandleIntent runs in ALL mode.
     */
    public static final String BUNDLE_SERVICE_MODE = "service_mode";

    private static final String TAG = SyncMediaService.class.getSimpleName();

    /**
     * Size of the permit pool in available, so it caps transfers in flight rather than the rows
     * handled per run: the send and resume loops block in acquire() until a listener callback
     * frees a permit, then carry on.
     */
    private static final int MAX_SEND_ITEMS_PER_ITERATION = 3;

    /**
     * Set again by every onHandleIntent run, or lazily by uploadFile(); the listener reads it, and
     * it is always set before the first send that could report back.
     */
    private static MediaReaderHelper mDbHelper;

    /**
     * Shared by every service instance and by uploadFile(): a permit is taken before each send or
     * resume and given back by the listener when that transfer completes or errors, or at once
     * when a send or resume starts nothing, so at most three transfers are in flight.
     */
    private static final Semaphore available = new Semaphore(MAX_SEND_ITEMS_PER_ITERATION, true);

    /**
     * Transfers that mListener follows in this process; a resume skips them, as they already run
     * and hold their permit.
     */
    private static final Set<Integer> mListenedTransfers = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * Rebuilt on each onHandleIntent run; uploadFile() builds it only while it is still null.
     */
    private static FileTransferAsyncSupport mFileTransferAsyncSupport;

    /**
     * One listener for every send and resume; it is built by the constructor or by uploadFile()
     * when still null.
     */
    private static TransferListener mListener;

    private static RequestQueue mRequestQueue;

    private static final String AMAZON_FILEPATH_METADATA = "filepath";

    private static final String AMAZON_RECORDER_BY_GRAAVA_METADATA = "recorderByGraava";

    private static final String AMAZON_APP_VERSION_METADATA = "appversion";

    private static final String AMAZON_USER_ID_METADATA = "userid";

    private static final String AMAZON_DEVICE_MODEL_METADATA = "deviceModel";

    /**
     * RESUME_POST_ONLY resumes SYNCING rows only while on WiFi and ignores the auto-upload
     * settings and the recorder flag; RESUME resumes under shouldProceed() and only for recorder
     * rows; ALL also scans, cleans and sends before resuming.
     */
    public enum ServiceMode {
        RESUME_POST_ONLY,
        RESUME,
        ALL
    }

    /**
     * Builds the listener only when no earlier instance or uploadFile() call has done so.
     */
    public SyncMediaService() {
        super(TAG);
        if (mListener == null) {
            initializeListener();
        }
    }

    /**
     * Each callback hands its work to a new thread, so database work and posting do not run on the
     * thread that calls the listener; state changes other than COMPLETED are ignored.
     */
    private static void initializeListener() {
        // Instantiate a TransferListener to get status updates for the transfers
        mListener = new TransferListener() {

            @Override
            public void onStateChanged(final int id, final TransferState state) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // One completion at a time, so that the video and its thumbnail can't both
                        // find the other SYNCED and post twice.
                        if (state == TransferState.COMPLETED) synchronized (SyncMediaService.class) {
                            // The row is found by transfer id. The sending paths write that id
                            // under this same lock right after sendFile returns, so an early
                            // completion waits on the lock until the row exists.
                            MediaEntry entry = mDbHelper.getMediaByTransferId(id);
                            mDbHelper.updateEntry(entry.getId(), null, SyncState.SYNCED, id);

                            Log.i(TAG, String.format("Transfer done Amazon Transfer ID %s ID %s", entry.getId(), id));
                            // The permit is released as soon as the row is SYNCED, before any
                            // posting work, so a blocked send or resume can start.
                            available.release();

                            // Only rows flagged for the wall take part, and uploadFile() always
                            // sets that flag. Whichever of the video and its thumbnail completes
                            // second finds the other SYNCED and calls createPost once.
                            if (entry.getExportedToWall()) {
                                if (MediaLoaderHelper.isVideoFile(entry.getFilePath())) {
                                    //If is video look for thumbnail
                                    try {
                                        // getMediaByFilePath reports a missing row by throwing
                                        // Resources.NotFoundException, caught below, so a video
                                        // with no thumbnail row posts nothing.
                                        MediaEntry thumbnailEntry = mDbHelper.getMediaByFilePath(Post.getThumbnailPathFromVideo(entry.getFilePath()));
                                        if (thumbnailEntry.getSyncronizationState() == SyncState.SYNCED) {
                                            createPost(entry, thumbnailEntry);
                                        }
                                    } catch (Resources.NotFoundException nfe) {
                                        Log.e(TAG, "The thumbnail for this video doesn't exist", nfe);
                                    }
                                } else if (MediaLoaderHelper.isImageFile(entry.getFilePath())) {
                                    //If is thumbnail look for a video
                                    try {
                                        MediaEntry videoEntry = mDbHelper.getMediaByFilePath(Post.getVideoPathFromThumbnail(entry.getFilePath()));
                                        if (videoEntry.getSyncronizationState() == SyncState.SYNCED) {
                                            createPost(videoEntry, entry);
                                        }
                                    } catch (Resources.NotFoundException nfe) {
                                        Log.e(TAG, "The video for this thumbnail doesn't exist", nfe);
                                    }
                                }
                            }
                        }
                    }
                }).start();
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(final int id, final Exception ex) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onError() called with: " + "id = [" + id + "], ex = [" + ex + "]");
                        // The row goes to ERROR and its permit is freed; the cleanup step of a
                        // later ALL run deletes such rows.
                        synchronized (SyncMediaService.class) {
                            MediaEntry entry = mDbHelper.getMediaByTransferId(id);
                            mDbHelper.updateEntry(entry.getId(), null, SyncState.ERROR, id);
                            available.release();
                        }
                    }
                }).start();
            }
        };
    }

    /**
     * Starts one upload outside a service run and tracks it as a wall entry. It blocks until a
     * permit is free, then returns true once the transfer has started and its row is SYNCING. It
     * returns false if the transfer client cannot be built or the wait is interrupted. A
     * RuntimeException from sendFile is rethrown after its permit is given back.
     */
    public static boolean uploadFile(Context context, String nameOnServer, String bucketName, String path, HashMap<String, String> metadatalist) {

        Log.d(TAG, "uploadFile() called with: " + "context = [" + context + "], filepath = [" + path + "], nameOnServer = [" + nameOnServer + "]");

        // Can run before any service run has set the helper, so it is built here when missing.
        if (mDbHelper == null) {
            mDbHelper = MediaReaderHelper.getInstance(context);
        }

        MediaEntry entry = new MediaEntry();
        entry.setAmazonTransferId(null);
        entry.setSyncronizationState(SyncState.LOCAL);
        entry.setFilePath(path);
        entry.setEntryRecorderByGraava(true);
        entry.setEntryExportedToWall(true);
        // Link is the s3_url string, then the bucket, then "/" and the last name segment of
        // nameOnServer; for example, bucket "b" and nameOnServer "abc/clip.mp4" give s3_url +
        // "b/clip.mp4".
        entry.setLinkOnServer(String.format("%s%s/%s", context.getString(R.string.s3_url), bucketName, FilenameUtils.getName(nameOnServer)));

        File f = new File(path);

        //Store file path on metadata, to checksync
        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.addUserMetadata(AMAZON_FILEPATH_METADATA, path);
        objectMetadata.addUserMetadata(AMAZON_RECORDER_BY_GRAAVA_METADATA, String.valueOf(entry.getEntryRecorderByGraava()));

        // Caller metadata is added after the two fixed keys.
        for (Map.Entry<String, String> metadata : metadatalist.entrySet()) {
            objectMetadata.addUserMetadata(metadata.getKey(), metadata.getValue());
        }

        if (mFileTransferAsyncSupport == null) {
            try {
                mFileTransferAsyncSupport = new FileTransferAsyncSupport(context, CognitoSyncClientManager.getCredentialsProvider());
            } catch (Exception e) {
                Log.e(TAG, "onHandleIntent: ", e);
                // false is returned when the transfer client cannot be built or the wait for a
                // permit is interrupted; nothing has been written to the database at that point.
                return false;
            }
        }

        if (mListener == null) {
            initializeListener();
        }
        try {
            // Blocks the calling thread while three transfers are in flight.
            available.acquire();
        } catch (InterruptedException e) {
            return false;
        }
        // Held across sendFile, the insert and the state update, so a completion thread, which
        // takes the same lock, sees the row only once it has its transfer id and SYNCING state.
        synchronized (SyncMediaService.class) {
            int id;
            try {
                id = mFileTransferAsyncSupport.sendFile(nameOnServer, bucketName, f, objectMetadata, mListener);
            } catch (RuntimeException e) {
                // Nothing was started, so no listener gives the permit back.
                available.release();
                throw e;
            }
            // Recorded before the row exists, so a resume pass in another run skips this transfer
            // instead of taking a second permit for it.
            mListenedTransfers.add(id);
            entry.setAmazonTransferId(id);
            mDbHelper.insertEntry(entry);

            // The row is inserted as LOCAL, then read back by transfer id to get its database id,
            // and only then set to SYNCING.
            entry = mDbHelper.getMediaByTransferId(id);
            mDbHelper.updateEntry(entry.getId(), null, SyncState.SYNCING, id);
        }
        return true;
    }

    /**
     * Builds a post from the server links of the two entries, with counter 0 and the video owned
     * by the current identity, and queues it on Volley. Success or failure is logged as a
     * VideoWallUpload event, and a failure also shows a toast.
     */
    private static void createPost(MediaEntry pathToFile, MediaEntry pathToThumbnail) {

        Log.d(TAG, "createPost() called with: " + "pathToFile = [" + pathToFile + "], pathToThumbnail = [" + pathToThumbnail + "]");

        try {

            String linkToVideo = pathToFile.getLinkOnServer();
            String linkToThumbnail = pathToThumbnail.getLinkOnServer();

            Video videoResource = new Video();
            videoResource.setUrl(linkToVideo);
            videoResource.setUserId(CognitoSyncClientManager.getIdentityId());

            Post postsResource = new Post();
            postsResource.setCounter(0L);
            postsResource.setVideo(videoResource);
            postsResource.setThumbnail(linkToThumbnail);

            Gson gson = new Gson();
            // Gson serialises the Post, and the result is parsed into the JSONObject that the
            // request needs; a parse failure lands in the catch below.
            String json = gson.toJson(postsResource);
            JSONObject jsonRequest = new JSONObject(json);

            PostVideoOnWall postVideoOnWall = new PostVideoOnWall(

                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            HashMap<String, String> articleParams = new HashMap<>();
                            articleParams.put("Result", "Success");
                            FlurryAgent.logEvent("VideoWallUpload", articleParams);
                            Log.d(TAG, "onResponse() called with: " + "response = [" + response + "]");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.d(TAG, "onErrorResponse() called with: " + "error = [" + error + "]");
                            HashMap<String, String> articleParams = new HashMap<>();
                            articleParams.put("Result", "Failed");
                            FlurryAgent.logEvent("VideoWallUpload", articleParams);

                            Fabric.getLogger().d(TAG, "VideoWallUpload", error.getCause());
                            Toast.makeText(Graava.getAppContext(), Graava.getAppContext().getString(R.string.error_publishing_on_wall), Toast.LENGTH_SHORT).show();
                        }
                    });

            // Built once per process from the application context, since createPost is static and
            // runs on listener threads.
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(Graava.getAppContext());
            }
            mRequestQueue.add(postVideoOnWall);

        } catch (JSONException e) {
            Log.e(TAG, "uploadFile: ", e);
            Fabric.getLogger().d(TAG, "VideoWallUpload", e.getCause());
            HashMap<String, String> articleParams = new HashMap<>();
            articleParams.put("Result", "Failed");
            FlurryAgent.logEvent("VideoWallUpload", articleParams);

            Toast.makeText(Graava.getAppContext(), Graava.getAppContext().getString(R.string.error_publishing_on_wall), Toast.LENGTH_SHORT).show();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Gives "Android " followed by the app version, sent as upload metadata.
     */
    private static String getAppVersionDescription(Context context) {
        return ("Android " + Graava.getAppVersion(context));
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        FacebookSdk.sdkInitialize(getApplicationContext());

        Log.i(TAG, String.format("Starting %s", SyncMediaService.class.getSimpleName()));

        try {

        // Works only when read-storage permission is not denied and there is an internet
        // connection; otherwise the run only releases the wake lock in finally.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) &&
                (NetworkUtils.isConnectedToInternet(getApplicationContext()))) {

            // Refreshed on every run. If the transfer client cannot be built the run ends, and
            // finally still releases the wake lock.
            mDbHelper = MediaReaderHelper.getInstance(this);

            try {
                mFileTransferAsyncSupport = new FileTransferAsyncSupport(this, CognitoSyncClientManager.getCredentialsProvider());
            } catch (Exception e) {
                Log.e(TAG, "onHandleIntent: ", e);
                return;
            }

            // Gets data from the incoming Intent
            ServiceMode serviceMode = ServiceMode.ALL;

            if (workIntent != null) {
                if (workIntent.getExtras() != null) {
                    workIntent.getExtras().getSerializable(BUNDLE_SERVICE_MODE);
                    // A missing extra or one holding null leaves the mode at ALL.
                    ServiceMode requestedMode = (ServiceMode) workIntent.getExtras().get(BUNDLE_SERVICE_MODE);
                    if (requestedMode != null) {
                        serviceMode = requestedMode;
                    }
                }
            }

            Log.i(TAG, String.format("Starting %s on mode %s", SyncMediaService.class.getSimpleName(), serviceMode));

            switch (serviceMode) {
                case ALL: {
                    //Only proceed if is need it
                    if (!shouldProceed()) {
                        Log.d(TAG, "onHandleIntent: Stopping the sync service");
                        break;
                    }

                    // Gets media items from SDcard
                    List<MediaEntry> mediaEntryList = MediaLoaderHelper.LoadMediaToDB(getBaseContext());

                    // Gets sensors from the phone
                    List<MediaEntry> sensorEntryList = MediaLoaderHelper.loadSensorDataFromSmartPhone(getApplicationContext());

                    // New rows are inserted first and ERROR rows are then deleted. Sending comes
                    // before resuming: rows sent here become SYNCING but are already in
                    // mListenedTransfers, so the resume pass skips them.
                    insertItemsOnDataBase(mediaEntryList);
                    insertItemsOnDataBase(sensorEntryList);
                    cleanErrorFiles();
                    sendMediaToCloud();
                    resumeMediaDownloadToCloud(serviceMode);
                }
                break;

                // The resume modes skip scanning, cleanup and sending.
                case RESUME:
                case RESUME_POST_ONLY:
                    resumeMediaDownloadToCloud(serviceMode);
                    break;

                default:
                    break;


            }
        }
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            if (workIntent != null) {
                // Runs in finally, so the wake lock is released after an early return or an
                // exception too.
                WakefulBroadcastReceiver.completeWakefulIntent(workIntent);
            }
        }
    }

    /**
     * Deletes every ERROR row, so a file a later scan still finds is inserted again as LOCAL and
     * sent again.
     */
    private void cleanErrorFiles() {

        List<MediaEntry> listOfMedia = mDbHelper.getAllMediaOnStatus(SyncState.ERROR);

        for (MediaEntry entry : listOfMedia) {
            String id = entry.getId();
            mDbHelper.removeEntryByID(id);
        }
    }

    private void insertItemsOnDataBase(List<MediaEntry> entries) {

        for (MediaEntry entry : entries) {
            Log.d(TAG, String.format("File %s on the content provider", entry.getFilePath()));
            insertItemOnDataBase(entry);
        }
    }

    /**
     * Rows are matched by file path only: a new path is stored as LOCAL with no transfer id, and
     * an existing row is left in whatever state it is in.
     */
    private void insertItemOnDataBase(MediaEntry entry) {

        if (checkIfFileExist(entry.getFilePath())) {
            Log.d(TAG, String.format("File %s already on database", entry.getFilePath()));
        } else {
            // We got a new file
            entry.setAmazonTransferId(null);
            entry.setSyncronizationState(SyncState.LOCAL);
            // Insert entry in the database
            mDbHelper.insertEntry(entry);
            Log.d(TAG, String.format("Adding %s to DB", entry.getFilePath()));
        }
    }

    /**
     * Works through SYNCING rows. For each row the listener does not already follow, it takes a
     * permit and asks the library to resume the transfer. On success the permit stays held until a
     * callback, and on failure it is returned and updateItemInfo settles the row. Rows whose file
     * is gone are deleted.
     */
    private void resumeMediaDownloadToCloud(ServiceMode serviceMode) {
        List<MediaEntry> listOfMedia = mDbHelper.getAllMediaOnStatus(SyncState.SYNCING);

        int counter = 0;
        for (MediaEntry entry : listOfMedia) {

            if (serviceMode == ServiceMode.RESUME_POST_ONLY) {

                //Only proceed if is connected to WiFi
                if (!NetworkUtils.isConnectedToWifi(getApplicationContext())) {
                    // A break, so losing WiFi ends the whole pass rather than skipping one row.
                    break;
                }

            } else {
                //Only proceed if is need it
                if (!shouldProceed()) {
                    Log.d(TAG, "resumeMediaDownloadToCloud: Stopping the sync service");
                    break;
                }

                if (!entry.getEntryRecorderByGraava()) {
                    continue;
                }
            }

            // Already running in this process and holding a permit, so it is not resumed or
            // counted.
            if (mListenedTransfers.contains(entry.getAmazonTransferId())) {
                continue;
            }

            //Only same amount of items
            try {
                available.acquire();
            } catch (InterruptedException e) {
                break;
            }

            String filepath = entry.getFilePath();

            //Enforce file exist
            if (!new File(filepath).exists()) {
                Log.i(TAG, String.format("Removing file %s from database", filepath));
                mDbHelper.removeEntryByFileName(filepath);
                available.release();
                continue;
            }

            boolean success = mFileTransferAsyncSupport.resumeTransfer(entry.getAmazonTransferId(), mListener);
            if (success) {
                mListenedTransfers.add(entry.getAmazonTransferId());
            } else {
                available.release();
                // The row's state then comes from the library's own record of the transfer.
                updateItemInfo(entry.getId(), entry.getAmazonTransferId());
            }


            Log.i(TAG, String.format("Resume transfer from file %s with Id %s", filepath, entry.getId()));

            // Counts each resume attempt, failed ones included, so the loop stops after the 101st,
            // when counter reaches 101 and passes the test below.
            counter++;

            //To avoid having so much time dedicated to resume transactions from cloud
            if (counter > 100) {
                break;
            }
        }
    }

    /**
     * Sends LOCAL recorder rows to the "simplecamera" bucket, checking shouldProceed() before each
     * one. The key is identity, separator, base name, "." and extension; for example, identity
     * "id1" and "/sdcard/DCIM/a.mp4" give "id1/a.mp4". A row that fails to send stays LOCAL for a
     * later run.
     */
    private void sendMediaToCloud() {

        List<MediaEntry> listOfMedia = mDbHelper.getAllMediaOnStatus(SyncState.LOCAL);

        for (MediaEntry entry : listOfMedia) {

            //Only proceed if is need it
            if (!shouldProceed()) {
                Log.d(TAG, "sendMediaToCloud: Stopping the sync service");
                break;
            }

            if (!entry.getEntryRecorderByGraava()) {
                continue;
            }

            //Only max_send_items_per_iteration
            try {
                available.acquire();
            } catch (InterruptedException e) {
                break;
            }

            String filepath = "";
            // Once sendFile has returned, the listener owns the permit, so an exception after that
            // must not release it a second time; any earlier exception, including one from
            // sendFile, gives it back.
            boolean sent = false;
            try {
                filepath = entry.getFilePath();
                String nameOnServer = String.format("%s%s%s.%s",
                        CognitoSyncClientManager.getCredentialsProvider().getIdentityId(),
                        File.separator,
                        FilenameUtils.getBaseName(filepath),
                        FilenameUtils.getExtension(filepath));

                File f = new File(filepath);

                //Store file path on metadata, to checksync
                ObjectMetadata objectMetadata = new ObjectMetadata();
                objectMetadata.addUserMetadata(AMAZON_FILEPATH_METADATA, filepath);
                objectMetadata.addUserMetadata(AMAZON_RECORDER_BY_GRAAVA_METADATA, String.valueOf(entry.getEntryRecorderByGraava()));
                objectMetadata.addUserMetadata(AMAZON_APP_VERSION_METADATA, getAppVersionDescription(this));
                objectMetadata.addUserMetadata(AMAZON_USER_ID_METADATA, CognitoSyncClientManager.getIdentityId());
                objectMetadata.addUserMetadata(AMAZON_DEVICE_MODEL_METADATA, Build.MODEL);

                // Held so that a completion for this id waits until the row carries the id and
                // SYNCING.
                synchronized (SyncMediaService.class) {
                    int id = mFileTransferAsyncSupport.sendFile(nameOnServer, "simplecamera", f, objectMetadata, mListener);
                    sent = true;
                    mListenedTransfers.add(id);
                    mDbHelper.updateEntry(entry.getId(), null, SyncState.SYNCING, id);
                }
            } catch (Exception e) {
                Log.e(TAG, String.format("Error on sending file %s to cloud", filepath), e);
                if (!sent) {
                    available.release();
                }
            }
        }
    }

    /**
     * Update the item state after getting it information from Amazon
     */
    private void updateItemInfo(String database_id, int amazon_transfer_id) {

        // COMPLETED marks the row SYNCED, FAILED deletes the row, and any other state leaves it in
        // SYNCING for a later resume. The transfer library deletes a record once it completes.
        TransferObserver observer = mFileTransferAsyncSupport.getTransferStateById(amazon_transfer_id);
        // A null observer counts as COMPLETED, since the library deletes a record once its
        // transfer completes.
        TransferState state = observer == null ? TransferState.COMPLETED : observer.getState();

        switch (state) {

            case COMPLETED:
                mDbHelper.updateEntry(database_id, null, SyncState.SYNCED, null);
                break;

            case FAILED:
                // The row is set to ERROR and then removed at once, so nothing of it stays in the
                // database.
                mDbHelper.updateEntry(database_id, null, SyncState.ERROR, null);
                //No need to keep this case on our database
                mDbHelper.removeEntryByID(database_id);
                break;

            default:
                Log.i(TAG, String.format("Item state for file %s with Id %s is %s", database_id, amazon_transfer_id, state));
                break;

        }

    }

    /**
     * True when a row with that path exists, which is judged by the absence of NotFoundException;
     * the file on disk is not checked.
     */
    private boolean checkIfFileExist(String filename) {

        boolean ret = true;

        try {
            mDbHelper.getMediaByFilePath(filename);
        } catch (android.content.res.Resources.NotFoundException e) {
            ret = false;
        }

        return ret;
    }

    /**
     * Returns false when auto-upload is off (the default), or when WiFi-only is on (the default)
     * and there is no WiFi. For example, auto-upload on with WiFi-only unset needs WiFi. When no
     * preferences object is returned, it returns true.
     */
    private boolean shouldProceed() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (settings != null) {

            //Check if automatic importing is activated
            boolean shouldAutoImport = settings.getBoolean("SHARED_PREFERENCE_AUTO_UPLOAD", false);
            if (!shouldAutoImport) {
                return false;
            }

            //Only proceed if is need it
            boolean prefWifiOnly = settings.getBoolean("SHARED_PREFERENCE_AUTO_UPLOAD_WIFI_ONLY", true);
            if (prefWifiOnly) {
                if (!NetworkUtils.isConnectedToWifi(getApplicationContext())) {
                    //Return on this case
                    return false;
                }
            }
        }

        return true;
    }
}
