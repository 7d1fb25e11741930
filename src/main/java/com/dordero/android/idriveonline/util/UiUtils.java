package com.dordero.android.idriveonline.util;

import android.app.Activity;
import android.view.Window;

import app.util.AppUtils;

/**
 * Screen set-up shared by the full-screen forms: the orientation lock and the status bar colour.
 */
public class UiUtils {

	private UiUtils() {
	}

	/**
	 * Phones stay in portrait; tablets keep the orientation they are in, as the other forms do.
	 */
	public static void setupScreen(Activity activity) {
		if (AppUtils.isTabletLayout(activity.getApplicationContext())) {
			AppUtils.lockActivityOrientation(activity);
		} else {
			AppUtils.lockPortraitOrientation(activity);
		}
	}

	public static void setStatusBarColor(Window window, int color) {
		AppUtils.setStatusBarColor(window, color);
	}
}
