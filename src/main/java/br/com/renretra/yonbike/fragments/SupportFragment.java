/*
 * Lists support actions (a FAQ page, a phone call, an e-mail, a password change and a password
 * reset), each opened from a container view through one click dispatcher. A reset first asks for
 * confirmation, then sends two independent server requests: one unregisters this device's push
 * registration and one asks for a password reset for the current user's e-mail. Per-request
 * statuses kept in a ResetPasswordManager decide what is sent again on retry. Only when both
 * requests have succeeded does the user get a toast and MainActivity's logout.
 */
package br.com.renretra.yonbike.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.renretra.yonbike.GcmBroadcastReceiver;
import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.activities.ChangePasswordActivity;
import br.com.renretra.yonbike.activities.MainActivity;
import br.com.renretra.yonbike.activities.WebViewActivity;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.util.ApplicationHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SupportFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the root's layout parameters from the XML are not applied against any
        // container.
        View convertView = inflater.inflate(R.layout.fragment_support, null);
        //frequent asks
        convertView.findViewById(R.id.container_asks).setOnClickListener(this);
        //call to
        convertView.findViewById(R.id.container_call_to).setOnClickListener(this);
        //send email to
        convertView.findViewById(R.id.container_send_email_to).setOnClickListener(this);
        //change password
        convertView.findViewById(R.id.container_change_password).setOnClickListener(this);
        //reset password
        convertView.findViewById(R.id.container_reset_password).setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Each container id maps to one action; any other id is ignored.
        switch (v.getId()) {
            case R.id.container_asks:
                goToFrequentAsks(v);
                break;
            case R.id.container_call_to:
                callToSupport(v);
                break;
            case R.id.container_send_email_to:
                sendEmailToSupport(v);
                break;
            case R.id.container_change_password:
                changePassword(v);
                break;
            case R.id.container_reset_password:
                resetPassword();
                break;
            default:
                break;
        }
    }

    private void resetPassword() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each confirmation makes a new manager whose statuses start at 0, so both
                // requests go out; a retry reuses the same instance and its statuses.
                new ResetPasswordManager().execute();
            }
        };
        dialog(R.string.fragment_support_contact_reset_password, R.string.fragment_support_contact_reset_password_confirmation, listener, new int[]{R.string.global_yes, R.string.global_no});
    }

    private class ResetPasswordManager {
        /**
         * The statuses are 1, 2 and 3, and the int fields start at 0, which means the request has
         * not been sent yet.
         */
        private static final int STATUS_REQUESTING = 1;
        private static final int STATUS_SUCCESS = STATUS_REQUESTING + 1;
        private static final int STATUS_FAILURE = STATUS_REQUESTING + 2;
        private int deviceUnregisteredStatus;
        private int passwordResetStatus;

        public void execute() {
            // Loading is shown on every call, including retries that send only one request.
            showLoading();
            // A request is sent only when its status is 0 or FAILURE, never while one is in flight
            // or after it succeeded; for example, with unregister at SUCCESS and reset at FAILURE,
            // a retry sends only resetPassword.
            if (deviceUnregisteredStatus != STATUS_SUCCESS && deviceUnregisteredStatus != STATUS_REQUESTING) {
                deviceUnregisteredStatus = STATUS_REQUESTING;
                // The device is identified by the helper's device id and the GCM registration id,
                // both read through the current activity.
                YonBikeApplication.getClient().unregisterDevice(ApplicationHelper.getDeviceId(getActivity()), GcmBroadcastReceiver.getRegistrationId(getActivity()), new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        deviceUnregisteredStatus = STATUS_SUCCESS;
                        onRequestSuccess();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        deviceUnregisteredStatus = STATUS_FAILURE;
                        onRequestFailure(error);
                    }
                });
            }
            if (passwordResetStatus != STATUS_SUCCESS && passwordResetStatus != STATUS_REQUESTING) {
                passwordResetStatus = STATUS_REQUESTING;
                YonBikeApplication.getClient().resetPassword(User.getCurrent().email, new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        passwordResetStatus = STATUS_SUCCESS;

                        onRequestSuccess();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        passwordResetStatus = STATUS_FAILURE;
                        onRequestFailure(error);
                    }
                });
            }
        }

        private void onRequestSuccess() {
            // Both callbacks call this. Only the one that finishes second finds both statuses
            // successful and acts, while the fragment is still in its activity.
            if (getActivity() != null && deviceUnregisteredStatus == STATUS_SUCCESS && passwordResetStatus == STATUS_SUCCESS) {
                toast(new int[]{R.string.activity_forgot_password_success_message});
                ((MainActivity) getActivity()).onUserLoggedOut();
            }
        }

        /**
         * When the fragment is detached nothing is shown. Otherwise loading is hidden and the
         * retry calls execute on the same instance, so the status rules above pick which requests
         * are sent again.
         */
        private void onRequestFailure(RetrofitError error) {
            if (getActivity() == null) return;
            hideLoading();
            tryAgain(error, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    execute();
                }
            });
        }
    }

    /**
     * The FAQ target travels as a serializable enum extra, and the base activity's startClearTop
     * opens the web view.
     */
    private void goToFrequentAsks(View v) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(WebViewActivity.URL_PATH_KEY, WebViewActivity.WebViewUrl.FrequentAsks);
        getBaseActivity().startClearTop(WebViewActivity.class, bundle);
    }

    private void callToSupport(View v) {
        // ACTION_CALL places the call directly, and it is used only when the helper reports
        // telephony; otherwise an error dialog with one OK button is shown.
        if (ApplicationHelper.isTelephonyEnabled(getActivity())) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // The phone number comes as a URI from a string resource.
            callIntent.setData(Uri.parse(getString(R.string.support_contact_phone_intent)));
            startActivity(callIntent);
        } else {
            dialog(R.string.error_title, R.string.error_call, null, new int[]{R.string.global_ok});
        }
    }

    private void changePassword(View v) {
        // Opens the change-password screen with no extras.
        Intent changePassword = new Intent(getActivity(), ChangePasswordActivity.class);
        startActivity(changePassword);
    }

    private void sendEmailToSupport(View v) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        String mailTo = getString(R.string.support_contact_email_intent);
        // The mail target is a URI read from a string resource and opened with ACTION_VIEW.
        intent.setData(Uri.parse(mailTo));
        try {
            // If no app handles the intent, startActivity throws ActivityNotFoundException, which
            // is caught here and shown as a toast.
            startActivity(intent);
        } catch (Exception e) {
            toast(new int[]{R.string.activity_main_email_not_found});
        }
    }
}
