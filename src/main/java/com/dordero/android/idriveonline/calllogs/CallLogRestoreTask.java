/*
 * Restores chosen call-log entries into the device call log through the content resolver in the
 * background. doInBackground keeps the entries whose numeric ids are in selectedIds. If
 * deleteFirst is set it clears all existing call logs, then inserts each kept entry. A failed
 * insert is logged and skipped, and a failure anywhere in selection or insertion is logged, not
 * thrown. onPostExecute then calls the callback's onComplete.
 */
package com.dordero.android.idriveonline.calllogs;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import app.calllog.CallLogEntry;
import app.util.BackgroundTask;

public class CallLogRestoreTask extends BackgroundTask<Void, Void, Void> {

    private Activity activity;
    /**
     * Keyed by position, and selectEntries reads keys 0 to size() - 1.
     */
    private Hashtable<Integer, CallLogEntry> entries;
    private ArrayList<Long> selectedIds;
    private RestoreCallback callback;
    private boolean deleteFirst;
    private String deviceId;
    private Boolean includeDeleted;
    private String backupTime;

    interface RestoreCallback {
        void onComplete();
    }

    /**
     * Deleting comes before any insert, and it happens even when the selection is empty.
     * Cancelling stops the loop between inserts, leaving a partial restore.
     */
    private void insertEntries(ArrayList<CallLogEntry> entries) {
        if (deleteFirst) {
            deleteAllCallLogs();
        }

        for (int i = 0; i < entries.size() && !isCancelled(); i++) {
            CallLogEntry entry = entries.get(i);
            try {
                insertEntry(entry);
            } catch (Exception ex) {
                // One bad row does not stop the rest of the restore.
                Log.w("CallLogRestoreTask", "Skipping call log entry that could not be inserted", ex);
            }
        }
    }

    private void insertEntry(CallLogEntry entry) {
        ContentValues values = new ContentValues();
        values.clear();

        // The backed-up _ID is written back as well. A name of "Unknown" is stored as a null
        // cached name.
        values.put(CallLog.Calls._ID, entry.getId());
        values.put(CallLog.Calls.TYPE, entry.getType());
        values.put(CallLog.Calls.CACHED_NAME,
                "Unknown".equals(entry.getName()) ? null : entry
                        .getName());
        values.put(CallLog.Calls.NUMBER, entry.getNumber());
        // The stored epoch-millisecond value passes through Date unchanged.
        values.put(CallLog.Calls.DATE, new Date(entry.getDate()).getTime());
        values.put(CallLog.Calls.DURATION, entry.getDuration());

        activity.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    private void selectEntries() {
        try {
            ArrayList<CallLogEntry> selected = new ArrayList<>();

            // Visits keys 0 to size() - 1. For example, three entries keyed 0, 1 and 2 are all
            // read, and a missing key yields null and is skipped.
            for (int i = 0; i < entries.size(); i++) {
                CallLogEntry entry = entries.get(i);
                if (entry != null) {
                    String id = entry.getId();
                    // Ids are compared as longs, so an id like "42" matches 42L. An entry with a
                    // non-numeric id is skipped.
                    try {
                        if (selectedIds.contains(Long.parseLong(id))) {
                            selected.add(entry);
                        }
                    } catch (NumberFormatException ex) {
                        Log.w("CallLogRestoreTask", "Skipping call log entry with invalid id", ex);
                    }
                }
            }
            insertEntries(selected);
        } catch (Exception ex) {
            Log.e("CallLogRestoreTask", "Call log restore failed", ex);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        selectEntries();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        callback.onComplete();
    }

    CallLogRestoreTask(RestoreCallback callback, Activity activity,
                       boolean deleteFirst, ArrayList<Long> selectedIds,
                       Hashtable<Integer, CallLogEntry> entries,
                       String deviceId, Boolean includeDeleted,
                       String backupTime, boolean isFromIDriveSync) {
        this.callback = callback;
        this.activity = activity;
        this.deleteFirst = deleteFirst;
        this.selectedIds = selectedIds;
        this.entries = entries;
        this.deviceId = deviceId;
        this.includeDeleted = includeDeleted;
        this.backupTime = backupTime;
    }

    public int deleteAllCallLogs() {
        final String CALL_LOG_URL = "content://call_log/calls";
        Uri uriCalls = Uri.parse(CALL_LOG_URL);
        return activity.getContentResolver().delete(uriCalls, null, null);
    }
}
