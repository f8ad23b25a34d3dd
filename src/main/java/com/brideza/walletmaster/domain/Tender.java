package com.brideza.walletmaster.domain;

import java.io.Serializable;

/**
 * A kind of payment a store accepts (a card brand or a gift card). The int constants select which
 * tenders and payment methods are listed. In an order's payment it also carries the payment method
 * used; a tender listed inside a PaymentMethod leaves paymentMethod null.
 */
public class Tender implements HaloObject, Serializable {
    private static final long serialVersionUID = 1846271380625509738L;
    public static final int TENDER_ALL = 0;
    public static final int TENDER_GIFT = 1;
    private Long id;
    private String description;
    private String tenderType;
    private boolean giftCard;
    private String inputInstructions;
    private PaymentMethod paymentMethod;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTenderType() {
        return tenderType;
    }

    public void setTenderType(String tenderType) {
        this.tenderType = tenderType;
    }

    public boolean isGiftCard() {
        return giftCard;
    }

    public String getInputInstructions() {
        return inputInstructions;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * @return the description, or the type when there is none: the label a spinner shows
     */
    @Override
    public String toString() {
        return description != null ? description : tenderType;
    }
}
