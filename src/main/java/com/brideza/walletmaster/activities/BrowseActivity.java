package com.brideza.walletmaster.activities;

import android.Manifest;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brideza.walletmaster.R;
import com.brideza.walletmaster.activities.profile.UserProfileActivity;
import com.brideza.walletmaster.activities.scanandpay.ScanAndPayActivity;
import com.brideza.walletmaster.activities.scanandpay.ScanAndPayGetStartedActivity;
import com.brideza.walletmaster.activities.welcometour.WelcomeTourActivity;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.ConsumerProfile;
import com.brideza.walletmaster.domain.ConsumerUser;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.Tender;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.ImageService;
import com.brideza.walletmaster.service.PaymentMethodService;
import com.brideza.walletmaster.service.ProfileService;
import com.brideza.walletmaster.service.StoreService;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.ui.adapter.SearchedStoreLocationAdapter;
import com.brideza.walletmaster.utils.ConsumerSession;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.WalletMasterApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BrowseActivity allows the user to search and select stores.
 */
public class BrowseActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
	private static final String TAG = BrowseActivity.class.getName();

	/**
	 * Read when the screen is created. It is null when no location was known; buildList and
	 * onMapReady branch on that.
	 */
	private Location USER_LOCATION = WalletMasterApplication.getInstance().getLastKnownLocation();

    // Request code for location permission request.
    static final int PERMISSION_REQUEST_LOCATION = 101;

	/**
	 * Matched in onActivityResult to recognise results from UserProfileActivity.
	 */
	static final int MY_PROFILE_REQUEST = 1;

	private TextView nav_title;
	private TextView search_title;
	private ListView locations_list_view;
	private TextView error_msg;
	private ProgressBar _searchSpinner;

	private SearchedStoreLocationAdapter adapter;

	private boolean fetchFromServer = true;

	private LinearLayout scanAndPayLinearLayout;

	private GoogleMap mMap;

	/**
	 * Maps each marker on the map to its store; rebuilt by dropMarkers.
	 */
	private Map<Marker, Store> storeMarkerMap = new HashMap<Marker, Store>();

	/**
	 * Utility method to help start this Activity.
	 * 
	 * @param context		- the context that is starting this Activity.
	 */
	public static void startNewInstance(final Context context) {
		Log.v(TAG, "startNewInstance(...)");
		Intent intent = new Intent(context, BrowseActivity.class);
		context.startActivity(intent);
	}

	/**
	 * onCreate(...) is the starting point of this activity.  This is where all
	 * of the UI components are initiated, listeners are created and all of the
	 * initial data is retrieved.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate(...)");
		super.onCreate(savedInstanceState);
		UiService.applyApplicationTheme(this, R.style.DarkTheme, R.style.LightTheme);
		setContentView(R.layout.browse_activity);
		setupScreen();

		// Request location permissions
        requestLocationPermissions();


		// Register receivers
		LocalBroadcastManager.getInstance(this).registerReceiver(scanAndPayGiftCardReceiver, new IntentFilter("giftCardListChanged"));
	}

	/**
	 * Requests/checks the location permissions from the user
	 */
    private void requestLocationPermissions() {
        Log.v(TAG, "requestLocationPermissions()");
        // Check if the user has granted the permission
        if (!locationPermissionsGranted()) {
            // Ask the user for permission
            Log.i(TAG, "Request location permissions for the map...");
            // The result arrives in onRequestPermissionsResult, which either initializes the map
            // or loads the list without it.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
        } else {
            Log.i(TAG, "Location permissions for the map are already granted");
            initializeMap();
        }
    }

    /**
     * Checks if the user has granted a permission
     * @return If user has granted a permission
     */
    private boolean locationPermissionsGranted() {
        // Only the fine-location permission is checked here, although both are requested.
        return (ContextCompat.checkSelfPermission((this), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
	 * Refreshes the profile, session and footer whenever the activity comes to the foreground.
	 */
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume()");
		super.onResume();

		// A logged-in user can still lack a stored profile; it is fetched again so later screens
		// have a profile id.
		if(HaloServices.getInstance().getAuthenticationService().isLoggedIn() && HaloServices.getInstance().getPreferencesService().getProfile() == null) {
			// user is logged in, but consumerProfile is null --> request consumerProfile from the backend
			getConsumerProfileFallback();
		}

		// clean up the session since we are not in an order context
		ConsumerSession.getInstance().clearOrder();

		// show/hide the footer depending on if the orderConsole landing screen was shown
		if(HaloServices.getInstance().getPreferencesService().getLandingPageUrl()!= null) {
			setFooterVisible(false);
		} else {
			setFooterVisible(true);
		}

		updateTabBar();

		((WalletMasterApplication) getApplication()).reportScreenToGoogleAnalytics(getString(R.string.ga_screen_locations));
	}

	private void setFooterVisible(boolean flag) {
		LinearLayout linearLayout_footer = (LinearLayout) findViewById(R.id.linearLayout_footer);
		if(flag) {
			linearLayout_footer.setVisibility(View.VISIBLE);
		} else {
			linearLayout_footer.setVisibility(View.GONE);
		}
	}

	// Free up before Activity is destroyed
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy(...)");
		// Unregister receivers
		LocalBroadcastManager.getInstance(this).unregisterReceiver(scanAndPayGiftCardReceiver);
		super.onDestroy();
	}


	private void refreshData() {
		Log.v(TAG, "refreshData()");

		// A null query asks for all stores near USER_LOCATION.
		findStores(null);
	}

	/**
	 * Defines the userControls for each item on the page.
	 */
	private void setupScreen() {
		Log.v(TAG, "setupScreen()");
		Typeface fontTypeface = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

		nav_title = (TextView) findViewById(R.id.textView_nav_title);
		nav_title.setTypeface(fontTypeface);

		// Kept hidden until location permission is granted; initializeMap shows it.
		findViewById(R.id.linearLayout_map).setVisibility(View.GONE);

		UiService.applyThemeBackgroundToElement(findViewById(R.id.linearLayout_titlebar));
		UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_navTitle));
		UiService.applyThemeBackgroundToElement(findViewById(R.id.linearLayout_footer));

		UiService.applyTextThemeToTextView(nav_title);

		UiService.applyThemeBackgroundToElementAddAlpha(findViewById(R.id.colored_divider_line), 0.5f);

		search_title = (TextView) findViewById(R.id.search_title);
		search_title.setTypeface(fontTypeface);

		error_msg = (TextView) findViewById(R.id.error_msg);
		error_msg.setTypeface(fontTypeface);

		_searchSpinner = (ProgressBar) findViewById(R.id.progressBar_search);

		// Shown only while displaying search results.
		search_title.setVisibility(View.GONE);

		locations_list_view = (ListView) findViewById(R.id.locations_list_view);
		locations_list_view
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.v(TAG, "onItemClick(...)");
				Store store = (Store) locations_list_view.getItemAtPosition(position);

                // Check if location permissions have been granted
                // If granted, move camera to selected store, if not, open store details
				if (locationPermissionsGranted()) {
					moveCameraToStore(store);
				} else {
					StoreLocationActivity.startNewInstance(BrowseActivity.this, store, StoreLocationActivity.Tab.info);
				}
			}
		});


		scanAndPayLinearLayout = (LinearLayout) findViewById(R.id.scan_pay_button_linear_layout);

		TextView my_account_button_text = (TextView) findViewById(R.id.my_account_button_text);
		my_account_button_text.setTypeface(fontTypeface);
		// This theme is reused below for the Scan & Pay icon.
		UiService.Theme textTheme = UiService.applyTextThemeToTextView(my_account_button_text);
		ImageButton my_account_button = (ImageButton) findViewById(R.id.my_account_button);
		assignImageResourceToButton(textTheme, R.drawable.my_account_icon_light, R.drawable.my_account_icon_dark, my_account_button);

		TextView scan_pay_button_text = (TextView) findViewById(R.id.scan_pay_button_text);
		scan_pay_button_text.setTypeface(fontTypeface);
		UiService.applyTextThemeToTextView(scan_pay_button_text);
		ImageButton scan_pay_button = (ImageButton) findViewById(R.id.scan_pay_button);
		assignImageResourceToButton(textTheme, R.drawable.scan_pay_icon_light, R.drawable.scan_pay_icon_dark, scan_pay_button);
	}


	/**
	 * Requests the stores near the user, optionally filtered by a search query.
	 * @param searchQuery - the search query, or null for all stores
	 */
	private void findStores(String searchQuery) {
		StoreService storeService = HaloServices.getInstance().getStoreService();
		storeService.findStores(this, USER_LOCATION, searchQuery, new StoreService.PartialStoreServiceDelegate() {
			@Override
			public void didFindStores(List<Store> stores, final String searchQuery,
									  final DataError error) {
				// Hide the spinner - if visible - from the search page.
				_searchSpinner.setVisibility(View.INVISIBLE);

				// A failed lookup may mean the session expired, so authentication is checked
				// before the message is shown.
				if (error != null) {
					((WalletMasterApplication) getApplication()).checkUserIsAuthenticated(BrowseActivity.this);
					Log.e(TAG, "Error retrieving stores: " + error.getErrorMessage());
					error_msg.setText(error.getErrorMessage());
					error_msg.setVisibility(View.VISIBLE);
				} else {
					// An empty or null result hides the list and shows a message instead of
					// building it.
					if (stores == null || stores.size() == 0) {
						locations_list_view.setVisibility(View.GONE);
						error_msg.setText("No stores are found.");
						error_msg.setVisibility(View.VISIBLE);
					} else {
						error_msg.setVisibility(View.GONE);
						buildList(stores);
						fetchFromServer = false;
					}
				}
			}
		});
	}

	private void buildList(List<Store> stores) {
		Log.v(TAG, "buildList(...)");
		if (stores == null) {
			stores = new ArrayList<Store>();
		}

		adapter = new SearchedStoreLocationAdapter(BrowseActivity.this,
				R.layout.searched_location_row, stores);
		adapter.setCurLocation(USER_LOCATION);

		locations_list_view.setAdapter(adapter);
		locations_list_view.setVisibility(View.VISIBLE);

		// Markers are dropped before the camera moves so that moveCameraToStore can open the
		// selected store's info window.
		dropMarkers(stores);

		// Callers pass a non-empty list; the first store is the one the camera frames. Without a
		// user location the camera goes to that store alone, otherwise it fits both user and
		// store.
		if (USER_LOCATION == null) {
			moveCameraToStore(stores.get(0));
		} else {
			moveCameraToUserWithNearestStore(stores.get(0));
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v(TAG, "onKeyDown(...)");
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles the onNewIntent activity.  Only executes if the activity was
	 * launched due to a search action or event.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.v(TAG, "onNewIntent(...)");
		// Any other action is ignored, so a plain relaunch does not trigger a search.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			fetchFromServer = false;
			Log.v(TAG, "onNewIntent is called() query="+query);
			search_title.setVisibility(View.VISIBLE);
			// The raw query is appended straight after the label text.
			search_title.setText(getString(R.string.label_search_results)+query);
			_searchSpinner.setVisibility(View.VISIBLE);

			error_msg.setVisibility(View.GONE);
			findStores(query);
		}
	}


	/**
	 * Used by the Search button to start the search handling routines.
	 * 
	 * @param view		- The view that triggered the onClick(...) event.
	 */
	public void onSearchRequested(View view) {
		Log.v(TAG, "onSearchRequested(...)");
		onSearchRequested();
	}



	/**
	 * Shows or hides the Scan & Pay tab depending on the preferences.
	 */
	private void updateTabBar() {

		if(HaloServices.getInstance().getPreferencesService().isScanAndPayEnabled()) {
			scanAndPayLinearLayout.setVisibility(View.VISIBLE);
		} else {
			scanAndPayLinearLayout.setVisibility(View.GONE);
		}
	}


	private void assignImageResourceToButton(UiService.Theme textTheme, int imageId_light, int imageId_dark, ImageButton imageButton) {
		// Any theme other than DARK falls back to the light image.
		int res_id = imageId_light;
		if (textTheme == UiService.Theme.DARK) {
			res_id = imageId_dark;
		}
		if (textTheme == UiService.Theme.LIGHT) {
			res_id = imageId_light;
		}
		imageButton.setImageResource(res_id);
	}

	/**
	 * Controls the screen behavior when the user clicks on the "Scan & Pay" icon
	 * @param view - Calling UI component - the "Scan & Pay" icon
	 */
	public void onScanAndPayButtonClick(View view) {
		Log.v(TAG, "onScanAndPayButtonClick(...)");

		// Page behavior depends on if the user has any gift cards or not.
		// Get the user's list of gift cards
		getPaymentMethods();
	}

	/**
	 * Sends a request to the PaymentService for the user's list of gift cards
	 */
	private void getPaymentMethods() {
		Log.v(TAG, "getPaymentMethods(...)");

		// Dismissed in the callback, whichever way it ends.
		DialogUtils.showProgressDialog(this, getString(R.string.alert_default_loading));

		// Ask PaymentService for gift cards
		PaymentMethodService paymentService = HaloServices.getInstance().getPaymentMethodService();
		paymentService.getPaymentMethods(this, Tender.TENDER_GIFT, null, new PaymentMethodService.PartialPaymentMethodServiceDelegate() {
			@Override
			public void gotPaymentMethods(List<PaymentMethod> giftCards, DataError error) {
				DialogUtils.dismissProgressDialog();
				if (error != null) {
					Log.e(TAG, "Error: " + error.getErrorMessage());
				} else {
					Log.i(TAG, "Received user's giftCards: " + giftCards);
					// Check if user has gift cards
					if(!giftCards.isEmpty()) {
						// User has gift cards
						startDisplayBarcodeActivity(giftCards);
					} else {
						// User does not have gift cards, send to "Scan & Pay get started" explanation page
						startScanAndPayGetStartedActivity();
					}
				}
			}
		});
	}

	/**
	 * Starts the ScanAndPayActivity which displays a user's gift cards
	 * @param giftCards - User's list of gift cards
	 */
	private void startDisplayBarcodeActivity(List<PaymentMethod> giftCards) {
		Log.v(TAG, "startDisplayBarcodeActivity(...)");

		Intent intent = new Intent(this, ScanAndPayActivity.class);
		// If serialization fails, the extra is still added, with a null value.
		String giftCardsAsJson = null;
		try {
			// Convert to json
			Gson gson = new GsonBuilder().create();
			giftCardsAsJson = gson.toJson(giftCards);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		intent.putExtra("EXTRA_GIFT_CARDS_AS_JSON", giftCardsAsJson);
		startActivity(intent);
	}


	/**
	 * Starts the ScanAndPayGetStarted activity, which explains the Scan & Pay process
	 */
	private void startScanAndPayGetStartedActivity() {
		Log.v(TAG, "startScanAndPayGetStartedActivity(...)");
		Intent intent = new Intent(this, ScanAndPayGetStartedActivity.class);
		startActivity(intent);
	}


	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult(...)");
		// Receive any return data from the UserProfileActivity and check if they are logging out
		if (requestCode == MY_PROFILE_REQUEST) {
			// Result code 2 from UserProfileActivity is handled as a logout.
			if (resultCode == 2) {
				Log.d(TAG, "logged out");
				CharSequence greeting = getString(R.string.label_logged_out_success);
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(this, greeting, duration);
				toast.show();

				runWelcomeTour();
			}
		}
	}

	/**
	 * Takes the user to the Welcome Tour Activity
	 */

	private void runWelcomeTour() {
		Log.v(TAG, "runWelcomeTour()");
		// Send the user to the welcome tour
		Intent intent = new Intent(this, WelcomeTourActivity.class);
		intent.putExtra("animate", false);
		intent.putExtra("requestSettings", false);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		// Finishing this screen stops Back from returning to it after logout.
		finish();
	}

	/**
	 * Starts the UserProfileActivity Activity
	 *
	 * @param view - The View that was clicked.
	 */
	public void startUserProfileActivity(View view) {
		Log.v(TAG, "startUserProfileActivity()");
		Intent intent = new Intent(this, UserProfileActivity.class);

		startActivityForResult(intent, MY_PROFILE_REQUEST);
	}


	private void getConsumerProfileFallback() {
		Log.v(TAG, "getConsumerProfile()");

		ProfileService profileService = HaloServices.getInstance().getProfileService();
		profileService.getProfile(this, new ProfileService.PartialProfileServiceDelegate() {
			@Override
			public void gotProfile(ConsumerProfile profile, DataError error) {
				// Both conditions must hold; otherwise the user's authentication is checked again.
				if(profile!=null && error==null) {
					Log.d(TAG, "ConsumerProfile is received");

					ConsumerUser consumerUser = HaloServices.getInstance().getPreferencesService().getUser();
					// The profile id goes into the stored user before logging in, so the session
					// carries it.
					consumerUser.setProfileId(profile.getProfileId());
					HaloServices.getInstance().getAuthenticationService().logConsumerIn(consumerUser, profile);
				} else {
					Log.e(TAG, "error: " + error.getStatusCode() + ", " + error.getErrorId());
					// the profile could not be retrieved, so check whether the user is still authenticated
					((WalletMasterApplication) getApplication()).checkUserIsAuthenticated(BrowseActivity.this);
				}
			}
		});
	}

    /**
     * Shows the map container and requests the map asynchronously.
     */
    private void initializeMap() {
        Log.v(TAG, "initializeMap(...)");

        findViewById(R.id.linearLayout_map).setVisibility(View.VISIBLE);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.locations_map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.v(TAG, "onMapReady(...)");

        // Only reached through initializeMap, which runs after a location permission check or
        // grant, so the my-location layer below has a permission to rely on.
        mMap = googleMap;

        // Show the current location indicator
        mMap.setMyLocationEnabled(true);

        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        mMap.setOnInfoWindowClickListener(this);
        mMap.setOnMarkerClickListener(this);

		// Show Google Maps app button
		mMap.getUiSettings().setMapToolbarEnabled(true);

        if (USER_LOCATION != null) {
            // Starts at the user's position at city-level zoom 12 before stores load, so the later
            // animation moves from there.
            changeCamera(false, CameraUpdateFactory.newLatLngZoom((new LatLng(USER_LOCATION.getLatitude(), USER_LOCATION.getLongitude())), 12), null);
        }

        // Stores are fetched only once the map exists, so dropMarkers has a map to draw on. When
        // permission is denied, onRequestPermissionsResult loads them without a map instead.
        refreshData();
    }

	private void changeCamera(boolean animation_flag, CameraUpdate update,
							  GoogleMap.CancelableCallback callback) {
		Log.v(TAG, "changeCamera(...)");
		// A no-op while there is no map, so list clicks and store loading work without one.
		if (mMap != null) {
			if (animation_flag) {
				mMap.animateCamera(update, callback);

			} else {
				mMap.moveCamera(update);
			}
		}
	}

	// Navigates to the location of the store selected in the location list view
	private void moveCameraToStore(Store store) {
		if(store!=null && store.getAddress()!=null) {
			Log.v(TAG, "moveCameraTo "+store.getStoreName());
			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
					.target(new LatLng(store.getAddress().getLatitude(), store.getAddress().getLongitude()))      // Sets the center of the map to the store location
					.zoom(15)                   // Sets the zoom
					.bearing(0)                // Sets the orientation of the camera to north
					.tilt(50)                   // Sets the tilt of the camera to 50 degrees
					.build());

			changeCamera(true, cameraUpdate, null);

			showInfoWindowForStore(store);
		}
	}

	private void moveCameraToUserWithNearestStore(Store store){
        if(store!=null && store.getAddress()!=null) {
            Log.v(TAG, "moveCameraToUserWithNearestStore");

            // Precondition: USER_LOCATION is non-null, which buildList checks before calling.
            LatLng userLatLng = new LatLng(USER_LOCATION.getLatitude(), USER_LOCATION.getLongitude());
            LatLng nearestStoreLatLng = new LatLng(store.getAddress().getLatitude(), store.getAddress().getLongitude());

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(userLatLng).include(nearestStoreLatLng);

            // Padding of 80 dp keeps both points away from the map edges.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), ImageService.dpToPx(80, this));

            changeCamera(true, cameraUpdate, null);
        }
	}

	private void showInfoWindowForStore(Store store) {
		// Each store gets at most one marker in dropMarkers, so the reverse lookup finds that
		// marker. Stores without an address have no marker and get null here.
		Marker marker = (Marker) getKeyFromValue(storeMarkerMap, store);
		if (marker != null) {
			marker.showInfoWindow();
		}
	}

	private void dropMarkers(List<Store> stores){
		Log.v(TAG, "dropMarkers(...)");

		// Without a map (permission denied or map not ready yet), no markers are drawn, but the
		// list is still shown.
		if(mMap!=null) {
			// The map's markers and storeMarkerMap are cleared together so the map keys always
			// match the markers currently shown.
			mMap.clear();
			storeMarkerMap.clear();

			// Resize the launcher drawable into the marker bitmap
			// Resized once and shared by every marker in this pass.
			Bitmap markerIcon = HaloServices.getInstance().getImageService().resizeBitmap(getResources(), R.drawable.ic_launcher, 2);

			for (Store store : stores) {
				// Stores without an address get no marker, so they cannot be found from the map.
				if(store.getAddress()!=null) {
					Marker storeMarker = mMap.addMarker(new MarkerOptions()
									.position(new LatLng(store.getAddress().getLatitude(), store.getAddress().getLongitude()))
									.title(store.getStoreName())
									.snippet(store.getTodaysHoursAsString())
									.icon(BitmapDescriptorFactory.fromBitmap(markerIcon))
									.infoWindowAnchor(0.5f, 0.5f)
					);
					storeMarkerMap.put(storeMarker, store);
				}
			}
		}

	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Log.v(TAG, "onMarkerClick(...)");
		// Returning false keeps the map's default marker behaviour: the camera centres on the
		// marker and its info window opens.
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		Log.v(TAG, "onInfoWindowClick(...)");
		if(marker != null) {
			// Every marker on the map comes from dropMarkers, so the lookup finds the store
			// recorded for it.
			StoreLocationActivity.startNewInstance(this, storeMarkerMap.get(marker), StoreLocationActivity.Tab.info);
		}
	}

	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private final View mWindow;

		CustomInfoWindowAdapter() {
			// One view is inflated and reused for every marker. The map draws the returned view as
			// an image, so reuse does not carry state between windows.
			mWindow = getLayoutInflater().inflate(R.layout.marker_custom_info_window, null);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// Never used while getInfoWindow returns a view, because the map asks for contents
			// only when getInfoWindow returns null.
			return null;
		}


		private void render(Marker marker, View view) {
			String title = marker.getTitle();
			TextView titleUi = ((TextView) view.findViewById(R.id.title));
			titleUi.setText((title != null) ? title : "");

			TextView snippet = ((TextView) view.findViewById(R.id.store_open_snippet));

			TextView tapToOrder = ((TextView) view.findViewById(R.id.tap_to_order));
			// Markers only come from dropMarkers, which records each one in storeMarkerMap.
			Store store = storeMarkerMap.get(marker);
			if(store.isOpenNow()) {
				tapToOrder.setText(getText(HaloServices.getInstance().getPreferencesService().isOrderingEnabled() ?
								 R.string.tap_to_order : R.string.tap_for_menu));
				snippet.setTextColor(getResources().getColor(R.color.dark_green_color));
			} else {
				tapToOrder.setText(getText(R.string.tap_for_menu));
				snippet.setTextColor(getResources().getColor(R.color.dark_red_color));
			}

			snippet.setText((marker.getSnippet() != null) ? marker.getSnippet() : "");

		}

	}

    // Handles the result of the location permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION: {

                // If request is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "Access to user's location granted");

                    // Load the user's location on the map
                    initializeMap();

                } else {
                    // Permission was denied or request was cancelled
                    Log.w(TAG, "Access to user's location denied");

					// Load the page without the map
					refreshData();
                }
            }
        }
    }

	/**
	 * Linear scan that returns the first key whose value equals the given one. HashMap key order
	 * is unspecified, so if two keys map to equal values either may come back. Returns null when
	 * nothing matches, including when value is null.
	 */
	public static Object getKeyFromValue(Map hm, Object value){
		for(Object o:hm.keySet()){
			if(hm.get(o).equals(value)) {
				return o;
			}
		}
		return null;
	}

    /**
     * Each gift-card change broadcast refetches the list, which shows the progress dialog and
     * opens a Scan & Pay screen again.
     */
    private BroadcastReceiver scanAndPayGiftCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get updated list of gift cards
            getPaymentMethods();
        }
    };
}
