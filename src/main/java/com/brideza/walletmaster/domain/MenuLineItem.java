/*
 * A serializable menu entry that pairs a Product with its available quantity, description, images
 * and remark. Two transient fields hold per-session state: the quantity the user picked and a
 * category id. Serialization skips transient fields and does not rerun their initializers, so
 * after deserialization quantity is null, not zero, and categoryId is null. The item's id is its
 * product's id.
 */
package com.brideza.walletmaster.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MenuLineItem implements HaloObject, Serializable {

    private static final long serialVersionUID = 725699587652929820L;

    private Product product;
    private Float availableQuantity;
    private boolean hasModifiers = false;
    private String menuLineItemDescription;
    /**
     * Starts as an empty list rather than null; the setter can replace it with any list, including
     * null.
     */
    private List<Image> menuLineItemImages = new ArrayList<Image>();
    private String remark;

    /*
     * Transient. User selected quantity for the current menu line item
     */
    private transient BigDecimal quantity = new BigDecimal(0);
    /**
     * Null until set, and null again after deserialization.
     */
    private transient Long categoryId;
    
    @Override
    public Long getId() {
        // Delegates to the product, so this throws NullPointerException if no product has been
        // set.
        return this.product.getId();
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Float getAvailableQuantity() {
        return availableQuantity;
    }

    public void setAvailableQuantity(Float availableQuantity) {
        this.availableQuantity = availableQuantity;
    }

    public boolean isHasModifiers() {
        return hasModifiers;
    }

    public void setHasModifiers(boolean hasModifiers) {
        this.hasModifiers = hasModifiers;
    }

    public String getMenuLineItemDescription() {
        return menuLineItemDescription;
    }

    public void setMenuLineItemDescription(String menuLineItemDescription) {
        this.menuLineItemDescription = menuLineItemDescription;
    }

    public List<Image> getMenuLineItemImages() {
        // Returns the stored list itself, so a caller's changes alter this item.
        return menuLineItemImages;
    }

    public void setMenuLineItemImages(List<Image> menuLineItemImages) {
        this.menuLineItemImages = menuLineItemImages;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public String toString() {
        return "MenuLineItem [product=" + product + ", availableQuantity=" + availableQuantity
                + ", hasModifiers=" + hasModifiers + ", menuLineItemDescription="
                + menuLineItemDescription + ", menuLineItemImages=" + menuLineItemImages
                + ", remark=" + remark + ", quantity=" + quantity + ", categoryId=" + categoryId
                + "]";
    }
}
