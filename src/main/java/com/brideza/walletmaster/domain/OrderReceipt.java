/*
 * Holds what comes back for a placed order: its order id, a tab id and the payment confirmations.
 * getId returns the order id, and OrderDetails.setFromOrderReceipt copies that id and sums the
 * confirmation amounts into its total price.
 */
package com.brideza.walletmaster.domain;

import java.io.Serializable;
import java.util.List;

public class OrderReceipt implements HaloObject, Serializable {

    private static final long serialVersionUID = 5623536384914161671L;
    private Long orderId;
    private String tabId;
    /**
     * Null until set; OrderDetails.setFromOrderReceipt iterates it, so it must be set first.
     */
    private List<PaymentTransactionConfirmation> paymentTransactionConfirmations;

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    @Override
    public Long getId() {
        return orderId;
    }

    public List<PaymentTransactionConfirmation> getPaymentTransactionConfirmations() {
        return paymentTransactionConfirmations;
    }

    public void setPaymentTransactionConfirmations(
            List<PaymentTransactionConfirmation> paymentTransactionConfirmations) {
        this.paymentTransactionConfirmations = paymentTransactionConfirmations;
    }

    @Override
    public String toString() {
        return "OrderReceipt [orderId=" + orderId + ", tabId=" + tabId + ", paymentTransactionConfirmations="
                + paymentTransactionConfirmations + "]";
    }

}
