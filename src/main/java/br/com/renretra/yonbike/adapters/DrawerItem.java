/*
 * Defines the navigation drawer's entries, each with a text, icon and label resource, where 0
 * stands for a resource the entry lacks. getDrawerValuesForCurrentYon builds the main drawer list
 * from all constants. It leaves out YONS, the entries returned for the More option and, for yon
 * types that hide it, PROFILE. textRes and labelRes swap in drone wording for RIDES when the
 * current yon is a MOTOR_DRONE.
 */
package br.com.renretra.yonbike.adapters;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.YonType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum DrawerItem {
  TRACKER(R.string.drawer_tracker, R.drawable.drawer_ic_tracker, R.string.fragment_tracker_label),
  RIDES(R.string.drawer_rides, R.drawable.drawer_ic_statistics, R.string.fragment_rides_label),
  FENCES(R.string.drawer_fences, R.drawable.drawer_ic_geofences, R.string.fragment_fences_list_label),
  CONFIG(R.string.drawer_config, R.drawable.ic_config, R.string.fragment_settings_label),
  PROFILE(R.string.drawer_profile, R.drawable.drawer_ic_profile, R.string.fragment_profile_label),
  SUPPORT(R.string.drawer_support, R.drawable.drawer_ic_help, R.string.fragment_support_label),
  ABOUT(R.string.drawer_about, R.drawable.drawer_ic_about, R.string.fragment_about_label),
  MORE(R.string.drawer_more, R.drawable.ab_ic_add, 0),
  LOGOUT(R.string.drawer_logout, R.drawable.ic_exit, 0),
  YONS(0, 0, R.string.fragment_my_yons_label),
  INVITE_FRIENDS(R.string.drawer_invite_friends, 0, R.string.fragment_invite_friends_label),
  OTHERS_PRODUCTS(R.string.drawer_others_products, 0, 0),
  CREDITS(R.string.drawer_credits, 0, 0),
  SPEED_ALERTS(R.string.drawer_speed_alerts, 0, R.string.fragment_speed_alerts_label);

  private final int defaultTextRes;
  public final int iconRes;
  private final int defaultLabelRes;

  private DrawerItem(int defaulttextRes, int iconRes, int defaultLabelRes) {
    this.defaultTextRes = defaulttextRes;
    this.iconRes = iconRes;
    this.defaultLabelRes = defaultLabelRes;
  }

  /**
   * Returns an empty list when the current user has no yon. Otherwise the entries keep declaration
   * order, TRACKER through LOGOUT: nine entries, or eight without PROFILE. User.getCurrent() must
   * be non-null.
   */
  public static List<DrawerItem> getDrawerValuesForCurrentYon() {
    ArrayList<DrawerItem> items = new ArrayList<>();
    if (User.getCurrent().getYon() != null) {
      items.addAll(Arrays.asList(values()));
      items.remove(DrawerItem.YONS);
      items.removeAll(getDrawerValuesForMoreOption());
      YonType type = User.getCurrent().getYon().type;
      if (!type.shouldDisplayProfile())
        items.remove(DrawerItem.PROFILE);
    }
    return items;
  }

  public static ArrayList<DrawerItem> getDrawerValuesForMoreOption() {
    ArrayList<DrawerItem> items = new ArrayList<>();
    items.add(DrawerItem.CREDITS);
    items.add(DrawerItem.INVITE_FRIENDS);
    items.add(DrawerItem.OTHERS_PRODUCTS);
    items.add(DrawerItem.SPEED_ALERTS);
    return items;
  }

  /**
   * Needs a current user with a yon. Every entry except RIDES, and RIDES for types other than
   * MOTOR_DRONE, returns the declared text.
   */
  public int textRes() {
    YonType yonType = User.getCurrent().getYon().type;
    return (this == RIDES && yonType.equals(YonType.MOTOR_DRONE)) ? R.string.drawer_rides_drone : defaultTextRes;
  }

  public int labelRes() {
    YonType yonType = User.getCurrent().getYon().type;
    return (this == RIDES && yonType.equals(YonType.MOTOR_DRONE)) ? R.string.fragment_rides_label_drone : defaultLabelRes;
  }
}
