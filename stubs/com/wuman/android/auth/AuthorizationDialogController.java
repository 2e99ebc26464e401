/*
 * Stand-in for com.wuman.android.auth.AuthorizationDialogController (android-oauth-client; the app's build adds
 * disableWebViewCache and removePreviousCookie). Shows the user the authorization page and hands OAuthManager the
 * code the redirect carries.
 */
package com.wuman.android.auth;

import com.google.api.client.auth.oauth2.AuthorizationRequestUrl;

import java.io.IOException;

public interface AuthorizationDialogController {
    String getRedirectUri() throws IOException;

    boolean isJavascriptEnabledForWebView();

    boolean disableWebViewCache();

    boolean removePreviousCookie();

    /** Shows the authorization page of the url; may be called from any thread. */
    void requestAuthorization(AuthorizationRequestUrl authorizationRequestUrl);

    /**
     * Blocks until the page redirects: returns the code, or throws an IOException for an error answer and a
     * CancellationException when the user closes the page.
     */
    String waitForExplicitCode() throws IOException;

    /** Closes the page. */
    void stop();
}
