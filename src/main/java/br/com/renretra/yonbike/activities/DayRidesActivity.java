/*
 * Shows one day's rides in a tabbed pager. The Day comes from the launching intent, and the
 * DayRides list is restored from saved state or fetched from the server. Other code reads the list
 * through getDayRides, or calls addDayRidesRequestCallback to hear how the fetch ends.
 * DayRidesRequestCallback stores the answer and passes it to those callbacks once, then clears the
 * set, so a caller that registers after the answer must read getDayRides instead. Deletions come
 * back from the ride details screen through onActivityResult, and removing the last ride finishes
 * the activity with the day's date as its result.
 */
package br.com.renretra.yonbike.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.adapters.RidesDayPagerAdapter;
import br.com.renretra.yonbike.model.Day;
import br.com.renretra.yonbike.model.DayRides;
import br.com.renretra.yonbike.model.Ride;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.util.ApplicationHelper;

import java.text.SimpleDateFormat;
import java.util.HashSet;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity container for the Fragments that present day rides
 */
public class DayRidesActivity extends BaseActivity {

    /**
     * Result extra key that carries day.date back to the caller once removeRide has emptied the
     * day's ride list.
     */
    public static final String DELETED_DATE_RESULT_KEY = "DELETED_DATE_RESULT_KEY";

    private static final String KEY_DAY = "KEY_DAY",
            KEY_DAY_RIDES = "KEY_DAY_RIDES";

    /**
     * Request code for the ride details screen; onActivityResult acts only on results that carry
     * this code together with RESULT_OK.
     */
    private static final int REQUEST_CODE_NOTIFY_DELETE = 6965;

    private ViewPager         viewPager;
    private TabLayout         mTabLayout;
    private Day               day;
    private DayRides          dayRides;
    /**
     * Callbacks waiting on the day rides request, or null when none wait. The set is cleared after
     * each success or failure and on onStop, so a registration lasts for one answer at most.
     */
    private HashSet<Callback> dayRidesSecondaryCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the KEY_DAY extra as startForResult puts it; a launch without extras fails
        // here.
        day = (Day) getIntent().getExtras().getSerializable(KEY_DAY);

        if(savedInstanceState !=null){
            dayRides = (DayRides) savedInstanceState.getSerializable(KEY_DAY_RIDES);
        }

        // The request only starts when no list was saved, so a recreated activity reuses the saved
        // list. dayRides stays null until the asynchronous answer arrives, so getDayRides can
        // return null in the meantime.
        if (dayRides == null) {
            requestDayRides();
        }

        setContentView(R.layout.activity_simple_pager_for_map_fragments);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        configTabLayout(mTabLayout);

        // The title is the day's date, formatted with the pattern held in the format_date string
        // resource.
        getSupportActionBar().setTitle(new SimpleDateFormat(getString(R.string.format_date)).format(day.date));

        RidesDayPagerAdapter adapter = new RidesDayPagerAdapter(getSupportFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to two pages on each side of the current one alive, so switching tabs does not
        // rebuild their fragments.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);

        setUpTabs();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // After a stop, a late answer still sets dayRides, but it reaches no secondary callback.
        if (dayRidesSecondaryCallbacks != null) {
            dayRidesSecondaryCallbacks = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean stopPropagation;

        // Sharing is ignored while loading is shown, and the item then falls through to the base
        // class handling.
        if (item.getItemId() == R.id.action_share && !isLoading()) {
            shareDay();
            stopPropagation = true;
        } else stopPropagation = super.onOptionsItemSelected(item);

        return stopPropagation;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_DAY_RIDES, dayRides);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the ride details screen removes a ride.
        if (requestCode == REQUEST_CODE_NOTIFY_DELETE && resultCode == RESULT_OK) {
            // Assumes a RESULT_OK result always carries extras with the ride id under
            // RideDetailsActivity.RIDE_ID_RESULT_KEY.
            long deletedRideId = data.getExtras().getLong(RideDetailsActivity.RIDE_ID_RESULT_KEY);
            removeRide(deletedRideId);
        }
    }

