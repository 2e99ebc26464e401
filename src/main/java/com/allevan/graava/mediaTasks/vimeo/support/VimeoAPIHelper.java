/*
 * Wraps the Vimeo REST API in static helpers. It keeps the OAuth login in a SharedPreferences
 * credential store and runs the upload sequence: getUploadTicket, then uploadImage or
 * resumeUploadImage, then completeUpload, then editVideoMetadata. Each call builds its own
 * OkHttpClient and sends the token as a Bearer header. Failures come back as null, empty string,
 * false or 0, and are logged rather than thrown. The one exception is VimeoRetryException from
 * authorization, which reaches the caller.
 */
package com.allevan.graava.mediaTasks.vimeo.support;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.mediaTasks.common.CountingFileRequestBody;
import com.allevan.graava.mediaTasks.common.ProgressListener;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.jackson.JacksonFactory;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.wuman.android.auth.AuthorizationDialogController;
import com.wuman.android.auth.AuthorizationFlow;
import com.wuman.android.auth.DialogFragmentController;
import com.wuman.android.auth.OAuthManager;
import com.wuman.android.auth.oauth2.store.SharedPreferencesCredentialStore;
import com.wuman.android.auth.oauth2.support.VimeoRetryException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.CancellationException;

import org.json.JSONException;
import org.json.JSONObject;

public class VimeoAPIHelper {
    private static final String TAG = VimeoAPIHelper.class.getSimpleName();
    /**
     * Read once when the class loads, so Graava.getAppContext() must already return a context
     * before any member here is touched.
     */
    private static final String VIMEO_API_URL = Graava.getAppContext().getString(R.string.vimeo_api_url);
    private static final String CREDENTIALS_STORE_PREF_FILE = "vimeo";
    private static final String JSON = "application/json; charset=utf-8";
    /**
     * The HTTP status for an upload the server has partly received; verifyUpload only reads the
     * Range header on this code.
     */
    private static final int FILE_EXIST = 308;
    private static final int COULD_NOT_RESUME_FILE = 400;


    /**
     * Logged-in means a credential is stored under the key "vimeo". That is the same string passed
     * as the user id to authorizeExplicitly, so the two must stay equal.
     */
    public static boolean isLogged(Context context) {
        SharedPreferencesCredentialStore credentialStore = new SharedPreferencesCredentialStore(context, CREDENTIALS_STORE_PREF_FILE, new JacksonFactory());
        return credentialStore.hasCredentialsStored(CREDENTIALS_STORE_PREF_FILE);
    }

    /**
     * Deletes the stored credential under the same "vimeo" key, after which isLogged returns
     * false.
     */
    public static void logout(Context context) {
        SharedPreferencesCredentialStore credentialStore = new SharedPreferencesCredentialStore(context, CREDENTIALS_STORE_PREF_FILE, new JacksonFactory());
        credentialStore.delete(CREDENTIALS_STORE_PREF_FILE);
    }

    /**
     * Runs the explicit OAuth flow in a dialog and returns the access token. The credential is
     * persisted in the "vimeo" store, and null is returned on I/O failure or cancellation.
     */
    public static String getAuthCredentials(final Context context, OAuthManager.OAuthCallback<Credential> oAuthAuthorizeCallback, Handler handler) throws VimeoRetryException {
        Log.d(TAG, "getAuthCredentials()");

        SharedPreferencesCredentialStore credentialStore = new SharedPreferencesCredentialStore(context, CREDENTIALS_STORE_PREF_FILE, new JacksonFactory());
        AuthorizationFlow flow = new AuthorizationFlow.Builder(
                BearerToken.authorizationHeaderAccessMethod(),
                AndroidHttp.newCompatibleTransport(),
                new JacksonFactory(),
                new GenericUrl(VIMEO_API_URL + "/oauth/access_token"),
                new ClientParametersAuthentication(
                        "YOUR_VIMEO_CLIENT_ID",
                        "YOUR_VIMEO_CLIENT_SECRET"),
                "YOUR_VIMEO_CLIENT_ID",
                VIMEO_API_URL + "/oauth/authorize")
                .setScopes(
                        Arrays.asList(
                                "public",
                                "upload",
                                "edit"))
                .setCredentialStore(credentialStore)
                .build();

        AuthorizationDialogController dialogController = new DialogFragmentController(
                ((AppCompatActivity) context).getFragmentManager()) {
            @Override
            public String getRedirectUri() throws IOException {
                Log.d(TAG, "getRedirectUri() called with: ");
                return "http://localhost/Callback";
            }

            @Override
            public boolean isJavascriptEnabledForWebView() {
                Log.d(TAG, "isJavascriptEnabledForWebView() called with: ");
                return true;
            }

            @Override
            public boolean disableWebViewCache() {
                return false;
            }

            @Override
            public boolean removePreviousCookie() {
                return false;
            }
        };
        OAuthManager oauth = new OAuthManager(flow, dialogController);
        String accessToken;
        try {
            // The first argument is the user id under which the store saves the credential,
            // matching the key isLogged checks.
            Credential credential = oauth.authorizeExplicitly("vimeo", oAuthAuthorizeCallback, handler)
                    .getResult();
            accessToken = credential.getAccessToken();
        } catch (VimeoRetryException e) {
            throw e;
        } catch (IOException | CancellationException e) {
            Log.e(TAG, "", e);
            accessToken = null;
        }
        return accessToken;
    }

