/*
 * Runs the settings screen: it shows which social accounts are connected, lets the user connect or
 * disconnect each one, edits preferences for notifications, grid lines and output video quality,
 * and handles log in, log out and in-app purchase entry points. onCreate fills every label from
 * the current login state and from the default SharedPreferences, and the click handlers named in
 * the layout then change that state and update the matching label. Google and Facebook logins
 * return through onActivityResult, while Vimeo, Vine and Instagram report back through callbacks.
 * Facebook profile updates arrive later through onCredentialsChange, and onDestroy unregisters
 * that listener.
 */
package com.allevan.graava.views.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;
import com.allevan.graava.BuildConfig;
import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.instagram.InstagramApp;
import com.allevan.graava.mediaTasks.vimeo.support.VimeoAPIHelper;
import com.allevan.graava.mediaTasks.vine.support.VineAPIHelper;
import com.allevan.graava.session.Session;
import com.allevan.graava.utils.CommonIntents;
import com.allevan.graava.utils.SettingsSharedPreferences;
import com.allevan.graava.utils.SocialMediaType;
import com.allevan.graava.utils.inAppBilling.IabKeyStore;
import com.allevan.graava.utils.inAppBilling.InAppProduct;
import com.allevan.graava.utils.login.CognitoSyncClientManager;
import com.allevan.graava.utils.login.DeveloperAuthentication;
import com.allevan.graava.utils.login.GoogleSignInHelper;
import com.allevan.graava.utils.login.devauth.client.AmazonSharedPreferencesWrapper;
import com.allevan.graava.views.fragments.InstagramLoginFragment;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.auth.oauth2.Credential;
import com.wuman.android.auth.OAuthManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * Registers itself as a CognitoSyncClientManager.CredentialsListener only from the Facebook login
 * path, so that a profile fetched after login can refresh the Facebook label.
 */
public class SettingsActivity extends BaseGraavaActivity implements CognitoSyncClientManager.CredentialsListener {

    private final static String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult for the Google sign-in intent, and matched in
     * onActivityResult to tell that result apart from the Facebook SDK's results.
     */
    private final static int GOOGLE_SIGN_IN_REQUEST = 9001;
    private View mLogout;
    private TextView mLogoutTitle;
    /**
     * Receives the Facebook login result, which arrives through onActivityResult and has to be
     * forwarded here.
     */
    private CallbackManager mFBcallbackManager;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Default SharedPreferences holding the notification, grid and video quality keys; it must be
     * assigned before setupCameraConfig or onClickVideoQuality read it.
     */
    private SharedPreferences mSharedPref;
    private TextView mGoogleUser;
    private TextView mFacebookUser;
    private TextView mVineUser;
    private TextView mVimeoUser;
    private TextView mInstagramUser;
    private TextView mVideoQuality;
    private CheckBox mNotifications;
    private CheckBox mGrid;
    private InstagramApp mInstagramApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        // Created before any Facebook login can start, because onActivityResult forwards every
        // result to it.
        mFBcallbackManager = CallbackManager.Factory.create();

        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        // Shows the up arrow, which onOptionsItemSelected maps to a back press.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.greyish_brown_opaque)));

        Window window = getWindow();
        // Clearing the translucent flag and drawing the system bar backgrounds makes the window
        // paint the status bar itself instead of overlaying content under it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        mLogout = findViewById(R.id.logout);
        mLogoutTitle = (TextView) findViewById(R.id.logout_label);
        mGoogleUser = (TextView) findViewById(R.id.username_google);
        mFacebookUser = (TextView) findViewById(R.id.username_facebook);
        mVineUser = (TextView) findViewById(R.id.username_vine);
        mVimeoUser = (TextView) findViewById(R.id.username_vimeo);
        mInstagramUser = (TextView) findViewById(R.id.username_instagram);

        // Each account label is set only when that account is connected; otherwise it keeps the
        // text from the layout. Facebook needs both a token and a loaded profile, since the name
        // comes from the profile.
        if (AccessToken.getCurrentAccessToken() != null && Profile.getCurrentProfile() != null) {
            mFacebookUser.setText(Profile.getCurrentProfile().getName());
        }

        if (GoogleSignInHelper.getInstance(getApplicationContext()).getGoogleAccount() != null) {
            mGoogleUser.setText(GoogleSignInHelper.getInstance(getApplicationContext()).getGoogleAccount().getDisplayName());
        }

