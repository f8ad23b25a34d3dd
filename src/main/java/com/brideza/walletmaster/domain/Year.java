package com.brideza.walletmaster.domain;

/**
 * A card-expiry year. The name has four digits ("2025"); its last two end the "MMYY" expiry.
 */
public class Year {
    private String name;
    private Integer number;

    public Year(String name, Integer number) {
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
