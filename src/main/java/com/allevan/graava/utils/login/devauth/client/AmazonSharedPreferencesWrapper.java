package com.allevan.graava.utils.login.devauth.client;

import android.content.SharedPreferences;

/**
 * Keeps the developer authenticated identity (Cognito identity id and OpenID token handed out by
 * the backend at login) in the given preferences, and wipes it on logout.
 */
public class AmazonSharedPreferencesWrapper {

    private static final String DEVAUTH_IDENTITY_ID = "devauth_identity_id";
    private static final String DEVAUTH_TOKEN = "devauth_token";

    /**
     * Stores the identity id and token of the last successful login
     */
    public static void storeIdentity(final SharedPreferences sharedPreferences, final String identityId, final String token) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DEVAUTH_IDENTITY_ID, identityId);
        editor.putString(DEVAUTH_TOKEN, token);
        editor.commit();
    }

    /**
     * @return The stored identity id, or null when none is stored
     */
    public static String getIdentityId(final SharedPreferences sharedPreferences) {
        return sharedPreferences.getString(DEVAUTH_IDENTITY_ID, null);
    }

    /**
     * @return The stored token, or null when none is stored
     */
    public static String getToken(final SharedPreferences sharedPreferences) {
        return sharedPreferences.getString(DEVAUTH_TOKEN, null);
    }

    /**
     * Removes the stored identity id and token. The other values of the preferences stay.
     */
    public static void wipe(final SharedPreferences sharedPreferences) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(DEVAUTH_IDENTITY_ID);
        editor.remove(DEVAUTH_TOKEN);
        editor.commit();
    }
}
