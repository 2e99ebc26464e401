/*
 * Robolectric tests of the sign-in screen, with a StandInServer on a new temporary folder for the
 * tests that need a backend. setUp rebuilds the Cognito client and builds the activity before any
 * server exists; each test starts its own server and tearDown stops it. The submit helper fills
 * the two-tap e-mail form. The results come back asynchronously, so assertSignedIn and
 * waitForDialogMessage pump the main looper through waitUntil until the login or the dialog
 * appears. The tests cover account creation, login, a wrong password, skip, the Google and
 * Facebook buttons, local validation, an address already in use and a backend that drops
 * connections.
 */
package com.allevan.graava.login;

import static com.allevan.graava.login.LoginTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.allevan.graava.R;
import com.allevan.graava.stubserver.StandInServer;
import com.allevan.graava.utils.login.CognitoSyncClientManager;
import com.allevan.graava.utils.login.DeveloperAuthentication;
import com.allevan.graava.views.activities.CameraActivity;
import com.allevan.graava.views.activities.SignInActivity;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** The sign-in screen against the stand-in backend: create an account, log in, skip, and the refusals. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    /**
     * One account, used both to register and to submit through the form.
     */
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret7";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Stays null in the tests that need no backend and in the one that uses droppingBackend
     * instead; tearDown checks for that.
     */
    private StandInServer server;
    private SignInActivity activity;

    @Before
    public void setUp() throws Exception {
        LoginTestSupport.freshCognitoClient();
        // setup() runs create, start and resume, so the form's views exist before the first click.
        activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Only a server the test actually started is stopped.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void createAccountSignsTheNewUserIn() throws Exception {
        // Nothing is registered first: the create-account button makes the account itself, then
        // signs in with it.
        server = new StandInServer(folder.newFolder()).start();
        submit(R.id.create_account, EMAIL, PASSWORD);
        assertSignedIn();
    }

    @Test
    public void signInWithEmailAndPassword() throws Exception {
        server = new StandInServer(folder.newFolder()).start();
        // The account is registered over HTTP first, so only the login path is exercised through
        // the form.
        LoginTestSupport.register(server.getBaseUrl(), EMAIL, PASSWORD);
        submit(R.id.login, EMAIL, PASSWORD);
        assertSignedIn();
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        server = new StandInServer(folder.newFolder()).start();
        LoginTestSupport.register(server.getBaseUrl(), EMAIL, PASSWORD);
        submit(R.id.login, EMAIL, "not-the-password");
        // A refused login is reported in a dialog, not a toast, so the test waits for the dialog's
        // message.
        assertEquals(activity.getString(R.string.login_failed), waitForDialogMessage());
        // A failed login leaves the stored login empty.
        assertTrue(DeveloperAuthentication.getInstance().getLogin().isEmpty());
    }

    @Test
    public void skipLandsOnTheCameraWithAnIdentityAndCredentialsOfItsOwn() throws Exception {
        server = new StandInServer(folder.newFolder()).start();
        activity.findViewById(R.id.skip_login).performClick();
        // this host has no Play Services: their error dialog comes up, and the camera opens once it is dismissed
        waitForDialogMessage();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        // The intent must carry exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        assertTrue(CognitoSyncClientManager.isLoginSkipped());
        // Only the prefixes are checked: the skipped user must hold an identity id and access key
        // of its own without ever logging in.
        assertTrue(CognitoSyncClientManager.getCredentialsProvider().getCachedIdentityId().startsWith("us-east-1:"));
        assertTrue(CognitoSyncClientManager.getCredentialsProvider().getCredentials().getAWSAccessKeyId().startsWith("ASIA"));
    }

    @Test
    public void googleAndFacebookButtonsStartTheirSignIn() {
        // No server is needed, because only the class of each started activity is checked.
        activity.findViewById(R.id.login_google_button).performClick();
        // Each getNextStartedActivity call takes one intent off the queue, so the second check
        // sees the Facebook start, not the Google one.
        assertEquals(SignInHubActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.login_facebook_button).performClick();
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createAccountChecksTheEmailThenThePasswordLength() {
        // The address has no at sign and is refused before any request is sent, so this test needs
        // no server.
        submit(R.id.create_account, "ann.example.com", PASSWORD);
        assertEquals(activity.getString(R.string.login_create_user_validation_failed), ShadowToast.getTextOfLatestToast());
        // The second submit finds the form already open and reuses it; a five-character password
        // is refused, while the seven-character PASSWORD passed this check.
        submit(R.id.create_account, EMAIL, "12345");
        assertEquals(activity.getString(R.string.login_create_user_validation_failed_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailInUseIsRefusedWith406() throws Exception {
        server = new StandInServer(folder.newFolder()).start();
        // A different password is used so that only the address clashes when the form later tries
        // to create the same account.
        LoginTestSupport.register(server.getBaseUrl(), EMAIL, "other1");
        submit(R.id.create_account, EMAIL, PASSWORD);
        // The toast comes after the backend's answer, so the test waits for it.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.login_email_in_use), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noInternetWhenTheBackendDoesNotAnswer() throws Exception {
        try (ServerSocket dropping = LoginTestSupport.droppingBackend()) {
            String noInternet = activity.getString(R.string.error_no_internet_connection);

            // Account creation reports the failure as a toast, while login, below, reports it in a
            // dialog.
            submit(R.id.create_account, EMAIL, PASSWORD);
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(noInternet, ShadowToast.getTextOfLatestToast());

            activity.onBackPressed();
            // submit reopens the form with a first tap if the back press has hidden it.
            submit(R.id.login, EMAIL, PASSWORD);
            assertEquals(noInternet, waitForDialogMessage());
        }
    }

    /** First tap opens the e-mail form, the second sends it. */
    private void submit(int button, String email, String password) {
        // The first tap only opens the form, so it is skipped when the form is already showing;
        // otherwise it would be the tap that sends.
        if (activity.findViewById(R.id.username).getVisibility() != View.VISIBLE) {
            activity.findViewById(button).performClick();
        }
        ((EditText) activity.findViewById(R.id.username)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(button).performClick();
    }

    /** Signed in: the login stored, the backend's identity cached, and the user's e-mail in the Cognito dataset. */
    private void assertSignedIn() throws InterruptedException {
        // Both conditions are waited for, since the e-mail can reach the dataset after the
        // logged-in flag turns true.
        waitUntil(() -> CognitoSyncClientManager.isUserLoggedIn() && EMAIL.equals(storedEmail()));
        assertEquals(EMAIL, storedEmail());
        assertEquals(EMAIL, DeveloperAuthentication.getInstance().getLogin());
        String identityId = CognitoSyncClientManager.getCredentialsProvider().getCachedIdentityId();
        // The message carries the id, so a failure shows what identity came back.
        assertTrue("identity from the backend: " + identityId, identityId.startsWith("us-east-1:"));
    }

    private static String storedEmail() {
        // Reads the e-mail field of the userInfo dataset in the Cognito sync client.
        return CognitoSyncClientManager.getInstance().openOrCreateDataset("userInfo").get("email");
    }

    private String waitForDialogMessage() throws InterruptedException {
        // The progress dialog shown during the request is itself an AlertDialog, so the wait skips
        // it until the message dialog arrives.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns the CharSequence into a String, so assertEquals compares text and
        // not object types.
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
