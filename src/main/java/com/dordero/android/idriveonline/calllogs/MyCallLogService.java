/*
 * Backs up the device call log as one zipped XML file and uploads it whenever the shared
 * upload-category table marks category 5 as current. Each queued intent runs on the IntentService
 * worker thread in a fixed order: check the network, read CallLog.Calls into CallLogInfo objects,
 * write calllogs.xml, store its checksum and zip it, ask the server whether that checksum already
 * exists at the target path, and otherwise post a hand-built multipart upload. A ContentObserver
 * on its own HandlerThread watches the category table and sets the shared cancel flag that every
 * stage polls, while a connectivity receiver sets pauseUpload and may queue the service again.
 * Each completed run passes its result string to handleResult, which notifies the user and tells
 * UploadCategoriesHandler to move on to the next category.
 */
package com.dordero.android.idriveonline.calllogs;

import android.Manifest;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.CallLog;
import android.util.Xml;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.loader.content.CursorLoader;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.interfaces.UpdateProgressInterface;
import com.dordero.android.idriveonline.phone.Compress;
import com.dordero.android.idriveonline.services.CreateBucketDedupClass;
import com.dordero.android.idriveonline.upload.IDriveNotificationHelper;
import com.dordero.android.idriveonline.upload.UploadBinder;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.CategoryStatusClass;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.UploadCategoriesHandler;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlSerializer;

import permissions.dispatcher.PermissionUtils;

/**
 * IntentService hands intents to one worker thread in turn, so the pipeline methods below never
 * run concurrently with each other; isCalllogsCancelled, pauseUpload and progress are the fields
 * also written from the observer thread or the main-thread receiver.
 */
public class MyCallLogService extends IntentService {
private String TAG = MyCallLogService.class.getSimpleName();
    private CategoryStatusClass categoryStatusClass;
    private CursorLoader mCursorLoader = null;
    private Context mContext;
    /**
     * Set by the observer when the category-5 row stops being current or reaches status 3, and
     * cleared again when that row is current with another status; checkStatus returns it between
     * stages and before every upload block.
     */
    private boolean isCalllogsCancelled = false;
    /**
     * Overwritten in onCreate with Utility.getDeviceID; it names the archive "<deviceId>.zip" in
     * the calllogs directory and must stay the same between zipping, uploading and result
     * handling.
     */
    private String deviceId = "abc";
    /**
     * Byte size of the archive, captured just before streaming so publishProgress can turn bytes
     * sent into a percentage.
     */
    private long contentLength;
    /**
     * Only one listener is held; addListener replaces any earlier one, and setProgress skips the
     * callback while it is null.
     */
    private UpdateProgressInterface updateProgressInterface = null;
    private int progress = 0;

    private HandlerThread mHandlerThread = null;
    private MyObserver myObserver = null;
    /**
     * Remote folder, computed lazily by the first method that needs it and then kept for the life
     * of this service instance, so later runs reuse it even if the dedup preference changes.
     */
    private String strXmlUploadPath = null;
    private SharedPreferences settings;
    private  IDriveNotificationHelper mIDriveNotificationHelper;
    /**
     * Both permissions must be granted before the call log is read; otherwise the result is
     * "Permission Disabled", which showNotification reports as a failed backup.
     */
    private String[] callLogsPermissions ={ Manifest.permission.READ_CALL_LOG,Manifest.permission.WRITE_CALL_LOG};
    /**
     * Created in onCreate, which runs on the main thread, so the Toasts posted through it from the
     * worker thread are shown on the main looper.
     */
    private Handler mHandler;
    private NetworkChangeReceiver networkChangeReceiver;
    private IntentFilter networkIntentFilter;
    /**
     * Written by networkCheck and by the receiver; when true, startCallLogHandling skips the whole
     * backup and marks category 5 as having no internet.
     */
    private boolean pauseUpload = false;
    private  IDriveNotificationHelper mNotificationHelper_networkchange = null;
    /**
     * Loaded from resources in onCreate and used only as notification text for the two pause
     * cases.
     */
    private String PAUSE_REASON_ENABLE_CELLULAR = "";
    private String PAUSE_REASON_NETWORK = "";

    public MyCallLogService(String name){

        super(name);
    }
    /**
     * The system creates an IntentService through its no-argument constructor; the worker thread
     * is named after the class.
     */
    public MyCallLogService(){
        super(MyCallLogService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The connectivity receiver is registered on the application context; onDestroy
        // unregisters it from that same context, which is required for the unregister call to
        // match.
        registerReceiver();
        settings = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        mIDriveNotificationHelper = IDriveNotificationHelper.getInstance();

        mContext = getApplicationContext();
        deviceId = Utility.getDeviceID(mContext);
        categoryStatusClass = CategoryStatusClass.getInstance();
        mHandler = new Handler();
        mNotificationHelper_networkchange = IDriveNotificationHelper.getInstance();
        PAUSE_REASON_ENABLE_CELLULAR = getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data);
        PAUSE_REASON_NETWORK = getApplicationContext().getResources().getString(R.string.internet_connection_not_available);
        // The observer gets its own HandlerThread so its onChange callbacks run even while the
        // worker thread is blocked in a query or network I/O, which lets a cancellation take
        // effect mid-upload.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        myObserver = new MyObserver(new Handler(mHandlerThread.getLooper()));
        // notifyForDescendants is true, so a change to any row under the category table URI
        // triggers a fresh cancellation check.
        getContentResolver().registerContentObserver(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, true, myObserver);
        // With redelivery on, the system re-sends the last intent if the process is killed before
        // onHandleIntent returns.
        setIntentRedelivery(true);

    }