    /**
     * Each call sends a new request for the current user's device, with the day formatted for the
     * API and the device timezone. The answer always goes to a fresh DayRidesRequestCallback.
     */
    public void requestDayRides() {
        Callback<DayRides> callback = new DayRidesRequestCallback();
        String dateString = day.getDateFormattedForApi(this);
        YonBikeApplication.getClient().getDayRides(User.getCurrent().getYon().id,
                                                   dateString,
                                                   ApplicationHelper.getDeviceTimezone(),
                                                   callback);
    }

    /**
     * Because the callbacks are kept in a HashSet, adding the same callback twice still delivers
     * the answer to it once.
     */
    public void addDayRidesRequestCallback(Callback<DayRides> callback) {
        if (dayRidesSecondaryCallbacks == null) {
            dayRidesSecondaryCallbacks = new HashSet<>();
        }

        dayRidesSecondaryCallbacks.add(callback);
    }

    public void startRideDetailsActivity(Ride ride, int rideColor) {
        RideDetailsActivity.startForResult(this, ride, REQUEST_CODE_NOTIFY_DELETE, rideColor);
    }

    /**
     * Removes the ride with the given id from the Rides list of the DayRides.
     * If there are no more rides after the removal we finish this activity
     * since there is nothing more to show.
     *
     * @param rideId Ride id
     */
    public void removeRide(long rideId) {
        // Removes only the first ride with a matching id and stops iterating at once, since
        // continuing the for-each loop after remove would fail. An unknown id leaves the list
        // unchanged. This needs dayRides to be loaded.
        for (Ride ride : dayRides.rides) {
            if (ride.rideId == rideId) {
                dayRides.rides.remove(ride);
                break;
            }
        }

        //Finish since there are no more rides for this Date
        if (dayRides.rides.isEmpty()) {
            toast(R.string.activity_day_rides_all_deleted);

            // The caller's onActivityResult receives day.date under DELETED_DATE_RESULT_KEY, so it
            // can drop that day.
            Intent intent = new Intent().putExtra(DELETED_DATE_RESULT_KEY, day.date);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public DayRides getDayRides() {
        return dayRides;
    }

    private void setUpTabs() {
        if (mTabLayout != null) {
            // Adds one tab per RidesDayPagerAdapter.DayInfo value, in declaration order, each
            // titled from its titleRes.
            for (RidesDayPagerAdapter.DayInfo dayInfo : RidesDayPagerAdapter.DayInfo.values()) {
                mTabLayout.addTab(mTabLayout.newTab().setText(dayInfo.titleRes));
            }

            mTabLayout.setupWithViewPager(viewPager);
            // This listener only moves the pager to the tapped tab; unselecting or reselecting a
            // tab does nothing.
            mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }
    }

    public void shareDay(){
        ShareActivity.start(this, day);
    }


    /**
     * Request callback for getting the day rides list
     */
    private class DayRidesRequestCallback implements Callback<DayRides> {

        @Override
        public void success(DayRides dayRides, Response response) {
            // Stores the list before notifying the callbacks, so a callback that calls getDayRides
            // already sees the new data.
            DayRidesActivity.this.dayRides = dayRides;

            if (dayRidesSecondaryCallbacks != null) {
                for (Callback secondaryCallback : dayRidesSecondaryCallbacks) {
                    secondaryCallback.success(dayRides, response);
                }
            }
            // Clearing the set makes delivery one-shot; callbacks that want a later answer must
            // register again.
            dayRidesSecondaryCallbacks = null;
        }

        @Override
        public void failure(RetrofitError error) {
            if (dayRidesSecondaryCallbacks != null) {
                for (Callback secondaryCallback : dayRidesSecondaryCallbacks) {
                    secondaryCallback.failure(error);
                }
            } else if (!isFinishing()) {
                // A failure that comes before the pages register reaches none of them, so the
                // screen offers to try again itself; the pages registered by then get the retried
                // answer.
                tryAgain(error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestDayRides();
                    }
                });
            }
            dayRidesSecondaryCallbacks = null;
        }
    }

    /**
     * CLEAR_TOP brings an existing instance of this activity to the front instead of stacking a
     * new one. Because the request is started from the fragment, the result is delivered to that
     * fragment.
     */
    public static void startForResult(Fragment caller, int requestCode, Day day) {
        Intent intent = new Intent(caller.getActivity(), DayRidesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(KEY_DAY, day);
        caller.startActivityForResult(intent, requestCode);
    }
}
