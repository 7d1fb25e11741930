/*
 * Settings screen where the user turns an app passcode on or off, changes it, picks how long the
 * app may sit in the background before the passcode is asked again, and sets an erase-data option.
 * Each passcode action opens LockActivity with a "category" extra, and when this screen resumes
 * after startActivity set pendingRefresh, refreshPreferences rereads the "passcode" and
 * "passcode_erase_data" preferences and recolors the titles. The static windowFocused2 and
 * backPressed2 flags, the skipLock field and BaseActivity.checkLock are set in onBackPressed,
 * onWindowFocusChanged, startActivity and onPause, and onResume reads them to decide whether to
 * show the lock screen. The timeout is read and written through TimeDifference.
 */
package com.dordero.android.idriveonline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.AbsListView;

import androidx.core.content.ContextCompat;

import com.dordero.android.idriveonline.util.IDriveApplication;

import util.AppPrefs;
import util.AppUtils;
import app.util.TimeDifference;

public class PasscodeScreen extends BasePreferenceActivity implements Preference.OnPreferenceClickListener {
    /**
     * Kept so removeEraseDataPreference can detach the erase-data checkbox from the "main"
     * category.
     */
    private PreferenceCategory mainCategory;
    private Preference turnOnPreference;
    private Preference changePasscodePreference;
    private CheckBoxPreference eraseDataPreference;
    private SharedPreferences prefs;
    /**
     * Last value read from the "passcode" preference; it is also passed as the default to
     * getString, so a missing key keeps the previous value instead of resetting it.
     */
    private String passcodeValue = "";

    /**
     * Set by startActivity and cleared in onResume, so the titles are rebuilt only when coming
     * back from an activity this screen launched, which may have changed the passcode setting.
     */
    private boolean pendingRefresh = false;

    /**
     * Static, so the values outlive a single instance; onPause reads backPressed2, and requestLock
     * reads windowFocused2.
     */
    public static boolean windowFocused2;
    public static boolean backPressed2;
    @Override
    public void onBackPressed() {
        // Tells onPause that the user is leaving by Back, so it leaves BaseActivity.checkLock
        // false.
        backPressed2 = true;
        super.onBackPressed();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        windowFocused2 = hasFocus;
        // Losing focus right after Back counts as a normal exit: the back flag is cleared and
        // focus is recorded as kept, so a later requestLock call does not set
        // IDriveApplication.isForeground.
        if (backPressed2 && !hasFocus) {
            backPressed2 = false;
            windowFocused2 = true;
        }

        super.onWindowFocusChanged(hasFocus);
    }
    @Override
    void goToLockScreen() {
        // Cleared before launching so the return from LockActivity does not itself count as
        // needing a lock; FLAG_ACTIVITY_SINGLE_TOP reuses LockActivity if it is already on top of
        // the task.
        BaseActivity.checkLock = false;
        Intent intent = new Intent(PasscodeScreen.this, LockActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
    /**
     * Set by startActivity; onPause then leaves BaseActivity.checkLock false, and onResume clears
     * skipLock again on the way back.
     */
    boolean skipLock = false;
    /**
     * Run at the end of onResume, so the isForeground flag that requestLock set affects only one
     * lock decision.
     */
    private void resetLockFlags() {
        if (IDriveApplication.isForeground)
            IDriveApplication.isForeground = false;
    }
    /*
     * sets appropriate flag to false indicating whether we want to check lock
     * screen on resume of this activity, if we have started an activity with
     * this activity from some point
     */
    @Override
    public void startActivity(Intent intent) {
        // The launched activity may change the passcode setting, so onResume must reread the
        // preferences afterwards.
        pendingRefresh = true;
        BaseActivity.checkLock = false;
        skipLock = true;
        super.startActivity(intent);
    }

    @Override
    public void requestLock() {
        // Called from onStop; marks IDriveApplication.isForeground only when the window had no
        // focus, and onResume later needs both that flag and BaseActivity.checkLock before it
        // shows LockActivity.
        if (!windowFocused2) {
            IDriveApplication.isForeground = true;
        }
    }

    /**
     * The order of these labels is the index used in two places: the switch in
     * timeoutClickListener and checkedItem in showTimeoutDialog. Index 0 is immediate, 1 is one
     * minute, 2 is two, 3 is five, 4 is fifteen minutes, and 5 is one hour.
     */
    CharSequence[] timeoutLabels;

    AlertDialog timeoutDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must define the keys "main", "turn_on", "change_passcode", "erase_data" and
        // "require_passcode"; findPreference returns null for a missing key, and the calls below
        // would then throw.
        addPreferencesFromResource(R.xml.passcode_preference);

        mainCategory = (PreferenceCategory) findPreference("main");

        turnOnPreference = findPreference("turn_on");
        changePasscodePreference = findPreference("change_passcode");
        eraseDataPreference = (CheckBoxPreference) findPreference("erase_data");
        AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this,R.color.statusbar_color));

