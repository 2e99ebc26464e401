package com.allevan.graava.utils.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSAbstractCognitoIdentityProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentity;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.allevan.graava.R;
import com.allevan.graava.utils.login.devauth.client.AmazonSharedPreferencesWrapper;
import com.allevan.graava.utils.login.devauth.client.DeveloperAuthenticationClient;

/**
 * Cognito identity provider for the users that log in with e-mail and password against the app
 * backend (developer authenticated identities). The backend answers a login with the user's
 * identity id and OpenID token, which this provider hands to Cognito on refresh.
 */
public class DeveloperAuthenticationProvider extends AWSAbstractCognitoIdentityProvider {

    private static final String TAG = "DeveloperAuthProvider";

    /** Developer provider name set up for the identity pool; it keys the login in the logins map */
    private static final String DEVELOPER_PROVIDER_NAME = "login.allevan.graava";

    /** Client of the backend login, shared with the login task */
    private static DeveloperAuthenticationClient devAuthClient;

    private final Context mContext;

    public DeveloperAuthenticationProvider(final String accountId, final String identityPoolId, final Context ctx,
                                           final Regions region) {
        super(accountId, identityPoolId, identityClient(ctx, region));
        mContext = ctx;
        devAuthClient = new DeveloperAuthenticationClient(ctx, ctx.getResources().getString(R.string.graava_api_url));
    }

    /**
     * Cognito Identity client of the region, at the endpoint that R.string.cognito_identity_url names.
     */
    private static AmazonCognitoIdentityClient identityClient(final Context ctx, final Regions region) {
        final AmazonCognitoIdentityClient client = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        client.setRegion(Region.getRegion(region));
        client.setEndpoint(ctx.getResources().getString(R.string.cognito_identity_url));
        return client;
    }

    /**
     * Returns the backend client. The provider must have been created first (CognitoSyncClientManager.init).
     */
    public static DeveloperAuthenticationClient getDevAuthClientInstance() {
        if (devAuthClient == null) {
            throw new IllegalStateException("DeveloperAuthenticationProvider not created yet");
        }
        return devAuthClient;
    }

    /**
     * The Cognito Identity client this provider asks for identities, for the credentials provider to ask for credentials.
     */
    AmazonCognitoIdentity getIdentityClient() {
        return cib;
    }

    @Override
    public String getProviderName() {
        return DEVELOPER_PROVIDER_NAME;
    }

    /**
     * Starts the login on a background task.
     *
     * @return The running task, so that the caller can cancel it
     */
    public AsyncTask<LoginCredentials, Void, Void> login(final String username, final String password, final Context ctx,
                                                         final LoginListener listener) {
        return new DeveloperAuthenticationTask(ctx, listener).execute(new LoginCredentials(username, password));
    }

    /**
     * With a developer login in the logins map, the identity id and token are the ones the backend
     * handed out at login. Any other login takes the provider's usual way.
     */
    @Override
    public String refresh() {
        setToken(null);
        if (loginsMap != null && loginsMap.containsKey(getProviderName())) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            final String identity = AmazonSharedPreferencesWrapper.getIdentityId(prefs);
            final String token = AmazonSharedPreferencesWrapper.getToken(prefs);
            if (identity != null && token != null) {
                Log.d(TAG, "refresh: developer authenticated identity " + identity);
                update(identity, token);
                return token;
            }
        }
        return super.refresh();
    }
}
