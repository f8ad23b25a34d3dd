/*
 * Drives the checkout screen in Robolectric against the backend replacement. Each test signs in
 * and loads the stores and a menu through the app's own services. It fills the session's order
 * through OrderService, then launches ConfirmOrderActivity and checks its views, its dialogs and
 * the orders the backend recorded. The `menu` field is set by startOrder, so startOrder must run
 * before add, addLatte or item. The default time zone is moved so that the local clock reads a
 * chosen time, and it is put back after each test. Several tests edit the backend's store JSON so
 * the server disagrees with the hours and prices the app already loaded.
 */
package com.brideza.walletmaster.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.activities.BrowseActivity;
import com.brideza.walletmaster.activities.profile.AddPaymentMethodActivity;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.MenuCategory;
import com.brideza.walletmaster.domain.MenuLineItem;
import com.brideza.walletmaster.domain.MenuLineItemWithModifiers;
import com.brideza.walletmaster.domain.Order;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.PaymentMethodData;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.MenuService;
import com.brideza.walletmaster.service.OrderService;
import com.brideza.walletmaster.service.PaymentMethodService;
import com.brideza.walletmaster.service.StoreService;
import com.brideza.walletmaster.utils.ConsumerSession;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import backend.Backend;

/** Checkout: review, pick-up time, tip, card, Pay Now and the receipt, against the backend replacement. */
public class ConfirmOrderActivityTest extends ScreenTestBase {

    /**
     * Used by saveCard and by enterCard, so every card in these tests ends in 1111, which is what
     * the receipts' "ending in 1111" checks expect.
     */
    private static final String VISA = "4111111111111111";
    /**
     * The real default zone, saved before clockAt replaces it, so restoreClock can put it back for
     * later tests in the same JVM.
     */
    private TimeZone zone;
    /**
     * The categories found by startOrder. item() searches them, and the objects it returns are the
     * same ones the order service increments.
     */
    private List<MenuCategory> menu;

    /** Store hours are local times, so the tests run at a set time of day. */
    @Before
    public void noon() {
        // This must be read before clockAt, because clockAt overwrites the default zone.
        zone = TimeZone.getDefault();
        clockAt(12, 0);
    }

    @After
    public void restoreClock() { TimeZone.setDefault(zone); }

    /** Moves the default time zone so that it is now hour:minute:00 there. */
    private static void clockAt(int hour, int minute) {
        // offset is how far to shift UTC so that its time of day equals the target, kept in [0,
        // day). Adding day before % keeps it non-negative, since Java's % keeps the sign of the
        // dividend. Example: at 09:30 UTC with a target of 12:00, 43,200,000 − 34,200,000 =
        // 9,000,000 ms, which is +2.5 h.
        long day = 86400000L, offset = ((hour * 60 + minute) * 60000L - new Date().getTime() % day + day) % day;
        // Offsets over half a day become negative, so 20 h turns into −4 h and the zone stays
        // within ±12 h. ms keeps the exact offset, so the local clock reads hour:minute:00 at this
        // instant. min is only rounded for the zone's name.
        int ms = (int) (offset > day / 2 ? offset - day : offset), min = Math.round(ms / 60000f);
        // SimpleTimeZone is given no daylight-saving rules here, so the offset stays fixed. A min
        // of −150 gives the ID "GMT-02:30".
        TimeZone.setDefault(new SimpleTimeZone(ms, String.format("GMT%s%02d:%02d", min < 0 ? "-" : "+", Math.abs(min) / 60, Math.abs(min) % 60)));
    }

    /** Signs in, finds the stores and the store's menu as the app does, and starts the store's order. */
    private Store startOrder(long storeId) {
        signIn();
        // Callbacks in anonymous classes cannot assign locals, so they write into this array. Slot
        // 0 receives the stores and slot 1 the menu.
        Object[] got = new Object[2];
        services().getStoreService().findStores(app(), null, null, new StoreService.PartialStoreServiceDelegate() {
            @Override
            public void didFindStores(List<Store> stores, String filter, DataError error) { got[0] = stores; }
        });
        // The loop below reads the stores from the preferences service, so the lookup has to have
        // called back first.
        settleUntil("the stores", () -> got[0] != null);
        Store store = null;
        // The last store with a matching id wins. If none matches, store stays null.
        for (Store s : services().getPreferencesService().getStores()) if (s.getStoreId() == storeId) store = s;
        ConsumerSession.getInstance().startOrderForStore(store);
        services().getMenuService().findTopLevelMenuCategories(app(), store, new MenuService.PartialMenuServiceDelegate() {
            @Override
            public void didFindTopLevelMenuCategories(List<MenuCategory> categories, DataError error) { got[1] = categories; }
        });
        settleUntil("the menu", () -> got[1] != null);
        // Kept for item(); add, addLatte and the remark test all look items up here.
        menu = (List<MenuCategory>) got[1];
        return store;
    }

