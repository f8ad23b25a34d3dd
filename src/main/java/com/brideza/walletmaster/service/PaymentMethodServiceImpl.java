/*
 * Routes payment-method and tender requests to a PaymentMethodDao and turns each DAO callback into
 * one call on the caller's delegate. Every public method logs its entry and forwards its arguments
 * to the DAO with an anonymous DataCallback. That callback hands the DAO error to the inherited
 * processError; the payment-method fetch does this only when an error occurred. It then decodes
 * the JSON response with a fresh Gson: single items as PaymentMethodData, lists through a
 * TypeToken. The methods differ on failure: add and update parse even after a DAO error, delete
 * parses nothing, the payment-method fetch skips parsing on error, and the tender fetch never
 * returns early.
 */
package com.brideza.walletmaster.service;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.brideza.walletmaster.dao.DataCallback;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.dao.PaymentMethodDao;
import com.brideza.walletmaster.dao.PaymentMethodDaoImpl;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.PaymentMethodData;
import com.brideza.walletmaster.domain.Tender;

import java.lang.reflect.Type;
import java.util.List;

public class PaymentMethodServiceImpl extends AbstractServiceAPIImpl implements PaymentMethodService {

    /**
     * Built from the runtime class, so an instance of a subclass logs under the subclass's fully
     * qualified name.
     */
    private final String TAG = this.getClass().getName();

    /**
     * One DAO per service instance, created with the object; every request in this class is routed
     * through it.
     */
    private PaymentMethodDao dao = new PaymentMethodDaoImpl();

    /**
     * Adds a payment method.
     * 
     * @param context
     * @param paymentMethod
     * @param delegate
     */
    @Override
    public void addPaymentMethod(final Context context, final PaymentMethod paymentMethod,
            final PaymentMethodServiceDelegate delegate) {
        Log.v(TAG, "addPaymentMethod(...)");
        dao.addPaymentMethod(context, paymentMethod, new DataCallback() {

            @Override
            public void performCallback(DataError error, String originalResponse) {
                processError(error);
                PaymentMethodData paymentMethodData = null;
                Gson gson = new GsonBuilder().create();
                // JsonSyntaxException is a subclass of JsonParseException, so it must be caught
                // first or the code would not compile; both handlers report the same way.
                try {
                    // Parsing runs even when error is set, so a DAO error with a parseable body
                    // yields both data and the error; a null response string makes Gson return
                    // null, giving null data.
                    paymentMethodData = gson.fromJson(originalResponse, PaymentMethodData.class);
                } catch (JsonSyntaxException jse) {
                    Log.v(TAG, jse.getMessage());
                    delegate.addedPaymentMethod(null, error != null ? error : new DataError(0, DataError.ERROR_UNKNOWN, jse.getMessage()));
                    return;
                } catch (JsonParseException jpe) {
                    Log.v(TAG, jpe.getMessage());
                    // Passes the DAO error through unchanged, or a parse error where there is none.
                    delegate.addedPaymentMethod(null, error != null ? error : new DataError(0, DataError.ERROR_UNKNOWN, jpe.getMessage()));
                    return;
                }
                // Reached only when parsing succeeded; error may still be non-null here, so the
                // delegate has to check both arguments.
                delegate.addedPaymentMethod(paymentMethodData, error);
            }
        });
    }

    /**
     * Deletes a payment method.
     * 
     * @param context
     * @param paymentMethod
     * @param delegate
     */
    @Override
    public void deletePaymentMethod(final Context context, final PaymentMethod paymentMethod,
            final PaymentMethodServiceDelegate delegate) {
        Log.v(TAG, "deletePaymentMethod(...)");
        dao.deletePaymentMethod(context, paymentMethod, new DataCallback() {

            @Override
            public void performCallback(DataError error, String originalResponse) {
                processError(error);
                // No body is parsed on delete; the delegate learns the outcome solely from error.
                delegate.deletedPaymentMethod(error);
            }
        });
    }

