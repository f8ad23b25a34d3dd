/*
 * Tests purchase history from My account and a store's Purchases and Favorites tabs, over orders
 * placed beforehand through the app's store, payment method and order services instead of the
 * screens. Each placed order is awaited with settleUntil, so the backend holds it before a list is
 * loaded or refreshed; the swipe helper then reaches the refresh listener by reflection to reload.
 * List rows are read below a header row, and the details screen's result is handed back by hand so
 * the list picks up a favourite change. Orders are numbered in placement order from 1001, which
 * the row assertions rely on.
 */
package com.brideza.walletmaster.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.activities.StoreLocationActivity;
import com.brideza.walletmaster.activities.order.NativeOrderDetailsActivity;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.Order;
import com.brideza.walletmaster.domain.OrderLineItem;
import com.brideza.walletmaster.domain.OrderReceipt;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.PaymentMethodData;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.Tender;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.OrderService;
import com.brideza.walletmaster.service.PaymentMethodService;
import com.brideza.walletmaster.service.StoreService;
import com.brideza.walletmaster.utils.ConsumerSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import backend.Backend;

/**
 * Purchase history (My account → View history) and a store's Purchases and Favorites tabs, over
 * orders placed first through the app's own services. The helpers also serve
 * NativeOrderDetailsHistoryTest.
 */
public class PurchaseHistoryActivityTest extends ScreenTestBase {

    @Test
    public void viewHistoryListsTheOrdersAndASwipeReloadsThem() {
        signIn();
        PurchaseHistoryActivity history = openHistory();
        // Before any order the empty-state text carries the no-orders message.
        assertEquals("No past orders yet.", text(history, R.id.textview_no_items));

        // Per the assertions below, the order paid with the card named expired is the one whose
        // row reads Payment failed.
        Card visa = addCard("Visa", "4111111111111111", "1230"), expired = addCard("Old", "5555555555554444", "0120");
        // Two of product 301 carrying a modifier line for one of product 312, plus one of product
        // 202, with a 1.50 tip.
        placeOrder(store(1), visa, "1.50", line(301, 2, line(312, 1)), line(202, 1));
        placeOrder(store(2), expired, "0", line(401, 1));
        // The orders were placed after the screen loaded, so only the swipe brings them in.
        swipeDown(history);

        assertEquals(View.GONE, history.findViewById(R.id.textview_no_items).getVisibility());
        // Two rows: the first order is #1001, and the declined second carries the reference
        // TX00001002 and is listed first.
        assertEquals(2, rows(history));
        // Newest first: the declined order, with its reference and the failed icon
        assertEquals("Payment failed. Ref #TX00001002", rowText(history, 0, R.id.tabId));
        assertEquals("Ordering from WalletMaster Kitsilano", rowText(history, 0, R.id.purchased_from));
        assertEquals("Total: $13.39", rowText(history, 0, R.id.purchase_total));
        assertEquals(View.VISIBLE, row(history, 0).findViewById(R.id.order_status_img).getVisibility());
        assertEquals("Order #1001", rowText(history, 1, R.id.tabId));
        assertEquals("Purchased from WalletMaster Downtown", rowText(history, 1, R.id.purchased_from));
        // The backend lists orders in placement order, so entry 0 is #1001 and its placed time
        // gives the expected date text.
        long placed = backend.orders(EMAIL).get(0).get("orderPlacedTime").getAsLong();
        assertEquals("on " + new Date(placed).toLocaleString(), rowText(history, 1, R.id.purchase_date_time));
        assertEquals("Total: $14.89", rowText(history, 1, R.id.purchase_total));
        // A paid order hides the failed icon and, not being a favourite, its star, both with GONE.
        assertEquals(View.GONE, row(history, 1).findViewById(R.id.order_status_img).getVisibility());
        assertEquals(View.GONE, row(history, 1).findViewById(R.id.favorite_star).getVisibility());
    }

