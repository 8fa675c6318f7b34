/*
 * Shows the tutorial either to a signed-in user or as a step before registration. When
 * User.getCurrent() is non-null the skip button is hidden and no next menu item is added.
 * Otherwise the skip button and the next action both call startRegister, which opens
 * RegisterActivity and finishes this screen.
 */
package br.com.renretra.yonbike.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.model.YonType;
import br.com.renretra.yonbike.util.UIHelper;
import br.com.renretra.yonbike.views.YonButton;

public class TutorialActivity extends UnsignedBaseActivity {

	YonButton skipButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		skipButton = (YonButton) findViewById(R.id.btn_skip);

		if (userIsSigned()) {
			//esconder botão skip
			skipButton.setVisibility(View.GONE);
		} else {
			setBackground(skipButton, UIHelper.createBorderedButtonBackground(this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflator = getMenuInflater();

		if (!userIsSigned())
			inflator.inflate(R.menu.next, menu);
		return true;
	}

	public boolean userIsSigned() {
		return User.getCurrent() != null;
	}

	/**
	 * Themes by the signed-in user's Yon type when there is one, otherwise by the type the parent
	 * reads from the intent.
	 */
	@Override
	public YonType getYonType() {
		Yon yon = getYon();
		return yon != null ? yon.type : super.getYonType();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_next) {
			startRegister();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void skip(View v) {
		startRegister();
	}

	public void startRegister() {
		startClearTop(RegisterActivity.class);
		finish();
	}

}
