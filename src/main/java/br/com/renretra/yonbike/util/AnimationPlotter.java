/*
 * Plays back a recorded ride on a Google map. start frames the ride's bounds with a short camera
 * animation; when that animation ends or is interrupted, the ride is drawn. In fitness mode a
 * RideAnimationScheduler moves a marker and a growing polyline along the path. Otherwise all ride
 * points are drawn at once. In both cases the callback's onAnimationCompleted fires when drawing
 * is done, unless cancel was called first, which stops any further drawing and the callback.
 */
package br.com.renretra.yonbike.util;

import android.content.Context;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.model.LatLngFilter;
import br.com.renretra.yonbike.model.User;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class AnimationPlotter {

    private final GoogleMap googleMap;
    private final LatLngFilter latLngFilter;
    private final int color;
    private final boolean fitnessMode;
    private final AnimationPlotterCallback animationPlotterCallback;

    /**
     * Marker moved along the path in fitness mode; it exists only from the start of the ride
     * animation until onComplete.
     */
    private Marker yonMarker;

    /**
     * Non-null only while a fitness-mode animation is running; cleared by cancel and by
     * onComplete.
     */
    private MapPathAnimationScheduler currentAnimationScheduler;
    /**
     * Set by cancel and never reset, so an instance cannot be restarted after cancelling.
     */
    private boolean cancelled;

    private static final int CAMERA_ANIMATION_DURATION = 500;

    public AnimationPlotter(GoogleMap googleMap, LatLngFilter latLngFilter, int color, boolean fitnessMode,
                            AnimationPlotterCallback animationPlotterCallback) {
        this.googleMap = googleMap;
        this.latLngFilter = latLngFilter;
        this.color = color;
        this.fitnessMode = fitnessMode;
        this.animationPlotterCallback = animationPlotterCallback;
    }

    public void start(Context context) {
        animateCameraAndStartAnimation(context);
    }

    private void animateCameraAndStartAnimation(Context context) {
        int cameraUpdatePadding =
            context.getResources().getDimensionPixelSize(R.dimen.tracker_camera_update_padding);

        // The padding is in pixels from a dimension resource, so the framed bounds keep the same
        // margin across screen densities.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngFilter.getBounds(),
            cameraUpdatePadding);

        googleMap.animateCamera(cameraUpdate, CAMERA_ANIMATION_DURATION, new AnimationCameraCallback());
    }

    private void startAnimation() {
        if (fitnessMode) {
            // The scheduler starts at index 0; a path of one point is drawn as that point.
            LatLng initialMarkerCoord = latLngFilter.getLatLngs().get(0);
            // The marker shows the current user's Yon icon.
            BitmapDescriptor markerIcon = User.getCurrent().getYon()
                    .buildMarkerIconBitmapDescriptor(YonBikeApplication.getContext());

            MarkerOptions options = new MarkerOptions()
                    .position(initialMarkerCoord)
                    .icon(markerIcon);

            yonMarker = googleMap.addMarker(options);

            currentAnimationScheduler = new RideAnimationScheduler();
            currentAnimationScheduler.start();
        } else {
            // Without fitness mode there is no stepwise animation: points are drawn in one call
            // and completion is reported at once.
            MapPlotHelper.drawRidePoints(YonBikeApplication.getContext(), googleMap, latLngFilter,
                color);
            animationPlotterCallback.onAnimationCompleted();
        }
    }

    public void cancel() {
        cancelled = true;

        // Cancelling the scheduler stops its queued steps from running, so neither onComplete nor
        // the completion callback is reached for this run.
        if (currentAnimationScheduler != null) {
            currentAnimationScheduler.cancel();
            currentAnimationScheduler = null;
        }
    }

    private class AnimationCameraCallback implements GoogleMap.CancelableCallback {

        @Override
        public void onFinish() {
            // If cancel was called during the camera move, the ride is not drawn.
            if (!cancelled)
                startAnimation();
        }

        @Override
        public void onCancel() {
            // An interrupted camera move, for example by a user gesture, still leads on to the
            // drawing, so the ride is drawn even without full framing.
            onFinish();
        }
    }

    private class RideAnimationScheduler extends MapPathAnimationScheduler {
        private Polyline polyline;

        public RideAnimationScheduler() {
            super(AnimationPlotter.this.latLngFilter);
            // The polyline starts empty and receives the whole shared point list on every progress
            // update.
            PolylineOptions polylineOptions = new PolylineOptions().color(color);
            polyline = googleMap.addPolyline(polylineOptions);
        }

        @Override
        protected void onProgress(RideDrawerTaskUpdate update) {
            if (!AnimationPlotter.this.cancelled) {
                polyline.setPoints(update.polylineLatLngs);

                // A drawable id of zero means no pin for this step; interpolated steps always pass
                // zero, so only real ride points can get one.
                if (update.rideMarkerDrawableId != 0) {
                    MapPlotHelper.addPositionMarkerToMap(googleMap, update.currentLatLng,
                        update.rideMarkerDrawableId);
                }

                yonMarker.setPosition(update.currentLatLng);
            }
        }

        @Override
        protected void onComplete() {
            // Clearing the reference first means a later cancel does not act on a finished
            // scheduler.
            currentAnimationScheduler = null;
            yonMarker.remove();
            yonMarker = null;
            animationPlotterCallback.onAnimationCompleted();
        }
    }

    public interface AnimationPlotterCallback {
        void onAnimationCompleted();
    }
}
