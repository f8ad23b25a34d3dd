/*
 * Robolectric tests of ordering, from a store's details screen through MenuActivity,
 * SubCategoryActivity and ProductActivity up to the review button, checked against the test
 * backend. A deque of ActivityControllers stands in for Android's back stack. `open` builds the
 * screen the top one just started and pushes it, and `back` pops a screen that has finished itself
 * and resumes the one below. Tests therefore pair each `open` with a `back`, as a user's
 * navigation would. Rows are found by the exact text of their item name anywhere in the window.
 * The order in ConsumerSession is rendered as one string, so a test can check the whole cart with
 * a single assertion. Tests that stop the backend or add a route to its HttpServer undo that in a
 * finally block.
 */
package com.brideza.walletmaster.activities.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.activities.StoreLocationActivity;
import com.brideza.walletmaster.activities.order.ConfirmOrderActivity;
import com.brideza.walletmaster.activities.welcometour.WelcomeTourActivity;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.OrderLineItem;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.StoreService;
import com.brideza.walletmaster.ui.component.CirclePageIndicator;
import com.brideza.walletmaster.ui.component.MenuRow;
import com.brideza.walletmaster.utils.ConsumerSession;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import backend.Backend;

/** The menu jobs: browse a store's menu, quick add, product details, modifiers, review. */
public class MenuActivityTest extends ScreenTestBase {

    /** The screens open, top first, so going back resumes the one below as Android would. */
    private final Deque<ActivityController<?>> screens = new ArrayDeque<>();

    /** Opens the screen `from` started last, pausing the one on top. */
    private <T extends Activity> T open(Activity from, Class<T> type) {
        // This fails at once if the last screen started something other than `type`, which keeps
        // the stack in step with the app.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The top screen is paused before the new one is created, in the order Android uses. The
        // stack is empty only for the first screen.
        if (!screens.isEmpty()) screens.peek().pause();
        ActivityController<T> screen = Robolectric.buildActivity(type, next).setup();
        screens.push(screen);
        // The settle lets the new screen's network loads finish before the caller inspects it.
        settle();
        return screen.get();
    }

    /** The top screen has finished itself: closes it and resumes the one below. */
    private void back() {
        ActivityController<?> top = screens.pop();
        // Only a screen that called finish itself may be popped, so a missing finish in the app
        // fails the test here.
        assertTrue(top.get().isFinishing());
        // The popped screen goes through pause, stop and destroy before the one below is resumed.
        top.pause().stop().destroy();
        screens.peek().resume();
        settle();
    }

    /** After a cold start (which fetches the settings), a signed-in user opens store 1 from the list. */
    private StoreLocationActivity openStore() {
        // The cold start fetches the settings, and signIn follows.
        Activity tour = launch(WelcomeTourActivity.class);
        signIn();
        final Store[] found = new Store[1];
        // The null arguments ask for stores with no filter. The one-element array lets the
        // anonymous delegate hand back the first store, because a lambda or inner class can only
        // capture effectively final locals.
        HaloServices.getInstance().getStoreService().findStores(tour, null, null, new StoreService.PartialStoreServiceDelegate() {
            @Override
            public void didFindStores(List<Store> stores, String filter, DataError error) {
                found[0] = stores.get(0);
            }
        });
        settleUntil("the stores", () -> found[0] != null);
        // startNewInstance only records the intent on the tour. `open` then builds the details
        // screen from that intent.
        StoreLocationActivity.startNewInstance(tour, found[0], StoreLocationActivity.Tab.info);
        return open(tour, StoreLocationActivity.class);
    }

    /** Taps the store's menu category row at this index. */
    private MenuActivity openMenu(StoreLocationActivity store, int category) {
        // `category` indexes the rows of linearLayout_menu: 0 is Breakfast, 1 is Coffee and 2 is
        // Lunch in these tests.
        LinearLayout rows = store.findViewById(R.id.linearLayout_menu);
        ((MenuRow) rows.getChildAt(category)).getChildAt(0).performClick();
        return open(store, MenuActivity.class);
    }

