/*
 * Turns upload status broadcasts into one notification per upload, keyed by the intent's "id"
 * extra, so each later notify with the same id replaces the earlier one. Progress shows a bar and
 * completion shows plain text. An error adds a retry action that restarts VimeoUploadService, but
 * only when the broadcast carries a non-empty access token and filename.
 */
package com.allevan.graava.broadcastReceivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.allevan.graava.R;
import com.allevan.graava.mediaTasks.vimeo.VimeoUploadService;

/**
 * This broadcast receiver will be notified by a background vimeo upload service.
 */
public class VimeoUploadServiceBroadcastReceiver extends BroadcastReceiver {

    //set logtag
    private static final String TAG = VimeoUploadServiceBroadcastReceiver.class.getSimpleName();

    // this variables are strategic to match in the broadcaster
    private static final int STATUS_IN_PROGRESS = 1;
    /**
     * These codes and extra keys must equal the ones the upload service broadcasts.
     */
    private static final int STATUS_COMPLETED = 2;
    private static final int STATUS_ERROR = 3;
    private static final String STATUS = "status";
    private static final String PROGRESS = "progress";
    private static final String UPLOAD_ID  = "id";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notifyManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // -1 marks a missing id, and such intents are ignored since there is no notification slot
        // to address.
        int mId =  intent.getIntExtra(UPLOAD_ID,-1);

        if(mId != -1) {
            // A missing or unrecognised status matches no case, so nothing is shown.
            switch (intent.getIntExtra(STATUS, -1)) {

                case STATUS_IN_PROGRESS: {
                    int progress = intent.getIntExtra(PROGRESS, -1);
                    // Without a progress extra the previous notification for this id stays as it
                    // was.
                    if (progress != -1) {
                        // Displays the progress bar.
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                        mBuilder.setContentTitle("Uploading Media")
                                .setContentText("Uploading in progress")
                                .setColor(context.getResources().getColor(R.color.orange_red))
                                .setSmallIcon(R.drawable.ic_graava_notification_bar);
                        // The maximum is 100 and the value is passed through unchanged, so
                        // progress is read as a percentage; for example 42 draws the bar 42% full.
                        mBuilder.setProgress(100, progress, false);
                        // Issues the notification
                        notifyManager.notify(mId, mBuilder.build());
                    }
                    break;
                }
                case STATUS_COMPLETED: {
                    Log.i(TAG, "onReceive: 2");
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                    mBuilder.setContentTitle("Uploading Media")
                            .setContentText("Uploading completed").setColor(context.getResources().getColor(R.color.orange_red))
                            .setSmallIcon(R.drawable.ic_graava_notification_bar);

                    // Reuses the upload id and sets no progress, so the bar is replaced by the
                    // completed text.
                    notifyManager.notify(mId, mBuilder.build());
                    break;
                }
                case STATUS_ERROR: {
                    Log.i(TAG, "onReceive: 3");

                    String accessToken = intent.getStringExtra("accessToken");
                    String filename = intent.getStringExtra("filename");

                    // If either value is missing or empty, no error notification is issued and the
                    // last progress notification remains.
                    if (accessToken != null && !accessToken.isEmpty() && filename != null && !filename.isEmpty()) {


                        // Carries the same filename, id and token the broadcast supplied, so the
                        // retry starts the service with the failed upload's details.
                        Intent vimeoUploadService = new Intent(context, VimeoUploadService.class);
                        vimeoUploadService.putExtra("filename", filename);
                        vimeoUploadService.putExtra("id", mId);
                        vimeoUploadService.putExtra("accessToken", accessToken);

                        // Request code 1 is shared by every upload, so FLAG_CANCEL_CURRENT cancels
                        // any earlier retry PendingIntent and keeps only this one's extras.
                        PendingIntent resumePendingIntent = PendingIntent.getService(context,
                                1, vimeoUploadService, PendingIntent.FLAG_CANCEL_CURRENT);


                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                        mBuilder.setContentTitle("Uploading Media")
                                .setContentText("Uploading error")
                                .setColor(context.getResources().getColor(R.color.orange_red))
                                .setSmallIcon(R.drawable.ic_graava_notification_bar)
                                .addAction(R.drawable.ic_stat_retry, context.getResources().getString(R.string.retry),
                                        resumePendingIntent);

                        notifyManager.notify(mId, mBuilder.build());
                    }
                    break;
                }
            }
        }
    }
}
