package com.brideza.walletmaster.dao;

import android.content.Context;

import com.brideza.walletmaster.domain.PaymentMethod;

/**
 * Profile payment methods and tenders. Every result arrives asynchronously through the
 * DataCallback.
 */
public interface PaymentMethodDao {

    /**
     * get a list of currently activated payment methods for the profile
     * 
     * @param tenderType Tender#TENDER_GIFT to limit the list to gift payment methods
     * @param storeId optional store to filter by, may be null
     * @param callback data callback to notify once the call is finished
     */
    void getPaymentMethods(Context context, int tenderType, Long storeId, DataCallback callback);

    /**
     * Get the list of tenders, optionally limited to gift tenders and to a store
     * 
     * @param tenderType Tender#TENDER_GIFT to limit the list to gift tenders
     * @param storeId optional store to filter by, may be null
     * @param callback data callback to notify once the call is finished
     */
    void getTenders(Context context, int tenderType, Long storeId, DataCallback callback);
    
    void addPaymentMethod(Context context, PaymentMethod payMethod, DataCallback callback);

    /**
     * The method is addressed by its id, so payMethod must carry one.
     */
    void deletePaymentMethod(Context context, PaymentMethod payMethod, DataCallback callback);
    
    void updatePaymentMethod(Context context, PaymentMethod payMethod, DataCallback callback);
    
}
