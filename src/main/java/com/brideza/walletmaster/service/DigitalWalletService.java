/*
 * Deprecated contract for keeping encrypted payment data keyed by payment method id: store it,
 * delete it, and look it up by id or by PaymentMethod.
 */
package com.brideza.walletmaster.service;

import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.PaymentMethodData;

@Deprecated
public interface DigitalWalletService {
    @Deprecated
    void setEncryptedData(String encryptedData, Long paymentMethodId);
    
    @Deprecated
    void deleteEncryptedData(Long paymentMethodId);
    
    @Deprecated
    PaymentMethodData getEncryptedData(PaymentMethod paymentMethod);
    
    @Deprecated
    PaymentMethodData getEncryptedData(Long paymentMethodId);
}
