/*
 * Plain holder for three theme strings: an accent color, a theme name and a text theme name, with
 * class-wide defaults kept beside them; it has no logic beyond its accessors and toString.
 */
package com.brideza.walletmaster.domain.ui;

public class AppTheme {

    /**
     * These defaults are public, static and non-final, so any code can reassign them for the whole
     * process; a new instance's own fields start as null and are not filled from them.
     */
    public static String defaultAccentColor = "#ff4d4e4e";
    public static String defaultTheme = "dark";
    public static String defaultTextTheme = "light";

    private String accentColor;
    private String theme;
    private String textTheme;

    public String getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(String accentColor) {
        this.accentColor = accentColor;
    }


    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }


    public String getTextTheme() {
        return textTheme;
    }

    public void setTextTheme(String textTheme) {
        this.textTheme = textTheme;
    }

    @Override
    public String toString() {
        return "AppTheme [accentColor=" + accentColor + ", theme=" + theme
                + ", textTheme=" + textTheme + "]";
    }

}
