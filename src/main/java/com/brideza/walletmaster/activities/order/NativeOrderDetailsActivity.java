/*
 * Shows one order, either a past order or the receipt for the order just placed, from OrderDetails
 * JSON passed in the launching intent. onCreate fills the items, charges, tips and totals, then
 * shows either the payment confirmations of a completed order or the reference and reason of a
 * failed payment, and wires the favorite, order-again, email-receipt and Facebook buttons. The
 * Facebook path runs onPostFacebookButtonClicked, then a login whose registered callback posts, or
 * a direct postToFacebook, then reportSharedOrderToServer, which may offer auto-sharing that
 * updateProfile saves. All of these read and update the orderDetails field, the current order held
 * by ConsumerSession, and values in the preferences service such as the stored access token, the
 * first-order flag and the manual post counter.
 */
package com.brideza.walletmaster.activities.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brideza.walletmaster.R;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.dao.SocialNetworkDao;
import com.brideza.walletmaster.domain.Charge;
import com.brideza.walletmaster.domain.ConsumerProfile;
import com.brideza.walletmaster.domain.OrderDetails;
import com.brideza.walletmaster.domain.OrderLineItem;
import com.brideza.walletmaster.domain.PaymentTransactionConfirmation;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.service.HaloMobileLib;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.OrderService;
import com.brideza.walletmaster.service.ProfileService;
import com.brideza.walletmaster.service.SocialNetworkService;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.ui.adapter.MenuListAdapter;
import com.brideza.walletmaster.utils.ConsumerSession;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.WalletMasterApplication;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class NativeOrderDetailsActivity extends Activity {

    /**
     * Log tag for every entry from this screen, taken from the runtime class name.
     */
    private final String TAG = this.getClass().getName();

    /**
     * For a receipt this comes from the session's current order, otherwise from the parsed order
     * details; onCreate uses it for the store name under each payment confirmation.
     */
    private Store store;
    /**
     * Parsed once in onCreate and shared by every click handler and callback. Later steps change
     * it in place: null tips become zero, a receipt's store is copied in, and a successful share
     * sets its posted flag.
     */
    private OrderDetails orderDetails;
    /**
     * Read from the "IS_RECEIPT" extra, default false. It decides where the store comes from,
     * whether the email button or the sent text appears, whether auto-posting is tried, and which
     * analytics screen name is reported.
     */
    private boolean isReceipt;
    /**
     * Read from the "ALLOW_POST_TO_FACEBOOK" extra, default true. When false, onCreate leaves the
     * Facebook button and the posted text as the layout defines them.
     */
    private boolean allowPostToFacebook;

    private LinearLayout linearLayout_history_items;
    private LinearLayout linearLayout_history_charges;
    /**
     * Reassigned by both build methods, so after onCreate it holds the adapter made for the
     * charges, which are built after the items.
     */
    private MenuListAdapter menuListAdapter;

    private Button order_again_button;
    private Button post_to_facebook_button;
    private TextView facebook_already_posted_textView;
    private ImageView details_favorite_star;
    private Button favorite_button;

    /**
     * Receives the Facebook login result through onActivityResult; the login callback is
     * registered against whichever instance was created last.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.v(TAG, "onCreate(...)");

        super.onCreate(savedInstanceState);

        UiService.applyApplicationTheme(this, R.style.DarkTheme, R.style.LightTheme);

        setContentView(R.layout.native_orderdetails_activity);


        UiService.applyThemeBackgroundToElement(findViewById(R.id.linearLayout_titlebar));

        Intent intent = getIntent();

        Gson gson = new GsonBuilder().create();
        // The extra must hold OrderDetails JSON. The rest of onCreate dereferences the parsed
        // object without a null check.
        orderDetails = gson.fromJson(intent.getStringExtra("ORDER_DETAILS"), OrderDetails.class);
        isReceipt = intent.getBooleanExtra("IS_RECEIPT", false);
        // Defaults to true, so callers that omit the extra still get the Facebook controls.
        allowPostToFacebook = intent.getBooleanExtra("ALLOW_POST_TO_FACEBOOK", true);

        // Re-created while the Facebook login was open: its result comes back to this instance.
        if (savedInstanceState != null) {
            callbackManager = CallbackManager.Factory.create();
            initializeFacebookRegisterCallback(callbackManager);
        }

        Log.d(TAG, "isReceipt: " + isReceipt);

        // A receipt is opened right after ordering, so the session's current order must be set.
        // Copying its store into orderDetails lets later getStore calls, such as the failure text,
        // re-ordering and the share message, see the same store.
        if (isReceipt) {
            store = ConsumerSession.getInstance().getOrder().getStore();
            orderDetails.setStore(store);
        } else {
            store = orderDetails.getStore();
        }

        Log.d(TAG, "this.store: " + store);

        Typeface semibold = Fonts.getTypeface(Fonts.Weight.SEMI_BOLD, false);
        Typeface regular = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

        // Two fixed decimals for every amount shown: 12.5 becomes "12.50" and 3 becomes "3.00".
        NumberFormat formatter = new DecimalFormat("0.00");
        // Pickup time uses a long date with a short time, while transaction dates use a medium
        // date; both follow the device's default locale.
        DateFormat pickupTimeFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        DateFormat transactionDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        TextView orderdetails_nav_title_textview = ((TextView)findViewById(R.id.textView_nav_title));
        orderdetails_nav_title_textview.setTypeface(regular);
        UiService.applyTextThemeToTextView(orderdetails_nav_title_textview);
        UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_navTitle));

        ((TextView) findViewById(R.id.confirmation_number_header)).setTypeface(regular);
        TextView confirmation_number_value = ((TextView) findViewById(R.id.confirmation_number_value));
        confirmation_number_value.setTypeface(semibold);

        ((TextView) findViewById(R.id.pickuptime_header)).setTypeface(regular);
        TextView pickuptime_value = ((TextView) findViewById(R.id.pickuptime_value));
        pickuptime_value.setTypeface(semibold);
        // The stored pickup time goes through the time service's ensureMilliSeconds before
        // becoming a Date, because the Date constructor takes milliseconds since the epoch.
        pickuptime_value.setText(pickupTimeFormat.format(new Date(HaloServices.getInstance().getTimeService().ensureMilliSeconds(orderDetails.getPickupTimeLong()))));

        order_again_button = ((Button) findViewById(R.id.order_again_button));
        order_again_button.setTypeface(semibold);
        favorite_button = ((Button) findViewById(R.id.favorite_button));
        favorite_button.setTypeface(semibold);

        details_favorite_star = (ImageView) findViewById(R.id.details_favorite_star);

        post_to_facebook_button = ((Button) findViewById(R.id.post_to_facebook_button));
        post_to_facebook_button.setTypeface(semibold);

        facebook_already_posted_textView = ((TextView) findViewById(R.id.facebook_already_posted_textView));
        facebook_already_posted_textView.setTypeface(semibold);

        // setFacebookButtonState also hides both Facebook views for any non-null status other than
        // completed.
        if (allowPostToFacebook) {
            setFacebookButtonState(orderDetails.isPostedToFb());
        }

        // The listeners read the orderDetails field when clicked, so they act on whatever state
        // the field holds at that moment.
        favorite_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onFavoriteButtonClicked(orderDetails);
            }
        });

        order_again_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                orderAgainOnClick(orderDetails);
            }
        });

        post_to_facebook_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPostFacebookButtonClicked();
            }
        });

        TextView transaction_date_value = ((TextView) findViewById(R.id.transaction_date_value));
        transaction_date_value.setTypeface(regular);

        TextView store_location_name = ((TextView) findViewById(R.id.store_location_name));
        store_location_name.setTypeface(regular);

        linearLayout_history_items = (LinearLayout) findViewById(R.id.linearLayout_history_items);
        // Items are built before the subtotal and charges so that their rows come first in the
        // layout. The list must not be null, only possibly empty.
        buildOrderItemsList(orderDetails.getOrderLineItems());

        TextView subtotal_header = ((TextView) findViewById(R.id.subtotal_header));
        subtotal_header.setTypeface(semibold);
        TextView subtotal_value = ((TextView) findViewById(R.id.subtotal_value));
        subtotal_value.setTypeface(semibold);

        linearLayout_history_charges = (LinearLayout) findViewById(R.id.linearLayout_history_charges);
        // An empty charges list hides its whole container; items get no such treatment.
        buildChargesList(orderDetails.getCharges());

        TextView total_header = ((TextView) findViewById(R.id.total_header));
        total_header.setTypeface(semibold);
        TextView total_value = ((TextView) findViewById(R.id.total_value));
        total_value.setTypeface(semibold);

        // Replaces missing tips with zero, and keeps the change in orderDetails, so the formatting
        // and comparison below never see null.
        if (orderDetails.getTips() == null) {
            orderDetails.setTips(new BigDecimal(0));
        }

        TextView tips_header = ((TextView) findViewById(R.id.tips_header));
        tips_header.setTypeface(semibold);
        TextView tips_value = ((TextView) findViewById(R.id.tips_value));
        tips_value.setTypeface(semibold);
        tips_value.setText("$" + formatter.format(orderDetails.getTips()));
        RelativeLayout relativeLayout_tips = ((RelativeLayout) findViewById(R.id.relativeLayout_tips));
        // compareTo ignores scale, so a tip of 0.00 also hides the row; BigDecimal.equals would
        // treat 0.00 and 0 as different.
        if (orderDetails.getTips().compareTo(new BigDecimal(0)) == 0) {
            relativeLayout_tips.setVisibility(View.GONE);
        }

        TextView payment_method_header = ((TextView) findViewById(R.id.payment_method_header));
        payment_method_header.setTypeface(semibold);
        TextView payment_method_value = ((TextView) findViewById(R.id.payment_method_value));
        payment_method_value.setTypeface(semibold);


        // The subtotal comes from calculateSubtotal on the order details, independent of the
        // charges and confirmations shown around it.
        subtotal_value.setText("$" + formatter.format(orderDetails.calculateSubtotal()));

        RelativeLayout successful_order_layout = (RelativeLayout) findViewById(R.id.successful_order_layout);
        RelativeLayout failed_order_layout = (RelativeLayout) findViewById(R.id.failed_order_layout);

        /**
         * If status of the Order is completed, align the  layout items to show the Order's successful details
         * Else if status of the Order failed, align the  layout items to show the Order's failure details
         * */
        if (orderDetails.getStatus() != null && orderDetails.getStatus().equals(getString(R.string.order_status_completed))) {

            // A completed order must carry an order receipt; its tab id is shown as the
            // confirmation number.
            confirmation_number_value.setText(orderDetails.getOrderReceipt().getTabId());

            // Each confirmation overwrites the same views. With several confirmations the last
            // one's date, amount and method remain shown, and the total adds up all their amounts;
            // with none, these views keep their layout text.
            float total = 0;
            for (PaymentTransactionConfirmation confirmation : orderDetails.getOrderReceipt().getPaymentTransactionConfirmations()) {

                transaction_date_value.setText(getString(R.string.purchased_on) + " " +
                        transactionDateFormat.format(new Date(confirmation.getTransactionTimeGmt())));

                // Amounts are summed as float. For example, confirmations of 5.25 and 4.75 give
                // "$10.00", while the payment row shows only the last one, "$4.75".
                total += confirmation.getAmount();
                total_value.setText("$" + formatter.format(total));
                store_location_name.setText(getString(R.string.from) + " " + store.getStoreName());

                payment_method_header.setText(confirmation.getHumanReadablePaymentMethod());
                payment_method_value.setText("$" + formatter.format(confirmation.getAmount()));
            }

        } else if (orderDetails.getStatus() != null && orderDetails.getStatus().equals(getString(R.string.order_status_payment_failed))) {

            // A failed payment swaps the success layout for the failure layout and retitles the
            // screen. The total then comes from the order's total price rather than from
            // confirmations.
            orderdetails_nav_title_textview.setText(getString(R.string.label_payment_failed_2));

            successful_order_layout.setVisibility(View.GONE);
            failed_order_layout.setVisibility(View.VISIBLE);

            TextView reference_number_header = (TextView) findViewById(R.id.reference_number_header);
            reference_number_header.setTypeface(regular);

            TextView failure_reason_header = ((TextView) findViewById(R.id.failure_reason_header));
            failure_reason_header.setTypeface(regular);

            TextView reference_number_value = ((TextView) findViewById(R.id.reference_number_value));
            reference_number_value.setTypeface(semibold);
            // A payment-failed order must carry a payment failure object; both its reference
            // number and message are read here.
            reference_number_value.setText(orderDetails.getPaymentFailure().getTransactionReferenceNumber());

            TextView failure_reason_value = ((TextView) findViewById(R.id.failure_reason_value));
            failure_reason_value.setTypeface(semibold);
            failure_reason_value.setText(orderDetails.getPaymentFailure().getMessage());

            TextView transaction_not_complete_text = ((TextView) findViewById(R.id.transaction_not_complete_text));
            transaction_not_complete_text.setTypeface(regular);

            TextView failure_descrption_TextView = ((TextView) findViewById(R.id.failure_descrption_TextView));
            failure_descrption_TextView.setTypeface(regular);
            failure_descrption_TextView.setVisibility(View.VISIBLE);

            // On a receipt the email has already gone out, so the sent text replaces the email
            // button. Order history gets the button instead.
            if (!isReceipt) {
                Button email_receipt_button = ((Button) findViewById(R.id.email_receipt_button));
                email_receipt_button.setVisibility(View.VISIBLE);
                email_receipt_button.setTypeface(semibold);
                email_receipt_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        emailReceiptOnClick(orderDetails);
                    }
                });
            } else {
                TextView email_sent_text = (TextView) findViewById(R.id.email_sent_text);
                email_sent_text.setTypeface(regular);
                email_sent_text.setVisibility(View.VISIBLE);
            }

            // The placed time is read as milliseconds since the epoch and printed in the device
            // locale after the store name.
            store_location_name.setText(getString(R.string.ordering_from) + " " + orderDetails.getStore().getStoreName() + " on " + new Date(orderDetails.getOrderPlacedTime()).toLocaleString());

            total_value.setText("$" + formatter.format(orderDetails.getTotalPrice()));

            payment_method_header.setVisibility(View.GONE);
            payment_method_value.setVisibility(View.GONE);

            // Only the label changes; the click still goes to orderAgainOnClick, which rebuilds
            // the same items into a new cart.
            order_again_button.setText(getString(R.string.label_try_again));
        }

        // Runs for every status. The method itself hides the favorite button for any non-null
        // status other than completed, so an order with a null status keeps it visible.
        setFavoriteButtonState(orderDetails.isFavorite());

        // Auto-posting is tried only on a receipt that has not been posted, after the first order,
        // with auto-share enabled in the stored profile. This check does not read
        // allowPostToFacebook.
        if (isReceipt) {

            if (!HaloServices.getInstance().getPreferencesService().isFirstOrder() &&
                    HaloServices.getInstance().getPreferencesService().getProfile().isFbAllowAutoShare() && !orderDetails.isPostedToFb()) {

                Log.d(TAG, "Auto-posting to Facebook...");

                onPostFacebookButtonClicked();


            } else if (HaloServices.getInstance().getPreferencesService().isFirstOrder() && !orderDetails.isPostedToFb()) {
                Log.d(TAG, "First order.");
            }
        }
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();

        // Reported on every resume, so returning from the Facebook login or the cart counts as
        // another screen view.
        if (isReceipt) {
            ((WalletMasterApplication)getApplication()).reportScreenToGoogleAnalytics(getString(R.string.ga_screen_receipt));
        } else {
            ((WalletMasterApplication)getApplication()).reportScreenToGoogleAnalytics(getString(R.string.ga_screen_order_details));
        }
    }

    /**
     * Takes the list of charges, creates the menuListAdapter, steps through each list item, and adds it to the main LinearLayout holder
     */
    private void buildChargesList(List<Charge> orderCharges) {

        Log.v(TAG, "buildChargesList()");

        // The list must be non-null. Every charge is rendered by the same adapter used for menu
        // rows and added to the container directly, without a scrolling list.
        if (!orderCharges.isEmpty()) {

            List<Object> list = new ArrayList<Object>();
            list.addAll(orderCharges);

            menuListAdapter = new MenuListAdapter(this, 0, list);

            for (int i = 0; i < menuListAdapter.getCount(); i++) {
                // A null convertView and parent ask the adapter for a fresh row each time, because
                // the rows are kept in a LinearLayout and never recycled.
                View listItem = menuListAdapter.getView(i, null, null);

                linearLayout_history_charges.addView(listItem);
            }
        } else {
            linearLayout_history_charges.setVisibility(View.GONE);
            Log.w(TAG, "No charges found");
        }
    }

    /**
     * Takes the list of order line items, creates the menuListAdapter, steps through each list item, and adds it to the main LinearLayout holder
     */
    private void buildOrderItemsList(List<OrderLineItem> orderLineItems) {

        Log.v(TAG, "buildOrderItemsList()");

        // With no items, the container stays visible but empty and only a warning is logged.
        if (!orderLineItems.isEmpty()) {

            List<Object> list = new ArrayList<Object>();
            list.addAll(orderLineItems);

            menuListAdapter = new MenuListAdapter(this, 0, list);

            for (int i = 0; i < menuListAdapter.getCount(); i++) {
                View listItem = menuListAdapter.getView(i, null, null);

                linearLayout_history_items.addView(listItem);
            }
        } else {
            Log.w(TAG, "No order history found");
        }
    }

    /**
     * Updates the favorite button text and star for the given state; hides the button for orders that are not completed.
     */
    private void setFavoriteButtonState(boolean isFavorite) {
        Log.v(TAG, "setFavoriteButtonState()");

        // The star beside the details is INVISIBLE rather than GONE when not a favorite, so it
        // keeps its space and the layout does not shift when the state toggles.
        if (isFavorite) {
            favorite_button.setText(getString(R.string.label_remove_from_favorites));
            details_favorite_star.setVisibility(View.VISIBLE);
        } else {
            favorite_button.setText(getString(R.string.label_make_favorite));
            details_favorite_star.setVisibility(View.INVISIBLE);
        }

        // For example, a payment-failed order hides the button. This method never sets it back to
        // VISIBLE, so a hidden button stays hidden.
        if (orderDetails.getStatus() != null && !orderDetails.getStatus().equals(getString(R.string.order_status_completed))) {
            favorite_button.setVisibility(View.GONE);
        }
    }

    private void setFacebookButtonState(boolean isPostedToFb) {

        Log.v(TAG, "setFacebookButtonState()");

        // The button and the "already posted" text are shown exclusively.
        // reportSharedOrderToServer calls this again after a successful share to flip them.
        if (isPostedToFb) {
            post_to_facebook_button.setVisibility(View.GONE);
            facebook_already_posted_textView.setVisibility(View.VISIBLE);
        } else {
            facebook_already_posted_textView.setVisibility(View.GONE);
            post_to_facebook_button.setVisibility(View.VISIBLE);
        }

        // Applied after the posted state, so it overrides it: a failed order shows neither view.
        if (orderDetails.getStatus() != null && !orderDetails.getStatus().equals(getString(R.string.order_status_completed))) {
            post_to_facebook_button.setVisibility(View.GONE);
            facebook_already_posted_textView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult(...)");
        super.onActivityResult(requestCode, resultCode, data);
        // callbackManager is assigned in onPostFacebookButtonClicked, or in onCreate on
        // re-creation, so this forwarding relies on one of them having run first.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the "make favorites" button. Tells the {@link OrderService} to make or unmake the favorite order.
     */
    private void onFavoriteButtonClicked(OrderDetails orderDetails) {

        Log.v(TAG, "onFavoriteButtonClicked(...)");
        DialogUtils.showLoadingProgressDialog(this);

        // The progress dialog shown above is dismissed in this callback. The callback reads the
        // OrderDetails returned by the service, which shadows the field, to decide the new button
        // state.
        HaloServices.getInstance().getOrderService().setAsFavoriteOrder(this, orderDetails, new OrderService.PartialOrderServiceDelegate() {

            @Override
            public void didSetFavoriteOrder(final OrderDetails orderDetails, final DataError dataError) {

                NativeOrderDetailsActivity.this.setFavoriteButtonState(orderDetails.isFavorite());

                Intent resultIntent = new Intent();
                resultIntent.putExtra("ORDER_ID", orderDetails.getOrderId());
                resultIntent.putExtra("IS_FAVORITE", orderDetails.isFavorite());
                // Result code 2 carries the order id and the new favorite flag back to the
                // activity that started this one, if it asked for a result. Each toggle overwrites
                // the previous result.
                setResult(2, resultIntent);

                DialogUtils.dismissProgressDialog();
            }
        });
    }

    /**
     * If there are no items in the current cart, it starts the purchase flow for the order.
     * If there are items in the current cart, it asks the user whether to replace them, view the cart, or do nothing.
     */
    private void orderAgainOnClick(OrderDetails orderDetails) {

        Log.v(TAG, "orderAgainOnClick(...)" + orderDetails);

        ((WalletMasterApplication) getApplication()).reportEventToGoogleAnalytics(getString(R.string.ga_event_category_order), getString(R.string.ga_event_action_reorder), null);

        // Builds a new OrderLineItem from each line, so the cart holds its own item objects rather
        // than the ones shown on this screen.
        final List<OrderLineItem> orderLineItems = new ArrayList<OrderLineItem>();

        for (OrderLineItem item : orderDetails.getOrderLineItems()) {
            orderLineItems.add(new OrderLineItem(item));
        }

        // An absent or empty cart starts the re-order at once. Otherwise the dialog offers to
        // replace the cart, to leave it, or to open it without changing it.
        if (ConsumerSession.getInstance().getOrder() == null || ConsumerSession.getInstance().getOrder().getOrderLineItems().size() <= 0) {
            startConfirmOrderActivity(orderLineItems);
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.items_in_cart));
            builder.setTitle(getString(R.string.replace_order));

            builder.setPositiveButton(R.string.label_yes_replace, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startConfirmOrderActivity(orderLineItems);
                }
            });
            builder.setNeutralButton(R.string.label_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });
            builder.setNegativeButton(R.string.label_view_cart, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    viewCart();
                }
            });

            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    private void emailReceiptOnClick(OrderDetails orderDetails) {

        Log.v(TAG, "emailReceiptOnClick(...)");

        // The progress dialog is dismissed in the callback before the success or failure alert is
        // shown. The alert depends only on whether dataError is null.
        DialogUtils.showLoadingProgressDialog(this, getString(R.string.label_sending_email));

        ((WalletMasterApplication) getApplication()).reportEventToGoogleAnalytics(getString(R.string.ga_event_category_order), getString(R.string.ga_event_action_email_receipt), null);

        HaloServices.getInstance().getOrderService().sendEmailReceipt(this, orderDetails, new OrderService.PartialOrderServiceDelegate() {

            @Override
            public void emailReceiptSent(final DataError dataError) {

                DialogUtils.dismissProgressDialog();

                if (dataError == null) {
                    DialogUtils.showAlert(NativeOrderDetailsActivity.this, NativeOrderDetailsActivity.this.getString(R.string.label_success),
                            NativeOrderDetailsActivity.this.getString(R.string.message_send_email_receipt_success),
                            NativeOrderDetailsActivity.this.getString(R.string.alert_ok));
                } else {
                    DialogUtils.showAlert(NativeOrderDetailsActivity.this, NativeOrderDetailsActivity.this.getString(R.string.label_failure),
                            NativeOrderDetailsActivity.this.getString(R.string.message_send_email_receipt_failure),
                            NativeOrderDetailsActivity.this.getString(R.string.alert_ok));
                }
            }

        });
    }

    /**
     * Starts the {@link ConfirmOrderActivity} for the order detail's store. Use to start purchase process
     */
    private void startConfirmOrderActivity(List<OrderLineItem> orderLineItemList) {

        Log.v(TAG, "startConfirmOrderActivity(...)");

        // Starting an order for the stored store first, then setting the copied items, puts the
        // items on the order now held by the session.
        ConsumerSession.getInstance().startOrderForStore(orderDetails.getStore());
        ConsumerSession.getInstance().getOrder().setOrderLineItems(orderLineItemList);

        Log.d(TAG, "Ordering again Order " + orderDetails.getOrderId());

        Intent intent = new Intent(this, ConfirmOrderActivity.class);

        startActivity(intent);
        // Finishing removes this screen, so going back from the confirmation does not return to
        // the old order.
        this.finish();
    }

    private void viewCart() {

        Log.v(TAG, "viewCart()");

        // Unlike the re-order path, this leaves the current cart untouched and keeps this screen
        // on the back stack.
        Intent intent = new Intent(this, ConfirmOrderActivity.class);
        startActivity(intent);
    }

    private void onPostFacebookButtonClicked() {

        Log.v(TAG, "onPostFacebookButtonClicked(...)");

        // A new CallbackManager is created and registered on every click. It must exist before the
        // login starts, because onActivityResult hands the login result to it. Besides here,
        // callbackManager is assigned only in onCreate on re-creation.
        AccessToken facebookAccessToken = HaloServices.getInstance().getPreferencesService().getFbAccessToken();

        // Create a new CallbackManager
        callbackManager = CallbackManager.Factory.create();

        // Registering CallbackManager
        initializeFacebookRegisterCallback(callbackManager);

        // Without a stored token, the login runs first and its success callback does the post.
        // With a token, the post goes out at once and a Graph error sends the flow back to login.
        if (facebookAccessToken == null) {
            /* Log in with publish permissions */
            logInWithPublishPermissions();
        } else {
            /* Post to facebook */
            postToFacebook(orderDetails, facebookAccessToken);
        }
    }

    private void logInWithPublishPermissions() {
        Log.d(TAG, "logInWithPublishPermissions");
        LoginManager loginManager = LoginManager.getInstance();
        // Forces the web login dialog and asks for the "publish_actions" permission. The result
        // arrives through onActivityResult and callbackManager.
        loginManager.setLoginBehavior(LoginBehavior.WEB_ONLY);
        loginManager.logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
    }

    /**
     * Registers on the shared LoginManager instance. Success stores the token both as the SDK's
     * current token and in preferences, then posts orderDetails; an error clears both; a cancel
     * only logs.
     */
    private void initializeFacebookRegisterCallback(CallbackManager cManager) {

        LoginManager.getInstance().registerCallback(cManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "LoginManager onSuccess");

                // Set the local access token
                AccessToken.setCurrentAccessToken(loginResult.getAccessToken());

                // Saving the actual AccessToken on preferences
                HaloServices.getInstance().getPreferencesService().setFbAccessToken(loginResult.getAccessToken());

                // Posting to facebook
                postToFacebook(orderDetails, loginResult.getAccessToken());
            }


            @Override
            public void onCancel() {
                Log.d(TAG, "LoginManager onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "LoginManager onError" + error.getMessage());
                AccessToken.setCurrentAccessToken(null);
                // Clearing the AccessToken on preferences
                HaloServices.getInstance().getPreferencesService().setFbAccessToken(null);
            }
        });
    }

    private void postToFacebook(OrderDetails orderDetails, AccessToken accessToken) {

        Log.v(TAG, "postToFacebook");

        // This dialog is dismissed in the Graph request callback; the server report that follows
        // shows its own dialog.
        DialogUtils.showLoadingProgressDialog(NativeOrderDetailsActivity.this, getString(R.string.posting_to_facebook));

        if (accessToken == null) {
            logInWithPublishPermissions();
        } else {

            Bundle postParams = new Bundle();

            // The title, description, link and picture all come from getLinkContent; the title,
            // which is the app label, also ends the message text.
            ShareLinkContent content = getLinkContent();

            postParams.putString("message", buildShareOrderMessage(orderDetails, content.getContentTitle()));
            if (content.getContentUrl() != null) {
                postParams.putString("link", content.getContentUrl().toString());
            }
            postParams.putString("name", content.getContentTitle());
            postParams.putString("description", content.getContentDescription());

            if (content.getImageUrl() != null) {
                postParams.putString("picture", content.getImageUrl().toString());
            }

            postParams.putString("caption", " ");

            // add actions column
            if (HaloServices.getInstance().getPreferencesService().getWebPageUrl() != null) {
                // Serialized by Gson from the private name and link fields, giving JSON such as
                // [{"name":"<learn more> App!","link":"<web page url>"}]. If serialization throws,
                // the actions parameter is left out.
                List<FacebookLinkAction> actions = new ArrayList<FacebookLinkAction>();
                actions.add(new FacebookLinkAction(getString(R.string.learn_more_about) + " " + content.getContentTitle() + "!", Uri.parse(HaloServices.getInstance().getPreferencesService().getWebPageUrl()).toString()));
                String actionsJSON = null;
                Gson gson = new GsonBuilder().create();

                try {
                    actionsJSON = gson.toJson(actions);

                } catch (Exception e) {
                    Log.v(TAG, e.getMessage());
                }

                if (actionsJSON != null) {
                    postParams.putString("actions", actionsJSON);
                }
            }

            /* make the API call */
            new GraphRequest(accessToken, "me/feed", postParams, HttpMethod.POST, new GraphRequest.Callback() {

                @Override
                public void onCompleted(GraphResponse response) {

                    Log.d(TAG, "GraphRequest onCompleted: " + response.getRawResponse());

                    DialogUtils.dismissProgressDialog();

                    if(response.getError() != null){

                        Log.e(TAG, response.getError().toString());

                        AccessToken.setCurrentAccessToken(null);
                        HaloServices.getInstance().getPreferencesService().setFbAccessToken(null);

                        logInWithPublishPermissions();

                    }else{

                        reportSharedOrderToServer();
                    }
                }
            }).executeAsync();
        }
    }

    private String buildShareOrderMessage(OrderDetails orderDetails, String appName) {

        Log.v(TAG, "buildShareOrderMessage(...)");

        // The message is the i_just_ordered text followed by each product name on its own line.
        // For example, items Latte and Muffin from app X at store S give
        // "<i_just_ordered>Latte\nMuffin\n\n...from X at S". A null appName appears as "null".
        String shareMessage = getString(R.string.i_just_ordered);
        for (OrderLineItem orderLineItem : orderDetails.getOrderLineItems())
            shareMessage += orderLineItem.getProductName() + "\n";
        shareMessage += "\n...from " + appName + " at " + orderDetails.getStore().getStoreName();
        return shareMessage;
    }

    private void reportSharedOrderToServer() {

        Log.v(TAG, "reportOrderSharedToServer()");

        // After a successful report the order is marked posted and the buttons flip. This dialog
        // is dismissed on both the success and the error path.
        DialogUtils.showLoadingProgressDialog(NativeOrderDetailsActivity.this, getString(R.string.contacting_server));

        HaloServices.getInstance().getSocialNetworkService().post(NativeOrderDetailsActivity.this, orderDetails, SocialNetworkDao.SocialNetwork.FACEBOOK, new SocialNetworkService.PartialSocialNetworkServiceDelegate() {

            @Override
            public void didPost(DataError dataError) {

                if (dataError == null) {
                    NativeOrderDetailsActivity.this.orderDetails.setPostedToFb(true);
                    NativeOrderDetailsActivity.this.setFacebookButtonState(NativeOrderDetailsActivity.this.orderDetails.isPostedToFb());

                    // Manual posts are counted only while auto-share is off and the user has not
                    // chosen never-ask. The counter goes from 3 to 4, exceeds 3, is reset to 0,
                    // and the prompt with a never-ask option appears, so it shows on every fourth
                    // counted post.
                    if (!HaloServices.getInstance().getPreferencesService().getProfile().isFbAllowAutoShare() && !HaloServices.getInstance().getPreferencesService().isFbNeverAsk()) {

                        // Prompt the user to send automatically FB posts (if the conditions occur)
                        HaloServices.getInstance().getPreferencesService().setFbManualPostCount(HaloServices.getInstance().getPreferencesService().getFbManualPostCount() + 1);
                        Log.d(TAG, "FbManualPostCount: " + HaloServices.getInstance().getPreferencesService().getFbManualPostCount());

                        if (HaloServices.getInstance().getPreferencesService().getFbManualPostCount() > 3) {

                            // Reset FbManualPostCount to 0
                            HaloServices.getInstance().getPreferencesService().setFbManualPostCount(0);

                            postToFacebookAutomaticallyDialog(getString(R.string.title_post_to_facebook_frequently), getString(R.string.message_post_to_facebook_frequently), true);
                        }
                    }

                    DialogUtils.dismissProgressDialog();

                    // Prompt the user to send FB post automatically after first completed order (no matter what the preferences were).
                    if (HaloServices.getInstance().getPreferencesService().isFirstOrder()) {
                        Log.d(TAG, "Setting firstOrder to 'false'");

                        HaloServices.getInstance().getPreferencesService().setFirstOrder(false);
                        postToFacebookAutomaticallyDialog(getString(R.string.title_facebook_post_auto), getString(R.string.message_facebook_post_auto), false);
                    }

                } else {
                    DialogUtils.dismissProgressDialog();
                    Log.e(TAG, "error:" + dataError);
                }
            }
        });
    }

    /**
     * Title is the app's label, image is the stored logo URL, and the link is the base URL plus
     * "/mobile/download?bundle=" and this package's name. Any part whose source is null is left
     * unset on the builder.
     */
    private ShareLinkContent getLinkContent() {

        Log.v(TAG, "getLinkContent()");

        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        String appName = null;

        try {
            // Looks up this app's own package. If the lookup fails, the stack trace is printed and
            // the title stays unset.
            appName = (String) getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.loadLabel(getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (HaloServices.getInstance().getPreferencesService().getAppLogoUrl() != null) {
            builder.setImageUrl(Uri.parse(HaloServices.getInstance().getPreferencesService().getAppLogoUrl()));
        }

        if (appName != null) {
            builder.setContentTitle(appName);
        }

        builder.setContentDescription(getString(R.string.facebook_post_description));

        String packageName = null;

        try {
            // Same package lookup as above, this time for the package name used in the download
            // link.
            packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (HaloMobileLib.getLib().getBaseUrl() != null && packageName != null) {
            builder.setContentUrl(Uri.parse(HaloMobileLib.getLib().getBaseUrl() + "/mobile/download?bundle=" + packageName));
        }

        return builder.build();
    }


    /**
     * Sets the auto-share flag on the profile object the preferences service returns and sends it.
     * On success the server's returned profile is stored locally and a toast confirms; otherwise
     * an alert is shown.
     */
    public void updateProfile(boolean shareDecision) {

        Log.v(TAG, "updateProfile()");

        ConsumerProfile tempProfile = HaloServices.getInstance().getPreferencesService().getProfile();

        tempProfile.setFbAllowAutoShare(shareDecision);

        DialogUtils.showLoadingProgressDialog(NativeOrderDetailsActivity.this, getString(R.string.label_submitting_changes));

        HaloServices.getInstance().getProfileService().updateProfile(NativeOrderDetailsActivity.this, tempProfile, new ProfileService.PartialProfileServiceDelegate() {

            @Override
            public void updatedProfile(ConsumerProfile profile, DataError dataError) {

                DialogUtils.dismissProgressDialog();

                if (profile != null && dataError == null) {

                    Log.d(TAG, "Profile updated: " + profile);

                    HaloServices.getInstance().getPreferencesService().setProfile(profile);

                    CharSequence text = getString(R.string.label_update_profile_success);
                    Toast.makeText(NativeOrderDetailsActivity.this, text, Toast.LENGTH_SHORT).show();

                } else {

                    Log.e(TAG, "Couldn't update profile: " + dataError.toString());
                    DialogUtils.showAlert(NativeOrderDetailsActivity.this, getString(R.string.label_updating_profile_failure_title),
                            getString(R.string.label_creating_profile_failure_body), getString(R.string.alert_ok));
                }
            }
        });
    }

    /**
     * The Yes button enables auto-sharing through updateProfile(true), and No only logs. With
     * counter true, a third "never ask again" button sets FbNeverAsk, which stops
     * reportSharedOrderToServer from counting manual posts.
     */
    private void postToFacebookAutomaticallyDialog(String title, String message, Boolean counter) {

        Log.v(TAG, "postToFacebookAutomaticallyDialog()");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title).setMessage(message);
        builder.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Enable automatic sharing in the profile and send it to the server
                Log.d(TAG, "Sending allowAutoShare on server and set in locally");
                updateProfile(true);
            }
        });
        builder.setNeutralButton(R.string.label_no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                Log.d(TAG, "Answer is No");
            }
        });

        if (counter) {
            builder.setNegativeButton(R.string.label_never_ask_again, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    Log.d(TAG, "Never ask me again");

                    // Save the request in the local
                    HaloServices.getInstance().getPreferencesService().setFbNeverAsk(true);
                }
            });
        }

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Exists only to be turned into the Graph "actions" JSON; Gson reads the two private fields by
     * reflection, so their names become the JSON keys.
     */
    private class FacebookLinkAction {
        private String name;
        private String link;

        public FacebookLinkAction(String name, String link) {
            this.name = name;
            this.link = link;
        }
    }
}
