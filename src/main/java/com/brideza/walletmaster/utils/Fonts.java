/*
 * Loads Museo Slab typefaces from the app's assets by weight and italic flag, and caches each one
 * under its asset path so that later requests reuse the same Typeface.
 */
package com.brideza.walletmaster.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class Fonts {

    public enum Weight {
        EXTRA_LIGHT (100),
        LIGHT(300),
        NORMAL(500),
        SEMI_BOLD(700),
        BOLD(900),
        HEAVY(1000);

        private final int weight;
        Weight(int weight) {
            this.weight = weight;
        }
        public int getWeight() {
            return weight;
        }
    }

    private static Map<String, Typeface> cache = new HashMap<String, Typeface>();

    public static Typeface getTypeface(Weight weight, boolean italicized) {
        // The file name is built from the numeric weight; for example, SEMI_BOLD italicized gives
        // "fonts/Museo_Slab_700italic.otf".
        final StringBuilder s = new StringBuilder("fonts/Museo_Slab_").append(weight.getWeight());
        if (italicized) {
            s.append("italic");
        }
        s.append(".otf");
        final String assetPath = s.toString();
        Typeface typeface = cache.get(assetPath);
        if (typeface == null) {
            // The application instance must already be set, or getInstance throws a
            // NullPointerException.
            final Context context = WalletMasterApplication.getInstance();
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            cache.put(assetPath, typeface);
        }
        return typeface;
    }

}
