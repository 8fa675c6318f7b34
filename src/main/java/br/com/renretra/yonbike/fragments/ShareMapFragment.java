/*
 * Shows a map of one ride or a day's rides, made for sharing. The map has no gestures and shows
 * the distance caption in the Yon type's share string. Tracks are drawn through the base tracker
 * with a camera move.
 */
package br.com.renretra.yonbike.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.DayRides;
import br.com.renretra.yonbike.model.Ride;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.YonType;

import com.google.android.gms.maps.GoogleMap;

public class ShareMapFragment extends BaseRideTrackerFragment {

    private TextView distance;

    public ShareMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout's root layout parameters are not applied.
        View view = inflater.inflate(R.layout.fragment_map_share, null);

        distance = (TextView) view.findViewById(R.id.text_distance);

        return view;
    }

    @Override
    public int[] getMapPaddings() {
        // The last padding equals the share message height, keeping the tracks clear of the
        // message area.
        return new int[] { 0, 0, 0, getResources().getDimensionPixelSize(R.dimen.activity_share_message_height) };
    }

    @Override
    public void onMapSetUpCompleted() {
        super.onMapSetUpCompleted();
        // All gestures are off, so the framed tracks cannot be panned or zoomed.
        getMap().getUiSettings().setAllGesturesEnabled(false);

        YonType yonType = User.getCurrent().getYon().type;

        if(yonType.shouldDisplayEventsData()) {
            setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
    }

    public void setRideTrack(Ride ride, int trackColor) {
        setRidesAndRedrawTracks(CameraOperation.MOVE, trackColor, ride);

        // The distance is formatted in the default locale with two decimals, so 12.345 becomes
        // "12.35", or "12,35" where commas are the decimal separator.
        String value = String.format("%.2f", ride.distance);
        this.distance.setText(getString(User.getCurrent().getYon().type.shareRes, value));
    }

    public void setRidesTrack(DayRides dayRides) {
        setRidesAndRedrawTracks(CameraOperation.MOVE, dayRides.rides);

        String value = String.format("%.2f", dayRides.distance);
        this.distance.setText(getString(User.getCurrent().getYon().type.shareRes, value));
    }
}
