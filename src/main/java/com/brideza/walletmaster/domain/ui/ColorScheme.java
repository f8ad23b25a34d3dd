package com.brideza.walletmaster.domain.ui;

import java.io.Serializable;
import java.util.List;

/**
 * A named colour scheme: gradients for UI elements, per state. Held by the Serializable
 * MobileAppSettings.
 */
public class ColorScheme implements Serializable {
    private static final long serialVersionUID = -6248137055937702106L;
    private String name;
    private List<UiElement> elements;

    public List<UiElement> getElements() {
        return elements;
    }

    @Override
    public String toString() {
        return "ColorScheme [name=" + name + ", elements=" + elements + "]";
    }
}
