/*
 * Contract for building a state-dependent drawable for a named UI element.
 */
package com.brideza.walletmaster.service;

import android.graphics.drawable.StateListDrawable;

public interface ColorSchemeService {
    public StateListDrawable getStateDrawables(int cornerRadius, String uiElementKey);
}
