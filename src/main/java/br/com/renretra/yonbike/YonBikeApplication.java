/*
 * Sets up process-wide services and shared state. onCreate stores the instance in a static field,
 * starts Crashlytics, configures SimpleFacebook and may clear the stored user once. Static helpers
 * then use that instance for JSON-backed SharedPreferences and the locale string. They also build
 * lazily, and cache, Retrofit clients for the app API and for Google Maps. getSharedPreferences
 * and getLocale dereference sharedContext, so they only work after onCreate has run.
 */
package br.com.renretra.yonbike;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import br.com.renretra.yonbike.activities.BaseActivity;
import br.com.renretra.yonbike.api.APIClient;
import br.com.renretra.yonbike.api.DateDeserializer;
import br.com.renretra.yonbike.api.MapsAPIClient;
import br.com.renretra.yonbike.api.YonMarkerIconDeserializer;
import br.com.renretra.yonbike.api.YonTypeDeserializer;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.YonMarkerIcon;
import br.com.renretra.yonbike.model.YonType;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

import io.fabric.sdk.android.Fabric;

import java.util.Date;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class YonBikeApplication extends Application {

  public static final String TAG = "YonBike";
  public static final String PLATFORM = "android";
  public static final String PREFS_NAME = "YonBikePreferencesFile";

  private static YonBikeApplication sharedContext;

  public static final String MAPS_API_URL = "https://www.googleapis.com";

  private static APIClient client;
  private static MapsAPIClient mapsApiClient;

  private Tracker tracker;

  @Override
  public void onCreate() {
    super.onCreate();
    // Assigned first so that everything below, and any later static helper, can reach a Context.
    sharedContext = this;
    Fabric.with(this, new Crashlytics());
    Permission[] permissions = new Permission[] {
      Permission.PUBLISH_ACTION,
      Permission.USER_FRIENDS
    };

    SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
      .setAppId(getString(R.string.app_id))
      .setNamespace(getString(R.string.facebook_namespace))
      .setPermissions(permissions)
      .build();

    SimpleFacebook.setConfiguration(configuration);
    this.clearUserIfUpdatingFromBeforeV21();
  }

  /**
   * Reads a preferences file named after BaseActivity, not PREFS_NAME. The user is cleared only
   * once: DELETE_ME defaults to true and is written false after clearing, so later launches with a
   * stored version below 21 skip it.
   */
  private void clearUserIfUpdatingFromBeforeV21() {
    SharedPreferences prefs = getSharedPreferences(BaseActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    
    if (GcmBroadcastReceiver.getPropertyAppVersion(this) < 21
      && prefs.getBoolean("DELETE_ME", true)) {
      User.setCurrent(null);
      prefs.edit().putBoolean("DELETE_ME", false).apply();
    }
  }

  public static SharedPreferences getSharedPreferences() {
    return sharedContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * The value is stored as JSON from a plain Gson, and commit writes synchronously before
   * returning.
   */
  public static <T> void savePreferences(String key, T sharedPerferencesEntry) {
    SharedPreferences.Editor prefsEditor = getSharedPreferences().edit();
    Gson gson = new Gson();
    String json = gson.toJson(sharedPerferencesEntry);
    prefsEditor.putString(key, json);
    prefsEditor.commit();
  }

  public static <T> void removePreferences(String key) {
    SharedPreferences.Editor prefsEditor = getSharedPreferences().edit();
    prefsEditor.remove(key);
    prefsEditor.commit();
  }


  /**
   * A missing key reads as "", which Gson turns into null. Parse errors are swallowed and also
   * give null. This Gson has none of the Date or YonType adapters the API client registers.
   */
  public static <T> T retreive(String key, Class<T> clazz) {
    T retreivedValue = null;
    Gson gson = new Gson();
    String json = getSharedPreferences().getString(key, "");
    try {
      retreivedValue = gson.fromJson(json, clazz);
    } catch (Exception e) {

    }
    return retreivedValue;
  }

  public static void setClient(APIClient newClient) {
    client = newClient;
  }

  public static APIClient getClient() {
    // The client is built lazily without synchronization and then reused until setClient replaces
    // it.
    if (client == null) {
      // The interceptor runs on every request, so the auth headers reflect whichever user is
      // current when the call is made, not when the client was built.
      RequestInterceptor requestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
          request.addHeader("Accept", "application/json");
          if (User.getCurrent() != null) {
            request.addHeader("user_email", User.getCurrent().email);
            request.addHeader("user_token", User.getCurrent().apiToken);
          }

          request.addHeader("locale", getLocale());
        }
      };

      GsonBuilder gsonBuilder = new GsonBuilder();
      gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
      gsonBuilder.registerTypeAdapter(YonType.class, new YonTypeDeserializer());
      gsonBuilder.registerTypeAdapter(YonMarkerIcon.class, new YonMarkerIconDeserializer());
      Gson gson = gsonBuilder.create();

      RestAdapter restAdapter = new RestAdapter.Builder()
        .setRequestInterceptor(requestInterceptor)
        .setEndpoint(System.getProperty("yonbike.api.url", "https://api.service.example"))
        .setConverter(new GsonConverter(gson))
        .setLogLevel(getClientLogLevel())
        .build();

      client = restAdapter.create(APIClient.class);
    }

    return client;
  }

  public static MapsAPIClient getMapsClient() {
    if (mapsApiClient == null) {
      RequestInterceptor requestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
          request.addHeader("Content-Type", "application/json");
        }
      };

      // No converter is set here, so the Maps client uses Retrofit's default converter rather than
      // the custom Gson.
      RestAdapter restAdapter = new RestAdapter.Builder()
        .setRequestInterceptor(requestInterceptor)
        .setEndpoint(System.getProperty("yonbike.maps.url", MAPS_API_URL))
        .setLogLevel(getClientLogLevel())
        .build();

      mapsApiClient = restAdapter.create(MapsAPIClient.class);
    }

    return mapsApiClient;
  }

  private static RestAdapter.LogLevel getClientLogLevel() {
    return RestAdapter.LogLevel.NONE;
  }

  /**
   * Synchronized so that concurrent first callers share a single tracker.
   */
  public synchronized Tracker getAnalyticsTracker() {
    if (tracker == null) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      analytics.setDryRun(false);
      analytics.getLogger().setLogLevel(2);
      tracker = analytics.newTracker(R.xml.analytics_tracker);
    }
    return tracker;
  }

  public static String getLocale() {
    return getContext().getResources().getString(R.string.locale);
  }

  public static Context getContext() {
    return sharedContext;
  }
}
