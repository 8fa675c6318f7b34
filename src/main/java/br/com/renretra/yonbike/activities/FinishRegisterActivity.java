/*
 * Shows the finish-register layout. The keys and request code are public for callers, but onCreate
 * reads none of them.
 */
package br.com.renretra.yonbike.activities;

import android.os.Bundle;

import br.com.renretra.yonbike.R;

public class FinishRegisterActivity extends BaseActivity {

    public static final String NEW_USER_KEY = "new_user";
    public static final String YON_TYPE_KEY = "yon_type";
    public static final int REQUEST_FINISH_REGISTER = 7398;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_register);
    }

}
