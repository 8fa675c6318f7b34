package br.com.renretra.yonbike.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;

/**
 * Owns a GoogleApiClient for the Places GEO_DATA_API. The host activity must forward onStart,
 * onStop, onActivityResult and onSaveInstanceState to it.
 */
public class PlacesApiClient implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String DIALOG_ERROR = "dialog_error";
    private static final String STATE_RESOLVING_ERROR = "STATE_RESOLVING_ERROR";
    /**
     * Request code shared by the resolution intent and the error dialog. onActivityResult only
     * reacts to this value.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1275;

    private GoogleApiClient googleApiClient;
    private AppCompatActivity appCompatActivity;
    private boolean resolvingError = false;

    public PlacesApiClient(AppCompatActivity appCompatActivity, Bundle savedInstanceState) {
        this.appCompatActivity = appCompatActivity;
        // Restoring the flag keeps a recreated activity from calling connect() while a resolution
        // is still on screen.
        resolvingError = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

        googleApiClient =
                new GoogleApiClient.Builder(appCompatActivity)
                        .addApi(Places.GEO_DATA_API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
    }

    public void onStart() {
        // While resolving, connect is left to onActivityResult or to the next onStart after the
        // dialog is dismissed.
        if (!resolvingError) {
            googleApiClient.connect();
        }
    }

    public void onStop() {
        // Disconnects on every stop, and the next onStart connects again.
        googleApiClient.disconnect();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            // Handle a possible resolution request
            // We're coming back from resolving a connection failure, and the user either
            // resolved the problem or they canceled; either way, we're no longer resolving.
            resolvingError = false;
            if (resultCode == AppCompatActivity.RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!googleApiClient.isConnecting() &&
                        !googleApiClient.isConnected()) {
                    googleApiClient.connect();
                }
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Saves the resolving error state, so we can determine if they've
        // already requested a resolution.
        outState.putBoolean(STATE_RESOLVING_ERROR, resolvingError);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (!resolvingError) {

            if (connectionResult.hasResolution()) {
                try {
                    // The flag is set before launching, so further failures during the resolution
                    // do not start a second one.
                    resolvingError = true;
                    connectionResult.startResolutionForResult(appCompatActivity, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    googleApiClient.connect();
                }
            } else {
                // Show an error dialog through ErrorDialogFragment
                showErrorDialog(connectionResult.getErrorCode());
                // The flag stays true while the dialog is shown, and dismissing it clears the
                // flag.
                resolvingError = true;
            }
        }
    }

    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);

        dialogFragment.show(appCompatActivity.getSupportFragmentManager(), "errordialog");
        // show() only commits; the dialog exists once the transaction has run.
        appCompatActivity.getSupportFragmentManager().executePendingTransactions();

        dialogFragment.getDialog().setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onDialogDismissed();
                    }
                });
    }

    /* Called when the error dialog is dismissed. */
    public void onDialogDismissed() {
        // Only clears the flag and does not reconnect; the next onStart will.
        resolvingError = false;
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * The framework recreates dialog fragments through this no-argument constructor, so the
         * error code travels in the arguments bundle.
         */
        public ErrorDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = getArguments().getInt(DIALOG_ERROR);
            // A resolution started from this dialog returns with REQUEST_RESOLVE_ERROR, which
            // onActivityResult handles.
            return GooglePlayServicesUtil.getErrorDialog(errorCode,
                    getActivity(), REQUEST_RESOLVE_ERROR);
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }
}
