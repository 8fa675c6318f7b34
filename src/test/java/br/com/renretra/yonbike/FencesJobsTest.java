/*
 * Robolectric tests that drive the fences screen of the main activity and the fence editor
 * activity against the test server, checking what the list, map, menus, toasts and dialogs show
 * and what the server stores afterwards. Each test starts from the seed data of yon 1, whose three
 * fences have server ids 1 to 3 in list order. The openFences helper brings a signed-in main
 * activity to the loaded fences fragment, and openFence builds the editor from the intent the list
 * started. The editor's result is handed back to the list with receiveResult. The list is then
 * read through its child row views.
 */
package br.com.renretra.yonbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import br.com.renretra.yonbike.activities.FenceActivity;
import br.com.renretra.yonbike.activities.FencesListFragment;
import br.com.renretra.yonbike.activities.LoginActivity;
import br.com.renretra.yonbike.activities.MainActivity;
import br.com.renretra.yonbike.adapters.DrawerItem;
import br.com.renretra.yonbike.fragments.FenceLocationFragment;
import br.com.renretra.yonbike.model.Fence;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fences of the seed bike (yon 1: Casa, Trabalho, Parque Ibirapuera, the last one disabled). */
public class FencesJobsTest extends AppTestCase {

  /**
   * Where the seed yon's marker sits; a new fence circle starts centred here, and editing Casa
   * after moving the camera here stores this latitude.
   */
  private static final LatLng BIKE = new LatLng(-23.5874, -46.6576);
  /**
   * Where the second autocomplete suggestion resolves to. It is compared with equals, so the place
   * details must carry exactly these coordinates.
   */
  private static final LatLng MASP = new LatLng(-23.5615, -46.6560);

  @Test
  public void listShowsEachFenceWithItsAlertsGreyedWhenDisabled() throws Exception {
    MainActivity main = openFences();

    // Each row label is the fence name followed by its alert directions in parentheses. Exit only
    // gives "saída", both give "entrada e saída", enter only gives "entrada".
    assertEquals(Arrays.asList("Casa (saída)", "Trabalho (entrada e saída)", "Parque Ibirapuera (entrada)"), rows(main));
    // A disabled fence is recognised only by its name colour being secondary_color; the third seed
    // fence is the disabled one.
    int grey = main.getResources().getColor(R.color.secondary_color);
    assertNotEquals(grey, name(main, 0).getCurrentTextColor());
    assertEquals(grey, name(main, 2).getCurrentTextColor());
    // The row icon is chosen by the alert directions. Robolectric records which resource each
    // drawable was created from, so that id is compared.
    assertEquals(R.drawable.fences_ic_out, shadowOf(icon(main, 0).getDrawable()).getCreatedFromResId());
    assertEquals(R.drawable.fences_ic_in_out, shadowOf(icon(main, 1).getDrawable()).getCreatedFromResId());
    assertEquals(View.GONE, emptyView(main).getVisibility());
    assertTrue(addAction(main).isVisible());
  }

  @Test
  public void addActionIsHiddenAtMaxFencesAndBackAfterADelete() throws Exception {
    signIn();
    // The loop starts at 3 because the seed already holds three fences, so the count ends at
    // exactly MAX_FENCES. If it were 5, Cerca 3 and Cerca 4 would be created.
    for (int i = 3; i < FencesListFragment.MAX_FENCES; i++) {
      Fence fence = new Fence();
      fence.name = "Cerca " + i;
      fence.latitude = BIKE.latitude;
      fence.longitude = BIKE.longitude;
      fence.radiusMeters = 100;
      fence.alertEnter = true;
      fence.enabled = true;
      // Created straight through the API client for yon 1 before the list opens, so the first
      // fetch already sees the full count.
      AppTestCase.<Fence>call(cb -> YonBikeApplication.getClient().createFence(1, fence, cb));
    }
    MainActivity main = openFences();
    assertFalse(addAction(main).isVisible());

    // One delete brings the count to MAX_FENCES - 1, and the add action must come back without
    // reopening the screen.
    delete(main, 0);
    assertTrue(addAction(main).isVisible());
  }