    /**
     * Depth-first search by product id. It checks a category's own line items before its
     * subcategories and returns the first match, or null if none is found.
     */
    private static MenuLineItem item(List<MenuCategory> categories, long productId) {
        for (MenuCategory c : categories) {
            for (MenuLineItem i : c.getMenuLineItems()) if (i.getProduct().getProductId() == productId) return i;
            MenuLineItem i = item(c.getSubCategories(), productId);
            if (i != null) return i;
        }
        return null;
    }

    /** Taps + on the product's menu row n times, as MenuListAdapter does. */
    private void add(long productId, int n) {
        // Each call raises the quantity by one. It passes the menu's own MenuLineItem, so a remark
        // set later on that object is seen by setInstructionsForOrderLineItem.
        for (int k = 0; k < n; k++) orders().incrementQuantity(item(menu, productId), order());
    }

    /** Adds a medium latte with vanilla syrup, as ProductActivity does. */
    private void addLatte() {
        Object[] got = new Object[1];
        // Product 301 is fetched with its modifier groups, which are needed to build the latte.
        services().getMenuService().findMenuLineItemWithModifiers(app(), order().getStore(), item(menu, 301),
                new MenuService.PartialMenuServiceDelegate() {
                    @Override
                    public void didfindMenuLineItemWithModifiers(MenuLineItemWithModifiers m, DataError error) { got[0] = m; }
                });
        settleUntil("the latte", () -> got[0] != null);
        // The modifiers are picked by position: syrup is the second modifier of the second group.
        // This depends on the order in which the backend lists them.
        MenuLineItemWithModifiers latte = (MenuLineItemWithModifiers) got[0], syrup = latte.getModifierGroups().get(1).getModifiers().get(1);
        // Counts the latte, the second choice of the first group (the "Medium" the review row
        // shows), the syrup and the syrup's first choice once each. They must be counted before
        // the conversion below copies them into the order.
        for (MenuLineItemWithModifiers m : new MenuLineItemWithModifiers[] {latte, latte.getModifierGroups().get(0).getModifiers().get(1),
                syrup, syrup.getModifierGroups().get(0).getModifiers().get(0)}) orders().incrementModifierQuantity(m, order());
        orders().convertMenuLineItemWithModifiersToOrderLineItem(latte, order());
    }

    /** Saves a card as the add-card screen does, with its encrypted data kept on this device or not. */
    private void saveCard(String name, String expiry, boolean onThisDevice) {
        // Gson's lenient parsing accepts the unquoted names and values. Only the name and expiry
        // are quoted, so a name containing a quote would break the JSON.
        PaymentMethod card = new Gson().fromJson("{friendlyName: '" + name + "', cardNumber: " + VISA + ", tender: {id: 1},"
                + " nameOnCard: Jane, expirationDate: '" + expiry + "', securityCode: 123}", PaymentMethod.class);
        PaymentMethodData[] got = new PaymentMethodData[1];
        services().getPaymentMethodService().addPaymentMethod(app(), card, new PaymentMethodService.PartialPaymentMethodServiceDelegate() {
            @Override
            public void addedPaymentMethod(PaymentMethodData data, DataError error) { got[0] = data; }
        });
        settleUntil("the card", () -> got[0] != null);
        // When this is false, the card has no encrypted data on the device, which is the case the
        // confirm-first test needs.
        if (onThisDevice) services().getDigitalWalletService().setEncryptedData(got[0].getBase64Data(), got[0].getId());
    }

    /** The menu's Review button. */
    private ConfirmOrderActivity review() {
        // The intent carries no extras; the screen works from the order held in ConsumerSession.
        return launch(ConfirmOrderActivity.class, new Intent(app(), ConfirmOrderActivity.class));
    }

