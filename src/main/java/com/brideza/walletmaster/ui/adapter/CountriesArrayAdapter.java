/*
 * Adds nothing to ThemedSpinnerAdapter but fixing the item type to Country, so callers get Country
 * objects back from it.
 */
package com.brideza.walletmaster.ui.adapter;

import android.content.Context;

import com.brideza.walletmaster.domain.Country;

import java.util.List;

/** Spinner adapter showing each country's name. */
public class CountriesArrayAdapter extends ThemedSpinnerAdapter<Country> {

	public CountriesArrayAdapter(Context context, int resource, List<Country> objects) {
		super(context, resource, objects);
	}
}
