/*
 * Tests the store finder against the backend replacement. A signed-in seed user is placed next to
 * one store before each test, and the list rows, markers, info windows, search, favourite star and
 * footer are checked. The static helpers build list rows and map instances the same way the screen
 * does, so assertions read what a user would see without depending on layout or scrolling.
 */
package com.brideza.walletmaster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.activities.profile.UserProfileActivity;
import com.brideza.walletmaster.activities.scanandpay.ScanAndPayGetStartedActivity;
import com.brideza.walletmaster.activities.welcometour.WelcomeTourActivity;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.utils.WalletMasterApplication;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/** The store finder: the list nearest first, the map's markers, search, the star and the footer. */
public class BrowseActivityTest extends ScreenTestBase {

    @Before
    public void signInNearKitsilano() {
        // Signing in comes first so the later requests are made as the seed user.
        signIn();
        launch(WelcomeTourActivity.class); // the cold start stores the settings
        setLocation(49.2690, -123.1550); // 0.3 km from Kitsilano, 2.9 km from Downtown
    }

    static void setLocation(double lat, double lon) {
        Location here = new Location("network");
        here.setLatitude(lat);
        here.setLongitude(lon);
        // The last known location is held on the application instance. Screens launched after this
        // call use it for distances and ordering.
        WalletMasterApplication.getInstance().setLastKnownLocation(here);
    }

    static GoogleMap map(FragmentActivity activity, int id) {
        // The one-slot array lets the lambda hand the map back. getMapAsync delivers it on the
        // main looper, which settle() runs.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        settle();
        return map[0];
    }

    /** Browse as the user who said no to the location prompt. */
    static BrowseActivity browseWithoutMap() {
        BrowseActivity browse = launch(BrowseActivity.class);
        // Launching the screen asked for location permissions. The answer lists the same
        // permissions, each one denied.
        String[] asked = shadowOf(browse).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The result callback is called directly, as Android would call it after the user
        // declined.
        browse.onRequestPermissionsResult(BrowseActivity.PERMISSION_REQUEST_LOCATION, asked, denied);
        settle();
        return browse;
    }

    static ListView list(BrowseActivity browse) {
        return browse.findViewById(R.id.locations_list_view);
    }

    /** A text of the row the list shows at this position. */
    static String rowText(BrowseActivity browse, int position, int id) {
        // The row is built from the adapter with no view to reuse, so its text does not depend on
        // whether the list has laid it out.
        View row = list(browse).getAdapter().getView(position, null, list(browse));
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static StoreLocationActivity openFromList(BrowseActivity browse, int position) {
        // There is no row view, so null is passed, and the position doubles as the item id.
        list(browse).performItemClick(null, position, position);
        return follow(browse, StoreLocationActivity.class);
    }

    @Test
    public void listsStoresNearestFirstAndMarksThemOnTheMap() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BrowseActivity browse = launch(BrowseActivity.class);

        // All three seed stores are listed, with the nearest one first and its distance shown in
        // miles.
        assertEquals(3, list(browse).getCount());
        assertEquals("WalletMaster Kitsilano", rowText(browse, 0, R.id.searched_location_row_title));
        assertEquals("0.18 mi", rowText(browse, 0, R.id.textView_distance));
        assertTrue(rowText(browse, 0, R.id.location_hours).startsWith("Open today 12:00AM - "));
        assertEquals("WalletMaster Downtown", rowText(browse, 1, R.id.searched_location_row_title));
        assertEquals("1.81 mi", rowText(browse, 1, R.id.textView_distance));
        // The third store has no opening hours for today, so its row reads Closed instead of a
        // time range.
        assertEquals("Closed", rowText(browse, 2, R.id.location_hours));

        GoogleMap map = map(browse, R.id.locations_map);
        // The map section shows only because both location permissions were granted before launch.
        assertEquals(View.VISIBLE, browse.findViewById(R.id.linearLayout_map).getVisibility());
        assertTrue(map.isMyLocationEnabled());
        assertEquals(3, map.getMarkers().size());
        // Markers are added in list order, so index 1 is the second row, Downtown.
        Marker downtown = map.getMarkers().get(1);
        View window = map.getInfoWindowAdapter().getInfoWindow(downtown);
        assertEquals("WalletMaster Downtown", ((TextView) window.findViewById(R.id.title)).getText().toString());
        assertEquals("Tap to order", ((TextView) window.findViewById(R.id.tap_to_order)).getText().toString());
        window = map.getInfoWindowAdapter().getInfoWindow(map.getMarkers().get(2));
        // The third marker's window offers the menu instead of ordering.
        assertEquals("Tap for menu", ((TextView) window.findViewById(R.id.tap_to_order)).getText().toString());

        // The click listener is called directly, as a tap on the window would call it. It opens
        // that store's details.
        map.getOnInfoWindowClickListener().onInfoWindowClick(downtown);
        assertEquals("WalletMaster Downtown", text(follow(browse, StoreLocationActivity.class), R.id.textView_nav_title));
    }

