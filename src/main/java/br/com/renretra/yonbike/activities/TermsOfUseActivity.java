/*
 * Shows the terms of use, either for acceptance or just for reading. startForResult opens it under
 * REQUEST_ACCEPT_TERMS with the accept button, which returns RESULT_OK. start sets
 * KEY_HIDE_ACCEPT, hiding the button and its prompt, and expects no result. The send menu item
 * shares the terms text through any app that handles a plain-text send.
 */
package br.com.renretra.yonbike.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import br.com.renretra.yonbike.R;

public class TermsOfUseActivity extends BaseActivity {

	public static final int REQUEST_ACCEPT_TERMS = 531;
	private static final String KEY_HIDE_ACCEPT = "KEY_HIDE_ACCEPT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_of_use);
		// A missing extra reads as false, so the accept controls show unless the screen was opened
		// with start.
		if (getIntent().getBooleanExtra(KEY_HIDE_ACCEPT, false)) {
			findViewById(R.id.button_accept).setVisibility(View.GONE);
			findViewById(R.id.text_read_and_accept).setVisibility(View.GONE);
		}
	}

	/**
	 * Leaving with back instead gives the caller the default RESULT_CANCELED.
	 */
	public void accept(View v) {
		// Finaliza a activity com o resultado OK
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.send_email, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_send) {
			sendTermsViaEmail();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The body is the full terms string resource. The chooser is shown on each send rather than
	 * going straight to a default app.
	 */
	private void sendTermsViaEmail() {
		final Resources resources = getResources();
		final String emailSubject = resources.getString(R.string.activity_terms_of_use_subject);
		final String chooserTitle = resources.getString(R.string.activity_terms_of_use_chooser);

		// new Intent Action_SEND
		final Intent intent = new Intent(Intent.ACTION_SEND);

		// Define o tipo do intent como texto simples
		intent.setType("text/plain");

		// Adiciona o assunto
		intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

		// Adiciona o texto do email
		intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.terms_of_use));

		// Inicia o chooser para envio do email
		startActivity(Intent.createChooser(intent, chooserTitle));
	}

	public static void startForResult(final Activity activity) {
		final Intent intent = new Intent(activity, TermsOfUseActivity.class);
		activity.startActivityForResult(intent, REQUEST_ACCEPT_TERMS);
	}

	public static void start(final Activity activity) {
		final Intent intent = new Intent(activity, TermsOfUseActivity.class);
		intent.putExtra(KEY_HIDE_ACCEPT, true);
		activity.startActivity(intent);
	}
}
