/*
 * A write-only request body: every field has only a setter, so its values are read back only when
 * the object is serialized. Each setter keeps the given list or date reference as is, without
 * copying it.
 */
package com.brideza.walletmaster.domain;

import java.util.Date;
import java.util.List;

/**
 * Body of POST /stores/{id}/orders, built by Order.toMobileOrder. The pickup time is sent as epoch
 * milliseconds.
 */
public class MobileOrder {
    private Long orderId;
    private String externalSystemOrderId;
    private List<OrderLineItem> orderLineItems;
    /**
     * Charges the client adds to the order, such as a Charge named "TIPAMOUNT" for the tip.
     */
    private List<Charge> clientAddedCharges;
    private List<Payment> payments;
    private Date pickupTime;

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public void setExternalSystemOrderId(String externalSystemOrderId) {
        this.externalSystemOrderId = externalSystemOrderId;
    }

    public void setOrderLineItems(List<OrderLineItem> orderLineItems) {
        this.orderLineItems = orderLineItems;
    }

    public void setClientAddedCharges(List<Charge> clientAddedCharges) {
        this.clientAddedCharges = clientAddedCharges;
    }

    public void setPayments(List<Payment> payments) {
        this.payments = payments;
    }

    public void setPickupTime(Date pickupTime) {
        this.pickupTime = pickupTime;
    }
}
