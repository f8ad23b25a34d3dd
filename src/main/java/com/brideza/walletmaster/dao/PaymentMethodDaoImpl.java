/*
 * Wraps the payment method endpoints: listing a profile's payment methods, listing tenders, and
 * adding, updating or deleting one payment method. The two list calls build a query string and go
 * through the inherited findObjects with a cache policy. The three changes each send one
 * AsyncRequest and pass the Response's error and raw body to the caller. Add and update send the
 * PaymentMethod itself as the body, and delete and update address it by its id in the path.
 */
package com.brideza.walletmaster.dao;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.Tender;

/**
 * Each call hands the caller (error, body), and error is null only after a 2xx reply.
 */
public class PaymentMethodDaoImpl extends AbstractDaoAPIImpl implements PaymentMethodDao {

    /**
     * List and add use the same path, as do delete and update. Only the request each method sends
     * tells them apart.
     */
    private static String GET_PAYMENT_METHODS = "/profiles/paymentMethods";
    private static String GET_TENDERS = "/mobile/tenders";
    
    private static String ADD_PAYMENT_METHOD = "/profiles/paymentMethods";
    private static String DELETE_PAYMENT_METHOD = "/profiles/paymentMethods/%qi";
    private static String UPDATE_PAYMENT_METHOD = "/profiles/paymentMethods/%qi";

    private final String TAG = this.getClass().getName();
    
    public PaymentMethodDaoImpl() {

    }

    @Override
    public void getPaymentMethods(Context context, int tenderType, Long storeId, DataCallback callback) {
        Log.v(TAG, "getPaymentMethods(...)");

        String url = PaymentMethodDaoImpl.GET_PAYMENT_METHODS;
        
        Uri.Builder builder = new Uri.Builder();
        // Only the gift tender type adds "tender=gift"; any other tenderType value sends no tender
        // parameter.
        if (tenderType == Tender.TENDER_GIFT) {
            builder.appendQueryParameter("tender", "gift");
        }
        
    	// For a gift request with store 12, the url becomes
    	// "/profiles/paymentMethods?tender=gift&storeId=12". With neither filter, the built Uri
    	// prints as an empty string and the path stays bare.
    	if (storeId != null) {
    		builder.appendQueryParameter("storeId", String.valueOf(storeId));
    	}
        
        Uri urlParams = builder.build();

        if (urlParams != null) {
            url += urlParams;
        }
        
        // Payment methods are requested with the NEVER cache policy, unlike tenders below.
        findObjects(context, url, DataCache.DataCachePolicy.NEVER, callback);
    }

    @Override
    public void getTenders(Context context, int tenderType, Long storeId, DataCallback callback) {
        Log.v(TAG, "getGiftTenders(...)");

        String url = PaymentMethodDaoImpl.GET_TENDERS;
        
        Uri.Builder builder = new Uri.Builder();
        if (tenderType == Tender.TENDER_GIFT) {
            builder.appendQueryParameter("tender", "gift");
        }
        
    	if (storeId != null) {
    		builder.appendQueryParameter("storeId", String.valueOf(storeId));
    	}
        
        Uri urlParams = builder.build();

        if (urlParams != null) {
            url += urlParams;
        }
        
        // Tenders are requested with the ALWAYS cache policy, the opposite of the NEVER policy
        // used for payment methods above.
        findObjects(context, url, DataCache.DataCachePolicy.ALWAYS, callback);
    }

    @Override
    public void addPaymentMethod(final Context context, PaymentMethod payMethod, final DataCallback callback) {
        Log.v(TAG, "addPaymentMethod(...)");
        
        AsyncRequest request = new AsyncRequest(context, PaymentMethodDaoImpl.ADD_PAYMENT_METHOD);
        // The PaymentMethod object itself is the POST body.
        request.sendRequest(AsyncRequest.METHOD.POST, payMethod, new ResponseCallback() {
            @Override
            public void performCallback(Response response) {
                callback.performCallback(response.getError(), response.getOriginalResponse());
            }
        });

    }

    @Override
    public void deletePaymentMethod(final Context context, PaymentMethod payMethod, final DataCallback callback) {
        Log.v(TAG, "deletePaymentMethod(...)");
        
        // payMethod must be non-null. Its id is passed with the template to pathWithIds.
        String path = pathWithIds(PaymentMethodDaoImpl.DELETE_PAYMENT_METHOD, payMethod.getId());
        
        AsyncRequest request = new AsyncRequest(context, path);

        // This sendRequest overload takes no body argument.
        request.sendRequest(AsyncRequest.METHOD.DELETE, new ResponseCallback() {
            @Override
            public void performCallback(Response response) {
                callback.performCallback(response.getError(), response.getOriginalResponse());
            }
        });
    }

    @Override
    public void updatePaymentMethod(final Context context, PaymentMethod payMethod, final DataCallback callback) {
        Log.v(TAG, "updatePaymentMethod(...)");

        String path = pathWithIds(PaymentMethodDaoImpl.UPDATE_PAYMENT_METHOD, payMethod.getId());
        
        AsyncRequest request = new AsyncRequest(context, path);

        // Uses the same path as delete, but sends a PUT with the full PaymentMethod as the body.
        request.sendRequest(AsyncRequest.METHOD.PUT, payMethod, new ResponseCallback() {
            @Override
            public void performCallback(Response response) {
                callback.performCallback(response.getError(), response.getOriginalResponse());
            }
        });
    }

}
