/*
 * Starts location updates for one SmartLocationListener, preferring the network provider and
 * falling back to GPS only when network is disabled or its setup throws. startLocationQuery
 * registers the listener, stores the provider's cached fix in lastLocation and sets the network
 * flag that the getters expose; stopLocationQuery unregisters the listener. getLastLocation
 * returns null until startLocationQuery has stored a fix.
 */
package com.brideza.walletmaster.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

public class SmartLocationManager {
    private final String TAG =  getClass().getName();

    private SmartLocationListener smLocationListener;
    private LocationManager locationManager;
    private boolean isNetworkProviderEnabled;
    private Location lastLocation;

    public SmartLocationManager(Context context, SmartLocationListener smLocationListener){
        this.smLocationListener = smLocationListener;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns true if network updates were requested, otherwise whether GPS updates were, and
     * false when neither provider is enabled. An exception from either attempt, such as a
     * SecurityException when location permission is missing, is logged verbosely and treated as
     * that provider failing.
     */
    public boolean startLocationQuery(long minTime, float minDistance){
        boolean isGpsProviderEnabled = false;

        try {
            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER
                        , minTime
                        , minDistance
                        , smLocationListener
                );

                isNetworkProviderEnabled = true;
                // The cached fix may be null, and then the listener is not told.
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if(lastLocation != null)
                    smLocationListener.setLastKnownLocation(lastLocation);

                // The network provider is enough, GPS is only a fallback
                return true;
            }
            else
            {
                // The alert is sent before GPS is tried, so the listener hears about the disabled
                // network provider even when GPS then succeeds.
                smLocationListener.alertProviderDisabled(LocationManager.NETWORK_PROVIDER);
                isNetworkProviderEnabled = false;
            }
        }
        catch(Exception e){
            Log.v(TAG, e.toString(), e);
        }

        try {
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER
                        , minTime
                        , minDistance
                        , smLocationListener
                );
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // In this branch the cached fix is passed on even when it is null, so the listener
                // must accept null.
                smLocationListener.setLastKnownLocation(lastLocation);
                isGpsProviderEnabled = true;
            }
        }
        catch(Exception e){
            Log.v(TAG, e.toString(), e);
        }
        // If the network request threw, isNetworkProviderEnabled keeps its earlier value and GPS
        // alone decides the result.
        return isGpsProviderEnabled;
    }



    public Location getLastLocation(){
        return lastLocation;
    }

    /**
     * Unregisters the listener from every provider; lastLocation and the network flag keep their
     * values.
     */
    public void stopLocationQuery(){
        locationManager.removeUpdates(smLocationListener);
    }

    public boolean isNetworkProviderEnabled(){
        return isNetworkProviderEnabled;
    }

}
