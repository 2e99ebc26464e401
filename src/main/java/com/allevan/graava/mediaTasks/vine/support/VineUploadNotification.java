/*
 * Shows the Vine upload status as a single system notification. Every method builds a new
 * notification with the same title, color and icon and posts it under one fixed id, so each call
 * replaces the previous one. Progress calls show a determinate bar, and the error or completion
 * call then replaces it with a message and no bar.
 */
package com.allevan.graava.mediaTasks.vine.support;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.allevan.graava.R;

public class VineUploadNotification {
    private static final String TAG = VineUploadNotification.class.getSimpleName();

    private final NotificationManager notifyManager;
    /**
     * Fixed notification id; reusing it for every post makes the progress, error and completion
     * updates replace one another in place.
     */
    private final int id = 15;
    private final Context mContext;

    public VineUploadNotification(Context context) {
        mContext = context;
        notifyManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void onProgress(int total, int progress) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setContentTitle(mContext.getResources().getString(R.string.social_vine_upload_notification_title))
                .setContentText(mContext.getResources().getString(R.string.social_vine_upload_notification_progress))
                .setColor(mContext.getResources().getColor(R.color.orange_red))
                .setSmallIcon(R.drawable.ic_graava_notification_bar);
        // total is the maximum and progress the current value; with total 100 and progress 40, the
        // bar shows 40 percent full. The false flag makes the bar determinate.
        mBuilder.setProgress(total, progress, false);
        notifyManager.notify(id, mBuilder.build());
    }

    public void onError() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setContentTitle(mContext.getResources().getString(R.string.social_vine_upload_notification_title))
                .setContentText(mContext.getResources().getString(R.string.social_vine_upload_notification_error))
                .setColor(mContext.getResources().getColor(R.color.orange_red))
                .setSmallIcon(R.drawable.ic_graava_notification_bar);
        // This builder sets no progress, so posting under the same id removes the bar left by
        // onProgress.
        notifyManager.notify(id, mBuilder.build());
    }

    public void onComplete() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setContentTitle(mContext.getResources().getString(R.string.social_vine_upload_notification_title))
                .setContentText(mContext.getResources().getString(R.string.social_vine_upload_notification_complete))
                .setColor(mContext.getResources().getColor(R.color.orange_red))
                .setSmallIcon(R.drawable.ic_graava_notification_bar);
        notifyManager.notify(id, mBuilder.build());
    }
}
