/*
 * Records one payment transaction on an order receipt: receipt and tender ids, a readable payment
 * method, reference and authorization codes, the transaction time both as text and as a Long, and
 * the amount. The amount is a Float, which OrderDetails.setFromOrderReceipt turns into a
 * BigDecimal through its string form before summing. getId always returns null, so these objects
 * carry no HaloObject id.
 */
package com.brideza.walletmaster.domain;

import java.io.Serializable;

public class PaymentTransactionConfirmation implements HaloObject, Serializable {

    private static final long serialVersionUID = 1242312957209495938L;
    private String receiptId;
    private Long tenderId;
    private String humanReadablePaymentMethod;
    private String transactionReferenceNumber;
    private String authorizationCode;
    /**
     * Set independently of transactionTimeGmt; neither is derived from the other here.
     */
    private String transactionTime;
    private Long transactionTimeGmt;
    /**
     * OrderDetails.setFromOrderReceipt calls toString on this, so the amount must be non-null on
     * every confirmation it sums.
     */
    private Float amount;

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public Long getTenderId() {
        return tenderId;
    }

    public void setTenderId(Long tenderId) {
        this.tenderId = tenderId;
    }

    public String getHumanReadablePaymentMethod() {
        return humanReadablePaymentMethod;
    }

    public void setHumanReadablePaymentMethod(String humanReadablePaymentMethod) {
        this.humanReadablePaymentMethod = humanReadablePaymentMethod;
    }

    public String getTransactionReferenceNumber() {
        return transactionReferenceNumber;
    }

    public void setTransactionReferenceNumber(String transactionReferenceNumber) {
        this.transactionReferenceNumber = transactionReferenceNumber;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public Long getTransactionTimeGmt() {
        return transactionTimeGmt;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    public void setTransactionTime(String transactionTime) {
        this.transactionTime = transactionTime;
    }

    public void setTransactionTimeGmt(Long transactionTimeGmt) {
        this.transactionTimeGmt = transactionTimeGmt;
    }

    public Float getAmount() {
        return amount;
    }

    public void setAmount(Float amount) {
        this.amount = amount;
    }

    @Override
    public Long getId() {
        // The receipt id and tender id are not used for the HaloObject id; callers get null.
        return null;
    }

    @Override
    public String toString() {
        return "PaymentTransactionConfirmation [receiptId=" + receiptId + ", tenderId=" + tenderId
                + ", humanReadablePaymentMethod=" + humanReadablePaymentMethod + ", transactionReferenceNumber="
                + transactionReferenceNumber + ", authorizationCode=" + authorizationCode + ", transactionTime="
                + transactionTime + ", transactionTimeGmt=" + transactionTimeGmt + ", amount=" + amount + "]";
    }


}
