/*
 * Hosts the payment-method form fragment in a themed screen. onCreate reads a store id, an action
 * code and optional JSON from the intent and titles the screen by action. On first creation only,
 * it passes the same values, plus tender type Tender.TENDER_ALL, to a new
 * AddPaymentMethodFragment. When the fragment calls onCardRegistered, the activity returns
 * RESULT_OK and closes.
 */
package com.brideza.walletmaster.activities.profile;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.Tender;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.utils.Fonts;

public class AddPaymentMethodActivity extends FragmentActivity implements
		AddPaymentMethodFragment.OnCardRegisteredListener {
	
	private final String TAG = this.getClass().getName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		
		UiService.applyApplicationTheme(this, R.style.DarkTheme, R.style.LightTheme);
		setContentView(R.layout.profile_add_payment_method_activity);
		
		Intent intent = getIntent();
		// Missing extras give store id 0 and action 0; the JSON is null when absent.
		Long storeId = intent.getLongExtra("STORE_ID", 0);
		int paymentMethodAction = intent.getIntExtra("PAYMENT_METHOD_ACTION", 0);
		String paymentMethodJson = intent.getStringExtra("PAYMENT_METHOD_JSON");
		
		final Typeface typeface_normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
		
		TextView textView_nav_title = (TextView)findViewById(R.id.textView_nav_title);
		textView_nav_title.setTypeface(typeface_normal);
		// The title stays empty when the action matches none of ADD, EDIT or CONFIRM.
		String text = "";
		if(paymentMethodAction == PaymentMethod.ADD){
			text = getString(R.string.label_add_payment_method);
		}
		if(paymentMethodAction == PaymentMethod.EDIT){
			text = getString(R.string.label_edit_payment_method);
		}
		if(paymentMethodAction == PaymentMethod.CONFIRM){
			text = getString(R.string.label_confirm_payment_method);
		}
		textView_nav_title.setText(text);		
		
		UiService.applyThemeBackgroundToElement(findViewById(R.id.linearLayout_titlebar));
		UiService.applyTextThemeToTextView(textView_nav_title);
		UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_navTitle));
		
		// On re-creation the fragment manager has already restored the form.
		if (savedInstanceState == null) {
			setUpFragment(storeId, paymentMethodAction, paymentMethodJson);
		}
	}
	
	/**
	 * The argument keys have the same names as the intent extras they copy.
	 */
	private void setUpFragment(Long storeId, int paymentMethodAction, String paymentMethodJson){
		Log.v(TAG, "setUpFragment()");
		Bundle bundle = new Bundle();
		bundle.putInt("TENDER_TYPE", Tender.TENDER_ALL);
		bundle.putLong("STORE_ID", storeId);
		bundle.putInt("PAYMENT_METHOD_ACTION", paymentMethodAction);
		bundle.putString("PAYMENT_METHOD_JSON", paymentMethodJson);
		
		AddPaymentMethodFragment fragment = new AddPaymentMethodFragment();
		fragment.setArguments(bundle);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		// The fragment goes into the fragment_layout container; commit schedules the transaction
		// rather than running it at once.
		fragmentTransaction.add(R.id.fragment_layout, fragment);
		fragmentTransaction.commit();
	}

	@Override
	public void onCardRegistered() {
		Log.v(TAG, "onCardRegistered()");
		setResult(RESULT_OK);
		finish();
	}
	
}
