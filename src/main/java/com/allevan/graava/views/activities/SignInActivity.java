/*
 * Runs the sign-in screen, which offers Google, Facebook and email login, account creation, or
 * skipping, and sends every successful path through onLoginSuccessful, which logs analytics,
 * records the identity, may start push registration and then opens CameraActivity on a cleared
 * task. If the user is already logged in or has skipped, onCreate goes straight to the camera and
 * finishes. Email login and account creation share the username and password fields: the first tap
 * reveals them and sets a mode flag, the second tap submits, and back reverts the mode. Google
 * results and Play Services resolution results come back through onActivityResult, which first
 * forwards every result to the Facebook callback manager. onPause dismisses the progress dialog,
 * cancels the login task and drops queued requests tagged LOGIN.
 */
package com.allevan.graava.views.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;
import com.allevan.graava.R;
import com.allevan.graava.services.RegistrationIntentService;
import com.allevan.graava.utils.login.CognitoSyncClientManager;
import com.allevan.graava.utils.login.CreateAccountRequest;
import com.allevan.graava.utils.login.DeveloperAuthentication;
import com.allevan.graava.utils.login.DeveloperAuthenticationProvider;
import com.allevan.graava.utils.login.GoogleSignInHelper;
import com.allevan.graava.utils.login.LoginCredentials;
import com.allevan.graava.utils.login.LoginListener;
import com.allevan.graava.utils.login.devauth.client.AmazonSharedPreferencesWrapper;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.instabug.library.Instabug;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SignInActivity extends BaseGraavaActivity {

	private static final String TAG = SignInActivity.class.getSimpleName();
	/**
	 * Request code that marks the Google sign-in result in onActivityResult, apart from
	 * PLAY_SERVICES_RESOLUTION_REQUEST (9000).
	 */
	private static final int GOOGLE_SIGN_IN_REQUEST = 9001;

	private EditText mPassword;
	private EditText mUsername;
	private Button mCreateAccountButton;
	private Button mLoginGoogleButton;
	private Button mLoginFacebookButton;
	private Button mLoginEmailButton;
	private GoogleApiClient mGoogleApiClient;
	private Button mSkipButton;
	/**
	 * Holds the task returned by the provider login so onPause can cancel it.
	 */
	private AsyncTask<LoginCredentials, Void, Void> mLoginTask;
	/**
	 * The shared progress dialog, where null means none is tracked; each dismissal also nulls it
	 * so perfomLogin and onLoginSuccessful can test for null before showing another.
	 */
	private ProgressDialog mProgress;
	/**
	 * Mode flags set by the first tap on the create-account or email-login button and cleared only
	 * in onBackPressed; while one is set, the next tap on that button submits the form.
	 */
	private boolean creatingAccount;
	private boolean loggingIn;
	private CallbackManager mFBcallbackManager;
	/**
	 * Created in onCreate only on the branch that builds the sign-in screen.
	 */
	private RequestQueue mRequestQueue;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private RelativeLayout mHolderPassword;
	private AtomicBoolean stopUpdateQueue = new AtomicBoolean(false);
	/**
	 * Tag put on create-account requests so onPause can cancel them with cancelAll.
	 */
	private static final String LOGIN = "Login";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mHolderPassword = (RelativeLayout) findViewById(R.id.holder_password);
		this.mPassword = (EditText) findViewById(R.id.password);
		this.mUsername = (EditText) findViewById(R.id.username);
		this.mLoginGoogleButton = (Button) findViewById(R.id.login_google_button);
		this.mLoginFacebookButton = (Button) findViewById(R.id.login_facebook_button);
		this.mLoginEmailButton = (Button) findViewById(R.id.login);
		this.mCreateAccountButton = (Button) findViewById(R.id.create_account);
		this.mSkipButton = (Button) findViewById(R.id.skip_login);
		ImageButton showPassword = (ImageButton) findViewById(R.id.show_password);


		// A user who is logged in or has skipped gets no listeners or clients set up and is sent
		// on to the camera.
		if(!CognitoSyncClientManager.isUserLoggedIn() && !CognitoSyncClientManager.isLoginSkipped()) {
			this.mGoogleApiClient = GoogleSignInHelper.getInstance(getApplicationContext()).getGoogleApiClient(getApplicationContext(), this);
			mRequestQueue = Volley.newRequestQueue(this);

			this.mSkipButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Records the skip before calling onLoginSuccessful, which logs "Skip" as the
					// method.
					CognitoSyncClientManager.setSkipLogin(true);
					onLoginSuccessful("Skip");
				}
			});

			this.mLoginGoogleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
					// The outcome is handled under GOOGLE_SIGN_IN_REQUEST in onActivityResult,
					// which passes it to handleGoogleSignInResult.
					startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST);
				}
			});

			this.mLoginFacebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showProgressDialog();
					// The result is delivered through mFBcallbackManager in onActivityResult and
					// lands in the callback registered by setupFacebook.
					LoginManager.getInstance().logInWithReadPermissions(SignInActivity.this, Arrays.asList("public_profile", "email"));
				}
			});

			showPassword.setOnClickListener(new View.OnClickListener() {
				// Starts true, so the first tap sets TYPE_TEXT_VARIATION_PASSWORD alone, the
				// second sets TYPE_CLASS_TEXT with the password variation, and later taps
				// alternate between the two.
				boolean visible = true;

				public void onClick(View v) {
					// Toggle Password
					if (visible) {
						mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						visible = false;
					} else {
						visible = true;
						mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
				}
			});
		// Registers the Facebook callback and creates mFBcallbackManager, which onActivityResult
		// uses for every result.
		setupFacebook();
		}else{
			launchCameraActivity();
			// Finishing right after launching keeps this screen out of the way even though the
			// camera intent already clears the task.
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				break;
		}
		// Returns true for every item, so every menu selection counts as handled.
		return true;
	}


	@Override
	protected void onPause() {
		super.onPause();
		if(mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
		stopUpdateQueue.set(true);
		if(mLoginTask!=null) {
			// Passing true allows the running task's thread to be interrupted.
			mLoginTask.cancel(true);
		}
		// Volley does not deliver callbacks for cancelled requests, so a pending create-account
		// response cannot trigger a login after pause.
		mRequestQueue.cancelAll(LOGIN);
	}

	private void setupFacebook() {
		mFBcallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mFBcallbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						Log.d(TAG, "onSuccess() called with: loginResult = [" + loginResult + "]");
						showProgressDialog();
						// The worker thread only posts back to the UI thread, so
						// onLoginSuccessful("Facebook") still runs on the UI thread, just after
						// this callback returns.
						new Thread(new Runnable() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										onLoginSuccessful("Facebook");
									}
								});

							}
						}).start();
					}

					@Override
					public void onCancel() {
						Log.d(TAG, "onCancel() called with: ");

					}

					@Override
					public void onError(FacebookException error) {
						Log.d(TAG, "onError() called with: error = [" + error + "]");
						// Shows the failure toast and dismisses the progress dialog opened when
						// the Facebook button was tapped.
						Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
						if(mProgress!= null) {
							mProgress.dismiss();
							mProgress = null;
						}
					}
				}

		);
	}

	/**
	 * The first call switches to email-login mode by showing the fields and hiding the other
	 * buttons; the next call submits the trimmed credentials.
	 */
	public void onEmailLogin(View view) {
		if (loggingIn) {
			String username = mUsername.getText().toString().trim();
			String password = mPassword.getText().toString().trim();
			// The credentials go to login with no format checks, unlike the create-account path.
			perfomLogin(username, password);
		} else {
			mUsername.setVisibility(View.VISIBLE);
			mHolderPassword.setVisibility(View.VISIBLE);
			mLoginGoogleButton.setVisibility(View.GONE);
			mLoginFacebookButton.setVisibility(View.GONE);
			mCreateAccountButton.setVisibility(View.GONE);
			mSkipButton.setVisibility(View.GONE);
			loggingIn = true;
		}
	}

	/**
	 * Works in the same two steps as onEmailLogin, but checks the email format first and the
	 * password length second, so only the first failure is reported.
	 */
	public void onCreateAccount(View view) {
		if (creatingAccount) {
			String username = mUsername.getText().toString().trim();
			String password = mPassword.getText().toString().trim();
			if (!validateUserEmail()) {
				Toast.makeText(this, getResources().getString(R.string.login_create_user_validation_failed), Toast.LENGTH_LONG).show();
			} else if (!validatePassword()) {
				Toast.makeText(this, getResources().getString(R.string.login_create_user_validation_failed_password), Toast.LENGTH_LONG).show();
			} else {
				createAccount(username, password);
			}
		} else {
			mUsername.setVisibility(View.VISIBLE);
			mHolderPassword.setVisibility(View.VISIBLE);
			mLoginEmailButton.setVisibility(View.GONE);
			mLoginFacebookButton.setVisibility(View.GONE);
			mLoginGoogleButton.setVisibility(View.GONE);
			mSkipButton.setVisibility(View.GONE);

			creatingAccount = true;
		}
	}

	private void showProgressDialog() {
		if (!isFinishing()) {
			// Skipped while the activity is finishing, in which case mProgress is left as it was.
			this.mProgress = ProgressDialog.show(this, null, getResources().getString(R.string.loading), true);
		}
	}

	/**
	 * Success ignores the response body and logs in with the same credentials, reusing this dialog
	 * because perfomLogin only shows one when mProgress is null.
	 */
	public void createAccount(final String username, final String password) {
		showProgressDialog();
		CreateAccountRequest createAccountRequest = new CreateAccountRequest(username, password, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				perfomLogin(username, password);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String errorMessage;
				NetworkResponse response = error.networkResponse;
				// A null networkResponse means no HTTP status came back, so it is reported as
				// having no connection.
				if (response == null) {
					errorMessage = getResources().getString(R.string.error_no_internet_connection);
				} else {
					// 404 maps to the no-connection message, 406 to "email in use", and every
					// other status to the generic account-creation failure.
					switch (response.statusCode) {
						case 404:
							errorMessage = getResources().getString(R.string.error_no_internet_connection);
							break;
						case 406:
							errorMessage = getResources().getString(R.string.login_email_in_use);
							break;
						default:
							errorMessage = getResources().getString(R.string.login_cannot_create_account);
							break;
					}
				}

				if (mProgress != null) {
					mProgress.dismiss();
					mProgress = null;
				}
				Toast.makeText(SignInActivity.this, errorMessage, Toast.LENGTH_LONG).show();

			}
		});
		createAccountRequest.setTag(LOGIN);
		mRequestQueue.add(createAccountRequest);
	}

	private boolean validateUserEmail() {
		String username = mUsername.getText().toString().trim();
		// Matches the trimmed text against the platform email pattern.
		return (Patterns.EMAIL_ADDRESS.matcher(username).matches());
	}

	private boolean validatePassword() {
		String password = mPassword.getText().toString().trim();
		// Length is counted after trimming, so " abc12 " becomes "abc12" with 5 characters and
		// fails.
		return password.length() >= 6;
	}

	public void perfomLogin(final String username, final String password) {
		// Only opens a dialog when none is tracked, which avoids stacking a second one when
		// createAccount already showed it.
		if (mProgress == null) {
			showProgressDialog();
		}

		// The cast requires the credentials provider's identity provider to be a
		// DeveloperAuthenticationProvider; any other type throws ClassCastException.
		DeveloperAuthenticationProvider developerProvider = (DeveloperAuthenticationProvider) CognitoSyncClientManager.getCredentialsProvider().getIdentityProvider();
		// The returned AsyncTask is kept so onPause can cancel it, and success is reported to
		// analytics as "BYOI".
		mLoginTask = developerProvider.login(username, password, this, new LoginListener() {
			@Override
			public void onError(String errorMessage, int errorCode) {
				if (mProgress != null) {
					mProgress.dismiss();
					mProgress = null;
				}
				// The alert is shown only while the activity is still running.
				if (!isFinishing()) {
					new AlertDialog.Builder(SignInActivity.this).setTitle(SignInActivity.this.getResources().getString(R.string.error)).setMessage(errorMessage).show();
				}
			}

			@Override
			public void onSuccess() {
				onLoginSuccessful("BYOI");
			}
		});
	}

	/**
	 * Shared end point of every sign-in path, with method naming that path for analytics.
	 */
	public void onLoginSuccessful(String method) {
		if (mProgress == null) {
			showProgressDialog();
		}


		Map<String, String> flurryParams = new HashMap<>();
		flurryParams.put("method", method);
		// "UserSignedUp" is logged for every method, including "Skip", before any identity check.
		FlurryAgent.logEvent("UserSignedUp", flurryParams);
		String userId = CognitoSyncClientManager.getIdentityId();
		// With a null identity, the id setup, dataset storage and push checks are skipped, and the
		// flow goes straight to "UserAcceptedToApp" and the camera.
		if (userId != null) {
			FlurryAgent.setUserId(userId);
			Instabug.setUsername(userId);

			CognitoSyncClientManager.storeUserInfoInCognitoDataset();
			boolean sentToken;
			// The preference flag defaults to false, so registration is attempted until the flag
			// is set elsewhere.
			sentToken = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("CGM_TOKEN_SENT_TO_SERVER", false);
			boolean checkPush;
			checkPush = checkPlayServices();
			// Registration starts only when no token has been sent and Play Services are
			// available; either way the flow continues to the camera.
			if (!sentToken && checkPush) {
				Intent intent = new Intent(this, RegistrationIntentService.class);
				startService(intent);
			} else if(!checkPush){
				// Without Play Services, this returns before "UserAcceptedToApp" is logged. If a
				// resolvable error dialog was shown, the camera is launched later from
				// onActivityResult or from the dialog's cancel listener; on an unsupported device
				// checkPlayServices has already launched it.
				return;
			}
		}
		FlurryAgent.logEvent("UserAcceptedToApp");
		launchCameraActivity();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded for every request code so the Facebook SDK sees its own results, which this
		// switch does not handle.
		mFBcallbackManager.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case PLAY_SERVICES_RESOLUTION_REQUEST:
				if (resultCode == RESULT_OK) {
					Intent intent = new Intent(this, RegistrationIntentService.class);
					startService(intent);
				}
				// The camera opens whether or not the resolution succeeded; only RESULT_OK also
				// starts registration.
				launchCameraActivity();
				break;
			case GOOGLE_SIGN_IN_REQUEST:
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				handleGoogleSignInResult(result);
				break;
			default:
				break;
		}

	}

	@Override
	public void onBackPressed() {
		// In either form mode, back restores the provider buttons, hides the fields and clears
		// both flags instead of leaving the screen.
		if (creatingAccount || loggingIn) {
			mLoginGoogleButton.setVisibility(View.VISIBLE);
			mLoginFacebookButton.setVisibility(View.VISIBLE);
			mLoginEmailButton.setVisibility(View.VISIBLE);
			mCreateAccountButton.setVisibility(View.VISIBLE);
			mSkipButton.setVisibility(View.VISIBLE);
			mUsername.setVisibility(View.GONE);
			mHolderPassword.setVisibility(View.GONE);
			creatingAccount = false;
			loggingIn = false;
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * On success, a worker thread stores the account in the helper and the Cognito session, then
	 * posts onLoginSuccessful("Google") back to the UI thread; on failure, only a toast is shown.
	 */
	private void handleGoogleSignInResult(GoogleSignInResult result) {
		if (result.isSuccess()) {
			final GoogleSignInAccount acct = result.getSignInAccount();
			showProgressDialog();
			new Thread(new Runnable() {
				@Override
				public void run() {
					GoogleSignInHelper.getInstance(getApplicationContext()).setGoogleAccount(acct);
					CognitoSyncClientManager.setGoogleSession(acct);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onLoginSuccessful("Google");
						}
					});
				}
			}).start();

		} else {
			Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
		}
	}

	private void launchCameraActivity() {
		Intent mIntent = new Intent(this, CameraActivity.class);
		// NEW_TASK with CLEAR_TASK empties the task's back stack, so back from the camera does not
		// return to this screen.
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(mIntent);
	}

	/**
	 * Signs out of Facebook and the developer authentication, then wipes Cognito data and the
	 * stored Amazon preferences from the default shared preferences.
	 */
	private void logout() {
		LoginManager.getInstance().logOut();
		DeveloperAuthentication.getInstance().logOut();
		CognitoSyncClientManager.getInstance().wipeData();
		AmazonSharedPreferencesWrapper.wipe(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
	}


	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS returns false, and both failure branches dismiss the
		// progress dialog before handing control to the dialog or the camera.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				if (this.mProgress != null) {
					this.mProgress.dismiss();
					this.mProgress = null;
				}
				if (!isFinishing()) {
					// Choosing a resolution returns under PLAY_SERVICES_RESOLUTION_REQUEST to
					// onActivityResult, which opens the camera; cancelling the dialog opens it
					// here instead.
					apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							launchCameraActivity();
						}
					}).show();
				}
			} else {
				Log.i(TAG, "This device is not supported.");
				if (this.mProgress != null) {
					this.mProgress.dismiss();
					this.mProgress = null;
				}
				// No resolution is possible, so the camera opens at once and onLoginSuccessful
				// returns without logging "UserAcceptedToApp".
				launchCameraActivity();
			}
			return false;
		}
		return true;
	}
}
