/*
 * Stand-in for com.wuman.android.auth.oauth2.support.VimeoRetryException (the app's own build of
 * android-oauth-client; the published 0.0.2 lacks it). The authorization went through but the token server failed
 * on its side (HTTP 5xx) while exchanging the code, so asking again may succeed.
 */
package com.wuman.android.auth.oauth2.support;

import java.io.IOException;

public class VimeoRetryException extends IOException {
    public VimeoRetryException(String message, Throwable cause) {
        super(message, cause);
    }
}
