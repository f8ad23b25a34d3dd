/*
 * Models a customer order: line items with nested modifiers, client-added charges split by name
 * into one tip charge and taxes, and payments, and derives money totals from them. A new order
 * starts with a zero TIPAMOUNT charge, a pickup time and order number taken from the creation
 * moment, and a per-order counter that hands out item ids and remembers their names.
 * calculateTotal adds the rounded subtotal to all charges and writes that total into every
 * payment, creating a first payment when there is none, so it changes state as well as returning a
 * value. Orders sort by pickup time.
 */
package com.brideza.walletmaster.domain;

import android.util.Log;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Order implements HaloObject, Serializable, Comparable<Order> {
    private static final long serialVersionUID = 4967004423281567435L;
    private String confirmationCode;
    private Store store;
    private Long id;
    /**
     * Starts as the creation moment; being transient, it is not written by Java serialization, so
     * a deserialized order holds null here until it is set again.
     */
    private transient Date pickupTime = Calendar.getInstance().getTime();
    private Long orderPlacedTime;
    private transient Date paidTime;
    private boolean canPostToFB;
    /**
     * Defaults to the creation time in milliseconds since the epoch, so two orders built in the
     * same millisecond share a number until one is set.
     */
    private Long orderNumber = Calendar.getInstance().getTimeInMillis();
    private Long profileId;
    private List<Charge> charges = new ArrayList<>();
    private List<MenuLineItem> menuLineItems = new ArrayList<>();
    private boolean isFavorite;
    /**
     * Taken from the runtime class, so an OrderDetails instance logs under the subclass name in
     * the methods below.
     */
    private final String TAG = getClass().getName();

    /**
     * Initialized from id while id is still null, so orderId starts null and later setId calls do
     * not change it.
     */
    private Long orderId = id;
    private String externalSystemOrderId;
    private List<OrderLineItem> orderLineItems = new ArrayList<>();
    /**
     * Tips and taxes are told apart only by name: charges named TIPAMOUNT count as tips, all
     * others as taxes.
     */
    private List<Charge> clientAddedCharges = new ArrayList<>();
    private List<Payment> payments = new ArrayList<>();
    /**
     * Last id handed out by idGenerator; 0 means none yet.
     */
    private Long itemId = 0L;
    private Map<Long, String> orderItemIdNameMap = new HashMap<>();
    private PaymentMethodData paymentMethodData;
    private String orderFavorite;

    /**
     * Hands out 1, 2, 3 and so on in call order and records the item name under each new id. The counter is
     * never reset, so ids stay unique within this order.
     */
    public Long idGenerator(String itemName) {
        itemId++;
        Log.d(TAG, "itemId: " + itemId);
        mapOrderItemIdToName(itemId, itemName);
        return itemId;
    }

    private void mapOrderItemIdToName(Long itemId, String itemName) {
        orderItemIdNameMap.put(itemId, itemName);
    }

    public Map<Long, String> getOrderItemIdNameMap() {
        return orderItemIdNameMap;
    }

    public Order() {
        // Seeds the tip charge so calculateTips has an entry to find even before any tip is set.
        initializeTips();
    }

    /**
     * @param prodId - id of the product associated with the order (line) item
     * @return List of OrderLineItems
     */
    public List<OrderLineItem> getOrderLineItemsListByProductId(Long prodId) {
        List<OrderLineItem> list = new ArrayList<>();
        for (OrderLineItem oli : getOrderLineItems()) {
            // Every line item needs a non-null product id here; the result is a new list, empty
            // when nothing matches.
            if (oli.getProductId().equals(prodId)) {
                list.add(oli);
            }
        }
        return list;
    }

    /**
     * Id 1, name TIPAMOUNT, amount zero; the TIPAMOUNT name is what calculateTips and the tax
     * methods filter on.
     */
    private void initializeTips() {
        Charge charge = new Charge();
        charge.setId(1L);
        charge.setName("TIPAMOUNT");
        charge.setAmount(new BigDecimal(0));
        clientAddedCharges.add(charge);
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public Date getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(Date pickupTime) {
        this.pickupTime = pickupTime;
    }

    public Long getOrderPlacedTime() {
        return orderPlacedTime;
    }

    public void setOrderPlacedTime(Long orderPlacedTime) {
        this.orderPlacedTime = orderPlacedTime;
    }

    public Date getPaidTime() {
        return paidTime;
    }

    public void setPaidTime(Date paidTime) {
        this.paidTime = paidTime;
    }

    public boolean isCanPostToFB() {
        return canPostToFB;
    }

    public void setCanPostToFB(boolean canPostToFB) {
        this.canPostToFB = canPostToFB;
    }

    public Long getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(Long orderNumber) {
        this.orderNumber = orderNumber;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }

    public void setConfirmationCode(String confirmationCode) {
        this.confirmationCode = confirmationCode;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public List<Charge> getCharges() {
        return charges;
    }

    public void setCharges(List<Charge> charges) {
        this.charges = charges;
    }

    public List<MenuLineItem> getMenuLineItems() {
        return menuLineItems;
    }

    public void setMenuLineItems(List<MenuLineItem> menuLineItems) {
        this.menuLineItems = menuLineItems;
    }

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public String getExternalSystemOrderId() {
        return externalSystemOrderId;
    }

    public void setExternalSystemOrderId(String externalSystemOrderId) {
        this.externalSystemOrderId = externalSystemOrderId;
    }

    public List<OrderLineItem> getOrderLineItems() {
        return orderLineItems;
    }

    public void setOrderLineItems(List<OrderLineItem> orderLineItems) {
        this.orderLineItems = orderLineItems;
    }

    public List<Charge> getClientAddedCharges() {
        return clientAddedCharges;
    }

    public void setClientAddedCharges(List<Charge> clientAddedCharges) {
        this.clientAddedCharges = clientAddedCharges;
    }

    public List<Payment> getPayments() {
        return payments;
    }

    public void setPayments(List<Payment> payments) {
        this.payments = payments;
    }

    public PaymentMethodData getPaymentMethodData() {
        return paymentMethodData;
    }

    public void setPaymentMethodData(PaymentMethodData paymentMethodData) {
        this.paymentMethodData = paymentMethodData;
    }

    public BigDecimal calculateTips() {
        BigDecimal total = new BigDecimal(0);
        for (Charge charge : clientAddedCharges) {
            // Each charge in the list needs a non-null name, since equals is called on it.
            if (charge.getName().equals("TIPAMOUNT")) {
                // Rounding up to cents after every add works like rounding each amount up first:
                // tips of 1.001 and 2.004 give 1.01, then 1.01 + 2.004 = 3.014 rounds to 3.02, not
                // the 3.01 a single final rounding would give.
                total = total.add(charge.getAmount()).setScale(2, RoundingMode.CEILING);
            }
        }
        Log.d(TAG, "calculated tips: " + total);
        return total;
    }

    public BigDecimal calculateTaxes() {
        BigDecimal total = new BigDecimal(0);
        for (Charge charge : clientAddedCharges) {
            if (!charge.getName().equals("TIPAMOUNT")) {
                total = total.add(charge.getAmount()).setScale(2, RoundingMode.CEILING);
            }
        }
        Log.d(TAG, "calculated taxes: " + total);
        return total;
    }

    public List<Charge> getTaxList() {
        Log.v(TAG, "getTaxList()");
        List<Charge> taxList = new ArrayList<>();
        for (Charge charge : clientAddedCharges) {
            // Returns the same charge objects that calculateTaxes sums, in list order, so changes
            // to them change the order's charges.
            if (!charge.getName().equals("TIPAMOUNT")) {
                taxList.add(charge);
            }
        }
        return taxList;
    }

    public BigDecimal calculateAllCharges() {
        BigDecimal total = new BigDecimal(0);
        for (Charge charge : clientAddedCharges) {
            // Since each step rounds up to cents, the result equals calculateTips() plus
            // calculateTaxes() for the same charges.
            total = total.add(charge.getAmount()).setScale(2, RoundingMode.CEILING);
        }
        Log.d(TAG, "calculated charges: " + total);
        return total;
    }

    private BigDecimal calculateSubtotal(List<OrderLineItem> orderLineItems) {
        BigDecimal subTotal = new BigDecimal(0);
        for (OrderLineItem orderLineItem : orderLineItems) {
            // Each line adds price times quantity plus its modifiers' subtotal times the same
            // quantity, recursing through nested modifiers: price 5.00, quantity 2, one modifier
            // 0.50 x 1 gives 10.00 + 0.50 x 2 = 11.00. Price, quantity and the modifiers list must
            // be non-null.
            subTotal = subTotal.add(orderLineItem.getPrice().multiply(orderLineItem.getQuantity())).add(
                    calculateSubtotal(orderLineItem.getModifiers()).multiply(orderLineItem.getQuantity()));
        }
        return subTotal;
    }

    public BigDecimal calculateSubtotal() { // from all order line items
        // Rounds up to cents once, on the full sum, unlike the charge methods: 3.333 x 3 = 9.999
        // becomes 10.00.
        BigDecimal subTotal = calculateSubtotal(orderLineItems).setScale(2, RoundingMode.CEILING);
        Log.d(TAG, "calculated subTotal: " + subTotal);
        return subTotal;
    }

    public boolean isEmptyOrder() {
        for (OrderLineItem orderLineItem : orderLineItems) {
            // longValue drops the fraction, so a line with quantity 0.5 counts as empty; an order
            // with no lines is empty too.
            if (orderLineItem.getQuantity().longValue() > 0L) {
                return false;
            }
        }
        return true;
    }

    public BigDecimal calculateTotal() {

        BigDecimal total = calculateSubtotal().add(calculateAllCharges()).setScale(2, RoundingMode.CEILING);
        // Every existing payment gets the full total, not a share: with two payments, each is set
        // to the same amount.
        if (payments.size() > 0) {
            for (Payment payment : payments) {
                payment.setAmount(total);
            }
        }
        else {
            Log.d(TAG, "Creating a new Payment object");
            Payment payment = new Payment();
            // A first payment gets id 1; later calls find it in the list and only update its
            // amount.
            payment.setId(new Long(1));
            payment.setAmount(total);
            payments.add(payment);
        }
        Log.v(TAG, "payments: " + payments);
        Log.d(TAG, "calculated total: " + total);
        return total;
    }

    public boolean complete() {
        // True once a confirmation code has been set, whatever its content.
        return confirmationCode != null;
    }

    @Override
    public int compareTo(Order another) {
        // Puts earlier pickup times first; both orders need a non-null pickup time, which a
        // deserialized order lacks until one is set.
        return pickupTime.compareTo(another.getPickupTime());
    }

    public boolean isOrderFavoriteSave() {
        // Case-insensitive, so SAVE and Save match; a null orderFavorite gives false.
        if ("save".equalsIgnoreCase(orderFavorite)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "Order [id=" + id + ", store=" + store + ", orderPlacedTime=" + orderPlacedTime + ", canPostToFB="
                + canPostToFB + ", orderNumber=" + orderNumber + ", profileId=" + profileId + ", confirmationCode="
                + confirmationCode + ", isFavorite=" + isFavorite + ", charges=" + charges + ", menuLineItems="
                + menuLineItems + ", TAG=" + TAG + ", orderId=" + orderId + ", externalSystemOrderId="
                + externalSystemOrderId + ", orderLineItems=" + orderLineItems + ", clientAddedCharges="
                + clientAddedCharges + ", payments=" + payments + ", itemId=" + itemId + ", orderItemIdNameMap="
                + orderItemIdNameMap + ", paymentMethodData=" + paymentMethodData + ", orderFavorite=" + orderFavorite + "]";
    }

    /**
     * Reads only the given order, never this. The id is always 1 and the external id is always "Mobile".
     */
    public MobileOrder toMobileOrder(Order order) {
        MobileOrder mobileOrder = new MobileOrder();
        mobileOrder.setOrderId(1L);
        mobileOrder.setExternalSystemOrderId("Mobile");
        mobileOrder.setOrderLineItems(order.getOrderLineItems());
        mobileOrder.setClientAddedCharges(order.getClientAddedCharges());
        mobileOrder.setPayments(order.getPayments());
        mobileOrder.setPickupTime(order.getPickupTime());
        return mobileOrder;
    }

    public OrderLineItem getOrderLineItemById(Long orderLineItemId) {
        OrderLineItem orderLineItem = null;
        for (OrderLineItem lineItem : this.getOrderLineItems()) {
            Long lineItemId = lineItem.getOrderLineItemId();
            // Matches ids by value, and a null argument matches the first line whose id is null;
            // returns the first match, or null when none matches.
            if (lineItemId == null ? orderLineItemId == null : lineItemId.equals(orderLineItemId)) {
                orderLineItem = lineItem;
                break;
            }
        }
        return orderLineItem;
    }
}
