package com.allevan.graava.utils.login;

/**
 * Outcome of a developer authentication login, reported on the main thread.
 */
public interface LoginListener {

    /**
     * @param errorMessage Message to show the user
     * @param errorCode HTTP status of the login call (404 when no answer came)
     */
    void onError(String errorMessage, int errorCode);

    void onSuccess();
}
