package com.dordero.android.idriveonline.download;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import com.dordero.android.idriveonline.calllogs.CallLogInfo;
import com.dordero.android.idriveonline.phone.CalendarInfo;
import com.dordero.android.idriveonline.sms.SMSInfo;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Utility;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService extends IntentService{

    private ConcurrentHashMap<String, DownloadEntity> downloadTaskMap = new ConcurrentHashMap<>();
    private Context mContext;
    /**
     * Static, so every instance of the service shares the same running path.
     */
    public static String runningTaskPath = "";
    private String strDownloadPath = "";
    private boolean isSomeAsyncTaskRunning = false;
    private boolean isRemoveTask_called = false;
    /**
     * Volatile because cancel calls set it from other threads while the restore loops read it.
     */
    private volatile boolean isCancelled = false;

    private void restoreEvent(CalendarInfo info) throws ParseException {
        ContentValues values = new ContentValues();
        info.getAccountName().equalsIgnoreCase("Phone Calendar");
        try {
            String[] projection = {"_id"};
            // Only a non-deleted event with the same id counts as present. If this lookup throws,
            // the event is inserted anyway.
            String selection = "_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(info.getEventID()))
                    + " AND deleted=0";
            Cursor cursor = null;
            try {
                cursor = getCalendarManagedCursor(projection, selection, "events");
                if (cursor != null && cursor.getCount() > 0) {
                    // the event is already on the device
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            AppLogger.log(mContext, "restoreCalenderEvents ::restoreEvent ::" + Utility.getStackTrace(e));
        }
        // Falls back to calendar 1 when no calendar can be read.
        values.put("calendar_id", Integer.valueOf(getCalendarId(mContext)));
        values.put("title", info.gettitle());
        values.put("description", info.getDescription());
        values.put("eventLocation", info.getEventLocation());
        values.put("eventTimezone", info.geteventTimezone());
        if (info.getStartTime() == null) {
            // no start time: schedule one day from now
            values.put("dtstart", Long.valueOf(System.currentTimeMillis() + 86400000L));
        } else {
            values.put("dtstart", info.getStartTime());
        }
        values.put("dtend", info.getEndTime());
        // A stored rule is used as is. Otherwise one is built from the frequency fields, e.g. freq
        // 1, interval 2, by-day "MO" gives "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO;".
        if (info.getRrule() != null) {
            values.put("rrule", info.getRrule());
        } else if (info.getFreq() != null) {
            String rule;
            switch (info.getFreq()) {
                case 0:
                    rule = "DAILY";
                    break;
                case 1:
                    rule = "WEEKLY";
                    break;
                case 2:
                    rule = "MONTHLY";
                    break;
                case 3:
                    rule = "YEARLY";
                    break;
                default:
                    rule = "";
                    break;
            }
            rule = rule + ";";
            if (info.getInterval() != null) {
                rule = rule + "INTERVAL=" + info.getInterval() + ";";
            }
            if (info.getByDay() != null) {
                rule = rule + "BYDAY=" + info.getByDay() + ";";
            }
            if (info.getByDate() != null) {
                rule = rule + "BYMONTHDAY=" + info.getByDate() + ";";
            }
            values.put("rrule", "FREQ=" + rule);
        }
        values.put("allDay", info.getAllDay());
        values.put("hasAlarm", Integer.valueOf(1));
        Uri eventsUri = Uri.parse(getCalendarUriBase() + "events");
        Uri insertedEventUri = mContext.getContentResolver().insert(eventsUri, values);
        if (info.getReminderMin() != null && info.getReminderMin().size() > 0) {
            ArrayList<String> reminderMin = info.getReminderMin();
            info.getReminderMethod();
            int size = reminderMin.size();
            for (int i = 0; i < size; i++) {
                ContentValues reminderValues = new ContentValues();
                // Reminders are tied to the new event through the id in the last segment of the
                // URI the insert returned.
                reminderValues.put("event_id", Long.valueOf(Long.parseLong(insertedEventUri.getLastPathSegment())));
                // Every reminder gets method 0, the provider's default method.
                reminderValues.put("method", Integer.valueOf(0));
                // stored in seconds, the provider wants minutes
                reminderValues.put("minutes", Integer.valueOf(Integer.valueOf(reminderMin.get(i)).intValue() / 60));
                Uri remindersUri = Uri.parse(getCalendarUriBase() + "reminders");
                mContext.getContentResolver().insert(remindersUri, reminderValues);
            }
        }
    }

    private int getCalendarId(Context context) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = CalendarContract.Calendars.CONTENT_URI;
            String[] projection = {"_id", "account_name", "calendar_displayName", "ownerAccount", "isPrimary"};
            ActivityCompat.checkSelfPermission(context, "android.permission.READ_CALENDAR");
            cursor = contentResolver.query(uri, projection, null, null, null);
            // A null cursor throws here and ends in the catch, so it returns 1 like an empty
            // calendar list.
            if (!cursor.moveToFirst()) {
                return 1;
            }
            long calendarId;
            do {
                String displayName = cursor.getString(2);
                calendarId = cursor.getLong(0);
                String isPrimary = cursor.getString(4);
                // The primary flag is read as text and must equal "1".
                if (isPrimary != null && isPrimary.equals("1")) {
                    break;
                }
                Log.e("Calendar Id : ", calendarId + " : " + displayName + " : " + isPrimary);
            } while (cursor.moveToNext());
            // the primary calendar, or the last one listed when none is primary
            return (int) calendarId;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Tries the older authority first, then the newer one. Returns null when neither query yields
     * a cursor.
     */
    private String getCalendarUriBase() {
        Uri uri = Uri.parse("content://calendar/calendars");
        Cursor cursor = null;
        String uriBase = null;
        try {
            try {
                cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            } catch (Exception e) {
            }
            if (cursor != null) {
                uriBase = "content://calendar/";
            } else {
                // newer devices use the com.android.calendar authority
                Uri newUri = Uri.parse("content://com.android.calendar/calendars");
                try {
                    cursor = mContext.getContentResolver().query(newUri, null, null, null, null);
                } catch (Exception e) {
                }
                if (cursor != null) {
                    uriBase = "content://com.android.calendar/";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uriBase;
    }

    private String restoreLogs(Hashtable<Integer, CallLogInfo> hashtable) {
        ContentValues values = new ContentValues();
        int size = hashtable.size();
        if (hashtable != null && size > 0) {
            for (int i = 0; i < size; i++) {
                // A cancelled restore returns before the downloaded folder is deleted.
                if (isCancelled) {
                    return "FAIL";
                }
                // Entries are looked up by index, so keys must run from 0 to size - 1.
                CallLogInfo info = hashtable.get(i);
                values.clear();
                // The backed-up row id is written as the call log _id.
                values.put("_id", info.getEventID());
                values.put("type", info.getCallLogType());
                // The "Unknown" placeholder is stored as a null name.
                values.put("name", info.getName().equals("Unknown") ? null : info.getName());
                values.put("number", info.getNumber());
                values.put("date", Long.valueOf(new Date(info.getDate()).getTime()));
                values.put("duration", info.getDuration());
                mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
            }
            // The downloaded folder is deleted only when its path contains "Call Logs".
            if (strDownloadPath.indexOf("Call Logs") != -1) {
                deleteRecursive(new File(strDownloadPath));
            }
        }
        return "SUCCESS";
    }

    private boolean restore(List<List<SMSInfo>> list) {
        Uri uri = Uri.parse("content://sms");
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        // addresses of the messages already on the device, by date
        HashMap<String, ArrayList<String>> addressesByDate = new HashMap<>();
        // When cancelled during this scan, the cursor is closed here. Later returns rely on the
        // finally block.
        while (cursor != null && cursor.moveToNext()) {
            if (isCancelled) {
                cursor.close();
                return false;
            }
            String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
            String address = cursor.getString(cursor.getColumnIndex("address"));
            if (address == null || address.equals("")) {
                address = "Unknown";
            }
            if (addressesByDate.containsKey(date)) {
                ArrayList<String> addresses = addressesByDate.get(date);
                addresses.add(address);
                addressesByDate.put(date, addresses);
            } else {
                ArrayList<String> addresses = new ArrayList<>();
                addresses.add(address);
                addressesByDate.put(date, addresses);
            }
        }
        boolean restored = false;
        try {
            for (List<SMSInfo> messages : list) {
                if (messages == null) {
                    continue;
                }
                // Each list is walked from its last element to its first.
                for (int i = messages.size() - 1; i >= 0; i--) {
                    if (isCancelled) {
                        return false;
                    }
                    SMSInfo info = messages.get(i);
                    ContentValues values = new ContentValues();
                    values.put("address", info.getAddress());
                    values.put("person", info.getContactName());
                    // A non-numeric date throws here; the Throwable catch then returns false, and
                    // the inserts already made stay.
                    values.put("date", Long.valueOf(new Date(Long.parseLong(info.getDate())).getTime()));
                    values.put("read", info.getRead());
                    values.put("status", info.getStatus());
                    values.put("type", info.getType());
                    values.put("body", info.getBody());
                    // A message is skipped when the device already holds one with the same date
                    // string and either the same address or the same body. Dates are compared as
                    // text, so they must match digit for digit.
                    if (addressesByDate.containsKey(info.getDate())) {
                        String address = info.getAddress();
                        if (!addressesByDate.get(info.getDate()).contains(address)
                                && !isMessageExist(info.getDate(), info.getBody())) {
                            getContentResolver().insert(uri, values);
                        }
                    } else {
                        getContentResolver().insert(uri, values);
                    }
                }
                // Set after any non-null list is fully walked, so an empty or all-null input
                // returns false.
                restored = true;
            }
        } catch (Throwable e) {
            AppLogger.log(mContext, "restoreSMS ::restore Throwable catch block::" + e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return restored;
    }

    public boolean isMessageExist(String s, String s1) {
        Uri uri = Uri.parse("content://sms");
        String selection = "date = ? AND body = ?";
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, selection, new String[]{s, s1}, null);
            if (cursor != null && cursor.getCount() > 0) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    public void removeTaskWithPath(String s) {
        // Only the running task is cancelled and its temp file removed. A queued one is just
        // dropped from the queue.
        if (runningTaskPath.equals(s)) {
            runningTaskPath = "";
            isCancelled = true;
            deleteTemporaryFile();
        }
        removeFromQueue(s);
        isSomeAsyncTaskRunning = false;
        isRemoveTask_called = true;
    }

    public String getDownloadStatusForPath(String s) {
        DownloadEntity entity = downloadTaskMap.get(s);
        if (entity == null) {
            // Callers get this text, not null, for a path that was never added or was already
            // removed.
            return "not in queue";
        }
        return entity.getStatus();
    }

    public String getProgressForPath(String s) {
        DownloadEntity entity = downloadTaskMap.get(s);
        if (entity == null) {
            return "0";
        }
        return String.valueOf(entity.getProgress());
    }

    public void removeCurrentRunningTask() {
        removeFromQueue(runningTaskPath);
        runningTaskPath = "";
        isCancelled = true;
        deleteTemporaryFile();
        isSomeAsyncTaskRunning = false;
        isRemoveTask_called = true;
    }

    public void addTaskWithPath(String s) {
        // A path already queued keeps its status and progress.
        if (!downloadTaskMap.containsKey(s)) {
            DownloadEntity entity = new DownloadEntity(0, "new");
            downloadTaskMap.put(s, entity);
        }
        // Called on every add. Each call is queued as its own intent to the service.
        startService(new Intent(mContext, DownloadService.class));
    }
}
