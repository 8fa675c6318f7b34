/*
 * Shows and edits the speed-alert settings of the current user's Yon: an e-mail switch, a push
 * switch and a speed limit in km/h. Once the activity is created it fetches the stored settings,
 * fills the views and shows the config container; if the fetch fails it hides the container and
 * offers a retry. The send menu action checks the limit and posts settings rebuilt from the views.
 * Every network callback returns early when the activity is gone or finishing, so views are
 * touched only while the fragment is attached.
 */
package br.com.renretra.yonbike.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.model.SpeedAlertSettings;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.util.ApplicationHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SpeedAlertsFragment extends BaseFragment {

    /**
     * Made visible after a successful load and gone after a failed one;
     * isDisplayingConfigurationContainer reads it so that send is ignored until settings have been
     * shown.
     */
    private View containerSpeedConfig;

    private SwitchCompat emailNotificationSwitch;
    private SwitchCompat pushNotificationSwitch;

    private EditText speedLimitEditText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_speed_alerts_settings, container, false);
        pushNotificationSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_enable_speed_alert_push);
        emailNotificationSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_enable_speed_alert_email);
        speedLimitEditText = (EditText) rootView.findViewById(R.id.input_speed);
        containerSpeedConfig = rootView.findViewById(R.id.container_speed_config);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestSpeedAlertsSettings();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.send, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Any other item, or send while a request is running or before the settings are shown,
        // goes to the base class.
        if (item.getItemId() == R.id.action_send && !isLoading() && isDisplayingConfigurationContainer()) {
            if (checkSpeedLimitIsValid()) {
                saveSpeedAlertSettings();
            } else {
                // The error names MAX_SPEED_IN_KMH as the bound, and the item is then passed on to
                // the base class, whose result is returned.
                speedLimitEditText.setError(getString(R.string.fragment_speed_alerts_settings_input_error, SpeedAlertSettings.MAX_SPEED_IN_KMH));
                handled = super.onOptionsItemSelected(item);
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Valid means 0 through MAX_SPEED_IN_KMH inclusive, and empty text counts as 0, so it passes;
     * "-5" parses but fails the range check, and text that Integer.valueOf rejects throws
     * NumberFormatException, which gives false.
     */
    private boolean checkSpeedLimitIsValid() {
        boolean isValid = false;
        try {
            Integer value = parseSpeedLimitValue();
            if (value >= 0 && value <= SpeedAlertSettings.MAX_SPEED_IN_KMH) {
                isValid = true;
            }
        } catch (NumberFormatException ignored) {
        }
        return isValid;
    }

    /**
     * Empty text becomes 0; any other text goes to Integer.valueOf, which throws on unparsable
     * input, so both send paths run checkSpeedLimitIsValid before reaching here.
     */
    private Integer parseSpeedLimitValue() {
        CharSequence speedLimitText = speedLimitEditText.getText();
        return TextUtils.isEmpty(speedLimitText) ? 0 : Integer.valueOf(speedLimitText.toString());
    }

    private void saveSpeedAlertSettings() {
        // The keyboard is hidden before the loading indicator is shown.
        ApplicationHelper.hideKeyboard(getActivity(), speedLimitEditText);
        showLoading();
        // The body is built from the views at the moment of the call, and the id comes from the
        // current user's Yon.
        YonBikeApplication.getClient().setYonSpeedAlertSettings(User.getCurrent().getYon().id, getSpeedAlertSettingsFromViews(), new SaveSpeedAlertSettingsCallback());
    }

    private class SaveSpeedAlertSettingsCallback implements Callback<SpeedAlertSettings> {
        @Override
        public void success(SpeedAlertSettings speedAlertSettings, Response response) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            hideLoading();
            // A confirmation dialog with a single OK button and no listener follows the successful
            // save.
            dialog(R.string.fragment_speed_alerts_label, R.string.fragment_speed_alerts_success, null, new int[]{R.string.global_ok});
        }

        @Override
        public void failure(RetrofitError error) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            hideLoading();

            // Retry reads the views again, so edits made while the dialog was open are what gets
            // sent, once checked as the send action checks them.
            tryAgain(error, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (checkSpeedLimitIsValid()) saveSpeedAlertSettings();
                    else speedLimitEditText.setError(getString(R.string.fragment_speed_alerts_settings_input_error, SpeedAlertSettings.MAX_SPEED_IN_KMH));
                }
            });
        }
    }

    /**
     * A null result still shows the container but leaves the views as they were. A limit of 0 or
     * below is shown as empty text, which parseSpeedLimitValue reads back as 0; for example 0
     * becomes "" and then 0 again. The cursor is moved to the end of the text.
     */
    private void onSpeedAlertSettingsLoaded(SpeedAlertSettings speedAlertSettings){
        containerSpeedConfig.setVisibility(View.VISIBLE);
        if (speedAlertSettings != null){
            emailNotificationSwitch.setChecked(speedAlertSettings.shouldAlertByEmail);
            pushNotificationSwitch.setChecked(speedAlertSettings.shouldAlertByPush);
            speedLimitEditText.setText(speedAlertSettings.speedLimit > 0 ? String.valueOf(speedAlertSettings.speedLimit) : "");
            speedLimitEditText.setSelection(speedLimitEditText.getText().length());
        }
    }

    /**
     * The retry listener after a failed load calls this again, which shows loading and sends a
     * fresh request.
     */
    public void requestSpeedAlertsSettings(){
        showLoading();
        YonBikeApplication.getClient().getYonSpeedAlertSettings(User.getCurrent().getYon().id, new RequestSpeedAlertsSettingsCallback());
    }

    private class RequestSpeedAlertsSettingsCallback implements Callback<SpeedAlertSettings> {
        @Override
        public void success(SpeedAlertSettings speedAlertSettings, Response response) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // The views are filled before the loading indicator is removed.
            onSpeedAlertSettingsLoaded(speedAlertSettings);
            hideLoading();
        }

        @Override
        public void failure(RetrofitError error) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // Hiding the container makes the send action a no-op until a retried load succeeds.
            containerSpeedConfig.setVisibility(View.GONE);
            hideLoading();
            tryAgain(error, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestSpeedAlertsSettings();
                }
            });
        }
    }

    /**
     * A new object is built on each call, and the speed limit comes from parseSpeedLimitValue, so
     * unparsable text throws here.
     */
    public SpeedAlertSettings getSpeedAlertSettingsFromViews(){
        SpeedAlertSettings speedAlertSettings = new SpeedAlertSettings();

        speedAlertSettings.shouldAlertByEmail = emailNotificationSwitch.isChecked();
        speedAlertSettings.shouldAlertByPush = pushNotificationSwitch.isChecked();
        speedAlertSettings.speedLimit = parseSpeedLimitValue();

        return speedAlertSettings;
    }

    public boolean isDisplayingConfigurationContainer(){
        return containerSpeedConfig.getVisibility() == View.VISIBLE;
    }
}
