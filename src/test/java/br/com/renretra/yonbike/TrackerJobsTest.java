/*
 * Robolectric tests that drive the tracker screen, the fragment tagged "TRACKER" inside
 * MainActivity, against the stub server. Each test signs in with a yon by id, builds MainActivity
 * and waits for the fragment's map setup before reading widgets or markers. The small helpers read
 * views from the current tracker fragment and the yon from the signed-in user, which polls replace
 * as they arrive. Time moves by idling the main looper so the fragment's polling runs, and server
 * data changes either through client calls or by editing the stub server's store directly.
 */
package br.com.renretra.yonbike;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renretra.yonbike.activities.MainActivity;
import br.com.renretra.yonbike.adapters.DrawerItem;
import br.com.renretra.yonbike.fragments.BaseMapFragment;
import br.com.renretra.yonbike.fragments.TrackerFragment;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.views.YonSwitch;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tracker screen (TrackerFragment, MainActivity's first item) and its controls. */
public class TrackerJobsTest extends AppTestCase {

  /**
   * Reassigned, together with tracker, whenever a test builds or follows to a new MainActivity;
   * the view helpers read from tracker, so a stale pair would read the old screen.
   */
  private MainActivity main;
  private TrackerFragment tracker;

  /** Opens the tracker of the yon of this id; answers the yon signed in with, which the first poll replaces. */
  private Yon openTracker(long yonId) throws Exception {
    // The returned object is the yon signed in with; a later check compares yon() against it by
    // identity to tell that a poll has replaced it.
    Yon yon = MainScreenJobsTest.signInWithYon(yonId);
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    tracker = (TrackerFragment) main.getSupportFragmentManager().findFragmentByTag("TRACKER");
    // Markers, circles and the camera exist only after map setup, so every read of the map comes
    // after this wait.
    waitFor(() -> tracker.isMapSetUpCompleted());
    return yon;
  }

  private View view(int id) {
    return tracker.getView().findViewById(id);
  }

  private String text(int id) {
    return ((TextView) view(id)).getText().toString();
  }

  private int background(int id) {
    // The shadow records which drawable resource built the background, so tests compare it with
    // R.drawable constants instead of inspecting pixels.
    return shadowOf(view(id).getBackground()).getCreatedFromResId();
  }

  private Yon yon() {
    return User.getCurrent().getYon();
  }

  private int batteryImage() {
    // Index 1 of the compound drawables (left, top, right, bottom) is the image above the battery
    // text.
    return shadowOf(((TextView) view(R.id.battery)).getCompoundDrawables()[1]).getCreatedFromResId();
  }

  private static LatLng at(double latitude, double longitude) {
    return new LatLng(latitude, longitude);
  }

  /** The phone's newest fix, which the map reads as the user's location. */
  private static void userAt(double latitude, double longitude) {
    Application app = RuntimeEnvironment.getApplication();
    // Granted first so the app is allowed to read the fix set below.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Location user = new Location(LocationManager.GPS_PROVIDER);
    user.setLatitude(latitude);
    user.setLongitude(longitude);
    user.setTime(System.currentTimeMillis());
    // Stored as the GPS provider's last known location on the shadow LocationManager, stamped with
    // the current wall-clock time.
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
      .setLastKnownLocation(LocationManager.GPS_PROVIDER, user);
  }

  @Test
  public void refreshAnsweredAfterTheAppClosedIsDropped() throws Exception {
    openTracker(1);
    int[] answered = {0};
    // The runnables in held deliver the getYon answers only when run; answered is handed over so
    // the test can wait until each has been delivered.
    List<Runnable> held = hold("client", "getYon", answered);
    shadowOf(main).clickMenuItem(R.id.action_refresh);
    close(main);
    // Copied first so the runs and the count awaited below cover a fixed set of answers.
    List<Runnable> sent = new ArrayList<>(held);
    sent.forEach(Runnable::run);
    // Passes once every answer, all arriving after the activity closed, has been handled without
    // an exception.
    waitFor(() -> answered[0] == sent.size());
  }

  @Test
  public void trackerShowsTheYonAtItsFixAndRefreshes() throws Exception {
    openTracker(1);
    assertEquals("Caloi Elite", text(R.id.yon_name));
    assertEquals(string(R.string.fragment_tracker_last_update, yon().getLastUpdateDateFormatted(main)), text(R.id.last_update));
    assertEquals("78%", text(R.id.battery));
    // At 78% the full-charge image is used; the Thor test expects the half image at 41%.
    assertEquals(R.drawable.ic_battery_full_charge, batteryImage());
    assertEquals(View.GONE, view(R.id.low_battery_container).getVisibility());
    assertEquals(View.GONE, view(R.id.view_error).getVisibility());
    Marker marker = tracker.getMap().getMarkers().get(0);
    assertEquals(at(-23.5874, -46.6576), marker.getPosition());
    // A yon with a fix gets no accuracy circle, unlike the cell-tower case where an 850 m circle
    // is drawn.
    assertTrue(tracker.getMap().getCircles().isEmpty());
    assertEquals(marker.getPosition(), tracker.getMap().getCameraPosition().target);

    // Renamed elsewhere: Refresh shows the server's yon.
    AppTestCase.<Response>call(cb -> YonBikeApplication.getClient().updateYon(1, "Caloi Speed", null, cb));
    shadowOf(main).clickMenuItem(R.id.action_refresh);
    // True right after the click, before the server's answer arrives, which the wait below relies
    // on.
    assertTrue(tracker.isLoading());
    waitFor(() -> !tracker.isLoading());
    assertEquals("Caloi Speed", text(R.id.yon_name));
    // The stored user's yon is updated too, not only the label.
    assertEquals("Caloi Speed", yon().name);

    // Back from another drawer item, the new map shows the marker again.
    main.showDrawerItemFragment(DrawerItem.RIDES);
    main.showDrawerItemFragment(DrawerItem.TRACKER);
    waitFor(() -> tracker.isMapSetUpCompleted());
    assertEquals(at(-23.5874, -46.6576), tracker.getMap().getMarkers().get(0).getPosition());
  }

  @Test
  public void onlineModeIsConfirmedBeforeEnabling() throws Exception {
    Yon opened = openTracker(1);
    // Identity comparison: passes once the first poll has replaced the signed-in object with the
    // server's yon.
    waitFor(() -> yon() != opened);
    Button online = (Button) view(R.id.btn_online_mode);
    assertEquals(View.VISIBLE, online.getVisibility());
    assertEquals(View.GONE, view(R.id.map_switch_container).getVisibility());
    assertEquals(string(R.string.fragment_tracker_online_mode_enable), online.getText().toString());
    assertEquals(R.drawable.selector_online_mode_bike, background(R.id.btn_online_mode));

    online.performClick();
    // The click opens a confirmation dialog; nothing is sent to the server until its positive
    // button is pressed.
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.global_online_mode_description), shadowOf(confirm).getMessage());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> yon().onlineMode);
    assertEquals(string(R.string.fragment_tracker_online_mode_enable_success), ShadowToast.getTextOfLatestToast());
    assertEquals(string(R.string.fragment_tracker_online_mode_disable), online.getText().toString());
    assertEquals(R.drawable.selector_online_mode_enabled, background(R.id.btn_online_mode));

    // Polled at the online interval: a move on the server shows within it.
    for (Object yon : (List<?>) field(field(server, "store"), "yons")) {
      if ((long) field(yon, "id") == 1) {
        ((JsonObject) field(yon, "api")).addProperty("latitude", -23.5800);
      }
    }
    // Advances the main looper by the interval the yon itself reports, so one poll is due within
    // it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(yon().getPoolingIntervalMillis(false)));
    waitFor(() -> at(-23.5800, -46.6576).equals(tracker.getMap().getMarkers().get(0).getPosition()));

    // Turning it off asks nothing.
    online.performClick();
    // The same dialog object as before means no new confirmation was shown for turning online mode
    // off.
    assertTrue(ShadowAlertDialog.getLatestAlertDialog() == confirm);
    waitFor(() -> !yon().onlineMode);
    assertEquals(string(R.string.fragment_tracker_online_mode_disable_success), ShadowToast.getTextOfLatestToast());
    assertEquals(string(R.string.fragment_tracker_online_mode_enable), online.getText().toString());
    assertEquals(R.drawable.selector_online_mode_bike, background(R.id.btn_online_mode));
  }

  @Test
  public void yonPickedInMyYonsWithoutFixIsShownAtItsCellTowerAndStays() throws Exception {
    openTracker(1);
    main.findViewById(R.id.container_drawer).performClick();
    waitFor(() -> true);
    ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("YONS").getView()
      .findViewById(R.id.list_yons);
    waitFor(() -> list.getAdapter() != null);
    // Creates the item views so the text search below can find the row reading "Thor".
    shadowOf(list).populateItems();
    shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("Thor"));
    // Picking a yon opens a new MainActivity; its tracker fragment must be looked up again, since
    // the old one belongs to the previous activity.
    main = next(main, MainActivity.class);
    tracker = (TrackerFragment) main.getSupportFragmentManager().findFragmentByTag("TRACKER");
    waitFor(() -> tracker.isMapSetUpCompleted() && !tracker.getMap().getMarkers().isEmpty());
    assertEquals(at(-23.5893, -46.6389), tracker.getMap().getMarkers().get(0).getPosition());
    Circle accuracy = tracker.getMap().getCircles().get(0);
    assertEquals(at(-23.5893, -46.6389), accuracy.getCenter());
    // A position from a cell tower is drawn with an 850 m accuracy circle centred on the marker.
    assertEquals(850.0, accuracy.getRadius(), 0.0);
    assertEquals("41%", text(R.id.battery));
    assertEquals(R.drawable.ic_battery_half_charge, batteryImage());

    // Renamed on the server, the next poll a minute on shows it: still Thor that is tracked.
    AppTestCase.<Response>call(cb -> YonBikeApplication.getClient().updateYon(3, "Thor II", null, cb));
    // 61 seconds passes a one-minute poll interval by one second, so at least one poll runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    waitFor(() -> text(R.id.yon_name).equals("Thor II"));
    // The id is still 3: the poll refreshed Thor rather than switching back to yon 1.
    assertEquals(3, yon().id);
  }

  @Test
  public void spyModeSwitchForMotors() throws Exception {
    openTracker(4);
    // Yon 4 shows the spy switch container and hides the online-mode button, the reverse of yon 1.
    YonSwitch spy = (YonSwitch) view(R.id.spy_mode_switch);
    assertEquals(View.VISIBLE, view(R.id.map_switch_container).getVisibility());
    assertEquals(View.GONE, view(R.id.btn_online_mode).getVisibility());
    assertFalse(spy.isChecked());

    spy.performClick();
    waitFor(() -> yon().spyMode);
    assertEquals(string(R.string.fragment_tracker_spy_mode_enable_success), ShadowToast.getTextOfLatestToast());
    assertTrue(spy.isChecked());
  }

  @Test
  public void movingDroneShowsItsLiveData() throws Exception {
    // The phone slept for a while before: its uptime clock stood still, the real time did not.
    ShadowSystemClock.simulateDeepSleep(Duration.ofHours(2));
    openTracker(2);
    // The drone opens with the hybrid map type, while yon 1 opens with the normal one.
    assertEquals(GoogleMap.MAP_TYPE_HYBRID, tracker.getMap().getMapType());
    assertEquals(View.GONE, view(R.id.container_live_views).getVisibility());

    // The pooling service finds the drone moving and polls it every second.
    waitFor(() -> {
      // Each attempt of the wait advances one second, letting the one-second polls run until the
      // live views appear.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      return view(R.id.container_live_views).getVisibility() == View.VISIBLE;
    });
    assertEquals(string(R.string.global_not_available), text(R.id.text_dst_value));
    // The deep sleep leaves wall-clock time two hours ahead of elapsedRealtime, so a chronometer
    // base mixing the two clocks would fall outside [0, 60 s).
    long timer = SystemClock.elapsedRealtime() - ((Chronometer) view(R.id.chronometer_timer)).getBase();
    assertTrue("timer " + timer, timer >= 0 && timer < 60000);

    // Once the map knows where the user is, the distance to the drone is shown.
    userAt(-23.5480, -46.7200);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    waitFor(() -> !text(R.id.text_dst_value).equals(string(R.string.global_not_available)));
    Yon drone = yon();
    // The expected text is the drone-to-user distance rounded to whole metres, computed with the
    // same helper the fragment exposes.
    long distance = Math.round(BaseMapFragment.calculateDistanceBetween(drone.getLatLng(), at(-23.5480, -46.7200)));
    assertEquals(string(R.string.global_value_distance_m, String.valueOf(distance)), text(R.id.text_dst_value));
    assertEquals(drone.getBatteryVoltageFormatted(main), text(R.id.text_bv_value));
    assertEquals(drone.getSpeedFormatted(main), text(R.id.text_spd_value));
    assertEquals(drone.getHeightFormatted(main), text(R.id.text_alt_value));
    assertEquals(drone.getSatellitesCountFormatted(main), text(R.id.text_sat_value));
    assertEquals(drone.getLatLng(), tracker.getMap().getMarkers().get(0).getPosition());
  }

  @Test
  public void centreButtonCyclesAndMapTypeSwitches() throws Exception {
    // Set before opening so the user's location is already known when the centre button first
    // frames both points.
    userAt(-23.5505, -46.6333);
    openTracker(1);
    GoogleMap map = tracker.getMap();
    LatLng yonAt = at(-23.5874, -46.6576);

    // Opening frames the marker.
    assertEquals(R.drawable.selector_center_yon, background(R.id.btn_center));
    assertEquals(yonAt, map.getCameraPosition().target);
    // The first framing centres on the marker at zoom 14.
    assertEquals(14f, map.getCameraPosition().zoom, 0f);

    // Then the marker and the user.
    view(R.id.btn_center).performClick();
    waitFor(() -> true);
    assertEquals(R.drawable.selector_center_distance, background(R.id.btn_center));
    // The second state fits the visible region around both the yon and the user.
    LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
    assertTrue(shown.contains(yonAt) && shown.contains(at(-23.5505, -46.6333)));

    // A move of the map by the user drops the framing; the next press frames the marker again.
    map.moveCamera(CameraUpdateFactory.newLatLng(at(-23.0, -46.0)));
    waitFor(() -> true);
    assertEquals(R.drawable.selector_center, background(R.id.btn_center));
    view(R.id.btn_center).performClick();
    waitFor(() -> true);
    assertEquals(R.drawable.selector_center_yon, background(R.id.btn_center));
    assertEquals(yonAt, map.getCameraPosition().target);

    // The map-type button toggles between normal and hybrid on each press.
    assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    view(R.id.btn_map_type).performClick();
    assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    view(R.id.btn_map_type).performClick();
    assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
  }

  @Test
  public void trackerWarnsOfLowBatteryAndOfAYonThatNeverSentItsLocation() throws Exception {
    // Yon 5 is the low-battery case: the warning container is shown and the empty-charge image is
    // used.
    openTracker(5);
    assertEquals(View.VISIBLE, view(R.id.low_battery_container).getVisibility());
    assertEquals(R.drawable.ic_battery_empty_charge, batteryImage());

    // A yon just added has sent nothing: the error view, no marker, and Refresh keeps it.
    Yon added = call(cb -> YonBikeApplication.getClient().addYon("358240059990037", "Drone Novo", null, cb));
    // Set as the current yon directly, since the new yon is not one of the fixed ids used for
    // signing in.
    User.getCurrent().setYon(added);
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    tracker = (TrackerFragment) main.getSupportFragmentManager().findFragmentByTag("TRACKER");
    waitFor(() -> tracker.isMapSetUpCompleted());
    assertEquals(View.VISIBLE, view(R.id.view_error).getVisibility());
    // With no update date, the last-update line falls back to the not-available text.
    assertEquals(string(R.string.fragment_tracker_last_update, string(R.string.global_not_available)), text(R.id.last_update));
    assertTrue(tracker.getMap().getMarkers().isEmpty());
    shadowOf(main).clickMenuItem(R.id.action_refresh);
    waitFor(() -> !tracker.isLoading());
    assertEquals(View.VISIBLE, view(R.id.view_error).getVisibility());
    // Refresh leaves the date null, so the error view stays up.
    assertNull(yon().lastUpdateDate);
  }
}
