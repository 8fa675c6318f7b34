/*
 * Shows the yons map layout on top of BaseActivity's common setup.
 */
package br.com.renretra.yonbike.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import br.com.renretra.yonbike.R;

public class YonsTrackerActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_yons_map);
  }

  /**
   * Starts this screen from any context with a plain intent that carries no extras.
   */
  public static void start(Context context) {
    context.startActivity(new Intent(context, YonsTrackerActivity.class));
  }


}
