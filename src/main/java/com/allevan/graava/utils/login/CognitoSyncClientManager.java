/*
 * Sets up one process-wide Amazon Cognito credentials provider and sync client, feeds it login
 * tokens from Facebook, Google or developer authentication, and writes the user's profile into a
 * "userInfo" dataset. init must run first, because addLogins and getInstance throw
 * IllegalStateException while the sync client is null. All state is static except the two Facebook
 * trackers, which startCredentialsSyncClientManager creates on an instance and
 * stopCredentialsSyncClientManager stops. startCredentialsSyncClientManager restores each
 * available session: Facebook goes through a background addLogins followed by
 * storeUserInfoInCognitoDataset, the developer login is read back from preferences, and Google
 * goes through a silent sign-in that ends in addLogins. addLogins coordinates concurrent refreshes
 * through refreshingProvider, its lock and the class monitor.
 */
package com.allevan.graava.utils.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.amazonaws.auth.AWSAbstractCognitoIdentityProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.model.Credentials;
import com.amazonaws.services.cognitoidentity.model.GetCredentialsForIdentityRequest;
import com.amazonaws.services.cognitoidentity.model.GetCredentialsForIdentityResult;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.utils.NetworkUtils;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ResultCallback;
import com.instabug.library.Instabug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Utility class used to configure and provide access to the {@link CognitoSyncManager} clients
 *
 */
public class CognitoSyncClientManager {
    // CONSTANTS ****************
    private static final String TAG = "CognitoSyncClientManage";

    // We default to US_EAST_1, but this can be changed if you created your identity pool
    // in another region
    private static final Regions REGION = Regions.US_EAST_1;

    /**
     * These are the keys under which Cognito expects a Google ID token and a Facebook access token
     * in the logins map; storeUserInfoInCognitoDataset looks for the same keys to decide which
     * profile to write.
     */
    private static final String GOOGLE_PROVIDER_NAME = "accounts.google.com";
    private static final String FACEBOOK_PROVIDER_NAME = "graph.facebook.com";
    /**
     * A refresh runs only while the incremented refreshTryCount stays below this value. Starting
     * from 0, two calls whose refresh threw leave the count at 2, so the third call increments it
     * to 3, skips the refresh and resets it.
     */
    private static final int MaxRefreshTryCount = 3;
    // *****************************

    // VARIABLES ********************
    private static Context                          mContext;
    /**
     * Stays null until init runs, and serves as the "initialized" flag that init, addLogins and
     * getInstance check.
     */
    private static CognitoSyncManager               syncClient;
    /**
     * Set only by init in developer-authenticated mode; the overridden startSession casts it to
     * DeveloperAuthenticationProvider to reach its identity client.
     */
    protected static AWSAbstractCognitoIdentityProvider developerIdentityProvider;
    private static CognitoCachingCredentialsProvider credentialsProvider=null;

    // A flag indicating whether developer-authenticated identities should be used
    private static boolean                          useDeveloperAuthenticatedIdentities = true;
    /**
     * Instance state, filled in by startCredentialsSyncClientManager; the profile field is
     * replaced on every profile change.
     */
    private              Profile                    mFBProfile;
    private              ProfileTracker             mFBProfileTracker;
    /**
     * Stays null until startCredentialsSyncClientManager runs, which is why
     * stopCredentialsSyncClientManager checks it.
     */
    private              AccessTokenTracker         mFBAccessTokenTracker;

