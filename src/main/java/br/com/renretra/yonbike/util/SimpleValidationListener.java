/*
 * Gives Saripaar validation listeners one failure handler. Each error message is shown on its
 * view, inline where the view supports setError and as a short toast otherwise, and focus then
 * moves to the first failing view. Subclasses still supply the success handling.
 */
package br.com.renretra.yonbike.util;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;

import java.util.List;

public abstract class SimpleValidationListener implements Validator.ValidationListener {
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(view.getContext());

            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else if (view instanceof CheckBox) {
                ((CheckBox) view).setError(message);
            } else if (view instanceof Spinner) {
                // A Spinner has no setError, so the message goes on its selected row when that row
                // is a TextView; a null or other row falls back to a toast.
                View selectedView = ((Spinner) view).getSelectedView();
                if (selectedView instanceof TextView) {
                    ((TextView) selectedView).setError(message);
                } else {
                    showErrorToast(view.getContext(), message);
                }
            } else {
                showErrorToast(view.getContext(), message);
            }
        }

        // Expects at least one error, since get(0) on an empty list throws; focusing the first one
        // brings the earliest reported error into view.
        errors.get(0).getView().requestFocus();
    }

    private void showErrorToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
