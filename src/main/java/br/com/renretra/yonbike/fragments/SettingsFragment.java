/*
 * Loads one Yon's alert, sharing, spy, fitness, GPS-mode and frequency settings from the server,
 * lets the user edit them, and saves them back. onActivityCreated starts requestYonConfig, whose
 * answer goes to setDataAndConfigureViews to fill the widgets. That method then reveals the
 * configurations container, which is what enables the send menu action. Saving reads the widgets
 * back in getSelectedConfig, posts them, then refetches the Yon and stores it on the current user.
 * Both frequencies live between these steps as Integer view tags in seconds. Send frequency is
 * converted to and from minutes only at the server boundary.
 */
package br.com.renretra.yonbike.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.adapters.GpsModeAdapter;
import br.com.renretra.yonbike.dialogs.FrequencyChooserDialog;
import br.com.renretra.yonbike.model.GPSMode;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.model.YonSettings;
import br.com.renretra.yonbike.model.YonType;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Tela de configurações de alertas e modo espião.
 */
public class SettingsFragment extends BaseFragment {

    /**
     * Lower bounds enforced by the chooser listeners: a send frequency below one minute becomes 60
     * seconds, and a storage frequency below 5 seconds becomes 5.
     */
    private static final int SEND_FREQUENCY_MIN_MINUTES = 1;
    private static final int STORAGE_FREQUENCY_MIN_SECONDS = 5;
    /**
     * MINUTE_IN_SECONDS also serves as the minutes-per-hour modulus in updateFrequencyText, which
     * works only because both are 60.
     */
    private static final int HOUR_IN_SECONDS = 60 * 60;
    private static final int MINUTE_IN_SECONDS = 60;
    /**
     * Its visibility doubles as the loaded flag: it is VISIBLE only after a successful fetch and
     * GONE after a failed one, and onOptionsItemSelected refuses to save unless it is VISIBLE.
     */
    private View configurationsContainer;
    private SwitchCompat enableAlertsSwitch;
    private SwitchCompat enableFencesAlertsSwitch;
    private SwitchCompat enableCrashAlertSwitch;
    private SwitchCompat enablePushAlertsSwitch;
    private SwitchCompat enableEmailAlertsSwitch;
    private SwitchCompat enableShareSwitch;
    /**
     * These two views hold the current values as Integer tags in seconds; getSelectedConfig and
     * the chooser dialogs read the tags, never the displayed text.
     */
    private TextView sendFrequencyTextView;
    private TextView storageFrequencyTextView;
    private SwitchCompat enableSpyModeSwitch;
    private SwitchCompat enableFitnessModeSwitch;
    private Spinner gpsModeSpinner;
    private View gpsModeViewContainer;
    private View frequencySettingsView;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        this.frequencySettingsView = view.findViewById(R.id.view_frequency_settings);
        this.gpsModeViewContainer = view.findViewById(R.id.view_gps_mode_settings);

        this.configurationsContainer = view.findViewById(R.id.container_config);
        this.enableAlertsSwitch = (SwitchCompat) view.findViewById(R.id.switch_alerts_enable);
        this.enableFencesAlertsSwitch = (SwitchCompat) view.findViewById(R.id.switch_alerts_enable_fences);
        this.enableCrashAlertSwitch = (SwitchCompat) view.findViewById(R.id.switch_alerts_enable_crash_alert);
        this.enablePushAlertsSwitch = (SwitchCompat) view.findViewById(R.id.switch_alerts_enable_push);
        this.enableEmailAlertsSwitch = (SwitchCompat) view.findViewById(R.id.switch_alerts_enable_email);

