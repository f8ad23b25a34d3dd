/*
 * The same menu entry as MenuLineItem, extended with a list of ModifierGroups and a transient
 * button state. A ModifierGroup in turn holds a list of these objects, so the two types form a
 * nested tree of items and their modifier choices. setFromMenuLineItem turns a plain item into
 * this form, starting it with no modifier groups.
 */
package com.brideza.walletmaster.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MenuLineItemWithModifiers implements HaloObject, Serializable {

    private static final long serialVersionUID = 1477950972179319790L;
    private Product product;
    /**
     * Starts empty. setFromMenuLineItem replaces it with a new empty list, so any groups added
     * earlier are discarded.
     */
    private List<ModifierGroup> modifierGroups = new ArrayList<ModifierGroup>();
    private Float availableQuantity;
    private boolean hasModifiers = false;
    private String menuLineItemDescription;
    private List<Image> menuLineItemImages = new ArrayList<Image>();
    private String remark;
    /*
     * Transient. User selected quantity for the current menu line item
     */
    private transient BigDecimal quantity = new BigDecimal(0);
    /**
     * Transient like quantity: null after deserialization until it is set again.
     */
    private transient Long categoryId;
    
    /*
     * The button state, defaults to 3
     */
    private transient int buttonState = 3;
    
    @Override
    public Long getId() {
        // Throws NullPointerException if product is null, because it reads the id from the
        // product.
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
        return menuLineItemImages;
    }

    public void setMenuLineItemImages(List<Image> menuLineItemImages) {
        this.menuLineItemImages = menuLineItemImages;
    }

    public List<ModifierGroup> getModifierGroups() {
        return modifierGroups;
    }

    public void setModifierGroups(List<ModifierGroup> modifierGroups) {
        this.modifierGroups = modifierGroups;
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
    
    /**
     * The field initializer gives 3 on construction, but the field is transient, so a deserialized
     * object reads 0 here until it is set.
     */
    public int getButtonState() {
        return buttonState;
    }

    public void setButtonState(int buttonState) {
        this.buttonState = buttonState;
    }
    
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
    
    @Override
    public String toString() {
        return "MenuLineItemWithModifiers [product=" + product + ", availableQuantity="
                + availableQuantity + ", hasModifiers=" + hasModifiers
                + ", menuLineItemDescription=" + menuLineItemDescription + ", menuLineItemImages="
                + menuLineItemImages + ", modifierGroups=" + modifierGroups + ", remark=" + remark
                + ", quantity=" + quantity + ", categoryId=" + categoryId + ", buttonState="
                + buttonState + "]";
    }

    /**
     * Copies field by field, assigning references: the product and the images list end up shared
     * with the source item, so changes to either show in both. A null argument throws
     * NullPointerException. buttonState is not touched and keeps its current value.
     */
    public void setFromMenuLineItem(MenuLineItem menuLineItem) {
        this.product = menuLineItem.getProduct();
        this.availableQuantity = menuLineItem.getAvailableQuantity();
        this.hasModifiers = menuLineItem.isHasModifiers();
        this.menuLineItemDescription = menuLineItem.getMenuLineItemDescription();
        this.menuLineItemImages = menuLineItem.getMenuLineItemImages();
        // A fresh empty list rather than a copy, because MenuLineItem has no modifier groups to
        // carry over.
        this.modifierGroups = new ArrayList<ModifierGroup>();
        this.quantity = menuLineItem.getQuantity();
        this.categoryId = menuLineItem.getCategoryId();
        this.remark = menuLineItem.getRemark();
        
    }
}
