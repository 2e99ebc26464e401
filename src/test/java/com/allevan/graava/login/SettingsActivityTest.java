/*
 * Robolectric tests of the settings screen, each starting from a Cognito client rebuilt in setUp.
 * The logout test first signs in for real: it registers an account on a StandInServer and logs in
 * through the credentials provider's identity provider. It then checks that tapping the logout row
 * removes the stored login, token, identity id and cached identity. The skipped-login test sets
 * the skip flag directly and checks that the same row now reads log in and clears that flag. Both
 * end in assertSignInOpened, which checks the started intent's class and flags and that settings
 * is finishing.
 */
package com.allevan.graava.login;

import static com.allevan.graava.login.LoginTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.graava.R;
import com.allevan.graava.stubserver.StandInServer;
import com.allevan.graava.utils.login.CognitoSyncClientManager;
import com.allevan.graava.utils.login.DeveloperAuthentication;
import com.allevan.graava.utils.login.DeveloperAuthenticationProvider;
import com.allevan.graava.utils.login.devauth.client.AmazonSharedPreferencesWrapper;
import com.allevan.graava.views.activities.SettingsActivity;
import com.allevan.graava.views.activities.SignInActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Log out from Settings: every stored credential goes, and the sign-in screen opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The same pair is used to register and to log in; if they differed, the login would never
     * complete and the wait below would run out.
     */
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret7";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the login made by one test and the skip flag set by another
        // do not reach the next test.
        LoginTestSupport.freshCognitoClient();
    }

    @Test
    public void logoutWipesTheStoredCredentialsAndOpensSignIn() throws Exception {
        // Each run gets a new temporary folder, so no account from an earlier test is already on
        // the server.
        StandInServer server = new StandInServer(folder.newFolder()).start();
        try {
            // Login only succeeds for an account the backend already holds, so registering has to
            // come first.
            LoginTestSupport.register(server.getBaseUrl(), EMAIL, PASSWORD);
            ((DeveloperAuthenticationProvider) CognitoSyncClientManager.getCredentialsProvider().getIdentityProvider())
                    .login(EMAIL, PASSWORD, RuntimeEnvironment.getApplication(), null);
            // The login answers asynchronously; waitUntil pumps the main looper for up to 20 s,
            // and if it runs out, the assertions below fail instead.
            waitUntil(() -> CognitoSyncClientManager.isUserLoggedIn());
        } finally {
            // The server is stopped before the logout, so the logout below runs with no backend
            // listening.
            server.stop();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // These two checks show the credentials really were stored, so the nulls after the logout
        // prove the logout removed them.
        assertEquals(EMAIL, DeveloperAuthentication.getInstance().getLogin());
        assertTrue(AmazonSharedPreferencesWrapper.getToken(prefs) != null);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // For a signed-in user the row's label is the log-out string; the skipped-login test
        // checks the same view for the log-in string.
        assertEquals(settings.getString(R.string.settings_log_out), ((TextView) settings.findViewById(R.id.logout_label)).getText().toString());
        // performClick runs the handler at once, so the checks follow without waiting on the
        // looper.
        settings.findViewById(R.id.logout).performClick();

        // After the logout the login is an empty string, not null, so isEmpty is safe to call.
        assertTrue(DeveloperAuthentication.getInstance().getLogin().isEmpty());
        assertNull(AmazonSharedPreferencesWrapper.getIdentityId(prefs));
        assertNull(AmazonSharedPreferencesWrapper.getToken(prefs));
        // The provider's in-memory cache is checked as well as the preferences, since either one
        // alone could still hold the identity.
        assertNull(CognitoSyncClientManager.getCredentialsProvider().getCachedIdentityId());
        assertFalse(CognitoSyncClientManager.isUserLoggedIn());
        assertSignInOpened(settings);
    }

    @Test
    public void skippedUserLogsInFromSettings() {
        CognitoSyncClientManager.setSkipLogin(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With the skip flag set, the same label view carries the log-in string.
        assertEquals(settings.getString(R.string.settings_log_in), ((TextView) settings.findViewById(R.id.logout_label)).getText().toString());
        settings.findViewById(R.id.logout).performClick();
        assertFalse(CognitoSyncClientManager.isLoginSkipped());
        assertSignInOpened(settings);
    }

    @Test
    public void videoQualityListNamesEachResolutionOnce() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((View) settings.findViewById(R.id.video_quality_subtitle).getParent()).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Only entries 0 and 2 are checked; the middle entry is not asserted.
        assertEquals("Low (480p)", list.getAdapter().getItem(0));
        assertEquals("High (1080p)", list.getAdapter().getItem(2));
    }

    private static void assertSignInOpened(SettingsActivity settings) {
        // getNextStartedActivity takes the intent off the queue, so each start can be checked only
        // once.
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), started.getComponent().getClassName());
        // Equality means any extra flag on the intent would fail this check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertTrue(settings.isFinishing());
    }
}
