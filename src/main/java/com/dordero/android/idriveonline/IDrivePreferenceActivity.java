/*
 * PreferenceActivity base that keeps the same lock bookkeeping as IDriveActivity. It reads and
 * writes that class's static checkLock and isBackPressed along with
 * IDriveApplication.isForeground. onPause and onStop record that a lock may be needed, and
 * onResume decides whether to open LockActivity and then clears the flags. The launch overrides
 * sort intents by URI substring, and both create paths call pause(), which onDestroy matches with
 * resume().
 */
package com.dordero.android.idriveonline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.dordero.android.idriveonline.util.IDriveApplication;

import common.AppPrefs;

public class IDrivePreferenceActivity extends PreferenceActivity {

	String actName;

	/**
	 * Set by the launch overrides and read in onPause. After an in-app launch, pausing does not
	 * set checkLock.
	 */
	boolean startActivityCalled = false;
	boolean startActivityPending = false;
	/**
	 * Static, and separate from IDriveActivity's focus and back flags, so they are shared only
	 * among preference screens.
	 */
	public static boolean windowFocused,backPressed;

	/**
	 * Acts only while IDriveApplication.isForeground is set, and then clears both IDriveActivity flags along
	 * with IDriveApplication.isForeground.
	 */
	private void resetLockFlags() {
		if (IDriveApplication.isForeground) {
			IDriveActivity.checkLock = false;
			IDriveActivity.isBackPressed = false;
			IDriveApplication.isForeground = false;
		}
	}

	/**
	 * onStop calls this. It acts only when onWindowFocusChanged last left windowFocused false.
	 */
	public void requestLock() {
		if (!windowFocused) {
			IDriveActivity.checkLock = true;
			IDriveApplication.isForeground = true;
		}

	}

	void goToLockScreen() {
		Intent intent = new Intent(this, LockActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// This goes through the startActivity override, which matches "LockActivity" and sets
		// checkLock.
		startActivity(intent);
	}

	/**
	 * Subclasses pass actName here. The plain onCreate leaves actName null, and that null is what
	 * reaches startSession in onResume.
	 */
	protected void onCreateWithActName(Bundle savedInstanceState, String actName) {
		super.onCreate(savedInstanceState);

		this.actName = actName;
		IDriveApplication.pause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		backPressed = true;
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IDriveApplication.pause();
	}

	@Override
	protected void onDestroy() {
		try {
			IDriveApplication.resume();
			super.onDestroy();
			} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both keys set backPressed before default handling. Back then also reaches onBackPressed,
		// which sets it again.
		if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
			backPressed = true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Runs after super.onPause. checkLock is set unless the last launch was treated as in-app.
		if (!startActivityCalled)
			IDriveActivity.checkLock = true;

		IDriveApplication.clearSession(getApplicationContext());
		IDriveApplication.isDebugMode = true;
	}

	/**
	 * The lock decision is made before super.onResume. resetLockFlags then clears isForeground and checkLock,
	 * so a pending lock is acted on at most once.
	 */
	@Override
	protected void onResume() {
		SharedPreferences prefs = AppPrefs.getPreferences();
		String passwordSet = prefs.getString("passcode", "");

		if(!IDriveApplication.getPaused())
		{
			// When not paused, a lock also needs isDebugMode from onPause and a non-empty
			// getPendingUsername() string. checkLock is cleared here whether or not the lock
			// opens.
			if (IDriveActivity.checkLock && IDriveApplication.isForeground && !IDriveActivity.isBackPressed)
			{
				if(IDriveApplication.isDebugMode)
				{
					String topActivity = IDriveApplication.getPendingUsername();

					if (passwordSet.equalsIgnoreCase("y") && !topActivity.equals(""))
						goToLockScreen();

					IDriveActivity.checkLock = false;
				}
			}
		}else
		{
			if(IDriveApplication.isForeground )
			{
				if(IDriveActivity.checkLock)
				{
					if(passwordSet.equalsIgnoreCase("y"))
						goToLockScreen();
				}
			}
		}
		
		// startSession and resetLockFlags both run before super.onResume. With a null actName,
		// this passes null.
		IDriveApplication.startSession(getApplicationContext(), actName);
		resetLockFlags(); 
		super.onResume();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// requestLock is skipped when the getPendingUsername() string contains any of these four
		// names.
		if(!IDriveApplication.getPendingUsername().contains("Backupall")&&!IDriveApplication.getPendingUsername().contains("MyHelpActivity")&&!IDriveApplication.getPendingUsername().contains("FreeSpaceDetailsActivity")&&!IDriveApplication.getPendingUsername().contains("ManageDeviceActivity"))
			requestLock();
		
		IDriveApplication.resetSession(getApplicationContext());
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		windowFocused = hasFocus;
		// A focus loss right after back is reported as focused, so the following onStop does not
		// request a lock.
		if(backPressed && !hasFocus)
		{
			backPressed =false;
			windowFocused =true;
		}
		else
		windowFocused = hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}


	@Override
	public void startActivity(Intent intent) {
		// Lock, help, report, device, SMS-default, share and view intents keep checkLock set. Any
		// other target clears it and counts as in-app. Both branches log the same constant rather
		// than the URI.
		if (intent.toUri(0).contains("LockActivity") || intent.toUri(0).contains("iOS7-help/facebook-backup") || intent.toUri(0).contains("android-help/autocamera_upload") || intent.toUri(0).contains("MyHelpActivity") || intent.toUri(0).contains("BackupReportMainActivity") || intent.toUri(0).contains("ManageDeviceActivity") || intent.toUri(0).contains("android.provider.Telephony.ACTION_CHANGE_DEFAULT") || intent.toUri(0).contains("android.intent.action.SEND") || intent.toUri(0).contains("android.intent.action.VIEW")) {
			Log.i("IDriveActivity", "1");
			IDriveActivity.checkLock = true;
			startActivityCalled = false;
		} else {
			Log.i("IDriveActivity", "1");
			IDriveActivity.checkLock = false;
			startActivityCalled = true;
		}
		super.startActivity(intent);
	}

	/**
	 * Unlike the startActivity override, a non-matching launch here also sets IDriveApplication.isForeground
	 * and keeps checkLock set.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {

		// The intent URI can carry an auth token, so it is not logged.
		Log.i("IDriveActivity", "**startActivity--topActivity22");
		if (intent.toUri(0).contains("desktop/Auto?token") || intent.toUri(0).contains("com.google.android.gm/.ComposeActivityGmail") || intent.toUri(0).contains("com.fsck.k9/.activity.MessageCompose") || intent.toUri(0).startsWith("file://") || intent.toUri(0).contains("android-help/facebook-backup") || intent.toUri(0).contains("android-help/autocamera_upload") || intent.toUri(0).contains("MyHelpActivity") || intent.toUri(0).contains("BackupReportMainActivity") || intent.toUri(0).contains("ManageDeviceActivity") || intent.toUri(0).contains("ExportActivity") || intent.toUri(0).contains("android.provider.Telephony.ACTION_CHANGE_DEFAULT") || intent.toUri(0).contains("android.intent.action.SEND") || intent.toUri(0).contains("android.intent.action.VIEW")) {
			IDriveActivity.checkLock = true;
			startActivityCalled = false;
			IDriveApplication.isForeground = false;
		} else {
			IDriveActivity.checkLock = true;
			startActivityCalled = true;
			IDriveApplication.isForeground = true;
		}

		super.startActivityForResult(intent, requestCode);
	}

	
}