        timeoutLabels = new CharSequence[] {getResources().getString(R.string.IMMEDIATELY),getResources().getString(R.string.AFTER_1_MINUTE),getResources().getString(R.string.AFTER_2_MINUTES),getResources().getString(R.string.AFTER_5_MINUTES),getResources().getString(R.string.AFTER_15_MINUTES),getResources().getString(R.string.AFTER_1_HOUR) };

        prefs = AppPrefs.getPrefs();

        // prefs must be assigned first, because refreshPreferences reads from it.
        refreshPreferences();

        setColoredSummary(eraseDataPreference, getResources().getString(R.string.logout_after_failed_attempts),summaryColor);

        getListView().setCacheColorHint(Color.parseColor("#c9e3f5"));
        getListView().setBackgroundColor(Color.parseColor("#ffffff"));
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);

        turnOnPreference.setOnPreferenceClickListener(this);
        changePasscodePreference.setOnPreferenceClickListener(this);
        findPreference("require_passcode").setOnPreferenceClickListener(this);
        eraseDataPreference.setOnPreferenceClickListener(this);
        // Removed only after its listener and summary are set; the field still refers to the
        // checkbox, so refreshPreferences keeps updating its checked state and title while it is
        // no longer in the list.
        removeEraseDataPreference();

    }

    /**
     * titleColor marks active items and disabledColor marks greyed-out ones; summaryColor holds
     * the same value as disabledColor.
     */
    int titleColor = Color.parseColor("#005da8");
    int disabledColor = Color.parseColor("#8aa3bc");
    int summaryColor = Color.parseColor("#8aa3bc");

    /**
     * "y" in the "passcode" preference, in any case, means the passcode is on; any other value
     * runs the else branch and greys out the dependent items.
     */
    void refreshPreferences() {
        passcodeValue = prefs.getString("passcode",
                passcodeValue);


        if (passcodeValue.equalsIgnoreCase("y")) {
            changePasscodePreference.setEnabled(true);

            // The checkbox mirrors "passcode_erase_data" only while the passcode is on; reading
            // this preference does not change it.
            if (prefs.getString("passcode_erase_data",
                    "").equalsIgnoreCase("y")) {
                eraseDataPreference.setChecked(true);
                setColoredTitle(eraseDataPreference, getResources().getString(R.string.erase_data),titleColor);
            } else {
                eraseDataPreference.setChecked(false);
                setColoredTitle(eraseDataPreference, getResources().getString(R.string.erase_data),disabledColor);
            }

            setColoredTitle(turnOnPreference, getResources().getString(R.string.turn_passcode_off),titleColor);
            setColoredTitle(changePasscodePreference, getResources().getString(R.string.change_passcode),titleColor);

            // Only a stored 0 leads to a write. Every listed constant leaves the stored value as
            // it is, and so does any value not listed.
            long timeout = TimeDifference.getTimeDifference(getApplicationContext());

            if (timeout == Long.valueOf("0")) {
                // a timeout of 0 is reset to immediate
                TimeDifference.setTimeDifference(TimeDifference.MILLISECOND,getApplicationContext());
            } else if (timeout == TimeDifference.MILLISECOND) {

            } else if (timeout == TimeDifference.ONE_MINUTE) {

            } else if (timeout == TimeDifference.TWO_MINUTES) {

            } else if (timeout == TimeDifference.FIVE_MINUTES) {

            } else if (timeout == TimeDifference.FIFTEEN_MINUTES) {

            } else if (timeout == TimeDifference.ONE_HOUR) {

            }

        } else {
            // The checkbox is only unchecked here; "passcode_erase_data" itself is not rewritten.
            eraseDataPreference.setChecked(false);
            changePasscodePreference.setEnabled(false);
            setColoredTitle(turnOnPreference, getResources().getString(R.string.turn_passcode_on),titleColor);
            setColoredTitle(changePasscodePreference, getResources().getString(R.string.change_passcode),disabledColor);
            setColoredTitle(eraseDataPreference,getResources().getString(R.string.erase_data), disabledColor);
        }

    }

    void removeEraseDataPreference(){
        mainCategory.removePreference(eraseDataPreference);
    }


    /**
     * One ForegroundColorSpan covers the whole string from index 0 to its length, so the entire
     * summary takes the color.
     */
    void setColoredSummary(Preference preference, String summary, int color) {

        SpannableString summarySpannable = new SpannableString(summary);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        summarySpannable.setSpan(foregroundColorSpan, 0,
                summarySpannable.length(), 0);

        preference.setSummary(summarySpannable);

    }


    /**
     * Same span technique as setColoredSummary, applied to the title.
     */
    void setColoredTitle(Preference preference, String title, int color) {

        SpannableString titleSpannable = new SpannableString(title);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        titleSpannable.setSpan(foregroundColorSpan, 0,
                titleSpannable.length(), 0);

        preference.setTitle(titleSpannable);
    }

    /**
     * The category tells LockActivity which flow to run: "turn_on", "turn_off", "change_passcode"
     * or "erase_data". The call goes through the overridden startActivity, so pendingRefresh and
     * skipLock are set.
     */
    void openLockScreen(String category) {
        Intent intent = new Intent(PasscodeScreen.this,
                LockActivity.class);

        intent.putExtra("category", category);
        startActivity(intent);
    }
    /**
     * item is the tapped index into timeoutLabels; for example, the third entry gives item 2,
     * which stores TWO_MINUTES. Any index outside 0–5 stores nothing, but the dialog still closes
     * and the screen still refreshes.
     */
    DialogInterface.OnClickListener timeoutClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            Long timeout;
            switch (item) {
                case 0: //IMMEDIATELY
                    timeout = TimeDifference.MILLISECOND;
                    TimeDifference.setTimeDifference(timeout,getApplicationContext());
                    break;
                case 1://AFTER 1 MINUTE
                    timeout = TimeDifference.ONE_MINUTE;
                    TimeDifference.setTimeDifference(timeout,getApplicationContext());
                    break;
                case 2://AFTER 2 MINUTES
                    timeout = TimeDifference.TWO_MINUTES;
                    TimeDifference.setTimeDifference(timeout,getApplicationContext());
                    break;
                case 3://AFTER 5 MINUTES
                    timeout = TimeDifference.FIVE_MINUTES;
                    TimeDifference.setTimeDifference(timeout,getApplicationContext());
                    break;
                case 4://AFTER 15 MINUTES
                    timeout = TimeDifference.FIFTEEN_MINUTES;
                    TimeDifference.setTimeDifference(timeout,getApplicationContext());
                    break;
                case 5: //AFTER 1 HOUR
                    timeout = TimeDifference.ONE_HOUR;
                    TimeDifference.setTimeDifference(timeout,getApplicationContext());
                    break;
            }
            dialog.cancel();
            refreshPreferences();
        }
    };



    /**
     * Maps the stored timeout back to a list index; a stored 0 and MILLISECOND both select
     * "immediately", and an unrecognised value also falls back to index 0.
     */
    void showTimeoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        long timeout = TimeDifference.getTimeDifference(getApplicationContext());

        int checkedItem = 0;

        if (timeout == Long.valueOf("0")) {
            checkedItem = 0;
        } else if (timeout == TimeDifference.MILLISECOND) {
            checkedItem = 0;
        } else if (timeout == TimeDifference.ONE_MINUTE) {
            checkedItem = 1;
        } else if (timeout == TimeDifference.TWO_MINUTES) {
            checkedItem = 2;
        } else if (timeout == TimeDifference.FIVE_MINUTES) {
            checkedItem = 3;
        } else if (timeout == TimeDifference.FIFTEEN_MINUTES) {
            checkedItem = 4;
        } else if (timeout == TimeDifference.ONE_HOUR) {
            checkedItem = 5;
        }

        // There is no confirm button: tapping an entry calls timeoutClickListener at once, and
        // that listener saves the choice and closes the dialog.
        builder.setSingleChoiceItems(timeoutLabels, checkedItem,timeoutClickListener);
        timeoutDialog = builder.create();
        timeoutDialog.show();

    }

    /**
     * Keys are compared ignoring case. Returning true for the four handled keys marks the click as
     * consumed; any other key returns false and gets default handling.
     */
    public boolean onPreferenceClick(Preference preference) {

        String key = preference.getKey();
        if(key.equalsIgnoreCase("turn_on"))
        {
            passcodeValue = prefs.getString("passcode",
                    passcodeValue);

            // The preference is reread here, so the label the user saw and the action taken both
            // follow the current stored state.
            if (passcodeValue.equalsIgnoreCase("y")) {
                openLockScreen("turn_off");
            } else {
                openLockScreen("turn_on");
            }
            return true;

        }
        else if(key.equalsIgnoreCase("change_passcode")){
            openLockScreen("change_passcode");
            return true;
        }
        else if(key.equalsIgnoreCase("erase_data")){

            passcodeValue = prefs.getString("passcode",
                    passcodeValue);

            // With the passcode on and the option already "y", the box stays checked and
            // LockActivity's "erase_data" flow decides what happens. If the option is not yet "y",
            // "y" is stored directly. With the passcode off, the box is forced unchecked and
            // nothing is stored.
            if (passcodeValue.equalsIgnoreCase("y")) {
                if (prefs.getString("passcode_erase_data",
                        "").equalsIgnoreCase("y")) {
                    eraseDataPreference.setChecked(true);
                    openLockScreen("erase_data");
                } else {
                    eraseDataPreference.setChecked(true);
                    SharedPreferences.Editor pEditor = prefs.edit();
                    pEditor.putString("passcode_erase_data", "y");
                    // commit writes synchronously, so the new value is in place before the next
                    // refreshPreferences reads it.
                    pEditor.commit();
                }
            } else {
                eraseDataPreference.setChecked(false);
            }

            return true;
        }
        else if(key.equalsIgnoreCase("require_passcode"))
        {
            showTimeoutDialog();
            return true;
        }



        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Runs after super.onStop, while windowFocused2 still reflects the last focus change.
        requestLock();

    }


    @Override
    protected void onDestroy() {
        try{
            // IDriveApplication.resume runs before the framework teardown; an exception from
            // either call is printed and not rethrown.
            IDriveApplication.resume();
            super.onDestroy();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with IDriveApplication.startSession in onResume.
        IDriveApplication.clearSession(getApplicationContext());
        // The result is true unless skipLock or backPressed2 is set; the !windowFocused2 branch
        // also yields true. For example, leaving with Home and no activity launched leaves both
        // flags false, so checkLock becomes true.
        boolean toCheckLock = true;
        if (skipLock)
            toCheckLock = false;
        else if (backPressed2) {
            toCheckLock = false;
        } else if (!windowFocused2) {
            toCheckLock = true;

        }
        BaseActivity.checkLock = toCheckLock;
    }

    @Override
    protected void onResume() {

        // The lock decision is skipped while IDriveApplication.getPaused() is true. If either
        // checkLock or isForeground is false, the flags are reset and checkLock is armed for next
        // time. Only when both are true and the passcode is "y" is LockActivity shown.
        if(!IDriveApplication.getPaused()){

            if (!BaseActivity.checkLock || !IDriveApplication.isForeground) {
                skipLock = false;
                BaseActivity.checkLock = true;

            }else if(BaseActivity.checkLock ){
                String passcodeLock = AppPrefs.getPrefs()
                        .getString("passcode", "");

                if(passcodeLock.equalsIgnoreCase("y")){
                    goToLockScreen();
                }
            }
        }

        // Runs after the lock decision, so the titles reflect any change made in the activity this
        // screen launched.
        if (pendingRefresh) {
            refreshPreferences();
            pendingRefresh = false;
        }
        // The session is keyed by the Application subclass name, not by this activity.
        IDriveApplication.startSession(getApplicationContext(), this
                .getApplication().getClass().getName());
        // Cleared only after the decision above, so a single requestLock triggers at most one lock
        // check.
        resetLockFlags();
        super.onResume();

    }
}
