package com.brideza.walletmaster.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.utils.Fonts;

import java.util.List;

/**
 * Spinner adapter showing each item's label (its toString) in the app font; the closed view also
 * takes the text theme, as PaymentMethodsSimpleListArrayAdapter does. The resource must be a plain
 * TextView.
 */
public class ThemedSpinnerAdapter<T> extends ArrayAdapter<T> {

	public ThemedSpinnerAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		TextView textView = (TextView) super.getView(position, view, viewGroup);
		textView.setTypeface(Fonts.getTypeface(Fonts.Weight.NORMAL, false));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		UiService.applyTextThemeToTextView(textView);
		return textView;
	}

	@Override
	public View getDropDownView(int position, View view, ViewGroup viewGroup) {
		TextView textView = (TextView) super.getDropDownView(position, view, viewGroup);
		textView.setTypeface(Fonts.getTypeface(Fonts.Weight.NORMAL, false));
		return textView;
	}
}
