/*
 * Shows one day's rides on a map, taking the ride list from the hosting DayRidesActivity and
 * opening a ride's details when a marker or a fitness-mode track is tapped. If the activity
 * already holds the rides, applyData fills the helper's views and redraws the tracks; otherwise a
 * callback is registered with the activity, and applyData runs when the request succeeds or a
 * retry dialog appears when it fails. onResume applies the data again while loading is still shown
 * or when the drawn ride count no longer matches the activity's list. A hint overlay is added on
 * each creation until the user closes it, which stores a flag in the application preferences.
 */
package br.com.renretra.yonbike.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.activities.DayRidesActivity;
import br.com.renretra.yonbike.model.DayRides;
import br.com.renretra.yonbike.model.LatLngFilter;
import br.com.renretra.yonbike.model.Ride;
import br.com.renretra.yonbike.util.FragmentCallback;
import br.com.renretra.yonbike.util.RidesMapHelper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.Iterator;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class DayAnimatorFragment extends BaseRideAnimatorFragment implements GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener {
    /**
     * Preference key whose stored true value suppresses the hint; onCloseInfoImageClick writes it
     * and shouldDisplayHint reads it.
     */
    private static final String PREFERENCE_HIDE_HINT = "PREFERENCE_HIDE_HINT";
    private RidesMapHelper ridesMapHelper = new RidesMapHelper();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_ride_tracker, container, false);
        ridesMapHelper.setView(contentView, this);

        if (shouldDisplayHint()) {
            // With attachToRoot true the hint layout is added into the content view over the map,
            // which is why img_close_info can be found in contentView on the next line.
            inflater.inflate(R.layout.fragment_day_animator_hint, (ViewGroup) contentView, true);
            contentView.findViewById(R.id.img_close_info).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onCloseInfoImageClick();
                }
            });
        }

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activity may already have finished loading the rides; if not, loading is shown until
        // the registered callback delivers them.
        if (getDayRides() != null)
            applyData();
        else
            addDayRidesRequestCallback();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies again when the rides exist but loading is still visible, or when the counts
        // differ, e.g. 3 rides drawn from the earlier copy against 2 now in the activity's list.
        if (getDayRides() != null && (isLoading() || getRideTrackerData().getRides().size() != getDayRides().rides.size()))
            applyData();
    }

    @Override
    public int[] getMapPaddings() {
        return new int[]{0, 0, 0, getResources().getDimensionPixelSize(R.dimen.ride_map_bottom_padding)};
    }

    @Override
    public void moveCameraToTracks() {
        super.moveCameraToTracks();
        // Both centering paths, move and animate, notify the helper after the base class has
        // repositioned the camera.
        ridesMapHelper.onCenterCameraCalled();
    }

    @Override
    public void animateCameraToTracks() {
        super.animateCameraToTracks();
        ridesMapHelper.onCenterCameraCalled();
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        super.onCameraChange(cameraPosition);
        ridesMapHelper.onCameraChange(cameraPosition, this);
    }

    @Override
    public void onMapSetUpCompleted() {
        super.onMapSetUpCompleted();
        // Listeners are set only once the map is ready; loading is hidden here only if the rides
        // are known, otherwise applyData hides it later.
        getMap().setOnMapClickListener(this);
        getMap().setOnMarkerClickListener(this);

        if (getDayRides() != null)
            hideLoading();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Rides and latLngFilters are read by the same index, so i selects ride i's filtered
        // points. Fitness-mode rides are skipped here and matched as lines in onMapClick. A marker
        // picks a ride only on an exact match with one of its points, and returns true to consume
        // the click; false leaves the map's default marker handling.
        for (int i = 0; i < getRideTrackerData().getRides().size(); i++) {
            Ride ride = getRideTrackerData().getRides().get(i);

            if (ride.isFitnessMode())
                continue;

            for (LatLng location : getRideTrackerData().getLatLngFilters().get(i).getLatLngs())
                if (location.latitude == marker.getPosition().latitude
                        && location.longitude == marker.getPosition().longitude) {
                    startRideDetailsForRideAtIndex(i);
                    return true;
                }
        }
        return false;
    }

    @Override
    public void onMapClick(LatLng point) {
        // The tap tolerance is a thirtieth of the visible width, measured between the view's east
        // and west longitudes at latitude 0, so it scales with zoom: a view 3,000 m wide gives 100
        // m.
        LatLngBounds bounds = getMap().getProjection().getVisibleRegion().latLngBounds;
        float distance = distanceBetween(new LatLng(0, bounds.northeast.longitude),
                new LatLng(0, bounds.southwest.longitude)) / 30;
        for (int i = 0; i < getRideTrackerData().getRides().size(); i++) {
            Ride ride = getRideTrackerData().getRides().get(i);

            // Only fitness-mode rides are tested as lines with geodesic edges; the first whose
            // track lies within the tolerance opens, and later rides it overlaps are ignored.
            if (ride.isFitnessMode()
                    && PolyUtil.isLocationOnEdge(point, getRideTrackerData().getLatLngFilters().get(i).getLatLngs(), true, distance)) {
                startRideDetailsForRideAtIndex(i);
                break;
            }
        }
    }

    private void startRideDetailsForRideAtIndex(int index) {
        // The color is looked up by the ride's index in the tracker data, the same index used to
        // pick the ride.
        int color = getRideTrackerData().getColorForRideIndex(index);
        getDayRidesActivity().startRideDetailsActivity(getRideTrackerData().getRides().get(index), color);
    }

    public void onCloseInfoImageClick() {
        // Removes the hint from its parent and stores true under the key, so shouldDisplayHint
        // returns false on later creations.
        View infoView = getView().findViewById(R.id.container_info);
        ((ViewGroup) infoView.getParent()).removeView(infoView);

        YonBikeApplication app = (YonBikeApplication) getActivity().getApplication();
        app.savePreferences(PREFERENCE_HIDE_HINT, true);
    }

    private void addDayRidesRequestCallback() {
        showLoading();
        getDayRidesActivity().addDayRidesRequestCallback(new DayRidesRequestCallback());
    }

    private void applyData() {
        // The helper's views are filled before the tracks are redrawn with CameraOperation.MOVE,
        // and loading is hidden last.
        ridesMapHelper.populateViews(getDayRides());
        // A copy, so a ride the activity removes later makes the counts differ in onResume.
        setRidesAndRedrawTracks(CameraOperation.MOVE, new ArrayList<>(getDayRides().rides));
        hideLoading();
    }

    private boolean shouldDisplayHint() {
        YonBikeApplication app = (YonBikeApplication) getActivity().getApplication();
        // A missing value counts as not hidden, so the hint shows until a stored true says
        // otherwise.
        Boolean result = app.retreive(PREFERENCE_HIDE_HINT, Boolean.class);
        return  result == null ? true : !result;
    }

    private DayRidesActivity getDayRidesActivity() {
        return (DayRidesActivity) getActivity();
    }

    private DayRides getDayRides() {
        return getDayRidesActivity().getDayRides();
    }

    /**
     * Registered with the activity while the rides are not yet loaded; success applies them,
     * failure hides loading and offers a retry.
     */
    private class DayRidesRequestCallback extends FragmentCallback<DayRides> {

        public DayRidesRequestCallback() {
            super(DayAnimatorFragment.this);
        }

        @Override
        public void onRequestSuccess(DayRides dayRides, Response response) {
            applyData();
        }

        @Override
        public void onRequestFailure(RetrofitError error) {
            hideLoading();
            tryAgain(error, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The new callback is registered before the request is sent again, so its
                    // result reaches this fragment.
                    addDayRidesRequestCallback();
                    getDayRidesActivity().requestDayRides();
                }
            });
        }
    }

}
