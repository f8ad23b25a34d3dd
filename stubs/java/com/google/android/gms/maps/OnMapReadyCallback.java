// Stand-in for Google Maps' OnMapReadyCallback: Google Play services' map renderer is not on these machines.
package com.google.android.gms.maps;

/** Receives the map once it can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
