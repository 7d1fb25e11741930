package com.dordero.android.idriveonline.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dordero.android.idriveonline.HomescreenActivity;

import app.util.AppUtils;

/**
 * The launcher: with a stored session it opens the dashboard, otherwise (and after a logout, extra
 * "fromLogout") the signed-out first screen.
 */
public class LauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean fromLogout = "true".equals(getIntent().getStringExtra("fromLogout"));
		Class<?> next = !fromLogout && AppUtils.isLoggedIn(this) ? DashboardActivityNew.class : HomescreenActivity.class;
		startActivity(new Intent(this, next).putExtras(getIntent()));
		finish();
	}
}
