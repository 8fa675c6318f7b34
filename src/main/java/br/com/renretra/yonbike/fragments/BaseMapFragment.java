package br.com.renretra.yonbike.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewTreeObserver;

import br.com.renretra.yonbike.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * Base for the screens that show a map. The subclass layout holds a container with id "map"; a
 * SupportMapFragment is put in it, and once its map is ready and its view laid out the paddings
 * from getMapPaddings are applied and onMapSetUpCompleted is called. This happens again each time
 * the view is created (for example when the fragment is attached again), so the set-up can
 * complete more than once.
 */
public abstract class BaseMapFragment extends BaseFragment {

    /**
     * Null until the map is ready and again once the view is destroyed.
     */
    private GoogleMap map;
    private boolean mapSetUpCompleted;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpMap();
    }

    @Override
    public void onDestroyView() {
        // The map belongs to the destroyed view; the next view gets a new one.
        map = null;
        mapSetUpCompleted = false;
        super.onDestroyView();
    }

    private void setUpMap() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // After recreation the child manager already holds the map fragment, so it is reused.
        SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction().replace(R.id.map, mapFragment).commit();
        }

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // A map that gets ready after the view is gone is ignored.
                if (getView() != null) {
                    onMapReadyForView(googleMap);
                }
            }
        });
    }

    private void onMapReadyForView(final GoogleMap googleMap) {
        // A map can be ready before its view is laid out, and camera updates to bounds need the
        // map's size, so the set-up completes once the map's view has a size.
        final View mapView = getView().findViewById(R.id.map);
        if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Only for the view this map belongs to.
                        if (getView() != null && getView().findViewById(R.id.map) == mapView) {
                            onMapReadyForView(googleMap);
                        }
                    }
                }
            });
            return;
        }
        map = googleMap;

        // Order: left, top, right, bottom.
        int[] paddings = getMapPaddings();
        map.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
        // The user's location (GoogleMap.getMyLocation) is used to center the camera on the yon
        // and the user and to show the distance between them.
        map.setMyLocationEnabled(true);

        mapSetUpCompleted = true;
        onMapSetUpCompleted();
    }

    public GoogleMap getMap() {
        return map;
    }

    public boolean isMapSetUpCompleted() {
        return mapSetUpCompleted;
    }

    /**
     * Called each time a map is ready for the current view; getMap() is not null from here on.
     */
    public abstract void onMapSetUpCompleted();

    /**
     * Map paddings in pixels, in the order left, top, right, bottom.
     */
    public abstract int[] getMapPaddings();

    /**
     * One of the GoogleMap.MAP_TYPE_* values. Needs the map set up.
     */
    public void setMapType(int mapType) {
        map.setMapType(mapType);
    }

    public float distanceBetween(LatLng from, LatLng to) {
        return calculateDistanceBetween(from, to);
    }

    /**
     * Distance in meters on the WGS84 ellipsoid.
     */
    public static float calculateDistanceBetween(LatLng from, LatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }
}
