/*
 * Robolectric tests of the signed-out screens: launch routing, the version-reset rule, the welcome
 * pager, login, forgot password, the tutorial and registration with and without the profile step.
 * Each test builds activities directly, drives their views, and follows the intents they start to
 * build the next screen. The state these checks read is shared: User.getCurrent, the APIClient
 * held by YonBikeApplication and Robolectric's latest dialog. The record helper swaps that client
 * for a proxy that logs the arguments of one method, so tests call it just before the action whose
 * request they want to capture. waitForDialog tells a new dialog from an old one by identity, so
 * callers pass the dialog they saw last.
 */
package br.com.renretra.yonbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.renretra.yonbike.activities.FinishRegisterActivity;
import br.com.renretra.yonbike.activities.ForgotPasswordActivity;
import br.com.renretra.yonbike.activities.LoginActivity;
import br.com.renretra.yonbike.activities.MainActivity;
import br.com.renretra.yonbike.activities.RegisterActivity;
import br.com.renretra.yonbike.activities.SplashActivity;
import br.com.renretra.yonbike.activities.TermsOfUseActivity;
import br.com.renretra.yonbike.activities.TutorialActivity;
import br.com.renretra.yonbike.activities.WebViewActivity;
import br.com.renretra.yonbike.activities.WelcomeActivity;
import br.com.renretra.yonbike.api.APIClient;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.YonType;

import com.viewpagerindicator.CirclePageIndicator;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signed-out jobs: launch, welcome, login, forgot password, tutorial and register. */
public class SignedOutJobsTest extends AppTestCase {