    private void registerReceiver() {
        networkIntentFilter = new IntentFilter();
        networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        networkChangeReceiver = new NetworkChangeReceiver();
        if (networkChangeReceiver != null && networkIntentFilter != null)
            getApplicationContext().registerReceiver(networkChangeReceiver, networkIntentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new UploadBinder<MyCallLogService>(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int uploadingCategory = -1;
        uploadingCategory = getCurrentlyUploadingCategory(mContext);
        if(uploadingCategory == 5){
            if(Utility.isOnline1(getApplicationContext())){
                mIDriveNotificationHelper.showCCSCProgressNotification(mContext, 5, 0);
                startCallLogHandling();
            }else {
                Utility.updateStausForNoInternet(getApplicationContext(),5);
            }

        }else if(uploadingCategory == -1){
            AppLogger.log(mContext, TAG + ":onHandleIntent(): not calllogs");
            UploadCategoriesHandler  uploadCategoriesHandler = new UploadCategoriesHandler(mContext);
            uploadCategoriesHandler.removeCurrentAndProcessNext();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // All cleanup shares one try, so an exception in an earlier step skips the later ones;
            // getCalllogsDirectory may also recreate the folder just to empty it.
            deleteCalllogsZipFile();
            unregisterReceiver();
            if (myObserver != null) {
            getContentResolver().unregisterContentObserver(myObserver);
            }
            mHandlerThread.quit();

        }catch(Exception e){
            e.printStackTrace();
        }
       }

    private void unregisterReceiver() {
        getApplicationContext().unregisterReceiver(networkChangeReceiver);
    }

    /**
     * Each stage runs only if the previous one produced the expected value and the cancel flag is
     * still clear; any non-SUCCESS text from generation goes straight to handleResult. Example:
     * generation returns SUCCESS and the server already has the checksum, so result becomes "FILE
     * ALREADY EXISTS", no upload is made, and handleResult reports the backup as up to date.
     */
    private void startCallLogHandling() {
        // networkCheck only sets pauseUpload when category 5 is current; for any other category
        // the previous value of pauseUpload stands.
        networkCheck();
        if(pauseUpload){
            AppLogger.log(getApplicationContext(), TAG + " :: Network check failed ");
            Utility.updateStausForNoInternet(getApplicationContext(),5);

        }else {
            // Removes any earlier pause notification before starting, since the network check has
            // just passed.
            mIDriveNotificationHelper.cancelSpecialNotification(getApplicationContext());
            AppLogger.log(mContext, TAG + ":start Calllogs Handling");
            String result = "";
            boolean isExist;
            // Generation reads the call log, so it is attempted only with both permissions; the
            // cancel flag is checked again inside generateCallLogXmlForUpload.
            if (PermissionUtils.hasSelfPermissions(this, callLogsPermissions)) {
                result = generateCallLogXmlForUpload();
            } else {
                AppLogger.log(mContext, TAG + ": Calllogs permission denied");
                result = "Permission Disabled";
            }
            if (result.equalsIgnoreCase("SUCCESS")) {
                AppLogger.log(mContext, TAG + ": calllogs.xml generated successfully");
                // The existence check needs the checksum stored during generation, so it can only
                // run after a SUCCESS from that step.
                isExist = isFileExist();
                if (!checkStatus()) {
                    if (isExist) {
                        AppLogger.log(mContext, TAG + ": calllogs.xml already exist");
                        result = "FILE ALREADY EXISTS";
                    } else {
                        // On logout the method returns without calling handleResult, so no
                        // notification is shown and the category queue is not advanced from here.
                        if (Utility.islogout) {
                            return;
                        }
                        // Checked again because the existence request can take up to its timeouts
                        // while the observer may set the cancel flag.
                        if (!checkStatus()) {
                            result = startCallLogUpload();
                        } else {
                            result = getResources().getString(R.string.CANCELLED);
                            AppLogger.log(mContext, TAG + ": startCallLogHandling() 1 Calendar upload cancelled");
                        }
                    }
                } else {
                    result = getResources().getString(R.string.CANCELLED);
                    AppLogger.log(mContext, TAG + ": startCallLogHandling() 2 Calendar upload cancelled");
                }
            }
            handleResult(result);
        }
        }

    /**
     * Returns the generation result, or the cancelled resource text without touching the call log
     * when the flag is already set.
     */
    private String generateCallLogXmlForUpload() {
        String result = "";
        if (!checkStatus()) {
            result = startGeneratingCallLogXml();
        } else {
            result = getResources().getString(R.string.CANCELLED);
        }
        return result;
    }

    /**
     * Reads account settings, fixes the upload path if still unset, and asks the server whether
     * the current checksum is already stored there. Returns false when cancelled or when the
     * request fails, so callers re-check checkStatus before uploading.
     */
    private boolean isFileExist() {
        boolean isExist = false;
        String strHashKey;
        String userName = "";
        String deviceID = "";
        String strServerName = "";
        String dedup = "no";
        userName = settings.getString("username", "");
        strServerName = settings.getString("servername", "");
        dedup = settings.getString("dedup", "no");
        deviceID = settings.getString("device_id_byserver", "");
        if (strXmlUploadPath == null) {
            strXmlUploadPath = "";
            // A dedup value of "yes" uses a shared folder; any other value adds a segment from
            // Utility.getdeviceModel_deviceId before the folder name.
            if (dedup.equalsIgnoreCase("yes"))
                strXmlUploadPath = "/Call Logs/";
            else {
                strXmlUploadPath = "/"+Utility.getdeviceModel_deviceId(mContext)+"/Call Logs/";
            }
        }

        // The existence check and the upload use the same endpoint; the check differs by sending
        // only headers and no body.
        String hostUrl = "https://" + strServerName + "/evs/uploadFile";
        // This is the checksum generateXml computed from calllogs.xml, not from the zip, so it is
        // only valid after a successful generation in this process.
        strHashKey = UtilityBackupAll.getHashkeyCalllogs();


        if (!checkStatus()) {
            //Check file existence on server
            if (hitServerForFileExistCheck(hostUrl, strXmlUploadPath, strHashKey,userName,dedup,deviceID))
                isExist = true;
        } else {
            isExist = false;
        }
        return isExist;
    }

    /**
     * Reads credentials, decrypts the stored key, fixes the upload path if still unset, and
     * streams the archive through uploadToServer_zip. Returns the server result, or the cancelled
     * text if the flag was set beforehand.
     */
    private String startCallLogUpload(){
        AppLogger.log(mContext, TAG + ":" + "startCallLogUpload");
        String pvtKey;

        String result = "";

        // Must match the path zipFile writes: <files dir>/calllogs/<deviceId>.zip.
        String strXmlFilePath = getCalllogsDirectory() + File.separator + deviceId + ".zip";


        // Example: ".../calllogs/dev1.zip" gives "dev1.zip", which is URL-encoded below and used
        // as the multipart filename.
        String strName = strXmlFilePath.substring(strXmlFilePath.lastIndexOf(File.separator) + 1);

        String userName =settings.getString("username", "");
        String strServerName = settings.getString("servername", "");
        String strPwd = settings.getString("password", "");
        String encPvtKey = settings.getString("encpassword", "");
        // A stored encrypted key is replaced by its decrypted form; an empty value stays empty and
        // the pvtkey part is then left out of the request.
        if (encPvtKey != null && !encPvtKey.equalsIgnoreCase("")) {
            pvtKey = Utility.getDecryptedPvtKey(mContext, encPvtKey);
            encPvtKey = pvtKey;
        }
        String dedup = settings.getString("dedup", "no");
        String deviceIDbyServer = settings.getString("device_id_byserver", "");
        if (strXmlUploadPath == null) {
            strXmlUploadPath = "";
            if (dedup.equalsIgnoreCase("yes"))
                strXmlUploadPath = "/Call Logs/";
            else {
                strXmlUploadPath = "/"+Utility.getdeviceModel_deviceId(mContext)+"/Call Logs/";
            }
        }

        String hostUrl = "https://" + strServerName + "/evs/uploadFile";
        String encodedFileName = "";
        try {
            // If UTF-8 encoding throws, the filename falls back to an empty string and the upload
            // still proceeds.
            encodedFileName = URLEncoder.encode(strName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedFileName = "";
            e.printStackTrace();
        }
        // Sent as Photo_MD5 both as a header and as a form part, so it must be the same value the
        // existence check used.
        String strHashCodeApple = UtilityBackupAll.getHashkeyCalllogs();

        if (!checkStatus()) {
            //Upload file to server
            result = uploadToServer_zip(hostUrl, strXmlUploadPath, encodedFileName,userName, strPwd, encPvtKey, strHashCodeApple,strXmlFilePath,dedup,deviceIDbyServer);
            try {
                // With dedup on, an INVALID DEVICE ID reply triggers createBucketDedup; on SUCCESS
                // the whole generate, check and upload sequence runs again and its result replaces
                // this one. An exception here keeps the original result.
                if (dedup.equalsIgnoreCase("yes") && result.equalsIgnoreCase("INVALID DEVICE ID")) {
                    AppLogger.log(mContext, TAG + "INVALID DEVICE ID");
                    CreateBucketDedupClass createBucketDedupClass = new CreateBucketDedupClass();
                    String resultReponseCreateBucket = createBucketDedupClass.createBucketDedup(mContext, false);
                    if (resultReponseCreateBucket.equalsIgnoreCase("SUCCESS")) {
                        // The cancel flag is cleared before the rerun, which then checks it again
                        // at each of its own stages.
                        isCalllogsCancelled = false;
                       result = startCallLogHandlingDeviceDelete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLogger.log(mContext, TAG + ":" + "startCallLogUpload ::uploadToServer_zip result ::"+result);
        } else {
            result = getResources().getString(R.string.CANCELLED);
        }
        return result;
    }

    /**
     * Logout returns at once, skipping the notification and the queue advance at the end.
     * Otherwise it shows the outcome, records SUCCESS or failure in the upload summary, clears the
     * progress notification and always asks UploadCategoriesHandler for the next category.
     * Example: "FILE ALREADY EXISTS" makes no summary call, but the notification still shows up to
     * date and the queue still advances.
     */
    private void handleResult(String result) {
        try {
            String dedup = settings.getString("dedup", "no");
            if (Utility.islogout){
                return;
            }
            showNotification(result);

            // Computes the path only if no earlier stage did, which happens when generation failed
            // before isFileExist ran.
            if(strXmlUploadPath == null){
                strXmlUploadPath = "";
                if (dedup.equalsIgnoreCase("yes"))
                    strXmlUploadPath = "/Contacts/";
                else {
                    strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/Call Logs/";
                }
            }

            String strXmlFilePath = getCalllogsDirectory() + File.separator + deviceId + ".zip";


            // A null or empty result, as returned after a cancelled upload loop, is reported to
            // the summary as a failure.
            if (result != null && !result.equals("")) {

                // Only on SUCCESS is the checksum recorded against the local archive path and
                // upload path through uploadxmlHashcodeToUploadDB.
                if (result.trim().equalsIgnoreCase("SUCCESS")) {
                    String strHashCodeApple = UtilityBackupAll.getHashkeyCalllogs();
                    UtilityBackupAll.uploadxmlHashcodeToUploadDB(getApplicationContext(), strXmlFilePath, strXmlUploadPath, strHashCodeApple);
                    Utility.callUploadsummarytask(getApplicationContext(),"S","16");
                } else if (result.trim().equals("FILE ALREADY EXISTS")) {
                } else if (result.trim().equalsIgnoreCase("Call Logs is empty")) {
                } else {
                    // Every other text, including the cancelled text and server error messages, is
                    // reported to the summary as a failure.
                    Utility.callUploadsummarytask(getApplicationContext(),"F","16");
                }
            }else{
                Utility.callUploadsummarytask(getApplicationContext(),"F","16");
            }
            mIDriveNotificationHelper.clearCCSCNotification(mContext,5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLogger.log(mContext, TAG + " handleResult ---- >>>> " +result);
        // Runs even when the block above threw, because that exception is caught; only the logout
        // return skips it.
        UploadCategoriesHandler  uploadCategoriesHandler = new UploadCategoriesHandler(mContext);
        uploadCategoriesHandler.removeCurrentAndProcessNext();

    }

    /**
     * Marks the row as uploading (status 2), then writes a multipart/form-data body by hand and
     * returns the parsed server reply. Returns "" immediately if cancelled while streaming, "fail"
     * when the reply is empty, and the parser's error message when the reply is ERROR or fail.
     */
    public  String uploadToServer_zip(String strServerAddress, String strUploadPath, String strFileName, String strUserName, String strPwd, String strPvtKey, String strHashCode,String strApplePhotoPath,String dedup,String strDeviceId) {
        updateStausForUploading(5);
            HttpsURLConnection connection = null;
            DataOutputStream outputStream = null;
            // Each part starts with CRLF, "--", the boundary and CRLF, then its headers, a blank
            // line and the value; the first part omits the leading CRLF and the body ends with
            // "--boundary--" at the end of the stream.
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "AaB03x";
            int bytesRead, bufferSize;
            long total = 0;
            byte[] buffer;
            int maxBufferSize = 1024 * 8;
            String strOutMessage = "";
            File sourceFile = new File(strApplePhotoPath);

            FileInputStream fileinputstream = null;

        try {
            // The name is wrapped in quotes here because it is written straight into the
            // Content-Disposition filename parameter.
            strFileName = "\"" + strFileName + "\"";
            URL serverUrl = new URL(strServerAddress);
            connection = (HttpsURLConnection) serverUrl.openConnection();


            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setAllowUserInteraction(false);
            connection.setRequestMethod("POST");
            // Chunked streaming sends the body without buffering it all in memory to compute a
            // Content-Length.
            connection.setChunkedStreamingMode(1024);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8" + "; boundary=" + boundary);
            connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            connection.setRequestProperty("Camera_upload", "Yes");
            // The header path names calllogs.xml even though the body carries the zip archive.
            connection.setRequestProperty("File_path", strUploadPath+"calllogs.xml");
            // device_id is sent both as a header and as a form part, and only when dedup is "yes".
            if ((dedup).equalsIgnoreCase("yes"))
                connection.setRequestProperty("device_id", strDeviceId);

            connection.setRequestProperty("Photo_MD5", strHashCode);
            connection.setRequestProperty("User", strUserName);

            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uid\"" + lineEnd + lineEnd);
            outputStream.writeBytes(strUserName);
            outputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pwd\"" + lineEnd + lineEnd);
            // The password is written as UTF-8 bytes; writeBytes would keep only the low byte of
            // each character and corrupt non-ASCII text.
            outputStream.write(strPwd.getBytes("UTF-8"));

            if (strPvtKey != null && !strPvtKey.equalsIgnoreCase("")) {
                outputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pvtkey\"" + lineEnd + lineEnd);
                outputStream.write(strPvtKey.getBytes("UTF-8"));
            }
            outputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"p\"" + lineEnd + lineEnd);
            outputStream.write(strUploadPath.getBytes("UTF-8"));

            if (dedup.equalsIgnoreCase("yes")) {
                outputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"device_id\"" + lineEnd + lineEnd);
                outputStream.write(strDeviceId.getBytes("UTF-8"));
            }
            outputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"iscontacts\"" + lineEnd + lineEnd);
            outputStream.write("yes".getBytes("UTF-8"));

            outputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Camera_upload\"" + lineEnd + lineEnd);
            outputStream.write("yes".getBytes("UTF-8"));

            outputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Photo_MD5\"" + lineEnd + lineEnd);
            outputStream.write(strHashCode.getBytes("UTF-8"));

            outputStream.writeBytes(lineEnd+twoHyphens + boundary  + lineEnd);
            // Written as UTF-8 bytes for the same reason, since the filename part is arbitrary
            // text.
            outputStream.write(("Content-Disposition: form-data; charset=UTF-8; name=\"definition\"; filename=" + strFileName + lineEnd).getBytes("UTF-8"));
            outputStream.write(("Content-Type: application/octet-stream"+lineEnd+lineEnd).getBytes("UTF-8"));

            fileinputstream = new FileInputStream(sourceFile);
            bufferSize = maxBufferSize;
            buffer = new byte[bufferSize];

            bytesRead = 0;
            total = 0;
            // Captured before the loop so publishProgress has a fixed denominator for this file.
            contentLength = sourceFile.length();
            // Reads up to 8192 bytes at a time until read returns -1; the cancel check before each
            // block returns "" at once, and finally still closes the file and disconnects.
            while ((bytesRead = fileinputstream.read(buffer)) >= 0) {

                if (checkStatus()) {
                    return "";
                }
                outputStream.write(buffer, 0, bytesRead);
                total += bytesRead;
                publishProgress(total);
            }
            outputStream.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);

            // Closing the output stream ends the chunked request body, which must happen before
            // the response can be read.
            outputStream.flush();
            outputStream.close();


            // HttpsURLConnection throws IOException here for error status codes, which the catch
            // below logs, leaving strOutMessage empty.
            InputStream is = connection.getInputStream();


            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder response = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            strOutMessage = response.toString();
            is.close();

        } catch (Exception e) {
            // After any exception strOutMessage is still "", so parsing below turns the result
            // into "fail".
            e.printStackTrace();
            AppLogger.log(mContext, " Exception while transferring calllogs.zip " + e.getMessage());
        } finally {
            if (fileinputstream != null) {
                try {
                    fileinputstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                if (connection != null)
                    connection.disconnect();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // The parser reduces the raw XML reply to one status; example: an empty reply yields
        // "fail", while an ERROR reply yields its error message, which startCallLogUpload and
        // showNotification compare against.
        XMLParser xmlParser = new XMLParser(16, mContext);
        xmlParser.parseDocument(strOutMessage);
        strOutMessage = xmlParser.getResponse();
        String msg = xmlParser.getErrorMessage();
        if (strOutMessage.trim().equals("")) {
            strOutMessage = "fail";
        }
        else if(strOutMessage.trim().equalsIgnoreCase("ERROR") || strOutMessage.trim().equalsIgnoreCase("fail")){
            strOutMessage = msg;
        }
        return strOutMessage;
    }


    /**
     * Turns bytes sent into a whole percentage by integer division. Example: contentLength 20000,
     * first block total 8192 gives 819200 / 20000 = 40. A zero contentLength throws
     * ArithmeticException, which is swallowed, so no progress is shown.
     */
    private void publishProgress(Long bytesRead){
        try{
            int value = (int)((bytesRead * 100) / contentLength);

            setProgress(value);

            mIDriveNotificationHelper.showCCSCProgressNotification(mContext,5, value);

        }catch(Exception e){

        }

    }

    public int getProgress() {
        return progress;
    }

    /**
     * Called on the worker thread, so a registered listener is called back on that thread, not the
     * main thread.
     */
    public void setProgress(int p) {
        this.progress = p;
        if(null != updateProgressInterface)
            this.updateProgressInterface.onUpdateProgress(p);
    }


    /**
     * Sends a bodyless POST carrying the path, checksum, user and, with dedup, the device id as
     * headers, with 60-second connect and read timeouts. Any exception turns the reply into
     * "fail". Returns true only when the parsed error message contains "FILE ALREADY EXISTS".
     */
    private boolean hitServerForFileExistCheck(String hostUrl, String strServerFileExist_Path,String strServerFileExist_Hashcode,String userName,String dedup,String deviceId) {
        // make HTTP requests

        String strOutMessage = "";
        String strServerFileExist;
        InputStream stream = null;
        // Falls back to the application context if onCreate has not yet set mContext.
        if (mContext == null)
            mContext = getApplicationContext();
        try {
            URL serverUrl = new URL(hostUrl);
            HttpsURLConnection serverConnection = (HttpsURLConnection) serverUrl.openConnection();
            serverConnection.setRequestMethod("POST");

            serverConnection.setReadTimeout(60 * 1000);
            serverConnection.setConnectTimeout(60 * 1000);
            serverConnection.setDoInput(true);
            serverConnection.setDoOutput(true);

            serverConnection.setRequestProperty("Camera_upload", "Yes");
            serverConnection.setRequestProperty("File_path", strServerFileExist_Path+"calllogs.xml");
            serverConnection.setRequestProperty("Photo_MD5", strServerFileExist_Hashcode);
            serverConnection.setRequestProperty("User", userName);
            if(dedup.equalsIgnoreCase("yes"))
                serverConnection.setRequestProperty("device_id", deviceId);
            serverConnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            stream = serverConnection.getInputStream();
            if (stream != null) {
                // converting stream data into String
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                strOutMessage = buffer.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            strOutMessage = "fail";
            AppLogger.log(mContext,  TAG + ": Exception in hitServerForFileExistCheck():"+ ex.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        XMLParser xmlParser = new XMLParser(8, mContext);
        xmlParser.parseDocument(strOutMessage);
        strServerFileExist = xmlParser.getErrorMessage();
        if (strServerFileExist.trim().contains("FILE ALREADY EXISTS")) {
            return true;
        } else {
            return false;
        }
    }


    // Generate XML of call logs
    private String startGeneratingCallLogXml() {
        // Marks the row as checking (status 1), reads every call newest first and writes the XML
        // and zip. Returns SUCCESS, the cancelled text, the empty-log text, "unable to create
        // directory", or whatever generateXml returns.
        ArrayList<String> listFiles = new ArrayList<String>();
        ContentResolver cr = mContext.getContentResolver();
        updateStausForChecking(5);

        String[] projection = { CallLog.Calls._ID, CallLog.Calls.TYPE,CallLog.Calls.CACHED_NAME,CallLog.Calls.NUMBER,CallLog.Calls.DATE,CallLog.Calls.DURATION};
        String sortOrder = android.provider.CallLog.Calls.DATE + " DESC";
        // A null cursor is handled the same way as an empty one further down, yielding the
        // empty-log text.
        Cursor calLogCursor = cr.query(CallLog.Calls.CONTENT_URI, projection, null, null, sortOrder);

        String result = "";

        Hashtable<Integer, CallLogInfo> logInfo = new Hashtable<Integer, CallLogInfo>();

        // The count check keeps moveToFirst and the do-while from running on an empty cursor.
        if(calLogCursor != null &&  calLogCursor.getCount()>0){
            int count = 0;
            calLogCursor.moveToFirst();
            do{
                // Breaking on cancellation still closes the cursor below and then takes the
                // cancelled branch.
                if (checkStatus())break;
                try {
                    CallLogInfo callLogInfo = new CallLogInfo();
                    // Columns are read by their projection index: 0 id, 1 type, 2 cached name, 3
                    // number and 5 duration; the date is looked up by column name.
                    callLogInfo.setEventID(calLogCursor.getString(0));
                    String strCallType = calLogCursor.getString(1);
                    // CallLog types 4 (voicemail), 5 (rejected) and 6 (blocked) are written as 1
                    // (incoming); other values pass through unchanged. A null type throws here and
                    // the row is skipped.
                    if(strCallType.equals("4")||strCallType.equals("5")||strCallType.equals("6")){
                        strCallType = "1";
                    }
                    callLogInfo.setCallLogType(strCallType);
                    String strName = calLogCursor.getString(2);
                    // Calls with no cached contact name are stored as "Unknown".
                    if(strName==null){
                        strName="Unknown";
                    }
                    callLogInfo.setName(strName);
                    callLogInfo.setNumber(calLogCursor.getString(3));

                    // An English locale keeps digits ASCII; the pattern gives minute precision in
                    // the device time zone, so seconds are dropped.
                    final Locale locale = new Locale("en");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", locale);
                    long longDate = Long.valueOf(calLogCursor.getString(calLogCursor.getColumnIndex(CallLog.Calls.DATE)));
                    String formattedDate = sdf.format(new Date(longDate));
                    callLogInfo.setDate(formattedDate);
                    callLogInfo.setDuration(calLogCursor.getString(5));

                    // count only grows after a row parses, so a row that throws leaves no gap and
                    // the keys run 1..n, which generateXml relies on. Example: rows 1 and 3 parse
                    // and row 2 throws, giving keys 1 and 2.
                    count++;
                    logInfo.put(count, callLogInfo);
                }catch(Exception e){

                }

            }while (calLogCursor.moveToNext());
            calLogCursor.close();
            // Cancellation is checked again after the cursor loop, so a cancel during reading
            // stops generation before any file is written.
            if (!checkStatus()) {
                result = generateXml(logInfo);
                if (result.equalsIgnoreCase("SUCCESS")) {
                    File fileDir = getCalllogsDirectory();
                    if (fileDir == null) {
                        result = "unable to create directory";
                        return result;
                    }
                    // Only calllogs.xml goes into the archive, which zipFile writes next to it as
                    // <deviceId>.zip.
                    listFiles.add(fileDir + File.separator + "calllogs" + ".xml");
                    zipFile(listFiles);
                }
            } else {
                result = getResources().getString(R.string.CANCELLED);
            }
        }else{
            if (calLogCursor != null) {
                calLogCursor.close();
            }
            result =  getResources().getString(R.string.ERROR_CALLLOGS_EMPTY);

        }
        return result;
    }

    /**
     * Writes a root callLog element with one call element per entry, carrying id, name, type,
     * number, date and duration attributes. Returns SUCCESS only once a checksum of the finished
     * file is stored, "" for an empty table, FAIL on a serializer error, and "unable to create
     * directory" when the file cannot be opened.
     */
    private String generateXml(Hashtable<Integer, CallLogInfo> logInfo) {
        XmlSerializer serializer = Xml.newSerializer();
        File directory = getCalllogsDirectory();
        File file = new File(directory, "calllogs.xml");
        try {
            // A createNewFile failure is only logged; whether the FileOutputStream below can open
            // the file decides the outcome.
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        if (fos == null) {
            return "unable to create directory";
        }

        String response="FAIL";
        if(null !=logInfo && logInfo.size() > 0) {
                try {
                    serializer.setOutput(fos, "UTF-8");
                    serializer.startDocument(null, true);
                    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                    int listSize = logInfo.size();
                    int i = 1;
                    int count =1;
                    // Walks keys 1..n in ascending order, so the XML keeps the newest-first order
                    // of the cursor.
                    while (i<=listSize) {
                        if(count==1) {
                            serializer.startTag("", "callLog");
                        }
                        CallLogInfo eachCallLog = logInfo.get(i);
                        serializer.startTag("", "call");
                        serializer.attribute("", "callLogIdentifier", eachCallLog.getEventID());
                        serializer.attribute("", "name", eachCallLog.getName());
                        serializer.attribute("", "callLogType", eachCallLog.getCallLogType());
                        serializer.attribute("", "number", eachCallLog.getNumber());
                        serializer.attribute("", "date", eachCallLog.getDate());
                        serializer.attribute("", "duration", eachCallLog.getDuration());

                        serializer.endTag("", "call");
                       i++;
                        count++;
                    }
                    // After the loop count equals n + 1, so the closing tag, flush and close run
                    // whenever the loop finishes without throwing.
                    if(count == logInfo.size()+1) {
                        serializer.endTag("", "callLog");
                        serializer.endDocument();
                        serializer.flush();
                        fos.close();
                    }
                    // The checksum is taken after the stream is closed so it covers the complete
                    // file; a null checksum leaves the response as FAIL.
                    String checksum = Utility.getMd5FromFile(file.getAbsolutePath());
                    if (checksum != null) {
                        UtilityBackupAll.sethashkeyCalllogs(checksum);
                        response = "SUCCESS";
                    }
                }catch ( Exception e){
                    response="FAIL";
                }

        }else{
            response ="";
        }
        try {
            // Runs on every path that opened the stream, including after the close above on
            // success.
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return  response;
    }

    /**
     * Writes <calllogs dir>/<deviceId>.zip through Compress; a null or empty list does nothing.
     */
    private void zipFile(ArrayList<String> listOfFiles) {
        if (null != listOfFiles && listOfFiles.size() > 0) {
            File fileDir = getCalllogsDirectory();
            String zipPath = fileDir + File.separator + deviceId + ".zip";
            Compress compress = new Compress(listOfFiles, zipPath);
            compress.zip();
        }
    }

    /**
     * Reads the flag the observer sets; every stage calls this instead of reading the field
     * directly.
     */
    private boolean checkStatus(){
         return isCalllogsCancelled;
    }


    /**
     * Cancels both pause notifications, then maps the result to status text, a Toast or an account
     * action. Only the failed, SUCCESS, FILE ALREADY EXISTS and FAIL branches reach the banner
     * update and finished notification at the end; every other branch returns early. The
     * "statuscallogs" preference is written only when Utility.getCurrentUploadingModule returns 3.
     */
    private void showNotification(String result){
        String msg = "";
        mIDriveNotificationHelper.cancelSpecialNotification(getApplicationContext());
        mNotificationHelper_networkchange.cancelSpecialNotification(getApplicationContext());

        final Locale locale = new Locale("en");
        // English 12-hour timestamp with an AM/PM marker, appended in parentheses to the stored
        // status text.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", locale);

        String formattedDate = sdf.format(new Date());


        SharedPreferences userSettings = getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userSettings.edit();

        int currentUploadingModule = Utility.getCurrentUploadingModule(mContext, 5);

        // A null or empty result, denied permission and a directory failure are all reported as a
        // failed backup.
        if (result == null || result.equals("") || result.equalsIgnoreCase("Permission Disabled") || result.equals("unable to create directory")) {

            categoryStatusClass.setCallogs_status(getResources().getString(R.string.CALLLOGS_BACKUP_FAILED));
            msg= getResources().getString(R.string.CALLLOGS_BACKUP_FAILED);
            if(currentUploadingModule == 3) {
                editor.putString("statuscallogs", getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + formattedDate + ")");
                editor.apply();
            }

        } else {
            if (result.equalsIgnoreCase("SUCCESS")) {

                categoryStatusClass.setCallogs_status(getResources().getString(R.string.CALLLOGS_BACKEDUP));
                msg= getResources().getString(R.string.CALLLOGS_BACKEDUP);

                if(currentUploadingModule == 3) {
                    editor.putString("statuscallogs", getResources().getString(R.string.BACKED_UP) + " (" + formattedDate + ")");
                    editor.apply();
                }


                }
             else if (result.equalsIgnoreCase("FILE ALREADY EXISTS")) {
                categoryStatusClass.setCallogs_status(getResources().getString(R.string.CALLLOGS_BACKUP_UPDODATE));
                msg= getResources().getString(R.string.CALLLOGS_BACKUP_UPDODATE);
                if(currentUploadingModule == 3) {
                    editor.putString("statuscallogs", getResources().getString(R.string.BACKUP_UPDODATE) + " (" + formattedDate + ")");
                    editor.apply();
                }


                } else if (result.equalsIgnoreCase("Upload Cancelled")) {

                categoryStatusClass.setCallogs_status(getResources().getString(R.string.CANCELLED_CALL_LOG_BACKUP));
                if(currentUploadingModule == 3) {
                    editor.putString("statuscallogs", getResources().getString(R.string.CANCELLED_CALL_LOG_BACKUP) + " (" + formattedDate + ")");
                    editor.apply();
                }
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                       Toast.makeText(getApplicationContext(), R.string.CANCELLED_CALL_LOG_BACKUP, Toast.LENGTH_SHORT).show();
                    }
                });
                return;

            } else if (result.equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(mContext, getResources().getString(R.string.MESG_QUOTA_FULL), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (result.equalsIgnoreCase("FAIL")) {

                categoryStatusClass.setCallogs_status(getResources().getString(R.string.CALLLOGS_BACKUP_FAILED));
                msg= getResources().getString(R.string.CALLLOGS_BACKUP_FAILED);
                if(currentUploadingModule == 3) {
                    editor.putString("statuscallogs", getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + formattedDate + ")");
                    editor.apply();
                }

            } else if (result.equalsIgnoreCase("Call Logs is empty")) {

                categoryStatusClass.setCallogs_status(getResources().getString(R.string.ERROR_CALLLOGS_EMPTY));
                if(currentUploadingModule == 3) {
                    editor.putString("statuscallogs", getResources().getString(R.string.ERROR_CALLLOGS_EMPTY) + " (" + formattedDate + ")");
                    editor.apply();
                }
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.ERROR_CALLLOGS_EMPTY, Toast.LENGTH_SHORT).show();
                    }
                });

                return;
            } else if (result.equalsIgnoreCase("invalid username or password") || (result.equalsIgnoreCase("INVALID PASSWORD"))) {

                Utility.deleteAlldata(getApplicationContext());
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (result.contains("INVALID SERVER ADDRESS")) {
                HttpUtils.getServerAddress(settings.getString("username", ""), settings.getString("password", ""), getApplicationContext(), false);
                return;

            } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {

                Utility.deleteAlldata(getApplicationContext());
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
                Utility.deleteAlldata(getApplicationContext());
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (result.contains("you are trying to access a cancelled account")) {
                Utility.deleteAlldata(getApplicationContext());
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (result.contains("ACCOUNT IS BLOCKED")) {
                Utility.deleteAlldata(getApplicationContext());
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.account_blocked, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (result.contains("Your account is temporarily unavailable")) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else {
                return;
            }
        }
        // Reached only by the failed, SUCCESS, up-to-date and FAIL branches above.
        Utility.changeShowBannerSettings(mContext);
        mIDriveNotificationHelper.showCCSCFinishedNotification(mContext, 5,msg);

    }
    /**
     * Returns <files dir>/calllogs, creating it on first use; returns null when mkdir fails, which
     * startGeneratingCallLogXml reports as "unable to create directory".
     */
    private File getCalllogsDirectory() {
        File fileDir = getFilesDir();
        File directory = new File(fileDir, "calllogs");
        if (!directory.exists()) {
            if (directory.mkdir()) {
                return directory;
            } else
                return null;
        }
        return directory;
    }

    /**
     * Called from onDestroy, so the XML and zip are removed whenever the service stops, whether or
     * not the upload succeeded.
     */
    private void deleteCalllogsZipFile() {
        File directory = getCalllogsDirectory();
        if(directory != null) {
            // Removes the generated files, then schedules the directory for deletion when the VM exits.
            File[] files = directory.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            directory.deleteOnExit();
        }
    }

    /**
     * The where clause matches both the category and the current-upload flag, so only the row
     * being processed now gets status 1.
     */
    private void updateStausForChecking(int uploadCategory){
        ContentValues values = new ContentValues();
        String where = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
                + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] selectionArgs = new String[] {String.valueOf(uploadCategory),
                String.valueOf(1)};
        values.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 1);
        getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, values, where, selectionArgs);

    }

    /**
     * Same row selection as updateStausForChecking, setting status 2 just before the upload
     * starts.
     */
    private void updateStausForUploading(int uploadCategory){
        ContentValues values = new ContentValues();
        String where = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
                + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] selectionArgs = new String[] {String.valueOf(uploadCategory),
                String.valueOf(1)};
        values.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 2);
        getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, values, where, selectionArgs);

    }
    /**
     * Registers the single progress listener that setProgress calls; passing a new listener
     * replaces the old one.
     */
    public void addListener(UpdateProgressInterface listener) {
        this.updateProgressInterface = listener;
    }

