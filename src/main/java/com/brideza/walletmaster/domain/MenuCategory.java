/*
 * One node of a store's menu tree: the category's id and name, its line items and its child
 * categories, which repeat this shape to any depth.
 */
package com.brideza.walletmaster.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu category of a store: its items and nested sub-categories.
 */
public class MenuCategory {
    private Long categoryId;
    private String categoryName;
    /**
     * Start empty, so a category built without items or children returns empty lists; the getters
     * hand out these same lists, not copies.
     */
    private List<MenuLineItem> menuLineItems = new ArrayList<MenuLineItem>();
    private List<MenuCategory> subCategories = new ArrayList<MenuCategory>();

    public Long getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<MenuLineItem> getMenuLineItems() {
        return menuLineItems;
    }

    public List<MenuCategory> getSubCategories() {
        return subCategories;
    }
}
