/*
 * Lists State items in a spinner through ThemedSpinnerAdapter, which sets the label's font, size
 * and text theme; this subclass only fixes the item type.
 */
package com.brideza.walletmaster.ui.adapter;

import android.content.Context;

import com.brideza.walletmaster.domain.State;

import java.util.List;

/** Spinner adapter showing each state's name. */
public class StatesArrayAdapter extends ThemedSpinnerAdapter<State> {

	public StatesArrayAdapter(Context context, int resource, List<State> objects) {
		super(context, resource, objects);
	}
}