        // An empty stored Vine user name means no Vine session, and onClickVine uses the same
        // test.
        if (!VineAPIHelper.getUserName().isEmpty()) {
            mVineUser.setText(VineAPIHelper.getUserName());
        }

        if (VimeoAPIHelper.isLogged(this)) {
            mVimeoUser.setText(getResources().getString(R.string.social_vimeo_connected));
        }

        // Kept in a field because onClickInstagram uses the same instance to check the token,
        // disconnect, and host the login fragment.
        mInstagramApp = new InstagramApp(this);
        if (mInstagramApp.hasAccessToken()) {
            mInstagramUser.setText(mInstagramApp.getName());
        }

        // Built here so onClickGoogle can create a sign-in intent from it.
        mGoogleApiClient = GoogleSignInHelper.getInstance(getApplicationContext()).getGoogleApiClient(getApplicationContext(), this);

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        mNotifications = (CheckBox) findViewById(R.id.notifications_checkbox);
        // Notifications default to on when the key has never been written.
        mNotifications.setChecked(mSharedPref.getBoolean("SHARED_PREFERENCE_NOTIFICATIONS", true));
        mNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNotificationsSettings();
            }
        });

        // The stored integer is a quality id, with the default quality's id used when nothing is
        // saved. fromId turns it back into the enum so its string resource can be shown.
        int videoQualityId = mSharedPref.getInt("SHARED_PREFERENCE_OUTPUT_VIDEO_QUALITY", SettingsSharedPreferences.DEFAULT_VIDEO_QUALITY.getId());
        SettingsSharedPreferences.OutputVideoQuality videoQuality = SettingsSharedPreferences.OutputVideoQuality.fromId(videoQualityId);
        mVideoQuality = (TextView)findViewById(R.id.video_quality_subtitle);
        mVideoQuality.setText(videoQuality.getStringId());

        TextView version = (TextView) findViewById(R.id.app_version);
        version.setText(Graava.getAppVersion(this));

        View iapSection = findViewById(R.id.iap_section);
        View iapSectionDelimiter = findViewById(R.id.iap_section_delimiter);
        // With in-app billing turned off in the build, the purchase rows and their divider are
        // removed from the layout entirely.
        if (!BuildConfig.IAP_ENABLED) {
            iapSection.setVisibility(View.GONE);
            iapSectionDelimiter.setVisibility(View.GONE);
        }

        // Must run after mSharedPref is assigned, because it reads the grid preference.
        setupCameraConfig();
        setupLogoutButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener that onClickFacebook may have added, so the manager stops calling
        // back into a destroyed activity.
        CognitoSyncClientManager.removeListener(this);
    }

    private void setupLogoutButton() {
        // Read once when the button is set up, so the click handler and the label use the state
        // from that moment. onActivityResult calls this method again to refresh both after a
        // login.
        final boolean skipped = CognitoSyncClientManager.isLoginSkipped();

        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The skip flag is cleared on both paths, so once the user leaves through this
                // button the login screen is no longer bypassed.
                CognitoSyncClientManager.setSkipLogin(false);
                // A user who skipped login sees "Log in" and is only sent to the sign-in screen.
                // Everyone else goes through the full logout.
                if (skipped) {
                    launchLoginScreen();
                    SettingsActivity.this.finish();
                } else {
                    logout(mLogout);
                }
            }
        });

        mLogoutTitle.setText(getString(skipped ? R.string.settings_log_in : R.string.settings_log_out));
    }

    private void setupCameraConfig() {
        mGrid = (CheckBox) findViewById(R.id.grid_checkbox);
        // The grid overlay defaults to off when the key is missing.
        mGrid.setChecked(mSharedPref.getBoolean("SHARED_PREFERENCE_GRID", false));
        mGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCameraSettings();
            }
        });
    }

    /**
     * Writes the checkbox state after the click has already toggled it, so the stored value
     * matches what is shown. apply() saves asynchronously.
     */
    private void saveCameraSettings() {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean("SHARED_PREFERENCE_GRID", mGrid.isChecked());
        editor.apply();
    }

    /**
     * Saves the new notification state and also reports it as an analytics event, with the
     * parameter "Enabled" set to "True" or "False".
     */
    private void saveNotificationsSettings() {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean("SHARED_PREFERENCE_NOTIFICATIONS", mNotifications.isChecked());
        editor.apply();

        Map<String, String> params = new HashMap<>();
        params.put("Enabled", mNotifications.isChecked() ? "True" : "False");
        FlurryAgent.logEvent("Settings_SetNotificationsEnabled", params);
    }

    /**
     * Stores the quality id exactly as given; callers pass the dialog's list position, which the
     * code uses as the id.
     */
    private void saveVideoQualitySettings(int newValue) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt("SHARED_PREFERENCE_OUTPUT_VIDEO_QUALITY", newValue);
        editor.apply();
    }

    /**
     * Resets the tutorial to its camera stage, clears the skip flag and both photo and video
     * adjust completion flags, then closes settings so the tutorial can run again from the start.
     */
    public void onClickTutorial(View view) {
        Session.setCameraTutorialStage(Session.TutorialStages.CAMERA);
        Session.setSkipTutorial(false);
        Session.setTutorialExtraAdjustPhotoCompleted(false);
        Session.setTutorialExtraAdjustVideoCompleted(false);
        finish();
    }

    /**
     * Signs out of every connected service (Facebook, Vimeo, developer authentication, Vine),
     * wipes the Cognito sync data and the stored auth preferences, signs out of Google, and then
     * replaces the task with the sign-in screen.
     */
    public void logout(View view) {
        LoginManager.getInstance().logOut();
        VimeoAPIHelper.logout(this);
        DeveloperAuthentication.getInstance().logOut();
        VineAPIHelper.logout();

        CognitoSyncClientManager.getInstance().wipeData();
        AmazonSharedPreferencesWrapper.wipe(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

        GoogleSignInHelper.getInstance(getApplicationContext()).signOut();

        launchLoginScreen();
        finish();
    }

    /**
     * CLEAR_TASK together with NEW_TASK removes every existing activity, so the sign-in screen
     * becomes the only one in the task and Back cannot return to settings.
     */
    private void launchLoginScreen() {
        Intent intent = new Intent(SettingsActivity.this, SignInActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void showTermOfUse(View view) {
        Log.d(TAG, "showTermOfUse() called with: " + "view = [" + view + "]");
        String url = "http://camera-app.example/terms.html";
        CommonIntents.openWebPage(this, url);
    }

    /**
     * Lets a tap on the whole row act like a tap on the checkbox. performClick toggles it and
     * fires its listener, so the save path is the same.
     */
    public void onClickNotifications(View view) {
        mNotifications.performClick();
    }

    public void onClickGridLines(View view) {
        mGrid.performClick();
    }

    /**
     * Shows the three qualities in the order low, medium, high, and preselects the saved id.
     * Because the selected position is passed straight to fromId and saved, this order must match
     * the quality ids.
     */
    public void onClickVideoQuality (View view) {
        final String[] items = { SettingsSharedPreferences.OutputVideoQuality.LOW_QUALITY.getDescription(this),
                SettingsSharedPreferences.OutputVideoQuality.MEDIUM_QUALITY.getDescription(this),
                SettingsSharedPreferences.OutputVideoQuality.HIGH_QUALITY.getDescription(this) };
        int videoQualityId = mSharedPref.getInt("SHARED_PREFERENCE_OUTPUT_VIDEO_QUALITY", SettingsSharedPreferences.DEFAULT_VIDEO_QUALITY.getId());

        new AlertDialog.Builder(this).setTitle(R.string.settings_video_quality)
                .setSingleChoiceItems(items, videoQualityId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SettingsSharedPreferences.OutputVideoQuality videoQuality = SettingsSharedPreferences.OutputVideoQuality.fromId(which);
                        dialog.dismiss();
                        // With billing enabled, choosing high quality before the HD video product
                        // is bought opens the billing screen with that product highlighted.
                        // Nothing is saved in that case, so the old quality stays in effect.
                        if (BuildConfig.IAP_ENABLED) {
                            if (videoQuality == SettingsSharedPreferences.OutputVideoQuality.HIGH_QUALITY
                                    && !IabKeyStore.getInstance().hdVideoPurchased()) {
                                Intent intent = new Intent(SettingsActivity.this, InAppBillingActivity.class);
                                intent.putExtra("HIGHLIGHTED_ITEM", InAppProduct.HDVIDEO.id);
                                startActivity(intent);
                            } else {
                                mVideoQuality.setText(videoQuality.getStringId());
                                saveVideoQualitySettings(which);
                            }
                        } else {
                            // Without billing every quality can be chosen, so the choice is shown
                            // and saved directly.
                            mVideoQuality.setText(videoQuality.getStringId());
                            saveVideoQualitySettings(which);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Opens billing with the pack product highlighted, passed as an extra with the same key the HD
     * video path uses.
     */
    public void onClickGoPremium(View view) {
        Intent intent = new Intent(this, InAppBillingActivity.class);
        intent.putExtra("HIGHLIGHTED_ITEM", InAppProduct.PACK.id);
        startActivity(intent);
    }

    /**
     * Opens the billing screen with a flag asking it to restore earlier purchases instead of
     * highlighting a product.
     */
    public void onClickRestorePurchases(View view) {
        Intent intent = new Intent(this, InAppBillingActivity.class);
        intent.putExtra("RESTORE_PURCHASES",true);
        startActivity(intent);
    }

    /**
     * Only starts sign-in when no Google account is stored. A tap while connected does nothing,
     * because there is no disconnect path for Google here.
     */
    public void onClickGoogle(View view) {
        GoogleSignInHelper googleSignInHelper = GoogleSignInHelper.getInstance(getApplicationContext());
        if (googleSignInHelper.getGoogleAccount() == null) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST);
        }
    }

    /**
     * Already logged in with a profile means the tap does nothing; there is no Facebook disconnect
     * dialog.
     */
    public void onClickFacebook(View view) {
        if (AccessToken.getCurrentAccessToken() != null && Profile.getCurrentProfile() != null) {
            return;
        }
        // Login is started first and the callback registered afterwards. The result comes back
        // through onActivityResult, which hands it to mFBcallbackManager and so to this callback.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
        LoginManager.getInstance().registerCallback(mFBcallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The profile can lag behind the token. In that case the profile is
                        // fetched and this activity listens for credential changes, so
                        // onCredentialsChange fills in the name once it arrives.
                        if (AccessToken.getCurrentAccessToken() != null && Profile.getCurrentProfile() != null) {
                            mFacebookUser.setText(Profile.getCurrentProfile().getName());
                            mFacebookUser.invalidate();
                        } else {
                            Profile.fetchProfileForCurrentAccessToken();
                            CognitoSyncClientManager.addListener(SettingsActivity.this);
                        }
                        Log.d(TAG, "onSuccess() called with: " + "loginResult = [" + loginResult + "]");
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "onCancel() called with: " + "");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.d(TAG, "onError() called with: " + "error = [" + error + "]");
                        // Only errors show a message; a cancelled login just leaves the label
                        // unchanged.
                        Toast.makeText(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public void onClickVimeo(View view) {
        final String clipPath = null;
        // A stored Vimeo login leads to a confirmation dialog to disconnect. Otherwise the OAuth
        // flow starts.
        if (VimeoAPIHelper.isLogged(this)) {
            String message = String.format(getString(R.string.settings_are_you_sure_disconnect_PLACEHOLDER_WEBSITE_account), SocialMediaType.Vimeo.getName());
            new AlertDialog.Builder(SettingsActivity.this).setTitle(message)
                    .setPositiveButton(getString(R.string.settings_disconnect), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Disconnecting clears the stored login and puts back the "connect"
                            // label that onCreate would show for a logged-out user.
                            VimeoAPIHelper.logout(SettingsActivity.this);
                            mVimeoUser.setText(getResources().getString(R.string.settings_connect));
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else {
        // Called when the OAuth flow finishes. An empty access token counts as a failed login,
        // while an IOException or CancellationException from getResult counts as a cancelled
        // login.
        final OAuthManager.OAuthCallback<Credential> callback = new OAuthManager.OAuthCallback<Credential>() {
            @Override
            public void run(OAuthManager.OAuthFuture<Credential> future) {
                try {
                    Credential credential = future.getResult();
                    if (!credential.getAccessToken().isEmpty()) {
                        mVimeoUser.setText(getResources().getString(R.string.social_vimeo_connected));
                        // postInvalidate is used because, unlike invalidate, it may be called from
                        // a non-UI thread.
                        mVimeoUser.postInvalidate();
                    } else {
                        Toast.makeText(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException | CancellationException e) {
                    Toast.makeText(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.social_vimeo_login_cancelled), Toast.LENGTH_SHORT).show();
                }
            }
        };
            // The credential request runs in the background. If starting it throws IOException,
            // the failure message is posted back to the UI thread, since a Toast has to be shown
            // from there.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        VimeoAPIHelper.getAuthCredentials(SettingsActivity.this, callback, null);
                    } catch (IOException e) {
                        SettingsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    return null;
                }
            }.execute();
        }
    }

    public void onClickVine(View view) {
        // An empty user name means Vine is not connected, so login starts. Otherwise the user is
        // asked whether to disconnect.
        if (VineAPIHelper.getUserName().isEmpty()) {
            // onSuccessTask runs the continuation only if login succeeded. It then reads the user
            // name that the login stored and returns the task unchanged.
            VineAPIHelper.sharedInstance().vineLoginAsync(this).onSuccessTask(
                    new Continuation<String, Task<String>>() {
                        @Override
                        public Task<String> then(Task<String> result) throws Exception {
                            Log.d(TAG, "vineLoginAsync() got Vine sessionID: " + result.getResult());

                            mVineUser.setText(VineAPIHelper.getUserName());
                            mVineUser.invalidate();

                            return result;
                        }
                    });
        } else {
            String message = String.format(getString(R.string.settings_are_you_sure_disconnect_PLACEHOLDER_WEBSITE_account), SocialMediaType.Vine.getName());
            new AlertDialog.Builder(SettingsActivity.this).setTitle(message)
                .setPositiveButton(getString(R.string.settings_disconnect), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VineAPIHelper.logout();
                        mVineUser.setText(getResources().getString(R.string.settings_connect));
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
        }
    }

    public void onClickInstagram(View view) {
        // With a saved Instagram token the user is asked to disconnect, which resets the token.
        // Without one, the login fragment is shown.
        if (mInstagramApp.hasAccessToken()) {
            String message = String.format(getString(R.string.settings_are_you_sure_disconnect_PLACEHOLDER_WEBSITE_account), SocialMediaType.Instagram.getName());
            new AlertDialog.Builder(SettingsActivity.this).setTitle(message)
                    .setPositiveButton(getString(R.string.settings_disconnect), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mInstagramApp.resetAccessToken();
                            mInstagramUser.setText(getResources().getString(R.string.settings_connect));
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else {
            // The listener is set before the fragment is added, so the fragment's result always
            // has somewhere to go. On success the back stack is popped to remove the fragment, and
            // the name is then read from mInstagramApp.
            mInstagramApp.setListener(new InstagramApp.OAuthAuthenticationListener() {
                @Override
                public void onSuccess() {
                    getSupportFragmentManager().popBackStack();

                    mInstagramUser.setText(mInstagramApp.getName());
                }

                @Override
                public void onFail(String error) {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            });

            // Added on top of R.id.container and put on the back stack under its class name, so
            // both popBackStack and the Back key remove it and leave the settings screen showing.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mInstagramApp.getLoginFragment(), InstagramLoginFragment.class.getSimpleName())
                    .addToBackStack(InstagramLoginFragment.class.getSimpleName())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded, because the Facebook SDK picks out its own request codes and
        // ignores the others.
        mFBcallbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GOOGLE_SIGN_IN_REQUEST) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        }

        // Rebuilds the logout button after any returning activity, so its label and action follow
        // whatever login state that activity left behind.
        setupLogoutButton();
    }

    /**
     * On success the name is shown at once. Storing the account and starting the Cognito session
     * then run on a new thread to keep that work off the UI thread.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            final GoogleSignInAccount acct = result.getSignInAccount();
            mGoogleUser.setText(acct.getDisplayName());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    GoogleSignInHelper.getInstance(getApplicationContext()).setGoogleAccount(acct);
                    CognitoSyncClientManager.setGoogleSession(acct);
                }
            }).start();
        } else {
            // A failed or cancelled sign-in resets the label to "connect" and shows a long failure
            // message.
            mGoogleUser.setText(R.string.settings_connect);

            Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCredentialsChange() {
        if (AccessToken.getCurrentAccessToken() != null && Profile.getCurrentProfile() != null) {
            mFacebookUser.setText(Profile.getCurrentProfile().getName());
            mFacebookUser.invalidate();
        }

        if (GoogleSignInHelper.getInstance(getApplicationContext()).getGoogleAccount() != null) {
            mGoogleUser.setText(GoogleSignInHelper.getInstance(getApplicationContext()).getGoogleAccount().getDisplayName());
        } else {
            mGoogleUser.setText(R.string.settings_connect);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

}
