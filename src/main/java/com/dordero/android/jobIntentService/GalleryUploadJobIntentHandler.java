/*
 * Uploads one queued gallery file to the server's postFile endpoint and turns the server's reply
 * into success, failure or account-level actions on the owning service. startUploadProcess runs
 * the whole job on the calling thread: sendFileToServer copies the file's details from the info
 * map into fields and reads credentials from prefs, uploadFile checks the file and calls
 * uploadWithRetrofit, and completeUploadProcess classifies the reply. Progress comes back through
 * onProgress and is forwarded to the service as percentages. Fields such as uploadPath, fileName
 * and fileMd5 are only filled by sendFileToServer, so completeUploadProcess depends on that call
 * having run first. A background HandlerThread is started in the constructor and its looper is
 * quit once the job ends.
 */
package com.dordero.android.jobIntentService;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import com.dordero.android.retrofit.RetrofitUtility;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

import app.upload3.BackupNotificationHelper;

import app.upload2.BucketDedupCreator;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.FileInfoStore;
import app.util.HttpUtils;
import app.util.ResponseParser;

/**
 * Implements RetrofitUtility.ProgressListener so that the upload call, which receives this object,
 * can report byte counts back through onProgress.
 */
public class GalleryUploadJobIntentHandler implements RetrofitUtility.ProgressListener {
    private String logPrefix = "::::::::::::::: GalleryUploadJobIntentHandler :::::::::::::::";
    private BackupNotificationHelper notificationHelper=null;
    /**
     * Set from outside via setUploadPaused and handed unchanged to every onUploadFailure call, so
     * the service can tell a paused stop from a real failure.
     */
    private boolean uploadPaused=false;
    private boolean uploadStarted=false;
    /**
     * Source of the per-file values; sendFileToServer reads the keys filename, uploadpath,
     * filesize, fileornt, filemd5, filedate, uploadfilemime and filelocation from it.
     */
    private HashMap<String,String> fileDetails=null;
    private String filePath="";
    private String uploadPath="";
    private String fileName="";
    private String fileMd5="";
    private String displayName = "";
    private String fileSize = "";
    private long bytesUploaded=0;
    /**
     * Set to 0 by uploadFile before each upload and passed as the file offset, so every attempt
     * starts from the first byte.
     */
    private Long startOffset;
    private String fileDate="0";
    String fileLocation = "x";
    /**
     * Taken once from AppPrefs in the constructor and used for credentials, the server name, the
     * dedup settings and the quota flag.
     */
    private volatile SharedPreferences prefs=null;
    /**
     * Looper of the background thread started in the constructor; startUploadProcess quits it when
     * the job ends, which stops that thread.
     */
    private Looper looper;
    private ProgressHandler progressHandler;
    private GalleryFileUploadJobIntentService service;
    /**
     * Read from prefs when the handler is built; uploadFile only retries after an INVALID DEVICE
     * ID reply when this equals "yes", ignoring case.
     */
    private String dedupEnabled="no";
    private String deviceId="";
    private String extraInfo = "";
    /**
     * Shared by the INVALID TOKEN and INVALID SERVER ADDRESS branches, so one handler re-runs
     * startUploadProcess at most once in total, whichever error comes first.
     */
    private boolean retryDone = false;
    /**
     * Only filePath is taken from the map here; the other file fields stay at their defaults until
     * sendFileToServer fills them.
     */
    public GalleryUploadJobIntentHandler(HashMap<String,String> info, GalleryFileUploadJobIntentService service,BackupNotificationHelper notificationHelper){

        fileDetails = info;
        filePath = info.get("filepath");
        this.service = service;
        this.notificationHelper = notificationHelper;
        // The dedup flag and device id read here are a snapshot; uploadWithRetrofit reads both
        // again on each call.
        prefs =AppPrefs.getPrefs();
        dedupEnabled = prefs.getString("dedup","no");
        deviceId = prefs.getString("device_id_byserver","");

        // The thread runs at background priority and gives ProgressHandler its looper; it lives
        // until startUploadProcess calls looper.quit.
        HandlerThread thread = new HandlerThread("Progress Selective Upload", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        progressHandler = new ProgressHandler(looper);
    }
    /**
     * Sorts the raw reply into outcomes in order: blank or HTML-page replies drop the queue
     * record, null reports a failure, plain-text account errors are matched next, and anything
     * else is parsed as XML. Many account errors wipe local data through AppUtils.deleteAllData,
     * post a localized message to service.resultHandler and, when online, report the reply with
     * reportApiError.
     */
    private void completeUploadProcess(final String reply){

        AppLogger.appendLog(service.getApplicationContext(), "In GalleryUploadJobIntentHandler -> completeUploadProcess() response -> "+reply);
      // A literal "null" string, an empty string or a reply containing the HTML page marker all
      // take this branch; the queue row is removed but neither onUploadSuccess nor onUploadFailure
      // is called.
      if(reply !=null && (reply.equalsIgnoreCase("null") || reply.contains("<html><head><title>Apache Tomcat") || reply.equalsIgnoreCase(""))){
          if(reply.contains("<html><head><title>Apache Tomcat")) {
              AppLogger.appendLog(service.getApplicationContext(), "upload response with different format");
          }
           clearUploadRecord(service.getApplicationContext(),filePath,uploadPath);

        }
        else if(reply == null || reply.equalsIgnoreCase("")){
            // Only a null reply gets here, because a non-null empty reply is already taken by the
            // branch above; null comes from startUploadProcess catching an exception or from
            // uploadFile finding the file unreadable.
            service.onUploadFailure(reply,filePath,"",fileDetails,uploadPaused);
        }
        else {
            // Exact, case-insensitive matches on the whole reply; the branches further down use
            // contains, so extra text around those markers still matches.
            if (reply.equalsIgnoreCase("invalid username or password")
                    || reply.equalsIgnoreCase("INVALID PASSWORD")) {
                AppLogger.appendLog(service.getApplicationContext(),"Utility.deleteAlldata() called from GalleryUploadJobIntentHandler - > completeUploadProcess() :: "+reply);

                // Local data is wiped before the user message is built, and the message and report
                // sit in a try block whose exceptions are dropped, so a failure there cannot undo
                // the wipe.
                AppUtils.deleteAllData(service.getApplicationContext());

                try {
                    Message message = Message.obtain();
                    Bundle bundle   = new Bundle();
                    bundle.putString("result", service.getApplicationContext().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                    message.setData(bundle);
                    // resultHandler receives a Message whose Bundle carries the text under the key
                    // "result"; every account-error branch in this method uses the same shape.
                    service.resultHandler.sendMessage(message);
                    boolean isOnline = AppUtils.isNetworkConnected(service.getApplicationContext());
                    if(isOnline){
                        AppUtils.reportApiError(service.getApplicationContext(),"/evs/v1/postFile","Error : "+reply,"true");
                    }
                }catch (Exception e){ }
            }
            else if(reply.contains("INVALID TOKEN")){

                // The backup restart is called before the failure is reported and before the
                // single retry that follows.
                AppUtils.startBackupIfIdle(service.getApplicationContext(),false,true);
                AppLogger.appendLog(service.getApplicationContext(),"In GalleryUploadJobIntentHandler -> completeUploadProcess(): Utility.callGetUploadTokenTask() called");
                service.onUploadFailure(reply,filePath,"",fileDetails,uploadPaused);
               // This retries once by running the whole upload again, synchronously and nested
               // inside this call, after the failure has already been reported for this attempt.
               if (!retryDone) {
                   retryDone = true;
                   startUploadProcess();
               }
            }
            else if(reply.contains("INVALID SERVER ADDRESS")){

                // The address refresh runs on its own thread, and the single retry below does not
                // wait for it. The retry may therefore still read the previous "servername" from prefs.
                refreshServerAddress();
                service.onUploadFailure(reply,filePath,"",fileDetails,uploadPaused);
                if (!retryDone) {
                    retryDone = true;
                    startUploadProcess();
                }
            }
            else if (reply.contains("ACCOUNT NOT YET CONFIGURED")) {
                try {
                Message message = Message.obtain();
                Bundle bundle   = new Bundle();
                bundle.putString("result", service.getApplicationContext().getResources().getString(R.string.accountnotyetconfigured));
                message.setData(bundle);
                service.resultHandler.sendMessage(message);
                }catch (Exception e){}
                AppLogger.appendLog(service.getApplicationContext(),"Utility.deleteAlldata() called from GalleryUploadJobIntentHandler - > completeUploadProcess() 1:: "+reply);
                AppUtils.deleteAllData(service.getApplicationContext());

                boolean isOnline = AppUtils.isNetworkConnected(service.getApplicationContext());
                if(isOnline){
                    AppUtils.reportApiError(service.getApplicationContext(),"/evs/v1/postFile","Error : "+reply,"true");
                }
            }
            else if(reply.equalsIgnoreCase("you are trying to access a canceled account.")) {
                AppLogger.appendLog(service.getApplicationContext(),"Utility.deleteAlldata() called from GalleryUploadJobIntentHandler - > completeUploadProcess() 2:: "+reply);
                AppUtils.deleteAllData(service.getApplicationContext());

                try {

                    Message message = Message.obtain();
                    Bundle bundle   = new Bundle();
                    bundle.putString("result", service.getApplicationContext().getResources().getString(R.string.try_to_access_cancelled_account));
                    message.setData(bundle);
                    service.resultHandler.sendMessage(message);
                    boolean isOnline = AppUtils.isNetworkConnected(service.getApplicationContext());
                    if(isOnline){
                        AppUtils.reportApiError(service.getApplicationContext(),"/evs/v1/postFile","Error : "+reply,"true");
                    }
                }catch (Exception e){ }

            }
            else if(reply.contains("ACCOUNT IS BLOCKED")){

                // service.active acts as a once-only latch: the first blocked reply wipes data and
                // clears it, and later blocked replies while it is false do nothing, not even
                // report a failure.
                if( service.active ) {

                    AppLogger.appendLog(service.getApplicationContext(),"Utility.deleteAlldata() called from GalleryUploadJobIntentHandler - > completeUploadProcess() 3:: "+reply);
                    AppUtils.deleteAllData(service.getApplicationContext());

                    try{
                        Message message = Message.obtain();
                        Bundle bundle   = new Bundle();
                        bundle.putString("result", service.getApplicationContext().getResources().getString(R.string.account_blocked));
                        message.setData(bundle);
                        service.resultHandler.sendMessage(message);
                        boolean isOnline = AppUtils.isNetworkConnected(service.getApplicationContext());
                        if(isOnline){
                            AppUtils.reportApiError(service.getApplicationContext(),"/evs/v1/postFile","Error : "+reply,"true");
                        }
                    }
                    catch(Exception e){
                    }
                    service.active =false;
                }
            }
            else if(reply.equalsIgnoreCase("AUTHENTICATION FAILED")){

                AppLogger.appendLog(service.getApplicationContext(),"Utility.deleteAlldata() called from GalleryUploadJobIntentHandler - > completeUploadProcess() 4:: "+reply);
                AppUtils.deleteAllData(service.getApplicationContext());

                try {

                    Message message = Message.obtain();
                    Bundle bundle   = new Bundle();
                    bundle.putString("result", service.getApplicationContext().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                    message.setData(bundle);
                    service.resultHandler.sendMessage(message);
                    boolean isOnline = AppUtils.isNetworkConnected(service.getApplicationContext());
                    if(isOnline){
                        AppUtils.reportApiError(service.getApplicationContext(),"/evs/v1/postFile","Error : "+reply,"true");
                    }
                }catch (Exception e){ }
            }
            else {
                // Outside the parsed-XML path, a bare "fail" reply is passed on with "fail" as the
                // reason text.
                if (reply.equalsIgnoreCase("fail")) {
                    service.onUploadFailure(reply, filePath, "fail", fileDetails, uploadPaused);
                }
                else if(reply.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
                    try {
                        Message message = Message.obtain();
                        Bundle bundle   = new Bundle();
                        bundle.putString("result", service.getApplicationContext().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                        message.setData(bundle);
                        service.resultHandler.sendMessage(message);
                        boolean isOnline = AppUtils.isNetworkConnected(service.getApplicationContext());
                        if(isOnline){
                            AppUtils.reportApiError(service.getApplicationContext(),"/evs/v1/postFile","Error : "+reply,"true");
                        }
                    }catch (Exception e){ }
                }
                else if (reply.equalsIgnoreCase(service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg))) {
                    // A reply equal to the localized connection-error string is shown to the user
                    // as it stands; no failure callback is made for it.
                    try {
                        Message message = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString("result", service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg));
                        message.setData(bundle);
                        service.resultHandler.sendMessage(message);
                    } catch (Exception e) {
                    }
                } else {
                    // Parser mode 16 is built with uploadPath; the same class is used in mode 31
                    // inside uploadFile to look for the device-id error.
                    ResponseParser r = new ResponseParser(16, service.getApplicationContext(),uploadPath);
                    // Catches "fail" padded with whitespace, such as " fail\n", which the exact
                    // match above lets through.
                    if (reply.trim().equalsIgnoreCase("fail")) {
                        service.onUploadFailure(reply, filePath, "fail", fileDetails, uploadPaused);
                        return;
                    }
                    try {

                        // Any exception from parsing or from the handling below is caught at the
                        // bottom and dropped, leaving the file with neither a success nor a
                        // failure callback.
                        r.parseXmlString(reply);
                        String value = r.getMessage();
                        String description = r.getErrorDesc();
                        Hashtable<String, String> h = new Hashtable<String, String>();

                        h = r.getResponseFields();

                        String respfileName = h.get("filename");
                        String respfileLmd = h.get("lmd");
                        String respfileSize = h.get("filesize");

                        // An empty message value is taken as a sign of no connection, and the
                        // device's no-internet text becomes the failure reason.
                        if (value.trim().equals("")) {
                            description = AppUtils.getNoInternetMessage(service.getApplicationContext());
                            service.onUploadFailure(reply, filePath, description, fileDetails, uploadPaused);
                        } else if(value.trim().equalsIgnoreCase("fail")){

                            // Only this exact quota text, ignoring case and outer whitespace,
                            // starts the quota-full handling; any other description under "fail"
                            // just goes to onUploadFailure.
                            if (description != null && description.trim().equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {
                                // Passing null as the selection deletes every row behind
                                // selectiveUploadInfoUri, clearing the whole pending queue, not
                                // just this file.
                                service.getApplicationContext().getContentResolver().delete(MyIDriveOnlineProvider.selectiveUploadInfoUri, null, null);
                                service.sendErrorDialogBroadcast();

                                try {
                                    FileInfoStore fileInfoStore = new FileInfoStore(service.getApplicationContext());
                                    fileInfoStore.deleteUnfinishedUploads();
                                } catch (Exception e) {
                                }
                                // Stores isquotafull as the string "true" with apply, so the write
                                // completes asynchronously.
                                SharedPreferences.Editor edit1 = prefs.edit();
                                edit1.putString("isquotafull", "true");
                                edit1.apply();
                                service.sendProgressBroadcast(filePath, 100,  service.getApplicationContext().getResources().getString(R.string.MESG_QUOTA_FULL), uploadPath, displayName, fileSize);
                                if(notificationHelper!=null) {
                                    notificationHelper.cancelStatusNotification();
                                    notificationHelper.showBackupPausedNotification(service.getApplicationContext().getResources().getString(R.string.QUOTA_FULL_PAUSED));
                                }
                                boolean isOnline = AppUtils.isNetworkConnected(service.getApplicationContext());
                                if(isOnline){
                                    AppUtils.reportApiError(service.getApplicationContext(),"/evs/v1/postFile","Error : "+reply,"true");
                                }
                            } else if (description == null || description.equals("")) {
                                // An empty description is replaced with the generic upload error
                                // text before onUploadFailure is called.
                                description = service.getApplicationContext().getResources().getString(R.string.ERROR_UPLOAD);
                            }
                            // Reached for every "fail" value, including after the quota handling
                            // above, so the service is still told this file failed.
                            service.onUploadFailure(reply, filePath, description, fileDetails, uploadPaused);
                        }
                        else if (value.trim().equalsIgnoreCase("ERROR")) {


                            description = r.getErrorDesc();
                            boolean isOnline;
                            // An existing file on the server is treated as a finished upload: the
                            // MD5 record is stored and onUploadSuccess is called, but no 100%
                            // progress broadcast is sent, unlike the SUCCESS branch.
                            if (description.equalsIgnoreCase("FILE ALREADY EXISTS")) {

                                String fullPathFileName;
                                // Joins folder and name with exactly one slash: uploadPath
                                // "/Photos" or "/Photos/" with fileName "a.jpg" both give
                                // "/Photos/a.jpg".
                                if (uploadPath != null && uploadPath.endsWith("/")) {
                                    fullPathFileName = uploadPath + fileName;
                                } else {
                                    fullPathFileName = uploadPath + "/" + fileName;
                                }
                                try {
                                    AppUtils.insertMd5Record(fullPathFileName, fileMd5, uploadPath, service.getApplicationContext());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // For description matches in this ERROR branch, only this one
                                // counts as success; account-error descriptions below repeat the
                                // plain-text checks above.
                                service.onUploadSuccess(filePath, uploadPath);


                            } else if (description.equalsIgnoreCase("invalid username or password")
                                    || description.equalsIgnoreCase("INVALID PASSWORD")) {
                                AppLogger.appendLog(service.getApplicationContext(),"Utility.deleteAlldata() called from GalleryUploadJobIntentHandler - > completeUploadProcess() 5:: "+description);
                                AppUtils.deleteAllData(service.getApplicationContext());

                                Message message = Message.obtain();
                                Bundle bundle = new Bundle();
                                bundle.putString("result", service.getApplicationContext().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                                message.setData(bundle);
                                service.resultHandler.sendMessage(message);
                                isOnline = AppUtils.isNetworkConnected(service.getApplicationContext());
                                if(isOnline){
                                    AppUtils.reportApiError(service.getApplicationContext(),"/evs/v1/postFile","Error : "+reply,"true");
                                }

                            } else if (description.equalsIgnoreCase("you are trying to access a canceled account.")) {
                                AppLogger.appendLog(service.getApplicationContext(),"Utility.deleteAlldata() called from GalleryUploadJobIntentHandler - > completeUploadProcess() 6:: "+description);
                                AppUtils.deleteAllData(service.getApplicationContext());

                                Message message = Message.obtain();
                                Bundle bundle = new Bundle();
                                bundle.putString("result", service.getApplicationContext().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                                message.setData(bundle);
                                service.resultHandler.sendMessage(message);
                                 isOnline = AppUtils.isNetworkConnected(service.getApplicationContext());
                                if(isOnline){
                                    AppUtils.reportApiError(service.getApplicationContext(),"/evs/v1/postFile","Error : "+reply,"true");
                                }

                            }         else if (description.contains("ACCOUNT IS BLOCKED")) {

                                // Same once-only rule as the plain-text blocked check: data is
                                // wiped and service.active cleared only on the first blocked reply
                                // while active is true.
                                if( service.active ) {
                                    AppLogger.appendLog(service.getApplicationContext(), "Utility.deleteAlldata() called from GalleryUploadJobIntentHandler - > completeUploadProcess() 7:: " + description);
                                    AppUtils.deleteAllData(service.getApplicationContext());

                                    try {
                                        Message message = Message.obtain();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("result", service.getApplicationContext().getResources().getString(R.string.account_blocked));
                                        message.setData(bundle);
                                        service.resultHandler.sendMessage(message);
                                        boolean isOnline1 = AppUtils.isNetworkConnected(service.getApplicationContext());

                                        if (isOnline1) {
                                            AppUtils.reportApiError(service.getApplicationContext(), "/evs/v1/postFile", "Error : " + reply, "true");
                                        }
                                    } catch (Exception e) {
                                    }
                                    service.active = false;
                                }
                            }
                            else if (description.equalsIgnoreCase("AUTHENTICATION FAILED")) {

                                AppLogger.appendLog(service.getApplicationContext(),"Utility.deleteAlldata() called from GalleryUploadJobIntentHandler - > completeUploadProcess() 8:: "+description);
                                AppUtils.deleteAllData(service.getApplicationContext());

                                Message message = Message.obtain();
                                Bundle bundle = new Bundle();
                                bundle.putString("result", service.getApplicationContext().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                                message.setData(bundle);
                                service.resultHandler.sendMessage(message);
                                isOnline = AppUtils.isNetworkConnected(service.getApplicationContext());
                                if(isOnline){
                                    AppUtils.reportApiError(service.getApplicationContext(),"/evs/v1/postFile","Error : "+reply,"true");
                                }

                            } else if (description.contains("INVALID SERVER ADDRESS")) {
                                // Unlike the plain-text INVALID SERVER ADDRESS branch, this one
                                // starts the address refresh and reports failure but does not
                                // retry.
                                refreshServerAddress();
                                service.onUploadFailure(reply, filePath, "", fileDetails, uploadPaused);
                            }
                            else if (description.contains("ACCOUNT NOT YET CONFIGURED")) {
                                try {
                                Message message = Message.obtain();
                                Bundle bundle   = new Bundle();
                                bundle.putString("result", service.getApplicationContext().getResources().getString(R.string.accountnotyetconfigured));
                                message.setData(bundle);
                                service.resultHandler.sendMessage(message);
                                }catch (Exception e){}
                                AppLogger.appendLog(service.getApplicationContext(),"Utility.deleteAlldata() called from GalleryUploadJobIntentHandler - > completeUploadProcess() 9:: "+description);
                                AppUtils.deleteAllData(service.getApplicationContext());
                                isOnline = AppUtils.isNetworkConnected(service.getApplicationContext());
                                if(isOnline){
                                    AppUtils.reportApiError(service.getApplicationContext(),"/evs/v1/postFile","Error : "+reply,"true");
                                }
                            }
                            else if (description.contains("Your account is temporarily unavailable")) {
                                Message message = Message.obtain();
                                Bundle bundle   = new Bundle();
                                bundle.putString("result", service.getApplicationContext().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                                message.setData(bundle);
                                service.resultHandler.sendMessage(message);

                                isOnline = AppUtils.isNetworkConnected(service.getApplicationContext());
                                if(isOnline){
                                    AppUtils.reportApiError(service.getApplicationContext(),"/evs/v1/postFile","Error : "+reply,"true");
                                }
                            }
                            else {
                             // The stored progress decides the reason text: a file that reached
                             // 100 fails with an empty reason, while lower progress or none stored
                             // fails with "fail".
                             if(description.contains("INCOMPLETE UPLOAD")){
                                 Integer progress = service.getUploadProgress(filePath);
                                if(progress!=null) {
                                  AppLogger.appendLog(service.getApplicationContext(),"progress for "+fileDetails.get("filename")+":"+progress );
                                  // The Integer is unboxed for the comparison with the int
                                  // literal, so any stored value of 100 matches.
                                  if(progress == 100) {
                                      service.onUploadFailure(reply, filePath, "", fileDetails, uploadPaused);
                                  }
                                  else{
                                      service.onUploadFailure(reply, filePath, "fail", fileDetails, uploadPaused);
                                  }
                                }
                                 else{
                                     AppLogger.appendLog(service.getApplicationContext(),"progress for "+fileDetails.get("filename")+"is null" );
                                     service.onUploadFailure(reply, filePath, "fail", fileDetails, uploadPaused);
                                 }
                              }
                                else service.onUploadFailure(reply, filePath, "", fileDetails, uploadPaused);
                            }
                        } else if (value.trim().equalsIgnoreCase("SUCCESS")) {
                            // Same path joining as the FILE ALREADY EXISTS branch, so both
                            // outcomes store the MD5 under the same full path.
                            String fullPathFileName;
                            if (uploadPath != null && uploadPath.endsWith("/")) {
                                fullPathFileName = uploadPath + fileName;
                            } else {
                                fullPathFileName = uploadPath + "/" + fileName;
                            }
                            try {
                                AppUtils.insertMd5Record(fullPathFileName, fileMd5, uploadPath, service.getApplicationContext());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // With a service, a final 100% "SUCCESS" broadcast goes out first, and
                            // its exceptions are ignored so that onUploadSuccess still runs.
                            if(service!=null){
                                try{service.sendProgressBroadcast(filePath,100,"SUCCESS",uploadPath,displayName,fileSize);}catch (Exception e) {}
                                service.onUploadSuccess(filePath,uploadPath);
                            }
                            else {
                                // Each counter is read, raised by one and applied separately; two
                                // apply calls on one editor each queue the edits made so far.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("upload_filecount", prefs.getInt("upload_filecount", 0) + 1);
                                editor.apply();
                                editor.putInt("uploadsuccess_count", prefs.getInt("uploadsuccess_count", 0) + 1);
                                editor.apply();
                            }

                            // removeRecord tells whether a version entry already existed; if so
                            // the version is updated, otherwise a new entry is inserted, both with
                            // empty extra fields.
                            boolean found = AppUtils.removeRecord(fileName, uploadPath, service.getApplicationContext());
                            if (found) {
                                AppUtils.updateFileVersion(fileName, uploadPath, "", "", service.getApplicationContext());
                            } else {
                                AppUtils.insertFileVersion(fileName, uploadPath, "", "", service.getApplicationContext());
                            }
                        }
                    } catch (Exception e) {
                    }
                }//else
            }//else
        }
    }
    /**
     * Removes a file of the same name from the comp-selective directory; sendFileToServer calls it
     * after every upload attempt, whatever the reply, and a missing file is simply skipped.
     */
    private void deleteTempFile(String fileName) {
        String path = AppUtils.getCompSelectiveDirectory(service.getApplicationContext());
        File file = new File(path + File.separator + fileName);
        if (file.exists())
            file.delete();
    }
    /**
     * Runs the address lookup on a new, unjoined thread each time, using the stored username and
     * password, so the caller goes on at once without waiting for the new address.
     */
    private void refreshServerAddress(){
        Runnable refreshAddressRunnable = new Runnable() {
            public void run() {
                if(service!=null){
                    HttpUtils.getServerAddress2(prefs.getString("username", ""), prefs.getString("password", ""), service.getApplicationContext(),false);
                }
            }
        };
        Thread t = new Thread(refreshAddressRunnable);
        t.start();
    }
    /**
     * Sends the file once through RetrofitUtility and returns its raw reply; the call blocks until
     * the server answers, while progress arrives on onProgress in the meantime.
     */
    private String uploadWithRetrofit(String server, Long fileOffset, File file, String filename, String fileSize, String md5, String filedate, String rotate, String uploadpath, String username, String passwrd, String encpasswrd, String lastmodified, String filesize, String latitude, String longitude, String personName, boolean isPeopleEnabled, String uploadfilemime) {

        AppLogger.appendLog(service.getApplicationContext(), "Root upload starts for file :: "+filePath+" :: from GalleryUploadJobIntentHandler -> makeHttpPostRequestUsing_Retrofit()");
        String response = "";
         // Dedup flag and device id are re-read from prefs on each call, shadowing the
         // constructor's snapshot, so a retry after createBucketDedup2 uses whatever is stored at
         // that moment.
         String deDupFlag=prefs.getString("dedup","no");
         String deviceId=prefs.getString("device_id_byserver","");
        String finalSuffix="";
        // With dedup on, only the suffix that AppUtils.getPathSuffix derives from the upload path
        // is sent; otherwise the full upload path is used.
        if(deDupFlag!=null&&deDupFlag.equalsIgnoreCase("yes")){
            finalSuffix= AppUtils.getPathSuffix(uploadpath);
        }
        else finalSuffix=uploadpath;

        RetrofitUtility utility = new RetrofitUtility(service.getApplicationContext());
        // this is passed as the progress listener, and filePath and uploadPath are the handler's
        // fields rather than parameters.
        response = utility.uploadFile( server,  file,  filename,  fileSize,  md5,  filedate,  rotate,  finalSuffix,  username,  passwrd,  encpasswrd,  lastmodified,  latitude,  longitude,  isPeopleEnabled,deDupFlag,deviceId,filePath,uploadPath,true,false, this, uploadfilemime);
        // Marks that an upload call has returned and clears service.uploading, whether the reply
        // is success or error.
        uploadStarted = true;
        service.uploading=false;
        return response;
    }
    /**
     * Turns a Message carrying an int under "value" into progress updates on the background
     * thread; the rules match sendProgress.
     */
    private class ProgressHandler extends Handler {
        ProgressHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Bundle.getInt yields 0 for a missing key, so a message without "value" falls outside
            // the accepted range and is ignored.
            Integer value = msg.getData().getInt("value");
            if(service!=null){
                try{
                    // Only 1 to 100 is forwarded; 100 also sets the upload state to "finished".
                    // Errors are logged with the file name taken after the last slash of filePath.
                    if (value > 0 && value <= 100) {
                        service.updateProgress(filePath,value);
                        if (value == 100) {
                            service.setUploadState(filePath,"finished");
                        }
                        service.sendProgressBroadcast(filePath,value,"",uploadPath,displayName,fileSize);
                    }
                }catch (Exception e){
                    AppLogger.appendLog(service.getApplicationContext(),"Exception while publishing progress:"+filePath.substring(filePath.lastIndexOf("/") + 1));
                }
            }
        }
    }
    /**
     * Called directly from onProgress on the uploading thread; 0 and out-of-range values are
     * dropped, and 100 marks the file "finished" before the broadcast.
     */
    private void sendProgress(Integer value){
        if (value > 0 && value <= 100) {
            service.updateProgress(filePath,value);
            if (value == 100) {
                service.setUploadState(filePath,"finished");
            }
            service.sendProgressBroadcast(filePath,value,"",uploadPath,displayName,fileSize);
        }
    }
    /**
     * Deletes the queue rows for a source file, and for a destination too when one is given, then
     * resets the download record for the current uploadPath and fileName fields.
     */
    private void clearUploadRecord(Context context, String path,String destpath){
        String selClause = "";
        // sqlEscapeString quotes the value and doubles inner quotes, e.g. /sd/a'b.jpg becomes
        // '/sd/a''b.jpg', so the path can sit inside the WHERE clause.
        selClause = "uploadfilepath = "   +DatabaseUtils.sqlEscapeString(path);
        // An empty destination leaves only the source-path condition, so every queued row for that
        // file is removed.
        if(!destpath.equals(""))
            selClause = selClause + " AND " + "uploaddestpath = "+DatabaseUtils.sqlEscapeString(destpath);
        try {
            context.getContentResolver().delete(MyIDriveOnlineProvider.selectiveUploadInfoUri, selClause, null);
        }catch(Exception e){

            e.printStackTrace();

        }
        // Uses the fields, not the parameters, so it depends on sendFileToServer having set
        // uploadPath and fileName; before that both are still empty.
        AppUtils.updateDownloadRecord(context,uploadPath, fileName, "0");
    }
    /**
     * Collects credentials and file details, records the upload as started and runs uploadFile; it
     * returns "" when the info map is null or an exception is caught, which completeUploadProcess
     * treats as a blank reply.
     */
    private String sendFileToServer(String filePath){
        AppLogger.appendLog(service.getApplicationContext(), "GalleryUploadJobIntentHandler -> sendFileToServer() called");
        String response = "";
        try {
            String servername = prefs.getString("servername",  "");
            String uname = prefs.getString("username", "");
            String passwrd = prefs.getString("password",  "");
            String encpassword = prefs.getString("encpassword",  "");
            String personServerAddress = prefs.getString("faceservername",  "");
            // Only a non-empty encpassword is passed through AppUtils.encryptPassword; an empty
            // one is sent as it is.
            if(encpassword != null && !encpassword.equalsIgnoreCase("")){
                encpassword = AppUtils.encryptPassword(service.getApplicationContext(),encpassword);
            }
            // This is where the file fields used later by completeUploadProcess, such as fileName,
            // uploadPath, fileMd5 and fileSize, are filled in.
            if(fileDetails!=null){
                String uploadfilename = fileName =fileDetails.get("filename");
                uploadPath = fileDetails.get("uploadpath");
                fileSize = fileDetails.get("filesize");
                String rotate = fileDetails.get("fileornt");
                fileMd5 = fileDetails.get("filemd5");
                String fDate = fileDate=fileDetails.get("filedate");
                String   uploadfilemime= fileDetails.get("uploadfilemime");
                 fileLocation=fileDetails.get("filelocation");
                displayName = fileName;
                // The status row is marked "started" before the network call, so it remains marked
                // even when the upload later fails.
                AppUtils.updateUploadStatus(service.getApplicationContext(),fileName,uploadPath,"started");

                response = uploadFile(servername, uploadPath, filePath,fileSize, uploadfilename, uname,passwrd,encpassword,rotate,fileMd5,fDate,uploadfilemime, fileLocation,personServerAddress);

                // Runs after uploadFile returns, on success or failure, but not when uploadFile
                // throws.
                deleteTempFile(uploadfilename);
            } else {
                AppLogger.appendLog(service.getApplicationContext(), "GalleryUploadJobIntentHandler -> sendFileToServer() -> fileDetails is null");
                // With no details there is no destination, so every queue row for this source path
                // is cleared.
                clearUploadRecord(service.getApplicationContext(),filePath,"");
            }
        } catch (Exception e) {
            AppLogger.appendLog(service.getApplicationContext(), "Exception in GalleryUploadJobIntentHandler -> sendFileToServer(). Exception is :: "+ AppUtils.stackTraceToString(e));
        }
        return response;
    }
    /**
     * Checks the local file, uploads it, and when dedup is on and the server rejects the device
     * id, recreates the dedup bucket and uploads once more. Returns the server reply, null for an
     * unreadable file, or "fail" after an exception.
     */
    private String uploadFile(String servername, String uploadpath, String sourcefilename,String filesize ,String uploadfilename, String uname, String password, String encpassword, String rotate,String fileMd5, String fDate, String uploadfilemime, String fileLocation, String personServerAddress) {
        AppLogger.appendLog(service.getApplicationContext(), "GalleryUploadJobIntentHandler -> upload() called");
        String url = "https://" + servername + "/evs/v1/postFile";
        String lastmodified="";

            // Computed from the source path before the file checks below, so it is read even for a
            // file that is then found unreadable.
            lastmodified = AppUtils.getLastModifiedString(sourcefilename);

        String response = null;
        // The "people" flag defaults to true when the key is absent from the app's private prefs.
        boolean isPeopleEnabled = service.getSharedPreferences(AppUtils.getPrefsName(service.getApplicationContext()), Context.MODE_PRIVATE).getBoolean("people", true);
        String sourcefilemime = AppUtils.getMimeType(uploadfilename);
        File file = new File(sourcefilename);

        try {
            // All three checks must pass; a missing, unreadable or directory path drops the queue
            // record and returns null.
            if (file.exists() && file.canRead() && file.isFile()) {

                // This local size shadows the field and is the byte length on disk, e.g. "204800"
                // for a 200 KB file, not the filesize value from the info map.
                String fileSize = file.length() + "";

                // Every attempt, the retry included, starts at offset 0.
                startOffset = 0L;
                response = uploadWithRetrofit(url, startOffset, file, uploadfilename, fileSize, fileMd5, fDate, rotate, uploadpath, uname, password, encpassword, lastmodified, filesize, uploadfilemime, fileLocation, personServerAddress, isPeopleEnabled, sourcefilemime );

                // Mode 31 is used only to pull the message and error description for the device-id
                // check; completeUploadProcess parses the same reply again.
                ResponseParser r = new ResponseParser(31, service.getApplicationContext());
                r.parseXmlString(response);
                String  infoCode = r.getMessage();
                String extraInfo = r.getErrorDesc();

                // The server no longer knows this device id: recreate the dedup bucket and retry once
                if (infoCode.equalsIgnoreCase("ERROR") && extraInfo.toUpperCase().contains("INVALID DEVICE ID") && dedupEnabled.equalsIgnoreCase("yes")) {
                    AppLogger.appendLog(service.getApplicationContext(), logPrefix + "INVALID DEVICE ID");

                   // The retry runs only when the bucket recreation returns "SUCCESS"; otherwise
                   // the original error reply is returned and handled as usual.
                   String result= new BucketDedupCreator().createBucketDedup2(service.getApplicationContext(),false);
                    if(result.equalsIgnoreCase("SUCCESS"))
                       response= uploadWithRetrofit(url, startOffset, file, uploadfilename, fileSize, fileMd5, fDate, rotate, uploadpath, uname, password, encpassword, lastmodified, filesize, uploadfilemime, fileLocation, personServerAddress, isPeopleEnabled, sourcefilemime );

                }
                return response;

            } else {
                // The null returned here takes the null branch of completeUploadProcess, which
                // reports a failure after this queue row has been removed.
                AppLogger.appendLog(service.getApplicationContext(), "GalleryUploadJobIntentHandler -> upload() :: unable to read file");
                clearUploadRecord(service.getApplicationContext(),sourcefilename,uploadpath);
                return null;
            }
        } catch (Exception e) {
            AppLogger.appendLog(service.getApplicationContext(), "Exception in GalleryUploadJobIntentHandler -> upload(). Exception is :: "+ uploadfilename + " :: "+ AppUtils.stackTraceToString(e));
        }

        // Reached only after an exception, so callers see the same "fail" text the server can
        // send.
        return "fail";

    }
    /**
     * Turns byte counts from the upload into a whole percentage for sendProgress.
     */
    @Override
    public void onProgress(long progress, long max){
        // Long division truncates before the cast, e.g. 512 of 2048 bytes gives 25 and 2047 of
        // 2048 gives 99; a max of 0 throws ArithmeticException.
        int percentage = (int)(progress*100/max);
        sendProgress(percentage);

    }
    /**
     * Only affects failures reported after this call, as the flag is read when onUploadFailure is
     * invoked.
     */
    void setUploadPaused(boolean paused) {
        this.uploadPaused = paused;
    }
    /**
     * The upload runs synchronously. Any outcome, including null, goes through
     * completeUploadProcess, after which the progress thread ends.
     */
    public void startUploadProcess() {
        AppLogger.appendLog(service.getApplicationContext(), "GalleryUploadJobIntentHandler -> startUploadProcess() called");
        String response;
        try {
            // Any exception escaping sendFileToServer is logged and replaced by null, so
            // completeUploadProcess still runs.
            response = sendFileToServer(filePath);
        } catch (Exception e) {
            AppLogger.appendLog(service.getApplicationContext(), "Exception in GalleryUploadJobIntentHandler -> startUploadProcess(). Exception is :: "+ AppUtils.stackTraceToString(e));
            response = null;
        }
        // A retry started inside this call runs the whole upload again, and quits the looper,
        // before control comes back here.
        completeUploadProcess(response);
        // Quitting an already quit looper has no further effect, so the quit after a nested
        // retry's own quit changes nothing.
        looper.quit();
    }
}
