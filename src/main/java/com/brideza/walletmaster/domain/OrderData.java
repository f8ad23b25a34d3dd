package com.brideza.walletmaster.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's pricing of an order (reply of PUT /stores/{id}/orders/data): recalculated charges
 * and the line items that replace the local ones.
 */
public class OrderData {
    private List<Charge> charges = new ArrayList<Charge>();
    private List<OrderLineItem> orderLineItems = new ArrayList<OrderLineItem>();

    public List<Charge> getCharges() {
        return charges;
    }

    public List<OrderLineItem> getOrderLineItems() {
        return orderLineItems;
    }
}
