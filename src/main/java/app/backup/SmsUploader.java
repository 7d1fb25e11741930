/*
 * Backs up the phone's text messages to the user's remote account, one run per instance.
 * startUpload checks the network policy and the READ_SMS permission. generateSmsXml then collects
 * conversations and messages from the SMS provider, writeSmsXmlFile turns them into sms.xml and
 * stores its hash, and zipSmsFiles packs the file. isFileExist looks for that hash in the remote
 * folder, and uploadSms and uploadSmsFile send the zip and pass the server's answer to
 * handleResult. handleResult reports the outcome, may rerun once on a device id or token error,
 * and advances the upload queue. A static cancel flag, refreshed by a content observer on the
 * upload category table, is polled between the long steps.
 */
package app.backup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.IDriveApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import listeners.ProgressListener;

import org.xmlpull.v1.XmlSerializer;

import scheduler.TaskScheduler;

import app.permission.PermissionUtils;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.AccountSession;
import app.util.BackupUtility;
import app.util.HttpUtils;
import app.util.UploadCategoriesHandler;
import app.util.UploadColumns;
import android.util.Xml;
import app.calendar.ZipArchiver;
import search.SearchFilesCccsApiClass;
import app.upload2.BucketDedupCreator;
import app.upload3.BackupNotifier;
import com.dordero.android.retrofit.RetrofitUtility;

/**
 * Backs up the phone's SMS under upload category 4. It reads all conversations, writes sms.xml and
 * zips it. It then asks fileMatcher whether the upload name is already in the remote folder, and
 * if not uploads the zip. The constructor registers an observer that handleResult removes, so one
 * instance serves one run. Upload progress arrives through onProgress.
 */
public class SmsUploader implements RetrofitUtility.ProgressListener {

    /**
     * Used as the prefix of this class's log lines and as the name of the observer's
     * HandlerThread.
     */
    private String logTag = " <::::::::::::::: OnSMSUploadClass :::::::::::::::> ";
    /**
     * Obtained from BackupNotifier.getInstance, like mStatusNotifier below; this reference shows
     * and cancels the category 4 progress and result notifications.
     */
    private BackupNotifier __mStatusNotificationHandler = null;
    /**
     * Optional receiver of the percentage that setProgress forwards; while it is null, progress
     * only goes to the notification.
     */
    private ProgressListener progressListener = null;
    /**
     * Last upload percentage set by setProgress, in the range 0 to 100 for normal byte counts.
     */
    private int progress = 0;
    private Context ksysAppContext;
    /**
     * Remote folder for the upload. It stays null until isFileExist, uploadSms or handleResult
     * first computes it, and is then reused for the rest of the instance's life.
     */
    private String sidrsvrDir=null;
    private AccountSession accountSession;
    /**
     * Only READ_SMS is checked before the SMS provider is read.
     */
    private String[] permissions = {Manifest.permission.READ_SMS};
    /**
     * Static, so every SmsUploader instance shares it. It is cleared when a run starts, and the
     * content observer rewrites it on each change to the upload category table. It becomes true
     * when no row has category 4, is_current 1 and a status other than 3. Every long step polls
     * it, which is how a cancel made elsewhere stops this run.
     */
    private static volatile boolean isCancelled = false;
    /**
     * Thread whose looper runs the observer callbacks, so the cancel-flag query never runs on the
     * main thread; handleResult, or startUpload's network failure path, quits it.
     */
    private HandlerThread sysvrhandlerThread = null;
    private SmsChangeObserver smsChangeObserver = null;
    private SharedPreferences spref;
    /**
     * Bound to the main looper, so the Toasts that showResultNotification posts run on the UI
     * thread even though the run itself happens elsewhere.
     */
    private Handler mainHandler;
    /**
     * Base name of the zip, replaced in the constructor by AppUtils.getZipFileName; uploadSms and
     * zipSmsFiles both build "<fileNm>.zip" from it, so they point at the same file.
     */
    private String fileNm="abc";
    private BackupNotifier mStatusNotifier = null;
    private String msgwifi = "";
    /**
     * True means the network check failed and the upload must not start. checkNetwork sets it and
     * startUpload reads it.
     */
    private boolean isNetworkAvailable = false;
    /**
     * True once the upload has been rerun after an invalid token result.
     */
    private boolean tokenRetried = false;
    /**
     * Set the first time an INVALID DEVICE ID answer triggers bucket creation, so a dedup account
     * gets at most one bucket retry per instance.
     */
    private boolean bucketRetried = false;
    /**
     * Performs the remote name search for isFileExist; getMatched is read only after the search
     * thread has finished.
     */
    private SearchFilesCccsApiClass fileMatcher = null;

    /**
     * Constructor.
     *
     * @param context The context of the calling <code>Activity</code>.
     */
    public SmsUploader(Context context) {
        // The context is kept for the whole run; resources, preferences, the content resolver and
        // the SMS provider are all reached through it.
        ksysAppContext = context;
        spref = AppPrefs.getPreferences();
        __mStatusNotificationHandler = BackupNotifier.getInstance();
        fileNm = AppUtils.getZipFileName(ksysAppContext);
        mStatusNotifier = BackupNotifier.getInstance();
        accountSession = AccountSession.getInstance();
        msgwifi = context.getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data);
        mainHandler = new Handler(Looper.getMainLooper());
        sysvrhandlerThread = new HandlerThread(logTag);
        // The thread has to be running before its looper is handed to the observer's Handler,
        // because HandlerThread.getLooper returns null for a thread that has not been started.
        sysvrhandlerThread.start();
        isNetworkAvailable = false;
        // One matcher per instance; isFileExist runs its search and then reads the match result
        // from the same object.
        fileMatcher = new SearchFilesCccsApiClass(context);

        /*
         * Creating the ContentObserver object
         */
        smsChangeObserver = new SmsChangeObserver(new Handler(sysvrhandlerThread.getLooper()));

