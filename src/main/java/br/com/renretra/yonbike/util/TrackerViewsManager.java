/*
 * Holds the tracker screen's views and fills them from a Yon model. This covers the header (name,
 * last update, battery), a mode control chosen by the Yon's type, an error view, and a live-data
 * panel that is shown only while the Yon is moving. The constructor looks up every view once, and
 * the other methods assume each lookup found its view. setListeners forwards button and switch
 * events to a TrackerViewsListener and opens a help dialog when the live panel is tapped;
 * removeListeners detaches all three.
 */
package br.com.renretra.yonbike.util;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.fragments.TrackerFragment;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.views.YonSwitch;

import com.google.android.gms.maps.model.LatLng;

public class TrackerViewsManager {
    private TextView yonName;
    private TextView lastUpdate;
    private Button onlineModeButton;
    private TextView battery;
    private View errorView;
    private View lowBatteryContainer;
    private View liveViewsContainer;
    private TextView bvValueTextView;
    private TextView spdValueTextView;
    private TextView dstValueTextView;
    private TextView altValueTextView;
    private TextView satValueTextView;
    private Chronometer timerChronometer;
    private TextView latValueTextView;
    private TextView longValueTextView;
    private LinearLayout mapSwitchContainer;
    private YonSwitch spyModeSwitch;

    public interface TrackerViewsListener {
        void onOnlineButtonClick();

        void onToogleSpyModeSwitch();
    }

    /**
     * The casts assume each id refers to a widget of the matching type.
     */
    public TrackerViewsManager(View contentView) {
        yonName = (TextView) contentView.findViewById(R.id.yon_name);
        lastUpdate = (TextView) contentView.findViewById(R.id.last_update);
        onlineModeButton = (Button) contentView.findViewById(R.id.btn_online_mode);
        battery = (TextView) contentView.findViewById(R.id.battery);
        errorView = contentView.findViewById(R.id.view_error);
        lowBatteryContainer = contentView.findViewById(R.id.low_battery_container);
        liveViewsContainer = contentView.findViewById(R.id.container_live_views);
        bvValueTextView = (TextView) contentView.findViewById(R.id.text_bv_value);
        spdValueTextView = (TextView) contentView.findViewById(R.id.text_spd_value);
        dstValueTextView = (TextView) contentView.findViewById(R.id.text_dst_value);
        altValueTextView = (TextView) contentView.findViewById(R.id.text_alt_value);
        satValueTextView = (TextView) contentView.findViewById(R.id.text_sat_value);
        timerChronometer = (Chronometer) contentView.findViewById(R.id.chronometer_timer);
        latValueTextView = (TextView) contentView.findViewById(R.id.text_lat_value);
        longValueTextView = (TextView) contentView.findViewById(R.id.text_long_value);
        mapSwitchContainer = (LinearLayout) contentView.findViewById(R.id.map_switch_container);
        spyModeSwitch = (YonSwitch) contentView.findViewById(R.id.spy_mode_switch);
    }