    /**
     * Notified from the Facebook profile tracker on every profile change; any null entry is
     * removed during notification.
     */
    private static List<CredentialsListener>        mCredentialsListenerList=new ArrayList<>();
    /**
     * Holds the provider key whose refresh is in progress, or an empty string when none is. A
     * second addLogins for the same provider returns without refreshing while the first one is
     * still running.
     */
    private static String                           refreshingProvider = "";
    /**
     * Guards only refreshingProvider; the refresh itself is serialized on the class monitor.
     */
    private static Object                           refreshingProviderLock = new Object();
    /**
     * Reset to 0 after any attempt that does not throw, so it only builds up across calls whose
     * refresh threw.
     */
    private static int                              refreshTryCount   = 0;
    // ******************************************************************************************
    // *** CONSTRUCTOR,SINGLETON,INITIALIZATION - BEGIN ****************************************
    // ******************************************************************************************
    public static void init(Context ctx){
        // Once the sync client exists, later calls do nothing, so the first context and identity
        // pool stay in effect for the process.
        if (syncClient==null){
            mContext=ctx;

            // The identity pool id is read from string resources and shared by both kinds of
            // credentials provider.
            String identityPoolId = mContext.getResources().getString(R.string.identity_pool);

            // Initialize the Amazon Cognito credentials provider
            if ( useDeveloperAuthenticatedIdentities ) {
                // The credentials provider below wraps this developer provider, and its overridden
                // startSession talks to Cognito through it.
                developerIdentityProvider = new DeveloperAuthenticationProvider(
                        null, identityPoolId, mContext, Regions.US_EAST_1);
                // An anonymous subclass is used so that startSession can be overridden.
                credentialsProvider = new CognitoCachingCredentialsProvider(
                        mContext, developerIdentityProvider, REGION) {
                    /**
                     * The SDK's enhanced flow, asked of the identity provider's own Cognito Identity client, so that
                     * the credentials come from the endpoint the settings name.
                     */
                    @Override
                    protected void startSession() {
                        // Asks the developer provider for a fresh token. When a non-empty one
                        // comes back, it replaces the cached logins with a single entry under the
                        // provider's logins key; otherwise the existing logins are sent unchanged.
                        token = developerIdentityProvider.refresh();
                        Map<String, String> logins = getLogins();
                        if (token != null && !token.isEmpty()) {
                            logins = new HashMap<String, String>();
                            logins.put(getLoginsKey(), token);
                        }
                        // Exchanges the cached identity id and the chosen logins for temporary AWS
                        // credentials through the developer provider's own identity client.
                        GetCredentialsForIdentityResult result = ((DeveloperAuthenticationProvider) developerIdentityProvider)
                                .getIdentityClient().getCredentialsForIdentity(new GetCredentialsForIdentityRequest()
                                        .withIdentityId(getIdentityId()).withLogins(logins));
                        Credentials credentials = result.getCredentials();
                        // The expiration is stored alongside the keys so the caching provider
                        // knows when it has to start a new session.
                        sessionCredentials = new BasicSessionCredentials(credentials.getAccessKeyId(),
                                credentials.getSecretKey(), credentials.getSessionToken());
                        setSessionCredentialsExpiration(credentials.getExpiration());
                        // Cognito can answer with a different identity id than the cached one, and
                        // the returned id is adopted so that later requests and the cache use it.
                        if (!result.getIdentityId().equals(getIdentityId())) {
                            setIdentityId(result.getIdentityId());
                        }
                    }
                };
                Log.i(TAG, "Using developer authenticated identities");
            } else {
                // Without developer identities, the provider is built from the pool id alone, and
                // logins are added to it later through addLogins.
                credentialsProvider = new CognitoCachingCredentialsProvider(
                        mContext, identityPoolId, REGION);
                Log.i(TAG, "Developer authenticated identities is not configured");
            }

            // Initialize the Cognito Sync client
            syncClient = new CognitoSyncManager(mContext, REGION, credentialsProvider);
        }

    }

