/*
 * Robolectric tests of the signed-in main activity. They cover the drawer's items, header and
 * navigation for each yon type, and the first yon being fetched and the activity restarted. They
 * also cover an account without yons, an expired session, sending the push id and retrying it,
 * logout with device unregistration, and a GCM message becoming a notification. recordingClient
 * replaces the app-wide API client with a proxy that records one method's calls and fails the
 * first few. The APID_SENT_KEY preference, read by apidSent, records whether the push id reached
 * the server.
 */
package br.com.renretra.yonbike;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.renretra.yonbike.activities.CreditsActivity;
import br.com.renretra.yonbike.activities.LoginActivity;
import br.com.renretra.yonbike.activities.MainActivity;
import br.com.renretra.yonbike.activities.WelcomeActivity;
import br.com.renretra.yonbike.adapters.DrawerAdapter;
import br.com.renretra.yonbike.adapters.DrawerItem;
import br.com.renretra.yonbike.api.APIClient;
import br.com.renretra.yonbike.fragments.RidesFragment;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signed-in main screen: drawer, first yon, push id, logout and push notifications. */
public class MainScreenJobsTest extends AppTestCase {

  /** Signs in as LoginActivity does (id-sent flag stored) and makes the seed yon current. */
  static Yon signInWithYon(long yonId) throws Exception {
    signIn();
    // The yon is fetched from the server so the drawer shows the server's name and type.
    Yon yon = call(cb -> YonBikeApplication.getClient().getYon(yonId, cb));
    User.getCurrent().setYon(yon);
    return yon;
  }

  /**
   * The app's API client, recording in calls each call of the method name with its arguments; the
   * first failures[0] of them fail as with no network, the rest reach the server.
   */
  APIClient recordingClient(final List<String> calls, final String name, final int[] failures) {
    // The real client is captured before the swap, and every call is delegated to it.
    final APIClient real = YonBikeApplication.getClient();
    APIClient client = (APIClient) Proxy.newProxyInstance(APIClient.class.getClassLoader(), new Class<?>[]{APIClient.class},
      (proxy, method, args) -> {
        // Only the named method is recorded or failed; all other calls pass straight through.
        if (method.getName().equals(name)) {
          // The last argument is the Retrofit callback and is left out of the record, so
          // updateApid(a, b, c, cb) is recorded as "updateApid[a, b, c]".
          calls.add(name + Arrays.toString(Arrays.copyOf(args, args.length - 1)));
          // With failures {1}, the first call sees 1 and fails, leaving 0. Later calls see 0 or
          // less and go through, while the counter keeps dropping below zero.
          if (failures[0]-- > 0) {
            ((Callback<?>) args[args.length - 1]).failure(RetrofitError.networkError(server.getUrl(), new IOException("sem rede")));
            // The failure reaches the caller through its callback before null is returned, so no
            // request is sent.
            return null;
          }
        }
        return method.invoke(real, args);
      });
    // The proxy is installed app-wide, so activities built afterwards use it.
    YonBikeApplication.setClient(client);
    return client;
  }

  private static void signUp(String email) throws Exception {
    // Registers a new account, which has no yons, and makes it current.
    User.setCurrent(call(cb -> YonBikeApplication.getClient().register(email, "segredo1", "segredo1", "Bruno Novo",
      null, null, "male", null, cb)));
    // Stores the id-sent flag, matching the state signInWithYon's sign-in leaves.
    YonBikeApplication.savePreferences(LoginActivity.APID_SENT_KEY, true);
  }

  private static Boolean apidSent() {
    // Returns null once the flag has been removed, which the logout test checks.
    return YonBikeApplication.retreive(LoginActivity.APID_SENT_KEY, Boolean.class);
  }

  private static ExpandableListView menu(MainActivity main) {
    return (ExpandableListView) main.findViewById(R.id.menu);
  }

