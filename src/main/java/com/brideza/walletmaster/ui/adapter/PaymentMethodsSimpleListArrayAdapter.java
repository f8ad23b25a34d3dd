/*
 * Shows payment methods as single text lines, styling the TextView that ArrayAdapter's own getView
 * returns and replacing its text with the method's friendly name.
 */
package com.brideza.walletmaster.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.utils.Fonts;

import java.util.List;

public class PaymentMethodsSimpleListArrayAdapter extends ArrayAdapter<PaymentMethod> {

	private List<PaymentMethod> paymentMethods;

	public PaymentMethodsSimpleListArrayAdapter(Context context, int resource, List<PaymentMethod> objects) {
		super(context, resource, objects);
		paymentMethods = objects;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		
		PaymentMethod paymentMethod = paymentMethods.get(position);
		// The resource given to the constructor must inflate to a bare TextView, because the
		// parent's view is cast directly.
		TextView paymentMethodView = (TextView) super.getView(position, view, viewGroup);
		paymentMethodView.setTypeface(Fonts.getTypeface(Fonts.Weight.NORMAL, false));
		paymentMethodView.setGravity(Gravity.CENTER);
		paymentMethodView.setText(paymentMethod.getFriendlyName());
		// Only this later gravity call stays in effect, so the text ends up left-aligned at 18sp
		// with the theme applied last.
		paymentMethodView.setGravity(Gravity.LEFT);
		paymentMethodView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		UiService.applyTextThemeToTextView(paymentMethodView);
		return paymentMethodView;
	}

}
