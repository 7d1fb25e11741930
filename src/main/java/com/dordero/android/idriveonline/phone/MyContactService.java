/*
 * Backs up the device address book by building an XML document of every valid contact, packing it
 * with PNG copies of contact photos into a zip archive in the app's files directory, and posting
 * that archive to the server as a multipart form over HTTPS. onHandleIntent starts the work only
 * while the upload-category table marks category 0 as the current upload. startContactHandling
 * then checks the network and runs startGeneratingContactsXml, which does a contact-id pass, a
 * pass over the Data rows that fills ContactDetails beans by MIME type, and then the XML writing
 * and zipping. A file-exists check against the server's MD5 may skip the upload; otherwise
 * uploadToServer_zip sends the archive, and handleResult turns the final status string into
 * notifications and summary calls before handing the queue to the next category. A ContentObserver
 * running on a separate HandlerThread keeps a volatile cancel flag current, and nearly every step
 * polls that flag through checkStatus.
 */
package com.dordero.android.idriveonline.phone;

import android.Manifest;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.util.Xml;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.loader.content.CursorLoader;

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

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlSerializer;

import permissions.dispatcher.PermissionUtils;

import static android.provider.ContactsContract.Data.CONTACT_ID;
import static android.provider.ContactsContract.Data.DATA1;
import static android.provider.ContactsContract.Data.DATA10;
import static android.provider.ContactsContract.Data.DATA11;
import static android.provider.ContactsContract.Data.DATA12;
import static android.provider.ContactsContract.Data.DATA13;
import static android.provider.ContactsContract.Data.DATA14;
import static android.provider.ContactsContract.Data.DATA15;
import static android.provider.ContactsContract.Data.DATA2;
import static android.provider.ContactsContract.Data.DATA3;
import static android.provider.ContactsContract.Data.DATA4;
import static android.provider.ContactsContract.Data.DATA5;
import static android.provider.ContactsContract.Data.DATA6;
import static android.provider.ContactsContract.Data.DATA7;
import static android.provider.ContactsContract.Data.DATA8;
import static android.provider.ContactsContract.Data.DATA9;
import static android.provider.ContactsContract.Data.MIMETYPE;
import static android.provider.ContactsContract.Data.PHOTO_ID;
import static android.provider.ContactsContract.Data.RAW_CONTACT_ID;
import static android.provider.ContactsContract.Data._ID;

/**
 * As an IntentService, it runs each delivered intent in turn on one worker thread and stops itself
 * once the queue is empty. The fields below therefore carry state from one step of a run to the
 * next, and from one run to the next within the same instance.
 */
public class MyContactService extends IntentService {
    /**
     * Set to the application context in onCreate. It is used for resolver queries, logging and
     * notifications, so it stays valid no matter which thread uses it.
     */
    private Context mContext;

    private final String TAG = MyContactService.class.getSimpleName();
    /**
     * The notification helper is a shared singleton. It shows upload progress and the finished
     * notification, and it cancels the special network notifications.
     */
    private IDriveNotificationHelper mIDriveNotificationHelper = null;
    /**
     * Holds the contact ids in the order they are written to the XML.
     * initializeContactDetailsBeanWithContactId fills it first. getContactDetails then replaces it
     * in the sorted Data-row order, and removeInvalidContactDetailBeans drops the invalid ids from
     * it.
     */
    private ArrayList<String> listContactID = null;
    /**
     * Maps the Contacts _ID string to the bean that collects all of that contact's data. The
     * per-kind cursor readers fetch beans from it by the CONTACT_ID of each Data row.
     */
    private HashMap<String, ContactDetails> htContacts;
    private SharedPreferences settings;
    /**
     * Lists the files that zipFile adds after the XML is written. generateXML appends the path of
     * contacts.xml to it. It is recreated in startGeneratingContactsXml on every run.
     */
    private ArrayList<String> photoPathList;
    /**
     * Holds the names of the zip entries that add2zip actually wrote. getPhotoDetails checks it to
     * decide whether a contact's imageindex names a PNG or says noimage.
     */
    private ArrayList<String> photosAdded = new ArrayList<String>();
    private CategoryStatusClass categoryStatusClass;
    private CursorLoader mCursorLoader = null;
    /**
     * Volatile because MyObserver writes it on mHandlerThread while the worker thread reads it
     * through checkStatus between steps.
     */
    private volatile boolean isContactsCancelled = false;
    /**
     * Limits the dedup bucket re-creation and the pipeline re-run to one per handled intent.
     * onHandleIntent resets it before each run.
     */
    private boolean bucketRetried = false;
    /**
     * Replaced in onCreate by Utility.getDeviceID. It names the zip file, for example
     * files/contacts/<deviceId>.zip.
     */
    private String deviceId = "abc";
    /**
     * Created in onCreate, which a Service runs on the main thread. Toasts posted through it
     * therefore run on a looper thread rather than on the IntentService worker.
     */
    private Handler mHandler;
    /**
     * The zip stream shared by the whole generation pass. startGeneratingContactsXml opens it,
     * add2zip writes photos into it during the cursor pass, zipFile adds contacts.xml, and
     * closeZip closes it and sets it back to null.
     */
    private ZipOutputStream out;
    /**
     * Size in bytes of the zip being uploaded. It is set before streaming starts, so
     * publishProgress can turn the bytes sent into a percentage.
     */
    private long contentLength;
    /**
     * Holds the single progress listener registered through addListener. setProgress calls it if
     * it is set.
     */
    private UpdateProgressInterface updateProgressInterface = null;
    private int progress = 0;
    /**
     * Gives MyObserver its own looper, so cancel notifications arrive even while the worker thread
     * is busy generating or uploading.
     */
    private HandlerThread mHandlerThread = null;
    private MyObserver myObserver = null;
    /**
     * The server folder for contacts.xml, computed lazily from the dedup preference. Dedup mode
     * gives "/Contacts/"; otherwise the path is "/<model_device>/Contacts/". Once set, it is
     * reused by the exist check, the upload and handleResult for as long as this service instance
     * lives.
     */
    private String strXmlUploadPath = null;
    /**
     * Both read and write contacts permission must be granted before any XML is generated. The two
     * start paths check the permissions in different ways but require both.
     */
    private String[] contactsPermissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    //pause upload when Network changes from wifi
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Built in registerReceiver for the connectivity-change broadcast only.
     */
    private IntentFilter networkIntentFilter;
    /**
     * Set by networkCheck and by NetworkChangeReceiver. When startContactHandling sees it set, the
     * run stops and reports no internet.
     */
    private boolean pauseUpload = false;
    /**
     * Comes from the same getInstance call as mIDriveNotificationHelper. It is used only for the
     * Wi-Fi/cellular and no-network notifications.
     */
    private IDriveNotificationHelper mNotificationHelper_networkchange = null;
    /**
     * Replaced in onCreate with localized strings from resources. These are the texts of the pause
     * notifications.
     */
    private String PAUSE_REASON_ENABLE_CELLULAR = "";
    private String PAUSE_REASON_NETWORK = "";

    /**
     * The public no-argument constructor lets the system create the service from the manifest. The
     * worker thread takes the class's simple name.
     */
    public MyContactService() {
        super(MyContactService.class.getSimpleName());
    }

    public MyContactService(String name) {
        super(name);
    }

    /**
     * Sets up the shared state before any intent arrives. In order, it registers the network
     * receiver, loads preferences, helpers and the device id, and creates the main-thread handler.
     * It then starts the HandlerThread and registers the category-table observer on that thread's
     * looper.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver();
        // Account values used for uploads are read from this preference file: username,
        // servername, password, encpassword, dedup and device_id_byserver.
        settings = getSharedPreferences("IDrivePrefFile", 0);
        mIDriveNotificationHelper = IDriveNotificationHelper.getInstance();

        mContext = getApplicationContext();

        deviceId = Utility.getDeviceID(mContext);

        categoryStatusClass = CategoryStatusClass.getInstance();
        mHandler = new Handler();


        mNotificationHelper_networkchange = IDriveNotificationHelper.getInstance();
        PAUSE_REASON_ENABLE_CELLULAR = this.getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data);
        PAUSE_REASON_NETWORK = this.getApplicationContext().getResources().getString(R.string.internet_connection_not_available);
        // The HandlerThread must be started before getLooper is called; otherwise no looper exists
        // for the observer's Handler.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        myObserver = new MyObserver(new Handler(mHandlerThread.getLooper()));
        // Passing true also delivers changes to URIs below the category table, so any row update
        // can recompute the cancel flag.
        getContentResolver().registerContentObserver(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, true, myObserver);
        // With intent redelivery on, an intent whose onHandleIntent has not finished is delivered
        // again if the process is killed, so an interrupted backup restarts.
        setIntentRedelivery(true);
    }

    /**
     * Registers the connectivity receiver on the application context. unregisterReceiver must
     * therefore use the application context too, or the unregister call would not match this
     * registration.
     */
    private void registerReceiver() {

        networkIntentFilter = new IntentFilter();
        networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // The receiver is created only once per service instance, so a repeated call reuses the
        // same object.
        if (null == networkChangeReceiver) {


            networkChangeReceiver = new NetworkChangeReceiver();
        }
        if (null != networkChangeReceiver && null != networkIntentFilter) {
            getApplicationContext().registerReceiver(networkChangeReceiver, networkIntentFilter);
        }
    }

    /**
     * Returns an UploadBinder built around this instance, so a bound client can reach the service
     * while it runs.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new UploadBinder(MyContactService.this);
    }

    /**
     * Works only when the row flagged as current in the upload-category table has category 0, the
     * same code this service uses for its status updates and its observer query. When it is 0 and
     * the device is online, it shows a progress notification at zero and runs the whole backup on
     * this worker thread. When it is 0 and offline, it records a no-internet status for category 0
     * instead. When no row is current (-1), it asks UploadCategoriesHandler to move on. Any other
     * category code does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (getCurrentlyUploadingCategory(mContext) == 0) {
            if (Utility.isOnline1(getApplicationContext())) {
                mIDriveNotificationHelper.showCCSCProgressNotification(mContext, 0, 0);
                // Each handled intent may re-create the dedup bucket once, so the retry flag is
                // cleared here before a fresh run.
                bucketRetried = false;
                startContactHandling();
            } else {
                Utility.updateStausForNoInternet(getApplicationContext(), 0);
            }
        } else if (getCurrentlyUploadingCategory(mContext) == -1) {
            AppLogger.log(mContext, TAG + ":onHandleIntent(): not " + "contacts");
            new UploadCategoriesHandler(mContext).removeCurrentAndProcessNext();
        }
    }

    /**
     * Cleans up when the service stops. It deletes the generated zip and XML files, detaches the
     * network receiver and the category observer, and stops the observer's looper thread. All of
     * these steps sit in one try block, so an exception in an earlier step skips the ones after
     * it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            deleteContactsZipFile();
            unregisterReceiver();
            if (null != myObserver)
                getContentResolver().unregisterContentObserver(myObserver);

            mHandlerThread.quit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterReceiver() {
        getApplicationContext().unregisterReceiver(networkChangeReceiver);

    }

    /**
     * Runs one complete backup attempt. It checks the network, generates the XML and zip if
     * permissions allow, and asks the server whether an identical file already exists. Unless
     * cancelled, it then uploads and passes the final status string to handleResult. Every outcome
     * except a logout ends in handleResult, which also advances the category queue.
     */
    private void startContactHandling() {
        // networkCheck may set pauseUpload. On cellular with data uploads allowed, it also queues
        // another start of this service, which runs after this intent finishes.
        networkCheck();

        if (pauseUpload) {
            AppLogger.log(getApplicationContext(), TAG + " :: Network check failed ");
            Utility.updateStausForNoInternet(getApplicationContext(), 0);
            return;
        }
        //Cancel if there is an Notification for Wifi,Cellular OR Network
        mIDriveNotificationHelper.cancelSpecialNotification(getApplicationContext());

        AppLogger.log(mContext, TAG + ":" + "start Contacts Handling");

        // generate Contacts XML for upload
        String generateXMLResult = null;

        // PermissionUtils checks that every permission in the array is granted. A missing one
        // makes the result "Permission Disabled", which showNotification reports as a failed
        // backup.
        if (PermissionUtils.hasSelfPermissions(this, contactsPermissions)) {
            generateXMLResult = generateContactXmlForUpload();
        } else {
            AppLogger.log(mContext, TAG + ": Contacts permission denied");
            generateXMLResult = "Permission Disabled";
        }

        // check status if generateContactXmlForUpload() successfully returns
        // "SUCCESS"
        String uploadContactStatus = null;
        // Every step reports through strings. "SUCCESS" from generation is compared without regard
        // to case, and anything else is passed on unchanged as the final status.
        if (generateXMLResult.equalsIgnoreCase("SUCCESS")) {
            AppLogger.log(mContext, TAG + ": contacts.xml generated successfully");
            // The server exist check runs before the cancel flag is read again. A cancel during
            // the check still stops the upload in the branch that follows.
            boolean isFileExist = isFileExist();
            // The cancel flag is read here and read again just before the upload, because the
            // exist check is a network round trip during which the user can cancel.
            if (!checkStatus()) {
                if (isFileExist) {
                    // handle uploadstatus when file already exist
                    AppLogger.log(mContext, TAG + ": contacts.xml already exist");
                    uploadContactStatus = "FILE ALREADY EXISTS";
                } else {
                    // On logout it returns without calling handleResult. No notification is shown
                    // and the category queue is not advanced from here.
                    if (Utility.islogout) {
                        return;
                    }
                    if (!checkStatus()) {
                        uploadContactStatus = startContactUpload();
                    } else {
                        String CANCELLED = getResources().getString(R.string.CANCELLED);
                        uploadContactStatus = CANCELLED;
                        AppLogger.log(mContext, TAG + ": startContactHandling() 1 " + "contact upload cancelled");
                    }
                }
            } else {
                String CANCELLED = getResources().getString(R.string.CANCELLED);
                uploadContactStatus = CANCELLED;
                AppLogger.log(mContext, TAG + ": startContactHandling() 2 " + "contact upload cancelled");
            }
        } else {
            // A failed or cancelled generation, for example "Permission Disabled", "unable to
            // create directory" or the empty-address-book text, is passed to handleResult
            // unchanged.
            uploadContactStatus = generateXMLResult; // since generating xml from
            // contacts failed status
            // would be reported as such
        }

        handleResult(uploadContactStatus);
    }

    /**
     * Wraps XML generation in a cancel check. It returns "SUCCESS", a failure text, or the
     * localized CANCELLED string, and both start paths rely on it.
     */
    private String generateContactXmlForUpload() {
        String status = "FAIL";
        // generate Contacts.xml
        if (!checkStatus()) {
            status = startGeneratingContactsXml();

        } else {
            String CANCELLED = getResources().getString(R.string.CANCELLED);
            status = CANCELLED;

        }
        return status;
    }

    /**
     * Asks the server whether a contacts.xml with the current MD5 already exists at the upload
     * path, so an unchanged address book is not sent again. The MD5 comes from UtilityBackupAll,
     * where generateXML stored it, so this must run after generation. If the cancel flag is
     * already set, it makes no request and returns false.
     */
    private boolean isFileExist() {
        boolean isFileExist = false;
        String username = settings.getString("username", "");
        String servername = settings.getString("servername", "");
        String isdedup = settings.getString("dedup", "no");
        String deviceid_server = settings.getString("device_id_byserver", "");
        // The first use computes the folder and caches it in strXmlUploadPath. Later calls in this
        // service instance reuse it even if the dedup preference changes.
        if (strXmlUploadPath == null) {
            if (isdedup.equalsIgnoreCase("yes"))
                strXmlUploadPath = "/Contacts/";
            else
                strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/Contacts/";
        }
        // The exist check and the upload post to the same endpoint. Only the request body and the
        // way the response is read differ.
        String targetUrl = "https://" + servername + "/evs/uploadFile",
                strContactMd5 = UtilityBackupAll.getHashkeyContact();
        if (!checkStatus()) {
            isFileExist = hitServerForFileExistCheck(targetUrl, strXmlUploadPath, strContactMd5, username, isdedup, deviceid_server);
        }
        return isFileExist;
    }

