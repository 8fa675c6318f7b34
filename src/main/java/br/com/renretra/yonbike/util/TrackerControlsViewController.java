/*
 * Drives the tracker map's two overlay buttons. One flips the map between normal and hybrid. The
 * other cycles the camera between framing the tracked markers and framing those markers plus the
 * user's location. The host supplies the map and the markers through TrackerControlsInterface,
 * which is queried on every click, so a map that becomes available later is picked up.
 * currentCameraStatus records the last framing and selects the center button's background, and
 * CenterCameraListener returns it to AWOL when an animation is cancelled or the camera next moves
 * after a finished one. The static animate helpers work on their own with any map and callback.
 */
package br.com.renretra.yonbike.util;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.fragments.CameraStatus;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public class TrackerControlsViewController {
    private Button changeMapTypeButton;
    private Button centerCameraButton;
    private TrackerControlsInterface trackerControlsInterface;
    /**
     * Starts at AWOL, so the first center click frames the markers only.
     */
    private CameraStatus currentCameraStatus = CameraStatus.AWOL;

    /**
     * Camera animation length in milliseconds, shared by every animate helper.
     */
    private static final int ANIM_DURATION = 800;

    public interface TrackerControlsInterface {
        GoogleMap getMap();

        List<YonMarkerManager> getMarkersToCenter();
    }

    /**
     * A null view, or a layout without one of the button ids, just leaves that button unwired.
     * With a null interface, toggleMapType and centerCamera do nothing.
     */
    public TrackerControlsViewController(View view, TrackerControlsInterface trackerControlsInterface) {
        this.trackerControlsInterface = trackerControlsInterface;

        if (view != null) {
            this.centerCameraButton = (Button) view.findViewById(R.id.btn_center);
            this.changeMapTypeButton = (Button) view.findViewById(R.id.btn_map_type);

            if (centerCameraButton != null) {
                centerCameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        centerCamera();
                    }
                });
            }

            if (changeMapTypeButton != null) {
                changeMapTypeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleMapType();
                    }
                });
            }
        }
    }

    /**
     * No-op until the host has a map.
     */
    public void toggleMapType() {
        if (trackerControlsInterface != null && trackerControlsInterface.getMap() != null) {
            toggleMapType(trackerControlsInterface.getMap());
        }
    }

    /**
     * Needs a map and at least one marker. The non-empty check also means the bounds builder
     * always gets at least one point before build() is called.
     */
    public void centerCamera() {
        if (trackerControlsInterface != null && trackerControlsInterface.getMap() != null) {
            List<YonMarkerManager> markers = trackerControlsInterface.getMarkersToCenter();
            if (markers != null && !markers.isEmpty()) {
                checkCurrentCameraStatusAndAnimate(markers);
            }
        }
    }

    private void updateCenterCameraButtonResource() {
        if (centerCameraButton != null) {
            centerCameraButton.setBackgroundResource(currentCameraStatus.bgResId);
        }
    }

    private void checkCurrentCameraStatusAndAnimate(List<YonMarkerManager> markers) {
        // Clears any listener armed by an earlier CenterCameraListener, so this animation's own
        // camera movement does not reset the icon to AWOL while it runs.
        trackerControlsInterface.getMap().setOnCameraChangeListener(null);

        // Status cycle: AWOL -> FOCUS_MARKERS -> FOCUS_MARKERS_AND_USER -> FOCUS_MARKERS, and so
        // on. For example, three clicks without panning frame the markers, then the markers plus
        // the user, then the markers again.
        if (currentCameraStatus == CameraStatus.FOCUS_MARKERS) {
            animateCameraToMarkersAndUser(markers, trackerControlsInterface.getMap(), new CenterCameraListener());
            currentCameraStatus = CameraStatus.FOCUS_MARKERS_AND_USER;
        } else {
            // A single marker goes through animateCameraToMarker, which uses a fixed zoom or its
            // tower circle's bounds instead of bounds built from one point.
            if (markers.size() > 1) {
                animateCameraToMarkers(markers, trackerControlsInterface.getMap(), new CenterCameraListener());
            } else {
                animateCameraToMarker(markers.get(0), trackerControlsInterface.getMap(), new CenterCameraListener());
            }
            currentCameraStatus = CameraStatus.FOCUS_MARKERS;
        }

        updateCenterCameraButtonResource();
    }

    /**
     * Called from the camera callbacks, after the user moves the map or an animation is cancelled,
     * to show the unfocused icon.
     */
    private void resetCenterIcon() {
        currentCameraStatus = CameraStatus.AWOL;
        updateCenterCameraButtonResource();
    }

    /**
     * Normal becomes hybrid. Any other type, including satellite or terrain, becomes normal.
     */
    public static void toggleMapType(GoogleMap googleMap) {
        int currentType = googleMap.getMapType();
        int nextType = currentType == GoogleMap.MAP_TYPE_NORMAL ?
            GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL;
        googleMap.setMapType(nextType);
    }

    /**
     * Without a tower circle, zooms to level 14 on the marker, so the marker must already exist.
     * With a circle, frames the circle's bounding box so the whole area is visible.
     */
    public static void animateCameraToMarker(YonMarkerManager yonMarkerManager, GoogleMap googleMap,
                                             GoogleMap.CancelableCallback animationCallback) {
        if (yonMarkerManager.getTowerCircle() == null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                yonMarkerManager.getMarker().getPosition(), 14.0F);
            googleMap.animateCamera(cameraUpdate, ANIM_DURATION, animationCallback);
        } else {
            LatLngBounds circleBounds = ApplicationHelper.getCircleBounds(
                yonMarkerManager.getTowerCircle().getCenter(), yonMarkerManager.getTowerCircle().getRadius());

            animateCameraToBounds(circleBounds, googleMap, animationCallback);
        }
    }

    public static void animateCameraToMarkers(List<YonMarkerManager> markers, GoogleMap googleMap,
                                              GoogleMap.CancelableCallback animationCallback) {
        LatLngBounds bounds = createBoundsBuilderFromMarkers(markers).build();
        animateCameraToBounds(bounds, googleMap, animationCallback);
    }

    /**
     * Returns false without animating when the map has no user location. Otherwise frames every
     * marker plus the user's position.
     */
    public static boolean animateCameraToMarkersAndUser(List<YonMarkerManager> markers, GoogleMap googleMap,
                                                        GoogleMap.CancelableCallback animationCallback) {
        boolean success = true;

        if (googleMap.getMyLocation() == null) {
            success = false;
        } else {
            LatLng userLatLng = new LatLng(googleMap.getMyLocation().getLatitude(),
                googleMap.getMyLocation().getLongitude());

            LatLngBounds bounds = createBoundsBuilderFromMarkers(markers)
                .include(userLatLng)
                .build();

            animateCameraToBounds(bounds, googleMap, animationCallback);
        }

        return success;
    }

    /**
     * Each marker contributes either its position or, when it has a tower circle, the southwest
     * and northeast corners of the circle's bounds. Those two corners are enough for the builder
     * to cover the whole circle.
     */
    private static LatLngBounds.Builder createBoundsBuilderFromMarkers(List<YonMarkerManager> markers) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        for (YonMarkerManager yonMarkerManager : markers) {
            Circle towerCircle = yonMarkerManager.getTowerCircle();

            if (towerCircle == null) {
                boundsBuilder.include(yonMarkerManager.getMarker().getPosition());
            } else {
                LatLngBounds circleBounds =
                    ApplicationHelper.getCircleBounds(towerCircle.getCenter(), towerCircle.getRadius());

                boundsBuilder.include(circleBounds.southwest).include(circleBounds.northeast);
            }
        }

        return boundsBuilder;
    }

    /**
     * Padding is a dimension resource converted to pixels and applied on every side of the bounds.
     */
    public static void animateCameraToBounds(LatLngBounds latLngBounds, GoogleMap googleMap,
                                             GoogleMap.CancelableCallback animationCallback) {
        int padding = YonBikeApplication.getContext().getResources().
            getDimensionPixelSize(R.dimen.tracker_camera_update_padding);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, padding);
        googleMap.animateCamera(cameraUpdate, ANIM_DURATION, animationCallback);
    }

    /**
     * Links the end of an animation to the status. A cancel resets the icon at once; a finish arms
     * a one-shot camera-change listener that resets it on the next movement.
     */
    private class CenterCameraListener implements GoogleMap.CancelableCallback {
        @Override
        public void onFinish() {
            GoogleMap googleMap = trackerControlsInterface == null ? null : trackerControlsInterface.getMap();
            if (googleMap != null) {
                // The listener is installed from a posted runnable rather than inside onFinish, so
                // it takes effect only after this callback has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                            @Override
                            public void onCameraChange(CameraPosition position) {
                                // Unregisters itself first, so only the first movement after the
                                // animation resets the icon.
                                googleMap.setOnCameraChangeListener(null);
                                resetCenterIcon();
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onCancel() {
            resetCenterIcon();
        }
    }
}
