/*
 * Uploads a video file to Vine in the background as a chain of Bolts tasks: login, video upload,
 * thumbnail upload, then finalize with the two returned keys. doInBackground blocks on this chain
 * and turns its final state into a ShareTaskResult. Progress from the video upload goes to both
 * the notification, via publishProgress, and the caller's listener. onPostExecute then updates the
 * notification on the UI thread and passes the result to the listener.
 */
package com.allevan.graava.mediaTasks.vine;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.allevan.graava.R;
import com.allevan.graava.mediaTasks.common.ProgressListener;
import com.allevan.graava.mediaTasks.common.ShareResults;
import com.allevan.graava.mediaTasks.common.ShareTaskResult;
import com.allevan.graava.mediaTasks.vine.support.VineAPIHelper;
import com.allevan.graava.mediaTasks.vine.support.VineUploadNotification;

import java.io.File;

public class ShareVineTask extends AsyncTask<Void, Long, ShareTaskResult> {
    private static final String TAG = ShareVineTask.class.getSimpleName();
    private final Context mContext;
    private ProgressListener mListener;
    private final File mFile;
    /**
     * Created in the constructor and updated from three places: onProgressUpdate, the cancelled
     * branch of the chain, and onPostExecute.
     */
    private VineUploadNotification notification;

    public ShareVineTask(Context context, File file, ProgressListener callback) {
        Log.d(TAG, "ShareVineTask() called with: context = [" + context + "], file = [" + file + "]");
        mContext = context;
        mFile = file;
        mListener = callback;
        notification = new VineUploadNotification(context);
    }

    @Override
    protected ShareTaskResult doInBackground(Void... Void){
        ShareTaskResult result;

        try {
            // These one-element arrays let the continuations, which run later, store values that
            // later steps and the code after waitForCompletion read back.
            final String uploadedVideoId[] = {""};
            final String uploadedVideoThumbnailId[] = {""};
            final ShareTaskResult[] shareResult = {null};

            // Each onSuccessTask step runs only if the task before it succeeded. A failure or
            // cancellation skips the remaining steps and goes straight to continueWith, which sees
            // it as faulted or cancelled.
            VineAPIHelper.sharedInstance().vineLoginAsync(mContext).onSuccessTask(new Continuation<String, Task<String>>() {
                @Override
                public Task<String> then(Task<String> vineSessionTask) {
                    Log.d(TAG, "vineLoginAsync() got Vine sessionID: " + vineSessionTask.getResult());
                    return VineAPIHelper.sharedInstance().uploadVideoAsync(mFile, new ProgressListener() {
                        @Override
                        public void transferred(long num, long max) {
                            // publishProgress queues num for onProgressUpdate on the UI thread.
                            // The listener is called here on the upload's thread, and it gets the
                            // file length as the total instead of max.
                            publishProgress(num);
                            mListener.transferred(num, mFile.length());
                        }

                        @Override
                        public void complete(ShareTaskResult result) {
                            mListener.complete(result);
                        }

                    });
                }
            }).onSuccessTask(new Continuation<String, Task<String>>() {

                @Override
                public Task<String> then(Task<String> uploadedVideoIdTask) {
                    uploadedVideoId[0] = uploadedVideoIdTask.getResult();
                    Log.d(TAG, "uploadVideoAsync() got uploaded video key: " + uploadedVideoId[0]);
                    return VineAPIHelper.sharedInstance().uploadVideoThumbnailAsync(mFile);
                }
            }).onSuccessTask(new Continuation<String, Task<Boolean>>() {

                @Override
                public Task<Boolean> then(Task<String> uploadedVideoThumbnailIdTask) throws Exception {
                    uploadedVideoThumbnailId[0] = uploadedVideoThumbnailIdTask.getResult();
                    Log.d(TAG, "uploadVideoThumbnailAsync() got uploaded thumbnail key: " + uploadedVideoThumbnailId[0]);
                    // Both keys come from arrays filled by the two previous steps, so this step
                    // must stay after them.
                    return VineAPIHelper.sharedInstance().finalizeUploadAsync(uploadedVideoId[0], uploadedVideoThumbnailId[0]);
                }
            }).continueWith(new Continuation<Boolean, Void>() {

                @Override
                public Void then(Task<Boolean> finalizeUploadTask) throws Exception {
                    // Only this branch updates the notification inside the chain, because
                    // onPostExecute handles just SUCCESS and FAIL.
                    if (finalizeUploadTask.isCancelled()) {
                        shareResult[0] = new ShareTaskResult(ShareResults.CANCELLED, mContext.getString(R.string.social_vine_share_cancelled));
                        notification.onError();
                    } else if (finalizeUploadTask.isFaulted()) {
                        shareResult[0] = new ShareTaskResult(ShareResults.FAIL,mContext.getString(R.string.social_vine_share_failed));
                    } else {
                        shareResult[0] = new ShareTaskResult(ShareResults.SUCCESS,mContext.getString(R.string.social_vine_share_succeeded));
                    }
                    return null;
                }
            }).waitForCompletion();
            result = shareResult[0];

        }
        catch (Exception e){
            e.printStackTrace();
            result = new ShareTaskResult(ShareResults.FAIL, mContext.getString(R.string.social_vine_share_failed));
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // The byte count and the file length are both narrowed to int for the notification.
        int num = (int) values[0].longValue();
        notification.onProgress((int)mFile.length(), num);
    }

    @Override
    protected void onPostExecute(ShareTaskResult result) {
        Log.d(TAG, "onPostExecute() called with: result = [" + result + "]");
        // A CANCELLED result matches neither branch, and its notification was already set to error
        // in the chain. The listener is told the result in every case.
        if(result.getResult() == ShareResults.SUCCESS) {
            notification.onComplete();
        }
        else if(result.getResult() == ShareResults.FAIL){
            notification.onError();
        }
        mListener.complete(result);
    }
}
