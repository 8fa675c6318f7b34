/*
 * Shows the current user's single Yon on a map with its detail views, and keeps it current by
 * binding to YonPoolingService while the fragment is started. The Yon is read from
 * User.getCurrent() each time, and server responses and pooling updates are written back there
 * before the views are redrawn, so the user object is the state every method shares. onStart binds
 * the service when the Yon has sent a location and the binding is missing or uses a stale
 * interval, and onStop unbinds it. Refresh, online mode and spy mode go through the app client,
 * and their callbacks store the new Yon and call updateContent.
 */
package br.com.renretra.yonbike.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.services.PoolingService;
import br.com.renretra.yonbike.services.YonPoolingService;
import br.com.renretra.yonbike.util.TrackerControlsViewController;
import br.com.renretra.yonbike.util.TrackerViewsManager;
import br.com.renretra.yonbike.util.YonMarkerManager;
import br.com.renretra.yonbike.util.YonUpdateCallback;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment that handles logic to track user Yon;
 */
public class TrackerFragment extends BaseMapFragment implements TrackerViewsManager.TrackerViewsListener, YonMarkerManager.ManagerInterface,
        PoolingService.PoolingCallback<YonPoolingService.YonUpdate>, TrackerControlsViewController.TrackerControlsInterface {

    /**
     * Created only in onCreateView, so it is null until the first view exists; onStart and onStop
     * check for that.
     */
    private TrackerViewsManager viewsManager;
    private TrackerControlsViewController trackerControlsViewController;
    /**
     * Non-null exactly while the service is bound; stopPoolingService sets it back to null, and
     * poolingServiceNeedsRestart treats null as a binding that must be made.
     */
    private ServiceConnection poolingServiceConnection;
    /**
     * Most recent update from the service. It is kept across rebinds so that a new binding resumes
     * with its live LatLng pool and movement detection time, and so that pooling intervals can be
     * compared.
     */
    private YonPoolingService.YonUpdate lastYonUpdate;
    /**
     * Created with the fragment, so it exists before any view, and again with each view, since each
     * view gets a new map; its marker stays null until the first updateMarker call.
     */
    private YonMarkerManager yonMarkerManager = new YonMarkerManager(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tracker, container, false);
        yonMarkerManager = new YonMarkerManager(this);
        viewsManager = new TrackerViewsManager(view);
        // Fills the views from the Yon already held by the user, before any pooling update
        // arrives.
        viewsManager.updateYonViews(getActivity(), getCurrentYon());
        trackerControlsViewController = new TrackerControlsViewController(view, this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (viewsManager != null) {
            viewsManager.setListeners(this);
        }
        // onStop unbinds and clears the connection, so coming back to the foreground rebinds here
        // once the Yon has a location.
        if (getCurrentYon().sentLocation() && poolingServiceNeedsRestart()) {
            restartPoolingService();
        }
    }

    @Override
    public void onStop() {
        // Unbinding before super.onStop stops updates while the fragment is not visible.
        stopPoolingService();
        if (viewsManager != null) {
            viewsManager.removeListeners();
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem;
        // While a request is loading, the refresh item goes to the superclass instead, so a second
        // request is not started.
        if (item.getItemId() == R.id.action_refresh && !isLoading()) {
            refresh();
            handledItem = true;
        } else {
            handledItem = super.onOptionsItemSelected(item);
        }
        return handledItem;
    }

    @Override
    public int[] getMapPaddings() {
        // Only the second and fourth entries are set, from the top and bottom tracker padding
        // dimensions; the other two are 0.
        return new int[]{
                0,
                getResources().getDimensionPixelSize(R.dimen.tracker_map_top_padding),
                0,
                getResources().getDimensionPixelSize(R.dimen.tracker_map_bottom_padding)
        };
    }

    @Override
    public void onMapSetUpCompleted() {
        // The hybrid map type is used only for Yon types that show live data.
        if (getCurrentYon().type.shouldDisplayLiveData()) {
            setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        updateContent();
        centerIfLocationAvailable();
    }

    @Override
    public void onOnlineButtonClick() {
        // Only turning online mode on asks for confirmation first; turning it off sends the
        // request at once.
        if (!getCurrentYon().isOnlineModeOn()) {
            confirmOnlineMode();
        } else {
            toggleOnlineMode();
        }
    }

    @Override
    public void onToogleSpyModeSwitch() {
        toggleSpyMode();
    }

    @Override
    public List<YonMarkerManager> getMarkersToCenter() {
        List<YonMarkerManager> markersToCenter;

        // Returns null, not an empty list, while no marker has been drawn yet.
        if (yonMarkerManager.getMarker() == null) {
            markersToCenter = null;
        } else {
            markersToCenter = new ArrayList<>();
            markersToCenter.add(yonMarkerManager);
        }

        return markersToCenter;
    }

    @Override
    public void onPoolingUpdate(YonPoolingService.YonUpdate... updates) {
        // Only the first update is kept, so at least one must be passed. It is stored even with no
        // view, so a later rebind can resume from it.
        lastYonUpdate = updates[0];

        if (getView() != null && User.getCurrent() != null) {
            User.getCurrent().setYon(lastYonUpdate.yon);

            // Read before updateMarker runs. If no marker existed yet, the camera is centered once
            // at the end, and later updates leave the camera where the user put it.
            boolean yonMarkerManagerIsEmpty = yonMarkerManager.getMarker() == null;

            yonMarkerManager.updateMarker(lastYonUpdate.yon, null, lastYonUpdate.towerLocation);
            viewsManager.updateYonViews(getActivity(), lastYonUpdate.yon);
            if (lastYonUpdate.yon.type.shouldDisplayLiveData()) {
                viewsManager.updateLiveViews(this, lastYonUpdate.yon, lastYonUpdate.yonIsMoving, lastYonUpdate.liveYonMovementDetectionTime);
            }

            if (yonMarkerManagerIsEmpty) {
                centerIfLocationAvailable();
            }
        }
    }

    /**
     * Update all fragment content based on current Yon
     */
    private void updateContent() {
        if (getCurrentYon().sentLocation()) {
            viewsManager.setErrorViewVisible(false);

            // Uses the tower location from the last pooling update, if there is one.
            yonMarkerManager.updateMarker(getCurrentYon(), null, lastYonUpdate == null ? null : lastYonUpdate.towerLocation);

            viewsManager.updateYonViews(getActivity(), getCurrentYon());

            // A server change such as toggling online mode can change the pooling interval the Yon
            // asks for, so the binding is rebuilt when needed.
            if (poolingServiceNeedsRestart()) {
                restartPoolingService();
            }
        } else {
            viewsManager.setErrorViewVisible(true);
        }
    }


    private boolean poolingServiceNeedsRestart() {
        boolean serviceNeedsRestart = false;

        if (getCurrentYon().sentLocation()) {
            if (poolingServiceConnection == null) {
                serviceNeedsRestart = true;
            } else if (lastYonUpdate != null) {
                // Compares the interval the Yon wants for its current moving state with the one
                // the service reports using. For example, 10000 wanted against 60000 in use gives
                // true and a rebind; equal values give false. With a connection but no update yet,
                // it stays false.
                serviceNeedsRestart = getCurrentYon().getPoolingIntervalMillis(lastYonUpdate.yonIsMoving) != lastYonUpdate.currentPoolingInterval;
            }
        }

        return serviceNeedsRestart;
    }

    private void restartPoolingService() {
        // Unbinding first keeps at most one connection alive.
        stopPoolingService();
        Intent intent = new Intent(getActivity(), YonPoolingService.class);
        poolingServiceConnection = new YonPoolingServiceConnection();
        // BIND_AUTO_CREATE creates the service if needed; pooling only starts once
        // onServiceConnected runs.
        getActivity().bindService(intent, poolingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopPoolingService() {
        if (poolingServiceConnection != null) {
            getActivity().unbindService(poolingServiceConnection);
            poolingServiceConnection = null;
        }
    }

    private class YonPoolingServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PoolingService.PoolingServiceBinder binder = (PoolingService.PoolingServiceBinder) service;

            YonPoolingService poolingService = (YonPoolingService) binder.getService();

            // With no earlier update, the service starts from a null pool and a detection time of
            // 0.
            ArrayList<LatLng> latLngs = null;
            long liveMovementDetectionTime = 0L;

            if (lastYonUpdate != null) {
                latLngs = lastYonUpdate.liveYonLatLngPool;
                liveMovementDetectionTime = lastYonUpdate.liveYonMovementDetectionTime;
            }

            YonPoolingService.YonPoolingParam param = new YonPoolingService.YonPoolingParam(getCurrentYon(), latLngs, liveMovementDetectionTime);
            // This fragment is the pooling callback, so results arrive through onPoolingUpdate.
            poolingService.startPooling(TrackerFragment.this, param);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    }

    protected void confirmOnlineMode() {
        dialog(R.string.global_online_mode, R.string.global_online_mode_description, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                toggleOnlineMode();
            }
        }, R.string.global_yes, R.string.global_no);
    }

    /**
     * Gets latest Yon information from server and update content
     */
    public void refresh() {
        // The error view is hidden while loading; updateContent shows it again if the refreshed
        // Yon still has no location.
        viewsManager.setErrorViewVisible(false);
        showLoading();

        Callback<Yon> callback = new Callback<Yon>() {
            @Override
            public void success(Yon yon, Response response) {
                // As for the toggles, nothing is touched once the activity has gone or is finishing.
                if (getActivity() == null || getActivity().isFinishing()) return;
                // The user's Yon is stored first, because updateContent and
                // centerIfLocationAvailable both read it back through getCurrentYon.
                User.getCurrent().setYon(yon);
                updateContent();
                hideLoading();
                centerIfLocationAvailable();
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() == null || getActivity().isFinishing()) return;
                hideLoading();
                // The retry listener runs refresh again from the start, error view and loading
                // state included.
                tryAgain(error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refresh();
                    }
                });
            }
        };

        YonBikeApplication.getClient().getYon(getCurrentYon().id, callback);
    }

    private void centerIfLocationAvailable() {
        if (getCurrentYon().sentLocation()) {
            // centerCamera takes its markers from getMarkersToCenter.
            trackerControlsViewController.centerCamera();
        }
    }

    /**
     * Turns on or off Yon Online Mode
     */
    protected void toggleOnlineMode() {
        showLoading();

        YonUpdateCallback callback = new YonUpdateCallback(getCurrentYon()) {
            @Override
            public void onUpdateError(RetrofitError error) {
                if (getActivity() == null || getActivity().isFinishing()) return;
                hideLoading();
                tryAgain(error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toggleOnlineMode();
                    }
                });
            }

            @Override
            public void onUpdateSuccess(Yon newYon) {
                if (getActivity() == null || getActivity().isFinishing()) return;
                toast(newYon.isOnlineModeOn() ? R.string.fragment_tracker_online_mode_enable_success : R.string.fragment_tracker_online_mode_disable_success);
                User.getCurrent().setYon(newYon);
                updateContent();
                hideLoading();
            }
        };

        // Sends the opposite of the current online mode state.
        YonBikeApplication.getClient().updateYon(getCurrentYon().id, !getCurrentYon().isOnlineModeOn(), callback);
    }

    /**
     * Toggle Yon Spy Mode
     */
    protected void toggleSpyMode() {
        showLoading();

        YonUpdateCallback callback = new YonUpdateCallback(getCurrentYon()) {
            @Override
            public void onUpdateError(RetrofitError error) {
                if (getActivity() == null || getActivity().isFinishing()) return;
                hideLoading();
                tryAgain(error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toggleSpyMode();
                    }
                });
            }

            @Override
            public void onUpdateSuccess(Yon newYon) {
                if (getActivity() == null || getActivity().isFinishing()) return;
                toast(newYon.spyMode ? R.string.fragment_tracker_spy_mode_enable_success : R.string.fragment_tracker_spy_mode_disable_success);
                User.getCurrent().setYon(newYon);
                updateContent();
                hideLoading();
            }
        };

        // Sends the opposite of the current spy mode flag.
        YonBikeApplication.getClient().setSpyMode(getCurrentYon().id, !getCurrentYon().spyMode, callback);
    }

    private Yon getCurrentYon() {
        // Assumes a current user exists; only onPoolingUpdate checks for a null user.
        return User.getCurrent().getYon();
    }
}
