package com.dordero.android.idriveonline.util;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import com.facebook.login.LoginManager;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.services.SelectiveUploadHandler;
import com.dordero.android.localbackup.LocalBackupUploadHandler;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class Utility {
	public static boolean islogout = false;

	public static PowerManager _powerManagement;
	public static PowerManager.WakeLock _wakeLock;
	public static WifiManager.WifiLock _wifiLock;
	public static WifiManager wifiManager;

	public static ConcurrentHashMap<String, LocalBackupUploadHandler> runningThreads_local = null;	
	public static ConcurrentHashMap<String, SelectiveUploadHandler> runningThreads_selective = null;

	public static Hashtable<String, String> pathTableForDateTaken;
	public static Hashtable<String, String> pathTableForLastModifiedDate;
	public static Hashtable<String, String> pathTableForID;
	public static Hashtable<String, String> Image_idForupload;

	/**
	 * Computed once when the class loads.
	 */
	public static final String CAMERA_IMAGE_BUCKET_NAME = Environment.getExternalStorageDirectory().toString() + "/DCIM";

	/**
	 * Oldest capture first.
	 */
	public static final String DEFAULT_IMAGE_SORT_ORDER = "datetaken ASC";
	public static final String DEFAULT_VIDEO_SORT_ORDER = "datetaken ASC";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static byte[] iv;
	private static byte[] encryption;
	public static Set<String> FBset = new HashSet<String>();
	public static final AES encryptData = new AES("AES_KEY_PLACEHOLDER");

	/**
	 * Captured once at class load; a default verifier installed later is not seen by
	 * DO_NOT_VERIFY.
	 */
	private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	// Checks the host name against the certificate using the platform's verifier.
	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
		}
	};

	/**
	 * The value and the "ispvtkeyencrypted" flag go in one synchronous commit, so readers never
	 * see one without the other.
	 */
	public static void setEncryptedPvtKey(final Context mContext, final String str) {

		final SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		final String encryptedSrting = encryptData.encrypt(str);
		editor.putString("encpassword", encryptedSrting);
		editor.putBoolean("ispvtkeyencrypted", true);
		editor.commit();
	}

	public static String getDecryptedVAl(final Context mContext, final String encryptVal) {
		return encryptData.decrypt(encryptVal);
	}

	public static String getEncryptedVal(final Context mContext, final String decryptVal) {
		return encryptData.encrypt(decryptVal);
	}

	public static String getEncryptedVal(final String decryptVal) {
		return encryptData.encrypt(decryptVal);
	}

	/**
	 * A null or empty argument decrypts the value stored under "encpassword" instead. Synchronized
	 * so callers share the AES instance one at a time.
	 */
	public synchronized static String getDecryptedPvtKey(final Context mContext, final String _encryptedPwd) {

		String decryptPwd = "";
		if (_encryptedPwd == null || _encryptedPwd.equals("")) {

			final SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
			final String pvtKey = prefs.getString("encpassword", "");
			decryptPwd = encryptData.decrypt(pvtKey);
			return decryptPwd;
		} else if (_encryptedPwd != null && !_encryptedPwd.equals("")) {
			decryptPwd = encryptData.decrypt(_encryptedPwd);
			return decryptPwd;
		}
		return decryptPwd;

	}

	/**
	 * Checks the file on disk rather than asking SharedPreferences for it.
	 */
	public static boolean isPreferenceFileExists(final Context mContext) {

		final String path = "data/data/" + mContext.getPackageName() + "/shared_prefs/IDrivePrefFile.xml";

		final File file = new File(path);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With no stored username the name is just "IDrivePref_".
	 */
	public static String getPreferenceNameWithUsername(Context mContext) {
		final SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		return "IDrivePref_" + prefs.getString("username", "");
	}

	/**
	 * The flag is stored as the string "true"; a missing key or any other text, including "TRUE",
	 * means not exceeded.
	 */
	public static boolean isQuotaExceeded(Context mContext) {
		final SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		return prefs.getString("isquotafull", "false").equals("true");
	}

	public static boolean isSyncQuotaExceeded(Context mContext) {
		final SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		return prefs.getString("issyncquotafull", "false").equals("true");
	}

	/**
	 * Data is cleared and the main screen launched before the toast. With no unlink mode no
	 * message is shown; any mode other than "device_unlink" shows the account-canceled text.
	 */
	public static void deleteAlldataForUnlink(final Context mContext) {
		clearData(mContext);
		launchMainActivity(mContext);
		final String unlinkMode = IDriveApplication.getUnlinkMode();
		if (unlinkMode != null) {
			if (unlinkMode.equalsIgnoreCase("device_unlink"))
				Utility.showLongToast(mContext, mContext.getResources().getString(R.string.DEVICE_UNLINKED));
			else
				Utility.showLongToast(mContext, mContext.getResources().getString(R.string.ACC_CANCELED));
		}
	}

	/**
	 * A value that fails to parse stays 0.0. If both fail the result is true. If only the total
	 * fails, any positive used gives false. Example: "12" and "10" give false; "5" and "10" give
	 * true.
	 */
	public static boolean isAccountUpgradednew(Context mContext, String usedQuota, String totalQuota) {
		double used = 0.0,total=0.0;
		try{
			used = Double.valueOf(usedQuota);
			total = Double.valueOf(totalQuota);
		}catch (Exception e){
		}



		if (used > total)
			return false;
		else
			return true;
	}

	/**
	 * The first call stores the current used and total quota as a snapshot and reports false.
	 * Later calls report true and drop the snapshot once either value differs. Values are compared
	 * as strings, so "10" and "10.0" count as a change.
	 */
	public static boolean isAccountUpgraded(Context mContext, String usedQuota, String totalQuota) {

		final SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

		if (!prefs.contains("totalQuotaWhenQuotaExceeded")) {
			storeTotalQuotaWhenExceededIfNotExist(mContext, totalQuota, usedQuota);
			return false;
		}

		// The defaults cannot be reached because contains() was checked above; they only keep the
		// result non-null.
		String storedTotalQuota = prefs.getString("totalQuotaWhenQuotaExceeded", totalQuota);
		String storedUsedQuota = prefs.getString("usedQuotaWhenQuotaExceeded", usedQuota);

		if (!storedTotalQuota.equalsIgnoreCase(totalQuota)) {
			final SharedPreferences.Editor edit = prefs.edit();
			edit.remove("totalQuotaWhenQuotaExceeded");
			edit.remove("usedQuotaWhenQuotaExceeded");
			edit.commit();

			return true;

		} else if (storedUsedQuota.equalsIgnoreCase(usedQuota)) {
			return false;
		} else {
			final SharedPreferences.Editor edit = prefs.edit();
			edit.remove("totalQuotaWhenQuotaExceeded");
			edit.remove("usedQuotaWhenQuotaExceeded");
			edit.commit();

			return true;
		}

	}

	/**
	 * Same snapshot logic as isAccountUpgraded, kept under separate sync keys so the two quotas
	 * never reset each other.
	 */
	public static boolean isSyncAccountUpgraded(Context mContext, String usedQuota, String totalQuota) {

		final SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

		if (!prefs.contains("totalSyncQuotaWhenQuotaExceeded")) {
			final SharedPreferences.Editor edit = prefs.edit();
			edit.putString("totalSyncQuotaWhenQuotaExceeded", totalQuota);
			edit.putString("usedSyncQuotaWhenQuotaExceeded", usedQuota);
			edit.commit();

			return false;
		}

		String storedTotalQuota = prefs.getString("totalSyncQuotaWhenQuotaExceeded", totalQuota);
		String storedUsedQuota = prefs.getString("usedSyncQuotaWhenQuotaExceeded", usedQuota);

		if (!storedTotalQuota.equalsIgnoreCase(totalQuota)) {
			final SharedPreferences.Editor edit = prefs.edit();
			edit.remove("totalSyncQuotaWhenQuotaExceeded");
			edit.remove("usedSyncQuotaWhenQuotaExceeded");
			edit.commit();

			return true;

		} else if (storedUsedQuota.equalsIgnoreCase(usedQuota)) {
			return false;
		} else {
			final SharedPreferences.Editor edit = prefs.edit();
			edit.remove("totalSyncQuotaWhenQuotaExceeded");
			edit.remove("usedSyncQuotaWhenQuotaExceeded");
			edit.commit();

			return true;
		}

	}

	public static void storeTotalQuotaWhenExceededIfNotExist(Context mContext, String totalQuota, String usedQuota) {

		final SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putString("totalQuotaWhenQuotaExceeded", totalQuota);
		edit.putString("usedQuotaWhenQuotaExceeded", usedQuota);
		edit.commit();

	}

	public static boolean isLogin(Context mContext) {

		final SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

		String UserName = prefs.getString("username", "");

		if (UserName == null || UserName.equalsIgnoreCase(""))
			return false;

		// A stored username shorter than four characters counts as logged out.
		if (UserName.length() < 4)
			return false;

		return true;

	}

	public static boolean whetherDeviceSupportsSim(Context mContext) {
		boolean isDeviceSupport = false;
		TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager.isSmsCapable()) {
			isDeviceSupport = true;
		} else {
			telManager.getPhoneType();
		}
		telManager = null;
		return isDeviceSupport;
	}

	// Checks whether any thumbnails exist in imported files.
	public static boolean isThumbExist(final Context context, String cxtName, String type) {
		FileInfoDB fileinfodb = new FileInfoDB(context);
		SyncFileInfoDB syncfileinfodb = new SyncFileInfoDB(context);
		SearchInfoDB searchInfoDB = new SearchInfoDB(context);
		FavInfoDB favInfoDB = new FavInfoDB(context);
		
		boolean found = false;
		try {
			// Type matches case-insensitively; an unknown type or any lookup failure gives false.
			// cxtName is used only for "file" and "sync".
			if (type.equalsIgnoreCase("file"))
				found = fileinfodb.isThumbPresent(cxtName);		
			else if (type.equalsIgnoreCase("sync"))
				found = syncfileinfodb.isThumbPresent(cxtName);
			else if (type.equalsIgnoreCase("search"))
				found = searchInfoDB.isThumbPresent();	
			else if (type.equalsIgnoreCase("shortcut"))
				found = favInfoDB.isThumbPresent();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		favInfoDB = null;
		searchInfoDB = null;
		syncfileinfodb = null;
		fileinfodb = null;
		return found;
	}

	public static boolean isThumbExist_file(final Context context, String fullpathname, String Filename) {
		FileInfoDB fileinfodb = new FileInfoDB(context);

		boolean found = false;
		try {
			found = fileinfodb.isThumbPresent_file(fullpathname, Filename);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		fileinfodb = null;
		return found;
	}

	public static boolean isphonefolder(final Context context, String folderPath) {
		FileInfoDB fileinfodb = new FileInfoDB(context);

		boolean found = false;
		try {
			found = fileinfodb.isPhoneFolder(folderPath);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		fileinfodb = null;
		return found;
	}

	/**
	 * No connectivity service or no active network counts as offline.
	 */
	public static boolean isOnline(Context context) {
		NetworkInfo info = null;
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			info = cm.getActiveNetworkInfo();
		}

		if (info == null)
			return false;
		else
			return info.isConnected();
	}

	/**
	 * Checks network connection by requesting an endpoint that answers with 204;
	 * falls back to isOnline on failure.
	 */
	public static boolean isOnline1(Context context) {
		// Counts as online only for a 204 with an empty body. Redirects are not followed, so a 302
		// or a 200 page from a network login screen gives false. Any exception, including the one
		// thrown when this runs on the main thread, falls back to isOnline, which checks only the
		// local connection state.
		HttpURLConnection conn = null;
		try {
			boolean result = false;
			URL url = new URL("http://clients3.google.com/generate_204");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "Android");
			conn.setRequestProperty("Connection", "close");
			conn.setInstanceFollowRedirects(false);
			conn.setUseCaches(false);
			// Only the connect wait is bounded, at 60 seconds; reading the response has no timeout
			// set here.
			conn.setConnectTimeout(60000);
			conn.connect();
			if (conn.getResponseCode() == 204 && conn.getContentLength() == 0)
				result = true;
			return result;
		} catch (IOException e) {
			return isOnline(context.getApplicationContext());
		} catch (Exception e) {
			return isOnline(context.getApplicationContext());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Returns true if the upload category table has any entries.
	 */
	public static boolean isUploadingModule(Context context) {
		// Any row in the upload category table means true; a failed or empty query gives false.
		Cursor cur = null;
		try {
			String sort_condition = Constants.UPLOAD_CATEGORY_COL_NAME + "," + Constants.UPLOAD_CATEGORY_COL_FROM_MODULE;
			cur = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, null, null, sort_condition);
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();		
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		return false;
	}

	public static boolean isInternetAvailable(Context mContext) {

		final boolean valueReturn[] = new boolean[1];

		try {
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {

					NetworkCheckTask m_NetworkCheckTask = new NetworkCheckTask();
					try {
						valueReturn[0] = m_NetworkCheckTask.execute("http://www.google.com/").get();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return valueReturn[0];
	}

	/**
	 * No active network gives false rather than an error.
	 */
	public static boolean isCurrentlyUsingMobileData(Context mContext) {
		Integer networkType = getNetworkType(mContext);
		return networkType != null ? networkType.equals(ConnectivityManager.TYPE_MOBILE) : false;
	}

	public static boolean isCurrentlyUsingWifi(Context mContext) {
		Integer networkType = getNetworkType(mContext);
		return networkType != null ? networkType.equals(ConnectivityManager.TYPE_WIFI) : false;
	}

	/*
	 * Returns the type of the active network, or null if there is none.
	 */
	private static Integer getNetworkType(Context mContext) {
		NetworkInfo info = null;
		final ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			info = cm.getActiveNetworkInfo();
		}

		if (info != null) {
			return info.getType();
		} else {
			return null;
		}
	}

// Facebook logout function
	public static void fbLogout(Context con) {
		try {
			LoginManager.getInstance().logOut();
		} catch (Exception e) {
		}
	}

	/**
	 * Removes the stored request token and secret in one commit; failures are ignored.
	 */
	public static void twitterLogout(Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile",
					Context.MODE_PRIVATE);
			final SharedPreferences.Editor edit = prefs.edit();

			edit.remove("request_token");
			edit.remove("request_secret");

			edit.commit();
		} catch (Exception e) {

		}
	}

	public static boolean checkScreenSizeIsAboveSenenInchOrNot(Activity currentActivity) {


		DisplayMetrics dm = new DisplayMetrics();
		currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;
		int height = dm.heightPixels;
		float wi = width / dm.xdpi;
		// Physical size from pixels divided by dots per inch. Example: 1200x1920 at 213 dpi is
		// about 5.63 by 9.01 inches, a diagonal near 10.6, so true.
		float hi = height / dm.ydpi;
		float x = wi * wi;
		float y = hi * hi;
		double screenInches = Math.sqrt(x + y);
		if (screenInches >= 7.0)
			return true;
		else
			return false;
	}

	public static boolean isTabletDevice(Context context) {
		Configuration myConfig = context.getResources().getConfiguration();
		try {
			final String API_METHOD = "isLayoutSizeAtLeast";

			// Called by reflection; if the method cannot be found or invoked, the device is
			// treated as not a tablet.
			final Method method = myConfig.getClass().getMethod(API_METHOD, int.class);
			final Integer Arg_Value = Configuration.SCREENLAYOUT_SIZE_XLARGE;
			Boolean isXLarge = (Boolean) method.invoke(myConfig, Arg_Value);
			Boolean isLarge = (Boolean) method.invoke(myConfig, Configuration.SCREENLAYOUT_SIZE_LARGE);

			// Extra-large screens are always tablets; large screens defer to the isTabletDevice
			// resource so it can differ per configuration.
			if (isXLarge) {
				return true;
			} else if (isLarge) {
				return context.getResources().getBoolean(R.bool.isTabletDevice);
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * close the application forcefully
	 */
	public static void forceClose() {
		// Kills this process directly, so no activity or service lifecycle callbacks run.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	

	/**
	 * The list needs at least 18 entries in this fixed column order, or get() throws before the
	 * try. Exactly 20 entries also sets upload status and source path; 19 or more than 20 ignores
	 * the extras. Insert failures are swallowed.
	 */
	public static void insertDataToFileInfo(ArrayList<String> list, Context ctx) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("filename", list.get(0));
		initialValues.put("filetype", list.get(1));
		initialValues.put("contentlength", list.get(2));
		initialValues.put("referencefolder", list.get(3));
		initialValues.put("version", list.get(4));
		initialValues.put("lastmodifieddate", list.get(5));
		initialValues.put("insertiondate", list.get(6));
		initialValues.put("isshortcut", list.get(7));
		initialValues.put("hasthumbnail", list.get(8));

		initialValues.put("isdevice", list.get(9));
		initialValues.put("iscurrentdevice", list.get(10));
		initialValues.put("devicetype", list.get(11));
		initialValues.put("devicename", list.get(12));
		initialValues.put("devicereferencepath", list.get(13));
		initialValues.put("savedate", list.get(14));
		initialValues.put("capturedate", list.get(15));
		initialValues.put("device_id_byserver", list.get(16));
		initialValues.put("chk", list.get(17));	
		if(list.size() == 20) {
			initialValues.put("uploadstatus", list.get(18));
			initialValues.put("filesrcpath", list.get(19));
		} 
	
		FileInfoDB fileinfodb = new FileInfoDB(ctx);
		try
		{
			fileinfodb.insertFileInfo(initialValues);
		}catch(Exception er)
		{}
		finally
		{
			initialValues = null;
			fileinfodb = null;
		}
	}
	

	/**
	 * Uses a different layout from insertDataToFileInfo: index 16 is issyncthumb, 17 the server
	 * device id and 18 chk, so 19 entries are needed. Only capturedate may be null; any other null
	 * throws, is printed, and nothing is inserted.
	 */
	public static void insertDataToSearchInfo1(ArrayList<String> list, Context ctx) {
		SearchInfoDB searchinfodb;
		try {

			ContentValues initialValues = new ContentValues();
			initialValues.put("filename", list.get(0).toString());
			initialValues.put("filetype", list.get(1).toString());
			initialValues.put("contentlength", list.get(2).toString());
			initialValues.put("referencefolder", list.get(3).toString());
			initialValues.put("version", list.get(4).toString());
			initialValues.put("lastmodifieddate", list.get(5).toString());
			initialValues.put("insertiondate", list.get(6).toString());
			initialValues.put("isshortcut", list.get(7).toString());
			initialValues.put("hasthumbnail", list.get(8).toString());

			initialValues.put("isdevice", list.get(9).toString());
			initialValues.put("iscurrentdevice", list.get(10).toString());
			initialValues.put("devicetype", list.get(11).toString());
			initialValues.put("devicename", list.get(12).toString());
			initialValues.put("devicereferencepath", list.get(13).toString());
			initialValues.put("savedate", list.get(14).toString());
			if (list.get(15) != null)
				initialValues.put("capturedate", list.get(15).toString());
			else
				initialValues.put("capturedate", "");
			initialValues.put("issyncthumb", list.get(16).toString());
			initialValues.put("device_id_byserver", list.get(17).toString());
			initialValues.put("chk", list.get(18).toString());
			searchinfodb = new SearchInfoDB(ctx);
			searchinfodb.insertToSearchInfoTable(initialValues);
			initialValues = null;

		} catch (Exception ee) {
			ee.printStackTrace();
		} finally {
			searchinfodb = null;
		}

	}

	public static void insertDataToFileInfoOtherFiles(ArrayList<String> list, Context ctx, String internalfolderName,String filePath) {
		ContentValues[] foldercontentValueArray = new ContentValues[2];

		ContentValues initialValues = new ContentValues();
		initialValues.put("filename", list.get(0));
		initialValues.put("filetype", list.get(1));
		initialValues.put("contentlength", list.get(2));
		initialValues.put("referencefolder", list.get(3));
		initialValues.put("version", list.get(4));
		initialValues.put("lastmodifieddate", list.get(5));
		initialValues.put("insertiondate", list.get(6));
		initialValues.put("isshortcut", list.get(7));
		initialValues.put("hasthumbnail", list.get(8));

		initialValues.put("isdevice", list.get(9));
		initialValues.put("iscurrentdevice", list.get(10));
		initialValues.put("devicetype", list.get(11));
		initialValues.put("devicename", list.get(12));
		initialValues.put("devicereferencepath", list.get(13));
		initialValues.put("savedate", list.get(14));
		initialValues.put("capturedate", list.get(15));
		initialValues.put("device_id_byserver", list.get(16));
		initialValues.put("chk", list.get(17));
		if(list.size() == 20) {
			initialValues.put("uploadstatus", list.get(18));
			initialValues.put("filesrcpath", list.get(19));
		} 	
		
		foldercontentValueArray[0] = initialValues;

		// insert folder information for filename
		ContentValues fileContentValues = new ContentValues();

		// Two rows go in one bulkInsert: the file itself and a row for the folder named by
		// internalfolderName. For "/Internal Storage/DCIM" the folder row gets filename "DCIM" and
		// referencefolder "/Internal Storage/DCIM"; for "/Internal Storage" it gets "Internal
		// Storage" and "/". A name ending in "/" gives an empty filename.
		String sourcePath = internalfolderName.substring(internalfolderName.lastIndexOf("/") + 1);

		if (!internalfolderName.endsWith("/"))
			internalfolderName = internalfolderName + "/";

		//Reference path of direct sub folders will go as '/'.
		String parentFolder = internalfolderName.substring(0, internalfolderName.lastIndexOf("/"));
		if (parentFolder.equals("/Internal Storage") || parentFolder.equals("/External Storage")) {
			parentFolder = "/";
		}

		// insert other info for FileName Folder
		fileContentValues.put("filename", sourcePath);
		// The folder row uses fixed markers ("0" type, "-" size and version, "N" thumbnail, "NA"
		// chk) and copies only dates and device fields from the file's list, so the list layout
		// must match insertDataToFileInfo.
		fileContentValues.put("filetype", "0");
		fileContentValues.put("contentlength", "-");
		fileContentValues.put("referencefolder", parentFolder);
		fileContentValues.put("version", "-");
		fileContentValues.put("lastmodifieddate", list.get(5));
		fileContentValues.put("insertiondate", list.get(6));
		fileContentValues.put("isshortcut", "0");
		fileContentValues.put("hasthumbnail", "N");
		fileContentValues.put("isdevice", list.get(9));
		fileContentValues.put("iscurrentdevice", list.get(10));
		fileContentValues.put("devicetype", list.get(11));
		fileContentValues.put("devicename", sourcePath);
		fileContentValues.put("devicereferencepath", list.get(13));
		fileContentValues.put("savedate", list.get(14));
		fileContentValues.put("capturedate", list.get(15));

		fileContentValues.put("device_id_byserver", list.get(16));
		fileContentValues.put("chk", "NA");
		if(list.size() == 20) {
			initialValues.put("uploadstatus", list.get(18));
			initialValues.put("filesrcpath", filePath);		
		} 
		
		foldercontentValueArray[1] = fileContentValues;
		
		ctx.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE, foldercontentValueArray);
	}

}
