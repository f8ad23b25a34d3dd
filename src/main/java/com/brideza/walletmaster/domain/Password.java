package com.brideza.walletmaster.domain;

/**
 * Body of PUT /profiles/changePassword: {"password": new password}.
 */
public class Password {
    private String password;

    public Password(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
