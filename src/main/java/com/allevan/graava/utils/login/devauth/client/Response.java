package com.allevan.graava.utils.login.devauth.client;

/**
 * Answer of the backend to a developer authentication login: the HTTP status and, on success,
 * the Cognito identity id and the OpenID token the backend obtained for the user.
 */
public class Response {

    private final int mResponseCode;
    private final String mIdentityId;
    private final String mToken;

    public Response(final int responseCode, final String identityId, final String token) {
        mResponseCode = responseCode;
        mIdentityId = identityId;
        mToken = token;
    }

    /**
     * Only a 200 with both the identity id and the token counts as a login.
     */
    public boolean requestWasSuccessful() {
        return mResponseCode == 200 && mIdentityId != null && mToken != null;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getIdentityId() {
        return mIdentityId;
    }

    public String getToken() {
        return mToken;
    }
}
