/*
 * Main landing screen: a themed title and tab bar, an optional web landing page, a locations tab
 * and a scan-and-pay entry point. onCreate starts a nearby-store search whose callback stores the
 * first result in nearbyStore and may turn the locations tab into a shortcut to that store. Each
 * onResume re-fetches a missing profile for a logged-in user, clears the session order, loads the
 * landing URL until one load succeeds, refreshes favorites and shows or hides the scan-and-pay
 * tab. Scan and pay fetches gift-card payment methods and opens either the barcode screen or the
 * get-started screen; a "giftCardListChanged" local broadcast repeats that fetch for as long as
 * the receiver registered in onCreate stays registered until onDestroy.
 */
package com.brideza.walletmaster.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.brideza.walletmaster.R;
import com.brideza.walletmaster.activities.menu.MenuActivity;
import com.brideza.walletmaster.activities.profile.UserProfileActivity;
import com.brideza.walletmaster.activities.scanandpay.ScanAndPayActivity;
import com.brideza.walletmaster.activities.scanandpay.ScanAndPayGetStartedActivity;
import com.brideza.walletmaster.activities.welcometour.WelcomeTourActivity;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.ConsumerProfile;
import com.brideza.walletmaster.domain.ConsumerUser;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.StoreCard;
import com.brideza.walletmaster.domain.Tender;
import com.brideza.walletmaster.domain.ui.AppTheme;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.ImageService;
import com.brideza.walletmaster.service.PaymentMethodService;
import com.brideza.walletmaster.service.ProfileService;
import com.brideza.walletmaster.service.StoreService;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.ui.layout.LocationCard;
import com.brideza.walletmaster.utils.ConsumerSession;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.FavoriteStoreManager;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.WalletMasterApplication;

import java.util.List;

public class LandingWebPageActivity extends Activity {
    private final static String TAG = LandingWebPageActivity.class.getName();
    /**
     * Request code for the profile screen; onActivityResult treats this code together with result
     * code 2 as a logout.
     */
    final static int MY_PROFILE_REQUEST = 1;

    ImageButton locations_button;
    TextView locations_button_text;
    private LinearLayout scanAndPayLinearLayout;
    private int SCR_HEIGHT_PX;
    /**
     * Set true by the WebViewClient when a load fails and reset to false at the start of each
     * load; the progress handler reads it to decide whether to reveal the page or keep the splash.
     */
    boolean errorLoadingLandingPage;

    private AppTheme appTheme;
    private LinearLayout web_landing_page;
    /**
     * Becomes true only when a load reaches 100% with no error, so onResume retries a failed or
     * unfinished load on the next resume but never reloads a page that rendered.
     */
    private boolean isWebLandingPageLoaded = false;
    /** The first store found near the user; the locations tab opens it when it is the only one. */
    private Store nearbyStore;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate(...)");
        super.onCreate(savedInstanceState);

        UiService.applyApplicationTheme(this, R.style.DarkTheme, R.style.LightTheme);
        // The search runs asynchronously; its callback later rewrites the locations tab views that
        // are looked up below.
        findStores();

        setContentView(R.layout.main);

        Typeface normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

        RelativeLayout linearLayout_titlebar = (RelativeLayout) findViewById(R.id.linearLayout_titlebar);
        appTheme = UiService.applyThemeBackgroundToElement(linearLayout_titlebar);

        LinearLayout linearLayout_tabbar = (LinearLayout) findViewById(R.id.linearLayout_tabbar);
        UiService.applyThemeBackgroundToElement(linearLayout_tabbar);

        TextView my_account_button_text = (TextView) findViewById(R.id.my_account_button_text);
        my_account_button_text.setTypeface(normal);
        // The theme returned for the my-account label chooses the icon variant for all three tab
        // buttons; the themes returned for the other two labels are not used for their icons.
        UiService.Theme textTheme = UiService.applyTextThemeToTextView(my_account_button_text);
        ImageButton my_account_button = (ImageButton) findViewById(R.id.my_account_button);
        assignImageResourceToButton(textTheme, R.drawable.my_account_icon_light, R.drawable.my_account_icon_dark, my_account_button);

