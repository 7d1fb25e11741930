/*
 * Base list screen that decides when to show the passcode lock, sharing static flags with
 * IDriveActivity and IDriveApplication. When the screen stops while its window lacks focus, it
 * sets IDriveApplication.isForeground. The next onResume then opens LockActivity if the "passcode"
 * preference is "y". onPause re-arms IDriveActivity.checkLock unless a MyWebView intent was
 * launched. The focus and back-press flags are static, so every instance of this class reads and
 * writes the same values.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dordero.android.idriveonline.util.IDriveApplication;

public class IDriveListActivity extends ListActivity {
	public static boolean isMenuOpened = false;
	public static boolean isWindowFocused = false;
	/**
	 * Set by the back key and by onBackPressed, and cleared in onWindowFocusChanged when focus is
	 * lost just after.
	 */
	public static boolean isBackPressed = false;
    String act_name;

	/**
	 * Per instance and never reset here, so once a MyWebView intent has started, this screen's
	 * later onPause calls leave checkLock unchanged.
	 */
	boolean startActivityCalled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        IDriveApplication.pause();
	}

    protected void onCreate(Bundle savedInstanceState,String act_name) {
        super.onCreate(savedInstanceState);
        this.act_name=act_name;
        IDriveApplication.pause();
    }

	@Override
	public void startActivity(Intent intent) {
		// Leaving for the web view is not treated as going to the background: clearing checkLock
		// sends the next onResume into the else branch, so no passcode prompt appears.
		if (intent.toUri(0).contains("MyWebView")) {
			IDriveActivity.checkLock = false;
			IDriveApplication.isForeground = false;
			startActivityCalled = true;
		}
		super.startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
        // Skipped while IDriveApplication reports paused; the back flag tested below is
        // IDriveActivity's, not this class's.
        if(!IDriveApplication.getPaused()) {
            if (IDriveActivity.checkLock && IDriveApplication.isForeground
                    && !IDriveActivity.isBackPressed) {
                SharedPreferences sPrefs = getSharedPreferences("IDrivePrefFile", Activity.MODE_PRIVATE);
                String strAutoLockStatus = sPrefs.getString("passcode", "");
                if (strAutoLockStatus.equalsIgnoreCase("y")) {
                    goToLockScreen();
                }

            } else {
                // No lock this time, but the check is re-armed for the next resume.
                IDriveActivity.checkLock = true;
            }
        }
		IDriveApplication.startSession(getApplicationContext(),act_name);
        // Clears the foreground flag after the check, so the lock is requested once per return.
        applicationWillEnterForeground();
		super.onResume();
	}
    private void applicationWillEnterForeground() {
        if (IDriveApplication.isForeground) {
            IDriveApplication.isForeground = false;
        }
    }

	@Override
	protected void onStop() {
		super.onStop();
        applicationdidenterbackground();
        IDriveApplication.resetSession(getApplicationContext());
	}

    public void applicationdidenterbackground() {
        if (!IDriveListActivity.isWindowFocused) {
            IDriveApplication.isForeground = true;
        }
    }

	void goToLockScreen() {
        IDriveActivity.checkLock = true;
		Intent in = new Intent(this, LockActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(in);
	}

	@Override
	protected void onPause() {
		super.onPause();
        if(!startActivityCalled) {
            IDriveActivity.checkLock = true;
        }
       	IDriveApplication.clearSession(getApplicationContext());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				isBackPressed = true;
				onBackPressed();
				break;
			case KeyEvent.KEYCODE_HOME:
				onBackPressed();
				break;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		isBackPressed = true;
		super.onBackPressed();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		IDriveListActivity.isWindowFocused=hasFocus;
		// Losing focus right after a back press is recorded as still focused, so the following
		// onStop does not mark the app as coming back from the background.
		if(isBackPressed && hasFocus == false) {
			isBackPressed = false;
			IDriveListActivity.isWindowFocused = true;
		}
		super.onWindowFocusChanged(hasFocus);
	}

    @Override
    protected void onDestroy() {
        try{
            IDriveApplication.resume();
            super.onDestroy();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
