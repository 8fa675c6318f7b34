/*
 * Shows all of the user's Yons on one map, binding to MyYonsPoolingService from onStart to onStop.
 * Each pooling result is stored in lastYonUpdates and drawn at once if the map exists, or else
 * when map setup completes. yonMarkerManagerMap links each Yon to its marker manager; every drawn
 * update replaces its equal key with the new Yon object, so the info window reads the latest data.
 * While loading, the first draw also warns about Yons that cannot be placed, hides the loading
 * state and centers the camera.
 */
package br.com.renretra.yonbike.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.services.MyYonsPoolingService;
import br.com.renretra.yonbike.services.PoolingService;
import br.com.renretra.yonbike.services.YonUpdate;
import br.com.renretra.yonbike.util.TrackerControlsViewController;
import br.com.renretra.yonbike.util.YonMarkerManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that handles logic to track user Yons;
 */
public class YonsTrackerFragment extends BaseMapFragment implements YonMarkerManager.ManagerInterface,
        PoolingService.PoolingCallback<YonUpdate>, TrackerControlsViewController.TrackerControlsInterface {

    private TrackerControlsViewController trackerControlsViewController;
    private PoolingServiceConnection poolingServiceConnection;
    /**
     * Latest full array from the service; null until the first update arrives.
     */
    private YonUpdate[] lastYonUpdates;
    /**
     * Keys are matched with equals; each drawn update swaps in its newer Yon as the key, keeping
     * the same manager.
     */
    private HashMap<Yon, YonMarkerManager> yonMarkerManagerMap = new HashMap<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_yons_map, container, false);
        trackerControlsViewController = new TrackerControlsViewController(view, this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), MyYonsPoolingService.class);
        poolingServiceConnection = new PoolingServiceConnection();
        // Binds on every start; pooling itself begins in onServiceConnected.
        getActivity().bindService(intent, poolingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unbindService(poolingServiceConnection);
    }

    @Override
    public int[] getMapPaddings() {
        return new int[]{
                0,
                0,
                0,
                getResources().getDimensionPixelSize(R.dimen.tracker_map_bottom_padding)
        };
    }

    @Override
    public void onMapSetUpCompleted() {
        // The info window adapter can only be set once the map is ready.
        getMap().setInfoWindowAdapter(new YonInfoWindowAdapter());
        // Updates can arrive before the map exists; they are drawn here once it does.
        if (lastYonUpdates != null) {
            checkStateAndDrawMarkers();
        }
    }

    @Override
    public void onPoolingUpdate(YonUpdate... updates) {
        lastYonUpdates = updates;

        if (getMap() != null) {
            checkStateAndDrawMarkers();
        }
    }

    @Override
    public List<YonMarkerManager> getMarkersToCenter() {
        // Returns a copy of all managers, including those of Yons skipped in the latest draw.
        return new ArrayList<>(yonMarkerManagerMap.values());
    }

    /**
     * Check fragment current state and for proper actions
     */
    private void checkStateAndDrawMarkers() {
        // A null or empty result shows the error toast only while loading, so only the first empty
        // result is reported; later ones pass silently.
        if (lastYonUpdates == null || lastYonUpdates.length == 0) {
            if (isLoading()) {
                toast(getString(R.string.activity_yons_map_error_yon_location));
                onMarkersDrawComplete();
            }
        } else {
            // Loading is still on only before the first successful draw, so the warning and the
            // camera centering happen once.
            if (isLoading()) {
                alertUserForInvalidTowerLocations();
                drawMarkers();
                onMarkersDrawComplete();
            } else {
                drawMarkers();
            }
        }
    }

    /**
     * Check if Yon array has any location the couldn't be set in the map
     */
    private void alertUserForInvalidTowerLocations() {
        for (int i = 0; i < lastYonUpdates.length; i++) {
            YonUpdate update = lastYonUpdates[i];
            // A Yon that sent a location that is not accurate and has no tower location cannot be
            // placed. At most one toast is shown, however many such Yons there are.
            if (update.yon.sentLocation() && !update.yon.hasAccurateLocation() &&
                    update.towerLocation == null) {
                toast(getString(R.string.activity_yons_map_error_yon_location));
                break;
            }
        }
    }

    /**
     * Draw each Yon marker in the map
     */
    private void drawMarkers() {
        for (int i = 0; i < lastYonUpdates.length; i++) {
            YonUpdate update = lastYonUpdates[i];
            // Updates with neither an accurate location nor a tower location are skipped, and any
            // marker already drawn for that Yon is left on the map.
            if (update.yon.hasAccurateLocation() || update.towerLocation != null) {
                drawMarkerAndUpdateMap(update);
            }
        }
    }

    /**
     * Draws a Yon marker and update its visual representation in the map
     */
    private void drawMarkerAndUpdateMap(YonUpdate update) {
        // Looks up the stored key rather than the value, because the key itself has to be
        // replaced.
        Yon oldYon = getOldYonFromYonMarkerManagerMap(update.yon);
        YonMarkerManager yonMarkerManager;

        if (oldYon == null) {
            yonMarkerManager = new YonMarkerManager(this);
            yonMarkerManager.updateMarker(update.yon, null, update.towerLocation);
        } else {
            yonMarkerManager = yonMarkerManagerMap.get(oldYon);
            // Removing before put is needed: HashMap.put on an equal key keeps the old key object,
            // so without it the map would keep the stale Yon.
            yonMarkerManagerMap.remove(oldYon);

            // The marker is redrawn only when a tower location came in or the marker's look
            // differs from the old Yon; otherwise the existing marker is reused as it is.
            if (update.towerLocation != null || !update.yon.markersAreIdentical(oldYon)) {
                yonMarkerManager.updateMarker(update.yon, null, update.towerLocation);
            }
        }

        yonMarkerManagerMap.put(update.yon, yonMarkerManager);
    }

    /**
     * Get a member of the current Yon Map that is equals the updated Yon
     */
    private Yon getOldYonFromYonMarkerManagerMap(Yon updatedYon) {
        // A linear scan with equals returns the stored key instance itself, which a get call would
        // not give.
        for (Yon yon : yonMarkerManagerMap.keySet()) {
            if (yon.equals(updatedYon)) {
                return yon;
            }
        }
        return null;
    }

    private void onMarkersDrawComplete() {
        hideLoading();
        // Centers on the markers returned by getMarkersToCenter.
        trackerControlsViewController.centerCamera();
    }

    private class PoolingServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PoolingService.PoolingServiceBinder binder = (PoolingService.PoolingServiceBinder) service;
            MyYonsPoolingService poolingService = (MyYonsPoolingService) binder.getService();
            // This fragment is the pooling callback, so results arrive through onPoolingUpdate.
            poolingService.startPooling(YonsTrackerFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    }

    private class YonInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame, and the map then asks getInfoContents
            // for the contents.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            View contents = null;

            for (Yon yon : yonMarkerManagerMap.keySet()) {
                YonMarkerManager yonMarkerManager = yonMarkerManagerMap.get(yon);
                // Matches by marker id; if no manager matches, contents stays null and the map
                // shows its default contents.
                if (yonMarkerManager.getMarker().getId().equals(marker.getId())) {
                    contents = getInfoViewForYon(yon);
                    break;
                }
            }

            return contents;
        }
    }

    private View getInfoViewForYon(Yon yon) {
        // Inflated with no parent, since the map renders the view on its own.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_yon_info_window, null);
        formatYonInfoView(yon, view);
        return view;
    }

    private void formatYonInfoView(Yon yon, View view) {
        Context context = view.getContext();

        TextView name = (TextView) view.findViewById(R.id.text_name);
        name.setText(yon.name);
        name.setTextColor(yon.getColor(getActivity()));

        String lastUpdate = context.getString(R.string.fragment_tracker_last_update, yon.getLastUpdateDateFormatted(context));
        ((TextView) view.findViewById(R.id.text_last_update)).setText(lastUpdate);

        TextView battery = (TextView) view.findViewById(R.id.text_battery);
        battery.setText(yon.getBattery(context));
        battery.setCompoundDrawablesWithIntrinsicBounds(yon.getBatteryStatusImage(), 0, 0, 0);

        TextView onlineModeOrSpyModeOn = (TextView) view.findViewById(R.id.text_frequent_updates_mode);
        // Spy mode takes priority: when spy mode is shown for this type and is on, the online mode
        // text is not shown even if that also applies.
        if (yon.type.shouldDisplaySpyModeOnTracker() && yon.spyMode) {
            onlineModeOrSpyModeOn.setText(R.string.fragment_my_yons_spy_mode_on);
            onlineModeOrSpyModeOn.setVisibility(View.VISIBLE);
        } else if (yon.shouldUpdateShortlyDueToOnlineModeOn()) {
            onlineModeOrSpyModeOn.setText(R.string.fragment_my_yons_online_mode_on);
            onlineModeOrSpyModeOn.setVisibility(View.VISIBLE);
        } else {
            onlineModeOrSpyModeOn.setVisibility(View.GONE);
        }
    }
}
