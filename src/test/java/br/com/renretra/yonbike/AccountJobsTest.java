/*
 * Drives MainActivity's drawer screens against the stub server set up by AppTestCase. Each test
 * opens a screen with openMain, acts through views, menu items and dialogs, then checks toasts,
 * dialogs, started intents and User.getCurrent(). API answers arrive on background threads, so
 * waitFor runs the main looper until the expected result appears, and pick and answer wrap the
 * number picker and message dialogs. Two tests swap the app's API client, one through hold to
 * delay calls and one through a proxy that counts them.
 */
package br.com.renretra.yonbike;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;

import br.com.renretra.yonbike.activities.ChangePasswordActivity;
import br.com.renretra.yonbike.activities.MainActivity;
import br.com.renretra.yonbike.activities.TermsOfUseActivity;
import br.com.renretra.yonbike.activities.WebViewActivity;
import br.com.renretra.yonbike.activities.WelcomeActivity;
import br.com.renretra.yonbike.adapters.DrawerItem;
import br.com.renretra.yonbike.api.APIClient;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;

import com.sromku.simple.fb.SimpleFacebook;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile, support, about and invite friends, through MainActivity's drawer. */
public class AccountJobsTest extends AppTestCase {

  @Before
  public void setUp() throws Exception {
    // The Facebook stand-in keeps one session per process: each test starts signed out of it.
    Field instance = SimpleFacebook.class.getDeclaredField("instance");
    instance.setAccessible(true);
    // A null owner in Field.set works only because instance is static; for an instance field the
    // same call would throw NullPointerException.
    instance.set(null, null);
  }