    /**
     * Both onChange overloads re-run the same query, and both run on the HandlerThread looper
     * given in onCreate.
     */
    private class MyObserver extends ContentObserver {

        MyObserver(Handler handler) {
            super(handler);

        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            isCalllogsCurrentUploadingCategory(mContext);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            isCalllogsCurrentUploadingCategory(mContext);
        }

    }

    /**
     * Sets the cancel flag when no row has category 5, the current flag 1 and a status other than
     * 3; otherwise it clears the flag, so the flag can return to false if the row becomes current
     * again. A failed query leaves the flag unchanged. Example: another category becomes current,
     * the query finds no row, and the running upload stops at its next block.
     */
    private void  isCalllogsCurrentUploadingCategory(Context mContext) {

        Cursor cr = null;
        try {
            String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
                    + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ? AND "
                    + Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " <> ?";
            String[] selectionArgs = new String[] { String.valueOf(5),
                    String.valueOf(1), String.valueOf(3)};
            cr = mContext.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, selection, selectionArgs,
                    null);
            if (cr == null || cr.getCount() <= 0)
                isCalllogsCancelled = true;
            else
                isCalllogsCancelled = false;

        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if (cr != null) {
                cr.close();
            }
        }
    }

    /**
     * Repeats the generate, existence check and upload sequence for the retry in
     * startCallLogUpload, without the network check, the logout check or handleResult; the caller
     * receives its result. Both permissions are checked one by one through ActivityCompat.
     */
    private String startCallLogHandlingDeviceDelete() {

        boolean isExist;
        String result = "";


            if (ActivityCompat.checkSelfPermission(this, callLogsPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, callLogsPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                result = generateCallLogXmlForUpload();

            } else {
                result = "Permission Disabled";

            }
        AppLogger.log(getApplicationContext(), "start CallLog Handling ---->"+ result);
        if (result.equalsIgnoreCase("SUCCESS")) {
            isExist = isFileExist();
            if (!checkStatus()) {
                if (isExist) {
                    result = "FILE ALREADY EXISTS";
                } else {
                    if (!checkStatus()) {
                        result = startCallLogUpload();
                    } else {
                        result = getResources().getString(R.string.CANCELLED);
                    }
                }
            } else {
                result = getResources().getString(R.string.CANCELLED);
        }
    }
        return result;

}

    /**
     * Returns the category column of the first row flagged as current, or -1 when there is none or
     * the query throws; onHandleIntent, networkCheck and the receiver all branch on this value.
     */
    int getCurrentlyUploadingCategory(Context mContext) {

        int uploadCategory = -1;
        Cursor cr = null;
        try {

            String selection = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
            String[] selectionArgs = new String[] { String.valueOf(1)};

            cr = mContext.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, selection, selectionArgs,
                    null);

            if (cr != null && cr.getCount() > 0) {
                if (cr.moveToFirst()) {
                    uploadCategory = cr.getInt(cr.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
                }
            }



        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if (cr != null) {
                cr.close();
            }
        }
        return uploadCategory;
    }

    /**
     * Returns the type of the active network, or null when no network is active or the lookup
     * throws.
     */
    private Integer getNetworkType() {
        try {

            final ConnectivityManager manager = (ConnectivityManager) getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if(networkInfo != null) {
                return networkInfo.getType();
            }

        }catch(Exception e){}


        return null;
    }



    /**
     * A null type counts as not Wi-Fi, so an offline device takes the non-Wi-Fi branch wherever
     * this is called.
     */
    private boolean isCurrentlyUsingWifi() {

        Integer network = getNetworkType();
        return (network != null) ? network.equals(ConnectivityManager.TYPE_WIFI) : false;
    }

    /**
     * Reads the per-user preference file; any UploadMethod value containing "data" allows cellular
     * uploads, and the empty default does not.
     */
    private boolean shouldUploadInDataPlan() {

        SharedPreferences settings = getSharedPreferences(Utility.getPreferenceNameWithUsername(this), Context.MODE_PRIVATE);
        String netPreferences = settings.getString("UploadMethod","");

        if(netPreferences.contains("data")) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Runs only when category 5 is current: Wi-Fi clears the pause, offline sets it, and cellular
     * clears it only if data uploads are allowed, otherwise it sets it and posts the
     * Wi-Fi/cellular notification. On an allowed cellular link it also calls startService, which
     * queues another intent behind the current one.
     */
    private void networkCheck() {

        int currentlyUploadingCategory = getCurrentlyUploadingCategory(mContext);
        if (currentlyUploadingCategory == 5) {
            if (Utility.isOnline(getApplicationContext()) == true) {
                if (!isCurrentlyUsingWifi() ) {
                    if(shouldUploadInDataPlan()) {
                        pauseUpload = false;
                        Intent intent1 = new Intent(getApplicationContext(), MyCallLogService.class);
                        getApplicationContext().startService(intent1);
                    } else {
                        pauseUpload = true;
                        if (mNotificationHelper_networkchange != null) {
                            mNotificationHelper_networkchange.createWifiCellularNotification(getApplicationContext(), PAUSE_REASON_ENABLE_CELLULAR);
                        }

                    }
                } else {
                    pauseUpload = false;
                    return;
                }
            } else {
                pauseUpload = true;
            }
        }
    }

    /**
     * Applies the same rules as networkCheck on each connectivity broadcast, but also starts the
     * service on Wi-Fi and posts the no-network notification when offline. Any exception is
     * swallowed, so a failed query simply ignores that broadcast.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                int currentlyUploadingCategory = getCurrentlyUploadingCategory(mContext);
                if (currentlyUploadingCategory == 5) {
                    if(Utility.isOnline(getApplicationContext())){
                        if (!isCurrentlyUsingWifi() ){
                            if(shouldUploadInDataPlan()) {
                                pauseUpload = false;
                                Intent intent1 = new Intent(getApplicationContext(), MyCallLogService.class);
                                getApplicationContext().startService(intent1);
                            }else {
                                pauseUpload = true;
                                if (mNotificationHelper_networkchange != null) {
                                    mNotificationHelper_networkchange.createWifiCellularNotification(getApplicationContext(), PAUSE_REASON_ENABLE_CELLULAR);
                                }

                            }

                        }else {

                            if (pauseUpload) {
                                pauseUpload = false;
                            } else {
                                pauseUpload = false;
                            }
                            Intent intent1 = new Intent(getApplicationContext(), MyCallLogService.class);
                            getApplicationContext().startService(intent1);
                        }
                    }else {
                        pauseUpload = true;
                        if (mNotificationHelper_networkchange != null) {

                            mNotificationHelper_networkchange.createSpecialNotification(getApplicationContext(), PAUSE_REASON_NETWORK);
                        }

                    }

                }
            }catch (Exception e){

            }

        }
    }
}
