package com.dordero.android.idriveonline;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * The passcode screen opened from settings: hosts PasscodeScreenFragment (turn the passcode on or off,
 * change it, set the timeout), which sets up the toolbar and starts LockActivity through this activity.
 */
public class PasscodeScreenActivity extends IDriveActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "PasscodeScreenActivity");
		setContentView(R.layout.activity_settings);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.settings_container, new PasscodeScreenFragment())
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
