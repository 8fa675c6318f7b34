/*
 * Hosts the signed-in screens: a toolbar with a left navigation drawer whose items swap fragments
 * in the frame_content container. onCreate finishes with a session-expired toast when there is no
 * current user. When the user has no yon, it fetches the user's yons, stores the first one and
 * launches MainActivity again. Only when a yon is present does it build the drawer, restore the
 * last selected item and resend the GCM registration id if needed. Fragments stay in the fragment
 * manager, tagged with their DrawerItem name, and are detached and reattached rather than
 * recreated. A 401 from the yon lookup or the id update forces a return to the login screen.
 */
package br.com.renretra.yonbike.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.renretra.yonbike.GcmBroadcastReceiver;
import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.adapters.DrawerAdapter;
import br.com.renretra.yonbike.adapters.DrawerItem;
import br.com.renretra.yonbike.fragments.AboutFragment;
import br.com.renretra.yonbike.fragments.InviteFriendsFragment;
import br.com.renretra.yonbike.fragments.MyYonsFragment;
import br.com.renretra.yonbike.fragments.ProfileFragment;
import br.com.renretra.yonbike.fragments.RidesFragment;
import br.com.renretra.yonbike.fragments.SettingsFragment;
import br.com.renretra.yonbike.fragments.SpeedAlertsFragment;
import br.com.renretra.yonbike.fragments.SupportFragment;
import br.com.renretra.yonbike.fragments.TrackerFragment;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.util.ApplicationHelper;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends BaseActivity implements DrawerAdapter.OnDrawerItemClickListener {

	/**
	 * Bundle key under which lastSelectedItem survives recreation.
	 */
	private static final String DRAWER_KEY = "drawerkey";
	private DrawerLayout mDrawerLayout;
	/**
	 * Starts at TRACKER, so a launch without saved state opens the tracker. Its name is also the
	 * tag used to find the fragment currently shown.
	 */
	private DrawerItem lastSelectedItem = DrawerItem.TRACKER;
	private Toolbar mToolbar;
	private ExpandableListView drawerList;
	private View drawerContainer;
	private TextView yonName;
	private ImageView yonLogo;

	/**
	 * Stays null until setUpLeftDrawer runs, and remains null when onCreate stopped early for a
	 * missing user or yon. That is why the lifecycle overrides check it before use.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		applyYonTheme();

		if (User.getCurrent() == null) {
			Toast.makeText(MainActivity.this, R.string.activity_main_session_expired, Toast.LENGTH_LONG).show();
			finish();
		} else {
			// When the yon is missing, checkCurrentYon starts the lookup and returns false, so
			// this instance never builds the drawer; the lookup's success launches the activity
			// again.
			if (checkCurrentYon()) {
				setUpLeftDrawer();
				restoreLastSelectedItem(savedInstanceState);
				checkApidSent();
			}
		}
		// Runs on every path through the block above, including after finish was called.
		if (GcmBroadcastReceiver.checkPlayServices(this, this)) {
		     String regid = GcmBroadcastReceiver.getRegistrationId(this);
		     if (regid.isEmpty()) {
		       GcmBroadcastReceiver.registerIdGcm(this);
		     }
		} 
		
	}

	private void setUpLeftDrawer() {
		getSupportActionBar().setHomeButtonEnabled(true);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		yonName = (TextView) mDrawerLayout.findViewById(R.id.yon_name);
		drawerContainer = mDrawerLayout.findViewById(R.id.container_drawer);
		yonLogo = (ImageView) mDrawerLayout.findViewById(R.id.img_logo);
		getYon();

		// Subclassed only to hide the soft keyboard each time the drawer opens.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				ApplicationHelper.hideKeyboard(MainActivity.this);
			}
		};

		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();

		drawerList = (ExpandableListView) findViewById(R.id.menu);
		DrawerAdapter.setAdapterAndListenersForView(drawerList, this);

		// Needs drawerContainer, yonLogo and yonName, which are assigned at the top of this
		// method.
		setYonData();
	}

	@Override
	public boolean onDrawerItemClick(DrawerItem item) {
		// MORE is the only item that reports the click as unhandled. The external link, credits
		// and logout items open another screen or a dialog, and every other item goes to
		// showDrawerItemFragment.
		boolean consumed = true;

		if (item == DrawerItem.MORE) {
			consumed = false;
		} else if (item == DrawerItem.OTHERS_PRODUCTS) {

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("https://products.example/"));
			startActivity(i);
		} else if (item == DrawerItem.CREDITS) {
			startActivity(new Intent(MainActivity.this, CreditsActivity.class).putExtra(CreditsActivity.YON_KEY, User.getCurrent().getYon()));
		} else if (item == DrawerItem.LOGOUT) {
			showLogoutDialog();
		} else {
			showDrawerItemFragment(item);
		}
		return consumed;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void setTitle(int title) {
		getSupportActionBar().setTitle(title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The DrawerItem enum is stored as a Serializable and cast back in
		// restoreLastSelectedItem.
		outState.putSerializable(DRAWER_KEY, lastSelectedItem);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with the drawer closed opens the drawer and consumes the key. With the drawer open,
		// or before the drawer exists, back gets the default handling.
		if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && (mDrawerLayout != null) && (!mDrawerLayout.isDrawerOpen(Gravity.LEFT))) {
			mDrawerLayout.openDrawer(Gravity.LEFT);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void restoreLastSelectedItem(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(DRAWER_KEY)) {
			lastSelectedItem = (DrawerItem) savedInstanceState.getSerializable(DRAWER_KEY);
		}
		// Runs whether or not state was restored, so the selected fragment is always shown once
		// the drawer exists.
		showDrawerItemFragment(lastSelectedItem);
	}

	private boolean checkCurrentYon() {
		if (User.getCurrent().getYon() == null) {
			getCurrentYon();
			return false;

		} else {
			return true;
		}
	}

	/**
	 * Resends only when the flag saved at login is false and an id exists now. For example, a
	 * login with an empty id stored false; once an id arrives, the next start sends it, and
	 * sendApidToApi(2) allows one retry.
	 */
	private void checkApidSent() {
		String apid = GcmBroadcastReceiver.getRegistrationId(this);
		Boolean apidSent = YonBikeApplication.retreive(LoginActivity.APID_SENT_KEY, Boolean.class);
		if (!apidSent && !apid.isEmpty()) {
			sendApidToApi(2);
		}
	}

	// Recovers the current yon of the logged user.
	private void getCurrentYon() {
		showLoading();
		retrofit.Callback<ArrayList<Yon>> callback = new retrofit.Callback<ArrayList<Yon>>() {
			@Override
			public void failure(RetrofitError error) {
				hideLoading();
				// A 401 means the session is no longer valid, so the user is sent to login. Any
				// other error offers a retry of the lookup.
				if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
					MainActivity.this.forceLogout();
				} else {
					tryAgain(error, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							getCurrentYon();
						}
					});
				}
			}

			@Override
			public void success(ArrayList<Yon> yons, Response response) {
				// An empty list leaves the user on a dialog that can repeat the lookup. Otherwise
				// the first yon becomes current and MainActivity is launched again through
				// startClearTop, so its onCreate now finds the yon and builds the drawer.
				if (yons.isEmpty()) {
					hideLoading();
					showWeAreSorryButSomeoneTookYourYonDialog();
				} else {
					User.getCurrent().setYon(yons.get(0));
					startClearTop(MainActivity.class);
				}
			}
		};
		YonBikeApplication.getClient().myYons(callback);
	}

	private void forceLogout() {
		User.setCurrent(null);
		Toast.makeText(this, R.string.activity_main_session_expired, Toast.LENGTH_LONG).show();
		// Passes the name of WelcomeActivity.getYonType(0) under YON_TYPE_NAME as an extra to the
		// login screen.
		String yonTypeName = WelcomeActivity.getYonType(0).name();
		Bundle extras = new Bundle();
		extras.putString(YON_TYPE_NAME, yonTypeName);
		startClearTop(LoginActivity.class, extras);
	}

	private void showWeAreSorryButSomeoneTookYourYonDialog() {
		dialog(R.string.error_title, R.string.error_yons_empty, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getCurrentYon();
			}
		}, new int[]{R.string.global_try_again, R.string.global_close});
	}

	public void showMyYons(View v) {
		showDrawerItemFragment(DrawerItem.YONS);
	}

	public void showDrawerItemFragment(DrawerItem item) {
		// Uses mDrawerLayout, so this must only run after setUpLeftDrawer.
		mDrawerLayout.closeDrawers();
		Fragment fragment = getFragmentInstance(item);
		// A null fragment, as for items with no case in getFragmentInstance, leaves the current
		// screen and selection unchanged.
		if (fragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			Fragment currentFragment = getCurrentFragment();
			// The shown fragment is detached but kept in the manager. Its tag comes from
			// lastSelectedItem, so that field must still name the old item at this point.
			if (currentFragment != null && currentFragment.isAdded() && !currentFragment.isDetached()) {
				transaction.detach(currentFragment);
			}
			this.lastSelectedItem = item;

			// The fragment is added only the first time, tagged with the item name, which lets
			// getFragmentInstance find it later.
			if (!fragment.isAdded()) {
				transaction.add(R.id.frame_content, fragment, item.name());
			}
			transaction.attach(fragment).commit();

			// Highlights the item's row in the drawer list, using the position DrawerAdapter
			// reports for it.
			int position = ((DrawerAdapter)drawerList.getExpandableListAdapter()).indexOf(item);
			drawerList.setItemChecked(position, true);
			setTitle(item.labelRes());
		}
	}

	private Fragment getCurrentFragment() {
		return getFragmentByTag(this.lastSelectedItem.name());
	}

	private Fragment getFragmentByTag(String tag) {
		return getSupportFragmentManager().findFragmentByTag(tag);
	}

	private Fragment getFragmentInstance(DrawerItem item) {
		// Reusing the tagged instance keeps a fragment's state across drawer switches; a new one
		// is created only for an unseen item.
		Fragment fragment = getFragmentByTag(item.name());
		if (fragment == null) {
			switch (item) {
				case YONS:
					// View yons fragment
					fragment = new MyYonsFragment();
					break;
				case TRACKER:
					fragment = new TrackerFragment();
					break;
				case RIDES:
					// RIDES
					fragment = new RidesFragment();
					break;
				case FENCES:
					// FENCES
					fragment = new FencesListFragment();
					break;
				case CONFIG:
					// SETTINGS
					fragment = new SettingsFragment();
					break;
				case PROFILE:
					// PROFILE
					fragment = new ProfileFragment();
					break;
				case SUPPORT:
					// SUPPORT
					fragment = new SupportFragment();
					break;
				case ABOUT:
					// ABOUT
					fragment = new AboutFragment();
					break;
				case INVITE_FRIENDS:
					// INVITE_FRIENDS
					fragment = new InviteFriendsFragment();
					break;
				case SPEED_ALERTS:
					// SPEED_ALERTS
					fragment = new SpeedAlertsFragment();
					break;
				// Items without a fragment, such as MORE or LOGOUT, fall here and return null.
				default:
					fragment = null;
					break;
			}
		}
		return fragment;
	}


	
	/**
	 * Requires a current user with a yon and the drawer views set up. The cast expects the yon
	 * type's drawer background to be a GradientDrawable, whose radius is then set from the
	 * gradient_radius dimension.
	 */
	public void setYonData(){
		Yon yon = User.getCurrent().getYon();
		drawerContainer.setBackgroundResource(yon.type.drawerBgRes);
		yonLogo.setImageResource(yon.type.drawerLogoRes);
		yonName.setText(yon.name);
		GradientDrawable background = (GradientDrawable)drawerContainer.getBackground();
		background.setGradientRadius(getResources().getDimension(R.dimen.gradient_radius));
	}

	private void showLogoutDialog() {
		mDrawerLayout.closeDrawers();
		dialog(R.string.global_sure, R.string.global_logout_message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				logout();
			}
		}, new int[]{R.string.global_yes, R.string.global_no});

	}

	/**
	 * The device is unregistered on the server first. The user is cleared only in onUserLoggedOut
	 * after the server confirms, and a failure offers a retry of the whole logout.
	 */
	public void logout() {
		showLoading();
		mDrawerLayout.closeDrawers();
		retrofit.Callback<Response> callback = new retrofit.Callback<Response>() {
			@Override
			public void success(Response result, Response response) {
				hideLoading();
				onUserLoggedOut();
			}

			@Override
			public void failure(RetrofitError error) {
				hideLoading();
				tryAgain(error, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				});
			}
		};
		
	  YonBikeApplication.getClient().unregisterDevice(ApplicationHelper.getDeviceId(this), GcmBroadcastReceiver.getRegistrationId(this), callback);
	}

	/**
	 * Clears the current user and returns to the welcome screen, ending this activity.
	 */
	public void onUserLoggedOut() {
		sendEvent(R.string.category_access, R.string.action_access_logout);
		User.setCurrent(null);
		startClearTop(WelcomeActivity.class);
		finish();
	}

	@SuppressWarnings("deprecation")
	private void sendApidToApi(final int maxAttempts) {
		
		retrofit.Callback<Response> callback = new retrofit.Callback<Response>() {

			@Override
			public void failure(RetrofitError error) {
				
				if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
					MainActivity.this.forceLogout();
				} else {
					int attemptsLeft = maxAttempts - 1;
					if (attemptsLeft > 0) {
						sendApidToApi(attemptsLeft);
					} else {
						Log.d(YonBikeApplication.TAG, "nao foi possivel enviar o apid para a API");
					}
				}
			}

			@Override
			public void success(Response response, Response response2) {
				YonBikeApplication.savePreferences(LoginActivity.APID_SENT_KEY, true);
				
			}
		};
		
		YonBikeApplication.getClient().updateApid(ApplicationHelper.getDeviceId(this), GcmBroadcastReceiver.getRegistrationId(this), YonBikeApplication.PLATFORM, callback);

	}

 
}
