/*
 * Builds and posts the app's backup notifications through one shared instance, and closes out a
 * media category's upload when a run completes or is cancelled. The completion and cancel paths
 * count that category's rows in the upload-info table, then write a status line and a reduced
 * pending count to shared preferences. They then delete the category's rows, send a summary and
 * the next-category request on background threads, and trigger a Backup-screen refresh. The counts
 * must be read before deleteUploadedFile runs, because they come from the rows it removes. The
 * notifications use fixed ids on channel "435263": a remaining or paused notice on 3456789,
 * completion on 345678, network on 8786123, Wi-Fi on 9816123, info on 3450420, stopped on
 * 345678930, and one id per non-media category for progress. The cached NotificationManager is
 * shared by every method; some reset it to null so the next call fetches it again.
 */
package app.upload3;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.settings.SettingsActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import account.SpecificCategoryCountTask;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackupLogConfig;
import app.util.BackupUtility;
import app.util.UploadCategoriesHandler;
import app.util.UploadColumns;

/**
 * Its only constructor is private, so every caller shares the single instance handed out by
 * getInstance, including its cached notification manager and last remaining notice.
 */
public class BackupNotifier {
    /**
     * Written only while holding the class lock in getInstance; volatile makes the assigned
     * reference visible to threads that read it.
     */
    private static volatile BackupNotifier instance;
    /**
     * Prefix for the log lines this class appends through AppLogger.
     */
    private String tag = "IDriveNotificationHelper";
    /**
     * Holds the same text as the literal that showWifiNotification compares against when deciding
     * whether to post.
     */
    private final String wifiUnavailableMessage = "No Wi-Fi network available. From Settings, please select Use Cellular Data.";
    /**
     * Fetched lazily from the application context. cancelAllNotifications and
     * cancelProgressNotification set it back to null, and several show methods overwrite it on
     * every call.
     */
    private NotificationManager notificationManager;
    /**
     * The last remaining-count notice built by showRemainingNotification. That method resets it to
     * null for an invalid username or a category marker, and getOngoingNotification exposes it.
     */
    private Notification ongoingNotification;
    /**
     * Holds the same text as the literal that showNetworkNotification compares against when
     * picking its title.
     */
    private final String uploadCompleteMessage = "Upload is complete.";
    public int count;

    private BackupNotifier() {
        count = 0;
    }

    /**
     * Called after a completion, and after a remaining notice is posted, so the Backup screen can
     * pick up the new state.
     */
    private void refreshBackupState(Context context) {
        AppUtils.notifyBackupAllUpdated(context);
    }

    /**
     * Writes one status line for a media category into the app's preferences under statusphotos,
     * statusvideos, statusmusic or statusotherfiles. The line is the SCHEDULEBACKUP_ISCANCELLED
     * string when uploadedCount is 0 or cancelled is true. Otherwise it is the count, then
     * BACKED_UP_SMALL, then a time stamp in parentheses. For example, category 2 with 5 uploaded
     * and not cancelled stores "5 " + BACKED_UP_SMALL + " (" + stamp + ")" under statusvideos.
     */
    private void saveCategoryStatus(Context context, int category, int uploadedCount, boolean cancelled) {
        String status;
        String key;
        // A fixed English locale keeps the month abbreviation and the AM/PM marker in English
        // whatever the device language is.
        Locale locale = new Locale("en");
        Date date = new Date();
        SharedPreferences.Editor editor = context.getSharedPreferences(AppUtils.getPrefsName(context), 0).edit();
        // The pattern gives a short month, the day and year, and a 12-hour clock with its AM/PM
        // marker.
        String format = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", locale).format(date);
        // Category 1 falls through to the final else and uses the photos key; 2, 6 and 7 are
        // handled inside this branch.
        if (category != 1) {
            if (category == 2) {
                key = "statusvideos";
                if (uploadedCount == 0 || cancelled) {
                    status = context.getResources().getString(R.string.SCHEDULEBACKUP_ISCANCELLED) + " (" + format + ")";
                } else {
                    status = uploadedCount + " " + context.getResources().getString(R.string.BACKED_UP_SMALL) + " (" + format + ")";
                }
            } else if (category == 6) {
                key = "statusmusic";
                if (uploadedCount == 0 || cancelled) {
                    status = context.getResources().getString(R.string.SCHEDULEBACKUP_ISCANCELLED) + " (" + format + ")";
                } else {
                    status = uploadedCount + " " + context.getResources().getString(R.string.BACKED_UP_SMALL) + " (" + format + ")";
                }
            } else if (category != 7) {
                // Any category other than 1, 2, 6 or 7 returns here, so nothing is written and the
                // editor is discarded.
                return;
            } else {
                key = "statusotherfiles";
                if (uploadedCount == 0 || cancelled) {
                    status = context.getResources().getString(R.string.SCHEDULEBACKUP_ISCANCELLED) + " (" + format + ")";
                } else {
                    status = uploadedCount + " " + context.getString(R.string.BACKED_UP_SMALL) + " (" + format + ")";
                }
            }
        } else {
            key = "statusphotos";
            if (uploadedCount == 0 || cancelled) {
                status = context.getResources().getString(R.string.SCHEDULEBACKUP_ISCANCELLED) + " (" + format + ")";
            } else {
                status = uploadedCount + " " + context.getResources().getString(R.string.BACKED_UP_SMALL) + " (" + format + ")";
            }
        }
        // Writing under one fixed key per category means each run replaces the previous status
        // line rather than adding to it.
        editor.putString(key, status);
        editor.apply();
    }

    /**
     * True only when the stored UploadMethod string contains "data". A missing key reads as the
     * empty string and gives false, so uploads then depend on Wi-Fi through isOnWifi.
     */
    private boolean isUsingCellularData(Context context) {
        return context.getApplicationContext().getSharedPreferences(AppUtils.getPrefsName(context), 0).getString("UploadMethod", "").contains("data");
    }

