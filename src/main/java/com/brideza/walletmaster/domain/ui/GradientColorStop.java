package com.brideza.walletmaster.domain.ui;

/**
 * One stop of a gradient: its position (0 … 1) and colour ("#RRGGBB").
 */
public class GradientColorStop {
    private float value;
    private String color;

    public float getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "GradientColorStop [value=" + value + ", color=" + color + "]";
    }
}
