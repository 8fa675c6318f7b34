package br.com.renretra.yonbike.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.renretra.yonbike.GcmBroadcastReceiver;
import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.model.YonType;
import br.com.renretra.yonbike.util.ApplicationHelper;
import br.com.renretra.yonbike.util.SimpleValidationListener;

import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Select;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sign-up screen. After the fields are valid the Yon's type is looked up by its IMEI and the terms
 * of use are accepted; types with a profile then finish the register in FinishRegisterActivity
 * (height and weight), the others register here. Either way the new account is signed in and
 * MainActivity is started.
 */
public class RegisterActivity extends UnsignedBaseActivity {

	private static final String KEY_BIRTH_DATE = "KEY_BIRTH_DATE",
			KEY_REGISTERING_YON_TYPE = "KEY_REGISTERING_YON_TYPE";

	/**
	 * Position of "female" in the gender spinner; 0 is the "choose" hint, which validation
	 * refuses, and 1 is "male".
	 */
	private static final int GENDER_FEMALE_POSITION = 2;

	@NotEmpty(messageResId = R.string.activity_register_name_required)
	private EditText name;

	@Email(messageResId = R.string.activity_login_email_invalid)
	@NotEmpty(messageResId = R.string.activity_login_email_required)
	private EditText email;

	@Password(messageResId = R.string.activity_new_password_password_required)
	private EditText password;

	@ConfirmPassword(messageResId = R.string.activity_new_password_confirm_new_password_invalid)
	private EditText confirmPassword;

	/**
	 * Only checked for emptiness here; the exact length is checked after validation succeeds, as
	 * AddYonActivity does.
	 */
	@NotEmpty(messageResId = R.string.activity_add_yon_imei_required)
	private EditText imei;

	/**
	 * Optional, typed in hexadecimal.
	 */
	private EditText idnt;

	@Select(messageResId = R.string.activity_register_gender_required)
	private Spinner gender;

	@NotEmpty(messageResId = R.string.activity_register_birth_date_required)
	private EditText birthDate;

	private Validator validator;

	/**
	 * The birthday picked in the date dialog.
	 */
	private Date birthDateValue;

	/**
	 * Type of the Yon found for the typed IMEI; decides whether the profile step follows the terms.
	 */
	private YonType registeringYonType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		name = (EditText) findViewById(R.id.field_name);
		email = (EditText) findViewById(R.id.field_email);
		password = (EditText) findViewById(R.id.field_password);
		confirmPassword = (EditText) findViewById(R.id.field_confirm_password);
		imei = (EditText) findViewById(R.id.field_imei);
		idnt = (EditText) findViewById(R.id.field_idnt);
		gender = (Spinner) findViewById(R.id.spinner_gender);
		birthDate = (EditText) findViewById(R.id.field_birth_date);

		if (savedInstanceState != null) {
			birthDateValue = (Date) savedInstanceState.getSerializable(KEY_BIRTH_DATE);
			registeringYonType = (YonType) savedInstanceState.getSerializable(KEY_REGISTERING_YON_TYPE);
		}

		validator = new Validator(this);
		validator.setValidationListener(new SimpleValidationListener() {

			@Override
			public void onValidationSucceeded() {
				searchYonType();
			}
		});

