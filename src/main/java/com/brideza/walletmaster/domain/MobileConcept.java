/*
 * A named concept with an id and six color strings: background and text colors for buttons, cards
 * and offers. All eight values are passed to the only constructor, and there is no no-argument
 * one. The strings are stored as given, with no check of their format. The id is a primitive long,
 * so unlike the other HaloObjects here its getId never returns null.
 */
package com.brideza.walletmaster.domain;

import java.io.Serializable;

public class MobileConcept implements HaloObject, Serializable{

    private static final long serialVersionUID = -4467015511324655095L;
    /**
     * Primitive, so it cannot be null.
     */
    private long id;
    private String name;
    private String buttonBgColorHex;
    private String buttonTextColorHex;
    private String cardBgColorHex;
    private String cardTextColorHex;
    private String offerBgColorHex;
    private String offerTextColorHex;

    
    /**
     * The six color arguments are all Strings, so passing two of them in the wrong order still
     * compiles and quietly swaps the colors.
     */
    public MobileConcept(long id, String name, String buttonBgColorHex, String buttonTextColorHex, String cardBgColorHex,
            String cardTextColorHex, String offerBgColorHex, String offerTextColorHex) {
        super();
        this.id = id;
        this.name = name;
        this.buttonBgColorHex = buttonBgColorHex;
        this.buttonTextColorHex = buttonTextColorHex;
        this.cardBgColorHex = cardBgColorHex;
        this.cardTextColorHex = cardTextColorHex;
        this.offerBgColorHex = offerBgColorHex;
        this.offerTextColorHex = offerTextColorHex;
    }
    
    @Override
    public Long getId() {
       // The primitive id is autoboxed into a Long here, so the result is never null.
       return this.id;
    }
    
    /**
     * Takes a primitive long, so an id cannot be cleared to null through this setter.
     */
    public void setId(long id) {
        this.id = id;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getButtonBgColorHex() {
        return buttonBgColorHex;
    }

    public void setButtonBgColorHex(String buttonBgColorHex) {
        this.buttonBgColorHex = buttonBgColorHex;
    }

    public String getButtonTextColorHex() {
        return buttonTextColorHex;
    }

    public void setButtonTextColorHex(String buttonTextColorHex) {
        this.buttonTextColorHex = buttonTextColorHex;
    }

    public String getCardBgColorHex() {
        return cardBgColorHex;
    }

    public void setCardBgColorHex(String cardBgColorHex) {
        this.cardBgColorHex = cardBgColorHex;
    }

    public String getCardTextColorHex() {
        return cardTextColorHex;
    }

    public void setCardTextColorHex(String cardTextColorHex) {
        this.cardTextColorHex = cardTextColorHex;
    }

    public String getOfferBgColorHex() {
        return offerBgColorHex;
    }

    public void setOfferBgColorHex(String offerBgColorHex) {
        this.offerBgColorHex = offerBgColorHex;
    }

    public String getOfferTextColorHex() {
        return offerTextColorHex;
    }

    public void setOfferTextColorHex(String offerTextColorHex) {
        this.offerTextColorHex = offerTextColorHex;
    }

}
