/*
 * Switches automatic camera upload on or off for the current user. Each toggle sets the switch,
 * stores "Autocameraupload" in the per-user preferences, and then changes the upload category
 * table. Turning it on inserts category 1, plus category 2 when "UploadVideo" is "enable", through
 * UploadCategoriesHandler, marked with from-module 2. Turning it off deletes those rows and clears
 * each type's notification. The remaining helpers query or update upload file and category
 * statuses using numeric status codes.
 */
package com.dordero.android.idriveonline.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.SwitchPreference;
import android.util.Log;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.upload.IDriveNotificationHelper;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.UploadCategoriesHandler;
import com.dordero.android.idriveonline.util.Utility;

import java.util.HashMap;

/**
 * <p/>
 * Class for switching Auto-Camera upload on and off
 */
class AutoCameraUploadPreference {

    private Context mContext;
    private SwitchPreference autoCameraUpload;
    private SharedPreferences autoCameraUploadsettings;
    /**
     * One editor is created in the constructor and reused by both toggles, each of which calls
     * apply.
     */
    private SharedPreferences.Editor autoCameraUploadsettings_edit;
    private HashMap<Integer, Integer> uploadingCategories = new HashMap<>();
    String TAG = "AutoCameraUploadPreference";
    private IDriveNotificationHelper mNotificationHelper = null;

    AutoCameraUploadPreference(Context context, SwitchPreference autoCameraUploadFrequency_switch) {
        mContext = context;
        autoCameraUpload = autoCameraUploadFrequency_switch;
        // The preference file name depends on the logged-in user, so each account keeps its own
        // toggle state.
        autoCameraUploadsettings = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
        autoCameraUploadsettings_edit = autoCameraUploadsettings.edit();
        mNotificationHelper = IDriveNotificationHelper.getInstance();
    }

    /**
     * handles when autocamera upload is on
     */

    void handleToggleButtonON() {
        autoCameraUpload.setChecked(true);
        autoCameraUploadsettings_edit.putBoolean("Autocameraupload", true);
        autoCameraUploadsettings_edit.apply();
        addAutoCameraCategrotyToDB();


    }

    /**
     * * handles when autocamera upload is off
     */
    void handleToggleButtonOFF() {
        autoCameraUpload.setChecked(false);
        autoCameraUploadsettings_edit.putBoolean("Autocameraupload", false);
        autoCameraUploadsettings_edit.apply();
        // Type 1 is removed in both branches. Type 2 is removed only when "UploadVideo" currently
        // reads "enable".
        if (!autoCameraUploadsettings.getString("UploadVideo", "").equalsIgnoreCase("enable")) {
            removeAutoCategoryFromuploadDB(1);
        } else {
            removeAutoCategoryFromuploadDB(1);
            removeAutoCategoryFromuploadDB(2);
        }
    }

    /**
     * Handle when auto camera toggle button is pushed/swiped to ON
     */
    private void addAutoCameraCategrotyToDB() {
        int mimeType = 1;
        ContentValues[] vCV = null;
        ContentValues cV = null;
        // Matching is case-insensitive, so "ENABLE" also gives 2 types. Any other value, including
        // a missing key, gives 1.
        int numberOfTypes = autoCameraUploadsettings.getString(
                "UploadVideo", "").equalsIgnoreCase(
                "enable") ? 2 : 1;
        vCV = new ContentValues[numberOfTypes];
        // Loops i from 1 to numberOfTypes, so the category names are 1 and 2, stored at index i -
        // 1.
        for (int i = 1; i <= numberOfTypes; i++) {
            cV = new ContentValues();
            mimeType = i;
            cV.put(Constants.UPLOAD_CATEGORY_COL_NAME, mimeType);
            cV.put(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE,
                    2);
            cV.put(Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD, 0);
            vCV[i - 1] = cV;
        }
        UploadCategoriesHandler handler = new UploadCategoriesHandler(
                mContext);
        // The handler receives all rows at once and performs the insert.
        handler.onAutoCameraUploadSelected(vCV);
    }

    /**
     * Returns true when any upload row of this mime type has status 0, 2 or 4 and uploadautoupload
     * "0". Returns false when there is none or the query throws. The finally block closes the
     * cursor even on the early return.
     */
    private boolean checkOtherFilesExistExceptAutoCamera(
            int mimeType) {

        Cursor cur = null;

        String selection = "uploadfilemime = ? AND "
                + "uploadstatus IN ( ?, ?, ? ) AND "
                + "uploadautoupload = ? ";

        String[] args = new String[]{String.valueOf(mimeType),
                String.valueOf(0),
                String.valueOf(2),
                String.valueOf(4),
                "0"};

        try {
            cur = mContext.getContentResolver().query(
                    MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null,
                    selection, args, null);

            if (cur != null && cur.getCount() > 0) {
                return true;
            } else {
                Log.e(TAG, "Only Auto camera files are in UPLoad DB category = " +
                        mimeType);
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception::::" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return false;
    }

    /**
     * Sets status 3 only on category rows of this type that are flagged as the current upload (1).
     */
    private void updateCategoryStausForCancelling(int mimeType) {
        String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
                + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] args = new String[]{String.valueOf(mimeType),
                String.valueOf(1)};
        ContentValues values = new ContentValues();

        values.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS,
                3);
        mContext.getContentResolver().update(
                MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, values,
                selection, args);

    }

    /**
     * Sets status 6 on files of this type with status 0 or 2, whether or not they came from auto
     * upload.
     */
    private void updateUploadFilesStatusToCancel(int mimetype) {
        ContentValues cv = new ContentValues();
        cv.put("uploadstatus", String
                .valueOf(6));
        String selection = "uploadfilemime = ? AND "
                + "uploadstatus IN(?,?)";
        String[] args = new String[]{String.valueOf(mimetype),
                String.valueOf(0),
                String.valueOf(2)};
        mContext.getContentResolver().update(
                MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, cv,
                selection, args);
    }

    /**
     * Deletes only rows with from-module 2, so categories of this type added by other modules
     * remain.
     */
    private void removeAutoCategoryFromuploadDB(int type) {
        String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
                + Constants.UPLOAD_CATEGORY_COL_FROM_MODULE + " = ?";
        String[] args = {String.valueOf(type),
                String.valueOf(2)};
        mContext.getContentResolver().delete(
                MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, selection,
                args);
        /**
         * Clears the notification of that particular mime type
         */
        mNotificationHelper.showCompletedNotification_cancelledCase(mContext, type);
    }

    /**
     * Narrower than updateUploadFilesStatusToCancel: it cancels only status-0 files whose
     * uploadautoupload is "1".
     */
    private void updateUploadFilesStatusToCancelAutoCamera(int mimetype) {
        ContentValues cv = new ContentValues();
        cv.put("uploadstatus", String
                .valueOf(6));
        String selection = "uploadfilemime = ? AND "
                + "uploadstatus = ? AND "
                + "uploadautoupload = ? ";
        String[] args = new String[]{String.valueOf(mimetype),
                String.valueOf(0),
                "1"};
        mContext.getContentResolver().update(
                MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, cv,
                selection, args);
    }
}
