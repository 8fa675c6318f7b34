/*
 * Shows the summary of one ride taken from the RIDE_KEY argument: rank, distance, duration and a
 * list of further values through SummaryAdapter. The rank label appears only when the current
 * user's yon type displays event data.
 */
package br.com.renretra.yonbike.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.adapters.SummaryAdapter;
import br.com.renretra.yonbike.model.Ride;
import br.com.renretra.yonbike.model.Summary;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.YonType;
import br.com.renretra.yonbike.util.ApplicationHelper;

public class RideSummaryFragment extends BaseFragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_ride_summary, null);
		final Ride ride = (Ride) getArguments().getSerializable("RIDE_KEY");
		final User user = User.getCurrent();
		// The Ride is passed where a Summary is expected, so any Summary works here, and the type
		// comes from the current user's yon.
		applyData(view, ride, user.getYon().type);

		return view;
	}

	/**
	 * The type is a parameter, so this method does not read the current user itself.
	 */
	protected void applyData(final View view, final Summary summary, final YonType type) {
		final TextView rankingView = (TextView) view.findViewById(R.id.text_rank);
        if (type.shouldDisplayEventsData()) {
            rankingView.setText(summary.getRankStringRes());
            rankingView.setVisibility(View.VISIBLE);
        } else {
            // GONE also removes the label's space from the layout, not only its text.
            rankingView.setVisibility(View.GONE);
        }
		((TextView) view.findViewById(R.id.distance)).setText(ApplicationHelper.formatFloat(summary.distance));
		((TextView) view.findViewById(R.id.duration)).setText(summary.getDurationFormatted());
		((ListView) view.findViewById(R.id.list_summary)).setAdapter(new SummaryAdapter(view.getContext(), summary));
	}
}
