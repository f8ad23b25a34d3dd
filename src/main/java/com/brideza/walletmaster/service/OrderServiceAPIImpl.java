/*
 * Implements the order service on top of an OrderDao. Local edits mutate the caller's Order, menu
 * items and line items directly, while remote calls send a request through the DAO and turn the
 * JSON string in its callback into domain objects with Gson. For plain products the menu item's
 * count is authoritative: incrementQuantity and decrementQuantity copy it onto order lines matched
 * by product id. An item with modifiers becomes a tree of OrderLineItems by a recursive walk over
 * its modifier groups. Each network callback first passes the error to the inherited processError,
 * then reports the result or a parse failure to the delegate.
 */
package com.brideza.walletmaster.service;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.brideza.walletmaster.dao.DataCallback;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.dao.OrderDao;
import com.brideza.walletmaster.dao.OrderDaoAPIImpl;
import com.brideza.walletmaster.domain.Charge;
import com.brideza.walletmaster.domain.MenuLineItem;
import com.brideza.walletmaster.domain.MenuLineItemWithModifiers;
import com.brideza.walletmaster.domain.ModifierGroup;
import com.brideza.walletmaster.domain.Order;
import com.brideza.walletmaster.domain.OrderData;
import com.brideza.walletmaster.domain.OrderDetails;
import com.brideza.walletmaster.domain.OrderLineItem;
import com.brideza.walletmaster.domain.OrderReceipt;
import com.brideza.walletmaster.domain.Payment;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.PaymentMethodData;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.Tender;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

public class OrderServiceAPIImpl extends AbstractServiceAPIImpl implements OrderService {
    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getName();

    /**
     * Every remote call goes through this DAO; the constructor always builds the API-backed
     * implementation.
     */
    private OrderDao dao;

    public OrderServiceAPIImpl() {
        dao = new OrderDaoAPIImpl();
    }

    /**
     * Adds one new top-level line for the configured item, with no lookup for an existing line of
     * the same product, and only when its quantity is above zero; a quantity of 0 leaves the order
     * untouched.
     */
    public void convertMenuLineItemWithModifiersToOrderLineItem(MenuLineItemWithModifiers modifiersLineItem, Order currentOrder) {
        Log.v(TAG, "convertMenuLineItemWithModifiersToOrderLineItem(...)");

        if (modifiersLineItem.getQuantity().compareTo(new BigDecimal(0)) > 0) {
            Log.d(TAG,"Adding a new Product " + modifiersLineItem.getProduct().getProductId() + " to current Order.");
            OrderLineItem newItem = new OrderLineItem();
            newItem.setOrderLineItemWithModifiers(modifiersLineItem);
            // Every line, parent or modifier, takes its id from the order's idGenerator fed with
            // the product name.
            newItem.setOrderLineItemId(currentOrder.idGenerator(newItem.getProductName()));
            // The child modifier lines are attached before the parent is appended, so the order
            // list receives the finished tree.
            buildOrder(newItem, modifiersLineItem, currentOrder);
            currentOrder.getOrderLineItems().add(newItem);
            Log.d(TAG, "newOrderLineItemWithModifiers: " + newItem);
        }
    }

    // Called by convertMenuLineItemWithModifiersToOrderLineItem
    private void buildOrder(OrderLineItem parentItem, MenuLineItemWithModifiers modifiersLineItem, Order currentOrder) {
        Log.v(TAG, "buildOrder(...)");
        // Depth-first walk: every modifier with a positive quantity becomes a child line of
        // parentItem and is then searched for its own modifiers, so a modifier at 0 drops out
        // together with its whole subtree. Example: a burger whose cheese modifier has quantity 1
        // and whose extra-cheese option under cheese has quantity 0 yields burger, then cheese,
        // and nothing below cheese.
        for (ModifierGroup mg : modifiersLineItem.getModifierGroups()) {
            for (MenuLineItemWithModifiers mli : mg.getModifiers()) {
                if (mli.getQuantity().compareTo(new BigDecimal(0)) > 0) {
                    OrderLineItem modOrderItem = new OrderLineItem();
                    modOrderItem.setOrderLineItemWithModifiers(mli);
                    modOrderItem.setOrderLineItemId(currentOrder.idGenerator(modOrderItem.getProductName()));
                    parentItem.getModifiers().add(modOrderItem);
                    buildOrder(modOrderItem, mli, currentOrder);
                }
            }
        }
    }

