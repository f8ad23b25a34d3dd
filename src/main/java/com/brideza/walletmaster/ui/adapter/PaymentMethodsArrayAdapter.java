/*
 * Builds one row per saved payment method, inflating a new layout on every call instead of reusing
 * the recycled view. The row shows the method's trimmed friendly name, a card number line, a logo
 * picked from the tender, and a star when the method is the favorite.
 */
package com.brideza.walletmaster.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.utils.Fonts;

import java.util.List;

public class PaymentMethodsArrayAdapter extends ArrayAdapter<PaymentMethod> {

	List<PaymentMethod> items;
	Activity activity;

	public PaymentMethodsArrayAdapter(Activity activity, int textViewResourceId,
			List<PaymentMethod> objects) {
		super(activity, textViewResourceId, objects);
		this.items = objects;
		this.activity = activity;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		PaymentMethod paymentMethod = items.get(position);
		Typeface typeface_normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

		LayoutInflater li = activity.getLayoutInflater();

		View paymentMethodRow = li.inflate(R.layout.payment_method_row,
				null);
		TextView friendly_name_text_view = (TextView) paymentMethodRow
				.findViewById(R.id.friendly_name_text_view);
		friendly_name_text_view.setTypeface(typeface_normal);
		// Both the friendly name and the card number are trimmed, so a null value in either throws
		// here.
		friendly_name_text_view.setText(paymentMethod.getFriendlyName().trim());
		TextView card_number_text_view = (TextView) paymentMethodRow
				.findViewById(R.id.card_number_text_view);
		card_number_text_view.setTypeface(typeface_normal);
		String cardNumberText;
		// Gift cards show their full trimmed number; other cards show the mask string, a space,
		// then the last four digits.
		if (paymentMethod.getTender().isGiftCard()) {
			cardNumberText = paymentMethod.getCardNumber().trim();
		} else {
			cardNumberText = activity.getString(R.string.card_number_mask) + " "
					+ paymentMethod.getLastFour().trim();
		}
		card_number_text_view.setText(cardNumberText);
		ImageView payment_system_logo = (ImageView) paymentMethodRow
				.findViewById(R.id.payment_system_logo);
		// Gift card is checked first. Then the tender type is uppercased and searched for a brand
		// word, so "Visa Debit" becomes "VISA DEBIT" and gets the Visa logo. The first match wins,
		// and unknown types get the pay-now image.
		if (paymentMethod.getTender().isGiftCard()) {
			payment_system_logo.setImageDrawable(activity.getResources().getDrawable(R.drawable.payment_system_gift));
		} else if (paymentMethod.getTender().getTenderType().toUpperCase()
				.contains("VISA")) {
			payment_system_logo.setImageDrawable(activity.getResources()
					.getDrawable(R.drawable.payment_system_visa));
		} else if (paymentMethod.getTender().getTenderType().toUpperCase()
				.contains("MASTERCARD")) {
			payment_system_logo.setImageDrawable(activity.getResources()
					.getDrawable(R.drawable.payment_system_mc));
		} else if (paymentMethod.getTender().getTenderType().toUpperCase()
				.contains("AMEX")) {
			payment_system_logo.setImageDrawable(activity.getResources()
					.getDrawable(R.drawable.payment_system_amex));
		} else {
			payment_system_logo.setImageDrawable(activity.getResources()
					.getDrawable(R.drawable.pay_now_dark));
		}

		ImageView favorite_star = (ImageView) paymentMethodRow.findViewById(R.id.favorite_star);
		
		if(paymentMethod.isFavorite()){
			favorite_star.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE, unlike GONE, keeps the star's space in the layout for methods that are
			// not the favorite.
			favorite_star.setVisibility(View.INVISIBLE);
		}
		
		return paymentMethodRow;
	}

}
