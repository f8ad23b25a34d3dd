/*
 * Declares the payment method operations and the callback contract through which their results
 * arrive. Each operation takes a Context and a delegate instead of returning a value, and each
 * callback pairs its result with a DataError.
 */
package com.brideza.walletmaster.service;

import android.content.Context;

import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.PaymentMethodData;
import com.brideza.walletmaster.domain.Tender;

import java.util.List;

public interface PaymentMethodService {
    /**
     * No-op adapter, so a caller overrides only the callbacks for the requests it makes.
     */
    abstract class PartialPaymentMethodServiceDelegate implements PaymentMethodService.PaymentMethodServiceDelegate {
        public void gotPaymentMethods(List<PaymentMethod> paymentMethods, DataError error) {
        }
        public void gotTenders(List<Tender> tenders, DataError error) {
        }
        public void addedPaymentMethod(PaymentMethodData paymentMethodData, DataError error) {
        }
        public void updatedPaymentMethod(PaymentMethodData paymentMethodData, DataError error) {
        }
        public void deletedPaymentMethod(DataError error) {
        }
    }

    /**
     * One callback per operation below: gotPaymentMethods answers getPaymentMethods and gotTenders
     * answers getTenders, while deletion reports only an error.
     */
    interface PaymentMethodServiceDelegate {
        void gotPaymentMethods(List<PaymentMethod> paymentMethods, DataError error);
        void gotTenders(List<Tender> tenders, DataError error);
        void addedPaymentMethod(PaymentMethodData paymentMethodData, DataError error);
        void updatedPaymentMethod(PaymentMethodData paymentMethodData, DataError error);
        void deletedPaymentMethod(DataError error);
    }

    /**
     * storeId is a boxed Long: null leaves the store out of the request.
     */
    void getPaymentMethods(Context context, int tenderType, Long storeId, PaymentMethodServiceDelegate delegate);
    /**
     * Takes the same parameter types as getPaymentMethods but reports its result through
     * gotTenders.
     */
    void getTenders(Context context, int tenderType, Long storeId, PaymentMethodService.PaymentMethodServiceDelegate delegate);
    void addPaymentMethod(Context context, PaymentMethod paymentMethod, PaymentMethodServiceDelegate delegate);
    void updatePaymentMethod(Context context, PaymentMethod paymentMethod, PaymentMethodServiceDelegate delegate);
    void deletePaymentMethod(Context context, PaymentMethod paymentMethod, PaymentMethodServiceDelegate delegate);

}
