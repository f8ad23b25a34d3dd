/*
 * Shows one store's detail screen: its name, address, phone, weekly hours in a sliding drawer,
 * distance from the last known location, a non-scrollable map pin, top-level menu categories, and
 * two order lists hosted by a PurchaseHistoryFragment. The Store and the starting Tab come in
 * through ActivityComm keys, either from the launching Intent or from saved state. onCreate builds
 * the static views, starts an order for the store on a fresh launch and adds the fragment. The
 * active tab is drawn only once the fragment reports back through
 * onPurchaseHistoryFragmentCreated. From then on, the three toggle buttons switch between the info
 * layout and the fragment's layout. The map is filled in asynchronously through onMapReady.
 */
package com.brideza.walletmaster.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brideza.walletmaster.R;
import com.brideza.walletmaster.activities.menu.MenuActivity;
import com.brideza.walletmaster.activities.profile.PurchaseHistoryFragment;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.Hours;
import com.brideza.walletmaster.domain.MenuCategory;
import com.brideza.walletmaster.domain.OrderDetails;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.ui.AppTheme;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.MenuService;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.ui.component.MenuRow;
import com.brideza.walletmaster.utils.ActivityComm;
import com.brideza.walletmaster.utils.ConsumerSession;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.FavoriteStoreManager;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.SystemUtil;
import com.brideza.walletmaster.utils.WalletMasterApplication;

import java.util.List;

/**
 * Registers itself as the listener for the drawer, the map, the marker and the fragment callbacks,
 * so every callback below runs on this one screen object.
 */
public class StoreLocationActivity extends FragmentActivity implements SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, PurchaseHistoryFragment.PurchaseHistoryFragmentListener, OnMapReadyCallback {

    /**
     * The constant names are written through ActivityComm on launch and in saved state. showTab
     * maps each constant to the view it draws.
     */
    public enum Tab {
        info,                   // Display info tab
        history,                // Display orders tab
        favorites,              // Display favorites tab
    }

    /**
     * Only the names of these constants are used, as the extra and bundle keys "STORE" and "TAB".
     * The writers (startNewInstance and onSaveInstanceState) and the readers (createFromIntent and
     * createFromSavedInstanceState) must use the same constants.
     */
    private enum Inbound {
        STORE,
        TAB,
    }
    // ############################################################################################
    //
    // Instance
    //
    // ############################################################################################

    private static StoreLocationActivity instance = null;



    // ############################################################################################
    //
    // Properties
    //
    // ############################################################################################

    private final String TAG = getClass().getName();

    /**
     * Set once in onCreate from the intent or the saved state. Every later step reads it, and when
     * it is null the screen only shows an error dialog.
     */
    private Store store;
    private LinearLayout layout_menu;
    private PurchaseHistoryFragment purchaseHistoryFragment;
    private ToggleButton tab_info;
    private ToggleButton tab_purchases;
    private ToggleButton tab_favorders;
    private ImageButton favorite_store_button;
    private SlidingDrawer slidingDrawer_storehours;
    private ImageView handle;
    private AppTheme appTheme;
    /**
     * Stays null when the store has no address, and then setUpMap adds no marker and no click
     * listeners.
     */
    private LatLng storeLocation;

    /**
     * Overwritten in onCreate by the launch or saved value. After that, switchTabs updates it each
     * time a tab is drawn, so onSaveInstanceState stores the tab last shown.
     */
    private Tab activeTab = Tab.info;               // Active tab

    private LinearLayout purchase_history_fragment_layout;
    private LinearLayout linearLayout_info;

    private TextView store_location_distance;

    /**
     * Null until onMapReady runs, because the map is delivered asynchronously after getMapAsync.
     */
    private  GoogleMap mMap;

    // ############################################################################################
    //
    // Launch StoreLocationActivity
    //
    // ############################################################################################

    public static void startNewInstance(Context context, Store store, Tab tab) {

        // The store and tab are not put in the Intent directly. Each goes through
        // ActivityComm.save, and the returned string is stored under the Inbound key names, which
        // createFromIntent reads back with ActivityComm.remove.
        Intent intent = new Intent(context, StoreLocationActivity.class);
        intent.putExtra(Inbound.STORE.name(), ActivityComm.save(store));
        intent.putExtra(Inbound.TAB.name(), ActivityComm.save(tab));
        context.startActivity(intent);
    }

