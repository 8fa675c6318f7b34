/*
 * Provides a form for registering a device. The send menu item runs Saripaar validation on the
 * annotated imei and name fields. On success, validateFieldValuesAndAddYon checks the IMEI length,
 * parses idnt and calls addYon with this activity as the callback. A successful call returns the
 * created Yon to the caller under YON_KEY with RESULT_OK; a failed one offers a retry dialog that
 * resubmits.
 */
package br.com.renretra.yonbike.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.util.SimpleValidationListener;

import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddYonActivity extends BaseActivity implements retrofit.Callback<Yon> {

  /**
   * The request code a caller passes to startActivityForResult to start this screen and pick up
   * its result.
   */
  public static final int  ADD_YON_REQUEST = 871;
  public static final String YON_KEY = "yon";
  @NotEmpty(messageResId = R.string.activity_add_yon_imei_required)
  private EditText imei;

  private EditText idnt;

  @NotEmpty(messageResId = R.string.activity_add_yon_name_required)
  private EditText name;

  private Validator validator;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_yon);

    imei = (EditText) findViewById(R.id.input_imei);
    idnt = (EditText) findViewById(R.id.input_idnt);
    name = (EditText) findViewById(R.id.input_name);

    validator = new Validator(this);
    validator.setValidationListener(new SimpleValidationListener() {

      @Override
      public void onValidationSucceeded() {
        validateFieldValuesAndAddYon();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.send, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean itemSelected;

    // The isLoading check ignores taps while a request is in flight, so addYon is not sent twice.
    if (item.getItemId() == R.id.action_send && !isLoading()) {
      validator.validate();
      itemSelected = true;
    } else {
      itemSelected = super.onOptionsItemSelected(item);
    }

    return itemSelected;
  }

  public void showImeiTutorial(View v) {
    startClearTop(TutorialActivity.class);
  }

  protected void validateFieldValuesAndAddYon() {
    int imeiLenght = getResources().getInteger(R.integer.imei_length);

    // The required length comes from R.integer.imei_length; Saripaar only checks that the field is
    // non-empty.
    if (imei.length() != imeiLenght) {
      imei.requestFocus();
      imei.setError(getString(R.string.activity_add_yon_imei_required_length, imeiLenght));
    } else {
      Integer idntValue = null;
      try {
        // idnt is read as hexadecimal, so "1A" gives 26. Empty or invalid text leaves idntValue
        // null, and null is still sent to addYon.
        idntValue = Integer.parseInt(idnt.getText().toString(), 16);
      } catch (Exception e) {
        e.printStackTrace();
      }
      showLoading();
      YonBikeApplication.getClient().addYon(imei.getText().toString(), name.getText().toString(), idntValue, this);
    }
  }

  @Override
  public void failure(RetrofitError error) {
    hideLoading();
    tryAgain(error, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // A retry skips Saripaar but repeats the length check and the hex parse on the current
        // field contents.
        validateFieldValuesAndAddYon();
      }
    });
  }

  @Override
  public void success(Yon yon, Response response) {
    sendEvent(R.string.category_registration, R.string.action_registration_yon);
    toast(R.string.activity_add_yon_success);
    Intent result = new Intent();
    result.putExtra(YON_KEY, yon);
    setResult(RESULT_OK, result);
    finish();
  }
}
