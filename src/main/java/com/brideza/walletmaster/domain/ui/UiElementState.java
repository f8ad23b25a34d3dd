/*
 * One named state of a UiElement, holding the gradient color stops for that state; the setter and
 * getter keep and return the same list reference.
 */
package com.brideza.walletmaster.domain.ui;

import java.util.List;

public class UiElementState {

        private String name;
        private List<GradientColorStop> colorStops;

        public String getName() {
                return name;
        }

        public void setName(String name) {
                this.name = name;
        }

        public List<GradientColorStop> getColorStops() {
                return colorStops;
        }

        public void setColorStops(List<GradientColorStop> colorStops) {
                this.colorStops = colorStops;
        }

        @Override
        public String toString() {
                // The color stops print through the list's toString, so each GradientColorStop
                // appears as its own toString gives it; a null list prints as "null".
                return "UiElementState [name=" + name + ", colorStops="
                                + colorStops + "]";
        }

}
