/*
 * Declares the order operations the app calls and the callback contract through which the
 * network-backed ones report back. The methods without a delegate edit the passed Order, menu
 * items or line items in place. The Context-taking calls hand their outcome to an
 * OrderServiceDelegate instead of returning it. Each callback receives its result together with a
 * DataError, so a listener checks the error before using the result.
 */
package com.brideza.walletmaster.service;

import android.content.Context;

import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.MenuLineItem;
import com.brideza.walletmaster.domain.MenuLineItemWithModifiers;
import com.brideza.walletmaster.domain.Order;
import com.brideza.walletmaster.domain.OrderData;
import com.brideza.walletmaster.domain.OrderDetails;
import com.brideza.walletmaster.domain.OrderLineItem;
import com.brideza.walletmaster.domain.OrderReceipt;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.PaymentMethodData;
import com.brideza.walletmaster.domain.Store;

import java.math.BigDecimal;
import java.util.List;

public interface OrderService {

    /**
     * Adapter whose callbacks all do nothing, so a caller can subclass it and override only the
     * results it waits for instead of implementing all five.
     */
    abstract class PartialOrderServiceDelegate implements OrderService.OrderServiceDelegate {
        public void didSubmitOrder(OrderReceipt orderReceipt, DataError error) {
        }

        public void updatedOrder(OrderData orderData, DataError error, boolean subtotalUpdated) {
        }

        public void didSetFavoriteOrder(OrderDetails orderDetails, DataError error) {
        }

        public void gotPurchaseHistory(List<OrderDetails> orderDetailsList, DataError error) {
        }

        public void emailReceiptSent(DataError error) {
        }
    }

    interface OrderServiceDelegate {

        void didSubmitOrder(OrderReceipt orderReceipt, DataError error);

        /**
         * subtotalUpdated tells whether the order's computed subtotal differs after the server's
         * line items and charges were merged in; the implementation passes false whenever it
         * reports an error.
         */
        void updatedOrder(OrderData orderData, DataError error, boolean subtotalUpdated);

        void didSetFavoriteOrder(OrderDetails orderDetails, DataError error);

        void gotPurchaseHistory(List<OrderDetails> orderDetailsList, DataError error);

        void emailReceiptSent(DataError error);

    }

    void updateTender(Order order, PaymentMethod paymentMethod, PaymentMethodData paymentMethodData);

    /**
     * Only an item with a positive quantity becomes an order line, and its selected modifiers
     * become nested child lines under it.
     */
    void convertMenuLineItemWithModifiersToOrderLineItem(MenuLineItemWithModifiers modifiersLineItem, Order order);

    /**
     * Works on the menu-side item; its new count is mirrored onto the order line for the same
     * product.
     */
    void incrementQuantity(MenuLineItem lineItem, Order currentOrder);

    void decrementQuantity(MenuLineItem lineItem, Order currentOrder);

    OrderLineItem incrementOrderItemQuantity(OrderLineItem lineItem, Order currentOrder);

    OrderLineItem decrementOrderItemQuantity(OrderLineItem lineItem, Order currentOrder);

    OrderLineItem setOrderItemQuantity(OrderLineItem lineItem, Order currentOrder, BigDecimal quantity);

    void incrementModifierQuantity(MenuLineItemWithModifiers modifiersLineItem, Order currentOrder);

    void resetModifierQuantity(MenuLineItemWithModifiers modifiersLineItem, Order currentOrder);

    void decrementModifierQuantity(MenuLineItemWithModifiers modifiersLineItem, Order currentOrder);

    void setInstructionsForOrderLineItem(MenuLineItem lineItem, Order currentOrder);

    void submitOrder(Context context, Order currentOrder, OrderService.OrderServiceDelegate delegate);

    void updateTips(Order currentOrder, BigDecimal amount);

    void updateOrder(Context context, Order currentOrder, OrderServiceDelegate delegate);

    void setAsFavoriteOrder(Context context, OrderDetails orderDetails, OrderServiceDelegate delegate);

    /**
     * orderType and currentStore are handed to the data layer unchanged.
     */
    void getPurchaseHistory(Context context, int orderType, Store currentStore, OrderServiceDelegate delegate);

    void sendEmailReceipt(Context context, OrderDetails orderDetails, OrderServiceDelegate delegate);

}
