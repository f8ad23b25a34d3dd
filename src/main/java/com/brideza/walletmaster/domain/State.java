package com.brideza.walletmaster.domain;

/**
 * A state (or province) of a Country, by code and display name.
 */
public class State {
    private String code;
    private String name;

    public State(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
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
