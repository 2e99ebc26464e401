/*
 * Runs each Vimeo upload request on the IntentService worker thread, one intent at a time. It
 * reads the file path, upload id, access token and metadata from the intent extras. It then asks
 * VimeoAPIHelper for an upload ticket, PUTs the file, finishes the upload to get the video link,
 * and PATCHes name, description and privacy onto that video. Each step reports back through a
 * broadcast carrying the same upload id. Progress comes from the listener's callbacks; completion
 * or error is sent once at the end.
 */
package com.allevan.graava.mediaTasks.vimeo;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.allevan.graava.mediaTasks.common.ProgressListener;
import com.allevan.graava.mediaTasks.common.ShareResults;
import com.allevan.graava.mediaTasks.common.ShareTaskResult;
import com.allevan.graava.mediaTasks.vimeo.support.VimeoAPIHelper;
import com.allevan.graava.mediaTasks.vimeo.support.VimeoVideoProperties;

import java.io.File;

import org.json.JSONObject;

public class VimeoUploadService extends IntentService {
    /**
     * Values of the STATUS extra, so a receiver can tell progress, completion and error broadcasts
     * apart.
     */
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_ERROR = 3;
    /**
     * Extra keys shared by the incoming intent and the outgoing broadcasts; the metadata keys are
     * read as literals in onHandleIntent instead.
     */
    public static final String UPLOAD_ID = "id";
    public static final String PROGRESS = "progress";
    public static final String FILENAME = "filename";
    public static final String ACCESS_TOKEN = "accessToken";
    public static final String PROGRESS_UPLOADED_BYTES = "progressUploadedBytes";
    public static final String PROGRESS_TOTAL_BYTES = "progressTotalBytes";
    public static final String STATUS = "status";
    public static final String SERVER_RESPONSE_CODE = "serverResponseCode";
    public static final String SERVER_RESPONSE_MESSAGE = "serverResponseMessage";
    private static final String TAG = VimeoUploadService.class.getSimpleName();
    /**
     * The action is the class's simple name, "VimeoUploadService", so receivers must filter on
     * that exact string.
     */
    private static final String BROADCAST_ACTION_VIMEO = VimeoUploadService.TAG;

    public VimeoUploadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent() called with: intent = [" + intent + "]");
        String filename = intent.getStringExtra(FILENAME);
        // -1 is the default when the extra is absent, and the check below treats it as "no id".
        final int uploadId = intent.getIntExtra(UPLOAD_ID, -1);
        String accessToken = intent.getStringExtra(ACCESS_TOKEN);
        //Meta data
        String videoName = intent.getStringExtra("vimeoName");
        String videoDescription = intent.getStringExtra("vimeoDescription");
        String videoPrivacy = intent.getStringExtra("vimeoPrivacy");

        // Missing input ends the work with only a log line; no broadcast is sent, because there
        // may be no id to tag it with.
        if (filename == null || filename.isEmpty() || uploadId == -1 || accessToken == null || accessToken.isEmpty()) {
            Log.d(TAG, "onHandleIntent() returned: error ");
            return;
        }


