/*
 * Runs each delivered intent on a single background HandlerThread, where ServiceHandler calls the
 * subclass's onHandleIntent one intent at a time, in arrival order. A static table maps ids to
 * partial wake locks. startService takes a 60-second lock and stores its id in the intent, and
 * completeIntent releases it by that id once the intent is queued. The service also holds its own
 * untimed lock from onCreate until onDestroy, and onCreate must run before onStart because it
 * creates the handler.
 */
package com.allevan.graavaengine.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

public abstract class IntentService extends Service {

    /**
     * Set in onCreate and read by onStart and onDestroy, so both are null until onCreate has run.
     */
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    private String mName;
    /**
     * Id of the untimed wake lock taken in onCreate and released in onDestroy.
     */
    private int mWakeLockId;

    private static final String TAG = IntentService.class.getSimpleName();
    private static final String EXTRA_WAKE_LOCK_ID = TAG + ".wakelockid";
    /**
     * Shared by every instance and static caller, and also the monitor that guards mNextId.
     */
    private static final SparseArray<PowerManager.WakeLock> mActiveWakeLocks;

    /**
     * Starts at 1 so that id 0 can mean "no wake lock".
     */
    private static int mNextId;

    static {
        mActiveWakeLocks = new SparseArray<PowerManager.WakeLock>();
        mNextId = 1;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the handler thread, so intents are handled strictly one after another.
            IntentService.this.onHandleIntent((Intent) msg.obj);
        }
    }

    protected abstract void onHandleIntent(Intent intent);

    public IntentService(String name) {
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A timeout of 0 takes the lock with no expiry, so it lasts until onDestroy.
        mWakeLockId = acquireWakeLock(this, 0);

        HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }


    @Override
    public void onStart(Intent intent, int startId) {
        Message message = mServiceHandler.obtainMessage();
        message.arg1 = startId;
        message.obj = intent;
        mServiceHandler.sendMessage(message);
        // The intent is only queued here, not yet handled, so the starter's timed lock is dropped
        // now and the service's own lock covers the work.
        completeIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {
        onStart(intent, startId);
        // With START_STICKY the system may restart the service with a null intent, which
        // completeIntent maps to id 0.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // quit drops any queued intents that have not been handled yet.
        mServiceLooper.quit();
        releaseWakeLock(mWakeLockId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static ComponentName startService(Context context,
                                             Intent intent) {
        synchronized (mActiveWakeLocks) {
            // The 60000 ms timeout makes the lock expire after a minute even if completeIntent
            // never runs.
            int id = acquireWakeLock(context, 60000);

            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName componentName = context
                    .startService(intent);

            // A null result means no service was started, so nothing else would release this lock.
            if (componentName == null) {
                releaseWakeLock(id);
            }
            return componentName;
        }
    }

    public static boolean completeIntent(Intent intent) {
        // A null intent or a missing extra yields 0, which releaseWakeLock rejects.
        int id = intent == null ? 0 : intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        return releaseWakeLock(id);
    }

    public static int acquireWakeLock(Context context, long timeout) {
        synchronized (mActiveWakeLocks) {
            // For example, when id is Integer.MAX_VALUE, id + 1 wraps to a negative value and is
            // reset below.
            int id = mNextId;
            mNextId = id + 1;

            // Ids stay positive; 0 means "no wake lock"
            if (mNextId <= 0)
                mNextId = 1;

            PowerManager powerManager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);

            PowerManager.WakeLock wakeLock = powerManager
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + TAG);

            // Not reference counted, so a single release frees it however often it was acquired.
            wakeLock.setReferenceCounted(false);

            if (timeout > 0) {
                wakeLock.acquire(timeout);
            } else {
                wakeLock.acquire();
            }
            mActiveWakeLocks.put(id, wakeLock);
            return id;
        }
    }

    private static boolean releaseWakeLock(int id) {
        boolean result = true;
        // Returns false only for id 0; an unknown id is logged but still returns true.
        if (id == 0) {
            return false;
        }
        synchronized (mActiveWakeLocks) {
            PowerManager.WakeLock wakeLock = mActiveWakeLocks.get(id);
            if (wakeLock != null) {
                wakeLock.release();
                mActiveWakeLocks.remove(id);
            } else {
                Log.w(TAG, "No active wake lock id #"
                        + id);
            }
        }
        return result;
    }
}
