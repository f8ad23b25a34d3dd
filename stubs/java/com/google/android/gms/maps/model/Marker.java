// Stand-in for Google Maps' Marker: Google Play services' map renderer is not on these machines.
package com.google.android.gms.maps.model;

/**
 * A marker on the map, made by GoogleMap.addMarker. Equality is identity, so markers can be
 * map keys.
 */
public final class Marker {

    private final MarkerOptions options;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    /** Marks the info window as open; the stand-in draws nothing. */
    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** @return the options the marker was made from (icon, anchor): test-facing */
    public MarkerOptions getOptions() {
        return options;
    }
}
