/*
 * Copies a finished video into a new media file in the background and reports progress in one
 * system notification. onPreExecute posts the saving notice. doInBackground copies the input file,
 * asks the media scanner to index the copy and inserts a local database entry for it.
 * onPostExecute or onCancelled then replaces the notice with a done or error message. Failures
 * reach onPostExecute through mError.
 */
package com.allevan.graava.mediaTasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.allevan.graava.R;
import com.allevan.graava.database.MediaReaderHelper;
import com.allevan.graava.database.dbModel.MediaEntry;
import com.allevan.graava.database.dbModel.SyncState;
import com.allevan.graava.utils.CameraHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SaveVideoResultTask extends AsyncTask<byte[], Void, String> {

    /**
     * Every notification uses this id, so each call replaces the previous notice instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 100;
    private static final String TAG = SaveVideoResultTask.class.getSimpleName();

    private final Context mContext;
    private final File mInputFile;
    private final NotificationManager mNotificationManager;

    private Notification mNotification;

    private boolean mError = false;

    enum taskResult {DOWNLOADING, ERROR, COMPLETE}

    public SaveVideoResultTask(Context context, File inputFile) {
        mContext = context;
        mInputFile = inputFile;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onPreExecute() {

        createNotification(mContext.getResources().getString(R.string.share_downloading), "", taskResult.DOWNLOADING);
    }

    private void createNotification(String contentTitle, String contentText, taskResult taskMode) {

        // ERROR and COMPLETE both use the download-done icon; only DOWNLOADING shows the
        // in-progress icon.
        int smallIconResource = android.R.drawable.stat_sys_download;

        if (taskMode == taskResult.DOWNLOADING) {
            smallIconResource = android.R.drawable.stat_sys_download;
        } else if (taskMode == taskResult.ERROR){
            smallIconResource = android.R.drawable.stat_sys_download_done;
        } else if (taskMode == taskResult.COMPLETE){
            smallIconResource = android.R.drawable.stat_sys_download_done;
        }

        Notification.Builder builder = new Notification.Builder(mContext).setSmallIcon(smallIconResource).setAutoCancel(true)
                .setContentTitle(contentTitle)
                .setContentText(contentText);

        // getNotification builds from the builder's current settings; setAutoCancel lets a tap
        // dismiss the notice.
        mNotification = builder.getNotification();

        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    @Override
    protected String doInBackground(byte[]... params) {
        File pictureFile = CameraHelper.getOutputMediaFile(2);

        Log.i(TAG, String.format("Saving movie file %s", pictureFile));
        // A null file means no output file could be made, so the task records an error and skips
        // the copy, scan and database insert.
        if (pictureFile == null) {
            Log.d(TAG, "Error creating media file, check storage permissions");
            mError = true;
            return null;
        }

        try {
            // The copy comes first so that the scanner and the database see a complete file.
            fileMoving(mInputFile, pictureFile);

            //Refresh local library on the content provider
            MediaScannerConnection.scanFile(mContext, new String[]{pictureFile.getAbsolutePath()}, null
                    , new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                }

                @Override
                public void onScanCompleted(String s, Uri uri) {
                    // Once indexing is done, a broadcast with this action string tells receivers
                    // to reload the library.
                    mContext.sendBroadcast(new Intent("BROADCAST_RECEIVER_UPDATE_LIBRARY"));
                }
            });

            //Update data base
            MediaReaderHelper dbHelper = MediaReaderHelper.getInstance(mContext);
            // The new entry is marked local and recorded by the app, with no transfer id yet.
            MediaEntry entry = new MediaEntry();
            entry.setAmazonTransferId(null);
            entry.setSyncronizationState(SyncState.LOCAL);
            entry.setFilePath(pictureFile.getAbsolutePath());
            entry.setEntryRecorderByGraava(true);
            dbHelper.insertEntry(entry);

        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
            mError = true;
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
            mError = true;
        }

        // onPostExecute decides by mError; after an error the text is empty, so the error
        // notification shows only its title.
        return mError ? "" : "Save done";
    }

    @Override
    protected void onCancelled() {
        createNotification(mContext.getResources().getString(R.string.error_saving), "", taskResult.ERROR);
    }

    @Override
    protected void onPostExecute(String result) {

        if (mError) {
            createNotification(mContext.getResources().getString(R.string.error_saving), result, taskResult.ERROR);
        } else {
            createNotification(mContext.getResources().getString(R.string.processing_video_saved), "", taskResult.COMPLETE);
        }
    }

    /**
     * Streams bytes in 1 KB chunks; the input file is left in place. The nested finally blocks
     * close the output even when writing fails, and close the input even when opening the output
     * fails.
     */
    private void fileMoving(File inputFile, File outputFile) throws IOException {

        InputStream in = new FileInputStream(inputFile);
        try {
            OutputStream out = new FileOutputStream(outputFile);
            try {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }

                out.flush();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

}
