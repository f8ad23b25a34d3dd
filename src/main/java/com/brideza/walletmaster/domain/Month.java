package com.brideza.walletmaster.domain;

/**
 * A card-expiry month. The name is two digits ("01" … "12"), as it starts the "MMYY" expiry.
 */
public class Month {
    private String name;
    private Integer number;

    public Month(String name, Integer number) {
        this.name = name;
        this.number = number;
    }

    public Integer getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the name, the label a plain ArrayAdapter shows
     */
    @Override
    public String toString() {
        return name;
    }
}
