package com.allevan.graava.utils.login;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.allevan.graava.R;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

/**
 * Singleton around Google Sign-In: the sign-in options (with the ID token that Cognito takes),
 * the clients the screens start the sign-in with, and the signed-in account.
 */
public class GoogleSignInHelper implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GoogleSignInHelper";

    private static GoogleSignInHelper mInstance;

    private final Context             mContext;
    private final GoogleSignInOptions mSignInOptions;
    /** Null while no Google user is signed in */
    private GoogleSignInAccount       mGoogleAccount;

    private GoogleSignInHelper(final Context ctx) {
        mContext = ctx;
        mSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(ctx.getString(R.string.server_client_id))
                .requestEmail()
                .requestProfile()
                .build();
    }

    public static synchronized GoogleSignInHelper getInstance(final Context ctx) {
        if (mInstance == null) {
            mInstance = new GoogleSignInHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Builds a client with the sign-in API, connected and disconnected with the activity's
     * lifecycle. Call it once per activity.
     */
    public GoogleApiClient getGoogleApiClient(final Context ctx, final FragmentActivity activity) {
        return new GoogleApiClient.Builder(ctx)
                .enableAutoManage(activity, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, mSignInOptions)
                .build();
    }

    /**
     * Signs the last Google user in again without any UI. The callback gets a result without an
     * account when that is not possible.
     */
    public void silentSignIn(final ResultCallback<GoogleSignInResult> callback) {
        Auth.GoogleSignInApi.silentSignIn(GoogleSignIn.getClient(mContext, mSignInOptions).asGoogleApiClient())
                .setResultCallback(callback);
    }

    public void signOut() {
        mGoogleAccount = null;
        GoogleSignIn.getClient(mContext, mSignInOptions).signOut();
    }

    public boolean isUserSignedIn() {
        return mGoogleAccount != null;
    }

    public GoogleSignInAccount getGoogleAccount() {
        return mGoogleAccount;
    }

    public void setGoogleAccount(final GoogleSignInAccount account) {
        mGoogleAccount = account;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.w(TAG, "Google API connection failed: " + connectionResult);
    }
}
