// Stand-in for Google Play services Maps: builds camera moves. newLatLngBounds picks the largest
// zoom that fits the bounds in the map view (Web Mercator, 256 px tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Builds camera moves that work out the new CameraPosition from the map when applied. newLatLng
 * keeps zoom, tilt and bearing, and newLatLngZoom clamps zoom to the map's fixed range. Both
 * newLatLngBounds forms first take off padding on each side; the form without a size also takes
 * off the map's paddings. fit then centres on the bounds and picks the largest zoom whose Mercator
 * span fits, with tilt and bearing 0.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(latLng, GoogleMap.clampZoom(zoom), current.tilt, current.bearing);
            }
        };
    }

    /** Needs the map view laid out: throws IllegalStateException while its size is 0. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                int width = map.getViewWidth();
                int height = map.getViewHeight();
                if (width == 0 || height == 0) {
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured "
                            + "for the map view. Either wait until layout has occurred or use "
                            + "newLatLngBounds(LatLngBounds, int, int, int) which allows you to specify the map's "
                            + "dimensions.");
                }
                return fit(bounds, width - map.getPaddingLeft() - map.getPaddingRight() - 2 * padding,
                        height - map.getPaddingTop() - map.getPaddingBottom() - 2 * padding);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
                                               final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return fit(bounds, width - 2 * padding, height - 2 * padding);
            }
        };
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height) {
        double west = Projection.mercatorX(bounds.southwest.longitude);
        double east = Projection.mercatorX(bounds.northeast.longitude);
        if (east < west) {
            east += 1.0;
        }
        double north = Projection.mercatorY(bounds.northeast.latitude);
        double south = Projection.mercatorY(bounds.southwest.latitude);
        // Bounds size in pixels at zoom 0.
        double spanX = (east - west) * Projection.TILE_SIZE;
        double spanY = (south - north) * Projection.TILE_SIZE;
        double zoom = GoogleMap.MAX_ZOOM;
        if (spanX > 0) {
            zoom = Math.min(zoom, log2(Math.max(1, width) / spanX));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, log2(Math.max(1, height) / spanY));
        }
        LatLng center = new LatLng(Projection.latitudeOf((north + south) / 2), (west + east) / 2 * 360.0 - 180.0);
        return new CameraPosition(center, GoogleMap.clampZoom((float) zoom), 0f, 0f);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
