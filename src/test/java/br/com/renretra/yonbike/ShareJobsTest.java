package br.com.renretra.yonbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import br.com.renretra.yonbike.activities.DayRidesActivity;
import br.com.renretra.yonbike.activities.RideDetailsActivity;
import br.com.renretra.yonbike.activities.ShareActivity;
import br.com.renretra.yonbike.activities.TwitterActivity;
import br.com.renretra.yonbike.fragments.RidesFragment;
import br.com.renretra.yonbike.fragments.ShareMapFragment;
import br.com.renretra.yonbike.model.DayRides;
import br.com.renretra.yonbike.model.Ride;
import br.com.renretra.yonbike.services.MyYonsPoolingService;
import br.com.renretra.yonbike.services.YonPoolingService;

import com.google.gson.JsonObject;
import com.sromku.simple.fb.SimpleFacebook;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static br.com.renretra.yonbike.RidesJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a ride or a day on Twitter and Facebook. */
public class ShareJobsTest extends AppTestCase {

  @Before
  public void bindEachService() {
    RidesJobsTest.bindable(YonPoolingService.class);
    RidesJobsTest.bindable(MyYonsPoolingService.class);
  }

  /** The shares the server keeps. */
  @SuppressWarnings("unchecked")
  private List<JsonObject> shares() throws Exception {
    Field store = StubServer.class.getDeclaredField("store");
    store.setAccessible(true);
    Object data = store.get(server);
    Field shares = data.getClass().getDeclaredField("shares");
    shares.setAccessible(true);
    return (List<JsonObject>) shares.get(data);
  }

  private static ShareActivity openShare(Activity from) throws Exception {
    final ShareActivity share = open(from, ShareActivity.class).get();
    waitFor(new Callable<Boolean>() { public Boolean call() { return !share.isLoading(); } });
    return share;
  }

  private static String shownDistance(ShareActivity share) {
    return ((TextView) share.findViewById(R.id.text_distance)).getText().toString();
  }

  /** Sends, and waits for the share screen to close. */
  private static void send(final ShareActivity share) throws Exception {
    shadowOf(share).clickMenuItem(R.id.action_send);
    waitFor(new Callable<Boolean>() { public Boolean call() { return share.isFinishing(); } });
    assertEquals(string(R.string.activity_share_success), ShadowToast.getTextOfLatestToast());
  }

  /**
   * TwitterActivity once its WebView was given the sign-in page; under Robolectric a WebView loads
   * nothing, so the page is asked for here and its redirect is handed to the WebView's client.
   */
  private static ActivityController<TwitterActivity> twitterSignIn(ShareActivity share) throws Exception {
    share.findViewById(R.id.twitter_button).performClick();
    ActivityController<TwitterActivity> twitter = open(share, TwitterActivity.class);
    final WebView web = (WebView) twitter.get().findViewById(R.id.twitter_web_view);
    waitFor(new Callable<Boolean>() { public Boolean call() { return shadowOf(web).getLastLoadedUrl() != null; } });
    return twitter;
  }

