/*
 * Holds one payment method's id with its data string, plus the name on the card and the expiry as
 * plain strings. Only the two-argument constructor exists, so the data and id are given at
 * creation; getId returns the payment method id. Order keeps one of these through
 * setPaymentMethodData, and toString prints every field.
 */
package com.brideza.walletmaster.domain;

import java.io.Serializable;

public class PaymentMethodData implements HaloObject, Serializable {
    private static final long serialVersionUID = -8692956600472993489L;
    private String base64Data;
    private Long paymentMethodId;
    private String nameOnCard;
    /**
     * Kept as a string; no format is checked here.
     */
    private String expirationDate;

    public PaymentMethodData(String base64Data, Long paymentMethodId) {
        super();
        this.base64Data = base64Data;
        this.paymentMethodId = paymentMethodId;
    }

    @Override
    public Long getId() {
        return paymentMethodId;
    }

    public String getBase64Data() {
        return base64Data;
    }

    public void setBase64Data(String base64Data) {
        this.base64Data = base64Data;
    }

    public Long getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(Long paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public String getNameOnCard() {
        return nameOnCard;
    }

    public void setNameOnCard(String nameOnCard) {
        this.nameOnCard = nameOnCard;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    @Override
    public String toString() {
        return "PaymentMethodData [base64Data=" + base64Data + ", paymentMethodId=" + paymentMethodId
                + ", nameOnCard=" + nameOnCard + ", expirationDate=" + expirationDate + "]";
    }

}
