/*
 * A list row view that inflates the menu_row layout into itself, styles its one text view with a
 * normal-weight font at 16sp, and keeps a position index fixed at construction. A MenuCategory is
 * attached through the setter, but its name is only shown once update() is called.
 */
package com.brideza.walletmaster.ui.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.domain.MenuCategory;
import com.brideza.walletmaster.utils.Fonts;

public class MenuRow extends LinearLayout {

	private static final String TAG = "walletmaster.ui.component.MenuRow";
	MenuCategory menuCategoryElement;
	LayoutInflater inflater;
	
	private int index;
	
	TextView categoryName;
	
	public MenuRow(Context context, int index) {
		super(context);
		Log.v(TAG, "MenuRow(...)");
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root attaches the layout's children to the row, so the findViewById
		// below only works after this call.
		inflate(context, R.layout.menu_row, this);
		this.index = index;
		categoryName = (TextView) findViewById(R.id.textView_menu_name);
		
		Typeface tf = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
		categoryName.setTypeface(tf);
		categoryName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	}

	public MenuCategory getMenuCategoryElement() {
		Log.v(TAG, "getMenuCategoryElement()");
		return menuCategoryElement;
	}

	public void setMenuCategoryElement(MenuCategory menuCategoryElement) {
		Log.v(TAG, "getMenuCategoryElement()");
		this.menuCategoryElement = menuCategoryElement;
	}
	
	public void update() {
		Log.v(TAG, "update()");
		// With no category set, update() leaves the layout's existing text as it is.
		if (menuCategoryElement != null) {
			categoryName.setText(menuCategoryElement.getCategoryName());
		}
	}

	public int getIndex() {
		return index;
	}
	
}
