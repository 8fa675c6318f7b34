package br.com.renretra.yonbike;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import br.com.renretra.yonbike.activities.LoginActivity;
import br.com.renretra.yonbike.activities.MainActivity;
import br.com.renretra.yonbike.adapters.DrawerAdapter;
import br.com.renretra.yonbike.adapters.DrawerItem;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh stub server (seed data) for each test, always on the same port,
 * since the app keeps its API clients once built; no user is signed in at the start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

  public static final String DEMO_EMAIL = "demo@yonbike.com.br";
  public static final String DEMO_PASSWORD = "yonbike123";

  private static int port;
  protected StubServer server;

  @Before
  public void startServer() throws Exception {
    server = StubServer.start(port);
    port = server.getPort();
    server.applySystemProperties();
    User.setCurrent(null);
    // What a phone has and Robolectric leaves out: a device id, and bound services that the first
    // bind creates and the last unbind ends, a new instance for each later bind.
    Application app = RuntimeEnvironment.getApplication();
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    System.setProperty("robolectric.bindRealServices", "true");
  }

  /** Unbinds what is still bound first, which ends the services' polling, so no answer of this test reaches the next one. */
  @After
  public void stopServer() throws Exception {
    for (String client : new String[]{"client", "mapsApiClient"}) {
      Field field = YonBikeApplication.class.getDeclaredField(client);
      field.setAccessible(true);
      field.set(null, null);
    }
    Application app = RuntimeEnvironment.getApplication();
    for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
      app.unbindService(connection);
    }
    shadowOf(Looper.getMainLooper()).idle();
    server.stop();
  }

  /** Runs the main looper until the condition holds (the API answers on background threads). */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting");
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Makes an API request through the app's client and waits for its answer (the response when it has no body). */
  public static <T> T call(Consumer<Callback<T>> request) throws Exception {
    final Object[] answer = new Object[1];
    request.accept(new Callback<T>() {
      @Override
      public void success(T body, Response response) {
        answer[0] = body == null ? response : body;
      }

      @Override
      public void failure(RetrofitError error) {
        answer[0] = error;
      }
    });
    waitFor(() -> answer[0] != null);
    if (answer[0] instanceof RetrofitError) {
      throw (RetrofitError) answer[0];
    }
    @SuppressWarnings("unchecked") T result = (T) answer[0];
    return result;
  }

  /**
   * Holds the app's calls of this method on its client in this field (client or mapsApiClient), as a
   * slow network does: running a held call sends it; answered[0] counts the answers handed to the app.
   * Signing in builds a new client, so this comes after it.
   */
  @SuppressWarnings("unchecked")
  public static List<Runnable> hold(String client, String method, int[] answered) throws Exception {
    YonBikeApplication.getClient();
    YonBikeApplication.getMapsClient();
    Field field = YonBikeApplication.class.getDeclaredField(client);
    field.setAccessible(true);
    Object real = field.get(null);
    List<Runnable> held = new ArrayList<>();
    field.set(null, Proxy.newProxyInstance(field.getType().getClassLoader(), new Class<?>[]{field.getType()}, (proxy, m, args) -> {
      if (!m.getName().equals(method)) {
        return m.invoke(real, args);
      }
      Callback<Object> app = (Callback<Object>) args[args.length - 1];
      args[args.length - 1] = new Callback<Object>() {
        @Override
        public void success(Object body, Response response) {
          answered[0]++;
          app.success(body, response);
        }

        @Override
        public void failure(RetrofitError error) {
          answered[0]++;
          app.failure(error);
        }
      };
      held.add(() -> {
        try {
          m.invoke(real, args);
        } catch (ReflectiveOperationException e) {
          throw new AssertionError(e);
        }
      });
      return null;
    }));
    return held;
  }

  /** Signs the demo user in through the API, and stores it as LoginActivity does. */
  public static User signIn() throws Exception {
    YonBikeApplication.savePreferences(LoginActivity.APID_SENT_KEY, true);
    User user = call(cb -> YonBikeApplication.getClient().login(DEMO_EMAIL, DEMO_PASSWORD, "test-device", "",
      YonBikeApplication.PLATFORM, YonBikeApplication.getLocale(), cb));
    User.setCurrent(user);
    return user;
  }

  /** MainActivity of the signed-in demo user with the given yon (0: the first one, as the app picks it). */
  public static MainActivity openMain(DrawerItem item, final long yonId) throws Exception {
    if (User.getCurrent() == null) {
      signIn();
    }
    MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(() -> User.getCurrent().getYon() != null);
    MainActivity main = next(first, MainActivity.class);
    if (yonId != 0) {
      // As My yons does when a yon is picked.
      User.getCurrent().setYon(AppTestCase.<Yon>call(cb -> YonBikeApplication.getClient().getYon(yonId, cb)));
      main.startClearTop(MainActivity.class);
      main = next(main, MainActivity.class);
    }
    selectDrawerItem(main, item);
    return main;
  }

  /** Clicks the item's row in the drawer, opening the More group first when the item is hidden in it. */
  public static void selectDrawerItem(MainActivity main, DrawerItem item) {
    ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.menu);
    DrawerAdapter adapter = (DrawerAdapter) menu.getExpandableListAdapter();
    if (item != DrawerItem.MORE && adapter.indexOf(item) == adapter.indexOf(DrawerItem.MORE)) {
      menu.performItemClick(null, adapter.indexOf(DrawerItem.MORE), 0);
    }
    menu.performItemClick(null, adapter.indexOf(item), 0);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The activity that the given one started last, created and resumed. */
  public static <T extends Activity> T next(Activity from, Class<T> expected) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
      throw new AssertionError("expected " + expected.getSimpleName() + ", started " + intent);
    }
    return Robolectric.buildActivity(expected, intent).setup().get();
  }

  /** The user leaves the app: the activity finishes and is destroyed, its fragments detached. */
  public static void close(Activity activity) {
    activity.finish();
    new Instrumentation().callActivityOnDestroy(activity);
  }

  /** The activity made again from its saved state, as after a rotation, created and resumed. */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> T recreated(T activity) {
    Bundle state = new Bundle();
    new Instrumentation().callActivityOnSaveInstanceState(activity, state);
    T again = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(state).get();
    shadowOf(Looper.getMainLooper()).idle();
    return again;
  }

  /** Texts shown on the activity's screen, in layout order. */
  public static List<String> texts(Activity activity) {
    List<String> texts = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), texts);
    return texts;
  }

  private static void collect(View view, List<String> texts) {
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), texts);
      }
    }
  }

  /** A field of the stub server or of its data, which the tests read and change as the server's own code does. */
  public static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  /** The message of the dialog shown last. */
  public static String dialogMessage() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  public static String string(int res, Object... args) {
    return RuntimeEnvironment.getApplication().getString(res, args);
  }
}
