/*
 * Declares sharing an order to one of three social networks, with the outcome reported through a
 * DataCallback.
 */
package com.brideza.walletmaster.dao;

import android.content.Context;

import com.brideza.walletmaster.domain.OrderDetails;

public interface SocialNetworkDao {

	public enum SocialNetwork {
		FACEBOOK,
		TWITTER,
		GOOGLE
	}
	
	public void post(Context context, OrderDetails order, SocialNetwork network, DataCallback callback);
	
}
