/*
 * Drives the "my yons" list end to end under Robolectric against the StubServer held in server.
 * Each test signs in, lets the first MainActivity start its successor, opens the YONS fragment
 * through the drawer header, and then acts on list rows through the ListView shadow. A long press
 * opens an options AlertDialog whose items are matched by their string resources, and each chosen
 * update is confirmed by waiting for a toast. Other tests follow started intents into
 * AddYonActivity, MarkersActivity, CreditsActivity and YonsTrackerActivity and hand results back
 * with receiveResult. Two tests stop or restart the server to exercise a changed seed and a failed
 * load.
 */
package br.com.renretra.yonbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renretra.yonbike.activities.AddYonActivity;
import br.com.renretra.yonbike.activities.CreditsActivity;
import br.com.renretra.yonbike.activities.MainActivity;
import br.com.renretra.yonbike.activities.MarkersActivity;
import br.com.renretra.yonbike.activities.YonsTrackerActivity;
import br.com.renretra.yonbike.fragments.YonsTrackerFragment;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.model.YonMarkerIcon;
import br.com.renretra.yonbike.model.YonType;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import retrofit.client.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My yons (MainActivity's YONS item): list, options, add yon, markers, credits, map of all yons. */
public class MyYonsJobsTest extends AppTestCase {

  /**
   * The restarted MainActivity that hosts the YONS fragment; set by openMyYons, or directly by the
   * load-error test.
   */
  private MainActivity main;
  /**
   * The YONS fragment's ListView; row, shown and longPress all read it, so it must be set before
   * they are called.
   */
  private ListView list;

  /** Signs in, opens MainActivity (which picks the first yon and restarts) and taps the drawer header. */
  private void openMyYons() throws Exception {
    signIn();
    final MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The first MainActivity starts another activity on its own, so the test waits for that intent
    // to exist before next follows it.
    waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
    main = next(first, MainActivity.class);
    main.findViewById(R.id.container_drawer).performClick();
    waitFor(() -> true);
    // findFragmentByTag returns null if no fragment carries the "YONS" tag, which fails here with
    // a NullPointerException.
    list = (ListView) main.getSupportFragmentManager().findFragmentByTag("YONS").getView()
      .findViewById(R.id.list_yons);
    // A non-null adapter is treated as the sign that the yons have loaded.
    waitFor(() -> list.getAdapter() != null);
  }

  private View row(String text) {
    // Rows are laid out again on every call because the adapter's data changes after each update,
    // and text lookups only see populated rows.
    shadowOf(list).populateItems();
    return shadowOf(list).findItemContainingText(text);
  }

  private List<String> shown() {
    shadowOf(list).populateItems();
    // texts is given the whole activity rather than the list, so tests compare positions and
    // membership of known strings instead of the full result.
    return texts(main);
  }

  private AlertDialog longPress(String text) {
    View row = row(text);
    // The row's index is looked up separately because the long-click listener needs the position,
    // which is also passed as the id.
    int position = shadowOf(list).findIndexOfItemContainingText(text);
    // The listener is called directly instead of a touch; the dialog returned is whichever
    // AlertDialog was shown last, so this relies on the listener showing its options before
    // returning.
    list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private void choose(AlertDialog options, int option) {
    // Options are matched by text, not by index, because the set of options changes with the yon's
    // type and status; a missing option gives indexOf -1.
    List<CharSequence> items = Arrays.asList(shadowOf(options).getItems());
    shadowOf(options).clickOnItem(items.indexOf(string(option)));
    // Idling runs the work the click posted, such as opening the next dialog or sending a request.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void waitForToast(final int text) throws Exception {
    // Only the latest toast is compared, so a toast left over from an earlier step with the same
    // text satisfies this at once; tests call ShadowToast.reset between updates for that reason.
    waitFor(() -> string(text).equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void myYonsListsTheYonsByStatusAndSelectsOne() throws Exception {
    openMyYons();
    List<String> texts = shown();
    int bike = texts.indexOf("Yon Bike Caloi Elite");
    int expired = texts.indexOf("Yon Cargo Carga Santos");
    // The bike comes before the pet and the car before the expired cargo, so expired yons sort
    // after valid ones.
    assertTrue(bike >= 0 && bike < texts.indexOf("Yon Pet Thor") && texts.indexOf("Yon Motor Gol") < expired);
    // A row's texts follow its name in order: IMEI at +1, validity at +2, battery at +3.
    assertEquals(Arrays.asList("IMEI: 358240051111110", "78%"),
      Arrays.asList(texts.get(bike + 1), texts.get(bike + 3)));
    assertTrue(texts.get(bike + 2).startsWith("Válido até "));
    // The expired line ends with the support phone number and a full stop.
    assertTrue(texts.get(expired + 2).startsWith("Expirou em ")
      && texts.get(expired + 2).endsWith(string(R.string.support_contact_phone) + "."));
    View cargo = row("Carga Santos");
    // An expired yon's name takes the secondary colour and its photo the type's disabled logo.
    assertEquals(main.getResources().getColor(R.color.secondary_color),
      ((TextView) cargo.findViewById(R.id.name)).getCurrentTextColor());
    assertEquals(YonType.CARGO.logoDisabledRes,
      shadowOf(((ImageView) cargo.findViewById(R.id.photo)).getDrawable()).getCreatedFromResId());
    // Hidden yons are left out until the toggle is pressed.
    assertFalse(texts.contains("Yon Bag Mochila antiga"));

    TextView toggle = (TextView) main.findViewById(R.id.btn_toggle_hidden);
    toggle.performClick();
    assertTrue(shown().contains("Yon Bag Mochila antiga"));
    // While hidden yons are shown, the toggle's label offers to hide them again.
    assertEquals(string(R.string.footer_yons_hide), toggle.getText().toString());
    toggle.performClick();
    assertFalse(shown().contains("Yon Bag Mochila antiga"));

    // Selecting a row makes that yon the user's current one and restarts MainActivity with
    // CLEAR_TOP, and the new screen shows the yon's name.
    shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("Gol"));
    assertEquals(4, User.getCurrent().getYon().id);
    assertTrue((shadowOf(main).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    MainActivity restarted = next(main, MainActivity.class);
    assertEquals("Gol", ((TextView) restarted.findViewById(R.id.yon_name)).getText().toString());
  }

  @Test
  public void editNameFromTheOptionsSavesItOnTheServer() throws Exception {
    openMyYons();
    AlertDialog options = longPress("Caloi Elite");
    // A valid bike gets exactly these four options, in this order.
    assertEquals(Arrays.asList(string(R.string.yon_options_edit_name), string(R.string.yon_options_enable_tm),
        string(R.string.yon_options_marker), string(R.string.yon_options_credits)),
      Arrays.asList(shadowOf(options).getItems()));
    choose(options, R.string.yon_options_edit_name);
    AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
    EditText input = (EditText) edit.findViewById(R.id.input_name);
    assertEquals("Caloi Elite", input.getText().toString());
    // A name of only spaces counts as empty and is refused with a toast instead of being sent.
    input.setText("   ");
    edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(string(R.string.fragment_my_yons_empty_name), ShadowToast.getTextOfLatestToast());

    // The edit dialog is opened afresh from a new long press.
    choose(longPress("Caloi Elite"), R.string.yon_options_edit_name);
    edit = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) edit.findViewById(R.id.input_name)).setText("Caloi Speed");
    edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitForToast(R.string.fragment_my_yons_update_success);
    assertTrue(shown().contains("Yon Bike Caloi Speed"));
    // The renamed bike is the current yon, so the new name also reaches User.getCurrent.
    assertEquals("Caloi Speed", User.getCurrent().getYon().name);
  }

  @Test
  public void optionsFollowTypeAndStatus() throws Exception {
    openMyYons();
    // Online mode for a bike, spy mode for a car, neither for a drone.
    choose(longPress("Caloi Elite"), R.string.yon_options_enable_tm);
    waitForToast(R.string.fragment_my_yons_update_success);
    // The toast is cleared so the next wait cannot match this same success message.
    ShadowToast.reset();
    assertEquals(string(R.string.fragment_my_yons_online_mode_on),
      ((TextView) row("Caloi Elite").findViewById(R.id.text_mode_on)).getText().toString());
    // Once online mode is on, the bike's options offer to turn it off.
    assertTrue(Arrays.asList(shadowOf(longPress("Caloi Elite")).getItems())
      .contains(string(R.string.yon_options_disable_tm)));
    choose(longPress("Gol"), R.string.yon_options_enable_spy_mode);
    waitForToast(R.string.fragment_my_yons_update_success);
    ShadowToast.reset();
    assertEquals(string(R.string.fragment_my_yons_spy_mode_on),
      ((TextView) row("Gol").findViewById(R.id.text_mode_on)).getText().toString());
    // The drone offers neither mode, leaving three options.
    assertEquals(3, shadowOf(longPress("Drone Phantom")).getItems().length);

    // Hiding the expired cargo takes it off the list; showing the hidden bag brings it back.
    choose(longPress("Carga Santos"), R.string.yon_options_hide);
    waitForToast(R.string.fragment_my_yons_update_success);
    ShadowToast.reset();
    assertFalse(shown().contains("Yon Cargo Carga Santos"));
    // Hidden yons are shown first so that the bag's row exists to be long-pressed.
    main.findViewById(R.id.btn_toggle_hidden).performClick();
    choose(longPress("Mochila antiga"), R.string.yon_options_show);
    waitForToast(R.string.fragment_my_yons_update_success);
    // The toggle goes back to hiding; the bag still shows because it is no longer hidden.
    main.findViewById(R.id.btn_toggle_hidden).performClick();
    assertTrue(shown().contains("Yon Bag Mochila antiga"));

    choose(longPress("Thor"), R.string.yon_options_marker);
    // The marker option starts MarkersActivity with the pet, id 3, passed as a serializable extra.
    Intent markers = shadowOf(main).getNextStartedActivity();
    assertEquals(MarkersActivity.class.getName(), markers.getComponent().getClassName());
    assertEquals(3, ((Yon) markers.getSerializableExtra(MarkersActivity.YON_KEY)).id);
  }

  @Test
  public void addYonFromTheMenuJoinsTheList() throws Exception {
    openMyYons();
    shadowOf(main).clickMenuItem(R.id.action_add);
    // The request intent is peeked before next takes it, because receiveResult below needs that
    // same intent.
    Intent request = shadowOf(main).peekNextStartedActivity();
    AddYonActivity add = next(main, AddYonActivity.class);
    ((EditText) add.findViewById(R.id.input_imei)).setText("358240059990029");
    ((EditText) add.findViewById(R.id.input_idnt)).setText("C3D4");
    ((EditText) add.findViewById(R.id.input_name)).setText("Rex");
    shadowOf(add).clickMenuItem(R.id.action_send);
    // AddYonActivity finishes only after the server accepts the new yon.
    waitFor(add::isFinishing);
    assertEquals(string(R.string.activity_add_yon_success), ShadowToast.getTextOfLatestToast());
    // Robolectric does not deliver results between activities, so the result is passed back to
    // MainActivity here.
    shadowOf(main).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    assertTrue(shown().contains("Yon Pet Rex"));
  }

  @Test
  public void addYonRefusesWhatTheFieldsOrServerRefuse() throws Exception {
    openMyYons();
    shadowOf(main).clickMenuItem(R.id.action_add);
    AddYonActivity add = next(main, AddYonActivity.class);
    EditText imei = (EditText) add.findViewById(R.id.input_imei);
    EditText idnt = (EditText) add.findViewById(R.id.input_idnt);
    EditText name = (EditText) add.findViewById(R.id.input_name);
    // Sending empty fields sets errors on the IMEI and name fields; the code field gets none.
    shadowOf(add).clickMenuItem(R.id.action_send);
    assertEquals(string(R.string.activity_add_yon_imei_required), imei.getError().toString());
    assertEquals(string(R.string.activity_add_yon_name_required), name.getError().toString());

    imei.setText("35824005999");
    name.setText("Rex");
    shadowOf(add).clickMenuItem(R.id.action_send);
    // An 11-digit IMEI is refused with the length message built with 15.
    assertEquals(string(R.string.activity_add_yon_imei_required_length, 15), imei.getError().toString());

    // The box's code is read as hexadecimal; another IMEI's code is refused by the server.
    imei.setText("358240059990029");
    idnt.setText("A1B2");
    shadowOf(add).clickMenuItem(R.id.action_send);
    // The server's refusal shows as a dialog carrying its own message, and the screen stays open.
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("Código de identificação não confere com o IMEI.", dialogMessage());
    assertFalse(add.isFinishing());

    // An IMEI that is already registered is refused even with no code given.
    imei.setText("358240051111110");
    idnt.setText("");
    // Dialogs are reset so the wait below sees the new dialog and not the one from the previous
    // refusal.
    ShadowAlertDialog.reset();
    shadowOf(add).clickMenuItem(R.id.action_send);
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("IMEI já cadastrado.", dialogMessage());
  }

  @Test
  public void markerChosenInMarkersShowsInTheList() throws Exception {
    openMyYons();
    // The marker icon on a row opens MarkersActivity directly, with no options dialog.
    row("Thor").findViewById(R.id.yon_marker).performClick();
    Intent request = shadowOf(main).peekNextStartedActivity();
    MarkersActivity markers = next(main, MarkersActivity.class);
    GridView grid = (GridView) markers.findViewById(R.id.grid_markers);
    // The grid has one cell per YonMarkerIcon value.
    assertEquals(YonMarkerIcon.values().length, grid.getAdapter().getCount());
    // The pet's current figure, PET_DOG, is drawn with the selected background.
    View current = grid.getAdapter().getView(YonMarkerIcon.PET_DOG.ordinal(), null, grid);
    assertEquals(R.drawable.choose_marker_btn_selected, shadowOf(((ImageView) current
      .findViewById(R.id.yon_marker_bg)).getDrawable()).getCreatedFromResId());

    // Choosing a cell finishes MarkersActivity with the changed yon in its result.
    shadowOf(grid).performItemClick(YonMarkerIcon.PET_CAT.ordinal());
    waitFor(markers::isFinishing);
    Yon changed = (Yon) shadowOf(markers).getResultIntent().getSerializableExtra(MarkersActivity.YON_KEY);
    assertEquals(YonMarkerIcon.PET_CAT, changed.markerIconFigure);
    shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(markers).getResultIntent());
    LayerDrawable marker = (LayerDrawable) ((ImageView) row("Thor").findViewById(R.id.yon_marker)).getDrawable();
    // Layer 1 of the row's marker LayerDrawable is the chosen figure.
    assertEquals(R.drawable.ic_map_cat, shadowOf(marker.getDrawable(1)).getCreatedFromResId());
  }

  @Test
  public void creditsShowActivationAndTimeLeft() throws Exception {
    openMyYons();
    choose(longPress("Caloi Elite"), R.string.yon_options_credits);
    CreditsActivity credits = next(main, CreditsActivity.class);
    // The activation date is 125 days before now, formatted in the same pattern the screen uses.
    String activation = new SimpleDateFormat("dd/MM/yyyy")
      .format(new Date(System.currentTimeMillis() - Duration.ofDays(125).toMillis()));
    // 240 days less the seconds since the seed was loaded: 7 months of 30 days and 29 days.
    assertEquals(activation, ((TextView) credits.findViewById(R.id.activation_date)).getText().toString());
    assertEquals("7 meses e 29 dias restantes", ((TextView) credits.findViewById(R.id.time_left)).getText().toString());
    clickText(credits, string(R.string.layout_credits_visit_site));
    Intent site = shadowOf(credits).getNextStartedActivity();
    // The site button opens an ACTION_VIEW intent on the site address.
    assertEquals(Intent.ACTION_VIEW, site.getAction());
    assertEquals("http://www.company.example/", site.getDataString());
  }

  /**
   * Finds every view in the window whose text matches and clicks the first; get(0) throws if none
   * matches.
   */
  private static void clickText(Activity activity, String text) {
    ArrayList<View> found = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(found, text,
      View.FIND_VIEWS_WITH_TEXT);
    found.get(0).performClick();
  }

  @Test
  public void mapOfAllYonsPlacesEachYonAndFramesThem() throws Exception {
    openMyYons();
    // Spy mode is turned on for the car, id 4, through the client before the map opens, so its
    // info window shows the mode.
    AppTestCase.<Response>call(cb -> YonBikeApplication.getClient().setSpyMode(4, true, cb));
    shadowOf(main).clickMenuItem(R.id.action_yons_map);
    YonsTrackerActivity map = next(main, YonsTrackerActivity.class);
    final YonsTrackerFragment fragment = (YonsTrackerFragment) map.getSupportFragmentManager()
      .findFragmentById(R.id.fragment_yons_tracker);
    waitFor(() -> fragment.getMap() != null && !fragment.isLoading());
    final GoogleMap googleMap = fragment.getMap();
    // Six markers, one for each yon with a location.
    assertEquals(6, googleMap.getMarkers().size());
    assertNotNull(markerAt(googleMap, new LatLng(-23.5874, -46.6576)));
    assertNotNull(markerAt(googleMap, new LatLng(-23.5893, -46.6389)));
    // The first circle drawn must have radius 850, and no warning toast may have been shown.
    assertEquals(850.0, googleMap.getCircles().get(0).getRadius(), 0);
    assertNull(ShadowToast.getTextOfLatestToast());
    // The camera frames all markers, so every marker lies inside the visible bounds.
    LatLngBounds visible = googleMap.getProjection().getVisibleRegion().latLngBounds;
    for (Marker marker : googleMap.getMarkers()) {
      assertTrue(visible.contains(marker.getPosition()));
    }

    // The marker at this position is the car's; opening its info window adds the name, battery,
    // mode and last update to the window's texts.
    markerAt(googleMap, new LatLng(-23.5505, -46.6333)).showInfoWindow();
    List<String> texts = texts(map);
    assertTrue(texts.containsAll(Arrays.asList("Gol", "100%", string(R.string.fragment_my_yons_spy_mode_on))));
    assertTrue(texts.get(texts.indexOf("Gol") + 1).startsWith("Última atualização: "));

    // The list is polled: the moving drone gets a new position.
    final LatLng drone = droneMarker(googleMap).getPosition();
    // Three seconds of main-looper time let the next poll of the list run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    waitFor(() -> !droneMarker(googleMap).getPosition().equals(drone));
  }

  /** The drone flies a 120 m circle around -23.5466, -46.7226. */
  private static Marker droneMarker(GoogleMap map) {
    for (Marker marker : map.getMarkers()) {
      // Matches on longitude alone: at this latitude 120 m is about 0.0012 degrees of longitude,
      // well inside the 0.01 tolerance, so the drone stays matched wherever it is on its circle.
      if (Math.abs(marker.getPosition().longitude + 46.7226) < 0.01) {
        return marker;
      }
    }
    // Fails the test when no marker lies near the drone's longitude.
    throw new AssertionError("no drone marker");
  }

  /**
   * Compares LatLng values exactly, so only a marker placed on exactly these coordinates matches;
   * returns null when none does.
   */
  private static Marker markerAt(GoogleMap map, LatLng position) {
    for (Marker marker : map.getMarkers()) {
      if (marker.getPosition().equals(position)) {
        return marker;
      }
    }
    return null;
  }

  @Test
  public void mapWarnsOnceForAYonWithoutAnyLocation() throws Exception {
    // The pet's cell tower is one the geolocation service does not know.
    JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(StubServer.findSeed()),
      StandardCharsets.UTF_8)).getAsJsonObject();
    // The third entry of the seed's "yons" array gets a new cid.
    seed.getAsJsonArray("yons").get(2).getAsJsonObject().addProperty("cid", 99999);
    Path file = Files.createTempFile("seed", ".json");
    Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
    // The server restarts on its old port with the edited seed, so the app keeps talking to the
    // same address.
    int port = server.getPort();
    server.stop();
    server = StubServer.start(port, file);

    openMyYons();
    shadowOf(main).clickMenuItem(R.id.action_yons_map);
    YonsTrackerActivity map = next(main, YonsTrackerActivity.class);
    final YonsTrackerFragment fragment = (YonsTrackerFragment) map.getSupportFragmentManager()
      .findFragmentById(R.id.fragment_yons_tracker);
    waitFor(() -> fragment.getMap() != null && !fragment.isLoading());
    // One marker fewer than the usual six: the yon without a location is left off.
    assertEquals(5, fragment.getMap().getMarkers().size());
    assertEquals(string(R.string.activity_yons_map_error_yon_location), ShadowToast.getTextOfLatestToast());
    final LatLng drone = droneMarker(fragment.getMap()).getPosition();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    waitFor(() -> !droneMarker(fragment.getMap()).getPosition().equals(drone));
    // After a poll has moved the drone the toast count is still 1, so the warning is not repeated
    // on each poll.
    assertEquals(1, ShadowToast.shownToastCount());
  }

  @Test
  public void listLoadErrorOffersRetryAndTheMapHasNothingToShow() throws Exception {
    signIn();
    final MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
    // The server stops after the first MainActivity has started its successor but before the YONS
    // list loads.
    server.stop();
    main = next(first, MainActivity.class);
    main.findViewById(R.id.container_drawer).performClick();
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals(string(R.string.error_internet), dialogMessage());
    // With no yons loaded, the map menu item shows a toast and starts no activity.
    shadowOf(main).clickMenuItem(R.id.action_yons_map);
    assertEquals(string(R.string.fragment_my_yons_error_map_list_empty), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(main).getNextStartedActivity());

    // The port is read from the stopped server so the new one listens on the same address.
    server = StubServer.start(server.getPort());
    // The error dialog's positive button retries the load.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The list is read from main directly because openMyYons was not used here.
    list = (ListView) main.findViewById(R.id.list_yons);
    waitFor(() -> list.getAdapter() != null);
    assertTrue(shown().contains("Yon Bike Caloi Elite"));
  }
}
