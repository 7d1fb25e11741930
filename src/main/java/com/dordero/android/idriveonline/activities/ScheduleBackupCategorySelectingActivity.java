package com.dordero.android.idriveonline.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.BaseActivity;
import com.dordero.android.idriveonline.OtpDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.upload.ScheduleBroadcastReciever;
import com.dordero.android.idriveonline.util.IDriveApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.adapters.BackupCategoryAdapter2;
import app.filebrowser.BackupScheduleDialog;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.BackupScheduler;
import listeners.CategoryClickListener2;
import listeners.ScheduleListener;

/**
 * Scheduled backup: the categories to back up, then the days and time (BackupScheduleDialog).
 * Saving stores "scheduled_categories", "scheduled_days" and the PREF_SCHEDULE_* values and
 * arms the alarms through BackupScheduler; ScheduleBroadcastReciever runs the backup.
 */
public class ScheduleBackupCategorySelectingActivity extends BaseActivity implements CategoryClickListener2,
        BackupScheduleDialog.ScheduleListener, ScheduleListener, View.OnClickListener {

    private static final String logTag = ScheduleBackupCategorySelectingActivity.class.getName() + " :: ";
    private static final int SMS_CONTACTS_REQUEST_CODE = 4;

    /** A row of the older category adapter (ScheduleBackupCategorySelectingAdapter). */
    public static class ListItem {
        public String itemName;
        public int id;

        public ListItem(String itemName, int id) {
            this.itemName = itemName;
            this.id = id;
        }
    }

    /** A row of BackupCategoryAdapter2: a BackupCategory name and the upload category id. */
    public static class CategoryItem {
        public String label;
        public int categoryId;

        public CategoryItem(String label, int categoryId) {
            this.label = label;
            this.categoryId = categoryId;
        }
    }

    private BackupCategoryAdapter2 adapter;
    private SharedPreferences prefs;
    /** Category waiting for the SMS and contacts permissions before it is selected. */
    private int pendingCategory = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getClass().getName());
        setContentView(R.layout.backup_category_selection);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.schedule_backup_titile);
        }
        prefs = getSharedPreferences(AppUtils.getPrefsName(this), Context.MODE_PRIVATE);

        // The category ids are those of the backup screen and of the upload category table.
        ArrayList<CategoryItem> items = new ArrayList<>();
        items.add(new CategoryItem("Contacts", 0));
        items.add(new CategoryItem("Photos", 1));
        items.add(new CategoryItem("Videos", 2));
        items.add(new CategoryItem("Calendar", 3));
        items.add(new CategoryItem("Sms", 4));
        items.add(new CategoryItem("CallLogs", 5));
        items.add(new CategoryItem("Music", 6));
        items.add(new CategoryItem("OtherFiles", 7));
        adapter = new BackupCategoryAdapter2(this, items);
        adapter.applySelection(prefs.getStringSet("scheduled_categories", new HashSet<String>()));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        findViewById(R.id.id_save).setOnClickListener(this);
        findViewById(R.id.id_cancel).setOnClickListener(this);
    }

    @Override
    public void onCategoryClick(int category) {
        if (adapter.selection.isSelected(category)) {
            adapter.selection.deselect(category);
        } else if ((category == 0 || category == 4) && !hasSmsAndContactsPermissions()) {
            // Contacts and SMS are read from the device; dialog 61 explains and asks.
            pendingCategory = category;
            new OtpDialogFragment(61, this).show(getSupportFragmentManager(), "61_dialog");
        } else {
            adapter.selection.select(category, 3);
        }
        adapter.notifyDataSetChanged();
    }

    private boolean hasSmsAndContactsPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /** Dialog 61 (OtpDialogFragment): asks for the SMS and contacts permissions. */
    public void requestSmsAndContactsPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, SMS_CONTACTS_REQUEST_CODE);
    }

    /** Dialog 61 (MyDialogFragment). */
    public void requestPermissionForSMS() {
        requestSmsAndContactsPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SMS_CONTACTS_REQUEST_CODE && pendingCategory != -1) {
            if (hasSmsAndContactsPermissions()) {
                adapter.selection.select(pendingCategory, 3);
                adapter.notifyDataSetChanged();
            }
            pendingCategory = -1;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_save) {
            if (adapter.selection.getSelectedCount() == 0) {
                Toast.makeText(this, R.string.select_backup_category, Toast.LENGTH_SHORT).show();
                return;
            }
            new BackupScheduleDialog().show(getSupportFragmentManager(), "schedule_dialog");
        } else if (v.getId() == R.id.id_cancel) {
            // With a saved schedule, Cancel offers to clear it (dialog 29); otherwise it leaves.
            if (prefs.getStringSet("scheduled_categories", new HashSet<String>()).size() > 0) {
                new OtpDialogFragment(29, this).show(getSupportFragmentManager(), "29_dialog");
            } else {
                finishWithoutSaving();
            }
        }
    }

    /**
     * BackupScheduleDialog saved days and time: the selection and schedule are stored and the
     * alarms set again.
     */
    @Override
    public void onScheduleSave(Set<String> days, int hour, int minute, String timeText) {
        Set<String> categories = new HashSet<>();
        for (Integer category : adapter.selection.getSelectedKeys()) {
            categories.add(String.valueOf(category));
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("scheduled_categories", categories);
        editor.putStringSet("scheduled_days", new HashSet<String>(days));
        editor.putInt("PREF_SCHEDULE_HOUR", hour);
        editor.putInt("PREF_SCHEDULE_MINUTE", minute);
        editor.putString("PREF_SCHEDULE_TIME", timeText);
        editor.commit();
        new BackupScheduler(this).scheduleAlarms();
        AppLogger.appendLog(this, logTag + "schedule saved: " + categories + " days " + days + " at " + timeText);
        setResult(RESULT_OK);
        finish();
    }

    /** Dialog 29: the schedule is cleared and its alarms cancelled. */
    @Override
    public void clearSchedule() {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, ScheduleBroadcastReciever.class);
        for (int id = 0; id <= 7; id++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("scheduled_categories", new HashSet<String>());
        editor.putStringSet("scheduled_days", new HashSet<String>());
        editor.putInt("PREF_SCHEDULE_HOUR", 0);
        editor.putInt("PREF_SCHEDULE_MINUTE", 0);
        editor.putString("PREF_SCHEDULE_TIME", "");
        editor.commit();
        AppLogger.appendLog(this, logTag + "schedule cleared");
        setResult(RESULT_OK);
        finish();
    }

    /** Dialog 75: leaves without storing the selection. */
    public void finishWithoutSaving() {
        isBackPressed = true;
        IDriveApplication.isForeground = false;
        finish();
    }

    @Override
    public void onBackPressed() {
        Set<String> saved = prefs.getStringSet("scheduled_categories", new HashSet<String>());
        Set<String> current = new HashSet<>();
        for (Integer category : adapter.selection.getSelectedKeys()) {
            current.add(String.valueOf(category));
        }
        if (!current.equals(saved)) {
            new OtpDialogFragment(75, this).show(getSupportFragmentManager(), "75_dialog");
        } else {
            finishWithoutSaving();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
