/*
 * Lets the user set weight and height and send them to the server, either as the last step of a
 * new registration or as an update of the current user. getUser takes the user from the activity's
 * intent extras when they hold NEW_USER_KEY, otherwise from User.getCurrent, and caches it in the
 * user field. The picker dialogs write the chosen values into the weight and height fields, and
 * sendData reads those fields when the send menu item is pressed. On success a registration
 * finishes the activity with RESULT_OK, while an update stores the returned user as current and
 * shows a toast.
 */
package br.com.renretra.yonbike.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.activities.FinishRegisterActivity;
import br.com.renretra.yonbike.activities.RegisterActivity;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.YonType;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG_WEIGHT = "weight",
			TAG_HEIGHT = "height";

	private TextView weightText,
			heightText;
	private LinearLayout weightView,
			heightView;

	/**
	 * Working copies seeded from the user in populateView and replaced by the pickers; zero or
	 * less counts as not set, and these fields, not the user object, are what gets sent.
	 */
	private float weight, height;
	private User user;

	@Override
	public View onCreateView(final LayoutInflater inflater,
	                         final ViewGroup container,
	                         final Bundle savedInstanceState) {

		// Inflated without a parent, so layout params from the container are not applied to the
		// root view.
		final View v = inflater.inflate(R.layout.fragment_profile, null);

		weightView = (LinearLayout) v.findViewById(R.id.view_weight);
		weightText = (TextView) v.findViewById(R.id.text_weight);
		weightView.setOnClickListener(this);
		heightView = (LinearLayout) v.findViewById(R.id.view_height);
		heightText = (TextView) v.findViewById(R.id.text_height);
		heightView.setOnClickListener(this);
		// Must run after the text views are looked up, since populateView writes into them.
		populateView();
		return v;
	}

	private void populateView() {
		weight = getUser().weight;
		// A value of zero or less leaves the text view unchanged, so a user with weight 0 shows no
		// formatted weight.
		if (weight > 0) {
            weightText.setText(getString(R.string.fragment_profile_weight, weight));
		}
		height = getUser().height;
		if (height > 0) {
            heightText.setText(getString(R.string.fragment_profile_height, height));
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.send, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean result;
		// While a request is running the send item goes to the superclass instead, so repeated
		// taps do not start a second request.
		if (item.getItemId() == R.id.action_send && !isLoading()) {
            handleSendAction();
            result = true;
		} else {
            result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void handleSendAction() {
		// Both values must be above zero; for example height 1.75 with weight 0 shows the
		// invalid-fields toast and sends nothing.
		if (fieldsAreValid()) {
            sendData();
		} else {
            toast(R.string.fragment_profile_invalid_fields);
		}
	}

	private void sendData() {
		showLoading();

		// One callback serves both register and update; the retry button reruns sendData, which
		// builds a new callback and chooses the endpoint again.
		final Callback<User> callback = new Callback<User>() {
			@Override
			public void failure(final RetrofitError error) {
                hideLoading();
                tryAgain(error, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
                        sendData();
					}
				});
			}

			@Override
			public void success(final User model, final Response response) {
                hideLoading();
                handleSuccess(model);
			}
		};

		if (isRegisteringUser()) {
            registerUser(callback);
		} else {
            updateUser(callback);
		}
	}

	private void registerUser(final Callback<User> callback) {
		final User user = getUser();

		final String birthDate = RegisterActivity.getBirthDateFormatted(getActivity(), user.birthDate);

		// user.password fills two parameters of register; height and weight come from the fields,
		// so values chosen in the pickers are included.
		YonBikeApplication.getClient().register(user.email, user.password, user.password,
				user.name, user.imei, user.idnt,
				height, weight, user.gender,
				birthDate, callback);
	}

	private void updateUser(final Callback<User> callback) {
		// An update sends only height and weight.
		YonBikeApplication.getClient().updateUser(height, weight, callback);
	}

	private boolean fieldsAreValid() {
		return weight > 0 && height > 0;
	}

	@Override
	public void onClick(final View v) {
		// Clicks from any other view fall through the switch and are ignored.
		switch (v.getId()) {
			case R.id.view_weight:
				showWeightPicker();
				break;
			case R.id.view_height:
				showHeightPicker();
				break;
		}
	}

	private void showWeightPicker() {
        // The current weight, possibly 0, is passed as the picker's initial value.
        FloatPickerSimpleFragment weightPicker =
                FloatPickerSimpleFragment.newInstance(199, R.string.picker_weight_label, weight);
		weightPicker.setListener(new FloatPickerSimpleFragment.FloatPickerListener() {
			@Override
			public void onFloatPicked(final float selectedValue) {
				// Only the field and the label change; nothing is sent until the send action runs.
				weight = selectedValue;
                weightText.setText(getString(R.string.fragment_profile_weight, weight));
			}
		});
        weightPicker.show(getChildFragmentManager(), TAG_WEIGHT);
	}

	private void showHeightPicker() {
		final FloatPickerFragment heightPicker =
				FloatPickerFragment.newInstance(2, R.string.picker_height_label, height);
		heightPicker.setListener(new FloatPickerFragment.FloatPickerListener() {
			@Override
			public void onFloatPicked(final float selectedValue) {
				height = selectedValue;
                heightText.setText(getString(R.string.fragment_profile_height, height));
			}
		});
        heightPicker.show(getChildFragmentManager(), TAG_HEIGHT);
	}

	private void handleSuccess(final User user) {
		if (isRegisteringUser()) {
			// A registration does not set the returned user as current; it only reports RESULT_OK
			// and closes the activity.
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		} else {
            sendEvent(R.string.category_update, R.string.action_update_user);
			// The server's user becomes both the global current user and this fragment's cached
			// user, so later getUser calls return it.
			User.setCurrent(user);
			this.user = user;
            toast(R.string.fragment_profile_update_success, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Resolved lazily once and then cached, so later changes to User.getCurrent are not seen until
	 * handleSuccess replaces the field.
	 */
	public User getUser() {
        if (user == null) {
            if (isRegisteringUser()) {
                user = (User)getIntentExtras().getSerializable(FinishRegisterActivity.NEW_USER_KEY);
            } else {
                user = User.getCurrent();
            }
        }
        return user;
	}

	public YonType getType() {
		return (YonType) getIntentExtras().getSerializable(FinishRegisterActivity.YON_TYPE_KEY);
	}

	/**
	 * Registration mode depends only on NEW_USER_KEY being present in the activity's intent
	 * extras; null extras mean update mode.
	 */
	private boolean isRegisteringUser() {
		final Bundle extras = getIntentExtras();
		return extras != null && extras.containsKey(FinishRegisterActivity.NEW_USER_KEY);
	}

	private Bundle getIntentExtras() {
		return getActivity().getIntent().getExtras();
	}
}
