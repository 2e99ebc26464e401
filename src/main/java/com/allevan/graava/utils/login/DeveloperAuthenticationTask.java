/*
 * An AsyncTask that logs in with developer authentication on a background thread and reports the
 * outcome on the UI thread through a LoginListener. On success it registers the login with
 * CognitoSyncClientManager, saves it in preferences, and then refreshes the identity. On failure
 * it turns the response code into a message.
 */
package com.allevan.graava.utils.login;

import android.content.Context;
import android.os.AsyncTask;

import com.allevan.graava.R;
import com.allevan.graava.utils.login.devauth.client.Response;

public class DeveloperAuthenticationTask extends AsyncTask<LoginCredentials, Void, Void> {

    private final Context mContext;
    private LoginListener mListener;
    private int           mErrorCode;
    private boolean       isSuccessful;
    private String        userName;

    public DeveloperAuthenticationTask(final Context ctx, final LoginListener listener){
        mContext=ctx;
        mListener=listener;
    }
    @Override
    protected Void doInBackground(LoginCredentials... loginCreds) {
        // Login with developer authentication
        final Response devAuthResponse =
                DeveloperAuthenticationProvider.getDevAuthClientInstance().login(loginCreds[0].getUsername(), loginCreds[0].getPassword());

        // These fields are written in doInBackground and read in onPostExecute, and AsyncTask
        // makes them visible across the two threads.
        isSuccessful=devAuthResponse.requestWasSuccessful();
        userName=loginCreds[0].getUsername();

        // The provider name is taken from the credentials provider's identity provider, so
        // CognitoSyncClientManager must have been initialized in developer-authenticated mode.
        // addLogins runs before saveLogin, and the refresh runs last.
        if (isSuccessful) {
            // Add the developer login to the credentials provider
            CognitoSyncClientManager.addLogins(
              ((DeveloperAuthenticationProvider)CognitoSyncClientManager.getCredentialsProvider().getIdentityProvider()).getProviderName(),
                 userName
            );

            // save the keys
            DeveloperAuthentication.getInstance().saveLogin(
                    ((DeveloperAuthenticationProvider)CognitoSyncClientManager.getCredentialsProvider().getIdentityProvider()).getProviderName(),
                    userName
            );

            // Force a refresh of the identity
            CognitoSyncClientManager.getCredentialsProvider().getIdentityProvider().refresh();
        }

        // The response code is recorded for both outcomes, but only a failure uses it.
        mErrorCode=devAuthResponse.getResponseCode();
        return null;
    }

    @Override protected void onPostExecute(Void response) {
        // A cancelled task reports nothing to the listener.
        if (! isCancelled()) {
            if (!isSuccessful) {
                // Set the error message
                if (mListener != null) {
                    String errMsg = "";
                    switch (mErrorCode) {
                        // A 404 is shown as the no-internet message, and any other failing code,
                        // for example 401, gets the generic login-failed text.
                        case 404:
                            errMsg = mContext.getResources().getString(R.string.error_no_internet_connection);
                            break;

                        default:
                            errMsg = mContext.getResources().getString(R.string.login_failed);
                    }
                    mListener.onError(errMsg, mErrorCode);
                }
            }
            else {
                // Notify the user
                if (mListener != null) {
                    mListener.onSuccess();
                }
            }
        }
    }
}