    private static View row(ConfirmOrderActivity checkout, int index) {
        ListView list = checkout.findViewById(R.id.order_items);
        // Builds a fresh row from the adapter rather than reading the on-screen child. Each call
        // therefore shows the adapter's current data, and clicks go through the adapter's
        // listeners.
        return list.getAdapter().getView(index, null, list);
    }

    private static String rowText(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    /** The texts shown in a view, one space apart. */
    private static String texts(View view) {
        // A text view yields its text plus a space. The collapse on the way out turns the spaces
        // and newlines between nested texts into single spaces.
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder b = new StringBuilder();
        // Views that are neither TextView nor ViewGroup add nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i))).append(' ');
        return b.toString().replaceAll("\\s+", " ").trim();
    }

    private static void tap(View row, int id) {
        row.findViewById(id).performClick();
        // Lets the click's queued work and server calls finish before the caller asserts.
        settle();
    }

    /** Fills the add-card screen with a valid Visa card (and the name, if given) and submits it. */
    private static void enterCard(AddPaymentMethodActivity screen, String name) {
        ((EditText) screen.findViewById(R.id.card_number_edit_text)).setText(VISA);
        // When confirming an existing card, null leaves the name field as it is.
        if (name != null) ((EditText) screen.findViewById(R.id.friendly_name_edit_text)).setText(name);
        ((EditText) screen.findViewById(R.id.security_code_edit_text)).setText("123");
        ((EditText) screen.findViewById(R.id.name_on_card_edit_text)).setText("Jane Doe");
        ((Spinner) screen.findViewById(R.id.years_spinner)).setSelection(2);
        // Settles so the spinner selection is applied before submitting.
        settle();
        click(screen, R.id.submit_button);
    }

    /** Hands the last started screen's result back to the screen that started it, as Android does. */
    private static void returnResult(Activity from, Activity to) {
        // Delivers the add-card screen's result code, with no data intent, against the intent that
        // `to` started for a result.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(), null);
        settle();
    }

    private static HaloServices services() { return HaloServices.getInstance(); }

    private static Order order() { return ConsumerSession.getInstance().getOrder(); }

    private static OrderService orders() { return services().getOrderService(); }

    private static android.app.Application app() { return RuntimeEnvironment.getApplication(); }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text with real sizes, for the row's layout
    public void reviewShowsTheLinesAndTheServersTotals_plusAndMinusChangeThem() {
        // Store 2 is the store whose tax comes from the server as GST and PST.
        startOrder(2);
        addLatte();
        add(201, 2);
        ConfirmOrderActivity checkout = review();

        assertEquals("Ordering from WalletMaster Kitsilano", text(checkout, R.id.textView_nav_title));
        assertEquals(2, ((ListView) checkout.findViewById(R.id.order_items)).getCount());
        View latte = row(checkout, 0);
        assertEquals("Latte", rowText(latte, R.id.menuItemName));
        // The modifier lines are indented by level: the vanilla choice sits under the syrup.
        assertEquals("Medium  $0.50\nSyrup  $0.50\n   Vanilla  $0.00", rowText(latte, R.id.menuItemDesc));
        // As laid out on a 320 dp phone: the name beside the selector, which keeps to the right edge
        ListView lines = checkout.findViewById(R.id.order_items);
        View shown = lines.getChildAt(0), name = shown.findViewById(R.id.menuItemName), selector = shown.findViewById(R.id.quantity_selector);
        // The name must be laid out, have width and end before the quantity selector begins, so
        // the two never overlap.
        assertTrue(name.isShown() && name.getWidth() > 0 && name.getRight() <= selector.getLeft());
        assertEquals(shown.getWidth() - shown.getPaddingRight(), selector.getRight());
        // 5.25 + 2 x 6.50; GST 5% and PST 7% from the server
        assertEquals("$18.25", text(checkout, R.id.textView_subTotalAmt));
        // 18.25 × 12% = 2.19, and 18.25 + 2.19 = 20.44.
        assertEquals("$2.19", text(checkout, R.id.textView_taxAmt));
        assertEquals("$20.44", text(checkout, R.id.textView_totalAmt));

        // A third sandwich brings the subtotal to 24.75. The tax is 24.75 × 12% = 2.97, and the
        // total is 24.75 + 2.97 = 27.72.
        tap(row(checkout, 1), R.id.add_item);
        assertEquals("3", rowText(row(checkout, 1), R.id.item_quantity));
        assertEquals("$2.97", text(checkout, R.id.textView_taxAmt));
        assertEquals("$27.72", text(checkout, R.id.textView_totalAmt));

        // The latte's quantity goes from 1 to 0, so its row is removed and the subtotal drops to 3
        // × 6.50 = 19.50.
        tap(row(checkout, 0), R.id.subtract_item);
        assertEquals(1, ((ListView) checkout.findViewById(R.id.order_items)).getCount());
        assertEquals("$19.50", text(checkout, R.id.textView_subTotalAmt));

        // Three more taps bring the sandwich to zero. An empty order closes the checkout.
        for (int i = 0; i < 3; i++) tap(row(checkout, 0), R.id.subtract_item);
        assertTrue(order().getOrderLineItems().isEmpty());
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void thePickUpSpinnerOffersTheStoresSlotsAfterItsPrepTime() {
        startOrder(1);
        saveCard("Visa", "1230", true);
        add(302, 1);
        ConfirmOrderActivity checkout = review();

        // It is noon; prep time 15 min, then a slot every 10 min
        Spinner spinner = checkout.findViewById(R.id.spinner);
        // Index 0 is noon plus the 15 minutes' prep.
        assertEquals("12:15 PM", spinner.getAdapter().getItem(0));
        assertEquals("12:25 PM", spinner.getAdapter().getItem(1));
        // Index 2 is two 10-minute steps later, at 12:35.
        spinner.setSelection(2);
        settle();
        click(checkout, R.id.pay_now_button);
        long pickUp = backend.orders(EMAIL).get(0).get("pickupTimeLong").getAsLong();
        // pickupTimeLong is formatted in the default zone that clockAt set, so it reads as a local
        // time.
        assertEquals("12:35 PM", new SimpleDateFormat("hh:mm a").format(new Date(pickUp)));
    }

    @Test
    public void theTipSliderSetsThePercentageTheAmountAndTheTotal() {
        startOrder(1);
        saveCard("Visa", "1230", true);
        add(202, 1);
        add(303, 2);
        ConfirmOrderActivity checkout = review();

        // 9.25 x 15% = 1.3875, rounded up to the cent
        ((SeekBar) checkout.findViewById(R.id.seekBar_tip)).setProgress(15);
        assertEquals("15%", text(checkout, R.id.textView_tip_percent));
        assertEquals("$1.39", text(checkout, R.id.textView_tips_amount));
        // Store 1 adds 5% GST: 9.25 × 5% = 0.46, so the total is 9.25 + 0.46 + 1.39 = 11.10.
        assertEquals("$11.10", text(checkout, R.id.textView_totalAmt));
        // The tip follows the subtotal: 12.25 x 15% = 1.8375
        tap(row(checkout, 1), R.id.add_item);
        assertEquals("$1.84", text(checkout, R.id.textView_tips_amount));
        // Row 1's item adds 3.00, bringing the subtotal to 12.25. The tax is 0.61, so the total is
        // 12.25 + 0.61 + 1.84 = 14.70.
        assertEquals("$14.70", text(checkout, R.id.textView_totalAmt));

        click(checkout, R.id.pay_now_button);
        NativeOrderDetailsActivity receipt = follow(checkout, NativeOrderDetailsActivity.class);
        // The receipt shows the tip and total as last adjusted, not as first set.
        assertEquals("$1.84", text(receipt, R.id.tips_value));
        assertEquals("$14.70", text(receipt, R.id.total_value));
    }

    @Test
    public void payWithOffersTheSavedCards_andANewCardComesBackChosen() {
        startOrder(1);
        add(302, 1);
        ConfirmOrderActivity checkout = review();
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.add_new_card_button).getVisibility());
        // With no saved card there is nothing to pay with, so Pay Now stays disabled.
        assertFalse(checkout.findViewById(R.id.pay_now_button).isEnabled());

        click(checkout, R.id.add_new_card_button);
        AddPaymentMethodActivity addCard = follow(checkout, AddPaymentMethodActivity.class);
        enterCard(addCard, "Work Visa");
        // The card saved from Add New comes back selected in the payments spinner.
        returnResult(addCard, checkout);
        Spinner cards = checkout.findViewById(R.id.spinner_payments);
        assertEquals("Work Visa", ((PaymentMethod) cards.getSelectedItem()).getFriendlyName());
        // The add-new entry comes after the saved cards, so with one card it is at index 1.
        assertEquals("Add New Card...", ((TextView) cards.getAdapter().getDropDownView(1, null, cards)).getText().toString());

        // Choosing that entry starts the add-card screen for a result, passing the store's id.
        cards.setSelection(1);
        settle();
        assertEquals(1L, shadowOf(checkout).peekNextStartedActivityForResult().intent.getLongExtra("STORE_ID", 0));
        addCard = follow(checkout, AddPaymentMethodActivity.class);
        enterCard(addCard, "New Visa");
        returnResult(addCard, checkout);
        // Two saved cards plus the add-new entry.
        assertEquals(3, cards.getAdapter().getCount());
        assertEquals("New Visa", ((PaymentMethod) cards.getSelectedItem()).getFriendlyName());
        click(checkout, R.id.pay_now_button);
        assertEquals("Visa ending in 1111", text(follow(checkout, NativeOrderDetailsActivity.class), R.id.payment_method_header));
    }

