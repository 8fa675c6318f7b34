package br.com.renretra.yonbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renretra.yonbike.activities.DayRidesActivity;
import br.com.renretra.yonbike.activities.LoginActivity;
import br.com.renretra.yonbike.activities.MainActivity;
import br.com.renretra.yonbike.activities.RideDetailsActivity;
import br.com.renretra.yonbike.activities.ShareActivity;
import br.com.renretra.yonbike.adapters.DrawerItem;
import br.com.renretra.yonbike.adapters.MonthsAdapter;
import br.com.renretra.yonbike.fragments.BaseRideTrackerFragment;
import br.com.renretra.yonbike.fragments.DayAnimatorFragment;
import br.com.renretra.yonbike.fragments.DaySummaryFragment;
import br.com.renretra.yonbike.fragments.DayTracksListFragment;
import br.com.renretra.yonbike.fragments.RideAnimatorFragment;
import br.com.renretra.yonbike.fragments.RidesFragment;
import br.com.renretra.yonbike.model.Day;
import br.com.renretra.yonbike.model.LatLngFilter;
import br.com.renretra.yonbike.model.Month;
import br.com.renretra.yonbike.model.Ride;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.services.MyYonsPoolingService;
import br.com.renretra.yonbike.services.YonPoolingService;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Rides: the months list, a day's screen and a ride's details, for the seed's bike and drone. */
public class RidesJobsTest extends AppTestCase {

  /** The base binds every service to the last binder set; here each service gets its own binder. */
  @Before
  public void bindEachService() {
    bindable(YonPoolingService.class);
    bindable(MyYonsPoolingService.class);
  }