  private static String redirectOf(String page) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
    connection.setInstanceFollowRedirects(false);
    assertEquals(302, connection.getResponseCode());
    return connection.getHeaderField("Location");
  }

  /** The WebView going to this address, as it does after a redirect. */
  private static void webViewGoesTo(final TwitterActivity twitter, String url) throws Exception {
    WebView web = (WebView) twitter.findViewById(R.id.twitter_web_view);
    WebViewClient client = shadowOf(web).getWebViewClient();
    if (!client.shouldOverrideUrlLoading(web, url)) {
      client.onPageStarted(web, url, null);
    }
    waitFor(new Callable<Boolean>() { public Boolean call() { return twitter.isFinishing(); } });
  }

  @Test
  public void rideSharedByIdOnTwitterWithAComment() throws Exception {
    RidesFragment rides = openRides(2);
    Ride ride = (Ride) rows(rides).get(0);
    ExpandableListView list = months(rides);
    int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
    list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.share_button).performClick();
    ShareActivity share = openShare(rides.getActivity());
    assertEquals(ride.rideId, share.getIntent().getLongExtra("RIDE_ID_KEY", 0));
    assertEquals(1, fragment(share, ShareMapFragment.class).getMap().getPolylines().size());
    assertEquals(string(R.string.activity_share_description_motor, String.format("%.2f", ride.distance)),
      shownDistance(share));

    // Nothing chosen, nothing sent.
    shadowOf(share).clickMenuItem(R.id.action_send);
    assertEquals(string(R.string.error_no_share_option_selected), ShadowToast.getTextOfLatestToast());
    assertTrue(shares().isEmpty());

    // Twitter's sign-in: the token is kept and Twitter is chosen.
    ActivityController<TwitterActivity> twitter = twitterSignIn(share);
    String page = shadowOf((WebView) twitter.get().findViewById(R.id.twitter_web_view)).getLastLoadedUrl();
    webViewGoesTo(twitter.get(), redirectOf(page));
    assertEquals(Activity.RESULT_OK, shadowOf(twitter.get()).getResultCode());
    assertTrue(TwitterActivity.getAccessToken().startsWith("4815162342-"));
    shadowOf(share).receiveResult(twitter.getIntent(), Activity.RESULT_OK, null);
    assertTrue(share.findViewById(R.id.twitter_button).isSelected());

    ((EditText) share.findViewById(R.id.field_imei)).setText("Voo de teste");
    send(share);
    JsonObject sent = shares().get(0);
    assertEquals(ride.rideId, sent.get("ride_id").getAsLong());
    assertEquals(TwitterActivity.getAccessToken(), sent.get("twitter_access_token").getAsString());
    assertEquals(TwitterActivity.getAccessTokenSecret(), sent.get("twitter_access_secret").getAsString());
    assertTrue(sent.get("facebook_access_token").isJsonNull());
    assertEquals("Voo de teste", sent.get("comment").getAsString());
    assertTrue(sent.get("share_map").getAsBoolean());
  }

  @Test
  public void daySharedOnFacebookWithoutTheMap() throws Exception {
    RidesFragment rides = openRides(1);
    clickFirstRow(rides);
    final DayRidesActivity day = open(rides.getActivity(), DayRidesActivity.class).get();
    waitFor(new Callable<Boolean>() { public Boolean call() { return day.getDayRides() != null; } });
    shadowOf(day).clickMenuItem(R.id.action_share);
    final ShareActivity share = openShare(day);
    DayRides dayRides = day.getDayRides();
    assertEquals(dayRides.rides.size(), fragment(share, ShareMapFragment.class).getMap().getPolylines().size());
    assertEquals(string(R.string.activity_share_description_bike, String.format("%.2f", dayRides.distance)),
      shownDistance(share));

    share.findViewById(R.id.facebook_button).performClick();
    waitFor(new Callable<Boolean>() { public Boolean call() { return share.findViewById(R.id.facebook_button).isSelected(); } });
    share.findViewById(R.id.check_share_map).performClick();
    send(share);
    JsonObject sent = shares().get(0);
    assertEquals(1, sent.get("yon_id").getAsLong());
    assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(
      ((br.com.renretra.yonbike.model.Day) share.getIntent().getSerializableExtra("DAY_KEY")).date), sent.get("date").getAsString());
    assertEquals(SimpleFacebook.getInstance(share).getToken(), sent.get("facebook_access_token").getAsString());
    assertTrue(sent.get("twitter_access_token").isJsonNull());
    assertFalse(sent.get("share_map").getAsBoolean());
  }

  @Test
  public void deniedTwitterSignInOffersToTryAgain() throws Exception {
    RidesFragment rides = openRides(2);
    clickFirstRow(rides);
    final RideDetailsActivity details = open(rides.getActivity(), RideDetailsActivity.class).get();
    waitFor(new Callable<Boolean>() { public Boolean call() { return !details.isLoading(); } });
    shadowOf(details).clickMenuItem(R.id.action_share);
    ShareActivity share = openShare(details);
    // The ride given is drawn in the colour the details screen gave.
    assertEquals(Integer.valueOf(share.getIntent().getIntExtra("TRACK_COLOR_KEY", 0)),
      colours(fragment(share, ShareMapFragment.class).getMap()).get(0));

    ActivityController<TwitterActivity> twitter = twitterSignIn(share);
    webViewGoesTo(twitter.get(), server.getUrl() + "/oauth/" + TwitterActivity.TWITTER_CALLBACK_URL + "?denied=x");
    assertEquals(Activity.RESULT_CANCELED, shadowOf(twitter.get()).getResultCode());
    assertNull(TwitterActivity.getAccessToken());
    shadowOf(share).receiveResult(twitter.getIntent(), Activity.RESULT_CANCELED, null);
    assertFalse(share.findViewById(R.id.twitter_button).isSelected());

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.error_twitter), shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent again = shadowOf(share).getNextStartedActivity();
    assertEquals(TwitterActivity.class.getName(), again.getComponent().getClassName());
  }
}
