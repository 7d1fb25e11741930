/*
 * Backs up the device's text messages as one XML file. When the upload category table marks
 * category 4 as the current upload, each intent reads every conversation from the SMS content
 * provider, writes sms.xml with an XML serializer, zips it and sends it to the user's server as a
 * multipart POST. First, the MD5 of the XML goes out in a header-only request so the server can
 * report that the same file already exists; in that case nothing is uploaded. The outcome string
 * of each stage flows into handleResult, which updates notifications, status and the upload
 * summary, then hands over to the next category. A content observer on its own thread keeps a
 * volatile cancel flag in step with the table, and a connectivity receiver shares the pauseUpload
 * flag that decides whether a run may start.
 */
package com.dordero.android.idriveonline.sms;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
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
import android.provider.ContactsContract;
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
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xmlpull.v1.XmlSerializer;

import permissions.dispatcher.PermissionUtils;

/**
 * As an IntentService, each startService intent is queued and handled in turn on one worker thread
 * through onHandleIntent. The service stops itself once the queue is empty, which triggers
 * onDestroy and its file cleanup.
 */
public class MySmsService extends IntentService {

	private Context mContext;
	private String TAG = MySmsService.class.getSimpleName();
	private IDriveNotificationHelper mIDriveNotificationHelper = null;
	private CursorLoader mCursorLoader = null;
	/**
	 * Written by MyObserver on mHandlerThread and read on the worker thread through checkStatus,
	 * so it is volatile; true means the SMS row is no longer an active current upload.
	 */
	private volatile boolean isSmsCancelled = false;
	/**
	 * Reset at the start of every intent; set before the bucket-creation retry so the nested
	 * upload it triggers cannot retry a second time.
	 */
	private boolean bucketRetried = false;
	/**
	 * Overwritten in onCreate with the value from Utility.getDeviceID; it names the zip file,
	 * <deviceId>.zip, in the sms directory.
	 */
	private String deviceId = "abc";
	/**
	 * Created in onCreate, which runs on the main thread, so runnables posted here (the toasts in
	 * showNotification) run on the main looper rather than on the worker thread.
	 */
	private Handler mHandler;
	private UpdateProgressInterface updateProgressInterface = null;
	/**
	 * Last upload percentage, 0 to 100, exposed through getProgress to clients bound via
	 * UploadBinder.
	 */
	private int progress = 0;
	/**
	 * Remote folder for sms.xml, computed lazily once per service instance by whichever of
	 * isFileExist, startSmsUpload or handleResult runs first; after that, a change of the dedup
	 * preference does not change it until the service is recreated.
	 */
	private String strXmlUploadPath = null;
	/**
	 * Byte size of the zip being uploaded; set before streaming starts because publishProgress
	 * divides by it.
	 */
	private long contentLength;
	private SharedPreferences settings;
	private String[] smsPermissions = new String[] { Manifest.permission.READ_SMS };
	/**
	 * Shared singleton whose SMS status text showNotification sets for each finished run.
	 */
	private CategoryStatusClass categoryStatusClass;
	private HandlerThread mHandlerThread = null;
	private MyObserver myObserver = null;

	private IDriveNotificationHelper mNotificationHelper_networkchange = null;
	private NetworkChangeReceiver networkChangeReceiver;
	private IntentFilter networkIntentFilter;
	/**
	 * True when the current network may not be used: set by networkCheck on the worker thread and
	 * by NetworkChangeReceiver on the main thread, and read by startSmsHandling to abort a run.
	 */
	private boolean pauseUpload = false;
	/**
	 * Both pause texts are loaded from string resources in onCreate and shown in the network
	 * notifications.
	 */
	private String PAUSE_REASON_ENABLE_CELLULAR = "";
	private String PAUSE_REASON_NETWORK = "";

	/**
	 * No-argument constructor the system uses to instantiate the service; the name labels the
	 * IntentService worker thread.
	 */
	public MySmsService() {
		super(MySmsService.class.getSimpleName());
	}