    /**
     * Modifier quantities live on the menu item only;
     * convertMenuLineItemWithModifiersToOrderLineItem later reads them to decide which modifiers
     * enter the order.
     */
    public void incrementModifierQuantity(MenuLineItemWithModifiers modLineItem, Order currentOrder) {
        Log.v(TAG, "incrementModifierQuantity(...)");
        modLineItem.setQuantity(modLineItem.getQuantity().add(new BigDecimal(1)));
        Log.d(TAG, "menuLineItemWithModifiers.getQuantity(): " + modLineItem.getQuantity());
    }

    public void resetModifierQuantity(MenuLineItemWithModifiers modLineItem, Order currentOrder){
        Log.v(TAG, "resetModifierQuantity(...)");
        // Zero is a value buildOrder treats as not selected.
        modLineItem.setQuantity(new BigDecimal(0));
        Log.d(TAG,"resetModifierQuantity.getQuantity(): " + modLineItem.getQuantity());
    }

    public void decrementModifierQuantity(MenuLineItemWithModifiers modLineItem, Order currentOrder) {
        Log.v(TAG, "decrementModifierQuantity(...)");

        // Subtracts one with no lower bound, so 0 becomes -1, which buildOrder also treats as not
        // selected.
        modLineItem.setQuantity(modLineItem.getQuantity().subtract(new BigDecimal(1)));
    }

    public OrderLineItem incrementOrderItemQuantity(OrderLineItem lineItem, Order currentOrder) {
        Log.v(TAG, "incrementOrderItemQuantity(...)");

        // Changes only the line itself and returns the same object; no menu item is touched here.
        lineItem.setQuantity(lineItem.getQuantity().add(new BigDecimal(1)));
        return lineItem;
    }

    public OrderLineItem decrementOrderItemQuantity(OrderLineItem lineItem, Order currentOrder) {
        Log.v(TAG, "decrementOrderItemQuantity(...)");

        // Subtracts one with no lower bound and returns the same object.
        lineItem.setQuantity(lineItem.getQuantity().subtract(new BigDecimal(1)));

        if (lineItem.getQuantity().compareTo(new BigDecimal(1)) < 1) {
            Log.d(TAG, "Need to remove this orderLineItem: " + lineItem.getProductName());
        }
        return lineItem;
    }

    public OrderLineItem setOrderItemQuantity(OrderLineItem lineItem, Order currentOrder, BigDecimal quantity) {
        Log.v(TAG, "setOrderItemQuantity(...)");

        Log.d(TAG, "Setting quantity for " + lineItem.getQuantity() + " = " + quantity);

        // The given value replaces the old quantity as passed; no range check is made here.
        lineItem.setQuantity(quantity);

        if (lineItem.getQuantity().compareTo(new BigDecimal(1)) < 1) {
            Log.d(TAG, "Need to remove this orderLineItem: " + lineItem.getProductName());
        }
        return lineItem;
    }

    public void incrementQuantity(MenuLineItem menuLineItem, Order currentOrder)
    {
        Log.v(TAG, "incrementQuantity(...)");

        boolean unique = true;

        // The menu item is bumped first, and its new total, not a delta, is copied onto every
        // order line with the same product id. Example: menu quantity 2 becomes 3, so a matching
        // line is set to 3 whatever it held before.
        menuLineItem.setQuantity(menuLineItem.getQuantity().add(new BigDecimal(1)));
        if (currentOrder.getOrderLineItems().size() > 0) {
            for (OrderLineItem lineItem : currentOrder.getOrderLineItems()) {
                if (lineItem.getProductId().equals(menuLineItem.getProduct().getProductId())) {
                    unique = false;
                    Log.d(TAG,"Incrementing quantity of "+ menuLineItem.getProduct().getProductId() + " to " + menuLineItem.getQuantity());
                    lineItem.setQuantity(menuLineItem.getQuantity());
                }
            }
        }
        // No line had this product id, so a new line is built from the menu item and appended with
        // a freshly generated id.
        if (unique) {
            Log.d(TAG,"Adding a new Product " + menuLineItem.getProduct().getProductId() + " to current Order.");
            OrderLineItem newOrderLineItem = new OrderLineItem();
            newOrderLineItem.setOrderLineItem(menuLineItem);
            newOrderLineItem.setOrderLineItemId(currentOrder.idGenerator(newOrderLineItem.getProductName()));
            currentOrder.getOrderLineItems().add(newOrderLineItem);
        }
    }