    /**
     * The views keep a reference to the listener until removeListeners is called.
     */
    public void setListeners(final TrackerViewsListener listener) {
        onlineModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOnlineButtonClick();
            }
        });

        // isChecked is not passed on; the listener only learns that the switch was toggled.
        spyModeSwitch.setListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onToogleSpyModeSwitch();
            }
        });

        liveViewsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDroneDataInfo(v.getContext());
            }
        });
    }

    public void removeListeners() {
        onlineModeButton.setOnClickListener(null);
        spyModeSwitch.setListener(null);
        liveViewsContainer.setOnClickListener(null);
    }

    /**
     * Refreshes the header on every call. The branch below then shows at most one of the spy mode
     * switch and the online mode button.
     */
    public void updateYonViews(Context context, Yon yon) {
        lastUpdate.setText(context.getString(R.string.fragment_tracker_last_update, yon.getLastUpdateDateFormatted(context)));
        battery.setText(yon.getBattery(context));
        battery.setCompoundDrawablesWithIntrinsicBounds(0, yon.getBatteryStatusImage(), 0, 0);
        yonName.setText(yon.name);
        lowBatteryContainer.setVisibility(yon.lowBattery() ? View.VISIBLE : View.GONE);

        // Spy mode takes priority over online mode, and a type that supports neither hides both
        // controls.
        if (yon.type.shouldDisplaySpyModeOnTracker()) {
            spyModeSwitch.setProgrammaticallyChecked(yon.spyMode);
            mapSwitchContainer.setVisibility(View.VISIBLE);
            onlineModeButton.setVisibility(View.GONE);
        } else if (yon.type.shouldUpdateShortlyWhenOnlineModeOn()) {
            // When online mode is on, the button offers to disable it and uses the enabled style.
            // Otherwise it offers to enable it and uses the type's own background.
            if (yon.isOnlineModeOn()) {
                onlineModeButton.setText(R.string.fragment_tracker_online_mode_disable);
                onlineModeButton.setBackgroundResource(R.drawable.selector_online_mode_enabled);
            } else {
                onlineModeButton.setText(R.string.fragment_tracker_online_mode_enable);
                onlineModeButton.setBackgroundResource(yon.type.onlineBtnRes);
            }

            onlineModeButton.setVisibility(View.VISIBLE);
            mapSwitchContainer.setVisibility(View.GONE);
        } else {
            onlineModeButton.setVisibility(View.GONE);
            mapSwitchContainer.setVisibility(View.GONE);
        }
    }

    public void setErrorViewVisible(boolean visible) {
        errorView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * movementDetectionTime becomes the chronometer base, so it must use the
     * SystemClock.elapsedRealtime() timebase that Chronometer counts from.
     */
    public void updateLiveViews(TrackerFragment trackerFragment, Yon yon, boolean yonMoving,
                                long movementDetectionTime) {
        // When the Yon is not moving, the panel is hidden and the timer reset, so the next
        // movement counts from its own detection time.
        if (!yonMoving) {
            liveViewsContainer.setVisibility(View.GONE);
            timerChronometer.setBase(0);
            timerChronometer.stop();
        } else {
            Context context = trackerFragment.getActivity();
            bvValueTextView.setText(yon.getBatteryVoltageFormatted(context));
            spdValueTextView.setText(yon.getSpeedFormatted(context));

            Location userLocation = trackerFragment.getMap().getMyLocation();
            // Distance is shown only when there is a user fix and an accurate Yon location,
            // rounded to whole meters (for example, 123.6 becomes "124"). Otherwise the
            // not-available text is shown.
            if (userLocation != null && yon.hasAccurateLocation()) {
                float distance = trackerFragment.distanceBetween(yon.getLatLng(),
                    new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
                dstValueTextView.setText(context.getString(R.string.global_value_distance_m, String.valueOf(Math.round(distance))));
            } else {
                dstValueTextView.setText(context.getString(R.string.global_not_available));
            }

            altValueTextView.setText(yon.getHeightFormatted(context));
            satValueTextView.setText(yon.getSatellitesCountFormatted(context));
            latValueTextView.setText(String.valueOf(yon.latitude));
            longValueTextView.setText(String.valueOf(yon.longitude));

            // The timer starts only when the panel goes from hidden to visible, so later updates
            // during the same movement leave the running count alone.
            if (liveViewsContainer.getVisibility() != View.VISIBLE) {
                timerChronometer.setBase(movementDetectionTime);
                timerChronometer.start();
                liveViewsContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * An informational dialog; the OK button has no handler and just dismisses it.
     */
    private void showDroneDataInfo(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.fragment_tracker_title_help);
        builder.setMessage(R.string.fragment_tracker_message_help);
        builder.setPositiveButton(R.string.global_ok, null);
        builder.show();
    }
}