        File sourceFile = new File(filename);
        if (!sourceFile.exists()) {
            sendErrorBroadcast(uploadId, "File doesn't exist", accessToken, filename);
            return;
        }
        try {
            // getUploadTicket returns null when the request or parsing fails. The getString calls
            // below then throw, and the catch at the end turns that into an error broadcast.
            JSONObject receivedObject = VimeoAPIHelper.getUploadTicket(accessToken);
            // Only byte counts are forwarded as progress broadcasts; the final outcome is
            // broadcast separately once the later steps have run.
            ProgressListener progressListener = new ProgressListener() {
                @Override
                public void transferred(long num, long size) {
                    sendProgressBroadcast(uploadId, num, size);
                }

                @Override
                public void complete(ShareTaskResult result) {
                }
            };
            boolean result;
            long uploadedBytes = 0;
            if (uploadedBytes > 0) {
                result = VimeoAPIHelper.resumeUploadImage(sourceFile, receivedObject.getString("upload_link_secure"), uploadedBytes, accessToken, progressListener);
            } else {
                result = VimeoAPIHelper.uploadImage(sourceFile, receivedObject.getString("upload_link_secure"), accessToken, progressListener);
            }
            if (result) {
                // complete_uri from the ticket is a path that completeUpload appends to the API
                // base URL; the returned link comes from the Location header.
                String videoLink = VimeoAPIHelper.completeUpload(receivedObject.getString("complete_uri"), accessToken);
                if (videoLink != null && !videoLink.isEmpty()) {
                    // The text after the last slash is the video id, e.g. "/videos/12345" gives
                    // "12345".
                    String videoNumber = videoLink.substring(videoLink.lastIndexOf("/") + 1);
                    VimeoVideoProperties videoProperties = new VimeoVideoProperties();
                    videoProperties.setName(videoName);
                    videoProperties.setDescription(videoDescription);
                    videoProperties.setPrivacy(videoPrivacy);
                    // A metadata failure is only logged; the upload still counts as completed,
                    // since the video already exists.
                    if (!VimeoAPIHelper.editVideoMetadata(videoNumber, videoProperties, accessToken)) {
                        Log.e(TAG, "editVideoMetadata: Error setting video metadata");
                    }
                    sendCompleteBroadcast(uploadId, videoLink);
                } else {
                    sendErrorBroadcast(uploadId, "Problem while uploading file", accessToken, filename);
                }
            } else {
                sendErrorBroadcast(uploadId, "Problem while uploading file", accessToken, filename);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorBroadcast(uploadId, "Problem while uploading file", accessToken, filename);
        }
    }

    public void sendProgressBroadcast(int uploadId, long num, long length) {
        Log.d(TAG, "sendProgressBroadcast() called with: uploadId = [" + uploadId + "], num = [" + num + "], length = [" + length + "]");
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_VIMEO);
        intent.putExtra(UPLOAD_ID, uploadId);
        intent.putExtra(STATUS, STATUS_IN_PROGRESS);
        // Percent is computed in long arithmetic before the cast: 250 of 1000 bytes gives
        // 100*250/1000 = 25.
        int percentsProgress = (int) ((100 * num) / length);
        intent.putExtra(PROGRESS, percentsProgress);
        intent.putExtra(PROGRESS_UPLOADED_BYTES, num);
        intent.putExtra(PROGRESS_TOTAL_BYTES, length);
        sendBroadcast(intent);
    }

    public void sendCompleteBroadcast(int uploadId, String msg) {
        Log.d(TAG, "sendCompleteBroadcast() called with: uploadId = [" + uploadId + "], msg = [" + msg + "]");
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_VIMEO);
        intent.putExtra(UPLOAD_ID, uploadId);
        intent.putExtra(STATUS, STATUS_COMPLETED);
        // The enum goes in as a Serializable extra, so receivers must read it with
        // getSerializableExtra.
        intent.putExtra(SERVER_RESPONSE_CODE, ShareResults.SUCCESS);
        intent.putExtra(SERVER_RESPONSE_MESSAGE, msg);
        sendBroadcast(intent);
    }

    public void sendErrorBroadcast(int uploadId, String msg, String accessToken, String filename) {
        Log.d(TAG, "sendErrorBroadcast() called with: uploadId = [" + uploadId + "], msg = [" + msg + "], filename = [" + filename + "]");
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_VIMEO);
        intent.putExtra(UPLOAD_ID, uploadId);
        // Only this broadcast is limited to the app's own package. It also carries the filename
        // and token, so a receiver can start the upload again.
        intent.setPackage(getPackageName());
        intent.putExtra(FILENAME, filename);
        intent.putExtra(ACCESS_TOKEN, accessToken);
        intent.putExtra(STATUS, STATUS_ERROR);
        intent.putExtra(SERVER_RESPONSE_CODE, ShareResults.FAIL);
        intent.putExtra(SERVER_RESPONSE_MESSAGE, msg);
        sendBroadcast(intent);
    }
}
