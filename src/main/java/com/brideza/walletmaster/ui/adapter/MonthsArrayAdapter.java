/*
 * Adds nothing to ThemedSpinnerAdapter but fixing the item type to Month, such as the twelve
 * entries from getMonths.
 */
package com.brideza.walletmaster.ui.adapter;

import android.content.Context;

import com.brideza.walletmaster.domain.Month;

import java.util.List;

/** Spinner adapter showing each month's two-digit name. */
public class MonthsArrayAdapter extends ThemedSpinnerAdapter<Month> {

	public MonthsArrayAdapter(Context context, int resource, List<Month> objects) {
		super(context, resource, objects);
	}
}