    /**
     * Maps the media category to the code string the summary carries: 1 gives "12", 2 gives "13",
     * 6 gives "17", 7 gives "19", and any other category gives "". The failed figure is total
     * minus uploaded, so 10 selected with 7 uploaded reports 3 failed.
     */
    private void reportSummary(Context context, int category, int totalCount, int uploadedCount) {
        String categoryCode;
        if (category == 1) {
            categoryCode = "12";
        } else if (category == 2) {
            categoryCode = "13";
        } else if (category == 6) {
            categoryCode = "17";
        } else if (category != 7) {
            categoryCode = "";
        } else {
            categoryCode = "19";
        }
        int failedCount = totalCount - uploadedCount;
        sendSummaryToServer(context, categoryCode, uploadedCount, failedCount);
    }

    /**
     * The log line is written on the caller's thread. The server call then runs on a new thread so
     * that network work never blocks the caller. Any exception there is only printed, so a failed
     * summary is not retried.
     */
    private void sendSummaryToServer(Context context, String type, int success, int failed) {
        AppLogger.appendLog(context, "TAG ::Sending summary :: " + " category = " + type + " : success_count = " + success + " : failed_count = " + failed);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new BackupLogConfig(context).sendSummary("S", type, success, failed);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts to the main looper, which starts the count task; its result reaches the Backup screen
     * through onPostExecute. Exceptions are logged and printed, never rethrown.
     */
    private void fetchFolderDetails(final Context context, final int category) {
        try {
            // The handler targets the main looper, so the task is created and started on the main
            // thread whatever thread this method is called from.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        new SpecificCategoryCountTask(context, category).execute();
                    } catch (Exception e) {
                        AppLogger.appendLog(context, tag + " :: " + "callFolderDetailsTask" + " Exception = " + AppUtils.stackTraceToString(e));
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each media category, reads the stored not-protected count, subtracts uploadedCount,
     * clamps a negative result to 0 and writes it back. A stored value of 10 with 4 uploaded
     * becomes "6", and with 12 uploaded becomes "0". A stored 0 is left untouched. A non-numeric
     * stored value makes parseInt throw, and that reaches the caller's catch.
     */
    private void decrementPendingCount(Context context, int category, int uploadedCount) {
        int otherFilesCount;
        // Starts at 0, so any subtraction that goes below zero is written as 0.
        int remaining = 0;

        SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getPrefsName(context), 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (category == 1) {
            int photosCount = Integer.parseInt(sharedPreferences.getString("photoscountnotprotected", "0"));
            if (photosCount != 0) {
                int left = photosCount - uploadedCount;
                // Photos use the same clamp as the other branches, but write with apply, which
                // returns before the write reaches disk. The other branches use commit, which
                // writes synchronously.
                edit.putString("photoscountnotprotected", "" + (left >= 0 ? left : remaining));
                edit.apply();
            }
        } else if (category == 2) {
            int videosCount = Integer.parseInt(sharedPreferences.getString("videoscountnotprotected", "0"));
            if (videosCount != 0) {
                int left = videosCount - uploadedCount;
                if (left >= 0) {
                    remaining = left;
                }
                edit.putString("videoscountnotprotected", remaining + "");
                edit.commit();
            }
        } else if (category == 6) {
            int musicCount = Integer.parseInt(sharedPreferences.getString("musiccountnotprotected", "0"));
            if (musicCount != 0) {
                int left = musicCount - uploadedCount;
                if (left >= 0) {
                    remaining = left;
                }
                edit.putString("musiccountnotprotected", remaining + "");
                edit.commit();
            }
        } else if (category == 7) {
            // Only other files default to null, so a missing key is skipped here instead of being
            // parsed as "0".
            String storedOtherFilesCount = sharedPreferences.getString("otherfilescountnotprotected", null);
            if (storedOtherFilesCount != null && (otherFilesCount = Integer.parseInt(storedOtherFilesCount)) != 0) {
                int left = otherFilesCount - uploadedCount;
                if (left >= 0) {
                    remaining = left;
                }
                edit.putString("otherfilescountnotprotected", remaining + "");
                edit.commit();
            }
        }
    }

    private void deleteUploadedFile(int category, Context context) {
        // sqlEscapeString wraps the value in single quotes, so category 2 gives the clause
        // uploadfilemime='2'. Every upload-info row of that category is deleted, which is why the
        // callers read their counts first.
        String selection = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(category));
        try {
            context.getContentResolver().delete(MyIDriveOnlineProvider.uploadInfoUri, selection, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the status column of the first category-table row for the category. It returns -1
     * when the query yields no cursor or no rows. Both callers save a status line only when the
     * result is 3.
     */
    private int getCategoryStatus(Context context, int categoryId) {
        Cursor cursor = null;
        int status = -1;
        try {
            try {
                // The category id is appended as a bare number, for example category 6 gives the
                // clause "<category column> = 6".
                String selection = UploadColumns.category + " = " + categoryId;
                cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, selection, null, null);
                // getColumnIndex returns -1 when the column is absent, and getInt would then
                // throw. That exception is caught below, and status keeps its value of -1.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndex(UploadColumns.status));
                }
                if (cursor == null) {
                    return -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor == null) {
                    return -1;
                }
            }
            // Reached on both the normal path and the caught-exception path with a non-null
            // cursor, so the cursor is closed before any value is returned.
            cursor.close();
            return status;
        } catch (Throwable throwable) {
            if (cursor != null) {
                cursor.close();
            }
            // Only Errors and other non-Exception throwables get here, since Exceptions are caught
            // inside. The cursor is closed before the throwable is rethrown.
            throw throwable;
        }
    }

    /**
     * Counts this category's rows whose retrycount equals '3'. For category 1 the clause is
     * uploadfilemime='1' AND retrycount='3'. The completion and cancel paths use this as the
     * failed count.
     */
    private int countRetryFiles(int category, Context context) {
        String selection = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(category)) + " AND retrycount=" + DatabaseUtils.sqlEscapeString("3");
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri, null, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                count = cursor.getCount();
            }
            // The same shape recurs in every count helper: a null cursor returns the count, which
            // is still 0. A caught exception with no cursor returns 0. Any other throwable closes
            // the cursor and rethrows. Otherwise the cursor is closed below and its row count is
            // returned.
            if (cursor == null) {
                return count;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor == null) {
                return 0;
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return count;
    }

    /**
     * The static synchronized modifier and the inner block lock the same class monitor, and the
     * lock is re-entrant. The instance is created on the first call only.
     */
    public static synchronized BackupNotifier getInstance() {
        BackupNotifier backupNotifier;
        synchronized (BackupNotifier.class) {
            if (instance == null) {
                instance = new BackupNotifier();
            }
            backupNotifier = instance;
        }
        return backupNotifier;
    }

    /**
     * Returns the type of the active network, or null when there is no connectivity service or no
     * active network.
     */
    private Integer getNetworkType(Context context) {
        NetworkInfo networkInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        if (networkInfo != null) {
            return networkInfo.getType();
        }
        return null;
    }

    /**
     * Counts this category's rows whose uploadstatus matches the values passed as selection
     * arguments. showRemainingNotification uses the result as the processed figure in its x/y text
     * and as the saved processed totals.
     */
    private int countPendingOrUploading(int category, Context context) {
        String selection = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(category)) + " AND uploadstatus IN (?,?,?,?)";
        Cursor cursor = null;
        int count = 0;
        String[] selectionArgs = {String.valueOf(1), String.valueOf(7)};
        try {
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                count = cursor.getCount();
            }
            // A null cursor or a caught exception with no cursor gives 0, which makes the
            // remaining notice treat nothing as processed.
            if (cursor == null) {
                return count;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor == null) {
                return 0;
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return count;
    }

    /**
     * Counts this category's rows whose uploadstatus is 1, 5, 6 or 8, with one selection argument
     * per placeholder.
     */
    private int countFailedOrWaiting(int category, Context context) {
        String selection = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(category)) + " AND uploadstatus IN (?,?,?,?)";
        String[] selectionArgs = {String.valueOf(1), String.valueOf(5), String.valueOf(6), String.valueOf(8)};
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                count = cursor.getCount();
            }
            if (cursor == null) {
                return count;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor == null) {
                return 0;
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return count;
    }

    /**
     * Counts every upload-info row of the category. The notification methods treat this as the
     * total number of files selected for upload.
     */
    private int countFilesForMime(int category, Context context) {
        String selection = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(category));
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri, null, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                count = cursor.getCount();
            }
            if (cursor == null) {
                return count;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor == null) {
                return 0;
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return count;
    }

