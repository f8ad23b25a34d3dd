package com.brideza.walletmaster.dao;

import android.content.Context;
import android.util.Log;

import com.brideza.walletmaster.domain.OrderDetails;

import java.util.Locale;

/**
 * The caller gets (error, body), and error is null only after a 2xx reply.
 */
public class SocialNetworkDaoAPIImpl extends AbstractDaoAPIImpl implements SocialNetworkDao {
    private static String POST_TO_NETWORK = "/profiles/orders/%qi/";
    
    private final String TAG = this.getClass().getName();
    
    @Override
    public void post(final Context context, OrderDetails orderDetails, SocialNetwork network, final DataCallback callback) {
        Log.v(TAG, "post(...)");
        
        // The order id and the network's name fill the path, e.g. "/profiles/orders/5/facebook".
        // The request is a PUT with no body.
        String path = pathWithIds(SocialNetworkDaoAPIImpl.POST_TO_NETWORK, orderDetails.getOrderId())
                + network.name().toLowerCase(Locale.US);
        
        AsyncRequest request = new AsyncRequest(context, path);

        request.sendRequest(AsyncRequest.METHOD.PUT, new ResponseCallback() {
            @Override
            public void performCallback(Response response) {
                callback.performCallback(response.getError(), response.getOriginalResponse());
            }
        });
    }

}
