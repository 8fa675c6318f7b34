/*
 * Signs a user in. The login button's handler runs the Saripaar validation of the annotated email
 * and password fields. A successful validation calls login, which sends the credentials, device
 * id, GCM registration id, platform and locale to the API client, with this activity as the
 * callback. onCreate also starts GCM registration when Play Services are available and no
 * registration id is stored yet. On success the user becomes the current user and MainActivity
 * opens; on failure a retry dialog repeats login.
 */
package br.com.renretra.yonbike.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import br.com.renretra.yonbike.GcmBroadcastReceiver;
import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.util.ApplicationHelper;
import br.com.renretra.yonbike.util.SimpleValidationListener;
import br.com.renretra.yonbike.util.UIHelper;
import br.com.renretra.yonbike.views.YonButton;

import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends UnsignedBaseActivity implements retrofit.Callback<User> {

	@Email(messageResId = R.string.activity_login_email_invalid)
	@NotEmpty(messageResId = R.string.activity_login_email_required)
	private EditText email;

	@NotEmpty(messageResId = R.string.activity_login_password_required)
	private EditText password;

	private Validator validator;
	private YonButton loginButton;
	private YonButton registerButton;
	
	/**
	 * Preference key shared with MainActivity. Login stores whether a non-empty registration id
	 * went out with the request, and MainActivity reads it to decide whether to send the id again.
	 */
	public final static String APID_SENT_KEY = "apid_sent";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		email = (EditText) findViewById(R.id.field_email);
		password = (EditText) findViewById(R.id.field_current_password);

		loginButton = (YonButton) findViewById(R.id.login_button);
		registerButton = (YonButton) findViewById(R.id.register_button);

		validator = new Validator(this);
		validator.setValidationListener(new SimpleValidationListener() {

			@Override
			public void onValidationSucceeded() {
				login();
			}
		});

		// Registration starts only when the Play Services check passes and the stored id is empty.
		// An id that is obtained later is not part of the login request, but MainActivity's
		// checkApidSent sends it while the saved flag is false.
		if (GcmBroadcastReceiver.checkPlayServices(this, this)) {
		     String regid = GcmBroadcastReceiver.getRegistrationId(this);
		     if (regid.isEmpty()) {
		       GcmBroadcastReceiver.registerIdGcm(this);
		     }
		} 

		setBackground(loginButton, UIHelper.createDefaultButtonBackground(this));
		setBackground(registerButton, UIHelper.createBorderedButtonBackground(this));		
	}

	/**
	 * Bound as a click handler through its View argument. It only validates; login itself runs
	 * from the validation listener.
	 */
	public void logginPressed(View v) {
		validator.validate();
	}

	public void register(View v) {
		startClearTop(RegisterActivity.class);
	}

	public void forgotPassword(View v) {
		startClearTop(ForgotPasswordActivity.class);
	}

	@SuppressWarnings("deprecation")
	public void login() {
		showLoading();
		// The flag is saved before the request and reflects only whether an id was included. For
		// example, an empty id stores false even if the login then succeeds, so MainActivity later
		// sends the id once it exists.
		String apid = GcmBroadcastReceiver.getRegistrationId(this);
		YonBikeApplication.savePreferences(APID_SENT_KEY, !apid.isEmpty());
		YonBikeApplication.getClient().login(email.getText().toString(), password.getText().toString(), ApplicationHelper.getDeviceId(this), apid, YonBikeApplication.PLATFORM, YonBikeApplication.getLocale(), this);
	}

	@Override
	public void failure(RetrofitError error) {
		hideLoading();
		tryAgain(error, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				login();
			}
		});
	}

	@Override
	public void success(User user, Response response) {
		sendEvent(R.string.category_access, R.string.action_access_login);
		// The current user must be set before MainActivity starts, because its onCreate shows a
		// session-expired toast and finishes when no current user is present.
		User.setCurrent(user);
		startClearTop(MainActivity.class);
		finish();
	}
}
