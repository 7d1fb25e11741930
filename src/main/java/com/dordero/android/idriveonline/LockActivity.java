/*
 * Shows a four-digit passcode keypad and, depending on the "category" extra, unlocks the app,
 * turns the passcode on or off, changes it, or clears the erase-data flag, keeping results in the
 * shared preferences from AppPrefs. Key taps go through onClick to addDigit, which appends to one
 * of three string buffers chosen by confirmStage and reenteringPasscode and fills one of four
 * circles. The fourth digit posts a delayed message whose handler runs checkPasscodeEntry. That
 * check compares the buffers with the stored "passcode_key" and then advances the stage or resets
 * buffers and circles through removeLastDigit. On failure it counts the attempt in
 * checkEraseDataAttempts, which can end in deleting all app data; the processing flag blocks taps
 * from the fourth digit until the check ends.
 */
package com.dordero.android.idriveonline;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.util.IDriveApplication;

import app.util.AppLogger;
import helpers.AppPrefs;
import helpers.AppUtils;

/**A seperate UI to handle passcode. It provides interface to enter passcode and to take action
 * according to the category of passcode operation.
 *
 */
public class LockActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * True once the first four digits are accepted and later digits go to secondPasscode;
	 * checkPasscodeEntry and removeLastDigit both branch on it.
	 */
	boolean confirmStage = false;
	public static boolean isDestroyed = true;
	/**
	 * Value of the "category" intent extra, never null after onCreate; "" means plain unlock, and
	 * the others checked are "change_passcode", "turn_on", "turn_off" and "erase_data", matched
	 * ignoring case.
	 */
	private String category;
	private Button key0Button, key1Button, key2Button, key3Button, key4Button;
	private Button key5Button, key6Button, key7Button, key8Button, key9Button;
	private ImageButton backButton;
	private TextView logoutButton;
	private ImageView lockCircle1, lockCircle2, lockCircle3, lockCircle4;
	private TextView promptText;
	private AlertDialog logoutDialog;
	/**
	 * wrongPasscodeCount mirrors the stored "wrong_passcode_count" preference; it is loaded in
	 * onCreate and written back whenever it changes.
	 */
	private Integer passcodeAttempts = 0, wrongPasscodeCount;
	/**
	 * firstPasscode holds the first entry (the current passcode, or the new one for turn_on);
	 * secondPasscode holds the turn_on repeat, or the new passcode in change_passcode;
	 * reenteredPasscode holds the change_passcode repeat.
	 */
	private String firstPasscode = "", secondPasscode = "";
	private String reenteredPasscode = "";
	/**
	 * Circles fill in order 1 to 4 and clear from 4 down, so they also count the digits typed in
	 * the current step.
	 */
	private boolean circle1Filled = false, circle2Filled = false, circle3Filled = false,circle4Filled =false;
	/**
	 * Set only in change_passcode once the new passcode is typed, sending further digits to
	 * reenteredPasscode.
	 */
	private boolean reenteringPasscode = false;
	private String promptMessage;
	private AlertDialog dialog;
	private ProgressDialog progressDialog;
	Toast toast;
	private PasscodeFocusListener focusListener;
	private PasscodeTextWatcher textWatcher;

	/**
	 * Makes onClick ignore taps from the fourth digit until checkPasscodeEntry ends, so no fifth
	 * digit joins a buffer during the 500 ms delay.
	 */
	boolean processing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this.getClass().getName(), getApplicationContext());
		// Restores the failure count so it survives the screen being closed and reopened.
		wrongPasscodeCount = AppPrefs.getPreferences().getInt("wrong_passcode_count", 0);
		setContentView(R.layout.passcode_lock_layout);
		AppUtils.setStatusBarColor(LockActivity.this.getWindow(), ContextCompat.getColor(LockActivity.this, R.color.statusbar_color_backupall));

		if (!AppUtils.isTablet(getApplicationContext())) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		category = this.getIntent().getStringExtra("category");

		// A missing extra becomes "", the plain unlock case.
		if (category == null) {
			category = "";
		}

		key0Button = (Button) findViewById(R.id.key0);
		key1Button = (Button) findViewById(R.id.key1);
		key2Button = (Button) findViewById(R.id.key2);
		key3Button = (Button) findViewById(R.id.key3);
		key4Button = (Button) findViewById(R.id.key4);
		key5Button = (Button) findViewById(R.id.key5);
		key6Button = (Button) findViewById(R.id.key6);
		key7Button = (Button) findViewById(R.id.key7);
		key8Button = (Button) findViewById(R.id.key8);
		key9Button = (Button) findViewById(R.id.key9);
		backButton = (ImageButton) findViewById(R.id.key_back);
		logoutButton = (TextView) findViewById(R.id.key_logout);
		logoutButton.setVisibility(View.GONE);

		lockCircle1 = (ImageView) findViewById(R.id.lock_circle_1);
		lockCircle2 = (ImageView) findViewById(R.id.lock_circle_2);
		lockCircle3 = (ImageView) findViewById(R.id.lock_circle_3);
		lockCircle4 = (ImageView) findViewById(R.id.lock_circle_4);
		promptText = (TextView) findViewById(R.id.lock_enter_passcode_text);

		focusListener = new PasscodeFocusListener();
		textWatcher = new PasscodeTextWatcher();

		key0Button.setOnClickListener(this);
		key1Button.setOnClickListener(this);
		key2Button.setOnClickListener(this);
		key3Button.setOnClickListener(this);
		key4Button.setOnClickListener(this);
		key5Button.setOnClickListener(this);
		key6Button.setOnClickListener(this);
		key7Button.setOnClickListener(this);
		key8Button.setOnClickListener(this);
		key9Button.setOnClickListener(this);
		backButton.setOnClickListener(this);
		logoutButton.setOnClickListener(this);

		// Only turn_on hides the logout link; promptMessage always gets the same text as the
		// prompt view.
		if (category.equalsIgnoreCase("change_passcode")) {

			logoutButton.setVisibility(View.VISIBLE);
			promptText.setText(R.string.OLD_PASSCODE);
			promptMessage = getResources().getString(R.string.OLD_PASSCODE);
		} else if (category.equalsIgnoreCase("turn_on")) {
			logoutButton.setVisibility(View.GONE);
			promptText.setText(R.string.enter_passcode);
			promptMessage = getResources().getString(R.string.enter_passcode);
		} else {
			logoutButton.setVisibility(View.VISIBLE);
			promptText.setText(R.string.enter_passcode);
			promptMessage = getResources().getString(R.string.enter_passcode);
		}
		// The flag is set to "y" only while unset, which turns on attempt counting; turn_off
		// stores "" so the next passcode screen sets it again, while a successful erase_data
		// stores "n" so counting stays off.
		if (AppPrefs.getPreferences().getString("passcode_erase_data", "").isEmpty()) {
			setEraseDataFlag();
		}
	} // onCreate()

	/**
	 * Bound to the looper of the thread that creates the activity; addDigit posts an empty message
	 * 500 ms ahead, so the fourth circle is drawn before the check clears the circles or closes
	 * the screen.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			checkPasscodeEntry();
		}
	};

	/**
	 * Deletes all app data on a background thread and closes this screen
	 */
	private void logOutFromApp2() {
		// Deletion runs off the UI thread, and finish is called only after AppUtils.deleteAllData
		// returns, so the screen stays up while it runs.
		final Runnable deleteAccount = new Runnable() {
			public void run() {

				AppLogger.appendLog(getApplicationContext(),
						"Utility.deleteAlldata() called from LockActivity - > logOutFromApp() :: ");
				AppUtils.deleteAllData(getApplicationContext());
				finish();
			}
		};
		new Thread(deleteAccount).start();

	}

	/**
	 * Use: Checks which passcode category is chosen by the user and takes
	 * corresponding action.
	 * Tracks multiple passcode attempts.
	 */
	private void checkPasscodeEntry() {
		// Held for the whole check and released at the end.
		processing = true;
		// The change flow has three steps: old passcode into firstPasscode, new one into
		// secondPasscode, repeat into reenteredPasscode; the branches below are chosen by which
		// buffers are filled.
		if (category.equalsIgnoreCase("change_passcode")) { //Category for changing passcode

			SharedPreferences sharedPreferences = AppPrefs.getPreferences();
			String MY_PREFS_PASSCODE = sharedPreferences.getString("passcode_key", "");
			SharedPreferences.Editor editor = sharedPreferences.edit();

			//When old passcode checked and is correct
			if (firstPasscode.length() == 4 && firstPasscode.equalsIgnoreCase(MY_PREFS_PASSCODE) && !confirmStage) {
				promptText.setText(R.string.NEW_PASSCODE);
				promptMessage = getResources().getString(R.string.NEW_PASSCODE);

				confirmStage = true;
				removeLastDigit("");

			} else if (confirmStage && reenteredPasscode.isEmpty()) { //Reentering of new passcode

				// Reached after four new digits are in secondPasscode; reenteringPasscode makes
				// addDigit route the next digits to reenteredPasscode.
				reenteringPasscode = true;
				promptText.setText(R.string.REENTER_NEW_PASSCODE);
				promptMessage = getResources().getString(R.string.REENTER_NEW_PASSCODE);

				removeLastDigit("");

				//Updates new passcode in preference
			} else if (!secondPasscode.isEmpty() && secondPasscode.equalsIgnoreCase(reenteredPasscode)) {
				// Saved only when the repeat equals the new passcode, and this success also resets
				// the failure count.
				editor.putString("passcode_key", reenteredPasscode);
				editor.apply();
				finish();

				showToast(getApplicationContext(), getResources().getString(R.string.PASSCODE_CHANGED));

				wrongPasscodeCount = 0;
				editor.putInt("wrong_passcode_count", 0);
				editor.apply();

			} else if (secondPasscode.isEmpty() || secondPasscode.equalsIgnoreCase(reenteredPasscode)) {

				//When Old passcode entered is wrong
				firstPasscode = "";
				// Reached only with secondPasscode empty (a matching non-empty one was taken
				// above), that is, a wrong old passcode; firstPasscode is cleared first so
				// removeLastDigit only resets the circles.
				removeLastDigit(getResources().getString(R.string.OLD_PASSCODE_MISMATCH));
				checkEraseDataAttempts();
				showToast(getApplicationContext(), getResources().getString(R.string.OLD_PASSCODE_MISMATCH));

			} else {

				//New passcode mismatch when reentering
				reenteredPasscode = "";
				// Only the repeat is cleared, so the new passcode in secondPasscode is kept and
				// the next four digits are again taken as the repeat.
				showToast(getApplicationContext(), getResources().getString(R.string.PASSCODE_MISMATCH));
				promptText.setText(R.string.REENTER_NEW_PASSCODE);
				promptMessage = getResources().getString(R.string.REENTER_NEW_PASSCODE);

				removeLastDigit("");
			}
			
		} else if (!confirmStage) { // Enterting passcode
			SharedPreferences sharedPrefs = AppPrefs.getPreferences();
			// Stored passcode, "" when none is set.
			String MY_PASSCODE = sharedPrefs.getString("passcode_key", "");

			SharedPreferences.Editor editor = sharedPrefs.edit();

			// An entry of any other length goes to the wrong-passcode branch at the end.
			if (firstPasscode.length() == 4) {

				//Enabling passcode lock
				if (category.equalsIgnoreCase("turn_on")) {
					// confirmStage is set before removeLastDigit so that call skips its trim of
					// firstPasscode; in the other order the new passcode would be cut to three
					// digits.
					confirmStage = true;
					removeLastDigit("");
					promptText.setText(R.string.REENTER_PASSCODE);
					promptMessage = getResources().getString(R.string.REENTER_PASSCODE);

					
					//Disabling passcode lock
				} else if (category.equalsIgnoreCase("turn_off")) {
					// A match switches the lock off; the erase-data flag goes back to "" so
					// onCreate sets it to "y" on the next passcode screen.
					if (firstPasscode.equals(MY_PASSCODE)) {
						editor.putString("passcode_key", "");
						editor.putString("passcode", "n");
						editor.putString("passcode_erase_data", "");
						editor.remove("timeDifference");
						editor.apply();
						finish();
					} else {

						// Each wrong-entry branch clears firstPasscode and confirmStage, resets
						// the circles, counts the attempt, then shows the toast, which reads the
						// count after checkEraseDataAttempts has raised it.
						firstPasscode = "";
						confirmStage = false;
						removeLastDigit(getResources().getString(R.string.OLD_PASSCODE_MISMATCH));
						checkEraseDataAttempts();
						showToast(getApplicationContext(), getResources().getString(R.string.OLD_PASSCODE_MISMATCH));
					}

				} else if (category.equalsIgnoreCase("erase_data")) {
					//Erase-data category
					if (firstPasscode.equals(MY_PASSCODE)) {

						// Clears the erase-data flag once the passcode is entered correctly
						editor.putString("passcode_erase_data", "n");
						// Besides resetting the count, the "n" flag keeps checkEraseDataAttempts
						// from counting until the flag is "y" again.
						editor.putInt("wrong_passcode_count", 0);
						editor.apply();
						finish();

					} else {

						firstPasscode = "";
						confirmStage = false;
						removeLastDigit(getResources().getString(R.string.OLD_PASSCODE_MISMATCH));
						checkEraseDataAttempts();
						showToast(getApplicationContext(), getResources().getString(R.string.OLD_PASSCODE_MISMATCH));
					}
				} else if (category.equalsIgnoreCase("")) {

					// Plain unlock: on a match the screen closes, checkLock is cleared and the
					// failure count restarts at zero.
					if (firstPasscode.equals(MY_PASSCODE)) {
						finish();
						checkLock = false;
						wrongPasscodeCount = 0;
						editor.putInt("wrong_passcode_count", 0);
						editor.apply();
					} else {
						firstPasscode = "";
						confirmStage = false;
						removeLastDigit(getResources().getString(R.string.OLD_PASSCODE_MISMATCH
								));
						checkEraseDataAttempts();
						showToast(getApplicationContext(), getResources().getString(R.string.OLD_PASSCODE_MISMATCH));
					}

				}
			} else { //Wrong passcode entered 
				// Example: a three-character firstPasscode lands here and is handled like a wrong
				// passcode.
				firstPasscode = "";
				confirmStage = false;
				removeLastDigit(getResources().getString(R.string.OLD_PASSCODE_MISMATCH));

				checkEraseDataAttempts();

				showToast(getApplicationContext(), getResources().getString(R.string.OLD_PASSCODE_MISMATCH));

			}

		} else { 

			//Passcode entered matching when confirming
			if (firstPasscode.equals(secondPasscode)) {
				// Confirm step of turn_on: firstPasscode is the first entry and secondPasscode the
				// repeat; a match stores the passcode, marks the lock "y" and clears checkLock as
				// plain unlock does.
				if (category.equalsIgnoreCase("turn_on")) {
					SharedPreferences.Editor editor = AppPrefs.getPreferences().edit();
					editor.putString("passcode_key", firstPasscode);
					editor.putString("passcode", "y");
					editor.apply();

					finish();

					showToast(getApplicationContext(), getResources().getString(R.string.PASSCODE_SET_SUCCESS));

					checkLock = false;

				}
			} else {

				//Mismatch occurs when confirming new passcode 
				firstPasscode = "";
				// A mismatch restarts turn_on from the first entry by clearing both buffers and
				// confirmStage.
				secondPasscode = "";
				confirmStage = false;
				removeLastDigit(getResources().getString(R.string.PASSCODE_MISMATCH));
				showToast(getApplicationContext(), getResources().getString(R.string.PASSCODE_MISMATCH));
				promptText.setText(R.string.enter_passcode);
				promptMessage = getResources().getString(R.string.enter_passcode);

			}
		}
		// Released on every path, including the ones that have already called finish.
		processing = false;
	}

	/**
	 * Use: Handles number clicking event for the on-screen passcode panel.
	 * @param digit the clicked digit
	 */
	private void addDigit(String digit) {
		//Storing digit according to stage of passcode operation
		if (!firstPasscode.isEmpty() || confirmStage) {
			// Routing: the first digit of all goes to firstPasscode; once confirmStage is set, the
			// first digit opens secondPasscode, later ones append to reenteredPasscode while
			// reenteringPasscode is set, or to secondPasscode otherwise; without confirmStage they
			// append to firstPasscode. Example: secondPasscode "5678" with reenteringPasscode set
			// and a tap on 5 gives reenteredPasscode "5".
			if (confirmStage) {
				if (!secondPasscode.isEmpty()) {
					if (reenteringPasscode)
						reenteredPasscode = !reenteredPasscode.isEmpty() ? reenteredPasscode + digit : digit;
					else {
						digit = secondPasscode + digit;
						secondPasscode = digit;
					}
				} else
					secondPasscode = digit;
			} // End if()
			else {
				digit = firstPasscode + digit;
				firstPasscode = digit;
			}
		} else
			firstPasscode = digit;

		
		//Handling number digit UI
		if (!circle1Filled) {
			// Only one circle is filled per tap, the lowest empty one.
			circle1Filled = true;
			lockCircle1.setImageDrawable(getResources().getDrawable(R.drawable.lock_circle_solid));
		} else if (!circle2Filled) {
			circle2Filled = true;
			lockCircle2.setImageDrawable(getResources().getDrawable(R.drawable.lock_circle_solid));
		} else if (!circle3Filled) {
			circle3Filled = true;
			lockCircle3.setImageDrawable(getResources().getDrawable(R.drawable.lock_circle_solid));
		} else if (!circle4Filled) {
			//Handling delay in UI update for the last digit
			handler.sendEmptyMessageDelayed(0, 500);
			// Set at once, not when the message arrives, so onClick drops taps made during the
			// delay.
			processing = true;
			circle4Filled = true;
			lockCircle4.setImageDrawable(getResources().getDrawable(R.drawable.lock_circle_solid));
		}
	}

	/**
	 * Use: Removes the last digit and updates the circles. "onKeyBackButton" clears the
	 * last filled circle, an empty message clears the last filled circle while not
	 * confirming, anything else clears all circles.
	 * 
	 * @param message "onKeyBackButton", empty or an error message
	 */
	private void removeLastDigit(String message) {
		
		//Removes the last added digit outside the change-passcode flow
		if (!firstPasscode.isEmpty() && !confirmStage && !category.equalsIgnoreCase("change_passcode"))
			firstPasscode = firstPasscode.substring(0, firstPasscode.length() - 1);

		else if (!secondPasscode.isEmpty() && confirmStage && !category.equalsIgnoreCase("change_passcode")
				&& !category.equalsIgnoreCase("change_passcode"))
			secondPasscode = secondPasscode.substring(0, secondPasscode.length() - 1);

		else if (message.equalsIgnoreCase("onKeyBackButton") && category.equalsIgnoreCase("change_passcode")) {
			// The back key in the change flow trims whichever buffer the current step fills: the
			// repeat, the new passcode, or the old one; outside this flow the trims above run for
			// any message, so callers passing an error text empty the buffer first.
			if (reenteringPasscode && !reenteredPasscode.isEmpty())
				reenteredPasscode = reenteredPasscode.substring(0, reenteredPasscode.length() - 1);
			else if (!reenteringPasscode && confirmStage && !secondPasscode.isEmpty())
				secondPasscode = secondPasscode.substring(0, secondPasscode.length() - 1);
			else if (!confirmStage && !firstPasscode.isEmpty())
				firstPasscode = firstPasscode.substring(0, firstPasscode.length() - 1);
		}

		//Backspace UI
		if (message.equalsIgnoreCase("onKeyBackButton")) {
			// Clears the highest filled circle, matching the single digit trimmed above.
			if (circle4Filled) {
				circle4Filled = false;
				lockCircle4.setImageDrawable(getResources().getDrawable(R.drawable.lock_circle));
			} else if (circle3Filled) {
				circle3Filled = false;
				lockCircle3.setImageDrawable(getResources().getDrawable(R.drawable.lock_circle));
			} else if (circle2Filled) {
				circle2Filled = false;
				lockCircle2.setImageDrawable(getResources().getDrawable(R.drawable.lock_circle));
			} else if (circle1Filled) {
				circle1Filled = false;
				lockCircle1.setImageDrawable(getResources().getDrawable(R.drawable.lock_circle));
			}
		} else {
			if (message.isEmpty()) { // Clears only the last filled circle while not confirming
				// The callers that pass "" all set confirmStage first, so they fall through to the
				// full clear below.
				if (circle4Filled && !confirmStage) {
					circle4Filled = false;
					lockCircle4.setImageDrawable(getResources().getDrawable(R.drawable.lock_circle));
					return;
				} else if (circle3Filled && !confirmStage) {
					circle3Filled = false;
					lockCircle3.setImageDrawable(getResources().getDrawable(R.drawable.lock_circle));
					return;
				} else if (circle2Filled && !confirmStage) {
					circle2Filled = false;
					lockCircle2.setImageDrawable(getResources().getDrawable(R.drawable.lock_circle));
					return;
				} else if (circle1Filled && !confirmStage) {
					circle1Filled = false;
					lockCircle1.setImageDrawable(getResources().getDrawable(R.drawable.lock_circle));
					return;
				}
			}

			//Otherwise all circles are cleared
			circle4Filled = false;
			lockCircle4.setImageDrawable(getResources().getDrawable(R.drawable.lock_circle));

			circle3Filled = false;
			lockCircle3.setImageDrawable(getResources().getDrawable(R.drawable.lock_circle));

			circle2Filled = false;
			lockCircle2.setImageDrawable(getResources().getDrawable(R.drawable.lock_circle));

			circle1Filled = false;
			lockCircle1.setImageDrawable(getResources().getDrawable(R.drawable.lock_circle));
		}

	}

	/**
	 * Use: Keeps check on number of passcode entry attempts 
	 */
	void checkEraseDataAttempts()  {
		SharedPreferences sharedPref = AppPrefs.getPreferences();
		SharedPreferences.Editor editor = sharedPref.edit();

		// Attempts are counted only while the flag is "y"; with "" or "n" the count stays as it
		// is.
		String flagIsSet = sharedPref.getString("passcode_erase_data", "");

		// LAST_TRY is neither the back-key marker nor empty, so this clears all four circles.
		removeLastDigit(getResources().getString(R.string.LAST_TRY));

		if (flagIsSet.equalsIgnoreCase("y")) {

			// The count is tested before it is raised: the failure that finds it at 8 shows
			// message dialog 66, and the one that finds it at 9 starts the data wipe through
			// initiateLogout2.
			if (wrongPasscodeCount == 8) {
				showMessageDialog(66);
			} else if (wrongPasscodeCount == 9) {
				initiateLogout2();
			}

			// Stored at once so reopening the screen keeps the count.
			wrongPasscodeCount += 1;
			editor.putInt("wrong_passcode_count", wrongPasscodeCount);
			editor.apply();
		}

	}

	/**
	 * Shows message dialog 31 and deletes all app data on a background thread; unlike
	 * logOutFromApp2 it does not finish the screen.
	 */
	public void initiateLogout2() {
		showMessageDialog(31);
		final Runnable deleteAccount = new Runnable() {
			public void run() {

				AppLogger.appendLog(getApplicationContext(),
						"Utility.deleteAlldata() called from LockActivity - > initiateLogout() :: ");
				AppUtils.deleteAllData(getApplicationContext());
			}
		};
		new Thread(deleteAccount).start();
	}

	/**
	 * Builds a confirmation from the custom_dialog layout; the logout button runs logOutFromApp2
	 * and cancel only dismisses.
	 */
	public void showLogoutDialog(int option) {
		DialogInterface.OnClickListener clickListeners = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				logOutFromApp2();
			}
		};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		

		AlertDialog.Builder builder = new AlertDialog.Builder(LockActivity.this);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_dialog, (ViewGroup) this.findViewById(R.id.layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(R.string.LOGOUT_CONFIRM_DEVICE);
		builder.setView(layout);
		builder.setPositiveButton(R.string.logout, clickListeners);
		builder.setNegativeButton(R.string.cancel, cancelListener);
		logoutDialog = builder.create();
		logoutDialog.show();

		// AlertDialog buttons can be fetched only after show, so the caps change follows it.
		logoutDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
		logoutDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
	}

	/**
	 * Any fragment already tagged "dialog" is removed in the same transaction that shows the new
	 * ErrorDialog, so the new one replaces it.
	 */
	public void showMessageDialog(int option) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ErrorDialog dialogFragment = new ErrorDialog(option, LockActivity.this);
		dialogFragment.show(ft, "dialog");
	}

	/**
	 * Use: Handles passcode error toasts 
	 * 
	 * @param con context used for the toast and its strings
	 * @param message message to show
	 */
	void showToast(Context con, String message) {
		// One Toast is created lazily and reused, so a new message replaces the text instead of
		// queuing another toast.
		if (toast == null) {
			toast = Toast.makeText(con, "", Toast.LENGTH_SHORT);
		}
		// Example: with wrongPasscodeCount 3 the mismatch toast ends in "7 attempts remaining.";
		// from 9 up the toast is not shown, and removeLastDigit with this longer text clears all
		// circles.
		if (message.equalsIgnoreCase(con.getResources().getString(R.string.OLD_PASSCODE_MISMATCH))
				|| message.equalsIgnoreCase(con.getResources().getString(R.string.WRONG_PASSCODE))) {
			message= message + ". " + (10 - wrongPasscodeCount) + " attempts remaining." ;
			toast.setText(message);
			if (wrongPasscodeCount < 9) {
				toast.show();
			}
			removeLastDigit(message);
		} else if (message.equalsIgnoreCase(con.getResources().getString(R.string.LAST_TRY))) {
			// No toast for the last-try message
		} else {
			toast.setText(message);
			toast.show();

		}
	}

	/**
	 * commit writes synchronously, unlike apply elsewhere here, so the flag is stored before
	 * onCreate returns.
	 */
	void setEraseDataFlag() {
		SharedPreferences sharedPref = AppPrefs.getPreferences();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("passcode_erase_data", "y");
		editor.commit();
	}

	@Override
	public void onBackPressed() {
		// Back never finishes the plain unlock screen: the whole task moves to the background with
		// this screen still on top, and the isForeground and isBackPressed flags are set for code
		// outside this class.
		if (category.equalsIgnoreCase("")) {
			moveTaskToBack(true);
			IDriveApplication.isForeground = true;
			isBackPressed = true;
		} else
			finish();
	}

	private class PasscodeFocusListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

		}

	}

	private class PasscodeTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (dialog != null && dialog.isShowing()) {
			super.onWindowFocusChanged(hasWindowFocus());
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			super.onWindowFocusChanged(hasWindowFocus());
		}
	}

	boolean pendingResume = false;

	@Override
	protected void onResume() {
		super.onResume();
		if (pendingResume) {
			pendingResume = false;
		}
		// Clears the isForeground flag that onBackPressed sets.
		IDriveApplication.isForeground = false;
	}

	@Override
	public void onClick(View v) {
		// Taps are dropped while a four-digit check is pending or running.
		if (processing)
			return;

		switch (v.getId()) {
		case R.id.key0:
			addDigit("0");
			break;
		case R.id.key1:
			addDigit("1");
			break;
		case R.id.key2:
			addDigit("2");
			break;
		case R.id.key3:
			addDigit("3");
			break;
		case R.id.key4:
			addDigit("4");
			break;
		case R.id.key5:
			addDigit("5");
			break;
		case R.id.key6:
			addDigit("6");
			break;
		case R.id.key7:
			addDigit("7");
			break;
		case R.id.key8:
			addDigit("8");
			break;
		case R.id.key9:
			addDigit("9");
			break;
		// The on-screen back key trims one digit and one circle.
		case R.id.key_back:
			removeLastDigit("onKeyBackButton");
			break;
		case R.id.key_logout:
			showLogoutDialog(15);
			break;

		}

	}

	@Override
	protected void onDestroy() {

		try {
			// Set before super.onDestroy; any exception from the superclass is printed, not
			// thrown.
			isDestroyed = true;
			super.onDestroy();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		// For plain unlock and change_passcode, checkLock is set before stopping; the screen then
		// finishes on every stop, so an unfinished entry and its stage are dropped.
		if (category.equalsIgnoreCase("change_passcode") || category.equalsIgnoreCase("")) {
			checkLock = true;
		}
		super.onStop();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle the home and back buttons
		if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
			// Both keys run onBackPressed, and the event still goes on to the superclass.
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	} // onKeyDown

	/** Back button on action bar */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The action-bar up arrow always finishes, even on the plain unlock screen, and sets
		// isForeground to false, unlike the back key.
		case android.R.id.home:
			// Go Back
			isBackPressed = true;
			IDriveApplication.isForeground = false;
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}
}
