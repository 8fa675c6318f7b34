/*
 * Lists the current user's rides grouped by month, with totals shown above the list, and opens day
 * or ride details on a click. The RidesSummary comes, in this order, from an adapter that still
 * exists, from saved instance state, or from the server. The adapter holds the summary and is the
 * source saved in onSaveInstanceState. The server endpoint depends on the yon type: the rides
 * summary when it displays event data, the days summary otherwise. Both detail screens start for
 * result with one request code, and a returned ride id or date is removed from the adapter.
 */
package br.com.renretra.yonbike.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.activities.DayRidesActivity;
import br.com.renretra.yonbike.activities.RideDetailsActivity;
import br.com.renretra.yonbike.adapters.MonthsAdapter;
import br.com.renretra.yonbike.model.Day;
import br.com.renretra.yonbike.model.Ride;
import br.com.renretra.yonbike.model.RidesSummary;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.YonType;
import br.com.renretra.yonbike.util.ApplicationHelper;
import br.com.renretra.yonbike.util.FragmentCallback;
import br.com.renretra.yonbike.views.YonTextView;

import java.util.Date;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RidesFragment extends BaseFragment implements ExpandableListView.OnChildClickListener {
	/**
	 * Shared by both detail screens; onActivityResult tells the results apart by which extra key
	 * is present.
	 */
	private final static int REQUEST_CODE_NOTIFY_DELETE = 6112;
	private static final String SUMMARY_KEY = "summary";
	private TextView emptyView;
	private ExpandableListView listView;
	private MonthsAdapter adapter;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View contentView = inflater.inflate(R.layout.fragment_rides, container, false);
		emptyView = (YonTextView) contentView.findViewById(R.id.empty_view);
		listView = (ExpandableListView) contentView.findViewById(R.id.months);
		listView.setOnChildClickListener(this);
		// The header is added as not selectable and with no data object.
		listView.addHeaderView(View.inflate(getActivity(), R.layout.header_rides, null), null, false);
		return contentView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A non-null adapter means this instance already loaded a summary, so it is shown again
		// with no request.
		if (adapter != null) {
            populateView(adapter.getSummary());
		} else if (savedInstanceState != null && savedInstanceState.containsKey(SUMMARY_KEY)) {
            populateView((RidesSummary) savedInstanceState.getSerializable(SUMMARY_KEY));
		} else {
            getRidesSummary();
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_NOTIFY_DELETE) {
			// The ride id key is checked first and removes one ride; otherwise the date key
			// removes a whole day.
			if (data.getExtras().containsKey(RideDetailsActivity.RIDE_ID_RESULT_KEY)) {
				adapter.removeRide(data.getExtras().getLong(RideDetailsActivity.RIDE_ID_RESULT_KEY));
			} else if (data.getExtras().containsKey(DayRidesActivity.DELETED_DATE_RESULT_KEY)) {
				adapter.removeDay((Date) data.getExtras().getSerializable(DayRidesActivity.DELETED_DATE_RESULT_KEY));
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// After a load with no months the adapter is null, so nothing is saved and a recreation
		// fetches again.
		if (adapter != null) {
            outState.putSerializable(SUMMARY_KEY, adapter.getSummary());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Needs the fragment's view to exist, since it searches getView; each call replaces the
	 * adapter with a new one built on the given summary.
	 */
	public void populateView(final RidesSummary summary) {
		((TextView) getView().findViewById(R.id.distance)).setText(summary.generalSummary.getDistanceFormatted());
		((TextView) getView().findViewById(R.id.duration)).setText(summary.generalSummary.getDurationFormatted());
		((TextView) getView().findViewById(R.id.text_max_speed)).setText(summary.generalSummary.getMaxSpeedFormatted());
		((TextView) getView().findViewById(R.id.txt_statistic_name)).setText(summary.generalSummary.getStatisticName());
		adapter = new MonthsAdapter(summary);
		listView.setAdapter(adapter);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.refresh, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean result;
		// Refresh works while nothing is loading, also after a load that found no months.
		if (item.getItemId() == R.id.action_refresh && !isLoading()) {
            getRidesSummary();
            result = true;
		} else {
            result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void getRidesSummary() {
		// Loading stays shown until either callback branch hides it, and during that time the
		// refresh item is passed to the superclass.
		showLoading();

		final FragmentCallback<RidesSummary> callback = new FragmentCallback<RidesSummary>(this) {
			@Override
			public void onRequestFailure(final RetrofitError error) {
                hideLoading();
                tryAgain(error, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
                        getRidesSummary();
					}
				});
			}

			@Override
			public void onRequestSuccess(final RidesSummary model, final Response response) {
                hideLoading();
				// With no months the empty view is shown and the list is emptied.
				if (model.months.size() == 0) {
					// Nulling the field also means onSaveInstanceState stores nothing and
					// onActivityCreated fetches again.
					listView.setAdapter(adapter = null);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
                    populateView(model);
				}
			}
		};

		// Both endpoints take the yon id and the device timezone and return a RidesSummary to the
		// same callback.
		final YonType currentYonTYpe = User.getCurrent().getYon().type;
		if (currentYonTYpe.shouldDisplayEventsData()) {
			YonBikeApplication.getClient().getRidesSummary(User.getCurrent().getYon().id,
					ApplicationHelper.getDeviceTimezone(),
					callback);
		} else {
			YonBikeApplication.getClient().getDaysSummary(User.getCurrent().getYon().id,
					ApplicationHelper.getDeviceTimezone(),
					callback);
		}
	}

	@Override
	public boolean onChildClick(final ExpandableListView parent,
	                            final View v,
	                            final int groupPosition,
	                            final int childPosition, final long id) {

		// A Day child opens that day's rides; any other child is cast to Ride and opens its
		// details.
		final Object item = parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
		if (item instanceof Day) {
			DayRidesActivity.startForResult(this,
					REQUEST_CODE_NOTIFY_DELETE,
					(Day) item);
		} else {
			// The ride details screen receives the color of the current user's yon.
			final int rideColor = User.getCurrent().getYon().getColor(getActivity());

			RideDetailsActivity.startForResult(this,
					((Ride) item).rideId,
					REQUEST_CODE_NOTIFY_DELETE,
					rideColor);
		}
		// Returning true marks the click as handled.
		return true;
	}
}
