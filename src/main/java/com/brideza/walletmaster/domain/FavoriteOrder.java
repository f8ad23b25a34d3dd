package com.brideza.walletmaster.domain;

/**
 * Body of PUT /stores/orders/favorites (wrapped as {"order": ...}): the order id and its new
 * favourite state.
 */
public class FavoriteOrder {
    private boolean favorite;
    private Long orderNumber;

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setOrderNumber(Long orderNumber) {
        this.orderNumber = orderNumber;
    }
}
