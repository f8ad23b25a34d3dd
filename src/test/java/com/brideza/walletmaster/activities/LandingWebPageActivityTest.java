/*
 * Tests the landing home screen that a cold start reaches when a landing page URL is set. The
 * tests cover the loaded web page, the tab bar's targets, the locations tab when only one store is
 * available, and a favourite-store card. Each test signs in and starts with an empty card list.
 * The tests shape what the screen sees by changing the backend replacement's stores or favourites
 * before home is opened.
 */
package com.brideza.walletmaster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.activities.profile.UserProfileActivity;
import com.brideza.walletmaster.activities.scanandpay.ScanAndPayGetStartedActivity;
import com.brideza.walletmaster.activities.welcometour.WelcomeTourActivity;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.StoreCard;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.ui.adapter.FloatCardsAdapter;
import com.brideza.walletmaster.ui.layout.LocationCard;
import com.brideza.walletmaster.utils.FavoriteStoreManager;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The landing home: its web page and tab bar, the one-store shortcut, and favourite-store cards. */
public class LandingWebPageActivityTest extends ScreenTestBase {

    @Before
    public void signInWithFreshFavourites() {
        signIn();
        // Starting with an empty card list means the cards checked later come only from favourites
        // added in the test itself.
        FavoriteStoreManager.getInstance().setCards(new ArrayList<StoreCard>());
    }

    /** A cold start of the signed-in user goes home to the landing page. */
    private static LandingWebPageActivity home() {
        // The welcome tour stores the settings, sees the landing page URL and moves on to the
        // landing screen, and follow() opens it.
        return follow(launch(WelcomeTourActivity.class), LandingWebPageActivity.class);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTheLandingPageAndItsTabs() {
        LandingWebPageActivity landing = home();

        WebView page = landing.findViewById(R.id.webview_landing_page);
        // The page URL is built from the backend's base URL, so it points at the replacement.
        assertEquals(backend.baseUrl() + "/mobile/landing", shadowOf(page).getLastLoadedUrl());
        // Reporting progress 100 acts as the page finishing its load: the spinner hides and the
        // web view appears.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, landing.findViewById(R.id.RelativeLayout_landing_page_progress).getVisibility());

        assertEquals("Locations", text(landing, R.id.locations_button_text));
        assertEquals(View.VISIBLE, landing.findViewById(R.id.scan_pay_button_linear_layout).getVisibility());
        // With several stores, the locations tab opens Browse.
        click(landing, R.id.locations_button);
        follow(landing, BrowseActivity.class);
        click(landing, R.id.my_account_button);
        assertEquals(UserProfileActivity.class.getName(),
                shadowOf(landing).getNextStartedActivityForResult().intent.getComponent().getClassName());
        click(landing, R.id.scan_pay_button);
        follow(landing, ScanAndPayGetStartedActivity.class);
    }

    @Test
    public void withOneStoreTheTabOpensItsMenuAndItStaysAFavourite() {
        // Keeping only store 1 leaves a single store, so the tab reads MENU and opens that store
        // directly.
        backend.stores().keySet().retainAll(Collections.singleton(1L));
        LandingWebPageActivity landing = home();

        assertEquals("MENU", text(landing, R.id.locations_button_text));
        click(landing, R.id.locations_button);
        StoreLocationActivity details = follow(landing, StoreLocationActivity.class);
        assertEquals("WalletMaster Downtown", text(details, R.id.textView_nav_title));

        // Removing the last favourite is refused with a dialog, and the backend still lists store
        // 1.
        click(details, R.id.favorite_store_button);
        assertEquals("At least one favorite store must remain.", dialogMessage());
        assertEquals(Collections.singletonList(1L), backend.favoriteStores(EMAIL));
    }

    @Test
    public void aFavouriteCardShowsItsStoreAndItsHistoryButtonOpensThePurchases() {
        Store kitsilano = new Store();
        kitsilano.setStoreId(2L);
        // Only the id is set, which is enough to add the favourite. The null delegate means the
        // test waits with settle() alone.
        HaloServices.getInstance().getStoreService().addFavoriteStore(RuntimeEnvironment.getApplication(), kitsilano, null);
        settle();
        LandingWebPageActivity landing = home();

        List<StoreCard> cards = FavoriteStoreManager.getInstance().getCards();
        assertEquals(1, cards.size());
        // The card is built by hand and passed through the adapter's getView, as a list would,
        // before its texts are read.
        LocationCard card = new LocationCard(landing, null, cards.get(0));
        new FloatCardsAdapter(landing, new ArrayList<LocationCard>(Collections.singletonList(card)))
                .getView(0, null, new LinearLayout(landing));
        assertEquals("WalletMaster Kitsilano", text(card, R.id.textView_storename));
        assertEquals("2200 West 4th Avenue", text(card, R.id.textView_address));
        assertEquals("Vancouver, BC", text(card, R.id.textView_city));
        assertEquals("604-555-0200", text(card, R.id.textView_phonenumber));
        Location here = new Location("network");
        here.setLatitude(49.2690);
        here.setLongitude(-123.1550);
        // This is the same point used in the browse tests, so Kitsilano shows the same 0.18 mi.
        card.updateDistance(here, "US");
        assertEquals("0.18 mi from location", text(card, R.id.textView_distance));

        // The history button opens that store's details with the purchases toggle on and its
        // history panel visible.
        card.findViewById(R.id.btn_viewhistory).performClick();
        StoreLocationActivity details = follow(landing, StoreLocationActivity.class);
        assertEquals("WalletMaster Kitsilano", text(details, R.id.textView_nav_title));
        assertTrue(((ToggleButton) details.findViewById(R.id.btn_purchases)).isChecked());
        assertEquals(View.VISIBLE, details.findViewById(R.id.purchase_history_fragment_layout).getVisibility());
    }

    @Test
    public void withOneStoreNearTheTabOpensThatStoreAndItsStarAddsIt() {
        Store downtown = new Store();
        downtown.setStoreId(1L);
        HaloServices.getInstance().getStoreService().addFavoriteStore(RuntimeEnvironment.getApplication(), downtown, null);
        launch(WelcomeTourActivity.class); // the cold start stores the settings
        // Only Kitsilano is near when the home screen looks for stores (the replacement has no radius)
        Map<Long, JsonObject> all = new HashMap<>(backend.stores());
        backend.stores().keySet().retainAll(Collections.singleton(2L));
        // Only create() runs while the backend holds store 2 alone, so the home screen's store
        // lookup finds just that store.
        ActivityController<LandingWebPageActivity> controller = Robolectric.buildActivity(LandingWebPageActivity.class).create();
        settle();
        // All stores are restored before the rest of the lifecycle, so later requests see the full
        // set.
        backend.stores().putAll(all);
        controller.start().postCreate(null).resume().visible();
        settle();
        LandingWebPageActivity landing = controller.get();

        // With one nearby store the tab reads MENU even though Downtown is already a favourite.
        assertEquals("MENU", text(landing, R.id.locations_button_text));
        click(landing, R.id.locations_button);
        StoreLocationActivity details = follow(landing, StoreLocationActivity.class);
        assertEquals("WalletMaster Kitsilano", text(details, R.id.textView_nav_title));
        // Starring Kitsilano adds it with no refusal dialog, leaving both stores as favourites in
        // id order.
        click(details, R.id.favorite_store_button);
        assertNull(dialogMessage());
        assertEquals(Arrays.asList(1L, 2L), backend.favoriteStores(EMAIL));
    }
}