        this.enableShareSwitch = (SwitchCompat) view.findViewById(R.id.switch_enable_share);
        this.sendFrequencyTextView = (TextView) view.findViewById(R.id.text_send_frequency);
        TextView sendFrequencyLabel = (TextView) view.findViewById(R.id.label_send_frequency);
        this.storageFrequencyTextView = (TextView) view.findViewById(R.id.text_storage_frequency);
        TextView storageFrequencyLabel = (TextView) view.findViewById(R.id.label_storage_frequency);
        // Value and label open the same chooser; the listener instances are separate but hold no
        // state.
        this.storageFrequencyTextView.setOnClickListener(new StorageFrequencyClickListener());
        storageFrequencyLabel.setOnClickListener(new StorageFrequencyClickListener());
        this.sendFrequencyTextView.setOnClickListener(new SendFrequencyClickListener());
        sendFrequencyLabel.setOnClickListener(new SendFrequencyClickListener());
        TextView configSpyModeLabelTextView = (TextView) view.findViewById(R.id.text_label_config_spy_mode);
        this.enableSpyModeSwitch = (SwitchCompat) view.findViewById(R.id.switch_enable_spy_mode);
        this.enableFitnessModeSwitch = (SwitchCompat) view.findViewById(R.id.switch_enable_fitness_mode);
        this.enableFitnessModeSwitch.setOnCheckedChangeListener(new EnableFitnessModeCheckedChangeListener());
        TextView configFitnessModeLabelTextView = (TextView) view.findViewById(R.id.text_label_fitness);
        this.gpsModeSpinner = (Spinner) view.findViewById(R.id.spinner_gps_mode);
        this.gpsModeSpinner.setAdapter(new GpsModeAdapter(getActivity()));
        this.gpsModeSpinner.setOnItemSelectedListener(new GpsModeSpinnerItemSelectedListener());

        // Spy, crash-alert and fitness visibility is decided once from the Yon type here, while
        // the GPS-mode and frequency sections are recomputed as values change; hidden switches
        // still send their checked state in getSelectedConfig.
        if (getCurrentYon().type.shouldDisplaySpyModeOnSettings()) {
            configSpyModeLabelTextView.setVisibility(View.VISIBLE);
            this.enableSpyModeSwitch.setVisibility(View.VISIBLE);
        } else {
            configSpyModeLabelTextView.setVisibility(View.GONE);
            this.enableSpyModeSwitch.setVisibility(View.GONE);
        }

        if (getCurrentYon().type.shouldDisplayCrashAlertSettings()) {
            enableCrashAlertSwitch.setVisibility(View.VISIBLE);
        } else {
            enableCrashAlertSwitch.setVisibility(View.GONE);
        }

