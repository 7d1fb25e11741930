/*
 * Hosts the list of shares made with the current user, either in one pane or beside a detail pane
 * when the layout provides one. Picking a share saves its owner's username to the app preferences.
 * When a network is connected, it then opens ShareListActivity for that share ID; otherwise a
 * toast reports no connection. Removals from the list are routed through this activity to the list
 * fragment, and the Up button returns to the dashboard.
 */
package com.dordero.android.idriveonline.sharelist;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dordero.android.idriveonline.BrandingFragment;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;

import util.AppPrefs;
import util.AppUtils;
import app.util.HttpDiskCache;

public class ShareHistoryListActivity extends IDriveActivity implements ShareListFragment.ShareSelectionListener {

	/**
	 * Set in onCreate to true when the inflated layout contains the detail container.
	 */
	private boolean hasDetailPane = false;
	private ProgressDialog progressDialog = null;
	/**
	 * When true, showPane leaves out the detail fragment in two-pane mode and the list fragment in
	 * single-pane mode.
	 */
	private boolean detailDisabled = false;
	public HttpDiskCache shareState = null;

	/**
	 * Each container is filled only while empty, so calling this again does not add a second
	 * fragment. Two-pane mode adds the list plus a BrandingFragment in the detail slot;
	 * single-pane mode adds the list only.
	 */
	private void showPane(boolean isDetailPresent) {

		if (isDetailPresent) {
			FragmentManager fm = getSupportFragmentManager();
			if (fm.findFragmentById(R.id.id_listfragment) == null) {

				Fragment fragment = new ShareListFragment();
				fm.beginTransaction().add(R.id.id_listfragment, fragment).commit();
			}

			fm = getSupportFragmentManager();

			if (fm.findFragmentById(R.id.id_detailfragment) == null) {
				if (!detailDisabled) {
					Fragment fragment = new BrandingFragment();
					fm.beginTransaction().add(R.id.id_detailfragment, fragment).commit();
				}
			}
		} else {
			FragmentManager fm = getSupportFragmentManager();
			if (!detailDisabled) {
				if (fm.findFragmentById(R.id.id_listfragment) == null) {
					Fragment fragment = new ShareListFragment();
					fm.beginTransaction().add(R.id.id_listfragment, fragment).commit();
				}
			}
		}
	}
	
	private void returnToDashboard() {
		Intent intent = new Intent(this, DashboardActivityNew.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onShareItemSelected(int position, String username, String shareID) {

		SharedPreferences pref = AppPrefs.getPrefs();
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("shareusername", username);
		// apply saves in the background, but the in-memory preferences already hold the username
		// when the next activity starts.
		editor.apply();

		// Without a connection, the username is still saved but no screen opens.
		if(AppUtils.isNetworkConnected(getApplicationContext())){
			Intent intent = new Intent(this, ShareListActivity.class);
			intent.putExtra("shareid", shareID);
			intent.putExtra("fromSharedWithMe",true);
			startActivity(intent);
		}else{
			Toast.makeText(getApplicationContext(), AppUtils.getNoInternetMessage(getApplicationContext()), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Expects the list fragment to be present in its container; the fragment performs the removal
	 * itself.
	 */
	public void updateListItem (String shareID, int position) {

		ShareListFragment fragment = (ShareListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);

		fragment.deleteShareAt(shareID, position);

	}

	/**
	 * The same removal, under the name ShareHistoryListAdaptor calls.
	 */
	public void deleteListItem(String shareID, int position) {
		updateListItem(shareID, position);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState,this.getClass().getName());
		setContentView(R.layout.main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.shared_with_me);
		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(toolbar);

		// Get a support ActionBar corresponding to this toolbar
		ActionBar ab = getSupportActionBar();

		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);

		}
		AppUtils.setStatusBarColor(this.getWindow(),ContextCompat.getColor(this, R.color.statusbar_color));

		// The mode is chosen by whether the layout just set contains the detail container.
		boolean isDetailPresent = findViewById(R.id.id_detailfragment) != null;
		hasDetailPane = isDetailPresent;

		showPane(isDetailPresent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{

		// Exceptions thrown while the superclass tears down are printed and not rethrown.
		try{
			super.onDestroy();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// Up starts the dashboard and finishes this activity, and the superclass result is still
		// returned afterwards.
		if (item.getItemId() == android.R.id.home) {
			returnToDashboard();
		}

		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onResume() {
        super.onResume();

		// Runs after the superclass resume, each time the activity returns to the foreground.
		AppUtils.initDatabase(getApplicationContext());

    }

    /**
     * The body is empty and the superclass is not called, so nothing is written to the state
     * bundle.
     */
    @Override
	public void onSaveInstanceState(Bundle state)
	{
	}
}
