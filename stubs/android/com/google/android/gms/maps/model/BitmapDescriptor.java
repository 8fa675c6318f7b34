// Stand-in for Google Play services Maps: a marker image, kept as the drawable resource id or the
// bitmap it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** Stand-in only: null when made from a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