    @Test
    public void aStoreOpenTodayOnlyByAnOverrideListsAsOpen() {
        JsonObject kitsilano = backend.stores().get(2L);
        // Clearing the regular hours leaves the override as the only reason the store can count as
        // open today.
        kitsilano.add("storeHours", new JsonArray());
        // The override's date is now, written in Gson's default Date form, with open and close
        // times of zero.
        kitsilano.add("overrideStoreHours", new Gson().fromJson("[{openTime: 0, closeTime: 0, overrideDate: "
                + new Gson().toJson(new Date()) + "}]", JsonArray.class));
        // The row reads exactly "Open today", with no time range, unlike a store open by its
        // regular hours.
        assertEquals("Open today", rowText(browseWithoutMap(), 0, R.id.location_hours));
    }

    @Test
    public void withoutThePermissionTheListOnlyAndARowOpensTheStore() {
        BrowseActivity browse = browseWithoutMap();

        // After the denial the map section is GONE and only the list remains.
        assertEquals(View.GONE, browse.findViewById(R.id.linearLayout_map).getVisibility());
        assertEquals(3, list(browse).getCount());
        assertEquals("WalletMaster Downtown", text(openFromList(browse, 1), R.id.textView_nav_title));
    }

    @Test
    public void searchListsOnlyTheMatchingStores() {
        // The controller is kept, not dropped as launch() does, because newIntent needs it to
        // deliver searches to the running screen.
        ActivityController<BrowseActivity> controller = Robolectric.buildActivity(BrowseActivity.class).setup();
        BrowseActivity browse = controller.get();

        // A search intent sent to the running activity replaces the list with the matching stores
        // and sets the search title.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "airport"));
        settle();
        assertEquals("Search results: airport", text(browse, R.id.search_title));
        assertEquals(1, list(browse).getCount());
        assertEquals("WalletMaster Airport", rowText(browse, 0, R.id.searched_location_row_title));

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pizza"));
        settle();
        // When no store matches, the error text is shown and the list is hidden.
        assertEquals("No stores are found.", text(browse, R.id.error_msg));
        assertEquals(View.GONE, list(browse).getVisibility());
    }

    @Test
    public void theRowStarAddsAndRemovesAFavourite() {
        BrowseActivity browse = browseWithoutMap();
        // The star comes from an adapter-built row, and the Store is the list's own item, so the
        // star's effect shows on that object.
        View star = list(browse).getAdapter().getView(1, null, list(browse)).findViewById(R.id.favorite_store_button);
        Store downtown = (Store) list(browse).getItemAtPosition(1);

        star.performClick();
        settle();
        // The backend records the favourite by store id, and id 1 is Downtown.
        assertEquals(Collections.singletonList(1L), backend.favoriteStores(EMAIL));
        assertTrue(downtown.isFavorite());

        star.performClick();
        settle();
        assertEquals(Collections.emptyList(), backend.favoriteStores(EMAIL));
        assertFalse(downtown.isFavorite());
    }

    @Test
    public void withoutALandingPageHomeIsBrowseWithItsFooter() {
        // Without a stored landing page URL, the welcome tour's cold start goes to Browse, which
        // then shows its own footer.
        backend.settings().remove("landingPageUrl");
        BrowseActivity browse = follow(launch(WelcomeTourActivity.class), BrowseActivity.class);

        assertEquals(View.VISIBLE, browse.findViewById(R.id.linearLayout_footer).getVisibility());
        assertEquals(View.VISIBLE, browse.findViewById(R.id.scan_pay_button_linear_layout).getVisibility());
        click(browse, R.id.my_account_button);
        // My Account is started for a result, so it is looked up there and not through follow().
        assertEquals(UserProfileActivity.class.getName(),
                shadowOf(browse).getNextStartedActivityForResult().intent.getComponent().getClassName());
        click(browse, R.id.scan_pay_button);
        follow(browse, ScanAndPayGetStartedActivity.class);
    }
}