    @Test
    public void aStoresPurchasesTabListsItsOrdersAndTheFavoritesTabOnlyFavourites() {
        signIn();
        Card visa = addCard("Visa", "4111111111111111", "1230");
        // Store 1 gets the first and third orders, #1001 and #1003, and store 2 the second.
        placeOrder(store(1), visa, "0", line(402, 1));
        placeOrder(store(2), visa, "0", line(401, 1));
        placeOrder(store(1), visa, "0", line(202, 1));
        StoreLocationActivity location = openStore(1);

        click(location, R.id.btn_purchases);
        assertEquals(2, rows(location));
        // Newest first: #1003 above #1001, and store 2's #1002 is left out.
        assertEquals("Order #1003", rowText(location, 0, R.id.tabId));
        assertEquals("Order #1001", rowText(location, 1, R.id.tabId));

        click(location, R.id.btn_favorders);
        // No order is a favourite yet, so the tab is empty and shows its own message.
        assertEquals(0, rows(location));
        assertEquals("No favorite orders yet.", text(location, R.id.textview_no_items));

        // Entry 0 is store 1's #1001; entry 1 is store 2's order, which this store's tab must
        // leave out.
        backend.orders(EMAIL).get(0).addProperty("isFavorite", true);
        backend.orders(EMAIL).get(1).addProperty("isFavorite", true); // another store's
        // Switching tabs away and back makes the Favorites tab load again and pick up the flags
        // set on the backend.
        click(location, R.id.btn_purchases);
        click(location, R.id.btn_favorders);
        assertEquals(1, rows(location));
        assertEquals("Order #1001", rowText(location, 0, R.id.tabId));
        assertEquals(View.VISIBLE, row(location, 0).findViewById(R.id.favorite_star).getVisibility());
        assertEquals(View.GONE, location.findViewById(R.id.textview_no_items).getVisibility());
    }

    @Test
    public void makeFavouriteShowsTheStarAndRemoveUndoesIt() {
        signIn();
        placeOrder(store(1), addCard("Visa", "4111111111111111", "1230"), "0", line(402, 1));
        StoreLocationActivity location = openStore(1);
        click(location, R.id.btn_purchases);

        NativeOrderDetailsActivity details = openRow(location, 0);
        // The favourite button sets the flag on the server, shows the star and switches its label
        // to the opposite action.
        click(details, R.id.favorite_button);
        assertEquals(View.VISIBLE, details.findViewById(R.id.details_favorite_star).getVisibility());
        assertEquals("Remove from favorites", text(details, R.id.favorite_button));
        assertTrue(backend.orders(EMAIL).get(0).get("isFavorite").getAsBoolean());
        // Going back hands the details' result to the store screen, whose row now shows the star.
        back(location, details);
        assertEquals(View.VISIBLE, row(location, 0).findViewById(R.id.favorite_star).getVisibility());

        click(location, R.id.btn_favorders);
        assertEquals(1, rows(location));
        details = openRow(location, 0);
        click(details, R.id.favorite_button);
        // An unfavourited order hides the details star with INVISIBLE.
        assertEquals(View.INVISIBLE, details.findViewById(R.id.details_favorite_star).getVisibility());
        assertEquals("Make favorite", text(details, R.id.favorite_button));
        assertFalse(backend.orders(EMAIL).get(0).get("isFavorite").getAsBoolean());
        back(location, details);
        // The Favorites tab drops the order at once
        assertEquals(0, rows(location));
        assertEquals(View.VISIBLE, location.findViewById(R.id.textview_no_items).getVisibility());
        assertEquals("No favorite orders yet.", text(location, R.id.textview_no_items));
    }

