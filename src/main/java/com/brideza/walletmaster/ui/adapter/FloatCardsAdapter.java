/*
 * Shows a list in which each row hosts one LocationCard view from the adapter's list, rather than
 * widgets built from data. getView reuses or inflates a row and empties its cardholder. It then
 * gives the card its position and moves the card into that holder, first detaching it from any
 * earlier parent.
 */
package com.brideza.walletmaster.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ui.layout.LocationCard;

import java.util.ArrayList;

public class FloatCardsAdapter extends ArrayAdapter<LocationCard> {

	LayoutInflater inflater;

	public FloatCardsAdapter(Context ctx, ArrayList<LocationCard> list) {
		super(ctx, R.layout.floatcardlist_row, list);
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		if (row == null)
			row = inflater.inflate(R.layout.floatcardlist_row, parent, false);

		LinearLayout cardholder = (LinearLayout) row
				.findViewById(R.id.cardholder);
		// A recycled row still holds the card it showed before, and that card must be removed
		// before another is added.
		if (cardholder.getChildCount() != 0)
			cardholder.removeAllViews();
		LocationCard storeCard = getItem(position);

		storeCard.setIndexAtSlot(position);

		// a card view can only have one parent, so detach it from its old row first
		LinearLayout parentLayout = (LinearLayout) storeCard.getParent();
		if (parentLayout == null) {
			cardholder.addView(storeCard);
		} else {
			parentLayout.removeView(storeCard);
			cardholder.addView(storeCard);
		}

		return row;
	}

}
