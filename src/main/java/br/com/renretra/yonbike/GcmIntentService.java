/*
 * Handles incoming GCM intents on the IntentService worker thread. For a regular message with
 * extras, it reads the "alert" and "title" extras and posts a notification. In every case it then
 * releases the wake lock that GcmBroadcastReceiver took. Tapping the notification opens
 * MainActivity when a stored user has an API token, and WelcomeActivity otherwise.
 */
package br.com.renretra.yonbike;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import br.com.renretra.yonbike.activities.MainActivity;
import br.com.renretra.yonbike.activities.WelcomeActivity;
import br.com.renretra.yonbike.model.User;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

public class GcmIntentService extends IntentService {

  private NotificationManager mNotificationManager;

  public GcmIntentService() {
    super("GcmIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    String messageType = gcm.getMessageType(intent);

    // A message without extras, or a send-error or deleted-messages notice, posts nothing, but the
    // wake lock below is still released.
    if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) { // has effect of unparcelling Bundle
      // A missing key gives null. The "alert" text is used both as the collapsed content text and
      // as the expanded BigTextStyle text.
      String msg = extras.getString("alert");
      String title = extras.getString("title");
      sendNotification(msg, title);
    }
    // Release the wake lock provided by the WakefulBroadcastReceiver.
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }

  // Put the message into a notification and post it.
  private void sendNotification(String msg, String title) {
    mNotificationManager = (NotificationManager)
        this.getSystemService(Context.NOTIFICATION_SERVICE);

    Intent launch = new Intent(Intent.ACTION_MAIN);
    User user = User.getCurrent();
    // A user object without an apiToken counts as logged out, so the notification opens the
    // welcome flow instead of the main screen.
    if (user != null && !TextUtils.isEmpty(user.apiToken)) {
      launch.setClass(this, MainActivity.class);
    } else{
      launch.setClass(this, WelcomeActivity.class);
    }
    // NEW_TASK is needed because the activity is started from a service context, which has no task
    // of its own.
    launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launch, 0);

    NotificationCompat.Builder mBuilder =
        new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle(title)
        .setDefaults(Notification.DEFAULT_ALL)
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(msg))
        .setContentText(msg);

    mBuilder.setContentIntent(contentIntent);
    Random r = new Random();
    // A random id keeps each message as a separate notification instead of replacing the last one;
    // if an id repeats, that earlier notification is replaced.
    mNotificationManager.notify(r.nextInt(), mBuilder.build());
  }
}