        /*
         * Registering ContentObserver to detect any change in the Table - UploadCategoryTable
         */
        ksysAppContext.getApplicationContext().getContentResolver().registerContentObserver(
                MyIDriveOnlineProvider.uploadCategoryTableUri, true, smsChangeObserver);
    }

    /**
     * Wrapper Method to call all the methods for handling SMS back up.
     */
    private String handleSmsUpload() {
        // Used only by the device id and token retries. Follows startUpload, but returns the
        // outcome instead of reporting it. The nested uploadSms still reports its own.
        String strResult = "";

        // Checks the single READ_SMS entry through ContextCompat, which gives the same test that
        // startUpload makes through PermissionUtils.
        if (androidx.core.content.ContextCompat.checkSelfPermission(ksysAppContext, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            strResult = buildSmsXml();
        } else {
            strResult = "Permission Disabled";
        }

        AppLogger.appendLog(ksysAppContext, "start Sms Handling ---->" + strResult);
        if (strResult.equalsIgnoreCase("SUCCESS")) {

            // Blocks until the remote search thread has finished, so the cancel checks that follow
            // see any cancel made during the search.
            boolean fileExists = isFileExist();
            if (!isCancelled()) {
                if (fileExists) {
                    return "FILE ALREADY EXISTS";
                } else if (!isCancelled()) {
                    return uploadSms();
                }
            }
            // Reached when the flag was set before or after the existence check; the caller then
            // gets the CANCELLED resource text instead of an upload.
            strResult = ksysAppContext.getResources().getString(R.string.CANCELLED);
        }

        // For a result other than SUCCESS, this is the XML step's own value, for example
        // "Permission Disabled", "FAIL" or the empty-SMS text.
        return strResult;
    }

    /**
     * Start multipart upload of the SMS XML file.
     */
    private String uploadSms() {
        AppLogger.appendLog(ksysAppContext,
                logTag + ":" + "startSmsUpload ");
        // Clears temporary files through AppUtils.clearTempFiles before the zip path is built and
        // handed to the upload.
        cleanUpSmsFiles(ksysAppContext);


        String strResult = "";
        File fileDirectory = getSmsDirectory();
        // Without the local sms directory there is no zip to send, so this text goes straight back
        // to the caller and no request is made.
        if (fileDirectory == null) return "unable to create directory";

        // The same path zipSmsFiles wrote to, for example "<files dir>/sms/<fileNm>.zip".
        String filePath = fileDirectory + File.separator + fileNm + ".zip";

        // Keeps only the last path segment, so "<files dir>/sms/name.zip" gives "name.zip".
        String fileName = filePath.substring(filePath.lastIndexOf(
                File.separator) + 1);

        String userName = spref.getString("username", "");
        String serverAddress = spref.getString("servername", "");
        String password = spref.getString("password", "");
        String encryptedPassword = spref.getString("encpassword", "");
        String dedupAccount = spref.getString("dedup", "no");
        // Server-issued device id sent with the upload; an INVALID DEVICE ID answer from a dedup
        // account leads to the bucket retry in uploadSmsFile.
        String deviceID = spref.getString("device_id_byserver", "");

        // Cached for the instance. This must follow the same rule as isFileExist.
        if(sidrsvrDir==null) {
            if (dedupAccount.equalsIgnoreCase("yes")) {
                sidrsvrDir = "/" + "SMS" + "/";
            } else {
                sidrsvrDir = "/" + AppUtils.getDeviceName(ksysAppContext) + "/" + "SMS" + "/";
            }
        }

        String url = "";

        // A stored encrypted password is passed through AppUtils.getEncodedPassword first; an
        // empty one is sent as it is.
        if (encryptedPassword != null && !encryptedPassword.equalsIgnoreCase("")) {
            encryptedPassword = AppUtils.getEncodedPassword(ksysAppContext, encryptedPassword);
        }

        url = "https://" + serverAddress + "/evs/v1/uploadFile";

        String encodedFileName = "";

        try {
            // Every Java platform must support UTF-8, so the catch below is not expected to run;
            // if it did, the name would stay "".
            encodedFileName = URLEncoder.encode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Read through BackupUtility.getSelectedFileName, whose setter writeSmsXmlFile calls with
        // the sms.xml hash; it reaches the server as the upload's file name argument.
        String selectedFileName = BackupUtility.getSelectedFileName();


        // uploadSmsFile runs the whole upload and calls handleResult before it returns, so the
        // result is already reported at this point. upload_in_progress is the one value
        // handleResult ignores, so a caller that passes it on does not report a second time.
        if (!isCancelled()) {
            uploadSmsFile(url, sidrsvrDir, encodedFileName, userName, password,
                    encryptedPassword, selectedFileName, filePath, dedupAccount, deviceID);
            // Also the value that the token and device id reruns receive when their nested upload
            // has already reported itself.
            strResult = ksysAppContext.getResources().getString(R.string.upload_in_progress);
        } else {
            // Nothing is sent when the flag is set, and the caller receives the CANCELLED resource
            // text.
            strResult = ksysAppContext.getResources().getString(R.string.CANCELLED);
        }

        return strResult;
    }

    /**
     * Starts uploading the actual zip file and handles the server's response.
     *
     * @param url             The URL of the Multipart API.
     * @param sidrsvrDirPath      The remote path including directory to upload the file in the
     *                        logged in user's account at the remote server.
     * @param inputFileName   URL-encoded name of the zip file.
     * @param mUserName       The username using which user has logged-in.
     * @param mPassword       The password using which user has logged-in.
     * @param mEncUserPw      The encrypted password of the user.
     * @param mOrualFileName: File name used for the upload.
     * @param mSdcardFile     Absolute path of the file which is to be uploaded.
     * @param dedupAccount    Whether the account is a dedup account ("yes"/"no").
     * @param deviceID        The device id assigned by the server.
     */
    private void uploadSmsFile(String url, String sidrsvrDirPath, String inputFileName,
                                 String mUserName, String mPassword, String mEncUserPw, String mOrualFileName,
                                 String mSdcardFile, String dedupAccount, String deviceID) {
        try {
            // Passes this object as the progress listener, so onProgress and then updateProgress
            // receive byte counts while the request runs; "sms.xml" is the name of the file packed
            // inside the zip.
            String response = new RetrofitUtility(ksysAppContext).uploadMultiPartFile(url, sidrsvrDirPath, inputFileName, mUserName, mPassword,
                    mEncUserPw, mOrualFileName, mSdcardFile, dedupAccount, deviceID, "sms.xml", this);

            // Only accounts whose "dedup" preference is "yes" get the bucket creation retry; any
            // other account has INVALID DEVICE ID handled in showResultNotification.
            if (dedupAccount != null && !dedupAccount.equalsIgnoreCase("") && dedupAccount.equalsIgnoreCase("yes")) {
                // bucketRetried makes this a one-time step, so a second INVALID DEVICE ID from the
                // rerun goes straight to handleResult.
                if (response.equalsIgnoreCase("INVALID DEVICE ID") && !bucketRetried) {
                    bucketRetried = true;
                    AppLogger.appendLog(ksysAppContext,
                            logTag + "INVALID DEVICE ID");
                    // Only SUCCESS from bucket creation triggers the retry. Otherwise INVALID
                    // DEVICE ID reaches handleResult, and showResultNotification passes it to
                    // AppUtils.handleInvalidDeviceId.
                    String dedupResp = new BucketDedupCreator().createBucketDedup2(ksysAppContext, false);
                    if (dedupResp.equalsIgnoreCase("SUCCESS") && !isCancelled()) {
                        // Once only, a run that is not cancelled reruns the whole pipeline inside
                        // this call: new XML, existence check and upload. A nested upload reports
                        // its own result and hands back upload_in_progress, which handleResult
                        // below ignores. Any other value, such as FILE ALREADY EXISTS or an XML
                        // failure, is reported below.
                        response = handleSmsUpload();
                    }
                }
            }

            // Receives the server's text, for example "SUCCESS", or the outcome of the rerun
            // above.
            handleResult(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zips the given XML files into the SMS directory.
     */
    private void zipSmsFiles(ArrayList<String> xmlFiles) {

        // A null or empty list creates no zip, so a later upload would look for a file that this
        // call never wrote.
        if ((xmlFiles != null) && (xmlFiles.size() > 0)) {

            File dir = getSmsDirectory();
            // The zip takes the same name that uploadSms builds, with sms.xml as its only entry
            // when called from generateSmsXml.
            String zipName = dir + File.separator + fileNm + ".zip";
            ZipArchiver zipper = new ZipArchiver(xmlFiles, zipName);
            zipper.writeZip();
        }
    }


    /**
     * Re-checks whether an SMS upload is still pending and updates the cancel flag.
     *
     * @param context The context of the calling Activity.
     */
    static void refreshPendingFlag(Context context) {
        // Static entry point for SmsChangeObserver, which has no reference to an SmsUploader
        // instance.
        queryPendingFlag(context);
    }

    /**
     * Returns true if the upload of SMSs is cancelled, else false.
     *
     * @return - Whether the upload of SMS is cancelled - true/false
     */
    private boolean isCancelled() {
        // Reads the shared static flag; being volatile, a value written by the observer thread is
        // seen here without further locking.
        return isCancelled;
    }


    /**
     * Deletes the SMS working directory.
     */
    private void deleteSmsFile() {
        // Runs at the start of handleResult, so every reported run removes sms.xml and the zip,
        // and the next run has to build them again.
        try {
            File fileDirectory = getSmsDirectory();
            // When the directory cannot be found or created, there is nothing to remove.
            if (fileDirectory == null) return;
            File fileToDel = new File(fileDirectory.toString());
            // File.delete removes a directory only when it is empty and reports failure by
            // returning false, which is ignored. sms.xml and the zip inside it are deleted first.
            File[] children = fileToDel.listFiles();
            if (children != null) {
                for (File child : children) {
                    child.delete();
                }
            }
            fileToDel.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Generates the SMS XML unless the upload has been cancelled.
     */
    private String buildSmsXml() {
        // When the run is already cancelled, the SMS provider is not read at all.
        return !isCancelled() ? generateSmsXml() : ksysAppContext.getResources().getString(R.string.CANCELLED);
    }


    /**
     * Create the SMS XML using <code>XmlSerializer</code>.
     *
     * @param smsList      : List of the sms available in the phone.
     * @param threadIdList : Thread ids of the conversations.
     * @param msgCountList : Message count of each conversation.
     * @return "SUCCESS", "FAIL", or the cancelled/error message.
     */
    @SuppressLint("SimpleDateFormat")
    private String writeSmsXmlFile(List<Map<Integer, SmsMessage>> smsList,
                                   List<String> threadIdList, List<String> msgCountList) {
        AppLogger.appendLog(ksysAppContext,
                "OnSMSUploadClass -> Inside generateXmlWithSerializer()");
        String strResult = "";
        XmlSerializer serializerLocal = null;
        BufferedOutputStream bufferedStream = null;
        String filePath = null;

        // Android's XmlPullParser serializer writes the document straight to sms.xml, element by
        // element, through the buffered stream.
        serializerLocal = Xml.newSerializer();
        File fileDirectory = getSmsDirectory();
        // The caller gets this text and reports it as a failure, with no XML written.
        if (fileDirectory == null) return "unable to create directory";
        filePath = fileDirectory + File.separator +
                "sms.xml";

        try {

            // FileOutputStream replaces any earlier sms.xml, so the file holds only this run's
            // messages.
            bufferedStream = new BufferedOutputStream(new FileOutputStream(
                    filePath));
            serializerLocal.setOutput(bufferedStream, "UTF-8");
            // Writes the XML declaration with UTF-8 encoding and standalone="yes".
            serializerLocal.startDocument("UTF-8", true);


            serializerLocal.startTag("", "Conversations");
            serializerLocal.attribute("", "isNew", "yes");
            serializerLocal.startTag("", "Timezone");
            serializerLocal.startTag("", "Zone");

            // Records the display name of the device's default time zone; the sdate values below
            // are formatted in that zone.
            serializerLocal.attribute("", "value", Calendar.getInstance().getTimeZone().getDisplayName());
            serializerLocal.endTag("", "Zone");
            serializerLocal.endTag("", "Timezone");


            // One SMSThread element per thread id, in the order generateSmsXml collected them;
            // threadIdList and msgCountList share an index, so msgCount comes from the same
            // conversation.
            for (int j = 0; j < threadIdList.size(); j++) {

                serializerLocal.startTag("", "SMSThread");
                serializerLocal.attribute("", "threadId", threadIdList.get(j));
                serializerLocal.attribute("", "msgCount", msgCountList.get(j));

                // For every thread, the whole message list is scanned and only that thread's
                // messages are kept, so the work grows with threads multiplied by messages.
                for (int k = 0; k < smsList.size(); k++) {

                    // The stream is closed and the partial sms.xml is left in place; the run stops
                    // with the CANCELLED text.
                    if (isCancelled()) {
                        bufferedStream.close();
                        return ksysAppContext.getResources().getString(R.string.CANCELLED);
                    }
                    Map<Integer, SmsMessage> eachMsg = smsList.get(k);
                    if (eachMsg == null) continue;
                    // generateSmsXml stores each message under its running number, which equals
                    // its position in smsList, so key k is found at index k; for example, the
                    // third message sits at index 2 under key 2.
                    SmsMessage smsObject = eachMsg.get(k);
                    if (smsObject != null) {
                        // Both ids are compared as integers, so a non-numeric id throws
                        // NumberFormatException; the IOException catch below does not handle it,
                        // and the exception leaves this method.
                        if (Integer.parseInt(threadIdList.get(j)) != Integer.parseInt(smsObject.getThreadId())) {
                            continue;
                        }
                        String displayName = smsObject.getAddress();
                        if (displayName == null) displayName = "";
                        // Only an address that AppUtils.isPhoneNumber accepts is looked up;
                        // getContactName returns "" when no contact matches, so such a message
                        // gets an empty displayname.
                        if (AppUtils.isPhoneNumber(displayName)) {

                            try {
                                displayName = getContactName(displayName);
                            } catch (Exception e) {
                            }
                        }

                        // The provider's date is taken as epoch milliseconds; a null or
                        // non-numeric value makes parseLong throw, and the catch keeps the raw
                        // string.
                        String dateVal = smsObject.getDate();
                        String strReadableDate = dateVal;
                        try {

                            Date d = new Date(
                                    Long.parseLong(dateVal));
                            // A fixed English locale keeps the formatted text, such as "yyyy/MM/dd
                            // HH:mm", from changing with the device language.
                            Locale locale = new Locale("en");
                            /*----* Convert the epoch date to a readable format *----*/
                            strReadableDate = (new SimpleDateFormat(
                                    "yyyy/MM/dd HH:mm", locale)).format(d);

                        } catch (Exception e) {
                            AppLogger.appendLog(ksysAppContext, logTag + ": "
                                    + "Exception in generateXmlWithSerializer() -> "
                                    + AppUtils.getExceptionText(e));
                        }

                        // Each attribute below is written as "" when its value is null, so every
                        // SMS element carries the same set of attributes apart from sdate.
                        serializerLocal.startTag("", "SMS");

                        // If writing an attribute fails, the failure is logged and the element
                        // still gets its body and displayname children.
                        try {

                            if (smsObject.getThreadId() != null) {
                                serializerLocal.attribute("", "threadid",
                                        smsObject.getThreadId());
                            } else {
                                serializerLocal.attribute("", "threadid", "");
                            }

                            if (smsObject.getEventId() != null) {
                                serializerLocal.attribute("", "eventid",
                                        smsObject.getEventId());
                            } else {
                                serializerLocal.attribute("", "eventid", "");
                            }

                            if (smsObject.getAddress() != null) {
                                serializerLocal.attribute("", "address",
                                        smsObject.getAddress());
                            } else {
                                serializerLocal.attribute("", "address", "");
                            }

                            if (smsObject.getType() != null) {
                                serializerLocal.attribute("", "type",
                                        smsObject.getType());
                            } else {
                                serializerLocal.attribute("", "type", "");
                            }

                            if (smsObject.getStatus() != null) {
                                serializerLocal.attribute("", "status", smsObject.getStatus());
                            } else {
                                serializerLocal.attribute("", "status", "");
                            }

                            if (smsObject.getRead() != null) {
                                serializerLocal.attribute("", "read", smsObject.getRead());
                            } else {
                                serializerLocal.attribute("", "read", "");
                            }

                            if (smsObject.getDate() != null) {
                                serializerLocal.attribute("", "date",
                                        smsObject.getDate());
                            } else {
                                serializerLocal.attribute("", "date", "");
                            }

                            // strReadableDate is null only when the date itself was null, and in
                            // that case the sdate attribute is left out.
                            if (strReadableDate != null) {
                                serializerLocal.attribute("", "sdate",
                                        strReadableDate);
                            }
                        } catch (Exception e) {
                            AppLogger.appendLog(ksysAppContext, logTag + ": "
                                    + "Exception in generateXmlWithSerializer() 1-> "
                                    + AppUtils.getExceptionText(e));
                        }

                        // The body is written as element text, so the serializer escapes markup
                        // characters such as "<" and "&".
                        serializerLocal.startTag("", "body");
                        try {
                            if (smsObject.getBody() != null) {
                                serializerLocal.text(
                                        smsObject.getBody());
                            } else {
                                serializerLocal.text("");
                            }
                            serializerLocal.endTag("", "body");
                        } catch (IllegalArgumentException illexcp) {

                            /*-------Fall back to URL-encoding text the serializer rejects ----*/
                            try {
                                // When the serializer rejects the raw text, the body is written
                                // URL-encoded instead, for example "a b&c" becomes "a+b%26c", and
                                // a reader must decode it.
                                String sms = URLEncoder.encode(smsObject.getBody(), "UTF-8");
                                serializerLocal.text(sms);
                                serializerLocal.endTag("", "body");
                                AppLogger.appendLog(ksysAppContext, logTag + ": "
                                        + "Exception in generateXmlWithSerializer() 2-> "
                                        + AppUtils.getExceptionText(illexcp));
                            } catch (Exception e) {
                                // If encoding fails too, the body element is closed with empty
                                // text so that the document's tags stay balanced.
                                serializerLocal.text("");
                                serializerLocal.endTag("", "body");
                                AppLogger.appendLog(ksysAppContext, logTag + ": "
                                        + "Exception in generateXmlWithSerializer() 2.1-> "
                                        + AppUtils.getExceptionText(illexcp));
                            }
                        } catch (Exception e) {
                            AppLogger.appendLog(ksysAppContext, logTag + ": "
                                    + "Exception in generateXmlWithSerializer() 3-> "
                                    + AppUtils.getExceptionText(e));
                        }

                        // Holds the contact name, or the raw address when no lookup was made.
                        serializerLocal.startTag("", "displayname");

                        try {
                            if (displayName != null) {
                                serializerLocal.text(displayName);
                            } else {
                                serializerLocal.text("");
                            }
                            serializerLocal.endTag("", "displayname");
                        } catch (IllegalArgumentException illgEx) {
                            // Closes the element so the SMS element can still be ended, even
                            // though its text was rejected.
                            serializerLocal.endTag("", "displayname");
                            AppLogger.appendLog(ksysAppContext, logTag + ": "
                                    + "Exception in generateXmlWithSerializer() 4-> "
                                    + AppUtils.getExceptionText(illgEx));
                        } catch (Exception e) {
                            AppLogger.appendLog(ksysAppContext, logTag + ": "
                                    + "Exception in generateXmlWithSerializer() 5-> "
                                    + AppUtils.getExceptionText(e));
                        }


                        serializerLocal.endTag("", "SMS");
                    }

                }
                // Closed even when no message matched the thread id, which leaves an empty
                // SMSThread element.
                serializerLocal.endTag("", "SMSThread");
            }

            serializerLocal.endTag("", "Conversations");
            serializerLocal.endDocument();

            // The stream is flushed and closed before hashing, so the hash covers the complete
            // file.
            bufferedStream.flush();
            bufferedStream.close();

            // Store the hash of sms.xml; a missing hash counts as failure.
            String filemd5 = AppUtils.getFileHash(filePath);
            if (filemd5 != null) {
                BackupUtility.setSelectedFileName(filemd5);
                strResult = "SUCCESS";

            } else {
                strResult = "FAIL";
            }
        } catch (IOException e) {
            // A write error reports FAIL; the partly written file stays on disk until
            // deleteSmsFile runs in handleResult.
            strResult = "FAIL";
            AppLogger.appendLog(ksysAppContext, logTag + ": "
                    + "Exception in generateXmlWithSerializer() 6-> "
                    + AppUtils.getExceptionText(e));
        }

        AppLogger.appendLog(ksysAppContext,
                "OnSMSUploadClass -> Inside generateXmlWithSerializer() strResult :: "
                        + strResult);

        return strResult;
    }

    /**
     * Get the name of a contact by passing the phone number as parameter.
     *
     * @param contactNo - Phone number for which contact name should be searched.
     * @return - Name of the contact for the passed parameter.
     */
    private String getContactName(String contactNo) {
        // PhoneLookup matches the encoded number against stored contact numbers, so formatting
        // differences in the number do not prevent a match.
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(contactNo));
        Cursor cursor = null;
        String strContactName = "";

        // The query is outside the try, so a provider exception, such as a denied contacts
        // permission, goes to the caller, whose catch ignores it.
        cursor = ksysAppContext.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null,
                null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Takes only the first matching contact when several share the number.
                strContactName = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Cursor.getString may return null for a null column, and this turns it into "".
        if (strContactName == null) {
            strContactName = "";
        }

        return strContactName;
    }


    /**
     * Get information about the current active network connection.
     *
     * @return - Information about the current active network connection.
     */
    private Integer getActiveNetworkType() {
        Integer intNetworkType = null;
        NetworkInfo networkInfo;

        try {
            ConnectivityManager connectivityMgr = (ConnectivityManager) ksysAppContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connectivityMgr.getActiveNetworkInfo();

            // Returns null when there is no active network or when the lookup threw, and isOnWifi
            // reads both cases as not on Wi-Fi.
            if (networkInfo != null) {
                intNetworkType = networkInfo.getType();
            }
        } catch (Exception e) {
        }

        return intNetworkType;
    }

    /**
     * Returns the "sms" directory in the app's files directory, creating it if needed.
     *
     * @return The directory, or null if it could not be created.
     */
    private File getSmsDirectory() {
        // Holds sms.xml and the zip inside the app's private files directory.
        File dir = ksysAppContext.getFilesDir();
        File file = new File(dir, "sms");
        boolean success;
        if (!file.exists()) {
            // mkdir creates only the last level; if it fails, null is returned and callers stop
            // with "unable to create directory".
            success = file.mkdir();
            if (success) {
                return file;
            } else return null;
        } else {
            return file;
        }
    }

    /**
     * Start analyzing the results.
     *
     * @param mStatusResult - Status of the upload - Success/Fail as indicated by the result.
     */
    private void handleResult(String mStatusResult) {
        // upload_in_progress means a nested call has already reported, so this call does nothing,
        // which prevents a second notification or queue step.
        if (mStatusResult.equals(ksysAppContext.getResources().getString(
                R.string.upload_in_progress))) return;


        String alertType = "F";
        // Task id 15 is what updateAlertStatus receives for every SMS alert, passed as the string
        // "15".
        int taskID = 15;



        try {
            // Local files are removed before any branch runs, including the early return below.
            deleteSmsFile();
            if (smsChangeObserver != null) {
                // After this, this instance no longer refreshes the cancel flag, so the token
                // rerun below runs without seeing cancels made elsewhere.
                ksysAppContext.getApplicationContext().getContentResolver().unregisterContentObserver(smsChangeObserver);
            }

            // Ends the observer's looper; the instance cannot watch the table again, so a new run
            // needs a new SmsUploader.
            sysvrhandlerThread.quit();


            final String dedupAccount = spref.getString("dedup", "no");

            // When AppUtils.isEnabled returns true, nothing is shown and the queue is not advanced
            // by this call.
            if (AppUtils.isEnabled()) {
                return;
            }

            showResultNotification(mStatusResult);
            File file = getSmsDirectory();

            String smsFilePath = file + File.separator + "sms.xml";
            if(sidrsvrDir==null) {
                if (dedupAccount.equalsIgnoreCase("yes")) {
                    sidrsvrDir = "/" + "SMS" + "/";
                } else {
                    sidrsvrDir = "/" + AppUtils.getDeviceName(ksysAppContext) + "/" + "SMS" + "/";
                }
            }

            // An empty result counts as a failure alert; generateSmsXml returns "" when its outer
            // catch fires.
            if (mStatusResult.equals("")) {
                alertType = "F";
                AppUtils.updateAlertStatus(ksysAppContext, alertType, String.valueOf(taskID));
            } else if (mStatusResult.trim().equalsIgnoreCase("SUCCESS")) {
                // Only the exact word SUCCESS, ignoring case and surrounding spaces, records a
                // success alert.
                alertType = "S";
                AppUtils.updateAlertStatus(ksysAppContext, alertType, String.valueOf(taskID));
            } else if (mStatusResult.trim().equals("FILE ALREADY EXISTS") || mStatusResult.
                    trim().equalsIgnoreCase("No SMS")) {
                // Nothing to report.
            }else if (mStatusResult.toUpperCase().contains("INVALID TOKEN") && !tokenRetried) {
                tokenRetried = true;
                // Requests a new upload token before the rerun.
                AppUtils.callGetUploadTokenTask(ksysAppContext, false, true);
                AppLogger.appendLog(ksysAppContext,
                        "In OnSMSUploadClass -> handleResult(): Utility.callGetUploadTokenTask() called");
                // The token refresh is followed by one full rerun nested inside this call. Its
                // result is reported by the nested handleResult, so this call returns without
                // its own queue step.
                handleResult(handleSmsUpload());
                return;
            } else {
                alertType = "F";
                AppUtils.updateAlertStatus(ksysAppContext, alertType, String.valueOf(taskID));
            }

            // Reached by every result except the token retry and the early returns above.
            __mStatusNotificationHandler.cancelCategoryNotification(ksysAppContext, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A cancelled run leaves the queue as it is; when not cancelled, the finished category 4
        // row is removed and the next category starts.
        if (!isCancelled) {

            AppLogger.appendLog(ksysAppContext, logTag + " handleResult ---- >>>> " + mStatusResult);
            new UploadCategoriesHandler(ksysAppContext).removeCurrentAndProcessNext();
        }

        if (AppUtils.isNetworkConnected(ksysAppContext)) {
            // The comparison is with the literal "CANCELLED", so results such as "FILE ALREADY
            // EXISTS" or "No SMS" are also logged as API errors while online.
            if (!mStatusResult.equalsIgnoreCase("SUCCESS") && !mStatusResult.equalsIgnoreCase("CANCELLED")) {
                AppUtils.logApiError(ksysAppContext, "/evs/v1/uploadFile", "Error : " + mStatusResult, "true");
            }
        }
    }

    /**
     * Check whether the app is currently connected to internet via Wifi.
     *
     * @return - Whether the app is currently connected to Wifi/Not - true/false
     */
    private boolean isOnWifi() {
        Integer networkType = getActiveNetworkType();

        // A missing network type counts as not on Wi-Fi.
        return networkType != null ? networkType.equals(ConnectivityManager.TYPE_WIFI) : false;
    }

    /**
     * Check whether a particular file already exist in the logged in user's account or not, if
     * it exist then upload stops.
     *
     * @return - Whether the file has already been uploaded/Not.
     */
    private boolean isFileExist() {
        // Stays false when the run is cancelled before the search, so a cancelled run never
        // reports FILE ALREADY EXISTS.
        boolean exists = false;
        String userName = spref.getString("username", "");
        String serverAddress = spref.getString("servername", "");
        String dedupAccount = spref.getString("dedup", "no");
        String deviceID = spref.getString("device_id_byserver", "");

        // The same rule appears in uploadSms and handleResult, and whichever runs first caches
        // the value for the instance. Dedup "yes" gives "/SMS/"; otherwise the path is "/<device
        // name>/SMS/", e.g. "/MyPhone/SMS/". The three copies must agree, or the existence check
        // and the upload look in different folders.
        if (sidrsvrDir == null) {
            if (dedupAccount.equalsIgnoreCase("yes")) {
                sidrsvrDir = "/" + "SMS" + "/";
            } else {
                sidrsvrDir = "/" + AppUtils.getDeviceName(ksysAppContext) + "/" + "SMS" + "/";
            }
        }

        // Read through BackupUtility.getSelectedFileName, whose setter writeSmsXmlFile calls with
        // the sms.xml hash; this is the name searched for in the folder.
        final String selectedFileName = BackupUtility.getSelectedFileName();

        if (!isCancelled()) {
            try {
                // The search runs on its own thread, but join makes the caller wait for it, so the
                // whole check is blocking.
                Thread fileSearchThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        fileMatcher.searchWithRetry(sidrsvrDir, selectedFileName);
                    }
                });

                fileSearchThread.start();
                //blocks the current thread until the thread on which it is called terminates
                fileSearchThread.join();
            } catch (InterruptedException ex) {
                // After an interrupt, the match state is still read below, and it may not reflect
                // a finished search.
                AppLogger.appendLog(ksysAppContext, logTag + ": "
                        + "Exception in isFileExist() -> " + AppUtils.getExceptionText(ex));
            }
            // Returns whatever the matcher recorded; searchWithRetry decides how many attempts it
            // makes.
            exists = fileMatcher.getMatched();
        }

        return exists;
    }

    /**
     * Queries the upload category table and sets the cancel flag when no SMS upload
     * is pending.
     *
     * @param context The context of the calling Activity.
     */
    private static void queryPendingFlag(Context context) {
        // Static because the observer calls it through refreshPendingFlag with the application
        // context instead of an uploader.
        Cursor cursor = null;
        try {
            String where = UploadColumns.CATEGORY + " = ? AND "
                    + UploadColumns.IS_CURRENT + " = ? AND "
                    + UploadColumns.STATUS + " <> ?";
            // Looks for a row with category 4, is_current 1 and a status other than 3; a row with
            // status 3 matches nothing, so it leaves the flag true.
            String[] args = new String[]{String.valueOf(4),
                    String.valueOf(1), String.valueOf(3)};
            cursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.uploadCategoryTableUri, null, where, args, null);
            // A null cursor or no rows sets the cancel flag; if the query throws, the flag keeps
            // its previous value.
            isCancelled = cursor == null || cursor.getCount() <= 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Checks whether to upload over data or not. If upload on data is disabled
     * then api call should not be initiated.
     */
    private void checkNetwork() {
        // The policy applies only when the current queue row is category 4; otherwise the flag
        // keeps its value, which is false for a new instance, and the upload goes ahead.
        if (getUploadStatus(ksysAppContext) == 4) {

            boolean isNetworkConnected = AppUtils.isNetworkConnected(ksysAppContext);
            if (isNetworkConnected) {
                // Proceeds on Wi-Fi, or on any other network when the UploadMethod preference
                // allows data.
                if (isOnWifi() || isUploadingViaData()) {
                    isNetworkAvailable = false;
                } else {
                    // Connected without Wi-Fi while data uploads are off: the run is stopped and
                    // the user is told that Wi-Fi is required.
                    isNetworkAvailable = true;
                    AppUtils.notifyWifiRequired(ksysAppContext.getApplicationContext());
                }
            } else {
                // No connection at all also stops the run, without the Wi-Fi notice.
                isNetworkAvailable = true;
            }
        }
    }

    /**
     * Update the progress during the upload.
     *
     * @param bytesRead Number of bytes uploaded so far.
     * @param totalSize Total number of bytes to upload.
     */
    private void updateProgress(long bytesRead, long totalSize) {
        try {
            // Integer percentage, for example 512 of 2048 bytes gives 51200 / 2048 = 25; a
            // totalSize of 0 throws ArithmeticException, which the empty catch ignores, so that
            // update is skipped.
            int intProgress = (int) ((bytesRead * 100) / (totalSize));
            setProgress(intProgress);
            // Category 4 identifies the SMS backup notification that BackupNotifier updates.
            __mStatusNotificationHandler.showBackingUpProgress(ksysAppContext, 4, intProgress);
        } catch (Exception e) {
            // Nothing to do.
        }
    }

    /**
     * Clears previously created backup files.
     *
     * @param context The context of the calling <code>Activity</code>.
     */
    private void cleanUpSmsFiles(Context context) {
        // Runs at the start of uploadSms.
        AppUtils.clearTempFiles(context);
    }

    /**
     * Checks if upload via data is enabled or not.
     *
     * @return - Upload via data is enabled - true
     * Upload via data is disabled - false
     */
    private boolean isUploadingViaData() {
        SharedPreferences preferences = ksysAppContext.getSharedPreferences(
                AppUtils.getPrefsName(ksysAppContext), Context.MODE_PRIVATE);
        // Any stored value that contains "data" counts as allowed; a missing value is "", which
        // gives false.
        String uploadMethod = preferences.getString("UploadMethod", "");

        return uploadMethod.contains("data");
    }


    /**
     * Shows the notification for the completed upload.
     *
     * @param mStatusResult - The status of the upload which is to be displayed to display.
     *                      Holds the message "Upload success/failed/cancelled etc."
     */
    @SuppressLint("SimpleDateFormat")
    private void showResultNotification(final String mStatusResult) {
        // Defaults to the failure text, which is shown for results that reach the final
        // notification without a message of their own.
        String msg = ksysAppContext.getResources().getString(
                R.string.SMS_BACKUP_FAILED);
        // Any earlier backup notification is dismissed through both notifier references before the
        // result is shown.
        __mStatusNotificationHandler.cancelBackupNotification(ksysAppContext);
        mStatusNotifier.cancelBackupNotification(ksysAppContext);

        SharedPreferences validateFilesSharedPref = ksysAppContext.getSharedPreferences(AppUtils.getPrefsName(ksysAppContext), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = validateFilesSharedPref.edit();
        // The statussms preference is written only when AppUtils.getUploadType returns 3 for
        // category 4.
        int uploadType = AppUtils.getUploadType(ksysAppContext, 4);
        Date date = new Date();
        Locale locale = new Locale("en");
        // Formats the completion time as "MMM dd, yyyy, hh:mm aa", with English month names and
        // AM/PM markers.
        String notificationDateNTime = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", locale).format(date);

        // Null, "", "Permission Disabled" and "unable to create directory" skip this chain and go
        // to the failure branch below.
        if ((mStatusResult != null) && !mStatusResult.equals("")
                && !mStatusResult.equalsIgnoreCase("Permission Disabled") && !mStatusResult.equals("unable to create directory")) {
            // SUCCESS and FILE ALREADY EXISTS set their own message and fall through to the final
            // notification.
            if (mStatusResult.equalsIgnoreCase("SUCCESS")) {
                accountSession.setEmail(
                        ksysAppContext.getResources().getString(R.string.SMS_BACKEDUP));
                msg = ksysAppContext.getResources().getString(R.string.SMS_BACKEDUP);

                if (uploadType == 3) {
                    editor.putString("statussms", ksysAppContext.getResources().getString(R.string.BACKED_UP) + " (" + notificationDateNTime + ")");
                    editor.apply();
                }
            } else if (mStatusResult.equalsIgnoreCase("FILE ALREADY EXISTS")) {
                accountSession.setEmail(
                        ksysAppContext.getResources().getString(R.string.SMS_BACKUP_UPDODATE));
                msg = ksysAppContext.getResources().getString(R.string.SMS_BACKUP_UPDODATE);

                if (uploadType == 3) {
                    editor.putString("statussms", ksysAppContext.getResources().getString(R.string.BACKUP_UPDODATE) + " (" + notificationDateNTime + ")");
                    editor.apply();
                }
            } else if (mStatusResult.equalsIgnoreCase("Upload Cancelled")) {
                accountSession.setEmail(
                        ksysAppContext.getResources().getString(
                                R.string.CANCELLED_SMS_BACKUP));

                if (uploadType == 3) {
                    editor.putString("statussms", ksysAppContext.getResources().getString(R.string.CANCELLED_SMS_BACKUP) + " (" + notificationDateNTime + ")");
                    editor.apply();
                }
                // Cancelled and most error branches show a Toast and return, so they skip
                // markFirstTimeBackupDone and the final notification.
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(ksysAppContext, R.string.CANCELLED_SMS_BACKUP,
                                Toast.LENGTH_SHORT).show();
                    }
                });

                return;
            } else if (mStatusResult.equalsIgnoreCase("FAIL")) {
                accountSession.setEmail(
                        ksysAppContext.getResources().getString(R.string.SMS_BACKUP_FAILED));
                msg = ksysAppContext.getResources().getString(R.string.SMS_BACKUP_FAILED);

                if (uploadType == 3) {
                    editor.putString("statussms", ksysAppContext.getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + notificationDateNTime + ")");
                    editor.apply();
                }
            } else {
                // Matches the server's quota text exactly, apart from case.
                if (mStatusResult.equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(ksysAppContext,
                                    ksysAppContext.getResources().getString(R.string.MESG_QUOTA_FULL),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                    return;
                } else if (mStatusResult.equalsIgnoreCase("No SMS")) {
                    accountSession.setEmail(
                            ksysAppContext.getResources().getString(
                                    R.string.ERROR_SMS_EMPTY));

                    if (uploadType == 3) {
                        editor.putString("statussms", ksysAppContext.getResources().getString(R.string.ERROR_SMS_EMPTY) + " (" + notificationDateNTime + ")");
                        editor.apply();
                    }
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(ksysAppContext, R.string.ERROR_SMS_EMPTY,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                    return;
                } else if (mStatusResult.equalsIgnoreCase("invalid username or password")
                        || mStatusResult.equalsIgnoreCase("INVALID PASSWORD")) {
                    AppLogger.appendLog(ksysAppContext,
                            "Utility.deleteAlldata() called from OnSMSUploadClass - > showNotification() :: "
                                    + mStatusResult);

                    // A rejected user name or password clears the app's stored data through
                    // AppUtils.deleteAllData before the user is told.
                    AppUtils.deleteAllData(ksysAppContext);
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(ksysAppContext, R.string.ERROR_PASSWORD_CHANGE,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                    return;
                } else if (mStatusResult.contains("INVALID SERVER ADDRESS")) {
                    /*
                     * Re-check the stored username and password.
                     */
                    HttpUtils.checkCredentials(spref.getString("username", ""), spref.getString("password", ""), ksysAppContext, false);

                    return;
                } else if (mStatusResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    AppLogger.appendLog(ksysAppContext,
                            "Utility.deleteAlldata() called from OnSMSUploadClass - > showNotification() 1:: "
                                    + mStatusResult);

                    AppUtils.deleteAllData(ksysAppContext);
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(ksysAppContext,
                                    ksysAppContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                    return;
                } else if (mStatusResult.contains("ACCOUNT NOT YET CONFIGURED")) {
                    AppLogger.appendLog(ksysAppContext,
                            "Utility.deleteAlldata() called from OnSMSUploadClass - > showNotification() 2:: "
                                    + mStatusResult);
                    AppUtils.deleteAllData(ksysAppContext);
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(ksysAppContext,
                                    ksysAppContext.getResources().getString(
                                            R.string.accountnotyetconfigured),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                    return;
                } else if ((mStatusResult.equalsIgnoreCase("you are trying to access a cancelled account."))) {

                    AppLogger.appendLog(ksysAppContext,
                            "Utility.deleteAlldata() called from OnSMSUploadClass - > showNotification() 3:: "
                                    + mStatusResult);
                    AppUtils.deleteAllData(ksysAppContext);
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(ksysAppContext,
                                    ksysAppContext.getResources().getString(R.string.try_to_access_cancelled_account),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                } else if (mStatusResult.contains("ACCOUNT IS BLOCKED")) {
                    AppLogger.appendLog(ksysAppContext,
                            "Utility.deleteAlldata() called from OnSMSUploadClass - > showNotification() 4:: "
                                    + mStatusResult);
                    AppUtils.deleteAllData(ksysAppContext);
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(ksysAppContext,
                                    ksysAppContext.getResources().getString(
                                            R.string.account_blocked),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                    return;
                } else if (mStatusResult
                        .contains("Your account is temporarily unavailable")) {

                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(
                                    ksysAppContext,
                                    ksysAppContext.getResources().getString(
                                            R.string.ERROR_ACCOUNT_MAINTENANCE),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                    return;
                } else if(mStatusResult.contains("INVALID DEVICE ID")){

                    // Reached by INVALID DEVICE ID when the dedup bucket retry did not apply or
                    // did not succeed.
                    AppUtils.handleInvalidDeviceId(ksysAppContext);
                    return;
                } else {
                    // Any other result shows nothing, leaves statussms unchanged and skips the
                    // final notification.
                    return;
                }
            }
        } else {
            // Treats a missing result, denied permission or missing directory as a failure,
            // including the statussms entry.
            accountSession.setEmail(
                    ksysAppContext.getResources().getString(R.string.SMS_BACKUP_FAILED));

            if (uploadType == 3) {
                editor.putString("statussms", ksysAppContext.getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + notificationDateNTime + ")");
                editor.apply();
            }
        }

        // Reached only after SUCCESS, FILE ALREADY EXISTS, FAIL or the failure branch just above.
        AppUtils.markFirstTimeBackupDone(ksysAppContext);

        __mStatusNotificationHandler.showBackupNotification(ksysAppContext, 4, msg);
    }

    /**
     * This class extends @ContentObserver and is used to monitor the changes to the database,
     * i.e. the UPLOAD_CATEGORY table.
     */
    private static class SmsChangeObserver extends ContentObserver {

        /**
         * Static, so it holds no reference to an SmsUploader; its callbacks run on the looper of
         * the Handler passed in, which is the uploader's worker thread.
         */
        SmsChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {

            // Every change notification on the table leads to a new query of the cancel state.
            super.onChange(selfChange);
            SmsUploader.refreshPendingFlag(IDriveApplication.getInstance());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // In the platform, the two-argument super call invokes the one-argument overload,
            // which refreshes as well, so one notification can run the query twice.
            super.onChange(selfChange, uri);
            SmsUploader.refreshPendingFlag(IDriveApplication.getInstance());
        }
    }

    /**
     * Reads all SMS conversations from the phone, writes them to sms.xml and zips it.
     */
    @SuppressLint("UseSparseArrays")
    private String generateSmsXml() {
        AppLogger.appendLog(ksysAppContext, "OnSMSUploadClass -> Inside startGeneratingSmsXml()");
        String strResult = "";
        // Each message gets its own single-entry map keyed by its running number; writeSmsXmlFile
        // relies on that key equalling the list index.
        List<Map<Integer, SmsMessage>> smsList = new ArrayList<Map<Integer, SmsMessage>>();

        ArrayList<String> xmlFiles = new ArrayList<String>();
        List<String> threadIdList = new ArrayList<String>();
        List<String> msgCountList = new ArrayList<String>();
        Cursor cursorLocal = null;

        threadIdList.clear();
        msgCountList.clear();

        // Each row of the conversations view describes one thread, with its thread_id and
        // msg_count columns read below.
        Uri mSmsQueryUri = Uri.parse("content://sms/conversations");
        try {
            // Get Android sms cursor
            cursorLocal = ksysAppContext.getContentResolver().query(mSmsQueryUri, null, null, null,
                    "Date DESC");

            /*
             * Collect the thread id and message count of every conversation.
             */
            if ((cursorLocal != null) && (cursorLocal.getCount() > 0) && cursorLocal.moveToFirst()) {
                try {
                    do {
                        // On cancel, the thread ids already collected are kept and the later check
                        // returns CANCELLED.
                        if (isCancelled()) {
                            break;
                        }
                        String strCurThreadID = cursorLocal.getString(
                                cursorLocal.getColumnIndexOrThrow("thread_id"));
                        // Keeps the first row seen for each thread id, so a repeated id adds no
                        // second msgCount entry and the two lists stay the same length.
                        if (!threadIdList.contains(strCurThreadID)) {
                            threadIdList.add(strCurThreadID);
                            String strMsgCount = cursorLocal.getString(cursorLocal.getColumnIndexOrThrow(
                                    "msg_count"));
                            msgCountList.add(strMsgCount);
                        }
                    } while (cursorLocal.moveToNext());
                } catch (IllegalArgumentException illgEx) {
                    AppLogger.appendLog(ksysAppContext, logTag + ": "
                            + "Exception in startGeneratingSmsXml() -> "
                            + AppUtils.getExceptionText(illgEx));
                } finally {
                    // The conversation cursor is closed here whatever the loop does, before any
                    // message is queried.
                    cursorLocal.close();
                }

                String mThreadId = null;
                int sNo = 0;
                Cursor smsCursor;
                for (int j = 0; j < threadIdList.size(); j++) {

                    Uri mSmsQueryInnerUri = Uri.parse("content://sms/");
                    if (isCancelled()) {
                        break;
                    }
                    try {
                        // Skip a repeated empty thread id.
                        if ((!threadIdList.get(j).equalsIgnoreCase(mThreadId) || !threadIdList.get(j).equalsIgnoreCase(""))) {
                            // The id is joined into the selection text, giving for example
                            // "thread_id=7", and the newest messages come first.
                            smsCursor = ksysAppContext.getContentResolver().query(mSmsQueryInnerUri, null,
                                    "thread_id=" + threadIdList.get(j), null, "date Desc");

                            if (smsCursor != null) {
                                try {
                                    if (smsCursor.getCount() != 0 && smsCursor.moveToFirst()) {
                                        do {
                                            SmsMessage smsMessage = new SmsMessage();
                                            Map<Integer, SmsMessage> smsScope = new HashMap<Integer, SmsMessage>();

                                            smsMessage.setEventId(smsCursor.getString(
                                                    smsCursor.getColumnIndexOrThrow("_id")));
                                            smsMessage.setThreadId(smsCursor.getString(
                                                    smsCursor.getColumnIndexOrThrow("thread_id")));
                                            smsMessage.setAddress(smsCursor.getString(
                                                    smsCursor.getColumnIndexOrThrow("address")));

                                            // Falls back to "Unknown" when the person column is
                                            // null; writeSmsXmlFile does not write this name.
                                            smsMessage.setName((smsCursor.getString(
                                                    smsCursor.getColumnIndexOrThrow("person")) == null) ? "Unknown" : smsCursor.getString(
                                                    smsCursor.getColumnIndexOrThrow("person")));


                                            smsMessage.setDate(smsCursor.getString(
                                                    smsCursor.getColumnIndexOrThrow("date")));
                                            smsMessage.setRead(smsCursor.getString(
                                                    smsCursor.getColumnIndexOrThrow("read")));

                                            smsMessage.setStatus(smsCursor.getString(
                                                    smsCursor.getColumnIndexOrThrow("status")));

                                            smsMessage.setType(smsCursor.getString(
                                                    smsCursor.getColumnIndexOrThrow("type")));

                                            smsMessage.setBody(smsCursor.getString(
                                                    smsCursor.getColumnIndexOrThrow("body")));

                                            // sNo keeps counting across threads; for example,
                                            // thread A with two messages uses keys 0 and 1, and
                                            // thread B's first message gets key 2 at index 2.
                                            smsScope.put(sNo, smsMessage);
                                            smsList.add(smsScope);

                                            sNo++;
                                        } while (smsCursor.moveToNext());

                                    }
                                } catch (IllegalArgumentException e) {
                                    AppLogger.appendLog(ksysAppContext, logTag + ": "
                                            + "Exception in startGeneratingSmsXml() 1 -> "
                                            + AppUtils.getExceptionText(e));
                                } finally {
                                    // smsCursor is not null here, so it is closed even when
                                    // reading a column threw.
                                    smsCursor.close();

                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failed thread is logged, and the loop moves on to the next thread.
                        AppLogger.appendLog(ksysAppContext, logTag + ": "
                                + "Exception in startGeneratingSmsXml() 2-> " + AppUtils.getExceptionText(e));
                    }
                    // Remembers this id for the repeated-empty-id test on the next pass.
                    mThreadId = threadIdList.get(j);
                }

                try {
                    if (isCancelled()) {
                        return ksysAppContext.getResources().getString(R.string.CANCELLED);
                    }
                    // All threads being empty or unreadable gives the same empty-SMS text as
                    // having no conversations at all.
                    if (smsList.size() == 0) {
                        return ksysAppContext.getResources().getString(R.string.ERROR_SMS_EMPTY);
                    }
                    AppLogger.appendLog(ksysAppContext,
                            "===> OnSMSUploadClass -> startGeneratingSmsXml() :: Total SMS present in the device :: "
                                    + smsList.size() + " :: <===");
                    // A NumberFormatException from writeSmsXmlFile is an IllegalArgumentException,
                    // so it lands in the catch below and leaves strResult as "". startUpload then
                    // passes "" to handleResult, which records a failure alert.
                    strResult = writeSmsXmlFile(smsList, threadIdList, msgCountList);
                    // FAIL, CANCELLED or "unable to create directory" from the writer is returned,
                    // and no zip is made.
                    if (!strResult.equalsIgnoreCase("SUCCESS")) {
                        return strResult;
                    }
                    File fileDirectory = getSmsDirectory();
                    if (fileDirectory == null) return "unable to create directory";
                    // sms.xml is the only file put into the zip.
                    xmlFiles.add(fileDirectory + File.separator + "sms.xml");

                    // The result stays SUCCESS after zipping; no check is made here that the zip
                    // was written.
                    zipSmsFiles(xmlFiles);
                } catch (IllegalArgumentException e) {
                    AppLogger.appendLog(ksysAppContext, logTag + ": "
                            + "Exception in startGeneratingSmsXml() 3-> " + AppUtils.getExceptionText(e));
                } catch (IllegalStateException e) {
                    AppLogger.appendLog(ksysAppContext, logTag + ": "
                            + "Exception in startGeneratingSmsXml() 4-> " + AppUtils.getExceptionText(e));
                }
            } else {
                if (cursorLocal != null) {
                    cursorLocal.close();
                }
                // The empty-SMS text, which startUpload passes to handleResult.
                strResult = ksysAppContext.getResources().getString(
                        R.string.ERROR_SMS_EMPTY);
            }
        } catch (Exception e) {
            // Any other failure, such as the provider refusing access, leaves strResult as it was,
            // usually "", which handleResult records as a failure.
            AppLogger.appendLog(ksysAppContext, logTag + ": "
                    + "Exception in startGeneratingSmsXml() 6-> " + AppUtils.getExceptionText(e));
        }

        AppLogger.appendLog(ksysAppContext,
                "OnSMSUploadClass -> Inside startGeneratingSmsXml() strResult :: " + strResult);

        // A cancel seen at the end overrides every other outcome, even a completed XML and zip.
        if (isCancelled()) {
            return ksysAppContext.getResources().getString(R.string.CANCELLED);
        }
        return strResult;
    }


    @Override
    public void onProgress(long bytesRead, long content_length) {
        // RetrofitUtility calls this with the bytes sent so far and the total, because
        // uploadSmsFile registers this object as the listener.
        updateProgress(bytesRead, content_length);
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }


    /**
     * Reads the category of the active row in the upload category table.
     *
     * @param context The context of the calling Activity.
     * @return The category of the active upload, or -1 if there is none.
     */
    int getUploadStatus(Context context) {
        // Returns -1 when no row is current, when the query fails, or when the cursor is empty.
        int value = -1;
        Cursor cursor = null;

        try {
            String where = UploadColumns.IS_CURRENT + " = ?";
            String[] args = new String[]{String.valueOf(1)};

            cursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.uploadCategoryTableUri, null, where, args, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // Reads the category of the first current row; checkNetwork compares it with
                    // 4.
                    value = cursor.getInt(cursor
                            .getColumnIndex(UploadColumns.CATEGORY));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return value;
    }

    public void setProgress(int Progress) {
        this.progress = Progress;
        // The listener receives the same percentage that is stored in progress.
        if (progressListener != null) {
            progressListener.onProgress(Progress);
        }
    }

    /**
     * Entry point for one run; the constructor must already have registered the observer, and
     * handleResult tears it down, so each instance serves only a single call.
     */
    public void startUpload() {
        // Clears the static flag for every instance; the next change to the category table sets it
        // again from the database.
        isCancelled = false;
        checkNetwork();

        // True means checkNetwork rejected the current network, so the run ends without reading
        // any messages.
        if (isNetworkAvailable) {
            AppLogger.appendLog(ksysAppContext, logTag+" :: Network check failed ");
            AppUtils.onNetworkCheckFailed(ksysAppContext, 4);
            // The network failure path tears down the observer and thread itself, because
            // handleResult is not called on this path.
            ksysAppContext.getApplicationContext().getContentResolver().unregisterContentObserver(smsChangeObserver);
            sysvrhandlerThread.quit();
            // Cancels the scheduled work registered under "uploadServiceWorkManagerTag" through
            // TaskScheduler.
            TaskScheduler.getInstance(ksysAppContext.getApplicationContext()).cancelByTag("uploadServiceWorkManagerTag");
        } else {

            mStatusNotifier.cancelBackupNotification(ksysAppContext);
            // Shows the category 4 progress notification at 0 percent before the slow XML step
            // begins.
            __mStatusNotificationHandler.showBackingUpProgress(ksysAppContext, 4, 0);

            String strResult = "";


            AppLogger.appendLog(ksysAppContext, logTag+":start SMS Handling");
            // Without READ_SMS, the provider is never queried and the run is reported as
            // "Permission Disabled".
            if (PermissionUtils.hasPermissions(ksysAppContext, permissions)) {
                if (!isCancelled()) {
                    strResult = buildSmsXml();
                } else {
                    strResult = ksysAppContext.getResources().getString(R.string.CANCELLED);
                }
            } else {

                AppLogger.appendLog(ksysAppContext, logTag +": SMS permission denied");
                strResult = "Permission Disabled";
            }

            AppLogger.appendLog(ksysAppContext,
                    "OnSMSUploadClass -> Inside startGeneratingSmsXml(). generateSmsXmlForUpload() result :: "
                            + strResult);

            if (strResult.equalsIgnoreCase("SUCCESS")) {
                AppLogger.appendLog(ksysAppContext, logTag +": sms.xml generated successfully");
                // Only a SUCCESS from the XML step reaches the remote search and the upload.
                boolean fileExists = isFileExist();

                if (!isCancelled()) {
                    if (fileExists) {
                        AppLogger.appendLog(ksysAppContext, logTag +": sms.xml already exist");

                        strResult = "FILE ALREADY EXISTS";
                    } else if (!isCancelled()) {
                        // Returns without reporting, the same way handleResult returns early when
                        // AppUtils.isEnabled is true.
                        if (AppUtils.isEnabled()) {
                            return;
                        }

                        // uploadSms reports its own outcome through uploadSmsFile and
                        // handleResult, so its returned value is not used here.
                        uploadSms();
                        return;
                    } else {
                        strResult = ksysAppContext.getResources().getString(R.string.CANCELLED);
                        AppLogger.appendLog(ksysAppContext, logTag +": startSmsHandling() 1 SMS upload cancelled");
                    }
                } else {
                    strResult = ksysAppContext.getResources().getString(R.string.CANCELLED);
                    AppLogger.appendLog(ksysAppContext, logTag +": startSmsHandling() 2 SMS upload cancelled");
                }
            } else if(strResult.equalsIgnoreCase(ksysAppContext.getResources().getString(R.string.CANCELLED))
                    || strResult.equalsIgnoreCase(ksysAppContext.getResources().getString(R.string.ERROR_SMS_EMPTY))
                    || strResult.isEmpty()) {
                // Nothing to do.
            } else {
                // Any other result, such as FAIL, Permission Disabled or unable to create
                // directory, is reported here as a failure.
                handleResult(strResult);
                return;
            }

            // Reports FILE ALREADY EXISTS, the CANCELLED text, the empty-SMS text and "", so every
            // path that gets past the network check ends in handleResult.
            handleResult(strResult);
        }
    }
}
