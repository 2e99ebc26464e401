package com.allevan.graava.broadcastReceivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.allevan.graava.R;
import com.allevan.graava.services.SuggestionService;
import com.allevan.graava.session.Session;
import com.allevan.graava.session.SessionHelper;
import com.allevan.graavaengine.services.GraavaEngineService;

/**
 * This broadcast receiver will be notified by the background video processing service. A run the
 * user started shows its progress and outcome in a notification; a silent run (a suggestion) shows
 * none and its finished session goes to the SuggestionService.
 */
public class GraavaEngineServiceBroadcastReceiver extends BroadcastReceiver {

    //set logtag
    private static final String TAG = GraavaEngineServiceBroadcastReceiver.class.getSimpleName();

    /**
     * One notification for every run, so each status replaces the previous one. VideoResultActivity
     * clears it once the result is shown.
     */
    public static final int VideoProcessingNotificationId = 20000;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notifyManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean silent = intent.getBooleanExtra(GraavaEngineService.SILENT_EXTRA_KEY, false);
        int status = intent.getIntExtra(GraavaEngineService.STATUS, -1);

        if (silent) {
            if (status == GraavaEngineService.STATUS_COMPLETED) {
                Log.i(TAG, "onReceive: silent processing completed");
                Session session = SessionHelper.bundleEngineToSession(intent, new Session());
                Intent suggestionIntent = new Intent(context, SuggestionService.class);
                suggestionIntent.setAction(SuggestionService.ACTION_PROCESSING_COMPLETE);
                suggestionIntent.putExtra(SuggestionService.EXTRA_SESSION, session);
                context.startService(suggestionIntent);
            }
            return;
        }

        switch (status) {
            case GraavaEngineService.STATUS_IN_PROGRESS: {
                int progress = intent.getIntExtra(GraavaEngineService.PROGRESS_EXTRA_KEY, -1);
                if (progress != -1) {
                    NotificationCompat.Builder mBuilder = makeBuilder(context, "Processing in progress");
                    // The progress is a percentage: a value of 40 draws the bar 40% full.
                    mBuilder.setProgress(100, progress, false);
                    notifyManager.notify(VideoProcessingNotificationId, mBuilder.build());
                }
                break;
            }
            case GraavaEngineService.STATUS_COMPLETED: {
                Log.i(TAG, "onReceive: completed");
                notifyManager.notify(VideoProcessingNotificationId, makeBuilder(context, "Your video is ready").build());
                break;
            }
            case GraavaEngineService.STATUS_ERROR: {
                Log.i(TAG, "onReceive: error");
                notifyManager.notify(VideoProcessingNotificationId, makeBuilder(context, "Processing failed").build());
                break;
            }
            case GraavaEngineService.STATUS_CANCELLED: {
                notifyManager.cancel(VideoProcessingNotificationId);
                break;
            }
        }
    }

    private NotificationCompat.Builder makeBuilder(Context context, String contentText) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle("Processing Video")
                .setContentText(contentText)
                .setColor(context.getResources().getColor(R.color.orange_red))
                .setSmallIcon(R.drawable.ic_graava_notification_bar);
        return mBuilder;
    }
}