  @Test
  public void profileNeedsBothValuesAndSendsThePickedOnes() throws Exception {
    // Yon id 0 keeps the first yon, as the app picks it.
    MainActivity main = openMain(DrawerItem.PROFILE, 0);
    // The demo user's seed profile gives 62 and 1.68, so both labels must show those values,
    // formatted by the same string resources the screen uses.
    assertTrue(texts(main).contains(string(R.string.fragment_profile_weight, 62f)));
    assertTrue(texts(main).contains(string(R.string.fragment_profile_height, 1.68f)));

    main.findViewById(R.id.view_weight).performClick();
    // A weight of 0, with the hundredths picker left alone (-1), makes the profile invalid, so the
    // send below ends in the invalid-fields toast.
    pick(0, -1);
    shadowOf(main).clickMenuItem(R.id.action_send);
    assertEquals(string(R.string.fragment_profile_invalid_fields), ShadowToast.getTextOfLatestToast());

    main.findViewById(R.id.view_weight).performClick();
    pick(70, -1);
    main.findViewById(R.id.view_height).performClick();
    // Idling lets the height dialog opened by the click show before its decimal picker is read.
    shadowOf(Looper.getMainLooper()).idle();
    // The stored 1.68 m opens at 1 and 68 hundredths.
    assertEquals(68, ((NumberPicker) ShadowAlertDialog.getLatestDialog().findViewById(R.id.picker_decimal)).getValue());
    // Whole 1 and hundredths 75 make 1.75 m, the height checked after the update.
    pick(1, 75);
    shadowOf(main).clickMenuItem(R.id.action_send);
    // The success toast appears only after the stub server answers, so the looper is run until it
    // shows.
    waitFor(() -> string(R.string.fragment_profile_update_success).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(70f, User.getCurrent().weight, 0.001);
    assertEquals(1.75f, User.getCurrent().height, 0.001);
    // The height label is redrawn from the updated user, not only the stored value.
    assertTrue(texts(main).contains(string(R.string.fragment_profile_height, 1.75f)));
  }

  @Test
  public void supportOpensFaqCallAndEmailOrSaysWhyNot() throws Exception {
    MainActivity main = openMain(DrawerItem.SUPPORT, 0);
    main.findViewById(R.id.container_asks).performClick();
    WebViewActivity faq = next(main, WebViewActivity.class);
    assertEquals(string(R.string.fragment_support_label), faq.getSupportActionBar().getTitle());

    TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
    // The call entry needs a ready SIM; with SIM_STATE_ABSENT the same click shows the error_call
    // dialog instead of starting an activity.
    shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
    main.findViewById(R.id.container_call_to).performClick();
    Intent call = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, call.getAction());
    assertEquals(string(R.string.support_contact_phone_intent), call.getDataString());
    shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
    main.findViewById(R.id.container_call_to).performClick();
    assertTrue(SettingsJobsTest.dialogShows(string(R.string.error_call)));

    main.findViewById(R.id.container_send_email_to).performClick();
    assertEquals(string(R.string.support_contact_email_intent), shadowOf(main).getNextStartedActivity().getDataString());
    // With checkActivities(true) Robolectric throws ActivityNotFoundException for intents no
    // activity resolves, so the second email click reaches the app's not-found toast.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    main.findViewById(R.id.container_send_email_to).performClick();
    assertEquals(string(R.string.activity_main_email_not_found), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void changePasswordChecksTheFieldsAndTheCurrentPassword() throws Exception {
    MainActivity main = openMain(DrawerItem.SUPPORT, 0);
    main.findViewById(R.id.container_change_password).performClick();
    ChangePasswordActivity change = next(main, ChangePasswordActivity.class);
    EditText current = (EditText) change.findViewById(R.id.field_current_password);
    EditText password = (EditText) change.findViewById(R.id.field_new_password);
    EditText confirmation = (EditText) change.findViewById(R.id.field_confirm_new_password);

    // The current password is left empty and the confirmation differs, so the activity flags each
    // field locally without sending a request.
    password.setText("abc");
    confirmation.setText("abd");
    shadowOf(change).clickMenuItem(R.id.action_send);
    // String.valueOf turns a null error into "null", so a field without an error fails the
    // comparison instead of throwing.
    assertEquals(string(R.string.activity_new_password_password_required), String.valueOf(current.getError()));
    assertEquals(string(R.string.activity_new_password_password_required), String.valueOf(password.getError()));
    assertEquals(string(R.string.activity_new_password_confirm_new_password_invalid), String.valueOf(confirmation.getError()));

    current.setText("errada123");
    password.setText("novasenha");
    confirmation.setText("novasenha");
    shadowOf(change).clickMenuItem(R.id.action_send);
    // The server rejects the wrong current password with its own message, and the activity stays
    // open.
    waitFor(() -> SettingsJobsTest.dialogShows("Senha atual incorreta."));
    assertFalse(change.isFinishing());

    // Only the current password changes; the new password and its confirmation keep the earlier
    // values.
    current.setText(DEMO_PASSWORD);
    shadowOf(change).clickMenuItem(R.id.action_send);
    waitFor(change::isFinishing);
    assertEquals(string(R.string.action_reset_password_change), ShadowToast.getTextOfLatestToast());
    // Logging in again with the new password shows the server stored it.
    User again = AppTestCase.<User>call(cb -> YonBikeApplication.getClient().login(DEMO_EMAIL, "novasenha",
      "test-device", "", YonBikeApplication.PLATFORM, YonBikeApplication.getLocale(), cb));
    assertEquals(DEMO_EMAIL, again.email);
  }

  @Test
  public void resetPasswordAnsweredAfterTheAppClosedIsDropped() throws Exception {
    // Signing in first matters: signing in builds a new client, so hold must wrap the client built
    // here.
    signIn();
    // One counter shared by both held methods, so 2 means both answers reached the app's
    // callbacks.
    int[] answered = {0};
    List<Runnable> unregister = hold("client", "unregisterDevice", answered);
    List<Runnable> reset = hold("client", "resetPassword", answered);
    MainActivity main = openMain(DrawerItem.SUPPORT, 0);
    main.findViewById(R.id.container_reset_password).performClick();
    // Confirming the dialog makes the app call both methods, which hold keeps instead of sending.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The activity is finished and destroyed before either request goes out.
    close(main);
    unregister.get(0).run();
    reset.get(0).run();
    // Both answers are delivered to the closed app; an exception raised while handling them would
    // escape the looper run inside waitFor and fail the test.
    waitFor(() -> answered[0] == 2);
  }

  @Test
  public void resetPasswordRetriesOnlyWhatFailed() throws Exception {
    MainActivity main = openMain(DrawerItem.SUPPORT, 0);
    // Counts every APIClient call by method name while forwarding it to the real client.
    final Map<String, Integer> sent = new HashMap<>();
    final APIClient client = YonBikeApplication.getClient();
    YonBikeApplication.setClient((APIClient) Proxy.newProxyInstance(APIClient.class.getClassLoader(),
      new Class<?>[]{APIClient.class}, (proxy, method, args) -> {
        sent.merge(method.getName(), 1, Integer::sum);
        return method.invoke(client, args);
      }));
    // Without a device id the device cannot be unregistered.
    Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "");
    main.findViewById(R.id.container_reset_password).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> SettingsJobsTest.dialogShows("Informe o identificador do aparelho."));

    Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    // The retry comes from the error dialog's positive button, this time with a device id.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> User.getCurrent() == null);
    assertEquals(string(R.string.activity_forgot_password_success_message), ShadowToast.getTextOfLatestToast());
    assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    // Two unregisterDevice calls (the failed one and the retry) against one resetPassword mean the
    // reset request went out once across both attempts.
    assertEquals(Integer.valueOf(2), sent.get("unregisterDevice"));
    assertEquals(Integer.valueOf(1), sent.get("resetPassword"));
  }

