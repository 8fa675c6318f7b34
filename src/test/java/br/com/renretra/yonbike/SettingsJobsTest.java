/*
 * Robolectric tests that open MainActivity on a drawer item, drive the configuration and speed
 * alert screens through their switches, pickers and send action, and then read the settings back
 * through the application's API client to confirm what reached the server. Each save test waits
 * for the screen's success dialog before querying the client. Only then has the request finished
 * and the stored values become comparable. The helpers pick and dialogShows work on whatever
 * dialog Robolectric last recorded, so the main looper is idled around each dialog interaction.
 */
package br.com.renretra.yonbike;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.renretra.yonbike.activities.MainActivity;
import br.com.renretra.yonbike.adapters.DrawerItem;
import br.com.renretra.yonbike.model.GPSMode;
import br.com.renretra.yonbike.model.SpeedAlertSettings;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.YonSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;


import java.util.List;

import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and speed alerts of the current yon, through MainActivity's drawer. */
public class SettingsJobsTest extends AppTestCase {

  @Test
  public void bikeSettingsAreLoadedChangedAndSaved() throws Exception {
    MainActivity main = openMain(DrawerItem.CONFIG, 0);
    final View container = main.findViewById(R.id.container_config);
    // Waits until the settings screen shows its container, so the switch states checked below are
    // the ones loaded for this yon and not the layout defaults.
    waitFor(() -> container.getVisibility() == View.VISIBLE);
    assertTrue(switchOf(main, R.id.switch_alerts_enable).isChecked());
    assertTrue(switchOf(main, R.id.switch_enable_fitness_mode).isChecked());
    assertFalse(switchOf(main, R.id.switch_alerts_enable_email).isChecked());
    // For this yon the spy mode and crash alert switches are visible and the frequency block is
    // hidden; the pet yon in the next test shows the opposite layout.
    assertTrue(switchOf(main, R.id.switch_enable_spy_mode).isShown());
    assertTrue(switchOf(main, R.id.switch_alerts_enable_crash_alert).isShown());
    assertFalse(main.findViewById(R.id.view_frequency_settings).isShown());

    switchOf(main, R.id.switch_alerts_enable_email).performClick();
    switchOf(main, R.id.switch_enable_spy_mode).performClick();
    // Sends the two toggled switches; the success dialog is the signal that the request has
    // completed.
    shadowOf(main).clickMenuItem(R.id.action_send);
    waitFor(() -> dialogShows(string(R.string.fragment_settings_success)));
    // The current user's cached yon is updated too, not only the server copy.
    assertTrue(User.getCurrent().getYon().spyMode);
    // Reads yon 1 back from the server: both toggles stuck, and the send frequency the screen
    // never touched is still 5 minutes.
    YonSettings saved = call(cb -> YonBikeApplication.getClient().getYonSettings(1, cb));
    assertTrue(saved.enableEmailAlerts);
    assertTrue(saved.enableSpyMode);
    assertEquals(5, saved.sendFrequencyMinutes);
  }

  @Test
  public void petFrequenciesKeepTheirMinimumsAndUnknownGpsModeIsCustom() throws Exception {
    signIn();
    // Stores a gpsMode of 9, which is not one of the modes the spinner offers, before the screen
    // loads it.
    YonSettings odd = call(cb -> YonBikeApplication.getClient().getYonSettings(3, cb));
    odd.gpsMode = 9;
    AppTestCase.<Response>call(cb -> YonBikeApplication.getClient().setYonSettings(3, odd, cb));
    MainActivity main = openMain(DrawerItem.CONFIG, 3);
    final View container = main.findViewById(R.id.container_config);
    waitFor(() -> container.getVisibility() == View.VISIBLE);
    // An unrecognised mode value is shown as CUSTOM, and custom mode reveals the frequency rows.
    assertEquals(GPSMode.CUSTOM, ((Spinner) main.findViewById(R.id.spinner_gps_mode)).getSelectedItem());
    assertTrue(main.findViewById(R.id.view_frequency_settings).isShown());
    assertFalse(switchOf(main, R.id.switch_enable_spy_mode).isShown());
    assertFalse(switchOf(main, R.id.switch_alerts_enable_crash_alert).isShown());
    TextView send = (TextView) main.findViewById(R.id.text_send_frequency);
    TextView storage = (TextView) main.findViewById(R.id.text_storage_frequency);
    assertEquals("30 min", send.getText().toString().trim());
    assertEquals("1 min", storage.getText().toString().trim());

    send.performClick();
    // Choosing 0 h 0 min 0 s is below the send minimum: the chooser shows a message naming 1 and
    // sets the field to 1 min instead of refusing the change.
    pick(0, 0, 0);
    assertTrue(dialogShows(string(R.string.fragment_settings_send_frequency_empty_message, 1)));
    assertEquals("1 min", send.getText().toString().trim());
    storage.performClick();
    // 3 seconds is below the storage minimum of 5, so the value is raised to 5 s with the matching
    // message.
    pick(0, 0, 3);
    assertTrue(dialogShows(string(R.string.fragment_settings_storage_frequency_empty_message, 5)));
    assertEquals("5 s", storage.getText().toString().trim());

    shadowOf(main).clickMenuItem(R.id.action_send);
    waitFor(() -> dialogShows(string(R.string.fragment_settings_success)));
    YonSettings saved = call(cb -> YonBikeApplication.getClient().getYonSettings(3, cb));
    // The server receives the raised minimums, not the zero and 3 seconds that were picked.
    assertEquals(1, saved.sendFrequencyMinutes);
    assertEquals(5, saved.storageFrequencySeconds);

    // A chooser left open when the screen is recreated (a rotation) has lost its listener: it closes.
    send.performClick();
    // Idling lets the chooser's dialog fragment attach before the activity is recreated.
    shadowOf(Looper.getMainLooper()).idle();
    MainActivity again = recreated(main);
    // After recreation no fragment remains under the tag "missiles", so the orphaned chooser was
    // dismissed.
    assertNull(again.getSupportFragmentManager().findFragmentByTag("missiles"));
  }

