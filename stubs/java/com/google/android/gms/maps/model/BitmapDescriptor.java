// Stand-in for Google Maps' BitmapDescriptor: Google Play services' map renderer is not on these machines.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image: a bitmap, or a drawable resource id. */
public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** @return the bitmap, or null for a resource image */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** @return the drawable resource id, or 0 for a bitmap image */
    public int getResourceId() {
        return resourceId;
    }
}