    @Test
    public void aCardWithNoDataOnThisDeviceIsConfirmedFirst_thenTheOrderGoes() {
        startOrder(1);
        saveCard("Visa", "1230", false);
        add(302, 1);
        ConfirmOrderActivity checkout = review();

        // This card has no data on the device, so Pay Now asks for the card again instead of
        // placing the order.
        click(checkout, R.id.pay_now_button);
        AddPaymentMethodActivity confirm = follow(checkout, AddPaymentMethodActivity.class);
        assertTrue(text(confirm, R.id.confirm_payment_textView).contains("'Visa'"));
        enterCard(confirm, null);
        // The order is placed only after the confirm screen's result comes back.
        returnResult(confirm, checkout);

        assertEquals(1, backend.orders(EMAIL).size());
        assertEquals("COMPLETED", backend.orders(EMAIL).get(0).get("status").getAsString());
    }

    @Test
    public void payNowPlacesTheOrderAndShowsTheReceipt_thenTheOrderIsEmpty() {
        startOrder(1);
        saveCard("Visa", "1230", true);
        addLatte();
        add(201, 2);
        // The remark is set on the menu item; the call below copies it to the sandwich's order
        // line.
        item(menu, 201).setRemark("No onions");
        orders().setInstructionsForOrderLineItem(item(menu, 201), order());
        ConfirmOrderActivity checkout = review();
        // The default slot, compared with the receipt's pick-up time below.
        String pickUp = (String) ((Spinner) checkout.findViewById(R.id.spinner)).getSelectedItem();

        click(checkout, R.id.pay_now_button);
        NativeOrderDetailsActivity receipt = follow(checkout, NativeOrderDetailsActivity.class);
        assertEquals("1001", text(receipt, R.id.confirmation_number_value));
        // U+202F, a narrow no-break space that some time formats put before AM/PM, becomes a plain
        // space so the two texts compare.
        assertTrue(text(receipt, R.id.pickuptime_value).replace('\u202f', ' ').endsWith(pickUp));
        assertEquals("$18.25", text(receipt, R.id.subtotal_value));
        // The latte's 4.25 base plus 0.50 + 0.50 + 0.00 makes the 5.25 of the subtotal. The
        // sandwiches are 2 × 6.50 = 13.00.
        assertEquals("$4.25 Latte $0.50 Medium $0.50 Syrup $0.00 Vanilla $13.00 2 x Breakfast Sandwich No onions", texts(receipt.findViewById(R.id.linearLayout_history_items)));
        // Store 1 charges GST only: 18.25 × 5% = 0.9125, which rounds to 0.91.
        assertEquals("$0.91 GST", texts(receipt.findViewById(R.id.linearLayout_history_charges)));
        assertEquals("$19.16", text(receipt, R.id.total_value));
        // The receipt gets its order as JSON in the intent, and the total there matches the
        // screen.
        assertTrue(receipt.getIntent().getStringExtra("ORDER_DETAILS").contains("\"totalPrice\":19.16,"));
        assertEquals("Visa ending in 1111", text(receipt, R.id.payment_method_header));
        assertTrue(checkout.isFinishing());
        assertTrue(order().getOrderLineItems().isEmpty());
    }

