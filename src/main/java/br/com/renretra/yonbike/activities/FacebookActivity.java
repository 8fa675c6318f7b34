package br.com.renretra.yonbike.activities;

import br.com.renretra.yonbike.R;

import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLoginListener;

/**
 * Base for screens that share through Facebook: signs in with SimpleFacebook and hands the
 * result to sucessFacebook or failureFacebook. Login results reach SimpleFacebook through
 * BaseActivity.onActivityResult.
 */
public abstract class FacebookActivity extends BaseActivity {

	/**
	 * True from a login the user asked for until the subclass marks it handled through
	 * clearButtonPressed().
	 */
	private static boolean isButtonPressed = false;

	public static boolean getIsButtonPressed() {
		return isButtonPressed;
	}

	/**
	 * Marks the pending button press as handled.
	 */
	public static void clearButtonPressed() {
		isButtonPressed = false;
	}

	/**
	 * Called with the access token once the Facebook login succeeds.
	 */
	public abstract void sucessFacebook(String facebookToken);

	/**
	 * Called when the Facebook login fails, is refused or throws.
	 */
	public abstract void failureFacebook(Exception e);

	public boolean isConnected() {
		return SimpleFacebook.getInstance(this).isLogin();
	}

	/**
	 * Null while there is no Facebook session.
	 */
	public String getFacebookToken() {
		return SimpleFacebook.getInstance(this).getToken();
	}

	/**
	 * Starts the Facebook login asked for by the user; the answer arrives in sucessFacebook or
	 * failureFacebook.
	 */
	public void login() {
		isButtonPressed = true;
		SimpleFacebook.getInstance(this).login(new OnLoginListener() {

			@Override
			public void onThinking() {
				showLoading();
			}

			@Override
			public void onLogin() {
				hideLoading();
				sucessFacebook(getFacebookToken());
			}

			@Override
			public void onNotAcceptingPermissions(Permission.Type type) {
				hideLoading();
				failureFacebook(new Exception(getString(R.string.error_facebook_onNotAcceptingPermissions)));
			}

			@Override
			public void onFail(String reason) {
				hideLoading();
				failureFacebook(new Exception(reason));
			}

			@Override
			public void onException(Throwable throwable) {
				hideLoading();
				failureFacebook(throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
			}
		});
	}
}
