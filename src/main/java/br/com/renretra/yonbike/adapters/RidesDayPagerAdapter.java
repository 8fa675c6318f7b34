/*
 * Supplies three fixed pages for a day's rides: a summary, animated tracks and a track list. Each
 * position is the ordinal of a DayInfo constant, so getCount, getPageTitle and getItem all depend
 * on the enum's declaration order. Reordering the constants therefore reorders the tabs. No
 * arguments are set on the created fragments.
 */
package br.com.renretra.yonbike.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.fragments.BaseFragment;
import br.com.renretra.yonbike.fragments.DayAnimatorFragment;
import br.com.renretra.yonbike.fragments.DaySummaryFragment;
import br.com.renretra.yonbike.fragments.DayTracksListFragment;

public class RidesDayPagerAdapter extends FragmentPagerAdapter {

    private Context context;

    /**
     * The declaration order is the tab order, and titleRes is the string resource for the tab
     * title.
     */
    public enum DayInfo {
        Summary             (R.string.activity_day_rides_summary),
        Tracks              (R.string.activity_day_rides_tracks),
        TrackList           (R.string.activity_day_rides_track_list);

        public int titleRes;

        DayInfo(int titleRes) {
            this.titleRes = titleRes;
        }
    }

    public RidesDayPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        DayInfo[] info = DayInfo.values();
        // An out-of-range position falls back to the superclass title.
        if(position >= 0 && position < info.length) {
            return context.getString(info[position].titleRes);
        }
        return super.getPageTitle(position);
    }

    @Override
    public Fragment getItem(int position) {
        // The position indexes values() directly, so an out-of-range position throws
        // ArrayIndexOutOfBoundsException.
        DayInfo info = DayInfo.values()[position];
        BaseFragment fragment = null;
        switch (info) {
            case Summary:
                fragment = new DaySummaryFragment();
                break;
            case Tracks:
                fragment = new DayAnimatorFragment();
                break;
            case TrackList:
                fragment = new DayTracksListFragment();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // The count is always the number of DayInfo constants, which is three.
        return DayInfo.values().length;
    }
}
