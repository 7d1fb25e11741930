/*
 * Backs up the device's calendar events to the account's server as a background IntentService that
 * handles one queued upload category at a time. Each start intent checks that the queue's current
 * category is code 3 and checks connectivity. It then reads non-deleted events and their reminders
 * from the calendar provider, writes them to events.xml, zips it, and asks the server whether a
 * file with the same MD5 is already stored; if not, it posts the zip as a multipart form. The
 * outcome string becomes a status, a notification and an upload summary, and then the queue moves
 * on. A content observer on a separate thread watches the category table and sets a volatile
 * cancel flag that every long step polls.
 */
package com.dordero.android.idriveonline.phone;

import android.Manifest;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.util.Xml;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.interfaces.UpdateProgressInterface;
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
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlSerializer;

import permissions.dispatcher.PermissionUtils;

/**
 * Work runs on the IntentService worker thread, one intent at a time. The main-thread Handler is
 * used only to show toasts, and the observer's HandlerThread only updates the cancel flag. The
 * same instance keeps its fields between queued intents, so cached values such as the upload path
 * and the retry flag last until the service is destroyed.
 */
public class CalendarService extends IntentService {
    /**
     * Used both as the log prefix and as the name of the observer's HandlerThread.
     */
    private String TAG = CalendarService.class.getSimpleName();
    private Context mContext;
    private SharedPreferences settings;
    private IDriveNotificationHelper mIDriveNotificationHelper = null;
    /**
     * Written by MyObserver on the HandlerThread and read through checkStatus on the worker
     * thread, so it is volatile. It starts false, and only isCalendarCurrentUploadingCategory
     * changes it.
     */
    private volatile boolean isCalendarCancelled = false;
    /**
     * Limits the bucket-recreation retry in startCalendarUpload to one per intent. onHandleIntent
     * clears it before each run, and it is set before the retry starts, so the nested upload
     * cannot retry again.
     */
    private boolean bucketRetried = false;
    /**
     * Replaced in onCreate by the device ID from Utility. It names the zip file, <deviceId>.zip,
     * that zipFile writes and the upload reads.
     */
    private String deviceId = "abc";
    private UpdateProgressInterface updateProgressInterface = null;
    /**
     * Last percentage published for an upload, 0 to 100, readable through getProgress.
     */
    private int progress = 0;
    /**
     * Byte length of the zip being uploaded. It is set just before the send loop and used as the
     * divisor in publishProgress.
     */
    private long contentLength;
    private HandlerThread mHandlerThread = null;
    private MyObserver myObserver = null;
    private CategoryStatusClass categoryStatusClass;
    /**
     * Server folder for the upload, computed once per service instance on first use by
     * isFileExist, startCalendarUpload or handleResult and reused afterwards. A later change of
     * the dedup preference has no effect until the service is recreated.
     */
    private String strXmlUploadPath = null;
    /**
     * Index 0 is the read permission and index 1 the write permission;
     * startCalendarHandlingDeviceDelete checks them by these positions.
     */
    private String[] calendarPermissions = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    /**
     * Created in onCreate, which runs on the main thread, so runnables posted here (the toasts in
     * showNotification) run there rather than on the worker.
     */
    private Handler mHandler;

    // Network state handling
    private boolean pauseUpload = false;
    /**
     * Same helper instance as mIDriveNotificationHelper, kept separately for the pause
     * notifications raised by networkCheck and NetworkChangeReceiver.
     */
    private IDriveNotificationHelper mNotificationHelper_networkchange = null;
    private NetworkChangeReceiver networkChangeReceiver;
    private IntentFilter networkIntentFilter;
    /**
     * Both pause texts are filled from string resources in onCreate and stay empty until then.
     */
    private String PAUSE_REASON_ENABLE_CELLULAR = "";
    private String PAUSE_REASON_NETWORK = "";

    /**
     * IntentService uses the name for its worker thread.
     */
    public CalendarService(String name) {
        super(name);
    }

    /**
     * The no-argument constructor is the one the system uses to create the service.
     */
    public CalendarService() {
        super(CalendarService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered on the application context, so onDestroy must unregister it
        // from that same context.
        registerReceiver();
        settings = getSharedPreferences("IDrivePrefFile",
                Context.MODE_PRIVATE);
        mIDriveNotificationHelper = IDriveNotificationHelper.getInstance();
        mContext = getApplicationContext();
        deviceId = Utility.getDeviceID(mContext);
        categoryStatusClass = CategoryStatusClass.getInstance();
        // A Handler built without a looper binds to the current thread's looper, which in onCreate
        // is the main thread.
        mHandler = new Handler();

        // Initialize mNotificationHelper_networkchange variables for a case when pausing service
        mNotificationHelper_networkchange = IDriveNotificationHelper.getInstance();
        PAUSE_REASON_ENABLE_CELLULAR = getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data);
        PAUSE_REASON_NETWORK = getApplicationContext().getResources().getString(R.string.internet_connection_not_available);

        // The observer's callbacks run on this thread, so the cancel flag can change while
        // onHandleIntent is blocked on network or file work. onDestroy quits the thread.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();

        // Passing true for descendants means a change to any URI under the category table also
        // triggers the observer.
        myObserver = new MyObserver(new Handler(mHandlerThread.getLooper()));
        getContentResolver().registerContentObserver(
                MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
                true, myObserver);

        // With redelivery on, if the process is killed before onHandleIntent returns, the system
        // restarts the service and delivers the same intent again, so an interrupted backup starts
        // over from generation.
        setIntentRedelivery(true);
    }