    private MenuActivity openMenu(int category) {
        // Each call opens a fresh store screen, so the menu is always reached by the same path.
        return openMenu(openStore(), category);
    }

    /** The row of the item or category with this name, on any page of the screen. */
    private static View row(Activity a, String name) {
        // The search looks through the whole window, so rows on other attached pager pages are
        // found too. The parent of the name label is taken as the row, which lets callers find
        // add_item and the row's other controls inside it.
        View found = find(a.getWindow().getDecorView(), name);
        if (found == null) throw new AssertionError("No row " + name);
        return (View) found.getParent();
    }

    private static View find(View v, String name) {
        // The search is depth-first in child order, and the first match wins, so of two rows with
        // the same name the earlier view is returned.
        if (v.getId() == R.id.menuItemName && name.equals(((TextView) v).getText().toString())) return v;
        // The instanceof test in the loop condition ends the loop immediately for views that are
        // not groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), name);
            if (f != null) return f;
        }
        return null;
    }

    private static void tap(Activity a, String item, int button) {
        row(a, item).findViewById(button).performClick();
        // The settle lets totals and button states update before the caller reads them.
        settle();
    }

    private static String quantity(Activity a, String item) {
        return ((TextView) row(a, item).findViewById(R.id.item_quantity)).getText().toString();
    }

    /** The group headers of a product screen, in order. */
    private static List<String> groups(Activity a) {
        List<String> l = new ArrayList<>();
        ViewGroup frame = a.findViewById(R.id.mod_groups_frame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            View header = frame.getChildAt(i).findViewById(R.id.modifier_group_name);
            // Children without a group header are skipped, so only group names are listed.
            if (header != null) l.add(((TextView) header).getText().toString());
        }
        return l;
    }

    /** The order being built, e.g. "Latte 1 x 4.25 [Medium 1 x 0.50]". */
    private static String order() {
        return describe(ConsumerSession.getInstance().getOrder().getOrderLineItems());
    }

    /**
     * Modifiers are described recursively inside brackets, so nested ones stay nested. A remark is
     * quoted only if it is non-empty, and an empty list gives "". For example: Chicken Rice Bowl 2
     * x 11.95 "No onions".
     */
    private static String describe(List<OrderLineItem> lines) {
        StringBuilder s = new StringBuilder();
        for (OrderLineItem l : lines) {
            // The ", " separator is written only once something has been appended.
            s.append(s.length() > 0 ? ", " : "").append(l.getProductName()).append(' ').append(l.getQuantity())
                    .append(" x ").append(l.getPrice().setScale(2));
            if (l.getRemark() != null && !l.getRemark().isEmpty()) s.append(" \"").append(l.getRemark()).append('"');
            if (!l.getModifiers().isEmpty()) s.append(" [").append(describe(l.getModifiers())).append(']');
        }
        return s.toString();
    }

    // ---- The jobs

    @Test
    public void aCategoryOpensTheMenuOnItsPageAndSwipingMovesBetweenCategories() throws Exception {
        MenuActivity menu = openMenu(1);
        ViewPager pager = menu.findViewById(R.id.menupager);
        assertEquals("Coffee", text(menu, R.id.textView_nav_title));
        // Three categories give three pages, and the menu opens on page 1, the tapped Coffee row.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("$4.25", ((TextView) row(menu, "Latte").findViewById(R.id.menuItemPrice)).getText().toString());

        pager.setCurrentItem(2);
        settle();
        assertEquals("Lunch", text(menu, R.id.textView_nav_title));
        // The indicator's private currentPage field is read by reflection to check that it
        // followed the swipe to page 2.
        Field current = CirclePageIndicator.class.getDeclaredField("currentPage");
        current.setAccessible(true);
        assertEquals(2, current.getInt(menu.findViewById(R.id.indicator)));

        // Breakfast lists its sub-category after its items; the sub-category has a sold-out item.
        pager.setCurrentItem(0);
        settle();
        // A sub-category row is found by name just like an item row, and tapping it opens
        // SubCategoryActivity.
        row(menu, "Pastries").performClick();
        SubCategoryActivity pastries = open(menu, SubCategoryActivity.class);
        assertEquals("Pastries", text(pastries, R.id.textView_nav_title));
        View muffin = row(pastries, "Blueberry Muffin");
        assertEquals(View.VISIBLE, muffin.findViewById(R.id.out_of_stock_message).getVisibility());
        assertEquals(View.GONE, muffin.findViewById(R.id.quantity_selector).getVisibility());
        // Tapping a sold-out item starts no screen and adds nothing, so the order stays "".
        muffin.performClick();
        settle();
        assertNull(shadowOf(pastries).getNextStartedActivity());
        assertEquals("", order());
    }

    @Test
    public void quickAddChangesTheQuantityTheSubtotalAndEnablesReview() {
        MenuActivity menu = openMenu(1);
        // Review stays disabled and the total reads $0.00 while the order is empty.
        assertFalse(menu.findViewById(R.id.review_button).isEnabled());
        assertEquals("$0.00", text(menu, R.id.textView_total));

        tap(menu, "Drip Coffee", R.id.add_item);
        tap(menu, "Drip Coffee", R.id.add_item);
        assertEquals("2", quantity(menu, "Drip Coffee"));
        // Two Drip Coffees at 2.25 each make 4.50, and taking one off leaves 2.25.
        assertEquals("$4.50", text(menu, R.id.textView_total));
        assertTrue(menu.findViewById(R.id.review_button).isEnabled());

        tap(menu, "Drip Coffee", R.id.subtract_item);
        assertEquals("1", quantity(menu, "Drip Coffee"));
        assertEquals("$2.25", text(menu, R.id.textView_total));
        assertEquals("Drip Coffee 1 x 2.25", order());
    }

    @Test
    public void productDetailsAddTheItemWithItsQuantityAndInstructions() {
        MenuActivity menu = openMenu(2);
        row(menu, "Chicken Rice Bowl").performClick();
        ProductActivity bowl = open(menu, ProductActivity.class);
        assertEquals("Chicken Rice Bowl", text(bowl, R.id.textView_nav_title));
        assertEquals("Grilled chicken, rice and greens.", text(bowl, R.id.item_description));
        assertEquals("$11.95", text(bowl, R.id.product_details_price));
        // The product image is written to the cache directory under this file name.
        assertTrue(new File(bowl.getCacheDir(), "product-401.png").exists());
        assertNotNull(((ImageView) bowl.findViewById(R.id.product_details_image)).getDrawable());
        // Done stays disabled while the quantity is 0, and two adds bring it to 2.
        assertFalse(bowl.findViewById(R.id.product_details_done).isEnabled());

        click(bowl, R.id.add_item);
        click(bowl, R.id.add_item);
        assertEquals("2", text(bowl, R.id.item_quantity));
        ((EditText) bowl.findViewById(R.id.special_instructions_text)).setText("No onions");
        click(bowl, R.id.product_details_done);
        // Done finishes the product screen, which `back` requires before it resumes the menu.
        back();

        assertEquals("2", quantity(menu, "Chicken Rice Bowl"));
        // 2 x 11.95 = 23.90.
        assertEquals("$23.90", text(menu, R.id.textView_total));
        assertEquals("Chicken Rice Bowl 2 x 11.95 \"No onions\"", order());
    }

    @Test
    public void anImageCutOffHalfwayIsNotKeptAsCached() {
        // The backend cuts each image off halfway, and the partial download must not be left in
        // the cache under the product's file name.
        backend.dropImagesHalfway(true);
        MenuActivity menu = openMenu(2);
        row(menu, "Chicken Rice Bowl").performClick();
        ProductActivity bowl = open(menu, ProductActivity.class);
        assertFalse(new File(bowl.getCacheDir(), "product-401.png").exists());
    }

    @Test
    public void modifiersAreChosenByGroupIncludingANestedOne() {
        MenuActivity menu = openMenu(1);
        row(menu, "Latte").performClick();
        ProductActivity latte = open(menu, ProductActivity.class);
        assertEquals("1", text(latte, R.id.item_quantity));
        // The header texts carry each group's rule: exactly one Size, any number of Extras, and at
        // most two Toppings. Opening Latte by its row starts the quantity at 1.
        assertEquals("[CHOOSE 1 Size, CHOOSE ANY Extras, CHOOSE UP TO 2 Toppings]", groups(latte).toString());
        assertFalse(latte.findViewById(R.id.product_details_done).isEnabled());

        tap(latte, "Medium", R.id.add_item);
        // Done becomes enabled once the one required Size is chosen.
        assertTrue(latte.findViewById(R.id.product_details_done).isEnabled());

        // Syrup has its own group, chosen on a screen of its own.
        tap(latte, "Syrup", R.id.add_item);
        // Adding Syrup opens a second ProductActivity for Syrup's own group, and that screen uses
        // modifier_done_button instead of product_details_done.
        ProductActivity syrup = open(latte, ProductActivity.class);
        assertEquals("[CHOOSE 1 Syrup Flavour]", groups(syrup).toString());
        assertFalse(syrup.findViewById(R.id.modifier_done_button).isEnabled());
        tap(syrup, "Caramel", R.id.add_item);
        click(syrup, R.id.modifier_done_button);
        back();
        assertEquals("1", quantity(latte, "Syrup"));

        click(latte, R.id.product_details_done);
        back();
        assertEquals("1", quantity(menu, "Latte"));
        // 4.25 + 0.50 for Medium + 0.50 for Syrup + 0.00 for Caramel = 5.25.
        assertEquals("$5.25", text(menu, R.id.textView_total));
        assertEquals("Latte 1 x 4.25 [Medium 1 x 0.50, Syrup 1 x 0.50 [Caramel 1 x 0.00]]", order());
    }

    @Test
    public void reviewOpensCheckoutFromTheMenuAndASubCategory() {
        // Category 0, Breakfast, holds the Pastries sub-category.
        MenuActivity menu = openMenu(0);
        row(menu, "Pastries").performClick();
        SubCategoryActivity pastries = open(menu, SubCategoryActivity.class);
        tap(pastries, "Butter Croissant", R.id.add_item);
        assertEquals("$3.25", text(pastries, R.id.textView_total));
        click(pastries, R.id.review_button);
        assertEquals(ConfirmOrderActivity.class.getName(), shadowOf(pastries).getNextStartedActivity().getComponent().getClassName());

        // The sub-category screen is finished by hand, because `back` only pops screens that are
        // finishing.
        pastries.finish();
        back();
        // The subtotal entered on the sub-category screen carries over to the menu.
        assertEquals("$3.25", text(menu, R.id.textView_total));
        click(menu, R.id.review_button);
        assertEquals(ConfirmOrderActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- The rules and error paths they rest on

    @Test
    public void aMenuThatFailsToLoadShowsNotAvailable() {
        StoreLocationActivity store = openStore();
        // The store screen loads while the backend is up, and the menu load after clearCache then
        // meets a stopped backend.
        backend.stop();
        try {
            // The cached menu is gone, as after an order or ten minutes.
            HaloServices.getInstance().getMenuService().clearCache();
            MenuActivity menu = openMenu(store, 1);
            assertEquals(View.VISIBLE, menu.findViewById(R.id.textView_menu_not_available).getVisibility());
            assertEquals(View.GONE, menu.findViewById(R.id.menupager).getVisibility());
            assertFalse(menu.findViewById(R.id.review_button).isEnabled());
        } finally {
            // The backend is restarted on the same port whatever happens, and the field is
            // reassigned to the new instance so later tests can use it.
            backend = backend.start(backend.PORT);
        }
    }

    @Test
    public void aProductWhoseModifiersFailToLoadClosesAgain() {
        MenuActivity menu = openMenu(1);
        backend.stop();
        try {
            row(menu, "Latte").performClick();
            // The menu was loaded before the stop, so only the product's modifier request fails,
            // and the product screen is already finishing when it opens.
            assertTrue(open(menu, ProductActivity.class).isFinishing());
        } finally {
            backend = backend.start(backend.PORT);
        }
    }

    @Test
    public void aMenuThatLostCategoriesSinceTheStoreScreenOpensOnItsFirstPage() throws Exception {
        StoreLocationActivity store = openStore();
        // The menu now holds only its first category, Breakfast.
        String path = "/stores/" + ConsumerSession.getInstance().getOrder().getStore().getStoreId() + "/categories";
        // The full category list is fetched from the running backend to build the cut-down reply.
        JsonArray all = JsonParser.parseReader(new InputStreamReader(new URL(backend.baseUrl() + path).openStream(), "UTF-8")).getAsJsonArray();
        HttpServer server = (HttpServer) System.getProperties().get("backend.server." + Backend.PORT);
        // The added context serves only the first category. The JDK HttpServer picks the longest
        // matching path prefix, so this route takes over the request for this store's categories.
        server.createContext("/api" + path, ex -> {
            byte[] body = ("[" + all.get(0) + "]").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        try {
            HaloServices.getInstance().getMenuService().clearCache(); // as after an order or ten minutes
            // Category 2 no longer exists in the reply, so the menu opens on page 0, Breakfast.
            MenuActivity menu = openMenu(store, 2);
            assertEquals("Breakfast", text(menu, R.id.textView_nav_title));
            assertEquals(1, ((ViewPager) menu.findViewById(R.id.menupager)).getAdapter().getCount());
        } finally {
            // The route is removed so later tests get the full menu again.
            server.removeContext("/api" + path);
        }
    }

    @Test
    public void aProductPausedWhileItsModifiersLoadShowsThemOnce_andAModifierOpensWithOrderingOff() {
        MenuActivity menu = openMenu(1);
        row(menu, "Latte").performClick();
        ActivityController<ProductActivity> latte;
        // `open` is not used here, so the menu is paused by hand before the product screen is
        // built.
        screens.peek().pause();
        synchronized (backend) { // the backend answers only after the screen is paused and resumed
            latte = Robolectric.buildActivity(ProductActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
            // The pause and resume happen while the modifier reply is still held back.
            latte.pause().resume();
        }
        screens.push(latte);
        settle();
        // Each group appears once, so the reply that arrives after the resume is not shown twice.
        assertEquals("[CHOOSE 1 Size, CHOOSE ANY Extras, CHOOSE UP TO 2 Toppings]", groups(latte.get()).toString());
        assertEquals("1", text(latte.get(), R.id.item_quantity));

        // The settings turn ordering off; Syrup's own screen still opens.
        HaloServices.getInstance().getPreferencesService().setOrderingEnabled(false);
        tap(latte.get(), "Syrup", R.id.add_item);
        assertEquals("Syrup", text(open(latte.get(), ProductActivity.class), R.id.textView_nav_title));
    }

    @Test
    public void doneWaitsForEveryGroupsRuleAndModifiersCountPerItem() {
        MenuActivity menu = openMenu(1);
        // Quick add on an item with modifiers opens its product screen instead of adding to the
        // order, as `open` checks. The quantity starts at 1.
        row(menu, "Latte").findViewById(R.id.add_item).performClick();
        ProductActivity latte = open(menu, ProductActivity.class);
        View done = latte.findViewById(R.id.product_details_done);

        // UP TO 2: never holds Done back, but stops taking more at two.
        tap(latte, "Whipped Cream", R.id.add_item);
        tap(latte, "Whipped Cream", R.id.add_item);
        // After two Whipped Creams the Toppings group is full, so add is disabled on every
        // topping, including Cinnamon. Done stays off because no Size has been chosen yet.
        assertFalse(row(latte, "Whipped Cream").findViewById(R.id.add_item).isEnabled());
        assertFalse(row(latte, "Cinnamon").findViewById(R.id.add_item).isEnabled());
        assertFalse(done.isEnabled());
        // CHOOSE 1: exactly one; taking it off holds Done back again.
        tap(latte, "Small", R.id.add_item);
        assertTrue(done.isEnabled());
        assertFalse(row(latte, "Large").findViewById(R.id.add_item).isEnabled());
        tap(latte, "Small", R.id.subtract_item);
        assertFalse(done.isEnabled());
        assertTrue(row(latte, "Large").findViewById(R.id.add_item).isEnabled());
        // ANY: as many as wanted.
        for (int i = 0; i < 3; i++) tap(latte, "Extra Shot", R.id.add_item);
        assertTrue(row(latte, "Extra Shot").findViewById(R.id.add_item).isEnabled());
        tap(latte, "Medium", R.id.add_item);
        assertTrue(done.isEnabled());
        // None of the item itself holds Done back too.
        click(latte, R.id.subtract_item);
        assertEquals("0", text(latte, R.id.item_quantity));
        assertFalse(done.isEnabled());
        assertFalse(latte.findViewById(R.id.subtract_item).isEnabled());
        // The quantity goes from 0 to 2, which makes two lattes.
        click(latte, R.id.add_item);
        click(latte, R.id.add_item);
        click(latte, R.id.product_details_done);
        back();

        // Each latte carries its modifiers: (4.25 + 0.50 + 3 x 0.75 + 2 x 0.50) x 2.
        assertEquals("$16.00", text(menu, R.id.textView_total));
        // The line says 2 x 4.25, while each modifier keeps its count per latte: 4.25 + 0.50 +
        // 2.25 + 1.00 = 8.00, and two of those make 16.00.
        assertEquals("Latte 2 x 4.25 [Medium 1 x 0.50, Extra Shot 3 x 0.75, Whipped Cream 2 x 0.50]", order());
        // An item with modifiers is taken off on the review screen, not from the menu.
        tap(menu, "Latte", R.id.subtract_item);
        // The dialog shows the app's subtraction alert string, and the quantity stays at 2.
        assertEquals(menu.getString(R.string.subtract_button_alert_dialog_message), dialogMessage());
        assertEquals("2", quantity(menu, "Latte"));
    }

    @Test
    public void theSubtotalAddsEveryPageAndSubCategoryAndAnEmptyOrderDisablesReview() {
        MenuActivity menu = openMenu(1);
        tap(menu, "Drip Coffee", R.id.add_item);
        tap(menu, "Soup of the Day", R.id.add_item);
        row(menu, "Iced Drinks").performClick();
        SubCategoryActivity iced = open(menu, SubCategoryActivity.class);
        // 2.25 for Drip Coffee + 5.50 for Soup of the Day = 7.75, and the sub-category screen
        // shows the order-wide total.
        assertEquals("$7.75", text(iced, R.id.textView_total));
        tap(iced, "Iced Tea", R.id.add_item);
        // Iced Tea adds 3.00, making 10.75.
        assertEquals("$10.75", text(iced, R.id.textView_total));
        iced.finish();
        back();
        assertEquals("$10.75", text(menu, R.id.textView_total));

        tap(menu, "Drip Coffee", R.id.subtract_item);
        // 10.75 - 2.25 = 8.50, and Drip Coffee drops to 0.
        assertEquals("$8.50", text(menu, R.id.textView_total));
        assertEquals("0", quantity(menu, "Drip Coffee"));
        tap(menu, "Soup of the Day", R.id.subtract_item);
        row(menu, "Iced Drinks").performClick();
        iced = open(menu, SubCategoryActivity.class);
        // With the last item removed the total is $0.00, and Review is disabled on both the
        // sub-category and the menu screens.
        tap(iced, "Iced Tea", R.id.subtract_item);
        assertEquals("$0.00", text(iced, R.id.textView_total));
        assertFalse(iced.findViewById(R.id.review_button).isEnabled());
        iced.finish();
        back();
        assertFalse(menu.findViewById(R.id.review_button).isEnabled());
        assertEquals("", order());
    }
}