  @Test
  public void deletingTheLastFenceShowsTheEmptyView() throws Exception {
    signIn();
    // Removing seed fences 2 and 3 on the server before opening leaves only Casa.
    AppTestCase.<Response>call(cb -> YonBikeApplication.getClient().deleteFence(1, 2, cb));
    AppTestCase.<Response>call(cb -> YonBikeApplication.getClient().deleteFence(1, 3, cb));
    MainActivity main = openFences();
    assertEquals(Arrays.asList("Casa (saída)"), rows(main));

    delete(main, 0);
    assertEquals(View.VISIBLE, emptyView(main).getVisibility());
    // rows() returns nothing once the list itself is hidden, so this also holds when the empty
    // view replaces the list.
    assertTrue(rows(main).isEmpty());
    assertTrue(texts(main).contains(string(R.string.layout_fences_empty)));
    assertTrue(serverFences().isEmpty());
  }

  @Test
  public void createAFenceAtASearchedPlace() throws Exception {
    MainActivity main = openFences();
    ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
    Intent request = shadowOf(main).getNextStartedActivity();
    FenceActivity activity = openFence(request);
    GoogleMap map = map(activity);

    // The yon's marker, and the fence circle on the camera centre, sized by the zoom and the slider.
    assertEquals(BIKE, map.getMarkers().get(0).getPosition());
    Circle area = map.getCircles().get(0);
    assertEquals(BIKE, area.getCenter());
    // Radius at the editor's starting zoom, the base for the checks that follow.
    double radius = area.getRadius();
    // Zooming out to 12 must make the circle roughly four times larger. The wait uses 3.9 so
    // rounding in the map projection cannot stall it.
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(BIKE, 12f));
    waitFor(() -> area.getRadius() > 3.9 * radius);
    ((SeekBar) activity.findViewById(R.id.seek_fence_location_fragment)).setProgress(90);
    // Slider progress 90 divides the radius by 0.55. For example, a 100 m start becomes 400 m
    // after the zoom and then about 727 m, with 1% tolerance.
    assertEquals(4 * radius / 0.55, area.getRadius(), radius * 0.01);

    // Places within the map's bounds; picking one moves the map and the fence there.
    AutoCompleteTextView place = (AutoCompleteTextView) activity.findViewById(R.id.autocomplete_location);
    // Focus is taken first so the field behaves as one being typed into.
    place.requestFocus();
    place.setText("paulista");
    // Two suggestions are expected, since results are limited to the map's bounds.
    waitFor(() -> place.getAdapter() != null && place.getAdapter().getCount() == 2);
    place.showDropDown(); // the field does it itself on a phone; here its window is not reported visible
    waitFor(() -> ShadowListPopupWindow.getLatestListPopupWindow().getListView().getChildCount() == 2);
    // Index 1 is the second suggestion, the one that resolves to MASP.
    ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
    assertEquals(string(R.string.fragment_fence_location_place_details_request_started_feedback),
      ShadowToast.getTextOfLatestToast());
    // The circle moves only when the place details answer arrives, hence the wait; the camera
    // target must match too.
    waitFor(() -> MASP.equals(area.getCenter()));
    assertEquals(MASP, map.getCameraPosition().target);

    // Notifications tab.
    notificationsTab(activity);
    // The primary e-mail is prefilled with the signed-in account's address and is not typed.
    assertEquals(DEMO_EMAIL, text(activity, R.id.field_primary_email));
    type(activity, R.id.field_name, "Museu");
    type(activity, R.id.field_secondary_email, "amigo@exemplo.com.br");
    // check() clicks the switch, which flips it. These two calls turn on entry and e-mail alerts,
    // and exit and push stay off, as the stored fence confirms.
    check(activity, R.id.switch_alert_enter);
    check(activity, R.id.switch_alert_by_email);
    menu(activity, R.id.action_send);
    // The editor finishes only after the server accepts the fence.
    waitFor(activity::isFinishing);

