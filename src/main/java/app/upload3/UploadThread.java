/*
 * Uploads one queued file to the server over HTTPS on its own thread, then turns the server's
 * reply into a result for the owning UploadService. run starts a background HandlerThread for
 * progress, then doUpload reads the queued row, and uploadFileData picks one of two routes: a
 * single POST for files under 5 MB, or a resumable session (get or reuse an upload id, ask how
 * many bytes the server holds, then PUT the rest). The fields uploadId, authKey and uploadedSize
 * carry that session between requestUploadId, checkUploadedSize, fetchUploadStatus and
 * uploadChunked. Both write loops post progress through ProgressHandler and stop early when
 * setStopped(true) is called from another thread. postExecute then parses the reply string, and
 * release must run last because it clears the service reference and quits the progress looper.
 */
package app.upload3;

import static android.os.Process.THREAD_PRIORITY_BACKGROUND;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dordero.android.idriveonline.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import common.AppPrefs;
import common.AppUtils;
import app.util.HttpUtils;
import app.util.PushNotifier;
import app.util.ResponseParser;
import app.util.ResponsePair;

public class UploadThread extends Thread {
    /**
     * Written by setStopped from another thread and checked once per 8 KB block in both write
     * loops; volatile makes that write visible here. After a stop the loop ends short of the file
     * length, so the completion block is skipped, but the partial body is still flushed and the
     * response read.
     */
    private volatile boolean stopped = false;
    private String taskId;
    /**
     * Set only when the write loop has sent exactly as many bytes as the file's length.
     */
    private boolean completed = false;
    private UploadService service;
    private SyncNotificationHelper listener;
    /**
     * Looper of the HandlerThread created in run; release quits it so that thread ends once this
     * upload is over.
     */
    private Looper looper;

    /**
     * Null until run builds it; publishProgress dereferences it, so it must exist before doUpload
     * starts.
     */
    private ProgressHandler progressHandler = null;
    /**
     * Row of queued-upload metadata loaded in uploadFile; it is handed back to the service on
     * every failure path so the service can act on the same entry.
     */
    private HashMap<String, String> fileInfo = null;

    private String uploadPath = "";
    private String fileName = "";
    private String fileMd5 = "";
    private String uploadFileName = "";
    private String fileSize = "";
    private long byteOffset = 0;
    /**
     * Number of pending uploads, recounted after an entry is dropped; zero means the queue is
     * empty.
     */
    private int quotaStatus = 0;

    /**
     * Starts as "0" and is replaced from the queued row; besides the broadcasts, it is passed as
     * the capture-time argument of requestUploadId and uploadSmallFile.
     */
    private String fileDate = "0";

    /**
     * Session id and key for a resumable upload, either reloaded from a saved session or returned
     * by requestUploadId; uploadChunked sends them as headers and fetchUploadStatus sends them as
     * form fields.
     */
    private String uploadId;
    private String authKey;
    /**
     * Byte offset the server already holds: set by checkUploadedSize when resuming, and set to 0
     * before a new session or a small upload. uploadChunked seeks the file to this value.
     */
    private Long uploadedSize;

    /**
     * Only stores its arguments; no work happens until start() runs run on the new thread.
     */
    public UploadThread(String uploadTaskId, UploadService uploadService, SyncNotificationHelper snh) {
        this.taskId = uploadTaskId;
        this.service = uploadService;
        this.listener = snh;
    }

    /**
     * Removes the queued entry, then recounts pending uploads with the "0" filter. When none
     * remain, it sets the service's notificationShown flag.
     */
    private void dropUpload(String path, String uploadTaskId) {
        AppUtils.removeUploadEntry(this.service.getApplicationContext(), uploadTaskId);
        this.quotaStatus = AppUtils.getPendingUploadCount(this.service.getApplicationContext(),"0");
        if (this.quotaStatus == 0) {
            this.service.notificationShown = true;
        }
    }

