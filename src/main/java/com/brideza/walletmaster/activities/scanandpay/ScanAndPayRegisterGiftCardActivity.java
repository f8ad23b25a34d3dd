/*
 * Hosts AddPaymentMethodFragment restricted to gift-card tender and serves as that fragment's
 * registration listener. When a card is registered, it sets RESULT_OK, sends the local
 * "giftCardListChanged" broadcast and finishes. That result is what ScanAndPayActivity and
 * ScanAndPayGetStartedActivity check before closing themselves.
 */
package com.brideza.walletmaster.activities.scanandpay;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.activities.profile.AddPaymentMethodFragment;
import com.brideza.walletmaster.domain.Tender;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.utils.Fonts;

/**
 * Implements the fragment's listener so the fragment can report a completed registration back to
 * this activity.
 */
public class ScanAndPayRegisterGiftCardActivity extends FragmentActivity
                                                implements AddPaymentMethodFragment.OnCardRegisteredListener {

    private final String TAG = getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.v(TAG, "onCreate(...)");

        super.onCreate(savedInstanceState);

        UiService.applyApplicationTheme(this, R.style.DarkTheme, R.style.LightTheme);

        setContentView(R.layout.scan_and_pay_register_card_activity);


        UiService.applyThemeBackgroundToElement(findViewById(R.id.linearLayout_titlebar));

        Typeface normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);


        TextView  nav_title = (TextView)findViewById(R.id.textView_nav_title);
        nav_title.setTypeface(normal);
        UiService.applyTextThemeToTextView(nav_title);

        UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_navTitle));

        // On re-creation the fragment manager has restored the fragment already.
        if (savedInstanceState == null) {
            setUpFragment();
        }
    }

    private void setUpFragment() {
        Log.v(TAG, "setUpFragment()");

        // Restrict the add payment method screen to gift cards
        Bundle bundle = new Bundle();
        // The fragment reads TENDER_TYPE from its arguments, so the key must match what the
        // fragment expects.
        bundle.putInt("TENDER_TYPE", Tender.TENDER_GIFT);


        AddPaymentMethodFragment registerCardFragment = new AddPaymentMethodFragment();
        registerCardFragment.setArguments(bundle);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Adds the fragment to the fragment_layout container; setUpFragment runs only on first
        // creation, so there is never a second copy.
        fragmentTransaction.add(R.id.fragment_layout, registerCardFragment);


        fragmentTransaction.commit();
    }

    @Override
    public void onCardRegistered() {

        Log.v(TAG, "onCardRegistered()");

        // The result is set before finish so the calling activity receives RESULT_OK in
        // onActivityResult.
        setResult(RESULT_OK);

        // Lets any screen listening for "giftCardListChanged" reload its cards even when it did
        // not start this activity.
        sendCardRegisteredBroadcast();

        finish();
    }

    private void sendCardRegisteredBroadcast() {
        Log.v(TAG, "sendCardRegisteredBroadcast(...)");

        // Create Intent
        Intent intent = new Intent("giftCardListChanged");

        // Broadcast the Intent
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
