/*
 * Sets up the app process once. onCreate stores the application context, starts log collection and
 * the third-party libraries, and schedules suggestions. It then cleans the file cache on a
 * background thread. Static state is shared app-wide: the context, a video-cache proxy made on
 * first use, and the current Screenplay, with the last two guarded by the class lock. sInitialized
 * becomes true only after the cache cleanup has finished and the music cleanup task has been
 * started, so callers polling isInitialized know the cache work is over.
 */
package com.allevan.graava;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.allevan.graava.mediaTasks.vine.support.VineAPIHelper;
import com.allevan.graava.services.SuggestionService;
import com.allevan.graava.utils.FileUtils;
import com.allevan.graava.utils.LogRetriever;
import com.allevan.graava.utils.NetworkUtils;
import com.allevan.graava.utils.login.CognitoSyncClientManager;
import com.allevan.graava.utils.login.DeveloperAuthentication;
import com.allevan.graava.utils.music.DownloadedMusicCleanupTask;
import com.calralio.graava.screenplay.Screenplay;
import com.danikula.videocache.HttpProxyCacheServer;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;

import net.danlew.android.joda.JodaTimeAndroid;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The application: holds the app context, the video-cache proxy and the Screenplay being previewed or exported.
 */
public class Graava extends Application {
    private static final String TAG = Graava.class.getSimpleName();

    private static Context sContext;
    /**
     * Volatile so that a read on any thread sees the write made in onPostExecute.
     */
    private static volatile boolean sInitialized;
    private static HttpProxyCacheServer sProxy;
    private static Screenplay sScreenplay;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the rest of setup so that the static helpers reading sContext, such as
        // isNetworkAvailable, work from here on.
        sContext = getApplicationContext();
        LogRetriever.startCollectingLogs();

        JodaTimeAndroid.init(this);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Uni-Sans-SemiBold.ttf")
                .setFontAttrId(uk.co.chrisjenx.calligraphy.R.attr.fontPath)
                .build());
        FacebookSdk.sdkInitialize(this);
        new FlurryAgent.Builder().withLogEnabled(BuildConfig.DEBUG_MODE).build(this, getString(R.string.flurry_api_key));
        DeveloperAuthentication.initialize(this);
        VineAPIHelper.init(this);
        CognitoSyncClientManager.init(this);
        new CognitoSyncClientManager().startCredentialsSyncClientManager();
        startService(new Intent(this, SuggestionService.class).setAction(SuggestionService.ACTION_SCHEDULE));

        // The file work runs off the main thread; LoadingActivity waits for it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FileUtils.cleanCacheIfNeeded(Graava.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after the cache pass, so the music cleanup starts only
                // once that pass is over. sInitialized is set right after the task is started, not
                // when it ends.
                new DownloadedMusicCleanupTask(Graava.this).execute();
                sInitialized = true;
            }
        }.execute();
    }

    public static Context getAppContext() {
        return sContext;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersion", e);
            // Logs the failure and returns an empty string instead of throwing, so callers always
            // get a String.
            return "";
        }
    }

    public static boolean isNetworkAvailable() {
        // Reads sContext, so it needs onCreate to have run first.
        return NetworkUtils.isConnectedToInternet(sContext);
    }

    /**
     * Synchronized so that two threads can't both see null and build two proxy servers. The
     * application context keeps the shared server from holding an activity.
     */
    public static synchronized HttpProxyCacheServer getProxy(Context context) {
        if (sProxy == null) {
            sProxy = new HttpProxyCacheServer(context.getApplicationContext());
        }
        return sProxy;
    }

    /**
     * The getter and setter share the class lock, so a reader sees the last Screenplay set. It is
     * null until setScreenplay is first called.
     */
    public static synchronized Screenplay getScreenplay() {
        return sScreenplay;
    }

    public static synchronized void setScreenplay(Screenplay screenplay) {
        sScreenplay = screenplay;
    }
}