    /**
     * Asks the server how much of the current session it already stores. Returns "SUCCESS" with
     * uploadedSize set when part of the file is still missing, "" when nothing remains to send or
     * the server answered ERROR, null after an INVALID SERVER ADDRESS reply (which also starts a
     * re-login), and otherwise an error message. Example: uploaded 3145728 of 6291456 gives
     * "SUCCESS" and a resume at 3145728, while 6291456 of 6291456 gives "".
     */
    private String checkUploadedSize() {
        String res = "ERROR";
        SharedPreferences appPrefs = AppPrefs.getPreferences();
        appPrefs.getString("idrivesync_username", "");
        appPrefs.getString("idrivesync_password", "");
        String serverAddress = appPrefs.getString("idrive_sync_server_address", "");
        String url = "https://" + serverAddress + "/sc/evs/checkUploadedSize";

        try {
            String response = fetchUploadStatus(url);

            if (response == null || response.trim().equals("")) {
                res = this.service.getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);
            } else {
                // The XML reply's first result row carries uploaded_file_size and actual_file_size
                // as decimal strings; Long.parseLong throws on a missing field, which lands in the
                // generic Exception catch.
                ResponseParser rp = new ResponseParser(8, this.service.getApplicationContext());
                rp.parseXmlString(response);
                String msg = rp.getMessage();
                if (msg.equalsIgnoreCase("SUCCESS")) {
                    Hashtable<String,String> results = (Hashtable<String, String>) rp.getResults().get(0);
                    uploadedSize = Long.parseLong(results.get("uploaded_file_size"));
                    Long actualSize = Long.parseLong(results.get("actual_file_size"));
                    // Nothing is left to upload when the server already has the whole file
                    res = "SUCCESS";
                    // equals compares the two boxed Long values; == here would compare object
                    // references rather than numbers.
                    if (uploadedSize.equals(actualSize))
                        res = "";
                } else if (msg.indexOf("INVALID SERVER ADDRESS") != -1) {
                    reauthenticate();
                    res = null;
                } else if (msg.equalsIgnoreCase("ERROR")) {
                    res = "";
                } else {
                    res = this.service.getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);
                }
            }
        } catch (ClientProtocolException e) {
            res = this.service.getApplicationContext().getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException io) {
            // A refused connection is mapped to the maintenance text, which postExecute matches to
            // show a status notification instead of recording a failure.
            String err = io.getMessage();
            if (err != null && err.contains("Connection refused")) {
                res = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                res = this.service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            res = this.service.getApplicationContext().getResources().getString(R.string.ERROR_EXCEPTION);
        }
        return res;
    }

    /**
     * Routes the final result string. An empty string or a server HTML error page removes the
     * queued entry. Account and credential errors stop sync, show an error and return. Maintenance
     * and connection errors only show a status notice. Any other text is parsed as an XML upload
     * reply. A null result, the bare word "fail" and a top-level INVALID SERVER ADDRESS (after
     * starting a re-login) all fall through to the failure call at the end.
     */
    private void postExecute(String result) {
        String msg = "";
        // An empty result arrives when the upload queue row is missing, when the server already
        // holds the whole file, or when the status check reported ERROR.
        if (result != null && (result.contains("<html><head><title>Apache Tomcat") || result.equalsIgnoreCase(""))) {
            AppUtils.removeUploadEntry(this.service.getApplicationContext(), this.taskId);
        } else if (result != null && !result.equalsIgnoreCase("")) {
            if (result.equalsIgnoreCase("invalid username or password")) {
                AppUtils.stopSync(this.service.getApplicationContext());
                AppUtils.showErrorNotification(this.service.getApplicationContext(), this.service.getApplicationContext().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                return;
            } else if (result.equalsIgnoreCase("INVALID PASSWORD")) {
                AppUtils.stopSync(this.service.getApplicationContext());
                AppUtils.showErrorNotification(this.service.getApplicationContext(), this.service.getApplicationContext().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                return;
            } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
                reauthenticate();
            } else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                AppUtils.stopSync(this.service.getApplicationContext());
                AppUtils.showErrorNotification(this.service.getApplicationContext(), this.service.getResources().getString(R.string.accountnotyetconfigured));
                return;
            } else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
                AppUtils.stopSync(this.service.getApplicationContext());
                AppUtils.showErrorNotification(this.service.getApplicationContext(), this.service.getApplicationContext().getResources().getString(R.string.try_to_access_cancelled_account));
                return;
            } else if (result.indexOf("ACCOUNT IS BLOCKED") != -1) {
                AppUtils.stopSync(this.service.getApplicationContext());
                AppUtils.showErrorNotification(this.service.getApplicationContext(), this.service.getApplicationContext().getResources().getString(R.string.account_blocked));
                return;
            } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                AppUtils.stopSync(this.service.getApplicationContext());
                AppUtils.showErrorNotification(this.service.getApplicationContext(), this.service.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                return;
            } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                try{
                    AppUtils.showStatusNotification(this.service.getApplicationContext(), this.service.getApplicationContext().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                }catch (Exception e){
                    return;
                }
                return;
            } else if (result.equalsIgnoreCase(this.service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg))) {
                try {
                    AppUtils.showStatusNotification(this.service.getApplicationContext(), this.service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg));

                } catch (Exception ex) {
                    return;
                }
                return;
            } else {
                // Reached only for text that matched none of the plain account or connection
                // messages above.
                ResponseParser rp = new ResponseParser(16, this.service.getApplicationContext(), this.uploadPath);
                if (!result.trim().equalsIgnoreCase("fail")) {
                    try {
                        rp.parseXmlString(result);

                        msg = rp.getMessage();
                        String errDesc = rp.getErrorDesc();
                        Hashtable<String, String> results = new Hashtable<String, String>();
                        results = rp.getResponseFields();
                        String fileName = results.get("filename");
                        String filelmd = results.get("lmd");
                        String filesize = results.get("filesize");
                        // A reply with no message at all is reported with the app's default error
                        // text.
                        if (msg.trim().equals("")) {
                            errDesc = AppUtils.getDefaultErrorMessage(this.service.getApplicationContext());
                            this.service.handleUploadFailure(result, this.taskId, errDesc, this.fileInfo, this.stopped);
                        } else if (msg.trim().equalsIgnoreCase("fail")) {
                            // Quota exhaustion persists a "true" flag, broadcasts the quota
                            // message at 100 percent, and pauses sync through the listener. The
                            // listener is then cleared so later code on this thread cannot pause
                            // it a second time. The failure is still recorded below.
                            if (errDesc != null && errDesc.trim().equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {
                                SharedPreferences appPrefs = AppPrefs.getPreferences();
                                SharedPreferences.Editor editor = appPrefs.edit();
                                editor.putString("issyncquotafull", "true");
                                editor.apply();
                                this.service.broadcastUploadResult(this.taskId, 100, this.service.getApplicationContext().getResources().getString(R.string.MESG_QUOTA_FULL), this.uploadPath, this.uploadFileName, "", this.fileSize, this.fileDate);
                                if (this.listener != null) {
                                    this.listener.pauseSync();
                                    this.listener.showSyncPaused(this.service.getApplicationContext().getResources().getString(R.string.QUOTA_FULL_PAUSED));
                                    this.listener = null;
                                }
                            } else if (errDesc == null || errDesc.equals("")) {
                                errDesc = this.service.getApplicationContext().getResources().getString(R.string.ERROR_UPLOAD);
                            }
                            this.service.handleUploadFailure(result, this.taskId, errDesc, this.fileInfo, this.stopped);
                        } else if (msg.trim().equalsIgnoreCase("ERROR")) {
                            errDesc = rp.getErrorDesc();
                            // The server already having the file is treated as a completed upload,
                            // not a failure.
                            if (errDesc.equalsIgnoreCase("FILE ALREADY EXISTS")) {
                                this.service.handleUploadComplete(result, this.taskId, this.uploadPath, fileName);
                            } else if (errDesc.equalsIgnoreCase("invalid username or password") || errDesc.equalsIgnoreCase("INVALID PASSWORD")) {
                                AppUtils.stopSync(this.service.getApplicationContext());
                                AppUtils.showErrorNotification(this.service.getApplicationContext(), this.service.getApplicationContext().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                                return;
                            } else if (errDesc.equalsIgnoreCase("you are trying to access a canceled account.")) {
                                AppUtils.stopSync(this.service.getApplicationContext());
                                AppUtils.showErrorNotification(this.service.getApplicationContext(), this.service.getApplicationContext().getResources().getString(R.string.try_to_access_cancelled_account));
                                return;
                            } else if (errDesc.indexOf("ACCOUNT IS BLOCKED") != -1) {
                                AppUtils.stopSync(this.service.getApplicationContext());
                                AppUtils.showErrorNotification(this.service.getApplicationContext(), this.service.getApplicationContext().getResources().getString(R.string.account_blocked));
                                return;
                            } else if (errDesc.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                                AppUtils.stopSync(this.service.getApplicationContext());
                                AppUtils.showErrorNotification(this.service.getApplicationContext(), this.service.getApplicationContext().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                                return;
                            } else if (errDesc.indexOf("INVALID SERVER ADDRESS") != -1) {
                                // Unlike the credential cases, this one records a failure after
                                // starting the background re-login, so the entry stays with the
                                // service for another attempt.
                                reauthenticate();
                                this.service.handleUploadFailure(result, this.taskId, "", this.fileInfo, this.stopped);
                            } else if (errDesc.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                                AppUtils.stopSync(this.service.getApplicationContext());
                                AppUtils.showErrorNotification(this.service.getApplicationContext(), this.service.getApplicationContext().getResources().getString(R.string.accountnotyetconfigured));
                                return;
                            } else if(errDesc.indexOf("Your account is temporarily unavailable")!=-1){
                                AppUtils.showErrorNotification(this.service.getApplicationContext(), this.service.getApplicationContext().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                                return;
                            } else {
                                errDesc = "";
                                this.service.handleUploadFailure(result, this.taskId, errDesc, this.fileInfo, this.stopped);
                            }
                        } else if (msg.trim().equalsIgnoreCase("SUCCESS")) {
                            try {
                                this.service.broadcastUploadResult(this.taskId, 100, "SUCCESS", this.uploadPath, fileName, filelmd, filesize, fileDate);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            new PushNotifier(this.service.getApplicationContext()).execute(new String[]{((this.uploadPath.endsWith("/")) ? this.uploadPath + fileName :this.uploadPath + "/" + fileName),"1001"});
                            this.service.handleUploadComplete(result, this.taskId, this.uploadPath, fileName);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
            }
        }
        // Reached for a null result, a literal "fail", and a top-level INVALID SERVER ADDRESS
        // reply; each is passed on with an empty description.
        this.service.handleUploadFailure(result, this.taskId, "", fileInfo, this.stopped);
    }

    /**
     * Removes a same-named copy from the app's temp directory, if one exists; uploadFile calls it
     * after every attempt, whatever the result.
     */
    private void deleteTempFile(String fileName) {
        String dirPath = AppUtils.getTempDirPath(this.service.getApplicationContext());
        File tmpFile = new File(dirPath + File.separator + fileName);
        if (tmpFile.exists()) tmpFile.delete();
    }

    /**
     * Runs after doUpload. Clearing service makes ProgressHandler drop any progress messages still
     * queued, since it checks for null first. Quitting the looper ends the progress HandlerThread.
     */
    private void release() {
        this.service = null;
        this.listener = null;
        if (this.looper != null) this.looper.quit();
        this.looper = null;
        this.progressHandler = null;
        this.fileInfo = null;
    }

    /**
     * Logs in again with the stored credentials on a separate thread and does not wait for it, so
     * the current upload is not retried here. The application context is captured first so the
     * runnable does not depend on the service field, which release clears.
     */
    private void reauthenticate() {
        final Context context = service.getApplicationContext();
        Runnable rAuthenticate = new Runnable() {

            @Override
            public void run() {
                SharedPreferences appPrefs = AppPrefs.getPreferences();
                String uid = appPrefs.getString("idrivesync_username", "");
                String pwd = appPrefs.getString("idrivesync_password", "");
                HttpUtils.login(uid, pwd, context, true);
            }
        };

        Thread authThread = new Thread(rAuthenticate);
        authThread.start();
    }

    /**
     * Opens a resumable session by POSTing the file's details to getUploadID. On SUCCESS the
     * returned upload_id and auth are stored in the fields and saved under progFileName, which is
     * the local path. Otherwise it returns the server's error description, a no-response or
     * exception message, or null after an I/O failure.
     */
    private String requestUploadId(String fileLen, String fileUploadPath, String fileNameToBeUpload,
                            String fileOrient, String progFileName, String fileMD5, String captureType,
                             String modelName, String lastModifiedDate, String locationCords ) {
        String res = "SUCCESS";
        SharedPreferences appPrefs = AppPrefs.getPreferences();
        String serverAddress = appPrefs.getString("idrive_sync_server_address", "");
        String uid = appPrefs.getString("idrivesync_username", "");
        String pwd = appPrefs.getString("idrivesync_password", "");
        String pvtKey = appPrefs.getString("encpassword","");
        if(pvtKey != null && !pvtKey.equalsIgnoreCase(""))
            pvtKey = AppUtils.decryptPrivateKey(service.getApplicationContext(),pvtKey);
        String url = "https://" + serverAddress + "/sc/evs/getUploadID";
        // A "-1" capture time, or an empty or "-1" modified date, is replaced with the current
        // time, so the server always receives a value for both.
        if(captureType.equalsIgnoreCase("-1"))
            captureType = AppUtils.getCurrentTime().toString();
        if(lastModifiedDate.equals("") || lastModifiedDate.equalsIgnoreCase("-1"))
            lastModifiedDate = AppUtils.getCurrentTime().toString();

        InputStream is = null;

        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            // Each of the four certificate and key failures is rethrown as an IOException with the
            // same text, so the outer catch treats it like a network error.
            try {
                connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(this.service.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException nsae) {
                throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException kse) {
                throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException kme) {
                throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            connection.setRequestMethod("POST");
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getAppVersion(this.service.getApplicationContext()) + ")");

            Uri.Builder formBuilder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("p", fileUploadPath)
                    .appendQueryParameter("file_name", fileNameToBeUpload)
                    .appendQueryParameter("file_size", fileLen)
                    .appendQueryParameter("ornt", fileOrient);
            if (!pvtKey.equals(""))
                formBuilder.appendQueryParameter("pvtkey",pvtKey);

            // An MD5 of "0" is replaced by the length string, and that value then feeds both
            // Photo_MD5 and chk. Example: fileLen "7340032" with MD5 "0" sends "7340032" in both
            // fields. The camera fields are added only when the upload is not manual.
            if(fileMD5.equalsIgnoreCase("0"))
                fileMD5 = fileLen;
            if(!AppUtils.isManualUpload(this.service.getApplicationContext())){
                formBuilder.appendQueryParameter("Photo_MD5",fileMD5)
                        .appendQueryParameter("Camera_upload", "Yes");
            }
            formBuilder.appendQueryParameter("file_lmd",lastModifiedDate);

            JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject.put("ct",captureType)
                        .put("lc", locationCords);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            // The JSON's double quotes become single quotes, so the field looks like
            // {'ct':'123','lc':'1.5,2.5'}.
            formBuilder.appendQueryParameter("capture_time", jsonObject.toString().replace("\"","\'"));
            formBuilder.appendQueryParameter("chk", fileMD5);

            // The encoded query is the form-encoded body without a leading '?', which is why it is
            // written straight to the output stream.
            String query = formBuilder.build().getEncodedQuery();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            is = connection.getInputStream();

            // readLine drops line breaks, so a multi-line XML reply is joined into one string
            // before parsing.
            if (is != null) {
                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null)
                    // Append it to StringBuffer
                    buffer.append(line);
                String response = buffer.toString();
                if (response.trim().equals(""))
                    res = this.service.getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);
                else {
                    ResponseParser rp = new ResponseParser(8, this.service.getApplicationContext());
                    rp.parseXmlString(response);
                    String msg = rp.getMessage();
                    if (msg.equalsIgnoreCase("SUCCESS")) {
                        res = "SUCCESS";
                        Hashtable<String,String> results = (Hashtable<String, String>) rp.getResults().get(0);
                        this.uploadId = results.get("upload_id");
                        this.authKey = results.get("auth");
                        // Keep the upload session so an interrupted upload can be resumed
                        this.saveUploadSession(progFileName,this.uploadId,this.authKey);
                        AppUtils.saveUploadIds(this.service.getApplicationContext(),progFileName,this.authKey,this.uploadId);
                    } else {
                        String errDesc = rp.getErrorDesc();
                        res = errDesc;
                        if (errDesc.indexOf("INVALID SERVER ADDRESS") != -1) {
                            reauthenticate();
                        }
                    }
                }
            } else {
                res = null;
            }
        } catch (ClientProtocolException e) {
            res = this.service.getApplicationContext().getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException io) {
            // An I/O failure returns null; the rethrow blocks below only print a trace, using the
            // connection-error text when the exception has no message.
            res = null;
            String err = io.getMessage();
            if (err != null) {
                try {
                    throw new IOException(io.getMessage());
                } catch (IOException io1) {
                    io1.printStackTrace();
                }
            } else {
                try {
                    throw new IOException(this.service.getApplicationContext().getResources().
                            getString(R.string.server_error_connection_msg));
                } catch (IOException io1) {
                    io1.printStackTrace();
                }
            }
        } catch (Exception e) {
            res = this.service.getApplicationContext().getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            if(is != null){
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Wraps the saved-session lookup so that any exception becomes null, which makes
     * uploadFileData try findUploadSession next.
     */
    private ResponsePair loadUploadSession(String filepath, String isResuming){
        ResponsePair rp = null;
        try {
            rp = AppUtils.getUploadSession(this.service.getApplicationContext(), filepath, isResuming);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return rp;
    }

    /**
     * Sends the whole file in one chunked POST, with every detail in request headers and the
     * password, key, path and name URL-encoded. Returns the response body, or "fail" if anything
     * throws. Example progress: after the first 8192 bytes of a 1,000,000-byte file,
     * 8192*100/1000000 is 0, which ProgressHandler shows as 1.
     */
    private String uploadSmallFile(String serverUrl, Long uploadedSize,
                                File uploadFile, String uploadFileName, String uploadFileSize, String md5, String captureType,
                                String uploadFileOrient, String path, String uid, String pwd,
                                String enc_pwd, String lastModifiedDate, String locationCoords ) {
        long total = 0;
        String res = "fail";
        InputStream is = null;
        DataOutputStream dos = null;
        long uploadFileLimit = uploadFile.length();
        FileInputStream fis = null;
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(serverUrl).openConnection();
            try {
                connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(this.service.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(this.service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException nsae) {
                throw new IOException(this.service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException kse) {
                throw new IOException(this.service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException kme) {
                throw new IOException(this.service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            connection.setReadTimeout(180000);
            connection.setConnectTimeout(60000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Chunked streaming sends the body in 1 KB chunks without buffering the whole file or
            // needing a Content-Length.
            connection.setChunkedStreamingMode(1024);
            connection.setAllowUserInteraction(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getAppVersion(this.service.getApplicationContext()) + ")");
            connection.setRequestProperty("uid", uid);
            connection.setRequestProperty("pwd", URLEncoder.encode(pwd, "UTF-8"));
            if(enc_pwd != null && !enc_pwd.equals(""))
                connection.setRequestProperty("pvtkey", URLEncoder.encode(enc_pwd,"UTF-8"));
            connection.setRequestProperty("p", URLEncoder.encode(path, "UTF-8"));
            connection.setRequestProperty("file_name", URLEncoder.encode(uploadFileName, "UTF-8"));
            connection.setRequestProperty("file_size", uploadFileSize);
            connection.setRequestProperty("ornt", uploadFileOrient);
            connection.setRequestProperty("async","yes");
            if(!AppUtils.isManualUpload(this.service.getApplicationContext())){
                connection.setRequestProperty("Photo_MD5", md5);
                connection.setRequestProperty("Camera_upload","Yes");
            }
            JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject.put("ct",captureType).put("lc",locationCoords);
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            connection.setRequestProperty("capture_time",jsonObject.toString().replace("\"","'"));
            connection.setRequestProperty("file_lmd", lastModifiedDate);
            connection.setRequestProperty("chk", md5);
            dos = new DataOutputStream(connection.getOutputStream());
            fis = new FileInputStream(uploadFile);
            byte buffer[] = new byte[8192];
            int count=0;
            // The read comes before the stop check, so after a stop one more block is read but not
            // written. An empty file returns -1 at once, so the division below never runs with a
            // zero length.
            while ((count = fis.read(buffer))>=0 && !stopped) {
                total+=count;
                dos.write(buffer, 0, count);
                Integer progressVal = (int) ((total * 100) / uploadFileLimit);
                try {
                    this.publishProgress(progressVal);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Runs as soon as every byte is written, before the reply is read. It marks the entry
            // uploaded with the current time, clears the service's busy state and current upload,
            // restarts the service, and wakes any thread waiting on the service's monitor. For an
            // empty file, total and length are both 0, so this block still runs.
            if(uploadFileLimit == total) {
                AppUtils.markUploaded(this.service.getApplicationContext(), this.taskId, "1", AppUtils.getCurrentTime().toString(), uploadPath);
                this.completed = true;
                this.service.uploading = false;
                this.service.notifyStateChange(false);
                this.service.currentUpload = new HashMap<String, String>();
                Intent intent = new Intent(this.service,UploadService.class);
                this.service.startService(intent);
                // notify is only legal while holding the object's monitor, and would throw
                // IllegalMonitorStateException otherwise.
                synchronized (this.service) {
                    this.service.notify();
                }
            }
            dos.flush();
            dos.close();
            dos = null;
            is = connection.getInputStream();
            if (is != null) {
                StringBuffer buffer1 = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null)
                    // Append it to StringBuffer
                    buffer1.append(line);
                res = buffer1.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }

        }
        return res;
    }

    /**
     * Sends the rest of the file as a chunked PUT to the put endpoint, identified by the session
     * headers. It seeks to uploadedSize and counts progress from there. Example: a 10485760-byte
     * file resumed at 5242880 first reports 5251072*100/10485760 = 50. I/O errors propagate to
     * uploadFileData.
     */
    private String uploadChunked(String serverUrl, Long uploadedSize, File uploadFile, String uploadFileName) throws IOException {

        String res = "ERRROR";
        InputStream is = null;
        DataOutputStream dos = null;
        RandomAccessFile raf = null;
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(serverUrl).openConnection();
            try {
                connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(this.service.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(this.service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException nsae) {
                throw new IOException(this.service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException kse) {
                throw new IOException(this.service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException kme) {
                throw new IOException(this.service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            connection.setRequestMethod("PUT");
            connection.setReadTimeout(180000);
            connection.setConnectTimeout(60000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setChunkedStreamingMode(1024);
            connection.setAllowUserInteraction(false);
            connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getAppVersion(this.service.getApplicationContext()) + ")");
            connection.setRequestProperty("upload_id", uploadId);
            connection.setRequestProperty("auth",authKey);
            // Resume from the offset the server already holds
            if(uploadedSize != 0){
                connection.setRequestProperty("Range","bytes="+uploadedSize+"-");
            }
            dos = new DataOutputStream(connection.getOutputStream());
            raf = new RandomAccessFile(uploadFile,"r");
            raf.seek(uploadedSize);
            byte buffer[] = new byte[8192];
            int count=0;
            long total = uploadedSize;
            long uploadFileLimit = uploadFile.length();
            while ((count = raf.read(buffer))>=0 && !stopped) {
                total+=count;
                dos.write(buffer, 0, count);
                Integer progressVal = (int) ((total * 100) / uploadFileLimit);
                try {
                    this.publishProgress(progressVal);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Same completion steps as in uploadSmallFile, run before the server's reply is read.
            if(uploadFileLimit == total) {
                AppUtils.markUploaded(this.service.getApplicationContext(), this.taskId, "1", AppUtils.getCurrentTime().toString(), uploadPath);
                this.completed = true;
                this.service.uploading = false;
                this.service.notifyStateChange(false);
                this.service.currentUpload = new HashMap<String, String>();
                Intent intent = new Intent(this.service,UploadService.class);
                this.service.startService(intent);
                synchronized (this.service) {
                    this.service.notify();
                }
            }
            dos.flush();
            dos.close();
            dos = null;
            is = connection.getInputStream();
            StringBuffer buffer1 = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null)
                buffer1.append(line);
            res = buffer1.toString();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return res;
    }

    /**
     * POSTs upload_id and auth to the given status URL and returns the raw reply, or "" if no
     * stream was returned. An I/O error is rethrown with its own message, or with the
     * connection-error text when it has none, so the "Connection refused" check in
     * checkUploadedSize still sees the original wording.
     */
    private String fetchUploadStatus(String serverUrl) throws IOException {

        String res = "";
        InputStream is = null;

        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(serverUrl).openConnection();
            try {
                connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(this.service.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException nsae) {
                throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException kse) {
                throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException kme) {
                throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            connection.setRequestMethod("POST");
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getAppVersion(this.service.getApplicationContext()) + ")");

            Uri.Builder formBuilder = new Uri.Builder()
                    .appendQueryParameter("upload_id", uploadId)
                    .appendQueryParameter("auth", authKey);

            String query = formBuilder.build().getEncodedQuery();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            is = connection.getInputStream();
            if (is != null) {
                StringBuffer buffer1 = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null)
                    buffer1.append(line);
                res = buffer1.toString();
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so this catch must come first
            // to keep its own type for the caller.
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException io) {
            String err = io.getMessage();
            if(err != null)
                throw new IOException(io.getMessage());
            else
                throw new IOException(this.service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg));
        } finally {
            if(is != null){
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Hands the percentage to the progress HandlerThread in a Bundle under "value", so the service
     * callbacks run there and not on this upload thread.
     */
    private void publishProgress(Integer val) {
        Message msg = this.progressHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("value", val);
        msg.setData(b);
        this.progressHandler.sendMessage(msg);
    }

    /**
     * Loads the queued row for the task with the "0" filter and copies its fields into this
     * object. The task id is passed as the local file path argument. With no row it returns "",
     * which postExecute turns into removing the queued entry.
     */
    private String uploadFile(String taskId) {
        String finalResult = "";
        this.uploadPath = "";
        SharedPreferences appPrefs = AppPrefs.getPreferences();
        String serverAddress = appPrefs.getString("idrive_sync_server_address", "");
        String uid = appPrefs.getString("idrivesync_username", "");
        String pwd = appPrefs.getString("idrivesync_password", "");
        String enc_pwd = appPrefs.getString("encpassword","");
        if(enc_pwd != null && !enc_pwd.equalsIgnoreCase(""))
            enc_pwd = AppUtils.decryptPrivateKey(this.service.getApplicationContext(),enc_pwd);
        String url = "https://" + serverAddress + "/evs/v1/uploadFile";
        this.fileInfo = AppUtils.getUploadFileInfo(this.service.getApplicationContext(), taskId, "0");
        if (this.fileInfo != null) {
            this.fileName = this.fileInfo.get("filename");
            this.uploadFileName = this.fileName;
            this.uploadPath = this.fileInfo.get("uploadpath");
            this.fileSize = this.fileInfo.get("filesize");
            String fileOrientation = this.fileInfo.get("fileornt");
            this.fileMd5 = this.fileInfo.get("filemd5");
            this.fileDate = this.fileInfo.get("filedate");
            String fileLocation = this.fileInfo.get("filelocation");
            finalResult = uploadFileData(url, this.uploadPath, taskId, this.fileSize, this.fileName, uid, pwd, enc_pwd, fileOrientation, this.fileMd5, this.fileDate, fileLocation);
            this.deleteTempFile(this.fileName);
        }
        return finalResult;
    }

    /**
     * The status is set to "started" before any network work. An exception leaves res null, which
     * postExecute passes to the service as a failure.
     */
    private void doUpload() {
        this.service.setUploadStatus(this.taskId, "started");
        String res = null;
        try {
            res = this.uploadFile(this.taskId);
        } catch (Exception e) {
            e.getStackTrace();
        }
        this.postExecute(res);
    }

    /**
     * Stores the session id and key in the queued entry keyed by filePath. It returns whatever
     * updateUploadEntry returns, or 0 if that throws.
     */
    private int saveUploadSession(String filePath, String upId, String upAuth) {
        int res = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("uploadid", upId);
            values.put("uploadauth", upAuth);
            res = AppUtils.updateUploadEntry(this.service.getApplicationContext(), filePath, values);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return res;
    }

    // Files of 5 MB or more go through the resumable upload, smaller ones are posted in one request.
    private String uploadFileData(String tmpUrl, String path, String fileName, String filelistSize,
                                  String uploadFileName, String uid, String pwd,
                                  String enc_pwd, String fileOrient, String md5,
                                  String fileDate, String fileLocation) {
        String response = "";
        SharedPreferences appPrefs = AppPrefs.getPreferences();
        String serverAddress = appPrefs.getString("idrive_sync_server_address", "");
        ContentValues values = new ContentValues();
        values.put("uploadstatus", "started");
        // The queued entry is marked "started" before the file checks, so a file that is then
        // found missing and dropped was still marked.
        AppUtils.updateUploadStatus(this.service.getApplicationContext(), uploadFileName, path, values);
        String url = "https://" + serverAddress + "/evs/put";
        tmpUrl = "https://" + serverAddress + "/evs/v1/postFile";
        String lastUpdateDate = AppUtils.getLastModifiedDate(fileName);
        AppUtils.getCaptureTime(uploadFileName);
        File uploadFile = new File(fileName);
        try {
            // A missing, unreadable or non-regular file drops its queued entry and returns null,
            // which postExecute records as a failure.
            if (uploadFile.exists() && uploadFile.canRead() && uploadFile.isFile()) {
                // The size actually sent is the file's current length, not the size stored in the
                // queue.
                filelistSize = "" + uploadFile.length();
                // The threshold is 5242880 bytes; a file of exactly that size takes the resumable
                // route.
                if(uploadFile.length() >= 5*1024*1024){
                    // A saved session is looked up first with the resuming flag "1", then through
                    // findUploadSession; only when both find nothing is a new upload id requested.
                    ResponsePair rp = this.loadUploadSession(fileName,"1");
                    if (rp == null || rp.first == null) {
                        rp = AppUtils.findUploadSession(this.service.getApplicationContext(), fileName);
                    }
                    if (rp != null && rp.first != null){
                        this.uploadId = rp.first;
                        this.authKey = rp.second;
                        String status = checkUploadedSize();
                        // On "SUCCESS" the upload resumes from the server's offset. An empty
                        // status leaves the response "", so postExecute removes the entry. Any
                        // other status text is passed on as the result.
                        if(status.equalsIgnoreCase("SUCCESS")) {
                            response = uploadChunked(url, this.uploadedSize, uploadFile, uploadFileName);
                        } else if (!status.equals("")) {
                            response = status;
                        }
                    } else {
                        response = this.requestUploadId(filelistSize, path, uploadFileName, fileOrient, fileName, md5, fileDate,"",lastUpdateDate,fileLocation);
                        // A new session always starts at offset 0. If the server already has the
                        // file, the entry is dropped. Any other reply string goes to postExecute
                        // unchanged.
                        if (response.equalsIgnoreCase("SUCCESS")){
                            this.uploadedSize = 0L;
                            response = uploadChunked(url, this.uploadedSize, uploadFile, uploadFileName);
                        } else if (response.equalsIgnoreCase("FILE ALREADY EXISTS")) {
                            dropUpload(uploadFileName, fileName);
                            response = null;
                        }
                    }
                } else {
                    this.uploadedSize = 0L;
                    response = uploadSmallFile(tmpUrl, this.uploadedSize, uploadFile, uploadFileName, filelistSize, md5, fileDate, fileOrient,
                            path, uid, pwd, enc_pwd, lastUpdateDate, fileLocation);
                }
            } else {
                dropUpload(uploadFileName, fileName);
                response = null;
            }

        } catch (IOException io) {
            String err = io.getMessage();
            if (err != null && err.contains("Connection refused")) {
                response = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                response = service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            response = "fail";
        }
        return response;
    }
    /**
     * Called from another thread to stop the current write loop at the next block;
     * package-private, so callers in the same package can cancel.
     */
    void setStopped(boolean stop) {
        this.stopped = stop;
    }


    /**
     * Runs on the progress HandlerThread and forwards each percentage to the service; it does
     * nothing once release has cleared service.
     */
    private class ProgressHandler extends Handler {
        ProgressHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            int progress = msg.getData().getInt("value");
            if (service != null) {
                try {
                    // Values from 1 to 100 are forwarded as they are, and 100 also marks the task
                    // "finished". Anything else, such as the 0 from the first blocks of a large
                    // file, is reported as 1 so the display shows the upload has begun.
                    if (progress > 0 && progress <= 100) {
                        Integer val = Integer.valueOf(progress);
                        service.updateProgress(taskId, val);
                        if(val == 100){
                            service.setUploadStatus(taskId, "finished");
                        }
                        service.broadcastUploadResult(taskId, val, "", uploadPath, uploadFileName,
                                "", fileSize, fileDate);
                    } else {
                        service.updateProgress(taskId, 1);
                        service.broadcastUploadResult(taskId, 1, "", uploadPath, uploadFileName,
                                "", fileSize, fileDate);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The progress handler is built before doUpload because the write loops post to it, and
     * release comes last because it clears the service and quits the looper.
     */
    @Override
    public void run() {
        HandlerThread handlerThread = new HandlerThread("Progress Upload Thread", THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        this.looper = handlerThread.getLooper();
        this.progressHandler = new ProgressHandler(this.looper);
        doUpload();
        this.release();
    }
}
