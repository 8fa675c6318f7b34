/*
 * Base for screens shown before sign-in that take their theme from a Yon type name in the intent.
 * onCreate applies the theme before super.onCreate and caches the type in currentYonType. Both
 * startClearTop overloads add that type's name to the launched screen's arguments, so the next
 * screen gets the same theme.
 */
package br.com.renretra.yonbike.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import br.com.renretra.yonbike.model.YonType;

public class UnsignedBaseActivity extends BaseActivity {
	protected YonType currentYonType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		applyTheme();
		super.onCreate(savedInstanceState);
	}

	@Override
	public YonType getYonType() {
		Intent intent = getIntent();
		YonType yonType;
		// The parent's type is used only when there is no intent; a missing extra is passed as
		// null to getByName.
		if (intent != null) {
			String yonTypeName = intent.getStringExtra(YON_TYPE_NAME);
			yonType = YonType.getByName(yonTypeName);
		} else {
			yonType = super.getYonType();
		}
		
		return yonType;
	}

	private void applyTheme() {
		if (currentYonType == null)
			currentYonType = getYonType();

		if (currentYonType != null) {
			applyYonTheme(currentYonType);
		}
	}

	@Override
	public void startClearTop(Class<? extends Activity> activity) {
		startClearTop(activity, null);
	}

	@Override
	public void startClearTop(Class<? extends Activity> activity, Bundle args) {
		if(args == null){
			args = new Bundle();
		}
		
		if(currentYonType != null){
			args.putSerializable(YON_TYPE_NAME, currentYonType.name());
		}
		
		super.startClearTop(activity, args);
	}
}
