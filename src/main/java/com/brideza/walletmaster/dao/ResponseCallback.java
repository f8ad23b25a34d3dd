/*
 * Receives the Response of one request once it completes.
 */
package com.brideza.walletmaster.dao;

public interface ResponseCallback {

	void performCallback(Response response);
	
}
