/*
 * Stand-in for com.thin.downloadmanager.ThinDownloadManager (Thin DownloadManager), which Maven Central doesn't
 * serve. add() queues a request by priority; worker threads fetch the URI into a temporary file beside the
 * destination and rename it into place when whole, so a half-written file never stands at the destination.
 * Progress, completion and failure are reported on the main thread. cancel(id) stops the request: it is dropped
 * from the queue or its transfer ends at the next block, its partial file is deleted, and its listener hears
 * nothing more (the callers report the cancellation themselves).
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {
    private static final String TAG = "ThinDownloadManager";

    private static final int ERROR_FILE_ERROR = 1001;
    private static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    private static final int ERROR_HTTP_DATA_ERROR = 1004;
    private static final int ERROR_MALFORMED_URI = 1007;
    private static final int ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES = 1009;

    private static final int THREADS = 3;
    private static final int BUFFER_SIZE = 8192;

    private final AtomicInteger nextId = new AtomicInteger(1);
    private final AtomicInteger sequence = new AtomicInteger();
    private final Map<Integer, DownloadRequest> requests = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor executor;

    public ThinDownloadManager() {
        executor = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "ThinDownloadManager-" + count.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
    }

    public int add(DownloadRequest request) {
        if (request.getDestinationURI() == null) {
            throw new IllegalArgumentException("DownloadRequest has no destination URI");
        }
        int id = nextId.getAndIncrement();
        request.setDownloadId(id);
        synchronized (requests) {
            requests.put(id, request);
        }
        executor.execute(new DownloadTask(request, sequence.getAndIncrement()));
        return id;
    }

    /** Returns 1 when a queued or running request was cancelled, 0 when there was none with that id. */
    public int cancel(int downloadId) {
        DownloadRequest request;
        synchronized (requests) {
            request = requests.remove(downloadId);
        }
        if (request == null) {
            return 0;
        }
        request.cancel();
        return 1;
    }

    private class DownloadTask implements Runnable, Comparable<DownloadTask> {
        private final DownloadRequest request;
        private final int order;

        DownloadTask(DownloadRequest request, int order) {
            this.request = request;
            this.order = order;
        }

        @Override
        public int compareTo(DownloadTask other) {
            int byPriority = other.request.getPriority().ordinal() - request.getPriority().ordinal();
            return byPriority != 0 ? byPriority : order - other.order;
        }

        @Override
        public void run() {
            if (request.isCancelled()) {
                return;
            }
            File destination = new File(request.getDestinationURI().getPath());
            File partial = new File(destination.getPath() + ".part");
            try {
                URL url;
                try {
                    url = new URL(request.getUri().toString());
                } catch (MalformedURLException e) {
                    failed(ERROR_MALFORMED_URI, "Malformed URI: " + request.getUri());
                    return;
                }
                while (true) {
                    try {
                        transfer(url, partial);
                        break;
                    } catch (HttpStatusException e) {
                        failed(ERROR_UNHANDLED_HTTP_CODE, e.getMessage());
                        return;
                    } catch (FileWriteException e) {
                        failed(ERROR_FILE_ERROR, e.getMessage());
                        return;
                    } catch (IOException e) {
                        if (request.isCancelled()) {
                            return;
                        }
                        if (!request.getRetryPolicy().retry()) {
                            failed(e instanceof java.net.SocketTimeoutException ? ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES
                                    : ERROR_HTTP_DATA_ERROR, String.valueOf(e));
                            return;
                        }
                        Log.d(TAG, "Retrying download " + request.getDownloadId() + " after " + e);
                    }
                }
                if (request.isCancelled()) {
                    return;
                }
                if (destination.exists() && !destination.delete() || !partial.renameTo(destination)) {
                    failed(ERROR_FILE_ERROR, "Cannot move the download to " + destination);
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        request.getStatusListener().onDownloadComplete(request);
                    }
                });
            } finally {
                partial.delete();
                synchronized (requests) {
                    if (requests.get(request.getDownloadId()) == request) {
                        requests.remove(request.getDownloadId());
                    }
                }
            }
        }

        private void transfer(URL url, File partial) throws IOException {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(request.getRetryPolicy().getCurrentTimeout());
            connection.setReadTimeout(request.getRetryPolicy().getCurrentTimeout());
            try {
                if (connection instanceof HttpURLConnection) {
                    int code = ((HttpURLConnection) connection).getResponseCode();
                    // Any status outside 2xx fails at once, with no retry, and 3xx answers are
                    // left to HttpURLConnection, which does not follow a redirect to another
                    // protocol. The library's dispatcher follows redirects itself and fails only
                    // after too many of them.
                    if (code < 200 || code >= 300) {
                        throw new HttpStatusException("Unhandled HTTP response: " + code);
                    }
                }
                final long total = connection.getContentLengthLong();
                File parent = partial.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                OutputStream out;
                try {
                    out = new FileOutputStream(partial);
                } catch (IOException e) {
                    throw new FileWriteException("Cannot write " + partial + ": " + e.getMessage());
                }
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long done = 0;
                    int lastProgress = -1;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (request.isCancelled()) {
                            return;
                        }
                        try {
                            out.write(buffer, 0, n);
                        } catch (IOException e) {
                            throw new FileWriteException("Cannot write " + partial + ": " + e.getMessage());
                        }
                        done += n;
                        final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            final long downloaded = done;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    request.getStatusListener().onProgress(request, total, downloaded, progress);
                                }
                            });
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }

        private void failed(final int errorCode, final String errorMessage) {
            Log.d(TAG, "Download " + request.getDownloadId() + " failed: " + errorCode + " " + errorMessage);
            post(new Runnable() {
                @Override
                public void run() {
                    request.getStatusListener().onDownloadFailed(request, errorCode, errorMessage);
                }
            });
        }

        /** Runs on the main thread, unless the request has been cancelled by then. */
        private void post(final Runnable callback) {
            if (request.getStatusListener() == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!request.isCancelled()) {
                        callback.run();
                    }
                }
            });
        }
    }

    private static class HttpStatusException extends IOException {
        HttpStatusException(String message) {
            super(message);
        }
    }

    private static class FileWriteException extends IOException {
        FileWriteException(String message) {
            super(message);
        }
    }
}