  static void bindable(Class<? extends Service> type) {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(app, type);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
      Robolectric.buildService(type).create().get().onBind(intent));
  }

  /** Signs in with the yon of this id as the current one, and opens the rides in MainActivity. */
  static RidesFragment openRides(long yonId) throws Exception {
    signIn();
    // LoginActivity stores this with the user.
    YonBikeApplication.savePreferences(LoginActivity.APID_SENT_KEY, true);
    final List<Yon> yons = new ArrayList<>();
    YonBikeApplication.getClient().myYons(new Callback<ArrayList<Yon>>() {
      @Override public void success(ArrayList<Yon> list, Response response) { yons.addAll(list); }
      @Override public void failure(RetrofitError error) { throw error; }
    });
    waitFor(new Callable<Boolean>() { public Boolean call() { return !yons.isEmpty(); } });
    for (Yon yon : yons) {
      if (yon.id == yonId) {
        User.getCurrent().setYon(yon);
      }
    }
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.onDrawerItemClick(DrawerItem.RIDES);
    waitFor(new Callable<Boolean>() { public Boolean call() {
      RidesFragment rides = (RidesFragment) main.getSupportFragmentManager().findFragmentByTag(DrawerItem.RIDES.name());
      return rides != null && rides.getView() != null && !rides.isLoading(); } });
    return (RidesFragment) main.getSupportFragmentManager().findFragmentByTag(DrawerItem.RIDES.name());
  }

  static ExpandableListView months(RidesFragment rides) {
    return (ExpandableListView) rides.getView().findViewById(R.id.months);
  }

  /** The rows under the months (days or rides), every month opened. */
  static List<Object> rows(RidesFragment rides) {
    List<Object> rows = new ArrayList<>();
    MonthsAdapter adapter = (MonthsAdapter) months(rides).getExpandableListAdapter();
    for (int g = 0; g < adapter.getGroupCount(); g++) {
      months(rides).expandGroup(g);
      for (int c = 0; c < adapter.getChildrenCount(g); c++) {
        rows.add(adapter.getChild(g, c));
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
    return rows;
  }

  /** Taps the first row under the first month. */
  static void clickFirstRow(RidesFragment rides) {
    rows(rides);
    ExpandableListView list = months(rides);
    clickRow(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)));
  }

  static void clickRow(ListView list, int position) {
    shadowOf(Looper.getMainLooper()).idle();
    list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
      list.getItemIdAtPosition(position));
  }

  static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup();
  }

  @SuppressWarnings("unchecked")
  static <T> T fragment(ActionBarActivity activity, Class<T> type) {
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      if (type.isInstance(f)) {
        return (T) f;
      }
    }
    throw new AssertionError("no " + type.getSimpleName());
  }

  /** Whether the action bar shows this menu item. */
  static boolean menuVisible(Activity activity, int id) {
    shadowOf(Looper.getMainLooper()).idle();
    View item = activity.findViewById(id);
    return item != null && item.isShown();
  }

  static void selectTab(Activity activity, int index) {
    ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(index).select();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static List<Integer> colours(GoogleMap map) {
    List<Integer> colours = new ArrayList<>();
    for (Polyline line : map.getPolylines()) {
      colours.add(line.getColor());
    }
    return colours;
  }

  /**
   * A place on this ride's track, halfway between two of its points, as far as can be from the
   * markers and from the other rides' points, so that a tap there falls on that track alone.
   */
  private static LatLng onTrack(BaseRideTrackerFragment fragment, int ride) {
    Projection projection = fragment.getMap().getProjection();
    List<Point> others = new ArrayList<>();
    for (Marker marker : fragment.getMap().getMarkers()) {
      others.add(projection.toScreenLocation(marker.getPosition()));
    }
    SparseArray<LatLngFilter> filters = fragment.getRideTrackerData().getLatLngFilters();
    for (int i = 0; i < filters.size(); i++) {
      for (LatLng point : i == ride ? new ArrayList<LatLng>() : filters.get(i).getLatLngs()) {
        others.add(projection.toScreenLocation(point));
      }
    }
    LatLng best = null;
    double bestDistance = -1;
    List<LatLng> track = filters.get(ride).getLatLngs();
    for (int i = 0; i < track.size() - 1; i++) {
      LatLng middle = new LatLng((track.get(i).latitude + track.get(i + 1).latitude) / 2,
        (track.get(i).longitude + track.get(i + 1).longitude) / 2);
      Point at = projection.toScreenLocation(middle);
      double distance = Double.MAX_VALUE;
      for (Point other : others) {
        distance = Math.min(distance, Math.hypot(other.x - at.x, other.y - at.y));
      }
      if (distance > bestDistance) {
        best = middle;
        bestDistance = distance;
      }
    }
    return best;
  }

  /** Taps the map's view at this place, as a finger does. */
  private static void tapMap(BaseRideTrackerFragment fragment, LatLng place) {
    View mapView = ((ViewGroup) fragment.getView().findViewById(R.id.map)).getChildAt(0);
    Point point = fragment.getMap().getProjection().toScreenLocation(place);
    long now = SystemClock.uptimeMillis();
    mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
    mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  /** Opens the bike's latest day (two rides), once loaded. */
  private static ActivityController<DayRidesActivity> openLatestDay(RidesFragment rides) throws Exception {
    clickFirstRow(rides);
    final ActivityController<DayRidesActivity> day = open(rides.getActivity(), DayRidesActivity.class);
    waitFor(new Callable<Boolean>() { public Boolean call() { return !fragment(day.get(), DaySummaryFragment.class).isLoading(); } });
    return day;
  }

  /** Taps a ride in the day's list and opens its details. */
  private static RideDetailsActivity openFromDayList(DayRidesActivity day, int index) throws Exception {
    selectTab(day, 2);
    clickRow((ListView) fragment(day, DayTracksListFragment.class).getView().findViewById(R.id.tracks_listview), index);
    return open(day, RideDetailsActivity.class).get();
  }

  /** Deletes the ride shown, answering yes, and hands the answer to the screen that opened it. */
  private static Intent delete(final RideDetailsActivity details, Activity caller, Ride ride) throws Exception {
    shadowOf(details).clickMenuItem(R.id.action_delete);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(ride.getConfirmDeleteMesage(details), shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(new Callable<Boolean>() { public Boolean call() { return details.isFinishing(); } });
    assertEquals(string(ride.getDeleteFeedbackStringId()), ShadowToast.getTextOfLatestToast());
    Intent result = shadowOf(details).getResultIntent();
    assertEquals(ride.rideId, result.getLongExtra(RideDetailsActivity.RIDE_ID_RESULT_KEY, 0));
    shadowOf(caller).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), result);
    return result;
  }

  @Test
  public void monthsListTheBikesDaysWithTotalsAndRefresh() throws Exception {
    final RidesFragment rides = openRides(1);
    View view = rides.getView();
    assertEquals(string(R.string.fragment_rides_statistic_activities), text(view, R.id.txt_statistic_name));
    List<Object> days = rows(rides);
    assertEquals(3, days.size());
    assertTrue(days.get(0) instanceof Day);
    float monthsDistance = 0;
    for (Month month : ((MonthsAdapter) months(rides).getExpandableListAdapter()).getSummary().months) {
      monthsDistance += month.distance;
      assertTrue(texts(rides.getActivity()).contains(month.date));
    }
    assertEquals(Float.parseFloat(text(view, R.id.distance)), monthsDistance, 0.02);
    assertTrue(texts(rides.getActivity()).contains(string(R.string.fragment_rides_value_day,
      ((Day) days.get(0)).getDayFormatted(rides.getActivity()))));

    // A ride deleted elsewhere leaves the list on refresh.
    final boolean[] deleted = new boolean[1];
    YonBikeApplication.getClient().deleteRide(1, 104, new Callback<Response>() {
      @Override public void success(Response r, Response response) { deleted[0] = true; }
      @Override public void failure(RetrofitError error) { throw error; }
    });
    waitFor(new Callable<Boolean>() { public Boolean call() { return deleted[0]; } });
    shadowOf(rides.getActivity()).clickMenuItem(R.id.action_refresh);
    waitFor(new Callable<Boolean>() { public Boolean call() { return rows(rides).size() == 2; } });
  }

  @Test
  public void dayScreenShowsSummaryMapAndListAndSharesTheDay() throws Exception {
    RidesFragment rides = openRides(1);
    Day latest = (Day) rows(rides).get(0);
    ActivityController<DayRidesActivity> controller = openLatestDay(rides);
    DayRidesActivity day = controller.get();
    List<Ride> dayRides = day.getDayRides().rides;
    assertEquals(2, dayRides.size());
    assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy").format(latest.date), day.getSupportActionBar().getTitle());
    assertEquals(latest.getDistanceFormatted(), text(fragment(day, DaySummaryFragment.class).getView(), R.id.distance));

    // The map: each ride in its own colour, the hint closes for good.
    selectTab(day, 1);
    DayAnimatorFragment map = fragment(day, DayAnimatorFragment.class);
    List<Integer> colours = colours(map.getMap());
    assertEquals(2, colours.size());
    assertNotEquals(colours.get(0), colours.get(1));
    map.getView().findViewById(R.id.img_close_info).performClick();
    assertNull(map.getView().findViewById(R.id.container_info));

    // Tapping near the second track opens that ride.
    tapMap(map, onTrack(map, 1));
    Intent opened = shadowOf(day).getNextStartedActivity();
    assertEquals(RideDetailsActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals(dayRides.get(1).rideId, ((Ride) opened.getSerializableExtra("KEY_RIDE")).rideId);

    // Play animates the fitness rides one after another; stop draws the tracks again.
    assertTrue(menuVisible(day, R.id.action_animate_play));
    shadowOf(day).clickMenuItem(R.id.action_animate_play);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(menuVisible(day, R.id.action_animate_stop));
    assertEquals(1, map.getMap().getPolylines().size());
    shadowOf(day).clickMenuItem(R.id.action_animate_stop);
    assertTrue(menuVisible(day, R.id.action_animate_play));
    assertEquals(colours, colours(map.getMap()));

    // The list opens the ride tapped.
    RideDetailsActivity details = openFromDayList(day, 0);
    assertEquals(string(R.string.activity_ride_details_period, dayRides.get(0).getStartTime(day),
      dayRides.get(0).getFinishTime(day)), details.getSupportActionBar().getSubtitle());

    // Sharing shares the whole day.
    shadowOf(day).clickMenuItem(R.id.action_share);
    Intent share = shadowOf(day).getNextStartedActivity();
    assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
    assertEquals(latest.date, ((Day) share.getSerializableExtra("DAY_KEY")).date);

    // The hint stays closed when the screen is built again.
    controller.recreate();
    assertNull(fragment(controller.get(), DayAnimatorFragment.class).getView().findViewById(R.id.container_info));
  }

  private static List<String> tabs(Activity activity) {
    TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < tabs.getTabCount(); i++) {
      titles.add(tabs.getTabAt(i).getText().toString());
    }
    return titles;
  }

  @Test
  public void rideDetailsShowLapsAnimateShareAndDeleteFromTheDay() throws Exception {
    RidesFragment rides = openRides(1);
    ActivityController<DayRidesActivity> dayController = openLatestDay(rides);
    final DayRidesActivity day = dayController.get();
    Ride ride = day.getDayRides().rides.get(1);
    final RideDetailsActivity details = openFromDayList(day, 1);
    assertEquals(java.util.Arrays.asList(string(R.string.activity_ride_details_summary),
      string(R.string.activity_ride_details_track), string(R.string.activity_ride_details_laps)), tabs(details));
    assertTrue(texts(details).contains(ride.getDistanceFormatted()));

    // Laps: one a km, with the fastest and the slowest.
    selectTab(details, 2);
    waitFor(new Callable<Boolean>() { public Boolean call() { return text(details.getWindow().getDecorView(), R.id.text_fastest).length() > 0; } });
    ListView laps = (ListView) details.findViewById(R.id.laps);
    // The list's header, then the laps' own header row, then a row a lap.
    assertEquals((int) ride.distance, laps.getAdapter().getCount() - laps.getHeaderViewsCount() - 1);
    String fastest = text(laps, R.id.text_fastest);
    String slowest = text(laps, R.id.text_slowest);
    assertTrue(fastest + " " + slowest, fastest.compareTo(slowest) < 0);

    // The track in the ride's colour, played and stopped.
    selectTab(details, 1);
    RideAnimatorFragment track = fragment(details, RideAnimatorFragment.class);
    int colour = details.getIntent().getIntExtra("KEY_TRACK_COLOR", 0);
    assertEquals(java.util.Collections.singletonList(colour), colours(track.getMap()));
    int points = track.getMap().getPolylines().get(0).getPoints().size();
    shadowOf(details).clickMenuItem(R.id.action_animate_play);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(track.getMap().getPolylines().get(0).getPoints().size() < points);
    shadowOf(details).clickMenuItem(R.id.action_animate_stop);
    assertEquals(points, track.getMap().getPolylines().get(0).getPoints().size());

    // Sharing shares this ride in its colour.
    shadowOf(details).clickMenuItem(R.id.action_share);
    Intent share = shadowOf(details).getNextStartedActivity();
    assertEquals(ride.rideId, ((Ride) share.getSerializableExtra("RIDE_KEY")).rideId);
    assertEquals(colour, share.getIntExtra("TRACK_COLOR_KEY", 0));

    // Deleted, the ride leaves the day: map and list.
    delete(details, day, ride);
    dayController.pause().stop().restart().start().resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, day.getDayRides().rides.size());
    assertEquals(1, fragment(day, DayAnimatorFragment.class).getMap().getPolylines().size());
    assertEquals(1, ((ListView) day.findViewById(R.id.tracks_listview)).getAdapter().getCount());

    // The day's last ride deleted, the day leaves the list.
    Ride last = day.getDayRides().rides.get(0);
    delete(openFromDayList(day, 0), day, last);
    assertTrue(day.isFinishing());
    assertEquals(string(R.string.activity_day_rides_all_deleted), ShadowToast.getTextOfLatestToast());
    shadowOf(rides.getActivity()).receiveResult(day.getIntent(), shadowOf(day).getResultCode(), shadowOf(day).getResultIntent());
    assertEquals(2, rows(rides).size());
  }

  @Test
  public void rideOpenedByIdIsLoadedAndLeavesTheMonthWhenDeleted() throws Exception {
    RidesFragment rides = openRides(2);
    assertEquals(string(R.string.fragment_rides_statistic_track), text(rides.getView(), R.id.txt_statistic_name));
    List<Object> rows = rows(rides);
    assertEquals(2, rows.size());
    Ride ride = (Ride) rows.get(0);
    assertTrue(texts(rides.getActivity()).contains(string(R.string.fragment_rides_value_period,
      ride.getStartTime(rides.getActivity()), ride.getFinishTime(rides.getActivity()))));

    clickFirstRow(rides);
    final RideDetailsActivity details = open(rides.getActivity(), RideDetailsActivity.class).get();
    assertNull(details.getIntent().getSerializableExtra("KEY_RIDE"));
    waitFor(new Callable<Boolean>() { public Boolean call() { return !details.isLoading(); } });
    assertEquals(java.util.Arrays.asList(string(R.string.activity_ride_details_summary),
      string(R.string.activity_ride_details_track)), tabs(details));
    selectTab(details, 1);
    RideAnimatorFragment track = fragment(details, RideAnimatorFragment.class);
    assertEquals(GoogleMap.MAP_TYPE_HYBRID, track.getMap().getMapType());
    assertEquals(ride.rideId, track.getRideTrackerData().getRides().get(0).rideId);
    assertEquals(1, track.getMap().getPolylines().size());

    delete(details, rides.getActivity(), track.getRideTrackerData().getRides().get(0));
    assertEquals(1, rows(rides).size());
    assertFalse(rows(rides).contains(ride));
  }
}
