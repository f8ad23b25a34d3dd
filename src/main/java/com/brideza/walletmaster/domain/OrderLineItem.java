/*
 * Represents one priced line of an order: a product id and name, a decimal quantity with its unit,
 * a unit price, and modifier lines that are themselves line items and may nest.
 * Order.calculateSubtotal multiplies each modifier subtotal by its parent's quantity, and
 * Order.isEmptyOrder looks only at quantity. The two setOrderLineItem methods fill the fields from
 * a menu item's product, quantity and remark.
 */
package com.brideza.walletmaster.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class OrderLineItem implements Serializable {
    private static final long serialVersionUID = -5328136902451986632L;
    private Long orderLineItemId;
    private Long productId;
    /**
     * Read through longValue in Order.isEmptyOrder but multiplied as is in the subtotal, so
     * fractional quantities count toward price while a quantity below 1 on its own leaves an order
     * empty.
     */
    private BigDecimal quantity;
    private String quantityUnit;
    private String productName;
    /**
     * Price per unit, filled from the product's pricePerUnit; the subtotal multiplies it by
     * quantity.
     */
    private BigDecimal price;
    private Long orderTypeId;
    /**
     * Starts empty so the subtotal recursion stops here; setting it to null makes
     * Order.calculateSubtotal throw.
     */
    private List<OrderLineItem> modifiers = new ArrayList<OrderLineItem>();
    private boolean ignorePrice;
    private String remark;

    public OrderLineItem() {

    }

    /**
     * Copies the fields of the given line item; the modifiers list is shared, not copied.
     *
     * @param original
     */
    public OrderLineItem(OrderLineItem original) {
        this.orderLineItemId = original.orderLineItemId;
        this.productId = original.productId;
        this.quantity = original.quantity;
        this.quantityUnit = original.quantityUnit;
        this.productName = original.productName;
        this.price = original.price;
        this.orderTypeId = original.orderTypeId;
        this.modifiers = original.modifiers;
        this.ignorePrice = original.ignorePrice;
        this.remark = original.remark;
    }

    public Long getOrderLineItemId() {
        return orderLineItemId;
    }

    public void setOrderLineItemId(Long orderLineItemId) {
        this.orderLineItemId = orderLineItemId;
    }

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public String getQuantityUnit() {
        return quantityUnit;
    }

    public void setQuantityUnit(String quantityUnit) {
        this.quantityUnit = quantityUnit;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Long getOrderTypeId() {
        return orderTypeId;
    }

    public void setOrderTypeId(Long orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    public List<OrderLineItem> getModifiers() {
        return modifiers;
    }

    public void setModifiers(List<OrderLineItem> modifiers) {
        this.modifiers = modifiers;
    }

    public boolean isIgnorePrice() {
        return ignorePrice;
    }

    public void setIgnorePrice(boolean ignorePrice) {
        this.ignorePrice = ignorePrice;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setOrderLineItem(MenuLineItem menuLineItem) {
        // Every line built this way gets id 1 and order type 0, so Order.getOrderLineItemById
        // returns only the first of several such lines.
        this.setOrderLineItemId(1L);
        this.setOrderTypeId(0L);
        // The menu item's product must be non-null; it is read once per field.
        this.setProductId(menuLineItem.getProduct().getProductId());
        this.setProductName(menuLineItem.getProduct().getProductName());
        this.setQuantity(menuLineItem.getQuantity());
        this.setQuantityUnit(menuLineItem.getProduct().getUnitName());
        this.setPrice(menuLineItem.getProduct().getPricePerUnit());
        this.setIgnorePrice(false);
        this.setRemark(menuLineItem.getRemark());
    }

    public void setOrderLineItemWithModifiers(MenuLineItemWithModifiers menuLineItemWithModifiers) {

        // Unlike setOrderLineItem, this leaves orderLineItemId and the modifiers list untouched.
        this.setOrderTypeId(0L);
        this.setProductId(menuLineItemWithModifiers.getProduct().getProductId());
        this.setProductName(menuLineItemWithModifiers.getProduct().getProductName());
        this.setQuantity(menuLineItemWithModifiers.getQuantity());
        this.setQuantityUnit(menuLineItemWithModifiers.getProduct().getUnitName());
        this.setPrice(menuLineItemWithModifiers.getProduct().getPricePerUnit());
        this.setIgnorePrice(false);
        this.setRemark(menuLineItemWithModifiers.getRemark());
    }

    @Override
    public String toString() {
        return "OrderLineItem [orderLineItemId=" + orderLineItemId + ", productId=" + productId + ", quantity="
                + quantity + ", quantityUnit=" + quantityUnit + ", productName=" + productName + ", price=" + price
                + ", orderTypeId=" + orderTypeId + ", modifiers=" + modifiers + ", ignorePrice=" + ignorePrice
                + ", remark=" + remark + "]";
    }

}
