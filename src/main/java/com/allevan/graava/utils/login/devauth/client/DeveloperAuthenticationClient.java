package com.allevan.graava.utils.login.devauth.client;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the app backend's developer authentication: POSTs a user name and password to the
 * login endpoint, which answers with the user's Cognito identity id and OpenID token.
 */
public class DeveloperAuthenticationClient {

    private static final String TAG = "DeveloperAuthClient";

    private static final String LOGIN_URL = "login";

    private final Context mContext;
    private final String  mApiUrl;

    /**
     * @param ctx Context whose default preferences keep the identity of the last login
     * @param apiUrl Base URL of the backend, ending with a slash
     */
    public DeveloperAuthenticationClient(final Context ctx, final String apiUrl) {
        mContext = ctx;
        mApiUrl = apiUrl;
    }

    /**
     * Sends the login as form parameters and blocks until the backend answers, so it must run off
     * the main thread. On success the identity id and token are stored through
     * {@link AmazonSharedPreferencesWrapper}, where the identity provider reads them.
     *
     * @return The backend's answer. No answer at all is reported as 404.
     */
    public Response login(final String username, final String password) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mApiUrl + LOGIN_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            final String body = "username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8");
            final OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();

            final int responseCode = connection.getResponseCode();
            String identityId = null;
            String token = null;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try {
                    final JSONObject json = new JSONObject(IOUtils.toString(connection.getInputStream(), "UTF-8"));
                    identityId = json.optString("identityId", null);
                    token = json.optString("token", null);
                } catch (JSONException e) {
                    Log.e(TAG, "Unreadable login answer", e);
                }
            } else {
                Log.w(TAG, "Login refused: " + responseCode);
            }

            final Response response = new Response(responseCode, identityId, token);
            if (response.requestWasSuccessful()) {
                AmazonSharedPreferencesWrapper.storeIdentity(PreferenceManager.getDefaultSharedPreferences(mContext),
                        identityId, token);
            }
            return response;
        } catch (IOException e) {
            Log.e(TAG, "Login request failed", e);
            return new Response(HttpURLConnection.HTTP_NOT_FOUND, null, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
