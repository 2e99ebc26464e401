package com.allevan.graava;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.allevan.graava.utils.NetworkUtils;
import com.calralio.graava.screenplay.Screenplay;
import com.danikula.videocache.HttpProxyCacheServer;

/**
 * The application: holds the app context, the video-cache proxy and the Screenplay being previewed or exported.
 */
public class Graava extends Application {
    private static final String TAG = Graava.class.getSimpleName();

    private static Context sContext;
    private static volatile boolean sInitialized;
    private static HttpProxyCacheServer sProxy;
    private static Screenplay sScreenplay;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        sInitialized = true;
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
            return "";
        }
    }

    public static boolean isNetworkAvailable() {
        return NetworkUtils.isConnectedToInternet(sContext);
    }

    public static synchronized HttpProxyCacheServer getProxy(Context context) {
        if (sProxy == null) {
            sProxy = new HttpProxyCacheServer(context.getApplicationContext());
        }
        return sProxy;
    }

    public static synchronized Screenplay getScreenplay() {
        return sScreenplay;
    }

    public static synchronized void setScreenplay(Screenplay screenplay) {
        sScreenplay = screenplay;
    }
}
