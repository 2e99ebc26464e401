/*
 * Tracks media downloads by item id in one shared instance that holds three maps: queued download
 * ids, progress entries, and the listener to notify. startDownload registers the listener, then
 * either finishes at once (for a local item or when there is no network) or queues a request with
 * ThinDownloadManager. That request's callbacks report progress and end by calling
 * finishItemDownload. finishItemDownload notifies the listener and removes the item from all three
 * maps, so a later startDownload for the same id begins again. The public methods and
 * finishItemDownload lock on the instance.
 */
package com.allevan.graava.uiModel.media;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.model.media.InstagramMediaItem;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility singleton responsible to download media from instagram in background
 */
public class InstagramMediaDownloader {

    private static InstagramMediaDownloader instance = null;

    private static final String TAG = InstagramMediaDownloader.class.getSimpleName();

    /**
     * Maps a media id to the id returned by ThinDownloadManager.add. A key is present while a
     * request is queued or running, and stopDownload uses the stored id to cancel it.
     */
    private Map<String, Integer> mMediaDownloadMap;
    /**
     * Maps a media id to a progress entry, which exists from startDownload until
     * finishItemDownload.
     */
    private Map<String, Integer> mMediaDownloadProgressMap;
    /**
     * Maps a media id to the one listener told about that item; setting a new listener replaces
     * the old one.
     */
    private Map<String, InstagramMediaDownloadListener> mMediaDownloadListenerMap;

    private ThinDownloadManager mDownloadManager;
    private Toast mToast;

    public static InstagramMediaDownloader getInstance() {

        if (instance == null) {
            instance = new InstagramMediaDownloader();
        }

        return instance;
    }

    private InstagramMediaDownloader() {
        mMediaDownloadMap = new HashMap<>();
        mMediaDownloadProgressMap = new HashMap<>();
        mMediaDownloadListenerMap = new HashMap<>();
        mDownloadManager = new ThinDownloadManager();
    }

    /**
     * Cancels any toast still showing, so the new message replaces it instead of waiting behind
     * it. The application context is used, so no activity is referenced.
     */
    public void showToast(int messageResourceId) {
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Toast.makeText(Graava.getAppContext(), messageResourceId, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * True only when there is an active network and it reports itself as connected.
     */
    private boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnected());
    }


    public synchronized void setListener(InstagramMediaDownloadListener listener, String mediaUID) {
        mMediaDownloadListenerMap.put(mediaUID, listener);
    }

    public synchronized void removeListenerForMedia(String mediaUid) {
        mMediaDownloadListenerMap.remove(mediaUid);
    }

    /**
     * Check if a download is currently tracked for a given media item
     * @return the stored progress value, or null if no download exists for this item
     */
    public synchronized Integer progressForMedia(String mediaUid) {
        // Only 0 is ever stored here, while live progress goes only to the listener. A non-null
        // result therefore shows that the item is tracked, not how far its download has got.
        return mMediaDownloadProgressMap.get(mediaUid);
    }

    /**
     * Start a new item download, if not yet already done
     */
    public synchronized void startDownload(final InstagramMediaItem item, InstagramMediaDownloadListener listener) {

        // The progress is reset and the listener replaced even when the item is already
        // downloading. Calling again with a new listener re-attaches it to the running download,
        // and a null listener detaches the old one.
        mMediaDownloadProgressMap.put(item.getId(), 0);

        if (listener == null) {
            mMediaDownloadListenerMap.remove(item.getId());
        } else {
            mMediaDownloadListenerMap.put(item.getId(), listener);
        }

        if (mMediaDownloadMap.containsKey(item.getId())) {
            // we already have a download for this item
            return;
        }

        // An item already on the device reports success at once, without using the network.
        if (item.isLocal()) {
            finishItemDownload(item, true);

            return;
        }

        boolean networkAvailable = isNetworkAvailable(Graava.getAppContext());

        // The failure is reported to the listener first. The toast is posted to the main looper,
        // so it is shown on the UI thread whichever thread called this method.
        if (!networkAvailable) {

            finishItemDownload(item, false);

            Handler handler = new Handler(Graava.getAppContext().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showToast(R.string.error_no_internet_connection);
                }
            });

            return;
        }

        File itemFile = new File(item.getFilePath());
        // Creates the destination's parent directories before queuing, so the downloaded file has
        // a folder to be written into.
        itemFile.getParentFile().mkdirs();

        DownloadRequest downloadRequest = new DownloadRequest(Uri.parse(item.getItemURL()))
                .setRetryPolicy(new DefaultRetryPolicy())
                .setDestinationURI(Uri.fromFile(itemFile))
                .setPriority(DownloadRequest.Priority.HIGH)
                .setStatusListener(new DownloadStatusListenerV1() {

                    @Override
                    public void onDownloadComplete(DownloadRequest downloadRequest) {

                        finishItemDownload(item, true);
                    }

                    @Override
                    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {

                        finishItemDownload(item, false);

                        Log.d(TAG, "Instagram media download failed: " + errorMessage);

                        // error code 1008 is not reported to the user
                        if (errorCode != 1008) {
                            showToast(R.string.instagram_error_downloading_media);
                        }
                    }

                    @Override
                    public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {

                        // The listener is looked up under the lock but called after the lock is
                        // released, so its progress callback does not run while the downloader is
                        // locked.
                        InstagramMediaDownloadListener l;
                        synchronized (InstagramMediaDownloader.this) {
                            l = mMediaDownloadListenerMap.get(item.getId());
                        }
                        if (l != null) {
                            l.onDownloadProgress(item.getId(), progress);
                        }
                    }

                });

        mMediaDownloadProgressMap.put(item.getId(), 0);
        // The returned download id is stored so that stopDownload can cancel this request later.
        int downloadId = mDownloadManager.add(downloadRequest);
        mMediaDownloadMap.put(item.getId(), downloadId);

    }

    /**
     * Stop an already running download for the given item
     */
    public synchronized void stopDownload(InstagramMediaItem item) {
        // Items without a tracked download are ignored. A cancelled download is reported to its
        // listener as a failure.
        if (mMediaDownloadMap.containsKey(item.getId())) {
            mDownloadManager.cancel(mMediaDownloadMap.get(item.getId()));
            finishItemDownload(item, false);
        }
    }

    /**
     * Notifies the listener and then drops the item from every map. The lock is held throughout,
     * so the listener's callback runs inside it.
     */
    private synchronized void finishItemDownload(InstagramMediaItem item, boolean success) {

        InstagramMediaDownloadListener l = mMediaDownloadListenerMap.get(item.getId());
        if (l != null) {
            l.onDownloadFinished(item.getId(), success);
        }
        mMediaDownloadListenerMap.remove(item.getId());

        mMediaDownloadMap.remove(item.getId());
        mMediaDownloadProgressMap.remove(item.getId());
        mMediaDownloadProgressMap.remove(item.getId());
    }

    /**
     * Callbacks are keyed by media id. onDownloadFinished reports false for a failed, cancelled or
     * offline download, and true for a completed or local one.
     */
    public interface InstagramMediaDownloadListener {
        void onDownloadProgress(String mediaUID, float progress);
        void onDownloadFinished(String mediaUID, boolean success);
    }
}
