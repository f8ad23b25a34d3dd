package com.brideza.walletmaster.activities.profile;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.domain.Tender;
import com.brideza.walletmaster.domain.ui.AppTheme;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.utils.Fonts;

/**
 * Hosts PaymentMethodsListFragment for all tender types, plus a floating button that opens
 * AddPaymentMethodActivity. A successful add refreshes the list.
 */
public class PaymentMethodsActivity extends FragmentActivity {

    PaymentMethodsListFragment paymentMethodsListFragment;
	private final String TAG = this.getClass().getName();
	
	/**
	 * Request code that matches the add screen's result in onActivityResult.
	 */
	static final int ADD_PAYMENT_METHOD = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UiService.applyApplicationTheme(this, 
                		R.style.DarkTheme, R.style.LightTheme);
		setContentView(R.layout.profile_payment_methods_activity);

		// Navigation bar text font
		Typeface typeface_normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
		TextView textView_nav_title = (TextView) findViewById(R.id.textView_nav_title);
		textView_nav_title.setTypeface(typeface_normal);
		
				
		/**
		 * 
		 *  Apply themes to views
		 *  Based on the application theme various background and control images
		 *  Are changed to keep a consistent look and feel
		 *  
		 *  Themes are managed via styles in xml resources
		 *   
		 */
		
		 // Set background color of title bar element
		AppTheme appTheme = UiService.applyThemeBackgroundToElement(findViewById(R.id.linearLayout_titlebar));

		// Text color for title bar text
		UiService.Theme theme = UiService.applyTextThemeToTextView(textView_nav_title);

		// Set background color for action bar element
		UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_navTitle));
		

        FloatingActionButton addCardFab = (FloatingActionButton) findViewById(R.id.addCardFab);
        // The dark theme takes the second resource (the black icon). Light and any other theme
        // take the first (the white icon).
        assignImageResourceToFab(theme, R.drawable.ic_add_white_24dp, R.drawable.ic_add_black_24dp,
				addCardFab);

		// The accent colour string must be in a form Color.parseColor accepts, such as "#RRGGBB",
		// or it throws IllegalArgumentException.
		addCardFab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(appTheme.getAccentColor())));

		addCardFab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addClick(v);				
			}
		});
		
		// On re-creation the fragment manager has already restored the list; keep a reference to it.
		if (savedInstanceState == null) {
			setUpFragment();
		} else {
			paymentMethodsListFragment = (PaymentMethodsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
		}
        
    
	}

	private void assignImageResourceToFab(UiService.Theme theme, int lightResId, int darkResId,
										  FloatingActionButton addCardFab) {
		int resId = lightResId;
		if (theme == UiService.Theme.DARK) {

			resId = darkResId;

		}
		if (theme == UiService.Theme.LIGHT) {

			resId = lightResId;

		}
		addCardFab.setImageResource(resId);
	}
	
	
	private void setUpFragment() {
		
		Log.v(TAG, "setUpFragment()");

		Bundle bundle = new Bundle();
		// TENDER_ALL makes the fragment load every tender type.
		bundle.putInt("TENDER_TYPE", Tender.TENDER_ALL);
		//create your fragment
		paymentMethodsListFragment = new PaymentMethodsListFragment();
		paymentMethodsListFragment.setArguments(bundle);

		FragmentManager fragManager = getSupportFragmentManager();

		FragmentTransaction fragTransaction = fragManager.beginTransaction();

		fragTransaction.add(R.id.fragment_layout, paymentMethodsListFragment);
		fragTransaction.commit();
		
		
	}		
	
	public void addClick(View v) {
		Log.v(TAG, "addClick()");
		Intent intent = new Intent(this, AddPaymentMethodActivity.class);
		startActivityForResult(intent, ADD_PAYMENT_METHOD);  
		
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult(...)");
	    // Check which request we're responding to 
	    if (requestCode == ADD_PAYMENT_METHOD) {
	        // Make sure the request was successful
	        if (resultCode == RESULT_OK) {
	        	Log.d(TAG, "Refresh card list");
	        	// The list is fetched again from the server rather than patched locally. This
	        	// relies on the fragment reference stored in setUpFragment or found on re-creation.
	        	paymentMethodsListFragment.getPaymentMethods();
	        	
	        }
	    }
	}
}
