/*
 * Shows the laps of one ride in a list together with the fastest and slowest lap durations. The
 * LapSummary is fetched from the server using the ride id from the RIDE_KEY argument, unless saved
 * instance state already holds it. It is kept in the summary field and saved again in
 * onSaveInstanceState, so a recreation skips the request. populateView fills the list adapter and
 * both duration labels from that field.
 */
package br.com.renretra.yonbike.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.adapters.LapsAdapter;
import br.com.renretra.yonbike.model.LapSummary;
import br.com.renretra.yonbike.model.Ride;
import br.com.renretra.yonbike.util.FragmentCallback;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RideLapsFragment extends BaseFragment {

	private static final String LAP_SUMMARY_KEY = "lap_summary";
	private View contentView;

	private ListView lapsView;
	private TextView fastest,
			slowest;

	private LapSummary summary;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_ride_laps, container, false);
		lapsView = (ListView) contentView.findViewById(R.id.laps);
		// The header is added as not selectable and with no data object, so taps on it do nothing.
		lapsView.addHeaderView(View.inflate(getActivity(), R.layout.header_rides_laps, null), null, false);

		slowest = (TextView) contentView.findViewById(R.id.text_slowest);
		fastest = (TextView) contentView.findViewById(R.id.text_fastest);
		return contentView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The restore path shows the saved summary without any network call.
		if (savedInstanceState != null && savedInstanceState.containsKey(LAP_SUMMARY_KEY)) {
			summary = (LapSummary) savedInstanceState.getSerializable(LAP_SUMMARY_KEY);
            populateView();
		} else {
            getLapsSummary();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Nothing is saved before a request succeeds, so a recreation before that fetches again.
		if (summary != null) {
			outState.putSerializable(LAP_SUMMARY_KEY, summary);
		}
		super.onSaveInstanceState(outState);
	}

	private void getLapsSummary() {
		final Ride ride = (Ride) getArguments().getSerializable("RIDE_KEY");
		// On failure the retry button reruns getLapsSummary, which reads the ride argument again
		// and builds a new callback.
		final Callback<LapSummary> callback = new FragmentCallback<LapSummary>(this) {
			@Override
			public void onRequestFailure(final RetrofitError error) {
                hideLoading();
                tryAgain(error, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
                        getLapsSummary();
					}
				});
			}

			@Override
			public void onRequestSuccess(final LapSummary model, final Response response) {
				// Assigned before populateView, which reads the field, and so that
				// onSaveInstanceState can store it.
				summary = model;
                populateView();
			}
		};
		YonBikeApplication.getClient().getLaps(ride.rideId, callback);
	}

	private void populateView() {
        // Loading is hidden here, so it happens on both the restored path and the network path.
        hideLoading();
		lapsView.setAdapter(new LapsAdapter(getActivity(), summary.laps));
		fastest.setText(summary.getFastestDurationFormatted(getActivity()));
		slowest.setText(summary.getSlowestDurationFormatted(getActivity()));
	}
}
