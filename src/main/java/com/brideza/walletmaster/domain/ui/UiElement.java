/*
 * Named UI element with an ordered list of its states, each a UiElementState carrying its own
 * gradient color stops.
 */
package com.brideza.walletmaster.domain.ui;

import java.util.List;

public class UiElement {

    private String name;
    private List<UiElementState> states;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<UiElementState> getStates() {
        return states;
    }

    public void setStates(List<UiElementState> states) {
        this.states = states;
    }

    /**
     * The states appear through the list's toString, which prints each state's own toString.
     */
    @Override
    public String toString() {
        return "UiElement [name=" + name + ", states=" + states + "]";
    }

}
