/*
 * Lists the day's rides from the hosting DayRidesActivity in a ListView, showing an empty-state
 * text when there are none, and opens a ride's details when a row is tapped. Data already present
 * when the activity is created is applied at once; otherwise loading is shown, and a callback
 * registered with the activity applies the data on success or offers a retry on failure. onResume
 * rebuilds the adapter when loading is still shown, no adapter is set, or the adapter's count
 * differs from the activity's ride count.
 */
package br.com.renretra.yonbike.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.activities.DayRidesActivity;
import br.com.renretra.yonbike.adapters.RideAdapter;
import br.com.renretra.yonbike.model.DayRides;
import br.com.renretra.yonbike.model.Ride;
import br.com.renretra.yonbike.model.RideTrackerData;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.util.FragmentCallback;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class DayTracksListFragment extends RideSummaryFragment implements AdapterView.OnItemClickListener {
    private TextView emptyView;
    ListView tracksListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_day_tracks_list, null);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        tracksListView = (ListView) view.findViewById(R.id.tracks_listview);
        tracksListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getDayRides() != null)
            applyData();
        else
            addDayRidesRequestCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty day never sets an adapter, so it applies again on each resume; a list of 4
        // against 3 rides in the activity also triggers a rebuild.
        if (getDayRides() != null
                && (isLoading()
                || tracksListView.getAdapter() == null
                || tracksListView.getAdapter().getCount() != getDayRides().rides.size()))
            applyData();
    }

    private void addDayRidesRequestCallback() {
        showLoading();
        getDayRidesActivity().addDayRidesRequestCallback(new DayRidesRequestCallback());
    }

    private void applyData() {
        // Loading is hidden first, so it ends hidden in both the empty and the filled branch.
        hideLoading();

        // A null and an empty ride list both show the empty view; no adapter is set then, so any
        // earlier one stays attached but hidden.
        if (getDayRides().rides == null || getDayRides().rides.isEmpty()) {
            tracksListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            tracksListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // A new adapter is built on each apply, directly from the activity's list.
            tracksListView.setAdapter(new RideAdapter(getActivity(), getDayRides().rides));
        }
    }

    private DayRidesActivity getDayRidesActivity() {
        return (DayRidesActivity) getActivity();
    }

    private DayRides getDayRides() {
        return getDayRidesActivity().getDayRides();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position selects the adapter's ride; a null item leaves the tap without effect.
        Ride ride = (Ride) tracksListView.getItemAtPosition(position);

        if (ride != null) {
            // With no tracker data in this fragment, the color comes from the static helper, using
            // the row position and the current user's Yon color.
            int color = RideTrackerData.getColorForRideIndex(
                    view.getContext(),
                    position,
                    User.getCurrent().getYon().getColor(getActivity()));
            getDayRidesActivity().startRideDetailsActivity(ride, color);
        }
    }

    private class DayRidesRequestCallback extends FragmentCallback<DayRides> {

        public DayRidesRequestCallback() {
            super(DayTracksListFragment.this);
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
                    // The callback is registered again before the request is repeated, so the
                    // retried result is delivered here.
                    addDayRidesRequestCallback();
                    getDayRidesActivity().requestDayRides();
                }
            });
        }
    }

}
