/*
 * Runs one file upload on its own thread and turns the server's reply into local state changes and
 * callbacks to the owning service. run() starts a background HandlerThread for progress messages,
 * then startUpload loads the stored upload record for the path, sends the file through
 * RetrofitUtility, and passes the reply text to completeUploadProcess2, which reports success or
 * failure, updates local records, shows notices or wipes account data. Upload progress arrives
 * through onProgress, becomes a percentage message, and is handled on the progress thread, which
 * forwards it to the service. The pause flag is static and shared by every instance. After the
 * reply is handled, release() stops the progress looper and clears the service and record
 * references.
 */
package com.dordero.android.jobIntentService;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.dordero.android.idriveonline.R;

import app.util.AppLogger;
import util.AppPrefs;
import app.util.HttpUtils;
import app.util.PushNotifier;
import app.util.ResponseParser;
import app.util.SyncFileInfoDao;
import app.util.UploadRecordStore;
import util.Utility;

import app.upload3.SyncNotificationHelper;

import com.dordero.android.retrofit.RetrofitUtility;

import websocket2.WebSocketManager;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * One instance handles one file path; the caller must start() it so run() executes. It implements
 * the progress listener so RetrofitUtility can report bytes sent back to this object during the
 * request.
 */
public class SyncUploadJobIntentHandler extends Thread
        implements RetrofitUtility.ProgressListener {

    /**
     * Static, so setting it through any instance pauses or resumes all of them; uploadWithRetrofit
     * checks it before sending, and it is passed as the last argument of most failure callbacks.
     */
    public static boolean uploadPaused;
    /**
     * Owning service that receives every result callback; release() sets it to null, after which
     * ProgressHandler ignores incoming messages.
     */
    private SyncFileUploadJobIntentService service;
    /**
     * Notification helper; set to null after the quota-full branch has used it, so later steps of
     * this handler do not touch it.
     */
    private SyncNotificationHelper transferController;
    /**
     * Filled by prepareUpload from the stored record in "started" state; when it is null, branches
     * that need its values pass an empty string instead.
     */
    private HashMap<String, String> uploadRecord = null;
    /**
     * Copied from the upload record in prepareUpload; uploadPath is reset to an empty string at
     * the start of every prepareUpload call, including a retry.
     */
    private String uploadPath = "", fileName = "", fileMd5 = "", uploadFileName = "";
    /**
     * Size text from the upload record, used in progress and quota broadcasts; the request itself
     * sends the file's real length instead.
     */
    private String fileSize = "";
    /**
     * Set to 0 before each send in performUpload.
     */
    private Long uploadOffset;

    private ProgressHandler progressHandler;
    private boolean requestDone = false;
    private long transferredBytes = 0;
    /**
     * Holds the server file count from the last send attempt whose local file could not be read.
     */
    private int storageStatus = 0;
    /**
     * Limits the token and server-address retries to one per handler in total, whichever error
     * arrives first; for example, a token error followed by a server-address error retries only
     * once.
     */
    private boolean retryDone = false;
    /**
     * Looper of the progress thread; release() quits it so that thread ends.
     */
    private Looper looper;
    /**
     * fileDate starts as "0" and is replaced by the record's value in prepareUpload.
     */
    private String filePath,fileDate="0";

    /**
     * Only stores the arguments; no work happens until the thread is started.
     */
    public SyncUploadJobIntentHandler(String filePath,
                                      SyncFileUploadJobIntentService service,
                                      SyncNotificationHelper notificationHelper) {
        this.filePath = filePath;
        this.service = service;
        this.transferController = notificationHelper;
    }

    /**
     * Classifies the raw reply by plain-text checks first and only then as XML, so the order of
     * these tests decides the outcome: exact matches such as "CANCELLED" use equalsIgnoreCase,
     * while others such as "ACCOUNT IS BLOCKED" match anywhere in the text and are case-sensitive.
     * A null reply, the literal text "null", or an empty reply goes to the last branch.
     */
    private void completeUploadProcess2(String strResult) {
        AppLogger.appendLog(service.getApplicationContext(), "In SyncUploadJobIntentHandler -> completeUploadProcess() " +
                "response -> " + ", path :: " + filePath + ", strResult :: " + strResult);
        if (strResult != null && !strResult.equalsIgnoreCase("null")
                && !strResult.equalsIgnoreCase("")) {

            // A cancelled upload marks the file "cancelled" with the current time and reports
            // failure with the paused argument forced to true.
            if (strResult.equalsIgnoreCase("CANCELLED")) {
                Utility.updateFileInfo(
                        service.getApplicationContext(), filePath,
                        "cancelled", Utility.getCurrentTime().toString(),
                        uploadRecord != null ? uploadRecord.get("uploadpath") : "");
                service.onUploadFailed(strResult, filePath, "",
                        uploadRecord, true);

            } else if (strResult
                    .contains("<html><head><title>Apache Tomcat")) {
                Utility.removeEntry(service.getApplicationContext(), filePath);
                Utility.deleteDownloadRecord(
                        service.getApplicationContext(), filePath,
                        uploadRecord != null ? uploadRecord.get("filename") : "");
                service.onUploadFailed(strResult, filePath, "",
                        uploadRecord, uploadPaused);

            } else if (strResult.equalsIgnoreCase("")) {
                service.onUploadFailed(strResult, filePath, "",
                        uploadRecord, uploadPaused);
            } else if (strResult.equalsIgnoreCase("invalid username or password") || strResult.equalsIgnoreCase("INVALID PASSWORD")) {
                AppLogger.appendLog(service.getApplicationContext(), "Utility.deleteAlldata() called from SyncUploadJobIntentHandler - > completeUploadProcess() " + ":: " + strResult);
                Utility.deleteAllData(service.getApplicationContext());
                Utility.showToast2(service.getApplicationContext(), service.getApplicationContext().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                if (!Utility.isNetworkConnected(service.getApplicationContext()))
                    return;
                Utility.sendErrorReport(service.getApplicationContext(),
                        "/evs/v1/postFile", "Error : " + strResult, "true");
            } else if (strResult.toUpperCase().contains("INVALID TOKEN")) {
                // Matched anywhere in the reply, ignoring case. After the failure callback,
                // startUpload runs again once on this same thread, so the retry happens inside
                // this call.
                AppLogger.appendLog(service.getApplicationContext(), "In SyncUploadJobIntentHandler -> completeUploadProcess() " + "INVALID TOKEN :: Utility.callGetSyncUploadTokenTask() called");
                Utility.startBackupIfIdle(service.getApplicationContext(), true, true);
                service.onUploadFailed(strResult, filePath, "", uploadRecord, uploadPaused);
                if (!retryDone) {
                    retryDone = true;
                    startUpload();
                }
            } else if (strResult.contains("INVALID SERVER ADDRESS")) {
                refreshCredentials();
                service.onUploadFailed(strResult, filePath, "", uploadRecord, uploadPaused);
                AppLogger.appendLog(service.getApplicationContext(), "In SyncUploadJobIntentHandler -> completeUploadProcess() " + "INVALID SERVER ADDRESS :: getServerThreadCall() called");
                if (!retryDone) {
                    retryDone = true;
                    startUpload();
                }
            } else if (strResult.contains("ACCOUNT NOT YET CONFIGURED")) {
                AppLogger.appendLog(service.getApplicationContext(), "Utility.deleteAlldata() called from SyncUploadJobIntentHandler - > completeUploadProcess() " + "1:: " + strResult);
                Utility.deleteAllData(service.getApplicationContext());
                Utility.showToast2(service.getApplicationContext(), service.getResources().getString(R.string.accountnotyetconfigured));
                if (!Utility.isNetworkConnected(service.getApplicationContext()))
                    return;
                Utility.sendErrorReport(service.getApplicationContext(),
                        "/evs/v1/postFile", "Error : " + strResult, "true");
            } else if (strResult.equalsIgnoreCase("you are trying to access a canceled account.")) {
                AppLogger.appendLog(service.getApplicationContext(), "Utility.deleteAlldata() called from SyncUploadJobIntentHandler - > completeUploadProcess() " + "2:: " + strResult);
                Utility.deleteAllData(service.getApplicationContext());
                Utility.showToast2(service.getApplicationContext(), service.getApplicationContext().getResources().getString(R.string.try_to_access_cancelled_account));
                if (!Utility.isNetworkConnected(service.getApplicationContext()))
                    return;
                Utility.sendErrorReport(service.getApplicationContext(),
                        "/evs/v1/postFile", "Error : " + strResult, "true");
            } else if (strResult.contains("ACCOUNT IS BLOCKED")) {
                AppLogger.appendLog(service.getApplicationContext(), "Utility.deleteAlldata() called from SyncUploadJobIntentHandler - > completeUploadProcess() " + "3:: " + strResult);
                Utility.deleteAllData(service.getApplicationContext());
                Utility.showToast2(service.getApplicationContext(), service.getApplicationContext().getResources().getString(R.string.account_blocked));
                if (!Utility.isNetworkConnected(service.getApplicationContext()))
                    return;
                Utility.sendErrorReport(service.getApplicationContext(),
                        "/evs/v1/postFile", "Error : " + strResult, "true");
            } else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                AppLogger.appendLog(service.getApplicationContext(), "Utility.deleteAlldata() called from SyncUploadJobIntentHandler - > completeUploadProcess() " + "4:: " + strResult);
                Utility.deleteAllData(service.getApplicationContext());
                Utility.showToast2(service.getApplicationContext(), service.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                if (!Utility.isNetworkConnected(service.getApplicationContext()))
                    return;
                Utility.sendErrorReport(service.getApplicationContext(),
                        "/evs/v1/postFile", "Error : " + strResult, "true");
            } else if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE") || strResult.equalsIgnoreCase(service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg))) {
                try {
                    if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE"))
                        Utility.showToast(service.getApplicationContext(), service.getApplicationContext().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                    else
                        Utility.showToast(service.getApplicationContext(), service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg));
                } catch (Exception e) {
                }
            } else {

                ResponseParser parser = new ResponseParser(
                        16, service.getApplicationContext(), uploadPath);
                // A plain "fail" (trimmed, any case), which performUpload returns when the send
                // throws, sets the file status back to "new" with the current time and reports
                // failure without parsing.
                if (strResult.trim().equalsIgnoreCase("fail")
                        ) {
                    Utility.updateFileInfo(
                            service.getApplicationContext(),
                            filePath,
                            "new",
                            Utility.getCurrentTime().toString(),
                            uploadRecord != null ? uploadRecord.get("uploadpath")
                                    : "");
                    service.onUploadFailed(strResult, filePath, "",
                            uploadRecord, uploadPaused);
                    return;
                }

                try {

                    // Any exception thrown from here to the end of the handling below is only
                    // printed, and then neither a success nor a failure callback is made.
                    parser.parseXmlString(strResult);

                    String message = parser.getMessage();
                    String errorDesc = parser.getErrorDesc();

                    Hashtable<String, String> fileInfoMap = new Hashtable<>();
                    fileInfoMap = parser.getResponseFields();
                    final String remoteName = fileInfoMap
                            .get("filename");
                    final String modifiedTime = fileInfoMap.get("lmd");
                    // This local fileSize, taken from the server reply, shadows the field; the
                    // SUCCESS broadcast uses it, while the quota broadcast uses this.fileSize from
                    // the record.
                    String fileSize = fileInfoMap.get("filesize");
                    // An empty message element is reported as a failure whose description is the
                    // no-connection text.
                    if (message.trim().equals("")) {
                        errorDesc = Utility
                                .getNoInternetMessage(service.getApplicationContext());
                        service.onUploadFailed(
                                strResult, filePath, errorDesc,
                                uploadRecord, uploadPaused);
                    } else if (message.trim().equalsIgnoreCase("fail")) {
                        // Only this exact quota text, trimmed and in any case, triggers the quota
                        // handling; any other fail description skips it and goes straight to the
                        // failure callback.
                        if (errorDesc != null && errorDesc
                                .trim()
                                .equalsIgnoreCase(
                                        "File could not be transferred. Used quota reached the limit.")

                                )
                        {
                            SharedPreferences.Editor preferencesEditor = AppPrefs.getPreferences()
                                    .edit();
                            // Sets the quota-full preference, then clears all upload records and
                            // unfinished sync entries; each clear has its own try block so one
                            // failing does not stop the other.
                            preferencesEditor.putString("issyncquotafull", "true");
                            preferencesEditor.apply();
                            try {
                                new UploadRecordStore(service.getApplicationContext()).deleteAll();
                            } catch (Exception e) {
                            }
                            service.broadcastUploadError();
                            try {
                                SyncFileInfoDao dao = new SyncFileInfoDao(service.getApplicationContext());
                                dao.deleteUnfinished();
                            } catch (Exception e) {
                            }
                            // Broadcasts the file at 100 with the quota message so listeners stop
                            // showing it as in progress.
                            service.broadcastUploadResult(filePath, 100, service
                                    .getApplicationContext().getResources()
                                    .getString(R.string.MESG_QUOTA_FULL), uploadPath,
                                    uploadFileName, "", this.fileSize, fileDate);

                            // Both branches cancel the sync notification and show the paused
                            // state; the else branch first builds a helper from the application
                            // context.
                            if (transferController != null) {
                                transferController.cancelSyncNotification();
                                transferController.showSyncPaused(service.getApplicationContext().getResources().getString(
                                        R.string.QUOTA_FULL_PAUSED));
                            } else {
                                transferController = new SyncNotificationHelper(service.getApplicationContext());
                                transferController.cancelSyncNotification();
                                transferController.showSyncPaused(service.getApplicationContext().getResources().getString(
                                        R.string.QUOTA_FULL_PAUSED));
                            }
                            transferController = null;
                            if (Utility.isNetworkConnected(service.getApplicationContext())) {
                                Utility.sendErrorReport(service.getApplicationContext(),
                                        "/evs/v1/postFile", "Error : " + strResult, "true");
                            }
                        } else if (errorDesc == null || errorDesc.equals("")) {
                            errorDesc = service.getApplicationContext().getResources()
                                    .getString(R.string.ERROR_UPLOAD);
                        }
                        service.onUploadFailed(strResult, filePath,
                                errorDesc, uploadRecord, uploadPaused);

                    } else {
                        if (message.trim().equalsIgnoreCase(
                                "ERROR")) {

                            String error = parser.getErrorDesc();

                            // A server reply that the file already exists is treated as a
                            // successful upload.
                            if (error
                                    .equalsIgnoreCase("FILE ALREADY EXISTS")) {
                                service.onUploadSuccess(strResult,
                                        filePath, uploadPath, remoteName);
                            } else {
                                // These repeat the plain-text account checks, but against the
                                // parsed error description instead of the whole reply.
                                if (error.equalsIgnoreCase("invalid username or password") || error.equalsIgnoreCase("INVALID PASSWORD")) {
                                    AppLogger.appendLog(service.getApplicationContext(), "Utility.deleteAlldata() called from SyncUploadJobIntentHandler - > completeUploadProcess() " + "5:: " + error);
                                    Utility.deleteAllData(service.getApplicationContext());
                                    Utility.showToast2(service.getApplicationContext(), service.getApplicationContext().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                                    if (!Utility.isNetworkConnected(service.getApplicationContext()))
                                        return;
                                    Utility.sendErrorReport(service.getApplicationContext(), "/evs/v1/postFile", "Error : " + strResult, "true");
                                } else if (error.equalsIgnoreCase("you are trying to access a canceled account.")) {
                                    AppLogger.appendLog(service.getApplicationContext(), "Utility.deleteAlldata() called from SyncUploadJobIntentHandler - > completeUploadProcess() " + "6:: " + error);
                                    Utility.deleteAllData(service.getApplicationContext());
                                    Utility.showToast2(service.getApplicationContext(), service.getApplicationContext().getResources().getString(R.string.try_to_access_cancelled_account));
                                    if (!Utility.isNetworkConnected(service.getApplicationContext()))
                                        return;
                                    Utility.sendErrorReport(service.getApplicationContext(), "/evs/v1/postFile", "Error : " + strResult, "true");
                                } else if (error.contains("ACCOUNT IS BLOCKED")) {
                                    AppLogger.appendLog(service.getApplicationContext(), "Utility.deleteAlldata() called from SyncUploadJobIntentHandler - > completeUploadProcess() " + "7:: " + error);
                                    Utility.deleteAllData(service.getApplicationContext());
                                    Utility.showToast2(service.getApplicationContext(), service.getApplicationContext().getResources().getString(R.string.account_blocked));
                                    if (!Utility.isNetworkConnected(service.getApplicationContext()))
                                        return;
                                    Utility.sendErrorReport(service.getApplicationContext(), "/evs/v1/postFile", "Error : " + strResult, "true");
                                } else if (error.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                                    AppLogger.appendLog(service.getApplicationContext(), "Utility.deleteAlldata() called from SyncUploadJobIntentHandler - > completeUploadProcess() " + "8:: " + error);
                                    Utility.deleteAllData(service.getApplicationContext());
                                    Utility.showToast2(service.getApplicationContext(), service.getApplicationContext().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                                    if (!Utility.isNetworkConnected(service.getApplicationContext()))
                                        return;
                                    Utility.sendErrorReport(service.getApplicationContext(), "/evs/v1/postFile", "Error : " + strResult, "true");
                                } else if (error.contains("INVALID SERVER ADDRESS")) {
                                    refreshCredentials();
                                    service.onUploadFailed(strResult, filePath,
                                            "", uploadRecord, uploadPaused);
                                } else if (error.contains("ACCOUNT NOT YET CONFIGURED")) {
                                    AppLogger.appendLog(service.getApplicationContext(), "Utility.deleteAlldata() called from SyncUploadJobIntentHandler - > completeUploadProcess() " + "9:: " + error);
                                    Utility.deleteAllData(service.getApplicationContext());
                                    Utility.showToast2(service.getApplicationContext(), service.getApplicationContext().getResources().getString(R.string.accountnotyetconfigured));
                                    if (!Utility.isNetworkConnected(service.getApplicationContext()))
                                        return;
                                    Utility.sendErrorReport(service.getApplicationContext(), "/evs/v1/postFile", "Error : " + strResult, "true");
                                } else if (error.contains("Your account is temporarily unavailable")) {
                                    Utility.showToast2(service.getApplicationContext(), service.getApplicationContext().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                                    if (!Utility.isNetworkConnected(service.getApplicationContext()))
                                        return;
                                    Utility.sendErrorReport(service.getApplicationContext(), "/evs/v1/postFile", "Error : " + strResult, "true");
                                } else {
                                    service.onUploadFailed(strResult, filePath,
                                            "", uploadRecord, uploadPaused);
                                }
                            }

                        } else if (message.trim().equalsIgnoreCase(
                                "SUCCESS")) {
                            try {
                                service.broadcastUploadResult(filePath, 100,
                                        "SUCCESS", uploadPath,
                                        uploadFileName, modifiedTime,
                                        fileSize, fileDate);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The change notification is posted to the main looper, so it runs
                            // after this method has moved on, when release() may have cleared
                            // service: the context is taken now.
                            final android.content.Context appContext = service.getApplicationContext();
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SharedPreferences sharedPreferencesTemp = AppPrefs.getPreferences();
                                        String webSocketername = sharedPreferencesTemp.getString("syncWebSocketServerName", "");
                                        String clientUID;
                                        // Joins the folder and the remote name with one slash: for
                                        // example, "/a/" with "x.jpg" and "/a" with "x.jpg" both
                                        // give "/a/x.jpg". The uploadPath field is read when the
                                        // runnable runs, not when it is posted.
                                        if (SyncUploadJobIntentHandler.this.uploadPath.endsWith("/")) {
                                            clientUID = SyncUploadJobIntentHandler.this.uploadPath + remoteName;
                                        } else {
                                            clientUID = SyncUploadJobIntentHandler.this.uploadPath + "/" + remoteName;
                                        }
                                        // An empty WebSocket server name preference sends the
                                        // notice through PushNotifier; otherwise it goes through
                                        // the WebSocket controller.
                                        if (webSocketername.isEmpty()) {
                                            PushNotifier pushNotifier = new PushNotifier(appContext);
                                            pushNotifier.execute(new String[]{clientUID, "1001"});
                                        } else {
                                            WebSocketManager.INSTANCE.getController().sendPathUpdate(clientUID);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            mainHandler.post(myRunnable);
                            service.onUploadSuccess(strResult,
                                    filePath, uploadPath, remoteName);
                            // Chooses between updating and inserting the version record from the
                            // result of removeRecord; both calls pass empty strings for the two
                            // middle values.
                            if (Utility.removeRecord(fileName, uploadPath,
                                    service.getApplicationContext())) {
                                Utility.updateFileVersion(
                                        fileName,
                                        uploadPath,
                                        "",
                                        "",
                                        service.getApplicationContext()
                                );
                            } else {
                                Utility.insertFileVersion(
                                        fileName,
                                        uploadPath,
                                        "",
                                        "",
                                        service.getApplicationContext()
                                );
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            if (uploadRecord != null) {
                String temp = uploadRecord.get("uploadpath");
            }
            // A null, "null" or empty reply is reported as failure with the paused argument always
            // false, whatever the static flag holds.
            service.onUploadFailed("", filePath, "",
                    uploadRecord, false);
        }
    }

    /**
     * Removes the file with the same name from the compressed sync directory; prepareUpload calls
     * it after every send attempt whatever the result, and a missing file is left alone.
     */
    private void deleteTempFile(String fileName) {
        String compDirPath = Utility.getCompSyncDirectory(service
                .getApplicationContext());
        File temp = new File(compDirPath + File.separator
                + fileName);
        if (temp.exists()) {
            temp.delete();
        }
    }

    /**
     * Runs once at the end of run(). Quitting the looper ends the progress thread and drops
     * messages still queued, and clearing service makes ProgressHandler ignore any message that
     * still runs. The success notice posted to the main thread uses an application context
     * captured earlier, so it does not depend on service.
     */
    private void release() {

        service = null;
        transferController = null;
        if (looper != null)
            looper.quit();
        looper = null;
        progressHandler = null;
        uploadRecord = null;
    }

    /**
     * Takes the application context now, then starts a separate thread that reads the stored
     * username and password and asks for the server address; the caller does not wait for it.
     */
    private void refreshCredentials() {
        final android.content.Context appContext = service.getApplicationContext();
        Runnable rRun = new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = AppPrefs.getPreferences();
                String username = preferences.getString(
                        "idrivesync_username", "");
                String password = preferences.getString(
                        "idrivesync_password", "");
                HttpUtils.getServerAddress2(username, password,
                        appContext, true);
            }
        };
        Thread addressThread = new Thread(rRun);
        addressThread.start();
    }

    /**
     * Returns null without sending when uploads are paused or when the connection and feature
     * checks fail; completeUploadProcess2 then treats the null as a failure. Both the uploadPath
     * argument and the uploadPath field are passed on to RetrofitUtility, with this object as
     * progress listener.
     */
    private String uploadWithRetrofit(String uploadURL, Long offSet, File
            uploadFile, String fileName,
                              String fileSize, String fileMd5,
                              String fileDate, String orientation,
                              String uploadPath, String username, String password,
                              String encPassword, String lastSyncTime,
                              String fileLocation, String mimeType) {
        String response = null;
        if (uploadPaused) {
        } else if ((Utility.isDefaultSmsHandler(service.getApplicationContext()) || Utility.isUploadViaData(service
                .getApplicationContext()))
                && !Utility.isFeatureSupported(service.getApplicationContext())
                && Utility.isNetworkConnected(service
                .getApplicationContext())) {

            RetrofitUtility retroHelper = new RetrofitUtility(service.getApplicationContext());
            response = retroHelper.uploadFile(uploadURL, uploadFile,
                    fileName, fileSize, fileMd5, fileDate,
                    orientation, uploadPath, username, password,
                    encPassword, lastSyncTime, "", fileLocation, false, "",
                    "", filePath, this.uploadPath, false, true, this, mimeType
            );
            if (response != null) {
                AppLogger.appendLog(service.getApplicationContext(), "SyncUploadJobIntentHandler ->  makeHttpPostRequestUsing_Retrofit() " +
                        "Response :: " + response);
            } else {
                AppLogger.appendLog(service.getApplicationContext(), "SyncUploadJobIntentHandler -> " +
                        " makeHttpPostRequestUsing_Retrofit() " +
                        "Response is null");
            }
            // the server address changed during the request, so the upload is sent once more
            if (response != null
                    && response.equals("ServerChanged")) {
                // A second "ServerChanged" is not sent again; it is returned and goes through
                // reply handling like any other text.
                response = retroHelper.uploadFile(uploadURL, uploadFile,
                        fileName, fileSize, fileMd5, fileDate,
                        orientation, uploadPath, username, password,
                        encPassword, lastSyncTime, "", fileLocation, false, "",
                        "", filePath, this.uploadPath, false, true, this, mimeType
                );
            }
            // Runs only when a request was actually sent: clears the service's uploading state and
            // current upload, then notifies under the service's monitor, which notify() requires
            // the caller to hold.
            requestDone = true;
            service.isUploading = false;
            service.setUploading(false);
            service.currentUpload = new HashMap<>();
            synchronized (service) {
                service.notify(); // wakes the thread waiting on the service
            }

        }
        return response;
    }


    /**
     * Wraps the percentage in a Bundle under the key "value", which handleMessage reads back;
     * called on the upload thread and handled on the progress thread, so progressHandler must
     * already exist, which run() ensures.
     */
    private void sendProgress(Integer eachProgress) {
        android.os.Message progressMsg = progressHandler.obtainMessage();
        Bundle progressBundle = new Bundle();
        progressBundle.putInt("value", eachProgress.intValue());
        progressMsg.setData(progressBundle);
        progressHandler.sendMessage(progressMsg);
    }

    /**
     * Reads the server address and credentials from preferences; the stored encryption password is
     * encrypted only when it is non-empty.
     */
    private String prepareUpload(String filePath) {

        this.uploadPath = "";
        SharedPreferences pref = AppPrefs.getPreferences();
        String serverAddress = pref.getString(
                "idrive_sync_server_address", "");
        String userName = pref
                .getString("idrivesync_username", "");
        String password = pref
                .getString("idrivesync_password", "");
        String encPassword = pref.getString("encpassword", "");
        if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
            encPassword = Utility.encryptPassword(service.getApplicationContext(), encPassword);
        }
        String uploadURL = "https://" + serverAddress + "/evs/v1/uploadFile";

        String response = "";
        // Only a record in "started" state is loaded; if none exists nothing is sent and the empty
        // response leads to a failure callback with paused false.
        this.uploadRecord = Utility.loadMap(service.getApplicationContext(), filePath, "started");
        if (this.uploadRecord != null) {
            this.fileName = uploadRecord.get("filename");
            this.uploadFileName = fileName;
            this.uploadPath = uploadRecord.get("uploadpath");
            this.fileSize = uploadRecord.get("filesize");
            String orientation = uploadRecord.get("fileornt");
            this.fileMd5 = uploadRecord.get("filemd5");
          this.fileDate = uploadRecord.get("filedate");
            String fileLocation = uploadRecord.get("filelocation");
            response = performUpload(uploadURL, uploadPath,
                    filePath, fileSize, fileName, userName,
                    password, encPassword, orientation, fileMd5, fileDate, fileLocation);
            deleteTempFile(fileName);
        }

        return response;
    }

    /**
     * Marks the entry started and sends; an exception during preparation leaves the response null,
     * which is reported as a failure. completeUploadProcess2 may call this again once on the same
     * thread.
     */
    private void startUpload() {
        service.setEntryStatus(filePath, "started");
        String response = null;
        try {
            response = prepareUpload(filePath);
        } catch (Exception e) {
            e.getStackTrace();
        }

        completeUploadProcess2(response);
    }

    /**
     * Marks the sync record "started", then sends only if the path is an existing, readable,
     * regular file, using its current length as the size text. If the file cannot be read, the
     * server file count is stored and null is returned; an exception while sending returns "fail".
     */
    private String performUpload(String uploadURL, String uploadPath,
                                 String filePath, String fileSize,
                                 String fileName, String userName, String password,
                                 String encPassword, String orientation, String fileMd5,
                                 String fileDate, String fileLocation) {
        String response = null;
        SharedPreferences pref = AppPrefs.getPreferences();
        String serverAddress = pref.getString(
                "idrive_sync_server_address", "");
        String xmlResponse = null;

        ContentValues cv = new ContentValues();
        cv.put("uploadstatus", "started");
        Utility.updateSyncRecord(service.getApplicationContext(), fileName,
                uploadPath, cv);

        String uploadFileURL = "https://" + serverAddress
                + "/evs/v1/postFile";

        String lastSyncTime = "";

        String mimeType = "";

        lastSyncTime = Utility.getLastModifiedString(filePath);

        mimeType = Utility.getMimeType(fileName);
        File uploadFile = new File(filePath);
        try {
            if (uploadFile.exists() && uploadFile.canRead()
                    && uploadFile.isFile()) {
                String fileSizeText = uploadFile.length() + "";
                uploadOffset = 0L;

                xmlResponse = uploadWithRetrofit(uploadFileURL, uploadOffset,
                        uploadFile, fileName, fileSizeText,
                        fileMd5, fileDate, orientation, uploadPath, userName,
                        password, encPassword, lastSyncTime, fileLocation,
                        mimeType
                );
                return xmlResponse;
            } else {
               storageStatus = Utility.countFilesOnServer(service.getApplicationContext(), "0");
               // A server count of 0 sets the service's isSyncRunning flag.
               if(storageStatus == 0){
                service.isSyncRunning = true;
               }
        }
        } catch (Exception e) {
            response = "fail";
        }

        return response;
    }

    /**
     * Converts bytes to a whole percentage: 512 of 2048 gives 51200 / 2048 = 25. totalBytes must
     * be non-zero, since long division by zero throws ArithmeticException.
     */
    @Override
    public void onProgress(long bytesRead, long totalBytes) {
        sendProgress((int) (bytesRead * 100 / totalBytes));
    }

    /**
     * Writes the static flag, so the change affects every handler, including ones already running.
     */
    void setUploadPaused(boolean uploadPaused) {
        SyncUploadJobIntentHandler.uploadPaused = uploadPaused;
    }

    /**
     * getLooper() blocks until the progress thread's looper is ready, so progressHandler exists
     * before startUpload can send progress; release() runs only after the reply and any retry are
     * fully handled.
     */
    @Override
    public void run() {


        HandlerThread progressThread = new HandlerThread(
                "Progress Upload Thread", Process.THREAD_PRIORITY_BACKGROUND);
        progressThread.start();
        looper = progressThread.getLooper();
        progressHandler = new ProgressHandler(looper);
        startUpload();
        release();

    }

    /**
     * Runs on the progress thread and forwards each percentage to the service, doing nothing once
     * release() has cleared service.
     */
    private class ProgressHandler extends Handler {
        ProgressHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Integer progress = msg.getData().getInt("value");
            if (service != null) {
                try {
                    // Values 1 to 100 are reported as they are, and 100 also marks the entry
                    // "finished"; 0 or any out-of-range value is shown as 1, so for example 0
                    // becomes 1.
                    if (progress > 0 && progress <= 100) {

                        service.setUploadProgress(filePath,
                                progress);
                        if (progress == 100) {
                            service.setEntryStatus(filePath,
                                    "finished");
                        }
                        service.broadcastUploadResult(filePath, progress, "",
                                uploadPath, uploadFileName, "", fileSize, fileDate);
                    } else {
                        service.setUploadProgress(filePath, 1);
                        service.broadcastUploadResult(filePath, 1, "",
                                uploadPath, uploadFileName, "", fileSize, fileDate);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

}