  @Test
  public void launchSendsNewInstallToWelcomeAndStoredUserToMain() throws Exception {
    // With no stored user, launching routes to the welcome screen and the splash finishes itself.
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    assertEquals(WelcomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    assertTrue(splash.isFinishing());

    // A stored user without a token has to sign in again.
    User stale = new User();
    // The user has an e-mail but no token.
    stale.email = DEMO_EMAIL;
    User.setCurrent(stale);
    splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    assertEquals(WelcomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

    // A full sign-in makes the same launch go to MainActivity.
    signIn();
    splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void resetBeforeVersion21ClearsStoredUserOnceOnly() throws Exception {
    YonBikeApplication app = (YonBikeApplication) RuntimeEnvironment.getApplication();
    // The reset rule reads its flags from the "BaseActivity" preferences file.
    SharedPreferences prefs = app.getSharedPreferences("BaseActivity", 0);
    // An upgrade from version 20, started for the first time since.
    prefs.edit().remove("DELETE_ME").putInt("appVersion", 20).commit();
    // With appVersion 20 and no DELETE_ME entry, onCreate drops the stored user.
    signIn();
    app.onCreate();
    assertNull(User.getCurrent());

    // The second onCreate keeps the user although appVersion is still 20, so the first pass left a
    // marker; removing DELETE_ME is what makes a run count as the first.
    signIn();
    app.onCreate();
    assertNotNull(User.getCurrent());

    // An install that registered with version 21 keeps its user.
    prefs.edit().remove("DELETE_ME").putInt("appVersion", 21).commit();
    // With appVersion 21 and no marker, the user is kept.
    app.onCreate();
    assertNotNull(User.getCurrent());
  }

  @Test
  public void welcomePagerChoosesTheTypeAndPassesItOn() throws Exception {
    WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    ViewPager pager = (ViewPager) welcome.findViewById(R.id.pager);
    // The pager has six pages.
    assertEquals(6, pager.getAdapter().getCount());
    assertTrue(texts(welcome).contains(string(R.string.welcome_activity_item_bike_title)));
    CirclePageIndicator indicator = (CirclePageIndicator) welcome.findViewById(R.id.indicator);
    final ImageView background = (ImageView) welcome.findViewById(R.id.image_background);
    final ImageView logo = (ImageView) welcome.findViewById(R.id.logo);

    // Moving to page 3 selects the pet type, as the theme colour check below shows.
    indicator.setCurrentItem(3);
    // Background and logo become TransitionDrawables once the cross-fade to the new type has
    // started.
    waitFor(() -> background.getDrawable() instanceof TransitionDrawable && logo.getDrawable() instanceof TransitionDrawable);
    // The screen's colorPrimary is now the pet colour.
    assertEquals(color(R.color.yon_pet), primaryColor(welcome));

    click(welcome, R.string.layout_welcome_learn_more);
    WebViewActivity learnMore = next(welcome, WebViewActivity.class);
    assertEquals(string(R.string.activity_web_view_learn_more), learnMore.getSupportActionBar().getTitle());
    // Learn more opens a WebViewActivity with its title and the LearnMore path loaded.
    assertEquals(WebViewActivity.WebViewUrl.LearnMore.path, shadowOf(webView(learnMore)).getLastLoadedUrl());

    click(welcome, R.string.layout_login);
    LoginActivity login = next(welcome, LoginActivity.class);
    // The chosen type travels to login as its name under "yon_type_name", and the login screen
    // takes on the same colour.
    assertEquals("PET", login.getIntent().getStringExtra("yon_type_name"));
    assertEquals(color(R.color.yon_pet), primaryColor(login));

    click(welcome, R.string.layout_register);
    // Register goes through the tutorial first; skipping it reaches RegisterActivity, still in pet
    // colours.
    TutorialActivity tutorial = next(welcome, TutorialActivity.class);
    assertEquals(color(R.color.yon_pet), primaryColor(tutorial));
    tutorial.findViewById(R.id.btn_skip).performClick();
    RegisterActivity register = next(tutorial, RegisterActivity.class);
    assertEquals(color(R.color.yon_pet), primaryColor(register));
  }

  @Test
  public void loginSignsTheSeedAccountInAndShowsItsYon() throws Exception {
    final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    // The screen asks for a push registration id as it opens.
    waitFor(() -> !GcmBroadcastReceiver.getRegistrationId(login).isEmpty());
    type(login, R.id.field_email, DEMO_EMAIL);
    type(login, R.id.field_current_password, DEMO_PASSWORD);
    // Recording starts just before the click, so the first entry is this login.
    List<Object[]> calls = record("login");
    login.findViewById(R.id.login_button).performClick();
    waitFor(() -> User.getCurrent() != null);

    Object[] sent = calls.get(0);
    // Only the first six arguments are compared; the arguments after them are not checked.
    assertEquals(Arrays.asList(DEMO_EMAIL, DEMO_PASSWORD, "test-device",
        GcmBroadcastReceiver.getRegistrationId(login), "android", "pt-BR"),
      Arrays.asList(sent).subList(0, 6));
    assertEquals(DEMO_EMAIL, User.getCurrent().email);
    // The last analytics hit carries the login action in its event action parameter "&ea".
    Map<String, String> hit = tracker().getHits().get(tracker().getHits().size() - 1);
    assertEquals(string(R.string.action_access_login), hit.get("&ea"));

    // Without a yon yet, MainActivity fetches the first one and opens itself again.
    final MainActivity fetching = next(login, MainActivity.class);
    waitFor(() -> shadowOf(fetching).peekNextStartedActivity() != null);
    MainActivity main = next(fetching, MainActivity.class);
    // The yon name in the header comes from the yon cached on the current user after the fetch.
    String yonName = User.getCurrent().getYon().name;
    assertEquals(yonName, ((TextView) main.findViewById(R.id.yon_name)).getText().toString());
    assertTrue(texts(main).contains(yonName));
  }

  @Test
  public void loginChecksFieldsAndShowsRefusalWithTryAgain() throws Exception {
    final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    // "demo@" fails the format check and an empty password fails the required check; both errors
    // appear on one press.
    EditText email = type(login, R.id.field_email, "demo@");
    EditText password = type(login, R.id.field_current_password, "");
    List<Object[]> calls = record("login");
    login.findViewById(R.id.login_button).performClick();
    assertEquals(string(R.string.activity_login_email_invalid), email.getError().toString());
    assertEquals(string(R.string.activity_login_password_required), password.getError().toString());
    type(login, R.id.field_email, "");
    login.findViewById(R.id.login_button).performClick();
    // An empty e-mail gets a required error, and no login call has been made yet.
    assertTrue(email.getError().toString().contains(string(R.string.activity_login_email_required)));
    assertTrue(calls.isEmpty());

    type(login, R.id.field_email, DEMO_EMAIL);
    type(login, R.id.field_current_password, "wrong-one");
    login.findViewById(R.id.login_button).performClick();
    // Null as previous accepts any dialog, because none has appeared yet.
    AlertDialog refused = waitForDialog(null);
    // The server's refusal text is shown unchanged.
    assertEquals("E-mail ou senha inválidos.", shadowOf(refused).getMessage().toString());
    assertEquals(1, calls.size());
    // A second record wraps the already recording client with a fresh list, so the next count
    // covers only the retry: one press gives exactly one login.
    calls = record("login");
    press(refused);
    // Waits for a dialog other than the first refusal, which is the retry's own refusal.
    waitForDialog(refused);
    assertEquals(1, calls.size());
    // Both refusals leave the app signed out.
    assertNull(User.getCurrent());

    click(login, R.string.layout_forgot_password);
    next(login, ForgotPasswordActivity.class);
    login.findViewById(R.id.register_button).performClick();
    next(login, RegisterActivity.class);
  }

  @Test
  public void forgotPasswordSendsAndClosesOnOk() throws Exception {
    ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
    type(forgot, R.id.field_email, DEMO_EMAIL);
    // The send item is passed straight to onOptionsItemSelected, as no menu is inflated in this
    // test.
    forgot.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
    AlertDialog done = waitForDialog(null);
    assertEquals(string(R.string.activity_forgot_password_success_message), shadowOf(done).getMessage().toString());
    press(done);
    // Pressing OK on the success dialog finishes the screen.
    assertTrue(forgot.isFinishing());
  }

  @Test
  public void forgotPasswordChecksTheEmailAndShowsUnknownOne() throws Exception {
    ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
    EditText email = type(forgot, R.id.field_email, "");
    forgot.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
    assertTrue(email.getError().toString().contains(string(R.string.activity_forgot_password_required)));
    type(forgot, R.id.field_email, "nobody");
    forgot.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
    assertEquals(string(R.string.activity_forgot_password_invalid), email.getError().toString());
    // Local check failures set field errors only and open no dialog.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    type(forgot, R.id.field_email, "nobody@yonbike.com.br");
    forgot.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
    // A well-formed but unknown address gets the server's message, and the screen stays open.
    assertEquals("E-mail não encontrado.", shadowOf(waitForDialog(null)).getMessage().toString());
    assertFalse(forgot.isFinishing());
  }

  @Test
  public void tutorialLeadsToRegisterUnlessSignedIn() throws Exception {
    TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
    // Signed out, both the skip button and the next menu item lead to RegisterActivity; the menu
    // route also finishes the tutorial.
    assertTrue(tutorial.findViewById(R.id.btn_skip).isShown());
    RoboMenu menu = new RoboMenu(tutorial);
    tutorial.onCreateOptionsMenu(menu);
    assertNotNull(menu.findItem(R.id.action_next));
    assertTrue(shadowOf(tutorial).clickMenuItem(R.id.action_next));
    next(tutorial, RegisterActivity.class);
    assertTrue(tutorial.isFinishing());

    tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
    tutorial.findViewById(R.id.btn_skip).performClick();
    next(tutorial, RegisterActivity.class);

    signIn();
    tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
    // Once signed in, the skip button is hidden and the next item is left out of the menu.
    assertFalse(tutorial.findViewById(R.id.btn_skip).isShown());
    menu = new RoboMenu(tutorial);
    tutorial.onCreateOptionsMenu(menu);
    assertNull(menu.findItem(R.id.action_next));
  }

  @Test
  public void registerWithProfileStepEndsSignedInOnTheNewYon() throws Exception {
    // "a1b2" is later sent as 0xA1B2, the number 41394, so the field is read as hexadecimal.
    RegisterActivity register = fillRegister("ana@yonbike.com.br", "358240059990011", "a1b2");
    send(register);
    // Sending valid fields opens the terms screen before any register call.
    Intent terms = waitForStarted(register, TermsOfUseActivity.class);
    accept(register, terms);

    // After the terms are accepted, register starts FinishRegisterActivity for a result, carrying
    // the BIKE type.
    Intent finishIntent = shadowOf(register).getNextStartedActivityForResult().intent;
    assertEquals(YonType.BIKE, finishIntent.getSerializableExtra(FinishRegisterActivity.YON_TYPE_KEY));
    FinishRegisterActivity finish = Robolectric.buildActivity(FinishRegisterActivity.class, finishIntent).setup().get();
    Fragment profile = finish.getSupportFragmentManager().findFragmentById(R.id.fragment_finish_register_profile);
    List<Object[]> calls = record("register");
    // Weight uses only the whole picker (-1 skips hundredths); height 1 and 78 becomes 1.78f.
    pick(profile, R.id.view_weight, "weight", 72, -1);
    pick(profile, R.id.view_height, "height", 1, 78);
    // The profile row shows the weight formatted from 72f.
    assertTrue(texts(finish).contains(string(R.string.fragment_profile_weight, 72f)));
    shadowOf(finish).clickMenuItem(R.id.action_send);
    waitFor(() -> finish.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(finish).getResultCode());
    Object[] sent = calls.get(0);
    // With the profile step the register call has 11 arguments. Indices 0 and 3 to 9 hold e-mail,
    // name, IMEI, parsed idnt, height, weight, gender and birth date; indices 1, 2 and 10 are not
    // compared.
    assertEquals(11, sent.length);
    assertEquals(Arrays.asList("ana@yonbike.com.br", "Ana Souza", "358240059990011", 0xA1B2, 1.78f, 72f, "female", "1990-05-21"),
      Arrays.asList(sent[0], sent[3], sent[4], sent[5], sent[6], sent[7], sent[8], sent[9]));

    // Returning the finish screen's OK to register completes the flow.
    shadowOf(register).receiveResult(finishIntent, Activity.RESULT_OK, null);
    endsOnMainWithYon(register, "Ana Souza");
  }

  @Test
  public void registerWithoutProfileStepEndsSignedInOnTheNewYon() throws Exception {
    RegisterActivity register = fillRegister("bia@yonbike.com.br", "358240059990029", "");
    send(register);
    List<Object[]> calls = accept(register, waitForStarted(register, TermsOfUseActivity.class));
    waitFor(() -> User.getCurrent() != null);
    // Without the profile step the call has 9 arguments, and slot 5, which held the parsed idnt
    // above, is null for an empty field.
    assertEquals(9, calls.get(0).length);
    assertNull(calls.get(0)[5]);
    // Registration also stores the APID_SENT_KEY flag as true.
    assertEquals(Boolean.TRUE, YonBikeApplication.retreive(LoginActivity.APID_SENT_KEY, Boolean.class));
    endsOnMainWithYon(register, "Bia Souza");
  }

  @Test
  public void registerChecksFieldsAndShowsServerRefusals() throws Exception {
    RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    send(register);
    // An empty form sets errors and never enters the loading state.
    assertFalse(register.isLoading());
    assertEquals(string(R.string.activity_register_name_required), error(register, R.id.field_name));
    assertTrue(error(register, R.id.field_email).contains(string(R.string.activity_login_email_required)));
    // The gender error is set on the spinner's selected view, because a Spinner has no error of
    // its own.
    View gender = ((Spinner) register.findViewById(R.id.spinner_gender)).getSelectedView();
    assertEquals(string(R.string.activity_register_gender_required), ((TextView) gender).getError().toString());
    assertEquals(string(R.string.activity_new_password_password_required), error(register, R.id.field_password));
    assertEquals(string(R.string.activity_add_yon_imei_required), error(register, R.id.field_imei));
    assertEquals(string(R.string.activity_register_birth_date_required), error(register, R.id.field_birth_date));

    // An 11-digit IMEI; the mismatched confirmation is reported first, and once it matches the
    // IMEI length error names 15.
    register = fillRegister("ana@yonbike.com.br", "35824005999", "");
    type(register, R.id.field_confirm_password, "outra-senha");
    send(register);
    assertEquals(string(R.string.activity_new_password_confirm_new_password_invalid), error(register, R.id.field_confirm_password));
    type(register, R.id.field_confirm_password, "segredo1");
    send(register);
    assertEquals(string(R.string.activity_add_yon_imei_required_length, 15), error(register, R.id.field_imei));
    assertFalse(register.isLoading());

    // An IMEI already linked to an account is refused by the server before the terms.
    type(register, R.id.field_imei, "358240051111110");
    // The latest dialog here is the birth-date picker from fillRegister, so waitForDialog must
    // skip it to find the server's answer.
    AlertDialog birthDate = ShadowAlertDialog.getLatestAlertDialog();
    send(register);
    assertEquals("IMEI já cadastrado.", shadowOf(waitForDialog(birthDate)).getMessage().toString());

    // A taken e-mail is refused when registering.
    register = fillRegister(DEMO_EMAIL, "358240059990029", "");
    send(register);
    accept(register, waitForStarted(register, TermsOfUseActivity.class));
    // The terms step shows no alert, so the previous latest dialog, the date picker, is what the
    // refusal must differ from.
    AlertDialog refused = waitForDialog(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("E-mail já está em uso.", shadowOf(refused).getMessage().toString());
    assertNull(User.getCurrent());
  }

  // ---- helpers

  private static RegisterActivity fillRegister(String email, String imei, String idnt) {
    // Builds a register screen with every field valid except the given e-mail, IMEI and idnt.
    RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    // The name follows the e-mail prefix so later checks can expect "Ana Souza" or "Bia Souza".
    String name = email.startsWith("ana") ? "Ana Souza" : "Bia Souza";
    type(register, R.id.field_name, name);
    type(register, R.id.field_email, email);
    type(register, R.id.field_password, "segredo1");
    type(register, R.id.field_confirm_password, "segredo1");
    type(register, R.id.field_imei, imei);
    type(register, R.id.field_idnt, idnt);
    ((Spinner) register.findViewById(R.id.spinner_gender)).setSelection(2);
    register.findViewById(R.id.field_birth_date).performClick();
    DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
    // Calendar.MAY is month 4, counted from zero, and is sent as "1990-05-21".
    date.updateDate(1990, Calendar.MAY, 21);
    press(date);
    return register;
  }

  private static void send(Activity activity) {
    // Clicks the send item through the shadow, so the activity's own menu handling runs.
    shadowOf(activity).clickMenuItem(R.id.action_send);
  }

  /**
   * Accepts the terms in TermsOfUseActivity and hands its answer back to the register screen,
   * recording the register calls that follow.
   */
  private static List<Object[]> accept(RegisterActivity register, Intent termsIntent) {
    // The terms screen is built from the intent that register actually started.
    TermsOfUseActivity terms = Robolectric.buildActivity(TermsOfUseActivity.class, termsIntent).setup().get();
    terms.findViewById(R.id.button_accept).performClick();
    assertTrue(terms.isFinishing());
    // Recording must start before the result is delivered, since receiving an accepted result is
    // what may trigger the register call.
    List<Object[]> calls = record("register");
    // Passes on the terms screen's own result code, so a refusal there would reach register
    // unchanged.
    shadowOf(register).receiveResult(termsIntent, shadowOf(terms).getResultCode(), null);
    return calls;
  }

  private static void endsOnMainWithYon(RegisterActivity register, String yonName) throws Exception {
    // Register finishes only after the account is created and signed in.
    waitFor(() -> register.isFinishing());
    assertNotNull(User.getCurrent());
    final MainActivity fetching = next(register, MainActivity.class);
    // The first MainActivity fetches the yon and then starts a second one, which shows the name.
    waitFor(() -> shadowOf(fetching).peekNextStartedActivity() != null);
    MainActivity main = next(fetching, MainActivity.class);
    assertEquals(yonName, ((TextView) main.findViewById(R.id.yon_name)).getText().toString());
  }

  private static Intent waitForStarted(final Activity from, Class<? extends Activity> type) throws Exception {
    // peekNextStartedActivity leaves the intent queued, so it can still be read after this check.
    waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
    Intent intent = shadowOf(from).peekNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /** Picks a value in one of the profile's number picker dialogs and presses OK. */
  private static void pick(Fragment profile, int row, String tag, int whole, int hundredths) {
    // The row click shows a dialog fragment; idling commits it so it can be found by tag.
    profile.getView().findViewById(row).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    DialogFragment picker = (DialogFragment) profile.getChildFragmentManager().findFragmentByTag(tag);
    AlertDialog dialog = (AlertDialog) picker.getDialog();
    ((NumberPicker) dialog.findViewById(R.id.picker_int)).setValue(whole);
    // A negative hundredths leaves the decimal picker untouched, for rows that have only whole
    // values.
    if (hundredths >= 0) {
      ((NumberPicker) dialog.findViewById(R.id.picker_decimal)).setValue(hundredths);
    }
    press(dialog);
  }

  /** Presses the dialog's positive button; its listener runs on the main looper. */
  private static void press(AlertDialog dialog) {
    // The listener's work is posted to the main looper, so idling is needed before the caller
    // checks results.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  /** Waits for an alert dialog other than the given one. */
  private static AlertDialog waitForDialog(final AlertDialog previous) throws Exception {
    // Compares by identity: the same dialog seen again does not count, even if it is still
    // showing.
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Records the arguments of the named API call while passing it on to the real client. */
  private static List<Object[]> record(final String method) {
    // Wraps whatever client is current, so nested records chain and each list sees the same calls.
    final APIClient real = YonBikeApplication.getClient();
    final List<Object[]> calls = new ArrayList<>();
    YonBikeApplication.setClient((APIClient) Proxy.newProxyInstance(APIClient.class.getClassLoader(),
      new Class<?>[] {APIClient.class}, (proxy, m, args) -> {
        if (m.getName().equals(method)) {
          // The arguments are logged before forwarding, so a call that fails is still counted; the
          // array is kept as passed, not copied.
          calls.add(args);
        }
        try {
          return m.invoke(real, args);
        } catch (InvocationTargetException e) {
          // Rethrows the real client's exception instead of the reflection wrapper, so callers see
          // the same failures as without the proxy.
          throw e.getCause();
        }
      }));
    return calls;
  }

  private static EditText type(Activity activity, int id, String text) {
    EditText field = (EditText) activity.findViewById(id);
    // Returns the field so tests can later read its error.
    field.setText(text);
    return field;
  }

  private static String error(Activity activity, int id) {
    CharSequence error = ((TextView) activity.findViewById(id)).getError();
    // Returns null when the field has no error, instead of throwing.
    return error == null ? null : error.toString();
  }

  private static void click(Activity activity, int textRes) {
    View button = find(activity.getWindow().getDecorView(), string(textRes));
    // Fails with the button text as the message when no clickable view shows that text.
    assertNotNull(string(textRes), button);
    button.performClick();
  }

  private static View find(View view, String text) {
    // Requires a click listener, so plain labels with the same text are skipped.
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.hasOnClickListeners()) {
      return view;
    }
    if (view instanceof ViewGroup) {
      // Depth-first search in child order; the first match wins.
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static android.webkit.WebView webView(Activity activity) {
    ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
    // Takes the WebView to be the first child of the activity's content view.
    return (android.webkit.WebView) content.getChildAt(0);
  }

  private static int primaryColor(Activity activity) {
    TypedValue value = new TypedValue();
    // Resolves the theme's colorPrimary with references followed, so data holds the colour value
    // itself.
    activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
    return value.data;
  }

  private static int color(int res) {
    // Reads the colour resource as an int that can be compared with primaryColor.
    return RuntimeEnvironment.getApplication().getResources().getColor(res);
  }

  private static com.google.android.gms.analytics.Tracker tracker() {
    // Returns the application's analytics tracker, whose recorded hits the login test reads.
    return ((YonBikeApplication) RuntimeEnvironment.getApplication()).getAnalyticsTracker();
  }
}
