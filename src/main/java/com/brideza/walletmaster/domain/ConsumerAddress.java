/*
 * Holds the postal address nested in a ConsumerProfile as six string fields, each with a plain
 * getter and setter that neither checks nor trims the value.
 */
package com.brideza.walletmaster.domain;

/**
 * The address in a consumer profile. state and country hold codes (State.getCode(),
 * Country.getCode()), not display names.
 */
public class ConsumerAddress {
    private String streetLine1;
    /**
     * Optional second street line; nothing here requires it, so it may stay null.
     */
    private String streetLine2;
    private String city;
    /**
     * Read together with country: "CA" is California under "US", while "CA" as a country code is
     * Canada.
     */
    private String state;
    private String postalCode;
    private String country;

    public String getStreetLine1() {
        return streetLine1;
    }

    public void setStreetLine1(String streetLine1) {
        this.streetLine1 = streetLine1;
    }

    public String getStreetLine2() {
        return streetLine2;
    }

    public void setStreetLine2(String streetLine2) {
        this.streetLine2 = streetLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