    /**
     * POSTs type=streaming to /me/videos. The parsed JSON, which the service reads for
     * upload_link_secure and complete_uri, is returned; null is returned on network or JSON
     * errors.
     */
    public static JSONObject getUploadTicket(String authToken) {
        OkHttpClient client = new OkHttpClient();
        RequestBody uploadTicketBody = new FormEncodingBuilder()
                .add("type", "streaming")
                .build();

        Request request = new Request.Builder()
                .url(VIMEO_API_URL + "/me/videos")
                .post(uploadTicketBody)
                .addHeader("Authorization", "Bearer " + authToken)
                .build();

        JSONObject receivedObject = null;

        try {
            Response response = client.newCall(request).execute();
            // The body is parsed whatever the status code, so an error response that is valid JSON
            // comes back as a non-null object.
            String responseBody = response.body().string();
            receivedObject = new
                    JSONObject(responseBody);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return receivedObject;
    }

    /**
     * PUTs the whole file as video/mp4 to the ticket's upload link. CountingFileRequestBody
     * reports progress through the listener. Returns true only for a 2xx response; every exception
     * is caught and gives false.
     */
    public static boolean uploadImage(final File sourceFile, String secure_url, final String token, ProgressListener progressListener) {
        Log.d(TAG, "uploadImage() called with: sourceFile = [" + sourceFile + "], secure_url = [" + secure_url + "]");

        try {
            CountingFileRequestBody requestBody = new CountingFileRequestBody(
                    sourceFile,
                    "video/mp4",
                    progressListener);

            Request request = new Request.Builder()
                    .url(secure_url)
                    .put(requestBody)
                    .addHeader("Authorization", "Bearer " + token)
                    .build();

            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                String responseText = response.body().string();

                Log.i(TAG, "uploadImage: " + responseText);
            } else {
                response.body().close();
                // The body is closed before throwing so the connection is released; the catch
                // below turns this into false.
                throw new IOException("Unexpected code " + response);
            }
        } catch (UnknownHostException | UnsupportedEncodingException e) {
            Log.e(TAG, "Error: " + e.getLocalizedMessage(), e);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Other Error: " + e.getLocalizedMessage(), e);
            return false;
        }

        return true;
    }

    public static boolean resumeUploadImage(final File sourceFile, String secure_url, long lastByte, final String token, ProgressListener progressListener) {
        Log.d(TAG, "uploadImage() called with: sourceFile = [" + sourceFile + "], secure_url = [" + secure_url + "], lastByte = [" + lastByte + "]");
        try {
            // Only the bytes from lastByte on are sent; the range names the first and last of them.
            CountingFileRequestBody requestBody = new CountingFileRequestBody(
                    sourceFile,
                    lastByte,
                    "video/mp4",
                    progressListener);

            // With lastByte 400 and a 1000-byte file the header reads "bytes 400-999/1000".
            Request request = new Request.Builder()
                    .url(secure_url)
                    .put(requestBody)
                    .header("Content-Range", String.format("bytes %s-%s/%s", lastByte, sourceFile.length() - 1, sourceFile.length()))
                    .addHeader("Authorization", "Bearer " + token)
                    .build();

            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                String responseText = response.body().string();

                Log.i(TAG, "uploadImage: " + responseText);
            } else {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }
        } catch (UnknownHostException | UnsupportedEncodingException e) {
            Log.e(TAG, "Error: " + e.getLocalizedMessage(), e);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Other Error: " + e.getLocalizedMessage(), e);
            return false;
        }