    public void decrementQuantity(MenuLineItem menuLineItem, Order currentOrder)
    {
        Log.v(TAG, "decrementQuantity(...)");

        // Mirrors incrementQuantity without the add step: when no order line matches, only the
        // menu item's count changes.
        menuLineItem.setQuantity(menuLineItem.getQuantity().subtract(new BigDecimal(1)));

        if (currentOrder.getOrderLineItems().size() > 0) {
            for (OrderLineItem lineItem : currentOrder.getOrderLineItems()) {
                if (lineItem.getProductId().equals(menuLineItem.getProduct().getProductId())) {
                    Log.d(TAG,"Decrementing quantity of "+ menuLineItem.getProduct().getProductId() + " to " + menuLineItem.getQuantity());
                    lineItem.setQuantity(menuLineItem.getQuantity());
                }
            }
        }
    }

    public void updateTender(Order order, PaymentMethod paymentMethod, PaymentMethodData paymentMethodData) {
        Log.v(TAG, "updateTender(...)");

        // Every payment on the order is pointed at the same chosen tender.
        for (Payment p : order.getPayments()) {
            // A payment without a tender gets a new Tender holding an empty PaymentMethod, so the
            // setters below have objects to write into.
            if (p.getTender() == null) {
                PaymentMethod pm = new PaymentMethod();
                Tender t = new Tender();
                t.setPaymentMethod(pm);
                p.setTender(t);
            }
            p.getTender().setId(paymentMethod.getTender().getId());
            p.getTender().setDescription(paymentMethod.getTender().getDescription());
            p.getTender().setTenderType(paymentMethod.getTender().getTenderType());
            p.getTender().getPaymentMethod().setType("EncryptedPaymentMethod");

            // Without data the id and base64Data are reset to null, so values from a previously
            // chosen method do not stay on the payment.
            if (paymentMethodData == null) {
                Log.d(TAG,"paymentMethodData is not set yet for paymentMethod id=" + paymentMethod.getId());
                p.getTender().getPaymentMethod().setId(null);
                p.getTender().getPaymentMethod().setBase64Data(null);
            } else {
                p.getTender().getPaymentMethod().setId(paymentMethodData.getPaymentMethodId());
                p.getTender().getPaymentMethod().setBase64Data(paymentMethodData.getBase64Data());
            }
        }
    }

    public void updateTips(Order order, BigDecimal amount) {
        Log.v(TAG, "updateTips(...)");

        // Sets the amount on every charge named TIPAMOUNT; if the order has none, no tip charge is
        // created and the amount is dropped.
        for (Charge c : order.getClientAddedCharges())
        {
            if (c.getName().equals("TIPAMOUNT")) {
                c.setAmount(amount);
            }
        }
    }

    public void updateOrder(Context context, Order currentOrder, OrderServiceDelegate delegate) {
        Log.v(TAG, "updateOrder(...)");

        // The response is handled in the DAO callback, and each branch below calls the delegate
        // exactly once.
        dao.getOrderData(context, currentOrder, new DataCallback() {
            public void performCallback(DataError error, String response) {
                processError(error);
                if (error != null) {
                    delegate.updatedOrder(null, error, false);
                }
                else {
                    OrderData orderData = null;
                    Gson gson = new GsonBuilder().create();
                    // JsonSyntaxException is caught first as the narrower Gson exception; both end
                    // in an ERROR_UNKNOWN DataError with code 0 carrying the parser message.
                    try {
                        orderData = gson.fromJson(response, OrderData.class);

                    } catch (JsonSyntaxException jse) {
                        Log.e(TAG, jse.getMessage());
                        delegate.updatedOrder(null, new DataError(0, DataError.ERROR_UNKNOWN, jse.getMessage()), false);
                        return;
                    } catch (JsonParseException jpe) {
                        Log.e(TAG, jpe.getMessage());
                        delegate.updatedOrder(null, new DataError(0, DataError.ERROR_UNKNOWN, jpe.getMessage()), false);
                        return;
                    }
                    // Keep only the tip among the client-added charges before re-adding the server's charges
                    Iterator<Charge> iterator = currentOrder.getClientAddedCharges().iterator();
                    while (iterator.hasNext()) {
                        Charge c = iterator.next();
                        if (!c.getName().equals("TIPAMOUNT")) iterator.remove();
                    }
                    // Taken before the server's line items replace the local ones, so the flag
                    // passed to the delegate reports whether that replacement changed the
                    // subtotal.
                    BigDecimal subTotalBefore = currentOrder.calculateSubtotal();
                    // Gson yields null for an empty response; then the local lines stay as they
                    // were, although the non-tip charges were already removed above.
                    if (orderData != null) {
                        for (Charge charge : orderData.getCharges()) {
                            // Only server charges with an id are added. Example: a tax with id 5
                            // is added, while a charge with a null id is skipped.
                            if (charge.getId() != null) {
                                Log.d(TAG, "Adding tax to Order: " +  charge.getName() + ", id: " + charge.getId());
                                currentOrder.getClientAddedCharges().add(charge);
                            }
                        }
                        // The server's lines replace the local list wholesale rather than being
                        // merged.
                        currentOrder.getOrderLineItems().clear();
                        for (OrderLineItem oli : orderData.getOrderLineItems()) {
                            currentOrder.getOrderLineItems().add(oli);
                        }
                    }
                    delegate.updatedOrder(orderData, error, !subTotalBefore.equals(currentOrder.calculateSubtotal()));
                }
            }
        });
    }