    @Test
    public void aDeclinedCardShowsThePaymentFailedReceipt() {
        startOrder(1);
        // This expiry is one the backend declines as expired.
        saveCard("Old Visa", "0120", true);
        add(302, 1);
        ConfirmOrderActivity checkout = review();

        click(checkout, R.id.pay_now_button);
        NativeOrderDetailsActivity receipt = follow(checkout, NativeOrderDetailsActivity.class);
        assertEquals(View.VISIBLE, receipt.findViewById(R.id.failed_order_layout).getVisibility());
        assertEquals("TX00001001", text(receipt, R.id.reference_number_value));
        assertEquals("The card has expired.", text(receipt, R.id.failure_reason_value));
        assertEquals("$2.36", text(receipt, R.id.total_value));
        assertEquals(View.VISIBLE, receipt.findViewById(R.id.email_sent_text).getVisibility());
        // The backend records a receipt email even for the failed payment.
        assertEquals("receipt", backend.emails().get(0).get("kind").getAsString());
        // The order is cleared after a declined payment too.
        assertTrue(order().getOrderLineItems().isEmpty());
    }

    @Test
    public void aStoreClosedSinceTheMenuOpenedSendsTheUserHome() {
        // Store 3's hours do not include noon, so the review opens the closed dialog.
        startOrder(3);
        add(302, 1);
        ConfirmOrderActivity checkout = review();

        assertEquals("The store is closed right now.", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent home = shadowOf(checkout).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(checkout.isFinishing());
        // No order was sent for the closed store.
        assertTrue(backend.orders(EMAIL).isEmpty());
    }

    @Test
    public void atReviewTheServerRepricesOrRefusesTheOrder() {
        Store store = startOrder(2);
        // Only the app's copy of the price changes. The server still prices the sandwich at 6.50,
        // and the review shows the server's price.
        item(menu, 201).getProduct().setPricePerUnit(new BigDecimal("6.00"));
        add(201, 1);
        ConfirmOrderActivity checkout = review();
        assertEquals("Some prices changed. Please review your order.", dialogMessage());
        assertEquals("$6.50", text(checkout, R.id.textView_subTotalAmt));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A repricing keeps the checkout open.
        assertFalse(checkout.isFinishing());

        // 409: more than the stock of 3
        ConsumerSession.getInstance().startOrderForStore(store);
        // Four croissants exceed the stock of 3.
        add(202, 4);
        checkout = review();
        // The message lists each short item, then adds the request to adjust the order.
        assertEquals("Butter Croissant - only 3 left\n\nPlease adjust your order.", dialogMessage());
        assertFalse(checkout.findViewById(R.id.pay_now_button).isEnabled());
        // 409 whose body is a message, not the list of short items
        HttpServer server = (HttpServer) System.getProperties().get("backend.server." + Backend.PORT);
        // HttpServer sends a request to the context with the longest matching path, so this one
        // replaces the backend's handler for this one path.
        server.createContext("/api/stores/2/orders/data", ex -> {
            byte[] body = "{\"message\":\"The order conflicts with another one\"}".getBytes("UTF-8");
            ex.sendResponseHeaders(409, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        try {
            checkout = review();
            // With no list of short items, only the trailing request is left.
            assertEquals("\nPlease adjust your order.", dialogMessage());
            assertFalse(checkout.findViewById(R.id.pay_now_button).isEnabled());
        } finally {
            // Removing the context in finally means the later steps reach the backend's own
            // handler even if an assertion fails.
            server.removeContext("/api/stores/2/orders/data");
        }

        // 503: the store has stopped taking orders since its hours were loaded
        closeOnServer(2);
        // The app still has the old hours, so only the server's 503 stops the review.
        checkout = review();
        assertEquals("This store is not accepting orders right now.", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(checkout.isFinishing());

        // 404: the server no longer knows the store
        backend.stores().remove(2L);
        checkout = review();
        // A 404 is shown as a connection problem and closes the checkout.
        assertEquals("Please check your internet connection.", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void payNowRefusedByTheServerKeepsTheOrder() {
        startOrder(2);
        saveCard("Visa", "1230", true);
        add(202, 3);
        ConfirmOrderActivity checkout = review();

        // 503: the store stopped taking orders before Pay Now
        closeOnServer(2);
        // The server refuses the order with 503, after the review has passed.
        click(checkout, R.id.pay_now_button);
        assertEquals("This store is not accepting orders right now.", dialogMessage());
        // The refused order keeps its lines and quantities.
        assertEquals(3, order().getOrderLineItems().get(0).getQuantity().intValue());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(checkout.isFinishing());

        // 404: the store is gone from the server before Pay Now
        startOrder(1);
        // A fresh order at store 1, whose server copy is removed only after the review has passed.
        add(302, 1);
        checkout = review();
        backend.stores().remove(1L);
        click(checkout, R.id.pay_now_button);
        assertEquals("Please check your internet connection.", dialogMessage());
        assertTrue(backend.orders(EMAIL).isEmpty());
        // After the 404, no order is recorded and the line is kept.
        assertEquals(1, order().getOrderLineItems().size());
    }

    @Test
    public void pickUpSlotsFollowTheStoresHoursAndPrepTime_andTipsOnlyWhereEnabled() {
        // 23:00 local time, inside hours that run past midnight.
        clockAt(23, 0);
        for (JsonElement h : backend.stores().get(1L).getAsJsonArray("storeHours")) {
            // Times are seconds after midnight: 22 × 3600 is 22:00, and 2 × 3600 closes at 02:00
            // the next day.
            h.getAsJsonObject().addProperty("openTime", 22 * 3600);
            h.getAsJsonObject().addProperty("closeTime", 2 * 3600);
        }
        backend.stores().get(2L).addProperty("orderPrepTimeMin", 5);
        backend.stores().get(2L).addProperty("tipEnabled", false);
        startOrder(1);
        saveCard("Visa", "1230", true);
        add(302, 1);
        ConfirmOrderActivity checkout = review();

        // Open 22:00 to 02:00: the slots run on past midnight, and such a slot is tomorrow's
        Spinner spinner = checkout.findViewById(R.id.spinner);
        // 23:00 + 15 minutes' prep is 23:15 at index 0. In 10-minute steps, index 4 is 23:55 and
        // index 5 is 00:05 the next day.
        assertEquals("11:55 PM", spinner.getAdapter().getItem(4));
        assertEquals("12:05 AM (next day)", spinner.getAdapter().getItem(5));
        spinner.setSelection(5);
        settle();
        click(checkout, R.id.pay_now_button);
        Date pickUp = new Date(backend.orders(EMAIL).get(0).get("pickupTimeLong").getAsLong());
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // 00:05 is 65 minutes after 23:00. The format includes the date, so this checks that the
        // slot falls on the next day; seconds are left out because time has passed.
        assertEquals(minutes.format(new Date(new Date().getTime() + 65 * 60000)), minutes.format(pickUp));

        // 5 minutes' prep: a slot every 5 minutes; no tips at this store
        clockAt(23, 0);
        // Store 2 was given 5 minutes' prep and no tips above.
        startOrder(2);
        add(302, 1);
        checkout = review();
        spinner = checkout.findViewById(R.id.spinner);
        // The first slot is 23:00 + 5 = 23:05, and later slots follow in 5-minute steps.
        assertEquals("11:05 PM", spinner.getAdapter().getItem(0));
        assertEquals("11:10 PM", spinner.getAdapter().getItem(1));
        assertEquals(View.GONE, checkout.findViewById(R.id.tips_adjustment_section).getVisibility());
        // With no tip section, the total is only the subtotal plus tax.
        assertEquals("$2.52", text(checkout, R.id.textView_totalAmt));
    }

    /** The server's copy of the store is never open any more; the app still has the old hours. */
    private void closeOnServer(long storeId) {
        // A close time of 1 second after midnight, on every day's hours, leaves the store closed
        // all day on the server.
        for (JsonElement h : backend.stores().get(storeId).getAsJsonArray("storeHours")) h.getAsJsonObject().addProperty("closeTime", 1);
    }
}
