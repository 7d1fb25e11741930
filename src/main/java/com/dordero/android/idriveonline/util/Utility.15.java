package com.dordero.android.idriveonline.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.ExifInterface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.download.IDriveRestoreNotificationHelper;
import com.dordero.android.workmanager.UtilityWorkManager;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utility {

    public static String getSyncStatusForPath(Context context, String path) {
        String isSyncStatus = null;
        Cursor cursorFavorite = null;
        try {

            // sqlEscapeString quotes the path, so apostrophes in file names cannot break the
            // clause.
            String whereClause = "downloadsrcfilepath="
                    + DatabaseUtils.sqlEscapeString(path);
            String orderBy = null;
            cursorFavorite = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
                    null, whereClause, null, orderBy);
            // Only the first matching row is read. Returns null when no row matches or the query
            // throws.
            if (cursorFavorite != null && cursorFavorite.getCount() > 0 && cursorFavorite.moveToFirst()) {
                isSyncStatus = cursorFavorite.getString(cursorFavorite
                        .getColumnIndex("downloadisfromsync"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursorFavorite != null) {
                cursorFavorite.close();
            }
        }
        return isSyncStatus;
    }

    public static void handleCancelledCase(Context context, String strEventName) {
        IDriveRestoreNotificationHelper restoreNotificationHelper = IDriveRestoreNotificationHelper.getInstance();
        // Files still queued mean the restore continues, so only the totals are refreshed.
        // Otherwise the finished notification is shown.
        int filesCountLeftInRestore = Utility.areFilesExistsForRestore(context);
        if (filesCountLeftInRestore > 0) {
            AppLogger.log(context, "Utility : handleCancelledCase() calling showCompletedNotification()");
            if (restoreNotificationHelper != null)
                restoreNotificationHelper.totalRequestUpdate(context);
        } else {
            AppLogger.log(context, "Utility : handleCancelledCase() calling showCompletedNotification()");
            Log.e("Utility :::::::: "," showNotificationWhenDownloadFinished handleCancelledCase called ");
            if (restoreNotificationHelper != null)
                restoreNotificationHelper.showNotificationWhenDownloadFinished(strEventName, context);
        }
    }
    public static void handleCancelAllCase(Context context, String strEventName) {
        IDriveRestoreNotificationHelper restoreNotificationHelper = IDriveRestoreNotificationHelper.getInstance();
         {
            AppLogger.log(context, "Utility : handleCancelAllCase() calling showCompletedNotification()");
            if (restoreNotificationHelper != null){
                Log.e("Utility :::::::: "," showNotificationWhenDownloadFinished handleCancelAllCase called ");
                // The restore notification flag is cleared before the finished notification is
                // posted.
                UtilityWorkManager.clearNotificationFlagRestore(context.getApplicationContext());
                restoreNotificationHelper.showNotificationWhenDownloadFinished(strEventName, context);}
        }
    }

    /**
     * Mirrored and transposed orientations fall through to 0, so only plain rotations are
     * corrected.
     */
    private static float exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    public static boolean isStausUploading(Context context, int categoryId ) {
        boolean isUploading = false;
        Cursor cursor = null;
        try {

            // Bound arguments, so the category id is never spliced into the SQL.
            String whereClause = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " = ?";

            // status 2 marks an upload in progress
            String[] whereArgs = {String.valueOf(categoryId), String.valueOf(2)};

            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
                    null, whereClause, whereArgs, null);
            // True when at least one row of the category has the in-progress status.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                isUploading = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return isUploading;
    }

    public static void removeLeakforSamsungDevice(Context context) {
        try {
            // Runs only from Android M onward and only when the manufacturer string is exactly
            // lower-case "samsung". Reflection points the clipboard manager's mContext field at
            // the given context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.MANUFACTURER.equals("samsung")) {
                Class semClipClass = Class.forName("com.samsung.android.content.clipboard.SemClipboardManager");
                Object obj = IDriveApplication.getInstance().getSystemService(semClipClass);
                if (obj != null) {
                    Field field = obj.getClass().getDeclaredField("mContext");
                    field.setAccessible(true);
                    field.set(obj, context);
                }
            }
        } catch (ClassNotFoundException ignored) {
        } catch (NoSuchFieldException ignored) {
        } catch (IllegalAccessException ignored) {
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentDateAndTimeFormat(Context context, String strTimeToConvert) {
        Locale locale = new Locale("en");
        String dateFormat = "yyyy-MM-dd";
        // Input is parsed with the default locale, and output is always formatted in English.
        SimpleDateFormat serverDateFormat = new SimpleDateFormat(dateFormat);
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, locale);
        SharedPreferences sharedDateFormatRefs = context.getSharedPreferences(getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        // The stored format is matched case-insensitively. A null value falls to the day-first
        // branch, and an unknown value keeps yyyy-MM-dd output.
        String dateFormatReference = sharedDateFormatRefs.getString("DateFormat", "MM/DD/YYYY");

        if(dateFormatReference != null && !dateFormatReference.equalsIgnoreCase("DD/MM/YYYY")) {
            if(dateFormatReference.equalsIgnoreCase("MM/DD/YYYY")) {
                // A yyyy-MM-dd input is reordered here to MM/dd/yyyy.
                sdf = new SimpleDateFormat("MM/dd/yyyy", locale);
            } else if(dateFormatReference.equalsIgnoreCase("YYYY/MM/DD")) {
                sdf = new SimpleDateFormat("yyyy/MM/dd", locale);
            }
        } else {
            sdf = new SimpleDateFormat("dd/MM/yyyy", locale);
        }

        Date cDate = new Date();
        // If parsing fails, today's date in yyyy-MM-dd is returned instead of the input.
        String fDate = serverDateFormat.format(cDate);
        try {
            fDate = sdf.format(serverDateFormat.parse(strTimeToConvert));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return fDate;

    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentDateAndTimeFormatScheduleBackup(Context context, String strTimeToConvert) {
        Locale locale = new Locale("en");
        String dateFormat = "MMM/dd/yyyy, hh:mm aa";
        // Input must match "MMM/dd/yyyy, hh:mm aa" in the default locale. Month names from another
        // locale will not parse.
        SimpleDateFormat serverDateFormat = new SimpleDateFormat(dateFormat);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", locale);
        SharedPreferences sharedDateFormatRefs = context.getSharedPreferences(getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        // An unknown stored format leaves the output as plain yyyy-MM-dd with no time part.
        String dateFormatReference = sharedDateFormatRefs.getString("DateFormat", "MM/DD/YYYY");

        if(dateFormatReference != null && !dateFormatReference.equalsIgnoreCase("DD/MM/YYYY")) {
            if(dateFormatReference.equalsIgnoreCase("MM/DD/YYYY")) {
                sdf = new SimpleDateFormat("MMM/dd/yyyy, hh:mm aa", locale);
            } else if(dateFormatReference.equalsIgnoreCase("YYYY/MM/DD")) {
                sdf = new SimpleDateFormat(" yyyy/MMM/dd, hh:mm aa", locale);
            }
        } else {
            sdf = new SimpleDateFormat("dd/MMM/yyyy, hh:mm aa", locale);
        }

        // on a parse failure the input is returned unchanged
        String fDate = strTimeToConvert;
        try {
            fDate = sdf.format(serverDateFormat.parse(strTimeToConvert));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return fDate;

    }


    public static void updateFileInfoDbVersion(Context context, String pathToUpdate, String cacheColPath, String version) {
        // Only the version column changes. Failures are printed and swallowed, so callers get no
        // signal that the update did not happen.
        FileInfoDB fileInfoDB = new FileInfoDB(context);
        ContentValues contentValuesFileInfoDB;
        try {
            contentValuesFileInfoDB = new ContentValues();
            contentValuesFileInfoDB.put("version", version);

            fileInfoDB.updateCacheDetails(contentValuesFileInfoDB, cacheColPath, pathToUpdate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateSyncFileInfoDbVersion(Context context, String pathToUpdate, String cacheColPath, String version) {
        SyncFileInfoDB fileInfoDB = new SyncFileInfoDB(context);
        ContentValues contentValuesFileInfoDB;
        try {
            contentValuesFileInfoDB = new ContentValues();
            contentValuesFileInfoDB.put("version", version);

            fileInfoDB.updateCacheDetails(contentValuesFileInfoDB, cacheColPath, pathToUpdate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateSearchInfoDBDbVersion(Context context, String pathToUpdate, String cacheColPath, String version) {
        SearchInfoDB searchInfoDB = new SearchInfoDB(context);
        ContentValues contentValuesFileInfoDB;
        try {
            contentValuesFileInfoDB = new ContentValues();
            contentValuesFileInfoDB.put("version", version);

            searchInfoDB.updateCacheDetails(contentValuesFileInfoDB , cacheColPath, pathToUpdate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isSevenInchTablet(Activity context) {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        float scaleFactor = metrics.density;

        float widthDp = widthPixels / scaleFactor;
        float heightDp = heightPixels / scaleFactor;
        float smallestWidth = Math.min(widthDp, heightDp);

        // Smallest width is in dp, so any screen up to 720dp returns true, phones included. For
        // example, 1200x1920 px at density 2.0 gives 600dp and true, and 1600x2560 px at 2.0 gives
        // 800dp and false.
        if (smallestWidth > 720) {
            return false;
        } else {
            return true;
        }
    }

    public static String getAdvertisingIdFromDevice(Context context) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            // This call blocks on Play services and throws if made on the main thread, so callers
            // must run it in the background.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
            AppLogger.log(context.getApplicationContext(), "GooglePlayServicesNotAvailableException while getting Advertising id in Utility -> getAdvertisingIdFromDevice()" + Utility.getStackTrace(e));
        } catch (GooglePlayServicesRepairableException e) {
            AppLogger.log(context.getApplicationContext(), "GooglePlayServicesRepairableException while getting Advertising id in Utility -> getAdvertisingIdFromDevice()" + Utility.getStackTrace(e));
        } catch (IOException e) {
            AppLogger.log(context.getApplicationContext(), "IOException while getting Advertising id in Utility -> getAdvertisingIdFromDevice()" + Utility.getStackTrace(e));
        }

        // Returns an empty string when Play services is missing, the lookup fails, or no info
        // comes back.
        String uuid = "";
        if (adInfo != null) {
            try {
                uuid = adInfo.getId();
            } catch (NullPointerException ne) {
                AppLogger.log(context.getApplicationContext(), "NullPointerException while getting Advertising id in Utility -> getAdvertisingIdFromDevice()" + Utility.getStackTrace(ne));
            }
        }
        return uuid;
    }

    /**
     * Declaration order fixes the ordinals, Sunday 0 through Saturday 6. Reordering changes any
     * stored or compared ordinal.
     */
    public enum ScheduleBackupDays {
        Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday
    }

    public static void updateFilesDownloadCountInPref(Context context, int totalFilesCount, int downloadedFilesCount) {
        // Counts live in the per-user preference file, so they are scoped to the signed-in
        // username.
        SharedPreferences sharedIDriveInfoPreferences = context.getSharedPreferences(getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        SharedPreferences.Editor editSharedIDriveInfoPreferences = sharedIDriveInfoPreferences.edit();
        editSharedIDriveInfoPreferences.putInt("totalFilesCountDownload", totalFilesCount);
        editSharedIDriveInfoPreferences.putInt("downloadedFilesCount", downloadedFilesCount);
        // apply() writes asynchronously. A read right after sees the new values in memory, but
        // they may not yet be on disk.
        editSharedIDriveInfoPreferences.apply();
    }

    public static int getTotalFilesCountForDownloadFromPref(Context context) {
        SharedPreferences sharedIDriveInfoPreferences = context.getSharedPreferences(getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        // Returns 0 when no count has been stored yet.
        return sharedIDriveInfoPreferences.getInt("totalFilesCountDownload", 0);
    }

    public static int getDownloadedFilesCountFromPref(Context context) {
        SharedPreferences sharedIDriveInfoPreferences = context.getSharedPreferences(getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        return sharedIDriveInfoPreferences.getInt("downloadedFilesCount", 0);
    }

    public static String getModifiedName(String fileName) {
    return fileName;

}

public static String getbackupNext(Context context, int taskID) {
    return "";
}

    public static void updateFavDataForRename(Context context, String cacheTablePath, String finalOldPath, String oldPath, String finalNewPath) {

    }

    public static void setScheduleStatus(Context context) {

    }
}