    public void setInstructionsForOrderLineItem(MenuLineItem menuLineItem, Order currentOrder) {
        Log.v(TAG, "setInstructionsForOrderLineItem(...)");

        // Copies the remark onto every line with the same product id; with no match nothing
        // changes.
        if (currentOrder.getOrderLineItems().size() > 0) {
            for (OrderLineItem lineItem : currentOrder.getOrderLineItems()) {
                if (lineItem.getProductId().equals(menuLineItem.getProduct().getProductId())) {
                    Log.d(TAG,"Set instructions for " + menuLineItem.getProduct().getProductId() + " to " + menuLineItem.getRemark());
                    lineItem.setRemark(menuLineItem.getRemark());
                }
            }
        }
    }

    public void getPurchaseHistory(Context context, int orderType, Store currentStore, OrderServiceDelegate delegate) {
        Log.v(TAG, "getPurchaseHistory(...)");

        dao.purchaseHistory(context, orderType, currentStore, new DataCallback() {
            public void performCallback(DataError error, String response) {
                processError(error);
                // A TypeToken subclass carries the generic List of OrderDetails type, which Gson
                // needs to build each element as OrderDetails.
                Type listType = new TypeToken<List<OrderDetails>>() {}.getType();
                List<OrderDetails> orderDetailsList = null;
                Gson gson = new GsonBuilder().create();
                try {
                    orderDetailsList = gson.fromJson(response, listType);
                } catch (JsonSyntaxException jse) {
                    Log.v(TAG, jse.getMessage());
                    delegate.gotPurchaseHistory(null, error);
                    return;
                } catch (JsonParseException jpe) {
                    Log.v(TAG, jpe.getMessage());
                    delegate.gotPurchaseHistory(null, error);
                    return;
                }
                if (delegate != null) delegate.gotPurchaseHistory(orderDetailsList, error);
            }
        });
    }

    public void sendEmailReceipt(Context context, OrderDetails orderDetails, OrderServiceDelegate delegate) {
        Log.v(TAG, "sendEmailReceipt(...)");

        // Only the order id is sent, and the delegate receives just the DAO's error.
        dao.sendEmailReceipt(context, orderDetails.getOrderId(), new DataCallback() {
            public void performCallback(DataError error, String response) {
                processError(error);
                delegate.emailReceiptSent(error);
            }
        });
    }

    public void submitOrder(Context context, Order currentOrder, OrderServiceDelegate delegate) {
        Log.v(TAG, "submitOrder(...)");

        dao.submitOrder(context, currentOrder, new DataCallback() {
            public void performCallback(DataError error, String response) {
                processError(error);
                OrderReceipt orderReceipt = null;
                Gson gson = new GsonBuilder().create();
                try {
                    orderReceipt = gson.fromJson(response, OrderReceipt.class);
                } catch (JsonSyntaxException jse) {
                    Log.e(TAG, jse.getMessage());
                    delegate.didSubmitOrder(null, error);
                    return;
                } catch (JsonParseException jpe) {
                    Log.e(TAG, jpe.getMessage());
                    delegate.didSubmitOrder(null, error);
                    return;
                }
                // Only when a receipt was parsed is the shared menu service's cache cleared, and
                // that happens before the delegate is called.
                if (orderReceipt != null) HaloServices.getInstance().getMenuService().clearCache();
                delegate.didSubmitOrder(orderReceipt, error);
            }
        });
    }

    public void setAsFavoriteOrder(Context context, OrderDetails orderDetails, OrderServiceDelegate delegate) {
        Log.v(TAG, "setAsFavoriteOrder(...)");

        // The current favorite flag is sent as it stands and flipped locally only on success.
        // Example: an order with isFavorite true is sent with true and becomes false when no error
        // comes back; on error it stays true.
        dao.setAsFavoriteOrder(context, orderDetails, orderDetails.isFavorite(), new DataCallback() {
            public void performCallback(DataError error, String response) {
                processError(error);
                if (error == null) orderDetails.setFavorite(!orderDetails.isFavorite());
                // The delegate is optional here; null skips the notification.
                if (delegate != null) delegate.didSetFavoriteOrder(orderDetails, error);
            }
        });
    }
}
