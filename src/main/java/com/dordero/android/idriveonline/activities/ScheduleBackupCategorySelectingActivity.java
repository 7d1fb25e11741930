package com.dordero.android.idriveonline.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.OtpDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.upload.ScheduleBroadcastReciever;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.adapters.BackupCategoryAdapter2;
import app.filebrowser.BackupScheduleDialog;
import app.util.AppLogger;
import app.util.BackupScheduler;
import listeners.ScheduleListener;

/**
 * Scheduled backup: the categories to back up, then the days and time (BackupScheduleDialog).
 * Saving stores "scheduled_categories", "scheduled_days" and the PREF_SCHEDULE_* values and
 * arms the alarms through BackupScheduler; ScheduleBroadcastReciever runs the backup.
 */
public class ScheduleBackupCategorySelectingActivity extends CategorySelectingActivity implements
        BackupScheduleDialog.ScheduleListener, ScheduleListener {

    private static final String logTag = ScheduleBackupCategorySelectingActivity.class.getName() + " :: ";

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

    @Override
    protected int titleId() {
        return R.string.schedule_backup_titile;
    }

    @Override
    protected String savedKey() {
        return "scheduled_categories";
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter(Set<String> saved) {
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
        adapter.applySelection(saved);
        return adapter;
    }

    @Override
    protected boolean isSelected(int category) {
        return adapter.selection.isSelected(category);
    }

    @Override
    protected void select(int category) {
        adapter.selection.select(category, 3);
    }

    @Override
    protected void deselect(int category) {
        adapter.selection.deselect(category);
    }

    @Override
    protected Set<Integer> selectedKeys() {
        return adapter.selection.getSelectedKeys();
    }

    @Override
    public void onCategoryClick(int category) {
        toggleCategory(category);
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
        Set<String> categories = selectedCodes();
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
}