    /**
     * Uploads the already generated zip. It derives the file path and name from deviceId, loads
     * the account values from preferences, and decrypts the stored private key if there is one. It
     * then calls uploadToServer_zip. In dedup mode it may re-create the bucket once and rerun the
     * whole pipeline. It returns the server's status text, a failure text, or CANCELLED.
     */
    private String startContactUpload() {
        String status = "";
        AppLogger.log(mContext, TAG + ":startContactUpload");
        File contactsDir = getContactsDirectory();
        // Returns a failure text without calling the server when the contacts directory cannot be
        // created. showNotification reports that text as a failed backup.
        if (null == contactsDir) {
            return "unable to create directory";
        }

        // For deviceId "X1", filepath is "<files>/contacts/X1.zip" and fileName is "X1.zip", the
        // part after the last separator.
        String
                filepath = contactsDir + File.separator + deviceId + ".zip",
                fileName = filepath.substring(filepath.lastIndexOf(File.separator) + 1),
                username = settings.getString("username", ""),
                servername = settings.getString("servername", ""),
                password = settings.getString("password", ""),
                encPassword = settings.getString("encpassword", ""),
                isdedup = settings.getString("dedup", "no"),
                deviceid_server = settings.getString("device_id_byserver", "");

        if (strXmlUploadPath == null) {
            if (isdedup.equalsIgnoreCase("yes"))
                strXmlUploadPath = "/Contacts/";
            else
                strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/Contacts/";
        }
        // An empty encpassword means no private key, and uploadToServer_zip then leaves out the
        // pvtkey form part.
        if (encPassword != null && !(encPassword.equalsIgnoreCase(""))) {
            encPassword = Utility.getDecryptedPvtKey(mContext, encPassword);
        }

        String targetUrl = "https://" + servername + "/evs/uploadFile";
        // check if filename has special character, encode if has
        try {
            // The name is form-URL-encoded before it goes into the quoted filename parameter. For
            // example, "X 1.zip" becomes "X+1.zip".
            fileName = URLEncoder.encode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLogger.log(mContext, TAG + ":startContactUploadUnsupportedEncodingException ::" + Utility.getStackTrace(e));
            e.printStackTrace();
            // If encoding fails, the name is left empty and the upload still goes ahead.
            fileName = "";
        }
        String strContactMd5 = UtilityBackupAll.getHashkeyContact();
        // The cancel flag is checked once more right before the network transfer. During the
        // transfer, uploadToServer_zip checks it after every buffer it reads.
        if (!checkStatus()) {
            status = uploadToServer_zip(targetUrl, strXmlUploadPath, fileName, username, password, encPassword, strContactMd5, filepath, isdedup, deviceid_server);
            try {
                // In dedup mode, the first invalid device id triggers re-creation of the bucket.
                // Unless cancelled, the whole generate, check and upload sequence runs again. If
                // bucket creation does not return SUCCESS, the original status is kept.
                if (isdedup.equalsIgnoreCase("yes") && status.equalsIgnoreCase("INVALID DEVICE ID") && !bucketRetried) {
                    // The flag is set before the nested run, so startContactHandlingDeviceDelete's
                    // own call to this method skips this branch even if it gets INVALID DEVICE ID
                    // again, and the retry cannot loop.
                    bucketRetried = true;
                    AppLogger.log(mContext, TAG + "INVALID DEVICE ID");

                    /*Create Bucket dedup*/
                    CreateBucketDedupClass cBDClass1 = new CreateBucketDedupClass();
                    if (cBDClass1.createBucketDedup(mContext, false).equalsIgnoreCase("SUCCESS") && !isContactsCancelled) {
                        // The status of the re-run replaces the first status, and that is what
                        // handleResult sees.
                        status = startContactHandlingDeviceDelete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            AppLogger.log(mContext, TAG + ":startContactUploaduploadToServer_zip " + "result ::" + status);

        } else {
            String CANCELLED = getResources().getString(R.string.CANCELLED);
            status = CANCELLED;
        }
        return status;
    }

    /**
     * Turns the final status into user feedback and bookkeeping, then moves the queue on.
     * showNotification handles the notification, toast and status text. A summary call then
     * reports "S" for success or "F" for failure, and after a success the file's hash is recorded
     * in the upload database. In every case except logout, it finally clears the progress
     * notification and calls removeCurrentAndProcessNext, even if an exception occurred inside the
     * try block.
     */
    private void handleResult(String result) {
        try {
            SharedPreferences preference = settings;
            // Despite its name, the variable holds the dedup preference. It only chooses the
            // upload folder below.
            String delete_contacts_flag = preference.getString("dedup", "no");

            // Returning inside the try block also skips the removeCurrentAndProcessNext call at
            // the end, so a logout stops the category queue here.
            if (Utility.islogout) {
                return;
            }

            showNotification(result);

            File contactsDir = getContactsDirectory();
            String filepath = contactsDir + File.separator + deviceId + ".zip";

            // strXmlUploadPath is computed here too if it was never set, so the recorded hash is
            // stored under the same folder the upload used.
            if (strXmlUploadPath == null) {
                if (delete_contacts_flag.equalsIgnoreCase("yes"))
                    strXmlUploadPath = "/Contacts/";
                else
                    strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/Contacts/";
            }
            // An empty status, which uploadToServer_zip returns when the upload is cancelled
            // mid-stream, is reported to the summary as a failure.
            if (null == result || result.equals("")) {
                Utility.callUploadsummarytask(getApplicationContext(), "F", "11");
            } else if (result.trim().equalsIgnoreCase("SUCCESS")) {
                // After a successful upload, the zip path, folder and MD5 are stored through
                // UtilityBackupAll.
                String strcontactmd5 = UtilityBackupAll.getHashkeyContact();
                UtilityBackupAll.uploadxmlHashcodeToUploadDB(mContext, filepath, strXmlUploadPath, strcontactmd5);
                Utility.callUploadsummarytask(getApplicationContext(), "S", "11");
            } else if (result.trim().equals("FILE ALREADY EXISTS") || result.trim().equalsIgnoreCase("Address book is empty")) {
            } else {
                Utility.callUploadsummarytask(getApplicationContext(), "F", "11");
            }

            mIDriveNotificationHelper.clearCCSCNotification(mContext, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLogger.log(mContext, TAG + " handleResult ---- >>>> " + result);
        new UploadCategoriesHandler(mContext).removeCurrentAndProcessNext();
    }

    /**
     * Streams the zip to the server as multipart/form-data and returns the parsed result. The
     * headers repeat the file path, the MD5 and the user, plus device_id in dedup mode. The body
     * carries the fields uid, pwd, the optional pvtkey, p, the optional device_id, iscontacts,
     * Camera_upload and Photo_MD5, and then the file as the part named definition. It returns ""
     * if cancelled during streaming, "fail" if the response parses to no status, the server's
     * error message for ERROR or fail, and otherwise the server's status text such as "SUCCESS".
     */
    public String uploadToServer_zip(String targetUrl, String uploadPath, String fileName, final String userName, final String userPassword, String pvtKey_encrypted,
                                     String strcontactmd5, String filepath, String isdedup, String deviceid_server) {
        // Sets category 0's upload status to 2 in the category table before any bytes are sent,
        // marking the step that follows the checking status 1.
        updateStausForUploading(0);
        HttpsURLConnection conn = null;
        DataOutputStream os = null;
        InputStream in_res = null;
        InputStream fis = null;
        final String twoHyphens = "--";
        final String boundary = "AaB03x";
        final String CONTENT_TYPE = "multipart/form-data; charset=UTF-8; boundary=" + boundary;
        final String CONTENT_DISPOSITION = "Content-Disposition: form-data; ";
        final String CONTENT_TYPE_OCTET = "Content-Type: application/octet-stream";
        String strResponse = "";
        // The filename parameter must be quoted in the Content-Disposition header, so the quotes
        // are added once here.
        fileName = "\"" + fileName + "\"";
        try {
            URL url = new URL(targetUrl);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setAllowUserInteraction(false);
            // Chunked streaming in 1 KB chunks keeps HttpURLConnection from buffering the whole
            // body in memory to learn its length.
            conn.setChunkedStreamingMode(1024);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", CONTENT_TYPE);
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            conn.setRequestProperty("Camera_upload", "Yes");
            // With the dedup path, the File_path header becomes "/Contacts/contacts.xml". The
            // server sees the XML's name here, even though the body carries the zip.
            conn.setRequestProperty("File_path", uploadPath + "contacts.xml");
            if (isdedup.equalsIgnoreCase("yes"))
                conn.setRequestProperty("device_id", deviceid_server);
            conn.setRequestProperty("Photo_MD5", strcontactmd5);
            conn.setRequestProperty("User", userName);
            os = new DataOutputStream(conn.getOutputStream());
            // Each part opens with "--" and the boundary, a CRLF, its headers and an empty line.
            // The CRLF written before the next boundary ends the value of the previous part.
            os.writeBytes(twoHyphens + boundary + "\r\n");
            os.writeBytes("Content-Disposition: form-data; name=\"uid\"" + "\r\n\r\n");
            os.writeBytes(userName);
            os.writeBytes("\r\n" + twoHyphens + boundary + "\r\n");
            os.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pwd\"" + "\r\n\r\n");
            // The password is encoded as UTF-8 bytes with write, because
            // DataOutputStream.writeBytes keeps only the low eight bits of each char.
            os.write(userPassword.getBytes("UTF-8"));
            if (pvtKey_encrypted != null && !pvtKey_encrypted.equalsIgnoreCase("")) {
                os.writeBytes("\r\n" + twoHyphens + boundary + "\r\n");
                os.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pvtkey\"" + "\r\n\r\n");
                os.write(pvtKey_encrypted.getBytes("UTF-8"));
            }
            os.writeBytes("\r\n" + twoHyphens + boundary + "\r\n");
            os.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"p\"" + "\r\n\r\n");
            os.write(uploadPath.getBytes("UTF-8"));
            if (isdedup.equalsIgnoreCase("yes")) {
                os.writeBytes("\r\n" + twoHyphens + boundary + "\r\n");
                os.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"device_id\"" + "\r\n\r\n");
                os.write(deviceid_server.getBytes("UTF-8"));
            }
            os.writeBytes("\r\n" + twoHyphens + boundary + "\r\n");
            os.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"iscontacts\"" + "\r\n\r\n");
            os.write("yes".getBytes("UTF-8"));
            os.writeBytes("\r\n" + twoHyphens + boundary + "\r\n");
            os.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Camera_upload\"" + "\r\n\r\n");
            os.write("yes".getBytes("UTF-8"));
            os.writeBytes("\r\n" + twoHyphens + boundary + "\r\n");
            os.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Photo_MD5\"" + "\r\n\r\n");
            os.write(strcontactmd5.getBytes("UTF-8"));
            os.writeBytes("\r\n" + twoHyphens + boundary + "\r\n");
            // The file part is last and is sent as application/octet-stream under the quoted,
            // URL-encoded name.
            os.write((CONTENT_DISPOSITION + "charset=UTF-8; name=\"definition\"" + "; filename=" + fileName + "\r\n").getBytes("UTF-8"));
            os.write(("" + CONTENT_TYPE_OCTET + "\r\n\r\n").getBytes("UTF-8"));
            File f = new File(filepath);
            fis = new FileInputStream(f);
            //Buffer untuk baca yang besar
            byte[] buffer_cl = new byte[8192];
            long tot = 0L;
            // The length is taken from the file before streaming, and publishProgress divides by
            // it for every buffer.
            contentLength = f.length();
            while (true) {
                int readCount = fis.read(buffer_cl);
                if (readCount < 0) {
                    break;
                }
                // The cancel flag is checked after each 8 KB read. On cancel, the file and
                // connection are closed and "" is returned at once, so the response is never
                // parsed.
                if (checkStatus()) {
                    if (null != fis) {
                        try {
                            fis.close();
                        } catch (IOException e3) {
                            e3.printStackTrace();
                        }
                    }
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return "";
                }
                os.write(buffer_cl, 0, readCount);//write ke server
                //Publish the progress status (in %)
                tot += readCount;
                publishProgress(tot);
            }
            // The closing delimiter has "--" after the boundary, which ends the multipart body
            // before the stream is flushed and closed.
            os.writeBytes("\r\n" + twoHyphens + boundary + twoHyphens + "\r\n");
            os.flush();
            os.close();
            // Reading the input stream waits for the server's reply. An error HTTP status makes
            // HttpURLConnection throw an IOException here, which leaves strResponse empty.
            in_res = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in_res));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                //add to String builder
                sb.append(line);
            }
            strResponse = sb.toString();
            in_res.close();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log(mContext, " Exception while transferring contacts.zip " + e.getMessage());
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The response is parsed as XML. The parser supplies both a status and an error message.
        XMLParser parser = new XMLParser(16, mContext);
        parser.parseDocument(strResponse);
        String uploadStatusFromServer = parser.getResponse();
        String errorMessage = parser.getErrorMessage();

        // An empty status becomes "fail". For ERROR or fail, the server's error message is
        // returned instead, so showNotification can match texts such as "INVALID SERVER ADDRESS"
        // or "AUTHENTICATION FAILED".
        if (uploadStatusFromServer.trim().equals(""))
            uploadStatusFromServer = "fail";
        else if (uploadStatusFromServer.trim().equalsIgnoreCase("ERROR") || uploadStatusFromServer.trim().equalsIgnoreCase("fail")) {
            uploadStatusFromServer = errorMessage;
        }
        return uploadStatusFromServer;
    }

    /**
     * Turns the bytes sent so far into a percentage of contentLength and pushes it to the listener
     * and the notification. Multiplying by 100 in long arithmetic before dividing keeps the result
     * from truncating early. For example, 4096 bytes of 16384 gives 409600 / 16384 = 25. The catch
     * swallows every exception, including division by zero.
     */
    private void publishProgress(long tot) {
        long pgUpld = tot * (long) 100;
        try {
            int percent = (int) (pgUpld / contentLength);
            setProgress(percent);
            mIDriveNotificationHelper.showCCSCProgressNotification(mContext, 0, percent);
        } catch (Exception e) {
        }
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Stores the percentage so getProgress can return it, and forwards it to the single listener
     * set through addListener.
     */
    public void setProgress(int progress) {
        this.progress = progress;

        if (null != updateProgressInterface) {
            updateProgressInterface.onUpdateProgress(progress);
        }
    }

    /**
     * Sends an empty POST with the path, MD5, user and optional device_id headers, with 60-second
     * connect and read timeouts. It reads the whole reply and reports true only when the parsed
     * error message contains "FILE ALREADY EXISTS". Any exception sets the response text to "fail"
     * before parsing.
     */
    private boolean hitServerForFileExistCheck(String targetUrl, String uploadPath, String strMd5, String userName, String isdedup, String deviceid_server) {
        InputStream in_res = null;
        boolean isFileExist = false;

        // Falls back to the application context if mContext is not set yet, so logging and the
        // version lookup below have a context.
        if (null == mContext)
            mContext = getApplicationContext();
        String strResponse = "";
        try {
            URL url = new URL(targetUrl);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Camera_upload", "Yes");
            urlConnection.setRequestProperty("File_path", uploadPath + "contacts.xml");
            urlConnection.setRequestProperty("Photo_MD5", strMd5);
            urlConnection.setRequestProperty("User", userName);
            if (isdedup.equalsIgnoreCase("yes"))
                urlConnection.setRequestProperty("device_id", deviceid_server);
            urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");

            // Reading the input stream sends the request. No body is written, so the server
            // decides from the headers alone.
            in_res = urlConnection.getInputStream();
            if (null != in_res) {
                BufferedReader br = new BufferedReader(new InputStreamReader(in_res));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                strResponse = sb.toString();
            } else {
                strResponse = "";
            }

        } catch (Exception e1) {
            e1.printStackTrace();
            AppLogger.log(mContext, TAG + ": Exception in hitServerForFileExistCheck():" + e1.getMessage());
            strResponse = "fail";
        } finally {
            if (null != in_res) {
                try {
                    in_res.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The reply is parsed as XML, and only its error message is checked for the exists marker.
        XMLParser parser = new XMLParser(8, mContext);
        parser.parseDocument(strResponse);
        String errorMessage = parser.getErrorMessage();
        if (errorMessage.trim().contains("FILE ALREADY EXISTS")) {
            isFileExist = true;
        }

        return isFileExist;
    }

    /**
     * Produces the zip for upload. It loads the contact ids, marks category 0 as checking, and
     * queries every Data row sorted by display name. It then opens the zip and reads the rows into
     * beans, writing photos into the zip as it goes, and drops invalid contacts. Next it writes
     * contacts.xml, adds it to the zip and closes the zip. Because of this order, the photo
     * entries come before contacts.xml in the archive. It returns "SUCCESS", the cancelled text, a
     * failure text, or ERROR_ADDR_EMPTY when there are no contacts or no Data rows.
     */
    private String startGeneratingContactsXml() {
        String finalStatus = "FAIL";
        initializeContactDetailsBeanWithContactId();
        if (!checkStatus()) {

            Cursor cursor = null;
            photoPathList = new ArrayList<String>();
            // Sets category 0's upload status to 1 for the current row. The upload later moves it
            // to 2.
            updateStausForChecking(0);
            if (htContacts != null && htContacts.size() > 0) {
                Uri myContacts = ContactsContract.Data.CONTENT_URI;
                // The columns sit at fixed positions: _ID at 0, RAW_CONTACT_ID at 1, MIMETYPE at 2
                // and CONTACT_ID at 19. getContactDetails and the per-kind readers read those
                // positions by number, so changing the order of this array breaks them.
                String[] projection = new String[]{_ID, RAW_CONTACT_ID, MIMETYPE, DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7, DATA8, DATA9, DATA10, DATA11,
                        DATA12, DATA13, DATA14, DATA15, PHOTO_ID, CONTACT_ID,};
                // Sorting by display name without regard to case decides the order in which
                // contacts first appear, and so the order of the contactr elements in the XML.
                String sortOrder = "display_name" + " COLLATE NOCASE ASC";
                try {
                    cursor = mContext.getContentResolver().query(myContacts, projection, null, null, sortOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (null != cursor && cursor.getCount() > 0) {
                    try {
                        // A stream left open is reused, and closeZip sets out to null afterwards,
                        // so each later run opens the zip file fresh.
                        if (null == out) {
                            final File contactsDir = getContactsDirectory();
                            if (null == contactsDir) {
                                return "unable to create directory";
                            }
                            String filepath = contactsDir + File.separator + deviceId + ".zip";
                            FileOutputStream dest = new FileOutputStream(filepath);
                            out = new ZipOutputStream(new BufferedOutputStream(dest));
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    if (!checkStatus()) {
                        getContactDetails(cursor);
                        removeInvalidContactDetailBeans();
                    } else {
                        // On cancel, the cursor and the zip are closed before returning, so the
                        // next run does not find a half-written stream in out.
                        cursor.close();
                        closeZip();
                        String CANCELLED = getResources().getString(R.string.CANCELLED);
                        return CANCELLED;
                    }
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!checkStatus()) {
                        finalStatus = generateXML();
                    } else {
                        closeZip();
                        String CANCELLED = getResources().getString(R.string.CANCELLED);
                        return CANCELLED;
                    }
                    if (!checkStatus()) {
                        zipFile(photoPathList);
                    } else {
                        closeZip();
                        String CANCELLED = getResources().getString(R.string.CANCELLED);
                        return CANCELLED;
                    }

                    closeZip();
                    // A non-SUCCESS result from generateXML is returned unchanged after the zip
                    // has been closed.
                    if (!finalStatus.trim().equalsIgnoreCase("SUCCESS")) {
                        // file write failure
                        return finalStatus;
                    }
                } else {
                    // Address book is empty
                    finalStatus = getResources().getString(R.string.ERROR_ADDR_EMPTY);
                }
            } else {
                // Address book is empty
                finalStatus = getResources().getString(R.string.ERROR_ADDR_EMPTY);
            }
        } else {
            String CANCELLED = getResources().getString(R.string.CANCELLED);
            return CANCELLED;
        }
        return finalStatus;
    }

    /**
     * Walks every Data row once. It adds each contact id that is in htContacts to listContactID,
     * in first-seen order, and sends the row to the reader for its MIME type. Each reader appends
     * to or fills that contact's bean. Errors on any one row are swallowed, including rows whose
     * contact is missing from htContacts, where the reader's map lookup gives null. Between rows
     * it checks the cancel flag and simply returns.
     */
    private void getContactDetails(Cursor cursor) {
        String id = "";
        // The order loaded by initializeContactDetailsBeanWithContactId is thrown away here. The
        // XML follows the sorted order of the Data rows.
        listContactID = new ArrayList<String>();
        if (cursor != null && cursor.getCount() > 0) {
            String mimeType = "";
            cursor.moveToFirst();
            int totalCount = cursor.getCount();
            for (int i = 0; i < totalCount; i++) {
                if (checkStatus()) {
                    // "User Cancelled";
                    return;
                }
                try {
                    // A row the cursor cannot move to is skipped rather than ending the pass.
                    cursor.moveToPosition(i);
                } catch (Exception e1) {
                    continue;
                }
                try {
                    // Column 19 is CONTACT_ID, which matches the keys of htContacts. Column 2
                    // below is the MIME type.
                    id = cursor.getString(19);
                    if (htContacts.containsKey(id)) {
                        // A contact has many Data rows, so the contains check keeps each id to a
                        // single entry in listContactID.
                        if (!listContactID.contains(id)) {
                            listContactID.add(id);
                        }
                    }
                    mimeType = cursor.getString(2);
                } catch (Exception e2) {
                }

                // Row kinds that are not handled here, such as groups or events, fall through
                // every branch and are ignored.
                if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                    try {
                        getName(id, cursor);
                    } catch (Exception e) {
                    }
                } else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {

                    try {
                        getPhone(id, cursor);
                    } catch (Exception e) {
                    }
                } else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                    try {
                        getEmail(id, cursor);
                    } catch (Exception e) {
                    }

                } else if (mimeType.equals(Im.CONTENT_ITEM_TYPE)) {
                    try {
                        getIM(id, cursor);
                    } catch (Exception e) {
                    }
                } else if (mimeType.equals(Nickname.CONTENT_ITEM_TYPE)) {
                    try {
                        getNickName(id, cursor);
                    } catch (Exception e) {
                    }
                } else if (mimeType.equals(Note.CONTENT_ITEM_TYPE)) {
                    try {
                        getNote(id, cursor);
                    } catch (Exception e) {
                    }

                } else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
                    try {
                        getOrganization(id, cursor);
                    } catch (Exception e) {
                    }
                } else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                    try {
                        getPostalDetails(id, cursor);
                    } catch (Exception e) {
                    }

                } else if (mimeType.equals(Website.CONTENT_ITEM_TYPE)) {
                    try {
                        getWebsites(id, cursor);
                    } catch (Exception e) {
                    }

                } else if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
                    try {
                        getContactPhoto(id, cursor);
                    } catch (Exception e) {
                    }
                }

                // Stops after the last row without another moveToPosition call, which would
                // otherwise go past the end.
                if (cursor.isLast()) {
                    break;
                }
            }
        }

    }

    /**
     * Writes files/contacts/contacts.xml by hand. The first contact writes the XML declaration and
     * the contacts root. Each contact is built in a StringBuilder and written to the file. When
     * the last contact has been written, it closes the root, flushes and closes the file, adds its
     * path to photoPathList, and stores the file's MD5 through UtilityBackupAll.sethashkeyContact.
     * For 3 ids, counter goes 1, 2, 3, and the third contact triggers the closing steps. A cancel
     * or an empty listContactID leaves status as "".
     */
    private String generateXML() {
        BufferedWriter bufferedWriter = null;
        String filepath = null;
        String status = "";
        final File contactsDir = getContactsDirectory();
        if (null == contactsDir) {
            return "unable to create directory";
        }
        filepath = contactsDir + File.separator + "contacts.xml";
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(filepath));
        } catch (IOException e) {
            return "FAIL";
        }

        // Without beans or ids the loop never runs and "" is returned. startGeneratingContactsXml
        // passes that on, and handleResult reports it as a failure.
        if (null != htContacts && htContacts.size() > 0) {
            if (null != listContactID && listContactID.size() > 0) {
                Iterator<String> it = htContacts.keySet().iterator();
                ContactDetails categoryDetails;

                StringBuilder sb = new StringBuilder();

                int totalSize = listContactID.size();
                String contactID = null;
                int counter = 1;
                for (int count = 0; count < totalSize; count++) {
                    try {
                        if (checkStatus()) {
                            // User Cancelled;
                            break;
                        }
                        contactID = listContactID.get(count);
                        if (counter == 1) {
                            String startTag = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<contacts>\n";
                            bufferedWriter.write(startTag);
                            // The builder is cleared together with the file header, so each run
                            // starts from an empty buffer.
                            sb.delete(0, sb.length());
                        }

                        categoryDetails = htContacts.get(contactID);
                        // verifyDisplayName may set name parts to null before getName writes them,
                        // so mismatched parts are left out of the XML.
                        verifyDisplayName(categoryDetails);
                        sb.append("<contactr>\n");
                        // idstring and contactid both hold the Contacts _ID, because
                        // initializeContactDetailsBeanWithContactId sets both from the same
                        // column.
                        appendXML("idstring", categoryDetails.getID(), null, sb);
                        appendXML("contactid", categoryDetails.getContactID(), null, sb);
                        // Every bean starts with duplicate set to false in
                        // initializeContactDetailsBeanWithContactId, so the element normally reads
                        // 0.
                        if (categoryDetails.isDuplicate()) {
                            appendXML("duplicate", "1", null, sb);
                        } else
                            appendXML("duplicate", "0", null, sb);
                        // Child elements always come in this order: name parts, phones, emails,
                        // IM, nicknames, notes, organizations, addresses, websites and image
                        // index.
                        getName(categoryDetails, sb);
                        getPhone(categoryDetails, sb);
                        getEmail(categoryDetails, sb);
                        getIM(categoryDetails, sb);
                        getNickName(categoryDetails, sb);
                        getNote(categoryDetails, sb);
                        getOrganization(categoryDetails, sb);
                        getPostalDetails(categoryDetails, sb);
                        getWebsites(categoryDetails, sb);
                        getPhotoDetails(categoryDetails, sb);
                        sb.append("</contactr>\n");
                        bufferedWriter.write(sb.toString());
                        sb.delete(0, sb.length());

                        if (counter != totalSize)
                            counter++;
                        else {
                            String endTag = "</contacts>\n";
                            bufferedWriter.write(endTag);

                            bufferedWriter.flush();
                            bufferedWriter.close();
                            // Adding contacts.xml to the list lets zipFile store it in the archive
                            // as an entry named contacts.xml.
                            photoPathList.add(filepath);

                            // This MD5 of the written file becomes the Photo_MD5 value for the
                            // exist check, the upload and the upload-database record. A null MD5
                            // turns the run into FAIL.
                            String strmd5 = Utility.getMd5FromFile(filepath);
                            if (strmd5 != null) {
                                UtilityBackupAll.sethashkeyContact(strmd5);
                                status = "SUCCESS";
                            } else {
                                status = "FAIL";
                            }

                        }
                    } catch (IOException e) {
                        status = "FAIL";
                    }
                }

            }
        }

        // This close covers the cancel and error paths that leave the writer open. On the normal
        // path the writer is already closed, and closing a closed stream has no effect.
        try {
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Builds the same contacts.xml through an XmlSerializer instead of string concatenation. The
     * serializer escapes text, where the StringBuilder path wraps values in CDATA. The elements,
     * their order and the closing steps match generateXML. On cancel it returns the current status
     * without closing the writer.
     */
    private String generateXMLWithSerializer() {
        BufferedWriter bufferedWriter = null;
        String filepath = null;
        String status = "";

        final File contactsDir = getContactsDirectory();
        if (null == contactsDir) {
            return "unable to create directory";
        }

        filepath = contactsDir + File.separator + "contacts.xml";
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(filepath));
        } catch (IOException e) {
            return "FAIL";
        }
        XmlSerializer serializer = Xml.newSerializer();
        if (null != htContacts && htContacts.size() > 0) {
            if (null != listContactID && listContactID.size() > 0) {
                Iterator<String> it = htContacts.keySet().iterator();
                ContactDetails categoryDetails;

                int totalSize = listContactID.size();
                String contactID = null;
                int counter = 1;
                try {

                    serializer.setOutput(bufferedWriter);
                    // startDocument with standalone true writes the UTF-8 XML declaration with
                    // standalone set to yes. Starting the contacts root here lets the loop add
                    // contactr children directly.
                    serializer.startDocument("UTF-8", true);
                    serializer.startTag("", "contacts");

                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                for (int count = 0; count < totalSize; count++) {
                    try {
                        if (checkStatus()) {
                            // User Cancelled;
                            return status;
                        }
                        contactID = listContactID.get(count);

                        categoryDetails = htContacts.get(contactID);
                        verifyDisplayName(categoryDetails);
                        serializer.startTag("", "contactr");
                        serializer.startTag("", "idstring");
                        serializer.text(categoryDetails.getID());
                        serializer.endTag("", "idstring");
                        serializer.startTag("", "contactid");
                        serializer.text(categoryDetails.getContactID());
                        serializer.endTag("", "contactid");
                        if (categoryDetails.isDuplicate()) {
                            serializer.startTag("", "duplicate");
                            serializer.text("1");
                            serializer.endTag("", "duplicate");

                        } else {
                            serializer.startTag("", "duplicate");
                            serializer.text("0");
                            serializer.endTag("", "duplicate");
                        }
                        getName(categoryDetails, serializer);
                        getPhone(categoryDetails, serializer);
                        getEmail(categoryDetails, serializer);
                        getIM(categoryDetails, serializer);
                        getNickName(categoryDetails, serializer);
                        getNote(categoryDetails, serializer);
                        getOrganization(categoryDetails, serializer);
                        getPostalDetails(categoryDetails, serializer);
                        getWebsites(categoryDetails, serializer);
                        getPhotoDetails(categoryDetails, serializer);

                        serializer.endTag("", "contactr");

                        // Same counter scheme as generateXML: only the last contact closes the
                        // root, ends the document and computes the MD5.
                        if (counter != totalSize)
                            counter++;
                        else {
                            serializer.endTag("", "contacts");
                            serializer.endDocument();
                            bufferedWriter.flush();
                            bufferedWriter.close();
                            photoPathList.add(filepath);

                            String strmd5 = Utility.getMd5FromFile(filepath);
                            if (strmd5 != null) {
                                UtilityBackupAll.sethashkeyContact(strmd5);
                                status = "SUCCESS";
                            } else {
                                status = "FAIL";
                            }

                        }
                    } catch (IOException e) {
                        status = "FAIL";
                    }
                }

            }
        }
        return status;
    }

    /** Closes the shared zip stream and clears it, so that the next run opens a new one. */
    private void closeZip() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            out = null;
        }
    }

    /**
     * Appends each readable file in the list to the open zip under its last path segment, copying
     * it in 2 KB blocks. For example, ".../files/contacts/contacts.xml" becomes the entry
     * "contacts.xml". Missing or unreadable files are skipped, an exception for one file is
     * printed and the loop continues, and a cancel returns at the next file.
     */
    private void zipFile(ArrayList<String> photoPathList) {
        if (null != photoPathList && photoPathList.size() > 0) {
            byte data[] = new byte[2048];
            for (int i = 0; i < photoPathList.size(); i++) {

                if (checkStatus()) {
                    // User Cancelled;
                    return;
                }
                try {
                    File f = new File(photoPathList.get(i));
                    if (null != f && f.exists() && f.canRead()) {
                        FileInputStream fi = new FileInputStream(photoPathList.get(i));
                        BufferedInputStream origin = new BufferedInputStream(fi, 2048);
                        try {
                            ZipEntry zEntry = new ZipEntry(
                                    photoPathList.get(i).substring(photoPathList.get(i).lastIndexOf("/") + 1));
                            // Each entry must be closed before the next putNextEntry. The stream
                            // itself stays open for closeZip.
                            out.putNextEntry(zEntry);
                            int count = 0;
                            while ((count = origin.read(data, 0, 2048)) != -1) {
                                out.write(data, 0, count);
                            }
                            out.closeEntry();
                        } finally {
                            // Both streams are closed in finally, so a failed copy still releases
                            // the file handle.
                            fi.close();
                            origin.close();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
    }

    /**
     * Maps the final status text to user feedback. Failure results (null, empty, "Permission
     * Disabled", "unable to create directory" or "FAIL"), SUCCESS and FILE ALREADY EXISTS set the
     * contacts status in CategoryStatusClass and then fall through to the banner and finished
     * notification. Cancel, empty address book, quota and account errors post only a toast and
     * return. Credential, configuration, cancelled-account and blocked-account results also wipe
     * local data. Any status not matched returns silently.
     */
    private void showNotification(String resultmsg) {
        mIDriveNotificationHelper.cancelSpecialNotification(getApplicationContext());
        SharedPreferences preference;
        String statusMsg = "";
        final Locale locale = new Locale("en");
        // An English locale keeps the month abbreviation in English whatever the device language.
        // The formatted time is appended to the status texts below.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", locale);
        // The status text goes into the per-user preference file, not into the shared account file
        // held in settings.
        preference = this.getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()), 0);
        SharedPreferences.Editor editor = preference.edit();
        int currentUploadingModule = Utility.getCurrentUploadingModule(mContext, 0);// get ACTION
        // code
        String notificationContent = "";
        // null and "" cover an upload cancelled mid-stream. "Permission Disabled" and the
        // directory error come from the generation step.
        if (resultmsg == null || resultmsg.equals("") || resultmsg.equalsIgnoreCase("Permission Disabled") || resultmsg.equals("unable to create directory")) {

            categoryStatusClass.setContacts_status(getResources().getString(R.string.CONTACTS_BACKUP_FAILED));
            notificationContent = getResources().getString(R.string.CONTACTS_BACKUP_FAILED);
            // The statuscontacts preference is written only when getCurrentUploadingModule returns
            // 3. Otherwise only CategoryStatusClass and the notification change.
            if (currentUploadingModule == 3) {
                statusMsg = getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + dateFormat.format(new Date()) + ")";
                editor.putString("statuscontacts", statusMsg);
                editor.apply();
                ;
            }
        } else if (resultmsg.equalsIgnoreCase("SUCCESS")) {
            categoryStatusClass.setContacts_status(getResources().getString(R.string.CONTACTS_BACKEDUP));
            notificationContent = getResources().getString(R.string.CONTACTS_BACKEDUP);
            if (currentUploadingModule == 3) {
                statusMsg = getResources().getString(R.string.BACKED_UP) + " (" + dateFormat.format(new Date()) + ")";
                editor.putString("statuscontacts", statusMsg);
                editor.apply();
                ;
            }
        } else if (resultmsg.equalsIgnoreCase("FILE ALREADY EXISTS")) {
            categoryStatusClass.setContacts_status(getResources().getString(R.string.CONTACTS_BACKUP_UPDODATE));
            notificationContent = getResources().getString(R.string.CONTACTS_BACKUP_UPDODATE);
            if (currentUploadingModule == 3) {
                statusMsg = getResources().getString(R.string.BACKUP_UPDODATE) + " (" + dateFormat.format(new Date()) + ")";
                editor.putString("statuscontacts", statusMsg);
                editor.apply();
                ;
            }
        } else if (resultmsg.equalsIgnoreCase("Upload Cancelled")) {
            categoryStatusClass.setContacts_status(getResources().getString(R.string.CANCELLED_CONTACTS_BACKUP));
            if (currentUploadingModule == 3) {
                statusMsg = getResources().getString(R.string.CANCELLED_CONTACTS_BACKUP) + " (" + dateFormat.format(new Date()) + ")";
                editor.putString("statuscontacts", statusMsg);
                editor.apply();
                ;
            }
            // Toasts need a thread with a looper, which the IntentService worker lacks, so they
            // are posted through mHandler to the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast
                            .makeText(mContext, R.string.CANCELLED_CONTACTS_BACKUP,
                                    Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (resultmsg.equalsIgnoreCase("Address book is empty")) {
            categoryStatusClass.setContacts_status(getResources().getString(R.string.ERROR_ADDR_EMPTY));
            if (currentUploadingModule == 3) {
                statusMsg = getResources().getString(R.string.ERROR_ADDR_EMPTY);
                editor.putString("statuscontacts", statusMsg);
                editor.apply();
                ;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast
                            .makeText(mContext, R.string.ERROR_ADDR_EMPTY,
                                    Toast.LENGTH_SHORT).show();
                }
            });
            return;

        } else if (resultmsg.equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast
                            .makeText(mContext, getResources().getString(R.string.MESG_QUOTA_FULL), Toast.LENGTH_SHORT)
                            .show();
                }
            });
            return;
        } else if (resultmsg.equalsIgnoreCase("FAIL")) {
            categoryStatusClass.setContacts_status(getResources().getString(R.string.CONTACTS_BACKUP_FAILED));
            notificationContent = getResources().getString(R.string.CONTACTS_BACKUP_FAILED);
            if (currentUploadingModule == 3) {
                statusMsg = getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + dateFormat.format(new Date()) + ")";
                editor.putString("statuscontacts", statusMsg);
                editor.apply();
                ;
            }
        } else if (resultmsg.equalsIgnoreCase("invalid username or password")
                || resultmsg.equalsIgnoreCase("INVALID PASSWORD")) {
            // An invalid username or password wipes the local data through Utility.deleteAlldata
            // before the toast is posted, which signs the user out. The other account-level errors
            // below do the same.
            Utility.deleteAlldata(getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (resultmsg.contains("INVALID SERVER ADDRESS")) {
            // An invalid server address asks HttpUtils to look up the server again with the stored
            // credentials, and shows no notification.
            HttpUtils.getServerAddress(settings.getString("username", ""), settings.getString("password", ""), getApplicationContext(), false);
            return;
        } else if (resultmsg.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (resultmsg.contains("ACCOUNT NOT YET CONFIGURED")) {
            Utility.deleteAlldata(getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (resultmsg.equalsIgnoreCase("you are trying to access a cancelled account.")) {
            Utility.deleteAlldata(getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (resultmsg.contains("ACCOUNT IS BLOCKED")) {
            Utility.deleteAlldata(getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.account_blocked, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (resultmsg.contains("Your account is temporarily unavailable")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else {
            // Any other text, such as the localized CANCELLED string unless it equals "Upload
            // Cancelled", returns without a notification.
            return;
        }
        // Reached only from the failure, success, already-exists and FAIL branches, which are the
        // ones that set notificationContent.
        Utility.changeShowBannerSettings(mContext);
        mIDriveNotificationHelper.showCCSCFinishedNotification(mContext, 0, notificationContent);
    }

    /**
     * Writes one imageindex element per photo the contact has. It names "<rawContactId>.png" only
     * when add2zip recorded that entry in photosAdded. A photo with no data, a photo that failed
     * to encode, or a contact without photos gets "noimage". For example, a photo from raw contact
     * 42 that was zipped gives "42.png".
     */
    private void getPhotoDetails(ContactDetails contactDetails, StringBuilder sb) {
        ArrayList<PhotoDetails> photoList = null;
        if (null != contactDetails.getPhoto() && contactDetails.getPhoto().size() > 0) {
            photoList = contactDetails.getPhoto();
            for (int photocount = 0; photocount < photoList.size(); photocount++) {
                PhotoDetails photoDetails = photoList.get(photocount);
                if (photoDetails != null) {
                    String photoName = photoDetails.getPhotoName(),
                            photopath = photoDetails.getPhotoPath();
                    if (photopath != null && !photopath.trim().equalsIgnoreCase("")) {
                        if (photosAdded.contains(photoName + ".png")) {
                            appendXML("imageindex", photoName + ".png", null, sb);
                        } else {
                            appendXML("imageindex", "noimage", null, sb);
                        }
                    } else {
                        appendXML("imageindex", "noimage", null, sb);
                    }
                } else {
                    appendXML("imageindex", "noimage", null, sb);
                }
            }
        } else {
            appendXML("imageindex", "noimage", null, sb);
        }
    }

    /**
     * Serializer version of the StringBuilder getPhotoDetails above, with the same noimage
     * fallbacks.
     */
    private void getPhotoDetails(ContactDetails contactDetails, XmlSerializer serializer) {
        ArrayList<PhotoDetails> photoList = null;
        if (null != contactDetails.getPhoto() && contactDetails.getPhoto().size() > 0) {
            photoList = contactDetails.getPhoto();
            for (int photocount = 0; photocount < photoList.size(); photocount++) {
                PhotoDetails photoDetails = photoList.get(photocount);
                if (photoDetails != null) {
                    String photoName = photoDetails.getPhotoName(), photopath = photoDetails.getPhotoPath();
                    if (photopath != null && !photopath.trim().equalsIgnoreCase("")) {
                        if (photosAdded.contains(photoName + ".png")) {
                            addXmlTag("imageindex", photoName + ".png", null, serializer);
                        } else {
                            addXmlTag("imageindex", "noimage", null, serializer);
                        }
                    } else {
                        addXmlTag("imageindex", "noimage", null, serializer);
                    }
                } else {
                    addXmlTag("imageindex", "noimage", null, serializer);
                }
            }
        } else {
            addXmlTag("imageindex", "noimage", null, serializer);
        }
    }

    /**
     * Handles a photo Data row. It records the row id and names the photo after the raw contact id
     * from column 1. It then writes the DATA15 blob into the open zip as "<rawId>.png" and appends
     * the entry to the contact's photo list. A contact made of several raw contacts can end up
     * with several photos. A null blob gets an empty path, which getPhotoDetails writes as
     * noimage.
     */
    private void getContactPhoto(String id, Cursor cursor) {
        ContactDetails contactDetails = htContacts.get(id);
        ArrayList<PhotoDetails> photoList = null;
        if (contactDetails.getPhoto() != null) {
            photoList = contactDetails.getPhoto();
        } else {
            photoList = new ArrayList<PhotoDetails>();
        }
        PhotoDetails photoDetails = new PhotoDetails();
        String _id = cursor.getString(0);
        String contactID = cursor.getString(1);
        photoDetails.setPhotoDataID(_id);
        photoDetails.setPhotoName(contactID);
        // Long.parseLong throws for a non-numeric raw contact id. getContactDetails swallows the
        // exception, so that row's photo is skipped.
        Uri uri = getPhotoUri(Long.parseLong(contactID));
        int photoColumn = cursor.getColumnIndex(DATA15);
        byte[] rawData = cursor.getBlob(photoColumn);
        if (rawData != null) {
            String photoPath = add2zip(rawData, contactID + ".png");
            photoDetails.setPhotoPath(photoPath);
        } else {
            photoDetails.setPhotoPath("");
        }
        photoList.add(photoDetails);
        contactDetails.setPhoto(photoList);
    }

    /**
     * Appends the id to the Contacts content URI, giving ".../contacts/42" for id 42.
     */
    private Uri getPhotoUri(long contactId) {
        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        return person;
    }

    /**
     * Decodes the photo bytes and re-encodes them as a PNG entry written straight into the shared
     * zip stream, since add2zip is called during the cursor pass while out is open. PNG is
     * lossless, so the quality value of 100 has no effect. The entry name is added to photosAdded
     * only after a successful write. If decoding returns null or the write fails, the name is
     * still returned but is not in photosAdded, so the XML says noimage.
     */
    private String add2zip(byte[] rawData, String imageName) {
        if (rawData != null) {
            boolean isImageAdded = true;
            try {
                Bitmap originalImage = null;
                originalImage = BitmapFactory.decodeByteArray(rawData, 0, rawData.length);
                isImageAdded = true;
                ZipEntry ze = new ZipEntry(imageName);
                out.putNextEntry(ze);
                originalImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.closeEntry();
                photosAdded.add(imageName);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    isImageAdded = true;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (isImageAdded) {
                return imageName;
            } else {
                return "";
            }
        } else {
            return imageName;
        }
    }

    /**
     * Reads a Website row: the URL from DATA1 and the type from DATA2. The codes 1 to 7 stay as
     * their numbers written as strings. A custom or missing type, or any other value, becomes "7",
     * which the writers output as "other url". The entry is appended to the contact's website
     * list.
     */
    private void getWebsites(String id, Cursor cursor) {
        ContactDetails contactDetails = htContacts.get(id);
        ArrayList<WebsiteDetails> webList = null;
        if ((contactDetails.getWebsite() != null)) {
            webList = contactDetails.getWebsite();
        } else {
            webList = new ArrayList<WebsiteDetails>();
        }
        WebsiteDetails websiteDetails = new WebsiteDetails();
        String _ID = cursor.getString(0);
        websiteDetails.setWebsiteDataID(_ID);
        int type = cursor.getInt(cursor.getColumnIndex(DATA2));
        String url = cursor.getString(cursor.getColumnIndex(DATA1));
        websiteDetails.setWebsite(url);
        switch (type) {
            case 1:
                websiteDetails.setType("1");
                break;

            case 2:
                websiteDetails.setType("2");
                break;

            case 3:
                websiteDetails.setType("3");
                break;

            case 4:
                websiteDetails.setType("4");
                break;

            case 5:
                websiteDetails.setType("5");
                break;

            case 6:
                websiteDetails.setType("6");
                break;

            case 7:
                websiteDetails.setType("7");
                break;

            default:
                websiteDetails.setType("7");
                break;
        }
        webList.add(websiteDetails);
        contactDetails.setWebsite(webList);
    }

    /**
     * Writes one urlr element per website, using the row id as its id attribute, with the URL and
     * a category word chosen from the type code. A null type gets "other url". A null entry in the
     * list is skipped.
     */
    private void getWebsites(ContactDetails contactDetails, StringBuilder sb) {
        ArrayList<WebsiteDetails> webList = null;
        if (null != contactDetails.getWebsite() && contactDetails.getWebsite().size() > 0) {
            webList = contactDetails.getWebsite();
            for (int i = 0; i < webList.size(); i++) {
                WebsiteDetails webdetails = webList.get(i);
                if (webdetails != null) {
                    appendStartTag("urlr", webdetails.getWebsiteDataID(), sb);
                    appendXML("urlstring", webdetails.getWebsite(), null, sb);
                    if (webdetails.getType() != null) {
                        if (webdetails.getType().equals("2")) {
                            appendXML("urlcategory", "blogurl", null, sb);
                        } else if (webdetails.getType().equals("6")) {
                            appendXML("urlcategory", "ftpurl", null, sb);
                        } else if (webdetails.getType().equals("4")) {
                            appendXML("urlcategory", "home url", null, sb);
                        } else if (webdetails.getType().equals("1")) {
                            appendXML("urlcategory", "home page url", null, sb);
                        } else if (webdetails.getType().equals("7")) {
                            appendXML("urlcategory", "other url", null, sb);
                        } else if (webdetails.getType().equals("3")) {
                            appendXML("urlcategory", "profileurl", null, sb);
                        } else if (webdetails.getType().equals("5")) {
                            appendXML("urlcategory", "work url", null, sb);
                        }
                    } else
                        appendXML("urlcategory", "other url", null, sb);
                    appendEndTag("urlr", sb);
                } else {
                }
            }
        }

    }

    /**
     * Serializer version of the website writer above. It closes each urlr element itself, because
     * appendStartTagSerializer only opens it.
     */
    private void getWebsites(ContactDetails contactDetails, XmlSerializer serializer) {
        ArrayList<WebsiteDetails> webList = null;
        if (null != contactDetails.getWebsite() && contactDetails.getWebsite().size() > 0) {
            webList = contactDetails.getWebsite();
            for (int i = 0; i < webList.size(); i++) {
                WebsiteDetails webdetails = webList.get(i);
                if (webdetails != null) {
                    appendStartTagSerializer("urlr", webdetails.getWebsiteDataID(), serializer);
                    addXmlTag("urlstring", webdetails.getWebsite(), null, serializer);
                    if (webdetails.getType() != null) {
                        if (webdetails.getType().equals("2")) {
                            addXmlTag("urlcategory", "blogurl", null, serializer);
                        } else if (webdetails.getType().equals("6")) {
                            addXmlTag("urlcategory", "ftpurl", null, serializer);
                        } else if (webdetails.getType().equals("4")) {
                            addXmlTag("urlcategory", "home url", null, serializer);
                        } else if (webdetails.getType().equals("1")) {
                            addXmlTag("urlcategory", "home page url", null, serializer);
                        } else if (webdetails.getType().equals("7")) {
                            addXmlTag("urlcategory", "other url", null, serializer);
                        } else if (webdetails.getType().equals("3")) {
                            addXmlTag("urlcategory", "profileurl", null, serializer);
                        } else if (webdetails.getType().equals("5")) {
                            addXmlTag("urlcategory", "work url", null, serializer);
                        }

                    } else
                        addXmlTag("urlcategory", "other url", null, serializer);

                    try {
                        serializer.endTag("", "urlr");
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                }
            }
        }

    }

    /**
     * Reads a postal-address row into an AddressDetails: formatted address from DATA1, street
     * DATA4, PO box DATA5, neighbourhood DATA6, city DATA7, region DATA8, postcode DATA9 and
     * country DATA10. Type 0 takes its label from DATA3, defaulting to "Custom". Only types 0 to 3
     * get a type string. Any other type leaves it null, and the writers then skip the address
     * completely.
     */
    private void getPostalDetails(String id, Cursor cursor) {
        ContactDetails contactDetails = htContacts.get(id);
        ArrayList<AddressDetails> addressList = null;
        if ((contactDetails.getAddress() != null)) {
            addressList = contactDetails.getAddress();
        } else {
            addressList = new ArrayList<AddressDetails>();
        }
        AddressDetails addressDetails = new AddressDetails();
        String _ID = cursor.getString(0);
        addressDetails.setAddressDataID(_ID);
        int type = cursor.getInt(cursor.getColumnIndex(DATA2));
        String city = cursor.getString(cursor.getColumnIndex(DATA7));
        String country = cursor.getString(cursor.getColumnIndex(DATA10));
        String formattedaddress = cursor.getString(cursor.getColumnIndex(DATA1));
        String neighbourhood = cursor.getString(cursor.getColumnIndex(DATA6));
        String pobox = cursor.getString(cursor.getColumnIndex(DATA5));
        String postcode = cursor.getString(cursor.getColumnIndex(DATA9));
        String region = cursor.getString(cursor.getColumnIndex(DATA8));
        String street = cursor.getString(cursor.getColumnIndex(DATA4));
        if (type == 0) {
            String customType = cursor.getString(cursor.getColumnIndex(DATA3));
            if (customType == null) {
                addressDetails.setCustomlabel("Custom");
            } else {
                addressDetails.setCustomlabel(customType);
            }
        }
        addressDetails.setCity(city);
        addressDetails.setCountry(country);
        addressDetails.setFormattedaddress(formattedaddress);
        addressDetails.setNeighbourhood(neighbourhood);
        addressDetails.setPobox(pobox);
        addressDetails.setPostcode(postcode);
        addressDetails.setRegion(region);
        addressDetails.setStreet(street);
        switch (type) {
            case 0:
                addressDetails.setType("0");
                break;
            case 1:
                addressDetails.setType("1");
                break;
            case 2:
                addressDetails.setType("2");
                break;
            case 3:
                addressDetails.setType("3");
                break;

        }
        addressList.add(addressDetails);
        contactDetails.setAddress(addressList);
    }

    /**
     * Writes one addressr element per address that has a type, with its row id as the id
     * attribute. The PO box value goes into the countrycode element. The category is home, work or
     * other, or the custom label for type 0. customaddress appears only when a custom label
     * exists, because appendXML skips null values.
     */
    private void getPostalDetails(ContactDetails contactDetails, StringBuilder sb) {
        ArrayList<AddressDetails> addressList = null;
        if (null != contactDetails.getAddress() && contactDetails.getAddress().size() > 0) {
            addressList = contactDetails.getAddress();
            for (int i = 0; i < addressList.size(); i++) {
                AddressDetails addressdetails = addressList.get(i);
                if (addressdetails != null && addressdetails.getType() != null) {
                    appendStartTag("addressr", addressdetails.getAddressDataID(), sb);
                    appendXML("city", addressdetails.getCity(), null, sb);
                    appendXML("country", addressdetails.getCountry(), null, sb);
                    appendXML("formattedaddress", addressdetails.getFormattedaddress(), null, sb);
                    appendXML("neighbourhood", addressdetails.getNeighbourhood(), null, sb);
                    appendXML("countrycode", addressdetails.getPobox(), null, sb);
                    appendXML("zip", addressdetails.getPostcode(), null, sb);
                    appendXML("region", addressdetails.getRegion(), null, sb);
                    appendXML("street", addressdetails.getStreet(), null, sb);

                    if (addressdetails.getType().equals("1")) {
                        appendXML("category", "home", null, sb);
                    } else if (addressdetails.getType().equals("3")) {
                        appendXML("category", "other", null, sb);
                    } else if (addressdetails.getType().equals("2")) {
                        appendXML("category", "work", null, sb);
                    } else if (addressdetails.getType().equals("0")) {
                        appendXML("category", addressdetails.getCustomlabel(), null, sb);
                    }

                    appendXML("customaddress", addressdetails.getCustomlabel(), null, sb);
                    appendEndTag("addressr", sb);
                }
            }
        }
    }

    /**
     * Serializer version of the address writer above. The element names and the rule that
     * addresses without a type are skipped are the same.
     */
    private void getPostalDetails(ContactDetails contactDetails, XmlSerializer serializer) {
        ArrayList<AddressDetails> addressList = null;
        if (null != contactDetails.getAddress() && contactDetails.getAddress().size() > 0) {
            addressList = contactDetails.getAddress();
            for (int i = 0; i < addressList.size(); i++) {
                AddressDetails addressdetails = addressList.get(i);
                if (addressdetails != null && addressdetails.getType() != null) {
                    appendStartTagSerializer("addressr", addressdetails.getAddressDataID(), serializer);
                    addXmlTag("city", addressdetails.getCity(), null, serializer);
                    addXmlTag("country", addressdetails.getCountry(), null, serializer);
                    addXmlTag("formattedaddress", addressdetails.getFormattedaddress(), null, serializer);
                    addXmlTag("neighbourhood", addressdetails.getNeighbourhood(), null, serializer);
                    addXmlTag("countrycode", addressdetails.getPobox(), null, serializer);
                    addXmlTag("zip", addressdetails.getPostcode(), null, serializer);
                    addXmlTag("region", addressdetails.getRegion(), null, serializer);
                    addXmlTag("street", addressdetails.getStreet(), null, serializer);
                    if (addressdetails.getType().equals("1")) {
                        addXmlTag("category", "home", null, serializer);
                    } else if (addressdetails.getType().equals("3")) {
                        addXmlTag("category", "other", null, serializer);
                    } else if (addressdetails.getType().equals("2")) {
                        addXmlTag("category", "work", null, serializer);
                    } else if (addressdetails.getType().equals("0")) {
                        addXmlTag("category", addressdetails.getCustomlabel(), null, serializer);
                    }

                    addXmlTag("customaddress", addressdetails.getCustomlabel(), null, serializer);
                    try {
                        serializer.endTag("", "addressr");
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads an organization row: company from DATA1, title DATA4, department DATA5, job
     * description DATA6, symbol DATA7, phonetic name DATA8 and location DATA9. Type 0 gets
     * "Custom" and a label from DATA3, defaulting to "Custom". Type 1 gets "Work" and type 2 gets
     * "Other". Any other type leaves the type null, which makes the writers skip the entry.
     */
    private void getOrganization(String id, Cursor cursor) {
        ContactDetails contactDetails = htContacts.get(id);
        ArrayList<OrganizationDetails> orgList = null;
        if ((contactDetails.getOrganization() != null)) {
            orgList = contactDetails.getOrganization();
        } else {
            orgList = new ArrayList<OrganizationDetails>();
        }
        OrganizationDetails orgdetails = new OrganizationDetails();
        String _ID = cursor.getString(0);
        orgdetails.setOrgDataID(_ID);
        int type = cursor.getInt(cursor.getColumnIndex(DATA2));
        String company = cursor.getString(cursor.getColumnIndex(DATA1));
        String department = cursor.getString(cursor.getColumnIndex(DATA5));
        String job = cursor.getString(cursor.getColumnIndex(DATA6));
        String location = cursor.getString(cursor.getColumnIndex(DATA9));
        String phoneticname = cursor.getString(cursor.getColumnIndex(DATA8));
        String symbol = cursor.getString(cursor.getColumnIndex(DATA7));
        String title = cursor.getString(cursor.getColumnIndex(DATA4));

        if (type == 0) {
            String customType = cursor.getString(cursor.getColumnIndex(DATA3));
            if (customType == null) {
                orgdetails.setCustomlabel("Custom");
            } else {
                orgdetails.setCustomlabel(customType);
            }
        }
        orgdetails.setCompany(company);
        orgdetails.setDepartment(department);
        orgdetails.setJobdesc(job);
        orgdetails.setLocation(location);
        orgdetails.setPhoneticname(phoneticname);
        orgdetails.setSymbol(symbol);
        orgdetails.setTitle(title);
        switch (type) {
            case 0:
                orgdetails.setType("Custom");
                break;
            case 1:
                orgdetails.setType("Work");
                break;
            case 2:
                orgdetails.setType("Other");
                break;
        }
        orgList.add(orgdetails);
        contactDetails.setOrganization(orgList);
    }

    /**
     * Writes one organization element per typed entry. Its children are emitted only for non-empty
     * values, and companytype carries the type word set by the reader.
     */
    private void getOrganization(ContactDetails contactDetails, StringBuilder sb) {
        ArrayList<OrganizationDetails> orgList = null;
        if (null != contactDetails.getOrganization() && contactDetails.getOrganization().size() > 0) {
            orgList = contactDetails.getOrganization();
            for (int i = 0; i < orgList.size(); i++) {
                OrganizationDetails orgdetails = orgList.get(i);
                if (orgdetails != null && orgdetails.getType() != null) {
                    appendStartTag("organization", orgdetails.getOrgDataID(), sb);
                    appendXML("companyname", orgdetails.getCompany(), null, sb);
                    appendXML("title", orgdetails.getTitle(), null, sb);
                    appendXML("companytype", orgdetails.getType(), null, sb);
                    appendXML("customlabel", orgdetails.getCustomlabel(), null, sb);
                    appendXML("companydept", orgdetails.getDepartment(), null, sb);
                    appendXML("jobdesc", orgdetails.getJobdesc(), null, sb);
                    appendXML("companylocation", orgdetails.getLocation(), null, sb);
                    appendXML("phoneticcompanyname", orgdetails.getPhoneticname(), null, sb);
                    appendXML("companysymbol", orgdetails.getSymbol(), null, sb);
                    appendEndTag("organization", sb);
                }
            }
        }
    }

    /**
     * Serializer version of the organization writer above, closing each organization element
     * explicitly.
     */
    private void getOrganization(ContactDetails contactDetails, XmlSerializer serializer) {
        ArrayList<OrganizationDetails> orgList = null;
        if (null != contactDetails.getOrganization() && contactDetails.getOrganization().size() > 0) {
            orgList = contactDetails.getOrganization();
            for (int i = 0; i < orgList.size(); i++) {
                OrganizationDetails orgdetails = orgList.get(i);
                if (orgdetails != null && orgdetails.getType() != null) {
                    appendStartTagSerializer("organization", orgdetails.getOrgDataID(), serializer);
                    addXmlTag("companyname", orgdetails.getCompany(), null, serializer);
                    addXmlTag("title", orgdetails.getTitle(), null, serializer);
                    addXmlTag("companytype", orgdetails.getType(), null, serializer);
                    addXmlTag("customlabel", orgdetails.getCustomlabel(), null, serializer);
                    addXmlTag("companydept", orgdetails.getDepartment(), null, serializer);
                    addXmlTag("jobdesc", orgdetails.getJobdesc(), null, serializer);
                    addXmlTag("companylocation", orgdetails.getLocation(), null, serializer);
                    addXmlTag("phoneticcompanyname", orgdetails.getPhoneticname(), null, serializer);
                    addXmlTag("companysymbol", orgdetails.getSymbol(), null, serializer);
                    try {
                        serializer.endTag("", "organization");
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Stores each note as a two-element array of [Data row id, note text]. A null note leaves the
     * second element null, and appendXML then writes nothing for it.
     */
    @SuppressWarnings("unused")
    private void getNote(String id, Cursor cursor) {
        ContactDetails contactDetails = htContacts.get(id);
        ArrayList<String[]> notesList = null;

        if (contactDetails.getNote() != null) {
            notesList = contactDetails.getNote();
        } else {
            notesList = new ArrayList<String[]>();
        }
        String dataID = cursor.getString(0);
        String[] notesArray = new String[2];
        notesArray[0] = dataID;
        if (cursor.getString(cursor.getColumnIndex(DATA1)) != null) {
            notesArray[1] = cursor.getString(cursor.getColumnIndex(DATA1));
        }
        notesList.add(notesArray);
        contactDetails.setNote(notesList);
    }

    /**
     * Writes each note as a personnote element with the row id as its id attribute. Arrays shorter
     * than two elements or null are skipped.
     */
    private void getNote(ContactDetails contactDetails, StringBuilder sb) {
        ArrayList<String[]> notesList = null;
        if (null != contactDetails.getNote() && contactDetails.getNote().size() > 0) {
            notesList = contactDetails.getNote();
            for (int i = 0; i < notesList.size(); i++) {
                String[] notesArray = notesList.get(i);
                if (notesArray != null && notesArray.length > 1) {
                    appendXML("personnote", notesArray[1], notesArray[0], sb);
                }
            }
        }
    }

    /**
     * Serializer version of the note writer above.
     */
    private void getNote(ContactDetails contactDetails, XmlSerializer serializer) {
        ArrayList<String[]> notesList = null;
        if (null != contactDetails.getNote() && contactDetails.getNote().size() > 0) {
            notesList = contactDetails.getNote();
            for (int i = 0; i < notesList.size(); i++) {
                String[] notesArray = notesList.get(i);
                if (notesArray != null && notesArray.length > 1) {
                    addXmlTag("personnote", notesArray[1], notesArray[0], serializer);
                }
            }
        }
    }

    /**
     * Reads a nickname row. Custom, default and unknown types become "1", other name "2", maiden
     * name "3", short name "4" and initials "5". The writers turn these codes into element names.
     * A null nickname leaves both the text and the type null. The writers then choose the nickname
     * element, but appendXML writes nothing for the null text.
     */
    private void getNickName(String id, Cursor cursor) {
        ContactDetails contactDetails = htContacts.get(id);
        ArrayList<NicknameDetails> nicksList = null;
        if (contactDetails.getNicks() != null) {
            nicksList = contactDetails.getNicks();
        } else {
            nicksList = new ArrayList<NicknameDetails>();
        }
        NicknameDetails nickdetails = new NicknameDetails();
        String _ID = cursor.getString(0);
        nickdetails.setNickDataID(_ID);
        int type = cursor.getInt(cursor.getColumnIndex(DATA2));
        int nickColumn = cursor.getColumnIndex(DATA1);
        if (cursor.getString(nickColumn) != null) {
            String nickString = cursor.getString(nickColumn);
            nickdetails.setNick(nickString);
            switch (type) {
                case Nickname.TYPE_CUSTOM:
                    nickdetails.setNickType("1");
                    break;
                case Nickname.TYPE_DEFAULT:
                    nickdetails.setNickType("1");
                    break;
                case Nickname.TYPE_INITIALS:
                    nickdetails.setNickType("5");
                    break;
                case Nickname.TYPE_MAIDEN_NAME:
                    nickdetails.setNickType("3");
                    break;
                case Nickname.TYPE_OTHER_NAME:
                    nickdetails.setNickType("2");
                    break;
                case Nickname.TYPE_SHORT_NAME:
                    nickdetails.setNickType("4");
                    break;
                default:
                    nickdetails.setNickType("1");
                    break;
            }
        }
        nicksList.add(nickdetails);
        contactDetails.setNicks(nicksList);
    }

    /**
     * Chooses the element name from the type code: nicknameinitials, nicknamemaiden,
     * nicknameother, nicknameshort or nickname. Each element carries the row id. A null type falls
     * back to nickname, and a code outside 1 to 5 writes nothing.
     */
    private void getNickName(ContactDetails contactDetails, StringBuilder sb) {
        ArrayList<NicknameDetails> nicksList = null;
        if (null != contactDetails.getNicks() && contactDetails.getNicks().size() > 0) {
            nicksList = contactDetails.getNicks();
            for (int i = 0; i < nicksList.size(); i++) {
                NicknameDetails nickdetails = nicksList.get(i);
                if (nickdetails != null) {
                    if (nickdetails.getNickType() != null) {
                        if (nickdetails.getNickType().equals("5"))
                            appendXML("nicknameinitials", nickdetails.getNick(), nickdetails.getNickDataID(), sb);
                        else if (nickdetails.getNickType().equals("3"))
                            appendXML("nicknamemaiden", nickdetails.getNick(), nickdetails.getNickDataID(), sb);
                        else if (nickdetails.getNickType().equals("2"))
                            appendXML("nicknameother", nickdetails.getNick(), nickdetails.getNickDataID(), sb);
                        else if (nickdetails.getNickType().equals("4"))
                            appendXML("nicknameshort", nickdetails.getNick(), nickdetails.getNickDataID(), sb);
                        else if (nickdetails.getNickType().equals("1"))
                            appendXML("nickname", nickdetails.getNick(), nickdetails.getNickDataID(), sb);
                    } else
                        appendXML("nickname", nickdetails.getNick(), nickdetails.getNickDataID(), sb);
                } else {
                }
            }
        }
    }

    /**
     * Serializer version of the nickname writer above, with the same code-to-element mapping.
     */
    private void getNickName(ContactDetails contactDetails, XmlSerializer serializer) {
        ArrayList<NicknameDetails> nicksList = null;
        if (null != contactDetails.getNicks() && contactDetails.getNicks().size() > 0) {
            nicksList = contactDetails.getNicks();
            for (int i = 0; i < nicksList.size(); i++) {
                NicknameDetails nickdetails = nicksList.get(i);
                if (nickdetails != null) {
                    if (nickdetails.getNickType() != null) {
                        if (nickdetails.getNickType().equals("5"))
                            addXmlTag("nicknameinitials", nickdetails.getNick(), nickdetails.getNickDataID(), serializer);
                        else if (nickdetails.getNickType().equals("3"))
                            addXmlTag("nicknamemaiden", nickdetails.getNick(), nickdetails.getNickDataID(), serializer);
                        else if (nickdetails.getNickType().equals("2"))
                            addXmlTag("nicknameother", nickdetails.getNick(), nickdetails.getNickDataID(), serializer);
                        else if (nickdetails.getNickType().equals("4"))
                            addXmlTag("nicknameshort", nickdetails.getNick(), nickdetails.getNickDataID(), serializer);
                        else if (nickdetails.getNickType().equals("1"))
                            addXmlTag("nickname", nickdetails.getNick(), nickdetails.getNickDataID(), serializer);
                    } else
                        addXmlTag("nickname", nickdetails.getNick(), nickdetails.getNickDataID(), serializer);
                } else {
                }
            }
        }
    }

    /**
     * Reads an IM row: the handle from DATA1, the type from DATA2 and the protocol from DATA5. A
     * custom protocol takes its name from DATA6, the known protocols get fixed upper-case names,
     * and unknown protocols leave the service null. Home, work and other types become "1", "2" and
     * "3". Any other type leaves the type null, so the writers skip that entry.
     */
    private void getIM(String id, Cursor cursor) {
        ContactDetails contactDetails = htContacts.get(id);
        ArrayList<IMDetails> imList = null;
        if (contactDetails.getIm() != null) {
            imList = contactDetails.getIm();
        } else {
            imList = new ArrayList<IMDetails>();
        }
        IMDetails imDetails = new IMDetails();
        String _ID = cursor.getString(0);
        imDetails.setImDataID(_ID);
        String imID = cursor.getString(cursor.getColumnIndex(DATA1));
        imDetails.setImID(imID);
        int type = cursor.getInt(cursor.getColumnIndex(DATA2));
        int protocol = cursor.getInt(cursor.getColumnIndex(DATA5));
        String custom = "";
        if (protocol == Im.PROTOCOL_CUSTOM) {
            custom = cursor.getString(cursor.getColumnIndex(DATA6));
        }
        switch (protocol) {
            case Im.PROTOCOL_AIM:
                imDetails.setImService("AIM");
                break;
            case Im.PROTOCOL_CUSTOM:
                imDetails.setImService(custom);
                break;
            case Im.PROTOCOL_GOOGLE_TALK:
                imDetails.setImService("GOOGLE TALK");
                break;
            case Im.PROTOCOL_ICQ:
                imDetails.setImService("ICQ");
                break;
            case Im.PROTOCOL_JABBER:
                imDetails.setImService("JABBER");
                break;
            case Im.PROTOCOL_MSN:
                imDetails.setImService("MSN");
                break;
            case Im.PROTOCOL_NETMEETING:
                imDetails.setImService("NETMEETING");
                break;
            case Im.PROTOCOL_QQ:
                imDetails.setImService("QQ");
                break;
            case Im.PROTOCOL_SKYPE:
                imDetails.setImService("SKYPE");
                break;
            case Im.PROTOCOL_YAHOO:
                imDetails.setImService("YAHOO");
                break;
            default:
                break;
        }
        switch (type) {
            case Im.TYPE_HOME:
                imDetails.setImType("1");
                break;

            case Im.TYPE_OTHER:
                imDetails.setImType("3");
                break;

            case Im.TYPE_WORK:
                imDetails.setImType("2");
                break;

        }
        imList.add(imDetails);
        contactDetails.setIm(imList);
    }

    /**
     * Writes one instantmessager element per typed entry, holding the user handle, a category of
     * Home, Work or Other, and the service name. A null service produces no instantmessageservice
     * element.
     */
    private void getIM(ContactDetails contactDetails, StringBuilder sb) {
        ArrayList<IMDetails> imList = null;
        if (null != contactDetails.getIm() && contactDetails.getIm().size() > 0) {
            imList = contactDetails.getIm();
            for (int i = 0; i < imList.size(); i++) {
                IMDetails imdetails = imList.get(i);
                if (imdetails != null && imdetails.getImType() != null) {
                    appendStartTag("instantmessager", imdetails.getImDataID(), sb);
                    appendXML("instantmessageuser", imdetails.getImID(), null, sb);
                    if (imdetails.getImType().equals("1")) {
                        appendXML("instantmessagecategory", "Home", null, sb);
                    } else if (imdetails.getImType().equals("3")) {
                        appendXML("instantmessagecategory", "Other", null, sb);
                    } else if (imdetails.getImType().equals("2")) {
                        appendXML("instantmessagecategory", "Work", null, sb);
                    }
                    appendXML("instantmessageservice", imdetails.getImService(), null, sb);
                    appendEndTag("instantmessager", sb);
                }
            }
        }
    }

    /**
     * Serializer version of the IM writer above, closing each instantmessager element explicitly.
     */
    private void getIM(ContactDetails contactDetails, XmlSerializer serializer) {
        ArrayList<IMDetails> imList = null;
        if (null != contactDetails.getIm() && contactDetails.getIm().size() > 0) {
            imList = contactDetails.getIm();
            for (int i = 0; i < imList.size(); i++) {
                IMDetails imdetails = imList.get(i);
                if (imdetails != null && imdetails.getImType() != null) {
                    appendStartTagSerializer("instantmessager", imdetails.getImDataID(), serializer);
                    addXmlTag("instantmessageuser", imdetails.getImID(), null, serializer);
                    if (imdetails.getImType().equals("1")) {
                        addXmlTag("instantmessagecategory", "Home", null, serializer);
                    } else if (imdetails.getImType().equals("3")) {
                        addXmlTag("instantmessagecategory", "Other", null, serializer);
                    } else if (imdetails.getImType().equals("2")) {
                        addXmlTag("instantmessagecategory", "Work", null, serializer);
                    }
                    addXmlTag("instantmessageservice", imdetails.getImService(), null, serializer);
                    try {
                        serializer.endTag("", "instantmessager");
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads an email row. The address is in DATA1 and the type in DATA2. Custom, home, work, other
     * and mobile are stored as "0" to "4", which equal the platform's Email type values. A custom
     * type also takes its label from DATA3, defaulting to "Custom". A null address or an unlisted
     * type leaves the type null, and the writers skip that entry.
     */
    private void getEmail(String id, Cursor cursor) {
        ContactDetails contactDetails = htContacts.get(id);
        ArrayList<EmailDetails> emailList = null;
        if (contactDetails.getEmails() != null) {
            emailList = contactDetails.getEmails();
        } else {
            emailList = new ArrayList<EmailDetails>();
        }
        EmailDetails emailDetailsHsh = new EmailDetails();
        String _ID = cursor.getString(0);
        emailDetailsHsh.setEmailDataID(_ID);
        int type = cursor.getInt(cursor.getColumnIndex(DATA2));
        int emailColumn = cursor.getColumnIndex(DATA1);
        if (cursor.getString(emailColumn) != null) {
            String email = cursor.getString(emailColumn);

            if (type == Email.TYPE_CUSTOM) {
                String customLabel = cursor.getString(cursor.getColumnIndex(DATA3));
                if (customLabel == null)
                    emailDetailsHsh.setCustomLabel("Custom");
                else
                    emailDetailsHsh.setCustomLabel(customLabel);
            }
            emailDetailsHsh.setEmail(email);
            switch (type) {
                case Email.TYPE_CUSTOM:
                    emailDetailsHsh.setEmailType("0");
                    break;
                case Email.TYPE_HOME:
                    emailDetailsHsh.setEmailType("1");
                    break;
                case Email.TYPE_MOBILE:
                    emailDetailsHsh.setEmailType("4");
                    break;
                case Email.TYPE_OTHER:
                    emailDetailsHsh.setEmailType("3");
                    break;
                case Email.TYPE_WORK:
                    emailDetailsHsh.setEmailType("2");
                    break;

            }
        }
        emailList.add(emailDetailsHsh);
        contactDetails.setEmails(emailList);
    }

    /**
     * Writes one emailr element per typed entry, with emailid and an emailcategory word. For type
     * 0 the category is the custom label instead of a fixed word.
     */
    private void getEmail(ContactDetails contactDetails, StringBuilder sb) {
        ArrayList<EmailDetails> emailList = null;
        if (null != contactDetails.getEmails() && contactDetails.getEmails().size() > 0) {
            emailList = contactDetails.getEmails();
            for (int i = 0; i < emailList.size(); i++) {
                EmailDetails emaildetails = emailList.get(i);
                if (emaildetails != null && emaildetails.getEmailType() != null) {
                    appendStartTag("emailr", emaildetails.getEmailDataID(), sb);
                    appendXML("emailid", emaildetails.getEmail(), null, sb);
                    if (emaildetails.getEmailType().equals("1")) {
                        appendXML("emailcategory", "home", null, sb);
                    } else if (emaildetails.getEmailType().equals("4")) {
                        appendXML("emailcategory", "mobile", null, sb);
                    } else if (emaildetails.getEmailType().equals("3")) {
                        appendXML("emailcategory", "other", null, sb);
                    } else if (emaildetails.getEmailType().equals("2")) {
                        appendXML("emailcategory", "work", null, sb);
                    } else if (emaildetails.getEmailType().equals("0")) {
                        appendXML("emailcategory", emaildetails.getCustomLabel(), null, sb);
                    }
                    appendEndTag("emailr", sb);
                }
            }
        }
    }

    /**
     * Serializer version of the email writer above.
     */
    private void getEmail(ContactDetails contactDetails, XmlSerializer serializer) {
        ArrayList<EmailDetails> emailList = null;
        if (null != contactDetails.getEmails() && contactDetails.getEmails().size() > 0) {
            emailList = contactDetails.getEmails();
            for (int i = 0; i < emailList.size(); i++) {
                EmailDetails emaildetails = emailList.get(i);
                if (emaildetails != null && emaildetails.getEmailType() != null) {
                    appendStartTagSerializer("emailr", emaildetails.getEmailDataID(), serializer);
                    addXmlTag("emailid", emaildetails.getEmail(), null, serializer);
                    if (emaildetails.getEmailType().equals("1")) {
                        addXmlTag("emailcategory", "home", null, serializer);
                    } else if (emaildetails.getEmailType().equals("4")) {
                        addXmlTag("emailcategory", "mobile", null, serializer);
                    } else if (emaildetails.getEmailType().equals("3")) {
                        addXmlTag("emailcategory", "other", null, serializer);
                    } else if (emaildetails.getEmailType().equals("2")) {
                        addXmlTag("emailcategory", "work", null, serializer);
                    } else if (emaildetails.getEmailType().equals("0")) {
                        addXmlTag("emailcategory", emaildetails.getCustomLabel(), null, serializer);
                    }
                    try {
                        serializer.endTag("", "emailr");
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads a phone row. The number is in DATA1 and the type in DATA2. Each listed type is stored
     * as its platform Phone type value written as a string, for example mobile 2 becomes "2" and
     * assistant 19 becomes "19". A custom type keeps its DATA3 label, defaulting to "Custom". For
     * an assistant number, the DATA3 label and a fixed separator are put before the number. A null
     * number or an unlisted type leaves the type null, and the writers skip that entry.
     */
    private void getPhone(String id, Cursor cursor) {
        ContactDetails contactDetails = htContacts.get(id);
        ArrayList<PhoneDetails> phoneList = null;
        if (contactDetails.getPhones() != null) {
            phoneList = contactDetails.getPhones();
        } else {
            phoneList = new ArrayList<PhoneDetails>();
        }
        PhoneDetails phoneDetails = new PhoneDetails();
        String _ID = cursor.getString(0);
        phoneDetails.setPhoneDataID(_ID);
        int type = cursor.getInt(cursor.getColumnIndex(DATA2));
        int phoneColumn = cursor.getColumnIndex(DATA1);
        if (cursor.getString(phoneColumn) != null) {
            String number = cursor.getString(phoneColumn);
            if (type == Phone.TYPE_CUSTOM || type == Phone.TYPE_ASSISTANT) {
                String customLabel = cursor.getString(cursor.getColumnIndex(DATA3));
                if (type == Phone.TYPE_CUSTOM) {
                    if (customLabel == null)
                        phoneDetails.setCustomLabel("Custom");
                    else
                        phoneDetails.setCustomLabel(customLabel);
                } else {
                    // With the label "Desk" and the number "555", the stored value becomes
                    // "Desk#######555".
                    number = customLabel + "#######" + number;
                }
            }
            phoneDetails.setPhone(number);
            switch (type) {
                case Phone.TYPE_CALLBACK:
                    phoneDetails.setPhoneType("8");
                    break;
                case Phone.TYPE_CAR:
                    phoneDetails.setPhoneType("9");
                    break;
                case Phone.TYPE_COMPANY_MAIN:
                    phoneDetails.setPhoneType("10");
                    break;
                case Phone.TYPE_CUSTOM:
                    phoneDetails.setPhoneType("0");
                    break;
                case Phone.TYPE_FAX_HOME:
                    phoneDetails.setPhoneType("5");
                    break;
                case Phone.TYPE_FAX_WORK:
                    phoneDetails.setPhoneType("4");
                    break;
                case Phone.TYPE_HOME:
                    phoneDetails.setPhoneType("1");
                    break;
                case Phone.TYPE_ISDN:
                    phoneDetails.setPhoneType("11");
                    break;
                case Phone.TYPE_MAIN:
                    phoneDetails.setPhoneType("12");
                    break;
                case Phone.TYPE_MMS:
                    phoneDetails.setPhoneType("20");
                    break;
                case Phone.TYPE_MOBILE:
                    phoneDetails.setPhoneType("2");
                    break;
                case Phone.TYPE_OTHER:
                    phoneDetails.setPhoneType("7");
                    break;
                case Phone.TYPE_OTHER_FAX:
                    phoneDetails.setPhoneType("13");
                    break;
                case Phone.TYPE_PAGER:
                    phoneDetails.setPhoneType("6");
                    break;
                case Phone.TYPE_RADIO:
                    phoneDetails.setPhoneType("14");
                    break;
                case Phone.TYPE_TELEX:
                    phoneDetails.setPhoneType("15");
                    break;
                case Phone.TYPE_TTY_TDD:
                    phoneDetails.setPhoneType("16");
                    break;
                case Phone.TYPE_WORK:
                    phoneDetails.setPhoneType("3");
                    break;
                case Phone.TYPE_WORK_MOBILE:
                    phoneDetails.setPhoneType("17");
                    break;
                case Phone.TYPE_WORK_PAGER:
                    phoneDetails.setPhoneType("18");
                    break;
                case Phone.TYPE_ASSISTANT:
                    phoneDetails.setPhoneType("19");
                    break;
                default:
                    break;
            }
        }
        phoneList.add(phoneDetails);
        contactDetails.setPhones(phoneList);
    }

    /**
     * Writes one phoner element per typed entry, with the phone number and a category word chosen
     * from the stored code. Code "0" writes the custom label instead. The row id becomes the id
     * attribute of phoner.
     */
    private void getPhone(ContactDetails contactDetails, StringBuilder sb) {
        ArrayList<PhoneDetails> phoneList = null;

        if (null != contactDetails.getPhones() && contactDetails.getPhones().size() > 0) {
            phoneList = contactDetails.getPhones();
            for (int i = 0; i < phoneList.size(); i++) {
                PhoneDetails phonedetails = phoneList.get(i);
                if (phonedetails != null && phonedetails.getPhoneType() != null) {
                    appendStartTag("phoner", phonedetails.getPhoneDataID(), sb);
                    appendXML("phonenumber", phonedetails.getPhone(), null, sb);
                    if (phonedetails.getPhoneType().equals("19")) {
                        appendXML("phonecategory", "assistant", null, sb);
                    } else if (phonedetails.getPhoneType().equals("8")) {
                        appendXML("phonecategory", "callback", null, sb);
                    } else if (phonedetails.getPhoneType().equals("9")) {
                        appendXML("phonecategory", "car", null, sb);
                    } else if (phonedetails.getPhoneType().equals("10")) {
                        appendXML("phonecategory", "phonemainlabel", null, sb);
                    } else if (phonedetails.getPhoneType().equals("5")) {
                        appendXML("phonecategory", "home fax", null, sb);
                    } else if (phonedetails.getPhoneType().equals("4")) {
                        appendXML("phonecategory", "work fax", null, sb);
                    } else if (phonedetails.getPhoneType().equals("1")) {
                        appendXML("phonecategory", "home", null, sb);
                    } else if (phonedetails.getPhoneType().equals("11")) {
                        appendXML("phonecategory", "isdn", null, sb);
                    } else if (phonedetails.getPhoneType().equals("12")) {
                        appendXML("phonecategory", "main", null, sb);
                    } else if (phonedetails.getPhoneType().equals("20")) {
                        appendXML("phonecategory", "mms", null, sb);
                    } else if (phonedetails.getPhoneType().equals("2")) {
                        appendXML("phonecategory", "mobile", null, sb);
                    } else if (phonedetails.getPhoneType().equals("13")) {
                        appendXML("phonecategory", "other fax", null, sb);
                    } else if (phonedetails.getPhoneType().equals("7")) {
                        appendXML("phonecategory", "other", null, sb);
                    } else if (phonedetails.getPhoneType().equals("6")) {
                        appendXML("phonecategory", "pager", null, sb);
                    } else if (phonedetails.getPhoneType().equals("14")) {
                        appendXML("phonecategory", "radio", null, sb);
                    } else if (phonedetails.getPhoneType().equals("15")) {
                        appendXML("phonecategory", "telex", null, sb);
                    } else if (phonedetails.getPhoneType().equals("16")) {
                        appendXML("phonecategory", "ttd", null, sb);
                    } else if (phonedetails.getPhoneType().equals("17")) {
                        appendXML("phonecategory", "workmobile", null, sb);
                    } else if (phonedetails.getPhoneType().equals("18")) {
                        appendXML("phonecategory", "workpager", null, sb);
                    } else if (phonedetails.getPhoneType().equals("3")) {
                        appendXML("phonecategory", "workphone", null, sb);
                    } else if (phonedetails.getPhoneType().equals("0")) {
                        appendXML("phonecategory", phonedetails.getCustomLabel(), null, sb);
                    }
                    appendEndTag("phoner", sb);
                }
            }
        }
    }

    /**
     * Serializer version of the phone writer above. It uses the same codes and closes each phoner
     * element explicitly.
     */
    private void getPhone(ContactDetails contactDetails, XmlSerializer serializer) {
        ArrayList<PhoneDetails> phoneList = null;
        if (null != contactDetails.getPhones() && contactDetails.getPhones().size() > 0) {
            phoneList = contactDetails.getPhones();
            for (int i = 0; i < phoneList.size(); i++) {
                PhoneDetails phonedetails = phoneList.get(i);
                if (phonedetails != null && phonedetails.getPhoneType() != null) {
                    appendStartTagSerializer("phoner", phonedetails.getPhoneDataID(), serializer);
                    addXmlTag("phonenumber", phonedetails.getPhone(), null, serializer);
                    if (phonedetails.getPhoneType().equals("19")) {
                        addXmlTag("phonecategory", phonedetails.getPhone(), null, serializer);
                    } else if (phonedetails.getPhoneType().equals("8")) {
                        addXmlTag("phonecategory", "callback", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("9")) {
                        addXmlTag("phonecategory", "car", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("10")) {
                        addXmlTag("phonecategory", "phonemainlabel", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("5")) {
                        addXmlTag("phonecategory", "home fax", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("4")) {
                        addXmlTag("phonecategory", "work fax", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("1")) {
                        addXmlTag("phonecategory", "home", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("11")) {
                        addXmlTag("phonecategory", "isdn", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("12")) {
                        addXmlTag("phonecategory", "main", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("20")) {
                        addXmlTag("phonecategory", "mms", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("2")) {
                        addXmlTag("phonecategory", "mobile", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("13")) {
                        addXmlTag("phonecategory", "other fax", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("7")) {
                        addXmlTag("phonecategory", "other", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("6")) {
                        addXmlTag("phonecategory", "pager", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("14")) {
                        addXmlTag("phonecategory", "radio", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("15")) {
                        addXmlTag("phonecategory", "telex", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("16")) {
                        addXmlTag("phonecategory", "ttd", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("17")) {
                        addXmlTag("phonecategory", "workmobile", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("18")) {
                        addXmlTag("phonecategory", "workpager", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("3")) {
                        addXmlTag("phonecategory", "workphone", null, serializer);
                    } else if (phonedetails.getPhoneType().equals("0")) {
                        addXmlTag("phonecategory", phonedetails.getCustomLabel(), null, serializer);
                    }
                    try {
                        serializer.endTag("", "phoner");
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Fills the contact's name parts from a StructuredName row: given DATA2, family DATA3, prefix
     * DATA4, middle DATA5, suffix DATA6, phonetic given DATA7, phonetic middle DATA8 and phonetic
     * family DATA9. For each part, the first non-empty value seen wins, so later rows of the same
     * contact only fill gaps. The name row id is overwritten on every call, so the last row's id
     * is the one used. The display name is looked up only when the Contacts table gave none.
     */
    private void getName(String id, Cursor cursor) {

        ContactDetails contactDetails = htContacts.get(id);
        String nameID = cursor.getString(0);
        contactDetails.setNameDataID(nameID);
        String displayColumn = DATA1;
        int dispColumn = cursor.getColumnIndex(displayColumn);
        if (contactDetails.getDisplayName() == null || contactDetails.getDisplayName().trim().equalsIgnoreCase("")) {
            // Uses a separate Data query by contact id, which costs one extra query for each
            // contact that has no display name.
            String displayName = getDisplayNameForContactId(mContext, id);
            if (null != displayName) {
                contactDetails.setDisplayName(displayName);
            }
        }
        String familyColumn = DATA3;
        int familyName = cursor.getColumnIndex(familyColumn);
        if (cursor.getString(familyName) != null) {
            if (contactDetails.getFamilyName() == null || contactDetails.getFamilyName().trim().equalsIgnoreCase("")) {
                String familyNameString = cursor.getString(familyName);

                contactDetails.setFamilyName(familyNameString);
            }
        }
        String givenColumn = DATA2;
        int givenName = cursor.getColumnIndex(givenColumn);
        if (cursor.getString(givenName) != null) {
            if (contactDetails.getGivenName() == null || contactDetails.getGivenName().trim().equalsIgnoreCase("")) {
                String givenNameString = cursor.getString(givenName);
                contactDetails.setGivenName(givenNameString);
            }
        }
        String middleColumn = DATA5;
        int middleName = cursor.getColumnIndex(middleColumn);
        if (cursor.getString(middleName) != null) {
            if (contactDetails.getMiddleName() == null || contactDetails.getMiddleName().trim().equalsIgnoreCase("")) {
                String middleNameString = cursor.getString(middleName);
                contactDetails.setMiddleName(middleNameString);
            }
        }
        String phoneticFamilyColumn = DATA9;
        int phoneticFamilyName = cursor.getColumnIndex(phoneticFamilyColumn);
        if (cursor.getString(phoneticFamilyName) != null) {
            if (contactDetails.getPhoneticFamilyName() == null || contactDetails.getPhoneticFamilyName().trim().equalsIgnoreCase("")) {
                String phoneticFamilyString = cursor.getString(phoneticFamilyName);
                contactDetails.setPhoneticFamilyName(phoneticFamilyString);
            }
        }
        String phoneticGivenColumn = DATA7;
        int phoneticGivenName = cursor.getColumnIndex(phoneticGivenColumn);
        if (cursor.getString(phoneticGivenName) != null) {
            if (contactDetails.getPhoneticGivenName() == null || contactDetails.getPhoneticGivenName().trim().equalsIgnoreCase("")) {
                String phoneticGivenString = cursor.getString(phoneticGivenName);
                contactDetails.setPhoneticGivenName(phoneticGivenString);
            }
        }
        String phoneticMiddleColumn = DATA8;
        int phoneticMiddleName = cursor.getColumnIndex(phoneticMiddleColumn);
        if (cursor.getString(phoneticMiddleName) != null) {
            if (contactDetails.getPhoneticMiddleName() == null || contactDetails.getPhoneticMiddleName().trim().equalsIgnoreCase("")) {
                String phoneticMiddleString = cursor.getString(phoneticMiddleName);
                contactDetails.setPhoneticMiddleName(phoneticMiddleString);
            }
        }
        String suffixColumn = DATA6;
        int suffixName = cursor.getColumnIndex(suffixColumn);
        if (cursor.getString(suffixName) != null) {
            if (contactDetails.getSuffix() == null || contactDetails.getSuffix().trim().equalsIgnoreCase("")) {
                String suffixNameString = cursor.getString(suffixName);
                contactDetails.setSuffix(suffixNameString);
            }
        }
        String prefixColumn = DATA4;
        int prefixName = cursor.getColumnIndex(prefixColumn);
        if (cursor.getString(prefixName) != null) {
            if (contactDetails.getPrefix() == null || contactDetails.getPrefix().trim().equalsIgnoreCase("")) {
                String prefixNameString = cursor.getString(prefixName);
                contactDetails.setPrefix(prefixNameString);
            }
        }
    }

    /**
     * Writes the nine name elements, each carrying the name row id. The element names, including
     * displyname, are part of the uploaded format, and empty parts produce no element.
     */
    private void getName(ContactDetails contactDetails, StringBuilder sb) {
        appendXML("displyname", contactDetails.getDisplayName(), contactDetails.getNameDataID(), sb);
        appendXML("lname", contactDetails.getFamilyName(), contactDetails.getNameDataID(), sb);
        appendXML("fname", contactDetails.getGivenName(), contactDetails.getNameDataID(), sb);
        appendXML("mname", contactDetails.getMiddleName(), contactDetails.getNameDataID(), sb);
        appendXML("phoneticlast", contactDetails.getPhoneticFamilyName(), contactDetails.getNameDataID(), sb);
        appendXML("phoneticfirst", contactDetails.getPhoneticGivenName(), contactDetails.getNameDataID(), sb);
        appendXML("phoneticmiddlename", contactDetails.getPhoneticMiddleName(), contactDetails.getNameDataID(), sb);
        appendXML("suffixname", contactDetails.getSuffix(), contactDetails.getNameDataID(), sb);
        appendXML("prefixname", contactDetails.getPrefix(), contactDetails.getNameDataID(), sb);
    }

    /**
     * Serializer version of the name writer above.
     */
    private void getName(ContactDetails contactDetails, XmlSerializer serializer) {
        addXmlTag("displyname", contactDetails.getDisplayName(), contactDetails.getNameDataID(), serializer);
        addXmlTag("lname", contactDetails.getFamilyName(), contactDetails.getNameDataID(), serializer);
        addXmlTag("fname", contactDetails.getGivenName(), contactDetails.getNameDataID(), serializer);
        addXmlTag("mname", contactDetails.getMiddleName(), contactDetails.getNameDataID(), serializer);
        addXmlTag("phoneticlast", contactDetails.getPhoneticFamilyName(), contactDetails.getNameDataID(), serializer);
        addXmlTag("phoneticfirst", contactDetails.getPhoneticGivenName(), contactDetails.getNameDataID(), serializer);
        addXmlTag("phoneticmiddlename", contactDetails.getPhoneticMiddleName(), contactDetails.getNameDataID(), serializer);
        addXmlTag("suffixname", contactDetails.getSuffix(), contactDetails.getNameDataID(), serializer);
        addXmlTag("prefixname", contactDetails.getPrefix(), contactDetails.getNameDataID(), serializer);
    }

    /**
     * Opens a container element, adding an id attribute when one is given, and ends it with a
     * newline. Each caller closes the element later with appendEndTag.
     */
    private void appendStartTag(String tagName, String id, StringBuilder sb) {
        if (id != null) {
            sb.append("<" + tagName + " id=\"" + id + "\">\n");
        } else {
            sb.append("<" + tagName + ">\n");
        }
    }

    /**
     * Serializer counterpart of appendStartTag. The element stays open until the caller calls
     * endTag.
     */
    private void appendStartTagSerializer(String tagName, String id, XmlSerializer serializer) {
        try {
            if (id != null) {
                serializer.startTag("", tagName);
                serializer.attribute("", "id", id);
            } else {
                serializer.startTag("", tagName);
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
     * Writes a complete element only when the value has visible text, so null or whitespace-only
     * fields leave no element at all. The value is wrapped in CDATA so characters such as & and <
     * need no escaping. For example, appendXML("fname", "Sam", "7", sb) appends <fname
     * id="7"><![CDATA[Sam]]></fname> and a newline.
     */
    private void appendXML(String tagName, String value, String id, StringBuilder sb) {

        if (null != value && value.trim().length() > 0) {
            if (id != null) {
                sb.append("<" + tagName + " id=\"" + id + "\">");
            } else {
                sb.append("<" + tagName + ">");
            }
            sb.append("<![CDATA[" + value + "]]>");
            sb.append("</" + tagName + ">\n");
        }
    }

    /**
     * Serializer counterpart of appendXML. It skips empty values the same way, but the serializer
     * escapes the text instead of wrapping it in CDATA.
     */
    private void addXmlTag(String tagName, String value, String id, XmlSerializer serializer) {
        try {
            if (null != value && value.trim().length() > 0) {
                if (id != null) {
                    serializer.startTag("", tagName);
                    serializer.attribute("", "id", id);
                } else {
                    serializer.startTag("", tagName);
                }
                serializer.text(value);
                serializer.endTag("", tagName);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void appendEndTag(String tagName, StringBuilder sb) {
        sb.append("</" + tagName + ">\n");
    }

    /**
     * The single point where the steps poll the observer-maintained cancel flag, so cancelling
     * takes effect at the next step or buffer.
     */
    private boolean checkStatus() {
        return isContactsCancelled;
    }

    // initializing contact details bean with contact id and display name
    private void initializeContactDetailsBeanWithContactId() {
        // Builds a fresh map and id list from the Contacts table on every run, so data left over
        // from a previous run is thrown away. Both id fields get the Contacts _ID, and the
        // Contacts display name is stored as the first guess. An empty or failed query leaves the
        // map empty, which startGeneratingContactsXml reports as an empty address book.
        htContacts = new HashMap<String, ContactDetails>();
        listContactID = new ArrayList<String>();
        Uri myContacts = ContactsContract.Contacts.CONTENT_URI;
        String[] cProjection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(myContacts, cProjection, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ContactDetails contactDetails = new ContactDetails();
                    contactDetails.setID(cursor.getString(0));
                    contactDetails.setContactID(cursor.getString(0));
                    contactDetails.setDisplayName(cursor.getString(1));
                    contactDetails.setDuplicate(false);
                    htContacts.put(cursor.getString(0), contactDetails);
                    listContactID.add(cursor.getString(0));
                }
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }

    }

    /**
     * Replaces htContacts with a map holding only beans whose isValidContact is true, and removes
     * the invalid ids from listContactID. This keeps the two consistent for generateXML. If an
     * exception occurs mid-loop, the old map is kept unchanged.
     */
    private void removeInvalidContactDetailBeans() {
        boolean checkValidity = true;
        ContactDetails contactdetails;
        HashMap<String, ContactDetails> hShaValidContactDetails = new HashMap<String, ContactDetails>();
        try {
            for (Map.Entry<String, ContactDetails> entry : htContacts.entrySet()) {
                contactdetails = entry.getValue();
                checkValidity = contactdetails.isValidContact();
                if (checkValidity) {
                    hShaValidContactDetails.put(contactdetails.getID(), contactdetails);
                } else {
                    // remove takes the id String as an object, so it removes that id from the list
                    // rather than an element at an index.
                    listContactID.remove(contactdetails.getID());
                }
            }
            htContacts = hShaValidContactDetails;
        } catch (Exception ex) {

        }

    }

    // verifying Display Name
    private void verifyDisplayName(ContactDetails contactDetails) {
        // Rebuilds the expected name as prefix, given, middle and family joined by spaces, with ",
        // suffix" added at the end. For example, "Dr", "Sam" and "Lee" give "Dr Sam Lee". If this
        // matches the display name exactly, nothing changes. Otherwise each part is checked
        // against the display name, and parts it does not contain are set to null. For example,
        // the display name "Sam Lee" clears the prefix "Dr" but keeps the given and family names.
        String dispName = contactDetails.getDisplayName();
        if (null == dispName)
            return;

        String strPrefix = contactDetails.getPrefix();
        String strGivenName = contactDetails.getGivenName();
        String strMiddleName = contactDetails.getMiddleName();
        String strFamilyName = contactDetails.getFamilyName();
        String strSuffix = contactDetails.getSuffix();
        String checkString = "";

        if (strPrefix != null && !strPrefix.trim().equals(""))
            checkString = strPrefix;
        if (strGivenName != null && !strGivenName.trim().equals(""))
            checkString = checkString + " " + strGivenName;
        if (strMiddleName != null && !strMiddleName.trim().equals(""))
            checkString = checkString + " " + strMiddleName;
        if (strFamilyName != null && !strFamilyName.trim().equals(""))
            checkString = checkString + " " + strFamilyName;
        if (strSuffix != null && !strSuffix.trim().equals(""))
            checkString = checkString + ", " + strSuffix;
        if (checkString != null && !checkString.trim().equals(""))
            checkString = checkString.trim();
        // A display name that differs only in case, such as "sam lee" against "Sam Lee", also
        // takes the branch below. The whole display name then becomes the given name.
        if (!dispName.equals(checkString)) {
            // display name doesn't match the name parts
            if ((Utility.validateEmail(dispName) || checkString.trim().equals(""))
                    || dispName.equalsIgnoreCase(checkString)) {
                // if display name is email id or if the names doesn't exist
                // assign display Name to Given Name
                contactDetails.setPrefix(null);
                contactDetails.setGivenName(dispName);
                contactDetails.setMiddleName(null);
                contactDetails.setFamilyName(null);
                contactDetails.setSuffix(null);
            } else {
                // check individual components of name with disp name
                if (strPrefix != null && !strPrefix.trim().equals(""))
                    if (dispName.contains(strPrefix))
                        dispName = dispName.substring(strPrefix.length()).trim();
                    else
                        contactDetails.setPrefix(null);
                // The suffix is cut off from the end, together with any trailing comma. "Sam Lee,
                // Jr" with the suffix "Jr" becomes "Sam Lee," and then "Sam Lee".
                if (strSuffix != null && !strSuffix.trim().equals(""))
                    if (dispName.contains(strSuffix)) {
                        dispName = dispName.substring(0, dispName.indexOf(strSuffix)).trim();
                        if (dispName.endsWith(","))
                            dispName = dispName.substring(0, dispName.indexOf(",")).trim();
                    } else
                        contactDetails.setSuffix(null);
                if (strGivenName != null && !strGivenName.trim().equals(""))
                    if (dispName.contains(strGivenName))
                        dispName = dispName.substring(strGivenName.length()).trim();
                    else
                        contactDetails.setGivenName(null);
                if (strMiddleName != null && !strMiddleName.trim().equals("")) {
                    if (dispName.contains(strMiddleName)) {
                        // When the remaining text equals the family name, a middle name contained
                        // in it is taken to be part of the family name and is set to null.
                        if (dispName.equalsIgnoreCase(strFamilyName)) {
                            contactDetails.setMiddleName(null);
                        } else
                            dispName = dispName.substring(strMiddleName.length()).trim();
                    } else
                        contactDetails.setMiddleName(null);
                }
                if (strFamilyName != null && !strFamilyName.trim().equals(""))
                    if (dispName.contains(strFamilyName))
                        dispName = dispName.substring(strFamilyName.length()).trim();
                    else
                        contactDetails.setFamilyName(null);
            }
        }
    }

    /**
     * Returns the display_name of the first Data row whose CONTACT_ID matches the given id, or
     * null if the query finds nothing or gives no cursor. The cursor is always closed in finally.
     */
    public String getDisplayNameForContactId(Context ctx, String contactId) {
        String name = null;
        int currentapiVersion = Build.VERSION.SDK_INT; // getting android api version
        Uri contactUri = Data.CONTENT_URI;
        String[] cProjection = {"display_name"};
        String cSelection = Data.CONTACT_ID + " LIKE ? ";
        String[] selectionArgs = new String[]{contactId};
        Cursor cursor1 = ctx.getContentResolver().query(contactUri, cProjection, cSelection, selectionArgs, null);

        try {
            if (cursor1 != null) {
                if (cursor1.getCount() > 0 && cursor1.moveToNext()) {
                    name = cursor1.getString(0);
                }
            }
        } finally {
            if (cursor1 != null) {
                cursor1.close();
            }
        }
        return name;
    }

    /**
     * Returns files/contacts inside the app's private storage and creates it if it is missing. It
     * returns null only when mkdir fails, which every caller checks before building a path.
     */
    private File getContactsDirectory() {
        File contactFile = null;
        File dir = getFilesDir();
        contactFile = new File(dir, "contacts");
        if (!contactFile.exists()) {
            if (contactFile.mkdir()) {
                return contactFile;
            } else {
                return null;
            }
        }
        return contactFile;
    }

    /**
     * Deletes every file in the contacts directory, both the zip and contacts.xml, so neither
     * stays on disk after the service stops. The directory itself is only registered with
     * deleteOnExit.
     */
    private void deleteContactsZipFile() {
        final File contactsDir = getContactsDirectory();
        if (null != contactsDir) {
            File[] children = contactsDir.listFiles();
            if (children != null)
                for (File child : children)
                    child.delete();
            contactsDir.deleteOnExit();
        }
    }

    /**
     * Sets the upload status to 1 on the row of the given category that is flagged current. The
     * update changes the observed table, so it also triggers MyObserver.
     */
    private void updateStausForChecking(int categoryCode) {
        String whereClause = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] selectionArgs = {String.valueOf(categoryCode), String.valueOf(1)};
        ContentValues values = new ContentValues();
        values.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 1);
        getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, values, whereClause, selectionArgs);
    }

    /**
     * Sets the upload status to 2 on the current row of the given category. The observer query
     * counts this as still running, because only status 3 counts as stopped.
     */
    private void updateStausForUploading(int categoryCode) {
        String whereClause = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] selectionArgs = {String.valueOf(categoryCode), String.valueOf(1)};
        ContentValues values = new ContentValues();
        values.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 2);
        getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, values, whereClause, selectionArgs);
    }

    /**
     * Holds only one listener; a new registration replaces the previous one.
     */
    public void addListener(UpdateProgressInterface updateProgressInterface) {
        this.updateProgressInterface = updateProgressInterface;
    }

    /**
     * Both onChange overloads run on mHandlerThread and simply recompute the cancel flag, so any
     * change to the category table can stop the backup.
     */
    private class MyObserver extends ContentObserver {
        MyObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            isContactsCategoryCurrentUploader(mContext);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            isContactsCategoryCurrentUploader(mContext);
        }
    }

    /**
     * Sets isContactsCancelled to false only while some row has category 0, is flagged current and
     * has an upload status other than 3. For example, the row (0, current, status 2) keeps the
     * backup running, while status 3 or moving the current flag to another category cancels it. An
     * exception leaves the flag as it was.
     */
    private void isContactsCategoryCurrentUploader(Context context) {
        Cursor cursor = null;
        try {
            String whereClause = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " <> ?";
            String[] selectionArgs = {String.valueOf(0), String.valueOf(1), String.valueOf(3)};
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, whereClause, selectionArgs, null);

            if (null != cursor && cursor.getCount() > 0) {
                isContactsCancelled = false;
            } else {
                isContactsCancelled = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor)
                cursor.close();
        }
    }

    /**
     * Runs the same generate, exist-check and upload sequence as startContactHandling, but without
     * the network check, the logout check or handleResult. It returns the status to
     * startContactUpload instead. Its nested startContactUpload call sees bucketRetried already
     * set, so it does not re-create the bucket again.
     */
    private String startContactHandlingDeviceDelete() {
        String generateXMLResult = null;
        // ActivityCompat checks each permission separately. Both must be granted, the same rule
        // startContactHandling applies through PermissionUtils.
        if (ActivityCompat.checkSelfPermission(this, contactsPermissions[0]) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, contactsPermissions[1]) == PackageManager.PERMISSION_GRANTED)
            generateXMLResult = generateContactXmlForUpload();
        else
            generateXMLResult = "Permission Disabled";
        AppLogger.log(mContext, "start Contact Handling" + generateXMLResult);

        String uploadContactStatus = null;
        if (generateXMLResult.equalsIgnoreCase("SUCCESS")) {
            boolean isFileExist = isFileExist();
            if (!checkStatus()) {
                if (isFileExist) {
                    uploadContactStatus = "FILE ALREADY EXISTS";
                } else {
                    if (!checkStatus()) {
                        uploadContactStatus = startContactUpload();
                    } else {
                        String CANCELLED = getResources().getString(R.string.CANCELLED);
                        uploadContactStatus = CANCELLED;
                    }
                }
            } else {
                String CANCELLED = getResources().getString(R.string.CANCELLED);
                uploadContactStatus = CANCELLED;
            }
        } else
            uploadContactStatus = generateXMLResult;
        return uploadContactStatus;
    }

    /**
     * Returns the category column of the first row flagged as current in the upload-category
     * table, for example 0 while contacts are being backed up. It returns -1 when no row is
     * current or the query throws. onHandleIntent, networkCheck and the network receiver all
     * branch on this value.
     */
    int getCurrentlyUploadingCategory(Context context) {
        int currentUploadedCategory = -1;
        Cursor cursor = null;

        try {
            String whereClause = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
            String[] selectionArgs = {String.valueOf(1)};
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, whereClause, selectionArgs, null);

            if (null != cursor && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    currentUploadedCategory = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor)
                cursor.close();
        }
        return currentUploadedCategory;
    }

    /**
     * @return returns type of network conntected to {@link ConnectivityManager#TYPE_WIFI},{@link ConnectivityManager#TYPE_MOBILE} etc
     */
    @Nullable
    private Integer getNetworkType() {
        // Returns null when there is no active network or the connectivity service cannot be
        // reached. isCurrentlyUsingWifi then treats null as not Wi-Fi.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if (activeNetworkInfo != null) {
                return activeNetworkInfo.getType();
            }
        } catch (Exception e) {
            //ignored
        }
        return null;
    }

    /**
     * @return true if connected to wifi
     */
    private boolean isCurrentlyUsingWifi() {
        Integer networkType = getNetworkType();
        return networkType != null && networkType.equals(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * @return true if uploading over the cellular data plan is enabled
     */
    private boolean shouldUploadInDataPlan() {
        // Looks for the substring "data" in the per-user UploadMethod preference. A missing
        // preference gives an empty string and therefore false.
        String uploadSettings = this.getSharedPreferences(Utility.getPreferenceNameWithUsername(this), 0).getString("UploadMethod", "");

        if (uploadSettings.contains("data")) {
            return true;
        }
        return false;
    }

    /**
     * Sets pauseUpload only while contacts is the current category. On Wi-Fi it clears the flag.
     * On cellular with data uploads allowed it clears the flag and also queues another start of
     * this service. On cellular without that setting it sets the flag and shows the Wi-Fi/cellular
     * notification. When offline it sets the flag without a notification, and startContactHandling
     * then records no internet. When another category is current, the flag keeps its previous
     * value.
     */
    private void networkCheck() {
        if (getCurrentlyUploadingCategory(mContext) == 0) {
            if (Utility.isOnline(getApplicationContext())) {
                if (isCurrentlyUsingWifi()) {
                    pauseUpload = false;
                } else {
                    if (shouldUploadInDataPlan()) {
                        pauseUpload = false;
                        getApplicationContext().startService(new Intent(getApplicationContext(), MyContactService.class));
                    } else {
                        pauseUpload = true;
                        if (null != mNotificationHelper_networkchange) {
                            //create Notification that says to user that wifi is not connected to Cellular data plan
                            mNotificationHelper_networkchange.createWifiCellularNotification(getApplicationContext(), PAUSE_REASON_ENABLE_CELLULAR);
                        }
                    }
                }
            } else {
                pauseUpload = true;
            }
        }
    }

    /**
     * Reacts to connectivity broadcasts while contacts is the current category. Wi-Fi, or cellular
     * with data uploads allowed, clears the pause and queues a start of this service, which runs
     * after any intent already in the worker's queue. Cellular without that permission sets the
     * pause and shows the Wi-Fi/cellular notification. Losing the network sets the pause and shows
     * the no-network notification. Exceptions are ignored so that a failed query cannot crash the
     * broadcast handling.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            try {
                if (getCurrentlyUploadingCategory(mContext) == 0) {
                    if (Utility.isOnline(getApplicationContext())) {
                        if (isCurrentlyUsingWifi()) {
                            if (pauseUpload) {
                                pauseUpload = false;
                            } else {
                                pauseUpload = false;
                            }
                            // startService on an IntentService only queues another intent. When it
                            // runs, onHandleIntent checks the current category again before doing
                            // anything.
                            getApplicationContext().startService(new Intent(getApplicationContext(), MyContactService.class));
                        } else {
                            if (shouldUploadInDataPlan()) {
                                pauseUpload = false;
                                getApplicationContext().startService(new Intent(getApplicationContext(), MyContactService.class));
                            } else {
                                pauseUpload = true;
                                if (null != mNotificationHelper_networkchange) {
                                    //create Notification that says to user that wifi is not connected to Cellular data plan
                                    mNotificationHelper_networkchange.createWifiCellularNotification(getApplicationContext(), PAUSE_REASON_ENABLE_CELLULAR);
                                }

                            }
                        }
                    } else {
                        pauseUpload = true;
                        if (null != mNotificationHelper_networkchange) {
                            mNotificationHelper_networkchange.createSpecialNotification(getApplicationContext(), PAUSE_REASON_NETWORK);
                        }
                    }
                }
            } catch (Exception e) {
                //ignored
            }
        }
    }
}
