// Stand-in for Google Maps' CameraUpdate: Google Play services' map renderer is not on these machines.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: either to a position, or to fit bounds with a padding in px. */
public class CameraUpdate {

    private final CameraPosition cameraPosition;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition cameraPosition, LatLngBounds bounds, int padding) {
        this.cameraPosition = cameraPosition;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** @return the target position, or null for a bounds update */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** @return the bounds to fit, or null for a position update */
    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getPadding() {
        return padding;
    }
}
