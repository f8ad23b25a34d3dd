/*
 * Runs the order confirmation screen. It matches the session order's store against the stored
 * store list, shows the order's items with subtotal, tip, tax and total, lets the user pick a
 * pickup time and a card, and submits the order. The tip slider, the pickup spinner and the card
 * spinner each write into the session order. taxStatus and selectedPayment together decide whether
 * Pay Now is enabled. Each resume re-prices the order through the order service. Pay Now forces
 * that re-pricing when tax is not fetched, asks for a payment method when the order has no payment
 * data, and otherwise submits. The outcome becomes a receipt screen, an out-of-stock dialog or an
 * alert.
 */
package com.brideza.walletmaster.activities.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.brideza.walletmaster.R;
import com.brideza.walletmaster.activities.StoreLocationActivity;
import com.brideza.walletmaster.activities.abstracts.AbstractMenuActivity;
import com.brideza.walletmaster.activities.profile.AddPaymentMethodActivity;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.Order;
import com.brideza.walletmaster.domain.OrderData;
import com.brideza.walletmaster.domain.OrderDetails;
import com.brideza.walletmaster.domain.OrderLineItem;
import com.brideza.walletmaster.domain.OrderReceipt;
import com.brideza.walletmaster.domain.PaymentFailure;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.PaymentMethodData;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.Tender;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.OrderService;
import com.brideza.walletmaster.service.PaymentMethodService;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.ui.adapter.MenuListAdapter;
import com.brideza.walletmaster.ui.adapter.PaymentMethodsSimpleListArrayAdapter;
import com.brideza.walletmaster.ui.adapter.PickUpHoursArrayAdapter;
import com.brideza.walletmaster.utils.ConsumerSession;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.RedirectUtility;
import com.brideza.walletmaster.utils.WalletMasterApplication;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ConfirmOrderActivity extends AbstractMenuActivity implements SeekBar.OnSeekBarChangeListener {
    private final String TAG = getClass().getName();
    /**
     * Request code used by showReceipt when it starts the receipt screen.
     */
    private final int PURCHASE_DETAILS =0;

    private Button add_new_card_button;
    private ProgressBar payment_methods_progress_bar;
    private Spinner spinnerPayments;
    private Spinner spinnerPickUpHours;

    private Store store;

    private SeekBar seekBar_tip;
    TextView textView_pay_with;
    LinearLayout payment_methods_linear_layout;

    private TextView textView_tip_percent;
    private TextView textView_subTotalAmt;
    private TextView textView_tips_amount;
    private TextView textView_taxAmt;
    private TextView textView_totalAmt;

    private ImageButton pay_now_button;
    private TextView pay_now_button_text;

    /**
     * The card chosen in the payment spinner, or null until one is chosen; Pay Now needs it as
     * well as fetched tax.
     */
    private PaymentMethod selectedPayment;
    private UiService.Theme textTheme;
    private MenuListAdapter menuAdaptor;
    /**
     * Progress of the server re-pricing that supplies tax; only FETCHED, together with a chosen
     * card, lets Pay Now be enabled, and any other state makes a Pay Now tap re-run the update
     * instead of paying.
     */
    private enum TaxStatus { NONE, ERROR, FETCHING, FETCHED };
    private TaxStatus taxStatus = TaxStatus.NONE;
    /**
     * Formats amounts with a dollar sign and exactly two decimals, e.g. 3.5 becomes "$3.50".
     */
    private NumberFormat currencyFormat = new DecimalFormat("$0.00");

    /**
     * Cleared by onActivityResult after a confirmed payment method, so the onResume that follows
     * does not re-price the order while submission continues; onResume sets it back to true.
     */
    private boolean updateOrderOnResume = true;

    /**
     * Set once a card is added successfully, so the reloaded payment list selects the newest card
     * rather than the first entry.
     */
    private boolean resultFlag = false;

    /**
     * Every dialog made by alertDialog is kept here, so a new alert is skipped while an earlier
     * one is still showing.
     */
    private List<AlertDialog> alertDialogs = new ArrayList<AlertDialog>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate(...)");
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated views pick it up.
        UiService.applyApplicationTheme(this, R.style.DarkTheme,  R.style.LightTheme);
        setContentView(R.layout.confirmorder_activity);
        UiService.applyThemeBackgroundToElement(findViewById(R.id.linearLayout_titlebar));
        getValidStore();
    }

    /**
     * Looks up the order's store by id in the stored store list and keeps that list's instance in
     * store. The rest of the UI is built only when a match is found. Without one, the order panels
     * are hidden and a non-cancelable alert closes the screen on OK.
     */
    private void getValidStore() {
        Log.v(TAG, "getValidStore(...)");
        Store orderStore = ConsumerSession.getInstance().getOrder().getStore();
        List<Store> stores = HaloServices.getInstance().getPreferencesService().getStores();
        for(Store s : stores)
        {
            if(orderStore.getStoreId().equals(s.getStoreId())){
                this.store = s;
                break;
            }
        }
        Log.d(TAG, "this.store: " + this.store);

        if(this.store == null){
            // The order's store is not among the known stores: hide the order UI and inform the user
            findViewById(R.id.linear_layout_main).setVisibility(View.GONE);
            findViewById(R.id.bottom_bar).setVisibility(View.GONE);
            findViewById(R.id.order_details_panel).setVisibility(View.GONE);
            String msg = this.getString(R.string.not_accepting_orders);
            alertDialog(this.getString(R.string.label_not_accepting_orders), msg);
        }
        else{
            setUpScreenContents();
        }
    }

    /**
     * Acts only when a store was resolved. If the store is closed now, the user is sent home.
     * Otherwise the order is re-priced, unless the flag was cleared for this single resume, and
     * the flag is then restored.
     */
    @Override
    protected void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();
        if(store != null){
            // The open check uses the current time on every resume, so a store that closed while
            // another screen was on top sends the user home.
            if(!store.isOpenAt(new Date())){
                Log.w(TAG, "Store is closed.");
                RedirectUtility.redirectHome("Info", this.getString(R.string.store_is_closed_message), "OK", this);
            }
            else {
                if (updateOrderOnResume) {
                    orderUpdated();
                }
                updateOrderOnResume = true;
            }
        }
        ((WalletMasterApplication)getApplication())
                .reportScreenToGoogleAnalytics(getString(R.string.ga_screen_confirm_order));
    }

    /**
     * Wires the views once a store is known: fonts and theme colours, the tip, Pay Now and payment
     * controls, and the first load of cards, totals and pickup hours. The listeners set here drive
     * the rest of the payment flow.
     */
    private void setUpScreenContents() {
        // Set fonts for everything
        Typeface normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

        TextView nav_title = (TextView)findViewById(R.id.textView_nav_title);
        nav_title.setTypeface(normal);
        nav_title.setText(getString(R.string.ordering_from)+" "+store.getStoreName());
        this.textTheme = UiService.applyTextThemeToTextView(nav_title);

        // set theme background
        UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_navTitle));
        UiService.applyThemeBackgroundToElement(findViewById(R.id.bottom_bar));
        UiService.applyThemeBackgroundToElementAddAlpha(findViewById(R.id.colored_divider_line), 0.5f);
        UiService.applyThemeBackgroundToElementAddAlpha(findViewById(R.id.order_details_panel), 0.1f);

        //Define text views
        textView_subTotalAmt = (TextView)findViewById(R.id.textView_subTotalAmt);
        textView_subTotalAmt.setTypeface(normal);

        textView_taxAmt = (TextView)findViewById(R.id.textView_taxAmt);
        textView_taxAmt.setTypeface(normal);

        seekBar_tip = (SeekBar)findViewById(R.id.seekBar_tip);
        // This activity is the slider's listener; onProgressChanged turns each position into a tip
        // stored on the order.
        seekBar_tip.setOnSeekBarChangeListener(this);

        final TextView textView_tips_label = (TextView)findViewById(R.id.textView_tips_label);
        textView_tips_label.setTypeface(normal);
        textView_tip_percent = (TextView)findViewById(R.id.textView_tip_percent);
        textView_tip_percent.setTypeface(normal);

        textView_tips_amount = (TextView)findViewById(R.id.textView_tips_amount);
        textView_tips_amount.setTypeface(normal);

        final TextView textView_pickup_label = (TextView)findViewById(R.id.textView_pickup_label);
        textView_pickup_label.setTypeface(normal);

        // Remove tip adjustment section if the store doesn't have tip enabled
        final RelativeLayout tips_total = (RelativeLayout)findViewById(R.id.tips_total);
        final RelativeLayout tips_adjustment_section = (RelativeLayout)findViewById(R.id.tips_adjustment_section);
        // With tips disabled the slider is only hidden; it keeps its progress, which orderUpdated
        // still turns into a tip amount.
        if(!store.isTipEnabled()) {
            tips_total.setVisibility(View.GONE);
            seekBar_tip.setVisibility(View.GONE);
            tips_adjustment_section.setVisibility(View.GONE);
        }

        TextView textView_subtotal = (TextView)findViewById(R.id.textView_subtotal);
        textView_subtotal.setTypeface(normal);
        TextView textView_tax = (TextView)findViewById(R.id.textView_tax);
        textView_tax.setTypeface(normal);
        TextView textView_tips = (TextView)findViewById(R.id.textView_tips);
        textView_tips.setTypeface(normal);
        TextView textView_total = (TextView)findViewById(R.id.textView_total);
        textView_total.setTypeface(normal);
        textView_totalAmt = (TextView)findViewById(R.id.textView_totalAmt);
        textView_totalAmt.setTypeface(normal);


        pay_now_button = (ImageButton)findViewById(R.id.pay_now_button);
        // Pay Now starts with the off image; updateTotal and the card listener set its real state
        // once totals and a card are known.
        pay_now_button.setImageResource(R.drawable.pay_now_off);
        pay_now_button_text = (TextView)findViewById(R.id.pay_now_button_text);
        pay_now_button_text.setTypeface(normal);
        UiService.applyTextThemeToTextView(pay_now_button_text, 0.2f);

        updateOrderItemsList();

        pay_now_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "PayNow on_click(...)");
                // The open check is repeated at tap time because the store can close while this
                // screen stays open.
                if(store.isOpenAt(new Date())){
                    preSubmitOrderTasks();
                }
                else {
                    Log.w(TAG, "Store is closed");
                    RedirectUtility.redirectHome("Info", getString(R.string.store_is_closed_message), "OK", ConfirmOrderActivity.this);
                }
            }
        });

        textView_pay_with = (TextView)findViewById(R.id.textView_pay_with);
        textView_pay_with.setTypeface(normal);
        UiService.applyTextThemeToTextView(textView_pay_with);

        payment_methods_linear_layout = (LinearLayout)findViewById(R.id.payment_methods_linear_layout);
        spinnerPayments = (Spinner) findViewById(R.id.spinner_payments);
        spinnerPayments.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Log.v(TAG, "onItemSelected(...)");
                PaymentMethod paymentMethod = (PaymentMethod) parent.getItemAtPosition(pos);
                // The marker type identifies the synthetic "Add New Card..." entry appended by
                // findPaymentMethods; choosing it opens the add-card screen instead of becoming
                // the payment.
                if(paymentMethod.getType()!=null && paymentMethod.getType().equals("add_card_section_in_drop_down_list")){
                    startAddPaymentMethodActivity(store, PaymentMethod.ADD, null);
                }else{
                    selectedPayment = paymentMethod;
                    // Refreshing the encrypted data on each pick keeps the order's tender and
                    // payment data in step with the spinner.
                    setEncryptedDataForPayment(selectedPayment);
                    if (taxStatus == TaxStatus.FETCHED && selectedPayment != null) {
                        enablePayNowButton(true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        payment_methods_progress_bar = (ProgressBar)findViewById(R.id.payment_methods_progress_bar);
        add_new_card_button = (Button)findViewById(R.id.add_new_card_button);
        add_new_card_button.setTypeface(normal);
        UiService.applyTextThemeToTextView(add_new_card_button);

        // Payment methods, the first totals and the pickup hours are loaded only while the store
        // is open at this moment.
        if(store == null || store.isOpenAt(new Date())){
            findPaymentMethods();
            updateTotal(); // Call this to set initial state
            addItemsOnSpinner();
        }
        // Send GA event
        ((WalletMasterApplication)getApplication()).reportEventToGoogleAnalytics(
                getString(R.string.ga_event_category_order),
                getString(R.string.ga_event_action_checkout),
                null);
    }

    /**
     * Rebuilds the list adapter from the session order's items after dropping items with
     * non-positive quantities. It runs at setup and after each successful re-pricing, so prices
     * changed by the server appear in the list.
     */
    private void updateOrderItemsList(){
        List<OrderLineItem> items = ConsumerSession.getInstance().getOrder().getOrderLineItems();
        items = removeZeroQuantityItems(items);
        List<Object> iterables = new ArrayList<Object>();
        iterables.addAll(items);
        menuAdaptor = new MenuListAdapter(this, R.layout.order_item_detail, iterables, store);
        menuAdaptor.setNotifyOnChange(true);
        ListView detailList = (ListView) findViewById(R.id.order_items);
        detailList.setAdapter(menuAdaptor);
    }

    /**
     * Uses the light image unless the theme is DARK; a null or any other theme also gets the light
     * image.
     */
    private void assignImageResourceToButton(UiService.Theme textTheme, int lightResId, int darkResId, ImageButton button) {
        int res_id = lightResId;
        if(textTheme == UiService.Theme.DARK)
            res_id = darkResId;
        if(textTheme == UiService.Theme.LIGHT)
            res_id = lightResId;
        button.setImageResource(res_id);
    }

    /**
     * Removes, through the list's own iterator, each item whose quantity is not above zero
     * (BigDecimal.compareTo returns -1, 0 or 1). The list passed in is therefore changed and
     * returned, not copied, and a null list comes back null. Example: quantities 2, 0 and -1 leave
     * only the item with 2.
     */
    private List<OrderLineItem> removeZeroQuantityItems(List<OrderLineItem> items) {
        Log.v(TAG, "removeZeroQuantityItems(...)");
        List<OrderLineItem> updatedItems;
        if (items == null) {
            updatedItems = null;
        }
        else {
            updatedItems = items;
            Iterator<OrderLineItem> iterator = updatedItems.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getQuantity().compareTo(BigDecimal.ZERO) != 1) {
                    Log.d(TAG, "Removing item with 0 quantity");
                    iterator.remove();
                }
            }
        }
        return updatedItems;
    }

    /**
     * Fills the pickup spinner from the store service's hour strings and attaches the listener
     * that copies each selection into the order; ensureCorrectPickUpTime calls it again to rebuild
     * the hours.
     */
    private void addItemsOnSpinner() {
        Log.v(TAG, "addItemsOnSpinner(...)");
        spinnerPickUpHours = (Spinner) findViewById(R.id.spinner);
        List<String> pickUpHours = HaloServices.getInstance().getStoreService().getPickUpHours(store);
        PickUpHoursArrayAdapter adapter = new PickUpHoursArrayAdapter(this,
                android.R.layout.simple_spinner_item, pickUpHours);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPickUpHours.setAdapter(adapter);
        addListenerOnSpinner();
    }

    private void addListenerOnSpinner() {
        Log.v(TAG, "addListenerOnSpinner()");
        spinnerPickUpHours.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Log.v(TAG, "onItemSelected");
                        setPickUpTimeForOrder();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                }
        );
    }

    /**
     * Turns the chosen entry into today's date at that hour and minute, with seconds and
     * milliseconds left at the current time. parse reads from the start of the text, so "05:30 PM"
     * gives 17:30 today. If parsing fails, selectedTime stays at now, so the pickup becomes the
     * current hour and minute.
     */
    private void setPickUpTimeForOrder() {
        Log.v(TAG, "setPickUpTimeForOrder()");
        Log.d(TAG, "Spinner : " + spinnerPickUpHours.getSelectedItem());
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        String selectedItem = spinnerPickUpHours.getSelectedItem().toString();
        Calendar selectedTime = Calendar.getInstance();
        try {
            selectedTime.setTimeInMillis(sdf.parse(selectedItem).getTime());
        } catch (ParseException e) {
            Log.e(TAG, "Error in parsing string to date: " + selectedItem + "\n" + e.toString());

        }
        Calendar pickUpTime = Calendar.getInstance();
        pickUpTime.set(Calendar.HOUR_OF_DAY, selectedTime.get(Calendar.HOUR_OF_DAY));
        pickUpTime.set(Calendar.MINUTE, selectedTime.get(Calendar.MINUTE));
        if (selectedItem.contains("next")) {
            // Adding to DAY_OF_WEEK advances the date by one day, rolling into the next month or
            // year when needed.
            pickUpTime.add(Calendar.DAY_OF_WEEK, 1);
        }
        ConsumerSession.getInstance().getOrder().setPickupTime(pickUpTime.getTime());
    }

    /**
     * A successful CONFIRM result refreshes the order's encrypted payment data and resumes the pay
     * flow straight away; the resume flag is cleared because onResume runs after this callback. A
     * successful ADD reloads the cards and marks that the newest one should be chosen. A cancelled
     * or failed ADD puts the spinner back on its first entry, so the "Add New Card..." entry used
     * to launch it does not stay selected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult(...)");
        Log.d(TAG, "requestCode: "+requestCode);
        Log.d(TAG, "resultCode: "+resultCode);
        Log.d(TAG, "data: "+data);
        if (resultCode == RESULT_OK) {
            Log.d(TAG, "RESULT_OK");
            if(requestCode == PaymentMethod.CONFIRM){
                Log.d(TAG, "requestCode CONFIRM");
                setEncryptedDataForPayment(selectedPayment);
                updateOrderOnResume = false;
                preSubmitOrderTasks();
            }
            if(requestCode == PaymentMethod.ADD){
                Log.d(TAG, "requestCode ADD");
                resultFlag = true;
                findPaymentMethods();
            }
        }
        else if(requestCode == PaymentMethod.ADD){
            Log.v(TAG, "onActivityResult(...): Return from Add Card");
            setPaymentsSpinnerSelection(0);
        }
    }

    /**
     * Opens the add-card screen in ADD mode; its result arrives in onActivityResult.
     */
    public void onAddNewCardClick(View v) {
        Log.v(TAG, "preSubmitOrderTasks()");
        startAddPaymentMethodActivity(store, PaymentMethod.ADD, null);
    }

    /**
     * Gate before paying. A closed store only gets an alert. Tax not FETCHED triggers a re-pricing
     * and stops, so the user taps again once Pay Now is re-enabled. An order without payment data
     * goes to the add-payment screen in CONFIRM mode, whose success re-enters here. Any other
     * order is submitted.
     */
    private void preSubmitOrderTasks() {
        Log.v(TAG, "preSubmitOrderTasks()");
        if(!store.isOpen()){
            DialogUtils.showAlert(this, null, getString(R.string.alert_store_closed_message), getString(R.string.alert_ok));
        }
        else {
            // If the tax hasn't been fetched yet, go through an extra order update first; Pay Now
            // is enabled again once it is fetched
            if(this.taxStatus!=TaxStatus.FETCHED){
                orderUpdated();
                return;
            }
            if (ConsumerSession.getInstance().getOrder().getPaymentMethodData() == null) {
                startAddPaymentMethodActivity(store, PaymentMethod.CONFIRM, selectedPayment);
            }
            else {
                submitOrder();
            }
        }
    }


    /**
     * The request code and PAYMENT_METHOD_ACTION carry the same value, which is how
     * onActivityResult tells ADD from CONFIRM; a given method travels as Gson JSON.
     */
    private void startAddPaymentMethodActivity(Store store, int paymentMethodAction, PaymentMethod paymentMethod) {
        Log.v(TAG, "startAddPaymentMethodActivity()");
        Intent intent = new Intent(this, AddPaymentMethodActivity.class);
        intent.putExtra("STORE_ID", store.getStoreId());
        intent.putExtra("PAYMENT_METHOD_ACTION", paymentMethodAction );
        if(paymentMethod != null){
            intent.putExtra("PAYMENT_METHOD_JSON", new GsonBuilder().create().toJson(paymentMethod));
        }
        startActivityForResult (intent, paymentMethodAction );
    }

    /**
     * Shows the progress bar and asks the payment service for all tender types at this store; the
     * delegate hides the bar again. An error first runs the authentication check, but the returned
     * list is still handled.
     */
    public void findPaymentMethods() {
        Log.v(TAG, "findPaymentMethods()");
        payment_methods_progress_bar.setVisibility(View.VISIBLE);
        HaloServices.getInstance().getPaymentMethodService().getPaymentMethods(
                this, Tender.TENDER_ALL, store.getStoreId(),
                new PaymentMethodService.PartialPaymentMethodServiceDelegate() {
                    @Override
                    public void gotPaymentMethods(List<PaymentMethod> paymentMethods, DataError error) {

                        if(error!=null){
                            //check user session and show error page if not signed in
                            ((WalletMasterApplication) getApplication()).checkUserIsAuthenticated(ConfirmOrderActivity.this);
                        }
                        payment_methods_progress_bar.setVisibility(View.GONE);
                        // The size check comes before the marker entry is appended, so a store
                        // with no cards shows only the Add New Card button and never the spinner.
                        if(paymentMethods != null && paymentMethods.size() > 0){

                            add_new_card_button.setVisibility(View.GONE);
                            payment_methods_linear_layout.setVisibility(View.VISIBLE);
                            textView_pay_with.setVisibility(View.VISIBLE);
                            PaymentMethodsSimpleListArrayAdapter payments_adapter = new PaymentMethodsSimpleListArrayAdapter(ConfirmOrderActivity.this,
                                    android.R.layout.simple_spinner_item, paymentMethods);
                            //Create a PaymentMethod to represent Add card feature in drop down list
                            PaymentMethod addCard = new PaymentMethod();
                            // Only a strictly larger id moves selectLatestCard's pick, so this
                            // last entry with id 0 is chosen there only when every real card id is
                            // negative.
                            addCard.setType("add_card_section_in_drop_down_list");
                            addCard.setFriendlyName("Add New Card...");
                            addCard.setId(0L);
                            paymentMethods.add(addCard);
                            payments_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinnerPayments.setAdapter(payments_adapter);
                            if(resultFlag) {
                                // Select the recently added card
                                selectLatestCard(paymentMethods);
                            }
                            else {
                                // Select first card
                                setPaymentsSpinnerSelection(0);
                            }
                            Log.d(TAG, "findPaymentMethods() selectedPayment: " + selectedPayment);
                        }
                        else{
                            //show Add new card button
                            add_new_card_button.setVisibility(View.VISIBLE);
                        }
                    }
                });
        Log.v(TAG, "Returning from findPaymentMethods()");
    }

    /**
     * Reads the item back into selectedPayment directly, so the field is correct without waiting
     * for the spinner's selection callback.
     */
    private void setPaymentsSpinnerSelection(int position) {
        Log.v(TAG, "setPaymentsSpinnerSelection()");
        spinnerPayments.setSelection(position);
        selectedPayment = (PaymentMethod) spinnerPayments.getSelectedItem();
    }

    /**
     * Gets encrypted data for the method from the digital wallet service, applies the method and
     * data to the order's tender, then stores the data on the order. preSubmitOrderTasks tests
     * that stored data for null to choose between adding a payment and submitting.
     */
    private void setEncryptedDataForPayment(PaymentMethod paymentMethod){
        Log.v(TAG, "setEncryptedDataForPayment()");
        // Obtain encrypted data for the order
        PaymentMethodData paymentMethodData = HaloServices.getInstance().getDigitalWalletService().getEncryptedData(paymentMethod);
        HaloServices.getInstance().getOrderService().updateTender(ConsumerSession.getInstance().getOrder(), selectedPayment, paymentMethodData);
        ConsumerSession.getInstance().getOrder().setPaymentMethodData(paymentMethodData);
    }

    /**
     * Chooses the entry with the largest id and keeps the earliest on ties; e.g. ids 12, 30, 30, 0
     * select position 1. The list is never empty here because the caller checked its size and then
     * appended the marker entry.
     */
    private void selectLatestCard(List<PaymentMethod> paymentMethods){
        Log.v(TAG, "selectLatestCard()");
        long maxPaymentId = paymentMethods.get(0).getId();
        int maxPos=0;
        for(int i=0; i<paymentMethods.size(); i++){
            if(paymentMethods.get(i).getId() > maxPaymentId){
                maxPaymentId = paymentMethods.get(i).getId();
                maxPos=i;
            }
        }
        setPaymentsSpinnerSelection(maxPos);
    }

    /**
     * Re-prices the session order with the order service to get tax: shows a loading dialog, hides
     * tax and total, and marks FETCHING. On success the status becomes FETCHED and the item list
     * is rebuilt, with a non-closing alert if prices changed. Every outcome ends in updateTotal,
     * which shows the amounts again and enables Pay Now only when FETCHED.
     */
    private void fetchTax() {
        Log.v(TAG, "fetchTax()");
        DialogUtils.showProgressDialog(this, getString(R.string.alert_default_loading));
        textView_taxAmt.setVisibility(View.GONE);
        textView_totalAmt.setVisibility(View.GONE);
        taxStatus = TaxStatus.FETCHING;

        HaloServices.getInstance().getOrderService().updateOrder(this, ConsumerSession.getInstance().getOrder(), new OrderService.PartialOrderServiceDelegate() {
            @Override
            public void updatedOrder(OrderData orderData, DataError error, boolean priceChanged) {
                if (error == null) {
                    Log.d(TAG, "TaxStatus.FETCHED");
                    taxStatus = TaxStatus.FETCHED;
                    DialogUtils.dismissProgressDialog();
                    updateOrderItemsList();
                    if (priceChanged) {
                        alertDialog(getString(R.string.price_has_changed_title),
                                getString(R.string.price_has_changed_message), false);
                    }
                }
                else {
                    // check user session and show error page if not signed in
                    ((WalletMasterApplication) getApplication()).checkUserIsAuthenticated(ConfirmOrderActivity.this);
                    // A 409 lists the out-of-stock items, while 503 and 404 show alerts that close
                    // the screen; these three keep the status at FETCHING.
                    if (error.getStatusCode() == 409) {
                        Log.e(TAG, "Error: " + error + ".\n Some items are probably out of stock.");
                        Log.e(TAG, "Error message: " + error.getErrorMessage());
                        DialogUtils.dismissProgressDialog();
                        outOfStockDialog(parseOutOfStock(ConsumerSession.getInstance().getOrder(), error.getErrorMessage()));
                    } else if(error.getStatusCode() == 503){
                        //not accepting orders
                        Log.e(TAG, "Error: " + error);
                        DialogUtils.dismissProgressDialog();
                        alertDialog("", getString(R.string.not_accepting_orders));
                    } else if(error.getStatusCode() == 404){
                        //when no serviceable location found
                        Log.e(TAG, "Error: " + error);
                        DialogUtils.dismissProgressDialog();
                        alertDialog(getString(R.string.unable_contact_store), getString(R.string.are_you_connected));
                    } else {
                        // Only unrecognised errors record ERROR; like the cases above, this leaves
                        // Pay Now disabled, and a later tap re-runs the update.
                        taxStatus = TaxStatus.ERROR;
                        Log.e(TAG, "Error: " + error);
                        DialogUtils.dismissProgressDialog();
                        alertDialog(getString(R.string.unable_contact_store), getString(R.string.are_you_connected));
                    }
                }
                updateTotal();
            }
        });
        Log.v(TAG, "Returning from fetchTax()");
    }

    /**
     * Submits the session order after moving a pickup time that the store's prep time can no
     * longer meet. A failure runs the authentication check and sends a failure event.
     * ERROR_TIMEOUT is checked before any status code. Then 402 opens the receipt with payment
     * failure details, 409 lists out-of-stock items, 503 and 404 show closing alerts, and anything
     * else shows a plain alert.
     */
    private void submitOrder() {
        Log.v(TAG, "submitOrder()");
        DialogUtils.showProgressDialog(this, getString(R.string.alert_processing_payment_message));
        ensureCorrectPickUpTime(ConsumerSession.getInstance().getOrder().getPickupTime());
        Log.d(TAG, "selectedPayment: " + selectedPayment);

        final Order toSubmit = ConsumerSession.getInstance().getOrder();
        HaloServices.getInstance().getOrderService().submitOrder(
                this, toSubmit, new OrderService.PartialOrderServiceDelegate() {
                    @Override
                    public void didSubmitOrder(OrderReceipt orderReceipt, DataError error) {
                        if (error != null) {
                            ((WalletMasterApplication) getApplication()).checkUserIsAuthenticated(ConfirmOrderActivity.this);

                            Log.e(TAG, "Error in Placing Order: data error = " + error.toString());
                            String errMsg = error.getErrorMessage();
                            ((WalletMasterApplication) getApplication())
                                    .reportEventToGoogleAnalytics(getString(R.string.ga_event_category_order),
                                            getString(R.string.ga_event_action_place),
                                            getString(R.string.ga_event_label_failure));
                            if ("ERROR_TIMEOUT".equals(error.getErrorId())) {
                                errMsg = "Transaction is timed out. Please go to 'My Purchases' to verify if the order is completed.";
                                DialogUtils.dismissProgressDialog();
                                DialogUtils.showAlert(ConfirmOrderActivity.this, getString(R.string.problem_pacing_order), errMsg, "OK");

                            } else if (error.getStatusCode()== 402) {
                                // Payment declined: show the receipt with the payment failure details
                                PaymentFailure paymentFailure = null;
                                Gson gson = new GsonBuilder().create();
                                try{
                                 paymentFailure = gson.fromJson(error.getErrorMessage(), PaymentFailure.class);
                                }catch(JsonSyntaxException jse){
                                    Log.e(TAG, jse.getMessage());
                                }catch(JsonParseException jpe){
                                    Log.e(TAG, jpe.getMessage());
                                }
                                DialogUtils.dismissProgressDialog(); //Dismiss Processing Dialog
                                showOrderReceipt(toSubmit, getString(R.string.order_status_payment_failed), null, paymentFailure);
                            } else if (error.getStatusCode()== 409) {
                                // Some items became out of stock
                                Log.e(TAG, "Error: " + error + ".\n Some items are probably out of stock.");
                                Log.e(TAG, "Error message: " + error.getErrorMessage());
                                DialogUtils.dismissProgressDialog();
                                outOfStockDialog(parseOutOfStock(toSubmit, error.getErrorMessage()));
                            } else if (error.getStatusCode() == 503) {
                                // Store is not accepting orders
                                Log.e(TAG, "Error: " + error);
                                DialogUtils.dismissProgressDialog();
                                alertDialog(getString(R.string.problem_pacing_order), getString(R.string.not_accepting_orders));
                            } else if (error.getStatusCode()== 404) {
                                Log.e(TAG, "Error: " + error);
                                DialogUtils.dismissProgressDialog();
                                //when no serviceable location found
                                alertDialog(getString(R.string.problem_pacing_order), getString(R.string.are_you_connected));
                            } else {
                                errMsg = "Unknown Error. Please go to 'My Purchases' to verify if the order is completed";
                                DialogUtils.dismissProgressDialog();
                                DialogUtils.showAlert(ConfirmOrderActivity.this, getString(R.string.problem_pacing_order), errMsg, "OK");
                            }
                        } else {
                            DialogUtils.dismissProgressDialog();
                            showOrderReceipt(toSubmit, getString(R.string.order_status_completed), orderReceipt, null);
                        }
                    }
                });
    }

    /**
     * Goto Order Receipt Page
     */
    private void showOrderReceipt(Order order, String status, OrderReceipt orderReceipt, PaymentFailure paymentFailure){
        // Builds OrderDetails from the submitted order and status. A server receipt adds its data
        // and sends a success event; a payment failure adds the current time, the order's total
        // and the failure. After the receipt screen starts, the session gets a new order for the
        // same store, the store location screen (if present) moves to its history tab, and this
        // screen finishes.
        OrderDetails orderDetails = new OrderDetails();
        orderDetails.setFromOrder(order);
        orderDetails.setStatus(status);
        if(orderReceipt!=null){
            ((WalletMasterApplication) getApplication())
                    .reportEventToGoogleAnalytics(getString(R.string.ga_event_category_order),
                            getString(R.string.ga_event_action_place),
                            getString(R.string.ga_event_label_success));

            orderDetails.setFromOrderReceipt(orderReceipt);
        }
        if(paymentFailure!=null){
            orderDetails.setOrderPlacedTime(new Date().getTime());
            // The total comes from the order's own calculation, since a failed payment has no
            // server receipt to supply one.
            orderDetails.setTotalPrice(order.calculateTotal());
            orderDetails.setPaymentFailure(paymentFailure);
        }
        // Goto receipt page
        showReceipt(orderDetails);
        //Remove the completed order
        ConsumerSession.getInstance().startOrderForStore(this.store);
        if(StoreLocationActivity.getInstance()!=null){
            StoreLocationActivity.getInstance().setActiveTabHistory();
        }
        finish();
    }

    /**
     * Opens the native receipt screen.
     * It could be overridden by subclasses.
     * @param orderDetails orderDetails to show
     */
    public void showReceipt(OrderDetails orderDetails) {
        // Passes the details to the receipt screen as Gson JSON with IS_RECEIPT set. If
        // serialization throws, it logs and starts nothing, while showOrderReceipt still resets
        // the order and finishes.
        Log.v(TAG, "showReceipt()");
        String orderDetailsAsJson;
        try {
            orderDetailsAsJson = new GsonBuilder().create().toJson(orderDetails);
        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
            return;
        }
        Intent intent = new Intent(this, NativeOrderDetailsActivity.class);
        intent.putExtra("ORDER_DETAILS", orderDetailsAsJson);
        intent.putExtra("IS_RECEIPT", true);
        startActivityForResult (intent, PURCHASE_DETAILS);
    }

    /**
     * Builds one line per conflicting product found in the order, using the first matching line
     * item's name, from a JSON array of objects with productId and availableQuantity. Example:
     * [{"productId":"42","availableQuantity":"2.7"}] with item 42 named Latte gives "Latte - only
     * 2 left\n", because intValue truncates; a quantity of 0 gives "Latte - out of stock\n".
     * Products not in the order add nothing.
     */
    private String parseOutOfStock(Order order, String response) {
        // Only the productId and available quantity are needed to build the message

        String outOfStockList = "";

        // A 409 body that is not such an array leaves the list empty.
        JSONArray conflictedItems = new JSONArray();
        try {
            conflictedItems = new JSONArray(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "conflictedItems: "+conflictedItems.toString());

        for(int i=0; i<conflictedItems.length(); i++) {
            Long productId = null;
            Float availableQuantity = null;
            try {
                productId = Long.parseLong(conflictedItems.getJSONObject(i).getString("productId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                availableQuantity = Float.parseFloat(conflictedItems.getJSONObject(i).getString("availableQuantity"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            List<OrderLineItem> orderLineItemsList = order.getOrderLineItemsListByProductId(productId);
            if (!orderLineItemsList.isEmpty()) {
                OrderLineItem orderLineItem = orderLineItemsList.get(0);

                String quantityLeft = "out of stock";
                if(availableQuantity.compareTo(new Float(0.0f))!=0) {
                    quantityLeft = "only " + availableQuantity.intValue() + " left";
                }
                outOfStockList = outOfStockList + orderLineItem.getProductName() + " - " + quantityLeft+"\n";
            }
        }
        Log.e(TAG, outOfStockList);
        return outOfStockList;
    }

    /**
     * Shows the out-of-stock lines plus a hint to adjust the order; OK only dismisses, leaving the
     * user here to change the order. The dialog is not tracked in alertDialogs, so it appears even
     * while another alert is up.
     */
    private void outOfStockDialog(String message) {
        Log.v(TAG, "outOfStockDialog(...)");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder .setMessage(message + "\n" + getString(R.string.please_adjust_order))
                .setTitle(getString(R.string.cannot_fulfill_order));
        builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void alertDialog(String title, String message) {
        alertDialog(title, message, true);
    }

    /**
     * Returns without showing anything if any dialog it made earlier is still showing, so repeated
     * errors do not stack alerts. setCancelable(false) blocks back and outside taps, leaving OK as
     * the only way out; with closeActivity, OK also finishes the screen. The two-argument form
     * always closes.
     */
    private void alertDialog(String title, String message, final boolean closeActivity) {
        Log.v(TAG, "alertDialog(...)");
        for(AlertDialog dialog : alertDialogs) {
            if(dialog.isShowing())
                return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder .setMessage(message)
                .setTitle(title);
        builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(closeActivity) {
                    finish();
                }
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        alertDialogs.add(dialog);
        dialog.show();
    }

    public void onLeftButtonClicked(View v) {
        Log.v(TAG, "onLeftButtonClicked(...)");
        onBackPressed();
    }

    /**
     * Re-prices after the order changes. An order with no items closes the screen. Otherwise the
     * tip is recomputed from the slider's current percent so it follows the new subtotal, then tax
     * is fetched, the totals are redrawn and the item list is refreshed.
     */
    @Override
    public void orderUpdated(){
        Log.v(TAG, "orderUpdated()");
        // if the order has no items left, close the screen
        if (ConsumerSession.getInstance().getOrder().getOrderLineItems().size() < 1) {
            finish();
        } else {
            onProgressChanged(seekBar_tip, seekBar_tip.getProgress(), false);
            fetchTax();
            updateTotal();
            if(menuAdaptor != null)
                menuAdaptor.notifyDataSetChanged();
        }
    }

    /**
     * Converts the slider percent into a tip on the subtotal, rounded up to cents, and stores it
     * on the order. Example: subtotal 12.34 at 15% gives 12.34 × 0.15 = 1.8510, which CEILING
     * turns into 1.86. Dividing a whole number by 100 always terminates, so divide without a scale
     * cannot throw here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.v(TAG, "onProgressChanged(...) " + progress);
        textView_tip_percent.setText(progress + "%");
        BigDecimal subTotal = ConsumerSession.getInstance().getOrder().calculateSubtotal();
        Log.d(TAG, "subTotal: " + subTotal);

        BigDecimal tips = subTotal.multiply(new BigDecimal(progress).divide(new BigDecimal(100)));
        tips = tips.setScale(2, RoundingMode.CEILING);
        Log.d(TAG, "Tips from progressBar: " + tips);
        HaloServices.getInstance().getOrderService().updateTips(ConsumerSession.getInstance().getOrder(), tips);
        updateTotal();
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    /**
     * Redraws subtotal, tip, tax and total from the order's own calculations and makes tax and
     * total visible again after fetchTax hid them. Pay Now is enabled only when tax is FETCHED and
     * a payment is selected, and is disabled in every other case.
     */
    public void updateTotal() {
        Log.v(TAG, "updateTotal()");
        BigDecimal subTotal = ConsumerSession.getInstance().getOrder().calculateSubtotal();
        Log.d(TAG, "subTotal: " + subTotal);
        textView_subTotalAmt.setText(currencyFormat.format(subTotal));
        BigDecimal totalTips = ConsumerSession.getInstance().getOrder().calculateTips();
        Log.d(TAG, "totalTips: " + totalTips);
        textView_tips_amount.setText(currencyFormat.format(totalTips));
        BigDecimal totalTax = ConsumerSession.getInstance().getOrder().calculateTaxes();
        Log.d(TAG, "totalTax: " + totalTax);
        textView_taxAmt.setText(currencyFormat.format(totalTax));
        textView_taxAmt.setVisibility(View.VISIBLE);
        BigDecimal total = ConsumerSession.getInstance().getOrder().calculateTotal();
        Log.d(TAG, "total: " + total);
        textView_totalAmt.setText(currencyFormat.format(total));
        textView_totalAmt.setVisibility(View.VISIBLE);
        if(taxStatus == TaxStatus.FETCHED && selectedPayment != null) {
            enablePayNowButton(true);
        }
        else {
            enablePayNowButton(false);
        }
        Log.d(TAG, "ConsumerSession.getInstance().getOrder()" + ConsumerSession.getInstance().getOrder().toString());
    }

    /**
     * Enabled shows the image for the current text theme with full text styling. Disabled shows
     * the off image with the text theme at 0.2f, the same state that setup starts with.
     */
    private void enablePayNowButton(Boolean enable) {
        if(enable) {
            pay_now_button.setEnabled(true);
            assignImageResourceToButton(this.textTheme, R.drawable.pay_now_light, R.drawable.pay_now_dark, pay_now_button);
            UiService.applyTextThemeToTextView(pay_now_button_text);
        }
        else {
            pay_now_button.setEnabled(false);
            pay_now_button.setImageResource(R.drawable.pay_now_off);
            UiService.applyTextThemeToTextView(pay_now_button_text, 0.2f);
        }
    }

    @Override
    public void updateState() {}


    /**
     * The cutoff is now plus the store's prep minutes, and Date's lenient setters roll minutes
     * past 59 into the hour. Example: at 12:00 with 15 minutes of prep the cutoff is 12:15, so a
     * 12:10 pickup is too soon. In that case the spinner is rebuilt from the current hours and its
     * selection is written to the order again.
     */
    private void ensureCorrectPickUpTime(Date pickUpTime) {
        Log.v(TAG, "ensureCorrectPickUpTime(...)");
        Date cutOffTime = new Date();
        cutOffTime.setMinutes(cutOffTime.getMinutes() + store.getOrderPrepTimeMin());
        if (cutOffTime.after(pickUpTime)) {
            Log.w(TAG, "Pickup time has passed");
            Log.w(TAG, "current pickUpTime: " + pickUpTime.getHours() + ":" + pickUpTime.getMinutes() + ":" + pickUpTime.getSeconds());
            Log.w(TAG, "Order prep is " + store.getOrderPrepTimeMin() + "min, so cutoff time = " + cutOffTime.getHours()+":"+cutOffTime.getMinutes()+":"+cutOffTime.getSeconds());
            addItemsOnSpinner();
            Log.w(TAG, "Setting new pickuptime...");
            setPickUpTimeForOrder();
        }
    }
}
