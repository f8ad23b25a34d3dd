/*
 * Turns the stored ColorScheme into a StateListDrawable for one named element. Each of the
 * element's states becomes a rounded-rectangle ShapeDrawable filled with a vertical gradient built
 * from that state's color stops. Pressed and disabled states are registered as they are found, and
 * the default state is added last as a wildcard, because StateListDrawable picks the first entry
 * that matches.
 */
package com.brideza.walletmaster.service;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.Log;
import android.util.StateSet;

import com.brideza.walletmaster.domain.ui.ColorScheme;
import com.brideza.walletmaster.domain.ui.GradientColorStop;
import com.brideza.walletmaster.domain.ui.UiElement;
import com.brideza.walletmaster.domain.ui.UiElementState;

public class ColorSchemeServiceImpl implements ColorSchemeService {
    private static final String TAG = "com.brideza.common.service.impl.ColorSchemeServiceImpl";


    @Override
    public StateListDrawable getStateDrawables(int cornerRadius, String elementName) {
        Log.v(TAG, "getDrawableStates(...)");
        // RoundRectShape takes eight radii, an x and y pair for each corner, so filling all eight
        // with cornerRadius gives four equal circular corners.
        float[] outerRadii = new float[8];
        for (int i = 0; i <= 7; i++) {
            outerRadii[i] = cornerRadius;
        }
        Shape shape = new RoundRectShape(outerRadii, null, null);

        StateListDrawable drawables = new StateListDrawable();
        ShapeDrawable defaultState = null;

        ColorScheme colorScheme = HaloServices.getInstance().getPreferencesService().getColorScheme();

        // With no stored scheme, the returned drawable has no states at all.
        if (colorScheme == null) return drawables;

        // find UI element
        for (UiElement uiElement : colorScheme.getElements()) {
            // Only the first element whose name matches is used; the break below ends the search.
            if (!uiElement.getName().equals(elementName)) continue;
            // add all states to a shape drawable
            for (UiElementState elementState : uiElement.getStates()) {
                int[] colors = new int[elementState.getColorStops().size()];
                float[] colorStops = new float[elementState.getColorStops().size()];
                int index = 0;
                for (GradientColorStop stop : elementState.getColorStops()) {
                    // Color.parseColor throws IllegalArgumentException on a string it cannot
                    // parse, and that exception leaves this method.
                    colors[index] = Color.parseColor(stop.getColor());
                    colorStops[index] = stop.getValue();
                    ++index;
                }

                ShapeDrawable drawable = new ShapeDrawable();
                drawable.setShape(shape);
                drawable.setShaderFactory(getShaderFactory(colors, colorStops));

                // add default state
                if (elementState.getName().equals("default")) {
                    defaultState = drawable;
                    // add to "pressed" state
                } else if (elementState.getName().equals("pressed")) {
                    drawables.addState(new int[]{ android.R.attr.state_pressed }, drawable);
                    // add to "disabled" state
                } else if (elementState.getName().equals("disabled")) {
                    // A negated attribute id matches when that attribute is false, here when the
                    // view is not enabled.
                    drawables.addState(new int[]{ -android.R.attr.state_enabled }, drawable);
                }
            }
            break;
        }

        if (defaultState != null) drawables.addState(StateSet.WILD_CARD, defaultState);

        return drawables;
    }

    private ShapeDrawable.ShaderFactory getShaderFactory(final int[] colors, final float[] positions) {
        return new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // The shader is created on resize so the gradient spans the drawable's real
                // height; MIRROR reflects the gradient over any area beyond it.
                return new LinearGradient(0, 0, 0, height, colors, positions, Shader.TileMode.MIRROR);
            }
        };
    }
}
