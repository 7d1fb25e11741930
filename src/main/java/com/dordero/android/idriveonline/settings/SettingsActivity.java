package com.dordero.android.idriveonline.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;

/**
 * The settings screen: hosts SettingsPreferenceFragment in the content frame under the action bar, where its
 * dialog preferences look it up (findFragmentById(android.R.id.content)). The fragment starts system and
 * app screens through this activity and handles their results itself, so every result is passed on to it.
 */
public class SettingsActivity extends IDriveActivity {

	private static final String FRAGMENT_TAG = "settings";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "SettingsActivity");

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.settings);
		}

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsPreferenceFragment(), FRAGMENT_TAG)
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
