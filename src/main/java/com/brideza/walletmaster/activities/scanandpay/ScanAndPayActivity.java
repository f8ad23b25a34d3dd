/*
 * Shows the user's gift cards in a swipeable pager, with one QR fragment for each card, built from
 * a JSON list passed in the launching intent. From the card on screen the user can add a card,
 * delete it or download its pass. selectedGiftCard starts as the first card, is updated on every
 * page change, and is the card that delete and download act on. While the activity is resumed,
 * screen brightness is forced to maximum and a download-complete receiver is registered; onPause
 * restores the brightness and unregisters the receiver, so the two methods must stay paired. A
 * successful add or delete finishes the activity; a delete also sends the local
 * "giftCardListChanged" broadcast.
 */
package com.brideza.walletmaster.activities.scanandpay;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.brideza.walletmaster.R;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.ConsumerUser;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.service.HaloMobileLib;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.PaymentMethodService;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.ui.component.CirclePageIndicator;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.WalletMasterApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ScanAndPayActivity extends FragmentActivity {
    private final String TAG = getClass().getName();



    /**
     * Request code for the registration screen; onActivityResult matches it before closing this
     * screen.
     */
    static final int ADD_CARD_REQUEST = 1;

    /**
     * Brightness value and mode saved when the activity resumes and written back on pause.
     */
    private int userScreenBrightnessValue;
    private int userScreenBrightnessMode;

    /**
     * Page count taken from the decoded list size in onCreate and returned by the adapter's
     * getCount. Because it is static, every instance of this activity shares one value.
     */
    private static int number_of_pages;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    private UiService.Theme appTheme;

    /**
     * Card on the visible page; delete and pass download both use it.
     */
    PaymentMethod selectedGiftCard;

    WindowManager windowManager;

    /**
     * Cards decoded from the intent. The adapter and the page listener index this list by page
     * position, so its order is the page order.
     */
    private List<PaymentMethod> giftCards = new ArrayList<PaymentMethod>();

    DownloadManager downloadManager;

    CirclePageIndicator indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate(...)");
        super.onCreate(savedInstanceState);

        // The returned theme is kept so the indicator colour can follow it below.
        appTheme = UiService.applyApplicationTheme(this, R.style.DarkTheme, R.style.LightTheme);

        setContentView(R.layout.scan_and_pay_activity);

        UiService.applyThemeBackgroundToElement(findViewById(R.id.linearLayout_titlebar));

        Intent intent = getIntent();

        Typeface normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
        Typeface semi_bold = Fonts.getTypeface(Fonts.Weight.SEMI_BOLD, false);

        // A TypeToken keeps the generic element type, which erasure would lose, so Gson can build
        // PaymentMethod elements instead of plain maps.
        Type listType = new TypeToken<List<PaymentMethod>>(){}.getType();
        Gson gson = new GsonBuilder().create();
        try {
            giftCards = gson.fromJson(intent.getStringExtra("EXTRA_GIFT_CARDS_AS_JSON"), listType);
            number_of_pages = giftCards.size();
            // Starting with the first card lets delete and download work before any swipe.
            selectedGiftCard = giftCards.get(0);
            Log.i(TAG, "giftCards: " + giftCards);
        } catch (JsonSyntaxException jse) {
            Log.e(TAG, jse.getMessage());
            // finish() does not return from onCreate, so the view setup below still runs before
            // the activity closes.
            finish();
        } catch (JsonParseException jpe) {
            Log.e(TAG, jpe.getMessage());
            finish();
        }

        TextView nav_title = (TextView)findViewById(R.id.textView_nav_title);
        nav_title.setTypeface(normal);
        UiService.applyTextThemeToTextView(nav_title);
        UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_navTitle));

        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);


        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.scan_and_pay_pager);
        // The adapter reads giftCards and number_of_pages, so both must be set before it is
        // attached to the pager.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        indicator = (CirclePageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(mPager);
        // Dot radius is the screen size divided by 60 in integer arithmetic; for example, a size
        // of 1080 gives a radius of 18.
        indicator.setRadius(HaloServices.getInstance().getImageService().getScreenSize(windowManager) / 60);
        // Black is the default; only the DARK theme switches the dots to white.
        int color = Color.BLACK;
        if (appTheme == UiService.Theme.DARK) {
            color = Color.WHITE;
        }
        if (appTheme == UiService.Theme.LIGHT) {
            color = Color.BLACK;
        }
        indicator.setFillColor(color);
        indicator.setStrokeColor(color);
        // Keeps the indicator and selectedGiftCard in step with the page the user swiped to.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected(): " + position);
                indicator.setCurrentItem(position);
                selectedGiftCard = giftCards.get(position);
            }
        });

        TextView add_card_textView = (TextView)findViewById(R.id.add_card_textView);
        add_card_textView.setTypeface(semi_bold);

        TextView delete_card_textView = (TextView)findViewById(R.id.delete_card_textView);
        delete_card_textView.setTypeface(semi_bold);

        TextView divider_textView = (TextView)findViewById(R.id.divider_textView);
        divider_textView.setTypeface(semi_bold);

        TextView download_pass_textView = (TextView)findViewById(R.id.download_pass_textView);
        download_pass_textView.setTypeface(semi_bold);

        // Used both to queue pass downloads and to look them up when they complete.
        downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();

        adjustScreenBrightness(true);

        // Registered here and unregistered in onPause, so the receiver only runs while the screen
        // is in the foreground.
        registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause()");
        super.onPause();

        adjustScreenBrightness(false);

        unregisterReceiver(onDownloadComplete);
    }

    /**
     * With true, it saves the current brightness and mode, then switches to manual mode and sets
     * 255, the top of the setting's 0–255 range. With false, it writes the saved pair back. If
     * either setting cannot be read, it logs the error and changes nothing.
     */
    private void adjustScreenBrightness(boolean setItToTheMax) {
        Log.v(TAG, "adjustScreenBrightness(...)");
        if (setItToTheMax) {
            try {
                userScreenBrightnessValue = Settings.System.getInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);

                userScreenBrightnessMode = Settings.System.getInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE);
            } catch (Settings.SettingNotFoundException e) {
                Log.e(TAG, e.getMessage());
                return;
            }
            // Manual mode is set before the value, so automatic brightness does not override the
            // fixed maximum.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        } else {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, userScreenBrightnessMode);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, userScreenBrightnessValue);
        }
    }

    public void onAddNewCardClick(View v) {
        Log.v(TAG, "onAddNewCardClick(...)");

        Intent intent = new Intent(this, ScanAndPayRegisterGiftCardActivity.class);
        startActivityForResult(intent, ADD_CARD_REQUEST);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful registration closes this screen; a cancelled one leaves the pager as
        // it was.
        if (requestCode == ADD_CARD_REQUEST && resultCode== RESULT_OK) {
            Log.i(TAG, "A new card has been added. Finishing activity.");
            finish();
        }
    }




    /**
     * Deletion runs only if the user confirms it in the dialog.
     */
    public void onDeleteCardClick(View v) {
        Log.v(TAG, "onDeleteCardClick(...)");

        DialogUtils.showAlert(this, getString(R.string.deleting_card),
                                    getString(R.string.sure_delete_card),
                                    getString(R.string.alert_yes_delete),
                                    getString(R.string.alert_no),
                                    new DialogUtils.AlertDelegate() {
                                        @Override
                                        public void didCloseDialog(boolean positiveResult) {
                                            if (positiveResult) {
                                                deletePaymentMethod();
                                            }
                                        }
                                    });


    }

    /**
     * The progress dialog stays up until the service calls back. On error, the app asks the
     * application to check authentication. On success, it removes the card's locally stored
     * encrypted data, broadcasts the change and closes.
     */
    private void deletePaymentMethod() {
        Log.v(TAG, "deletePaymentMethod(...)");

        DialogUtils.showProgressDialog(this, getString(R.string.alert_default_loading));

        HaloServices.getInstance().getPaymentMethodService().deletePaymentMethod(
                    this,
                    selectedGiftCard,
                    new PaymentMethodService.PartialPaymentMethodServiceDelegate() {
                        @Override
                        public void deletedPaymentMethod(DataError error) {
                            DialogUtils.dismissProgressDialog();
                            if (error != null) {
                                Log.e(TAG, "Error: " + error.getErrorMessage());
                                ((WalletMasterApplication) getApplication()).checkUserIsAuthenticated(ScanAndPayActivity.this);
                            } else {
                                Log.i(TAG, "Deleted gift card: " + selectedGiftCard);
                             // The locally stored encrypted data is keyed by the card id.
                             HaloServices.getInstance().getDigitalWalletService().deleteEncryptedData(selectedGiftCard.getId());

                                // The broadcast goes out before finish so that any registered
                                // listener can refresh its card list.
                                sendCardDeletedBroadcast();
                                ScanAndPayActivity.this.finish();
                            }
                        }
                    } );
    }

    /**
     * Uses the same action string as the registration screen, so one receiver can handle both
     * adding and deleting.
     */
    private void sendCardDeletedBroadcast() {
        Log.v(TAG, "sendCardDeletedBroadcast(...)");

        // Custom Intent
        Intent intent = new Intent("giftCardListChanged");

        // Broadcast the Intent
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Creates one QR fragment for each position. The state adapter can destroy off-screen
     * fragments and later rebuild them from their saved arguments.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            Log.v(TAG, "ScreenSlidePagerAdapter(...)");
        }

        @Override
        public Fragment getItem(int position) {
            // Each call makes a new fragment; the card and screen size reach it through the
            // fragment's arguments.
            return new ScanAndPayShowQRFragment(giftCards.get(position), HaloServices.getInstance().getImageService().getScreenSize(windowManager));
        }

        @Override
        public int getCount() {
            return number_of_pages;
        }
    }

    /**
     * Reports an analytics event, then downloads the pass for the card on screen.
     */
    public void downloadPassClick(View v) {
        ((WalletMasterApplication)this.getApplication()).reportEventToGoogleAnalytics(
                                    this.getString(R.string.ga_event_category_scan_pay),
                                    this.getString(R.string.ga_event_action_add_to_passbook),
                                    null);

        downloadGiftCardPass(this, selectedGiftCard.getId());
    }

    /**
     * Builds the URL from the library base URL; for example, card 42 gives base +
     * "/consumers/paymentMethods/42/pass". The Authorization header is added only when a consumer
     * is logged in. The request is queued asynchronously, and onDownloadComplete opens the file
     * when the download finishes.
     */
    private void downloadGiftCardPass(Context context, Long paymentMethodId) {
        Log.v(TAG, "downloadGiftCardPass(...)");

        ConsumerUser currentUser = HaloServices.getInstance().getAuthenticationService().loggedInConsumer();

        String path = "/consumers/paymentMethods/" + paymentMethodId + "/pass";

        String url = HaloMobileLib.getLib().getBaseUrl() + path;

        Log.i(TAG, "Downloading pass: " + url);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.addRequestHeader("User-Agent", HaloMobileLib.getLib().getUserAgent());
        if (currentUser != null) {
            request.addRequestHeader("Authorization", currentUser.authString());
        }
        // Each download uses the same file name in the public Downloads folder.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "pass.pkpass");
        downloadManager.enqueue(request);
    }

    /**
     * For each download-complete broadcast, it looks up that download's local file and opens it
     * with whatever app handles the pass MIME type.
     */
    BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Fetching the download id received with the broadcast
            Log.v(TAG, "onDownloadComplete.onReceive(...)");
            // The extra defaults to -1 if the broadcast carries no download id.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            Cursor cursor = downloadManager.query(query);
            // moveToFirst returns false when there is no row for the id, so the column value is
            // read only when a row exists.
            boolean found = cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            String downloadPathStr = found ? cursor.getString(columnIndex) : null;
            cursor.close();
            // No row for the id, or no local file after a failed download: there is nothing to open.
            if (downloadPathStr == null) {
                return;
            }

            Intent viewPassIntent = new Intent(Intent.ACTION_VIEW);

            Log.i(TAG, "Opening file: " + downloadPathStr);
            viewPassIntent.setDataAndType(Uri.parse(downloadPathStr), "application/vnd.apple.pkpass");

            // startActivity throws when no installed app handles the pass type; in that case the
            // user sees a toast.
            try {
                startActivity(viewPassIntent);
            } catch (Exception e) {
                Log.e(TAG, getString(R.string.no_passbook_app_installed) + ": " + e.getMessage());
                CharSequence text = getString(R.string.no_passbook_app_installed);
                Toast.makeText(ScanAndPayActivity.this, text, Toast.LENGTH_LONG).show();
            }
        }
    };

}
