package com.brideza.walletmaster.domain;

import java.io.Serializable;

/**
 * A payment card of the user (credit or gift card). The int constants are the actions of the
 * add-payment-method screen, also used as request codes. Card details (nameOnCard,
 * expirationDate "MMYY", securityCode) are only sent, never shown; base64Data carries the
 * encrypted card when the method is part of an order's tender.
 */
public class PaymentMethod implements HaloObject, Serializable {
    private static final long serialVersionUID = 5209184611745321094L;
    public static final int ADD = 0;
    public static final int EDIT = 1;
    public static final int CONFIRM = 2;
    private Long id;
    private String friendlyName;
    private String cardNumber;
    private String lastFour;
    private boolean favorite;
    private String type;
    private Tender tender;
    private String nameOnCard;
    private String expirationDate;
    private String securityCode;
    private String base64Data;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getLastFour() {
        return lastFour;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Tender getTender() {
        return tender;
    }

    public void setTender(Tender tender) {
        this.tender = tender;
    }

    public void setNameOnCard(String nameOnCard) {
        this.nameOnCard = nameOnCard;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public void setBase64Data(String base64Data) {
        this.base64Data = base64Data;
    }

    /**
     * @return the friendly name, the label a plain ArrayAdapter's drop-down shows
     */
    @Override
    public String toString() {
        return friendlyName;
    }
}
