package com.brideza.walletmaster.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.brideza.walletmaster.R;
import com.brideza.walletmaster.activities.welcometour.WelcomeTourActivity;
import com.brideza.walletmaster.defines.IDefine;
import com.brideza.walletmaster.location.SmartLocationListener;
import com.brideza.walletmaster.location.SmartLocationManager;
import com.brideza.walletmaster.service.HaloMobileLib;
import com.brideza.walletmaster.service.HaloServices;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * <p>The android Application class for the app, where all global information
 * is initialized.
 * </p><p>
 * A sub-class of MultiDexApplication.
 * </p>
 */
public class WalletMasterApplication
        extends MultiDexApplication
        implements SmartLocationListener {

    /** The instance of this class. */
    static WalletMasterApplication instance = null;

    // This should really be final, but I can't create it until onCreate()...
    /**
     * The Smart location manager for the app.
     */
    private SmartLocationManager smLocationManager;

    /**
     * The last known location reported by the location listener.
     */
    private Location lastKnownLocation;

    /** The country code corresponding to the device location. */
    private String countryCode;

    /** The number of stores. */
    private Integer storeCount;

    /** The name of this class. */
    private final String TAG = getClass().getName();

    /**
     * Mapping for analytics trackers.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Installs MultiDex support for this application.
     *
     * @param base The base context for this application.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files before onCreate() touches classes that may live in them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate()");
        super.onCreate();

        // Set first, so that getInstance() works for everything below and for the fonts and tasks
        // started later.
        instance = this;

        String protocol = getString(R.string.protocol);
        String hostname = getString(R.string.hostname);
        String path = getString(R.string.path);

        try {
            HaloMobileLib.initialize(String.format("%s://%s/%s", protocol, hostname, path),
                    IDefine.Brand_Const.APPNAME,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
                    "Android",
                    Build.VERSION.RELEASE,
                    getPackageName(),
                    this);
        } catch (PackageManager.NameNotFoundException nnfe) {
            // If the package info lookup fails, HaloMobileLib is not initialized but startup
            // continues.
            nnfe.printStackTrace();
        }

            // This application is the listener, so location updates land in onLocationChanged()
            // and setLastKnownLocation().
            smLocationManager = new SmartLocationManager(this, this);
        // Start the Smart location manager, query the location every second
        smLocationManager.startLocationQuery(IDefine.Constants.LOCATION_UPDATE_MIN_INTERVAL,
                IDefine.Constants.LOCATION_UPDATE_MIN_DISTANCE);

        // Default country code, replaced later if the geocoder finds one.
        countryCode = "US";
        // The default code must be set before this line because the task falls back to it. The
        // location is captured now; if it is still null, the geocoder is not called and "US"
        // stays.
        new GetCountryTask(lastKnownLocation, getApplicationContext()).execute();

        // Set the Google Analytics log level.
        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

        // Facebook sdk initialization
        Log.i(TAG, "FacebookSdk.sdkInitialize");
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

	// Getter/setter ..................................................
    
    /** A static getter for the singleton Application class.
     * 
     * @return The single instance of this Application class. Every call
     * on this method will return the same object.
     */
    public static WalletMasterApplication getInstance() {
        // Thrown if called before onCreate(), for example from attachBaseContext().
        if (instance == null) {
            throw new NullPointerException(
                    "instance not ready, "
                            + "have you refered to this class in your "
                            + "<Application name> in the manifest?");
        }
        return instance;
    }
    
    /** Returns the BaseUrl. 
     * @return The base url to get the desired REST content from. 
     */
    public String getBaseUrl() {
        String protocol = getString(com.brideza.walletmaster.R.string.protocol);
        String hostname = getString(com.brideza.walletmaster.R.string.hostname);
        String path = getString(com.brideza.walletmaster.R.string.path);

	    // Unlike the URL given to HaloMobileLib, this one ends with a slash.
	    return String.format("%s://%s/%s/", protocol, hostname, path);  
 	}
	
 	/** Return the last known location from the smart location manager.
 	@return The last known location, if the listener is active. Null if it 
	 * has not been defined yet.
	 * */
	public Location getLastKnownLocation() {
		return lastKnownLocation;
	}
	
	// For every new location trigger, store the location
	@Override
	public void onLocationChanged(Location currentLocation) {
		// Each update replaces the previous location; there is no filtering.
		lastKnownLocation = currentLocation;
    }

	@Override
	public void setLastKnownLocation(Location location) {
		lastKnownLocation=location;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	@Override
	public void alertProviderDisabled(String provider) {
	}
	
// Getters/setters ................................................	    
	
	/**
	 * Get the country code.
	 * @return The two-letter ISO 3166 country code.
	 */
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * Sets the two-letter ISO 3166 country code.
	 * @param countryCode The two letter code to set it to.
	 */
	public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
   }
	
	/**
	 * Returns the number of stores.
	 * @return The number of stores currently available.
	 */
	public Integer getStoreCount() {
		return storeCount;
	}

	/**
	 * Set the stored number of stores.
     * @param storeCount The number of stores (as an Integer) to set it to.
	 */
	public void setStoreCount(Integer storeCount) {
		this.storeCount = storeCount;
	}

    /** Used in the type of google analytics we will be using. */
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
    }

    /** Allows us to get the trackers of various types, if we wanted
     *  to.
     * @param trackerId - The type of tracker to get.
     * @return The tracker requested.
     */
    private synchronized Tracker getTracker(TrackerName trackerId) {
        Log.v(TAG, "getTracker(" + trackerId + ")");
        if (!mTrackers.containsKey(trackerId)) {

        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            }

            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    /**
     * A general-purpose, somewhat empty function, simply used to
     * report screen change.
     * @param screenName The name of the screen to report to
     *                   Google Analytics as having been shown.
     */
    public void reportScreenToGoogleAnalytics(String screenName) {
        Log.i(TAG, "reportScreenToGoogleAnalytics(" + screenName + ")");
        Tracker t = getTracker(
                WalletMasterApplication.TrackerName.APP_TRACKER);
        // The screen name stays set on the shared tracker and applies to later hits sent through
        // it, including events.
        t.setScreenName(screenName);

        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /** Report an arbitrary user event to Google Analytics.
     *
     * @param category The string value of the category for the
     *                 event that just occurred.
     *                 For example, this can be "ActionBar".
     * @param action The string value of the action for the event that
     *               just occurred.
     *               Most event actions have the sentence form of verb-noun.
     *               For example: "click", "play" ...
     * @param label The string value of the label for the event that
     *              just occurred.
     *              Labels provide additional metadata for events, often
     *              listing the specific element being interacted with,
     *              like for example if the zoom-out button had been clicked
     *              from an ActionBar.
     */
    public void reportEventToGoogleAnalytics(
            String category, String action, String label) {

        Log.i(TAG, "reportEventToGoogleAnalytics("
                + category + " | " + action + " | " + label + ")");
        // This is the same cached tracker used for screen views, so the last screen name set goes
        // along with this event.
        Tracker t = getTracker(WalletMasterApplication.TrackerName.APP_TRACKER);

        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                // Event category (required)
                .setAction(action)
                // Event action (required)
                .setLabel(label)  // Event label
                .build());
    }


    /**
     * <p>Checks to see if the user is authenticated,
     * and if not, sends them to the welcome tour.</p>
     */
    public void checkUserIsAuthenticated(Activity callingActivity) {
        Log.v(TAG, "checkUserIsAuthenticated()");
        // Nothing happens when the user is logged in.
        if (!HaloServices.getInstance()
                .getAuthenticationService().isLoggedIn()) {

            Log.w(TAG, "User is not logged in. Running Welcome tour activity...");

            Intent welcomeTour = new Intent(
                    WalletMasterApplication.this, WelcomeTourActivity.class);
            // NEW_TASK is needed because the activity is started from the application context, not
            // an activity. CLEAR_TASK drops the existing back stack, so the user cannot navigate
            // back past the tour.
            welcomeTour.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            welcomeTour.putExtra("animate", false);
            welcomeTour.putExtra("requestSettings", false);

            Toast.makeText(
                    WalletMasterApplication.this,
                    getString(R.string.label_sign_in_to_continue),
                    Toast.LENGTH_LONG)
                    .show();
            startActivity(welcomeTour);

        }
    }

    /**
     * An AsyncTask to get the user's country code from
     * the geocoder, using the location.
     */
    private class GetCountryTask extends AsyncTask<String, Void, String> {

        /** The location to query from the geocoder. */
        private Location location;

        /**
         * The context to get the geocoding from. (e.g. getApplicationContext())
         */
        private Context context;

        /**
         * A constructor for the GetCountyTask.
         * @param location The location of the user.
         *                 If null, the current country code is kept.
         * @param context The context to get the geocoding information from.
         */
        public GetCountryTask(Location location, Context context) {
            this.location = location;
            this.context = context;
        }

        /**
         * Gets the country code from the geocoder
         * using the provided location of the user.
         * @param urls A compulsory entry for any AsyncTask's,
         *             but not used in this function.
         * @return The two-letter country code, as returned from the geocoder.
         */
        @Override
        protected String doInBackground(String... urls) {
            Log.v(TAG, "GetCountryTask doInBackground " + this.location);
            // Runs on a background thread. It reads the current code, initially "US", to use as
            // the fallback.
            String countryCd = WalletMasterApplication.this.countryCode;

            List<Address> addresses = null;
            // Addresses are localized with the device's default locale.
            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            if (this.location != null) {
                try {
                    // Asks for at most one result, and only the first address is used.
                    addresses = gcd.getFromLocation(
                            this.location.getLatitude(),
                            this.location.getLongitude(), 1);
                } catch (IOException ioe) {
                    Log.e(TAG, "Geocoder - " + ioe.getMessage());
                    // On a geocoder I/O failure, the current code is kept.
                    return countryCd;
                }
            }

            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                // If the address carries no country code, the current code is kept.
                if (address.getCountryCode() != null)
                    countryCd = address.getCountryCode(); // returns country initials
            } else {
                Log.w(TAG,
                        "Defaulting the country code to '" + countryCd + "'");
            }
            return countryCd;
        }

        /**
         * Updates the value of the WalletMasterApplication's
         * countryCode to the given value.
         * @param result The (hopefully valid) two-letter country code.
         */
		@Override
        protected void onPostExecute(String result) {
        	Log.v(TAG, "GetCountryTask onPostExecute: " + result);
            // Runs on the main thread after doInBackground() returns, overwriting any code set in
            // the meantime.
            WalletMasterApplication.getInstance().setCountryCode(result);
            Log.d(TAG, "Country code is '" + result + "'");
        }
    }

}
