package com.brideza.walletmaster.domain;

import java.io.Serializable;

/**
 * A store's postal address, phone and position, read from the store JSON. Latitude and longitude
 * are boxed, as callers call floatValue() on them.
 */
public class Address implements Serializable {
    private static final long serialVersionUID = 4512809712304829117L;
    private String street;
    private String city;
    private String state;
    private String postalCode;
    private String phone;
    private Double latitude;
    private Double longitude;

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getPhone() {
        return phone;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
