package br.com.renretra.yonbike;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (the manifest's launcher activity) against the stub server, follows
 * the screens it opens, and prints the one it lands on. Run with: mvn -q test -Dtest=Start
 * (kept out of the normal test run).
 */
public class Start extends AppTestCase {

  @Test
  public void start() throws Exception {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
    launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
    Activity activity = open(launch);
    Intent next;
    while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
      activity = open(next);
    }
    waitFor(() -> true);
    System.out.println("Screen: " + activity.getClass().getSimpleName());
    System.out.println("Title: " + activity.getTitle());
    for (String text : texts(activity)) {
      System.out.println("  " + text);
    }
  }

  private static Activity open(Intent intent) throws ClassNotFoundException {
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(type, intent).setup().get();
  }
}