        TextView scan_pay_button_text = (TextView) findViewById(R.id.scan_pay_button_text);
        scan_pay_button_text.setTypeface(normal);
        UiService.applyTextThemeToTextView(scan_pay_button_text);
        ImageButton scan_pay_button = (ImageButton) findViewById(R.id.scan_pay_button);
        assignImageResourceToButton(textTheme,R.drawable.scan_pay_icon_light, R.drawable.scan_pay_icon_dark, scan_pay_button);

        locations_button_text = (TextView) findViewById(R.id.locations_button_text);
        locations_button_text.setTypeface(normal);
        UiService.applyTextThemeToTextView(locations_button_text);
        locations_button = (ImageButton) findViewById(R.id.locations_button);
        assignImageResourceToButton(textTheme, R.drawable.locations_icon_light, R.drawable.locations_icon_dark, locations_button);

        scanAndPayLinearLayout = (LinearLayout) findViewById(R.id.scan_pay_button_linear_layout);

        SCR_HEIGHT_PX = ImageService.getScreenHeight(this);

        web_landing_page = (LinearLayout) findViewById(R.id.linearLayout_landing_page);

        // Marks the favorites as changed before the first onResume runs findFavoriteStores.
        FavoriteStoreManager.getInstance().setFavoritesChanged(true);

