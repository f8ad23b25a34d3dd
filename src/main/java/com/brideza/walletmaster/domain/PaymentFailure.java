package com.brideza.walletmaster.domain;

import java.io.Serializable;

/**
 * Why a payment was declined: the body of a 402 reply to an order, kept in OrderDetails.
 */
public class PaymentFailure implements Serializable {
    private static final long serialVersionUID = -1479035247703718290L;
    private String transactionReferenceNumber;
    private String message;

    public String getTransactionReferenceNumber() {
        return transactionReferenceNumber;
    }

    public String getMessage() {
        return message;
    }
}
