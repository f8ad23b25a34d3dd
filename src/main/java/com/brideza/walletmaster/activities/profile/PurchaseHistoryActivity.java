/*
 * Hosts the purchase-history screen and serves as its fragment's listener. It themes the title
 * bar, then on a fresh start adds a new PurchaseHistoryFragment to R.id.fragment_layout, or on
 * re-creation looks up the fragment the manager restored. When the fragment reports that its view
 * exists, and whenever it asks for a refresh, the activity calls back into it to load all orders
 * with no store filter. Those callbacks reach the fragment through the field set in onCreate.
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
import com.brideza.walletmaster.domain.OrderDetails;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.utils.Fonts;

public class PurchaseHistoryActivity extends FragmentActivity implements PurchaseHistoryFragment.PurchaseHistoryFragmentListener {

    private final String TAG = this.getClass().getName();
    /**
     * Set in onCreate by setUpFragment or by lookup. Both listener callbacks dereference it, so
     * they rely on onCreate having set it before the fragment's view is created.
     */
    private PurchaseHistoryFragment purchaseHistoryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Apply application UI theme
        UiService.applyApplicationTheme(this, R.style.DarkTheme, R.style.LightTheme);

        setContentView(R.layout.profile_purchase_history_activity);

        // Runs after setContentView because setUpScreenContents finds its views by id in the
        // inflated layout.
        setUpScreenContents();
        // On re-creation the fragment manager has already restored the fragment; keep a reference to it.
        if (savedInstanceState == null) {
            setUpFragment();
        } else {
            purchaseHistoryFragment = (PurchaseHistoryFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        }
    }

    /**
     * Only called on a fresh start. Adding another fragment after re-creation would stack a second
     * one in the same container on top of the restored one.
     */
    private void setUpFragment() {
        Log.v(TAG, "setUpFragment()");

        // Get fragment reference
        purchaseHistoryFragment = new PurchaseHistoryFragment();

        // Setup the fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_layout, purchaseHistoryFragment);
        // commit() is asynchronous, so the fragment's view, and with it
        // onPurchaseHistoryFragmentCreated, arrives later in the lifecycle than this method.
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();
    }

    /**
     * Gives the title text the normal-weight font, then applies theme background and text colours
     * to the title bar and navigation title from profile_purchase_history_activity.
     */
    private void setUpScreenContents() {
        // Prepare for styling
        Typeface normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

        // Find nav title text view and set its font
        TextView textView_nav_title = (TextView) findViewById(R.id.textView_nav_title);
        textView_nav_title.setTypeface(normal);

        // Set theme attributes for UI elements
        UiService.applyThemeBackgroundToElement(findViewById(R.id.linearLayout_titlebar));
        UiService.applyTextThemeToTextView(textView_nav_title);
        UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_navTitle));
    }

    /**
     * Called from the fragment's onViewCreated, so its list view and refresh container are already
     * assigned when getOrders uses them.
     */
    @Override
    public void onPurchaseHistoryFragmentCreated() {
        Log.v(TAG, "onPurchaseHistoryFragmentCreated()");
        // Request all orders when the fragment is ready
        purchaseHistoryFragment.getOrders(OrderDetails.ORDER_ALL, null);
    }

    /**
     * Called from the fragment's swipe-down handler. The same all-orders, no-store query is
     * repeated, so the list is rebuilt from freshly fetched data.
     */
    @Override
    public void onRefreshRequested() {
        Log.v(TAG, "onRefreshRequested()");
        // When the fragment requests a refresh, request orders again
        purchaseHistoryFragment.getOrders(OrderDetails.ORDER_ALL, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

}
