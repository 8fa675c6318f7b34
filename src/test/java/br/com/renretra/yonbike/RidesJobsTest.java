/*
 * Drives the rides screens against the StubServer held in server. openRides signs in, makes the
 * seed yon with the given id the current one, and opens RidesFragment from MainActivity's drawer.
 * From its month list the tests reach DayRidesActivity, RideDetailsActivity, ShareActivity and
 * TwitterActivity, each through open, which asserts the started intent's class and builds that
 * activity from it. Changes made elsewhere are reproduced by deleting through the client or by
 * editing the server's store through field. Results are handed back to the opening screen with
 * receiveResult, and sharing is checked against the request bodies the server keeps in its shares
 * list.
 */
package br.com.renretra.yonbike;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import br.com.renretra.yonbike.activities.*;
import br.com.renretra.yonbike.adapters.*;
import br.com.renretra.yonbike.fragments.*;
import br.com.renretra.yonbike.model.*;
import br.com.renretra.yonbike.services.*;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;
import com.google.gson.JsonObject;
import com.google.maps.android.SphericalUtil;
import com.sromku.simple.fb.SimpleFacebook;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.net.*;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import retrofit.client.Response;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Rides (months, a day, a ride's details) and their sharing on Twitter and Facebook, for the seed's bike and drone. */
public class RidesJobsTest extends AppTestCase {

  /** Signs in with the yon of this id as the current one, and opens the rides from MainActivity's drawer. */
  static RidesFragment openRides(long yonId) throws Exception {
    // Yons are fetched through the client so the chosen one can be set as current before
    // MainActivity is built, and so MainActivity opens with it.
    signIn();
    List<Yon> yons = AppTestCase.<ArrayList<Yon>>call(cb -> YonBikeApplication.getClient().myYons(cb));
    for (Yon yon : yons) {
      if (yon.id == yonId) {
        // If no yon has this id, the current yon stays as signIn left it.
        User.getCurrent().setYon(yon);
      }
    }
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    selectDrawerItem(main, DrawerItem.RIDES);
    // A one-element array holds the fragment because the lambda can only capture effectively final
    // locals; the assignment inside the condition keeps what was found.
    RidesFragment[] rides = new RidesFragment[1];
    // Waits for the fragment, for its view and for its loading to end, so the month list exists
    // when the tests read it.
    waitFor(() -> (rides[0] = (RidesFragment) main.getSupportFragmentManager().findFragmentByTag(
      DrawerItem.RIDES.name())) != null && rides[0].getView() != null && !rides[0].isLoading());
    return rides[0];
  }

  static ExpandableListView months(RidesFragment rides) {
    return (ExpandableListView) rides.getView().findViewById(R.id.months);
  }

  /** The rows under the months (days or rides), every month opened. */
  static List<Object> rows(RidesFragment rides) {
    List<Object> rows = new ArrayList<>();
    MonthsAdapter adapter = (MonthsAdapter) months(rides).getExpandableListAdapter();
    for (int g = 0; g < adapter.getGroupCount(); g++) {
      // Each month is expanded so its rows take positions in the flat list, which clickRowOf needs
      // to find them.
      months(rides).expandGroup(g);
      for (int c = 0; c < adapter.getChildrenCount(g); c++) {
        rows.add(adapter.getChild(g, c));
      }
    }
    // Idling lets the list lay out the rows just expanded.
    shadowOf(Looper.getMainLooper()).idle();
    return rows;
  }

  static void clickFirstRow(RidesFragment rides) {
    clickRowOf(rides, rows(rides).get(0));
  }

  static void clickRowOf(RidesFragment rides, Object item) {
    ExpandableListView list = months(rides);
    for (int i = 0; i < list.getCount(); i++) {
      // Compares by identity, so item must be the very object the adapter returned, as from rows;
      // if none matches nothing is clicked.
      if (list.getItemAtPosition(i) == item) {
        clickRow(list, i);
      }
    }
  }

  static void clickRow(ListView list, int position) {
    shadowOf(Looper.getMainLooper()).idle();
    // getChildAt takes an index among the visible children, hence the first visible position is
    // subtracted; a row out of view gives null.
    list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
      list.getItemIdAtPosition(position));
  }

  static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
    // getNextStartedActivity removes the intent it returns, so each started screen can be opened
    // only once.
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // Building from the started intent keeps its extras, such as the ride or the day.
    return Robolectric.buildActivity(type, intent).setup();
  }

  static <T> T fragment(ActionBarActivity activity, Class<T> type) {
    // Returns the first fragment of the type; null entries fail isInstance and are skipped.
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      if (type.isInstance(f)) {
        return type.cast(f);
      }
    }
    throw new AssertionError("no " + type.getSimpleName());
  }

  static boolean menuShows(Activity activity, int id) {
    // Idles first so posted menu updates have landed; a missing item view and a hidden one both
    // count as not shown.
    shadowOf(Looper.getMainLooper()).idle();
    View item = activity.findViewById(id);
    return item != null && item.isShown();
  }

  static void selectTab(Activity activity, int index) {
    ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(index).select();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static List<String> tabs(Activity activity) {
    TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < tabs.getTabCount(); i++) {
      titles.add(tabs.getTabAt(i).getText().toString());
    }
    return titles;
  }

  static List<Integer> colours(GoogleMap map) {
    List<Integer> colours = new ArrayList<>();
    for (Polyline line : map.getPolylines()) {
      colours.add(line.getColor());
    }
    return colours;
  }

  static void yes() {
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps the map's view on this ride's track where it is farthest from markers and other tracks. */
  private static void tapTrack(BaseRideTrackerFragment fragment, int ride) {
    // Tracks and markers are compared in screen pixels through the map's current projection.
    Projection projection = fragment.getMap().getProjection();
    RideTrackerData data = fragment.getRideTrackerData();
    List<LatLng> others = new ArrayList<>();
    for (Marker marker : fragment.getMap().getMarkers()) others.add(marker.getPosition());
    // Every marker and every other ride's filtered points count as places to avoid.
    for (int i = 0; i < data.getRides().size(); i++) if (i != ride) others.addAll(data.getLatLngFilters().get(i).getLatLngs());
    Point best = null;
    // Starting below zero lets the first midpoint win even when it sits on another point.
    double bestDistance = -1;
    List<LatLng> track = data.getLatLngFilters().get(ride).getLatLngs();
    // Tries the spherical midpoint of each segment and keeps the one farthest from its nearest
    // point to avoid; midpoints 10 px and 40 px from their nearest points give the 40 px one. A
    // track of fewer than two points leaves best null and fails below.
    for (int i = 0; i < track.size() - 1; i++) {
      Point at = projection.toScreenLocation(SphericalUtil.interpolate(track.get(i), track.get(i + 1), 0.5));
      // With nothing to avoid the distance stays at MAX_VALUE, and the first midpoint is kept
      // because later ones replace it only when strictly farther.
      double distance = Double.MAX_VALUE;
      for (LatLng other : others) {
        Point o = projection.toScreenLocation(other);
        distance = Math.min(distance, Math.hypot(o.x - at.x, o.y - at.y));
      }
      if (distance > bestDistance) {
        best = at;
        bestDistance = distance;
      }
    }
    // The touch goes to the map container's first child.
    View mapView = ((ViewGroup) fragment.getView().findViewById(R.id.map)).getChildAt(0);
    long now = SystemClock.uptimeMillis();
    // A down and an up 50 ms later at the same point make a tap.
    mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, best.x, best.y, 0));
    mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, best.x, best.y, 0));
  }


  /** Deletes a ride as another phone of the account does. */
  static void deleteOnServer(long yonId, long rideId) throws Exception {
    AppTestCase.<Response>call(cb -> YonBikeApplication.getClient().deleteRide(yonId, rideId, cb));
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  /** Opens the bike's latest day (two rides), once loaded. */
  private static ActivityController<DayRidesActivity> openLatestDay(RidesFragment rides) throws Exception {
    // The first row of the bike's list is its latest day.
    clickFirstRow(rides);
    ActivityController<DayRidesActivity> day = open(rides.getActivity(), DayRidesActivity.class);
    // The day has loaded once its summary fragment stops loading.
    waitFor(() -> !fragment(day.get(), DaySummaryFragment.class).isLoading());
    return day;
  }

  private static RideDetailsActivity openFromDayList(DayRidesActivity day, int index) {
    // Tab 2 of the day screen holds the list of tracks.
    selectTab(day, 2);
    clickRow((ListView) fragment(day, DayTracksListFragment.class).getView().findViewById(R.id.tracks_listview), index);
    return open(day, RideDetailsActivity.class).get();
  }

  /** Deletes the ride shown, answering yes, and hands the answer to the screen that opened it. */
  private static void delete(RideDetailsActivity details, Activity caller, Ride ride) throws Exception {
    shadowOf(details).clickMenuItem(R.id.action_delete);
    // The dialog has to carry the ride's own confirmation message.
    assertEquals(ride.getConfirmDeleteMesage(details), dialogMessage());
    yes();
    waitFor(details::isFinishing);
    assertEquals(string(ride.getDeleteFeedbackStringId()), ShadowToast.getTextOfLatestToast());
    Intent result = shadowOf(details).getResultIntent();
    // The result carries the deleted ride's id, which the caller uses to drop it.
    assertEquals(ride.rideId, result.getLongExtra(RideDetailsActivity.RIDE_ID_RESULT_KEY, 0));
    // The details screen's own intent stands as the request, as startActivityForResult would have
    // passed it.
    shadowOf(caller).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), result);
  }

  @Test
  public void monthsListTheBikesDaysWithTotalsAndRefresh() throws Exception {
    RidesFragment rides = openRides(1);
    View view = rides.getView();
    // For the bike the statistic is labelled as activities.
    assertEquals(string(R.string.fragment_rides_statistic_activities), text(view, R.id.txt_statistic_name));
    List<Object> days = rows(rides);
    assertEquals(3, days.size());
    float monthsDistance = 0;
    for (Month month : ((MonthsAdapter) months(rides).getExpandableListAdapter()).getSummary().months) {
      monthsDistance += month.distance;
      assertTrue(texts(rides.getActivity()).contains(month.date));
    }
    // The header distance must equal the sum of the months' distances within 0.02, which allows
    // for the header being a formatted number.
    assertEquals(Float.parseFloat(text(view, R.id.distance)), monthsDistance, 0.02);

    // A ride deleted elsewhere leaves the list on refresh.
    deleteOnServer(1, 104);
    shadowOf(rides.getActivity()).clickMenuItem(R.id.action_refresh);
    waitFor(() -> rows(rides).size() == 2);
  }

  @Test
  public void dayScreenShowsSummaryMapAndListAndSharesTheDay() throws Exception {
    RidesFragment rides = openRides(1);
    Day latest = (Day) rows(rides).get(0);
    ActivityController<DayRidesActivity> controller = openLatestDay(rides);
    DayRidesActivity day = controller.get();
    List<Ride> dayRides = day.getDayRides().rides;
    assertEquals(2, dayRides.size());
    // The title is the day's date in dd/MM/yyyy.
    assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(latest.date), day.getSupportActionBar().getTitle());
    assertEquals(latest.getDistanceFormatted(), text(fragment(day, DaySummaryFragment.class).getView(), R.id.distance));

    // The map: each ride in its own colour; the hint closes.
    selectTab(day, 1);
    DayAnimatorFragment map = fragment(day, DayAnimatorFragment.class);
    List<Integer> colours = colours(map.getMap());
    assertEquals(2, colours.size());
    assertNotEquals(colours.get(0), colours.get(1));
    map.getView().findViewById(R.id.img_close_info).performClick();
    // Closing the hint removes its container from the fragment's view.
    assertNull(map.getView().findViewById(R.id.container_info));

    // Tapping near the second track opens that ride.
    tapTrack(map, 1);
    Intent opened = shadowOf(day).getNextStartedActivity();
    assertEquals(RideDetailsActivity.class.getName(), opened.getComponent().getClassName());
    // The tap opens the second ride of the day, passed as KEY_RIDE.
    assertEquals(dayRides.get(1).rideId, ((Ride) opened.getSerializableExtra("KEY_RIDE")).rideId);

    // Play animates the fitness rides one after another; stop draws the tracks again.
    assertTrue(menuShows(day, R.id.action_animate_play));
    shadowOf(day).clickMenuItem(R.id.action_animate_play);
    assertTrue(menuShows(day, R.id.action_animate_stop));
    // While playing, only one polyline is on the map.
    assertEquals(1, map.getMap().getPolylines().size());
    shadowOf(day).clickMenuItem(R.id.action_animate_stop);
    assertTrue(menuShows(day, R.id.action_animate_play));
    // Stopping redraws the same colours in the same order.
    assertEquals(colours, colours(map.getMap()));
    shadowOf(day).clickMenuItem(R.id.action_animate_play);
    // Five minutes of main-looper time let the animation run out by itself, which brings back play
    // and the full tracks.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    assertTrue(menuShows(day, R.id.action_animate_play));
    assertEquals(colours, colours(map.getMap()));

    // Sharing shares the whole day.
    shadowOf(day).clickMenuItem(R.id.action_share);
    // The share intent carries the whole day as DAY_KEY.
    assertEquals(latest.date, ((Day) shadowOf(day).getNextStartedActivity().getSerializableExtra("DAY_KEY")).date);

    // The hint stays closed when the screen is built again.
    controller.recreate();
    assertNull(fragment(controller.get(), DayAnimatorFragment.class).getView().findViewById(R.id.container_info));
  }

  @Test
  public void dayOpenedWithoutConnectionLoadsOnTryAgain() throws Exception {
    RidesFragment rides = openRides(1);
    int port = server.getPort();
    // The server stops before the day opens, so its first loads fail.
    server.stop();
    clickFirstRow(rides);
    DayRidesActivity day = open(rides.getActivity(), DayRidesActivity.class).get();
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

    // The screen's own offer when the failure came before its pages registered, else one a page.
    server = StubServer.start(port);
    for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
      assertEquals(string(R.string.error_internet), shadowOf((AlertDialog) dialog).getMessage().toString());
      Button tryAgain = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
      assertEquals(string(R.string.global_try_again), tryAgain.getText().toString());
      tryAgain.performClick();
    }
    // Once retried, the map draws both rides and the list has two rows.
    waitFor(() -> fragment(day, DayAnimatorFragment.class).getMap().getPolylines().size() == 2);
    assertEquals(2, ((ListView) day.findViewById(R.id.tracks_listview)).getAdapter().getCount());
  }

  @Test
  public void rideDetailsShowLapsAnimateShareAndDeleteFromTheDay() throws Exception {
    RidesFragment rides = openRides(1);
    ActivityController<DayRidesActivity> dayController = openLatestDay(rides);
    DayRidesActivity day = dayController.get();
    Ride ride = day.getDayRides().rides.get(1);
    RideDetailsActivity details = openFromDayList(day, 1);
    // A fitness ride's details have three tabs: summary, track and laps.
    assertEquals(Arrays.asList(string(R.string.activity_ride_details_summary),
      string(R.string.activity_ride_details_track), string(R.string.activity_ride_details_laps)), tabs(details));
    assertTrue(texts(details).contains(ride.getDistanceFormatted()));

    // Laps: one a km, with the fastest and the slowest.
    selectTab(details, 2);
    ListView laps = (ListView) details.findViewById(R.id.laps);
    waitFor(() -> text(laps, R.id.text_fastest).length() > 0);
    // The list's header, then the laps' own header row, then a row a lap.
    assertEquals((int) ride.distance, laps.getAdapter().getCount() - laps.getHeaderViewsCount() - 1);
    // The fastest lap's text sorts before the slowest's, which holds when both use the same time
    // format.
    assertTrue(text(laps, R.id.text_fastest).compareTo(text(laps, R.id.text_slowest)) < 0);

    // The track in the ride's colour, played and stopped.
    selectTab(details, 1);
    RideAnimatorFragment track = fragment(details, RideAnimatorFragment.class);
    // The track is drawn in the colour the day screen passed as KEY_TRACK_COLOR.
    int colour = details.getIntent().getIntExtra("KEY_TRACK_COLOR", 0);
    assertEquals(Arrays.asList(colour), colours(track.getMap()));
    int points = track.getMap().getPolylines().get(0).getPoints().size();
    shadowOf(details).clickMenuItem(R.id.action_animate_play);
    shadowOf(Looper.getMainLooper()).idle();
    // Playing redraws the track from its start, so the polyline holds fewer points than the full
    // track.
    assertTrue(track.getMap().getPolylines().get(0).getPoints().size() < points);
    shadowOf(details).clickMenuItem(R.id.action_animate_stop);
    // Stopping restores every point.
    assertEquals(points, track.getMap().getPolylines().get(0).getPoints().size());

    // Deleted, the ride leaves the day's map and list.
    delete(details, day, ride);
    // The day screen is taken through stop and restart so that on resume it applies the result it
    // received.
    dayController.pause().stop().restart().start().resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, fragment(day, DayAnimatorFragment.class).getMap().getPolylines().size());
    assertEquals(1, ((ListView) day.findViewById(R.id.tracks_listview)).getAdapter().getCount());

    // The day's last ride deleted, the day leaves the list.
    delete(openFromDayList(day, 0), day, day.getDayRides().rides.get(0));
    assertTrue(day.isFinishing());
    assertEquals(string(R.string.activity_day_rides_all_deleted), ShadowToast.getTextOfLatestToast());
    shadowOf(rides.getActivity()).receiveResult(day.getIntent(), shadowOf(day).getResultCode(), shadowOf(day).getResultIntent());
    assertEquals(2, rows(rides).size());
  }

  @Test
  public void rideOpenedByIdIsLoadedAndLeavesTheMonthWhenDeleted() throws Exception {
    RidesFragment rides = openRides(2);
    // For the drone, yon 2, the statistic is labelled as tracks, and each row is a ride showing
    // its start and finish times.
    assertEquals(string(R.string.fragment_rides_statistic_track), text(rides.getView(), R.id.txt_statistic_name));
    List<Object> rows = rows(rides);
    assertEquals(2, rows.size());
    Ride ride = (Ride) rows.get(0);
    assertTrue(texts(rides.getActivity()).contains(string(R.string.fragment_rides_value_period,
      ride.getStartTime(rides.getActivity()), ride.getFinishTime(rides.getActivity()))));

    clickFirstRow(rides);
    RideDetailsActivity details = open(rides.getActivity(), RideDetailsActivity.class).get();
    // Opened from a month row, the details get no KEY_RIDE extra and load the ride by its id.
    assertNull(details.getIntent().getSerializableExtra("KEY_RIDE"));
    waitFor(() -> !details.isLoading());
    assertEquals(Arrays.asList(string(R.string.activity_ride_details_summary),
      string(R.string.activity_ride_details_track)), tabs(details));
    selectTab(details, 1);
    RideAnimatorFragment track = fragment(details, RideAnimatorFragment.class);
    // The track fragment shows a hybrid map.
    assertEquals(GoogleMap.MAP_TYPE_HYBRID, track.getMap().getMapType());
    Ride loaded = track.getRideTrackerData().getRides().get(0);
    assertEquals(ride.rideId, loaded.rideId);

    delete(details, rides.getActivity(), loaded);
    // Only the second ride is left in the month after the deletion result is received.
    assertEquals(Arrays.asList(rows.get(1)), rows(rides));
  }

  @Test
  public void withoutRidesTheEmptyViewShows() throws Exception {
    RidesFragment rides = openRides(3);
    assertTrue(rides.getView().findViewById(R.id.empty_view).isShown());
    // With no rides, the month list gets no adapter.
    assertNull(months(rides).getExpandableListAdapter());

    // A ride of this yon since then: Refresh lists it.
    Object ride = ((List<?>) field(field(server, "store"), "rides")).get(0);
    java.lang.reflect.Field yon = ride.getClass().getDeclaredField("yonId");
    yon.setAccessible(true);
    yon.setLong(ride, 3);
    shadowOf(rides.getActivity()).clickMenuItem(R.id.action_refresh);
    waitFor(() -> months(rides).getExpandableListAdapter() != null);
    assertEquals(1, rows(rides).size());
  }

  @Test
  public void monthsOfDaysAndMonthsOfRidesShareTheListAndLoseTheirRows() throws Exception {
    RidesFragment rides = openRides(1);
    RidesSummary summary = ((MonthsAdapter) months(rides).getExpandableListAdapter()).getSummary();
    // The drone's months are fetched with a time zone and put before the bike's, so one list holds
    // months of rides and months of days.
    RidesSummary droneRides = call(cb -> YonBikeApplication.getClient().getRidesSummary(2, "America/Sao_Paulo", cb));
    summary.months.addAll(0, droneRides.months);
    rides.populateView(summary);
    // The drone has two ride rows, so index 2 is the bike's first day.
    Day day = (Day) rows(rides).get(2);
    // The number of drone months is also the index of the first month of days.
    int dayMonth = droneRides.months.size();

    // A row of the other kind handed back for reuse is not reused.
    MonthsAdapter adapter = (MonthsAdapter) months(rides).getExpandableListAdapter();
    View rideRow = adapter.getChildView(0, 0, false, null, months(rides));
    // A ride row passed for reuse under a day month yields a day row, which has no time view.
    View dayRow = adapter.getChildView(dayMonth, 0, false, rideRow, months(rides));
    assertNull(dayRow.findViewById(R.id.time));
    // A day row passed for reuse under a ride month yields a ride row with its time view.
    assertNotNull(adapter.getChildView(0, 0, false, dayRow, months(rides)).findViewById(R.id.time));

    // A deleted day leaves its month, past the months of rides.
    rides.onActivityResult(6112, Activity.RESULT_OK, new Intent().putExtra("DELETED_DATE_RESULT_KEY", day.date));
    assertFalse(rows(rides).contains(day));
  }

  @Test
  public void aRideOfOnePointIsPlayed() throws Exception {
    RidesFragment rides = openRides(1);
    long id = openLatestDay(rides).get().getDayRides().rides.get(1).rideId;
    // The second ride of the latest day keeps only its first position in the server's store.
    for (Object ride : (List<?>) field(field(server, "store"), "rides")) {
      if ((long) field(ride, "id") == id) {
        List<?> positions = (List<?>) field(ride, "positions");
        positions.subList(1, positions.size()).clear();
      }
    }
    // The day is opened again so it loads the trimmed ride.
    DayRidesActivity day = openLatestDay(rides).get();
    assertEquals(id, day.getDayRides().rides.get(1).rideId);
    RideDetailsActivity details = openFromDayList(day, 1);
    selectTab(details, 1);
    RideAnimatorFragment track = fragment(details, RideAnimatorFragment.class);
    shadowOf(details).clickMenuItem(R.id.action_animate_play);
    waitFor(() -> true);
    // Playing a one-point ride leaves a single polyline.
    assertEquals(1, track.getMap().getPolylines().size());
  }

  @Test
  public void ridesGoneFromTheServerShowTheErrorAndTheScreenStays() throws Exception {
    RidesFragment rides = openRides(2);
    List<Object> rows = rows(rides);
    // The drone's first ride is deleted on the server while its row is still listed.
    deleteOnServer(2, ((Ride) rows.get(0)).rideId);

    // Opened by id, the ride is no longer found.
    clickFirstRow(rides);
    RideDetailsActivity details = open(rides.getActivity(), RideDetailsActivity.class).get();
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals(string(R.string.error_unknow), dialogMessage());
    // Loading by id fails with the unknown-error dialog, and no tabs are built.
    assertEquals(0, tabs(details).size());

    // Deleting a ride already deleted elsewhere fails and keeps the screen.
    clickRowOf(rides, rows.get(1));
    RideDetailsActivity other = open(rides.getActivity(), RideDetailsActivity.class).get();
    waitFor(() -> tabs(other).size() == 2);
    // The second ride is deleted on the server only after its details have loaded.
    deleteOnServer(2, ((Ride) rows.get(1)).rideId);
    shadowOf(other).clickMenuItem(R.id.action_delete);
    yes();
    waitFor(() -> dialogMessage().equals(string(R.string.error_unknow)));
    // A failed delete keeps the details screen open and ends its loading state.
    assertFalse(other.isFinishing());
    assertFalse(other.isLoading());
  }

  @SuppressWarnings("unchecked")
  private List<JsonObject> shares() throws Exception {
    // The server keeps each share request's body in its store's shares list; the cast is
    // unchecked.
    return (List<JsonObject>) field(field(server, "store"), "shares");
  }

  private static ShareActivity openShare(Activity from) throws Exception {
    ShareActivity share = open(from, ShareActivity.class).get();
    // The share screen is ready once its loading ends.
    waitFor(() -> !share.isLoading());
    return share;
  }

  private static String shownDistance(ShareActivity share) {
    return ((TextView) share.findViewById(R.id.text_distance)).getText().toString();
  }

  private static void send(ShareActivity share) throws Exception {
    shadowOf(share).clickMenuItem(R.id.action_send);
    // A sent share finishes the screen with the success toast.
    waitFor(share::isFinishing);
    assertEquals(string(R.string.activity_share_success), ShadowToast.getTextOfLatestToast());
  }

  /** Shares the bike's latest day, Facebook chosen. */
  private static ShareActivity shareLatestDayOnFacebook() throws Exception {
    RidesFragment rides = openRides(1);
    clickFirstRow(rides);
    DayRidesActivity day = open(rides.getActivity(), DayRidesActivity.class).get();
    waitFor(() -> day.getDayRides() != null);
    shadowOf(day).clickMenuItem(R.id.action_share);
    ShareActivity share = openShare(day);
    DayRides dayRides = day.getDayRides();
    // The share map draws one polyline per ride of the day.
    assertEquals(dayRides.rides.size(), fragment(share, ShareMapFragment.class).getMap().getPolylines().size());
    // The distance is formatted with %.2f in the default locale, so 12.345 shows as 12.35 where
    // the decimal mark is a dot.
    assertEquals(string(R.string.activity_share_description_bike, String.format("%.2f", dayRides.distance)),
      shownDistance(share));
    share.findViewById(R.id.facebook_button).performClick();
    // Facebook counts as chosen only once its button is selected, which the test waits for.
    waitFor(() -> share.findViewById(R.id.facebook_button).isSelected());
    return share;
  }

  private static ActivityController<TwitterActivity> openTwitter(ShareActivity share) throws Exception {
    share.findViewById(R.id.twitter_button).performClick();
    ActivityController<TwitterActivity> twitter = open(share, TwitterActivity.class);
    // The Twitter screen is ready once its WebView has been asked to load a page.
    waitFor(() -> shadowOf(webView(twitter.get())).getLastLoadedUrl() != null);
    return twitter;
  }

  private static WebView webView(TwitterActivity twitter) {
    return (WebView) twitter.findViewById(R.id.twitter_web_view);
  }

  /** The WebView going to this address: under Robolectric it loads nothing, so its client hears of it here. */
  private static void webViewGoesTo(TwitterActivity twitter, String url) throws Exception {
    WebViewClient client = shadowOf(webView(twitter)).getWebViewClient();
    // When the client takes over the URL it handles it itself; otherwise the page start is
    // reported, as a real WebView would.
    if (!client.shouldOverrideUrlLoading(webView(twitter), url)) {
      client.onPageStarted(webView(twitter), url, null);
    }
    waitFor(twitter::isFinishing);
  }

  @Test
  public void rideSharedByIdOnTwitterWithAComment() throws Exception {
    RidesFragment rides = openRides(2);
    Ride ride = (Ride) rows(rides).get(0);
    ExpandableListView list = months(rides);
    // Turns the first child of the first month into a flat position, then into an index among the
    // visible children.
    int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
    list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.share_button).performClick();
    ShareActivity share = openShare(rides.getActivity());
    assertEquals(1, fragment(share, ShareMapFragment.class).getMap().getPolylines().size());
    assertEquals(string(R.string.activity_share_description_motor, String.format("%.2f", ride.distance)),
      shownDistance(share));

    // Nothing chosen, nothing sent.
    shadowOf(share).clickMenuItem(R.id.action_send);
    assertEquals(string(R.string.error_no_share_option_selected), ShadowToast.getTextOfLatestToast());
    // The server has received no share.
    assertTrue(shares().isEmpty());

    // Twitter's sign-in page redirects to the callback: the token is kept and Twitter is chosen.
    ActivityController<TwitterActivity> twitter = openTwitter(share);
    // The sign-in page is fetched without following redirects, so its Location header gives the
    // callback address.
    HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView(twitter.get())).getLastLoadedUrl()).openConnection();
    page.setInstanceFollowRedirects(false);
    webViewGoesTo(twitter.get(), page.getHeaderField("Location"));
    assertEquals(Activity.RESULT_OK, shadowOf(twitter.get()).getResultCode());
    assertTrue(TwitterActivity.getAccessToken().startsWith("4815162342-"));
    // The Twitter result reaches the share screen by hand, which then selects the Twitter button.
    shadowOf(share).receiveResult(twitter.getIntent(), Activity.RESULT_OK, null);
    assertTrue(share.findViewById(R.id.twitter_button).isSelected());

    ((EditText) share.findViewById(R.id.field_imei)).setText("Voo de teste");
    send(share);
    JsonObject sent = shares().get(0);
    assertEquals(ride.rideId, sent.get("ride_id").getAsLong());
    assertEquals(TwitterActivity.getAccessToken(), sent.get("twitter_access_token").getAsString());
    assertEquals("Voo de teste", sent.get("comment").getAsString());
    // share_map is true unless the map checkbox is cleared.
    assertTrue(sent.get("share_map").getAsBoolean());
  }

  @Test
  public void daySharedOnFacebookWithoutTheMap() throws Exception {
    ShareActivity share = shareLatestDayOnFacebook();
    // Clicking the map checkbox clears it, so share_map is sent as false.
    share.findViewById(R.id.check_share_map).performClick();
    send(share);
    JsonObject sent = shares().get(0);
    assertEquals(1, sent.get("yon_id").getAsLong());
    // A shared day is sent as the yon's id and the date in yyyy-MM-dd.
    assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(((Day) share.getIntent().getSerializableExtra("DAY_KEY")).date),
      sent.get("date").getAsString());
    assertEquals(SimpleFacebook.getInstance(share).getToken(), sent.get("facebook_access_token").getAsString());
    assertFalse(sent.get("share_map").getAsBoolean());
  }

  @Test
  public void dayShareRefusedByTheServerShowsItsMessageAndStays() throws Exception {
    ShareActivity share = shareLatestDayOnFacebook();
    // Every ride of the day is deleted on the server, which then refuses to share the day.
    for (Ride ride : fragment(share, ShareMapFragment.class).getRideTrackerData().getRides()) {
      deleteOnServer(1, ride.rideId);
    }
    shadowOf(share).clickMenuItem(R.id.action_send);
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("Nenhuma atividade neste dia.", dialogMessage());
    assertFalse(share.isFinishing());
    assertFalse(share.isLoading());
    assertTrue(shares().isEmpty());
  }

  @Test
  public void deniedTwitterSignInOffersToTryAgain() throws Exception {
    RidesFragment rides = openRides(2);
    clickFirstRow(rides);
    RideDetailsActivity details = open(rides.getActivity(), RideDetailsActivity.class).get();
    waitFor(() -> !details.isLoading());
    shadowOf(details).clickMenuItem(R.id.action_share);
    ShareActivity share = openShare(details);
    // The ride given is drawn in the colour the details screen gave.
    assertEquals(Integer.valueOf(share.getIntent().getIntExtra("TRACK_COLOR_KEY", 0)),
      colours(fragment(share, ShareMapFragment.class).getMap()).get(0));

    ActivityController<TwitterActivity> twitter = openTwitter(share);
    // A callback carrying denied ends the Twitter screen as cancelled and keeps no token.
    webViewGoesTo(twitter.get(), server.getUrl() + "/oauth/" + TwitterActivity.TWITTER_CALLBACK_URL + "?denied=x");
    assertEquals(Activity.RESULT_CANCELED, shadowOf(twitter.get()).getResultCode());
    assertNull(TwitterActivity.getAccessToken());
    shadowOf(share).receiveResult(twitter.getIntent(), Activity.RESULT_CANCELED, null);
    assertFalse(share.findViewById(R.id.twitter_button).isSelected());
    // The share screen shows the Twitter error with the button left unselected, and answering yes
    // opens TwitterActivity again.
    assertEquals(string(R.string.error_twitter), dialogMessage());
    yes();
    assertEquals(TwitterActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
  }
}
