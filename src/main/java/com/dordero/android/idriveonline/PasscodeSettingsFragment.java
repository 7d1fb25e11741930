/*
 * Drives the passcode settings screen: it shows the lock state stored in shared preferences and
 * routes each setting to a lock screen or a timeout picker. A stored "passcode" of "y" means the
 * passcode is on. refreshPasscodeState turns that into enabled states, checkbox state and colored
 * titles. Turning the passcode on or off, changing it and confirming erase-data all open
 * LockActivity with a "category" extra and set pendingRefresh. onResume re-reads the preferences
 * when the user comes back. The lock timeout is kept by TimeDifference; the dialog and its
 * listener map it to and from the six entries of lockTimeoutItems by position. The layout relies
 * on call order: onAttach supplies hostActivity, onCreate loads prefs, and onCreateView inflates
 * the preferences before anything reads them.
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
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import preference.PlanStateHolder;
import util.AppPrefs;
import util.AppUtils;
import app.util.TimeDifference;

public class PasscodeSettingsFragment extends PlanStateHolder implements Preference.OnPreferenceClickListener {
    private CheckBoxPreference eraseDataPreference;
    private PreferenceCategory mainCategory;
    private Preference turnOnPreference;
    private Preference changePasscodePreference;
    /**
     * Cached copy of the "passcode" preference. It also serves as the default passed to getString,
     * so an absent key keeps the last value read, starting from "".
     */
    private String passcodeValue = "";
    /**
     * Order matters: index 0 to 5 must match the cases in timeoutListener and the indexes chosen
     * in showLockTimeoutDialog.
     */
    CharSequence[] lockTimeoutItems;
    private Context appContext;
    AlertDialog passcodeDialog;
    private Activity hostActivity;
    private SharedPreferences prefs;
    /**
     * activeColor marks titles of settings that apply; inactiveColor greys out those that do not.
     */
    int activeColor = Color.parseColor("#005da8");
    int inactiveColor = Color.parseColor("#8aa3bc");
    int warningColor = Color.parseColor("#8aa3bc");
    /**
     * Set when another activity is launched, so the next onResume re-reads the passcode state
     * exactly once.
     */
    private boolean pendingRefresh = false;
    boolean lockScreenLaunched = false;

    /**
     * A no-argument constructor lets the system re-create the fragment; appContext is then set in
     * onAttach.
     */
    public PasscodeSettingsFragment() {
    }

    public PasscodeSettingsFragment(Context context) {
        appContext = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
        // This replaces any context given to the constructor, so appContext is the host activity
        // once the fragment is attached.
        appContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppPrefs.getPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The preferences must be inflated before the findPreference calls below, or they return
        // null.
        addPreferencesFromResource(R.xml.passcode_preference);
        mainCategory = (PreferenceCategory) findPreference("main");
        turnOnPreference = findPreference("turn_on");
        changePasscodePreference = findPreference("change_passcode");
        eraseDataPreference = (CheckBoxPreference) findPreference("erase_data");
        // hostActivity is set in onAttach, which runs before onCreateView, so it is available
        // here.
        AppUtils.setStatusBarColor(hostActivity.getWindow(), androidx.core.content.ContextCompat.getColor(appContext, R.color.statusbar_color));

        lockTimeoutItems = new CharSequence[]{
                getResources().getString(R.string.IMMEDIATELY),
                getResources().getString(R.string.AFTER_1_MINUTE),
                getResources().getString(R.string.AFTER_2_MINUTES),
                getResources().getString(R.string.AFTER_5_MINUTES),
                getResources().getString(R.string.AFTER_15_MINUTES),
                getResources().getString(R.string.AFTER_1_HOUR)
        };
        prefs = AppPrefs.getPreferences();

        //Check passcode status
        refreshPasscodeState();
        setSummaryColored(eraseDataPreference, getResources().getString(R.string.logout_after_failed_attempts), warningColor);
        turnOnPreference.setOnPreferenceClickListener(this);
        changePasscodePreference.setOnPreferenceClickListener(this);
        findPreference("require_passcode").setOnPreferenceClickListener(this);
        eraseDataPreference.setOnPreferenceClickListener(this);
        // The erase-data entry is taken off the main category after its listener is set. The field
        // still refers to it, so refreshPasscodeState and onPreferenceClick can keep updating it.
        removeEraseDataPreference();
        //Add Toolbar for Activity
        Toolbar toolbar = (Toolbar) requireActivity().findViewById(R.id.toolbar);
        ((androidx.appcompat.app.AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        // Assumes the host is an AppCompatActivity with a toolbar view; the cast fails otherwise.
        if (((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
            ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
            ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
            ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(getString(R.string.passcode_screen));
            ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2196F3")));
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Re-reads "passcode" and restyles the screen. When it is "y", change-passcode is enabled, the
     * erase-data checkbox follows "passcode_erase_data", and turn_on reads as "turn off".
     * Otherwise change-passcode is disabled and the dependent titles are greyed out.
     */
    void refreshPasscodeState() {
        passcodeValue = prefs.getString("passcode", passcodeValue);
        if (passcodeValue.equalsIgnoreCase("y")) {
            changePasscodePreference.setEnabled(true);
            if (prefs.getString("passcode_erase_data", "").equalsIgnoreCase("y")) {
                eraseDataPreference.setChecked(true);
                setTitleColored(eraseDataPreference, getResources().getString(R.string.erase_data), activeColor);
            } else {
                eraseDataPreference.setChecked(false);
                setTitleColored(eraseDataPreference, getResources().getString(R.string.erase_data), inactiveColor);
            }
            setTitleColored(turnOnPreference, getResources().getString(R.string.turn_passcode_off), activeColor);
            setTitleColored(changePasscodePreference, getResources().getString(R.string.change_passcode), activeColor);
            long difference = TimeDifference.getTimeDifference(hostActivity.getApplicationContext());
            // A stored difference of 0 means no timeout has been chosen. The method then saves
            // MILLISECOND, which the dialog shows as the first item, "immediately".
            if (difference == Long.valueOf("0").longValue()) {
                TimeDifference.setTimeDifference(TimeDifference.MILLISECOND, hostActivity.getApplicationContext());
            } else if (difference == TimeDifference.MILLISECOND.longValue()) {
            } else if (difference == TimeDifference.ONE_MINUTE.longValue()) {
            } else if (difference == TimeDifference.TWO_MINUTES.longValue()) {
            } else if (difference == TimeDifference.FIVE_MINUTES.longValue()) {
            } else if (difference == TimeDifference.FIFTEEN_MINUTES.longValue()) {
            } else if (difference == TimeDifference.ONE_HOUR.longValue()) {
            }
        } else {
            eraseDataPreference.setChecked(false);
            changePasscodePreference.setEnabled(false);
            setTitleColored(turnOnPreference, getResources().getString(R.string.turn_passcode_on), activeColor);
            setTitleColored(changePasscodePreference, getResources().getString(R.string.change_passcode), inactiveColor);
            setTitleColored(eraseDataPreference, getResources().getString(R.string.erase_data), inactiveColor);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String str = preference.getKey();
        if (str.equalsIgnoreCase("turn_on")) {
            // Re-reads the preference first, because the lock screen may have changed it since the
            // last refresh.
            passcodeValue = prefs.getString("passcode", passcodeValue);
            if (passcodeValue.equalsIgnoreCase("y")) {
                launchLockScreen("turn_off");
            } else {
                launchLockScreen("turn_on");
            }
            return true;
        } else if (str.equalsIgnoreCase("change_passcode")) {
            launchLockScreen("change_passcode");
            return true;
        } else if (str.equalsIgnoreCase("erase_data")) {
            passcodeValue = prefs.getString("passcode", passcodeValue);
            if (passcodeValue.equalsIgnoreCase("y")) {
                // Once erase-data is on, tapping again goes through the lock screen. Turning it on
                // is written at once with commit, a synchronous write, so the next read sees "y".
                if (prefs.getString("passcode_erase_data", "").equalsIgnoreCase("y")) {
                    eraseDataPreference.setChecked(true);
                    launchLockScreen("erase_data");
                } else {
                    eraseDataPreference.setChecked(true);
                    SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
                    prefsPrivateEditor.putString("passcode_erase_data", "y");
                    prefsPrivateEditor.commit();
                }
            } else {
                // Without a passcode the checkbox is forced back to unchecked, so erase-data
                // cannot be enabled on its own.
                eraseDataPreference.setChecked(false);
            }
            return true;
        } else if (str.equalsIgnoreCase("require_passcode")) {
            showLockTimeoutDialog();
            return true;
        }
        return false;
    }

    /**
     * Starts LockActivity through the host activity rather than this fragment, so the overridden
     * startActivity below is bypassed and the flags are set here instead. The host must be a
     * PasscodeScreenActivity.
     */
    void launchLockScreen(String type) {
        Intent intent = new Intent(hostActivity, LockActivity.class);
        intent.putExtra("category", type);
        ((PasscodeScreenActivity) requireActivity()).startActivity(intent);
        pendingRefresh = true;
        lockScreenLaunched = true;
    }

    /**
     * which is the position tapped in lockTimeoutItems; for example 3 stores FIVE_MINUTES. Indexes
     * outside 0 to 5 store nothing. The dialog is then closed and the titles refreshed.
     */
    DialogInterface.OnClickListener timeoutListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    TimeDifference.setTimeDifference(TimeDifference.MILLISECOND, hostActivity.getApplicationContext());
                    break;
                case 1:
                    TimeDifference.setTimeDifference(TimeDifference.ONE_MINUTE, hostActivity.getApplicationContext());
                    break;
                case 2:
                    TimeDifference.setTimeDifference(TimeDifference.TWO_MINUTES, hostActivity.getApplicationContext());
                    break;
                case 3:
                    TimeDifference.setTimeDifference(TimeDifference.FIVE_MINUTES, hostActivity.getApplicationContext());
                    break;
                case 4:
                    TimeDifference.setTimeDifference(TimeDifference.FIFTEEN_MINUTES, hostActivity.getApplicationContext());
                    break;
                case 5:
                    TimeDifference.setTimeDifference(TimeDifference.ONE_HOUR, hostActivity.getApplicationContext());
                    break;
                default:
            }
            dialog.cancel();
            refreshPasscodeState();
        }
    };

    void showLockTimeoutDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(hostActivity);
        // Stays 0 when the stored value matches none of the known durations, so an unset or
        // unknown timeout highlights "immediately".
        int selectedItem = 0;
        // Example: a stored ONE_HOUR selects index 5, AFTER_1_HOUR.
        long timeDifference = TimeDifference.getTimeDifference(hostActivity.getApplicationContext());
        if (timeDifference == Long.valueOf("0").longValue()) {
            selectedItem = 0;
        } else if (timeDifference == TimeDifference.MILLISECOND.longValue()) {
            selectedItem = 0;
        } else if (timeDifference == TimeDifference.ONE_MINUTE.longValue()) {
            selectedItem = 1;
        } else if (timeDifference == TimeDifference.TWO_MINUTES.longValue()) {
            selectedItem = 2;
        } else if (timeDifference == TimeDifference.FIVE_MINUTES.longValue()) {
            selectedItem = 3;
        } else if (timeDifference == TimeDifference.FIFTEEN_MINUTES.longValue()) {
            selectedItem = 4;
        } else if (timeDifference == TimeDifference.ONE_HOUR.longValue()) {
            selectedItem = 5;
        }
        dialogBuilder.setSingleChoiceItems(lockTimeoutItems, selectedItem, timeoutListener);
        passcodeDialog = dialogBuilder.create();
        passcodeDialog.show();
    }

    void removeEraseDataPreference() {
        mainCategory.removePreference(eraseDataPreference);
    }

    /**
     * Colors the whole title and sets its size in dip: 20 on tablet layouts, 19 otherwise.
     */
    void setTitleColored(Preference preference, String myString, int color) {
        SpannableString spanString = new SpannableString(myString);
        spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
        if (AppUtils.isTabletLayout(appContext)) {
            spanString.setSpan(new AbsoluteSizeSpan(20, true), 0, spanString.length(), 0);
        } else {
            spanString.setSpan(new AbsoluteSizeSpan(19, true), 0, spanString.length(), 0);
        }
        preference.setTitle(spanString);
    }

    /**
     * Colors the summary only; its text size is left unchanged.
     */
    void setSummaryColored(Preference preference, String myString, int color) {
        SpannableString spanString = new SpannableString(myString);
        spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
        preference.setSummary(spanString);
    }

    @Override
    public void startActivity(Intent intent) {
        // This override is used only for launches made through the fragment; launchLockScreen sets
        // the same two fields itself.
        pendingRefresh = true; // onResume() is about to be called
        IDriveActivity.checkLock = false;
        lockScreenLaunched = true;
        super.startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getListView().setCacheColorHint(Color.parseColor("#c9e3f5"));
        getListView().setBackgroundColor(Color.parseColor("#ffffff"));
        getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
        // Converts -30dp to pixels, rounding by +0.5 before the cast truncates toward zero. At
        // density 2.0 that is -59.5, giving -59 px, which pulls the list up under its top edge.
        getListView().setPadding(5, (int) (-30 * getResources().getDisplayMetrics().density + 0.5f), 5, 5);
    }

    @Override
    public void onResume() {
        // The refresh runs before super.onResume so the restyled titles are in place when the
        // screen shows.
        if (pendingRefresh) {
            refreshPasscodeState();
            pendingRefresh = false;
        }
        super.onResume();
    }
}
