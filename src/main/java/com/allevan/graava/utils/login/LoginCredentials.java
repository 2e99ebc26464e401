package com.allevan.graava.utils.login;

/**
 * User name and password handed to the developer authentication login task.
 */
public class LoginCredentials {

    private final String mUsername;
    private final String mPassword;

    public LoginCredentials(final String username, final String password) {
        mUsername = username;
        mPassword = password;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