    @Test
    public void aFailedReloadShowsTheErrorAndKeepsTheList() {
        signIn();
        placeOrder(store(1), addCard("Visa", "4111111111111111", "1230"), "0", line(402, 1));
        PurchaseHistoryActivity history = openHistory();
        assertEquals(1, rows(history));

        // With the backend stopped the reload fails, and the list must keep its one row.
        backend.stop();
        try {
            swipeDown(history);
            assertEquals("Could not load purchase history.", dialogMessage());
            assertEquals(1, rows(history));
        } finally {
            // The finally block restarts the backend on its fixed port and reassigns the field, so
            // later code talks to a running server even when an assertion fails.
            backend = Backend.start(Backend.PORT);
        }
    }

    @Test
    public void aRotatedHistoryLoadsTheOrdersIntoTheListOnScreen() {
        signIn();
        placeOrder(store(1), addCard("Visa", "4111111111111111", "1230"), "0", line(202, 1));
        ActivityController<PurchaseHistoryActivity> controller = Robolectric.buildActivity(PurchaseHistoryActivity.class).setup();
        settle();
        // After recreate exactly one fragment is attached, it shows the order, and the refresh
        // spinner is off.
        PurchaseHistoryActivity history = recreate(controller);
        assertEquals(1, history.getSupportFragmentManager().getFragments().size());
        assertEquals(1, rows(history));
        assertFalse(((SwipeRefreshLayout) history.findViewById(R.id.swipe_container)).isRefreshing());
    }

    // ---- Screens

    /** My account → View history. */
    public static PurchaseHistoryActivity openHistory() {
        UserProfileActivity profile = launch(UserProfileActivity.class);
        ((ViewGroup) profile.findViewById(R.id.section_purchase_history)).getChildAt(1).performClick();
        return follow(profile, PurchaseHistoryActivity.class);
    }

    /** The store's screen, started as the store list starts it. */
    private static StoreLocationActivity openStore(long storeId) {
        // A plain Activity is built only to start the store screen from, so follow can read the
        // intent it sends.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        StoreLocationActivity.startNewInstance(list, store(storeId), StoreLocationActivity.Tab.info);
        return follow(list, StoreLocationActivity.class);
    }