    /**
     * Used only to name the category in log lines. An unknown id gives the empty string.
     */
    private String getCategoryName(int categoryId) {
        String name = "";
        if (categoryId == 1) {
            name = "Photos";
        } else if (categoryId == 2) {
            name = "Videos";
        } else if (categoryId == 6) {
            name = "Music";
        } else if (categoryId == 7) {
            name = "OtherFiles";
        }
        return name;
    }

    /**
     * Counts this category's rows whose uploadstatus equals '1'. For category 7 the clause is
     * uploadfilemime='7' AND uploadstatus='1'. The completion path reports this as the number of
     * files uploaded.
     */
    private int countUploadStatusOne(int categoryId, Context context) {
        String selection = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(categoryId)) + " AND uploadstatus=" + DatabaseUtils.sqlEscapeString("1");
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri, null, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                count = cursor.getCount();
            }
            if (cursor == null) {
                return count;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor == null) {
                return 0;
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return count;
    }

    /**
     * Counts this category's rows whose uploadstatus is 1 or 7. The cancel path uses this as its
     * uploaded figure, in place of countUploadStatusOne.
     */
    private int countUploadingOrOther(int category, Context context) {
        String selection = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(category)) + " AND uploadstatus IN (?,?)";
        String[] selectionArgs = {String.valueOf(1), String.valueOf(7)};
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                count = cursor.getCount();
            }
            if (cursor == null) {
                return count;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor == null) {
                return 0;
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return count;
    }

    /**
     * True only when the active network reports TYPE_WIFI. When there is no active network,
     * getNetworkType gives null and this returns false.
     */
    private boolean isOnWifi(Context context) {
        Integer networkType = getNetworkType(context);
        return networkType != null && networkType.equals(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * True when the category table has a row for this category with uploadState 3. When it does,
     * showRemainingNotification clears its stored notice and posts nothing.
     */
    private boolean hasCategoryMarker(Context context, int categoryMimeType) {
        Cursor cursor = null;
        boolean result = false;
        try {
            // Both values are appended as bare numbers, for example category 6 gives "<category
            // column>=6 AND <uploadState column>=3".
            String selection = UploadColumns.category + "=" + categoryMimeType + " AND " + UploadColumns.uploadState + "=" + 3;
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, selection, null, null);
            // The checks short-circuit, so a null cursor or an empty result gives false without
            // moving the cursor.
            result = (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Posts a one-line result notice for a category and removes that category's progress bar. Any
     * exception is swallowed without a log, so a failure leaves no trace.
     */
    public void showBackupNotification(Context context, int category, String text) {
        try {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // the notification posted here replaces the progress notification of the same category
            int notifyId = 12345678;
            int cancelId = 123456789;
            // Categories 3, 4 and 5 get their own pair of ids. Any other category, 0 included,
            // keeps the default pair. For example, category 4 cancels 623456789 and posts on
            // 72345678.
            if (category != 0) {
                if (category == 3) {
                    cancelId = 23456789;
                    notifyId = 2345678;
                } else if (category == 4) {
                    cancelId = 623456789;
                    notifyId = 72345678;
                } else if (category == 5) {
                    cancelId = 823456789;
                    notifyId = 92345678;
                }
            }
            // Every notice in this class uses channel "435263", and each method calls
            // createQuietNotificationChannel with it before notifying.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435263");
            long currentTimeMillis = System.currentTimeMillis();
            builder.setSmallIcon(R.drawable.idrive_logo_ticker);
            builder.setContentTitle(context.getResources().getString(R.string.app_name));
            builder.setContentText(text);
            builder.setTicker(text);
            builder.setWhen(currentTimeMillis);
            builder.setOnlyAlertOnce(true);
            builder.setAutoCancel(true);
            // An existing pending intent with request code 0 is updated in place.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, BackupallActivtiy_New.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            builder.setAutoCancel(true);
            AppUtils.createQuietNotificationChannel(notificationManager, "435263", "Backup");
            // Cancelling the progress id before notifying means the bar disappears even though the
            // result uses a different id.
            notificationManager.cancel(cancelId);
            notificationManager.notify(notifyId, builder.build());
            // The event is posted only when connected and when the text contains "Backed up". The
            // match is case-sensitive, so other texts send no event.
            if (AppUtils.isNetworkConnected(context) && text.contains("Backed up")) {
                AppUtils.postEventLog(context, "/evs/v1/uploadFile", "1 File(s) uploaded", "false");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a determinate bar out of 100 for a non-media category. Category 0 uses the contacts
     * text on id 123456789, and 3, 4 and 5 use the calendar, SMS and call-log texts on their own
     * ids. Any other category gets an empty text on 123456789. For example, category 3 at 40 shows
     * 40/100 on id 23456789.
     */
    public void showBackingUpProgress(Context context, int category, int progress) {
        try {
            int notificationId = 123456789;
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            }
            String text;
            if (category == 0) {
                text = context.getResources().getString(R.string.BACKINUP_CONTACTS);
            } else if (category == 3) {
                text = context.getResources().getString(R.string.BACKINUP_CALENDAR_EVENTS);
                notificationId = 23456789;
            } else if (category == 4) {
                text = context.getResources().getString(R.string.BACKINUP_SMS);
                notificationId = 623456789;
            } else if (category != 5) {
                text = "";
            } else {
                text = context.getResources().getString(R.string.BACKINUP_CALLLOGS);
                notificationId = 823456789;
            }
            long currentTimeMillis = System.currentTimeMillis();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435263");
            builder.setSmallIcon(R.drawable.idrive_logo_ticker);
            builder.setContentTitle(context.getResources().getString(R.string.app_name));
            builder.setContentText(text);
            builder.setTicker(text);
            builder.setWhen(currentTimeMillis);
            // The maximum is 100 and the indeterminate flag is false, so progress is read as a
            // percentage of the bar.
            builder.setProgress(100, progress, false);
            builder.setOnlyAlertOnce(true);
            // A non-ongoing notice can be swiped away by the user while the upload is still
            // running.
            builder.setOngoing(false);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, BackupallActivtiy_New.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            AppUtils.createQuietNotificationChannel(notificationManager, "435263", "Backup");
            // Each call posts on the same id, so every progress value replaces the previous bar
            // instead of stacking a new notice.
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the instance, so concurrent completion calls run one at a time through their
     * count, delete and report steps. showCancelledNotification does not take this lock.
     */
    public synchronized void showCompletedNotification2(Context context, int category) {
        try {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The Wi-Fi and network notices are cleared first, even when the username check below
            // ends the call.
            notificationManager.cancel(9816123);
            notificationManager.cancel(8786123);
            if (!AppUtils.hasValidUsername(context)) {
                return;
            }

            // Both counts are taken here, before deleteUploadedFile removes the rows they are read
            // from.
            int totalFilesForMime = countFilesForMime(category, context);
            int retryFiles = countRetryFiles(category, context);

            // The shown flag is saved for every valid user, even when the category has no rows and
            // nothing else happens.
            BackupUtility.saveUploadCompletedNotificationShown(context, true);
            // With no rows for the category, nothing is posted, cleared or reported beyond the
            // steps above.
            if (totalFilesForMime != 0) {
                countFailedOrWaiting(category, context);
                int uploadStatusOne = countUploadStatusOne(category, context);

                boolean isAccountEmpty = AppPrefs.getPreferences().getBoolean("isaccountempty", false);
                // The upgrade banner opens only for an empty account whose first backup is not yet
                // complete and that uploaded at least one file in this run.
                if (isAccountEmpty && !AppUtils.isFirstBackupCompleted(context) && uploadStatusOne != 0) {
                    AppUtils.openUpgradeBanner(context);
                }

                // Set after the check above, so the banner condition can hold on only one
                // completion.
                AppUtils.setFirstBackupCompleted(context, true);

                AppUtils.releaseWakeLocks(context);

                PendingIntent activity = PendingIntent.getActivity(context, 0, new Intent(context, BackupallActivtiy_New.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                String failedText;
                // The failed label switches to the singular form only for exactly one file.
                if (retryFiles == 1) {
                    failedText = retryFiles + " " + context.getResources().getString(R.string.FILE_FAILED);
                } else {
                    failedText = retryFiles + " " + context.getResources().getString(R.string.FILES_FAILED);
                }
                String contentText;
                // Picks the text in order. Exactly 1 uploaded gives "1 FILE_UPLOADED" even when
                // some failed. 4 uploaded with 2 failed gives "4 FILES_UPLOADED, 2 FILES_FAILED".
                // None uploaded gives the failed text, or NO_FILES_UPLOADED when nothing failed.
                // Otherwise the plain uploaded text is used.
                if (uploadStatusOne == 1) {
                    contentText = uploadStatusOne + " " + context.getResources().getString(R.string.FILE_UPLOADED);
                } else if (uploadStatusOne != 0 && retryFiles != 0) {
                    contentText = uploadStatusOne + " " + context.getResources().getString(R.string.FILES_UPLOADED) + ", " + failedText;
                } else if (uploadStatusOne == 0) {
                    contentText = retryFiles != 0 ? failedText : context.getResources().getString(R.string.NO_FILES_UPLOADED);
                } else {
                    contentText = uploadStatusOne + " " + context.getResources().getString(R.string.FILES_UPLOADED);
                }
                long currentTimeMillis = System.currentTimeMillis();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435263");
                builder.setSmallIcon(R.drawable.idrive_logo_ticker);
                builder.setContentTitle(context.getResources().getString(R.string.app_name));
                builder.setContentText(contentText);
                builder.setWhen(currentTimeMillis);
                builder.setOnlyAlertOnce(true);
                builder.setOngoing(false);
                builder.setContentIntent(activity);
                builder.setAutoCancel(true);
                boolean isModuleInsertion = AppPrefs.getPreferences().getBoolean("module_insertion", false);

                // markFirstTimeBackupDone runs before the module_insertion check, so it happens on
                // both branches.
                AppUtils.markFirstTimeBackupDone(context);

                // With module_insertion set, the method refreshes the Backup state and returns
                // before posting a notice. No status is saved, no rows are deleted, no summary is
                // sent and no next category is started.
                if (isModuleInsertion) {
                    refreshBackupState(context);
                    return;
                }

                AppUtils.createQuietNotificationChannel(notificationManager, "435263", "Backup");
                // Removes the remaining-count notice on 3456789 and shows the completion text on
                // 345678 in its place.
                notificationManager.cancel(3456789);
                notificationManager.notify(345678, builder.build());

                String categoryName = getCategoryName(category);

                AppLogger.appendLog(context, " >>>>>>>>>> " + this.tag + " -> showCompletedNotification() :: Upload completed for " + categoryName + " category :: total files count selected for upload = " + totalFilesForMime + " :: total files count Uploaded to the server = " + uploadStatusOne + " :: failedFiles count = " + failedText + " <<<<<<<<<< ");

                // The status line is written only when the category table reports status 3 for
                // this category.
                if (getCategoryStatus(context, category) == 3) {
                    saveCategoryStatus(context, category, uploadStatusOne, false);
                }
                // Runs before deleteUploadedFile, but it reads preferences and not the table, so
                // only the uploaded count matters.
                decrementPendingCount(context, category, uploadStatusOne);

                deleteUploadedFile(category, context);

                fetchFolderDetails(context, category);

                refreshBackupState(context);

                // The summary reports total minus uploaded as failed, so files still waiting count
                // as failed along with the retried ones. For example, 10 selected with 6 uploaded
                // reports 4 failed.
                reportSummary(context, category, totalFilesForMime, uploadStatusOne);

                // The queue handler runs on its own thread, so this synchronized method does not
                // wait while the next category is started.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AppLogger.appendLog(context, tag + " -> showCompletedNotification() :: Upload completed for this category :: " + category + ", calling removeCurrentAndProcessNext");
                        new UploadCategoriesHandler(context).removeCurrentAndProcessNext();
                    }
                }).start();

                // The event carries the same uploaded count that was shown in the notice.
                if (AppUtils.isNetworkConnected(context)) {
                    AppUtils.postEventLog(context, "/evs/v1/postFile", uploadStatusOne + " File(s) uploaded", "false");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes a category that was stopped by the user. It mirrors showCompletedNotification2, but
     * it uses countUploadingOrOther as the uploaded figure and has no guard for a category with
     * zero rows. It also does not check module_insertion before posting and does not call
     * refreshBackupState. It is not synchronized.
     */
    public void showCancelledNotification(Context context, int category) {
        try {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            }
            notificationManager.cancel(9816123);
            notificationManager.cancel(8786123);

            if (!AppUtils.hasValidUsername(context)) {
                return;
            }

            int totalFilesForMime = countFilesForMime(category, context);
            int uploadingOrOther = countUploadingOrOther(category, context);
            // The shown flag is saved before any count is used, as on the completion path.
            BackupUtility.saveUploadCompletedNotificationShown(context, true);

            PendingIntent activity = PendingIntent.getActivity(context, 0, new Intent(context, BackupallActivtiy_New.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            boolean isAccountEmpty = AppPrefs.getPreferences().getBoolean("isaccountempty", false);
            // Unlike the completion path, the banner here does not require any uploaded file; an
            // empty account before its first backup is enough.
            if (isAccountEmpty && !AppUtils.isFirstBackupCompleted(context)) {
                AppUtils.openUpgradeBanner(context);
            }

            AppUtils.setFirstBackupCompleted(context, true);

            AppUtils.releaseWakeLocks(context);

            int retryFiles = countRetryFiles(category, context);

            String failedText;
            if (retryFiles == 1) {
                failedText = retryFiles + " " + context.getResources().getString(R.string.FILE_FAILED);
            } else {
                failedText = retryFiles + " " + context.getResources().getString(R.string.FILES_FAILED);
            }
            String contentText;
            // Uses the same text rules as the completion path, with the uploading-or-other count
            // in place of the status-one count.
            if (uploadingOrOther == 1) {
                contentText = uploadingOrOther + " " + context.getResources().getString(R.string.FILE_UPLOADED);
            } else if (uploadingOrOther != 0 && retryFiles != 0) {
                contentText = uploadingOrOther + " " + context.getResources().getString(R.string.FILES_UPLOADED) + ", " + failedText;
            } else if (uploadingOrOther == 0) {
                contentText = retryFiles != 0 ? failedText : context.getResources().getString(R.string.NO_FILES_UPLOADED);
            } else {
                contentText = uploadingOrOther + " " + context.getResources().getString(R.string.FILES_UPLOADED);
            }
            long currentTimeMillis = System.currentTimeMillis();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435263");
            builder.setSmallIcon(R.drawable.idrive_logo_ticker);
            builder.setContentTitle(context.getResources().getString(R.string.app_name));
            builder.setContentText(contentText);
            builder.setWhen(currentTimeMillis);
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(false);
            builder.setContentIntent(activity);
            builder.setAutoCancel(true);
            AppUtils.createQuietNotificationChannel(notificationManager, "435263", "Backup");
            notificationManager.cancel(3456789);
            // Posting on 345678 after cancelling 3456789 lets the cancel notice replace the
            // remaining notice just as a completion would.
            notificationManager.notify(345678, builder.build());

            AppPrefs.getPreferences().getBoolean("module_insertion", false);

            AppUtils.markFirstTimeBackupDone(context);

            String categoryName = getCategoryName(category);
            AppLogger.appendLog(context, " >>>>>>>>>> " + this.tag + " -> showCompletedNotification_cancelledCase() :: Upload cancelled by the user for " + categoryName + " category:: total files count selected for upload = " + totalFilesForMime + " :: total files count Uploaded to the server = " + uploadingOrOther + " :: failedFiles count = " + failedText + " <<<<<<<<<< ");

            if (getCategoryStatus(context, category) == 3) {
                // Passing true means the saved line is always the cancelled string, whatever count
                // is given.
                saveCategoryStatus(context, category, uploadingOrOther, true);
            }

            // Deletion comes before decrementPendingCount here, which is harmless because the
            // decrement reads only preferences.
            deleteUploadedFile(category, context);

            decrementPendingCount(context, category, uploadingOrOther);

            fetchFolderDetails(context, category);

            // The failed figure is the selected total minus the uploading-or-other count.
            reportSummary(context, category, totalFilesForMime, uploadingOrOther);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppLogger.appendLog(context, tag + " -> showCompletedNotification_cancelledCase() :: Upload cancelled by the user for this category :: " + category + ", calling removeCurrentAndProcessNext");
                    new UploadCategoriesHandler(context).removeCurrentAndProcessNext();
                }
            }).start();

            if (AppUtils.isNetworkConnected(context)) {
                // The event text is marked as a cancel so it can be told apart from a completion
                // event.
                AppUtils.postEventLog(context, "/evs/v1/postFile", "Upload cancelled : " + uploadingOrOther + " File(s) uploaded", "false");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a fixed informational text from chrome_calendar_event_text, shown in big-text style
     * with the app logo as its large icon. It uses id 3450420, the same as the text overload, so
     * either call replaces the other's notice.
     */
    public void showInfoNotification(Context context) {
        try {
            // The manager is fetched again on every call, which overwrites the cached field.
            notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (!AppUtils.hasValidUsername(context)) {
                return;
            }

            long currentTimeMillis = System.currentTimeMillis();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435263");
            builder.setSmallIcon(R.drawable.idrive_logo_ticker);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.idrive_logo_ticker));
            builder.setContentTitle(context.getResources().getString(R.string.app_name));
            builder.setContentText(context.getResources().getString(R.string.chrome_calendar_event_text));
            builder.setTicker(context.getResources().getString(R.string.chrome_calendar_event_text));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getResources().getString(R.string.chrome_calendar_event_text)));
            builder.setWhen(currentTimeMillis);
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            AppUtils.createQuietNotificationChannel(notificationManager, "435263", "Backup");
            notificationManager.notify(3450420, builder.build());
        } catch (Exception e) {
        }
    }

    /**
     * Walks a chain of checks. An invalid user clears the stored notice. No network shows the
     * network notice, and a connection that is neither Wi-Fi nor allowed cellular shows the Wi-Fi
     * notice. Otherwise the method counts rows and posts "processed/total" on 3456789. For
     * example, 7 processed of 20 gives uploads_remaining + "7/20", with no space between the two.
     */
    public void showRemainingNotification(Context context, int category) {
        try {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The Wi-Fi and network notices are cleared up front, and the branches below may post
            // either of them again.
            notificationManager.cancel(9816123);
            notificationManager.cancel(8786123);
            if (!AppUtils.hasValidUsername(context)) {
                // Clearing the stored notice makes getOngoingNotification return null for a user
                // without a valid username.
                ongoingNotification = null;
                return;
            } else if (!AppUtils.isNetworkConnected(context)) {
                // showNetworkNotification may itself switch to the Wi-Fi notice when it finds a
                // connection that uploads may not use.
                showNetworkNotification(context, context.getApplicationContext().getResources().getString(R.string.internet_connection_not_available));
                return;
            } else if (isOnWifi(context) || isUsingCellularData(context)) {
                int countFilesForMime = countFilesForMime(category, context);
                // A category with no rows posts nothing and saves no totals.
                if (countFilesForMime == 0) {
                    return;
                }
                int pendingOrUploading = countPendingOrUploading(category, context);
                // Totals for Backup All are saved only for the media categories 1, 2, 6 and 7.
                if (category == 1 || category == 2 || category == 6 || category == 7) {
                    BackupUtility.saveTotalFileCountCategoryBackupAll(context, countFilesForMime);
                    BackupUtility.saveTotalProcessedCountCategoryBackupAll(context, pendingOrUploading);
                }
                // The per-category processed counts for photos and videos are saved only when
                // something was processed, so a 0 leaves the earlier value in place.
                if (category == 1 && pendingOrUploading != 0) {
                    BackupUtility.saveTotalProcessedPhotosCount(context, pendingOrUploading);
                }
                if (category == 2 && pendingOrUploading != 0) {
                    BackupUtility.saveTotalProcessedVideosCount(context, pendingOrUploading);
                }
                // When the processed count reaches the total, for example 20 of 20, there is
                // nothing left to show and the method returns.
                if (pendingOrUploading >= countFilesForMime) {
                    return;
                }
                if (hasCategoryMarker(context, category)) {
                    ongoingNotification = null;
                    return;
                } else if (!AppUtils.isNetworkConnected(context) || (!isOnWifi(context) && !isUsingCellularData(context))) {
                    return;
                } else {
                    AppLogger.appendLog(context, " >>> " + this.tag + " -> totalRequestUpdate() -> Processed count :: " + pendingOrUploading + " :: Total count :: " + countFilesForMime + " <<< ");
                    PendingIntent activity = PendingIntent.getActivity(context, 0, new Intent(context, BackupallActivtiy_New.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    String remainingText = context.getResources().getString(R.string.uploads_remaining) + pendingOrUploading + "/" + countFilesForMime;
                    long currentTimeMillis = System.currentTimeMillis();
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435263");
                    builder.setSmallIcon(R.drawable.idrive_logo_ticker);
                    builder.setContentTitle(context.getResources().getString(R.string.app_name));
                    builder.setContentText(remainingText);
                    builder.setWhen(currentTimeMillis);
                    builder.setOnlyAlertOnce(true);
                    builder.setOngoing(false);
                    builder.setContentIntent(activity);
                    AppUtils.createQuietNotificationChannel(notificationManager, "435263", "Backup");
                    // Stored before notifying, so getOngoingNotification returns the same object
                    // that is on screen.
                    ongoingNotification = builder.build();
                    notificationManager.notify(3456789, ongoingNotification);
                    // The application context is passed so the refresh does not depend on the
                    // lifetime of the caller's context.
                    refreshBackupState(context.getApplicationContext());
                    return;
                }
            } else {
                showWifiNotification(context, context.getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the given informational text on id 3450420, like showInfoNotification(Context).
     */
    public void showInfoNotification(Context context, String text) {
        try {
            notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (!AppUtils.hasValidUsername(context)) {
                return;
            }

            long currentTimeMillis = System.currentTimeMillis();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435263");
            builder.setSmallIcon(R.drawable.idrive_logo_ticker);
            builder.setContentTitle(context.getResources().getString(R.string.app_name));
            builder.setContentText(text);
            builder.setTicker(text);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            builder.setWhen(currentTimeMillis);
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            AppUtils.createQuietNotificationChannel(notificationManager, "435263", "Backup");
            notificationManager.notify(3450420, builder.build());
        } catch (Exception e) {
        }
    }

    /** The name the upload handler uses for cancelProgressNotification. */
    public void clearNotifications(Context context) {
        cancelProgressNotification(context);
    }

    /** The name the upload handler uses for showCompletedNotification2. */
    public void showCompletedNotification(Context context, int category) {
        showCompletedNotification2(context, category);
    }

    /** The name the upload handler uses for showRemainingNotification. */
    public void updateNotification(Context context, int category) {
        showRemainingNotification(context, category);
    }

    /**
     * Cancels every notification this app has posted, not only the backup ones. It then clears the
     * cached manager so the next call fetches a fresh one. Exceptions are swallowed silently.
     */
    public void cancelAllNotifications(Context context) {
        try {
            if (notificationManager != null) {
                notificationManager.cancelAll();
            } else {
                notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancelAll();
                }
            }
            notificationManager = null;
        } catch (Exception e) {
        }
    }

    /**
     * Cancels id 3456789, which is shared by the remaining-count notice and the paused notice. The
     * manager is fetched again on every call.
     */
    public void cancelBackupNotification(Context context) {
        try {
            notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(3456789);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the progress bar of a non-medi category, using the same id mapping as
     * showBackingUpProgress. Category 0 and any other value map to 123456789. This method has no
     * try block, so exceptions reach the caller.
     */
    public void cancelCategoryNotification(Context context, int category) {
        int notificationId = 123456789;
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (category == 3) {
            notificationId = 23456789;
        } else if (category == 4) {
            notificationId = 623456789;
        } else if (category == 5) {
            notificationId = 823456789;
        }
        notificationManager.cancel(notificationId);
    }

    /**
     * Cancels id 3456789, the one shared by the remaining-count and paused notices, and then drops
     * the cached manager. clearNotifications calls this method.
     */
    public void cancelProgressNotification(Context context) {
        try {
            if (notificationManager != null) {
                notificationManager.cancel(3456789);
            } else {
                notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(3456789);
                }
            }
            notificationManager = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showPausedNotification(Context context, String text) {
        try {
            // The username is checked before the manager is fetched, so an invalid user leaves the
            // cached field unchanged.
            if (!AppUtils.hasValidUsername(context)) {
                return;
            }
            notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            long currentTimeMillis = System.currentTimeMillis();
            String title = context.getResources().getString(R.string.Upload_is_paused);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435263");
            builder.setSmallIcon(R.drawable.idrive_logo_ticker);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setTicker(text);
            builder.setWhen(currentTimeMillis);
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            Intent intent = new Intent(context, BackupallActivtiy_New.class);
            // The backup screen is reused if it is already on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            AppUtils.createQuietNotificationChannel(notificationManager, "435263", "Backup");
            // Posting on 3456789 replaces any remaining-count notice, so a paused upload shows
            // only the paused text.
            notificationManager.notify(3456789, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a paused-style notice on 8786123 after clearing the remaining and Wi-Fi notices. It
     * also removes the notification_cellular preference; all of this happens before the username
     * check. A text starting with "0" becomes Upload_is_complete, and a connection that uploads
     * may not use is sent on to showWifiNotification.
     */
    public void showNetworkNotification(Context context, String text) {
        try {
            notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(3456789);
            notificationManager.cancel(9816123);
            SharedPreferences preferences = AppPrefs.getPreferences();
            SharedPreferences.Editor edit = preferences.edit();
            // The preference is removed only when present, so no write is made when the key is
            // absent.
            if (preferences.contains("notification_cellular")) {
                edit.remove("notification_cellular");
                edit.apply();
            }
            if (!AppUtils.hasValidUsername(context)) {
                return;
            }
            long currentTimeMillis = System.currentTimeMillis();
            String title = context.getResources().getString(R.string.Upload_is_paused);
            // Any text beginning with "0", such as a count of zero, is replaced by the
            // Upload_is_complete string before the comparisons below.
            if (text.startsWith("0")) {
                text = context.getResources().getString(R.string.Upload_is_complete);
            }
            // With a connection that is not Wi-Fi and cellular data not allowed, the Wi-Fi notice
            // is shown in place of this one, and nothing is posted here.
            if (AppUtils.isNetworkConnected(context) && !isOnWifi(context) && !isUsingCellularData(context)) {
                showWifiNotification(context, context.getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data));
                return;
            }
            Intent intent = null;
            if (text.equalsIgnoreCase(context.getResources().getString(R.string.internet_connection_not_available)) || text.equalsIgnoreCase(context.getResources().getString(R.string.low_battery_charge_to_continue))) {
                intent = new Intent(context, BackupallActivtiy_New.class);
            }
            // Only the exact literal "Upload is complete.", ignoring case, switches the title to
            // idrive_menu. A localized completion string from the step above matches only if its
            // text is the same.
            if (text.equalsIgnoreCase("Upload is complete.")) {
                title = context.getResources().getString(R.string.idrive_menu);
            }
            // Records that the low-battery notice is visible. Nothing in this class clears that
            // flag.
            if (text.equalsIgnoreCase(context.getResources().getString(R.string.low_battery_charge_to_continue))) {
                SharedPreferences.Editor edit2 = context.getSharedPreferences(AppUtils.getPrefsName(context), 0).edit();
                edit2.putBoolean("lowBatteryNotificationIsVisisble", true);
                edit2.apply();
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435263");
            builder.setSmallIcon(R.drawable.idrive_logo_ticker);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setTicker(text);
            builder.setWhen(currentTimeMillis);
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(false);
            // only the no-network and low-battery messages open the backup screen
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            AppUtils.createQuietNotificationChannel(notificationManager, "435263", "Backup");
            // Each call posts on 8786123, so a new network notice replaces the last one. Both
            // completion paths and showRemainingNotification cancel this id.
            notificationManager.notify(8786123, builder.build());
        } catch (Exception e) {
        }
    }

    /**
     * Clears the remaining and network notices and the notification_wifi preference. It then posts
     * on 9816123 only when the text equals the literal or localized no-Wi-Fi message; any other text posts
     * nothing.
     */
    public void showWifiNotification(Context context, String text) {
        try {
            notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The remaining and network notices are removed before the text is checked, so even a
            // call that posts nothing still clears them.
            notificationManager.cancel(3456789);
            notificationManager.cancel(8786123);
            SharedPreferences preferences = AppPrefs.getPreferences();
            SharedPreferences.Editor edit = preferences.edit();
            if (preferences.contains("notification_wifi")) {
                edit.remove("notification_wifi");
                edit.apply();
            }
            if (!AppUtils.hasValidUsername(context)) {
                return;
            }
            long currentTimeMillis = System.currentTimeMillis();
            context.getResources().getString(R.string.app_name);
            // A text starting with "0" becomes Upload_is_complete, which then posts only if it
            // equals the no-Wi-Fi message.
            if (text.startsWith("0")) {
                text = context.getResources().getString(R.string.Upload_is_complete);
            }
            if (text.equalsIgnoreCase("No Wi-Fi network available. From Settings, please select Use Cellular Data.") || text.equalsIgnoreCase(context.getResources().getString(R.string.wifi_disconnected_cellular_data))) {
                String title = context.getResources().getString(R.string.Upload_is_paused);
                // Logs whether Wi-Fi is enabled on the device and whether the cellular-data option
                // is on, at the moment the notice is built.
                AppLogger.appendLog(context.getApplicationContext(), "isWifiEnabledInDevice :: " + AppUtils.isWifiEnabledInDevice(context.getApplicationContext()) + ", isUseCellularDataOptionEnabled :: " + AppUtils.isUploadViaData(context.getApplicationContext()));
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435263");
                builder.setSmallIcon(R.drawable.idrive_logo_ticker);
                builder.setContentTitle(title);
                builder.setContentText(text);
                builder.setTicker(text);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                builder.setWhen(currentTimeMillis);
                builder.setOnlyAlertOnce(true);
                builder.setOngoing(false);
                // Unlike the other notices, a tap opens SettingsActivity rather than the Backup
                // screen.
                Intent intent = new Intent(context, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                builder.setAutoCancel(true);
                AppUtils.createQuietNotificationChannel(notificationManager, "435263", "Backup");
                notificationManager.notify(9816123, builder.build());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts a notice titled with the CANCELLED string on 345678930, shown in big-text style and
     * opening the Backup screen when tapped. cancelCompletedNotification removes it. The username
     * is checked before the manager is fetched.
     */
    public void showStoppedNotification(Context context, String text) {
        try {
            if (!AppUtils.hasValidUsername(context)) {
                return;
            }
            notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            long currentTimeMillis = System.currentTimeMillis();
            String title = context.getResources().getString(R.string.CANCELLED);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435263");
            builder.setSmallIcon(R.drawable.idrive_logo_ticker);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setTicker(text);
            builder.setWhen(currentTimeMillis);
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, BackupallActivtiy_New.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            AppUtils.createQuietNotificationChannel(notificationManager, "435263", "Backup");
            notificationManager.notify(345678930, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the last remaining-count notice, or null before one has been built or after
     * showRemainingNotification has cleared it.
     */
    public Notification getOngoingNotification() {
        return this.ongoingNotification;
    }

    /**
     * Cancels id 345678930, the stopped notice. Unlike cancelProgressNotification, it keeps the
     * cached manager.
     */
    public void cancelCompletedNotification(Context context) {
        try {
            if (notificationManager != null) {
                notificationManager.cancel(345678930);
            } else {
                notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(345678930);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
