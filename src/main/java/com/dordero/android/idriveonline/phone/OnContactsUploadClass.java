/*
 * Backs up the phone's address book. It reads every contact and its data rows from the contacts
 * provider into in-memory beans, writes them as one XML document, and packs that XML and each
 * contact's PNG photo into a zip in the app's files directory. It then asks the server whether a
 * file with the same hash already exists, and uploads the zip only when none does.
 * startContactHandling drives a run on the caller's thread, and most paths end in handleResult,
 * which deletes the local files, records the outcome, shows a notification or toast and starts the
 * next upload category. Cancellation is a static flag that a content observer recomputes on a
 * private handler thread whenever the upload-category table changes, and the long steps poll it
 * through checkStatus between stages. The zip stream, the contact map and the ordered ID list are
 * instance state shared by those stages, so the stages must run in the order
 * startGeneratingContactsXml calls them.
 */
package com.dordero.android.idriveonline.phone;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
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
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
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
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.work.WorkManager;

import com.google.android.gms.common.util.IOUtils;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.apicalls.SearchFilesForCCCSAPIClass;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.interfaces.UpdateProgressInterface;
import com.dordero.android.idriveonline.services.CreateBucketDedupClass;
import com.dordero.android.idriveonline.upload.IDriveNotificationHelper;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.CategoryStatusClass;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.util.UploadCategoriesHandler;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.idriveonline.util.XMLParser;
import com.dordero.android.retrofit.RetrofitUtility;
import com.dordero.android.workmanager.UtilityWorkManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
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
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import permissions.dispatcher.PermissionUtils;

/**
 * This class is used to generate the xml and upload for Contacts backup.
 *
 */
public class OnContactsUploadClass implements RetrofitUtility.FileUploadCallBackInterface {

    /**
     * Used as the prefix on every log line and as the name of the handler thread started in the
     * constructor.
     */
    private String TAG = OnContactsUploadClass.class.getName();

    // Declarations
    private IDriveNotificationHelper mNotificationHelper_networkchange = null;
    /**
     * Shows and clears the progress and finished notifications. The field above comes from the
     * same getInstance call and is used only to cancel the network-change notification when a run
     * starts.
     */
    private IDriveNotificationHelper mIDriveNotificationHelper = null;
    /**
     * Global preference file holding the username, server name, passwords, dedup flag and
     * server-side device id. Per-user values such as UploadMethod and statuscontacts live in the
     * file named by Utility.getPreferenceNameWithUsername instead.
     */
    private SharedPreferences settings;
    private Context context;
    /**
     * Read once in the constructor and used as the zip's base name, so the archive is always
     * <deviceId>.zip inside the contacts directory; for example, a device id of abc123 gives
     * filesDir/contacts/abc123.zip.
     */
    private String deviceId = "";
    /**
     * Remote folder for both the existence check and the upload. It stays null until first needed,
     * then is set once: to /Contacts/ when dedup is yes, otherwise to /<model_deviceId>/Contacts/.
     * Later null checks keep whichever value was set first.
     */
    private String strXmlUploadPath = null;
    /**
     * Cursor over every contact data row. startGeneratingContactsXml opens it, passes it to
     * getContactDetails, and closes it on both the cancel path and the normal path.
     */
    Cursor managedCursor = null;
    /**
     * Optional listener set through addListener; setProgress forwards each new percentage to it
     * when present.
     */
    private UpdateProgressInterface updateProgressInterface = null;
    /**
     * The zip archive being built; null means no archive is open. It is opened before the data
     * rows are scanned, because getContactPhoto writes photo entries into it during that scan.
     * zipFile then adds the XML file, and startGeneratingContactsXml closes the stream and resets
     * it to null.
     */
    private ZipOutputStream out;
    /**
     * Last upload percentage from publishProgress, read back through getProgress.
     */
    private int progress = 0;
    /**
     * Bound to the main looper. Every Toast in showNotification is posted through it, because the
     * work itself runs on whichever thread called startContactHandling.
     */
    private Handler mHandler;
    /**
     * Private looper on which the content observer's onChange runs; handleResult quits it when a
     * run finishes.
     */
    private HandlerThread mHandlerThread = null;
    private MyObserver myObserver = null;
    /**
     * Holds the contacts status text that showNotification sets for each outcome.
     */
    private CategoryStatusClass categoryStatusClass;

    /**
     * Both the read and the write contact permission must be granted. startContactHandling checks
     * the pair together; startContactHandlingDeviceDelete checks each index separately.
     */
    private String[] contactsPermissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    // Contact Details
    private HashMap<String, ContactDetails> htContacts;
    /**
     * Ordered contact IDs for the XML. getContactDetails rebuilds it in the order contacts first
     * appear among the sorted data rows, removeInvalidContactDetailBeans prunes it, and
     * generateXML writes contacts in exactly this order.
     */
    private ArrayList<String> listContactID = null;
    /**
     * Files that zipFile copies into the archive after the XML is written; generateXML appends the
     * contacts.xml path once the document is complete.
     */
    private ArrayList<String> photoPathList;
    private long contentLength;
    /**
     * Names of PNG entries that add2zip wrote into the archive. getPhotoDetails writes a photo's
     * name only when it is in this list, and writes noimage otherwise.
     */
    private ArrayList<String> photosAdded = null;

    private String PAUSE_REASON_ENABLE_CELLULAR = "";
    /**
     * Set by networkCheck; true makes startContactHandling stop before any contact work begins.
     */
    private boolean pauseUpload = false;

    // Flag to handle stop / Retry operation for Contacts
    private static boolean isContactsCancelled = false;

    /**
     * Performs the remote hash search that isFileExist runs on a helper thread, and keeps the
     * answer for getSearchResult.
     */
    private SearchFilesForCCCSAPIClass searchFilesAPIClass = null;

    /**
     * Constructor Initialization
     *
     * @param context - Application Context
     */
    public OnContactsUploadClass(Context context) {
        // Only the application context is kept, so this object holds no Activity even though it
        // lives on through its observer and handler thread.
        this.context = context.getApplicationContext();
        mNotificationHelper_networkchange = IDriveNotificationHelper.getInstance();
        mIDriveNotificationHelper = IDriveNotificationHelper.getInstance();
        settings = context.getSharedPreferences("IDrivePrefFile",
                Context.MODE_PRIVATE);
        // Read once here and reused as the zip name for the life of the object.
        deviceId = Utility.getDeviceID(context);
        categoryStatusClass = CategoryStatusClass.getInstance();
        // Cellular-data pause message, loaded once from resources.
        PAUSE_REASON_ENABLE_CELLULAR = context.getApplicationContext()
                .getResources().getString(R.string.wifi_disconnected_cellular_data);

        // Main-looper handler, used only to post toasts.
        mHandler = new Handler(Looper.getMainLooper());

        mHandlerThread = new HandlerThread(TAG);
        // The thread must be started before getLooper is called below, because getLooper returns
        // null for a thread that is not alive.
        mHandlerThread.start();

        // Cleared so a new instance starts unpaused until networkCheck decides otherwise.
        pauseUpload = false;
        // Create instance
        searchFilesAPIClass = new SearchFilesForCCCSAPIClass(context);

        // Starts empty for each instance, so getPhotoDetails only sees photo names written by this
        // object.
        photosAdded = new ArrayList<String>();

        // Register Content Observer
        myObserver = new MyObserver(new Handler(
                mHandlerThread.getLooper()));
        // Watches the upload-category table and its descendant URIs. Each change reruns
        // isContactsCurrentUploadingCategory on the handler thread, which is how a stop or retry
        // made elsewhere reaches checkStatus during a long run.
        this.context
                .getContentResolver()
                .registerContentObserver(
                        MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, true, myObserver);
    }

    /**
     * This method is used to Unregister Content Observer
     */
    public void unregisterObserver() {
        // Performs the same unregister that handleResult does at the end of a run, so the owner
        // can stop observation without running a backup.
        if (myObserver != null) {
            this.context.getApplicationContext().getContentResolver()
                    .unregisterContentObserver(myObserver);
        }
    }

    /**
     * This method is used to start compressing and phone -to- cloud operations
     * on contacts
     */
    public void startContactHandling() {

        // networkCheck only changes pauseUpload when the category flagged as current in the upload
        // table is 0. For any other category, or for none (-1), pauseUpload keeps the false set in
        // the constructor.
        networkCheck();
        if (pauseUpload) {
            AppLogger.log(context, TAG + " :: Network check failed ");
            // Marks the no-internet status, then cancels the queued upload workers, since none of
            // them can proceed offline.
            Utility.updateStausForNoInternet(context, 0);

            //cancel all upload work manager workers, as there is no network
            WorkManager.getInstance(context.getApplicationContext()).cancelAllWorkByTag("uploadServiceWorkManagerTag");
            // This return skips handleResult. The contacts directory, observer and handler thread
            // stay as they are, and the next category is not started from here.
            return;
        }

        // cancel any network-change notification
        mNotificationHelper_networkchange.cancelSpecialNotification(context);

        //show notification
        mIDriveNotificationHelper.showCCSCProgressNotification(
                context, 0, 0);

        // Ends up holding SUCCESS, a cancel or empty-book text, Permission Disabled, an empty
        // string when the run was already cancelled, or a failure text. Only SUCCESS goes on to
        // the server.
        String strResult;
        AppLogger.log(context, TAG + ":start Contacts Handling");
        // Both permissions are required. Without them the literal Permission Disabled reaches
        // handleResult, and showNotification treats it as a failure.
        if (PermissionUtils.hasSelfPermissions(context, contactsPermissions)) {
            if (!checkStatus()) {
                AppLogger.log(context, TAG + " :permission granted");
                strResult = generateContactXmlForUpload();
            } else {
                // A run that is already cancelled yields an empty result. handleResult reports it
                // as a failure summary and, because the flag is set, does not start the next
                // category.
                strResult = "";
            }
        } else {
            AppLogger.log(context, TAG + ": Contacts permission denied");
            strResult = "Permission Disabled";
        }

        // If zip file xml generation is successful, perform to check for file
        // exist on the server
        if ("SUCCESS"
                .equalsIgnoreCase(strResult)) {
            AppLogger.log(context, TAG + ": contacts.xml generated successfully");

            // Asks the server whether a file with the hash of the freshly written contacts.xml
            // already exists in the upload folder. The call blocks until the search thread
            // finishes.
            boolean bFileExist = isFileExist();
            //Step: check for canceled
            if (!checkStatus()) {
                // If file exist function returns true, there is no need to
                // proceed for upload.
                if (bFileExist) {
                    // A matching hash means the backup is already current, so handleResult reports
                    // it without uploading, and the summary step sends nothing for it.
                    AppLogger.log(context, TAG + ": contacts.xml already exist");
                    handleResult("FILE ALREADY EXISTS");
                } else {
                    // Before uploading , do a check to see if User may have logged out
                    if (Utility.islogout) {
                        // Returns without handleResult, so no notification, summary or next
                        // category is started from here.
                        return;
                    }
                    //Step : check for canceled
                    if (!checkStatus()) {
                        // Its returned status is dropped here, because the upload path calls
                        // handleResult itself with the server's answer.
                        startContactUpload();
                    } else {
                        // Handles a cancel noticed between the existence check and the upload.
                        String result = context.getResources().getString(
                                R.string.CANCELLED);
                        AppLogger.log(context, TAG + ": startContactHandling() 1 contacts upload cancelled");
                        handleResult(result);
                    }
                }
            } else {
                // Handles a cancel noticed while the existence check was running.
                String result = context.getResources().getString(
                        R.string.CANCELLED);
                AppLogger.log(context, TAG + ": startContactHandling() 2 contacts upload cancelled");
                handleResult(result);
            }
        }
        //For canceled, empty address book and failed cases, no other action required,
        //directly call handleResult()
        else {
            // Cancelled, empty-address-book and failed results skip the server check and go
            // straight to result handling.
            handleResult(strResult);
        }
    }

    /**
     * This method is used to Generate contact xml for Upload
     *
     * @return String result : xml file generated success/fail message
     */
    private String generateContactXmlForUpload() { //Step: check canceled before generating contacts xml
        // Thin guard around startGeneratingContactsXml: a cancel seen before any contact is read
        // returns the CANCELLED resource text without querying the provider.
        String result = "";
        if (!checkStatus()) {
            AppLogger.log(context, TAG + " :started generating contacts xml ");
            result = startGeneratingContactsXml();
            AppLogger.log(context, TAG + " :completed generating contacts xml strResult = " + result);
        } else {
            result = context.getResources().getString(R.string.CANCELLED);
            return result;
        }
        return result;
    }