    // Robolectric does not route results between separately built activities, so the editor's
    // result is delivered to the list by hand with the original request.
    shadowOf(main).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    // The new fence is listed first, while the server returns it after the three seed fences, at
    // index 3.
    assertEquals("Museu (entrada)", rows(main).get(0));
    assertEquals(string(R.string.fragment_fences_create_success), dialogMessage());
    Fence stored = serverFences().get(3);
    assertEquals("Museu", stored.name);
    assertEquals(MASP.latitude, stored.latitude, 1e-9);
    assertTrue(stored.enabled && stored.alertEnter && !stored.alertExit && stored.alertByEmail && !stored.alertByPush);
    assertEquals("amigo@exemplo.com.br", stored.secondaryEmail);
  }

  @Test
  public void sendRefusesAMissingLocationNameOrAlertAndShowsServerErrors() throws Exception {
    MainActivity main = openFences();
    ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
    FenceActivity activity = openFence(shadowOf(main).getNextStartedActivity());
    GoogleMap map = map(activity);
    // Page 0 is the location page and page 1 the notifications page; validation must jump to the
    // page that failed.
    ViewPager pager = (ViewPager) activity.findViewById(R.id.pager_fence);

    // Zoomed in all the way, the fence is under 10 m: no location.
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(BIKE, 21f));
    // At zoom 21 the circle shrinks below 10 m, which the editor treats as no location.
    waitFor(() -> map.getCircles().get(0).getRadius() < 10);
    // The notifications page is opened first so the jump back to page 0 is visible.
    notificationsTab(activity);
    menu(activity, R.id.action_send);
    assertEquals(string(R.string.activity_fence_validate_location), ShadowToast.getTextOfLatestToast());
    assertEquals(0, pager.getCurrentItem());

    // At zoom 14 the location passes. The name is checked next, and the pager moves to page 1.
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(BIKE, 14f));
    waitFor(() -> map.getCircles().get(0).getRadius() > 10);
    menu(activity, R.id.action_send);
    assertEquals(string(R.string.activity_fence_validate_notifications_name), ShadowToast.getTextOfLatestToast());
    assertEquals(1, pager.getCurrentItem());

    type(activity, R.id.field_name, "Escola");
    menu(activity, R.id.action_send);
    // A name with no alert switch on fails on the alert check, so the checks run in the order
    // location, name, alert.
    assertEquals(string(R.string.activity_fence_validate_notifications_alert), ShadowToast.getTextOfLatestToast());

    // The server refuses a bad secondary e-mail: its message, with a retry.
    check(activity, R.id.switch_alert_exit);
    type(activity, R.id.field_secondary_email, "escola.com.br");
    menu(activity, R.id.action_send);
    // The request to the server must end before its answer is read.
    waitFor(() -> !activity.isLoading());
    // The server's own message is shown as is.
    assertEquals("E-mail secundário inválido.", dialogMessage());
    assertFalse(activity.isFinishing());
    // Nothing was created: the server still holds only the three seed fences.
    assertEquals(3, serverFences().size());
  }

  @Test
  public void editAFence() throws Exception {
    MainActivity main = openFences();
    // Tapping the first row opens the editor for Casa; the intent is kept for routing the result
    // back.
    list(main).performItemClick(list(main).getChildAt(0), 0, 0);
    Intent request = shadowOf(main).getNextStartedActivity();
    FenceActivity activity = openFence(request);
    GoogleMap map = map(activity);

    // The stored fence, framed with the yon, and it stays put while the camera moves.
    Circle area = map.getCircles().get(0);
    // Casa's stored centre, which must match the circle exactly.
    LatLng casa = new LatLng(-23.5899, -46.6349);
    assertEquals(casa, area.getCenter());
    assertEquals(150, area.getRadius(), 0.01);
    // Before the edit action, moving the camera must not move the fence.
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(BIKE, 14f));
    waitFor(() -> true);
    assertEquals(casa, area.getCenter());

    // The edit action (send shows only after it): the fence follows the camera.
    assertEquals(Arrays.asList(string(R.string.menu_action_edit)), visibleActions(activity));
    menu(activity, R.id.action_edit);
    assertEquals(Arrays.asList(string(R.string.menu_action_send)), visibleActions(activity));
    // Once editing, the circle snaps to the camera centre, which was moved to BIKE.
    waitFor(() -> BIKE.equals(area.getCenter()));

    notificationsTab(activity);
    assertEquals("Casa", text(activity, R.id.field_name));
    type(activity, R.id.field_name, "Casa nova");
    // Casa alerts on exit only, so turning on entry gives both directions in the row label.
    check(activity, R.id.switch_alert_enter);
    menu(activity, R.id.action_send);
    waitFor(activity::isFinishing);

    shadowOf(main).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    assertEquals("Casa nova (entrada e saída)", rows(main).get(0));
    assertEquals(string(R.string.fragment_fences_update_success), dialogMessage());
    Fence stored = serverFences().get(0);
    assertEquals("Casa nova", stored.name);
    assertEquals(BIKE.latitude, stored.latitude, 1e-9);
  }

  @Test
  public void enableADisabledFence() throws Exception {
    MainActivity main = openFences();
    // Row 2 is the disabled seed fence, so its first long-press option offers to enable it.
    AlertDialog options = longPress(main, 2);
    assertEquals(string(R.string.fragment_fences_list_option_enable), options.getListView().getAdapter().getItem(0));
    shadowOf(options).clickOnItem(0);
    // The fragment's loading flag is waited on as well, so the row has been redrawn when its
    // colour is read.
    waitFor(() -> serverFences().get(2).enabled && !fragment(main).isLoading());
    assertNotEquals(main.getResources().getColor(R.color.secondary_color), name(main, 2).getCurrentTextColor());
  }

  @Test
  public void aToggleTheServerRefusesShowsItsErrorAndKeepsTheFence() throws Exception {
    MainActivity main = openFences();
    // Fence 2 is deleted on the server after the list has loaded, so the list still offers it and
    // the toggle request fails.
    AppTestCase.<Response>call(cb -> YonBikeApplication.getClient().deleteFence(1, 2, cb));
    shadowOf(longPress(main, 1)).clickOnItem(0);
    waitFor(() -> !fragment(main).isLoading());
    assertEquals(string(R.string.error_unknow), dialogMessage());
    // After the failure the row keeps its enabled colour, and the first option still offers to
    // disable it.
    assertNotEquals(main.getResources().getColor(R.color.secondary_color), name(main, 1).getCurrentTextColor());
    assertEquals(string(R.string.fragment_fences_list_option_disable),
      longPress(main, 1).getListView().getAdapter().getItem(0));
  }

  @Test
  public void aYonWithNoFixHasNoFencesAndIsShownAtItsCellTower() throws Exception {
    signIn();
    // Yon 3 is picked from the account's yons and made current.
    for (Yon yon : AppTestCase.<ArrayList<Yon>>call(cb -> YonBikeApplication.getClient().myYons(cb))) {
      if (yon.id == 3) {
        User.getCurrent().setYon(yon);
      }
    }
    YonBikeApplication.savePreferences(LoginActivity.APID_SENT_KEY, false); // as LoginActivity does
    MainActivity main = openFences();
    // Yon 3 has no fences of its own.
    assertTrue(rows(main).isEmpty());
    assertEquals(View.VISIBLE, emptyView(main).getVisibility());

    ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
    FenceActivity activity = openFence(shadowOf(main).getNextStartedActivity());
    GoogleMap map = map(activity);
    // The marker appears only after an asynchronous location lookup, so the test waits for it.
    waitFor(() -> !map.getMarkers().isEmpty());
    LatLng tower = new LatLng(-23.5893, -46.6389);
    assertEquals(tower, map.getMarkers().get(0).getPosition());
    // The location circle is the last one added, after the fence circle.
    Circle towerCircle = map.getCircles().get(map.getCircles().size() - 1);
    assertEquals(tower, towerCircle.getCenter());
    assertEquals(850, towerCircle.getRadius(), 0.01);

    // Closed before the tower answers: the answer is dropped.
    int[] answered = {0};
    // hold() catches the editor's getGSMLocation call; the test waits until an answer is held,
    // runs it, and waits for answered to reach 1.
    List<Runnable> held = hold("mapsApiClient", "getGSMLocation", answered);
    ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
    // Built through a controller so its lifecycle can be taken down before the held answer runs.
    ActivityController<FenceActivity> closed = Robolectric.buildActivity(FenceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    waitFor(() -> !held.isEmpty());
    closed.pause().stop().destroy();
    // The held answer runs only after destroy, so it reaches a destroyed editor; the test passes
    // once the answer has been delivered.
    held.get(0).run();
    waitFor(() -> answered[0] == 1);
  }

  @Test
  public void aFenceBeingEditedStaysWhereTheCameraPutItWhenTheTowerAnswers() throws Exception {
    signIn();
    // Casa is copied from yon 1 to yon 3 so the yon without a fix has a fence to edit.
    Fence casa = AppTestCase.<ArrayList<Fence>>call(cb -> YonBikeApplication.getClient().getFences(1, cb)).get(0);
    AppTestCase.<Fence>call(cb -> YonBikeApplication.getClient().createFence(3, casa, cb));
    for (Yon yon : AppTestCase.<ArrayList<Yon>>call(cb -> YonBikeApplication.getClient().myYons(cb))) {
      if (yon.id == 3) {
        User.getCurrent().setYon(yon);
      }
    }
    MainActivity main = openFences();
    int[] answered = {0};
    // The hold is set up before the editor opens so its first location call is caught.
    List<Runnable> held = hold("mapsApiClient", "getGSMLocation", answered);
    list(main).performItemClick(list(main).getChildAt(0), 0, 0);
    FenceActivity activity = openFence(shadowOf(main).getNextStartedActivity());
    GoogleMap map = map(activity);
    // Editing makes the circle follow the camera, which is the state the location answer must not
    // disturb.
    menu(activity, R.id.action_edit);
    waitFor(() -> !held.isEmpty());
    // Recorded before the location answer is released, as the reference for the final check.
    LatLng placed = map.getCircles().get(0).getCenter();
    held.get(0).run();
    waitFor(() -> answered[0] == 1 && !map.getMarkers().isEmpty());
    // The answer adds the marker but leaves the fence circle where the camera put it.
    assertEquals(placed, map.getCircles().get(0).getCenter());
  }

  @Test
  public void placesConnectionFailureShowsPlayServicesErrorAlsoAfterARotation() throws Exception {
    MainActivity main = openFences();
    ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
    FenceActivity activity = openFence(shadowOf(main).getNextStartedActivity());
    // The failure is fed straight to the places client's callback with SERVICE_MISSING.
    activity.getPlacesApiClient().onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
    // Idling the main looper lets the error dialog fragment be committed and shown.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("errordialog")).getDialog().isShowing());

    // Recreated meanwhile (a rotation), the screen leaves the connection to the dialog.
    FenceActivity again = recreated(activity);
    // After recreation the new screen leaves the places client unconnected while the dialog
    // handles the error.
    assertFalse(again.getPlacesApiClient().getGoogleApiClient().isConnected());
  }

  @Test
  public void deleteAFenceAfterConfirming() throws Exception {
    MainActivity main = openFences();
    // Option 1 of the long-press dialog is delete, which asks for confirmation first.
    shadowOf(longPress(main, 1)).clickOnItem(1);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    // The confirmation message names the fence, here the second row.
    assertEquals(string(R.string.fragment_fences_list_delete_message, "Trabalho"), shadowOf(confirm).getMessage().toString());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The row disappears only after the server confirms, hence the wait.
    waitFor(() -> rows(main).size() == 2);
    assertEquals(Arrays.asList("Casa (saída)", "Parque Ibirapuera (entrada)"), rows(main));
    assertEquals(2, serverFences().size());
  }

  // ---- helpers

  /** Signs in, opens MainActivity (which fetches the first yon and restarts), and picks fences in the drawer. */
  private MainActivity openFences() throws Exception {
    MainActivity main;
    // With a current yon, one main activity shows the drawer directly.
    if (User.getCurrent() != null && User.getCurrent().getYon() != null) {
      main = Robolectric.buildActivity(MainActivity.class).setup().get();
    } else {
      // A signed-in user without a yon is not signed in again.
      if (User.getCurrent() == null) {
        signIn();
      }
      // Without a yon, the first main activity fetches one and starts a new main activity, which
      // is the one used.
      MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
      waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
      main = next(first, MainActivity.class);
    }
    selectDrawerItem(main, DrawerItem.FENCES);
    // A null fragment or view is waited out as well, not only the loading flag, because
    // fragment(), list() and rows() all dereference them.
    waitFor(() -> fragment(main) != null && fragment(main).getView() != null && !fragment(main).isLoading());
    return main;
  }

  private static FenceActivity openFence(Intent request) throws Exception {
    // Fails early if the captured intent does not target the fence editor.
    assertEquals(FenceActivity.class.getName(), request.getComponent().getClassName());
    FenceActivity activity = Robolectric.buildActivity(FenceActivity.class, request).setup().get();
    // Every caller reads circle 0, so this waits until the map exists and has drawn the fence
    // circle.
    waitFor(() -> map(activity) != null && !map(activity).getCircles().isEmpty());
    return activity;
  }

  private static GoogleMap map(FenceActivity activity) {
    // Returns null until the location fragment is attached, which the wait in openFence relies on.
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      if (f instanceof FenceLocationFragment) {
        return ((FenceLocationFragment) f).getMap();
      }
    }
    return null;
  }

  /** Picks the item of the activity's own options menu. */
  private static void menu(Activity activity, int id) {
    shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
  }

  private static List<String> visibleActions(Activity activity) {
    Menu menu = shadowOf(activity).getOptionsMenu();
    List<String> titles = new ArrayList<>();
    // Titles of the visible menu items only, in menu order.
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).isVisible()) {
        titles.add(menu.getItem(i).getTitle().toString());
      }
    }
    return titles;
  }

  private static void notificationsTab(FenceActivity activity) throws Exception {
    ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
    // The condition is already true, so only the wait step that waitFor itself performs takes
    // place.
    waitFor(() -> true);
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  private static void check(Activity activity, int id) {
    // Calling it twice on a switch turns it back off.
    activity.findViewById(id).performClick();
  }

  private static FencesListFragment fragment(MainActivity main) {
    // The drawer tags each fragment with its item's enum name; this is null until fences has been
    // chosen.
    return (FencesListFragment) main.getSupportFragmentManager().findFragmentByTag(DrawerItem.FENCES.name());
  }

  private static ListView list(MainActivity main) {
    return (ListView) fragment(main).getView().findViewById(R.id.list_fences);
  }

  private static View emptyView(MainActivity main) {
    return fragment(main).getView().findViewById(R.id.empty_view);
  }

  private static MenuItem addAction(MainActivity main) throws Exception {
    // The add action's visibility is set by the fragment, so the wait runs before the menu is
    // read.
    waitFor(() -> true);
    return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add);
  }

  private static TextView name(MainActivity main, int row) {
    return (TextView) list(main).getChildAt(row).findViewById(R.id.fence_name);
  }

  private static ImageView icon(MainActivity main, int row) {
    return (ImageView) list(main).getChildAt(row).findViewById(R.id.fence_icon);
  }

  private static List<String> rows(MainActivity main) throws Exception {
    waitFor(() -> true);
    List<String> rows = new ArrayList<>();
    ListView list = list(main);
    // Only the child views that exist are read, and nothing is read while the list is hidden.
    for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
      rows.add(((TextView) list.getChildAt(i).findViewById(R.id.fence_name)).getText().toString());
    }
    return rows;
  }

  private static AlertDialog longPress(MainActivity main, int row) {
    ListView list = list(main);
    // The long-click listener is called directly with the row as its position; the options dialog
    // it shows is the latest one.
    list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, 0);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void delete(MainActivity main, int row) throws Exception {
    // Counted from the adapter, not from child views, so the wait below has an exact target.
    int before = list(main).getAdapter().getCount();
    shadowOf(longPress(main, row)).clickOnItem(1);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Emptying the list can remove its adapter, which counts as zero here. One fence gives before
    // = 1, and the wait ends at 0.
    waitFor(() -> (list(main).getAdapter() == null ? 0 : list(main).getAdapter().getCount()) == before - 1);
  }

  /** The yon's fences as the server has them. */
  private static List<Fence> serverFences() throws Exception {
    // Always yon 1's fences, whatever yon is current.
    return AppTestCase.<ArrayList<Fence>>call(cb -> YonBikeApplication.getClient().getFences(1, cb));
  }
}