  private static List<String> menuTexts(MainActivity main) {
    ExpandableListView menu = menu(main);
    List<String> texts = new ArrayList<>();
    // The adapter's count covers the groups and the children of expanded groups, so More's entries
    // appear in place after it is expanded.
    for (int i = 0; i < menu.getAdapter().getCount(); i++) {
      // A fresh row view is built for each position, so every entry is read whether or not it is
      // laid out.
      View row = menu.getAdapter().getView(i, null, menu);
      texts.add(((TextView) row.findViewById(R.id.text_drawer_item)).getText().toString());
    }
    return texts;
  }

  private static String title(MainActivity main) {
    return main.getSupportActionBar().getTitle().toString();
  }

  private static boolean shown(MainActivity main, DrawerItem item) {
    android.support.v4.app.Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(item.name());
    // A fragment still found by its tag but detached counts as not shown; the drawer test relies
    // on this when a previous item is left.
    return fragment != null && fragment.isAdded() && !fragment.isDetached();
  }

  @Test
  public void drawerShowsTheYonsItemsAndOpensEachOne() throws Exception {
    Yon bike = signInWithYon(1);
    // The controller is kept so the activity can be recreated later.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity main = controller.get();
    waitFor(() -> true);

    // Header: name, logo and gradient of the yon's type; the tracker is shown first.
    assertEquals("Caloi Elite", ((TextView) main.findViewById(R.id.yon_name)).getText().toString());
    assertEquals(R.drawable.drawer_logo_bike,
      shadowOf(((ImageView) main.findViewById(R.id.img_logo)).getDrawable()).getCreatedFromResId());
    assertTrue(main.findViewById(R.id.container_drawer).getBackground() instanceof GradientDrawable);
    assertTrue(shown(main, DrawerItem.TRACKER));
    assertEquals(string(R.string.fragment_tracker_label), title(main));

    assertEquals(Arrays.asList("Rastreador", "Histórico", "Cercas virtuais", "Configurações", "Perfil", "Suporte",
      "Sobre", "Mais", "Sair"), menuTexts(main));
    // Nine groups; each row's icon must come from the resource its adapter group names.
    for (int i = 0; i < 9; i++) {
      View row = menu(main).getAdapter().getView(i, null, menu(main));
      assertEquals(((DrawerAdapter) menu(main).getExpandableListAdapter()).getGroup(i).iconRes,
        shadowOf(((ImageView) row.findViewById(R.id.img_drawer_item)).getDrawable()).getCreatedFromResId());
    }

    // More expands to its four entries.
    selectDrawerItem(main, DrawerItem.MORE);
    // More sits at index 7, so its four entries take positions 8 to 11 and push Sair further down.
    assertEquals(Arrays.asList("Créditos", "Convidar amigos", "Outros produtos", "Alertas de velocidade"),
      menuTexts(main).subList(8, 12));

    // Other products (in More) opens the browser; credits opens the current yon's credits.
    selectDrawerItem(main, DrawerItem.OTHERS_PRODUCTS);
    // This item starts a browser view intent and no fragment.
    Intent browser = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(Uri.parse("https://products.example/"), browser.getData());
    selectDrawerItem(main, DrawerItem.CREDITS);
    CreditsActivity credits = next(main, CreditsActivity.class);
    // The credits screen receives the current yon as an extra and shows its time left.
    assertEquals(bike, credits.getIntent().getSerializableExtra(CreditsActivity.YON_KEY));
    assertTrue(texts(credits).contains(bike.getTimeLeft(credits)));

    // Each item shows its fragment, marked in the list, and its title; the chosen one survives recreation.
    for (DrawerItem item : Arrays.asList(DrawerItem.TRACKER, DrawerItem.FENCES, DrawerItem.CONFIG, DrawerItem.PROFILE,
      DrawerItem.SUPPORT, DrawerItem.ABOUT, DrawerItem.INVITE_FRIENDS, DrawerItem.SPEED_ALERTS, DrawerItem.RIDES)) {
      selectDrawerItem(main, item);
      assertTrue(item.name(), shown(main, item));
      // The checked position must be the item's flattened index in the adapter.
      assertEquals(((DrawerAdapter) menu(main).getExpandableListAdapter()).indexOf(item), menu(main).getCheckedItemPosition());
      assertEquals(string(item.labelRes()), title(main));
    }
    assertTrue(main.getSupportFragmentManager().findFragmentByTag("RIDES") instanceof RidesFragment);
    // Speed alerts was chosen earlier in the loop but must be hidden once rides is chosen.
    assertFalse(shown(main, DrawerItem.SPEED_ALERTS));
    // After recreation the last chosen item, rides, is shown again with its title.
    main = controller.recreate().get();
    waitFor(() -> true);
    assertTrue(shown(main, DrawerItem.RIDES));
    assertEquals(string(R.string.fragment_rides_label), title(main));

    // Back with the drawer closed opens it.
    DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
    assertFalse(drawer.isDrawerVisible(Gravity.LEFT));
    // The key event must be consumed by the activity.
    assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    waitFor(() -> {
      // The drawer slides as frames are drawn.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      // computeScroll moves the drawer's scroller one step per simulated frame.
      drawer.computeScroll();
      return drawer.isDrawerOpen(Gravity.LEFT);
    });
    // Back only opened the drawer; the activity keeps running.
    assertFalse(main.isFinishing());

  }

