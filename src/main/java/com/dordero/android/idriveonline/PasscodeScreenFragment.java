/*
 * Shows the passcode settings as a preference list and keeps its titles in step with the stored
 * lock state. onCreateView loads the preferences, calls checkPreference to label and color them
 * from the shared preference file, and routes clicks to onPreferenceClick. A click either opens
 * LockActivity with a "category" extra naming the action, or opens a single-choice dialog whose
 * pick is saved through PasscodeUtil. When a launched activity returns, onResume calls
 * checkPreference again, guided by the isNewActivityStarted flag set at launch.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.preference.PreferenceFragment;

import com.dordero.android.idriveonline.util.PasscodeUtil;
import com.dordero.android.idriveonline.util.Utility;

/**
 * 
 * Preference screen for turning the passcode lock on or off and changing the
 * passcode.
 * 
 */

public class PasscodeScreenFragment extends PreferenceFragment implements
		 Preference.OnPreferenceClickListener {
	private SharedPreferences settings;
	private String isPasscodeLockEnabled = "";
	private Preference turnOn, changePasscode;
	private CheckBoxPreference eraseData;
	CharSequence set[];
	int TITLE_DEFAULT_COLOR = Color.parseColor("#005da8");
	int TITLE_DISABLE_DEFAULT_COLOR = Color.parseColor("#8aa3bc");
	int SUMMARY_DEFAULT_COLOR = Color.parseColor("#8aa3bc");
	AlertDialog dialog;
	private Activity activity;
	private Context mContext;
	/**
	 * Set whenever a lock screen or other activity is launched from here; onResume clears it after
	 * refreshing once.
	 */
	private boolean isNewActivityStarted = false;
	private PreferenceCategory category;
	public static boolean isMenuOpened = false;
	public static boolean isWindowFocused;
	public static boolean isBackPressed = false;

	public PasscodeScreenFragment() {
		
	}

	/**
	 * Supplies the context that onCreate reads; with the no-argument constructor mContext is
	 * filled by onAttach instead, which the framework calls before onCreate.
	 */
	public PasscodeScreenFragment(Context context) {
		mContext = context;
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = mContext.getSharedPreferences("IDrivePrefFile",
				Context.MODE_PRIVATE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		addPreferencesFromResource(R.xml.passcode_preference);	
		 category = (PreferenceCategory) findPreference("main");
		turnOn = findPreference("turn_on");
		changePasscode = findPreference("change_passcode");
		eraseData = (CheckBoxPreference) findPreference("erase_data");
		Utility.setStatusBarColor(activity.getWindow(),
				ContextCompat.getColor(mContext, R.color.statusbar_color));
		

		// Labels for the require-passcode dialog; index i must match case i in itemClickListener
		// and the sel value chosen in showDialogWithRadioButtons.
		set = new CharSequence[] {
				getResources().getString(R.string.IMMEDIATELY),
				getResources().getString(R.string.AFTER_1_MINUTE),
				getResources().getString(R.string.AFTER_2_MINUTES),
				getResources().getString(R.string.AFTER_5_MINUTES),
				getResources().getString(R.string.AFTER_15_MINUTES),
				getResources().getString(R.string.AFTER_1_HOUR) };

		settings = activity.getSharedPreferences("IDrivePrefFile",
				Context.MODE_PRIVATE);
		// Must run after the findPreference calls above, because checkPreference dereferences
		// turnOn, changePasscode and eraseData.
		checkPreference();

		setSummaryText(eraseData,
				getResources().getString(R.string.logout_after_failed_attempts),
				SUMMARY_DEFAULT_COLOR);
		turnOn.setOnPreferenceClickListener(this);
		changePasscode.setOnPreferenceClickListener(this);
		findPreference("require_passcode").setOnPreferenceClickListener(this);
		eraseData.setOnPreferenceClickListener(this);
		// Takes the erase option out of the "main" category after its listener is attached, so it
		// is not listed on this screen.
		hideEraseOption();
		// Needs a host that is an AppCompatActivity whose layout contains R.id.toolbar, or the
		// cast or lookup fails.
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
			((AppCompatActivity) getActivity()).getSupportActionBar()
					.setDisplayUseLogoEnabled(true);
			((AppCompatActivity) getActivity()).getSupportActionBar()
					.setDisplayShowHomeEnabled(true);
			((AppCompatActivity) getActivity()).getSupportActionBar()
					.setDisplayShowTitleEnabled(true);
			((AppCompatActivity) getActivity()).getSupportActionBar()
					.setDisplayHomeAsUpEnabled(true);
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
					getString(R.string.passcode_screen));
			((AppCompatActivity) getActivity())
					.getSupportActionBar()
					.setBackgroundDrawable(
							new ColorDrawable(Color.parseColor("#2196F3")));
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle
			savedInstanceState) {
		getListView().setCacheColorHint(Color.parseColor("#c9e3f5"));
		getListView().setBackgroundColor(Color.parseColor("#ffffff"));
		getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		// Gives a negative top padding that pulls the list upward; at density 2.0 it is -60 + 0.5
		// = -59.5, which the int cast truncates to -59.
		int padding = (int) (-30 * getResources().getDisplayMetrics().density + 0.5f);
		getListView().setPadding(5, padding, 5, 5);
	}

	void hideEraseOption() {
			category.removePreference(eraseData);
	}

	void checkPreference() {
		// Defaults to the field's current value, so a missing key keeps the last known state; on a
		// fresh fragment that is "", which counts as disabled.
		isPasscodeLockEnabled = settings.getString("passcode",
				isPasscodeLockEnabled);
		// A stored "y" in any case means the lock is on; any other value takes the disabled
		// branch.
		if (isPasscodeLockEnabled.equalsIgnoreCase("y")) {
			changePasscode.setEnabled(true);
			if (settings.getString("passcode_erase_data", "")
					.equalsIgnoreCase("y")) {
				eraseData.setChecked(true);
				setTitleText(eraseData,
						getResources().getString(R.string.erase_data),
						TITLE_DEFAULT_COLOR);

			} else {
				eraseData.setChecked(false);
				setTitleText(eraseData,
						getResources().getString(R.string.erase_data),
						TITLE_DISABLE_DEFAULT_COLOR);

			}

			setTitleText(turnOn, (getResources()
					.getString(R.string.turn_passcode_off)),
					TITLE_DEFAULT_COLOR);
			setTitleText(changePasscode, (getResources()
					.getString(R.string.change_passcode)),
					TITLE_DEFAULT_COLOR);
			// requiring passcode time interval
			long passcodePeriod = PasscodeUtil.getPasscodeTimeInterval(activity
					.getApplicationContext());
			// A stored interval of 0 is rewritten as IMMEDIATELY, so later reads see a defined
			// choice.
			if (passcodePeriod == Long.valueOf("0")) {
				PasscodeUtil.setPasscodeTimeInterval(
						PasscodeUtil.IMMEDIATELY, activity
								.getApplicationContext());

			} else if (passcodePeriod == PasscodeUtil.IMMEDIATELY) {

			} else if (passcodePeriod == PasscodeUtil.ONE_MINUTE) {

			} else if (passcodePeriod == PasscodeUtil.TWO_MINUTE) {

			} else if (passcodePeriod == PasscodeUtil.FIVE_MINUTE) {

			} else if (passcodePeriod == PasscodeUtil.FIFTEEN_MINUTE) {

			} else if (passcodePeriod == PasscodeUtil.ONE_HOUR) {

			}
		} else {
			// With the lock off, change-passcode is disabled and erase is unchecked and greyed,
			// whatever was saved for erase.
			eraseData.setChecked(false);
			changePasscode.setEnabled(false);
			setTitleText(turnOn,
					getResources().getString(R.string.turn_passcode_on),
					TITLE_DEFAULT_COLOR);
			setTitleText(changePasscode,
					getResources().getString(R.string.change_passcode),
					TITLE_DISABLE_DEFAULT_COLOR);
			setTitleText(eraseData,
					getResources().getString(R.string.erase_data),
					TITLE_DISABLE_DEFAULT_COLOR);
		}
	}

	/**
	 * Colors the whole summary by spanning from 0 to the text length.
	 */
	void setSummaryText(Preference pref, String text, int color) {
		Spannable wordtoSpan = new SpannableString(text);
		wordtoSpan.setSpan(new ForegroundColorSpan(color), 0,
				wordtoSpan.length(), 0);
		pref.setSummary(wordtoSpan);
	}

	/**
	 * Like setSummaryText but also fixes the title size at 21 density-independent pixels.
	 */
	void setTitleText(Preference pref, String text, int color) {
		Spannable wordtoSpan = new SpannableString(text);
		wordtoSpan.setSpan(new ForegroundColorSpan(color), 0,
				wordtoSpan.length(), 0);
		wordtoSpan.setSpan(new AbsoluteSizeSpan(21, true), 0,
				wordtoSpan.length(), 0);
		pref.setTitle(wordtoSpan);
	}

	/**
	 * which is the tapped row of set, so 0 stores IMMEDIATELY and 5 stores ONE_HOUR.
	 */
	DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				PasscodeUtil.setPasscodeTimeInterval(
						PasscodeUtil.IMMEDIATELY,
						activity.getApplicationContext());
				break;
			case 1:
				PasscodeUtil.setPasscodeTimeInterval(
						PasscodeUtil.ONE_MINUTE,
						activity.getApplicationContext());
				break;
			case 2:
				PasscodeUtil
						.setPasscodeTimeInterval(
								PasscodeUtil.TWO_MINUTE,
								activity.getApplicationContext());
				break;
			case 3:
				PasscodeUtil
						.setPasscodeTimeInterval(
								PasscodeUtil.FIVE_MINUTE,
								activity.getApplicationContext());
				break;
			case 4:
				PasscodeUtil
						.setPasscodeTimeInterval(
								PasscodeUtil.FIFTEEN_MINUTE,
								activity.getApplicationContext());
				break;
			case 5:
				PasscodeUtil.setPasscodeTimeInterval(
						PasscodeUtil.ONE_HOUR,
						activity.getApplicationContext());
				break;
			}
			// Closes the dialog right after a pick and refreshes titles from the newly saved
			// interval.
			dialog.cancel();
			checkPreference();
		}
	};

	boolean startActivityCalled =false;
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String prefKey = preference.getKey();
		// The same row toggles: with the lock on it asks LockActivity to turn it off, otherwise to
		// turn it on.
		if (prefKey.equalsIgnoreCase("turn_on")) {
			isPasscodeLockEnabled = settings.getString("passcode",
					isPasscodeLockEnabled);
			if (isPasscodeLockEnabled.equalsIgnoreCase("y")) {
				goToLockScreenSpecial("turn_off");
			} else {
				goToLockScreenSpecial("turn_on");
			}
			return true;
		} else if (prefKey.equalsIgnoreCase("change_passcode")) {
			goToLockScreenSpecial("change_passcode");
			return true;
		} else if (prefKey.equalsIgnoreCase("erase_data")) {
			isPasscodeLockEnabled = settings.getString("passcode",
					isPasscodeLockEnabled);
			if (isPasscodeLockEnabled.equalsIgnoreCase("y")) {
				// When erase is already saved as on, the box is kept checked and the change is
				// handed to LockActivity; when it is off, it is switched on here directly.
				if (settings.getString("passcode_erase_data", "")
						.equalsIgnoreCase("y")) {
					eraseData.setChecked(true);
					goToLockScreenSpecial("erase_data");
				} else {
					eraseData.setChecked(true);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("passcode_erase_data", "y");
					// commit writes synchronously, so the value is stored before the click
					// returns.
					editor.commit();
				}
			} else {
				// Without an active lock the erase option cannot be checked.
				eraseData.setChecked(false);
			}
			return true;
		} else if (prefKey.equalsIgnoreCase("require_passcode")) {
			showDialogWithRadioButtons();
			return true;
		}
		// False for keys not handled above, letting the default handling proceed.
		return false;
	}

	void showDialogWithRadioButtons() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		long passcodePeriod = PasscodeUtil.getPasscodeTimeInterval(activity
				.getApplicationContext());
		int sel = 0;
		// Any interval not in this chain leaves sel at 0, preselecting the first row.
		if (passcodePeriod == Long.valueOf("0")) {
			sel = 0;
		} else if (passcodePeriod == PasscodeUtil.IMMEDIATELY) {
			sel = 0;
		} else if (passcodePeriod == PasscodeUtil.ONE_MINUTE) {
			sel = 1;
		} else if (passcodePeriod == PasscodeUtil.TWO_MINUTE) {
			sel = 2;
		} else if (passcodePeriod == PasscodeUtil.FIVE_MINUTE) {
			sel = 3;
		} else if (passcodePeriod == PasscodeUtil.FIFTEEN_MINUTE) {
			sel = 4;
		} else if (passcodePeriod == PasscodeUtil.ONE_HOUR) {
			sel = 5;
		}

		alert.setSingleChoiceItems(set, sel, itemClickListener);
		dialog = alert.create();
		dialog.show();
	}

	/**
	 * Goes through the activity's startActivity, not this fragment's override, so it sets both
	 * flags itself; the host must be a PasscodeScreenActivity for the cast.
	 */
	void goToLockScreenSpecial(String category) {
		Intent i = new Intent(activity, LockActivity.class);
		i.putExtra("category", category);
		((PasscodeScreenActivity) getActivity()).startActivity(i);
		isNewActivityStarted = true;
		startActivityCalled = true;
	}

	/**
	 * FLAG_ACTIVITY_SINGLE_TOP reuses LockActivity if it is already at the top of the task.
	 */
	void goToLockScreen() {
		Intent intent = new Intent(getActivity(), LockActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		((PasscodeScreenActivity) getActivity()).startActivity(intent);
	}

	@Override
	public void onResume() {
		// Refreshes only after a launch from here, so ordinary resumes do not reread preferences.
		if (isNewActivityStarted) {
			checkPreference();
			isNewActivityStarted = false;
		}
		super.onResume();

	}

	@Override
	public void startActivity(Intent intent) {
		isNewActivityStarted = true;
		// Clears IDriveActivity.checkLock before launching, then marks the launch for onResume.
		IDriveActivity.checkLock = false;
		startActivityCalled = true;
		super.startActivity(intent);

	}

	

}
