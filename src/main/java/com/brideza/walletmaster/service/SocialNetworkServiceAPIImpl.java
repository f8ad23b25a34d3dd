/*
 * Posts through a social network data-access object created along with the service, then relays
 * its callback: the error, which may be null, goes first to the inherited processError and then to
 * the caller's delegate.
 */
package com.brideza.walletmaster.service;

import android.content.Context;
import android.util.Log;

import com.brideza.walletmaster.dao.DataCallback;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.dao.SocialNetworkDao;
import com.brideza.walletmaster.dao.SocialNetworkDaoAPIImpl;
import com.brideza.walletmaster.domain.OrderDetails;

public class SocialNetworkServiceAPIImpl extends AbstractServiceAPIImpl implements SocialNetworkService {
	private final String TAG = getClass().getName();
	private SocialNetworkDao dao = new SocialNetworkDaoAPIImpl();

	@Override
	public void post(Context context, OrderDetails orderDetails, SocialNetworkDao.SocialNetwork socialNetwork, final SocialNetworkServiceDelegate delegate) {
		Log.v(TAG, "post(...)");

		dao.post(context, orderDetails, socialNetwork, new DataCallback() {
			@Override
			public void performCallback(DataError dataError, String originalResponse) {
				processError(dataError);
				
				// A null delegate is allowed; the result then reaches only processError.
				if (delegate != null) {
					delegate.didPost(dataError);
				}
			}
			
		});
	}

}
