package com.allevan.graava.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allevan.graava.R;
import com.allevan.graava.utils.SettingsSharedPreferences;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Registers the app for push messages: gets the push token for the app's sender id and records
 * it, with whether the registration went through.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    /** Scope of a token for push messages */
    private static final String PUSH_SCOPE = "GCM";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), PUSH_SCOPE);
            Log.i(TAG, "Push registration token: " + token);
            sharedPreferences.edit()
                    .putString(SettingsSharedPreferences.CGM_TOKEN, token)
                    .putBoolean(SettingsSharedPreferences.CGM_TOKEN_SENT_TO_SERVER, true)
                    .apply();
        } catch (IOException e) {
            // Left false, so that the next sign-in tries again.
            Log.e(TAG, "Push registration failed", e);
            sharedPreferences.edit().putBoolean(SettingsSharedPreferences.CGM_TOKEN_SENT_TO_SERVER, false).apply();
        }
    }
}
