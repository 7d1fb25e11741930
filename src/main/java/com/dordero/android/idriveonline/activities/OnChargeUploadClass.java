/*
 * Starts a backup-on-charge pass. handleChargeUpload reads the user's selected categories from the
 * per-user preferences and records a first start date and time. When the battery broadcast shows
 * the device charging or plugged in, it queues each selected category not already in the
 * upload-category table as a new row with from-module value 4, then hands off to
 * UploadCategoriesHandler. Every call also posts a photo/video count task to the main looper. One
 * SharedPreferences editor, opened in the constructor, stages edits that a single apply at the end
 * writes. The class also acts as an internet-status callback that notifies the user about cellular
 * or missing connections.
 */
package com.dordero.android.idriveonline.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.dordero.android.idriveonline.Task.CountForPhotosVideosTask;
import com.dordero.android.idriveonline.Task.InternetAvailableOrNotTask;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.UploadCategoriesHandler;
import com.dordero.android.idriveonline.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class OnChargeUploadClass implements InternetAvailableOrNotTask.InternetCallBack {

    private static String TAG = OnChargeUploadClass.class.getSimpleName() + ":: ";

    private Context context = null;
    /**
     * Shared by every edit in handleChargeUpload; nothing reaches storage until editor.apply()
     * runs at the end of that method.
     */
    private SharedPreferences.Editor editor = null;

    /**
     * Sticky battery-changed intent last read by handleChargeUpload; null until then, or if the
     * system returned none.
     */
    private Intent batteryStatus = null;
    private Set<String> selected_categories = null;
    private SharedPreferences chargeUploadBackupSettings = null;

    /**
     * Opens the preference file named for the current user, so both the settings read here and the
     * editor write per user.
     */
    public OnChargeUploadClass(Context context) {

        this.context = context;
        this.chargeUploadBackupSettings = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        this.editor = chargeUploadBackupSettings.edit();
    }

    public void handleChargeUpload() {


        // Posting to the main looper makes the count task start on the main thread at a later turn
        // of its queue, even if this method runs elsewhere. A failure to start it is only logged
        // and does not stop the rest of this method.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    CountForPhotosVideosTask countForPhotosVideosTask = new CountForPhotosVideosTask(context, 4);
                    countForPhotosVideosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    AppLogger.log(context, TAG + " :: CountForPhotosVideosTask Exception in OnChargeUploadClass= " + Utility.getStackTrace(e));
                    e.printStackTrace();
                }
            }
        });
        // A missing key yields an empty set, which ends the call at the size check below with
        // nothing staged or applied.
        selected_categories = chargeUploadBackupSettings.getStringSet("selected_categories", new HashSet<String>());

        AppLogger.log(context, TAG + " selected_categories = " + selected_categories);

        if (selected_categories.size() > 0) {

            // Month/day/year and 24-hour time are formatted separately in the default locale and
            // kept as plain strings.
            String currentDate = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(new Date());
            String currentTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
            AppLogger.log(context, TAG + " currentDate == " + currentDate + " currentTime  = " + currentTime);

            String startDateValue = chargeUploadBackupSettings.getString("startDate", "");
            String startTimeValue = chargeUploadBackupSettings.getString("startTime", "");

            // startDate and startTime are written only when empty, so an existing value from an
            // earlier pass is kept.
            if (startDateValue.isEmpty()) {
                AppLogger.log(context, TAG + "startDate ::" + "" + startDateValue);
                editor.putString("startDate", currentDate);
            }

            if (startTimeValue.isEmpty()) {
                AppLogger.log(context, TAG + "startTime ::" + startTimeValue);
                editor.putString("startTime", currentTime);
            }

            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver returns the current sticky battery broadcast without
            // registering anything, so there is nothing to unregister later.
            Intent batteryStatus1 = context.getApplicationContext().registerReceiver(null, ifilter);
            batteryStatus = batteryStatus1;
            // status stays 0 when no battery intent came back; it is only logged.
            int status = 0;
            if (batteryStatus != null) {
                status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            }

            AppLogger.log(context, TAG + "status ::" + status);
            // isDevicePlugged reads extras straight from batteryStatus, so it relies on the intent
            // returned above.
            boolean chargeStatus = isDevicePlugged(context.getApplicationContext(), batteryStatus);


            if (chargeStatus) {

                boolean isEmpty = true;

                // Whether the key is absent or false, the flag ends up written as true; only an
                // existing true leaves it untouched.
                if (chargeUploadBackupSettings.contains("uploadStartedithDiffrenceDate")) {

                    isEmpty = chargeUploadBackupSettings.getBoolean("uploadStartedithDiffrenceDate", false) ? false : true;
                }
                if (isEmpty) {
                    editor.putBoolean("uploadStartedithDiffrenceDate", true);
                }

                // Records the current date string as the day this charge pass began.
                editor.putString("backupOnChargeStartedForCurrentDay", currentDate);

                HashMap<Integer, Integer> modulesForUpload = new HashMap<>();
                HashMap<Integer, ArrayList<Integer>> uploadCategoriesMap;

                // Categories already in the table, under any from-module value, are skipped below,
                // so this pass adds no second row for a category already queued.
                uploadCategoriesMap = getUploadingCategoriesMap();

                // Each of the ids 0 to 7 is added with from-module value 4 only when it is
                // selected (stored as strings) and absent from the table. For example, selected
                // {"1","3"} with category 1 already in the table gives {3=4}.
                if (!uploadCategoriesMap.containsKey(1) && selected_categories.contains(String.valueOf(1))) {
                    modulesForUpload.put(1, 4);
                }
                if (!uploadCategoriesMap.containsKey(2) && selected_categories.contains(String.valueOf(2))) {

                    modulesForUpload.put(2, 4);
                }

                if (!uploadCategoriesMap.containsKey(6) && selected_categories.contains(String.valueOf(6))) {

                    modulesForUpload.put(6, 4);
                }
                if (!uploadCategoriesMap.containsKey(7) && selected_categories.contains(String.valueOf(7))) {

                    modulesForUpload.put(7, 4);
                }

                if (!uploadCategoriesMap.containsKey(0) && selected_categories.contains(String.valueOf(0))) {

                    modulesForUpload.put(0, 4);
                }

                if (!uploadCategoriesMap.containsKey(3) && selected_categories.contains(String.valueOf(3))) {

                    modulesForUpload.put(3, 4);
                }
                if (!uploadCategoriesMap.containsKey(5) && selected_categories.contains(String.valueOf(5))) {

                    modulesForUpload.put(5, 4);
                }
                if (!uploadCategoriesMap.containsKey(4) && selected_categories.contains(String.valueOf(4))) {

                    modulesForUpload.put(4, 4);
                }

                // Called even when the map is empty, so the upload handler is still started.
                addToUploadCategoryDB(modulesForUpload);


            } else {

                // Not charging: nothing is queued, but the start date and time staged above are
                // still written by the apply below.
                AppLogger.log(context, TAG + " SettingsChargeUploadClass handleChargeUpload else block");
            }
        } else {

            return;
        }
        // apply writes asynchronously. Both the charging and not-charging paths reach it; the
        // early return does not, and it has staged nothing.
        editor.apply();
    }

    /**
     * Counts the device as charging when the battery reports charging or full, or when it is
     * plugged into USB, AC or a wireless charger. For example, a discharging status with
     * EXTRA_PLUGGED equal to BATTERY_PLUGGED_USB still gives true; missing extras read as -1 and
     * match none of these.
     */
    private boolean isDevicePlugged(Context context, Intent intent) {

        boolean isCharging = false;

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        boolean wireLess = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        AppLogger.log(context, TAG + "usbCharge ::" + usbCharge + "  acCharge ::" + acCharge + "  wirelessCharge ::" + wireLess);

        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL ||
                usbCharge ||
                acCharge ||
                wireLess;

        return isCharging;
    }

    /**
     * Hands control to UploadCategoriesHandler after the new category rows are in the table.
     */
    private void startChargeUpload() {

        UploadCategoriesHandler uploadCategoriesHandler = new UploadCategoriesHandler(context);
        uploadCategoriesHandler.onChargeUploadSettingsCheck();
    }

    /**
     * Builds one row per map entry, with is-current-upload set to 0, and inserts them all in one
     * bulkInsert. The array is sized to the map, so the loop fills every slot, in HashMap key
     * order.
     */
    private void addToUploadCategoryDB(HashMap<Integer, Integer> modulesForUpload) {

        ContentValues[] cv = new ContentValues[modulesForUpload.size()];

        if (modulesForUpload.size() > 0) {
            int i = 0;
            for (Integer category : modulesForUpload.keySet()) {

                ContentValues uploadCategoryRow = new ContentValues();
                uploadCategoryRow.put(Constants.UPLOAD_CATEGORY_COL_NAME, category);
                uploadCategoryRow.put(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE, modulesForUpload.get(category));
                uploadCategoryRow.put(Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD, 0);
                cv[i] = uploadCategoryRow;

                i++;
            }

            //add the categories into db
            context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, cv);
            AppLogger.log(context, TAG + " categories added to DB:" + modulesForUpload.toString());
        } else {
            AppLogger.log(context, TAG + " categories added to DB:" + "nil");
        }

        //Upload proceeds

        startChargeUpload();
    }

    /**
     * Reports whether any upload-category row has from-module value 4. Returning from inside the
     * loop still closes the cursor through finally; any exception is printed and yields false. The
     * parameter shadows the context field.
     */
    private boolean getCurrentUploadingModule(Context context) {

        Cursor cursor = null;

        try {
            String sortOrder = Constants.UPLOAD_CATEGORY_COL_NAME + "," + Constants.UPLOAD_CATEGORY_COL_FROM_MODULE;
            cursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
                    null,
                    null,
                    null,
                    sortOrder);

            if (cursor != null && cursor.getCount() > 0) {

                cursor.moveToFirst();

                do {
                    final int currentFailedModule = 4;
                    Integer moduleLocation = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));

                    if (moduleLocation.intValue() == currentFailedModule) {
                        return true;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Deletes every upload-category row whose from-module is 4, and logs at error level only if at
     * least one row was removed.
     */
    private void removeChargeUploadCategoryFromuploadDB(Context context) {

        String where = Constants.UPLOAD_CATEGORY_COL_FROM_MODULE + " = ?";

        String[] selectionParams = {String.valueOf(4)};
        int update = context.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, where, selectionParams);
        if (update > 0) {
            Log.e(TAG, " removeChargeUploadCategoryFromuploadDB ::");
        }
    }

    /**
     * Callback result handling: on a connection that is not Wi-Fi, with no data-plan upload method
     * set, the user gets the cellular-data notification. With no connection at all, the user gets
     * the no-Wi-Fi notification. Wi-Fi produces no notice.
     */
    @Override
    public void isInternetAvailable(boolean isAvailable, final View v, final int v_id, String text) {

        if (isAvailable) {

            if (!isCurrentlyUsingWifi()) {
                if (!shouldUploadInDataPlan()) {
                    // on mobile data without data-plan uploads allowed, notify the user
                    Utility.showNotificationForCellularData(context.getApplicationContext());
                }
            }
        } else {

            Utility.showNotificationForNoWifiConnection(context.getApplicationContext());
        }
    }

    /**
     * Groups from-module values by category across the whole upload-category table. Rows come
     * sorted by category, then from-module, so each list is ascending; for example, rows (1,2),
     * (1,4), (3,4) give {1=[2,4], 3=[4]}. On an exception it prints the trace and returns whatever
     * was collected, possibly empty.
     */
    private HashMap<Integer, ArrayList<Integer>> getUploadingCategoriesMap() {

        Cursor cursor = null;
        HashMap<Integer, ArrayList<Integer>> uploadCategoriesMap = new HashMap<>();

        try {

            final String sortOrder = Constants.UPLOAD_CATEGORY_COL_NAME + "," + Constants.UPLOAD_CATEGORY_COL_FROM_MODULE;

            cursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
                    null,
                    null,
                    null,
                    sortOrder);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    Integer category = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
                    Integer fromModule = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));

                    if (!uploadCategoriesMap.containsKey(category)) {
                        // Check if the category key is not present in the HashMap
                        ArrayList<Integer> fromModuleList = new ArrayList<>();
                        fromModuleList.add(fromModule);
                        uploadCategoriesMap.put(category, fromModuleList);
                    } else {
                        // If the category key is already present, retrieve the existing value and update it
                        ArrayList<Integer> existingFromModuleList = uploadCategoriesMap.get(category);
                        existingFromModuleList.add(fromModule);
                        uploadCategoriesMap.put(category, existingFromModuleList);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return uploadCategoriesMap;
    }

    /**
     * A null network type, from no active network or a failed lookup, counts as not Wi-Fi.
     */
    private boolean isCurrentlyUsingWifi() {

        Integer networkType = getNetworkType();
        return networkType != null ? networkType.equals(ConnectivityManager.TYPE_WIFI) : false;
    }

    /**
     * Returns the active network's type constant, or null when none is active or any exception
     * occurs.
     */
    private Integer getNetworkType() {

        try {
            final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.getType();
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * True when the stored UploadMethod contains the substring "data", case-sensitive; a missing
     * value reads as empty and gives false.
     */
    private boolean shouldUploadInDataPlan() {

        boolean isDataPlan = false;

        SharedPreferences settings = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);

        String uploadMethod = settings.getString("UploadMethod", "");

        if (uploadMethod.contains("data")) {

            isDataPlan = true;
        }

        return isDataPlan;
    }
}