        return true;
    }

    /**
     * Finishes an upload by sending DELETE to the ticket's complete_uri. The video link from the
     * Location header is returned; an empty string comes back on I/O error, and null if the header
     * is absent.
     */
    public static String completeUpload(String endUrl, String token) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(VIMEO_API_URL + endUrl)
                .delete()
                .addHeader("Authorization", "Bearer " + token)
                .build();
        String result = "";
        try {
            Response response = client.newCall(request).execute();
            Log.d(TAG, "completeUpload: " + response.toString() + " " + response.header("Location"));
            // No status check is made; any response without a Location header yields null, which
            // the caller treats as failure.
            result = response.header("Location");
            response.body().close();
        } catch (IOException e) {
            Log.e(TAG, "completeUpload: ", e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Shows the metadata dialog under a fixed tag. Any dialog already showing under that tag is
     * removed in the same transaction, so at most one is on screen.
     */
    public static void showVimeoVideoMetadataDialog(Activity activity, File fileToShare) {
        FragmentManager fm = ((AppCompatActivity) activity).getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        String vimeoMetadataDialogTag = "vimeoMetadataDialog";
        Fragment prev = ((AppCompatActivity) activity).getFragmentManager().findFragmentByTag(vimeoMetadataDialogTag);
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding to the back stack lets Back dismiss the dialog; show() adds the fragment and
        // commits the transaction.
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment = VimeoMetadataDialogFragment.newInstance(fileToShare, activity);
        newFragment.show(ft, vimeoMetadataDialogTag);
    }

    /**
     * PATCHes {"name", "description", "privacy": {"view"}} onto /videos/{id}. Returns false on a
     * status of 400 or above, or on an I/O error.
     */
    public static boolean editVideoMetadata(String videoID, VimeoVideoProperties videoProperties, String token) {
        boolean result = true;
        OkHttpClient client = new OkHttpClient();

        JSONObject requestJson = new JSONObject();
        JSONObject privacyJson = new JSONObject();
        try {
            requestJson.put("name", videoProperties.getName());
            requestJson.put("description", videoProperties.getDescription());
            // org.json removes a key whose value is null, so metadata fields left null are left
            // out of the PATCH body.
            privacyJson.put("view", videoProperties.getPrivacy());
            requestJson.put("privacy", privacyJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Request request = new Request.Builder()
                .url(VIMEO_API_URL + "/videos/" + videoID)
                .patch(RequestBody.create(
                        MediaType.parse(JSON),
                        requestJson.toString()))
                .addHeader("Authorization", "Bearer " + token)
                .build();

        try {
            Response response = client.newCall(request).execute();
            // Any status below 400, including redirects, counts as success.
            if (response.code() < 400) {
                Log.i(TAG, String.format("editVideoMetadata: %s %s", response.code(), response.body().string()));
            } else {
                Log.e(TAG, String.format("editVideoMetadata: %s %s", response.code(), response.body().string()));
                result = false;
            }
        } catch (IOException e) {
            Log.e(TAG, "editVideoMetadata: ", e);
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Asks the server how much of an upload it holds. Returns the number after the dash in the
     * Range header of a 308 reply, and 0 for any other status or any exception.
     */
    public long verifyUpload(String secure_url, String token) {
        long lastBytes = 0;
        Log.d(TAG, "verifyUpload() called with: secure_url = [" + secure_url + "]");
        try {

            RequestBody requestBody = new FormEncodingBuilder()
                    .add("type", "streaming")
                    .build();

            Request request = new Request.Builder()
                    .url(secure_url)
                    .put(requestBody)
                    .addHeader("Content-Range", "bytes */*")
                    .addHeader("Authorization", "Bearer " + token)
                    .build();

            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();
            response.body().close();

            if (response.code() == FILE_EXIST) {
                String rangeBytes = response.header("Range");
                Log.d(TAG, "verifyUpload: " + rangeBytes);
                // For a Range header "bytes=0-1000" the text after the dash is "1000", giving
                // 1000; a missing header throws here and the catch returns 0.
                String sizeString = rangeBytes.substring(rangeBytes.indexOf("-") + 1);
                lastBytes = Long.parseLong(sizeString);
            }
        } catch (UnknownHostException | UnsupportedEncodingException e) {
            Log.e(TAG, "Error: " + e.getLocalizedMessage(), e);
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "Other Error: " + e.getLocalizedMessage(), e);
            return 0;
        }
        return lastBytes;
    }
}
