/*
 * Wraps the HTTP calls for logging in to Vine, uploading a video and its thumbnail, and publishing
 * the post. The class is a singleton that keeps its session key in static state. init must run
 * first; it loads the stored session from shared preferences. vineLoginAsync returns that session
 * at once, or opens VineLoginDialogFragment, which calls tryVineLoginAsync and then completes the
 * login task through the Delegate callbacks. After login, callers upload the video and the
 * thumbnail, then pass both returned keys to finalizeUploadAsync; every request sends the session
 * key in the vine-session-id header.
 */
package com.allevan.graava.mediaTasks.vine.support;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import bolts.Task;

import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.mediaTasks.common.CountingFileRequestBody;
import com.allevan.graava.mediaTasks.common.ProgressListener;
import com.allevan.graava.utils.ShareHelper;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VineAPIHelper implements VineLoginDialogFragment.Delegate {
    private static final String TAG = VineAPIHelper.class.getSimpleName();

    /**
     * The preferences file name is built from the dialog's class name, so
     * VineLoginDialogFragment.onCreate opens this same file.
     */
    public static final String SHARED_PREFERENCE_VINE_NAME = VineLoginDialogFragment.class.getName() + ".Preferences";
    private static final String SHARED_PREFERENCE_VINE_SESSION = SHARED_PREFERENCE_VINE_NAME + ".Session";
    private static final String SHARED_PREFERENCE_VINE_USER_NAME = SHARED_PREFERENCE_VINE_NAME + "_username";

    private static final String loginDialogTag = "loginDialog";

    private static VineAPIHelper mInstance;
    /**
     * Holds the current session key; an empty string means not logged in. It is set by init, login
     * and logout, and is read by every request.
     */
    private static String mVineSessionId = "";
    private static SharedPreferences preferences;

    /**
     * Each of these task sources is replaced by a new one on every call of its method, and the
     * OkHttp callbacks read the field when they fire, so two overlapping calls of the same method
     * would both complete the newer task.
     */
    private Task<String>.TaskCompletionSource loginTaskSource;
    private Task<String>.TaskCompletionSource uploadTaskSource;
    private Task<String>.TaskCompletionSource uploadThumbnailTaskSource;
    private Task<Boolean>.TaskCompletionSource finalizeUploadTaskSource;

    private VineAPIHelper() {
    }

    public static void init(Context context) {
        preferences = context.getSharedPreferences(SHARED_PREFERENCE_VINE_NAME, Context.MODE_PRIVATE);
        mVineSessionId = preferences.getString(SHARED_PREFERENCE_VINE_SESSION, "");
    }

    /**
     * Throws until init has stored the preferences; getUserName and logout use preferences without
     * this check, so they also need init to run first.
     */
    public static VineAPIHelper sharedInstance() {
        if (preferences == null) {
            throw new IllegalStateException("Not initialized");
        }
        if (mInstance == null) {
            mInstance = new VineAPIHelper();
        }
        return mInstance;
    }

    public static String getUserName() {
        return preferences.getString(SHARED_PREFERENCE_VINE_USER_NAME, "");
    }

    /**
     * Clears only the stored session and user name and the in-memory key; the next vineLoginAsync
     * will open the dialog again.
     */
    public static void logout() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(SHARED_PREFERENCE_VINE_SESSION);
        editor.remove(SHARED_PREFERENCE_VINE_USER_NAME);
        editor.apply();
        mVineSessionId = "";
    }

    private void showVineLoginDialog(Context context) {
        // The context must be an AppCompatActivity, or the cast throws ClassCastException.
        AppCompatActivity activity = ((AppCompatActivity) context);
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        // Removes any login dialog still shown under the same tag, so that repeated calls leave
        // only one dialog on screen.
        Fragment prev = activity.getFragmentManager().findFragmentByTag(loginDialogTag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        VineLoginDialogFragment loginFragment = VineLoginDialogFragment.newInstance(this);
        loginFragment.show(ft, loginDialogTag);
    }

    /**
     * Returns a task that completes at once with the stored session when one exists; otherwise it
     * completes later, through onVineLoginSuccess or onVineLoginCancel, when the dialog closes.
     */
    public Task<String> vineLoginAsync(final Context context) {
        this.loginTaskSource = Task.create();
        if (!mVineSessionId.isEmpty()) {
            this.loginTaskSource.setResult(mVineSessionId);
        } else {
            Runnable showDialogRunnable = new Runnable() {
                public void run() {
                    showVineLoginDialog(context);
                }
            };
            // The dialog is posted to the main looper, because callers may run on a background
            // thread and fragment transactions must run on the UI thread.
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(showDialogRunnable);
        }

        return this.loginTaskSource.getTask();
    }

    public Task<String> tryVineLoginAsync(final String username, final String password) {
        // This local task source is separate from loginTaskSource, so a failed try leaves the
        // dialog open for another attempt.
        final Task<String>.TaskCompletionSource tks = Task.create();

        OkHttpClient client = new OkHttpClient();
        RequestBody body = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("username", username)
                .addFormDataPart("password", password)
                .build();
        Request request = new Request.Builder()
                .url(Graava.getAppContext().getString(R.string.vine_api_url) + "/users/authenticate")
                .post(body)
                .build();

        // The callback runs on an OkHttp worker thread, so the returned task completes off the UI
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                tks.setError(e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String responseString = response.body().string();
                    // The body carries the session key, so it is not logged
                    Log.d(TAG, "Login response received");
                    JSONObject responseObj = new JSONObject(responseString);
                    // Expects JSON with a boolean success, an error message on failure, and
                    // data.key and data.username on success; a missing field throws JSONException
                    // and fails the task.
                    if (!responseObj.getBoolean("success")) {
                        tks.setError(new Exception(responseObj.getString("error")));
                    } else {
                        // The static key is updated before the task completes, so later uploads
                        // send the new session.
                        mVineSessionId = responseObj.getJSONObject("data").getString("key");
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(SHARED_PREFERENCE_VINE_SESSION, mVineSessionId);
                        editor.putString(SHARED_PREFERENCE_VINE_USER_NAME, responseObj.getJSONObject("data").getString("username"));
                        editor.apply();
                        tks.setResult(mVineSessionId);
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    tks.setError(e);
                }
            }
        });

        return tks.getTask();
    }

    @Override
    public void onVineLoginSuccess(String sessionId) {
        // loginTaskSource must have been created by vineLoginAsync before the dialog calls back
        // here.
        this.loginTaskSource.setResult(sessionId);
    }

    @Override
    public void onVineLoginCancel() {
        this.loginTaskSource.setCancelled();
    }

    public Task<String> uploadVideoAsync(File sourceFile, ProgressListener listener) {
        Log.d(TAG, "uploadVideo() called with: sourceFile = [" + sourceFile + "]");

        uploadTaskSource = Task.create();

        try {
            // CountingFileRequestBody reports upload progress to the listener while OkHttp streams
            // the file.
            CountingFileRequestBody requestBody = new CountingFileRequestBody(sourceFile, "video/mp4", listener);
            String uuidString = UUID.randomUUID().toString();
            // Keeps the last 12 characters of the UUID, its final hyphen group:
            // 123e4567-e89b-12d3-a456-426614174000 gives 426614174000, and clip.mp4 then becomes
            // 426614174000.mp4. A file with no extension gives an empty extension, so the name
            // ends with a dot.
            uuidString = uuidString.substring(uuidString.length() - 12);
            String uploadFileName = Graava.getAppContext().getString(R.string.vine_media_url) + "/upload/videos/" +
                    uuidString +
                    "." +
                    FilenameUtils.getExtension(sourceFile.getName());
            Request request = new Request.Builder()
                    .url(new URL(uploadFileName))
                    .put(requestBody)
                    .addHeader("Host", "media.vineapp.com")
                    .addHeader("vine-session-id", mVineSessionId)
                    .build();
            OkHttpClient client = new OkHttpClient();
            // Connect, read and write each get 30 seconds here, in place of OkHttp's defaults,
            // because a large video body is streamed in one PUT.
            final int uploadTimeout = 30;
            client.setConnectTimeout(uploadTimeout, TimeUnit.SECONDS);
            client.setReadTimeout(uploadTimeout, TimeUnit.SECONDS);
            client.setWriteTimeout(uploadTimeout, TimeUnit.SECONDS);
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    uploadTaskSource.setError(e);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    try {
                        String bodyResult = response.body().string();
                        Log.i(TAG, "uploadVideo: " + bodyResult);
                        // An empty body with a successful status counts as success, and the key
                        // is read from the X-Upload-Key header. A body that is not empty is always
                        // treated as an error.
                        if (!bodyResult.isEmpty()) {
                            JSONObject responseObj = new JSONObject(bodyResult);
                            uploadTaskSource.setError(new Exception(responseObj.optString("error")));
                        } else if (!response.isSuccessful()) {
                            uploadTaskSource.setError(new Exception("HTTP " + response.code()));
                        } else {
                            // The key that later goes into finalizeUploadAsync comes from this
                            // response header; if the header is absent, the task succeeds with
                            // null.
                            String uploadedVideoKey = response.header("X-Upload-Key");
                            uploadTaskSource.setResult(uploadedVideoKey);
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        uploadTaskSource.setError(e);
                    }
                }
            });
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error: " + e.getLocalizedMessage(), e);
            uploadTaskSource.setError(e);
        }

        return uploadTaskSource.getTask();
    }

    public Task<String> uploadVideoThumbnailAsync(File sourceFile) {
        Log.d(TAG, "uploadVideoThumbnailAsync() called with: sourceFile = [" + sourceFile + "]");

        uploadThumbnailTaskSource = Task.create();

        try {
            Bitmap thumbnail = ShareHelper.createVideoThumbnail(sourceFile.getPath(), 480.0F);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The thumbnail is compressed as JPEG at quality 100 into memory, and the whole byte
            // array becomes the request body.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), stream.toByteArray());
            String uuidString = UUID.randomUUID().toString();
            uuidString = uuidString.substring(uuidString.length() - 12);
            String uploadFileName = Graava.getAppContext().getString(R.string.vine_media_url) + "/upload/thumbs/" +
                    uuidString +
                    "." +
                    "jpg";
            Request request = new Request.Builder()
                    .url(new URL(uploadFileName))
                    .put(requestBody)
                    .addHeader("Host", "media.vineapp.com")
                    .addHeader("vine-session-id", mVineSessionId)
                    .build();
            OkHttpClient client = new OkHttpClient();
            final int uploadTimeout = 30;
            client.setConnectTimeout(uploadTimeout, TimeUnit.SECONDS);
            client.setReadTimeout(uploadTimeout, TimeUnit.SECONDS);
            client.setWriteTimeout(uploadTimeout, TimeUnit.SECONDS);
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    uploadThumbnailTaskSource.setError(e);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    try {
                        String bodyResult = response.body().string();
                        Log.i(TAG, "uploadVideoThumbnailAsync: " + bodyResult);
                        // Uses the same rule as the video upload: any body counts as an error, and
                        // on success the key comes from the X-Upload-Key header.
                        if (!bodyResult.isEmpty()) {
                            JSONObject responseObj = new JSONObject(bodyResult);
                            uploadThumbnailTaskSource.setError(new Exception(responseObj.optString("error")));
                        } else if (!response.isSuccessful()) {
                            uploadThumbnailTaskSource.setError(new Exception("HTTP " + response.code()));
                        } else {
                            String uploadedVideoKey = response.header("X-Upload-Key");
                            uploadThumbnailTaskSource.setResult(uploadedVideoKey);
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        uploadThumbnailTaskSource.setError(e);
                    }
                }
            });
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error: " + e.getLocalizedMessage(), e);
            uploadThumbnailTaskSource.setError(e);
        }
        return uploadThumbnailTaskSource.getTask();
    }

    /**
     * Expects the keys returned by the two uploads, so it must run after both have finished. It
     * publishes the post with an empty description and empty entities.
     */
    public Task<Boolean> finalizeUploadAsync(String videoKey, String thumbnailKey) {
        Log.d(TAG, "finalizeUploadAsync() called with: videoKey = [" + videoKey + "], thumbnailKey = [" + thumbnailKey + "]");
        finalizeUploadTaskSource = Task.create();

        OkHttpClient client = new OkHttpClient();
        RequestBody body = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("videoUrl", videoKey)
                .addFormDataPart("thumbnailUrl", thumbnailKey)
                .addFormDataPart("description", "")
                .addFormDataPart("entities", "")
                .build();
        Request request = new Request.Builder()
                .url(Graava.getAppContext().getString(R.string.vine_api_url) + "/posts")
                .post(body)
                .addHeader("vine-session-id", mVineSessionId)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                finalizeUploadTaskSource.setError(e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String bodyResult = response.body().string();
                    Log.i(TAG, "uploadVideoThumbnailAsync: " + bodyResult);
                    JSONObject responseObj = new JSONObject(bodyResult);
                    // Fails unless the JSON has success set to true; a missing error field gives
                    // an Exception with an empty message, because optString returns an empty
                    // string.
                    if (!responseObj.optBoolean("success", false)) {
                        finalizeUploadTaskSource.setError(new Exception(responseObj.optString("error")));
                    } else {
                        finalizeUploadTaskSource.setResult(true);
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    finalizeUploadTaskSource.setError(e);
                }
            }
        });

        return finalizeUploadTaskSource.getTask();
    }
}
