package com.dordero.android.workmanager;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Utility;

/**
 * Upload work scheduled by UtilityWorkManager: one request per queued file, with the source path in
 * "filepath" and the upload row's destination in "destpath". The file is sent by
 * FileUploadHandlerWorkManager for the category that is currently uploading; when it is done the
 * next rows of the queue are scheduled. Work without a file runs the contacts, calendar, SMS or
 * call-log backup of the category that is currently uploading.
 */
public class FileuploadWorkManager extends Worker {

    private static final String TAG = "FileuploadWorkManager";

    public FileuploadWorkManager(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String filePath = getInputData().getString("filepath");
        String destPath = getInputData().getString("destpath");
        if (filePath == null) {
            // The contacts, calendar, SMS and call-log backups (unique work "idrive_uploadKeyCCSC")
            // carry no file: the uploader of the category now uploading generates and sends it.
            switch (Utility.getCurrentlyUploadingCategory(context)) {
                case 0: new app.calendar.ContactsUploader(context).startContactsBackup(); break;
                case 3: new app.calendar.CalendarUploader(context).startUpload(); break;
                case 4: new app.backup.SmsUploader(context).startUpload(); break;
                case 5: new app.calllog.CallLogUploader(context).startUpload(); break;
            }
            return Result.success();
        }
        String uploadResult = null;
        try {
            int category = Utility.getCurrentlyUploadingCategory(context);
            FileUploadHandlerWorkManager handler = new FileUploadHandlerWorkManager(filePath, destPath, this,
                    context, category);
            uploadResult = handler.startUploadProcess();
        } catch (Exception e) {
            AppLogger.log(context, TAG + " doWork() Exception " + e.getMessage());
        }
        if (isStopped()) {
            return Result.success();
        }
        // The next rows of the queue are scheduled whether or not this file went through.
        UtilityWorkManager.startUploadServiceOnSuccess(context);
        if (uploadResult == null || uploadResult.isEmpty()) {
            return Result.failure();
        }
        return Result.success();
    }
}
