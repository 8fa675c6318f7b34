/*
 * Shows the day's totals by passing the hosting DayRidesActivity's rides and the current user's
 * Yon type to the inherited RideSummaryFragment.applyData. If the rides are not loaded when the
 * activity is created, loading is shown and a callback is registered with the activity, which
 * applies the data on success or offers a retry on failure. onResume applies the data again while
 * loading is still shown.
 */
package br.com.renretra.yonbike.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.activities.DayRidesActivity;
import br.com.renretra.yonbike.model.DayRides;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.util.FragmentCallback;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class DaySummaryFragment extends RideSummaryFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the XML root's layout params are not resolved against the
        // container.
        return inflater.inflate(R.layout.fragment_day_summary, null);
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
        // Only a still-visible loading state triggers a new apply; unlike the map and list
        // fragments, a changed ride count alone does not.
        if (getDayRides() != null && isLoading())
            applyData();
    }

    private void addDayRidesRequestCallback() {
        showLoading();
        getDayRidesActivity().addDayRidesRequestCallback(new DayRidesRequestCallback());
    }

    private void applyData() {
        // The view, the rides and the Yon type are passed together to the base class, which fills
        // the summary.
        applyData(getView(), getDayRides(), User.getCurrent().getYon().type);
        hideLoading();
    }

    private DayRidesActivity getDayRidesActivity() {
        return (DayRidesActivity) getActivity();
    }

    private DayRides getDayRides() {
        return getDayRidesActivity().getDayRides();
    }

    private class DayRidesRequestCallback extends FragmentCallback<DayRides> {

        public DayRidesRequestCallback() {
            super(DaySummaryFragment.this);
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