    /**
     * Adds additional logins to an existing cognito session
     *
     * @param provider provider It can be Facebook, Google or developer authenticated
     * @param token token received by the provider
     */
    public static void addLogins(String provider, String token){
        // Precondition: init must already have created the sync client and credentials provider.
        if (syncClient==null)
            throw new IllegalStateException("CognitoSyncClientManager not initialized yet");

        // before anything, check if the provider field is already set with this
        // value
        Map<String, String> logins = credentialsProvider.getLogins();

        // getLogins can give null when no login has been set yet, so an empty map is used instead.
        if (logins == null)
            logins = new HashMap<String, String>();

        // check if it is already set with the current provider
        if (!logins.containsKey(provider) || !logins.get(provider).equals(token)) {
            // that is a new token, so put it in the logins map
            Log.d(TAG, "logins.put '" + provider + "'");
            // Only a new provider or a changed token reaches here, so an unchanged token leaves
            // the provider's logins untouched.
            logins.put(provider, token);

            // The whole map is written back, so tokens from other providers stay alongside the new
            // one.
            credentialsProvider.setLogins(logins);
        }

        // When offline, the logins are only stored and no refresh is attempted.
        if (NetworkUtils.isConnectedToInternet(mContext)) {
            // Checking and setting under one lock keeps two callers for the same provider from
            // both going on to refresh.
            synchronized (refreshingProviderLock) {
                if (refreshingProvider.equals(provider))
                    return;

                refreshingProvider = provider;
            }

            // Holding the class monitor makes refreshes for different providers run one at a time.
            synchronized (CognitoSyncClientManager.class) {
            try {
                Log.d(TAG, "credentialsProvider.refresh()");
                refreshTryCount++;
                if (refreshTryCount < MaxRefreshTryCount) {
                    Log.d(TAG, "addLogins: Make refresh attempt: " + refreshTryCount);
                    // refresh performs network calls and blocks the calling thread until it
                    // finishes.
                    credentialsProvider.refresh();
                }
                else
                    Log.e(TAG, "addLogins: Refresh error - Exceed max retry count! Give up.");

                // Reached only when refresh did not throw, or when the attempt was skipped.
                refreshTryCount = 0;
            } catch (Exception e) {
                // The exception is logged and swallowed, and because the counter is not reset, the
                // next call's attempt counts on from here.
                Log.e(TAG, "addLogins: Refresh error", e);
            }
            }

            // Cleared after either outcome so that a later addLogins for this provider can refresh
            // again.
            synchronized (refreshingProviderLock) {
                refreshingProvider = "";
            }
        }
    }

    // ******************************************************************************************
    // *** CONSTRUCTOR,SINGLETON,INITIALIZATION - END *******************************************
    // ******************************************************************************************

    /**
     * Returns a CognitoSyncManager instance.
     *
     * @throws IllegalStateException if the {@link #init(Context)} method is not called first
     */
    public static CognitoSyncManager getInstance() {
        if (syncClient == null) {
            throw new IllegalStateException("CognitoSyncClientManager not initialized yet");
        }
        return syncClient;
    }

    // ******************************************************************************************
    // *** GOOGLE  *****************************************************************************
    // ******************************************************************************************
    public static void setGoogleSession(final GoogleSignInAccount acct){
        // A null account, such as one from a failed silent sign-in, is ignored.
        if (acct!=null){
            Log.i(TAG,"Set new Google token");
            // The account's ID token is what gets registered under the Google logins key.
            addLogins(GOOGLE_PROVIDER_NAME,acct.getIdToken());
        }

    }
    // ******************************************************************************************
    // *** FACEBOOK  ****************************************************************************
    // ******************************************************************************************

    private static void setFacebookSession(final AccessToken accessToken){
        // addLogins runs on a Bolts background thread because its refresh blocks. The continuation
        // runs only if that task neither failed nor was cancelled, so an uninitialized manager
        // writes no dataset.
        Task.callInBackground(new Callable<Void>() {
            public Void call() throws Exception {
                Log.i(TAG,"Set new facebook token");
                addLogins(FACEBOOK_PROVIDER_NAME,accessToken.getToken());
                return null;
            }
        }).onSuccess(new Continuation<Void, Void>() {
            public Void then(Task<Void> task) throws Exception {
                storeUserInfoInCognitoDataset();
                return null;
            }
        });
    }

