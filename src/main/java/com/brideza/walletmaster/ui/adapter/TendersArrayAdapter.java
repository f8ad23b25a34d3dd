package com.brideza.walletmaster.ui.adapter;

import android.content.Context;

import com.brideza.walletmaster.domain.Tender;

import java.util.List;

/** Spinner adapter showing each tender's description, or its type when it has none. */
public class TendersArrayAdapter extends ThemedSpinnerAdapter<Tender> {

	public TendersArrayAdapter(Context context, int resource, List<Tender> objects) {
		super(context, resource, objects);
	}
}
