/*
 * Shows one ride, given either as a whole Ride in the intent or as an id that is fetched from the
 * server, and builds the title, subtitle and a tabbed pager once it is known. The ride field is
 * the shared state: it stays null until the ride is known, and sharing, deleting and saving state
 * act only after it is set. A restarted screen reuses the saved ride instead of fetching it again.
 * Each request shows the loading indicator, and a failure offers a retry that repeats the same
 * call. The track color arrives in the extras and is handed unchanged to the pager adapter and to
 * ShareActivity.
 */
package br.com.renretra.yonbike.activities;

import android.app.Activity;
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
import br.com.renretra.yonbike.adapters.RidePagerAdapter;
import br.com.renretra.yonbike.model.Ride;

import java.text.SimpleDateFormat;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity container for the Fragments that present one ride (summary, track and, for types that
 * have them, laps), with share and delete. A deleted ride is answered with RESULT_OK and its id
 * under RIDE_ID_RESULT_KEY.
 */
public class RideDetailsActivity extends BaseActivity {

    /**
     * Callers read this from the result data when the result code is RESULT_OK.
     */
    public static final String RIDE_ID_RESULT_KEY = "RIDE_ID_RESULT_KEY";

    /**
     * KEY_RIDE holds a whole Ride, in the extras or in saved state; KEY_RIDE_ID and
     * KEY_TRACK_COLOR are read only from the extras.
     */
    private static final String KEY_RIDE = "KEY_RIDE",
            KEY_RIDE_ID = "KEY_RIDE_ID",
            KEY_TRACK_COLOR = "KEY_TRACK_COLOR";

    private ViewPager viewPager;
    private TabLayout mTabLayout;
    /**
     * Null until it is passed in, restored or fetched.
     */
    private Ride      ride;
    private int       trackColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_pager_for_map_fragments);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        configTabLayout(mTabLayout);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps every page alive, so switching tabs does not rebuild the maps.
        viewPager.setOffscreenPageLimit(2);

        // Both starters put extras, so this is not null when the screen is opened through them; a
        // missing color reads as 0.
        final Bundle extras = getIntent().getExtras();
        trackColor = extras.getInt(KEY_TRACK_COLOR);

        // Saved state comes first, so a ride that was fetched by id is not fetched again after a
        // restart, even though the extras still hold only the id.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_RIDE)) {
            ride = (Ride) savedInstanceState.getSerializable(KEY_RIDE);
        } else if (extras.containsKey(KEY_RIDE)) {
            ride = (Ride) extras.getSerializable(KEY_RIDE);
        }

        if (ride != null) {
            setUpRide();
        } else {
            // Neither saved state nor extras has a ride, so the Fragment starter was used; a
            // missing id would read as 0.
            requestRide(extras.getLong(KEY_RIDE_ID));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ride_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean stopPropagation;

        // Share and delete are ignored while a request is loading or before the ride has arrived.
        if (item.getItemId() == R.id.action_share && ride != null && !isLoading()) {
            ShareActivity.start(this, ride, trackColor);
            stopPropagation = true;
        } else if (item.getItemId() == R.id.action_delete && ride != null && !isLoading()) {
            confirmDeleteRide();
            stopPropagation = true;
        } else stopPropagation = super.onOptionsItemSelected(item);

        return stopPropagation;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // While the first fetch is still running nothing is saved, and the restarted screen
        // fetches again.
        if (ride != null) {
            outState.putSerializable(KEY_RIDE, ride);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Title, tabs and pages for the loaded ride.
     */
    private void setUpRide() {
        if (ride.startTime != null) {
            // Without a start time the title is left as it was, but the subtitle is still set.
            getSupportActionBar().setTitle(new SimpleDateFormat(getString(R.string.format_date)).format(ride.startTime));
        }
        getSupportActionBar().setSubtitle(getString(R.string.activity_ride_details_period,
                                                    ride.getStartTime(this),
                                                    ride.getFinishTime(this)));

        // Runs once the ride is known, from onCreate or from the fetch callback, and passes the
        // current yon's type along with the ride.
        RidePagerAdapter adapter = new RidePagerAdapter(getSupportFragmentManager(), ride, getYonType(), this,
                                                        trackColor);
        viewPager.setAdapter(adapter);
        // One tab per page, titled by the adapter.
        mTabLayout.setupWithViewPager(viewPager);
    }

    private void requestRide(final long rideId) {
        showLoading();
        YonBikeApplication.getClient().getRideTrack(rideId, new Callback<Ride>() {
            @Override
            public void success(Ride loadedRide, Response response) {
                hideLoading();
                // Set before setUpRide, which reads the field, and so that later saves and menu
                // actions see it.
                ride = loadedRide;
                setUpRide();
            }

            @Override
            public void failure(RetrofitError error) {
                hideLoading();
                // Retry repeats the fetch with the same id.
                tryAgain(error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestRide(rideId);
                    }
                });
            }
        });
    }

    private void confirmDeleteRide() {
        // The delete request is sent only when the user confirms with the "yes" button.
        dialog(R.string.global_sure, ride.getConfirmDeleteMesage(this), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteRide();
            }
        }, R.string.global_yes, R.string.global_no);
    }

    /**
     * On success the caller receives the deleted ride's id and this screen closes.
     */
    private void deleteRide() {
        showLoading();
        // The ride is deleted under the current yon's id, taken from getYon().
        YonBikeApplication.getClient().deleteRide(getYon().id, ride.rideId, new Callback<Response>() {
            @Override
            public void success(Response deleteResponse, Response response) {
                // Loading is not hidden here because the screen finishes right away.
                toast(ride.getDeleteFeedbackStringId());
                setResult(RESULT_OK, new Intent().putExtra(RIDE_ID_RESULT_KEY, ride.rideId));
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                hideLoading();
                tryAgain(error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteRide();
                    }
                });
            }
        });
    }

    /**
     * Opens the ride with this id; it is fetched from the server.
     */
    public static void startForResult(Fragment caller, long rideId, int requestCode, int color) {
        // The fragment itself starts the activity, so the result goes to the fragment's
        // onActivityResult, while the host activity serves as the context.
        Intent intent = new Intent(caller.getActivity(), RideDetailsActivity.class);
        intent.putExtra(KEY_RIDE_ID, rideId);
        intent.putExtra(KEY_TRACK_COLOR, color);
        caller.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens a ride already loaded.
     */
    public static void startForResult(Activity caller, Ride ride, int requestCode, int color) {
        Intent intent = new Intent(caller, RideDetailsActivity.class);
        // The whole ride travels in the intent, so no fetch is needed.
        intent.putExtra(KEY_RIDE, ride);
        intent.putExtra(KEY_TRACK_COLOR, color);
        caller.startActivityForResult(intent, requestCode);
    }
}
