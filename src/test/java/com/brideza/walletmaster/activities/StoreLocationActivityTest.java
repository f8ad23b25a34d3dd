/*
 * Robolectric tests of the store details screen and of the store, favourite and distance rules
 * behind it, checked against the test backend in `backend`. Each test starts from the state the
 * @Before method sets up. Most tests open a store from the browse list through
 * BrowseActivityTest's helpers. Others call the store service or FavoriteStoreManager directly,
 * then compare what the backend recorded. Replies arrive asynchronously, so tests wait with settle
 * or settleUntil before asserting.
 */
package com.brideza.walletmaster.activities;

import static com.brideza.walletmaster.activities.BrowseActivityTest.browseWithoutMap;
import static com.brideza.walletmaster.activities.BrowseActivityTest.list;
import static com.brideza.walletmaster.activities.BrowseActivityTest.openFromList;
import static com.brideza.walletmaster.activities.BrowseActivityTest.rowText;
import static com.brideza.walletmaster.activities.BrowseActivityTest.setLocation;
import static com.brideza.walletmaster.activities.profile.PurchaseHistoryActivityTest.addCard;
import static com.brideza.walletmaster.activities.profile.PurchaseHistoryActivityTest.line;
import static com.brideza.walletmaster.activities.profile.PurchaseHistoryActivityTest.placeOrder;
import static com.brideza.walletmaster.activities.profile.PurchaseHistoryActivityTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.activities.menu.MenuActivity;
import com.brideza.walletmaster.activities.welcometour.WelcomeTourActivity;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.StoreCard;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.StoreService;
import com.brideza.walletmaster.utils.ActivityComm;
import com.brideza.walletmaster.utils.ConsumerSession;
import com.brideza.walletmaster.utils.FavoriteStoreManager;
import com.brideza.walletmaster.utils.WalletMasterApplication;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Store details: address, distance, hours, menu rows, directions, the star, and the rules below them. */
public class StoreLocationActivityTest extends ScreenTestBase {

    /**
     * The order of steps matters: signIn comes first, then the cold start that stores the
     * settings, then an empty favourite list and a fixed location.
     */
    @Before
    public void signInNearKitsilano() {
        signIn();
        launch(WelcomeTourActivity.class); // the cold start stores the settings
        // FavoriteStoreManager is a shared instance, so cards left by an earlier test would
        // otherwise turn stars on here.
        FavoriteStoreManager.getInstance().setCards(new ArrayList<StoreCard>());
        // Every distance asserted below is measured from this fix unless a test sets another one.
        setLocation(49.2690, -123.1550);
    }

