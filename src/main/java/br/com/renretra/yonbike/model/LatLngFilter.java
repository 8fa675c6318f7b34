/*
 * Turns a ride's positions into map points, all built in the constructor and then read through
 * getters. A position that repeats the previous coordinate is dropped unless it needs a start,
 * stop or end marker. Each kept point gets a small random offset, redrawn until no earlier point
 * shares its latitude or longitude. The same pass grows the bounds, sums the distance between kept
 * points and records which kept index gets which marker.
 */
package br.com.renretra.yonbike.model;

import android.util.SparseArray;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.fragments.BaseMapFragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Random;

/**
 * Filters the latLngs by making sure no latitude or longitude is repeated.
 */
public class LatLngFilter {
    private final ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
    /**
     * Keyed by index into latLngs, not into ride.positions, because dropped positions shift the
     * indexes.
     */
    private final SparseArray<Integer> latLngsIndexesWithMarkers = new SparseArray<Integer>();
    private final LatLngBounds bounds;
    private float calculatedDistance = 0;

    public LatLngFilter(Ride ride) {
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        Position previousPosition = null;
        LatLng previousLatLng = null;
        final Random random = new Random();

        for (int posIdx = 0; posIdx < ride.positions.size(); posIdx++) {
            Position position = ride.positions.get(posIdx);
            int resId = getMarkerResForRidePosition(position, ride, posIdx);
            // Only the last kept position is compared, so a coordinate seen earlier but not just
            // before is kept again.
            if (resId != 0 || !isSameCoordinate(previousPosition, position)) {
                // Add some minimal variation to the values
                LatLng latLng;
                // Redraws the offset until it matches no kept point on either axis; each attempt
                // scans the whole list.
                do {
                    latLng = position.getLatLng(random);
                } while (latLngsContainsSameLatOrLng(latLng));

                latLngs.add(latLng);
                boundsBuilder.include(latLng);
                if (previousLatLng != null) {
                    calculatedDistance += BaseMapFragment.calculateDistanceBetween(previousLatLng, latLng);
                }

                if (resId != 0) {
                    latLngsIndexesWithMarkers.put(latLngs.size()-1, resId);
                }
                previousPosition = position;
                previousLatLng = latLng;
            }
        }
        // With an empty positions list no point is included, and the builder's build throws
        // IllegalStateException.
        this.bounds = boundsBuilder.build();
    }

    private boolean isSameCoordinate(Position position1, Position position2) {
        return position1 != null && position2 != null &&
                position1.latitude == position2.latitude &&
                position1.longitude == position2.longitude;
    }

    /**
     * Start takes priority over stop, and stop over end: the first position always gets start, and
     * a stopped last position gets stop.
     */
    private int getMarkerResForRidePosition(Position position, Ride ride, int posIdx) {
        if (posIdx == 0) {
            return R.drawable.map_marker_start;
        } else if (position.stopped){
            return R.drawable.map_marker_stop;
        } else if (posIdx == ride.positions.size()-1) {
            return R.drawable.map_marker_end;
        } else {
            return 0;
        }
    }

    private boolean latLngsContainsSameLatOrLng(LatLng latLng) {
        for (LatLng keptLatLng : latLngs) {
            /* We find a point that has the same lat or lng, so we prevent adding it */
            if (keptLatLng.latitude == latLng.latitude || keptLatLng.longitude == latLng.longitude) {
                return true;
            }
        }
        return false;
    }

    public int getLatLngMarkerDrawableId(int latLangIndex) {
        Integer drawableRes = latLngsIndexesWithMarkers.get(latLangIndex);
        return drawableRes == null ? 0 : drawableRes.intValue();
    }

    public ArrayList<LatLng> getLatLngs() {
        return latLngs;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public SparseArray<Integer> getLatLngsIndexesWithMarkers() {
        return latLngsIndexesWithMarkers;
    }

    public float getCalculatedDistance() {
        return calculatedDistance;
    }
}
