/*
 * Receives a request's DataError and the raw response text.
 */
package com.brideza.walletmaster.dao;

public interface DataCallback {
    void performCallback(DataError error, String response);
}
