package com.dordero.android.idriveonline.activities;

import android.os.Bundle;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;

/**
 * The signed-in home screen.
 */
public class DashboardActivityNew extends IDriveActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// IDriveActivity.onBackPressed looks for this name.
		super.onCreate(savedInstanceState, "com.dordero.android.idriveonline.activities.DashBoardActivityNew");
		setContentView(R.layout.activity_dashboard);
	}
}
