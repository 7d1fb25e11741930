/*
 * Lets the user pick one of two automatic backup modes, backup on charge (list row 0) or scheduled
 * backup (row 1), and keeps them from both being active. onCreate loads the shared preferences and
 * builds the two-row list and a reusable permission dialog. onResume then ticks each row according
 * to whether the 'selected_categories' or 'scheduled_categories' preference set is non-empty. A
 * row click goes through handleItemSelection. If the other mode is configured, confirm dialog 46
 * asks to clear it and onBackupClearConfirmed does the clearing; otherwise the chosen mode's
 * screen opens directly, after the SCHEDULE permission is checked or requested for scheduled
 * backup.
 */
package com.dordero.android.idriveonline.activities;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.BackupCategoryAdapter;

import com.dordero.android.idriveonline.BaseActivity;
import com.dordero.android.idriveonline.ErrorDialog;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.upload.ScheduleBroadcastReciever;
import com.dordero.android.idriveonline.util.IDriveApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import permission.PermissionChecker;
import permission.PermissionRequestHelper;
import permission2.PermissionType;
import model.DialogConfig;
import listeners.CategoryClickListener;
import listeners.ConfirmListener;

import kotlin.Unit;

import app.util.AppLogger;
import app.util.AppUtils;

public class AutomaticBackupSelectionActivity extends BaseActivity implements CategoryClickListener, ConfirmListener {
    /**
     * Prefix for every log line written by this screen.
     */
    private static final String logTag = AutomaticBackupSelectionActivity.class.getName() + " :: ";

    private RecyclerView recyclerView;
    private BackupCategoryAdapter adapter;
    /**
     * Built once in onCreate with an Open Settings button; showPermissionDialog reuses this one
     * instance for every denied permission request.
     */
    private Dialog permissionDialog;

    /**
     * Set in onCreate and read on every click and resume; several methods shadow it with a local
     * of the same name that opens the same preference file in the same mode.
     */
    SharedPreferences prefs = null;

    /**
     * Rows shown by the adapter; their positions 0 and 1 are the indices used with
     * adapter.checkedItems throughout this class.
     */
    private ArrayList<BackupOption> items = null;
    LinearLayoutManager layoutManager = null;

    /**
     * One list row: type mirrors the row position, and title matches the preference flag key that
     * onResume writes for that row.
     */
    public class BackupOption {
        public int type;
        public String title;

        public BackupOption(int type, String title) {
            this.type = type;
            this.title = title;
        }
    }

    /**
     * Callback for the SCHEDULE permission request made from a click on the scheduled row: on
     * grant it opens the schedule category screen, otherwise it shows the rationale dialog with
     * Open Settings. The Kotlin callback type expects a Unit result, so null is returned.
     */
    private Unit handlePermissionResult(Boolean granted, List permanentlyDeniedPermissions) {
        if (granted) {
            openScheduleCategorySelection();
        } else {
            showPermissionDialog(1);
        }
        return null;
    }
    /**
     * Callback for the permission request made after the user confirmed clearing backup on charge.
     * Only on grant does it untick row 0, wipe the on-charge settings and open the schedule
     * screen; on denial the on-charge settings stay as they were and the rationale dialog is
     * shown.
     */
    private Unit clearOnChargeAndOpenSchedule(Boolean granted, List permanentlyDeniedPermissions) {
        if (granted) {
            if (adapter.checkedItems.isSelected(0)) {
                adapter.checkedItems.deselect(0);
            }
            AppLogger.appendLog(AutomaticBackupSelectionActivity.this, logTag + " clearBackupSetting ::  backup on charge cleared");
            clearOnChargeSettings();
            startActivity(new Intent(AutomaticBackupSelectionActivity.this, ScheduleBackupCategorySelectingActivity.class));
        } else {
            showPermissionDialog(1);
        }
        return null;
    }

    /**
     * Called when the user clicks on 'Open Settings' in the custom dialog. It leads the user to the app settings.
     */
    private void onOpenSettingsClicked(View v) {
        // The dialog is closed before leaving, so it is no longer showing when the user comes back
        // from system settings.
        permissionDialog.dismiss();
        AppUtils.openAppSettings(this);
    }

    private void openScheduleCategorySelection() {
        startActivity(new Intent(this, ScheduleBackupCategorySelectingActivity.class));
    }