		// As on the login screen: GCM registration starts early so that an id may exist by the
		// time the new account signs in.
		if (GcmBroadcastReceiver.checkPlayServices(this, this)) {
			String regid = GcmBroadcastReceiver.getRegistrationId(this);
			if (regid.isEmpty()) {
				GcmBroadcastReceiver.registerIdGcm(this);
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
		boolean itemSelected;

		// Sending is ignored while a request is in flight, which prevents duplicate submissions.
		if (item.getItemId() == R.id.action_send && !isLoading()) {
			validator.validate();
			itemSelected = true;
		} else {
			itemSelected = super.onOptionsItemSelected(item);
		}

		return itemSelected;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(KEY_BIRTH_DATE, birthDateValue);
		outState.putSerializable(KEY_REGISTERING_YON_TYPE, registeringYonType);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == TermsOfUseActivity.REQUEST_ACCEPT_TERMS) {
				if (registeringYonType.shouldDisplayProfile()) {
					startFinishRegister();
				} else {
					register();
				}
			} else if (requestCode == FinishRegisterActivity.REQUEST_FINISH_REGISTER) {
				// The profile step has created the account.
				signIn();
			}
		}
	}

	/**
	 * Opens the date dialog for the birthday; onClick of the birthday field.
	 */
	public void pickBirthDate(View v) {
		final Calendar calendar = Calendar.getInstance();
		if (birthDateValue != null) {
			calendar.setTime(birthDateValue);
		}

		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar picked = Calendar.getInstance();
				picked.clear();
				picked.set(year, monthOfYear, dayOfMonth);
				setBirthDate(picked.getTime());
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
		dialog.show();
	}

	private void setBirthDate(Date date) {
		birthDateValue = date;
		birthDate.setError(null);
		birthDate.setText(new SimpleDateFormat(getString(R.string.format_date)).format(date));
	}

	/**
	 * Runs after validation: checks the IMEI length, then asks the server which Yon the IMEI
	 * belongs to. An unknown or taken IMEI comes back as the server's message.
	 */
	private void searchYonType() {
		int imeiLength = getResources().getInteger(R.integer.imei_length);

		if (imei.length() != imeiLength) {
			imei.requestFocus();
			imei.setError(getString(R.string.activity_add_yon_imei_required_length, imeiLength));
		} else {
			showLoading();
			YonBikeApplication.getClient().getYonType(imei.getText().toString(), new retrofit.Callback<Yon>() {
				@Override
				public void success(Yon yon, Response response) {
					hideLoading();
					registeringYonType = yon.type;
					TermsOfUseActivity.startForResult(RegisterActivity.this);
				}

				@Override
				public void failure(RetrofitError error) {
					hideLoading();
					tryAgain(error, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							searchYonType();
						}
					});
				}
			});
		}
	}

	/**
	 * The profile step registers the user with height and weight (ProfileFragment) and answers
	 * RESULT_OK.
	 */
	private void startFinishRegister() {
		Intent intent = new Intent(this, FinishRegisterActivity.class);
		intent.putExtra(FinishRegisterActivity.NEW_USER_KEY, getNewUser());
		intent.putExtra(FinishRegisterActivity.YON_TYPE_KEY, registeringYonType);
		startActivityForResult(intent, FinishRegisterActivity.REQUEST_FINISH_REGISTER);
	}

	/**
	 * Registers types without a profile step. Retry re-reads the fields.
	 */
	private void register() {
		showLoading();
		final User user = getNewUser();
		YonBikeApplication.getClient().register(user.email, user.password, user.passwordConfirmation,
				user.name, user.imei, user.idnt, user.gender,
				getBirthDateFormatted(this, user.birthDate), new retrofit.Callback<User>() {
					@Override
					public void success(User registered, Response response) {
						// Loading stays shown while the new account signs in.
						signIn();
					}

					@Override
					public void failure(RetrofitError error) {
						hideLoading();
						tryAgain(error, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								register();
							}
						});
					}
				});
	}

	/**
	 * Signs the new account in the way LoginActivity does, sending this device and its push id.
	 */
	@SuppressWarnings("deprecation")
	private void signIn() {
		showLoading();
		String apid = GcmBroadcastReceiver.getRegistrationId(this);
		// Read by MainActivity.checkApidSent, as after a login.
		YonBikeApplication.savePreferences(LoginActivity.APID_SENT_KEY, !apid.isEmpty());
		YonBikeApplication.getClient().login(email.getText().toString(), password.getText().toString(),
				ApplicationHelper.getDeviceId(this), apid, YonBikeApplication.PLATFORM, YonBikeApplication.getLocale(),
				new retrofit.Callback<User>() {
					@Override
					public void success(User user, Response response) {
						sendEvent(R.string.category_registration, R.string.action_registration_user);
						// Set before MainActivity starts; it fetches the new Yon as the current one.
						User.setCurrent(user);
						startClearTop(MainActivity.class);
						finish();
					}

					@Override
					public void failure(RetrofitError error) {
						hideLoading();
						// The account exists already, so retry only signs in again.
						tryAgain(error, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								signIn();
							}
						});
					}
				});
	}

	/**
	 * The user as typed: name, e-mail, password and confirmation, the Yon's IMEI and optional
	 * idnt, gender and birthday.
	 */
	private User getNewUser() {
		User user = new User();
		user.name = name.getText().toString();
		user.email = email.getText().toString();
		user.password = password.getText().toString();
		user.passwordConfirmation = confirmPassword.getText().toString();
		user.imei = imei.getText().toString();
		try {
			// Parsed as hexadecimal, as AddYonActivity does. Empty or invalid input leaves it null,
			// and then idnt is not sent.
			user.idnt = Integer.parseInt(idnt.getText().toString(), 16);
		} catch (NumberFormatException e) {
			user.idnt = null;
		}
		user.gender = gender.getSelectedItemPosition() == GENDER_FEMALE_POSITION ? User.GENDER_FEMALE : User.GENDER_MALE;
		user.birthDate = birthDateValue;
		return user;
	}

	/**
	 * The birthday as the API takes it (the format_api pattern, e.g. 1990-05-21). Null gives null,
	 * so the field is not sent.
	 */
	public static String getBirthDateFormatted(Context context, Date date) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(context.getString(R.string.format_api)).format(date);
	}
}