    /**
	 * Fetches payment methods.
	 * 
	 * @param context
	 * @param tenderType
	 * @param storeId
	 * @param delegate
	 */
	@Override
    public void getPaymentMethods(final Context context, int tenderType, Long storeId,
			final PaymentMethodServiceDelegate delegate) {
        Log.v(TAG, "getPaymentMethods(...)");
        dao.getPaymentMethods(context, tenderType, storeId, new DataCallback() {

			@Override
			public void performCallback(DataError error, String originalResponse) {
                // On a DAO error the body is never parsed and the delegate gets a null list;
                // processError is called only on this branch.
                if (error != null) {
                    Log.e(TAG, error.toString());
                    processError(error);
                    delegate.gotPaymentMethods(null, error);
                } else {
                    List<PaymentMethod> paymentMethods = null;
                    // The anonymous TypeToken subclass keeps the List<PaymentMethod> element type
                    // that erasure would drop, so Gson builds PaymentMethod objects rather than
                    // generic maps.
                    Type listType = new TypeToken<List<PaymentMethod>>() {
                    }.getType();
                    Gson gson = new GsonBuilder().create();
                    try {
                        paymentMethods = gson.fromJson(originalResponse, listType);
                    } catch (JsonSyntaxException jse) {
                        Log.v(TAG, jse.getMessage());
                        // error is null on this branch, so a parse failure is reported as a new
                        // DataError with code 0, ERROR_UNKNOWN and the parser message.
                        delegate.gotPaymentMethods(null, new DataError(0, DataError.ERROR_UNKNOWN, jse.getMessage()));
                        return;
                    } catch (JsonParseException jpe) {
                        Log.v(TAG, jpe.getMessage());
                        delegate.gotPaymentMethods(null, new DataError(0, DataError.ERROR_UNKNOWN, jpe.getMessage()));
                        return;
                    }
                    // error is null here, so success shows as a null error with a list that is
                    // itself null when the response was null.
                    delegate.gotPaymentMethods(paymentMethods, error);
                }
			}
		});
    }

    /**
     * Updates a payment method.
     * 
     * @param context
     * @param paymentMethod
     * @param delegate
     */
    @Override
    public void updatePaymentMethod(final Context context, final PaymentMethod paymentMethod, final PaymentMethodServiceDelegate delegate) {
        Log.v(TAG, "updatePaymentMethod(...)");
        dao.updatePaymentMethod(context, paymentMethod, new DataCallback() {

            @Override
            public void performCallback(DataError error, String originalResponse) {
                // Same flow as addPaymentMethod: parse regardless of error, pass a DAO error
                // through on parse failure, otherwise report the data with whatever error arrived.
                processError(error);
                PaymentMethodData paymentMethodData = null;
                Gson gson = new GsonBuilder().create();
                try {
                    paymentMethodData = gson.fromJson(originalResponse, PaymentMethodData.class);
                } catch (JsonSyntaxException jse) {
                    Log.v(TAG, jse.getMessage());
                    delegate.updatedPaymentMethod(null, error != null ? error : new DataError(0, DataError.ERROR_UNKNOWN, jse.getMessage()));
                    return;
                } catch (JsonParseException jpe) {
                    Log.v(TAG, jpe.getMessage());
                    delegate.updatedPaymentMethod(null, error != null ? error : new DataError(0, DataError.ERROR_UNKNOWN, jpe.getMessage()));
                    return;
                }
                delegate.updatedPaymentMethod(paymentMethodData, error);
            }
        });
    }
    
    /**
	 * Fetches tenders.
	 * 
	 * @param context
	 * @param tenderType
	 * @param storeId
	 * @param delegate
	 */
	@Override
	public void getTenders(final Context context, int tenderType,
			Long storeId, final PaymentMethodServiceDelegate delegate) {
        Log.v(TAG, "getTenders(...)");
        dao.getTenders(context, tenderType, storeId, new DataCallback() {

			@Override
			public void performCallback(DataError error, String originalResponse) {
				// Parse failures here are logged and, without a DAO error, reported as one; they are
				// not returned early. Control then falls through to the null check below.
				processError(error);
				List<Tender> tenders = null;
				Type listType = new TypeToken<List<Tender>>() {
				}.getType();
				Gson gson = new GsonBuilder().create();
				try {
					// Example: a malformed body with no DAO error leaves tenders null and error
					// set to a new ERROR_UNKNOWN DataError; a DAO error with a parseable body
					// delivers both the list and that error.
					tenders = gson.fromJson(originalResponse, listType);
				} catch (JsonSyntaxException jse) {
					Log.v(TAG, jse.getMessage());
					if (error == null) error = new DataError(0, DataError.ERROR_UNKNOWN, jse.getMessage());
				} catch (JsonParseException jpe) {
					Log.v(TAG, jpe.getMessage());
					if (error == null) error = new DataError(0, DataError.ERROR_UNKNOWN, jpe.getMessage());
				}
				// Both branches pass the current tenders value and error, so each callback ends in
				// one gotTenders call.
				if (tenders == null) {
					delegate.gotTenders(null, error);
				} else {			
					delegate.gotTenders(tenders, error);
				}
			}
		});		
	}
}
