// Stand-in for Google Play services Maps: a camera move, applied by GoogleMap.moveCamera and
// animateCamera. Made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** The camera after this update, on the given map. */
    abstract CameraPosition apply(GoogleMap map);
}
