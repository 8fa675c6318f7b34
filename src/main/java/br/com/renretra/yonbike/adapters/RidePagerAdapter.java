/*
 * Supplies the fragments and tab titles for a ride's detail pager. The constructor builds a page
 * list from the RideInfo constants in declaration order and drops Laps when the yon type says laps
 * should not be shown. getCount, getPageTitle and getItem all index into that same list, so a
 * position means the same page in each of them. Summary and Laps fragments receive the ride as a
 * serializable argument through setArgs, while the Track fragment is built from the track color
 * and the ride.
 */
package br.com.renretra.yonbike.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.fragments.RideAnimatorFragment;
import br.com.renretra.yonbike.fragments.RideLapsFragment;
import br.com.renretra.yonbike.fragments.RideSummaryFragment;
import br.com.renretra.yonbike.model.Ride;
import br.com.renretra.yonbike.model.YonType;

import java.util.ArrayList;
import java.util.Arrays;

public class RidePagerAdapter extends FragmentPagerAdapter {

    private Context context;

    /**
     * Page kinds in tab order, each holding the string resource used as its tab title.
     */
    public enum RideInfo {
        Summary     (R.string.activity_ride_details_summary),
        Track       (R.string.activity_ride_details_track),
        Laps        (R.string.activity_ride_details_laps);

        public int titleRes;

        RideInfo(int titleRes) {
            this.titleRes = titleRes;
        }
    }

    private final Ride ride;
    /**
     * getPages returns this same list object, so a caller that changes it also changes what the
     * pager reports.
     */
    private final ArrayList<RideInfo> pages;
    private final int trackColor;

    public RidePagerAdapter(FragmentManager fm, Ride ride, YonType yonType, Context context) {
        // The track color is 0 when the caller does not supply one.
        this(fm, ride, yonType, context, 0);
    }

    public RidePagerAdapter(FragmentManager fm, Ride ride, YonType yonType, Context context, int trackColor) {
        super(fm);
        this.context = context;
        this.ride = ride;
        this.trackColor = trackColor;
        // Arrays.asList gives a fixed-size list, so it is wrapped in an ArrayList to allow the
        // remove below.
        pages = new ArrayList<RideInfo>(Arrays.asList(RideInfo.values()));
        // With Laps removed the count becomes 2, and positions 0 and 1 map to Summary and Track.
        if(!yonType.shouldDisplayLapsOnRideDetails()) pages.remove(RideInfo.Laps);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // An out-of-range position falls back to the superclass title instead of throwing.
        if(position >= 0 && position < pages.size()) {
            return context.getString(pages.get(position).titleRes);
        }
        return super.getPageTitle(position);
    }

    @Override
    public Fragment getItem(int position) {
        // This has no bounds check, so a position outside the page list throws
        // IndexOutOfBoundsException.
        RideInfo info = pages.get(position);
        Fragment fragment = null;
        switch (info) {
            case Summary:
                fragment = new RideSummaryFragment();
                setArgs(fragment);
                break;
            case Track:
                fragment = RideAnimatorFragment.getInstance(trackColor, ride);
                break;
            case Laps:
                fragment = new RideLapsFragment();
                setArgs(fragment);
                break;
        }

        return fragment;
    }

    public void setArgs(Fragment frag) {
        Bundle b = new Bundle();
        // putSerializable stores the ride under "RIDE_KEY" in the bundle that becomes the
        // fragment's arguments.
        b.putSerializable("RIDE_KEY", ride);
        frag.setArguments(b);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    public ArrayList<RideInfo> getPages() {
        return pages;
    }
}
