/*
 * Shows a single ride on a map with animated tracks, on top of BaseRideAnimatorFragment. The ride
 * and an optional starting track color travel in the arguments built by getInstance, and
 * onActivityCreated reads them back to draw the tracks. RidesMapHelper receives the content view
 * at creation and is told of each camera change and each centering call. When map setup finishes,
 * a hybrid map is chosen for yon types that display event data and loading is hidden, which lets
 * track animations run, since startTracksAnimations does nothing while loading.
 */
package br.com.renretra.yonbike.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.Ride;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.YonType;
import br.com.renretra.yonbike.util.RidesMapHelper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public class RideAnimatorFragment extends BaseRideAnimatorFragment {

    private static final String KEY_RIDE = "KEY_RIDE",
            KEY_INITIAL_TRACK_COLOR = "KEY_INITIAL_TRACK_COLOR";

    /**
     * One helper per fragment instance, shared by view setup, population and the camera callbacks.
     */
    private RidesMapHelper ridesMapHelper = new RidesMapHelper();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_ride_tracker, container, false);
        ridesMapHelper.setView(contentView, this);
        return contentView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a ride argument nothing is drawn and the map stays empty.
        if (getArguments() != null && getArguments().containsKey(KEY_RIDE)) {
            final Ride ride = (Ride) getArguments().getSerializable(KEY_RIDE);
            populateView(ride);
        }
    }

    @Override
    public void onMapSetUpCompleted() {
        super.onMapSetUpCompleted();
        final YonType yonType = User.getCurrent().getYon().type;
        if (yonType.shouldDisplayEventsData()) {
            setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        hideLoading();
    }

    @Override
    public int[] getMapPaddings() {
        // Only the last of the four paddings is non-zero, taken from a dimension resource in
        // pixels.
        return new int[]{0, 0, 0, getResources().getDimensionPixelSize(R.dimen.ride_map_bottom_padding)};
    }

    @Override
    public void moveCameraToTracks() {
        super.moveCameraToTracks();
        // The helper is notified after the base class has moved the camera, and the same happens
        // for the animated variant below.
        ridesMapHelper.onCenterCameraCalled();
    }

    @Override
    public void animateCameraToTracks() {
        super.animateCameraToTracks();
        ridesMapHelper.onCenterCameraCalled();
    }

    @Override
    public void onCameraChange(final CameraPosition position) {
        super.onCameraChange(position);
        ridesMapHelper.onCameraChange(position, this);
    }

    @Override
    public void startTracksAnimations() {
        if (!isLoading()) {
            super.startTracksAnimations();
        }
    }

    protected void populateView(final Ride ride) {
        ridesMapHelper.populateViews(ride);
        // Null means the key was never stored, which getInstance does for color 0, so the base
        // class gets null instead of 0.
        Integer trackColor = null;
        if (getArguments().containsKey(KEY_INITIAL_TRACK_COLOR)) {
            trackColor = getArguments().getInt(KEY_INITIAL_TRACK_COLOR);
        }
        // MOVE places the camera on the tracks directly for the initial drawing.
        setRidesAndRedrawTracks(BaseRideTrackerFragment.CameraOperation.MOVE, trackColor, ride);
    }

    public static RideAnimatorFragment getInstance(final int trackColor, final Ride ride) {
        final RideAnimatorFragment fragment = new RideAnimatorFragment();
        final Bundle args = new Bundle();
        args.putSerializable(KEY_RIDE, ride);
        // A color of 0 is treated as no color: the key is left out, and populateView then passes
        // null.
        if (trackColor != 0) {
            args.putInt(KEY_INITIAL_TRACK_COLOR, trackColor);
        }
        fragment.setArguments(args);
        return fragment;
    }
}
