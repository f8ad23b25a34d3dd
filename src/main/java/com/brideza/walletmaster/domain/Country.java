package com.brideza.walletmaster.domain;

import java.util.List;

/**
 * A country the profile address may use, with its states. The states list must not be empty: its
 * first entry is the fallback selection.
 */
public class Country {
    private String code;
    private String name;
    private List<State> states;

    public Country(String code, String name, List<State> states) {
        this.code = code;
        this.name = name;
        this.states = states;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public List<State> getStates() {
        return states;
    }

    /**
     * @return the name, the label a plain ArrayAdapter shows
     */
    @Override
    public String toString() {
        return name;
    }
}