  @Test
  public void settingsAnsweredAfterTheAppClosedAreDropped() throws Exception {
    signIn();
    // A one-element array lets the lambda given to hold update a count that the test can read.
    int[] answered = {0};
    List<Runnable> held = hold("client", "getYonSettings", answered);
    MainActivity main = openMain(DrawerItem.CONFIG, 0);
    // The activity is closed while the settings request is still held, so the reply arrives with
    // no screen to fill.
    close(main);
    held.get(0).run();
    // The test passes only once the late reply has been counted, so releasing it after close must
    // not throw.
    waitFor(() -> answered[0] == 1);
  }

  @Test
  public void speedAlertOutsideTheRangeIsRefusedAndAValidOneSaved() throws Exception {
    MainActivity main = openMain(DrawerItem.SPEED_ALERTS, 0);
    final EditText speed = (EditText) main.findViewById(R.id.input_speed);
    waitFor(() -> speed.isShown());
    // The seeded alert for yon 1 is 40 with push on and email off.
    assertEquals("40", speed.getText().toString());
    assertTrue(switchOf(main, R.id.switch_enable_speed_alert_push).isChecked());
    assertFalse(switchOf(main, R.id.switch_enable_speed_alert_email).isChecked());

    // The error names 10000 as the upper bound.
    String error = string(R.string.fragment_speed_alerts_settings_input_error, 10000);
    // Non-numeric, one above the bound and negative: each one sets the field error on send, and
    // the loop goes straight to the next value.
    for (String wrong : new String[]{"abc", "10001", "-1"}) {
      speed.setText(wrong);
      shadowOf(main).clickMenuItem(R.id.action_send);
      assertEquals(error, String.valueOf(speed.getError()));
    }
    shadowOf(Looper.getMainLooper()).idle();
    // After the looper is idle the server still holds 40, so none of the refused values was sent.
    assertEquals(40, AppTestCase.<SpeedAlertSettings>call(cb -> YonBikeApplication.getClient().getYonSpeedAlertSettings(1, cb)).speedLimit);

    speed.setText("80");
    switchOf(main, R.id.switch_enable_speed_alert_email).performClick();
    shadowOf(main).clickMenuItem(R.id.action_send);
    waitFor(() -> dialogShows(string(R.string.fragment_speed_alerts_success)));
    SpeedAlertSettings saved = call(cb -> YonBikeApplication.getClient().getYonSpeedAlertSettings(1, cb));
    assertEquals(80, saved.speedLimit);
    assertTrue(saved.shouldAlertByEmail);

    // A save that fails offers Try again, which checks the field as the send action does.
    server.stop();
    shadowOf(main).clickMenuItem(R.id.action_send);
    // With the server stopped, the save ends in the internet error dialog and its retry button.
    waitFor(() -> dialogShows(string(R.string.error_internet)));
    // The field is made invalid before pressing Try again, so the retry must run the same check as
    // the send action.
    speed.setText("abc");
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals(error, String.valueOf(speed.getError()));
  }

  // ---- helpers

  private static SwitchCompat switchOf(MainActivity main, int id) {
    // Casts a view found by id; the caller must pass the id of a SwitchCompat.
    return (SwitchCompat) main.findViewById(id);
  }

  /** Sets the frequency chooser's pickers and presses OK. */
  private static void pick(int hours, int minutes, int seconds) {
    // The chooser is shown through the main looper, so it has to be idled before the latest dialog
    // is the chooser.
    shadowOf(Looper.getMainLooper()).idle();
    Dialog dialog = ShadowAlertDialog.getLatestDialog();
    ((NumberPicker) dialog.findViewById(R.id.hours_picker)).setValue(hours);
    ((NumberPicker) dialog.findViewById(R.id.minutes_picker)).setValue(minutes);
    ((NumberPicker) dialog.findViewById(R.id.seconds_picker)).setValue(seconds);
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling after OK lets the listener's clamping and any message dialog finish before the caller
    // asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static boolean dialogShows(String message) {
    // getLatestAlertDialog returns null when no alert has been shown, hence the null check.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // A dismissed dialog stays the latest one, so isShowing is also required; String.valueOf turns
    // a null message into "null", which never equals a real message.
    return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
  }
}