  @Test
  public void drawerWordingFollowsTheYonType() throws Exception {
    // Yon 2 is of another type: the history item reads "Voos", and the history and profile labels
    // are absent.
    signInWithYon(2);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(() -> true);
    List<String> texts = menuTexts(main);
    assertTrue(texts.contains("Voos"));
    assertFalse(texts.contains("Histórico"));
    assertFalse(texts.contains("Perfil"));
    assertEquals("Drone Phantom", ((TextView) main.findViewById(R.id.yon_name)).getText().toString());
    selectDrawerItem(main, DrawerItem.RIDES);
    assertEquals(string(R.string.fragment_rides_label_drone), title(main));
  }
  @Test
  public void firstYonOfTheAccountBecomesCurrent() throws Exception {
    signIn();
    // The id-sent flag is stored as a sign-in through LoginActivity would leave it.
    YonBikeApplication.savePreferences(LoginActivity.APID_SENT_KEY, true);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The first yon of the account is set asynchronously, and the activity then restarts itself.
    waitFor(() -> User.getCurrent().getYon() != null);
    assertEquals(1, User.getCurrent().getYon().id);
    MainActivity restarted = next(main, MainActivity.class);
    assertEquals("Caloi Elite", ((TextView) restarted.findViewById(R.id.yon_name)).getText().toString());
  }

