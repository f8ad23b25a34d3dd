/*
 * An introduction screen for scan and pay that applies the theme to its title views and reports a
 * screen view on every resume. Its register button opens the gift-card registration screen, and a
 * RESULT_OK from there closes this screen too.
 */
package com.brideza.walletmaster.activities.scanandpay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.WalletMasterApplication;

public class ScanAndPayGetStartedActivity extends Activity {

    private final String TAG = getClass().getName();

    /**
     * Request code matched in onActivityResult to detect that registration has finished.
     */
    private final int ADD_CARD_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate(...)");
        super.onCreate(savedInstanceState);

        UiService.applyApplicationTheme(this, R.style.DarkTheme, R.style.LightTheme);


        setContentView(R.layout.scan_and_pay_get_started_activity);


        Typeface semi_bold = Fonts.getTypeface(Fonts.Weight.SEMI_BOLD, false);
        Typeface normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

        TextView textView_nav_title = (TextView)findViewById(R.id.textView_nav_title);
        textView_nav_title.setTypeface(normal);
        UiService.applyThemeBackgroundToElement(findViewById(R.id.linearLayout_titlebar));
        UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_navTitle));
        UiService.applyTextThemeToTextView(textView_nav_title);

        TextView get_started_description = (TextView) findViewById(R.id.get_started_description);
        get_started_description.setTypeface(semi_bold);

        Button register_card_button = (Button) findViewById(R.id.register_card_button);
        register_card_button.setTypeface(normal);


    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();

        ((WalletMasterApplication)getApplication()).reportScreenToGoogleAnalytics(getString(R.string.ga_screen_scan_pay_get_started));

    }


    /**
     * Started for a result so that this screen can close itself after a card is registered.
     */
    public void registerCardButtonClick(View v) {
        Log.v(TAG, "registerCardButtonClick(...)");

        Intent intent = new Intent(this, ScanAndPayRegisterGiftCardActivity.class);
        startActivityForResult(intent, ADD_CARD_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful registration closes this screen; any other result leaves it open.
        if (requestCode == ADD_CARD_REQUEST && resultCode== RESULT_OK) {
            Log.d(TAG, "A new card has been added. Finishing activity.");
            finish();
        }
    }
}
