// Stand-in for the Facebook SDK's AccessToken: Facebook's sign-in and Graph services can't be reached from here.
package com.facebook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A signed-in user's token. A plain object, so the app can store it as Gson JSON;
 * the current token is kept statically, as in the SDK.
 */
public class AccessToken {

    private static AccessToken currentAccessToken;

    private String token;
    private List<String> permissions;
    private String userId;

    public AccessToken() {
    }

    public AccessToken(String token, Collection<String> permissions, String userId) {
        this.token = token;
        this.permissions = new ArrayList<String>(permissions);
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /** @param accessToken the new current token, or null to sign out */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public String getUserId() {
        return userId;
    }
}
