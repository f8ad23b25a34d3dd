/*
 * Lists Year items in a spinner through ThemedSpinnerAdapter, which sets the label's font, size
 * and text theme; this subclass only fixes the item type.
 */
package com.brideza.walletmaster.ui.adapter;

import android.content.Context;

import com.brideza.walletmaster.domain.Year;

import java.util.List;

/** Spinner adapter showing each year's four-digit name. */
public class YearsArrayAdapter extends ThemedSpinnerAdapter<Year> {

	public YearsArrayAdapter(Context context, int resource, List<Year> objects) {
		super(context, resource, objects);
	}
}
