package com.allevan.graava.utils.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.allevan.graava.utils.login.devauth.client.AmazonSharedPreferencesWrapper;

/**
 * Singleton class in charge of storing and accessing the data related to the developer
 * authentication user login credentials provider name and proper provider ID
 *
 */
public class DeveloperAuthentication {

    /** User name preference key */
    private static final String DEVELOPER_AUTHENTICATION_USER_NAME = "developer_authentication_username";

    /** Developer authentication provider name **/
    private static final String DEVELOPER_AUTHENTICATION_PROVIDER_NAME = "developer_authentication_providername";

    /** Context reference */
    private static Context mContext;
    /** DeveloperAuthentication singleton instance */
    private static DeveloperAuthentication mInstance;

    /**
     * Initialize the context reference
     *
     * @param ctx Context used to access the preferences
     */
    public static void initialize(final Context ctx) {
        // Must run before any other method: every preference read and write goes through this
        // context.
        mContext = ctx;
    }

    /**
     * Singleton instance
     *
     * @return DeveloperAuthentication single instance
     */
    public static DeveloperAuthentication getInstance() {
        // Lazily created without locking. Instances have no fields of their own, so any instance
        // reads and writes the same preferences.
        if (null == mInstance) {
            mInstance = new DeveloperAuthentication();
        }
        return mInstance;
    }

    /**
     * Saves the provided provider name and user name on the settings
     *
     * @param providerName Provider name
     * @param userName User name
     */
    public void saveLogin(final String providerName, final String userName) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(DEVELOPER_AUTHENTICATION_USER_NAME, userName);
        editor.putString(DEVELOPER_AUTHENTICATION_PROVIDER_NAME, providerName);
        // commit() writes synchronously on the calling thread. The values are readable as soon as
        // it returns.
        editor.commit();
    }

    /**
     * Returns the current user name or empty
     *
     * @return User name
     */
    public String getLogin() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returns "" when nothing was saved. Callers test isEmpty() rather than null.
        return settings.getString(DEVELOPER_AUTHENTICATION_USER_NAME, "");
    }

    /**
     * Returns the developer authentication provider name
     *
     * @return String with the provider name or empty if no provider name is stored.
     */
    public String getProviderName() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        return settings.getString(DEVELOPER_AUTHENTICATION_PROVIDER_NAME, "");
    }

    /**
     * Removes the cached provider name and user name
     */
    public void logOut() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        final SharedPreferences.Editor editor = settings.edit();
        editor.remove(DEVELOPER_AUTHENTICATION_USER_NAME);
        editor.remove(DEVELOPER_AUTHENTICATION_PROVIDER_NAME);
        editor.commit();

        // Runs after the two keys are committed, on the same default preferences.
        AmazonSharedPreferencesWrapper.wipe(settings);
    }
}