    /**
     * Listens for connectivity changes for the whole life of the service. NetworkChangeReceiver
     * decides for each change whether to pause the backup or queue another start.
     */
    private void registerReceiver() {
        networkIntentFilter = new IntentFilter();
        networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        networkChangeReceiver = new NetworkChangeReceiver();
        if (networkChangeReceiver != null && networkIntentFilter != null) {
            getApplicationContext().registerReceiver(networkChangeReceiver, networkIntentFilter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new UploadBinder wrapping this service instance.
        return new UploadBinder<>(this);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Reads the queue row flagged as current; -1 means there is no such row or the query
        // failed.
        int currentCategory = getCurrentlyUploadingCategory(mContext);
        if (currentCategory == 3) {
            // This is only a connectivity check; networkCheck repeats it with isOnline and also
            // applies the mobile-data preference.
            if (Utility.isOnline1(getApplicationContext()) == true) {
                // Shows the progress notification at 0 percent before any work starts.
                mIDriveNotificationHelper.showCCSCProgressNotification(mContext, 3, 0);
                bucketRetried = false;
                startCalendarHandling();
            } else {
                Utility.updateStausForNoInternet(getApplicationContext(), 3);
            }
        } else if (currentCategory == -1) {
            // With nothing current, the queue handler is asked to move on. Any other category code
            // leaves the queue untouched here.
            AppLogger.log(mContext, TAG + ":onHandleIntent(): not calendar");
            UploadCategoriesHandler uh = new UploadCategoriesHandler(mContext);
            uh.removeCurrentAndProcessNext();
        }
    }

    @Override
    public void onDestroy() {
        // The cleanup steps run in this order inside one try. An exception from an earlier step
        // skips the later ones; for example, a failing unregister leaves the zip files and the
        // observer in place.
        super.onDestroy();
        try {
            unregisterReceiver();
            deleteCalendarZipFile();
            if (myObserver != null) {
                getContentResolver().unregisterContentObserver(myObserver);
            }
            mHandlerThread.quit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterReceiver() {
        getApplicationContext().unregisterReceiver(networkChangeReceiver);
    }

    /**
     * Drives one backup run: network gate, XML generation, existence check on the server, upload,
     * then handleResult. result starts empty, so an exception thrown during generation is reported
     * as a failure.
     */
    private void startCalendarHandling() {
        String result = "";
        // networkCheck sets pauseUpload only when category 3 is current. Otherwise the value left
        // by an earlier check or by NetworkChangeReceiver is used.
        networkCheck();

        if (pauseUpload == true) {
            AppLogger.log(getApplicationContext(), TAG + " :: Network check failed ");
            Utility.updateStausForNoInternet(getApplicationContext(), 3);
        } else {

            // Clears any paused-network notification before work starts.
            mIDriveNotificationHelper.cancelSpecialNotification(getApplicationContext());
            AppLogger.log(mContext, TAG + ":start Calendar Handling");
            // Both calendar permissions are required. Without them generation is skipped, and
            // showNotification treats "Permission Disabled" as a failed backup.
            if (PermissionUtils.hasSelfPermissions(CalendarService.this, calendarPermissions)) {
                try {
                    result = generateCalendarXmlForUpload();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                AppLogger.log(mContext, TAG + ": Calendar permission denied");
                result = "Permission Disabled";
            }
            // Any result other than SUCCESS, including the cancelled text or the no-events text,
            // goes straight to handleResult.
            if (result.equalsIgnoreCase("SUCCESS")) {
                AppLogger.log(mContext, TAG + ": calendar.xml generated successfully");
                // The existence check must follow generation, because it sends the MD5 that
                // generateXml stored for the new events.xml. A match on the server turns the
                // result into FILE ALREADY EXISTS instead of uploading.
                boolean bFileExist = isFileExist();
                if (!checkStatus()) {
                    if (bFileExist) {
                        AppLogger.log(mContext, TAG + ": calendar.xml already exist");
                        result = "FILE ALREADY EXISTS";
                    } else {
                        // After a logout the run ends here without handleResult, so no
                        // notification, summary or queue advance happens.
                        if (Utility.islogout)
                            return;
                        // Cancellation is checked again because the existence request can block
                        // for up to its connect and read timeouts.
                        if (!checkStatus()) {
                            result = startCalendarUpload();
                        } else {
                            result = getResources().getString(R.string.CANCELLED);
                            AppLogger.log(mContext, TAG + ": startCalendarHandling() 1 Calendar upload cancelled");
                        }
                    }

                } else {
                    result = getResources().getString(R.string.CANCELLED);
                    AppLogger.log(mContext, TAG + ": startCalendarHandling() 2 Calendar upload cancelled");
                }

            }
            // Reached on every path past the network gate except the logout return above.
            handleResult(result);
        }
    }


    /**
     * Returns the cancelled resource text without touching the provider if the cancel flag is
     * already set.
     */
    private String generateCalendarXmlForUpload() {
        String result;
        if (!checkStatus()) {
            result = startGeneratingCalendarXml();
        } else {
            result = getResources().getString(R.string.CANCELLED);
        }
        return result;
    }

    /**
     * Returns true only when the server reports a file with the current calendar MD5 at the upload
     * path. A cancelled run returns false without sending any request.
     */
    private boolean isFileExist() {
        boolean bFileExist = false;
        if (settings == null) {
            settings = getSharedPreferences("IDrivePrefFile",
                    Context.MODE_PRIVATE);
        }
        String uid = settings.getString("username", "");
        String serverAddress = settings.getString("servername", "");
        String dedup = settings.getString("dedup", "no");
        String device_id_byserver = settings.getString("device_id_byserver", "");
        // Dedup accounts use a shared /Calendar/ folder. Others nest it under a per-device folder
        // from getdeviceModel_deviceId, giving /<model_deviceId>/Calendar/.
        if (strXmlUploadPath == null) {
            if (dedup.equalsIgnoreCase("yes")) {
                strXmlUploadPath = "/" + "Calendar" + "/";
            } else {
                strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/" + "Calendar" + "/";
            }
        }
        String server_link_uploadfile = "https://" + serverAddress + "/evs/uploadFile";
        // This is the hash that generateXml stored when it finished events.xml.
        String photomd5 = UtilityBackupAll.getHashkeyCalendar();
        if (!checkStatus()) {
            bFileExist = hitServerForFileExistCheck(server_link_uploadfile, strXmlUploadPath, photomd5, uid, dedup, device_id_byserver);
        }
        return bFileExist;
    }

    /**
     * Sends <filesDir>/calendar/<deviceId>.zip to the uploadFile endpoint. It returns the server's
     * parsed answer, the cancelled text, or "unable to create directory" when the folder cannot be
     * made.
     */
    private String startCalendarUpload() {
        AppLogger.log(mContext, TAG + ":startCalendarUpload");
        File calendarDir = getCalendarDirectory();
        if (calendarDir == null) {
            return "unable to create directory";
        }
        // For a deviceId of d1 this is <filesDir>/calendar/d1.zip, and strzipfilename below
        // becomes d1.zip.
        String strOutputZipFile = calendarDir + File.separator + deviceId + ".zip";
        String strzipfilename = strOutputZipFile.substring(strOutputZipFile.lastIndexOf(File.separator) + 1);
        if (settings == null) {
            settings = getSharedPreferences("IDrivePrefFile",
                    Context.MODE_PRIVATE);
        }
        String uid = settings.getString("username", "");
        String serverAddress = settings.getString("servername", "");
        String pwd = settings.getString("password", "");
        String encpwd = settings.getString("encpassword", "");
        String dedup = settings.getString("dedup", "no");
        String device_id_byserver = settings.getString("device_id_byserver", "");
        if (strXmlUploadPath == null) {
            if (dedup.equalsIgnoreCase("yes")) {
                strXmlUploadPath = "/" + "Calendar" + "/";
            } else {
                strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/" + "Calendar" + "/";
            }
        }
        // A non-empty stored private key is decrypted before sending. An empty value stays empty,
        // and uploadToServer_zip then omits the pvtkey field.
        if (encpwd != null && (!encpwd.equalsIgnoreCase(""))) {
            encpwd = Utility.getDecryptedPvtKey(mContext, encpwd);
        }
        String server_link_uploadfile = "https://" + serverAddress + "/evs/uploadFile";
        // Stays empty if encoding fails, which would send an empty file name.
        String encodedfilename = "";
        try {
            encodedfilename = URLEncoder.encode(strzipfilename, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String photomd5 = UtilityBackupAll.getHashkeyCalendar();
        String response;
        // Checked right before the network request; the send loop checks again for each buffer.
        if (!checkStatus()) {
            response = uploadToServer_zip(server_link_uploadfile, strXmlUploadPath, encodedfilename, uid, pwd, encpwd, photomd5, strOutputZipFile, dedup, device_id_byserver);
            try {
                // With dedup, the first invalid device id makes the service recreate the bucket
                // and, unless cancelled, rerun generation, the existence check and the upload.
                if (dedup.equalsIgnoreCase("yes")) {
                    if (response.equalsIgnoreCase("INVALID DEVICE ID") && !bucketRetried) {
                        bucketRetried = true;

                        AppLogger.log(mContext, TAG + "INVALID DEVICE ID");
                        CreateBucketDedupClass createBucketDedupClass = new CreateBucketDedupClass();
                        // If bucket creation does not return SUCCESS, or a cancel arrives, the
                        // original INVALID DEVICE ID text is kept and shown as the result.
                        // Otherwise the nested run's result replaces it.
                        String successOrFailure = createBucketDedupClass.createBucketDedup(mContext, false);
                        if (successOrFailure.equalsIgnoreCase("SUCCESS") && !isCalendarCancelled) {
                            response = startCalendarHandlingDeviceDelete();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLogger.log(mContext, TAG + ":startCalendarUploaduploadToServer_zip result :: " + response);
        } else {
            response = getResources().getString(R.string.CANCELLED);
        }
        return response;
    }

    /**
     * Turns a result string into user-visible status and an upload summary, and records the
     * uploaded hash on success. It then hands the queue to the next category, which is skipped
     * only by the logout return.
     */
    private void handleResult(String strResult) {

        try {
            // settings is expected to be set by onCreate here. A failure anywhere in this try is
            // only printed, and the queue still advances below.
            String dedup = settings.getString("dedup", "no");
            if (Utility.islogout)
                return;
            showNotification(strResult);
            File calendarDir = getCalendarDirectory();
            String strOutputZipFile = calendarDir + File.separator + deviceId + ".zip";
            if (strXmlUploadPath == null) {
                if (dedup.equalsIgnoreCase("yes")) {
                    strXmlUploadPath = "/" + "Calendar" + "/";
                } else {
                    strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/" + "Calendar" + "/";
                }

            }
            String calendarMd5 = UtilityBackupAll.getHashkeyCalendar();
            // An empty result, such as a cancel inside the send loop or an exception during
            // generation, counts as failed in the summary.
            if (strResult == null || strResult.equals("")) {

                Utility.callUploadsummarytask(getApplicationContext(), "F", "14");

            } else {
                // Only SUCCESS records the zip path, folder and MD5 through
                // uploadxmlHashcodeToUploadDB and sends an S summary. An existing file or the
                // literal no-events text sends no summary at all, and every other text sends an F.
                if (strResult.trim().equalsIgnoreCase("SUCCESS")) {
                    UtilityBackupAll.uploadxmlHashcodeToUploadDB(mContext, strOutputZipFile, strXmlUploadPath, calendarMd5);
                    Utility.callUploadsummarytask(getApplicationContext(), "S", "14");
                } else if (strResult.trim().equals("FILE ALREADY EXISTS") || strResult.trim().equalsIgnoreCase("No Calendar Events found")) {

                } else {

                    Utility.callUploadsummarytask(getApplicationContext(), "F", "14");

                }
            }
            // Clears the category's progress notification whatever the outcome.
            mIDriveNotificationHelper.clearCCSCNotification(mContext, 3);

        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLogger.log(mContext, TAG + " handleResult ---- >>>> " + strResult);
        // Advancing the queue here still runs when the block above threw.
        UploadCategoriesHandler uh = new UploadCategoriesHandler(mContext);
        uh.removeCurrentAndProcessNext();
    }


    /**
     * Posts the zip as multipart/form-data over HTTPS and reduces the reply through XMLParser. It
     * returns the parsed response (such as SUCCESS), the error message when the response is ERROR
     * or fail, "fail" when nothing parses, or an empty string when cancelled mid-send.
     */
    public String uploadToServer_zip(String serverURL, String folderName, String fileName,
                                     String uid, String password,
                                     String encrypted_password, String photoMD5,
                                     String FileToBeTransferred, String dedup, String device_id_byserver) {
        String newLine = "\r\n";
        // Sets the category row's upload status to 2 before connecting.
        updateStausForUploading(3);
        String Hyphens = "--";
        String Boundary = "AaB03x";
        String fname = "\"" + fileName + "\"";
        String lineEnd = newLine;
        // Opening delimiter for the file part. Bboundary below is the closing delimiter with two
        // trailing hyphens, so the body ends with CRLF--AaB03x--CRLF.
        String boundary = Hyphens + Boundary + lineEnd;
        String CDisposition = "Content-Disposition: form-data; charset=UTF-8; name=";
        String CType = "Content-Type: " + "application/octet-stream" + lineEnd;
        String Content_Type = "multipart/form-data; charset=UTF-8; " + "boundary=" + Boundary;
        String serverResponse = "";
        HttpsURLConnection connectionhttps = null;
        DataOutputStream dos;
        String Bboundary = newLine + Hyphens + Boundary + Hyphens + newLine;
        InputStream is = null;
        String type = "File_path";
        String _type = "iscontacts";
        int bytesRead;
        byte[] buffer;
        int maxBufferSize = 8 * 1024;
        FileInputStream fIn = null;
        try {
            URL url = new URL(serverURL);
            connectionhttps = (HttpsURLConnection) url.openConnection();
            // Allow Inputs & Outputs
            connectionhttps.setDoOutput(true);
            connectionhttps.setDoInput(true);
            connectionhttps.setAllowUserInteraction(false);
            // Enable POST method
            connectionhttps.setRequestMethod("POST");
            // Chunked streaming sends the body as it is written, without buffering the whole zip
            // or knowing its length in advance.
            connectionhttps.setChunkedStreamingMode(1024); // Sets the chunk size to 1K.

            // Don't use a cached copy.
            connectionhttps.setUseCaches(false);
            connectionhttps.setRequestProperty("Content-Type", Content_Type);
            connectionhttps.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            connectionhttps.setRequestProperty("Camera_upload", "Yes");
            connectionhttps.setRequestProperty(type, folderName + "calendar.xml");
            if (dedup.equalsIgnoreCase("yes")) {
                connectionhttps.setRequestProperty("device_id", device_id_byserver);
            }
            connectionhttps.setRequestProperty("Photo_MD5", photoMD5);
            connectionhttps.setRequestProperty("User", uid);
            // Create stream for sending.
            dos = new DataOutputStream(connectionhttps.getOutputStream());

            // Form fields follow in a fixed order: uid, pwd, optional pvtkey, p (the folder),
            // device_id for dedup, iscontacts, Camera_upload and Photo_MD5. Each is a boundary
            // line, a disposition header, a blank line and the value, and each following boundary
            // begins with the CRLF that ends the previous value.
            dos.writeBytes(Hyphens + Boundary + newLine);
            dos.writeBytes("Content-Disposition: form-data; name=" + "\"uid\"" + newLine + newLine);
            dos.writeBytes(uid);

            dos.writeBytes(newLine + Hyphens + Boundary + newLine);
            dos.writeBytes(CDisposition + "\"pwd\"" + newLine + newLine);
            dos.write(password.getBytes(StandardCharsets.UTF_8));

            // pvtkey is sent only for a non-null, non-empty decrypted key.
            if (encrypted_password != null && (!(encrypted_password.equalsIgnoreCase("")))) {
                dos.writeBytes(newLine + Hyphens + Boundary + newLine);
                dos.writeBytes(CDisposition + "\"pvtkey\"" + newLine + newLine);
                dos.write(encrypted_password.getBytes(StandardCharsets.UTF_8));
            }

            dos.writeBytes(newLine + Hyphens + Boundary + newLine);
            dos.writeBytes(CDisposition + "\"p\"" + newLine + newLine);
            dos.write(folderName.getBytes(StandardCharsets.UTF_8));
            if (dedup.equalsIgnoreCase("yes")) {
                dos.writeBytes(newLine + Hyphens + Boundary + newLine);
                dos.writeBytes(CDisposition + "\"device_id\"" + newLine + newLine);
                dos.write(device_id_byserver.getBytes(StandardCharsets.UTF_8));
            }

            dos.writeBytes(newLine + Hyphens + Boundary + newLine);
            dos.writeBytes(CDisposition + "\"" + _type + "\"" + newLine + newLine);
            dos.write("yes".getBytes(StandardCharsets.UTF_8));

            dos.writeBytes(newLine + Hyphens + Boundary + newLine);
            dos.writeBytes(CDisposition + "\"" + "Camera_upload" + "\"" + newLine + newLine);
            dos.write("yes".getBytes(StandardCharsets.UTF_8));

            dos.writeBytes(newLine + Hyphens + Boundary + newLine);
            dos.writeBytes(CDisposition + "\"" + "Photo_MD5" + "\"" + newLine + newLine);
            dos.write(photoMD5.getBytes(StandardCharsets.UTF_8));
            // boundary already ends in CRLF, so the file part's disposition header follows
            // directly.
            dos.writeBytes(newLine + boundary);
            // The file field is named definition, and its filename is the URL-encoded zip name in
            // quotes.
            dos.write(("Content-Disposition: form-data; charset=UTF-8; name=" + "\"definition\"" + "; filename=" + fname + newLine).getBytes(StandardCharsets.UTF_8));
            dos.write(CType.getBytes(StandardCharsets.UTF_8));

            File file = new File(FileToBeTransferred);
            fIn = new FileInputStream(file);

            // read the file in fixed-size chunks and write it into the form
            buffer = new byte[maxBufferSize];
            // contentLength is set before sending so percentages are relative to the zip size. For
            // example, 8192 bytes sent of a 32768-byte zip gives 25.
            long length = file.length();
            contentLength = length;
            long publishedLength = 0;
            while ((bytesRead = fIn.read(buffer)) >= 0) {
                if (checkStatus()) {
                    // cancelled: abandon the request without reading a response
                    return "";
                }
                dos.write(buffer, 0, bytesRead);
                publishedLength += bytesRead;
                // Progress is published after each buffer of up to 8 KB.
                publishProgress(publishedLength);
            }

            // Written after the last file byte; it starts with CRLF, so the file content is
            // followed by a line break before the final delimiter.
            dos.writeBytes(Bboundary);

            // close streams
            dos.flush();
            dos.close();
            is = connectionhttps.getInputStream();
            // Joins the whole reply into one string with the line separators dropped.
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String receivedData;
            StringBuilder temp = new StringBuilder();
            while ((receivedData = in.readLine()) != null) {
                temp.append(receivedData);
            }
            serverResponse = temp.toString();
            is.close();
        } catch (Exception ex) {
            AppLogger.log(mContext, " Exception while transferring calendar.zip " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (fIn != null) {
                try {
                    fIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != connectionhttps) {
                try {
                    connectionhttps.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        String error = "";
        // The reply is parsed even after an exception above, in which case serverResponse is still
        // empty.
        XMLParser mXmlParser = new XMLParser(16, mContext);
        mXmlParser.parseDocument(serverResponse);
        String tempresponse = mXmlParser.getResponse();
        error = mXmlParser.getErrorMessage();
        // A blank parsed response becomes "fail", which showNotification maps to a failed backup.
        if (tempresponse.trim().equals("")) {
            serverResponse = "fail";
        } else {
            // For ERROR and fail replies the server's error message is returned instead, so its
            // text can be matched in startCalendarUpload and showNotification.
            if (tempresponse.trim().equalsIgnoreCase("ERROR")) {
                AppLogger.log(mContext, "calender service server response:::" + serverResponse);
                AppLogger.log(mContext, "calender service error message:::" + error);
                return error;
            } else if (tempresponse.trim().equalsIgnoreCase("fail")) {
                AppLogger.log(mContext, "calender service server response:::" + serverResponse);
                AppLogger.log(mContext, "calender service error message:::" + error);
                return error;
            } else {
                return tempresponse;
            }
        }
        return serverResponse;
    }

    /**
     * The percentage uses long arithmetic and truncates; for example, 5000 of 30000 bytes gives
     * 16. Any exception, such as dividing by a zero contentLength, is swallowed so the upload
     * continues.
     */
    private void publishProgress(Long f) {
        try {
            int p = (int) (f * 100 / contentLength);
            setProgress(p);
            mIDriveNotificationHelper.showCCSCProgressNotification(mContext, 3, p);
        } catch (Exception e) {
        }
    }

    /**
     * Holds the last value published by the current or a previous upload; nothing resets it
     * between runs.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * The listener is called on the thread that publishes progress, which during uploads is the
     * service worker.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (updateProgressInterface != null) {
            updateProgressInterface.onUpdateProgress(progress);
        }
    }

    /**
     * Sends a POST with headers only and no body, using the client-certificate socket factory and
     * 60-second timeouts. It returns true only when the parsed error message contains FILE ALREADY
     * EXISTS.
     */
    private boolean hitServerForFileExistCheck(String serverURL, String folderName,
                                               String photomd5, String uid, String dedup, String device_id_byserver) {
        if (mContext == null) {
            mContext = getApplicationContext();
        }
        InputStream is = null;
        String response;
        try {
            HttpsURLConnection connectionhttps;
            URL url = new URL(serverURL);
            connectionhttps = (HttpsURLConnection) url.openConnection();
            try {
                // Any certificate setup exception is rethrown as an IOException with a resource
                // message, which the outer catch turns into a "fail" response.
                connectionhttps.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));

            } catch (CertificateException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            }
            connectionhttps.setRequestMethod("POST");
            connectionhttps.setReadTimeout(60000);
            connectionhttps.setConnectTimeout(60000);
            connectionhttps.setDoInput(true);
            connectionhttps.setDoOutput(true);
            connectionhttps.setRequestProperty("Camera_upload", "Yes");
            connectionhttps.setRequestProperty("File_path", folderName + "calendar.xml");
            connectionhttps.setRequestProperty("Photo_MD5", photomd5);
            connectionhttps.setRequestProperty("User", uid);
            if (dedup.equalsIgnoreCase("yes")) {
                connectionhttps.setRequestProperty("device_id", device_id_byserver);
            }
            connectionhttps.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            is = connectionhttps.getInputStream();
            // getInputStream throws for HTTP error status codes, which also ends in the catch with
            // "fail".
            if (is != null) {
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                String receivedData;
                StringBuilder temp = new StringBuilder();
                while ((receivedData = in.readLine()) != null) {
                    temp.append(receivedData);
                }
                response = temp.toString();
            } else {
                response = "";
            }

        } catch (Exception e) {
            e.printStackTrace();
            response = "fail";
            AppLogger.log(mContext, TAG + ": Exception in hitServerForFileExistCheck():" + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        boolean isFileExist = false;
        XMLParser mXmlParser = new XMLParser(8, mContext);
        mXmlParser.parseDocument(response);
        String tempresponse = mXmlParser.getErrorMessage();
        if (tempresponse.trim().contains("FILE ALREADY EXISTS")) {
            isFileExist = true;
        }
        return isFileExist;
    }


    /**
     * Reads non-deleted events in dtstart order and turns each row into a CalendarInfo with its
     * reminders and parsed recurrence. It then writes events.xml through generateXml and zips it.
     * The result is SUCCESS, the cancelled text, the no-events resource text, "unable to create
     * directory", or whatever else generateXml returns. Only Resources.NotFoundException is caught
     * here; other exceptions reach startCalendarHandling.
     */
    private String startGeneratingCalendarXml() {
        Cursor cursor = null;
        ArrayList<String> minutes_zip = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        String result = null;
        try {
            // Sets the category row's upload status to 1 before the provider is read.
            updateStausForChecking(3);
            result = "";
            String[] EVENT_PROJECTION = new String[]{
                    CalendarContract.Events._ID,
                    CalendarContract.Events.ACCOUNT_TYPE,
                    CalendarContract.Events.ACCOUNT_NAME,
                    CalendarContract.Events.TITLE,
                    CalendarContract.Events.EVENT_LOCATION,
                    CalendarContract.Events.DESCRIPTION,
                    CalendarContract.Events.EVENT_TIMEZONE,
                    CalendarContract.Events.RRULE,
                    CalendarContract.Events.HAS_ALARM,
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND,
                    CalendarContract.Events.CALENDAR_ID,
                    CalendarContract.Events.ALL_DAY
            };

            // The column indexes below, 0 to 12, follow EVENT_PROJECTION's order, so both must
            // change together.
            cursor = getCalendarManagedCursor(EVENT_PROJECTION,
                    CalendarContract.Events.DELETED + "=0", "events");
            // Events are keyed by event ID, while ids keeps the cursor order so the XML lists
            // events by start time.
            Hashtable<String, CalendarInfo> calendarEvents = new Hashtable<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        // A cancel stops reading. The check after the loop then returns the
                        // cancelled text instead of writing a partial file.
                        if (checkStatus()) {
                            break;
                        }
                        CalendarInfo cInfo = new CalendarInfo();
                        cInfo.setEventID(cursor.getString(0));
                        cInfo.setAccountType(cursor.getString(1));
                        try {
                            // Names without @, and null names (which throw here and are caught),
                            // are both written as Phone Calendar.
                            if (cursor.getString(2).contains("@")) {
                                cInfo.setAccountName(cursor.getString(2));
                            } else {
                                cInfo.setAccountName("Phone Calendar");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            cInfo.setAccountName("Phone Calendar");
                        }
                        cInfo.settitle(cursor.getString(3));
                        cInfo.setEventLocation(cursor.getString(4));
                        cInfo.setDescription(cursor.getString(5));
                        cInfo.seteventTimezone(cursor.getString(6));
                        if ((cursor.getString(7) != null) && (cursor.getString(7).length() > 0)) {
                            // split the recurrence rule into its parts
                            String[] rules = cursor.getString(7).split(";");
                            // For example, FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE gives freq 1,
                            // interval 2 and byDay MO,WE. The offsets 5, 9, 6 and 11 skip FREQ=,
                            // INTERVAL=, BYDAY= and BYMONTHDAY=. BYDAY is read against the FREQ
                            // value already seen, so its handling depends on FREQ coming earlier
                            // in the rule.
                            for (int i = 0; i < rules.length; i++) {
                                if (rules[i].contains("FREQ")) {
                                    String s = rules[i].substring(5);
                                    // DAILY, WEEKLY, MONTHLY and YEARLY become 0 to 3; other
                                    // frequencies leave freq unset.
                                    if (s.equalsIgnoreCase("DAILY")) {
                                        cInfo.setFreq(0);
                                    } else if (s.equalsIgnoreCase("WEEKLY")) {
                                        cInfo.setFreq(1);
                                    } else if (s.equalsIgnoreCase("MONTHLY")) {
                                        cInfo.setFreq(2);
                                    } else if (s.equalsIgnoreCase("YEARLY")) {
                                        cInfo.setFreq(3);
                                    }
                                } else if (rules[i].contains("INTERVAL")) {
                                    // A non-numeric interval throws NumberFormatException, which
                                    // the row-level catch turns into skipping the whole event.
                                    cInfo.setInterval(Integer.valueOf(rules[i].substring(9)));
                                } else if (rules[i].contains("BYDAY")) {
                                    // A monthly rule with BYDAY clears both byDay and freq, and so
                                    // does a weekly rule whose list is exactly MO,TU,WE,TH,FR. Any
                                    // other BYDAY list is kept as text.
                                    if (cInfo.getFreq() == 2) {
                                        String weekday = rules[i].substring(6);
                                        if (weekday != null) {
                                            cInfo.setByDay(null);
                                            cInfo.setFreq(null);
                                        }
                                    } else {
                                        if ((cInfo.getFreq() == 1)
                                                && rules[i].substring(6).equalsIgnoreCase("MO,TU,WE,TH,FR")) {
                                            cInfo.setByDay(null);
                                            cInfo.setFreq(null);
                                        } else {
                                            cInfo.setByDay(rules[i].substring(6));
                                        }
                                    }
                                } else if (rules[i].contains("BYMONTHDAY")) {
                                    cInfo.setByDate(rules[i].substring(11));
                                }
                            }

                        }
                        // The raw rule is kept as well, so getRRuleXml writes it even when freq
                        // and byDay were cleared above.
                        cInfo.setRrule(cursor.getString(7));
                        cInfo.setHasAlarm(cursor.getString(8));
                        cInfo.setStartTime(cursor.getLong(9));

                        // A DTEND of 0 is replaced by the start plus one hour; a start of
                        // 1,000,000 ms gives an end of 4,600,000 ms.
                        if (cursor.getLong(10) == 0) {
                            cInfo.setEndTime(cursor.getLong(9) + (60 * 60 * 1000));
                        } else {
                            cInfo.setEndTime(cursor.getLong(10));
                        }
                        cInfo.setCalendarID(cursor.getString(11));
                        cInfo.setAllDay(cursor.getString(12));
                        // Runs one reminders query per event, filling the CalendarInfo in place.
                        getRemainder(cInfo);
                        // An exception on a row drops only that event. If every row fails, the map
                        // stays empty, generateXml returns an empty string, and the run is
                        // reported as failed.
                        calendarEvents.put(cursor.getString(0), cInfo);
                        ids.add(cursor.getString(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } while (cursor.moveToNext());
                if (checkStatus()) {
                    result = getResources().getString(R.string.CANCELLED);
                    return result;
                }
                result = generateXml(calendarEvents, ids);
                if (result.equalsIgnoreCase("SUCCESS")) {
                    File calendarDir = getCalendarDirectory();
                    if (calendarDir == null) {
                        return "unable to create directory";
                    }
                    // Only events.xml goes into the zip. zipFile writes <deviceId>.zip in the same
                    // folder, and its outcome does not change the SUCCESS result.
                    String inFile = calendarDir + File.separator + "events.xml";
                    minutes_zip.add(inFile);
                    zipFile(minutes_zip);
                } else {
                    return result;
                }
            } else {
                // Reached when the cursor is null or empty.
                result = getResources().getString(R.string.ERROR_NO_CALENDAR_EVENTS_FOUND);
            }

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private Cursor getCalendarManagedCursor(String[] projection, String selection,
                                            String tableName) {
        Cursor managedCursor = null;
        Uri calendars = Uri.parse("content://com.android.calendar/" + tableName);

        try {
            if (tableName.equalsIgnoreCase("reminders")) {
                managedCursor = getContentResolver().query(calendars, projection,
                        selection, null, null);
            } else {
                managedCursor = getContentResolver().query(calendars, projection,
                        selection, null, "dtstart");
            }
        } catch (Exception e) {
            return null;
        }
        // A zero-row result is treated like no cursor, which sends the query to the fallback
        // authority.
        if (managedCursor != null) {
            try {
                int cursorCount = managedCursor.getCount();
                if (cursorCount == 0) {
                    managedCursor = null;
                }
            } catch (Exception e) {
                // If counting fails, the first cursor is returned unchecked.
                return managedCursor;
            }
        }
        if (managedCursor == null) {
            // fall back to the legacy calendar provider
            try {
                calendars = Uri.parse("content://calendar/" + tableName);

                if (tableName.equalsIgnoreCase("reminders")) {
                    managedCursor = getContentResolver().query(calendars, projection,
                            selection, null, null);
                } else {
                    managedCursor = getContentResolver().query(calendars, projection,
                            selection, null, "dtstart");
                }
            } catch (Exception e) {
            }
        }

        return managedCursor;

    }

    /**
     * Collects the event's reminder minutes and methods as two parallel lists filled in the same
     * loop, so index i of each describes the same reminder; with no reminders both lists are
     * empty. The lists are set only if no exception occurs, and the returned object is the one
     * passed in.
     */
    private CalendarInfo getRemainder(CalendarInfo cInfo) {
        Cursor cursor = null;
        ArrayList<String> reminderMinutes = new ArrayList<String>();
        ArrayList<String> reminderType = new ArrayList<String>();
        try {
            String[] REMINDER_PROJECTION = new String[]{
                    CalendarContract.Reminders.MINUTES,
                    CalendarContract.Reminders.METHOD
            };

            // The event ID comes from the events cursor's _ID column and is concatenated into the
            // selection.
            cursor = getCalendarManagedCursor(REMINDER_PROJECTION,
                    CalendarContract.Reminders.EVENT_ID + "=" + cInfo.getEventID(),
                    "reminders");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        reminderMinutes.add(cursor.getString(0));
                        reminderType.add(cursor.getString(1));
                    } while (cursor.moveToNext());
                }
            }
            cInfo.setReminderMin(reminderMinutes);
            cInfo.setReminderMethod(reminderType);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cInfo;
    }

    /**
     * Writes events.xml from hand-built strings in ids order and stores its MD5 through
     * sethashkeyCalendar once the last event is written. It returns SUCCESS, or FAIL when no hash
     * comes back, when a write throws, or when the file cannot be opened. It can also return
     * "unable to create directory", or an empty string when there are no events.
     */
    private String generateXml(Hashtable<String, CalendarInfo> calendarEvents,
                               ArrayList<String> ids) {
        String strResult = "";
        File calendarDir = getCalendarDirectory();
        if (calendarDir == null) {
            return "unable to create directory";
        }
        String strOutputXmlFile = calendarDir + File.separator + "events.xml";
        BufferedWriter fileWriter = null;
        try {
            fileWriter = new BufferedWriter(new FileWriter(strOutputXmlFile));
        } catch (IOException e1) {
            return "FAIL";
        }
        StringBuilder sb = new StringBuilder();

        DateFormat.getDateFormat(this);
        DateFormat.getTimeFormat(this);
        strResult = "";

        if (calendarEvents != null && calendarEvents.size() > 0) {
            // write each event to the xml file
            int size = ids.size();
            // The XML header goes out with the first event, and the closing tag, flush and close
            // with the last, so the file is complete only after the final iteration. With two IDs,
            // i=0 writes the header and one event, and i=1 writes the other event, closes the file
            // and hashes it.
            for (int i = 0; i < size; i++) {
                try {
                    if (i == 0) {
                        fileWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\n" + "<" + "events" + ">" + "\n");
                    }
                    CalendarInfo cInfo = calendarEvents.get(ids.get(i));
                    sb.append("<event>" + "\n");
                    sb.append("<calendar>" + "\n");
                    appendXML("calendarType", String.valueOf(cInfo.getCalendarID()), null, sb);
                    appendXML("calendarTitle", cInfo.getAccountName(), null, sb);
                    sb.append("</calendar>" + "\n");
                    appendXML("eventIdentifier", cInfo.getEventID(), null, sb);
                    appendXML("account_type", cInfo.getAccountType(), null, sb);
                    appendXML("title", cInfo.gettitle(), null, sb);
                    appendXML("location", cInfo.getEventLocation(), null, sb);
                    appendXML("notes", cInfo.getDescription(), null, sb);
                    appendXML("startDate", "" + cInfo.getStartTime(), null, sb);
                    appendXML("endDate", "" + cInfo.getEndTime(), null, sb);
                    appendXML("timeZone", cInfo.geteventTimezone(), null, sb);
                    appendXML("isAllDay", String.valueOf(cInfo.getAllDay()), null, sb);
                    getRemainderXml(cInfo, sb);
                    getRRuleXml(cInfo, sb);
                    sb.append("</event>" + "\n");
                    fileWriter.write(sb.toString());
                    // The builder is cleared after each event so it holds only one event's XML at
                    // a time.
                    sb.delete(0, sb.length());
                    if (i == size - 1) {
                        fileWriter.write("</events>" + "\n");
                        fileWriter.flush();
                        fileWriter.close();
                        // The hash is taken after close so it covers the finished file;
                        // isFileExist, startCalendarUpload and handleResult read it back through
                        // getHashkeyCalendar.
                        String retcalendarMDHashkey = Utility.getMd5FromFile(strOutputXmlFile);
                        if (retcalendarMDHashkey != null) {
                            UtilityBackupAll.sethashkeyCalendar(retcalendarMDHashkey);
                            strResult = "SUCCESS";
                        } else {
                            strResult = "FAIL";
                        }
                    }

                } catch (Exception e) {
                    strResult = "FAIL";
                }
            }

            return strResult;
        } else {
            return strResult;
        }
    }

    /**
     * Produces the same document structure as generateXml through an XmlSerializer, which escapes
     * text itself instead of using CDATA sections. It iterates calendarEvents.size() times and
     * looks up ids in order, so ids must hold at least as many entries as the map.
     */
    private String generateXmlWithSerializer(Hashtable<String, CalendarInfo> calendarEvents,
                                             ArrayList<String> ids) {
        String strResult = "";
        XmlSerializer serializer = Xml.newSerializer();
        File calendarDir = getCalendarDirectory();
        if (calendarDir == null) {
            return "unable to create directory";
        }
        String strOutputXmlFile = calendarDir + File.separator + "events.xml";
        BufferedWriter fileWriter = null;
        try {
            fileWriter = new BufferedWriter(new FileWriter(strOutputXmlFile));
        } catch (IOException e1) {
            return "FAIL";
        }

        DateFormat.getDateFormat(this);
        DateFormat.getTimeFormat(this);
        strResult = "";

        if (calendarEvents != null && calendarEvents.size() > 0) {
            int size = calendarEvents.size();
            try {
                serializer.setOutput(fileWriter);
                serializer.startDocument("UTF-8", true);
                serializer.startTag("", "events");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            int index = 0;
            for (int i = 0; i < size; i++) {
                try {
                    CalendarInfo cInfo = calendarEvents.get(ids.get(index));
                    serializer.startTag("", "event");
                    {
                        serializer.startTag("", "calendar");
                        appendXML("calendarType", String.valueOf(cInfo.getCalendarID()), null, serializer);
                        appendXML("calendarTitle", cInfo.getAccountName(), null, serializer);
                        serializer.endTag("", "calendar");
                    }
                    appendXML("eventIdentifier", cInfo.getEventID(), null, serializer);
                    appendXML("account_type", cInfo.getAccountType(), null, serializer);
                    appendXML("title", cInfo.gettitle(), null, serializer);
                    appendXML("location", cInfo.getEventLocation(), null, serializer);
                    appendXML("notes", cInfo.getDescription(), null, serializer);
                    appendXML("startDate", "" + cInfo.getStartTime(), null, serializer);
                    appendXML("endDate", "" + cInfo.getEndTime(), null, serializer);
                    appendXML("timeZone", cInfo.geteventTimezone(), null, serializer);
                    appendXML("isAllDay", String.valueOf(cInfo.getAllDay()), null, serializer);
                    getRemainderXml(cInfo, serializer);
                    getRRuleXml(cInfo, serializer);

                    serializer.endTag("", "event");

                    if (i == size - 1) {
                        serializer.endTag("", "events");
                        serializer.endDocument();
                        fileWriter.flush();
                        fileWriter.close();
                        String retcalendarMDHashkey = Utility.getMd5FromFile(strOutputXmlFile);
                        if (retcalendarMDHashkey != null) {
                            UtilityBackupAll.sethashkeyCalendar(retcalendarMDHashkey);
                            strResult = "SUCCESS";
                        } else {
                            strResult = "FAIL";
                        }
                    }

                } catch (IOException e) {
                    strResult = "FAIL";
                }
                index++;
            }

            return strResult;
        } else {
            return strResult;
        }
    }

    /**
     * Zips the listed files into <filesDir>/calendar/<deviceId>.zip through Compress; a null or
     * empty list writes nothing.
     */
    private void zipFile(ArrayList<String> filesList) {
        if (filesList != null && filesList.size() > 0) {

            File calendarDir = getCalendarDirectory();
            String zip_filePathName = calendarDir + File.separator + deviceId + ".zip";
            Compress cm = new Compress(filesList, zip_filePathName);
            cm.zip();
        }
    }

    /**
     * Single read point for the cancel flag, so every long step sees the value set by the observer
     * thread.
     */
    private boolean checkStatus() {

        return isCalendarCancelled;
    }

    /**
     * Writes <name>value</name> with the value in a CDATA section, or nothing at all when the
     * value is null or blank, so missing fields are simply absent from the XML. A given attribute
     * becomes an id attribute written as is.
     */
    private void appendXML(String name, String value, String attribute,
                           StringBuilder sb) {
        if (value != null && value.trim().length() > 0) {
            if (attribute != null) {
                sb.append("<" + name + " id=\"" + attribute + "\">");
            } else {
                sb.append("<" + name + ">");
            }

            // Each ]]> in the value is split across two CDATA sections so it cannot end the first
            // one early. For example, a]]>b becomes <![CDATA[a]]]]><![CDATA[>b]]>, which reads
            // back as a]]>b.
            sb.append("<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>");
            sb.append("</" + name + ">");
            sb.append("\n");
        }

    }

    /**
     * Serializer form of the method above, with the same null and blank skipping; escaping is left
     * to the serializer, and serializer errors are only printed.
     */
    private void appendXML(String name, String value, String attribute,
                           XmlSerializer serializer) {
        if (value != null && value.trim().length() > 0) {

            try {
                if (attribute != null) {
                    serializer.startTag("", name);
                    serializer.attribute("", "id", attribute);
                } else {
                    serializer.startTag("", name);
                }
                serializer.text(value);
                serializer.endTag("", name);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Writes one <alarm> per reminder minute value, with its method as alarmtype and the offset in
     * seconds. It indexes the method list by the minute list's positions, relying on getRemainder
     * filling both together.
     */
    private void getRemainderXml(CalendarInfo calendarInfo, StringBuilder sb) {
        if (calendarInfo.getReminderMin() != null
                && (calendarInfo.getReminderMin().size()) > 0) {
            ArrayList<String> arr = calendarInfo.getReminderMin();
            ArrayList<String> arrType = calendarInfo.getReminderMethod();
            for (int i = 0; i < arr.size(); i++) {
                sb.append("<alarm>" + "\n");
                appendXML("alarmtype", arrType.get(i), null, sb);
                try {
                    // Minutes become seconds: 15 gives 900. A null or non-numeric value throws
                    // NumberFormatException, and the fallback call with null writes no offset
                    // element.
                    appendXML("relativeOffset", String.valueOf(Long.valueOf(arr.get(i)) * 60), null, sb);
                } catch (NumberFormatException e) {
                    appendXML("relativeOffset", null, null, sb);
                }
                sb.append("</alarm>" + "\n");
            }
        }

    }

    /**
     * Serializer form of the method above, with the same minute-to-second conversion and the same
     * parallel-list assumption.
     */
    private void getRemainderXml(CalendarInfo calendarInfo,
                                 XmlSerializer serializer) {
        try {
            if (calendarInfo.getReminderMin() != null
                    && (calendarInfo.getReminderMin().size()) > 0) {
                ArrayList<String> arr = calendarInfo.getReminderMin();
                ArrayList<String> arrType = calendarInfo.getReminderMethod();
                for (int i = 0; i < arr.size(); i++) {
                    serializer.startTag("", "alarm");
                    {
                        appendXML("alarmtype", arrType.get(i), null, serializer);
                        try {
                            appendXML("relativeOffset", String.valueOf(Long.valueOf(arr.get(i)) * 60), null, serializer);
                        } catch (NumberFormatException e) {
                            appendXML("relativeOffset", null, null, serializer);
                        }
                    }
                    serializer.endTag("", "alarm");
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Emits a <recurrenceRule> only for events with a non-null rule. Each parsed part is turned
     * into text with String.valueOf, and blank parts are dropped by appendXML.
     */
    private void getRRuleXml(CalendarInfo calendarInfo, StringBuilder sb) {

        if (calendarInfo.getRrule() != null) {
            sb.append("<recurrenceRule>" + "\n");
            appendXML("rrule", calendarInfo.getRrule(), null, sb);
            appendXML("frequency", String.valueOf(calendarInfo.getFreq()), null, sb);
            appendXML("interval", String.valueOf(calendarInfo.getInterval()), null, sb);
            appendXML("byDate", String.valueOf(calendarInfo.getByDate()), null, sb);
            appendXML("byDay", String.valueOf(calendarInfo.getByDay()), null, sb);
            sb.append("</recurrenceRule>" + "\n");
        }

    }

    /**
     * Serializer form of getRRuleXml, with serializer errors only printed.
     */
    private void getRRuleXml(CalendarInfo calendarInfo, XmlSerializer serializer) {

        try {
            if (calendarInfo.getRrule() != null) {
                serializer.startTag("", "recurrenceRule");
                {
                    appendXML("rrule", calendarInfo.getRrule(), null, serializer);
                    appendXML("frequency", String.valueOf(calendarInfo.getFreq()), null, serializer);
                    appendXML("interval", String.valueOf(calendarInfo.getInterval()), null, serializer);
                    appendXML("byDate", String.valueOf(calendarInfo.getByDate()), null, serializer);
                    appendXML("byDay", String.valueOf(calendarInfo.getByDay()), null, serializer);
                }
                serializer.endTag("", "recurrenceRule");
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps the backup result to a status text in CategoryStatusClass and a timestamped
     * statuscalendar entry in the per-user preferences. Only null or empty results, Permission
     * Disabled, unable to create directory, SUCCESS, FILE ALREADY EXISTS and FAIL reach the banner
     * and finished notification at the end. The other recognised texts act and return early, and
     * unrecognised texts return with nothing shown.
     */
    private void showNotification(final String result_str) {
        mIDriveNotificationHelper.cancelSpecialNotification(getApplicationContext());
        Locale local = new Locale("en");
        // A fixed English locale keeps the month abbreviation and the AM/PM marker independent of
        // the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", local);
        String localTime = sdf.format(new Date());
        SharedPreferences sharedpreferences = getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        String message = "";
        // The preference entry is written only when this returns 3.
        int current_up_category = Utility.getCurrentUploadingModule(mContext, 3);
        if (result_str == null || result_str.equals("") || result_str.equalsIgnoreCase("Permission Disabled") ||
                result_str.equals("unable to create directory")) {
            categoryStatusClass.setCalendar_status(getResources().getString(R.string.EVENTS_BACKUP_FAILED));
            message = getResources().getString(R.string.EVENTS_BACKUP_FAILED);
            if (current_up_category == 3) {
                editor.putString("statuscalendar", getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + localTime + ")");
                editor.apply();
            }

        } else {
            if (result_str.equalsIgnoreCase("SUCCESS")) {
                categoryStatusClass.setCalendar_status(getResources().getString(R.string.CALENDAR_EVENTS_BACKEDUP_NOTIFICATION));
                message = getResources().getString(R.string.CALENDAR_EVENTS_BACKEDUP_NOTIFICATION);
                if (current_up_category == 3) {
                    editor.putString("statuscalendar", getResources().getString(R.string.BACKED_UP) + " (" + localTime + ")");
                    editor.apply();
                }

            } else if (result_str.equalsIgnoreCase("FILE ALREADY EXISTS")) {
                categoryStatusClass.setCalendar_status(getResources().getString(R.string.EVENTS_UPTODATE));
                message = getResources().getString(R.string.EVENTS_UPTODATE);
                if (current_up_category == 3) {
                    editor.putString("statuscalendar", getResources().getString(R.string.BACKUP_UPDODATE) + " (" + localTime + ")");
                    editor.apply();
                }
            } else if (result_str.equalsIgnoreCase("Upload Cancelled")) {
                categoryStatusClass.setCalendar_status(getResources().getString(R.string.CANCELLED_CALENDAR_BACKUP));
                if (current_up_category == 3) {
                    editor.putString("statuscalendar", getResources().getString(R.string.CANCELLED_CALENDAR_BACKUP) + " (" + localTime + ")");
                    editor.apply();
                }
                // Toasts must run on the main thread, so they are posted to mHandler rather than
                // shown from the worker.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.CANCELLED_CALENDAR_BACKUP, Toast.LENGTH_SHORT).show();
                    }
                });
                return;

            } else if (result_str.equalsIgnoreCase("No Calendar Events found")) {
                categoryStatusClass.setCalendar_status(getResources().getString(R.string.ERROR_NO_CALENDAR_EVENTS_FOUND));
                if (current_up_category == 3) {
                    editor.putString("statuscalendar", getResources().getString(R.string.ERROR_NO_CALENDAR_EVENTS_FOUND) + " (" + localTime + ")");
                    editor.apply();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.ERROR_NO_CALENDAR_EVENTS_FOUND, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (result_str.equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, getResources().getString(R.string.MESG_QUOTA_FULL), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (result_str.equalsIgnoreCase("FAIL")) {
                categoryStatusClass.setCalendar_status(getResources().getString(R.string.EVENTS_BACKUP_FAILED));
                message = getResources().getString(R.string.EVENTS_BACKUP_FAILED);
                if (current_up_category == 3) {
                    editor.putString("statuscalendar", getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + localTime + ")");
                    editor.apply();
                }
            } else {
                // These credential and account errors call Utility.deleteAlldata before the toast.
                // Blocked, not-configured and maintenance messages are matched with contains, and
                // the others by whole text ignoring case.
                if (result_str.equalsIgnoreCase("invalid username or password")
                        || result_str.equalsIgnoreCase("INVALID PASSWORD")) {
                    Utility.deleteAlldata(getApplicationContext());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                } else if (result_str.contains("INVALID SERVER ADDRESS")) {
                    // An invalid server address triggers a new server lookup with the stored
                    // credentials and shows nothing.
                    String uid = settings.getString("username", "");
                    String pwd = settings.getString("password", "");
                    HttpUtils.getServerAddress(uid, pwd, getApplicationContext(), false);
                    return;
                } else if (result_str.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    Utility.deleteAlldata(getApplicationContext());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                } else if (result_str.contains("ACCOUNT NOT YET CONFIGURED")) {
                    Utility.deleteAlldata(getApplicationContext());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                } else if (result_str.equalsIgnoreCase("you are trying to access a cancelled account.")) {
                    Utility.deleteAlldata(getApplicationContext());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                } else if (result_str.contains("ACCOUNT IS BLOCKED")) {
                    Utility.deleteAlldata(getApplicationContext());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.account_blocked, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                } else if (result_str.contains("Your account is temporarily unavailable")) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // Unrecognised texts end here without a status, preference entry or notification.
                return;
            }

        }

        Utility.changeShowBannerSettings(mContext);
        mIDriveNotificationHelper.showCCSCFinishedNotification(mContext, 3, message);

    }

    /**
     * Returns <filesDir>/calendar, creating it on first use. null means mkdir failed, and callers
     * that check for it report "unable to create directory".
     */
    private File getCalendarDirectory() {
        File dir = getFilesDir();
        File file = new File(dir, "calendar");
        if (!file.exists()) {
            if (file.mkdir()) {
                return file;
            } else {
                AppLogger.log(mContext, TAG + ": getCalendarDirectory() unable to create directory");
            }
        } else {
            return file;
        }
        return null;

    }

    /**
     * Deletes the files directly inside the calendar folder, events.xml and the zip, when the
     * service is destroyed; subfolders are not descended into.
     */
    private void deleteCalendarZipFile() {
        File calendarDir = getCalendarDirectory();
        if (calendarDir != null) {
            File[] children = calendarDir.listFiles();
            if (children != null)
                for (File child : children)
                    child.delete();
            // The folder itself is only scheduled for deletion when the VM exits.
            calendarDir.deleteOnExit();
        }
    }

    /**
     * Marks the current row of the given category with upload status 1; rows not flagged current
     * are untouched.
     */
    private void updateStausForChecking(int category) {

        String where = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] whereArgs = {String.valueOf(category), String.valueOf(1)};

        ContentValues contentValues = new ContentValues();
        contentValues.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 1);

        getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, contentValues, where, whereArgs);
    }

    /**
     * Same update as updateStausForChecking, but with upload status 2.
     */
    private void updateStausForUploading(int category) {

        String where = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] whereArgs = {String.valueOf(category), String.valueOf(1)};

        ContentValues contentValues = new ContentValues();
        contentValues.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 2);

        getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, contentValues, where, whereArgs);
    }

    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    public void addListener(UpdateProgressInterface updateProgressInterface) {
        this.updateProgressInterface = updateProgressInterface;
    }

    /**
     * The backup counts as cancelled unless a row exists for category 3 that is flagged current
     * and whose status is not 3. A query exception leaves the flag unchanged.
     */
    private void isCalendarCurrentUploadingCategory(Context context) {
        Cursor cursor = null;
        try {
            String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " <> ?";
            String[] selectionArgs = {String.valueOf(3), String.valueOf(1), String.valueOf(3)};
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, selection, selectionArgs, null);

            if (cursor == null || cursor.getCount() <= 0) {
                isCalendarCancelled = true;
            } else {
                isCalendarCancelled = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

    }

    /**
     * Second run after the bucket is recreated. It repeats startCalendarHandling's permission
     * check, generation, existence check and upload, but without the network gate, the logout
     * check or handleResult, and returns the result to startCalendarUpload.
     */
    private String startCalendarHandlingDeviceDelete() {
        String result;
        if (ActivityCompat.checkSelfPermission(CalendarService.this, calendarPermissions[0]) ==
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(CalendarService.this, calendarPermissions[1]) ==
                        PackageManager.PERMISSION_GRANTED) {
            result = generateCalendarXmlForUpload();
        } else {
            result = "Permission Disabled";
        }
        AppLogger.log(mContext, "start Calendar Handling------>" + result);
        if (result.equalsIgnoreCase("SUCCESS")) {
            boolean bFileExist = isFileExist();
            if (!checkStatus()) {
                if (bFileExist) {
                    result = "FILE ALREADY EXISTS";

                } else {
                    if (!checkStatus()) {
                        result = startCalendarUpload();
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
     * Returns the name column of the first row flagged current, or -1 when no such row exists or
     * the query fails.
     */
    int getCurrentlyUploadingCategory(Context context) {
        int categoryCode = -1;
        Cursor cursor = null;
        try {
            String selection = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
            String[] selectionArgs = {String.valueOf(1)};
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, selection, selectionArgs, null);


            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME);
                    categoryCode = cursor.getInt(columnIndex);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return categoryCode;
    }

    /**
     * Returns the ConnectivityManager type of the active network, or null when there is none or
     * the lookup throws.
     */
    @Nullable
    private Integer getNetworkType() {
        try {
            ConnectivityManager connManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.getType();
            }
            return null;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Only TYPE_WIFI counts; any other active type, or no network, is treated as not Wi-Fi.
     */
    private boolean isCurrentlyUsingWifi() {
        Integer type = getNetworkType();
        return type != null ? type.equals(ConnectivityManager.TYPE_WIFI) : false;
    }

    /**
     * Mobile data is allowed when the per-user UploadMethod preference contains "data". A missing
     * value reads as an empty string and means not allowed.
     */
    private boolean shouldUploadInDataPlan() {
        SharedPreferences sharedpreferences = getSharedPreferences(Utility.getPreferenceNameWithUsername(this),
                Context.MODE_PRIVATE);
        String uploadMethod = sharedpreferences.getString("UploadMethod", "");
        if (uploadMethod.contains("data")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets pauseUpload for startCalendarHandling when category 3 is current. Offline pauses, Wi-Fi
     * proceeds, and mobile data proceeds only if allowed; otherwise a notification asks to enable
     * cellular. When mobile data is allowed it also sends a new start intent, which the
     * IntentService queues behind the current one.
     */
    private void networkCheck() {
        int current_up_category = getCurrentlyUploadingCategory(mContext);

        if (current_up_category == 3) {
            if (Utility.isOnline(getApplicationContext()) == true) {
                // If phone has internet, check the type of connectivity
                // Step1: check if current network is data plan or wifi
                if (isCurrentlyUsingWifi() == false) {
                    // Step 2: If current network is data plan, check preference for upload in data plan and start upload if setting is allowed
                    if (shouldUploadInDataPlan() == true) {
                        pauseUpload = false;
                        Intent i = new Intent(getApplicationContext(), CalendarService.class);
                        getApplicationContext().startService(i);
                    } else {
                        pauseUpload = true;
                        if (mNotificationHelper_networkchange != null)
                            mNotificationHelper_networkchange.createWifiCellularNotification(getApplicationContext(), PAUSE_REASON_ENABLE_CELLULAR);
                    }
                } else {
                    pauseUpload = false;
                }
            } else {
                pauseUpload = true;
            }
        }
    }

    /**
     * Runs on the main thread for each connectivity broadcast while the service exists, and only
     * acts when category 3 is current. On Wi-Fi or allowed mobile data it clears pauseUpload and
     * starts the service again. Disallowed mobile data shows the enable-cellular notification, and
     * no connection shows the no-network notification. Any exception is ignored.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                int current_up_category = getCurrentlyUploadingCategory(mContext);
                if (current_up_category == 3) {
                    if (Utility.isOnline(getApplicationContext()) == true) {
                        // If phone has internet, check the type of connectivity
                        // Step1: check if current network is data plan or wifi
                        if (isCurrentlyUsingWifi() == false) {
                            // Step 2: If current network is data plan, check preference for upload in data plan and start upload if setting is allowed
                            if (shouldUploadInDataPlan() == true) {
                                pauseUpload = false;
                                Intent i = new Intent(getApplicationContext(), CalendarService.class);
                                getApplicationContext().startService(i);
                            } else {
                                pauseUpload = true;
                                if (mNotificationHelper_networkchange != null)
                                    mNotificationHelper_networkchange.createWifiCellularNotification(getApplicationContext(), PAUSE_REASON_ENABLE_CELLULAR);
                            }
                        } else {
                            if (pauseUpload == true) {
                                pauseUpload = false;
                            }

                            pauseUpload = false;
                            // start service
                            getApplicationContext().startService(new Intent(getApplicationContext(), CalendarService.class));
                        }

                    } else {
                        pauseUpload = true;
                        if (mNotificationHelper_networkchange != null)
                            mNotificationHelper_networkchange.createSpecialNotification(getApplicationContext(), PAUSE_REASON_NETWORK);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Re-evaluates the cancel flag on the HandlerThread whenever the category table reports a
     * change.
     */
    private class MyObserver extends ContentObserver {

        MyObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            isCalendarCurrentUploadingCategory(mContext);
        }

        /**
         * The framework's two-argument onChange calls the one-argument one by default, so the
         * super call here reaches the override above and the flag query runs twice per
         * notification.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            isCalendarCurrentUploadingCategory(mContext);
        }
    }
}
