/*
 * Opens the Facebook share dialog for a local video file. The constructor builds the dialog on the
 * given Activity and registers a callback with a new CallbackManager. The background step does
 * nothing, so the work happens in onPostExecute on the UI thread. There the file path is turned
 * into a content URI. A usable URI is wrapped as video share content and shown; otherwise the
 * failure is logged and reported to Crashlytics.
 */
package com.allevan.graava.mediaTasks;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.allevan.graava.utils.ShareHelper;

import java.io.File;

public class FacebookShareIntentTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = FacebookShareIntentTask.class.getSimpleName();
    private final Context mContext;
    private final File mFile;
    CallbackManager callbackManager;
    ShareDialog shareDialog;

    public FacebookShareIntentTask(Context context, File file) {
        mContext = context;
        mFile = file;

        callbackManager = CallbackManager.Factory.create();

        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here, when the task is built rather than when it runs.
        shareDialog =  new ShareDialog((Activity) mContext);

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        String contentUriPath = ShareHelper.getVideoContentUriFromFilePath(mContext, mFile.getPath());

        // A null or empty string means no content URI was found for the path, so no dialog is
        // shown and only the failure is recorded.
        if (contentUriPath != null && !contentUriPath.isEmpty()) {

            Uri videoFileUri = Uri.parse(contentUriPath);

            ShareVideo shareVideo = new ShareVideo.Builder().setLocalUrl(videoFileUri).build();

            ShareVideoContent shareContent = new ShareVideoContent.Builder().setVideo(shareVideo).build();

            shareDialog.show(shareContent);
        } else
        {
            Log.d(TAG, "Invalid File Path");

            Crashlytics.getInstance().core.logException(new ShareFailedException("Share failed because of video to share is not exists. Need to check export logs!"));
        }
    }

    /**
     * Carries the failure text so Crashlytics can record it as a non-fatal exception without
     * anything being thrown.
     */
    class ShareFailedException extends Exception {
        public ShareFailedException(String detailedMessage) {
            super(detailedMessage);
        }
    }
}
