package com.brideza.walletmaster.domain;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The logged-in user's credentials: the e-mail address as username, the clear-text password and
 * the profile id. Stored as Gson JSON in the preferences.
 */
public class ConsumerUser implements HaloObject {
    private Long profileId;
    private String username;
    private String password;

    public ConsumerUser() {
    }

    public ConsumerUser(String username, String password) {
        this(null, username, password);
    }

    public ConsumerUser(Long profileId, String username, String password) {
        this.profileId = profileId;
        this.username = username;
        this.password = password;
    }

    /**
     * @return the profile id, which is also the consumer id in the Scan&Pay QR code
     */
    @Override
    public Long getId() {
        return profileId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the whole value of the HTTP Authorization header: Basic auth of username:password
     */
    public String authString() {
        byte[] credentials = (username + ":" + password).getBytes(Charset.forName("UTF-8"));
        return "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
    }
}