	public MySmsService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		// The receiver is registered before the observer, and the handler thread is started before
		// MyObserver is built so its looper exists when the observer's Handler is created.
		super.onCreate();
		registerReceiver();
		settings = getSharedPreferences("IDrivePrefFile", 0);
		mIDriveNotificationHelper = IDriveNotificationHelper.getInstance();
		mContext = getApplicationContext();
		deviceId = Utility.getDeviceID(mContext);
		categoryStatusClass = CategoryStatusClass.getInstance();
		mHandler = new Handler();
		mNotificationHelper_networkchange = IDriveNotificationHelper.getInstance();
		PAUSE_REASON_ENABLE_CELLULAR = this.getApplicationContext().getResources()
				.getString(R.string.wifi_disconnected_cellular_data);
		PAUSE_REASON_NETWORK = this.getApplicationContext().getResources()
				.getString(R.string.internet_connection_not_available);
		mHandlerThread = new HandlerThread(TAG);
		mHandlerThread.start();
		// The observer's callbacks run on mHandlerThread, so table queries they make never block
		// the worker thread that is uploading.
		myObserver = new MyObserver(new Handler(mHandlerThread.getLooper()));
		// observe changes of the upload category table
		getContentResolver().registerContentObserver(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, true,
				myObserver);
		// With redelivery on, if the process dies while onHandleIntent is running, the system
		// restarts the service and hands the same intent back.
		setIntentRedelivery(true);
	}

	/**
	 * Registers on the application context, so unregisterReceiver must also use the application
	 * context; the null checks cannot fail right after construction.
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
		// Returns a binder wrapping this service so a bound client can call addListener and
		// getProgress directly.
		return new UploadBinder<>(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int currentlyUploadingCategory = getCurrentlyUploadingCategory(mContext);
		if (currentlyUploadingCategory == 4) {

			if (Utility.isOnline1(getApplicationContext())) {
				// Shows the progress notification at 0 percent before any work so the user sees
				// the backup start.
				mIDriveNotificationHelper.showCCSCProgressNotification(this.mContext, 4, 0);
				bucketRetried = false;
				startSmsHandling();
			} else {
				// Offline at intent time: the row is marked with the no-internet status and no
				// backup is attempted.
				Utility.updateStausForNoInternet(getApplicationContext(), 4);
			}
		} else if (currentlyUploadingCategory == -1) {
			AppLogger.log(mContext, TAG + ":onHandleIntent(): not sms");
			new UploadCategoriesHandler(mContext).removeCurrentAndProcessNext();
		}
	}

	/**
	 * Runs when the intent queue drains. All cleanup sits in one try, so if deleting files or
	 * unregistering the receiver throws, the later steps (observer removal, thread quit) are
	 * skipped.
	 */
	public void onDestroy() {
		super.onDestroy();
		try {
			// Removes sms.xml and the zip so message contents do not stay in internal storage
			// between runs.
			deleteSMSZipFile();
			unregisterReceiver();
			if (myObserver != null)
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
	 * Main sequence for one intent: network gate, XML generation, server duplicate check, upload,
	 * then handleResult. Every exit except the two returns reaches handleResult with a result
	 * string, and that string picks the notification and summary.
	 */
	private void startSmsHandling() {
		// networkCheck refreshes pauseUpload from the current connection type and the user's
		// upload method before anything is read.
		networkCheck();
		if (pauseUpload) {
			AppLogger.log(getApplicationContext(), TAG + " :: Network check failed ");
			// A paused run ends without calling handleResult, so the category stays current and a
			// later network change can restart the service.
			Utility.updateStausForNoInternet(getApplicationContext(), 4);
			return;
		} else {
			mIDriveNotificationHelper.cancelSpecialNotification(getApplicationContext());
		}
		AppLogger.log(mContext, TAG + ":start SMS Handling");
		String result;
		// Without READ_SMS the provider cannot be read; the literal "Permission Disabled" is one
		// of the results showNotification maps to a failed backup.
		if (PermissionUtils.hasSelfPermissions(this, smsPermissions)) {
			result = generateSmsXmlForUpload();
		} else {// permission not granted show No permission msg
			AppLogger.log(mContext, TAG + ": SMS permission denied");
			result = "Permission Disabled";
		}

		// Any non-SUCCESS generation result (empty inbox text, CANCELLED, a directory error, an
		// empty string after an exception) goes straight to handleResult.
		if (result.equalsIgnoreCase("SUCCESS")) {
			AppLogger.log(mContext, TAG + ": sms.xml generated successfully");
			// The duplicate check runs before the cancel test; isFileExist itself skips the
			// network call when the run is already cancelled.
			boolean isFileExist = isFileExist();
			if (!checkStatus()) {
				if (isFileExist) {
					AppLogger.log(mContext, TAG + ": sms.xml already exist");
					result = "FILE ALREADY EXISTS";
				} else {
					// After logout the run returns without handleResult, so no notification,
					// summary or next-category step happens.
					if (Utility.islogout) {
						return;
					}
					// Checked again because the duplicate check can wait up to a minute each for
					// connect and read, and cancellation may arrive meanwhile.
					if (!checkStatus()) {
						result = startSmsUpload();
					} else {
						result = getResources().getString(R.string.CANCELLED);
						AppLogger.log(mContext, TAG + ": startSmsHandling() 1 SMS upload cancelled");
					}
				}
			} else {
				result = getResources().getString(R.string.CANCELLED);
				AppLogger.log(mContext, TAG + ": startSmsHandling() 2 SMS upload cancelled");
			}
		}

		handleResult(result);
	}

	/**
	 * Gate around startGeneratingSmsXml that returns the localized cancelled text instead of
	 * reading messages when the run is already cancelled.
	 */
	private String generateSmsXmlForUpload() {

		String result;
		if (!checkStatus()) {
			result = startGeneratingSmsXml();
		} else {
			result = getResources().getString(R.string.CANCELLED);
		}

		return result;
	}

	/**
	 * Asks the server whether a file with the current XML's MD5 already exists at the SMS path. It
	 * relies on generateXmlWithSerializer having stored that MD5 through
	 * UtilityBackupAll.sethashkeySms, so it must run after XML generation.
	 */
	private boolean isFileExist() {
		String strUsername = settings.getString("username", "");
		String strServerAddress = settings.getString("servername", "");
		String dedup = settings.getString("dedup", "no");
		String DeviceID_Byserver = settings.getString("device_id_byserver", "");
		if (strXmlUploadPath == null) {
			// With dedup the path is "/SMS/" and the device is named by the device_id header
			// instead; otherwise the path is "/" plus the value from
			// Utility.getdeviceModel_deviceId plus "/SMS/".
			if (dedup.equalsIgnoreCase("yes")) {
				strXmlUploadPath = "/SMS/";
			} else {
				strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(getApplicationContext()) + "/SMS/";
			}
		}

		// The same endpoint as the upload; the check differs only in sending headers and no body.
		String strServerURL = "https://" + strServerAddress + "/evs/uploadFile";
		String MD5_Cont = UtilityBackupAll.getHashkeySms();
		boolean isFileExist = false;
		// On cancellation the network call is skipped and false is returned.
		if (!checkStatus()) {
			isFileExist = hitServerForFileExistCheck(strServerURL, strXmlUploadPath, MD5_Cont, strUsername, dedup,
					DeviceID_Byserver);
		}

		return isFileExist;
	}

	/**
	 * Uploads the zip built by startGeneratingSmsXml and returns the server result or an error
	 * string. Under dedup it can start a second full generate, check and upload pass after
	 * creating the bucket.
	 */
	private String startSmsUpload() {
		AppLogger.log(mContext, TAG + ":startSmsUpload ");
		File SmsZipPath = getSMSDirectory();
		if (SmsZipPath == null) {
			return "unable to create directory";
		}

		// Example: with deviceId "X1" the zip is <filesDir>/sms/X1.zip, and the next line keeps
		// only "X1.zip", the text after the last separator.
		String strSmsZipPath = SmsZipPath + File.separator + deviceId + ".zip";
		String strZipFileName = strSmsZipPath.substring(strSmsZipPath.lastIndexOf(File.separator) + 1);
		String strUsername = settings.getString("username", "");
		String strServerAddress = settings.getString("servername", "");
		String strPassword = settings.getString("password", "");
		String strencPassword = settings.getString("encpassword", "");
		String dedup = settings.getString("dedup", "no");
		String DeviceID_Byserver = settings.getString("device_id_byserver", "");

		if (strXmlUploadPath == null) {
			if (dedup.equalsIgnoreCase("yes")) {
				strXmlUploadPath = "/SMS/";
			} else {
				strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/SMS/";
			}
		}
		// An empty encpassword means no private key; a stored one is decrypted and sent as the
		// pvtkey form field.
		if (strencPassword != null && !strencPassword.equalsIgnoreCase("")) {
			strencPassword = Utility.getDecryptedPvtKey(mContext, strencPassword);
		}

		String fileUr1 = "https://" + strServerAddress + "/evs/uploadFile";

		String zipFileName_Server = "";
		try {
			// URLEncoder with "UTF-8" cannot hit the catch in practice, since every Java platform
			// must support UTF-8; the name stays "" only if it does.
			zipFileName_Server = URLEncoder.encode(strZipFileName, "UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}

		String MD5_Cont = UtilityBackupAll.getHashkeySms();
		String result = "";
		if (!checkStatus()) {
			result = uploadToServer_zip(fileUr1, strXmlUploadPath, zipFileName_Server, strUsername, strPassword,
					strencPassword, MD5_Cont, strSmsZipPath, dedup, DeviceID_Byserver);

			try {
				// With dedup, an INVALID DEVICE ID reply makes the service create the bucket
				// through CreateBucketDedupClass. Unless cancelled, it then runs the generate, check
				// and upload sequence once more, at most once per backup.
				if (dedup.equalsIgnoreCase("yes") && result.equalsIgnoreCase("INVALID DEVICE ID") && !bucketRetried) {
					// Set before the bucket call so the nested startSmsHandlingDeviceDelete, which
					// calls startSmsUpload again, cannot enter this branch a second time.
					bucketRetried = true;
					AppLogger.log(mContext, TAG + "INVALID DEVICE ID");
					CreateBucketDedupClass createBucketInstance = new CreateBucketDedupClass();
					String bucketStatus = createBucketInstance.createBucketDedup(mContext, false);
					// The retry runs only if bucket creation reports SUCCESS and the user has not
					// cancelled; otherwise the INVALID DEVICE ID result is returned as is.
					if (bucketStatus.equalsIgnoreCase("SUCCESS") && !isSmsCancelled) {
						result = startSmsHandlingDeviceDelete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			AppLogger.log(mContext, TAG + ":startSmsUpload ::uploadToServer_zip result ::" + result);

		} else {
			result = getResources().getString(R.string.CANCELLED);
		}
		return result;
	}

	/**
	 * Final step of every completed run: shows the outcome, records the upload summary and always
	 * advances the category queue, unless the user logged out. SUCCESS also stores the zip's path
	 * and MD5 in the upload table. "FILE ALREADY EXISTS" and "No SMS" count as neither success nor
	 * failure; everything else, including empty and cancelled results, is summarized as "F".
	 */
	private void handleResult(String result) {
		try
		{
			String dedup = settings.getString("dedup", "no");

			if (Utility.islogout) {
				return;
			}
			// Notification is shown before the summary so the status text is already updated when
			// the summary task runs.
			showNotification(result);
			File SmsZipPath = getSMSDirectory();
			String strSmsZipPath = SmsZipPath + File.separator + deviceId + ".zip";
			if (strXmlUploadPath == null) {
				if (dedup.equalsIgnoreCase("yes")) {
					strXmlUploadPath = "/SMS/";
				} else {
					strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/SMS/";
				}
			}

			if (result != null && !result.equals("") ) {
				if(result.trim().equalsIgnoreCase("SUCCESS")) {
					// The hash recorded is the XML's MD5 from this run, the same value sent to the
					// server in Photo_MD5.
					UtilityBackupAll.uploadxmlHashcodeToUploadDB(mContext, strSmsZipPath, strXmlUploadPath, UtilityBackupAll.getHashkeySms());
					Utility.callUploadsummarytask(getApplicationContext(), "S","15");
				}
				else if(!result.trim().equals("FILE ALREADY EXISTS") && !result.trim().equalsIgnoreCase("No SMS")) {
					Utility.callUploadsummarytask(getApplicationContext(), "F","15");
				}
			} else {
				Utility.callUploadsummarytask(getApplicationContext(), "F","15");
			}

			// Removes the progress notification for category 4 whatever the outcome.
			mIDriveNotificationHelper.clearCCSCNotification(mContext, 4);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		AppLogger.log(mContext, TAG + " handleResult ---- >>>> "+result);
		// Outside the try, so the next category is processed even if anything above threw.
		new UploadCategoriesHandler(mContext).removeCurrentAndProcessNext();
	}

	/**
	 * Sends the zip as multipart/form-data and returns the server's parsed answer. Metadata goes
	 * both in request headers (Camera_upload, File_path, Photo_MD5, User, device_id under dedup)
	 * and as form parts, followed by the file part named "definition". A cancel during streaming
	 * returns "", and an empty or failed response returns "fail".
	 */
	public String uploadToServer_zip(String strServerURL, String strPath, String strFileName, String strUsername,
			String strPassword, String strpvtkey, String MD5Hashcode, String strFilePath, String dedup,
			String deviceid) {
		// Marks the current category row with upload status 2 before the connection is opened.
		updateStausForUploading(4);
		String twoHyphens = "--";
		String lineEnd = "\r\n";
		String boundary = "AaB03x";

		// The file name is wrapped in double quotes as the filename parameter of the
		// Content-Disposition header requires.
		String clikckedFileName = "\"" + strFileName + "\"";
		HttpsURLConnection connection = null;
		String filenameInXML = "definition";
		DataOutputStream output = null;
		String result = "";
		InputStream is = null;
		String responseUpload = "";
		try {
			URL url = new URL(strServerURL);
			connection = (HttpsURLConnection) url.openConnection();
			connection.setConnectTimeout(1 * 60 * 1000);
			connection.setReadTimeout(1 * 60 * 1000);

			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setAllowUserInteraction(false);
			connection.setRequestMethod("POST");
			// Chunked streaming sends the body as it is written, so the whole zip is never
			// buffered in memory and no Content-Length is needed.
			connection.setChunkedStreamingMode(1024);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=" + boundary);
			connection.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
			connection.setRequestProperty("Camera_upload", "Yes");
			// The server path names sms.xml even though the body carries the zip, the same value
			// the duplicate check sends.
			connection.setRequestProperty("File_path", strPath + "sms.xml");
			if (dedup.equalsIgnoreCase("yes")) {
				connection.setRequestProperty("device_id", deviceid);
			}
			connection.setRequestProperty("Photo_MD5", MD5Hashcode);
			connection.setRequestProperty("User", strUsername);

			// Opening the output stream connects and sends the headers; no header may be set after
			// this point.
			output = new DataOutputStream(connection.getOutputStream());

			String str1 = "", str2 = "";
			// Each form part is a boundary line, a Content-Disposition header, an empty line and
			// the value, and each following part starts with CRLF plus the next boundary line.
			output.writeBytes(twoHyphens + boundary + lineEnd);
			str1 = "Content-Disposition: form-data; name=\"uid\"" + lineEnd + lineEnd;
			output.writeBytes(str1);
			output.writeBytes(strUsername);

			output.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			str1 = "Content-Disposition: form-data; charset=UTF-8; name=\"pwd\"" + lineEnd + lineEnd;
			output.write(str1.getBytes("UTF-8"));
			output.write(strPassword.getBytes("UTF-8"));

			// The pvtkey part is sent only when startSmsUpload decrypted a private key.
			if (strpvtkey != null && !strpvtkey.equalsIgnoreCase("")) {
				output.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
				str1 = "Content-Disposition: form-data; charset=UTF-8; name=\"pvtkey\"" + lineEnd + lineEnd;
				output.write(str1.getBytes("UTF-8"));
				output.write(strpvtkey.getBytes("UTF-8"));
			}

			output.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			str1 = "Content-Disposition: form-data; charset=UTF-8; name=\"p\"" + lineEnd + lineEnd;
			output.write(str1.getBytes("UTF-8"));
			output.write(strPath.getBytes("UTF-8"));

			// device_id is sent as a form part as well as a header, and only under dedup.
			if (dedup.equalsIgnoreCase("yes")) {
				output.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
				str1 = "Content-Disposition: form-data; charset=UTF-8; name=\"device_id\"" + lineEnd + lineEnd;
				output.write(str1.getBytes("UTF-8"));
				output.write(deviceid.getBytes("UTF-8"));
			}
			output.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			str1 = "Content-Disposition: form-data; charset=UTF-8; name=\"iscontacts\"" + lineEnd + lineEnd;
			output.write(str1.getBytes("UTF-8"));
			output.write("yes".getBytes("UTF-8"));

			output.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			str1 = "Content-Disposition: form-data; charset=UTF-8; name=\"Camera_upload\"" + lineEnd + lineEnd;
			output.write(str1.getBytes("UTF-8"));
			output.write("yes".getBytes("UTF-8"));

			output.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			str1 = "Content-Disposition: form-data; charset=UTF-8; name=\"Photo_MD5\"" + lineEnd + lineEnd;
			output.write(str1.getBytes("UTF-8"));
			output.write(MD5Hashcode.getBytes("UTF-8"));

			output.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			// File part header: the form field name "definition" carries the zip, under the
			// URL-encoded file name from the caller.
			str1 = "Content-Disposition: form-data; charset=UTF-8; name=\"" + filenameInXML + "\"; filename="
					+ clikckedFileName + lineEnd;
			output.write(str1.getBytes("UTF-8"));
			str2 = "Content-Type: application/octet-stream" + lineEnd + lineEnd;
			output.write(str2.getBytes("UTF-8"));

			File uploadFile1 = new File(strFilePath);
			is = new FileInputStream(uploadFile1);
			// Reads the zip in 8 KB blocks; the connection then sends them in 1 KB chunks.
			byte[] data = new byte[8192];
			int bytesAvailable = 0;
			long readbyte = 0;
			long readsLength = 0;
			boolean cancleStatus = false;

			contentLength = uploadFile1.length();
			// read returns -1 at end of file; a zero-byte read writes nothing and only repeats the
			// progress update.
			while ((bytesAvailable = is.read(data)) >= 0) {
				// Cancellation is polled before every block; on cancel the closing boundary is
				// never written and the method returns the initial empty result.
				if (checkStatus()) {
					cancleStatus = true;
					break;
				}
				output.write(data, 0, bytesAvailable);
				readbyte = readbyte + bytesAvailable;
				readsLength = readbyte;

				// Each block updates both the bound listener and the progress notification.
				publishProgress(readsLength);
			}

			if (cancleStatus) {
				return result;
			}
			// The closing delimiter is the boundary with two hyphens on both sides, which ends the
			// multipart body.
			output.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
			output.flush();
			output.close();

			// Get the response
			InputStream responseStream = connection.getInputStream();

			BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));

			String line = "";
			StringBuilder stringBuilder = new StringBuilder();

			while ((line = responseStreamReader.readLine()) != null) {
				stringBuilder.append(line);
			}
			responseUpload = stringBuilder.toString();
			responseStream.close();

		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.log(mContext, " Exception while transferring sms.zip " + e.getMessage());

		} finally {
			// The finally block runs on the cancel return too, so the file stream is closed and
			// the connection dropped in every case.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null)
				try {
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}

		}

		XMLParser mxmlParser = new XMLParser(16, mContext);
		mxmlParser.parseDocument(responseUpload);
		String resXML = mxmlParser.getResponse();
		String strErrorMsg = mxmlParser.getErrorMessage();

		// Mapping of the parsed reply: nothing parsed gives "fail"; a status of ERROR or fail
		// gives the server's error text, for example INVALID DEVICE ID; anything else, such as
		// SUCCESS, is returned as is.
		if (resXML.trim().equals("")) {
			result = "fail";
		} else if (resXML.trim().equalsIgnoreCase("ERROR") || resXML.trim().equalsIgnoreCase("fail")) {
			result = strErrorMsg;
		} else {
			result = resXML;
		}
		return result;
	}

	/**
	 * Converts bytes sent into a whole percentage. Example: 4096 of 16384 bytes gives (4096 * 100)
	 * / 16384 = 25; the product is computed as a long, so large files do not overflow before the
	 * division. Any exception, such as a zero contentLength, is swallowed so a progress failure
	 * never stops the upload.
	 */
	private void publishProgress(long readsLength) {
		int percentageCompleted = 0;
		int progress = 0;
		try {
			progress = (int) ((readsLength * 100) / contentLength);
			percentageCompleted = (int) (progress);
			setProgress(percentageCompleted);

			mIDriveNotificationHelper.showCCSCProgressNotification(mContext, 4,
					percentageCompleted);

		} catch (Exception ex) {
		}
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Stores the value and forwards it to the bound listener; this is called from the worker
	 * thread, so the listener must handle thread switching itself.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		if (updateProgressInterface != null) {
			updateProgressInterface.onUpdateProgress(progress);
		}
	}

	/**
	 * Header-only POST asking whether sms.xml with this MD5 already exists at strPath. It returns
	 * true only when the parsed error message contains "FILE ALREADY EXISTS". On a network
	 * exception the string "FAIL" is parsed instead of a reply, and a reply without that phrase
	 * gives false, so the caller goes on to upload.
	 */
	private boolean hitServerForFileExistCheck(String strServerURL, String strPath, String MD5Hashcode,
			String strUsername, String dedup, String deviceid) {
		// Fallback for a call made before onCreate has set the field.
		if (mContext == null)
			mContext = getApplicationContext();
		InputStream input = null;
		HttpsURLConnection connection = null;

		String result = "FAIL";
		try {
			URL url = new URL(strServerURL);
			connection = (HttpsURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setReadTimeout(1 * 60 * 1000);
			connection.setConnectTimeout(1 * 60 * 1000);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			connection.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");

			connection.setRequestProperty("Camera_upload", "Yes");
			connection.setRequestProperty("File_path", strPath + "sms.xml");
			connection.setRequestProperty("Photo_MD5", MD5Hashcode);
			connection.setRequestProperty("User", strUsername);
			if (dedup.equalsIgnoreCase("yes")) {
				connection.setRequestProperty("device_id", deviceid);
			}

			// getInputStream sends the request and waits for the answer; an HTTP error status
			// throws and leaves result as "FAIL".
			input = connection.getInputStream();
			if (null != input) {
				BufferedReader bis = new BufferedReader(new InputStreamReader(input));

				String line;
				StringBuffer responseBuffer = new StringBuffer();
				while ((line = bis.readLine()) != null) {
					responseBuffer.append(line);
				}
				result = responseBuffer.toString();
			} else {
				result = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.log(mContext, TAG + ": Exception in hitServerForFileExistCheck():" + e.getMessage());
		} finally {

			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		XMLParser mxmlParser = new XMLParser(8, mContext);
		mxmlParser.parseDocument(result);
		String strErrorMsg = mxmlParser.getErrorMessage();
		if (strErrorMsg.trim().contains("FILE ALREADY EXISTS")) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the backup in two passes. The first pass collects distinct thread ids with their
	 * message counts from the conversations view, newest first. The second pass queries each
	 * thread's messages into SMSInfo objects, each wrapped in its own single-entry map. The list
	 * then goes to generateXmlWithSerializer, and sms.xml is zipped. Returns SUCCESS, the
	 * localized empty-inbox text, the localized cancelled text, a directory error or "" after an
	 * exception.
	 */
	private String startGeneratingSmsXml() {
		String result = "";
		List<Map<Integer, SMSInfo>> lMapsms = new ArrayList<Map<Integer, SMSInfo>>();
		ArrayList<String> filesToZip = new ArrayList<String>();
		List<String> threadIdlst = new ArrayList<String>();
		List<String> countId = new ArrayList<String>();
		threadIdlst.clear();
		countId.clear();

		// Marks the current category row with upload status 1 while messages are being read.
		updateStausForChecking(4);
		Cursor cursor = null;

		try {
			Uri uri = Uri.parse("content://sms/conversations");
			cursor = getApplicationContext().getContentResolver().query(uri, null, null, null, "Date DESC");

			// A missing or empty conversations cursor means there is nothing to back up, unless
			// the run was cancelled, in which case the cancelled text wins.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					if (checkStatus()) {
						break;
					}
					String threadId = cursor.getString(cursor.getColumnIndexOrThrow("thread_id"));
					// The conversations view is sorted by date, so the first occurrence of a
					// thread is kept; countId stays aligned index by index with threadIdlst.
					if (!threadIdlst.contains(threadId)) {
						threadIdlst.add(threadId);
						countId.add(cursor.getString(cursor.getColumnIndexOrThrow("msg_count")));
					}

				} while (cursor.moveToNext());
			} else {
				result = getResources().getString(R.string.ERROR_SMS_EMPTY);
				return checkStatus() ? getResources().getString(R.string.CANCELLED) : result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any provider error returns "" (or the cancelled text), which handleResult and
			// showNotification treat as a failure.
			return checkStatus() ? getResources().getString(R.string.CANCELLED) : result;
		} finally {
			try {
				// If the query returned null, close throws and is caught here, so the method still
				// continues.
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String prevThreadId = null;
		SMSInfo smsInfo;
		// running index over all messages; it is also the map key read back by list position
		int j = 0;
		Map<Integer, SMSInfo> lMap;
		int noofthreads = threadIdlst.size();
		Uri uri = Uri.parse("content://sms/");
		Cursor curCompCon = null;
		for (int k = 0; k < noofthreads; k++) {
			if (checkStatus()) {
				break;
			}
			try {
				if (!threadIdlst.get(k).equalsIgnoreCase(prevThreadId) || !threadIdlst.get(k).equalsIgnoreCase("")) {

					// Selects one thread's messages, newest first; the id comes straight from the
					// provider's thread_id column.
					curCompCon = getContentResolver().query(uri, null, "thread_id=" + threadIdlst.get(k), null,
							"date Desc");
					if (curCompCon != null && curCompCon.getCount() != 0) {
						if (curCompCon.moveToFirst()) {
							do {
								smsInfo = new SMSInfo();
								lMap = new HashMap<Integer, SMSInfo>();
								smsInfo.setEventID(curCompCon.getString(curCompCon.getColumnIndexOrThrow("_id")));

								smsInfo.setThreadId(
										curCompCon.getString(curCompCon.getColumnIndexOrThrow("thread_id")));
								smsInfo.setAddress(
										curCompCon.getString(curCompCon.getColumnIndexOrThrow("address")));
								String name = curCompCon
										.getString(curCompCon.getColumnIndexOrThrow("person"));
								// A null person column is stored as "Unknown" rather than left
								// null.
								if (name == null) {
									smsInfo.setContactName("Unknown");
								} else {
									smsInfo.setContactName(
											curCompCon.getString(curCompCon.getColumnIndexOrThrow("person")));
								}
								smsInfo.setDate(curCompCon.getString(curCompCon.getColumnIndexOrThrow("date")));
								smsInfo.setRead(curCompCon.getString(curCompCon.getColumnIndexOrThrow("read")));
								smsInfo.setStatus(
										curCompCon.getString(curCompCon.getColumnIndexOrThrow("status")));
								smsInfo.setType(curCompCon.getString(curCompCon.getColumnIndexOrThrow("type")));
								smsInfo.setBody(curCompCon.getString(curCompCon.getColumnIndexOrThrow("body")));

								lMap.put(j, smsInfo);
								lMapsms.add(lMap);
								j++;
							} while (curCompCon.moveToNext());

						}
					}
					if (curCompCon != null) {
						try {
							// Each per-thread cursor is closed before the next thread is queried,
							// so at most one is open at a time.
							curCompCon.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}

			} catch (Exception e) {

				// An error in one thread is logged and the loop moves on, so that thread's
				// messages are missing but the rest are still backed up.
				e.printStackTrace();
			}
			prevThreadId = threadIdlst.get(k);
		}
		try {
			if (!checkStatus()) {
				// The XML is written only when not cancelled; a non-SUCCESS result such as FAIL is
				// returned without zipping.
				result = generateXmlWithSerializer(lMapsms, threadIdlst, countId);
				if (result.equalsIgnoreCase("SUCCESS")) {
					File SmsZipPath = getSMSDirectory();
					if (SmsZipPath == null) {
						return "unable to create directory";
					}
					// The zip holds a single entry, the sms.xml just written.
					String strSmsZipPath = SmsZipPath + File.separator + "sms.xml";
					filesToZip.add(strSmsZipPath);
					zipFile(filesToZip);
				} else {
					return result;
				}
			} else {
				result = getResources().getString(R.string.CANCELLED);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A cancellation arriving during writing or zipping overrides whatever result was reached.
		if (checkStatus()) {
			return getResources().getString(R.string.CANCELLED);
		}

		return result;

	}

	/**
	 * Packs the listed files into <deviceId>.zip in the sms directory; an empty or null list does
	 * nothing.
	 */
	private void zipFile(ArrayList<String> filesToZip) {
		String zipFile = null;

		if (filesToZip != null && filesToZip.size() > 0) {
			File SmsZipPath = getSMSDirectory();

			zipFile = SmsZipPath + File.separator + deviceId + ".zip";

			Compress compresFiles = new Compress(filesToZip, zipFile);
			compresFiles.zip();
		}
	}

	private String generateXml(List<Map<Integer, SMSInfo>> lMapsms, List<String> threadIdlst, String eventids,
			List<String> countId)
			throws IllegalArgumentException, IllegalStateException, IOException {
		StringBuilder sb1 = new StringBuilder();

		File xmlPath = getSMSDirectory();
		if (xmlPath == null) {
			return "unable to create directory";
		}

		String strSmsXmlPath = xmlPath + File.separator + "sms.xml";

		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(strSmsXmlPath));
			sb1.append("<?xml version='1.0'" + " encoding=" + "'UTF-8'" + " standalone='yes' ?>");
			sb1.append("\n");
			sb1.append("<" + "Conversations" + ">");
			sb1.append("\n");

			String timezone = Calendar.getInstance().getTimeZone().getDisplayName();
			sb1.append("<" + "Timezone" + ">");
			sb1.append("<" + "Zone" + " value=\"");
			sb1.append(timezone);
			sb1.append("\"");
			sb1.append("/>");
			sb1.append("</" + "Timezone" + ">");
			sb1.append("\n");

			int size = threadIdlst.size();
			for (int i = 0; i < size; i++) {
				sb1.append("<" + "SMSThread" + " threadId" + "=\"");
				sb1.append(threadIdlst.get(i));
				sb1.append("\"");
				sb1.append(" msgCount" + "=");
				sb1.append("\"");
				sb1.append(countId.get(i));
				sb1.append("\"");
				sb1.append(">");
				sb1.append("\n");

				int smssize = lMapsms.size();
				for (int j = 0; j < smssize; j++) {
					if (checkStatus()) {
						bw.close();
						return getResources().getString(R.string.CANCELLED);
					}
					Map<Integer, SMSInfo> lMap = lMapsms.get(j);
					if (lMap != null) {
						SMSInfo smsdata = lMap.get(j);
						if (smsdata != null && Integer.parseInt(threadIdlst.get(i)) == Integer
								.parseInt(smsdata.getThreadId())) {

							String strAddress = smsdata.getAddress();
							String strDispName = "";
							if (strAddress == null)
								strAddress = "";

							boolean isPhoneNumber = Utility.validatePhoneNumber(strAddress);

							if (isPhoneNumber)
								try {
									strDispName = getDisplayNameForNumber(strAddress);
								} catch (Exception e) {
									e.printStackTrace();
								}

							String udate = smsdata.getDate();
							try {
								Date d = new Date(Long.parseLong(udate));
								Locale locale = new Locale("en");
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", locale);
								String formatedate = sdf.format(d);
								udate = formatedate;

							} catch (Exception e3) {
							}

							if (smsdata.getBody() != null) {


								String[] arr = smsdata.getBody().split("\n");
								String strEntityText = StringEscapeUtils.escapeXml(smsdata.getBody());

								if(arr.length>1) {
									String strEntityTextString = strEntityText.replaceAll("\n", " ");
									strEntityTextString.replaceAll("&", "&amp;");
									sb1.append("<SMS eventid=\"" + smsdata.getEventID() + "\" address=\""
											+ smsdata.getAddress() + "\" body=\"" + strEntityTextString
											+ "\" type=\"" + smsdata.getType() + "\" status=\""
											+ smsdata.getStatus() + "\" read=\"" + smsdata.getRead()
											+ "\" date=\"" + smsdata.getDate() + "\" displayname=\"" + strDispName
											+ "\" sdate=\"" + udate + "\"/>");
									sb1.append("\n");
								}else{
									sb1.append("<SMS eventid=\"" + smsdata.getEventID() + "\" address=\""
											+ smsdata.getAddress() + "\" body=\"" + strEntityText
											+ "\" type=\"" + smsdata.getType() + "\" status=\""
											+ smsdata.getStatus() + "\" read=\"" + smsdata.getRead()
											+ "\" date=\"" + smsdata.getDate() + "\" displayname=\"" + strDispName
											+ "\" sdate=\"" + udate + "\"/>");
									sb1.append("\n");
								}
							}

						}
					}
				}
				sb1.append("</" + "SMSThread" + ">");
				sb1.append("\n");
				bw.write(sb1.toString());
				sb1.delete(0, sb1.length());

			}

			bw.write("</" + "Conversations" + ">");

			bw.flush();
			bw.close();
			String strHashKey = Utility.getMd5FromFile(strSmsXmlPath);
			if (strHashKey == null) {
				return "FAIL";
			}
			UtilityBackupAll.sethashkeySms(strHashKey);
			return "SUCCESS";

		} catch (IOException e) {
			return "FAIL";
		}
	}

	/**
	 * Writes sms.xml with a streaming serializer, so every attribute value and text is escaped by
	 * the serializer. Layout: a Conversations root with isNew="yes", a Timezone/Zone with the
	 * default zone's display name, then one SMSThread per thread id. Under each thread it scans
	 * all collected messages and keeps those whose thread id matches, so the work grows with
	 * threads times messages. On success it stores the file's MD5 through
	 * UtilityBackupAll.sethashkeySms for the duplicate check and upload.
	 */
	private String generateXmlWithSerializer(List<Map<Integer, SMSInfo>> lMapsms, List<String> threadIdlst,
			List<String> countId)
			throws IllegalArgumentException, IllegalStateException, IOException {
		XmlSerializer xmlSerializer = Xml.newSerializer();

		File xmlPath = getSMSDirectory();
		if (xmlPath == null) {
			return "unable to create directory";
		}

		String strSmsXmlPath = xmlPath + File.separator + "sms.xml";

		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(strSmsXmlPath));

			xmlSerializer.setOutput(os, "UTF-8");// set xml

			// StartDocument name,version,standalone

			xmlSerializer.startDocument("UTF-8", true);

			// Start root tag
			xmlSerializer.startTag("", "Conversations");
			xmlSerializer.attribute("", "isNew", "yes");

			xmlSerializer.startTag("", "Timezone");
			xmlSerializer.startTag("", "Zone");
			// getDisplayName gives the long name of the device's default zone in the default
			// locale, not an offset.
			xmlSerializer.attribute("", "value", Calendar.getInstance().getTimeZone().getDisplayName());
			xmlSerializer.endTag("", "Zone");
			xmlSerializer.endTag("", "Timezone");

			int size = threadIdlst.size();

			for (int threadIndex = 0; threadIndex < size; threadIndex++) {

				xmlSerializer.startTag("", "SMSThread");

				xmlSerializer.attribute("", "threadId", threadIdlst.get(threadIndex));

				// msgCount comes from the conversations view, not from the number of SMS elements
				// written under the thread.
				xmlSerializer.attribute("", "msgCount", countId.get(threadIndex));

				int smssize = lMapsms.size();

				for (int smsIndex = 0; smsIndex < smssize; smsIndex++) {
					// Cancellation is polled per message; the stream is closed and the partly
					// written file left for deleteSMSZipFile to remove.
					if (checkStatus()) {
						os.close();
						return getResources().getString(R.string.CANCELLED);
					}
					Map<Integer, SMSInfo> lMap = lMapsms.get(smsIndex);
					if (lMap != null) {
						// The map key equals the list position, so get(smsIndex) returns the
						// single SMSInfo in that map.
						SMSInfo smsdata = lMap.get(smsIndex);
						// Thread ids are compared as integers; a non-numeric id throws
						// NumberFormatException, which is not an IOException and so reaches
						// startGeneratingSmsXml's generic catch, ending generation with "".
						if (smsdata != null && Integer.parseInt(threadIdlst.get(threadIndex)) == Integer
								.parseInt(smsdata.getThreadId())) {

							String strAddress = smsdata.getAddress();
							if (strAddress == null)
								strAddress = "";

							boolean isPhoneNumber = Utility.validatePhoneNumber(strAddress);

							// for phone numbers the contact name is written as display name, otherwise the raw address
							if (isPhoneNumber)
								try {
									// When the contacts lookup finds no match it returns "", so
									// the displayname element is written empty rather than with
									// the number.
									strAddress = getDisplayNameForNumber(strAddress);
								} catch (Exception e) {
								}

							// The raw date is epoch milliseconds as text; sdate is its readable
							// form with pattern yyyy/MM/dd HH:mm in the default zone. Example: "0"
							// becomes 1970/01/01 00:00 when the zone is UTC. A non-numeric value
							// keeps the raw text, and a null date stays null.
							String udate = smsdata.getDate();
							try {
								Date d = new Date(Long.parseLong(udate));
								Locale locale = new Locale("en");
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", locale);
								String formatedate = sdf.format(d);
								udate = formatedate;

							} catch (Exception e3) {
							}

							xmlSerializer.startTag("", "SMS");

							try {
								if (smsdata.getThreadId() != null) {
									xmlSerializer.attribute("", "threadid", smsdata.getThreadId());
								} else {
									xmlSerializer.attribute("", "threadid", "");
								}
								if (smsdata.getEventID() != null) {
									xmlSerializer.attribute("", "eventid", smsdata.getEventID());
								} else {
									xmlSerializer.attribute("", "eventid", "");
								}

								if (smsdata.getAddress() != null) {
									xmlSerializer.attribute("", "address", smsdata.getAddress());
								} else {
									xmlSerializer.attribute("", "address", "");
								}

								if (smsdata.getType() != null) {
									xmlSerializer.attribute("", "type", smsdata.getType());
								} else {
									xmlSerializer.attribute("", "type", "");
								}

								if (smsdata.getStatus() != null) {
									xmlSerializer.attribute("", "status", smsdata.getStatus());
								} else {
									xmlSerializer.attribute("", "status", "");
								}

								if (smsdata.getRead() != null) {
									xmlSerializer.attribute("", "read", smsdata.getRead());
								} else {
									xmlSerializer.attribute("", "read", "");
								}

								if (smsdata.getDate() != null) {
									xmlSerializer.attribute("", "date", smsdata.getDate());
								} else {
									xmlSerializer.attribute("", "date", "");
								}

								// A null udate (null date column) leaves the sdate attribute out
								// entirely.
								if (udate != null) {
									xmlSerializer.attribute("", "sdate", udate);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// The body is a child element rather than an attribute, so line breaks
							// in messages are kept as text.
							xmlSerializer.startTag("", "body");
							try {
								if (smsdata.getBody() != null) {
									xmlSerializer.text(smsdata.getBody());
								} else {
									xmlSerializer.text("");
								}
								xmlSerializer.endTag("", "body");
							} catch (IllegalArgumentException e) {
								xmlSerializer.endTag("", "body");
							} catch (Exception e) {
								e.printStackTrace();
							}

							xmlSerializer.startTag("", "displayname");
							try {

								if (strAddress != null) {
									xmlSerializer.text(strAddress);
								} else {
									xmlSerializer.text("");
								}
								xmlSerializer.endTag("", "displayname");

							} catch (IllegalArgumentException e) {
								xmlSerializer.endTag("", "displayname");
							} catch (Exception e) {
								e.printStackTrace();
							}
							xmlSerializer.endTag("", "SMS");
						}
					}
				}

				xmlSerializer.endTag("", "SMSThread");

			}

			// Closing the root and ending the document flushes any pending serializer output
			// before the stream itself is flushed.
			xmlSerializer.endTag("", "Conversations");
			xmlSerializer.endDocument();
			os.flush();

			os.close();
			// The hash is taken after close so it covers the complete file; a null hash gives
			// FAIL.
			String strHashKey = Utility.getMd5FromFile(strSmsXmlPath);
			if (strHashKey == null) {
				return "FAIL";
			}
			UtilityBackupAll.sethashkeySms(strHashKey);
			return "SUCCESS";

		} catch (IOException e) {
			return "FAIL";
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private String writeXml(String strSmsXmlPath) {

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(strSmsXmlPath));
			serializer.setOutput(writer);
			// Write <?xml declaration with encoding (if encoding not null) and standalone flag (if
			// standalone not null)
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "Conversations");
			serializer.startTag("", "Timezone");
			serializer.startTag("", "Zone");
			serializer.attribute("", "value", "India Standard Time");
			serializer.endTag("", "Zone");
			serializer.endTag("", "Timezone");
			serializer.startTag("", "SMSThread");

			serializer.attribute("", "threadId", "19334");

			serializer.attribute("", "msgCount", "1");

			serializer.startTag("", "SMS");

			serializer.text("Jim Knopf");
			serializer.endTag("", "name");
			serializer.startTag("", "url");
			serializer.text("http://www.vogella.de");
			serializer.endTag("", "url");
			serializer.startTag("", "attribute");
			serializer.text("nice guy");
			serializer.endTag("", "attribute");
			serializer.endTag("", "person");
			serializer.endTag("", "people");
			serializer.endDocument();

			bw.write(writer.toString());
			return "";

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Resolves a phone number to the first matching contact's display name through the PhoneLookup
	 * filter URI. It returns "" when there is no match or the name is null. Without contacts
	 * permission the query throws, which the callers catch, keeping the empty name.
	 */
	private String getDisplayNameForNumber(String phoneNumber) {
		String result = "";
		Uri person_uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cur = this.getContentResolver().query(person_uri, new String[] { ContactsContract.Data.DISPLAY_NAME },
				null, null, null);
		if (cur != null && cur.moveToFirst()) {
			// could be more than 1 with same number...
			result = cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
		}
		if (cur != null) {
			cur.close();
		}
		if (result == null)
			return "";
		else
			return result;
	}

	/**
	 * Single read point for the cancel flag that MyObserver maintains from the category table.
	 */
	private boolean checkStatus() {
		return isSmsCancelled;
	}

	/**
	 * Turns a result string into user feedback. Failure, SUCCESS, FILE ALREADY EXISTS and FAIL set
	 * the SMS status and fall through to the banner and finished notification. Cancel, quota,
	 * empty inbox and account errors show a toast and return early. Credential and account errors
	 * also wipe local data through Utility.deleteAlldata. Unrecognized results return with no
	 * feedback at all.
	 */
	private void showNotification(String result) {
		// Any pending network or Wi-Fi pause notifications are cleared first, since the run has
		// reached an outcome.
		mIDriveNotificationHelper.cancelSpecialNotification(getApplicationContext());
		mNotificationHelper_networkchange.cancelSpecialNotification(getApplicationContext());
		String strMessage = null;
		String strFullSubscriptionDate = "";
		SharedPreferences.Editor editor = this
				.getSharedPreferences(Utility.getPreferenceNameWithUsername(this.getApplicationContext()),
						Activity.MODE_PRIVATE)
				.edit();
		int CurrentUploadingMOdule;
		// The statussms preference is written only when this module value is 3; otherwise only the
		// in-memory status changes.
		CurrentUploadingMOdule = Utility.getCurrentUploadingModule(mContext, 4);
		Locale locale = new Locale("en");
		Date d = new Date();
		// The timestamp appended to statussms uses English month abbreviations and a 12-hour clock
		// with AM/PM.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", locale);
		strFullSubscriptionDate = sdf.format(d);
		// null and empty are tested first, so the equalsIgnoreCase and contains calls below never
		// see null.
		if (result == null || result.equals("") || result.equalsIgnoreCase("Permission Disabled") || result
				.equals("unable to create directory")) {
			categoryStatusClass.setSms_status(getResources().getString(R.string.SMS_BACKUP_FAILED));
			strMessage = getResources().getString(R.string.SMS_BACKUP_FAILED);
			if (CurrentUploadingMOdule == 3) {
				editor.putString("statussms",
						getResources().getString(R.string.ERROR_BACKUP_FAILED) + " " + "("
								+ strFullSubscriptionDate + ")");
				editor.apply();
			}
		} else if (result.equalsIgnoreCase("SUCCESS")) {
			categoryStatusClass.setSms_status(getResources().getString(R.string.SMS_BACKEDUP));
			strMessage = getResources().getString(R.string.SMS_BACKEDUP);
			if (CurrentUploadingMOdule == 3) {
				editor.putString("statussms",
						getResources().getString(R.string.BACKED_UP) + " " + "("
								+ strFullSubscriptionDate + ")");
				editor.apply();
			}
		} else if (result.equalsIgnoreCase("FILE ALREADY EXISTS")) {
			categoryStatusClass.setSms_status(getResources().getString(R.string.SMS_BACKUP_UPDODATE));
			strMessage = getResources().getString(R.string.SMS_BACKUP_UPDODATE);
			if (CurrentUploadingMOdule == 3) {
				editor.putString("statussms",
						getResources().getString(R.string.BACKUP_UPDODATE) + " " + "("
								+ strFullSubscriptionDate + ")");
				editor.apply();
			}
		} else if (result.equalsIgnoreCase("Upload Cancelled")) {
			categoryStatusClass.setSms_status(getResources().getString(R.string.CANCELLED_SMS_BACKUP));
			if (CurrentUploadingMOdule == 3) {
				editor.putString("statussms",
						getResources().getString(R.string.CANCELLED_SMS_BACKUP) + " " + "("
								+ strFullSubscriptionDate + ")");
				editor.apply();
			}
			// The toast is posted through mHandler because onHandleIntent runs on a worker thread
			// without a looper.
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.CANCELLED_SMS_BACKUP, Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if (result.equalsIgnoreCase("FAIL")) {
			categoryStatusClass.setSms_status(getResources().getString(R.string.SMS_BACKUP_FAILED));
			strMessage = getResources().getString(R.string.SMS_BACKUP_FAILED);
			if (CurrentUploadingMOdule == 3) {
				editor.putString("statussms",
						getResources().getString(R.string.ERROR_BACKUP_FAILED) + " " + "("
								+ strFullSubscriptionDate + ")");
				editor.apply();
			}
		} else if (result.equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(mContext, getResources().getString(R.string.MESG_QUOTA_FULL), Toast.LENGTH_SHORT)
							.show();
				}
			});
			return;
		} else if (result.equalsIgnoreCase("No SMS")) {
			categoryStatusClass.setSms_status(getResources().getString(R.string.ERROR_SMS_EMPTY));
			if (CurrentUploadingMOdule == 3) {
				editor.putString("statussms",
						getResources().getString(R.string.ERROR_SMS_EMPTY) + " " + "("
								+ strFullSubscriptionDate + ")");
				editor.apply();
			}
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.ERROR_SMS_EMPTY, Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if (result.equalsIgnoreCase("invalid username or password")
				|| result.equalsIgnoreCase("INVALID PASSWORD")) {
			// A changed or invalid password wipes stored account data before telling the user.
			Utility.deleteAlldata(getApplicationContext());

			mHandler.post(new Runnable() {

				public void run() {
					Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if (result.contains("INVALID SERVER ADDRESS")) {
			// Asks the server-address lookup to run again with the stored username and password;
			// no notification is shown.
			HttpUtils.getServerAddress(settings.getString("username", ""), settings.getString("password", ""),
					getApplicationContext(), false);
			return;
		} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(getApplicationContext());
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT)
							.show();
				}
			});
			return;
		} else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
			Utility.deleteAlldata(getApplicationContext());
			mHandler.post(new Runnable() {

				public void run() {
					Toast.makeText(getApplicationContext(), R.string.accountnotyetconfigured, Toast.LENGTH_SHORT)
							.show();
				}
			});
			return;
		} else if (result.equalsIgnoreCase("you are trying to access a cancelled account.")) {
			Utility.deleteAlldata(getApplicationContext());
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.try_to_access_cancelled_account,
							Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if (result != null && result.contains("ACCOUNT IS BLOCKED")) {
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

				public void run() {
					Toast.makeText(getApplicationContext(), R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT)
							.show();
				}
			});
			return;
		} else {
			return;
		}
		// Reached only by the four branches above that set strMessage.
		Utility.changeShowBannerSettings(mContext);
		mIDriveNotificationHelper.showCCSCFinishedNotification(mContext, 4, strMessage);
	}

	/**
	 * Returns <filesDir>/sms, creating it if needed; null only when creation fails.
	 */
	private File getSMSDirectory() {
		File filesDir = getFilesDir();
		File subDir = new File(filesDir, "sms");
		if (!subDir.exists()) {
			if (subDir.mkdir()) {
				return subDir;
			} else {
				return null;
			}
		}
		return subDir;
	}

	/**
	 * Deletes every file in the sms directory (sms.xml and the zip) and asks for the directory
	 * itself to be removed when the VM exits. getSMSDirectory creates the directory if it is
	 * missing.
	 */
	private void deleteSMSZipFile() {
		File subDir = getSMSDirectory();
		if (subDir != null) {
			File[] children = subDir.listFiles();
			if (children != null)
				for (File child : children)
					child.delete();
			subDir.deleteOnExit();
		}
	}

	/**
	 * Sets upload status 1 on the row whose category name matches and which is the current upload;
	 * no other row changes.
	 */
	private void updateStausForChecking(int categoryType) {
		String where = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
				+ Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
		String[] whereArgs = new String[] { String.valueOf(categoryType), String.valueOf(1) };
		ContentValues cv = new ContentValues();
		cv.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 1);
		getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, cv, where, whereArgs);
	}

	/**
	 * Same selection as updateStausForChecking, but sets upload status 2.
	 */
	private void updateStausForUploading(int Module) {
		String where = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
				+ Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
		String[] whereArgs = new String[] { String.valueOf(Module), String.valueOf(1) };
		ContentValues cv = new ContentValues();
		cv.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 2);
		getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, cv, where, whereArgs);
	}

	/**
	 * Holds one listener; a new call replaces the previous one and null stops progress callbacks.
	 */
	public void addListener(UpdateProgressInterface updateProgressInterface) {
		this.updateProgressInterface = updateProgressInterface;
	}

	/**
	 * Both onChange overloads re-read the table, so the cancel flag is refreshed on any change
	 * under the category URI, on mHandlerThread.
	 */
	private class MyObserver extends ContentObserver {
		MyObserver(Handler handler) {
			super(handler);
		}

		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			isSMSCurrentUploadingCategory(mContext);
		}

		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
			isSMSCurrentUploadingCategory(mContext);
		}
	}

	/**
	 * The run counts as live only while a row exists with category 4, current flag 1 and upload
	 * status other than 3. Deleting that row, clearing its current flag or setting status 3 sets
	 * the cancel flag. A failed query leaves the flag unchanged.
	 */
	private void isSMSCurrentUploadingCategory(Context mContext) {

		Cursor mCursor = null;
		try {
			String strWhere = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
					+ Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ? AND "
					+ Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " <> ?";
			String strWhereArgs[] = { String.valueOf(4), String.valueOf(1), String.valueOf(3) };
			mCursor = mContext.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
					null, strWhere, strWhereArgs, null);
			isSmsCancelled = !(mCursor != null && mCursor.getCount() > 0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
		}

	}

	/**
	 * Second pass used after a dedup bucket is created: the same generate, check and upload steps
	 * as startSmsHandling, without the network gate, logout check or handleResult. The result is
	 * returned to startSmsUpload, which passes it back as its own result.
	 */
	private String startSmsHandlingDeviceDelete() {

		String result;
		if (ActivityCompat.checkSelfPermission(this, smsPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
			result = generateSmsXmlForUpload();
		} else {// permission not granted show No permission msg
			result = "Permission Disabled";
		}
		AppLogger.log(mContext, "start Sms Handling ---->" + result);
		if (result.equalsIgnoreCase("SUCCESS")) {
			boolean isFileExist = isFileExist();
			if (!checkStatus()) {
				if (isFileExist) {
					result = "FILE ALREADY EXISTS";
				} else {
					if (!checkStatus()) {
						result = startSmsUpload();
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
	 * Returns the category name of the first row flagged as current upload, or -1 when no such row
	 * exists or the query fails.
	 */
	int getCurrentlyUploadingCategory(Context mContext) {

		Cursor mCursor = null;
		int currentlyUploadingCategory = -1;
		try {
			String strWhere = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
			String strWhereArgs[] = { String.valueOf(1) };
			mCursor = mContext.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
					null, strWhere, strWhereArgs, null);
			if (mCursor != null && mCursor.getCount() > 0) {
				if (mCursor.moveToFirst()) {
					currentlyUploadingCategory = mCursor
							.getInt(mCursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
		}
		return currentlyUploadingCategory;
	}

	/**
	 * Returns the type of network currently used by the device.
	 *
	 * @return Integer - One of the constants below, or null if there is no active network.
	 * @see ConnectivityManager#TYPE_BLUETOOTH
	 * @see ConnectivityManager#TYPE_DUMMY
	 * @see ConnectivityManager#TYPE_ETHERNET
	 * @see ConnectivityManager#TYPE_MOBILE
	 * @see ConnectivityManager#TYPE_MOBILE_DUN
	 * @see ConnectivityManager#TYPE_MOBILE_HIPRI
	 * @see ConnectivityManager#TYPE_MOBILE_MMS
	 * @see ConnectivityManager#TYPE_MOBILE_SUPL
	 * @see ConnectivityManager#TYPE_WIFI
	 * @see ConnectivityManager#TYPE_WIMAX
	 */
	private Integer getNetworkType() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			// Boxing lets null stand for no active network; any exception also yields null.
			return networkInfo != null ? networkInfo.getType() : null;
		} catch (Exception ex) {

		}

		return null;
	}

	/**
	 * Returns whether the device is currently using wifi connection.
	 *
	 * @return True whether the device is using Wifi Connection.
	 */
	private boolean isCurrentlyUsingWifi() {

		Integer networkType = getNetworkType();
		// No active network counts as not on Wi-Fi.
		return networkType != null ? networkType.equals(ConnectivityManager.TYPE_WIFI) : false;
	}

	/**
	 * True only when the user's stored UploadMethod contains "data"; a missing preference reads as
	 * "" and gives false.
	 */
	private boolean shouldUploadInDataPlan() {

		SharedPreferences pref = getSharedPreferences(Utility.getPreferenceNameWithUsername(this),
				Context.MODE_PRIVATE);
		String strUploadMethod = pref.getString("UploadMethod", "");
		if (strUploadMethod.contains("data")) {
			return true;
		}
		return false;
	}

	/**
	 * Runs on the main thread for each connectivity broadcast and acts only while category 4 is
	 * the current upload. Online on cellular it either clears the pause and restarts the service,
	 * or pauses with the Wi-Fi notice when data use is off. On Wi-Fi it clears the pause and
	 * restarts; offline it pauses and shows the no-internet notice. Each startService queues one
	 * more intent, which re-checks the category before doing anything.
	 */
	private class NetworkChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				if (getCurrentlyUploadingCategory(mContext) == 4) {
					if (Utility.isOnline(getApplicationContext())) {
						if (isCurrentlyUsingWifi() == false) {
							if (shouldUploadInDataPlan()) {
								pauseUpload = false;
								getApplicationContext().startService(new Intent(getApplicationContext(),
										com.dordero.android.idriveonline.sms.MySmsService.class));
							} else {
								pauseUpload = true;
								if (mNotificationHelper_networkchange != null)
									mNotificationHelper_networkchange.createWifiCellularNotification(
											getApplicationContext(), PAUSE_REASON_ENABLE_CELLULAR);
							}
						} else {
							if (pauseUpload) {
								pauseUpload = false;
							} else {
								pauseUpload = false;
							}
							getApplicationContext().startService(new Intent(getApplicationContext(),
									com.dordero.android.idriveonline.sms.MySmsService.class));
						}

					} else {
						pauseUpload = true;

						if (mNotificationHelper_networkchange != null)
							mNotificationHelper_networkchange.createSpecialNotification(getApplicationContext(),
									PAUSE_REASON_NETWORK);
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Same decisions as NetworkChangeReceiver, run on the worker thread at the start of a backup.
	 * Offline it pauses without a notification, and on Wi-Fi it clears the pause without starting
	 * the service. If category 4 is not current, pauseUpload keeps its earlier value.
	 */
	private void networkCheck() {

		if (getCurrentlyUploadingCategory(mContext) == 4) {

			if (Utility.isOnline(getApplicationContext())) {
				if (isCurrentlyUsingWifi() == false) {
					if (shouldUploadInDataPlan()) {
						pauseUpload = false;
						// Cellular with data allowed also queues a new intent for this service,
						// which runs after the current one finishes.
						getApplicationContext().startService(new Intent(getApplicationContext(),
								com.dordero.android.idriveonline.sms.MySmsService.class));
					} else {
						pauseUpload = true;
						if (mNotificationHelper_networkchange != null)
							mNotificationHelper_networkchange.createWifiCellularNotification(getApplicationContext(),
									PAUSE_REASON_ENABLE_CELLULAR);
					}
				} else {
					pauseUpload = false;
				}

			} else {
				pauseUpload = true;
			}
		}
	}
}
