package com.brideza.walletmaster.ui.adapter;

import android.content.Context;

import java.util.List;

/** Spinner adapter showing each pick-up time slot label (e.g. "05:30 PM"). */
public class PickUpHoursArrayAdapter extends ThemedSpinnerAdapter<String> {

	public PickUpHoursArrayAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
	}
}