    /**
     * Turns scheduled backup off: it cancels the alarms and resets every schedule preference,
     * logging any exception instead of throwing it.
     */
    private void cancelScheduledBackups(Context ctxt) {
        try {
            SharedPreferences prefs = ctxt.getSharedPreferences(AppUtils.getPrefsName(ctxt),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            prefs.getStringSet("scheduled_days", new HashSet<String>());

            AlarmManager alarmManager = (AlarmManager) ctxt.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            //Cancel the alarm manager.
            Intent intent = new Intent(ctxt, ScheduleBroadcastReciever.class);
        // Alarms are matched by request code, so each code from 0 to 7 (eight in all) gets its own
        // PendingIntent for the same receiver intent, and that PendingIntent is cancelled.
        for (int id=0; id <=7; id++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctxt, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
            // Empty sets are stored rather than the keys being removed, so later reads of
            // scheduled_categories see size 0 and onResume unticks row 1.
            editor.putStringSet("scheduled_categories", new HashSet<String>());
            editor.putStringSet("scheduled_days", new HashSet<String>());
            editor.putInt("PREF_SCHEDULE_HOUR", 0);
            editor.putInt("PREF_SCHEDULE_MINUTE", 0);
            editor.putString("PREF_SCHEDULE_TIME","");
            // commit writes synchronously, so the cleared schedule is on disk before the caller
            // starts the next screen.
            editor.commit();

            AppLogger.appendLog(ctxt, logTag + " :: removeScheduleBackupSettings");
        } catch (Exception e) {
            AppLogger.appendLog(ctxt, logTag + "::" + AppUtils.stackTraceToString(e));
            e.printStackTrace();
        }
    }

    /**
     * Must run before onResume, which reads the adapter created here.
     */
    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.items.add(new BackupOption(0, "Backuponcharge"));
        this.items.add(new BackupOption(1, "Schedulebackup"));

        adapter = new BackupCategoryAdapter(this, items);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Request code 1 shows the permission rationale text; any other code clears the text, so an
     * earlier message does not linger in the reused dialog.
     */
    private void showPermissionDialog(int requestCode) {

        TextView textView = (TextView) permissionDialog.findViewById(R.id.textView);
        if (requestCode == 1) {
            textView.setText(getResources().getString(R.string.permission_deny_rationale1));
        } else {
            textView.setText("");
        }
        permissionDialog.show();
    }

    /**
     * takes the actions when any item selected from the list
     */
    private void handleItemSelection(int index, int value) {
        String clearSetting = "";
        switch (index) {
            case 0:
                // A non-empty schedule set means scheduled backup is active, so the user must
                // first confirm clearing it (dialog 46, clearSetting 'Schedulebackup').
                Set<String> scheduledCategories = prefs.getStringSet("scheduled_categories", new HashSet<String>());
                if (scheduledCategories.size() > 0) {
                    clearSetting = "Schedulebackup";
                    showConfirmDialog(46, clearSetting);
                } else {
                    startActivity(new Intent(AutomaticBackupSelectionActivity.this, BackupOnChargeSelectingActivity.class));
                }
                break;

            case 1:
                Set<String> selectedCategories = prefs.getStringSet("selected_categories", new HashSet<String>());
                // Scheduled backup can be set up directly only when backup on charge has no
                // categories; with even one on-charge category saved, the click goes to the
                // confirm dialog instead.
                if (selectedCategories.isEmpty()) {
                    PermissionChecker permissionChecker = PermissionChecker.INSTANCE;
                    // If SCHEDULE is already granted, the request is skipped and the schedule
                    // screen opens; otherwise the result arrives later in handlePermissionResult.
                    if (permissionChecker.checkCategoryArray(this, new PermissionType[]{PermissionType.SCHEDULE})) {
                        openScheduleCategorySelection();
                    } else {
                        // Permissions not granted - need to request
                        List<PermissionType> requiredCategories = new ArrayList<>();
                        requiredCategories.add(PermissionType.SCHEDULE);

                        PermissionRequestHelper.requestPermissions(
                                this,
                                requiredCategories,
                                new DialogConfig(R.string.automatic_backup_title,R.string.automatic_backup_title, R.string.automatic_backup_title),
                                false,
                                this::handlePermissionResult
                        );
                    }

                } else {
                    clearSetting = "Backuponcharge";
                    showConfirmDialog(46, clearSetting);
                }
                break;

        }
        // Redraws the rows; the ticked state itself is synced from preferences in onResume.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCategoryClick(int index) {
        handleItemSelection(index, index);
    }

    /**
     * Any earlier dialog under the same tag, for example '46_dialog', is removed in the same
     * transaction, so only one confirm dialog is shown.
     */
    public void showConfirmDialog(int dialogCode, String deleteSetting) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(String.valueOf(dialogCode) + "_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // This activity is passed in as the listener for the dialog's confirm action.
        ErrorDialog newFragment = new ErrorDialog(dialogCode, deleteSetting, this);
        newFragment.show(ft, String.valueOf(dialogCode) + "_dialog");
    }

    @Override
    public void onBackupClearConfirmed() {
        // Decides what to clear from stored state rather than from the dialog's setting. An active
        // schedule is cancelled and the on-charge screen opened, while active on-charge settings
        // lead to a SCHEDULE permission request, and only a grant clears them. If both sets are
        // non-empty, both branches run.
        Set<String> scheduledCategories = prefs.getStringSet("scheduled_categories", new HashSet<String>());
        Set<String> selectedCategories = prefs.getStringSet("selected_categories", new HashSet<String>());
        if (scheduledCategories.size() > 0) {
            if (adapter.checkedItems.isSelected(1)) {
                adapter.checkedItems.deselect(1);
            }
            AppLogger.appendLog(AutomaticBackupSelectionActivity.this, logTag + " clearBackupSetting ::  schedule backup cleared");
            // cancelScheduledBackups commits synchronously, so the schedule is gone before the
            // on-charge screen opens.
            cancelScheduledBackups(AutomaticBackupSelectionActivity.this);
            startActivity(new Intent(AutomaticBackupSelectionActivity.this, BackupOnChargeSelectingActivity.class));
        }
        if (selectedCategories.size() > 0) {
            List<PermissionType> requiredCategories = new ArrayList<>();
            requiredCategories.add(PermissionType.SCHEDULE);

            PermissionRequestHelper.requestPermissions(
                    this,
                    requiredCategories,
                    new DialogConfig(R.string.automatic_backup_title,R.string.automatic_backup_title, R.string.automatic_backup_title),
                    false,
                    this::clearOnChargeAndOpenSchedule
            );
        }
    }


    /**
     * Turns backup on charge off by emptying selected_categories and removing its tracking keys,
     * each only if present. apply saves asynchronously, but in-memory reads of the same
     * preferences see the change at once.
     */
    public void clearOnChargeSettings() {
        //clear restrictions for backup on charge
        SharedPreferences prefs = getSharedPreferences(AppUtils.getPrefsName(this),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("selected_categories", new HashSet<String>());
        if (prefs.contains("startDate")) {
            editor.remove("startDate");
        }
        if (prefs.contains("uploadStartedithDiffrenceDate")) {
            editor.remove("uploadStartedithDiffrenceDate");
        }
        if (prefs.contains("startTime")) {
            editor.remove("startTime");
        }
        if (prefs.contains("backupOnChargeStartedForCurrentDay")) {
            editor.remove("backupOnChargeStartedForCurrentDay");
        }
        editor.apply();
        AppLogger.appendLog(this, logTag + " :: Backup on charge settings cleared");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity's overload receives the class name along with the saved state.
        super.onCreate(savedInstanceState, getClass().getName());
        setContentView(R.layout.automatic_backup_category_selection);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        if (null != ab) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.automatic_backup_title);
            ab.setDisplayShowHomeEnabled(true);
        }
        // onResume reads both prefs and the adapter, so both are created here, before the first
        // resume.
        prefs = getSharedPreferences(AppUtils.getPrefsName(this), Context.MODE_PRIVATE);
        AppUtils.setStatusBarColor(getWindow(), androidx.core.content.ContextCompat.getColor(this, R.color.statusbar_color_backupall));
        setupRecyclerView();
        // The dialog is built once here; showPermissionDialog fills in its text later.
        permissionDialog = new Dialog(AutomaticBackupSelectionActivity.this);
        permissionDialog.setContentView(R.layout.permission_open_settings_dialog);
        Button okBt = permissionDialog.findViewById(R.id.button);
        okBt.setText(R.string.open_settings);
        okBt.setOnClickListener(v -> onOpenSettingsClicked(v));
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu Menu
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the back key by closing the screen.
     *
     * @param event KeyEvent
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Marks the exit for BaseActivity and clears the app-wide foreground flag before
                // finishing; returning true consumes the key, so the default back handling does
                // not also run.
                isBackPressed = true;
                IDriveApplication.isForeground = false;
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called whenever an item in the options menu is selected.
     *
     * @param item MenuItem
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Same exit steps as the back key; unlike there, control still falls through to
                // super, whose result is returned.
                isBackPressed = true;
                IDriveApplication.isForeground = false;
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both preference sets are re-read on every resume, so returning from either selection
        // screen ticks or unticks the rows to match what was saved there.
        Set<String> scheduledCategories = prefs.getStringSet("scheduled_categories", new HashSet<String>());
        Set<String> selectedCategories = prefs.getStringSet("selected_categories", new HashSet<String>());

        SharedPreferences prefs = getSharedPreferences(AppUtils.getPrefsName(this),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Example: with one on-charge category saved and no scheduled ones, row 0 is ticked and
        // flag 'Backuponcharge' is set to true, while row 1 is unticked and 'Schedulebackup' is
        // removed.
        if (selectedCategories.size() > 0) {
            AppLogger.appendLog(this, logTag + " onResume ::  backup on charge selected");
            if (!adapter.checkedItems.isSelected(0)) {
                adapter.checkedItems.select(0,0);
            }
            editor.putBoolean("Backuponcharge", true);
        } else if (selectedCategories.size() <= 0) {
            if (adapter.checkedItems.isSelected(0)) {
                adapter.checkedItems.deselect(0);
            }
            editor.remove("Backuponcharge");
        }

        if (scheduledCategories.size() > 0) {
            AppLogger.appendLog(this, logTag + " onResume ::  Schedule backup selected");
            if (!adapter.checkedItems.isSelected(1)) {
                adapter.checkedItems.select(1,1);
            }
            editor.putBoolean("Schedulebackup", true);
        } else if (scheduledCategories.size() <= 0) {
            if (adapter.checkedItems.isSelected(1)) {
                adapter.checkedItems.deselect(1);
            }
            editor.remove("Schedulebackup");
        }
        // commit writes the flags synchronously before the list is redrawn.
        editor.commit();
        adapter.notifyDataSetChanged();
    }


}
