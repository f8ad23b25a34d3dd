/*
 * Applies the saved app theme, read from the preferences service, to views and contexts. It sets
 * accent backgrounds and text color, and picks the dark or light activity theme from two resource
 * ids the caller supplies. Each apply method returns the theme it acted on, and adjustAlpha scales
 * a color's existing alpha for the opacity variants.
 */
package com.brideza.walletmaster.service;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brideza.walletmaster.domain.ui.AppTheme;

public class UiService {
	private static final String TAG = "com.brideza.common.service.UiService";
 
	public enum Theme {
		DARK, LIGHT
	}

	/**
	 * Returns null and leaves the view unchanged when no theme is saved; Color.parseColor throws
	 * IllegalArgumentException on an unparsable accent string.
	 */
	public static AppTheme applyThemeBackgroundToElement(View view) {
		AppTheme theme = HaloServices.getInstance().getPreferencesService().getAppTheme();
		if (theme != null) {
			int themeColor = Color.parseColor(theme.getAccentColor());
			view.setBackgroundColor(themeColor);
		}
		
		return theme;
	}

	public static AppTheme applyThemeBackgroundToElementAddAlpha(View view, float opacity) {
		AppTheme theme = HaloServices.getInstance().getPreferencesService().getAppTheme();
		if (theme != null) {
			int themeColor = Color.parseColor(theme.getAccentColor());
			view.setBackgroundColor(adjustAlpha(themeColor, opacity));
		}
		
		return theme;
	}

	public static Theme applyTextThemeToTextView(TextView textView) {
		return applyTextThemeToTextView(textView, null);
	}

	/**
	 * Defaults to white and LIGHT; only the exact strings "dark" and "light" change this, and a
	 * null opacity sets the color without alpha scaling.
	 */
	public static Theme applyTextThemeToTextView(TextView textView, Float opacity) {
		int color = Color.WHITE;
		
		Theme textTheme = Theme.LIGHT;

		AppTheme appTheme = HaloServices.getInstance().getPreferencesService().getAppTheme();
		if (appTheme != null && appTheme.getTextTheme().equals("dark")) {
			color = Color.BLACK;
			textTheme = Theme.DARK;
		}
		
		if (appTheme != null && appTheme.getTextTheme().equals("light")) {
			color = Color.WHITE;
			textTheme = Theme.LIGHT;
		}
		
		if (opacity == null) {
			textView.setTextColor(color);	
		} else {
			textView.setTextColor(adjustAlpha(color, opacity));
		}

		return textTheme;
	}
	
	public static Theme applyWelcomeTourTheme(Context context, int darkTheme, int lightTheme) {
		Theme theme = HaloServices.getInstance().getPreferencesService().getWelcomeTourTheme();
	
		if (theme != null) {
			applyTheme(context, theme, darkTheme, lightTheme);
		}

		return theme;
	}

	/**
	 * Unlike the text theme, this defaults to DARK when the theme is missing or has any other
	 * value, and it always calls applyTheme.
	 */
	public static Theme applyApplicationTheme(Context context, int darkTheme, int lightTheme) {
		Theme theme = Theme.DARK;
		
		AppTheme appTheme = HaloServices.getInstance().getPreferencesService().getAppTheme();
		if (appTheme != null && appTheme.getTheme().equals("dark")) {
			theme = Theme.DARK;
		}
		
		if (appTheme != null && appTheme.getTheme().equals("light")) {
			theme = Theme.LIGHT;
		}
		
		applyTheme(context, theme, darkTheme, lightTheme);
		
		return theme;
	}
	
	private static void applyTheme(Context context, Theme theme, int darkTheme, int lightTheme) {
		Log.v(TAG, "applyTheme: " + theme);

		int newTheme = 0;
		
		if (theme == Theme.DARK) {
			newTheme = darkTheme;
		}
		
		if (theme == Theme.LIGHT) {
			newTheme = lightTheme;
		}
		
		// A resource id of zero or less, for example a lightTheme of 0, falls back to darkTheme.
		if (newTheme <= 0) {
			newTheme = darkTheme;
		}
		
		context.setTheme(newTheme);
	}
	
	public static int getCurrentThemeBackgroundColor(Context context) {
	    TypedArray arr = context.getTheme().obtainStyledAttributes(new int[] {
	        android.R.attr.colorBackground,
	        android.R.attr.textColorPrimary,
	    });
	    // Index 0 is colorBackground, and red is returned when it cannot be resolved; the value is
	    // read before recycle releases the array.
	    int backgroundColor = arr.getColor(0, Color.RED);
	    arr.recycle();
	    
	    return backgroundColor;
	}

	public static int adjustAlpha(int color, float opacity) {
		// Multiplies the existing alpha: opaque white at 0.5 gives round(127.5) = 128.
		int alpha = Math.round(Color.alpha(color) * opacity);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		return Color.argb(alpha, red, green, blue);
	}

}
