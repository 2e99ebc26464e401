/*
 * Stand-in for com.wuman.android.auth.oauth2.store.SharedPreferencesCredentialStore (android-oauth-client; the
 * published 0.0.2 lacks hasCredentialsStored and delete(String)). A google-oauth-client CredentialStore keeping
 * each user's access token, refresh token and expiry as one JSON entry in a SharedPreferences file.
 */
package com.wuman.android.auth.oauth2.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

public class SharedPreferencesCredentialStore implements CredentialStore {
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String EXPIRATION_TIME_MILLIS = "expiration_time_millis";

    private final SharedPreferences prefs;
    private final JsonFactory jsonFactory;

    public SharedPreferencesCredentialStore(Context context, String preferencesName, JsonFactory jsonFactory) {
        this.prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        this.jsonFactory = jsonFactory;
    }

    @Override
    public boolean load(String userId, Credential credential) throws IOException {
        String json = prefs.getString(userId, null);
        if (json == null) {
            return false;
        }
        GenericJson stored = jsonFactory.fromString(json, GenericJson.class);
        credential.setAccessToken((String) stored.get(ACCESS_TOKEN));
        credential.setRefreshToken((String) stored.get(REFRESH_TOKEN));
        Object expiration = stored.get(EXPIRATION_TIME_MILLIS);
        credential.setExpirationTimeMilliseconds(expiration == null ? null : ((Number) expiration).longValue());
        return true;
    }

    @Override
    public void store(String userId, Credential credential) throws IOException {
        GenericJson stored = new GenericJson();
        putIfSet(stored, ACCESS_TOKEN, credential.getAccessToken());
        putIfSet(stored, REFRESH_TOKEN, credential.getRefreshToken());
        putIfSet(stored, EXPIRATION_TIME_MILLIS, credential.getExpirationTimeMilliseconds());
        prefs.edit().putString(userId, jsonFactory.toString(stored)).apply();
    }

    private static void putIfSet(GenericJson json, String key, Object value) {
        if (value != null) {
            json.put(key, value);
        }
    }

    @Override
    public void delete(String userId, Credential credential) {
        delete(userId);
    }

    public boolean hasCredentialsStored(String userId) {
        return prefs.contains(userId);
    }

    public void delete(String userId) {
        prefs.edit().remove(userId).apply();
    }
}
