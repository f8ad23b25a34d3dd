package com.brideza.walletmaster.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brideza.walletmaster.domain.State;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.utils.Fonts;

import java.util.List;

/**
 * Spinner adapter showing each state's name in the app font;
 * the closed view also takes the text theme. The resource must be a plain TextView.
 */
public class StatesArrayAdapter extends ArrayAdapter<State> {

	public StatesArrayAdapter(Context context, int resource, List<State> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		TextView textView = label((TextView) super.getView(position, view, viewGroup), position);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		UiService.applyTextThemeToTextView(textView);
		return textView;
	}

	@Override
	public View getDropDownView(int position, View view, ViewGroup viewGroup) {
		return label((TextView) super.getDropDownView(position, view, viewGroup), position);
	}

	private TextView label(TextView textView, int position) {
		State item = getItem(position);
		textView.setTypeface(Fonts.getTypeface(Fonts.Weight.NORMAL, false));
		textView.setText(item.getName());
		return textView;
	}
}
