/*
 * Lets the user post either one ride or a whole day of rides to Facebook and/or Twitter, with an
 * optional comment and map. Each start method picks the mode by which extra it puts in the intent.
 * onCreate reads that extra, takes the ride or day rides from saved state, the intent or the API
 * client, and passes it to configureTrackMap, which stores it in ride or dayRides and draws it on
 * the map fragment. The send menu item calls share only once that field is filled and nothing is
 * loading. The selected state of the twitter and facebook views is the only record of which
 * networks to post to.
 */
package br.com.renretra.yonbike.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.fragments.ShareMapFragment;
import br.com.renretra.yonbike.model.Day;
import br.com.renretra.yonbike.model.DayRides;
import br.com.renretra.yonbike.model.Ride;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.util.ApplicationHelper;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShareActivity extends FacebookActivity {
	private static final String RIDE_KEY = "RIDE_KEY";
	private static final String RIDE_ID_KEY = "RIDE_ID_KEY";
	private static final String DAY_KEY = "DAY_KEY";
	private static final String DAY_RIDES_KEY = "DAY_RIDES_KEY";
	private static final String TRACK_COLOR_KEY = "TRACK_COLOR_KEY";
	private TextView twitter;
	private TextView facebook;
	private CheckBox shareMap;
	private EditText comment;

	private Ride ride;
	private DayRides dayRides;
	private Day dateToShare;
	/**
	 * True unless the intent carries DAY_KEY. It decides whether ride or dayRides must be set
	 * before sending and which API call share makes.
	 */
	private boolean singleRideSharing = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		twitter = (TextView) findViewById(R.id.twitter_button);
		facebook = (TextView) findViewById(R.id.facebook_button);
		shareMap = (CheckBox) findViewById(R.id.check_share_map);
		comment = (EditText) findViewById(R.id.field_imei);

		final Bundle extras = getIntent().getExtras();
		// The day extra takes priority over both ride extras; a DayRides kept in saved state is
		// reused after recreation so the day is not fetched again.
		if (extras.containsKey(DAY_KEY)) {
			singleRideSharing = false;
			dateToShare = (Day) extras.getSerializable(DAY_KEY);
			if (savedInstanceState != null && savedInstanceState.containsKey(DAY_RIDES_KEY)) {
				configureTrackMap((DayRides) savedInstanceState.getSerializable(DAY_RIDES_KEY));
			} else {
				requestDayRides();
			}
		} else if (extras.containsKey(RIDE_KEY)) {
			configureTrackMap((Ride) extras.getSerializable(RIDE_KEY));
		} else {
			if (savedInstanceState != null && savedInstanceState.containsKey(RIDE_KEY)) {
				configureTrackMap((Ride) savedInstanceState.getSerializable(RIDE_KEY));
			} else {
				requestRideTrack(extras.getLong(RIDE_ID_KEY));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sending is ignored while a request is loading or before the data for the current mode
		// has arrived; the super call still runs for every item.
		if (item.getItemId() == R.id.action_send && !isLoading()
				&& ((ride != null && singleRideSharing) || (!singleRideSharing && dayRides != null))) {
			ApplicationHelper.hideKeyboard(this, comment);
			share();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only data that has been loaded is saved, so onCreate falls back to a network request
		// when nothing had arrived yet.
		if (ride != null) {
			outState.putSerializable(RIDE_KEY, ride);
		}

		if (dayRides != null) {
			outState.putSerializable(DAY_RIDES_KEY, dayRides);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the Twitter login screen. Success marks the Twitter button selected; cancel
		// offers a dialog whose retry restarts that screen with the same request code, so its
		// answer lands here again.
		if (requestCode == TwitterActivity.TWITTER_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				twitter.setSelected(true);
			} else if (resultCode == RESULT_CANCELED) {
				dialog(R.string.error_title, R.string.error_twitter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startClearTop(TwitterActivity.class, TwitterActivity.TWITTER_REQUEST_CODE);
					}
				}, R.string.global_try_again, R.string.global_cancel);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void failureFacebook(Exception e) {
		// Erro de facebook
		dialog(R.string.error_title, R.string.error_facebook, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				login();
			}
		}, R.string.global_try_again, R.string.global_cancel);
	}

	@Override
	public void sucessFacebook(String facebookToken) {
		// Marks Facebook selected only when the login came from the button press, then calls
		// clearButtonPressed.
		if (FacebookActivity.getIsButtonPressed()) {
			facebook.setSelected(true);
			FacebookActivity.clearButtonPressed();
		}
	}

	private void share() {
		// With neither network selected nothing is sent and a toast asks the user to pick one.
		if (!facebook.isSelected() && !twitter.isSelected()) {
			toast(R.string.error_no_share_option_selected);
		} else {
			showLoading();

			// Cria o retrofit callback para fazer o post
			final retrofit.Callback<Response> callback = new retrofit.Callback<Response>() {
				@Override
				public void success(Response response, Response response2) {
					toast(R.string.activity_share_success);
					finish();
				}

				@Override
				public void failure(retrofit.RetrofitError error) {
					hideLoading();

					tryAgain(error, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							share();
						}
					});
				}
			};

			// Dados para efetuar login nas redes sociais
			String facebookToken = facebook.isSelected() ? getFacebookToken() : null;
			// The Twitter token and secret come from preferences through TwitterActivity and, like
			// the Facebook token, are null for a network whose button is not selected.
			String twitterAccessToken = twitter.isSelected() ? TwitterActivity.getAccessToken() : null;
			String twitterAccessSecret = twitter.isSelected() ? TwitterActivity.getAccessTokenSecret() : null;

			// Verifica se o compartilhamento eh de uma unica pedalada ou de um dia inteiro
			if (singleRideSharing) {
				// A single ride is shared by its id; day sharing sends the current Yon id, the
				// device timezone and the day formatted for the API instead.
				YonBikeApplication.getClient().shareRide(ride.rideId, facebookToken, twitterAccessToken,
						twitterAccessSecret, shareMap.isChecked(), comment.getText().toString(), callback);
			} else {
				YonBikeApplication.getClient().shareRideByDay(getYon().id, ApplicationHelper.getDeviceTimezone(),
						dateToShare.getDateFormattedForApi(this), facebookToken, twitterAccessToken,
						twitterAccessSecret, shareMap.isChecked(), comment.getText().toString(), callback);
			}
		}
	}

	public void toggleTwitter(View v) {
		// A tap only toggles selection when already connected. Otherwise it starts the login, and
		// the button becomes selected later in onActivityResult.
		if (TwitterActivity.isConected()) {
			twitter.setSelected(!twitter.isSelected());
		} else {
			startClearTop(TwitterActivity.class, TwitterActivity.TWITTER_REQUEST_CODE);
		}
	}

	public void toggleFacebook(View v) {
		// When not connected, login runs instead, and the button is selected later by
		// sucessFacebook.
		if (isConnected()) {
			facebook.setSelected(!facebook.isSelected());
		} else {
			login();
		}
	}

	/**
	 * Stores the ride for sending and draws its track. The color is TRACK_COLOR_KEY from the
	 * intent when present, else the current user's Yon color. Called from onCreate or the success
	 * callback of requestRideTrack.
	 */
	private void configureTrackMap(Ride ride) {
		this.ride = ride;
		ShareMapFragment map = (ShareMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
		final Bundle extras = getIntent().getExtras();
		map.setRideTrack(ride, extras != null && extras.containsKey(TRACK_COLOR_KEY) ? extras.getInt(TRACK_COLOR_KEY)
				: User.getCurrent().getYon().getColor(this));
	}

	/**
	 * Day variant: stores the rides for sending and draws all their tracks, with no color
	 * override.
	 */
	private void configureTrackMap(DayRides rides) {
		this.dayRides = rides;
		ShareMapFragment map = (ShareMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
		map.setRidesTrack(this.dayRides);
	}

	/**
	 * Loading stays visible until a callback runs; retry on failure repeats the request with the
	 * same rideId.
	 */
	private void requestRideTrack(final long rideId) {
		showLoading();

		retrofit.Callback<Ride> callback = new retrofit.Callback<Ride>() {

			@Override
			public void success(Ride ride, retrofit.client.Response response) {
				hideLoading();
				configureTrackMap(ride);
			}

			@Override
			public void failure(retrofit.RetrofitError error) {
				hideLoading();
				tryAgain(error, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestRideTrack(rideId);
					}
				});
			}
		};

		YonBikeApplication.getClient().getRideTrack(rideId, callback);
	}

	private void requestDayRides() {
		showLoading();

		retrofit.Callback<DayRides> callback = new retrofit.Callback<DayRides>() {

			@Override
			public void success(DayRides dayRides, retrofit.client.Response response) {
				hideLoading();
				configureTrackMap(dayRides);
			}

			@Override
			public void failure(retrofit.RetrofitError error) {
				hideLoading();
				tryAgain(error, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestDayRides();
					}
				});
			}
		};

		// The day, the current user's Yon id and the device timezone together select which rides
		// the API returns.
		final String dateString = dateToShare.getDateFormattedForApi(this);

		YonBikeApplication.getClient().getDayRides(User.getCurrent().getYon().id, dateString,
				ApplicationHelper.getDeviceTimezone(), callback);
	}

	/**
	 * One entry point per mode: by id (fetched later), by Ride with a track color, or by Day.
	 * getStartIntent adds FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing ShareActivity
	 * are closed.
	 */
	public static void start(Context context, long rideId) {
		context.startActivity(getStartIntent(context).putExtra(RIDE_ID_KEY, rideId));
	}

	public static void start(Context context, Ride ride, int trackColor) {
		context.startActivity(getStartIntent(context).putExtra(RIDE_KEY, ride).putExtra(TRACK_COLOR_KEY, trackColor));
	}

	public static void start(Context context, Day day) {
		Intent intent = getStartIntent(context);
		intent.putExtra(DAY_KEY, day);
		context.startActivity(intent);
	}

	private static Intent getStartIntent(Context context) {
		Intent intent = new Intent(context, ShareActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
}
