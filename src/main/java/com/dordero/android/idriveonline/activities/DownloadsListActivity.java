package com.dordero.android.idriveonline.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.fragments.DownloadsListFragment;

import app.util.AppUtils;

/**
 * Screen of the downloads in progress, opened from the "restoring" bars of the file lists and from
 * the restore notifications. It hosts DownloadsListFragment, which lists the queued downloads,
 * shows their progress and closes this screen when none is left.
 */
public class DownloadsListActivity extends IDriveActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.downloads_list_activity);

		AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.downloads_text);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}

		if (getSupportFragmentManager().findFragmentById(R.id.id_listfragment) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.id_listfragment, new DownloadsListFragment()).commit();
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
