/*
 * Provides a form for changing the password. The send menu item runs Saripaar validation over the
 * three password fields. On success, changePassword copies them into a ChangePasswordBody and
 * sends it through the client's resetPassword with this activity as the callback. Success shows a
 * toast and closes the screen; failure shows the error in a dialog with only an OK button.
 */
package br.com.renretra.yonbike.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.model.ChangePasswordBody;
import br.com.renretra.yonbike.util.SimpleValidationListener;

import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangePasswordActivity extends BaseActivity implements retrofit.Callback<Response> {

  @NotEmpty(messageResId = R.string.activity_new_password_password_required)
  private EditText currentPassword;

  @Password(messageResId = R.string.activity_new_password_password_required)
  private EditText newPassword;

  @ConfirmPassword(messageResId = R.string.activity_new_password_confirm_new_password_invalid)
  private EditText confirmNewPassword;


  private Validator validator;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_new_password);

    currentPassword = (EditText) findViewById(R.id.field_current_password);
    newPassword = (EditText) findViewById(R.id.field_new_password);
    confirmNewPassword = (EditText) findViewById(R.id.field_confirm_new_password);

    validator = new Validator(this);
    validator.setValidationListener(new SimpleValidationListener() {
      @Override
      public void onValidationSucceeded() {
        changePassword();
      }
    });
  }

  private void changePassword() {
    // Showing the overlay makes isLoading true, which blocks further sends until success or
    // failure hides it.
    showLoading();
    ChangePasswordBody changePasswordBody = new ChangePasswordBody();
    changePasswordBody.currentPassword = currentPassword.getText().toString();
    changePasswordBody.password = newPassword.getText().toString();
    changePasswordBody.passwordConfirmation = confirmNewPassword.getText().toString();

    YonBikeApplication.getClient().resetPassword(changePasswordBody, this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.send, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean itemSelected;

    if (item.getItemId() == R.id.action_send && !isLoading()) {
      validator.validate();
      itemSelected = true;
    } else {
      itemSelected = super.onOptionsItemSelected(item);
    }

    return itemSelected;
  }

  @Override
  public void success(Response response, Response response2) {
    hideLoading();
    toast(R.string.action_reset_password_change);
    finish();
  }

  @Override
  public void failure(RetrofitError error) {
    hideLoading();
    // The null listener means OK just dismisses the dialog; unlike AddYonActivity there is no
    // retry.
    dialog(R.string.error_title, getErrorMessage(error), null, R.string.global_ok);
  }
}
