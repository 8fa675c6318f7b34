/*
 * Shows the activation date and remaining time of the Yon passed in the launching intent under
 * YON_KEY. It also has a click handler that opens a website in the browser.
 */
package br.com.renretra.yonbike.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.views.YonTextView;

public class CreditsActivity extends BaseActivity {

  public static final String YON_KEY = "yon_key";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_credits);

    YonTextView activationDate = (YonTextView) findViewById(R.id.activation_date);
    YonTextView timeLeftTextView = (YonTextView) findViewById(R.id.time_left);

    // The extra must be present: a null Yon throws at the log line below.
    Yon yon = (Yon) getIntent().getSerializableExtra(YON_KEY);
    Log.d("YON","Yon activation "+yon.name);

    activationDate.setText(yon.getActivationDateFormatted(this));
    timeLeftTextView.setText(yon.getTimeLeft(this));
  }

  /**
   * It takes a View, which is the signature a layout onClick attribute needs.
   */
  public void renretraSite(View v) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/"));
    startActivity(intent);
  }
}