    /**
     * Returns the resource id the star's drawable was built from, read through Robolectric's
     * shadow, so it can be compared with R.drawable ids. It takes any view that contains the star,
     * such as a window's decor view or a single list row.
     */
    private static int starImage(View view) {
        ImageButton star = view.findViewById(R.id.favorite_store_button);
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text with real sizes, for the layout
    public void infoTabShowsTheStoreHoursAndMenuRows() {
        // Row 1 of the browse list is expected to be WalletMaster Downtown, as the title check
        // below confirms.
        StoreLocationActivity details = openFromList(browseWithoutMap(), 1);

        assertEquals("WalletMaster Downtown", text(details, R.id.textView_nav_title));
        // On a 320 dp phone the title stands beside Back, and the city under the street
        int[] title = new int[2], back = new int[2];
        // Window coordinates are used so that the title and Back are compared in the same frame
        // even if they have different parents.
        details.findViewById(R.id.textView_nav_title).getLocationInWindow(title);
        details.findViewById(R.id.button_back).getLocationInWindow(back);
        // The title's left edge must be at or past Back's right edge, so the two must not overlap.
        assertTrue(title[0] >= back[0] + details.findViewById(R.id.button_back).getWidth());
        assertEquals(details.findViewById(R.id.textView_street).getLeft(), details.findViewById(R.id.textView_citystate).getLeft());
        assertTrue(((ToggleButton) details.findViewById(R.id.btn_info)).isChecked());
        assertEquals("100 Main Street", text(details, R.id.textView_street));
        assertEquals("Vancouver, BC", text(details, R.id.textView_citystate));
        assertEquals("604-555-0100", text(details, R.id.store_location_phone));
        assertEquals("1.81 mi from location", text(details, R.id.store_location_distance));
        assertTrue(text(details, R.id.textView_sun).startsWith("Sunday: 12:00AM - "));
        // No dialog is shown here, unlike the closed Airport store in
        // aStoreIsOpenOnlyInsideItsHours.
        assertNull(dialogMessage());

        LinearLayout menu = details.findViewById(R.id.linearLayout_menu);
        assertEquals(3, menu.getChildCount());
        LinearLayout coffee = (LinearLayout) menu.getChildAt(1);
        assertEquals("Coffee", ((android.widget.TextView) coffee.findViewById(R.id.textView_menu_name)).getText().toString());
        // The click goes to the row's first child, which holds the click listener.
        coffee.getChildAt(0).performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        // The INDEX extra is a key into ActivityComm, and the value stored under it must be the
        // tapped category index, 1.
        assertEquals(1, ActivityComm.remove(next.getStringExtra("INDEX")));
    }

    @Test
    public void tappingTheMapAsksAMapsAppForDirections() {
        StoreLocationActivity details = openFromList(browseWithoutMap(), 1);

        // The map's click listener is invoked directly, and the clicked point (0, 0) is ignored.
        // The geo URI is built from the store's own coordinates, with its street as the label in
        // parentheses.
        BrowseActivityTest.map(details, R.id.store_location_map).getOnMapClickListener().onMapClick(new LatLng(0, 0));
        Intent maps = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("geo:49.2827,-123.1207?q=49.2827,-123.1207(100 Main Street)", maps.getDataString());
    }

    @Test
    public void theStarAddsAndRemovesTheFavourite() {
        StoreLocationActivity details = openFromList(browseWithoutMap(), 1);
        // The star starts off because @Before emptied the favourites.
        assertEquals(R.drawable.favorite_card_star_off, starImage(details.getWindow().getDecorView()));

        click(details, R.id.favorite_store_button);
        // The backend records the favourite by store id, here 1.
        assertEquals(Collections.singletonList(1L), backend.favoriteStores(EMAIL));
        assertEquals(R.drawable.favorite_card_star, starImage(details.getWindow().getDecorView()));

        click(details, R.id.favorite_store_button);
        assertEquals(Collections.emptyList(), backend.favoriteStores(EMAIL));
        assertEquals(R.drawable.favorite_card_star_off, starImage(details.getWindow().getDecorView()));
    }

    @Test
    public void addingAndRemovingAFavouriteReportBack() {
        Store downtown = new Store();
        downtown.setStoreId(1L);
        final List<DataError> errors = new ArrayList<>();
        // Only didUpdateFavoriteStores is overridden, and each call appends its error, so the size
        // of `errors` counts the callbacks.
        StoreService.StoreServiceDelegate delegate = new StoreService.PartialStoreServiceDelegate() {
            @Override
            public void didUpdateFavoriteStores(List<StoreCard> stores, DataError error) { errors.add(error); }
        };
        StoreService service = HaloServices.getInstance().getStoreService();
        service.addFavoriteStore(RuntimeEnvironment.getApplication(), downtown, delegate);
        // The test waits for the first callback before the removal, so the add and the delete
        // cannot reach the backend out of order.
        settleUntil("the add", () -> errors.size() == 1);
        assertEquals(Collections.singletonList(1L), backend.favoriteStores(EMAIL));
        service.deleteFavoriteStore(RuntimeEnvironment.getApplication(), downtown, delegate);
        settleUntil("the removal", () -> errors.size() == 2);
        // Both callbacks passed a null error, which means neither request reported a failure.
        assertEquals(Arrays.asList(null, null), errors);
    }

    @Test
    public void distancesFollowTheCountryAndTheLatestFix() {
        // The row shows miles when no country code has been set yet in this test.
        assertEquals("0.18 mi", rowText(browseWithoutMap(), 0, R.id.textView_distance));

        // A new fix by Downtown, in Canada: kilometres from the new fix.
        WalletMasterApplication.getInstance().setCountryCode("CA");
        // From this fix Downtown is the nearest store, so it moves to row 0 and its distance is
        // given in kilometres because the country is CA.
        setLocation(49.2800, -123.1200);
        BrowseActivity browse = browseWithoutMap();
        assertEquals("WalletMaster Downtown", rowText(browse, 0, R.id.searched_location_row_title));
        assertEquals("0.3 km", rowText(browse, 0, R.id.textView_distance));
        // The details screen uses the same fix and unit, adding "from location".
        assertEquals("0.3 km from location", text(openFromList(browse, 0), R.id.store_location_distance));

        // No fix: no distances, and the stores in the server's order.
        WalletMasterApplication.getInstance().setLastKnownLocation(null);
        browse = browseWithoutMap();
        assertEquals("WalletMaster Downtown", rowText(browse, 0, R.id.searched_location_row_title));
        assertEquals("", rowText(browse, 0, R.id.textView_distance));
        assertEquals("", text(openFromList(browse, 0), R.id.store_location_distance));
    }

    @Test
    public void aStoreIsOpenOnlyInsideItsHours() {
        StoreLocationActivity airport = openFromList(browseWithoutMap(), 2);
        // This dialog is only informative: the screen still opens and the menu stays browsable.
        assertEquals("WalletMaster Airport is closed now. You can still browse the menu.", dialogMessage());

        // Fridays 22:00 to 02:00, except on 8 March 2024: 10:00 to 12:00 only.
        Store late = new Gson().fromJson("{storeHours: [{dayOfWeek: 5, openTime: 79200, closeTime: 7200}],"
                + " overrideStoreHours: [{openTime: 36000, closeTime: 43200, overrideDate: "
                + new Gson().toJson(at(8, 0)) + "}]}", Store.class);
        assertTrue(late.isOpenAt(at(1, 23)));  // Friday 1 March, 23:00
        assertTrue(late.isOpenAt(at(2, 1)));   // past midnight, on Friday's hours
        assertFalse(late.isOpenAt(at(2, 3)));
        assertFalse(late.isOpenAt(at(1, 22))); // the opening second itself
        assertTrue(late.isOpenAt(at(8, 11)));
        // At 23:00 on the override day the store is closed even though it is a Friday. The
        // override replaces the regular 22:00 opening instead of adding to it.
        assertFalse(late.isOpenAt(at(8, 23)));
    }

    /** On this day of March 2024, at this hour. */
    private static Date at(int day, int hour) {
        // Calendar.set leaves the time zone at the default, so the instants compare on the same
        // clock the hours are read in.
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, day, hour, 0, 0);
        // set(...) does not touch milliseconds, so without this line the current milliseconds
        // would remain. at(1, 22) would then fall just after the opening second, not on it.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    @Test
    public void favouriteCardsTakeTheFirstFreePositionAndCloseTheGap() {
        FavoriteStoreManager manager = FavoriteStoreManager.getInstance();
        Store[] stores = new Store[3];
        // Stores 1, 2 and 3 are starred one at a time, with a settle after each, so the backend
        // receives them in this order.
        for (int i = 0; i < 3; i++) {
            stores[i] = new Store();
            stores[i].setStoreId(i + 1L);
            manager.setFavorite(RuntimeEnvironment.getApplication(), stores[i], true);
            settle();
        }
        assertEquals(Arrays.asList(1L, 2L, 3L), backend.favoriteStores(EMAIL));

        // Removing store 1 closes the gap: store 2 moves from position 1 to position 0.
        manager.setFavorite(RuntimeEnvironment.getApplication(), stores[0], false);
        settle();
        assertEquals(0, manager.findCardForStore(stores[1]).getPosition());
        // The re-added store takes the first free position, which is now after stores 2 and 3,
        // giving the order 2, 3, 1.
        manager.setFavorite(RuntimeEnvironment.getApplication(), stores[0], true);
        settle();
        assertEquals(Arrays.asList(2L, 3L, 1L), backend.favoriteStores(EMAIL));

        // Store 3, second in slot 0, goes to the top of its own slot; the card below it keeps its place
        manager.moveCardToSlot(RuntimeEnvironment.getApplication(), manager.findCardForStore(stores[2]), 0);
        settle();
        // After the move, store 3 is at 0, store 2 is pushed to 1 and store 1 to 2, as the three
        // assertions show.
        assertEquals(0, manager.findCardForStore(stores[2]).getPosition());
        assertEquals(1, manager.findCardForStore(stores[1]).getPosition());
        assertEquals(2, manager.findCardForStore(stores[0]).getPosition());

        // The list's stars follow the server.
        BrowseActivity browse = browseWithoutMap();
        // The row is built straight from the adapter with no recycled view. Stores 1 to 3 are all
        // favourites now, so the star on row 0 is on.
        assertEquals(R.drawable.favorite_card_star, starImage(list(browse).getAdapter().getView(0, null, list(browse))));
    }

    @Test
    public void aSplitPaymentShowsTheOrderTotalAndRotationKeepsOneListAndTheCart() {
        placeOrder(store(1), addCard("Visa", "4111111111111111", "1230"), "0", line(402, 1));
        // Paid in two parts, the second $1.00
        JsonObject order = backend.orders(EMAIL).get(0);
        // Splitting the confirmation keeps the sum equal to the total. For example, a total of
        // 6.00 becomes parts of 5.00 and 1.00, and the screen must still show 6.00.
        BigDecimal total = order.get("totalPrice").getAsBigDecimal();
        JsonArray paid = order.getAsJsonObject("orderReceipt").getAsJsonArray("paymentTransactionConfirmations");
        // The deep copy gives the second part its own object, so changing its amount leaves the
        // first part's amount alone.
        JsonObject second = paid.get(0).getAsJsonObject().deepCopy();
        paid.get(0).getAsJsonObject().addProperty("amount", total.subtract(BigDecimal.ONE));
        second.addProperty("amount", BigDecimal.ONE);
        paid.add(second);

        BrowseActivity browse = browseWithoutMap();
        list(browse).performItemClick(null, 1, 1);
        ActivityController<StoreLocationActivity> controller =
                Robolectric.buildActivity(StoreLocationActivity.class, shadowOf(browse).getNextStartedActivity()).setup();
        settle();
        click(controller.get(), R.id.btn_purchases);
        View row = ((ListView) controller.get().findViewById(R.id.items_listView)).getChildAt(1);
        // setScale(2) makes the expected text match the two-decimal display, for example $6.00.
        assertEquals("Total: $" + total.setScale(2), ((TextView) row.findViewById(R.id.purchase_total)).getText().toString());

        ConsumerSession.getInstance().getOrder().getOrderLineItems().add(line(402, 1)); // a soup in the cart
        // Recreating the activity destroys it and builds a new one from the same intent.
        StoreLocationActivity details = recreate(controller);
        // The cart still holds exactly one line, so recreation neither clears it nor adds to it.
        assertEquals(1, ConsumerSession.getInstance().getOrder().getOrderLineItems().size());
        // A single child means the purchase history fragment was not attached twice.
        assertEquals(1, ((LinearLayout) details.findViewById(R.id.purchase_history_fragment_layout)).getChildCount());
        assertTrue(((ToggleButton) details.findViewById(R.id.btn_purchases)).isChecked());
        // The purchases tab stays selected, and its list still holds its two entries.
        assertEquals(2, ((ListView) details.findViewById(R.id.items_listView)).getCount());
    }
}
