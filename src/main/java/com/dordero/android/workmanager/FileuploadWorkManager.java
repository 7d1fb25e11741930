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
 * next rows of the queue are scheduled.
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
