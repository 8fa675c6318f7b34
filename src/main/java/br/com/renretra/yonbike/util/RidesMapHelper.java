/*
 * Binds a ride tracker screen's summary texts and map buttons, and tracks whether the camera is
 * still centered on the ride so the center button can show it. setView must run first, since it
 * fills the view fields the other methods use. onCenterCameraCalled sets the centered state, and
 * onCameraChange clears it once the camera drifts too far from the center of the ride bounds.
 */
package br.com.renretra.yonbike.util;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.fragments.BaseRideTrackerFragment;
import br.com.renretra.yonbike.fragments.CameraStatus;
import br.com.renretra.yonbike.model.Summary;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public class RidesMapHelper {
    /**
     * Compared with distanceBetween from the bounds center to the camera target; a result of 250
     * switches the button to AWOL, while 150 leaves it as is.
     */
    private static final float MIN_CENTER_DISTANCE_METERS = 200;

    private TextView distanceTextView;
    private TextView durationTextView;
    private TextView maxSpeedTextView;
    private Button centerButton;

    /**
     * Set only by onCenterCameraCalled and cleared only in onCameraChange, so the background
     * switches once per drift rather than on every camera move.
     */
    private boolean cameraCenteredOnTrack;

    public void setView(View inflatedView, final BaseRideTrackerFragment rideTrackerFragment) {

        distanceTextView = (TextView) inflatedView.findViewById(R.id.distance);
        durationTextView = (TextView) inflatedView.findViewById(R.id.duration);
        maxSpeedTextView = (TextView) inflatedView.findViewById(R.id.text_max_speed);

        centerButton = (Button) inflatedView.findViewById(R.id.btn_center);
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rideTrackerFragment.animateCameraToTracks();
            }
        });

        View mapTypeButton = inflatedView.findViewById(R.id.btn_map_type);
        mapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackerControlsViewController.toggleMapType(rideTrackerFragment.getMap());
            }
        });
    }

    /**
     * Marks the button as focused and arms the drift check in onCameraChange.
     */
    public void onCenterCameraCalled() {
        centerButton.setBackgroundResource(CameraStatus.FOCUS_MARKERS.bgResId);
        cameraCenteredOnTrack = true;
    }

    public void onCameraChange(CameraPosition cameraPosition, BaseRideTrackerFragment rideTrackerFragment) {
        // Before the rides arrive there is no ride data, and the button stays as it is.
        if (rideTrackerFragment.getRideTrackerData() == null)
            return;
        LatLngBounds centerBounds = rideTrackerFragment.getRideTrackerData().getTotalBounds();
        // Only a camera that was centered can become AWOL, and null bounds skip the check
        // entirely.
        if (cameraCenteredOnTrack && centerBounds != null &&
                rideTrackerFragment.distanceBetween(centerBounds.getCenter(), cameraPosition.target) > MIN_CENTER_DISTANCE_METERS) {
            centerButton.setBackgroundResource(CameraStatus.AWOL.bgResId);

            cameraCenteredOnTrack = false;
        }
    }

    public void populateViews(Summary summary) {
        // %.2f follows the default locale, so 12.3456 shows as "12.35" or "12,35" depending on the
        // device's decimal separator.
        distanceTextView.setText(String.format("%.2f", summary.distance));
        durationTextView.setText(summary.getDurationFormatted());
        maxSpeedTextView.setText(summary.getMaxSpeedFormatted());

    }
}
