package com.allevan.graava.broadcastReceivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.allevan.graava.services.SyncMediaService;

/**
 * Starts the background media sync (SyncMediaService in its default mode, ALL) when the network
 * changes, holding a wake lock that SyncMediaService releases through completeWakefulIntent.
 */
public class SyncMediaServiceBroadcastReceiver extends WakefulBroadcastReceiver {

    //set logtag
    private static final String TAG = SyncMediaServiceBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive() called with: " + "intent = [" + intent + "]");
        Intent syncIntent = new Intent(context, SyncMediaService.class);
        startWakefulService(context, syncIntent);
    }
}