    /**
     * This method is used to return file exists / not
     *
     * @return boolean - file exists
     */
    private boolean isFileExist() {
        String username = settings.getString("username", "");
        String servername = settings.getString("servername", "");
        boolean bFileExist = false;
        // The dedup flag chooses the upload folder when strXmlUploadPath has not been set yet.
        String dedup = settings.getString("dedup", "no");
        String deviceId_byserver = settings.getString("device_id_byserver", "");
        // First of the three places that may set strXmlUploadPath; whichever runs first fixes the
        // folder for the rest of the run. For example, dedup yes gives /Contacts/.
        if (strXmlUploadPath == null) {
            if (dedup.equalsIgnoreCase("yes")) {
                strXmlUploadPath = "/Contacts/";
            } else {
                strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(context) + "/Contacts/";
            }
        }
        // The hash that generateXML stored after writing contacts.xml. It is final so that the
        // anonymous Runnable below can capture it.
        final String hashcode = UtilityBackupAll.getHashkeyContact();
        // When the run is already cancelled, no request is made and false is returned; the
        // caller's own checkStatus then catches the cancel.
        if (!checkStatus()) {
            // Call the search file api on a separate thread and wait for it
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    searchFilesAPIClass.callSearchFilesAPI(strXmlUploadPath, hashcode);
                }
            });
            thread.start();
            try {
                // An interrupt while waiting is printed, and the method goes on to read the
                // result.
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bFileExist = searchFilesAPIClass.getSearchResult();
        }
        return bFileExist;
    }

    /**
     * This method is used to upload the contacts zip file
     *
     * @return String zip file status
     */
    private String startContactUpload() {
        //send broadcast to Backup-All(front-end)
        AppLogger.log(context, TAG + ":startContactUpload");
        // Notifies the backup-all screen before the upload starts.
        sendBroadcastToBackupAll(context);

        // Recreates filesDir/contacts if it has gone. It returns null only when mkdir fails; the
        // upload is then abandoned and that text is returned to the caller.
        File dir = getContactsDirectory();
        // if directory deleted or removed, we have to check for null and return the value
        if (null == dir) {
            return "unable to create directory";
        }
        // Rebuilds the same path that startGeneratingContactsXml wrote the archive to, for example
        // filesDir/contacts/abc123.zip.
        String zipFilePath = dir + File.separator + deviceId + ".zip";

        // Keeps only the part after the last separator, here abc123.zip, which is the name sent to
        // the server.
        String zipFileName = zipFilePath.substring(zipFilePath
                .lastIndexOf(File.separator) + 1);
        String username = settings.getString("username", "");

        String servername = settings.getString("servername", "");
        String password = settings.getString("password", "");
        String encPassword = settings.getString("encpassword", "");

        String duplicate = settings.getString("dedup", "no");
        String deviceId_byserver = settings.getString("device_id_byserver", "");
        if (strXmlUploadPath == null) {
            if (duplicate.equalsIgnoreCase("yes")) {
                strXmlUploadPath = "/Contacts/";
            } else {
                strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(context) + "/Contacts/";
            }
        }
        // A stored encrypted key is decrypted before being sent; an empty value is passed through
        // unchanged.
        if (null != encPassword && !encPassword.equalsIgnoreCase("")) {
            encPassword = Utility.getDecryptedPvtKey(context, encPassword);
        }

        // The upload endpoint is on the server name stored in preferences.
        String url = "https://" + servername + "/evs/uploadFile";
        String encodeFilePath = "";
        try {
            // URL-encodes the zip name, so a space in the device id becomes a plus sign, as in my
            // id giving my+id.zip. On an encoding error the name stays empty.
            encodeFilePath = URLEncoder.encode(zipFileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLogger.log(context, TAG + ":startContactUploadUnsupportedEncodingException ::" + Utility.getStackTrace(e));
            e.printStackTrace();
        }
        // The contacts hash stored by generateXML, sent as the file checksum.
        String hashkey = UtilityBackupAll.getHashkeyContact();
        String result = "";
        //step: check for status here
        if (!checkStatus()) {
            // Runs the whole upload synchronously, including its own handleResult call, before
            // this method returns.
            uploadToServer_zip(url, strXmlUploadPath, encodeFilePath, username, password, encPassword,
                    hashkey, zipFilePath, duplicate, deviceId_byserver);
            // This upload_in_progress text makes a later handleResult call return at once, so the
            // outcome is not reported twice.
            result = context.getResources().getString(
                    R.string.upload_in_progress);
        } else {
            result = context.getResources().getString(
                    R.string.CANCELLED);
        }
        return result;
    }

    /**
     * This method is used to handle result
     *
     * @param result upload status message
     */
    private void handleResult(String result) {
        try {
            // An upload_in_progress result means the real outcome was already handled inside the
            // upload. For example, when the retry in startContactHandlingDeviceDelete uploads, it
            // returns this text, so the outer uploadToServer_zip call reaches here and stops.
            if (context.getResources().getString(R.string.upload_in_progress).equals(result)) {
                return;
            }
            //delete the contacts directory
            deleteContactsZipFile();

            //Step: need to de-register the content resolver
            if (myObserver != null) {
                // After unregistering, changes to the upload-category table no longer update
                // isContactsCancelled.
                this.context.getApplicationContext().getContentResolver()
                        .unregisterContentObserver(myObserver);
            }

            // Stops the observer's looper, so this instance cannot observe again after a finished
            // run.
            mHandlerThread.quit();
            // Read now so the upload folder can still be set below even when no earlier step set
            // it.
            String strSettings = settings.getString("dedup", "no");

            // If IDrive is manually logged out by the user before upload has finished, do not show
            // any notification and status
            if (Utility.islogout) {
                // A logout returns here, after cleanup but before the notification, the upload
                // summary and the hand-off to the next category.
                return;
            }

            // If Upload is completed,or cancelled show the status in notification bar
            // and put last backup time if settings request it.
            showNotification(result);

            // getContactsDirectory creates the contacts directory again if the delete above
            // removed it.
            String zipFilePath = getContactsDirectory() + File.separator + deviceId + ".zip";

            if (strXmlUploadPath == null) {
                if (strSettings.equalsIgnoreCase("yes")) {
                    strXmlUploadPath = "/Contacts/";
                } else {
                    strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(context) + "/Contacts/";
                }
            }

            //send the upload summary
            if (result != null && !result.equals("")) {
                // Only SUCCESS is sent as a success summary. FILE ALREADY EXISTS and the literal
                // Address book is empty send nothing, and every other non-empty text is sent as a
                // failure.
                if (result.trim().equalsIgnoreCase("SUCCESS")) {
                    Utility.callUploadsummarytask(context, "S", "11");
                } else if (result.trim().equals("FILE ALREADY EXISTS") || result.trim().equalsIgnoreCase("Address book is empty")) {
                    //do nothing
                } else {
                    //typically: result is fail message
                    Utility.callUploadsummarytask(context, "F", "11");
                }

            } else {
                // A null or empty result, such as a run that was cancelled before generation, is
                // summarised as a failure.
                Utility.callUploadsummarytask(context, "F", "11");
            }

            //cancel overall notification
            mIDriveNotificationHelper.clearCCSCNotification(context, 0);
        } catch (Exception e) {
            // An exception in the reporting steps is printed, and control still reaches the
            // hand-off below.
            e.printStackTrace();
        }

        //Proceed with the next categories unless the contacts upload is cancelled
        if (!isContactsCancelled) {
            // A cancelled contacts run does not start the next category. Otherwise the current
            // category is removed from the queue and the next one begins.
            AppLogger.log(context, TAG + " handleResult ---- >>>> " + result);
            new UploadCategoriesHandler(context).removeCurrentAndProcessNext();
        }
    }

    /**
     * This method is used to generate contact xml
     *
     * @return String
     */
    private String startGeneratingContactsXml() {
        // Runs the stages in a fixed order: load contacts, query data rows, open the zip, scan
        // rows into beans (which also writes photo entries), drop invalid contacts, write
        // contacts.xml, add it to the zip, close the zip. A cancel is checked between stages. An
        // uncaught exception leaves result at whatever it held, which is null if nothing was set
        // yet.
        String result = null;
        try {
            // Initialize Contact details bean
            initializeContactDetailsBeanWithContactId();


            //Step: checking the status for canceled in between the process
            if (checkStatus()) {
                AppLogger.log(context, TAG + " :in generating contacts xml checking status for canceled");
                result = context.getResources().getString(R.string.CANCELLED);
                return result;
            }
            //Initialize list which contains images path
            photoPathList = new ArrayList<String>();

            // Step: checking for null condition and breaking
            if (null != htContacts && htContacts.size() > 0) {
            } else {
                result = context.getResources().getString(R.string.ERROR_ADDR_EMPTY);
                return result;
            }

            Uri URI = ContactsContract.Data.CONTENT_URI;
            // Projection order matters. getContactDetails reads MIMETYPE at index 2 and CONTACT_ID
            // at index 19, and getContactPhoto reads indexes 0 and 1, which are Data._ID and
            // RAW_CONTACT_ID.
            String[] projection = new String[]{
                    Data._ID, Data.RAW_CONTACT_ID,
                    Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3,
                    Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7,
                    Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11,
                    Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15,
                    Contacts.Photo.PHOTO_ID, ContactsContract.Data.CONTACT_ID};
            try {
                AppLogger.log(context, TAG + " :in generating contacts xml quering for contacts");
                // Rows are sorted by display name ignoring case. This fixes the order in which
                // contacts first appear, and so the order in which they are written to the XML.
                managedCursor = IDriveApplication.getInstance()
                        .getContentResolver()
                        .query(URI, projection, null, null,
                                ContactsContract.Contacts.DISPLAY_NAME
                                        + " COLLATE NOCASE ASC");
            } catch (Exception e) {
                AppLogger.log(context, TAG + " :in generating contacts xml quering for contacts exception = " + Utility.getStackTrace(e));
                e.printStackTrace();
            }

            // An empty or failed data query is also reported as an empty address book.
            if (managedCursor != null && managedCursor.getCount() > 0) {

            } else {
                AppLogger.log(context, TAG + " :in generating contacts xml managed cursor = null ");
                result = context.getResources().getString(R.string.ERROR_ADDR_EMPTY);
                return result;
            }

            try {
                // The zip must be open before getContactDetails, because getContactPhoto writes
                // each photo entry into it while rows are being read.
                if (out == null) {
                    File dir = getContactsDirectory();
                    AppLogger.log(context, TAG + " :in generating contacts xml create dir");
                    // if directory deleted or removed, we have to check for null and return the
                    // value
                    if (null == dir) {
                        AppLogger.log(context, TAG + " :in generating contacts xml unable to create directory");
                        // This text reaches handleResult and is shown as a plain failure.
                        return "unable to create directory";
                    }
                    String zipFilePath = dir + File.separator + deviceId + ".zip";
                    // Opening the stream creates or truncates the archive, so each run starts a
                    // fresh zip.
                    FileOutputStream dest = new FileOutputStream(zipFilePath);
                    out = new ZipOutputStream(new BufferedOutputStream(dest));
                    AppLogger.log(context, TAG + " :in generating contacts xml ZipOutputStream");
                }

            } catch (Exception e) {
                // If opening fails, out stays null, and each later write into it throws inside
                // that writer's own catch.
                AppLogger.log(context, TAG + " :in generating contacts xml exception 1 = : " + Utility.getStackTrace(e));
                e.printStackTrace();
            }

            // A cancel here closes the zip stream and cursor. The caller only looks at the
            // returned text.
            if (checkStatus()) {
                managedCursor.close();
                closeZipStream();

                result = context.getResources().getString(
                        R.string.CANCELLED);
                return result;
            }
            // Fills the beans in htContacts and rebuilds listContactID from the data rows.
            getContactDetails(managedCursor);

            AppLogger.log(context, TAG + " :in generating contacts xml getContactDetails");
            // Must run after the scan, because a contact's validity depends on the fields the scan
            // filled in.
            removeInvalidContactDetailBeans();

            // Closes the cursor on the normal path, once every row has been read.
            managedCursor.close();
            if (checkStatus()) {

                result = context.getResources().getString(
                        R.string.CANCELLED);
                return result;
            }

            // Returns SUCCESS once contacts.xml is written and its hash saved, FAIL on a write or
            // hash failure, or an empty string when no contact remained or the loop was cancelled.
            result = generateXML();

            AppLogger.log(context, TAG + " :in generating contacts xml : generated xml file");

            if (checkStatus()) {

                result = context.getResources().getString(
                        R.string.CANCELLED);
                return result;
            }
            // Add Images into zip and xml
            zipFile(photoPathList);
            AppLogger.log(context, TAG + " :in generating contacts xml : generated zipFile file");

            // Closing writes the archive's central directory, which finishes the zip. out is reset
            // to null so that a later run opens a new stream.
            if (out != null) {
                try {
                    out.close();

                } catch (IOException e) {
                    AppLogger.log(context, TAG + " :in generating contacts xml exception = : " + Utility.getStackTrace(e));
                    e.printStackTrace();
                }
                out = null;
            }

            // Normalises a case variant of SUCCESS to the exact word that the callers compare
            // against.
            if (result.trim().equalsIgnoreCase("SUCCESS")) {
                result = "SUCCESS";
            }

        } catch (Exception e) {
            AppLogger.log(context, TAG + " :in generating contacts xml exception last block = " + Utility.getStackTrace(e));
        }

        return result;
    }

    /**
     * Closes the archive on the cancel path and clears out. A null stream is left alone, so
     * repeated calls do nothing.
     */
    private void closeZipStream() {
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
     * This method is used to hit server and check whether file exist in server or not
     *
     * @param link             server url
     * @param strXmlUploadPath xml upload path
     * @param filehashcode     file hash code
     * @param username         user name
     * @param dedup            dedup setting
     * @param server_id        device id by server
     * @return true if the file already exists on the server
     */
    private boolean hitServerForFileExistCheck(String link, String strXmlUploadPath, String filehashcode, String username, String dedup, String server_id) {
        // POSTs the folder plus contacts.xml, the file hash and the username as request headers,
        // adding the server device id when dedup is yes. It reads the whole reply and parses it
        // with XMLParser; the file counts as existing only when the parsed error message contains
        // FILE ALREADY EXISTS.
        InputStream is = null;
        final String NAMESPACE = "Camera_upload";
        final String NAMESPACE_FILE_PATH = "File_path";
        final String NAMESPACE_HASHCODE = "Photo_MD5";
        final String NAMESPACE_USER = "User";
        final String DEVICEID = "device_id";
        String response = "";
        boolean fileexists = false;
        try {

            URL url = new URL(link);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            // Both timeouts are 60000 ms, one minute each for connecting and for reading.
            conn.setReadTimeout(60000); /*milliseconds */
            conn.setConnectTimeout(60000); /*milliseconds */
            conn.setDoInput(true); // Allow Inputs
            conn.setDoOutput(true); // Allow Outputs
            conn.setRequestProperty(NAMESPACE, "Yes");
            // The header names the file as the folder plus contacts.xml, for example
            // /Contacts/contacts.xml when dedup is yes.
            conn.setRequestProperty(NAMESPACE_FILE_PATH, strXmlUploadPath + "contacts.xml");
            conn.setRequestProperty(NAMESPACE_HASHCODE, filehashcode);
            conn.setRequestProperty(NAMESPACE_USER, username);
            // The server device id is sent only in dedup mode.
            if (dedup.equalsIgnoreCase("yes")) {
                conn.setRequestProperty(DEVICEID, server_id);

            }

            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(context) + ")");

            is = conn.getInputStream();
            if (is != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Lines are joined without separators before parsing.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                response = sb.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a timeout, replaces the response with the text fail, which
            // still goes through the parser and the check below.
            response = "fail";
            AppLogger.log(context, TAG + ": Exception in hitServerForFileExistCheck():" + e.getMessage());
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        XMLParser parser = new XMLParser(8, context);
        parser.parseDocument(response);

        // Only the parsed error message decides the outcome; a reply without that phrase means the
        // file is not on the server.
        if (parser.getErrorMessage().trim()
                .contains("FILE ALREADY EXISTS")) {
            fileexists = true;
        }
        return fileexists;
    }

    /**
     * This method is used to get contacts directory
     */
    private File getContactsDirectory() {
        // Returns filesDir/contacts, creating it on first use. It returns null only when the
        // directory is missing and mkdir fails. startContactUpload, startGeneratingContactsXml and
        // generateXML turn that null into the unable to create directory result, and
        // deleteContactsZipFile into an early return.
        File myNewDir = context.getFilesDir();
        File contactsDir = new File(myNewDir, "contacts");
        //check for the existence of the contacts dir, if not there then create
        //return null if directory not created
        if (!contactsDir.exists()) {
            if (contactsDir.mkdir()) {
                return contactsDir;
            } else {
                return null;
            }
        }
        return contactsDir;
    }

    /**
     * This method is used to Upload files to server
     *
     * @param url          url
     * @param strSavePath  save path
     * @param strFileName  file name
     * @param username     username
     * @param password     password
     * @param encpassword  encryption password
     * @param checksum     file hash key
     * @param filepath     zip file path
     * @param strSettings  dedup setting value
     * @param server_id    device id by server
     */
    private void uploadToServer_zip(String url, String strSavePath, String strFileName,
                                    String username, String password, String encpassword,
                                    String checksum, String filepath, String strSettings, String server_id) {


        // Starts empty; if it reaches handleResult unchanged, the run is reported as a failure.
        String result = "";
        try {

            // When any proxy setting is stored, this method reports the empty result through
            // handleResult and makes no request.
            String proxyDetails = UtilityWorkManager.getProxyDetails(context);
            if (proxyDetails != null && !proxyDetails.equalsIgnoreCase("null") && !proxyDetails.isEmpty()) {
                handleResult(result);
                return;
            }


            // The multipart upload runs synchronously and reports byte progress to this object
            // through fileUploadProgressUpdateCallBackMethod. Its return value is the server's
            // status text.
            RetrofitUtility retrofitObj = new RetrofitUtility(context);
            // Calling the retrofit binding function for Multipart File
            // Upload
            result = retrofitObj.constructRequestBodyForFileUploadMultiPartRequest(
                    url, strSavePath, strFileName, username, password,
                    encpassword, checksum, filepath, strSettings, server_id, "contacts.xml", this);
            if (strSettings != null) {
                // In dedup mode, an INVALID DEVICE ID answer makes this method recreate the server
                // bucket. If that returns SUCCESS, the cancel flag is cleared and the whole
                // generate, check and upload cycle runs again through
                // startContactHandlingDeviceDelete.
                if (strSettings.equalsIgnoreCase("yes")) {
                    if (result != null
                            && result
                            .equalsIgnoreCase("INVALID DEVICE ID")) {
                        AppLogger.log(context, TAG + "INVALID DEVICE ID");
                        String status = new CreateBucketDedupClass().createBucketDedup(context,
                                false);
                        if (status.equalsIgnoreCase("SUCCESS")) {
                            isContactsCancelled = false;
                            result = startContactHandlingDeviceDelete();
                        }
                    }
                }
            }
            // Reports the final text. When the retry uploaded, the text is upload_in_progress and
            // handleResult returns at once, because the nested upload already reported. A retry
            // that ended otherwise, for example with FILE ALREADY EXISTS, is reported by this
            // call.
            handleResult(result);
        } catch (Exception e) {
            // An exception here is printed and skips the handleResult call above.
            e.printStackTrace();
        }
    }

    /**
     * This method is used to Log file upload progress in retrofit
     */
    @Override
    public void fileUploadProgressUpdateCallBackMethod(long numWritten,
                                                       long contentLength) {
        // Called by the upload helper as bytes go out; publishProgress turns the counts into a
        // percentage for the notification and the listener.
        publishProgress(numWritten, contentLength);
    }

    /**
     * Regenerates and uploads the contacts after the device bucket is recreated
     *
     * @return upload status message
     */
    private String startContactHandlingDeviceDelete() {
        // Unlike startContactHandling, returns the outcome text instead of reporting it, and skips
        // the network check and the start notification.
        String strResult;
        // Checks each permission by index; both must be granted.
        if (ActivityCompat.checkSelfPermission(context, contactsPermissions[0]) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, contactsPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            strResult = generateContactXmlForUpload();
        } else {
            strResult = "Permission Disabled";
        }
        AppLogger.log(context, "start Contact Handling" + strResult);
        // Only a SUCCESS generation reaches the hash check. Anything else is returned unchanged
        // for the caller's handleResult.
        if (strResult.equalsIgnoreCase("SUCCESS")) {
            boolean bFileExist = isFileExist();
            if (!checkStatus()) {
                if (bFileExist) {
                    strResult = "FILE ALREADY EXISTS";
                } else if (!checkStatus()) {
                    // Returns upload_in_progress after the nested upload has already reported its
                    // own result.
                    strResult = startContactUpload();
                } else {
                    strResult = context.getResources().getString(R.string.CANCELLED);
                }
            } else {
                strResult = context.getResources().getString(R.string.CANCELLED);
            }
        }
        return strResult;
    }

    /**
     * Updates the contacts status and shows the finished notification or a toast
     *
     * @param result upload status message
     */
    private void showNotification(String result) {
        mIDriveNotificationHelper.cancelSpecialNotification(context);
        // Timestamp format for the stored status: abbreviated month, day, year, then 12-hour time
        // with an am/pm marker, always in English.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", new Locale("en"));
        // Per-user preferences. statuscontacts is written only when
        // Utility.getCurrentUploadingModule returns 3.
        SharedPreferences.Editor editor = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context),
                Context.MODE_PRIVATE).edit();
        int currentUploadingModule = Utility.getCurrentUploadingModule(context, 0);
        String lastBackupTime = dateFormat.format(new Date());
        String notificationText;
        // Null, empty, Permission Disabled and unable to create directory all fall through to the
        // failure branch at the end.
        if (result != null && !result.equals("") && !result.equalsIgnoreCase("Permission Disabled")
                && !result.equals("unable to create directory")) {
            if (result.equalsIgnoreCase("SUCCESS")) {
                categoryStatusClass.setContacts_status(context.getResources().getString(R.string.CONTACTS_BACKEDUP));
                notificationText = context.getResources().getString(R.string.CONTACTS_BACKEDUP);
                if (currentUploadingModule == 3) {
                    editor.putString("statuscontacts",
                            context.getResources().getString(R.string.BACKED_UP) + " (" + lastBackupTime + ")");
                    editor.apply();
                }
            } else if (result.equalsIgnoreCase("FILE ALREADY EXISTS")) {
                categoryStatusClass.setContacts_status(context.getResources()
                        .getString(R.string.CONTACTS_BACKUP_UPDODATE));
                notificationText = context.getResources().getString(R.string.CONTACTS_BACKUP_UPDODATE);
                if (currentUploadingModule == 3) {
                    editor.putString("statuscontacts",
                            context.getResources().getString(R.string.BACKUP_UPDODATE) + " (" + lastBackupTime + ")");
                    editor.apply();
                }
            } else if (result.equalsIgnoreCase("Upload Cancelled")) {
                // The cancel branch matches the literal Upload Cancelled. Like the empty-book,
                // quota and error branches below, it shows a toast and returns, so no finished
                // notification is posted for it.
                categoryStatusClass.setContacts_status(context.getResources()
                        .getString(R.string.CANCELLED_CONTACTS_BACKUP));
                if (currentUploadingModule == 3) {
                    editor.putString("statuscontacts",
                            context.getResources().getString(R.string.CANCELLED_CONTACTS_BACKUP) + " ("
                                    + lastBackupTime + ")");
                    editor.apply();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.CANCELLED_CONTACTS_BACKUP, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (result.equalsIgnoreCase("Address book is empty")) {
                // Stores the empty-address-book text without a timestamp, unlike the other stored
                // statuses.
                categoryStatusClass.setContacts_status(context.getResources()
                        .getString(R.string.ERROR_ADDR_EMPTY));
                if (currentUploadingModule == 3) {
                    editor.putString("statuscontacts",
                            context.getResources().getString(R.string.ERROR_ADDR_EMPTY));
                    editor.apply();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.ERROR_ADDR_EMPTY, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (result.equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {
                // A full quota only shows a toast; the contacts status and the stored status are
                // left as they were.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,
                                context.getResources().getString(R.string.MESG_QUOTA_FULL),
                                Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (result.equalsIgnoreCase("FAIL")) {
                categoryStatusClass.setContacts_status(context.getResources()
                        .getString(R.string.CONTACTS_BACKUP_FAILED));
                notificationText = context.getResources().getString(R.string.CONTACTS_BACKUP_FAILED);
                if (currentUploadingModule == 3) {
                    editor.putString("statuscontacts",
                            context.getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + lastBackupTime + ")");
                    editor.apply();
                }
            } else {
                // Credential and account errors are handled here. Some wipe local data through
                // Utility.deleteAlldata before showing a toast, an invalid server address triggers
                // a fresh server lookup instead, and any other text returns with no notice at all.
                if (result.equalsIgnoreCase("invalid username or password")
                        || result.equalsIgnoreCase("INVALID PASSWORD")) {
                    Utility.deleteAlldata(context);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (result.contains("INVALID SERVER ADDRESS")) {
                    // Looks up the server address again with the stored username and password.
                    HttpUtils.getServerAddress(settings.getString("username", ""),
                            settings.getString("password", ""), context, false);
                } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    Utility.deleteAlldata(context);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
                    Utility.deleteAlldata(context);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.accountnotyetconfigured),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (result.equalsIgnoreCase("you are trying to access a cancelled account.")) {
                    Utility.deleteAlldata(context);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.try_to_access_cancelled_account),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (result.contains("ACCOUNT IS BLOCKED")) {
                    Utility.deleteAlldata(context);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.account_blocked),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (result.contains("Your account is temporarily unavailable")) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return;
            }
        } else {
            // Reached for null, empty, Permission Disabled and unable to create directory.
            categoryStatusClass.setContacts_status(context.getResources()
                    .getString(R.string.CONTACTS_BACKUP_FAILED));
            notificationText = context.getResources().getString(R.string.CONTACTS_BACKUP_FAILED);
            if (currentUploadingModule == 3) {
                editor.putString("statuscontacts",
                        context.getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + lastBackupTime + ")");
                editor.apply();
            }
        }
        // Only SUCCESS, FILE ALREADY EXISTS, FAIL and the failure branch reach this point and the
        // finished notification below.
        Utility.changeShowBannerSettings(context);
        mIDriveNotificationHelper.showCCSCFinishedNotification(context, 0, notificationText);
    }

    /**
     * This method is used to delete the contacts directory
     * once upload is finished or cancelled
     */
    private void deleteContactsZipFile() {
        // Deletes the files directly inside filesDir/contacts (the zip and contacts.xml), then the
        // directory itself. Nested directories are not walked, and File.delete leaves a non-empty
        // directory in place.
        File dir = getContactsDirectory();
        // if directory deleted or removed, we have to check for null and return the value
        if (null == dir) {
            return;
        }
        if (dir != null) {
            // The files in the directory are deleted first, then the directory itself.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            dir.delete();
        }
    }

    /**
     * This method is used to mark the current playing category
     *
     * @param currentCategory
     */

    private void updateStausForChecking(int currentCategory) {
        // Sets the status column to 1 on the row for the given category that is flagged as the
        // current upload. No row changes when that category is not current.
        String whereClause = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String whereArgs[] = {String.valueOf(currentCategory), String.valueOf(1)};

        ContentValues cv = new ContentValues();
        cv.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 1);

        context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, cv, whereClause, whereArgs);
    }

    /**
     * Same update as updateStausForChecking, but with status 2.
     */
    private void updateStausForUploading(int currentCategory) {
        String whereClause = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String whereArgs[] = {String.valueOf(currentCategory), String.valueOf(1)};

        ContentValues cv = new ContentValues();
        cv.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 2);

        context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, cv, whereClause, whereArgs);
    }

    /**
     * Recomputes the static cancel flag. Contacts counts as still running only while the table has
     * a row for category 0 that is flagged current and whose status is not 3; any other state,
     * including an empty table, sets the flag. It is static so that the static observer class can
     * call it.
     */
    private static void isContactsCurrentUploadingCategory(Context context) {
        Cursor cursorUpload = null;
        try {
            String where = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " <> ?";
            String whereArgs[] = {String.valueOf(0), String.valueOf(1), String.valueOf(3)};
            cursorUpload = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, where, whereArgs, null);
            if (cursorUpload != null && cursorUpload.getCount() > 0) {
                isContactsCancelled = false;
            } else {
                isContactsCancelled = true;
            }

        } catch (Exception e) {
            // On a query error the flag keeps its previous value.
            e.printStackTrace();
        } finally {
            if (cursorUpload != null) {
                cursorUpload.close();
            }
        }
    }

    /**
     * Every cancel check reads the static flag, so it reflects the latest observer update.
     */
    private boolean checkStatus() {
        return isContactsCancelled;
    }

    //Step : need to handle the cancelled status here while doing the contacts xml generation
    private void getContactDetails(Cursor managedCursor) {

        // Walks every data row once. It records each contact ID that exists in htContacts into a
        // fresh listContactID, in first-seen order, and passes the row by MIME type to the
        // matching reader, which adds to that contact's bean. Each reader call has its own catch,
        // so a bad row is logged and the scan goes on. A cancel returns at once and leaves the
        // beans partly filled.
        listContactID = new ArrayList<String>();

        if (managedCursor != null) {
            try {
                if (managedCursor.getCount() > 0) {
                    managedCursor.moveToFirst();

                    int count = managedCursor.getCount();
                    String mimeType = "";
                    String contactID = "";

                    for (int i = 0; i < count; i++) {
                        // Polled before every row, so a stop takes effect mid-scan.
                        if (checkStatus()) {
                            return;
                        }
                        //Step: Exception may happen for subscript out of bounds while doing the moveToPosition here
                        try {
                            // A failed move is logged and that row is skipped.
                            managedCursor.moveToPosition(i);

                        } catch (Exception e) {
                            AppLogger.log(context, TAG + " :in getContactDetails exception = " + Utility.getStackTrace(e));
                            continue;
                        }

                        try {

                            // Index 19 is CONTACT_ID and index 2 is MIMETYPE in the projection
                            // built in startGeneratingContactsXml; changing that array means
                            // changing these indexes.
                            contactID = managedCursor.getString(19);
                            // An ID enters the list once, on its first row, and only if the
                            // contacts query returned it. For example, rows for contacts 7, 3, 7
                            // give [7, 3].
                            if (htContacts.containsKey(contactID)) {
                                if (!listContactID.contains(contactID)) {
                                    listContactID.add(contactID);
                                }
                            }
                            mimeType = managedCursor.getString(2);
                        } catch (Exception e1) {
                            AppLogger.log(context, TAG + " :in getContactDetails exception 1 = " + Utility.getStackTrace(e1));
                        }
                        // Any MIME type not listed in this chain is skipped.
                        if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                            try {
                                getName(contactID, managedCursor);

                            } catch (Exception e) {
                                AppLogger.log(context, TAG + " :in getContactDetails exception 2 = " + Utility.getStackTrace(e));
                            }

                        } else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                            try {
                                getPhone(contactID, managedCursor);

                            } catch (Exception e) {
                                AppLogger.log(context, TAG + " :in getContactDetails exception 3 = " + Utility.getStackTrace(e));
                            }

                        } else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                            try {
                                getEmail(contactID, managedCursor);
                            } catch (Exception e) {
                                AppLogger.log(context, TAG + " :in getContactDetails exception 4 = " + Utility.getStackTrace(e));
                            }

                        } else if (mimeType.equals(Im.CONTENT_ITEM_TYPE)) {
                            try {
                                getIM(contactID, managedCursor);

                            } catch (Exception e) {
                                AppLogger.log(context, TAG + " :in getContactDetails exception 5 = " + Utility.getStackTrace(e));
                            }

                        } else if (mimeType.equals(Nickname.CONTENT_ITEM_TYPE)) {
                            try {
                                getNickName(contactID, managedCursor);

                            } catch (Exception e) {
                                AppLogger.log(context, TAG + " :in getContactDetails exception 6 = " + Utility.getStackTrace(e));
                            }

                        } else if (mimeType.equals(Note.CONTENT_ITEM_TYPE)) {
                            try {
                                getNote(contactID, managedCursor);

                            } catch (Exception e) {
                                AppLogger.log(context, TAG + " :in getContactDetails exception 7 = " + Utility.getStackTrace(e));
                            }

                        } else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
                            try {
                                getOrganization(contactID, managedCursor);

                            } catch (Exception e) {
                                AppLogger.log(context, TAG + " :in getContactDetails exception 8 = " + Utility.getStackTrace(e));
                            }

                        } else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                            try {
                                getPostalDetails(contactID, managedCursor);

                            } catch (Exception e) {
                                AppLogger.log(context, TAG + " :in getContactDetails exception 9 = " + Utility.getStackTrace(e));
                            }

                        } else if (mimeType.equals(Website.CONTENT_ITEM_TYPE)) {
                            try {
                                getWebsites(contactID, managedCursor);

                            } catch (Exception e) {
                                AppLogger.log(context, TAG + " :in getContactDetails exception 10 = " + Utility.getStackTrace(e));
                            }

                        } else if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
                            try {
                                getContactPhoto(contactID, managedCursor);

                            } catch (Exception e) {
                                AppLogger.log(context, TAG + " :in getContactDetails exception 11 = " + Utility.getStackTrace(e));
                            }

                        }

                        // If isLast is true, we are at the end of the table
                        if (managedCursor.isLast()) {
                            // Stops after the last row, the same point at which the loop bound
                            // ends.
                            break;
                        }

                    }
                }
            } catch (Exception e) {
                // A failure outside the per-row guards ends the scan and keeps what was read so
                // far.
                AppLogger.log(context, TAG + " : in getContactDetails exception = " + Utility.getStackTrace(e));
            }
        }

    }

    /**
     * Rebuilds htContacts from only the beans whose isValidContact returns true, keyed by their
     * getID, and removes each rejected ID from listContactID so that generateXML never looks up a
     * dropped contact. On an exception the original map is kept.
     */
    private void removeInvalidContactDetailBeans() {
        HashMap<String, ContactDetails> tempContacts = new HashMap<String, ContactDetails>();
        try {

            Set set = htContacts.entrySet();
            // Get an iterator
            Iterator it = set.iterator();
            while (it.hasNext()) {
                Map.Entry me = (Map.Entry) it.next();
                ContactDetails beanInfo = (ContactDetails) me.getValue();
                if (beanInfo.isValidContact()) {
                    tempContacts.put(beanInfo.getID(), beanInfo);
                } else {
                    listContactID.remove(beanInfo.getID());
                }
            }

            htContacts = tempContacts;

        } catch (Exception e) {
            AppLogger.log(context, TAG + " removeInvalidContactDetailBeans()-> Exception = " + Utility.getStackTrace(e));
        }

    }

    /**
     * Streams contacts.xml to the contacts directory one contact at a time, in listContactID
     * order. The XML header and contacts root go out before the first contact, and each contact is
     * built in a reused StringBuilder and written. After the last contact the root is closed, the
     * file is closed, its path is queued for zipping and its MD5 is saved as the contacts hash.
     * With 3 IDs, contactNumber runs 1, 2, 3, and only the third pass writes the footer and
     * computes the hash.
     */
    private String generateXML() {
        File dir = getContactsDirectory();
        // if directory deleted or removed, we have to check for null and return the value
        if (null == dir) {
            return "unable to create directory";
        }
        final String CONTACTS_EXPORT_FILE = dir + File.separator
                + "contacts.xml";

        BufferedWriter outputBuffer = null;
        try {
            // Opening the writer creates or truncates contacts.xml. A failure returns FAIL before
            // any contact is read.
            outputBuffer = new BufferedWriter(new FileWriter(
                    CONTACTS_EXPORT_FILE));
        } catch (IOException e) {
            AppLogger.log(context, TAG + " generateXML()-> Exception = " + Utility.getStackTrace(e));
            return "FAIL";
        }

        ContactDetails contactBean = null;
        String strResult = "";
        String ID = "";
        // With no contacts or an empty ID list, the file stays empty and the empty result is
        // returned, which the callers report as a failure.
        if (htContacts != null && htContacts.size() > 0 && listContactID != null && listContactID.size() > 0) {

            StringBuilder sb = new StringBuilder();
            int contactsCount = listContactID.size();
            // 1-based number of the contact being written
            int contactNumber = 1;
            for (int i = 0; i < contactsCount; i++) {
                try {
                    //Step: here canceled handling to be done
                    if (!checkStatus()) {

                        // A cancel breaks out of the loop with the empty result unless the last
                        // contact was already finished.
                        ID = listContactID.get(i);
                        if (contactNumber == 1) {
                            outputBuffer
                                    .write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<contacts>\n");
                        }
                        // IDs in the list are keys of the pruned map, so the bean is found.
                        contactBean = htContacts.get(ID);

                        // Must run before the name tags are written, because it can clear or
                        // rewrite the bean's name parts.
                        verifyDisplayName(contactBean);

                        // Each contact becomes one contactr element. It holds the IDs and the
                        // duplicate flag as 1 or 0, then the name, phone, email, IM, nickname,
                        // note, organization, address, website and image sections, in that order.
                        sb.append("<contactr>\n");

                        appendXML("idstring", contactBean.getID(), null, sb);
                        appendXML("contactid", contactBean.getContactID(), null, sb);
                        // Need to append the duplicate flag into the xml
                        if (contactBean.isDuplicate()) {
                            appendXML("duplicate", "1", null, sb);
                        } else {
                            appendXML("duplicate", "0", null, sb);
                        }
                        getName(contactBean, sb);
                        getPhone(contactBean, sb);
                        getEmail(contactBean, sb);
                        getIM(contactBean, sb);
                        getNickName(contactBean, sb);
                        getNote(contactBean, sb);
                        getOrganization(contactBean, sb);
                        getPostalDetails(contactBean, sb);
                        getWebsites(contactBean, sb);
                        getPhotoDetails(contactBean, sb);

                        sb.append("</contactr>\n");
                        outputBuffer.write(sb.toString());
                        // Clears the builder so the next contact starts empty.
                        sb.delete(0, sb.length());
                        contactBean = null;
                        // Not yet the last contact: count up and move to the next one without
                        // closing the document.
                        if (contactNumber != contactsCount) {
                            contactNumber++;
                            continue;
                        }
                        outputBuffer.write("</contacts>\n");
                        outputBuffer.flush();
                        outputBuffer.close();

                        // zipFile later adds this path to the archive under the entry name
                        // contacts.xml.
                        photoPathList.add(CONTACTS_EXPORT_FILE);

                        // The MD5 of the finished file becomes the hash used for the server
                        // existence check and sent with the upload. A null MD5 makes the result
                        // FAIL.
                        String md5 = Utility.getMd5FromFile(CONTACTS_EXPORT_FILE);
                        if (null != md5) {
                            //Saving contacts hash key
                            UtilityBackupAll.sethashkeyContact(md5);
                            strResult = "SUCCESS";
                        } else {
                            strResult = "FAIL";
                        }
                    } else // Step : upload is cancelled
                    {
                        break;
                    }
                } catch (IOException e) {

                    // A write error marks the run FAIL, and the loop goes on with the next
                    // contact.
                    AppLogger.log(context, TAG + " generateXML()1-> Exception = " + Utility.getStackTrace(e));
                    strResult = "FAIL";
                }
            }
        }
        try {
            // Closes the writer on every path, including the empty and cancelled ones. Closing an
            // already closed BufferedWriter has no effect, so the second close after a normal
            // finish is harmless.
            outputBuffer.close();
        } catch (IOException e) {
            AppLogger.log(context, TAG + " generateXML()2-> Exception = " + Utility.getStackTrace(e));
        }
        return strResult;
    }

    /**
     * Copies each readable file in the list into the open archive in 2048-byte chunks. Each entry
     * is named by the text after the last slash, so .../contacts/contacts.xml becomes
     * contacts.xml. Missing or unreadable files are skipped, a failure on one file is printed and
     * the next file is tried, and a cancel stops before the next file.
     */
    private void zipFile(ArrayList<String> listPhoto) {
        // Zip File with Photo's
        int BUFFER_SIZE = 2048;
        if (listPhoto != null && listPhoto.size() > 0) {
            for (int i = 0; i < listPhoto.size(); i++) {
                if (checkStatus()) {
                    break;
                }
                // Compression

                byte data[] = new byte[BUFFER_SIZE];

                try {

                    File photoPath = new File(listPhoto.get(i));
                    if (photoPath.exists() && photoPath.canRead()) {
                        FileInputStream fi = new FileInputStream(
                                listPhoto.get(i));
                        BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
                        try {

                            ZipEntry entry = new ZipEntry(listPhoto.get(i)
                                    .substring(
                                            listPhoto.get(i).lastIndexOf("/") + 1));
                            out.putNextEntry(entry);
                            int count;

                            // read returns -1 at end of file. Each pass writes exactly the count
                            // read, so the last partial chunk is not padded.
                            while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                                out.write(data, 0, count);
                            }
                            out.closeEntry();
                        } finally {
                            fi.close();
                            origin.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * @param numWritten    - already written size
     * @param contentLength - total file size
     */
    private void publishProgress(long numWritten, long contentLength) {
        // Computes percent = numWritten * 100 / contentLength in long arithmetic, then casts to
        // int; 512000 of 2048000 bytes gives 25. A zero contentLength throws ArithmeticException,
        // which the empty catch swallows, so that call shows no update.
        try {
            int percent_int = (int) (numWritten * 100L / contentLength);
            setProgress(percent_int);
            mIDriveNotificationHelper.showCCSCProgressNotification(
                    OnContactsUploadClass.this.context, 0, percent_int);

        } catch (Exception e) {
        }
    }

    /**
     * Last percentage stored by setProgress; 0 until the first progress callback.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Stores the percentage and forwards it to the listener registered through addListener, if
     * any.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (updateProgressInterface != null) {
            updateProgressInterface.onUpdateProgress(progress);
        }
    }

    /**
     * Copies one StructuredName row into the contact's bean. Each name part is set only while the
     * bean's value is still null or blank, so with several name rows the first non-empty value
     * wins. The name data ID is overwritten by every row, so the last row's ID becomes the id
     * attribute. Columns used: DATA2 given, DATA3 family, DATA4 prefix, DATA5 middle, DATA6
     * suffix, DATA7, DATA8 and DATA9 phonetic given, middle and family.
     */
    @SuppressWarnings("deprecation")
    private void getName(String ID, Cursor managedCursor) {
        try {
            ContactDetails contactBean = htContacts.get(ID);
            int columnIndex = managedCursor.getColumnIndex(Data._ID);
            String dataID = managedCursor.getString(columnIndex);

            if (contactBean != null) {
                contactBean.setNameDataID(dataID);
            }
            columnIndex = managedCursor.getColumnIndex(Data.DATA1);
            // The display name normally comes from the contacts query; only when that was blank is
            // it looked up again by contact ID.
            if ((contactBean != null)
                    && (contactBean.getDisplayName() == null || contactBean
                    .getDisplayName().trim().equalsIgnoreCase(""))) {
                String displayName = getDisplayNameForContactId(context, ID);
                if (displayName != null) {
                    contactBean.setDisplayName(displayName);
                }
            }

            columnIndex = managedCursor.getColumnIndex(Data.DATA3);
            String familyName;
            familyName = managedCursor.getString(columnIndex);
            if (familyName != null) {
                if ((contactBean != null)
                        && (contactBean.getFamilyName() == null || contactBean
                        .getFamilyName().trim().equalsIgnoreCase(""))) {
                    contactBean.setFamilyName(managedCursor
                            .getString(columnIndex));
                }
            }

            columnIndex = managedCursor.getColumnIndex(Data.DATA2);
            String givenName;
            givenName = managedCursor.getString(columnIndex);
            if (givenName != null) {
                if ((contactBean != null)
                        && (contactBean.getGivenName() == null || contactBean
                        .getGivenName().trim().equalsIgnoreCase(""))) {
                    contactBean.setGivenName(managedCursor
                            .getString(columnIndex));
                }
            }
            columnIndex = managedCursor.getColumnIndex(Data.DATA5);
            String middleName;
            middleName = managedCursor.getString(columnIndex);
            if (middleName != null) {
                if ((contactBean != null)
                        && (contactBean.getMiddleName() == null || contactBean
                        .getMiddleName().trim().equalsIgnoreCase(""))) {
                    contactBean.setMiddleName(managedCursor
                            .getString(columnIndex));
                }
            }
            // PhoneticFamilyName
            columnIndex = managedCursor.getColumnIndex(Data.DATA9);
            String phoneticfamilyname;
            phoneticfamilyname = managedCursor.getString(columnIndex);
            if (phoneticfamilyname != null) {
                if ((contactBean != null)
                        && (contactBean.getPhoneticFamilyName() == null || contactBean
                        .getPhoneticFamilyName().trim()
                        .equalsIgnoreCase(""))) {
                    contactBean.setPhoneticFamilyName(managedCursor
                            .getString(columnIndex));
                }
            }
            // PhoneticGivenName
            columnIndex = managedCursor.getColumnIndex(Data.DATA7);
            String phoneticgivenname;
            phoneticgivenname = managedCursor.getString(columnIndex);
            if (phoneticgivenname != null) {
                if ((contactBean != null)
                        && (contactBean.getPhoneticGivenName() == null || contactBean
                        .getPhoneticGivenName().trim().equalsIgnoreCase(""))) {
                    contactBean.setPhoneticGivenName(managedCursor
                            .getString(columnIndex));
                }
            }
            columnIndex = managedCursor.getColumnIndex(Data.DATA8);
            String phoneticmiddlename;
            phoneticmiddlename = managedCursor.getString(columnIndex);
            if (phoneticmiddlename != null) {
                if ((contactBean != null)
                        && (contactBean.getPhoneticMiddleName() == null || contactBean
                        .getPhoneticMiddleName().trim()
                        .equalsIgnoreCase(""))) {
                    contactBean.setPhoneticMiddleName(managedCursor
                            .getString(columnIndex));
                }
            }
            columnIndex = managedCursor.getColumnIndex(Data.DATA6);
            String suffix;
            suffix = managedCursor.getString(columnIndex);
            if (suffix != null) {
                if ((contactBean != null)
                        && (contactBean.getSuffix() == null || contactBean
                        .getSuffix().trim().equalsIgnoreCase(""))) {
                    contactBean.setSuffix(managedCursor.getString(columnIndex));
                }
            }
            columnIndex = managedCursor.getColumnIndex(Data.DATA4);
            String prefix;
            prefix = managedCursor.getString(columnIndex);
            if (prefix != null) {
                if ((contactBean != null)
                        && (contactBean.getPrefix() == null || contactBean
                        .getPrefix().trim().equalsIgnoreCase(""))) {
                    contactBean.setPrefix(managedCursor.getString(columnIndex));
                }
            }

        } catch (Exception e) {
            AppLogger.log(context, TAG + " get name Exception = " + Utility.getStackTrace(e));
            e.printStackTrace();
        }

    }

    /**
     * Adds one PhoneDetails to the contact's phone list. The number comes from DATA1 and the type
     * from DATA2, and the provider's type constant is mapped to this code's own number, for
     * example TYPE_MOBILE to 2 and TYPE_WORK to 3. A row with no number, or with a type outside
     * the mapped set, leaves the type null, and the XML writer skips any phone without a type.
     * When the contact is not in htContacts, nothing is stored.
     */
    private void getPhone(String ID, Cursor managedCursor) {
        try {
            ContactDetails contactBean = htContacts.get(ID);
            ArrayList<PhoneDetails> arrayPhoneList = null;
            if (contactBean != null) {
                if (contactBean.getPhones() != null) {
                    arrayPhoneList = contactBean.getPhones();
                } else {
                    arrayPhoneList = new ArrayList<PhoneDetails>();
                }
            }
            PhoneDetails phoneBean = new PhoneDetails();
            // DataID
            int columnIndex = managedCursor.getColumnIndex(Data._ID);
            String dataID = managedCursor.getString(columnIndex);
            phoneBean.setPhoneDataID(dataID);

            columnIndex = managedCursor.getColumnIndex(Data.DATA2);
            int type = managedCursor.getInt(columnIndex);

            columnIndex = managedCursor.getColumnIndex(Data.DATA1);
            String strPhoneIndex = "";
            if (managedCursor.getString(columnIndex) != null) {
                strPhoneIndex = managedCursor.getString(columnIndex);
                // Step: need to get custom label too.
                String customlabel;
                // Custom and assistant types read a label from DATA3. A custom type keeps it as
                // the label, defaulting to Custom, while an assistant type folds it into the
                // number.
                if (type == Phone.TYPE_CUSTOM
                        || type == ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT) {
                    columnIndex = managedCursor.getColumnIndex(Data.DATA3);

                    customlabel = managedCursor.getString(columnIndex);
                    if (type == Phone.TYPE_CUSTOM) {
                        if (customlabel == null) {
                            phoneBean.setCustomLabel("Custom");
                        } else {
                            phoneBean.setCustomLabel(customlabel);
                        }
                    } else {
                        // The assistant label and the number are joined with seven # signs; for
                        // example, label Sam and number 555-0100 give Sam#######555-0100, so both
                        // travel in the one phonenumber tag.
                        strPhoneIndex = customlabel + "#######" + strPhoneIndex;
                    }
                }

                // Append phone number and custom label both to same tag only
                phoneBean.setPhone(strPhoneIndex);
                if (type == Phone.TYPE_HOME) {
                    phoneBean.setPhoneType("1");
                } else if (type == Phone.TYPE_MOBILE) {
                    phoneBean.setPhoneType("2");
                } else if (type == Phone.TYPE_WORK) {
                    phoneBean.setPhoneType("3");
                } else if (type == Phone.TYPE_FAX_WORK) {
                    phoneBean.setPhoneType("4");
                } else if (type == Phone.TYPE_FAX_HOME) {
                    phoneBean.setPhoneType("5");
                } else if (type == Phone.TYPE_PAGER) {
                    phoneBean.setPhoneType("6");
                } else if (type == Phone.TYPE_OTHER) {
                    phoneBean.setPhoneType("7");
                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK) {
                    phoneBean.setPhoneType("8");
                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CAR) {
                    phoneBean.setPhoneType("9");
                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN) {
                    phoneBean.setPhoneType("10");
                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_ISDN) {
                    phoneBean.setPhoneType("11");
                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN) {
                    phoneBean.setPhoneType("12");
                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX) {
                    phoneBean.setPhoneType("13");
                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_RADIO) {
                    phoneBean.setPhoneType("14");
                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_TELEX) {
                    phoneBean.setPhoneType("15");
                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD) {
                    phoneBean.setPhoneType("16");
                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) {
                    phoneBean.setPhoneType("17");
                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER) {
                    phoneBean.setPhoneType("18");
                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT) {
                    phoneBean.setPhoneType("19");
                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MMS) {
                    phoneBean.setPhoneType("20");
                } else if (type == Phone.TYPE_CUSTOM) {
                    phoneBean.setPhoneType("0");
                }

            }

            if (arrayPhoneList != null) {
                arrayPhoneList.add(phoneBean);
            }
            if (contactBean != null) {
                contactBean.setPhones(arrayPhoneList);
            }
        } catch (Exception e) {
            AppLogger.log(context, TAG + " get phone Exception = " + Utility.getStackTrace(e));
        }
    }

    /**
     * Same pattern as getPhone for email rows. DATA1 is the address and the DATA2 type maps home
     * 1, work 2, other 3, mobile 4 and custom 0, with the DATA3 label for custom (Custom when
     * absent). No address, or an unmapped type, leaves the type null, and the writer skips the
     * entry.
     */
    private void getEmail(String ID, Cursor managedCursor) {
        try {
            ContactDetails contactBean = htContacts.get(ID);
            ArrayList<EmailDetails> arrMailList = null;
            if (contactBean != null) {
                if (contactBean.getEmails() != null) {
                    arrMailList = contactBean.getEmails();
                } else {
                    arrMailList = new ArrayList<EmailDetails>();
                }
            }
            EmailDetails beanInfo = new EmailDetails();
            // DataID
            int columnIndex = managedCursor.getColumnIndex(Data._ID);
            String dataID = managedCursor.getString(columnIndex);
            beanInfo.setEmailDataID(dataID);

            columnIndex = managedCursor.getColumnIndex(Data.DATA2);
            int type = managedCursor.getInt(columnIndex);

            String strPhoneIndex = "";

            columnIndex = managedCursor.getColumnIndex(Data.DATA1);
            if (managedCursor.getString(columnIndex) != null) {

                strPhoneIndex = managedCursor.getString(columnIndex);
                String customlabel = "";
                if (type == Email.TYPE_CUSTOM) {
                    columnIndex = managedCursor.getColumnIndex(Data.DATA3);
                    customlabel = managedCursor.getString(columnIndex);

                    if (customlabel == null) {
                        beanInfo.setCustomLabel("Custom");
                    } else {
                        beanInfo.setCustomLabel(customlabel);
                    }
                }
                beanInfo.setEmail(strPhoneIndex);

                switch (type) {
                    case Email.TYPE_HOME:
                        beanInfo.setEmailType("1");
                        break;
                    case Email.TYPE_WORK:
                        beanInfo.setEmailType("2");
                        break;
                    case Email.TYPE_OTHER:
                        beanInfo.setEmailType("3");
                        break;
                    case Email.TYPE_MOBILE:
                        beanInfo.setEmailType("4");
                        break;
                    case Email.TYPE_CUSTOM:
                        beanInfo.setEmailType("0");
                        break;
                }
            }
            if (arrMailList != null) {
                arrMailList.add(beanInfo);
            }
            if (contactBean != null) {
                contactBean.setEmails(arrMailList);
            }
        } catch (Exception e) {
            AppLogger.log(context, TAG + " get email Exception = " + Utility.getStackTrace(e));
        }

    }

    /**
     * Adds one IMDetails from an Im row: DATA1 is the handle and the DATA2 type maps home 1, work
     * 2, other 3. The DATA5 protocol becomes a service name, using the DATA6 text when the
     * protocol is custom. Types outside those three stay null, and the writer drops that entry.
     * There is no check for a contact missing from htContacts; the resulting exception is logged
     * by the catch and nothing is stored.
     */
    private void getIM(String ID, Cursor managedCursor) {
        try {
            ArrayList<IMDetails> arrIMList = null;
            ContactDetails contactBean = htContacts.get(ID);
            int columnIndex;
            String customlabel = "";
            if (contactBean.getIm() != null) {
                arrIMList = contactBean.getIm();
            } else {
                arrIMList = new ArrayList<IMDetails>();
            }
            IMDetails beanInfo = new IMDetails();
            // DataID
            columnIndex = managedCursor.getColumnIndex(Data._ID);
            String dataID = managedCursor.getString(columnIndex);
            beanInfo.setImDataID(dataID);

            columnIndex = managedCursor.getColumnIndex(Data.DATA1);
            String imid = managedCursor.getString(columnIndex);
            beanInfo.setImID(imid);

            columnIndex = managedCursor.getColumnIndex(Data.DATA2);
            int type = managedCursor.getInt(columnIndex);
            columnIndex = managedCursor.getColumnIndex(Data.DATA5);
            int IM_PROTOCOL = managedCursor.getInt(columnIndex);
            if (IM_PROTOCOL == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) {
                columnIndex = managedCursor.getColumnIndex(Data.DATA6);
                customlabel = managedCursor.getString(columnIndex);
            }
            switch (IM_PROTOCOL) {
                case CommonDataKinds.Im.PROTOCOL_CUSTOM:
                    beanInfo.setImService(customlabel);
                    break;
                case CommonDataKinds.Im.PROTOCOL_AIM:
                    beanInfo.setImService("AIM");
                    break;
                case CommonDataKinds.Im.PROTOCOL_ICQ:
                    beanInfo.setImService("ICQ");
                    break;
                case CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
                    beanInfo.setImService("GOOGLE TALK");
                    break;
                case CommonDataKinds.Im.PROTOCOL_MSN:
                    beanInfo.setImService("MSN");
                    break;
                case CommonDataKinds.Im.PROTOCOL_JABBER:
                    beanInfo.setImService("JABBER");
                    break;
                case CommonDataKinds.Im.PROTOCOL_NETMEETING:
                    beanInfo.setImService("NETMEETING");
                    break;
                case CommonDataKinds.Im.PROTOCOL_QQ:
                    beanInfo.setImService("QQ");
                    break;
                case CommonDataKinds.Im.PROTOCOL_SKYPE:
                    beanInfo.setImService("SKYPE");
                    break;
                case CommonDataKinds.Im.PROTOCOL_YAHOO:
                    beanInfo.setImService("YAHOO");
                    break;
            }

            switch (type) {
                case Im.TYPE_HOME:
                    beanInfo.setImType("1");
                    break;
                case Im.TYPE_WORK:
                    beanInfo.setImType("2");
                    break;
                case Im.TYPE_OTHER:
                    beanInfo.setImType("3");
                    break;
                default:
                    break;
            }
            arrIMList.add(beanInfo);
            contactBean.setIm(arrIMList);
        } catch (Exception e) {
            AppLogger.log(context, TAG + " get IM Exception = " + Utility.getStackTrace(e));
        }
    }

    /**
     * Reads the DATA1 nickname and maps the DATA2 type: default 1, other name 2, maiden 3, short
     * 4, initials 5, and unknown types as default. A row without a nickname keeps a null type; the
     * writer then emits a plain nickname tag, which appendXML skips because its value is null.
     */
    private void getNickName(String ID, Cursor managedCursor) {
        try {
            ArrayList<NicknameDetails> arrNickList = null;
            ContactDetails contactBean = htContacts.get(ID);
            int columnIndex;

            if (contactBean.getNicks() != null) {
                arrNickList = contactBean.getNicks();
            } else {
                arrNickList = new ArrayList<NicknameDetails>();
            }
            NicknameDetails beanInfo = new NicknameDetails();

            columnIndex = managedCursor.getColumnIndex(Data._ID);
            String dataID = managedCursor.getString(columnIndex);
            beanInfo.setNickDataID(dataID);

            columnIndex = managedCursor.getColumnIndex(Data.DATA2);
            int type = managedCursor.getInt(columnIndex);
            columnIndex = managedCursor.getColumnIndex(Data.DATA1);
            if (managedCursor.getString(columnIndex) != null) {
                beanInfo.setNick(managedCursor.getString(columnIndex));
                switch (type) {
                    case Nickname.TYPE_DEFAULT:
                        beanInfo.setNickType("1");
                        break;
                    case Nickname.TYPE_MAIDEN_NAME:
                        beanInfo.setNickType("3");
                        break;
                    case Nickname.TYPE_INITIALS:
                        beanInfo.setNickType("5");
                        break;
                    case Nickname.TYPE_OTHER_NAME:
                        beanInfo.setNickType("2");
                        break;
                    case Nickname.TYPE_SHORT_NAME:
                        beanInfo.setNickType("4");
                        break;
                    default:
                        beanInfo.setNickType("1");
                        break;
                }
            }
            arrNickList.add(beanInfo);
            contactBean.setNicks(arrNickList);
        } catch (Exception e) {
            AppLogger.log(context, TAG + " get nick name Exception = " + Utility.getStackTrace(e));
        }
    }

    /**
     * Stores each note as a two-item array of its data ID and its DATA1 text, with the text null
     * when absent. The writer uses the first item as the id attribute and skips a null text.
     */
    private void getNote(String ID, Cursor managedCursor) {
        try {
            ArrayList<String[]> arrNote = null;
            ContactDetails contactBean = htContacts.get(ID);
            int columnIndex;

            if (contactBean.getNote() != null) {
                arrNote = contactBean.getNote();
            } else {
                arrNote = new ArrayList<String[]>();
            }
            columnIndex = managedCursor.getColumnIndex(Data._ID);
            String noteDataID = "";
            String note = null;
            noteDataID = managedCursor.getString(columnIndex);
            columnIndex = managedCursor.getColumnIndex(Data.DATA1);
            if (managedCursor.getString(columnIndex) != null) {
                note = managedCursor.getString(columnIndex);
            }
            String[] item = {noteDataID, note};
            arrNote.add(item);

            contactBean.setNote(arrNote);
        } catch (Exception e) {
            AppLogger.log(context, TAG + " get notes Exception = " + Utility.getStackTrace(e));
        }
    }

    /**
     * Reads company DATA1, title DATA4, department DATA5, job description DATA6, symbol DATA7,
     * phonetic name DATA8 and location DATA9, and turns the DATA2 type into the word Custom, Other
     * or Work. Any other type leaves the type null, which makes the writer omit the whole
     * organization.
     */
    private void getOrganization(String ID, Cursor managedCursor) {
        try {
            ArrayList<OrganizationDetails> arrOrganization = null;
            ContactDetails contactBean = htContacts.get(ID);
            int columnIndex;

            if (contactBean.getOrganization() != null) {
                arrOrganization = contactBean.getOrganization();
            } else {
                arrOrganization = new ArrayList<OrganizationDetails>();
            }
            OrganizationDetails beanInfo = new OrganizationDetails();
            // DataID
            columnIndex = managedCursor.getColumnIndex(Data._ID);
            String dataID = managedCursor.getString(columnIndex);
            beanInfo.setOrgDataID(dataID);

            columnIndex = managedCursor.getColumnIndex(Data.DATA2);
            int type = managedCursor.getInt(columnIndex);

            columnIndex = managedCursor.getColumnIndex(Data.DATA1);
            beanInfo.setCompany((managedCursor.getString(columnIndex)));
            // set department
            columnIndex = managedCursor.getColumnIndex(Data.DATA5);
            beanInfo.setDepartment((managedCursor.getString(columnIndex)));
            //job description
            columnIndex = managedCursor.getColumnIndex(Data.DATA6);
            beanInfo.setJobdesc((managedCursor.getString(columnIndex)));
            //location
            columnIndex = managedCursor.getColumnIndex(Data.DATA9);
            beanInfo.setLocation((managedCursor.getString(columnIndex)));
            //phonetic name
            columnIndex = managedCursor.getColumnIndex(Data.DATA8);
            beanInfo.setPhoneticname((managedCursor.getString(columnIndex)));
            //set symbol
            columnIndex = managedCursor.getColumnIndex(Data.DATA7);
            beanInfo.setSymbol((managedCursor.getString(columnIndex)));
            //title
            columnIndex = managedCursor.getColumnIndex(Data.DATA4);
            beanInfo.setTitle((managedCursor.getString(columnIndex)));


            String customlabel = "";
            if (type == ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM) {
                columnIndex = managedCursor.getColumnIndex(Data.DATA3);
                customlabel = managedCursor.getString(columnIndex);
                if (customlabel == null) {
                    beanInfo.setCustomlabel("Custom");
                } else {
                    beanInfo.setCustomlabel(customlabel);
                }

            }
            switch (type) {
                case ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM:
                    beanInfo.setType("Custom");
                    break;
                case ContactsContract.CommonDataKinds.Organization.TYPE_OTHER:
                    beanInfo.setType("Other");
                    break;
                case ContactsContract.CommonDataKinds.Organization.TYPE_WORK:
                    beanInfo.setType("Work");
                    break;
            }

            arrOrganization.add(beanInfo);
            contactBean.setOrganization(arrOrganization);
        } catch (Exception e) {
            AppLogger.log(context, TAG + " get organization Exception = " + Utility.getStackTrace(e));
        }
    }

    /**
     * Reads formatted address DATA1, street DATA4, PO box DATA5, neighbourhood DATA6, city DATA7,
     * region DATA8, postcode DATA9 and country DATA10. The type maps custom 0 (with the DATA3
     * label, Custom when absent), home 1, work 2 and other 3; an unmapped type drops the address
     * from the XML.
     */
    private void getPostalDetails(String ID, Cursor managedCursor) {
        try {
            ArrayList<AddressDetails> arrAddress = null;
            ContactDetails contactBean = htContacts.get(ID);
            int columnIndex;

            if (contactBean.getAddress() != null) {
                arrAddress = contactBean.getAddress();
            } else {
                arrAddress = new ArrayList<AddressDetails>();
            }
            AddressDetails beanInfo = new AddressDetails();
            columnIndex = managedCursor.getColumnIndex(Data._ID);
            String dataID = managedCursor.getString(columnIndex);
            beanInfo.setAddressDataID(dataID);

            columnIndex = managedCursor.getColumnIndex(Data.DATA2);
            int type = managedCursor.getInt(columnIndex);

            columnIndex = managedCursor.getColumnIndex(Data.DATA7);
            beanInfo.setCity(managedCursor.getString(columnIndex));

            columnIndex = managedCursor.getColumnIndex(Data.DATA10);
            beanInfo.setCountry(managedCursor.getString(columnIndex));

            columnIndex = managedCursor.getColumnIndex(Data.DATA1);
            beanInfo.setFormattedaddress(managedCursor.getString(columnIndex));


            //fetch neighbourhood
            columnIndex = managedCursor.getColumnIndex(Data.DATA6);
            beanInfo.setNeighbourhood(managedCursor.getString(columnIndex));

            //fetch pobox
            columnIndex = managedCursor.getColumnIndex(Data.DATA5);
            beanInfo.setPobox(managedCursor.getString(columnIndex));

            //fetch postcode
            columnIndex = managedCursor.getColumnIndex(Data.DATA9);
            beanInfo.setPostcode(managedCursor.getString(columnIndex));

            //fetch region
            columnIndex = managedCursor.getColumnIndex(Data.DATA8);
            beanInfo.setRegion(managedCursor.getString(columnIndex));

            //fetch street
            columnIndex = managedCursor.getColumnIndex(Data.DATA4);
            beanInfo.setStreet(managedCursor.getString(columnIndex));

            String customlabel = "";
            if (type == StructuredPostal.TYPE_CUSTOM) {
                columnIndex = managedCursor.getColumnIndex(Data.DATA3);
                customlabel = managedCursor.getString(columnIndex);
                if (customlabel == null) {
                    beanInfo.setCustomlabel("Custom");
                } else {
                    beanInfo.setCustomlabel(customlabel);
                }

            }
            switch (type) {
                case StructuredPostal.TYPE_CUSTOM:
                    beanInfo.setType("0");
                    break;
                case StructuredPostal.TYPE_HOME:
                    beanInfo.setType("1");
                    break;
                case StructuredPostal.TYPE_WORK:
                    beanInfo.setType("2");
                    break;
                case StructuredPostal.TYPE_OTHER:
                    beanInfo.setType("3");
                    break;
            }

            arrAddress.add(beanInfo);
            contactBean.setAddress(arrAddress);
        } catch (Exception e) {
            AppLogger.log(context, TAG + " get postal details Exception = " + Utility.getStackTrace(e));
        }
    }

    /**
     * Reads the DATA1 URL and maps the DATA2 type: homepage 1, blog 2, profile 3, home 4, work 5,
     * ftp 6, other 7, and any unknown type also 7, so every website row gets a category.
     */
    private void getWebsites(String ID, Cursor managedCursor) {
        try {
            ArrayList<WebsiteDetails> arrWebsite = null;
            ContactDetails contactBean = htContacts.get(ID);
            int columnIndex;

            if (contactBean.getWebsite() != null) {
                arrWebsite = contactBean.getWebsite();
            } else {
                arrWebsite = new ArrayList<WebsiteDetails>();
            }
            WebsiteDetails beanInfo = new WebsiteDetails();
            // DataID
            columnIndex = managedCursor.getColumnIndex(Data._ID);
            String dataID = managedCursor.getString(columnIndex);
            beanInfo.setWebsiteDataID(dataID);

            columnIndex = managedCursor.getColumnIndex(Data.DATA2);
            int type = managedCursor.getInt(columnIndex);

            columnIndex = managedCursor.getColumnIndex(Data.DATA1);
            beanInfo.setWebsite(managedCursor.getString(columnIndex));

            switch (type) {
                case Website.TYPE_BLOG:
                    beanInfo.setType("2");
                    break;
                case Website.TYPE_FTP:
                    beanInfo.setType("6");
                    break;
                case Website.TYPE_HOME:
                    beanInfo.setType("4");
                    break;
                case Website.TYPE_HOMEPAGE:
                    beanInfo.setType("1");
                    break;
                case Website.TYPE_OTHER:
                    beanInfo.setType("7");
                    break;
                case Website.TYPE_PROFILE:
                    beanInfo.setType("3");
                    break;
                case Website.TYPE_WORK:
                    beanInfo.setType("5");
                    break;
                default:
                    beanInfo.setType("7");
                    break;

            }

            arrWebsite.add(beanInfo);
            contactBean.setWebsite(arrWebsite);
        } catch (Exception e) {
            AppLogger.log(context, TAG + " get websites Exception = " + Utility.getStackTrace(e));
        }
    }

    /**
     * Records one photo per Photo row and writes the contact's photo into the open archive as
     * <value>.png, where value is column 1 of the projection, RAW_CONTACT_ID. Only the entry name
     * is kept as the path. The image bytes come from the contact's photo stream, looked up by
     * contact ID, not from this row's data columns.
     */
    private void getContactPhoto(String ID, Cursor managedCursor) {
        try {
            ArrayList<PhotoDetails> arrPhoto = null;
            ContactDetails contactBean = htContacts.get(ID);
            if (contactBean.getPhoto() != null) {
                arrPhoto = contactBean.getPhoto();
            } else {
                arrPhoto = new ArrayList<PhotoDetails>();
            }
            PhotoDetails photoInfo = new PhotoDetails();

            // dataID
            String dataID = managedCursor.getString(0);
            // photo id
            String photoID = managedCursor.getString(1);

            photoInfo.setPhotoDataID(dataID);
            photoInfo.setPhotoName(photoID);

            // Get uri for Fullphoto
            Uri contactPhotoUri = getPhotoUri(Long.parseLong(photoID));
            InputStream input;
            String path = "";
            try {
                // Long.parseLong throws NumberFormatException for null or non-numeric text, here
                // and on the column-1 value above. The outer catch logs it, and the row adds no
                // photo.
                input = readContactDisplayPhoto(Long.parseLong(ID));
                if (input != null) {
                    byte[] data = IOUtils.toByteArray(input);
                    if (null != data) {
                        // The entry name is the column-1 value plus .png, for example 42.png.
                        // add2zip records it in photosAdded once it is written.
                        path = add2zip(data, photoID + ".png");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();

            }
            //only the file name is stored as path
            photoInfo.setPhotoPath(path);
            arrPhoto.add(photoInfo);
            contactBean.setPhoto(arrPhoto);
        } catch (NumberFormatException e) {
            AppLogger.log(context, TAG + " get contact photo Exception = " + Utility.getStackTrace(e));
        }
    }

    /**
     * Uses the two-argument openContactPhotoInputStream, which returns the contact's thumbnail
     * stream, or null when the contact has no photo. Any exception also yields null.
     */
    private InputStream readContactDisplayPhoto(long contactId) {
        try {
            Uri contactUri = ContentUris.withAppendedId(
                    Contacts.CONTENT_URI, contactId);
            return Contacts.openContactPhotoInputStream(
                    context.getContentResolver(),
                    contactUri);
        } catch (Exception e) {
            AppLogger.log(context, TAG + " readContactDisplayPhoto()-> Exception = " + Utility.getStackTrace(e));
            return null;
        }
    }

    /**
     * Reconciles the bean's structured name parts with its display name before they are written.
     * It first builds prefix, given, middle and family separated by spaces, plus comma and suffix;
     * for example, Dr, Ann, Lee and Jr give Dr Ann Lee, Jr, and an exact match changes nothing. An
     * email-like display name, no parts at all, or a difference only in case replaces the parts
     * with the whole display name as the given name. Otherwise each part is peeled off the display
     * name in turn, and any part the display name does not contain is cleared; the peeled text
     * itself is never stored.
     */
    private void verifyDisplayName(ContactDetails contactDetails) {
        try {
            String displayName = contactDetails.getDisplayName();
            if (displayName == null) {
                return;
            }
            String prefix = contactDetails.getPrefix();
            String givenName = contactDetails.getGivenName();
            String middleName = contactDetails.getMiddleName();
            String familyName = contactDetails.getFamilyName();
            String suffix = contactDetails.getSuffix();

            String name = "";
            if (prefix != null && !prefix.trim().equals("")) {
                name = prefix;
            }
            if (givenName != null && !givenName.trim().equals("")) {
                name = (name + " " + givenName);
            }
            if (middleName != null && !middleName.trim().equals("")) {
                name = (name + " " + middleName);
            }
            if (familyName != null && !familyName.trim().equals("")) {
                name = (name + " " + familyName);
            }
            if (suffix != null && !suffix.trim().equals("")) {
                name = (name + ", " + suffix);
            }

            if (name != null && !name.trim().equals("")) {
                name = name.trim();
            }

            String newDisplayName = "";
            if (displayName.equals(name)) {
                return;
            } else {
                if (Utility.validateEmail(displayName)
                        || name.trim().equals("")
                        || displayName.equalsIgnoreCase(name)) {
                    contactDetails.setPrefix(null);
                    contactDetails.setGivenName(displayName);
                    contactDetails.setMiddleName(null);
                    contactDetails.setFamilyName(null);
                    contactDetails.setSuffix(null);
                    return;
                } else {
                    // Example: display name Ann Lee with prefix Dr, given Ann and family Lee
                    // builds Dr Ann Lee. Dr is not in Ann Lee, so the prefix is cleared; Ann is
                    // peeled off to leave Lee, and Lee is peeled off to leave nothing, so Ann and
                    // Lee are kept.
                    newDisplayName = displayName;
                    if (prefix != null && !prefix.trim().equals("")) {
                        if (newDisplayName.contains(prefix)) {
                            // Treats the prefix as sitting at the start and drops as many leading
                            // characters as the prefix is long.
                            newDisplayName = newDisplayName.substring(
                                    prefix.length()).trim();
                        } else {
                            contactDetails.setPrefix(null);
                        }
                    }
                    if (suffix != null && !suffix.trim().equals("")) {
                        if (newDisplayName.contains(suffix)) {
                            // Cuts at the suffix's first position, then at the first comma if the
                            // rest ends with one, so Ann Lee, Jr becomes Ann Lee.
                            newDisplayName = newDisplayName.substring(0,
                                    newDisplayName.indexOf(suffix)).trim();
                            if (newDisplayName.endsWith(",")) {
                                newDisplayName = newDisplayName.substring(0,
                                        newDisplayName.indexOf(",")).trim();
                            }
                        } else {
                            contactDetails.setSuffix(null);
                        }
                    }
                    if (givenName != null && !givenName.trim().equals("")) {
                        if (newDisplayName.contains(givenName)) {
                            newDisplayName = newDisplayName.substring(
                                    givenName.length()).trim();
                        } else {
                            contactDetails.setGivenName(null);
                        }
                    }
                    if (middleName != null && !middleName.trim().equals("")) {
                        if (newDisplayName.contains(middleName)) {
                            // When what is left equals the family name ignoring case, the middle
                            // text was part of the family name, so only the middle name is
                            // cleared.
                            if (newDisplayName.equalsIgnoreCase(familyName)) {
                                contactDetails.setMiddleName(null);
                            } else {
                                newDisplayName = newDisplayName.substring(
                                        middleName.length()).trim();
                            }
                        } else {
                            contactDetails.setMiddleName(null);
                        }
                    }
                    if (familyName != null && !familyName.trim().equals("")) {
                        if (newDisplayName.contains(familyName)) {
                            newDisplayName = newDisplayName.substring(
                                    familyName.length()).trim();
                        } else {
                            contactDetails.setFamilyName(null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log(context, TAG + " verifyDisplayName()-> Exception = " + Utility.getStackTrace(e));
        }

    }

    /**
     * This method is used to appendXML
     *
     * @param node         tag name
     * @param value        tag value
     * @param attributeVal attribute value
     * @param sb           string builder
     */
    private void appendXML(String node, String value, String attributeVal, StringBuilder sb) {

        // Skips null or blank values entirely, so an empty field leaves no tag. Other values are
        // wrapped in CDATA so that markup characters in names or notes need no escaping, and the
        // id attribute is inserted as given. For example, node fname, value Ann and id 12 give
        // <fname id="12"><![CDATA[Ann]]></fname>.
        try {
            if (value == null || value.trim().length() <= 0) {
                return;
            }

            if (attributeVal != null) {
                sb.append("<" + node + " id=\"" + attributeVal + "\">");
            } else {
                sb.append("<" + node + ">");
            }

            value = "<![CDATA[" + value + "]]>";

            sb.append(value);
            sb.append("</" + node + ">\n");
        } catch (Exception e) {
            AppLogger.log(context, TAG + " appendXML()-> Exception = " + Utility.getStackTrace(e));
        }

    }

    /**
     * Writes each name part as its own tag, each carrying the name row's data ID as id. Parts that
     * are null or blank after verifyDisplayName produce no tag.
     */
    private void getName(ContactDetails contactDetails, StringBuilder sb) {

        appendXML("displyname", contactDetails.getDisplayName(),
                contactDetails.getNameDataID(), sb);
        appendXML("lname", contactDetails.getFamilyName(),
                contactDetails.getNameDataID(), sb);
        appendXML("fname", contactDetails.getGivenName(),
                contactDetails.getNameDataID(), sb);
        appendXML("mname", contactDetails.getMiddleName(),
                contactDetails.getNameDataID(), sb);
        appendXML("phoneticlast", contactDetails.getPhoneticFamilyName(),
                contactDetails.getNameDataID(), sb);
        appendXML("phoneticfirst", contactDetails.getPhoneticGivenName(),
                contactDetails.getNameDataID(), sb);
        appendXML("phoneticmiddlename", contactDetails.getPhoneticMiddleName(),
                contactDetails.getNameDataID(), sb);
        appendXML("suffixname", contactDetails.getSuffix(),
                contactDetails.getNameDataID(), sb);
        appendXML("prefixname", contactDetails.getPrefix(),
                contactDetails.getNameDataID(), sb);

    }

    /**
     * Writes one phoner element per phone that has a type, holding the number and a category word
     * chosen from the stored type number, or the custom label for type 0. Phones without a type
     * produce nothing.
     */
    private void getPhone(ContactDetails contactDetails, StringBuilder sb) {
        try {
            if (contactDetails.getPhones() != null
                    && contactDetails.getPhones().size() > 0) {
                ArrayList<PhoneDetails> arrPhone = contactDetails.getPhones();
                for (int i = 0; i < arrPhone.size(); i++) {
                    PhoneDetails phoneBean = arrPhone.get(i);
                    if (phoneBean != null && phoneBean.getPhoneType() != null) {
                        appendStartTag("phoner", phoneBean.getPhoneDataID(), sb);

                        appendXML("phonenumber", phoneBean.getPhone(), null, sb);

                        if (phoneBean.getPhoneType().equals("19")) {
                            appendXML("phonecategory", "assistant", null, sb);
                        } else if (phoneBean.getPhoneType().equals("8")) {
                            appendXML("phonecategory", "callback", null, sb);
                        } else if (phoneBean.getPhoneType().equals("9")) {
                            appendXML("phonecategory", "car", null, sb);
                        } else if (phoneBean.getPhoneType().equals("10")) {
                            appendXML("phonecategory", "phonemainlabel", null, sb);
                        } else if (phoneBean.getPhoneType().equals("5")) {
                            appendXML("phonecategory", "home fax", null, sb);
                        } else if (phoneBean.getPhoneType().equals("4")) {
                            appendXML("phonecategory", "work fax", null, sb);
                        } else if (phoneBean.getPhoneType().equals("1")) {
                            appendXML("phonecategory", "home", null, sb);
                        } else if (phoneBean.getPhoneType().equals("11")) {
                            appendXML("phonecategory", "isdn", null, sb);
                        } else if (phoneBean.getPhoneType().equals("12")) {
                            appendXML("phonecategory", "main", null, sb);
                        } else if (phoneBean.getPhoneType().equals("20")) {
                            appendXML("phonecategory", "mms", null, sb);
                        } else if (phoneBean.getPhoneType().equals("2")) {
                            appendXML("phonecategory", "mobile", null, sb);
                        } else if (phoneBean.getPhoneType().equals("13")) {
                            appendXML("phonecategory", "other fax", null, sb);
                        } else if (phoneBean.getPhoneType().equals("7")) {
                            appendXML("phonecategory", "other", null, sb);
                        } else if (phoneBean.getPhoneType().equals("6")) {
                            appendXML("phonecategory", "pager", null, sb);
                        } else if (phoneBean.getPhoneType().equals("14")) {
                            appendXML("phonecategory", "radio", null, sb);
                        } else if (phoneBean.getPhoneType().equals("15")) {
                            appendXML("phonecategory", "telex", null, sb);
                        } else if (phoneBean.getPhoneType().equals("16")) {
                            appendXML("phonecategory", "ttd", null, sb);
                        } else if (phoneBean.getPhoneType().equals("17")) {
                            appendXML("phonecategory", "workmobile", null, sb);
                        } else if (phoneBean.getPhoneType().equals("18")) {
                            appendXML("phonecategory", "workpager", null, sb);
                        } else if (phoneBean.getPhoneType().equals("3")) {
                            appendXML("phonecategory", "workphone", null, sb);
                        } else if (phoneBean.getPhoneType().equals("0")) {
                            appendXML("phonecategory",
                                    phoneBean.getCustomLabel(), null, sb);
                        }

                        appendEndTag("phoner", sb);
                    }
                }

            }
        } catch (Exception e) {
            AppLogger.log(context, TAG + " getPhone()-> Exception = " + Utility.getStackTrace(e));
        }

    }

    /**
     * Writes one emailr element per email with a type, holding the address and a category word;
     * type 0 uses the custom label, which appendXML drops if blank.
     */
    private void getEmail(ContactDetails contactDetails, StringBuilder sb) {
        try {
            if (contactDetails.getEmails() != null
                    && contactDetails.getEmails().size() > 0) {
                ArrayList<EmailDetails> arrEmail = contactDetails.getEmails();
                for (int i = 0; i < arrEmail.size(); i++) {

                    EmailDetails emailBean = arrEmail.get(i);
                    if (emailBean != null && emailBean.getEmailType() != null) {
                        appendStartTag("emailr", emailBean.getEmailDataID(), sb);

                        appendXML("emailid", emailBean.getEmail(), null, sb);

                        if (emailBean.getEmailType().equals("1")) {
                            appendXML("emailcategory", "home", null, sb);
                        } else if (emailBean.getEmailType().equals("4")) {
                            appendXML("emailcategory", "mobile", null, sb);
                        } else if (emailBean.getEmailType().equals("3")) {
                            appendXML("emailcategory", "other", null, sb);
                        } else if (emailBean.getEmailType().equals("2")) {
                            appendXML("emailcategory", "work", null, sb);
                        } else if (emailBean.getEmailType().equals("0")) {
                            appendXML("emailcategory", emailBean.getCustomLabel(),
                                    null, sb);
                        }

                        appendEndTag("emailr", sb);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log(context, TAG + " getEmail()-> Exception = " + Utility.getStackTrace(e));
        }

    }

    /**
     * Writes one instantmessager element per IM entry with a type, holding the handle, the Home,
     * Work or Other category and the service name.
     */
    private void getIM(ContactDetails contactDetails, StringBuilder sb) {
        try {
            if (contactDetails.getIm() != null && contactDetails.getIm().size() > 0) {
                ArrayList<IMDetails> arrIM = contactDetails.getIm();
                for (int i = 0; i < arrIM.size(); i++) {
                    IMDetails imBean = arrIM.get(i);
                    if (imBean != null && imBean.getImType() != null) {
                        appendStartTag("instantmessager", imBean.getImDataID(), sb);

                        appendXML("instantmessageuser", imBean.getImID(), null, sb);

                        if (imBean.getImType().equals("1")) {
                            appendXML("instantmessagecategory", "Home", null, sb);
                        } else if (imBean.getImType().equals("3")) {
                            appendXML("instantmessagecategory", "Other", null, sb);
                        } else if (imBean.getImType().equals("2")) {
                            appendXML("instantmessagecategory", "Work", null, sb);
                        }

                        appendXML("instantmessageservice", imBean.getImService(), null, sb);

                        appendEndTag("instantmessager", sb);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log(context, TAG + " getIm()-> Exception = " + Utility.getStackTrace(e));
        }

    }

    /**
     * Each nickname type picks its own tag name and carries its data ID as id; a missing type
     * falls back to the plain nickname tag.
     */
    private void getNickName(ContactDetails contactDetails, StringBuilder sb) {
        try {
            if (contactDetails.getNicks() != null
                    && contactDetails.getNicks().size() > 0) {
                ArrayList<NicknameDetails> arrNicks = contactDetails.getNicks();
                for (int i = 0; i < arrNicks.size(); i++) {
                    NicknameDetails nicknameBean = arrNicks.get(i);
                    if (nicknameBean != null) {
                        if (nicknameBean.getNickType() != null) {
                            if (nicknameBean.getNickType().equals("5")) {
                                appendXML("nicknameinitials",
                                        nicknameBean.getNick(),
                                        nicknameBean.getNickDataID(), sb);
                            } else if (nicknameBean.getNickType().equals("3")) {
                                appendXML("nicknamemaiden",
                                        nicknameBean.getNick(),
                                        nicknameBean.getNickDataID(), sb);
                            } else if (nicknameBean.getNickType().equals("2")) {
                                appendXML("nicknameother",
                                        nicknameBean.getNick(),
                                        nicknameBean.getNickDataID(), sb);
                            } else if (nicknameBean.getNickType().equals("4")) {
                                appendXML("nicknameshort",
                                        nicknameBean.getNick(),
                                        nicknameBean.getNickDataID(), sb);
                            } else if (nicknameBean.getNickType().equals("1")) {
                                appendXML("nickname", nicknameBean.getNick(),
                                        nicknameBean.getNickDataID(), sb);
                            }

                        } else {
                            appendXML("nickname", nicknameBean.getNick(),
                                    nicknameBean.getNickDataID(), sb);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log(context, TAG + " getNickName()-> Exception = " + Utility.getStackTrace(e));
        }

    }

    /**
     * Writes one personnote per note that has a non-blank text, using the stored data ID as id.
     */
    private void getNote(ContactDetails contactDetails, StringBuilder sb) {
        try {
            if (contactDetails.getNote() != null
                    && contactDetails.getNote().size() > 0) {
                ArrayList<String[]> arrNotes = contactDetails.getNote();
                for (int i = 0; i < arrNotes.size(); i++) {
                    String[] strNote = arrNotes.get(i);
                    if (strNote != null && strNote.length > 1) {
                        appendXML("personnote", strNote[1], strNote[0], sb);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log(context, TAG + " getNote()-> Exception = " + Utility.getStackTrace(e));
        }


    }

    /**
     * Writes one organization element per entry with a type. Each field is its own tag, so blank
     * fields simply leave their tag out.
     */
    private void getOrganization(ContactDetails contactDetails, StringBuilder sb) {
        try {
            if (contactDetails.getOrganization() != null
                    && contactDetails.getOrganization().size() > 0) {
                ArrayList<OrganizationDetails> arrOrg = contactDetails.getOrganization();
                for (int i = 0; i < arrOrg.size(); i++) {
                    OrganizationDetails orgDetails = arrOrg.get(i);
                    if (orgDetails != null && orgDetails.getType() != null) {

                        appendStartTag("organization",
                                orgDetails.getOrgDataID(), sb);

                        appendXML("companyname", orgDetails.getCompany(), null, sb);
                        appendXML("title", orgDetails.getTitle(), null, sb);
                        appendXML("companytype",
                                orgDetails.getType(), null, sb);

                        appendXML("customlabel", orgDetails.getCustomlabel(), null, sb);
                        appendXML("companydept", orgDetails.getDepartment(), null, sb);
                        appendXML("jobdesc", orgDetails.getJobdesc(), null, sb);
                        appendXML("companylocation", orgDetails.getLocation(), null, sb);
                        appendXML("phoneticcompanyname", orgDetails.getPhoneticname(), null, sb);
                        appendXML("companysymbol", orgDetails.getSymbol(), null, sb);

                        appendEndTag("organization", sb);
                    }

                }
            }
        } catch (Exception e) {
            AppLogger.log(context, TAG + " getOrganization()-> Exception = " + Utility.getStackTrace(e));
        }

    }

    /**
     * Writes one addressr element per address with a type. The PO box value goes out under the
     * countrycode tag, and for custom addresses the custom label appears both as the category and
     * as customaddress.
     */
    private void getPostalDetails(ContactDetails contactDetails,
                                  StringBuilder sb) {
        try {

            if (contactDetails.getAddress() != null
                    && contactDetails.getAddress().size() > 0) {
                ArrayList<AddressDetails> arrAddress = contactDetails.getAddress();
                for (int i = 0; i < arrAddress.size(); i++) {
                    AddressDetails addressDetails = arrAddress.get(i);
                    if (addressDetails != null && addressDetails.getType() != null) {

                        appendStartTag("addressr", addressDetails.getAddressDataID(), sb);
                        appendXML("city", addressDetails.getCity(), null, sb);
                        appendXML("country", addressDetails.getCountry(), null, sb);

                        appendXML("formattedaddress", addressDetails.getFormattedaddress(), null, sb);

                        appendXML("neighbourhood", addressDetails.getNeighbourhood(), null, sb);
                        appendXML("countrycode", addressDetails.getPobox(), null, sb);
                        appendXML("zip", addressDetails.getPostcode(), null, sb);
                        appendXML("region", addressDetails.getRegion(), null, sb);
                        appendXML("street", addressDetails.getStreet(), null, sb);


                        if (addressDetails.getType().equals("1")) {
                            appendXML("category", "home", null, sb);
                        } else if (addressDetails.getType().equals("3")) {
                            appendXML("category", "other", null, sb);
                        } else if (addressDetails.getType().equals("2")) {
                            appendXML("category", "work", null, sb);
                        } else if (addressDetails.getType().equals("0")) {
                            appendXML("category",
                                    addressDetails.getCustomlabel(), null, sb);
                        }

                        appendXML("customaddress", addressDetails.getCustomlabel(), null, sb);

                        appendEndTag("addressr", sb);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log(context, TAG + " getPostalDetails()-> Exception = " + Utility.getStackTrace(e));
        }

    }

    /**
     * Writes one urlr element per website; an entry without a type is written with the other url
     * category.
     */
    private void getWebsites(ContactDetails contactDetails, StringBuilder sb) {
        try {
            if (contactDetails.getWebsite() != null
                    && contactDetails.getWebsite().size() > 0) {
                ArrayList<WebsiteDetails> arrWeb = contactDetails.getWebsite();
                for (int i = 0; i < arrWeb.size(); i++) {
                    WebsiteDetails wbBean = arrWeb.get(i);
                    if (wbBean != null) {
                        appendStartTag("urlr", wbBean.getWebsiteDataID(), sb);

                        appendXML("urlstring", wbBean.getWebsite(), null, sb);

                        if (wbBean.getType() != null) {
                            if (wbBean.getType().equals("2")) {
                                appendXML("urlcategory", "blogurl", null, sb);
                            } else if (wbBean.getType().equals("6")) {
                                appendXML("urlcategory", "ftpurl", null, sb);
                            } else if (wbBean.getType().equals("4")) {
                                appendXML("urlcategory", "home url", null, sb);
                            } else if (wbBean.getType().equals("1")) {
                                appendXML("urlcategory", "home page url", null, sb);
                            } else if (wbBean.getType().equals("7")) {
                                appendXML("urlcategory", "other url", null, sb);
                            } else if (wbBean.getType().equals("3")) {
                                appendXML("urlcategory", "profileurl", null, sb);
                            } else if (wbBean.getType().equals("5")) {
                                appendXML("urlcategory", "work url", null, sb);
                            }

                        } else {
                            appendXML("urlcategory", "other url", null, sb);
                        }
                        appendEndTag("urlr", sb);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log(context, TAG + " getWebsites()-> Exception = " + Utility.getStackTrace(e));
        }

    }

    /**
     * Every contact gets at least one imageindex tag: the PNG entry name when add2zip wrote it
     * (the name is in photosAdded), otherwise noimage. A contact with several photo rows gets one
     * tag per row.
     */
    private void getPhotoDetails(ContactDetails contactDetails, StringBuilder sb) {
        try {
            if (contactDetails.getPhoto() != null
                    && contactDetails.getPhoto().size() > 0) {
                ArrayList<PhotoDetails> arrPhoto = contactDetails.getPhoto();
                for (int i = 0; i < arrPhoto.size(); i++) {
                    PhotoDetails photoBean = arrPhoto.get(i);
                    if (photoBean != null) {
                        String photoName = photoBean.getPhotoName();
                        String photoPath = photoBean.getPhotoPath();
                        if (photoPath != null
                                && !photoPath.trim().equalsIgnoreCase("")) {
                            if (photosAdded.contains(photoName + ".png")) {
                                appendXML("imageindex", photoName + ".png",
                                        null, sb);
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
        } catch (Exception e) {
            AppLogger.log(context, TAG + " getPhotoDetails()-> Exception = " + Utility.getStackTrace(e));
        }

    }


    /**
     * Loads every contact's _ID and display name from the Contacts table into a fresh htContacts,
     * one bean per contact with ID and contact ID both set to _ID and duplicate false, and fills a
     * fresh listContactID in query order. An exception is swallowed and leaves whatever was
     * loaded; an empty map is then reported as an empty address book.
     */
    private void initializeContactDetailsBeanWithContactId() {
        htContacts = new HashMap<String, ContactDetails>();
        listContactID = new ArrayList<String>();
        // Display name
        ContactDetails contactBean = null;

        String where1 = null;
        String where1arg[] = null;

        Uri URI1 = ContactsContract.Contacts.CONTENT_URI;

        String[] projection1 = new String[]{Contacts._ID,
                Contacts.DISPLAY_NAME};
        Cursor managedCursor1 = null;

        try {

            managedCursor1 = context.getContentResolver()
                    .query(URI1, projection1, where1, where1arg, null);

            if (managedCursor1 != null && managedCursor1.getCount() > 0) {
                while (managedCursor1.moveToNext()) {
                    contactBean = new ContactDetails();
                    contactBean.setID(managedCursor1.getString(0));
                    contactBean.setContactID(managedCursor1.getString(0));
                    contactBean
                            .setDisplayName(managedCursor1.getString(1));
                    contactBean.setDuplicate(false);
                    htContacts.put(managedCursor1.getString(0), contactBean);
                    listContactID.add(managedCursor1.getString(0));
                    contactBean = null;
                }
            }
        } catch (Exception e) {
        } finally {
            if (managedCursor1 != null) {
                managedCursor1.close();
            }
        }
    }

    /**
     * Appends the given number to the Contacts content URI, so 42 gives that URI with /42 added.
     */
    private Uri getPhotoUri(long photoId) {
        Uri person = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI,
                photoId);

        return person;
    }


    /**
     * Returns the display name from the first data row whose CONTACT_ID matches the given ID, or
     * null when no row matches; the cursor is closed in the finally block.
     */
    public String getDisplayNameForContactId(Context context, String contactId) {
        int sdkInt = Build.VERSION.SDK_INT;
        String name = null;

        Uri uri = Data.CONTENT_URI;
        String[] projection = {Data.DISPLAY_NAME};
        String selection = Data.CONTACT_ID + " LIKE ? ";
        String[] selectionArgs = {contactId};

        Cursor cursor = context.getContentResolver().query(uri,
                projection, selection, selectionArgs, null);

        try {
            if ((null != cursor) && (cursor.getCount() > 0) && (cursor.moveToNext())) {
                name = cursor.getString(0);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return name;
    }

    /**
     * @param bArray    - Byte [] of image to be added
     * @param imageName - Name of image file
     * @return the image name
     */
    private String add2zip(byte[] bArray, String imageName) {
        // Decodes the bytes to a bitmap and writes it into the open archive as a PNG at quality
        // 100 under imageName, then records the name in photosAdded. A decode failure is printed
        // and the name is not recorded, so getPhotoDetails writes noimage for it. Repeating an
        // existing entry name makes putNextEntry throw a ZipException, and only the first image
        // stays in the archive. The name is returned in each case, and getContactPhoto stores it
        // as the path.
        boolean isSuccess = true;
        // Guard against null of bArray
        if (bArray != null) {
            try {

                Bitmap bitmap = BitmapFactory.decodeByteArray(bArray, 0, bArray.length);
                ZipEntry entry = new ZipEntry(imageName);
                out.putNextEntry(entry);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.closeEntry();
                photosAdded.add(imageName);
            } catch (Exception e) {
                try {
                    isSuccess = true;
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    isSuccess = true;
                }
            }
        } else {
            isSuccess = true;
        }
        if (isSuccess) {
            return imageName;
        } else {
            return "";
        }
    }


    /**
     * Opens a grouping element followed by a newline, using the data ID as id when present, for
     * example <phoner id="12">.
     */
    private void appendStartTag(String node, String attrVal, StringBuilder sb) {
        if (attrVal != null) {
            sb.append("<" + node + " id=\"" + attrVal + "\">\n");
        } else {
            sb.append("<" + node + ">\n");
        }
    }

    /**
     * Closes a grouping element opened by appendStartTag.
     */
    private void appendEndTag(String node, StringBuilder sb) {
        sb.append("</" + node + ">\n");
    }

    /**
     * Forwards to Utility so the backup-all screen refreshes.
     */
    private void sendBroadcastToBackupAll(Context context) {
        Utility.sendbroadcastForUpdate(context);
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void addListener(UpdateProgressInterface updateProgressInterface) {
        this.updateProgressInterface = updateProgressInterface;
    }


    /**
     * Acts only when the current category in the upload table is 0. Offline pauses the run and
     * Wi-Fi lets it continue. Any other network also pauses it and shows the cellular
     * notification, unless the per-user UploadMethod setting contains data.
     */
    private void networkCheck() {
        int categoryID = getCurrentlyUploadingCategory(context);
        if (categoryID == 0) {
            boolean isOnline = Utility.isOnline(context);
            if (isOnline) {
                boolean currentlyUsingWifi = isCurrentlyUsingWifi();
                if (!currentlyUsingWifi) {
                    boolean shouldUploadInDataPlan = shouldUploadInDataPlan();
                    if (shouldUploadInDataPlan) {
                        pauseUpload = false;
                    } else {
                        pauseUpload = true;
                        Utility.showNotificationForCellularData(context.getApplicationContext());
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
     * Returns the name column of the first row flagged as the current upload, or -1 when no row is
     * flagged or the query fails.
     */
    int getCurrentlyUploadingCategory(Context context) {
        int categoryId = -1;

        Cursor cursorUpload = null;
        try {
            String where = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
            String whereArgs[] = {String.valueOf(1)};
            cursorUpload = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, where, whereArgs, null);
            if (cursorUpload != null && cursorUpload.getCount() > 0 && (cursorUpload.moveToFirst())) {
                categoryId = cursorUpload.getInt(cursorUpload.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursorUpload != null) {
                cursorUpload.close();
            }
        }
        return categoryId;
    }

    /**
     * Returns the active network's type constant, or null when there is no active network or the
     * lookup throws.
     */
    private Integer getNetworkType() {
        Integer status = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null) {
                status = netInfo.getType();
            }
        } catch (Exception e) {

        }
        return status;
    }

    /**
     * True only when the active network is Wi-Fi; having no network counts as not Wi-Fi.
     */
    private boolean isCurrentlyUsingWifi() {
        Integer networkType = getNetworkType();
        boolean isUsingWifi = false;
        if (networkType != null) {
            isUsingWifi = networkType.equals(ConnectivityManager.TYPE_WIFI);
        }
        return isUsingWifi;
    }

    /**
     * Reads UploadMethod from the per-user preferences. Any value containing data allows mobile
     * data; an absent value does not.
     */
    private boolean shouldUploadInDataPlan() {
        SharedPreferences settings = context.getSharedPreferences(Utility
                .getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        String uploadMethod = settings.getString("UploadMethod", "");
        boolean shouldUploadInDataPlan = false;
        if (uploadMethod.contains("data")) {
            shouldUploadInDataPlan = true;
        }
        return shouldUploadInDataPlan;
    }

    /**
     * Sets status 2 on the current row for the given category, the same update that
     * updateStausForUploading makes.
     */
    private void checkUploadStatus(int categoryId) {
        String whereClause = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String whereArgs[] = {String.valueOf(categoryId), String.valueOf(1)};

        ContentValues cv = new ContentValues();
        cv.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 2);

        context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, cv, whereClause, whereArgs);

    }


    /**
     * Static, so the observer holds no reference to an upload instance. Both onChange forms rerun
     * the static flag computation, using the application instance as the context.
     */
    private static class MyObserver extends ContentObserver {

        /**
         * The handler decides which thread onChange runs on; the constructor passes one bound to
         * the private handler thread.
         */
        MyObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Recomputes isContactsCancelled from the table's current rows, whatever changed.
            isContactsCurrentUploadingCategory(IDriveApplication.getInstance());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            isContactsCurrentUploadingCategory(IDriveApplication.getInstance());
        }
    }

}
