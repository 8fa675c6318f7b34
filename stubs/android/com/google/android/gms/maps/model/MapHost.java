// Stand-in for Google Play services Maps (no such type in the real library): what a marker,
// circle or polyline needs from the map that holds it. The stand-in GoogleMap implements it.
package com.google.android.gms.maps.model;

public interface MapHost {

    void remove(Object drawn);

    void showInfoWindow(Marker marker);

    boolean isInfoWindowShown(Marker marker);
}
