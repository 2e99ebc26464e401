/*
 * Holds one process-wide Google sign-in configuration and the account the app treats as signed in.
 * getInstance builds the options once: they ask for an ID token for the server client id, plus
 * email and profile. Every client made later reuses those same options, whether it serves an
 * activity screen, silent sign-in or sign-out. The account field changes only through
 * setGoogleAccount and signOut, so a caller must pass the silentSignIn result to setGoogleAccount
 * before isUserSignedIn reports it.
 */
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
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Singleton around Google Sign-In: the sign-in options (with the ID token that Cognito takes),
 * the clients the screens start the sign-in with, and the signed-in account.
 */
public class GoogleSignInHelper implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GoogleSignInHelper";

    /**
     * Created lazily by getInstance; later calls return this instance whatever context they pass.
     */
    private static GoogleSignInHelper mInstance;

    /**
     * Always the application context, so the singleton does not keep alive whichever activity
     * first asked for it.
     */
    private final Context             mContext;
    private final GoogleSignInOptions mSignInOptions;
    /** Null while no Google user is signed in */
    private GoogleSignInAccount       mGoogleAccount;

    private GoogleSignInHelper(final Context ctx) {
        mContext = ctx;
        // Asking for an ID token needs the server client id resource; accounts signed in with
        // these options then carry a token issued for that client.
        mSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(ctx.getString(R.string.server_client_id))
                .requestEmail()
                .requestProfile()
                .build();
    }

    /**
     * Synchronized so two threads calling it first at the same moment cannot build two instances.
     */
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
        // enableAutoManage connects and disconnects the client with the activity's lifecycle and
        // sends connection failures to onConnectionFailed below.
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
        GoogleSignIn.getClient(mContext, mSignInOptions).silentSignIn()
                .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            // The Task result is rewrapped as a GoogleSignInResult with
                            // RESULT_SUCCESS, so callers keep using the ResultCallback interface.
                            callback.onResult(new GoogleSignInResult(task.getResult(), Status.RESULT_SUCCESS));
                        } else {
                            // Only an ApiException carries a status code; any other failure is
                            // reported as INTERNAL_ERROR, and either way the callback gets a null
                            // account with that code.
                            int statusCode = task.getException() instanceof ApiException
                                    ? ((ApiException) task.getException()).getStatusCode()
                                    : CommonStatusCodes.INTERNAL_ERROR;
                            Log.w(TAG, "Silent sign-in failed: " + CommonStatusCodes.getStatusCodeString(statusCode));
                            callback.onResult(new GoogleSignInResult(null, new Status(statusCode)));
                        }
                    }
                });
    }

    public void signOut() {
        // The local account is cleared first, so isUserSignedIn is false at once, without waiting
        // for the sign-out task returned below.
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
        // Failures are only logged; nothing here retries or changes the stored account.
        Log.w(TAG, "Google API connection failed: " + connectionResult);
    }
}