        // Paired with unregisterReceiver in onDestroy; while registered, each
        // "giftCardListChanged" local broadcast runs getPaymentMethods, which shows a progress
        // dialog and may open a scan-and-pay screen.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(scanAndPayGiftCardReceiver, new IntentFilter("giftCardListChanged"));
    }

    /**
     * Picks the icon from the theme: DARK gives darkResId, LIGHT gives lightResId, and any other
     * value, null included, keeps the lightResId default. For example, DARK with the my-account
     * pair sets my_account_icon_dark.
     */
    private void assignImageResourceToButton(UiService.Theme textTheme, int lightResId, int darkResId, ImageButton button) {
        int res_id = lightResId;
        if ( textTheme == UiService.Theme.DARK ) {
            res_id = darkResId;
        }

        if ( textTheme == UiService.Theme.LIGHT ) {
            res_id = lightResId;
        }

        button.setImageResource(res_id);
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume(...)");

        super.onResume();

        // A logged-in user with no stored profile gets the profile fetched again; the callback
        // either completes the login or runs the authentication check.
        if (HaloServices.getInstance().getAuthenticationService().isLoggedIn() && HaloServices.getInstance().getPreferencesService().getProfile() == null) {
            getConsumerProfileFallback();
        }

        // Any order left in the session is discarded whenever this screen returns to the
        // foreground.
        ConsumerSession.getInstance().clearOrder();

        // With a landing URL the page loads only until one load succeeds; without one the whole
        // landing container is hidden, even if an earlier resume showed it.
        if (HaloServices.getInstance().getPreferencesService().getLandingPageUrl() != null) {
            if (!isWebLandingPageLoaded) {
                loadWebLandingPage();
            }

        } else {
            web_landing_page.setVisibility(View.GONE);
        }
        findFavoriteStores();

        // Re-read on every resume, so a change to the scan-and-pay preference shows up when the
        // user returns here.
        updateTabBar();

        ((WalletMasterApplication) getApplication()).reportScreenToGoogleAnalytics(getString(R.string.ga_screen_main));
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy(...)");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanAndPayGiftCardReceiver);
        super.onDestroy();
    }

    /**
     * The favorites list itself is ignored; the lookup only serves as the trigger for the
     * authentication check, which runs once the favorites have been found.
     */
    private void findFavoriteStores() {
        Log.v(TAG, "findFavoriteStores(...)");
        FavoriteStoreManager.getInstance().findStoreCardsForDelegate(this, new FavoriteStoreManager.FavoriteStoreManagerDelegate() {
            @Override
            public void didFindFavoriteStores(List<StoreCard> favoriteStores) {
                ((WalletMasterApplication) getApplication()).checkUserIsAuthenticated(LandingWebPageActivity.this);
            }
        });
    }

    private void loadWebLandingPage() {

        // Clears a failure left by an earlier attempt, so a later successful load is not kept
        // behind the splash.
        setErrorLoadingLandingPage(false);
        Log.v(TAG, "loadWebLandingPage()");
        final WebView webView = (WebView) findViewById(R.id.webview_landing_page);
        final RelativeLayout splash = (RelativeLayout) findViewById(R.id.RelativeLayout_landing_page_progress);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar_landing_page);

        progressBar.setVisibility(View.VISIBLE);
        web_landing_page.setVisibility(View.VISIBLE);

        // The landing page is loaded with JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {

                Log.d(TAG, "progress: " + progress);
                // At 100% the progress bar is always hidden, but the page is revealed and marked
                // loaded only if no error was reported; after a failure the splash stays visible
                // and isWebLandingPageLoaded stays false.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    // check error page was shown or not
                    if(!errorLoadingLandingPage) {
                        Log.d(TAG, "render web view");
                        splash.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        isWebLandingPageLoaded = true;
                    }
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only records the failure; the chrome client's 100% progress callback reads the
                // flag to keep the page hidden.
                setErrorLoadingLandingPage(true);
                Log.e(TAG, "Web view load failed! Error: " + errorCode + ", Description: " + description + ", Url: " + failingUrl);
            }
        } );


        // The URL is read again from preferences rather than passed in by onResume.
        webView.loadUrl(HaloServices.getInstance().getPreferencesService().getLandingPageUrl());
    }

    private void setErrorLoadingLandingPage(boolean status) {
        errorLoadingLandingPage = status;
    }

    /**
     * An open store goes straight to its menu; a closed one first gets an OK/Cancel alert, and the
     * menu opens only when the user confirms with OK.
     */
    private void showMenuIfStoreIsOpen(final LocationCard storeCard) {
        Log.v(TAG, "showMenuIfStoreIsOpen(...)");


        if (storeCard.getFavStoreCard().getStore().isOpen()) {
            showMenu(storeCard);
        } else {
            DialogUtils.showAlert(
                    LandingWebPageActivity.this,
                    getString(R.string.alert_store_closed_title),
                    getString(R.string.alert_store_closed_message),
                    getString(R.string.alert_ok),
                    getString(R.string.alert_cancel),
                    new DialogUtils.AlertDelegate() {
                        @Override
                        public void didCloseDialog(boolean positiveResult) {
                            if (positiveResult) {
                                showMenu(storeCard);
                            }
                        }
                    });
        }
    }

    private void showMenu(final LocationCard storeCard) {
        Log.v(TAG, "showMenu(...)");
        MenuActivity.startNewInstance(this, storeCard.getFavStoreCard().getStore(), 0, true);
    }

    public void launchBrowse(View v) {
        Log.v(TAG, "launchBrowse(...)");
        BrowseActivity.startNewInstance(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult(...)");
        // Only result code 2 from the profile screen counts as a logout; any other request or
        // result is ignored.
        if (requestCode == MY_PROFILE_REQUEST && resultCode == 2) {
            Log.d(TAG, "logged out");
            CharSequence text = getString(R.string.label_logged_out_success);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, text, duration).show();
            // The welcome tour finishes this activity, so the logged-out user cannot go back to
            // the landing screen.
            runWelcomeTour();
        }
    }

    private void runWelcomeTour() {
        Log.v(TAG, "runWelcomeTour()");

        Intent intent = new Intent(this, WelcomeTourActivity.class);
        // Both extras are false: the tour starts without animation and without requesting
        // settings, and fades in instead of using the default transition.
        intent.putExtra("animate", false);
        intent.putExtra("requestSettings", false);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    public void startUserProfileActivity(View v) {
        Log.v(TAG, "startUserProfileActivity()");

        Intent intent = new Intent(this, UserProfileActivity.class);
        startActivityForResult(intent, MY_PROFILE_REQUEST);
    }

    private void alertToEnableLogin() {
        Log.v(TAG, "alertToEnableLogin()");
        // One OK button and no delegate, so closing the alert has no further effect.
        DialogUtils.showAlert(
                LandingWebPageActivity.this,
                getString(R.string.alert_login_title),
                getString(R.string.alert_login_message),
                getString(R.string.alert_ok),
                null
        );
    }

    /**
     * Reads the count that the findStores callback stored in the application. For example, a count
     * of 1 relabels the tab to the menu text, swaps in the menu icon and makes taps open
     * nearbyStore's info tab; a count of 3 or null leaves the tab unchanged.
     */
    private void updateLocationsButton() {
        Log.v(TAG, "updateLocationsButton()");

        Integer storeCount = WalletMasterApplication.getInstance().getStoreCount();
        Log.v(TAG, "storeCount " + storeCount);

        // Only an exact count of one turns the locations tab into a shortcut to that store's info
        // tab. Any other count leaves the buttons as the layout defines them.
        if (storeCount != null && storeCount == 1) {
            locations_button_text.setText(getString(R.string.menu_up_case));
            UiService.Theme textTheme = UiService.applyTextThemeToTextView(locations_button_text);
            assignImageResourceToButton(textTheme, R.drawable.menu_icon_light, R.drawable.menu_icon_dark, locations_button);


            LinearLayout locations_button_linear_layout = (LinearLayout) findViewById(R.id.locations_button_linear_layout);
            // The listener goes on both the surrounding layout and the image button, so a tap on
            // either opens the store.
            locations_button_linear_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoreLocationActivity.startNewInstance(LandingWebPageActivity.this, nearbyStore, StoreLocationActivity.Tab.info);
                }
            });

            locations_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoreLocationActivity.startNewInstance(LandingWebPageActivity.this, nearbyStore, StoreLocationActivity.Tab.info);
                }
            });
        }
    }

    public void viewHistory(View v) {
        Log.v(TAG, "viewHistory(...)");

        // Viewing history needs a logged-in consumer; without one only the login alert is shown.
        ConsumerUser user = HaloServices.getInstance().getAuthenticationService().loggedInConsumer();
        if (user == null) {
            alertToEnableLogin();
        } else {
            Button btn = (Button) v;
            // Expects the tapped Button to sit exactly two levels inside a LocationCard; any other
            // view hierarchy fails the cast.
            LocationCard cardToView = (LocationCard) btn.getParent().getParent();
            StoreLocationActivity.startNewInstance(LandingWebPageActivity.this, cardToView.getFavStoreCard().getStore(), StoreLocationActivity.Tab.history);
        }
    }

    //###########
    //# Private
    //###########

    private void findStores() {
        // Searches from the last known location with a null query, and reports back through the
        // delegate.
        HaloServices.getInstance().getStoreService().findStores(
                this,
                WalletMasterApplication.getInstance().getLastKnownLocation(),
                null,
                new StoreService.PartialStoreServiceDelegate() {
                    @Override
                    public void didFindStores(List<Store> stores, String query, DataError error) {

                        // A 503 error is only logged. An empty list, a null list or any other
                        // error changes nothing, so the locations tab keeps its layout defaults.
                        if (error != null && error.getStatusCode() == 503) {
                            Log.i(TAG, "Exception = " + error.getErrorMessage());
                        } else if (stores != null && stores.size() > 0) {
                            Log.v(TAG, "find stores return store counts = " + stores.size());
                            // For example, three stores set the count to 3 and keep the first as
                            // nearbyStore, and updateLocationsButton then leaves the tab as it
                            // was; exactly one store turns the tab into its shortcut.
                            WalletMasterApplication.getInstance().setStoreCount(stores.size());
                            nearbyStore = stores.get(0);
                            updateLocationsButton();
                        }
                    }
                });
    }

    //######################
    //# Scan and Pay
    //#######################

    private BroadcastReceiver scanAndPayGiftCardReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            getPaymentMethods();
        }

    };

    /**
     * The scan-and-pay tab takes no space when the preference is off, because GONE removes it from
     * the layout.
     */
    private void updateTabBar() {
        if (HaloServices.getInstance().getPreferencesService().isScanAndPayEnabled()) {
            scanAndPayLinearLayout.setVisibility(View.VISIBLE);
        } else {
            scanAndPayLinearLayout.setVisibility(View.GONE);
        }
    }

    public void onScanAndPayButtonClick(View v) {
        Log.v(TAG, "onScanAndPayButtonClick(...)");
        getPaymentMethods();
    }

    /**
     * Shows a progress dialog, fetches gift-tender payment methods with a null third argument and
     * dismisses the dialog in the callback on both the error and the success paths.
     */
    private void getPaymentMethods() {
        Log.v(TAG, "getPaymentMethods(...)");
        DialogUtils.showProgressDialog(this, getString(R.string.alert_default_loading));

        HaloServices
                .getInstance()
                .getPaymentMethodService()
                .getPaymentMethods(this, Tender.TENDER_GIFT, null,
                        new PaymentMethodService.PartialPaymentMethodServiceDelegate() {
                            @Override
                            public void gotPaymentMethods(List<PaymentMethod> giftCards, DataError error) {
                                DialogUtils.dismissProgressDialog();
                                // On an error the failure is only logged and no screen is opened.
                                if (error != null) {
                                    Log.e(TAG, "Error: " + error.getErrorMessage());
                                } else {
                                    Log.i(TAG, "Received user's giftCards: " + giftCards);
                                    // At least one gift card opens the barcode screen with the
                                    // list; an empty list opens the get-started screen instead.
                                    if (!giftCards.isEmpty()) {
                                        startDisplayBarcodeActivity(giftCards);
                                    } else {
                                        startScanAndPayGetStartedActivity();
                                    }
                                }
                            }
                        }

                );
    }

    private void startDisplayBarcodeActivity(List<PaymentMethod> giftCards) {
        Log.v(TAG, "startDisplayBarcodeActivity(...)");
        Intent intent = new Intent(this, ScanAndPayActivity.class);
        String giftCardsAsJson = null;
        try {
            // The cards travel to the barcode screen as a Gson JSON string; if serialization
            // throws, the extra is put with a null value and the screen still starts.
            giftCardsAsJson = new GsonBuilder().create().toJson(giftCards);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() );
        }
        intent.putExtra("EXTRA_GIFT_CARDS_AS_JSON", giftCardsAsJson);
        startActivity(intent);
    }

    private void startScanAndPayGetStartedActivity() {
        Log.v(TAG, "startScanAndPayGetStartedActivity(...)");
        Intent intent = new Intent(this, ScanAndPayGetStartedActivity.class);
        startActivity(intent);
    }

    /**
     * Completes a login that has no stored profile. On success the profile id is copied onto the
     * stored user, who is then logged in again with the profile; otherwise the status and error id
     * are logged and the authentication check runs.
     */
    private void getConsumerProfileFallback() {
        Log.v(TAG, "getConsumerProfile()");

        HaloServices
                .getInstance()
                .getProfileService()
                .getProfile(this, new ProfileService.PartialProfileServiceDelegate() {
                    @Override
                    public void gotProfile(ConsumerProfile profile, DataError error) {
                        // Success needs both a profile and no error; every other combination takes
                        // the error branch.
                        if ( profile != null && error == null ) {
                            Log.d(TAG,  "ConsumerProfile is received");
                            final ConsumerUser consumerUser = HaloServices.getInstance().getPreferencesService().getUser();
                            consumerUser.setProfileId(profile.getProfileId());

                            HaloServices.getInstance().getAuthenticationService().logConsumerIn(consumerUser,  profile);
                        } else {
                            Log.e(TAG, "error: " + error.getStatusCode() + ", " + error.getErrorId());
                            ((WalletMasterApplication) getApplication()).checkUserIsAuthenticated(LandingWebPageActivity.this);
                        }
                    }
                });


    }
}
