/*
 * Location listener that SmartLocationManager also feeds a cached last fix and disabled-provider
 * alerts.
 */
package com.brideza.walletmaster.location;

import android.location.Location;
import android.location.LocationListener;

public interface SmartLocationListener extends LocationListener {
    public void setLastKnownLocation(Location location);
    public void alertProviderDisabled(String provider);
}