  @Test
  public void aboutShowsVersionPartnerLogoAndTermsToSend() throws Exception {
    MainActivity main = openMain(DrawerItem.ABOUT, 0);
    assertTrue(texts(main).contains(string(R.string.fragment_about_version, "2.1")));
    final ImageView logo = (ImageView) main.findViewById(R.id.image_partner_logo);
    waitFor(() -> {
      // Picasso hands its results over in batches, after a delay.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
      return logo.getDrawable() != null;
    });

    main.findViewById(R.id.terms_of_use).performClick();
    TermsOfUseActivity terms = next(main, TermsOfUseActivity.class);
    // The accept button is hidden because the terms are opened from About, not at sign-up.
    assertFalse(terms.findViewById(R.id.button_accept).isShown());
    shadowOf(terms).clickMenuItem(R.id.action_send);
    Intent chooser = shadowOf(terms).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the real send intent in EXTRA_INTENT.
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals(string(R.string.terms_of_use), mail.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void inviteFriendsLogsInInvitesAndExtendsTheYonOnce() throws Exception {
    MainActivity main = openMain(DrawerItem.INVITE_FRIENDS, 0);
    // The expiry before any invite, compared after the successful invite.
    Date expiry = User.getCurrent().getYon().expireDate;
    main.findViewById(R.id.button_invite_friends).performClick();
    // The negative button on the invite prompt cancels, which shows the Facebook cancel toast.
    waitFor(() -> answer(string(R.string.fragment_invite_friends_message), DialogInterface.BUTTON_NEGATIVE));
    assertEquals(string(R.string.error_facebook_onCancel), ShadowToast.getTextOfLatestToast());

    main.findViewById(R.id.button_invite_friends).performClick();
    waitFor(() -> answer(string(R.string.fragment_invite_friends_message), DialogInterface.BUTTON_POSITIVE));
    // The success dialog names the current yon's bike; once it is dismissed the user's yon carries
    // the later expiry.
    waitFor(() -> answer(string(R.string.fragment_invite_friends_success_message, "Caloi Elite"), DialogInterface.BUTTON_POSITIVE));
    final Yon extended = User.getCurrent().getYon();
    assertTrue(extended.expireDate.after(expiry));

    // One invite bonus per yon: a second invite leaves the expiry where it is.
    main.findViewById(R.id.button_invite_friends).performClick();
    waitFor(() -> answer(string(R.string.fragment_invite_friends_message), DialogInterface.BUTTON_POSITIVE));
    waitFor(() -> SettingsJobsTest.dialogShows(string(R.string.fragment_invite_friends_already_invited_message)));
    // The yon is read again from the server, so the check does not rest on the app's cached copy.
    assertEquals(extended.expireDate, AppTestCase.<Yon>call(cb -> YonBikeApplication.getClient().getYon(extended.id, cb)).expireDate);
  }

  @Test
  public void facebookLoginFailureIsShown() throws Exception {
    MainActivity main = openMain(DrawerItem.INVITE_FRIENDS, 0);
    // Without a configuration the Facebook login fails, and the toast carries the library's error
    // text.
    SimpleFacebook.setConfiguration(null);
    main.findViewById(R.id.button_invite_friends).performClick();
    waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals(string(R.string.error_facebook_onFail, "SimpleFacebook sem configuração"), ShadowToast.getTextOfLatestToast());
  }

  // ---- helpers

  /** Sets the picker dialog's whole part (and hundredths, unless negative) and presses OK. */
  private static void pick(int whole, int hundredths) {
    // Idling first lets the dialog opened by the preceding click show before getLatestDialog reads
    // it.
    shadowOf(Looper.getMainLooper()).idle();
    Dialog dialog = ShadowAlertDialog.getLatestDialog();
    ((NumberPicker) dialog.findViewById(R.id.picker_int)).setValue(whole);
    // A negative value leaves the decimal picker untouched, as the weight check in
    // profileNeedsBothValuesAndSendsThePickedOnes needs.
    if (hundredths >= 0) {
      ((NumberPicker) dialog.findViewById(R.id.picker_decimal)).setValue(hundredths);
    }
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs what the OK click posts, so the screen shows the picked value when pick returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Presses the button of the shown dialog with that message; false while it is not shown. */
  private static boolean answer(String message, int button) {
    // Returning false instead of failing lets waitFor keep polling until the dialog appears.
    if (!SettingsJobsTest.dialogShows(message)) {
      return false;
    }
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    return true;
  }
}
