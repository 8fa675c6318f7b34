package br.com.renretra.yonbike;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import br.com.renretra.yonbike.activities.BaseActivity;
import br.com.renretra.yonbike.activities.LoginActivity;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.util.ApplicationHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Receives GCM messages and hands them to GcmIntentService while holding a wake lock; the service
 * releases it with completeWakefulIntent. Also keeps this device's GCM registration id.
 *
 * The registration id and the app version it was obtained with are stored in the BaseActivity
 * preferences file. The version is only written on registration, so getPropertyAppVersion tells
 * which app version last registered (YonBikeApplication uses it for the reset of versions before
 * 21).
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

  private static final String PROPERTY_REG_ID = "registration_id";
  private static final String PROPERTY_APP_VERSION = "appVersion";
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  @Override
  public void onReceive(Context context, Intent intent) {
    // Explicitly names GcmIntentService as the service that handles the intent.
    ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
    startWakefulService(context, intent.setComponent(comp));
    setResultCode(Activity.RESULT_OK);
  }

  /**
   * Returns true when Google Play services can be used. Otherwise, when the user can fix it (for
   * example by updating Play services), the error dialog is shown on the activity; false either
   * way.
   */
  public static boolean checkPlayServices(Context context, Activity activity) {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
      } else {
        Log.i(YonBikeApplication.TAG, "Google Play services indisponivel neste aparelho");
      }
      return false;
    }
    return true;
  }

  /**
   * The stored registration id, or "" when there is none or it was obtained by another app
   * version (an update must register again).
   */
  public static String getRegistrationId(Context context) {
    SharedPreferences prefs = getGcmPreferences(context);
    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
    if (registrationId.isEmpty()) {
      return "";
    }
    if (getPropertyAppVersion(context) != getAppVersion(context)) {
      return "";
    }
    return registrationId;
  }

  /**
   * The version code of the app that stored the registration id, or Integer.MIN_VALUE when no id
   * was ever stored.
   */
  public static int getPropertyAppVersion(Context context) {
    return getGcmPreferences(context).getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
  }

  /**
   * Registers with GCM in the background and stores the new id with the current app version. The
   * id is then marked as not sent; with a signed-in user it is sent to the server at once, and
   * otherwise the login sends it.
   */
  public static void registerIdGcm(Context context) {
    final Context appContext = context.getApplicationContext();
    new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... params) {
        String registrationId = null;
        try {
          GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(appContext);
          registrationId = gcm.register(appContext.getString(R.string.gcm_sender_id));
          storeRegistrationId(appContext, registrationId);
        } catch (IOException e) {
          // Nothing is stored, so the next screen that checks asks again.
          Log.d(YonBikeApplication.TAG, "nao foi possivel registrar no GCM: " + e.getMessage());
        }
        return registrationId;
      }

      @Override
      protected void onPostExecute(String registrationId) {
        if (registrationId != null) {
          sendRegistrationIdToServer(appContext, registrationId);
        }
      }
    }.execute();
  }

  private static void storeRegistrationId(Context context, String registrationId) {
    getGcmPreferences(context).edit()
      .putString(PROPERTY_REG_ID, registrationId)
      .putInt(PROPERTY_APP_VERSION, getAppVersion(context))
      .commit();
    // MainActivity.checkApidSent sends the id again while this stays false.
    YonBikeApplication.savePreferences(LoginActivity.APID_SENT_KEY, false);
  }

  private static void sendRegistrationIdToServer(Context context, String registrationId) {
    // Without a signed-in user there is no account to link; login sends the id.
    if (User.getCurrent() == null) {
      return;
    }

    YonBikeApplication.getClient().updateApid(ApplicationHelper.getDeviceId(context), registrationId,
      YonBikeApplication.PLATFORM, new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
          YonBikeApplication.savePreferences(LoginActivity.APID_SENT_KEY, true);
        }

        @Override
        public void failure(RetrofitError error) {
          Log.d(YonBikeApplication.TAG, "nao foi possivel enviar o apid para a API");
        }
      });
  }

  private static SharedPreferences getGcmPreferences(Context context) {
    // The same file as the DELETE_ME flag of YonBikeApplication.
    return context.getSharedPreferences(BaseActivity.class.getSimpleName(), Context.MODE_PRIVATE);
  }

  private static int getAppVersion(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // The app's own package is always installed.
      throw new RuntimeException("Pacote do aplicativo nao encontrado", e);
    }
  }
}
