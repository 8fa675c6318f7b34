/*
 * Keeps one Yon's map marker, plus a circle around a tower-based position, in step with each
 * location update. updateMarker prefers the Yon's own accurate location and removes the circle in
 * that case. Otherwise it places the marker at the tower geolocation and creates or moves the
 * circle around it. The marker and circle are created lazily on the map obtained from
 * ManagerInterface, and the getters expose them for camera framing.
 */
package br.com.renretra.yonbike.util;

import android.app.Activity;
import android.os.Handler;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.GeolocationResponse;
import br.com.renretra.yonbike.model.Yon;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class YonMarkerManager {
    private Marker marker;
    private Circle towerCircle;
    private final ManagerInterface managerInterface;

    public interface ManagerInterface {
        GoogleMap getMap();

        Activity getActivity();
    }

    /**
     * Rejects a null interface up front, because every later map and activity access goes through
     * it.
     */
    public YonMarkerManager(ManagerInterface managerInterface) {
        this.managerInterface = managerInterface;

        if (managerInterface == null) {
            throw new RuntimeException("YonMarkerManager cannot be instantiated with a null interface!");
        }
    }

    public void updateMarker(Yon yon, BitmapDescriptor iconDescriptor, GeolocationResponse towerGeolocation) {
        LatLng markerLatLng;

        if (yon.hasAccurateLocation()) {
            markerLatLng = yon.getLatLng();

            if (towerCircle != null) {
                towerCircle.remove();
                towerCircle = null;
            }
        } else if (towerGeolocation == null) {
            return;
        } else {
            markerLatLng = towerGeolocation.location.toLatLng();

            // The circle is drawn once, then moved and resized in place. accuracy is used as its
            // radius, which Circle takes in meters.
            if (towerCircle == null) {
                drawTowerCircle(towerGeolocation, yon);
            } else {
                towerCircle.setCenter(markerLatLng);
                towerCircle.setRadius(towerGeolocation.accuracy);
            }
        }

        // A null icon means the default icon built from the Yon.
        if (iconDescriptor == null) {
            iconDescriptor = yon.buildMarkerIconBitmapDescriptor(managerInterface.getActivity());
        }

        if (marker == null) {
            marker = managerInterface.getMap().addMarker(new MarkerOptions().position(markerLatLng).icon(iconDescriptor));
        } else {
            // Moving or re-iconing the marker can close its info window. If it was open before and
            // is closed afterwards, it is reopened in a posted runnable.
            boolean wasShowingInfoWindow = marker.isInfoWindowShown();
            marker.setPosition(markerLatLng);
            marker.setIcon(iconDescriptor);

            if (wasShowingInfoWindow && !marker.isInfoWindowShown()) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        marker.showInfoWindow();
                    }
                });
            }
        }
    }

    private void drawTowerCircle(GeolocationResponse towerGeolocation, Yon yon) {
        towerCircle = managerInterface.getMap().addCircle(new CircleOptions()
            .center(towerGeolocation.location.toLatLng())
            .radius(towerGeolocation.accuracy)
            .strokeColor(yon.getColor(managerInterface.getActivity()))
            .fillColor(yon.getFillColor(managerInterface.getActivity()))
            .strokeWidth(managerInterface.getActivity().getResources().getDimension(R.dimen.circle_stroke_width)));
    }

    /**
     * Null until the first update that has a usable position.
     */
    public Marker getMarker() {
        return marker;
    }

    public Circle getTowerCircle() {
        return towerCircle;
    }
}
