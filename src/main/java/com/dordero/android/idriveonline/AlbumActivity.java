/*
 * Hosts the album list fragment and sends the album the user picks on to
 * LoadImagesFromSDCardActivity. onCreate reads the drive path, drive name and display type from
 * the launching intent. The display type goes into the fragment's arguments. When the fragment
 * reports a selection through onItemSelected, all three values travel with the bucket name in the
 * next intent.
 */
package com.dordero.android.idriveonline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.dordero.android.idriveonline.upload.LoadImagesFromSDCardActivity;

/**
 * Shows the list of albums along with the count of items under each album.
 *****/

public class AlbumActivity extends IDriveActivity implements
		AlbumListFragment.OnItemSelectedListener {
	/**
	 * Set in onCreate from whether the current layout contains the details frame.
	 */
	private Boolean isDualPane = false;
	private String strSelectedDrivePath = "";
	private String strSelectedDriveName = "";
	private String strDisplayType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this.getClass().getName());
		setContentView(R.layout.main);

		// Without extras the three fields keep their empty-string defaults; with extras, a key
		// that is missing yields null instead.
		Bundle bundleObj = getIntent().getExtras();
		if (bundleObj != null) {
			strSelectedDrivePath = bundleObj.getString("drivepath");
			strSelectedDriveName = bundleObj.getString("drivename");
			strDisplayType = bundleObj.getString("displaytype");
		}

		View detailFrame = findViewById(R.id.details);
		/*
		 * Choose two pane or single according to screen layout
		 */
		isDualPane = detailFrame != null;
		addFragments(isDualPane);

	}

	private void addFragments(boolean isTablet) {

		FragmentManager fm = getSupportFragmentManager();

		/* Create album list fragment and add to fragment layout */
		Fragment fragment = fm.findFragmentById(R.id.albumlist);
		// The fragment manager restores an existing fragment when the activity is recreated, so a
		// new one is added only when the container holds none yet; otherwise a rotation would
		// stack a second list.
		if (fragment == null) {
			Bundle args = new Bundle();
			args.putString("displaytype", strDisplayType);
			AlbumListFragment albumFragment = AlbumListFragment.getInstance(args);

			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.albumlist, albumFragment);
			ft.commit();
		}

	}

	@Override
	public void onItemSelected(String strBucketName) {

		movetoPagerViewForTablet(strBucketName);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		boolean flag = false;

		// Back closes this screen and reports the key as consumed; any other key returns the
		// superclass result.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			flag = true;
			break;

		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}

		return flag;

	}

	/**
	 * Move to album content screen
	 * @param strBucketName
	 */
	private void movetoPagerViewForTablet(String strBucketName){

		/* Start as new Activity */
		Intent results = new Intent(this, LoadImagesFromSDCardActivity.class);
		results.putExtra("bucketname", strBucketName);
		results.putExtra("drivepath", strSelectedDrivePath);
		results.putExtra("drivename", strSelectedDriveName);
		results.putExtra("displaytype", strDisplayType);
		startActivity(results);
	}

}