    // ******************************************************************************************
    // *** DEVELOPER AUTHENTICATION  **********************************************************
    // ******************************************************************************************

    private static void setDeveloperAuthenticationSession(){
        // Both values come from default shared preferences and are empty strings when nothing has
        // been saved.
        String prov=    DeveloperAuthentication.getInstance().getProviderName();
        String identity=DeveloperAuthentication.getInstance().getLogin();

        // The login is added only when a provider name and a login were both stored, which
        // saveLogin does together.
        if ((prov != null) && !prov.isEmpty() &&
            (identity != null) && !identity.isEmpty()) {
            // The stored login name itself is sent as the token for the developer provider.
            addLogins(DeveloperAuthentication.getInstance().getProviderName(),
                      DeveloperAuthentication.getInstance().getLogin());
        }
    }


    // ******************************************************************************************
    // *** ID - BEGIN **************************************************************************
    // ******************************************************************************************

    /**
     * Returns a CognitoCachingCredentialsProvider instance.
     */
    public static CognitoCachingCredentialsProvider getCredentialsProvider(){
        // Returns null until init has run.
        return credentialsProvider;
    }

    /**
     * The cached identity id is tried first.
     */
    public static String getIdentityId(){
        String identity =getCredentialsProvider().getCachedIdentityId();

        if (identity==null || identity.length()<=0){
            // With no cached id, the id is fetched on a background thread while the caller blocks
            // on waitForCompletion. An interrupt makes the method return null.
            Task<String> mTask = Task.callInBackground(new Callable<String>() {
                public String call() throws Exception {
                    return getCredentialsProvider().getIdentityId();
                }
            });
            try {
                mTask.waitForCompletion();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
            identity= mTask.getResult();
        }
        return identity;
    }
    // ******************************************************************************************
    // *** ID - END   **************************************************************************
    // ******************************************************************************************

    // ******************************************************************************************
    // *** CREDENTIALS - BEGIN *****************************************************************
    // ******************************************************************************************
    /**
     * Returns whether the user is logged in with Facebook, Google or developer authentication.
     * @return true if the user is logged in with Facebook, Google or developer authentication.
     */
    public static boolean isUserLoggedIn() {
        // Requires a credentials provider with a cached identity id, plus at least one of a
        // current Facebook token, a stored developer login, or a signed-in Google account, checked
        // in that order. Before init the provider is null and the result is false.
        return CognitoSyncClientManager.getCredentialsProvider()!=null  &&
               CognitoSyncClientManager.getCredentialsProvider().getCachedIdentityId()!=null  &&
                (AccessToken.getCurrentAccessToken()!=null              ||
                 !DeveloperAuthentication.getInstance().getLogin().isEmpty()         ||
                 GoogleSignInHelper.getInstance(Graava.getAppContext()).isUserSignedIn());
    }

    /**
     * Returns whether the user has decided to skip the login step.  This method returns false if
     * the user is already logged in with the application.
     * @return true if the user has decided to skip login and is not already logged in.
     */
    public static boolean isLoginSkipped() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Graava.getAppContext());
        // A stored skip flag counts only while no login is active, so logging in overrides it
        // without clearing it.
        return prefs.getBoolean("IS_LOGIN_SKIPPED", false) && !isUserLoggedIn();
    }

    /**
     * Sets whether the user explicitly decides to skip login.
     * @param skipLogin True if the user is to skip the login step, false otherwise
     */
    public static void setSkipLogin(boolean skipLogin) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Graava.getAppContext());
        // apply commits the change asynchronously.
        prefs.edit().putBoolean("IS_LOGIN_SKIPPED", skipLogin).apply();
    }

    public static void addListener(CredentialsListener listener){
        // There is no duplicate check, so a listener added twice is notified twice.
        mCredentialsListenerList.add(listener);
    }

    public static void removeListener(CredentialsListener listener){
        mCredentialsListenerList.remove(listener);
    }

    public static void storeUserInfoInCognitoDataset() {
        // getIdentityId can block while the identity id is fetched.
        Log.d(TAG,"Synchronizing Cognito dataset for user: "+getIdentityId());

        // The provider keys present in the logins map pick the profile source: Facebook first,
        // then Google, then the developer provider, and otherwise only the language is written.
        Map<String,String> logins = credentialsProvider.getLogins();

        // Every outcome of synchronize is discarded: the void hooks are empty and each boolean
        // hook answers false.
        final Dataset.SyncCallback syncCallback =       new Dataset.SyncCallback() {
                @Override public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                }
                @Override public boolean onConflict(Dataset dataset,   List<SyncConflict> conflicts) { return false;}
                @Override public boolean onDatasetDeleted(Dataset dataset, String datasetName){ return false; }
                @Override public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) { return false; }
                @Override public void onFailure(DataStorageException dse) {}
        };

        // Read up front, although only the Google branch uses the account; a null account makes
        // that branch fall through to the developer check.
        GoogleSignInAccount acct= GoogleSignInHelper.getInstance(Graava.getAppContext()).getGoogleAccount();

        if (logins.containsKey(FACEBOOK_PROVIDER_NAME)) {

            // A Graph /me request for the current Facebook token; the dataset is written only
            // inside its callback.
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {

                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            // Only an error-free response writes the dataset; an error is just
                            // logged.
                            if (response.getError() == null) {

                                String email = object.optString("email");
                                String fbId = object.optString("id");
                                String firstName = object.optString("first_name");
                                String lastName = object.optString("last_name");
                                String fullName = object.optString("name");

                                // Every branch opens the same "userInfo" dataset. Source-specific
                                // keys carry a facebook_ or google_ prefix, while email, name and
                                // lang are shared.
                                final Dataset ds = CognitoSyncClientManager.getInstance().openOrCreateDataset("userInfo");

                                if (email != null) {
                                    ds.put("email", email);
                                }
                                if (fbId != null) {
                                    ds.put("facebook_id", fbId);
                                }
                                if (firstName != null) {
                                    ds.put("facebook_first_name", firstName);
                                }
                                if (lastName != null) {
                                    ds.put("facebook_last_name", lastName);
                                }
                                if (fullName != null) {
                                    ds.put("name", fullName);
                                }

                                // The language is stored in Locale's toString form, for example
                                // "en_US", and every branch writes it.
                                ds.put("lang", Locale.getDefault().toString());

                                // synchronize runs asynchronously and reports to syncCallback,
                                // which ignores the result.
                                ds.synchronize(syncCallback);

                            } else {
                                Log.d(TAG, "Error getting /user/me from facebook: " + response.getError().getErrorMessage());
                            }
                        }

                    });
            Bundle parameters = new Bundle();
            // Limits the response to the fields read by the optString calls above.
            parameters.putString("fields", "id, name, first_name, last_name, email");
            request.setParameters(parameters);
            // The method returns before the Facebook profile has been fetched or stored.
            request.executeAsync();

        } else if (logins.containsKey(GOOGLE_PROVIDER_NAME) && (acct!=null)) {

            String email            = acct.getEmail();
            String googleId         = acct.getId();
            String googleFirstName  = acct.getGivenName();
            String googleLastName   = acct.getFamilyName();
            String googleFullName   = acct.getDisplayName();
            // Each Google value is written only when the account supplies it.
            final Dataset ds = getInstance().openOrCreateDataset("userInfo");

            if (email != null) {
                ds.put("email", email);
            }
            if (googleId != null) {
                ds.put("google_id", googleId);
            }
            if (googleFirstName != null) {
                ds.put("google_first_name", googleFirstName);
            }
            if (googleLastName != null) {
                ds.put("google_last_name", googleLastName);
            }
            if (googleFullName != null) {
                ds.put("name", googleFullName);
            }

            ds.put("lang", Locale.getDefault().toString());

            ds.synchronize(syncCallback);

        } else if (logins.containsKey(DeveloperAuthentication.getInstance().getProviderName())){
            // In the developer branch the stored login name is written as the email.
            final Dataset ds = getInstance().openOrCreateDataset("userInfo");

            ds.put("email", DeveloperAuthentication.getInstance().getLogin());
            ds.put("lang", Locale.getDefault().toString());
            ds.synchronize(syncCallback);

        } else {
            // Skipped logins...
            final Dataset ds = getInstance().openOrCreateDataset("userInfo");
            // With no recognized login, only the language is synchronized.
            ds.put("lang", Locale.getDefault().toString());
            ds.synchronize(syncCallback);
        }

    }
    // ******************************************************************************************
    // *** CREDENTIALS - END *******************************************************************
    // ******************************************************************************************


    public void stopCredentialSyncClientManager() {
        // Both trackers are null if startCredentialsSyncClientManager never ran on this instance.
        if (mFBAccessTokenTracker!=null)
            mFBAccessTokenTracker.stopTracking();

        if (mFBProfileTracker!=null)
            mFBProfileTracker.stopTracking();
    }

    /**
     * init must have run first, because the session setters below end in addLogins, which throws
     * otherwise; the developer path does this synchronously on the calling thread.
     */
    public void startCredentialsSyncClientManager() {
        // ------------------------------------------------------------------------------------------------
        // Start Facebook if available
        // ------------------------------------------------------------------------------------------------
        AccessToken mFBAccessToken = AccessToken.getCurrentAccessToken();
        // The Facebook session is restored only when both the token and the profile are present.
        mFBProfile = Profile.getCurrentProfile();

        // Did we restored Facebook credentials?
        if (mFBAccessToken!=null && mFBProfile!=null) {
            // yes, so set them...
            setFacebookSession(mFBAccessToken);
        }
        else {
            // Only logged; the trackers below still start so that a later Facebook login is picked
            // up.
            Log.e(TAG,"It's not possible to obtain Facebook user credentials");
        }

        // Listeners hear about every profile change, including a change to null on logout.
        mFBProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                mFBProfile = currentProfile;
                if (currentProfile != null) {
                    // The profile name is attached to the Instabug user data only when a profile
                    // exists.
                    Instabug.setUserData("Facebook " + mFBProfile.getName());
                }

                // An explicit iterator is used so that null listeners can be removed while the
                // list is being walked.
                Iterator<CredentialsListener> iter=mCredentialsListenerList.iterator();
                while (iter.hasNext()) {
                    CredentialsListener listener=iter.next();
                    if (listener==null) {
                        iter.remove();
                    }
                    else {
                        listener.onCredentialsChange();
                    }
                }
            }
        };

        mFBProfileTracker.startTracking();

        // Access token tracker
        mFBAccessTokenTracker=new AccessTokenTracker() {
            // A new non-null token re-runs the Facebook session setup, while a change to null is
            // ignored.
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken!=null) {
                    setFacebookSession(currentAccessToken);
                }
            }
        };


        // ------------------------------------------------------------------------------------------------
        // Start Developer authentication if available
        // ------------------------------------------------------------------------------------------------
        setDeveloperAuthenticationSession();


        // ------------------------------------------------------------------------------------------------
        // start Google if available
        // ------------------------------------------------------------------------------------------------
        GoogleSignInHelper.getInstance(Graava.getAppContext()).silentSignIn(new ResultCallback<GoogleSignInResult>() {
            @Override
            public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                // The account is stored on the helper before the session is set, so isUserLoggedIn
                // and storeUserInfoInCognitoDataset can see it.
                GoogleSignInHelper.getInstance(Graava.getAppContext()).setGoogleAccount(googleSignInResult.getSignInAccount());
                setGoogleSession(googleSignInResult.getSignInAccount());
            }
        });
    }


    /**
     * Implemented by callers registered through addListener and called on every Facebook profile
     * change.
     */
    public interface CredentialsListener {
        void onCredentialsChange();
    }
}
