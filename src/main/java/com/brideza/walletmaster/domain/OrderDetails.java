/*
 * Extends an order with a summary filled in two steps: setFromOrder copies line items, the tip
 * total, the non-tip charges and the pickup time in milliseconds from a source order, and
 * setFromOrderReceipt takes the receipt, its order id and the sum of its payment confirmations as
 * the total price. The two calls set different fields, so either order works. Being an Order, a
 * new instance also carries its own zero TIPAMOUNT charge.
 */
package com.brideza.walletmaster.domain;

import android.util.Log;

import java.io.Serializable;
import java.math.BigDecimal;

public class OrderDetails extends Order implements HaloObject, Serializable {

    private static final long serialVersionUID = -6950304549753789761L;
    /**
     * Class-wide tag for this class's own log calls; Order's methods log with their instance TAG
     * instead.
     */
    private final static String TAG = "com.brideza.common.domain.OrderDetails";
    private BigDecimal totalPrice;
    private BigDecimal tips;
    private OrderReceipt orderReceipt;
    private boolean isPostedToFb;
    private Long pickupTimeLong;
    private String status;
    private PaymentFailure paymentFailure;

    public static int ORDER_ALL = 0;
    public static int ORDER_FAVORITE = 1;

    public void setFromOrder(Order order) {
        Log.v(TAG, "setFromOrder(...)");
        setOrderLineItems(order.getOrderLineItems());
        this.isPostedToFb = false;
        this.tips = order.calculateTips();
        // The charges list receives the source order's tax list, so tips are kept only in the tips
        // field.
        setCharges(order.getTaxList());
        // The source order's pickup time must be non-null.
        setPickupTimeLong(order.getPickupTime().getTime());
    }

    public void setFromOrderReceipt(OrderReceipt orderReceipt) {
        Log.v(TAG, "setFromOrderReceipt(...)");
        this.orderReceipt = orderReceipt;
        setOrderId(orderReceipt.getOrderId());
        BigDecimal sumOfPaymentTransactionConfirmations = new BigDecimal(0);
        BigDecimal currentValue = new BigDecimal(0);
        for (PaymentTransactionConfirmation confirmation : orderReceipt.getPaymentTransactionConfirmations()) {
            // Through the float's shortest decimal form, so 12.34 adds as 12.34 exactly.
            currentValue = new BigDecimal(confirmation.getAmount().toString());
            sumOfPaymentTransactionConfirmations = sumOfPaymentTransactionConfirmations.add(currentValue);
            // Updated inside the loop, so with no confirmations totalPrice keeps its previous
            // value, null on a new instance; amounts 12.34 and 0.66 give 13.00. The confirmations
            // list must be non-null.
            totalPrice = sumOfPaymentTransactionConfirmations;
        }
    }

    public OrderDetails() {
    }

    public BigDecimal getTips() {
        return tips;
    }

    public void setTips(BigDecimal tips) {
        this.tips = tips;
    }

    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        this.totalPrice = totalPrice;
    }

    public OrderReceipt getOrderReceipt() {
        return orderReceipt;
    }

    public void setOrderReceipt(OrderReceipt orderReceipt) {
        this.orderReceipt = orderReceipt;
    }

    public boolean isPostedToFb() {
        return isPostedToFb;
    }

    public void setPostedToFb(boolean isPostedToFb) {
        this.isPostedToFb = isPostedToFb;
    }

    public Long getPickupTimeLong() {
        return pickupTimeLong;
    }

    public void setPickupTimeLong(Long pickupTimeLong) {
        this.pickupTimeLong = pickupTimeLong;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public PaymentFailure getPaymentFailure() {
        return paymentFailure;
    }

    public void setPaymentFailure(PaymentFailure paymentFailure) {
        this.paymentFailure = paymentFailure;
    }

    @Override
    public String toString() {
        return "OrderDetails [totalPrice=" + totalPrice + ", tips=" + tips + ", orderReceipt=" + orderReceipt
                + ", isPostedToFb=" + isPostedToFb + ", pickupTimeLong=" + pickupTimeLong + ", status=" + status
                + ", paymentFailure=" + paymentFailure + ", Order: " + super.toString() + "]";
    }

}
