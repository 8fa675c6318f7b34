/*
 * Routes the app launch on at once: a user with a stored API token goes to MainActivity, anyone
 * else to WelcomeActivity.
 */
package br.com.renretra.yonbike.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import br.com.renretra.yonbike.model.User;

public class SplashActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getSupportActionBar().hide();

		skip();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public void skipTutorial(View v) {
		skip();
	}

	/**
	 * Shared by onCreate and the skip button; finish removes the splash so back does not return to
	 * it.
	 */
	private synchronized void skip() {
		User user = User.getCurrent();

		if (user != null && !TextUtils.isEmpty(user.apiToken)) {
			startClearTop(MainActivity.class);
		} else {
			startClearTop(WelcomeActivity.class);
		}
		finish();
	}
}
