/*
 * Shows sharing in two action-bar tabs. Index 0 lists links the user has shared
 * (SharedLinksFragment) and index 1 lists shares made with the user (ShareListFragment). Selecting
 * a tab builds a new fragment and places it in the activity's content view. The selected index is
 * saved to app preferences under "activeTab" when leaving by Back or Up, and onCreate reads it
 * back, so the screen reopens on that tab. Taps in either list open ShareListActivity when a
 * network is connected, with extras naming which list the share came from.
 */
package com.dordero.android.idriveonline.sharelist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;

import util.AppPrefs;
import util.AppUtils;

public class SharedWithMeTabActivity  extends IDriveActivity implements
		ActionBar.TabListener, ShareListFragment.ShareSelectionListener,SharedLinksFragment.SharedLinkClickListener {

	/**
	 * Tab labels, in the same order as the positions handled by onTabSelected.
	 */
	private String[] tabTitles;
	SharedLinksFragment sharedByMeFragment = null;
	ShareListFragment sharedWithMeFragment = null;

	/**
	 * This key is used for both the preferences entry and the saved-state bundle.
	 */
	public static String ACTIVE_TAB_KEY = "activeTab";

	/**
	 * Saves the current tab before leaving so onCreate can restore it, then starts the dashboard
	 * and finishes.
	 */
	private void returnToDashboard() {
		int position = getSupportActionBar().getSelectedNavigationIndex();
		// STORE THE ACTIVE TAB
		SharedPreferences pref = AppPrefs.getPrefs();
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(ACTIVE_TAB_KEY, position);
		editor.commit();

		Intent intentDashboard = new Intent(getApplicationContext(), DashboardActivityNew.class);
		startActivity(intentDashboard);
		finish();
	}

	/**
	 * Masks out the size bits of screenLayout and compares them as numbers. SIZE_LARGE is 3 and
	 * SIZE_XLARGE is 4, so both count as large; small (1) and normal (2) do not.
	 */
	public static boolean isLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	/**
	 * Passes the share ID, date, shared resources and sync flag as extras, with fromSharedByMe set
	 * to true.
	 */
	@Override
	public void onSharedLinkClicked(int position, String s, String fileDate, String sharedResources, boolean synchonisedAcc) {
		if(AppUtils.isNetworkConnected(getApplicationContext())){
			Intent intent = new Intent(this, ShareListActivity.class);
			intent.putExtra("shareid", s);
			intent.putExtra("fromSharedByMe",true);
			intent.putExtra("filedate",fileDate);
			intent.putExtra("shared_resources",sharedResources);
			intent.putExtra("syncAcc", synchonisedAcc);
			startActivity(intent);
		}else{
			Toast.makeText(getApplicationContext(), AppUtils.getNoInternetMessage(getApplicationContext()), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	/**
	 * Same flow as in ShareHistoryListActivity: the username is saved first, then the share opens
	 * only when a network is connected.
	 */
	@Override
	public void onShareItemSelected(int position, String username, String shareID) {

		SharedPreferences pref = AppPrefs.getPrefs();
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("shareusername", username);
		editor.apply();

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
	 * A new fragment instance is created on every selection. Positions other than 0 and 1 do
	 * nothing.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		switch(tab.getPosition()) {
			case 0:
			{
				sharedByMeFragment = SharedLinksFragment.newInstance();
				attachSharedByMeFragment(sharedByMeFragment);

				break;
			}
			case 1:
			{
				sharedWithMeFragment = ShareListFragment.newInstance();
				attachSharedWithMeFragment(sharedWithMeFragment);

				break;
			}
		}
	}

	/**
	 * Show the given fragment
	 */
	protected void attachSharedByMeFragment(Fragment fragment) {
		// replace removes whatever fragment occupies the content view, so only one tab's list is
		// shown at a time.
		if (!fragment.isAdded()) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	/**
	 * Show the given fragment
	 */
	protected void attachSharedWithMeFragment(Fragment fragment) {
		if (!fragment.isAdded()) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onBackPressed() {

		// Set to true before the tab is saved and the superclass handles Back.
		IDriveActivity.isBackPressed = true;

		int position = getSupportActionBar().getSelectedNavigationIndex();

		// STORE THE ACTIVE TAB
		SharedPreferences pref = AppPrefs.getPrefs();
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(ACTIVE_TAB_KEY, position);
		// commit writes synchronously, so the index is stored before the superclass finishes the
		// activity.
		editor.commit();

		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		ActionBar ab = getSupportActionBar();

		// Repeats the header setup from onCreate whenever this activity is told of a configuration
		// change.
		if (isLargeScreen(getApplicationContext()) && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			// On large landscape screens the home icon and title are hidden and the Up indicator
			// is set to a transparent resource. Other screens show the home icon and the
			// manage-sharing title.
			ab.setHomeAsUpIndicator((android.R.color.transparent));
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayShowTitleEnabled(false);

		}else{
			ab.setDisplayShowHomeEnabled(true);
			ab.setTitle(R.string.manage_sharing);
		}

		// Up stays enabled in both layouts and leads to returnToDashboard.
		ab.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState,this.getClass().getName());
		setContentView(R.layout.shared_withme_tab);
		ActionBar ab = getSupportActionBar();

		AppUtils.setStatusBarColor(this.getWindow(),ContextCompat.getColor(this, R.color.statusbar_color));

		tabTitles = new String[] { getResources().getString(R.string.shared_by_me),
				getResources().getString(R.string.shared_with_me)};


		if (isLargeScreen(getApplicationContext()) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			ab.setHomeAsUpIndicator((android.R.color.transparent));
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayShowTitleEnabled(false);

		}else{
			ab.setDisplayShowHomeEnabled(true);
			ab.setTitle(R.string.manage_sharing);
		}

		ab.setDisplayHomeAsUpEnabled(true);

		// Each tab reports selection to this activity through its TabListener.
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (String tabTitle : tabTitles) {
			ActionBar.Tab tempTab = ab.newTab().setText(tabTitle).setTabListener(this);
			ab.addTab(tempTab);
		}

		// RETRIEVE THE POSITION OF THE ACTIVE TAB IN SHARED PREFERENCES
		SharedPreferences pref = AppPrefs.getPrefs();
		// Defaults to the first tab when nothing is stored. Selecting a tab other than the current
		// one fires onTabSelected, which attaches the matching fragment.
		int position = pref.getInt(ACTIVE_TAB_KEY, 0);
		getSupportActionBar().setSelectedNavigationItem(position);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		try{
			super.onDestroy();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up saves the tab and leaves for the dashboard, and the superclass result is still
		// returned.
		if (item.getItemId() == android.R.id.home) {
			returnToDashboard();

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// The database is initialised before the superclass resumes, the reverse of
		// ShareHistoryListActivity.
		AppUtils.initDatabase(getApplicationContext());

		super.onResume();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{

		// The index goes into the bundle under the same key, while onCreate restores the tab from
		// preferences.
		int tabNo = getSupportActionBar().getSelectedNavigationIndex();

		outState.putInt(ACTIVE_TAB_KEY, tabNo);

		super.onSaveInstanceState(outState);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}


}