    /** A pull on the list: the layout shows its spinner and calls its listener once that is in place. */
    private static void swipeDown(Activity activity) {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // Turning the spinner on first matches a real pull, and the check after settle shows the
        // screen switched it off once the reload ended.
        swipe.setRefreshing(true);
        // Robolectric never reports the end of the spinner's animation, so the listener is called here.
        try {
            // mListener is the layout's private listener field; if it cannot be found or read, the
            // test fails with an IllegalStateException.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle();
        assertFalse(swipe.isRefreshing());
    }

    /** The number of orders listed (below the "Swipe down to refresh" header). */
    static int rows(Activity activity) {
        // Subtracting 1 drops the header row, so a list with only the header gives 0.
        return ((ListView) activity.findViewById(R.id.items_listView)).getCount() - 1;
    }

    static View row(Activity activity, int i) {
        // Order i sits at child i + 1, after the header.
        return ((ListView) activity.findViewById(R.id.items_listView)).getChildAt(i + 1);
    }

    private static String rowText(Activity activity, int i, int id) {
        return ((TextView) row(activity, i).findViewById(id)).getText().toString();
    }

    /** Taps the order and returns its details screen. */
    public static NativeOrderDetailsActivity openRow(Activity activity, int i) {
        row(activity, i).performClick();
        settle();
        return follow(activity, NativeOrderDetailsActivity.class);
    }

    /** Back from the details: the list screen gets their result. */
    private static void back(Activity list, Activity details) {
        details.onBackPressed();
        ShadowActivity shadow = shadowOf(details);
        // The details' result code and intent are delivered to the list screen by hand through its
        // shadow, then settle lets the list refresh.
        shadowOf(list).receiveResult(details.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        settle();
    }

    // ---- Orders, placed through the app's services

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The store as the app lists it (which also caches the list, as browsing does). */
    @SuppressWarnings("unchecked")
    public static Store store(long id) {
        // A generic array of List<Store> cannot be created, so a wildcard array holds the result
        // and is cast back when read, which is why unchecked warnings are suppressed.
        final List<?>[] got = new List<?>[1];
        // Asks for stores with an empty filter; the delegate just captures the list it is given.
        HaloServices.getInstance().getStoreService().findStores(app(), null, "", new StoreService.PartialStoreServiceDelegate() {
            @Override
            public void didFindStores(List<Store> stores, String filter, DataError error) {
                got[0] = stores;
            }
        });
        settleUntil("the stores", () -> got[0] != null);
        // Linear search by id; a missing id fails the test with an AssertionError.
        for (Store s : (List<Store>) got[0]) if (s.getStoreId() == id) return s;
        throw new AssertionError("No store " + id);
    }

    /** A saved card and the data the app pays with. */
    public static class Card {
        /**
         * The method is built up front, while data stays null until the service hands it back.
         */
        final PaymentMethod method = new PaymentMethod();
        PaymentMethodData data;
    }

    /** Adds a Visa card (expiry MMYY) for the signed-in user. */
    public static Card addCard(String name, String number, String expiry) {
        Card card = new Card();
        Tender visa = new Tender();
        // Every card added here gets tender 1.
        visa.setId(1L);
        card.method.setTender(visa);
        card.method.setFriendlyName(name);
        card.method.setCardNumber(number);
        card.method.setNameOnCard("Jane Doe");
        card.method.setExpirationDate(expiry);
        card.method.setSecurityCode("123");
        HaloServices.getInstance().getPaymentMethodService().addPaymentMethod(app(), card.method,
                new PaymentMethodService.PartialPaymentMethodServiceDelegate() {
                    @Override
                    public void addedPaymentMethod(PaymentMethodData data, DataError error) {
                        card.data = data;
                    }
                });
        // The wait ends only when the delegate has received non-null data.
        settleUntil("the card", () -> card.data != null);
        // Copying the id the service returned onto the method gives placeOrder a method carrying
        // the saved card's id.
        card.method.setId(card.data.getPaymentMethodId());
        return card;
    }

    /** An order line; the server prices it. */
    public static OrderLineItem line(long productId, int quantity, OrderLineItem... modifiers) {
        OrderLineItem line = new OrderLineItem();
        line.setProductId(productId);
        line.setQuantity(new BigDecimal(quantity));
        line.setPrice(BigDecimal.ZERO);
        // Modifiers nest as further lines: line(301, 2, line(312, 1)) is a line for two of product
        // 301 carrying a one-quantity modifier line for product 312.
        line.getModifiers().addAll(Arrays.asList(modifiers));
        return line;
    }

    /** Places an order as ConfirmOrderActivity does (tip, card, submit), then starts a new cart. */
    public static void placeOrder(Store store, Card card, String tip, OrderLineItem... lines) {
        OrderService orders = HaloServices.getInstance().getOrderService();
        // The session's new order for the store is filled in place with the given lines.
        Order order = ConsumerSession.getInstance().startOrderForStore(store);
        order.getOrderLineItems().addAll(Arrays.asList(lines));
        orders.updateTips(order, new BigDecimal(tip));
        // calculateTotal runs after updateTips, so the tip is already set when the total is worked
        // out.
        order.calculateTotal();
        orders.updateTender(order, card.method, card.data);
        final boolean[] done = new boolean[1];
        orders.submitOrder(app(), order, new OrderService.PartialOrderServiceDelegate() {
            @Override
            public void didSubmitOrder(OrderReceipt receipt, DataError error) {
                // done is set whether or not an error came back, so the wait covers only the
                // reply.
                done[0] = true;
            }
        });
        settleUntil("the order", () -> done[0]);
        // A new cart is started for the store afterwards, so the session does not carry the
        // submitted order into the next call.
        ConsumerSession.getInstance().startOrderForStore(store);
    }
}