  @Test
  public void accountWithoutYonsAsksAgainAndExpiredSessionLogsOut() throws Exception {
    signUp("bruno@yonbike.com.br");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // An account with no yons gets the empty-yons dialog and no new activity.
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.error_yons_empty), shadowOf(empty).getMessage());
    assertNull(shadowOf(main).getNextStartedActivity());

    // A yon added meanwhile is found by Try again.
    Yon added = call(cb -> YonBikeApplication.getClient().addYon("358240059990011", "Caloi Nova", null, cb));
    // The positive button retries the fetch, which now finds the yon added meanwhile.
    empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> User.getCurrent().getYon() != null);
    assertEquals(added, User.getCurrent().getYon());
    next(main, MainActivity.class);

    // A token the server no longer accepts: back to login, with the toast.
    User expired = User.getCurrent();
    // A token the server rejects, with the yon cleared, so the new activity has to fetch yons
    // again.
    expired.apiToken = "expirado";
    expired.setYon(null);
    User.setCurrent(expired);
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // An expired session clears the current user, shows the toast and starts LoginActivity.
    waitFor(() -> User.getCurrent() == null);
    assertEquals(string(R.string.activity_main_session_expired), ShadowToast.getTextOfLatestToast());
    next(main, LoginActivity.class);
  }

  @Test
  public void pushIdIsRegisteredAndSentOnceMoreAfterAFailure() throws Exception {
    signInWithYon(1);
    Application app = RuntimeEnvironment.getApplication();
    // No registration id is stored at the start.
    assertEquals("", GcmBroadcastReceiver.getRegistrationId(app));
    List<String> calls = new ArrayList<>();
    // Only the first updateApid call fails.
    int[] failures = {1};
    recordingClient(calls, "updateApid", failures);

    // No id stored: MainActivity registers with GCM; sending the new id fails, so it stays unsent.
    Robolectric.buildActivity(MainActivity.class).setup();
    waitFor(() -> !calls.isEmpty());
    String id = GcmBroadcastReceiver.getRegistrationId(app);
    // The registration id comes from the test's GCM stub.
    assertTrue(id.startsWith("stub-gcm-"));
    // Exactly one call so far, carrying the device id, the new registration id and the platform.
    assertEquals(Arrays.asList("updateApid[test-device, " + id + ", android]"), calls);
    assertFalse(apidSent());

    // The next start sends it by register_device, once more after a failure, and marks it sent.
    failures[0] = 1;
    Robolectric.buildActivity(MainActivity.class).setup();
    waitFor(() -> apidSent());
    // Three calls in all: the earlier failed one, this start's failed one, and its retry.
    assertEquals(3, calls.size());
    // The retry sends the same arguments as the very first call.
    assertEquals(calls.get(0), calls.get(2));
  }

  @Test
  public void logoutUnregistersTheDeviceAfterConfirmation() throws Exception {
    signInWithYon(1);
    Application app = RuntimeEnvironment.getApplication();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Logout is tested only after the id has been registered and sent.
    waitFor(() -> apidSent() && !GcmBroadcastReceiver.getRegistrationId(app).isEmpty());
    List<String> calls = new ArrayList<>();
    // Only the first unregisterDevice call fails, as if offline.
    recordingClient(calls, "unregisterDevice", new int[]{1});

    selectDrawerItem(main, DrawerItem.LOGOUT);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.global_logout_message), shadowOf(confirm).getMessage());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // A new dialog replacing the confirmation means the failed request has come back.
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);

    // Offline: the error with Try again, still signed in.
    AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.error_internet), shadowOf(error).getMessage());
    assertTrue(User.getCurrent() != null);
    // Try again repeats the unregistration, which now succeeds.
    error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(main::isFinishing);
    String unregister = "unregisterDevice[test-device, " + GcmBroadcastReceiver.getRegistrationId(app) + "]";
    // Both attempts carry the same device and registration id.
    assertEquals(Arrays.asList(unregister, unregister), calls);
    assertNull(User.getCurrent());
    // Logout removes the id-sent flag entirely, so it reads as null.
    assertNull(apidSent());
    next(main, WelcomeActivity.class);
  }

  @Test
  public void pushMessageIsNotifiedAndOpensTheAppsScreen() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    signIn();
    // With a signed-in user, the notification opens MainActivity.
    assertEquals(MainActivity.class.getName(), deliverPush(app, "Caloi Elite saiu da cerca Casa", "Alerta de cerca"));
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals("Alerta de cerca", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Caloi Elite saiu da cerca Casa", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    User.setCurrent(null);
    // With no user, the same kind of message opens WelcomeActivity.
    assertEquals(WelcomeActivity.class.getName(), deliverPush(app, "Créditos perto do fim", "Créditos"));
  }

  /** Sends the GCM message as Google Play services does; answers the screen its notification opens. */
  private static String deliverPush(Application app, String alert, String title) throws Exception {
    // The same action and package category that Google Play services uses for a GCM message.
    Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
      .putExtra("alert", alert).putExtra("title", title);
    app.sendOrderedBroadcast(push, null);
    waitFor(() -> true);
    // The service the receiver started is only recorded here, then run by hand below.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Clearing first means the one notification counted afterwards comes from this delivery.
    notifications.cancelAll();
    // onHandleIntent is called directly, on this thread, so the notification is posted before the
    // check.
    Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    assertEquals(1, shadowOf(notifications).size());
    Notification notification = shadowOf(notifications).getAllNotifications().get(0);
    // Answers the class of the activity the notification's pending intent would open.
    return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
  }
}
