/*
 * Stand-in for com.danikula.videocache.HttpProxyCacheServer (AndroidVideoCache), which Maven Central doesn't serve.
 * Only the member the app calls: getProxyUrl(url). A URL is fetched once into the app's cache folder on a worker
 * thread; once it is whole there, getProxyUrl hands out the cached file, before that the original URL.
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs no local proxy server, unlike AndroidVideoCache, whose getProxyUrl hands out a localhost
 * URL that streams while it caches. Here each URL is copied whole into the cache folder on one of
 * two worker threads. Until that copy is finished the original URL comes back, and afterwards a
 * file Uri.
 */
public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";

    private final File cacheDir;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Set<String> pending = new HashSet<>();

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
        cacheDir.mkdirs();
    }

    public String getProxyUrl(final String url) {
        if (url == null || !url.startsWith("http")) {
            return url;
        }
        final File cached = new File(cacheDir, Integer.toHexString(url.hashCode()) + "_" + Uri.parse(url).getLastPathSegment());
        if (cached.isFile()) {
            return Uri.fromFile(cached).toString();
        }
        synchronized (pending) {
            if (pending.add(url)) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        download(url, cached);
                        synchronized (pending) {
                            pending.remove(url);
                        }
                    }
                });
            }
        }
        return url;
    }

    private static void download(String url, File target) {
        File partial = new File(target.getPath() + ".download");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                connection.disconnect();
            }
            partial.renameTo(target);
        } catch (Exception e) {
            Log.w(TAG, "caching " + url + " failed", e);
            partial.delete();
        }
    }
}