        if (getCurrentYon().type.shouldDisplayFitnessModeSettings()) {
            configFitnessModeLabelTextView.setVisibility(View.VISIBLE);
            this.enableFitnessModeSwitch.setVisibility(View.VISIBLE);
        } else {
            configFitnessModeLabelTextView.setVisibility(View.GONE);
            this.enableFitnessModeSwitch.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each time this runs, the widgets are overwritten with server values when the answer
        // arrives, replacing any unsaved edits.
        requestYonConfig();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.send, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saving is ignored while a request is running or before settings have loaded, so
        // getSelectedConfig never unboxes a missing frequency tag, which would throw a
        // NullPointerException.
        if (item.getItemId() == R.id.action_send && !isLoading() && displayingConfigurationsContainer()) {
            saveYonConfig();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Requisita as configurações deste Yon do servidor.
     **/
    private void requestYonConfig() {
        showLoading();
        Callback<YonSettings> callback = new Callback<YonSettings>() {
            @Override
            public void success(YonSettings yonConfig, Response response) {
                // As when saving, an answer that comes after the fragment left its activity is
                // dropped.
                if (getActivity() == null || getActivity().isFinishing()) return;
                setDataAndConfigureViews(yonConfig);
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() == null || getActivity().isFinishing()) return;
                // Hiding the container here keeps saving disabled until a retry succeeds.
                configurationsContainer.setVisibility(View.GONE);
                hideLoading();
                // The retry listener calls requestYonConfig again, which shows loading and repeats
                // the whole fetch.
                tryAgain(error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestYonConfig();
                    }
                });
            }
        };
        YonBikeApplication.getClient().getYonSettings(User.getCurrent().getYon().id, callback);
    }

    /**
     * Salva as configurações deste Yon no servidor e atualiza os dados na aplicação.
     */
    private void saveYonConfig() {
        showLoading();
        // The widget state is captured before the request, so changes made while the save is in
        // flight are not part of this upload.
        YonSettings newConfig = getSelectedConfig();

        Callback<Response> callback = new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                // A successful save only confirms the upload; the Yon is fetched again so the
                // user's cached Yon matches the server, and loading stays shown until this second
                // call ends.
                YonBikeApplication.getClient().getYon(getCurrentYon().id, new Callback<Yon>() {
                    @Override
                    public void success(Yon yon, Response response) {
                        onSettingsUpdateSuccess(yon);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        onSettingsUpdateError(error);
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                onSettingsUpdateError(error);
            }
        };
        YonBikeApplication.getClient().setYonSettings(User.getCurrent().getYon().id, newConfig, callback);
    }

    /**
     * Handles failures of both the save and the follow-up fetch; retrying repeats the entire save
     * and re-reads the widgets at that moment.
     */
    private void onSettingsUpdateError(RetrofitError error) {
        // When the fragment has no live activity, nothing is touched, including the loading
        // indicator.
        if (getActivity() == null || getActivity().isFinishing()) return;

        hideLoading();
        tryAgain(error, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveYonConfig();
            }
        });
    }

    private void onSettingsUpdateSuccess(Yon yon) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        // The cached Yon is replaced before the confirmation dialog, so code reading
        // User.getCurrent() sees the saved settings.
        User.getCurrent().setYon(yon);
        dialog(R.string.fragment_settings_label, R.string.fragment_settings_success, null, R.string.global_ok);
        hideLoading();
    }

    private YonSettings getSelectedConfig() {
        YonSettings newConfig = new YonSettings();
        newConfig.enableAlerts = this.enableAlertsSwitch.isChecked();
        newConfig.enableFencesAlerts = this.enableFencesAlertsSwitch.isChecked();
        newConfig.enableCrashAlert = this.enableCrashAlertSwitch.isChecked();
        newConfig.enablePushAlerts = this.enablePushAlertsSwitch.isChecked();
        newConfig.enableEmailAlerts = this.enableEmailAlertsSwitch.isChecked();

        newConfig.enableShare = enableShareSwitch.isChecked();
        newConfig.enableSpyMode = enableSpyModeSwitch.isChecked();
        newConfig.enableFitnessMode = enableFitnessModeSwitch.isChecked();
        // The tag is in seconds and integer division truncates: 150 seconds uploads as 2 minutes.
        // The chooser clamps values to at least 60 seconds, so the result is at least 1.
        newConfig.sendFrequencyMinutes = ((Integer) sendFrequencyTextView.getTag()) / MINUTE_IN_SECONDS;
        newConfig.storageFrequencySeconds = ((Integer) storageFrequencyTextView.getTag());
        newConfig.yonId = User.getCurrent().getYon().id;
        // Devices whose type has no GPS-mode settings always send code 0; otherwise the spinner's
        // selected item is cast to GPSMode for its code.
        newConfig.gpsMode = getCurrentYon().type.shouldDisplayGPSModeSettings() ? ((GPSMode) gpsModeSpinner.getSelectedItem()).code : 0;
        return newConfig;
    }

    /**
     * Seta os dados nos componentes de visualização
     * */
    private void setDataAndConfigureViews(YonSettings yonSettings) {
        enableAlertsSwitch.setChecked(yonSettings.enableAlerts);
        enableFencesAlertsSwitch.setChecked(yonSettings.enableFencesAlerts);
        enableCrashAlertSwitch.setChecked(yonSettings.enableCrashAlert);
        enablePushAlertsSwitch.setChecked(yonSettings.enablePushAlerts);
        enableEmailAlertsSwitch.setChecked(yonSettings.enableEmailAlerts);

        enableShareSwitch.setChecked(yonSettings.enableShare);
        enableSpyModeSwitch.setChecked(yonSettings.enableSpyMode);
        // If this changes the checked state, the fitness listener runs both visibility updates
        // early; they are repeated below once the spinner is set.
        enableFitnessModeSwitch.setChecked(yonSettings.enableFitnessMode);

        // The server gives minutes but the tag holds seconds, so 5 becomes a tag of 300, shown as
        // 5 minutes.
        int sendFrequency = yonSettings.sendFrequencyMinutes * MINUTE_IN_SECONDS;

        sendFrequencyTextView.setTag(sendFrequency);
        updateFrequencyText(sendFrequencyTextView, sendFrequency);
        storageFrequencyTextView.setTag(yonSettings.storageFrequencySeconds);
        updateFrequencyText(storageFrequencyTextView, yonSettings.storageFrequencySeconds);

        // Showing the container marks the settings as loaded and enables saving.
        configurationsContainer.setVisibility(View.VISIBLE);

        // The spinner's selection listener may fire later, so the visibility updates are run
        // directly here.
        gpsModeSpinner.setSelection(GPSMode.indexOfCode(yonSettings.gpsMode));
        updateGpsModeViewContainerVisibility();
        updateFrequencySettingsVisibility();

        hideLoading();
    }

    private boolean displayingConfigurationsContainer() {
        return configurationsContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Splits seconds into hours, minutes and seconds. For 3725: sec = 5, min = (3720 / 60) % 60 =
     * 2, hour = (3725 - 125) / 3600 = 1. Zero parts are omitted, so 0 produces empty text, and
     * each appended part ends with a space.
     */
    private void updateFrequencyText(TextView textView, int valueInSeconds) {
        int sec = valueInSeconds % MINUTE_IN_SECONDS;
        int min = ((valueInSeconds - sec) / MINUTE_IN_SECONDS) % MINUTE_IN_SECONDS;
        int hour = (valueInSeconds - ((min * MINUTE_IN_SECONDS) + sec)) / HOUR_IN_SECONDS;

        StringBuilder builder = new StringBuilder();

        if (hour > 0) {
            builder.append(getString(R.string.hour_label_value, hour));
            builder.append(" ");
        }

        if (min > 0) {
            builder.append(getString(R.string.minute_label_value, min));
            builder.append(" ");
        }

        // The send frequency is chosen in whole minutes, so its seconds part is never displayed.
        if (sec > 0 && textView.getId() != sendFrequencyTextView.getId()) {
            builder.append(getString(R.string.second_label_value, sec));
            builder.append(" ");
        }

        textView.setText(builder.toString());
    }

    /**
     * The neutral button has no listener, so it only dismisses the dialog.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNeutralButton(android.R.string.ok, null);
        builder.setMessage(message);
        builder.show();
    }

    private Yon getCurrentYon() {
        return User.getCurrent().getYon();
    }

    /**
     * GPS mode is shown only for types that support it; if the type also supports fitness mode, it
     * is shown only while the fitness switch is on.
     */
    private void updateGpsModeViewContainerVisibility() {
        YonType currentYonType = getCurrentYon().type;
        if (currentYonType.shouldDisplayGPSModeSettings()) {
            if (currentYonType.shouldDisplayFitnessModeSettings()) {
                gpsModeViewContainer.setVisibility(enableFitnessModeSwitch.isChecked() ? View.VISIBLE : View.GONE);
            } else {
                gpsModeViewContainer.setVisibility(View.VISIBLE);
            }
        } else {
            gpsModeViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Frequencies are shown for supporting types. If the type also has GPS mode, they show only
     * while the GPS container is visible and the CUSTOM constant is selected, compared by
     * reference. This must run after updateGpsModeViewContainerVisibility.
     */
    private void updateFrequencySettingsVisibility() {
        YonType currentYonType = getCurrentYon().type;
        if (currentYonType.shouldDisplayFrequencySettings()) {
            if (currentYonType.shouldDisplayGPSModeSettings()) {
                if (gpsModeViewContainer.getVisibility() == View.VISIBLE) {
                    frequencySettingsView.setVisibility(gpsModeSpinner.getSelectedItem() == GPSMode.CUSTOM ? View.VISIBLE : View.GONE);
                } else {
                    frequencySettingsView.setVisibility(View.GONE);
                }
            } else {
                frequencySettingsView.setVisibility(View.VISIBLE);
            }
        } else {
            frequencySettingsView.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes both sections in the required order: the GPS container first, then frequencies.
     */
    private class EnableFitnessModeCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateGpsModeViewContainerVisibility();
            updateFrequencySettingsVisibility();
        }
    }

    /**
     * Only the frequency section depends on the chosen GPS mode.
     */
    private class GpsModeSpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            updateFrequencySettingsVisibility();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // ignore
        }
    }

    /**
     * Opens the chooser in minutes mode, seeded with the current tag.
     */
    private class SendFrequencyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            FrequencyChooserDialog dialog = new FrequencyChooserDialog();
            dialog.setType(FrequencyChooserDialog.FREQUENCY_IN_MINUTES);
            dialog.setValueSeconds((Integer)sendFrequencyTextView.getTag());
            dialog.setListener(new FrequencyChooserDialog.ChooserListener() {
                @Override
                public void didSelectInterval(int hours, int minutes, int seconds) {
                    int valueInSeconds = (hours * HOUR_IN_SECONDS) + (minutes * MINUTE_IN_SECONDS) + seconds;
                    // Clamps below one minute. A pick of 0h 0m 45s gives 45 / 60 = 0 < 1, so the
                    // value becomes 60 and the user is alerted.
                    if (valueInSeconds / MINUTE_IN_SECONDS < SEND_FREQUENCY_MIN_MINUTES) {
                        valueInSeconds = SEND_FREQUENCY_MIN_MINUTES * MINUTE_IN_SECONDS;
                        showAlert(getString(R.string.fragment_settings_send_frequency_empty_message, SEND_FREQUENCY_MIN_MINUTES));
                    }
                    // Cancelling leaves the tag and text unchanged.
                    sendFrequencyTextView.setTag(valueInSeconds);
                    updateFrequencyText(sendFrequencyTextView, valueInSeconds);
                }

                @Override
                public void cancel() {

                }
            });
            // The "missiles" string is only the FragmentManager tag for the dialog.
            dialog.show(getBaseActivity().getSupportFragmentManager(), "missiles");
        }
    }

    private class StorageFrequencyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            FrequencyChooserDialog dialog = new FrequencyChooserDialog();
            dialog.setType(FrequencyChooserDialog.FREQUENCY_IN_SECONDS);
            dialog.setValueSeconds((Integer)storageFrequencyTextView.getTag());
            dialog.setListener(new FrequencyChooserDialog.ChooserListener() {
                @Override
                public void didSelectInterval(int hours, int minutes, int seconds) {
                    // A pick of 0h 0m 3s totals 3, which is below 5, so it becomes 5 seconds and
                    // the user is alerted.
                    int valueInSeconds = (hours * HOUR_IN_SECONDS) + (minutes * MINUTE_IN_SECONDS) + seconds;
                    if (valueInSeconds < STORAGE_FREQUENCY_MIN_SECONDS) {
                        valueInSeconds = STORAGE_FREQUENCY_MIN_SECONDS;
                        showAlert(getString(R.string.fragment_settings_storage_frequency_empty_message, STORAGE_FREQUENCY_MIN_SECONDS));
                    }
                    storageFrequencyTextView.setTag(valueInSeconds);
                    updateFrequencyText(storageFrequencyTextView, valueInSeconds);
                }

                @Override
                public void cancel() {

                }
            });

            dialog.show(getBaseActivity().getSupportFragmentManager(), "missiles");
        }
    }
}
