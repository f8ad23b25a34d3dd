// Stand-in for the Facebook SDK's LoginResult: Facebook's sign-in and Graph services can't be reached from here.
package com.facebook.login;

import com.facebook.AccessToken;

/** The result of a successful login. */
public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
