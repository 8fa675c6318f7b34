/*
 * Supplies the fence screen's two tabs, a location fragment and a notifications fragment, with
 * titles read through the held context.
 */
package br.com.renretra.yonbike.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.fragments.FenceLocationFragment;
import br.com.renretra.yonbike.fragments.FenceNotificationsFragment;

public class FenceTabsAdapter extends FragmentPagerAdapter {
  public static final int POSITION_LOCATION = 0;
  public static final int POSITION_NOTIFICATIONS = 1;

  private Context context;

  public FenceTabsAdapter(FragmentManager fm, Context context) {
    super(fm);
    this.context = context;
  }

  @Override
  public Fragment getItem(int position) {
    // Any position other than POSITION_LOCATION yields the notifications tab; getCount keeps
    // positions to 0 and 1.
    return position == POSITION_LOCATION ? new FenceLocationFragment() : new FenceNotificationsFragment();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return position == POSITION_LOCATION ? context.getString(R.string.activity_fence_tab_location) : context.getString(R.string.activity_fence_tab_notifications);
  }

  @Override
  public int getCount() {
    return 2;
  }
}
