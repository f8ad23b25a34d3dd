/*
 * A menu product read from data: every field but the price is read-only, and only pricePerUnit has
 * a setter, so code can reprice a product in place.
 */
package com.brideza.walletmaster.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A product on the menu, with its unit price and images. getId returns productId.
 */
public class Product implements HaloObject, Serializable {
    private static final long serialVersionUID = -4093582171536402287L;
    private Long productId;
    private String productName;
    private String unitName;
    private BigDecimal pricePerUnit;
    /**
     * Starts empty, so getImages never returns null for a product built without images; callers
     * receive this same list and can change it.
     */
    private List<Image> images = new ArrayList<Image>();

    @Override
    public Long getId() {
        return productId;
    }

    public Long getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getUnitName() {
        return unitName;
    }

    public BigDecimal getPricePerUnit() {
        return pricePerUnit;
    }

    public void setPricePerUnit(BigDecimal pricePerUnit) {
        this.pricePerUnit = pricePerUnit;
    }

    public List<Image> getImages() {
        return images;
    }
}
