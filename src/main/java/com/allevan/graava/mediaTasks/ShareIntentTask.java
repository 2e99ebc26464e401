/*
 * Offers a local video to other apps through the system share chooser. The background step does
 * nothing, so the work runs in onPostExecute on the UI thread. There the file path is turned into
 * a content URI and sent as the stream of an ACTION_SEND intent. When no URI is found, the failure
 * is logged and reported to Crashlytics instead.
 */
package com.allevan.graava.mediaTasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.allevan.graava.R;
import com.allevan.graava.utils.ShareHelper;

import java.io.File;

public class ShareIntentTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = ShareIntentTask.class.getSimpleName();
    private final Context mContext;
    private final File mFile;
    private final String mPackageName;

    public ShareIntentTask(Context context, File file, String packageName) {
        mContext = context;
        mFile = file;
        mPackageName = packageName;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");

        //Convert the file path to a content uri
        String contentUriPath = ShareHelper.getVideoContentUriFromFilePath(mContext, mFile.getPath());

        if (contentUriPath != null && !contentUriPath.isEmpty()) {

            Uri videoFileUri = Uri.parse(contentUriPath);
            intent.putExtra(Intent.EXTRA_STREAM, videoFileUri);
            // A package name restricts the intent to that one app; null leaves every matching app
            // in the chooser.
            if(mPackageName != null) {
                intent.setPackage(mPackageName);
            }
            mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.share_with)));
        } else
        {
            Log.d(TAG, "Invalid File Path");

            Crashlytics.getInstance().core.logException(new ShareFailedException("Share failed because of video to share is not exists. Need to check export logs!"));
        }
    }

    class ShareFailedException extends Exception {
        public ShareFailedException(String detailedMessage) {
            super(detailedMessage);
        }
    }
}
