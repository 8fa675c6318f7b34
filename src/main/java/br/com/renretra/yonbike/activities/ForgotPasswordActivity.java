/*
 * Collects an email address, checks it against the Saripaar annotations on the field, and asks the
 * API client to reset that account's password. The send menu action starts validation, and only a
 * successful validation calls resetPassword, which shows the loading state and passes this
 * activity as the Retrofit callback. On failure, tryAgain offers a retry that repeats the same
 * request. On success, a dialog is shown whose OK button closes the activity.
 */
package br.com.renretra.yonbike.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.util.SimpleValidationListener;

import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgotPasswordActivity extends UnsignedBaseActivity implements retrofit.Callback<Response> {

	private Validator validator;

	/**
	 * Both checks run on each validate call, and a failing check reports the given string resource
	 * as its message.
	 */
	@Email(messageResId = R.string.activity_forgot_password_invalid)
	@NotEmpty(messageResId = R.string.activity_forgot_password_required)
	private EditText email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		email = (EditText) findViewById(R.id.field_email);

		// The Validator reads the annotated fields of this activity, so email must be assigned
		// before validate runs. Only success is overridden here; failure handling is whatever
		// SimpleValidationListener provides.
		validator = new Validator(this);
		validator.setValidationListener(new SimpleValidationListener() {
			@Override
			public void onValidationSucceeded() {
				resetPassword();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int id = item.getItemId();

		// The isLoading check ignores taps while a request is pending, so no second reset is sent.
		// Any other item, or a send tap during loading, falls through to the superclass.
		if (id == R.id.action_send && !isLoading()) {
			validator.validate();
		} else {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	/**
	 * The field text is read on each call, so a retry sends whatever the field holds at that
	 * moment.
	 */
	public void resetPassword() {
		showLoading();
		YonBikeApplication.getClient().resetPassword(email.getText().toString(), this);
	}

	@Override
	public void failure(RetrofitError error) {
		hideLoading();
		tryAgain(error, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				resetPassword();
			}
		});
	}

	@Override
	public void success(Response response, Response response2) {
		hideLoading();
		dialog(R.string.activity_forgot_password_success_title, R.string.activity_forgot_password_success_message, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}, new int[]{R.string.global_ok});

	}

}