    // ############################################################################################
    //
    // Lifecycle
    //
    // ############################################################################################

    private void createFromIntent() {

        Log.v(TAG, "createFromIntent(...)");

        // A missing intent is treated as a broken launch and stops the screen with
        // IllegalStateException, before any view is touched.
        Intent inbound = getIntent();
        if (inbound == null) {
            throw new IllegalStateException("No intent provided");
        }

        // Reads both values back through ActivityComm.remove using the same key names
        // startNewInstance wrote. A store that does not come back as a Store leaves the field
        // null, and onCreate then shows the error dialog.
        store = (Store) ActivityComm.remove(inbound.getExtras().getString(Inbound.STORE.name()));
        activeTab = (Tab) ActivityComm.remove(inbound.getExtras().getString(Inbound.TAB.name()));
    }

    private void createFromSavedInstanceState(Bundle savedInstanceState) {

        Log.v(TAG, "createFromSavedInstanceState(...)");
        // Mirrors createFromIntent but reads the bundle that onSaveInstanceState filled, so a
        // re-created screen keeps its store and the tab last shown.
        store = (Store) ActivityComm.remove(savedInstanceState.getString(Inbound.STORE.name()));
        activeTab = (Tab) ActivityComm.remove(savedInstanceState.getString(Inbound.TAB.name()));

    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {

        Log.v(TAG, "onSaveInstanceState(...)");

        super.onSaveInstanceState(outState);

        // Saves the store and the current activeTab again through ActivityComm under the Inbound
        // names, so createFromSavedInstanceState can restore them after re-creation.
        outState.putString(Inbound.STORE.name(), ActivityComm.save(store));
        outState.putString(Inbound.TAB.name(), ActivityComm.save(activeTab));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.v(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, so the inflated layout picks up the dark or
        // light style.
        UiService.applyApplicationTheme(this, R.style.DarkTheme, R.style.LightTheme);
        this.setContentView(R.layout.store_location_activity);

        // A non-null bundle means the screen is being re-created, so the saved values win over the
        // original launch intent.
        if (savedInstanceState != null) {
            createFromSavedInstanceState(savedInstanceState);
        } else {
            createFromIntent();
        }

        // Without a store none of the views below can be filled in, so this branch skips all setup
        // and only offers a way out.
        if (store == null)
        {
            Log.e(TAG,"Store is "+store);
            // Show dialog and then finish activity
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.label_error))
                    .setMessage(getString(R.string.store_is_not_configured));
            builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    StoreLocationActivity.this.finish();
                }
            });
            // Not cancelable, so the only way out is the OK button, which finishes the screen.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
        {

            Typeface normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

            // Navigation bar

            TextView nav_title = (TextView) findViewById(R.id.textView_nav_title);
            nav_title.setText(store.getStoreName());
            nav_title.setTypeface(normal);

            appTheme = UiService.applyThemeBackgroundToElement(findViewById(R.id.linearLayout_titlebar));
            UiService.applyTextThemeToTextView(nav_title);
            UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_navTitle));

            // Only asks for the map here; markers and the camera are set later in onMapReady.
            setUpMapIfNeeded();
            // The static reference is set only for a screen with a valid store, and it replaces
            // any earlier store screen's reference.
            instance = this;

            // Get layout for the purchase history fragment to be inserted.
            purchase_history_fragment_layout = (LinearLayout) findViewById(R.id.purchase_history_fragment_layout);

            // Get info layout that shows address and menu items
            linearLayout_info = (LinearLayout) findViewById(R.id.linearLayout_info);

            // Get info layout that shows menu items
            layout_menu = (LinearLayout) findViewById(R.id.linearLayout_menu);

            // Get favorite store button
            favorite_store_button = (ImageButton) findViewById(R.id.favorite_store_button);

            // Update UI
            updateUI();

            // The order is started for this store before the purchase history fragment is added.
            // A re-created screen keeps its order, and the fragment manager restores the fragment.
            if (savedInstanceState == null) {
                ConsumerSession.getInstance().startOrderForStore(store);
                setUpPurchaseHistoryFragment();
            } else {
                // On re-creation the fragment manager has already re-attached the fragment into
                // the same container id. Looking it up here keeps purchaseHistoryFragment pointing
                // at that instance instead of adding a second one.
                purchaseHistoryFragment = (PurchaseHistoryFragment) getSupportFragmentManager().findFragmentById(R.id.purchase_history_fragment_layout);
            }

            // The closed notice is shown after the layout is built, so the screen stays visible
            // behind the dialog.
            if(!store.isOpenNow())
            {
                showStoreIsClosedDialog();
            }
        }
    }

    /**
     * Called by the fragment once it exists. showHistory and showFavoriteOrders call into
     * purchaseHistoryFragment, so the first tab is drawn here rather than in onCreate.
     */
    @Override
    public void onPurchaseHistoryFragmentCreated() {

        Log.v(TAG, "onPurchaseHistoryFragmentCreated()");

        // Show active tab
        showTab();
    }

    private void showTab() {

        // Shared by the fragment-created and refresh callbacks. Each case redraws the tab and
        // reloads its data: the info tab reloads distance and menu, the order tabs ask the
        // fragment for orders again.
        switch (activeTab) {
            case info    :  showInfo(); break;
            case history :  showHistory(); break;
            case favorites :  showFavoriteOrders(); break;
        }
    }

    private void setUpPurchaseHistoryFragment() {

        Log.v(TAG, "setUpFragment()");

        // A new fragment is created only on a fresh launch. commit() runs the add later, and the
        // fragment's creation callback then triggers showTab.
        purchaseHistoryFragment = new PurchaseHistoryFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Add the fragment to the activity.
        fragmentTransaction.add(R.id.purchase_history_fragment_layout, purchaseHistoryFragment);
        fragmentTransaction.commit();
    }

    private void setUpMapIfNeeded() {
        Log.v(TAG, "setUpMapIfNeeded()");
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.store_location_map);
        // The map fragment is part of the layout, so it is found by id and not created.
        // getMapAsync later calls onMapReady on this screen.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        Log.v(TAG, "onMapReady(...)");
        // Keeps the map for later use, then centres and pins it on the store.
        mMap = map;
        setUpMap();
    }

    private void setUpMap() {

        Log.v(TAG, "setUpMap()");

        // Gets address.
        if(store.getAddress()!=null)
            storeLocation = new LatLng(store.getAddress().getLatitude().floatValue(), store.getAddress().getLongitude().floatValue());

        // All user gestures and zoom controls are switched off, so the map stays fixed on the
        // store.
        UiSettings uiSettings = mMap.getUiSettings();

        // Disables zoom controls and gestures; map clicks are handled separately.

        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setScrollGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);

        // For example, with a zoom of 15.0f the camera jumps without animation to the store's
        // coordinates. Clicks are only wired up when there is a position to open.
        if(storeLocation != null) {

            // Adds a marker at the current location for this store.
            mMap.addMarker(new MarkerOptions()
                            .position(storeLocation)
                            .title(store.getStoreName())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin))
            );

            // Moves the camera to the current location.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(storeLocation, 15.0f));

            // Clicking the map or the marker opens the store location in a maps app.
            mMap.setOnMapClickListener(this);
            // Both listeners lead to mapClicked, so a tap anywhere on the map or on the pin opens
            // the same external view.
            mMap.setOnMarkerClickListener(this);
        }
    }

    @Override
    public void onMapClick(LatLng point) {

        // Any tapped point is ignored; only the store's own coordinates are used.
        mapClicked();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Opens the external map first; the false below then lets the map run its own marker
        // handling as well.
        mapClicked();

        // Return false to keep the default marker behavior.
        return false;
    }

    public void mapClicked() {

        Log.d(TAG, "mapClicked(...)");

        // Opens the store location with a pin labelled by the street in a maps app.
        if (store.getAddress() != null) {

            // This builds a geo URI that centres on the store and drops a pin labelled by the
            // street. For example, latitude 40.0, longitude -75.0 and street "Main" give
            // "geo:40.0,-75.0?q=40.0,-75.0(Main)". The street is encoded, all but its spaces.
            String uri = "geo:" + store.getAddress().getLatitude() + "," + store.getAddress().getLongitude() + "?q=" + store.getAddress().getLatitude() + "," + store.getAddress().getLongitude() + "(" + Uri.encode(store.getAddress().getStreet(), " ") + ")";
            // ACTION_VIEW with a geo URI hands the location to whatever installed app handles it.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        }
    }

    /**
     * Fills the parts of the screen that do not depend on the active tab: address, phone, hours,
     * tab buttons and drawer styling. Address fields are filled only when an address exists,
     * otherwise they keep their layout defaults.
     */
    private void updateUI()
    {
        Log.v(TAG, "updateUI()");

        Typeface tf = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

        // Shows the store address and phone number.

        if (store.getAddress() != null)
        {
            TextView textView_street = (TextView) findViewById(R.id.textView_street);
            textView_street.setText(store.getAddress().getStreet());
            textView_street.setTypeface(tf);

            TextView textView_citystate = (TextView) findViewById(R.id.textView_citystate);
            textView_citystate.setText(store.getAddress().getCity() + ", " + store.getAddress().getState());
            textView_citystate.setTypeface(tf);

            TextView textView_zipcode = (TextView) findViewById(R.id.textView_zipcode);
            textView_zipcode.setText(store.getAddress().getPostalCode());
            textView_zipcode.setTypeface(tf);

            TextView store_location_phone = (TextView) findViewById(R.id.store_location_phone);
            store_location_phone.setText(store.getAddress().getPhone());
            store_location_phone.setTypeface(tf);
        }

        // Get text view for hours of operations.
        TextView textView_hours = (TextView) findViewById(R.id.textView_hrs_of_operation);
        // Only the typeface is set here; the per-day texts are written by showStoreHours.
        textView_hours.setTypeface(tf);

        // Show store hours
        showStoreHours(store);

        // Gets text view for distance.
        store_location_distance = (TextView) findViewById(R.id.store_location_distance);
        // The distance view is kept in a field because showInfo writes its text each time the info
        // tab is shown.
        store_location_distance.setTypeface(tf);

        // Gets buttons.
        tab_info = (ToggleButton) findViewById(R.id.btn_info);
        tab_info.setTypeface(tf);

        tab_purchases = (ToggleButton) findViewById(R.id.btn_purchases);
        tab_purchases.setTypeface(tf);

        tab_favorders = (ToggleButton) findViewById(R.id.btn_favorders);
        tab_favorders.setTypeface(tf);

        // When ordering is off, all three tab buttons are hidden, but the views they switch
        // between are still chosen by switchTabs through activeTab.
        if (!HaloServices.getInstance().getPreferencesService().isOrderingEnabled()) {

            // Hide in-app ordering buttons.
            tab_info.setVisibility(ImageButton.GONE);
            tab_purchases.setVisibility(ImageButton.GONE);
            tab_favorders.setVisibility(ImageButton.GONE);
        }





        // Sets the transparency on the sliding drawer.

        RelativeLayout linearLayout_handle = (RelativeLayout) findViewById(R.id.linearLayout_handle);
        // The drawer handle and, below, the drawer content both get the current theme background
        // passed through UiService.adjustAlpha with 0.95f, so the two match.
        linearLayout_handle.setBackgroundColor(UiService.adjustAlpha(UiService.getCurrentThemeBackgroundColor(this), 0.95f));

        // Set up sliding drawer for store hours in info page.
        slidingDrawer_storehours = (SlidingDrawer) findViewById(R.id.slidingDrawer_storehours);
        // The open and close callbacks swap the handle arrow image, so the listeners must be set
        // before the user can drag the drawer.
        slidingDrawer_storehours.setOnDrawerOpenListener(this);
        slidingDrawer_storehours.setOnDrawerCloseListener(this);
        handle = (ImageView) findViewById(R.id.handle);

        // Sets the transparency on the sliding drawer.
        RelativeLayout storehours_content = (RelativeLayout) findViewById(R.id.storehours_content);
        storehours_content.setBackgroundColor(UiService.adjustAlpha(UiService.getCurrentThemeBackgroundColor(this), 0.95f));
    }

    // ############################################################################################
    //
    // UI flow
    //
    // ############################################################################################

    private void findTopLevelMenuCategories() {
        Log.v(TAG, "findTopLevelMenuCategories()");
        // The menu service answers through the callback, so the rows are filled in after this
        // method has returned. An error triggers an authentication check, but the row list is
        // still cleared and rebuilt from whatever categories came back.
        HaloServices.getInstance().getMenuService().findTopLevelMenuCategories(this, store, new MenuService.PartialMenuServiceDelegate() {
            @Override
            public void didFindTopLevelMenuCategories(List<MenuCategory> menuCategories, DataError error) {

                // Check that authentication is still valid when the request fails
                if(error!=null)
                {
                    ((WalletMasterApplication) getApplication()).checkUserIsAuthenticated(StoreLocationActivity.this);
                }

                // Clearing first means a repeat call (each time the info tab is shown) replaces
                // the rows instead of appending duplicates. A null category list leaves the menu
                // empty.
                layout_menu.removeAllViews();

                // Add a row per category
                if (menuCategories != null) {
                    for (int i = 0; i < menuCategories.size(); i++) {
                        MenuRow menuRow = new MenuRow(StoreLocationActivity.this, i);

                        MenuCategory menuCategory = menuCategories.get(i);
                        menuRow.setMenuCategoryElement(menuCategory);
                        menuRow.update();

                        // The background depends on the row's position. A single row gets the
                        // first-and-last shape. With three rows, index 0 gets the first shape,
                        // index 1 the middle one and index 2 the last.
                        if (menuCategories.size() == 1) {
                            menuRow.getChildAt(0).setBackgroundResource(R.drawable.bk_menu_row_1stlst);
                        } else if (i == 0) {
                            menuRow.getChildAt(0).setBackgroundResource(R.drawable.bk_menu_row_1st);
                        } else if (i == (menuCategories.size() - 1)) {
                            menuRow.getChildAt(0).setBackgroundResource(R.drawable.bk_menu_row_lst);
                        } else {
                            menuRow.getChildAt(0).setBackgroundResource(R.drawable.bk_menu_row);
                        }
                        layout_menu.addView(menuRow);
                    }
                }
            }
        });
        Log.v(TAG, "Returning from findTopLevelMenuCategories() ...");
    }

    /**
     * Turns one day's accumulated text into "Day: hours" in size 12 text with the normal typeface.
     */
    private void buildStoreHoursView(TextView textView, String day, String hours) {

        Typeface tf = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

        // An empty string means no Hours entry matched that day, so the day is shown as closed.
        if (hours.isEmpty()) {
            hours = "CLOSED";
        } else {
            // Each period was appended with a trailing "; ". Cutting at the last ';' drops that
            // final separator. For example, periods A and B build "A; B; ", and this leaves "A;
            // B", shown as "Monday: A; B".
            int endIndex = hours.lastIndexOf(";");
            if (endIndex != -1) {
                hours = hours.substring(0, endIndex);
            }
        }

        textView.setText(day + ": " + hours);
        textView.setTypeface(tf);
        textView.setTextSize(12);
    }


    /**
     * Groups all Hours entries by day of week and writes one line per day into the drawer's seven
     * text views.
     */
    private void showStoreHours(Store store) {

        Log.v(TAG, "showStoreHours(): " + store.getStoreHours());

        String sunday_hours = "";
        String monday_hours = "";
        String tuesday_hours = "";
        String wednesday_hours = "";
        String thursday_hours = "";
        String friday_hours = "";
        String saturday_hours = "";

        // Calculates store hours
        for (Hours h : store.getStoreHours()) {
            // Day 0 is Sunday through day 6 Saturday. Several entries for the same day are joined
            // in list order, and values outside 0 to 6 match no case and are skipped.
            switch (h.getDayOfWeek()) {
                case (0):
                    sunday_hours = sunday_hours + store.formatStoreHours(h.getOpenTime(), h.getCloseTime()) + "; ";
                    break;
                case (1):
                    monday_hours = monday_hours + store.formatStoreHours(h.getOpenTime(), h.getCloseTime()) + "; ";
                    break;
                case (2):
                    tuesday_hours = tuesday_hours + store.formatStoreHours(h.getOpenTime(), h.getCloseTime()) + "; ";
                    break;
                case (3):
                    wednesday_hours = wednesday_hours + store.formatStoreHours(h.getOpenTime(), h.getCloseTime()) + "; ";
                    break;
                case (4):
                    thursday_hours = thursday_hours + store.formatStoreHours(h.getOpenTime(), h.getCloseTime()) + "; ";
                    break;
                case (5):
                    friday_hours = friday_hours + store.formatStoreHours(h.getOpenTime(), h.getCloseTime()) + "; ";
                    break;
                case (6):
                    saturday_hours = saturday_hours + store.formatStoreHours(h.getOpenTime(), h.getCloseTime()) + "; ";
                    break;
            }
        }

        // Sunday hours
        TextView textView_sun = (TextView) findViewById(R.id.textView_sun);
        // Days are written in the fixed order Sunday to Saturday, whatever order the Hours entries
        // came in.
        buildStoreHoursView(textView_sun, "Sunday", sunday_hours);

        // Monday hours
        TextView textView_mon = (TextView) findViewById(R.id.textView_mon);
        buildStoreHoursView(textView_mon, "Monday", monday_hours);

        // Tuesday hours
        TextView textView_tue = (TextView) findViewById(R.id.textView_tue);
        buildStoreHoursView(textView_tue, "Tuesday", tuesday_hours);

        // Wednesday hours
        TextView textView_wed = (TextView) findViewById(R.id.textView_wed);
        buildStoreHoursView(textView_wed, "Wednesday", wednesday_hours);

        // Thursday hours
        TextView textView_thu = (TextView) findViewById(R.id.textView_thu);
        buildStoreHoursView(textView_thu, "Thursday", thursday_hours);

        // Friday hours
        TextView textView_fri = (TextView) findViewById(R.id.textView_fri);
        buildStoreHoursView(textView_fri, "Friday", friday_hours);

        // Saturday hours
        TextView textView_sat = (TextView) findViewById(R.id.textView_sat);
        buildStoreHoursView(textView_sat, "Saturday", saturday_hours);
    }

    // Marks or unmarks the store as favorite based on the toggle state.

    public void togglelocation(View v) {

        Log.v(TAG, "togglelocation(...)");

        // The view is expected to be a ToggleButton, and its checked state after the click is
        // passed on as the new favorite flag.
        ToggleButton tg = (ToggleButton) v;

        FavoriteStoreManager.getInstance().setFavorite(this, store, tg.isChecked());

    }

    // ############################################################################################
    //
    // UI events
    //
    // ############################################################################################

    public void toggle(View v) {

        // Wired from the three tab buttons. The id chooses the tab, and an id matching none of
        // them does nothing.
        ToggleButton tg = (ToggleButton) v;

        if (tg.getId() == R.id.btn_info) {
            Log.v(TAG, "Info Button is clicked");
            showInfo();
        } else if (tg.getId() == R.id.btn_purchases) {
            Log.v(TAG, "Purchase Button is clicked");
            showHistory();
        } else if (tg.getId() == R.id.btn_favorders) {
            Log.v(TAG, "Fav Order Button is clicked");
            showFavoriteOrders();
        }
    }

    private void showInfo() {

        Log.v(TAG, "showInfo()");

        // The tab state is switched first. The map is requested again, and the favorite star is
        // refreshed from the store's current flag.
        switchTabs(true, false, false);
        setUpMapIfNeeded();
        setFavoriteStoreButton(store.isFavorite());

        // Computes distance to store
        if (store.getAddress() != null) {

            // Without a last known location the distance text stays empty, clearing any earlier
            // value.
            Location location = WalletMasterApplication.getInstance().getLastKnownLocation();
            String distanceText = new String();
            if (store.getAddress()!=null && location!=null) {
                // Computes distance
                double distance;
                // Only the country code "US" gives miles; every other code gives kilometres. A
                // computed 1.25 in the US becomes "1.25 mi from location".
                if (WalletMasterApplication.getInstance().getCountryCode().equals("US")) {
                    distance = SystemUtil.calculateDistance(store.getAddress().getLatitude().floatValue(),
                            store.getAddress().getLongitude().floatValue(),
                            location.getLatitude(),location.getLongitude(),2, SystemUtil.MILES);
                    distanceText = distance + " mi from location";
                } else {
                    distance = SystemUtil.calculateDistance(store.getAddress().getLatitude().floatValue(),
                            store.getAddress().getLongitude().floatValue(),
                            location.getLatitude(),location.getLongitude(),2, SystemUtil.KM);
                    distanceText = distance + " km" + " from location";
                }
            }
            Log.d(TAG, "Distance to " + store.getStoreName() + " is " + distanceText);
            // The menu reload and the analytics screen report below only run when the store has an
            // address.
            store_location_distance.setText(distanceText);

            // Loads the store's top-level menu categories.
            findTopLevelMenuCategories();

            ((WalletMasterApplication) getApplication()).reportScreenToGoogleAnalytics(getString(R.string.ga_screen_location_details));
        }
    }

    private void showFavoriteOrders() {

        Log.v(TAG, "showFavoriteOrders()");

        // The favorites tab reuses the same fragment as the history tab, with
        // setAllowPostToFacebook(false) and the ORDER_FAVORITE filter for this store.
        switchTabs(false, false, true);

        // Disable posting to Facebook
        purchaseHistoryFragment.setAllowPostToFacebook(false);
        purchaseHistoryFragment.getOrders(OrderDetails.ORDER_FAVORITE, store);
    }

    private void showHistory() {

        Log.v(TAG, "showHistory()");

        switchTabs(false, true, false);

        // Enable posting to Facebook
        purchaseHistoryFragment.setAllowPostToFacebook(true);
        // Same fragment as the favorites tab, but with setAllowPostToFacebook(true) and the
        // ORDER_ALL filter.
        purchaseHistoryFragment.getOrders(OrderDetails.ORDER_ALL, store);
    }

    /**
     * Exactly one argument is expected to be true. Each button's checked state and colours follow
     * its flag, and the first true flag picks activeTab and which layout is visible. For example,
     * (false, true, false) selects history, hides the info layout and shows the fragment's layout.
     */
    private void switchTabs(boolean info, boolean purchases, boolean favorites) {

        Log.v(TAG, "switchTabs()");

        tab_info.setChecked(info);
        // The selected tab is made non-clickable, so tapping it again cannot fire toggle and
        // reload the same tab.
        tab_info.setClickable(!info);
        applyColorsToTab(tab_info, info);

        tab_purchases.setChecked(purchases);
        tab_purchases.setClickable(!purchases);
        applyColorsToTab(tab_purchases, purchases);

        tab_favorders.setChecked(favorites);
        tab_favorders.setClickable(!favorites);
        applyColorsToTab(tab_favorders, favorites);

        // With all three flags false, the buttons are still updated but activeTab and the visible
        // layout stay unchanged.
        if (info) {
            // Show info
            activeTab = Tab.info;
            purchase_history_fragment_layout.setVisibility(View.GONE);
            linearLayout_info.setVisibility(View.VISIBLE);
        } else if (purchases) {
            // Show history view
            activeTab = Tab.history;
            linearLayout_info.setVisibility(View.GONE);
            purchase_history_fragment_layout.setVisibility(View.VISIBLE);
        } else if (favorites) {
            // Show history view
            activeTab = Tab.favorites;
            linearLayout_info.setVisibility(View.GONE);
            purchase_history_fragment_layout.setVisibility(View.VISIBLE);
        }
    }

    private void applyColorsToTab(ToggleButton tab, boolean checked) {

        // Sets background of buttons based on current theme.

        if (appTheme != null) {
            // The selected tab gets the transparent colour and the others get the theme accent
            // colour. Without a theme, backgrounds are left as they are.
            tab.setBackgroundColor(checked ? this.getResources().getColor(R.color.default_transparent_color) : Color.parseColor(appTheme.getAccentColor()));
        }

        if (checked) {
            // Sets text color based on default ToggleButton color.
            ToggleButton t = new ToggleButton(this);
            ColorStateList colors = t.getTextColors();
            tab.setTextColor(colors);
        } else {
            UiService.applyTextThemeToTextView(tab);
        }
    }

    private void showMenu(int index) {

        Log.v(TAG, "showMenu(...)");

        // The index passed on is the row's position in the category list from
        // findTopLevelMenuCategories.
        MenuActivity.startNewInstance(this, store, index, false);
    }

    public void menuRowClicked(View v) {

        // Opens the menu for the clicked row
        MenuRow menuRow = (MenuRow) v.getParent();
        // The clicked view sits inside a MenuRow, whose index is the loop position it was built
        // with.
        showMenu(menuRow.getIndex());
    }

    @Override
    public void onDrawerOpened() {

        Log.v(TAG, "onDrawerOpened() ...");

        // Arrow down while open and arrow up while closed show which way the drawer will move
        // next.
        handle.setBackgroundResource(R.drawable.ic_arrow_down);
    }

    @Override
    public void onDrawerClosed() {

        Log.v(TAG, "onDrawerClosed() ...");

        handle.setBackgroundResource(R.drawable.ic_arrow_up);
    }

    // Leaves the screen, asking for confirmation first when the cart has items
    public void onHomeButtonClicked(View v) {

        Log.v(TAG, "onHomeButtonClicked(...)");

        // If the order has items, ask before leaving
        if (ConsumerSession.getInstance().getOrder().getOrderLineItems().size() > 0) {

            // The message wraps the store name between two string resources. Only OK leaves
            // through onBackPressed, and cancel keeps the current order.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.alert_clear_cart_message1) + " " + store.getStoreName() + "? " + getString(R.string.alert_clear_cart_message2))
                    .setTitle(getString(R.string.alert_clear_cart_title));
            builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Calls onBackPressed directly instead of sending a key event, so onKeyDown's
                    // interception is not triggered again.
                    StoreLocationActivity.this.onBackPressed();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Stay on this screen
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Cart is empty
            onBackPressed();
        }
    }

    private void showStoreIsClosedDialog() {

        Log.v(TAG, "showStoreIsClosedDialog()");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Only informational: OK simply closes the dialog and the screen stays usable.
        builder.setMessage(store.getStoreName() + " " + getString(R.string.info_store_closed_message))
                .setTitle(getString(R.string.btn_info));
        builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });

        // Create and show the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.v(TAG, "onKeyDown(...)");

        // The back key is consumed here and routed through the same cart check as the home button.
        // The null view is never read by onHomeButtonClicked.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onHomeButtonClicked(null);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onFavoriteCheck(View v) {

        Log.v(TAG, "onFavoriteCheck(...)");

        // A null count skips the guard below, so removal is then always allowed.
        Integer storeCount = WalletMasterApplication.getInstance().getStoreCount();

        // If the user picks the last card left, we do not allow them to remove it at this time.
        if (store.isFavorite() && (storeCount != null) && (storeCount <= 1)) {

            // Alert the user they cannot do this.

            DialogUtils.showAlert(this,
                    getString(R.string.alert_remove_card_title),
                    getString(R.string.alert_remove_card_message),
                    getString(R.string.alert_ok));

            return;
        }

        // The changed flag is set before either service call. Both service calls pass a null
        // callback, and the local favorite flag is flipped at once without waiting for a result.
        if (!store.isFavorite()) {

            FavoriteStoreManager.getInstance().setFavoritesChanged(true);
            HaloServices.getInstance().getStoreService().addFavoriteStore(this, store, null);
            store.setFavorite(true);

        } else {

            FavoriteStoreManager.getInstance().setFavoritesChanged(true);
            HaloServices.getInstance().getStoreService().deleteFavoriteStore(this, store, null);
            FavoriteStoreManager.getInstance().removeCard(store);
            // Removing also drops the store through removeCard on the manager before the local
            // flag is cleared, and the star below then follows the new flag.
            store.setFavorite(false);
        }

        setFavoriteStoreButton(store.isFavorite());
    }

    private void setFavoriteStoreButton(boolean isFavorite) {

        // Only the image changes; the button's click handling is the same in both states.
        if (isFavorite) {
            favorite_store_button.setImageResource(R.drawable.favorite_card_star);
        } else {
            favorite_store_button.setImageResource(R.drawable.favorite_card_star_off);
        }
    }
    // ############################################################################################
    //
    // Accessors
    //
    // ############################################################################################

    public static StoreLocationActivity getInstance() {
        // Returns the most recent store screen created with a valid store, or null once that
        // screen has been destroyed.
        return instance;
    }

    public Tab getActiveTab() {
        return activeTab;
    }

    /**
     * These setters only change the field. What is shown changes only when showTab next runs,
     * through the fragment-created or refresh callback.
     */
    public void setActiveTabInfo() {
        activeTab = Tab.info;
    }

    public void setActiveTabHistory() {
        activeTab = Tab.history;
    }

    public void setActiveTabFavorites() {
        activeTab = Tab.favorites;
    }

    // ############################################################################################
    //
    // Events
    //
    // ############################################################################################

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results from started activities are not handled here; they are only passed on to the
        // base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {

        // Only this screen's own reference is cleared; a newer store screen keeps its own.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRefreshRequested() {

        // Called by the fragment when it asks for fresh data; redraws whichever tab is active and
        // reloads its contents.
        showTab();
    }



}
