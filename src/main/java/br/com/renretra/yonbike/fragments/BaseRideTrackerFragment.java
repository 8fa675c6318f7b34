/*
 * Draws a set of rides on the base fragment's map and frames the camera over them, deferring both
 * until the map is set up. setRidesAndRedrawTracks rebuilds RideTrackerData each time. If the map
 * is not ready, the drawing and its camera choice are stored and replayed in onMapSetUpCompleted.
 * Camera moves requested before setup store an operation code, which the first camera change after
 * setup performs once. Fitness-mode rides are drawn as polylines and the others as points.
 */
package br.com.renretra.yonbike.fragments;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.Ride;
import br.com.renretra.yonbike.model.RideTrackerData;
import br.com.renretra.yonbike.util.MapPlotHelper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseRideTrackerFragment extends BaseMapFragment implements GoogleMap.OnCameraChangeListener {

    /**
     * Codes stored in pendingCameraOperation, where 0 means nothing pending. Single-track moves
     * pass 0, so they are simply dropped when the map is not ready.
     */
    public static final int CAMERA_OPERATION_MOVE_TO_CENTER = 1;
    public static final int CAMERA_OPERATION_ANIMATE_TO_CENTER = 2;

    private RideTrackerData rideTrackerData;

    // Se isDrawTracksPending for verdadeiro, as tracks ainda não foram
    // desenhadas e serão desenhadas assim que o mapa ficar pronto.
    private CameraOperation pendingCameraUpdate;
    private boolean isDrawTracksPending;
    private int pendingCameraOperation;

    @Override
    public void onMapSetUpCompleted() {
        if (isDrawTracksPending) {
            getMap().clear();
            drawTracks(pendingCameraUpdate);
            pendingCameraUpdate = null;
        }

        // Registered after the pending draw, so a later camera change can run any deferred camera
        // operation.
        getMap().setOnCameraChangeListener(this);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (pendingCameraOperation > 0) {
            if (pendingCameraOperation == CAMERA_OPERATION_ANIMATE_TO_CENTER) {
                animateCameraToTracks();
            } else if (pendingCameraOperation == CAMERA_OPERATION_MOVE_TO_CENTER) {
                moveCameraToTracks();
            }
            // Reset after one run, so each deferred operation happens only once.
            pendingCameraOperation = 0;
        }
    }


    // drawings

    public void drawTracks(CameraOperation cameraUpdate) {
        // Rides, lat/lng filters and colors share the same index, so the filter list must be at
        // least as long as the ride list.
        for (int i = 0; i < rideTrackerData.getRides().size(); i++) {
            if (rideTrackerData.getRides().get(i).isFitnessMode()) {
                MapPlotHelper.drawRidePolyline(getMap(), rideTrackerData.getLatLngFilters().get(i), rideTrackerData.getColorForRideIndex(i));
            } else {
                MapPlotHelper.drawRidePoints(getActivity(), getMap(), rideTrackerData.getLatLngFilters().get(i), rideTrackerData.getColorForRideIndex(i));
            }
        }

        if (cameraUpdate == CameraOperation.MOVE) {
            moveCameraToTracks();
        } else if (cameraUpdate == CameraOperation.ANIMATE) {
            animateCameraToTracks();
        }
    }

    public void moveCameraToTracks() {
        moveCameraToBounds(rideTrackerData.getTotalBounds(), CAMERA_OPERATION_MOVE_TO_CENTER);
    }

    public void animateCameraToTracks() {
        animateCameraToBounds(rideTrackerData.getTotalBounds(), CAMERA_OPERATION_ANIMATE_TO_CENTER, 0);
    }

    public void moveCameraToTrack(int rideIndex) {
        moveCameraToBounds(rideTrackerData.getLatLngFilters().get(rideIndex).getBounds(), 0);
    }

    public void animateCameraToTrack(int rideIndex, int durationMillis) {
        animateCameraToBounds(rideTrackerData.getLatLngFilters().get(rideIndex).getBounds(), 0, durationMillis);
    }

    /**
     * Only the operation code is remembered, not these bounds. The deferred call recomputes the
     * total bounds from the data current at that time.
     */
    private void moveCameraToBounds(LatLngBounds bounds, int onFailureCameraOperation) {
        if (isMapSetUpCompleted()) {
            getMap().moveCamera(getBoundsCameraUpdate(bounds));
        } else {
            pendingCameraOperation = onFailureCameraOperation;
        }
    }

    private void animateCameraToBounds(LatLngBounds bounds, int onFailureCameraOperation, int durationMillis) {
        if (isMapSetUpCompleted()) {
            // A duration of 0 or less falls back to the map's default camera animation.
            if(durationMillis > 0) {
                getMap().animateCamera(getBoundsCameraUpdate(bounds), durationMillis, null);
            }else getMap().animateCamera(getBoundsCameraUpdate(bounds));
        } else {
            pendingCameraOperation = onFailureCameraOperation;
        }
    }

    protected CameraUpdate getBoundsCameraUpdate(LatLngBounds bounds) {
        // Bounds are padded by a dimension resource in pixels, so tracks do not touch the map
        // edges.
        return CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDimensionPixelSize(R.dimen.tracker_camera_update_padding));
    }


    // setter of rides

    public void setRidesAndRedrawTracks(CameraOperation cameraUpdate, Ride... rides) {
        // The varargs array is copied into an ArrayList, giving a resizable list that does not
        // share the array.
        setRidesAndRedrawTracks(cameraUpdate, null, new ArrayList<>(Arrays.asList(rides)));
    }

    public void setRidesAndRedrawTracks(CameraOperation cameraUpdate, Integer initialTrackColor, Ride... rides) {
        setRidesAndRedrawTracks(cameraUpdate, initialTrackColor, new ArrayList<>(Arrays.asList(rides)));
    }

    public void setRidesAndRedrawTracks(CameraOperation cameraUpdate, List<Ride> rides) {
        setRidesAndRedrawTracks(cameraUpdate, null, rides);
    }

    public void setRidesAndRedrawTracks(CameraOperation cameraUpdate, Integer initialTrackColor, List<Ride> rides) {
        // Each call replaces the previous data entirely; initialTrackColor may be null.
        rideTrackerData = new RideTrackerData(getActivity(), rides, initialTrackColor);

        if (isMapSetUpCompleted()) {
            getMap().clear();
            drawTracks(cameraUpdate);
        } else {
            // The camera choice is saved for onMapSetUpCompleted, which clears the map and draws
            // once setup ends.
            pendingCameraUpdate = cameraUpdate;
            isDrawTracksPending = true;
        }
    }

    public RideTrackerData getRideTrackerData() {
        return rideTrackerData;
    }

    public enum CameraOperation {
        NONE, // nenhuma operação
        MOVE, // move a câmera direto
        ANIMATE // anima a câmera
    }
}
