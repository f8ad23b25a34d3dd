/*
 * Contract for posting an order's details to a chosen social network without blocking; the outcome
 * arrives through the delegate's didPost, and the partial delegate supplies an empty didPost so
 * subclasses override only what they use.
 */
package com.brideza.walletmaster.service;

import android.content.Context;

import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.dao.SocialNetworkDao;
import com.brideza.walletmaster.domain.OrderDetails;

public interface SocialNetworkService {
 public interface SocialNetworkServiceDelegate {
    public void didPost(DataError dataError);
 };

 public abstract class PartialSocialNetworkServiceDelegate implements SocialNetworkServiceDelegate {
	 public void didPost(DataError dataError) { }
 };
	
 public void post(Context context, OrderDetails orderDetails, SocialNetworkDao.SocialNetwork socialNetwork, SocialNetworkServiceDelegate delegate);

}
