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
import app.upload2.SelectiveUpload;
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

import android.content.ContextWrapper;
import android.database.DatabaseUtils;
import android.database.SQLException;
import java.util.HashMap;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;
import androidx.exifinterface.media.ExifInterface;
import androidx.work.WorkManager;
import com.dordero.android.idriveonline.activities.LauncherActivity;
import com.dordero.android.idriveonline.download.DownloadInfoDB;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.services.GetPlacesJobIntentService;
import com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService;
import com.dordero.android.jobIntentService.PnsJobIntentService;
import com.dordero.android.jobIntentService.SyncFileUploadJobIntentService;
import com.dordero.android.localbackup.LocalBackupDownloadInfoDB;
import com.dordero.android.localbackup.LocalBackupDownloadService;
import com.dordero.android.localbackup.LocalBackupUploadService;
import com.dordero.android.localbackup.UtilityLocalBackupAll;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import com.dordero.android.localbackup.LocalBackupUploadInfoDB;
import android.util.Log;
import android.content.ContentResolver;
import android.os.Build;
import com.dordero.android.idriveonline.cursorloader.SortCursor;
import com.dordero.android.idriveonline.offline.OfflineInfoDB;
import java.util.Collections;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.AsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import de.jockels.open.Environment2;
import java.util.Vector;
import android.content.ContentUris;
import android.provider.ContactsContract;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.dordero.android.idriveonline.phone.ContactDetails;
import com.dordero.android.idriveonline.phone.EmailDetails;
import com.dordero.android.idriveonline.phone.PhoneDetails;
import com.dordero.android.localbackup.LocalDriveInfoDB;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.dordero.android.idriveonline.Task.InternetAvailableOrNotTask;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import android.content.pm.ActivityInfo;
import android.view.inputmethod.InputMethodManager;
import app.security.ChainTrustManager;
import com.dordero.android.idriveonline.ssl.TLSSocketFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import android.net.http.X509TrustManagerExtensions;
import com.dordero.android.workmanager.UtilityWorkManager;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import android.app.NotificationChannel;
import android.provider.Settings;
import com.dordero.android.idriveonline.download.IDriveRestoreNotificationHelper;
import com.dordero.android.idriveonline.upload.IDriveNotificationHelper;
import permission.PermissionChecker;
import permission2.PermissionType;
import android.annotation.SuppressLint;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import java.lang.reflect.Field;

public class Utility {
	public static boolean islogout = false;
	/**
	 * True while the file list shows the Sync folder rather than the backup drive.
	 */
	public static boolean isSyncListing = false;

	public static PowerManager _powerManagement;
	public static PowerManager.WakeLock _wakeLock;
	public static WifiManager.WifiLock _wifiLock;
	public static WifiManager wifiManager;

	public static ConcurrentHashMap<String, LocalBackupUploadHandler> runningThreads_local = null;	
	public static ConcurrentHashMap<String, SelectiveUpload> runningThreads_selective = null;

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
		final String unlinkMode = IDriveApplication.getCurrentUserId();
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
			new Runnable() {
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
			}.run();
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


	public static void insertDataToSyncFileInfo(ArrayList<String> fileInfo,
			Context context) {
		ContentValues valuesForReplace = new ContentValues();

		valuesForReplace.put("filename", fileInfo.get(0));
		valuesForReplace.put("filetype", fileInfo.get(1));
		valuesForReplace.put("contentlength", fileInfo.get(2));
		valuesForReplace
				.put("referencefolder", fileInfo.get(3));
		valuesForReplace.put("version", fileInfo.get(4));
		valuesForReplace.put("lastmodifieddate", fileInfo.get(5));
		valuesForReplace.put("insertiondate", fileInfo.get(6));
		valuesForReplace.put("isshortcut", fileInfo.get(7));
		valuesForReplace.put("hasthumbnail", fileInfo.get(8));
		valuesForReplace.put("isdevice", fileInfo.get(9));
		valuesForReplace.put("iscurrentdevice", fileInfo.get(10));
		valuesForReplace.put("devicetype", fileInfo.get(11));
		valuesForReplace.put("devicename", fileInfo.get(12));
		valuesForReplace.put("devicereferencepath", fileInfo.get(13));

		// Index 14 is never read here; capturedate and chk come from 15 and 16, so the list needs
		// at least 17 entries.
		valuesForReplace.put("capturedate", fileInfo.get(15));
		valuesForReplace.put("chk", fileInfo.get(16));
		// The upload fields are added only when the list has exactly 19 entries. 17, 18 or 20
		// entries skip them silently.
		if (fileInfo.size() == 19) {
			valuesForReplace.put("uploadstatus", fileInfo.get(17));
			valuesForReplace.put("filesrcpath", fileInfo.get(18));
		}

		SyncFileInfoDB syncInfoDB = new SyncFileInfoDB(context);
		// Insert failures are swallowed, so the caller cannot tell whether the row was written.
		try {
			syncInfoDB.insertFileInfo(valuesForReplace);
		} catch (Exception e) {
		}
	}

	public static void insertDataToSyncFileInfoOtherFiles(
			ArrayList<String> fileInfo, Context context, String folderpath,
			String filepath) {
		// Row 0 is the file itself, and row 1 is the folder entry built from folderpath.
		ContentValues[] valuesForReplace = new ContentValues[2];
		ContentValues valuesForReplace1 = new ContentValues();

		valuesForReplace1.put("filename", fileInfo.get(0));
		valuesForReplace1.put("filetype", fileInfo.get(1));
		valuesForReplace1.put("contentlength", fileInfo.get(2));
		valuesForReplace1
				.put("referencefolder", fileInfo.get(3));
		valuesForReplace1.put("version", fileInfo.get(4));
		valuesForReplace1.put("lastmodifieddate", fileInfo.get(5));
		valuesForReplace1.put("insertiondate", fileInfo.get(6));
		valuesForReplace1.put("isshortcut", fileInfo.get(7));
		valuesForReplace1.put("hasthumbnail", fileInfo.get(8));
		valuesForReplace1.put("isdevice", fileInfo.get(9));
		valuesForReplace1.put("iscurrentdevice", fileInfo.get(10));
		valuesForReplace1.put("devicetype", fileInfo.get(11));
		valuesForReplace1.put("devicename", fileInfo.get(12));
		valuesForReplace1.put("devicereferencepath", fileInfo.get(13));
		valuesForReplace1.put("capturedate", fileInfo.get(15));
		valuesForReplace1.put("chk", fileInfo.get(16));

		if (fileInfo.size() == 19) {
			valuesForReplace1.put("uploadstatus", fileInfo.get(17));
			valuesForReplace1.put("filesrcpath", fileInfo.get(18));
		}

		valuesForReplace[0] = valuesForReplace1;

		// second row describes the folder entry derived from folderpath
		ContentValues valuesForReplace2 = new ContentValues();
		String[] filename = new String[1];
		String[] filepath1 = new String[1];
		// folderpath must contain "/". Without one, lastIndexOf gives -1 and substring(0, -1)
		// throws. For "/Photos/Trip" the folder row gets the name "Trip" under "/Photos". For
		// "/Photos" the parent part is empty and becomes "/".
		filename[0] = folderpath.substring(folderpath.lastIndexOf("/") + 1);
		filepath1[0] = folderpath.substring(0, folderpath.lastIndexOf("/"));
		if (filepath1[0].isEmpty()) {
			filepath1[0] = "/";
		}
		valuesForReplace2.put("filename", filename[0]);
		valuesForReplace2.put("filetype", "0");
		valuesForReplace2.put("contentlength", "-");
		valuesForReplace2
				.put("referencefolder", filepath1[0]);
		valuesForReplace2.put("version", "-");
		// The folder row copies dates, device flags and capture date from the file. Its filename
		// and devicename both come from the last segment of folderpath.
		valuesForReplace2.put("lastmodifieddate", fileInfo.get(5));
		valuesForReplace2.put("insertiondate", fileInfo.get(6));
		valuesForReplace2.put("isshortcut", "0");
		valuesForReplace2.put("hasthumbnail", "N");
		valuesForReplace2.put("isdevice", fileInfo.get(9));

		valuesForReplace2.put("iscurrentdevice", fileInfo.get(10));
		valuesForReplace2.put("devicetype", "0");
		valuesForReplace2.put("devicename", filename[0]);
		valuesForReplace2.put("devicereferencepath", fileInfo.get(13));
		valuesForReplace2.put("capturedate", fileInfo.get(15));
		valuesForReplace2.put("chk", "NA");
		if (fileInfo.size() == 19) {
			valuesForReplace2.put("uploadstatus", "");
			valuesForReplace2.put("filesrcpath", filepath);
		}
		valuesForReplace[1] = valuesForReplace2;
		// Both rows go in one bulkInsert call. The call sits outside any try, so a provider
		// failure reaches the caller, unlike the other insert helpers here.
		context.getContentResolver().bulkInsert(
				MyIDriveOnlineProvider.CONTENT_URI_SYNC_FILE_INFO_TABLE,
				valuesForReplace);

	}

	public static void insertDataToShareInfo(ArrayList<String> fileInfo,
			Context context) {

		ContentValues valuesForReplace = new ContentValues();

		// Share rows need 16 entries in their own layout: index 7 is refrencepathshare and 14 is
		// device_id_byserver. A null entry throws before the insert.
		valuesForReplace.put("filename", fileInfo.get(0).toString());
		valuesForReplace.put("filetype", fileInfo.get(1).toString());
		valuesForReplace.put("contentlength", fileInfo.get(2).toString());
		valuesForReplace
				.put("referencefolder", fileInfo.get(3).toString());
		valuesForReplace.put("version", fileInfo.get(4).toString());
		valuesForReplace.put("lastmodifieddate", fileInfo.get(5).toString());
		valuesForReplace.put("insertiondate", fileInfo.get(6).toString());
		valuesForReplace.put("refrencepathshare", fileInfo.get(7).toString());
		valuesForReplace.put("hasthumbnail", fileInfo.get(8).toString());
		valuesForReplace.put("isdevice", fileInfo.get(9).toString());
		valuesForReplace.put("iscurrentdevice", fileInfo.get(10).toString());
		valuesForReplace.put("devicetype", fileInfo.get(11).toString());
		valuesForReplace.put("devicename", fileInfo.get(12).toString());
		valuesForReplace.put("devicereferencepath", fileInfo.get(13).toString());
		valuesForReplace.put("device_id_byserver", fileInfo.get(14).toString());
		valuesForReplace.put("chk", fileInfo.get(15).toString());

		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		try {
			shareInfoDB.insertFileInfo(valuesForReplace);
		} catch (Exception e) {
		}

	}

	public static boolean isRootPhoneFolder(Context context, String fileName) {

		boolean isValid = false;
		FileInfoDB fileInfoDB = new FileInfoDB(context);
		try {
			// Any DB error is swallowed and reported as false.
			isValid = fileInfoDB.isPhoneFolder(fileName);
		} catch (Exception e) {
		}

		return isValid;

	}

	public static boolean isRootPhoneFolder_Shortcut(String fileName,
			ArrayList<Hashtable<String, String>> alfav) {

		boolean isValid = false;

		isValid = isPhone(fileName, alfav);

		return isValid;

	}

	public static boolean isRootPhoneShareFolder(Context context,
			String fileName) {

		boolean isValid = false;
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		try {
			isValid = shareInfoDB.isPhoneFolder(fileName);
		} catch (Exception e) {
		}

		return isValid;

	}

	public static int getsharefilecount(Context context) {

		int cursor_type;
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		try {
			// 0 is also returned on failure, so an error looks the same as an empty table.
			cursor_type = shareInfoDB.getfile_folderCount();
		} catch (Exception e) {
			cursor_type = 0;
		}
		return cursor_type;
	}

	public static String getshareRefrencepath_share(Context context,
			String path_share, String pathtest) {

		String filelocation = "";
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		try {
			filelocation = shareInfoDB.getRefrencePath_share(
					path_share, pathtest);
			// The caller's pathtest is kept when the lookup gives null or "". When the lookup
			// throws, "" is returned instead.
			if (filelocation != null) {
				if (!filelocation.equalsIgnoreCase("")) {
					pathtest = filelocation;
				}
			}
		} catch (Exception e) {
			pathtest = filelocation;
		}
		return pathtest;
	}

	public static String getshareRefrencepath(Context context, String deviceId,
			String referencefoldervalue) {

		String filelocation = "";
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		try {
			filelocation = shareInfoDB.getRefrencePath(
					deviceId, referencefoldervalue);
			// A null or empty lookup maps to the root "/". If the lookup throws, "" is returned.
			if (filelocation == null || filelocation.equalsIgnoreCase("")) {
				filelocation = "/";
			}
		} catch (Exception e) {
		}
		return filelocation;
	}

	public static void insertDataToFileInfoForNewFolder(
			ArrayList<String> folder_data, Context context, boolean isfromSync) {

		ContentValues valuesForReplace = new ContentValues();

		// Folder lists use their own order, unlike the fileInfo lists above. A null entry makes
		// toString() throw before anything is written.
		valuesForReplace.put("hasthumbnail", folder_data.get(0).toString());
		valuesForReplace.put("devicereferencepath", folder_data.get(1)
				.toString());
		valuesForReplace
				.put("referencefolder", folder_data.get(2).toString());
		valuesForReplace.put("insertiondate", folder_data.get(3).toString());
		valuesForReplace.put("contentlength", folder_data.get(4).toString());
		valuesForReplace.put("lastmodifieddate", folder_data.get(5).toString());
		valuesForReplace.put("version", folder_data.get(6).toString());
		valuesForReplace.put("isdevice", folder_data.get(7).toString());
		valuesForReplace.put("devicename", folder_data.get(8).toString());
		valuesForReplace.put("iscurrentdevice", folder_data.get(9).toString());
		valuesForReplace.put("filename", folder_data.get(10).toString());
		valuesForReplace.put("devicetype", folder_data.get(11).toString());
		valuesForReplace.put("filetype", folder_data.get(12).toString());
		valuesForReplace.put("isshortcut", folder_data.get(13).toString());

		// Sync folders need 15 entries (0 to 14) and store index 14 as capturedate. The other
		// branch needs 17 entries and stores index 14 as savedate instead.
		if (isfromSync) {
			valuesForReplace
					.put("capturedate", folder_data.get(14).toString());
			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				syncFileInfoDB.insertFileInfo(valuesForReplace);
			} catch (Exception e) {
			}
		} else {
			valuesForReplace.put("savedate", folder_data.get(14).toString());
			valuesForReplace.put("capturedate", folder_data.get(15).toString());
			// There is no toString() here, so a null server device id is stored as null instead of
			// throwing.
			valuesForReplace.put("device_id_byserver", folder_data.get(16));

			FileInfoDB fileInfoDB = new FileInfoDB(context);

			try {
				fileInfoDB.insertFileInfo(valuesForReplace);
			} catch (Exception e) {
			}

		}

	}

	public static void insertToFileInfoDBForCopy(
			HashMap<String, String> selectedFileProp, Context context,
			boolean isSyncFile) {

		ContentValues valuesForReplace = new ContentValues();

		// These six keys go through toString() and must be present, or a NullPointerException
		// escapes before any insert. The remaining keys may be missing and are stored as null.
		valuesForReplace.put("hasthumbnail",
				selectedFileProp.get("hasthumbnail").toString());
		valuesForReplace.put("devicereferencepath",
				selectedFileProp.get("devicereferencepath").toString());
		valuesForReplace.put("referencefolder",
				selectedFileProp.get("referencefolder").toString());
		valuesForReplace.put("insertiondate",
				selectedFileProp.get("insertiondate"));
		valuesForReplace.put("contentlength",
				selectedFileProp.get("contentlength").toString());
		valuesForReplace.put("lastmodifieddate",
				selectedFileProp.get("lastmodifieddate").toString());
		valuesForReplace.put("version", selectedFileProp.get("version"));
		valuesForReplace.put("isdevice", selectedFileProp.get("isdevice"));
		valuesForReplace.put("devicename",
				selectedFileProp.get("devicename"));

		valuesForReplace.put("iscurrentdevice",
				selectedFileProp.get("iscurrentdevice").toString());
		valuesForReplace
				.put("filename", selectedFileProp.get("filename"));
		valuesForReplace.put("devicetype",
				selectedFileProp.get("devicetype"));
		valuesForReplace.put("filetype", selectedFileProp.get("filetype"));
		valuesForReplace.put("isshortcut",
				selectedFileProp.get("isshortcut"));
		valuesForReplace.put("capturedate",
				selectedFileProp.get("capturedate"));
		valuesForReplace.put("chk", selectedFileProp.get("chk"));

		if (isSyncFile) {

			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				syncFileInfoDB.insertFileInfo(valuesForReplace);
			} catch (SQLException e) {
				System.out.println("error sqllite db:::" + e);
			} catch (Exception e) {

				System.out.println("error sqllite db:::" + e);
			}
		} else {
			valuesForReplace.put("savedate",
					selectedFileProp.get("savedate"));
			valuesForReplace.put("capturedate",
					selectedFileProp.get("capturedate"));

			FileInfoDB fileInfoDB = new FileInfoDB(context);

			try {
				fileInfoDB.insertFileInfo(valuesForReplace);
			} catch (Exception e) {
			}

		}

	}

	public static void updatedbForStar(String value, String fileName,
			String referencePath, Context context, String isfromSyncFiles) {

		ContentValues valuesForReplace = new ContentValues();
		// One trailing slash is dropped but the root is kept: "/Docs/" becomes "/Docs", and "/"
		// stays "/".
		if (referencePath.length() > 1 && referencePath.endsWith("/")) {
			referencePath = referencePath.substring(0,
					referencePath.length() - 1);
		}

		// Only the exact string "1" selects the sync table. Any other value updates FileInfoDB,
		// and null throws before the try.
		if (isfromSyncFiles.equals("1")) {

			try {
				valuesForReplace.put("isshortcut", value);
				SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
				syncFileInfoDB.updateFileDetails(valuesForReplace,
						referencePath, fileName);

			} catch (Exception e) {
			}

		} else {
			try {
				valuesForReplace.put("isshortcut", value);
				FileInfoDB fileInfoDB = new FileInfoDB(context);
				fileInfoDB.updateFileDetails(valuesForReplace, referencePath,
						fileName);
			} catch (Exception e) {
			}
		}

	}

	public static void removefavdbForStar(String value, String fileName,
			String referencePath, Context context, String param) {

		FavInfoDB favInfoDB = new FavInfoDB(context);

		// This follows the same trailing-slash rule as updatedbForStar; param is passed through
		// unchanged.
		if (referencePath.length() > 1 && referencePath.endsWith("/")) {
			referencePath = referencePath.substring(0,
					referencePath.length() - 1);
		}

		try {
			favInfoDB.deleteFileTableData(referencePath, fileName, param);
		} catch (Exception e) {
			System.out.println("error sqllite db:::" + e);
		}

	}

	public static int getFolderCountForFileDB(Context context,
			String filename, String filetype, boolean isSyncFile) {

		// A failed count yields 0, the same as no matching rows.
		int cursor_type;
		if (isSyncFile) {

			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				cursor_type = syncFileInfoDB.getFolderCount(filename, filetype);
			} catch (Exception e) {
				cursor_type = 0;
			}

		} else {
			FileInfoDB fileInfoDB = new FileInfoDB(context);
			try {
				cursor_type = fileInfoDB.getFolderCount(filename, filetype);
			} catch (Exception e) {
				cursor_type = 0;
			}
		}

		return cursor_type;

	}

	public static int getFolderCountForShareInfoDB(Context context,
			String filename, String filetype) {

		int cursor_type;
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		try {
			cursor_type = shareInfoDB.getFolderFileCount(filename, filetype);
		} catch (Exception e) {
			cursor_type = 0;
		}

		return cursor_type;

	}

	public static int getFileCountForFileDB(Context context, String filename,
			String filetype, boolean isSyncFile) {

		// A failed count yields 0, the same as no matching rows.
		int cursor_type;
		if (isSyncFile) {

			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				cursor_type = syncFileInfoDB.getFileCount(filename, filetype);
			} catch (Exception e) {
				cursor_type = 0;
			}

		} else {
			FileInfoDB fileInfoDB = new FileInfoDB(context);
			try {
				cursor_type = fileInfoDB.getFileCount(filename, filetype);
			} catch (Exception e) {
				cursor_type = 0;
			}

		}

		return cursor_type;

	}

	public static void updatesearchdbForStar(String value, String fileName,
			String referencePath, Context context) {

		ContentValues valuesForReplace = new ContentValues();
		valuesForReplace.put("isshortcut", value);
		SearchInfoDB searchInfoDB = new SearchInfoDB(context);
		if (referencePath.length() > 1 && referencePath.endsWith("/")) {
			referencePath = referencePath.substring(0,
					referencePath.length() - 1);
		}
		try {
			searchInfoDB.updateFileDetails(valuesForReplace, referencePath,
					fileName);
		} catch (Exception e) {
		}

	}

	public static int refreshFileTable(String param, Context context,
			boolean selectedSync) {
		// This returns the value from deleteFileTable, or 0 when it throws.
		int cursor_type;
		if (selectedSync) {

			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				cursor_type = syncFileInfoDB.deleteFileTable("0", param);
			} catch (SQLException e) {
				cursor_type = 0;
			} catch (Exception e) {
				cursor_type = 0;
			}

		}

		else {

			FileInfoDB fileInfoDB = new FileInfoDB(context);

			try {
				cursor_type = fileInfoDB.deleteFileTable("0", param);
			} catch (Exception e) {
				cursor_type = 0;
			}
		}
		return cursor_type;

	}

	public static int deleteshortcutdata(Context context) {
		int cursor_type;

		FavInfoDB favInfoDB = new FavInfoDB(context);
		try {
			cursor_type = favInfoDB.deleteFileTable();
		} catch (Exception e) {
			cursor_type = 0;
		}

		return cursor_type;

	}

	public static String getStarredValFromFileTable(String name,
			String currentfilepath, Context context, String selectedSync) {

		String selectedstarredValue = "";
		// Only the exact string "1" selects the sync table; null throws here.
		boolean selectedSync1 = selectedSync.equals("1");

		if (selectedSync1) {

			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				selectedstarredValue = syncFileInfoDB.getStarValue(name,
						currentfilepath);
			} catch (Exception e) {
				System.out.println("error sqllite db:::" + e);
			}
		} else {

			FileInfoDB fileInfoDB = new FileInfoDB(context);
			try {
				selectedstarredValue = fileInfoDB.getStarValue(name,
						currentfilepath);
			} catch (Exception e) {
			}
		}

		// A null from either table is returned as is, unlike the search-table variant.
		return selectedstarredValue;

	}

	public static String getStarredValFromSearchTable(String name,
			String currentfilepath, Context context) {

		String selectedstarredValue = "";

		SearchInfoDB searchInfoDB = new SearchInfoDB(context);
		if (currentfilepath.length() > 1 && currentfilepath.endsWith("/")) {
			currentfilepath = currentfilepath.substring(0,
					currentfilepath.length() - 1);
		}
		try {
			String returnedStarredVal = searchInfoDB.getStarValue(name,
					currentfilepath);
			// A null star value from the search table is returned as "".
			if (returnedStarredVal != null) {

				selectedstarredValue = returnedStarredVal;
			}
		} catch (Exception e) {
		}

		return selectedstarredValue;

	}

	public static boolean isTabletDevice(ContextWrapper wrapper) {
		if (android.os.Build.VERSION.SDK_INT >= 11) { // honeycomb
			// test screen size, use reflection because isLayoutSizeAtLeast is
			// only available since 11
			Configuration con = wrapper.getResources().getConfiguration();

			try {
				Method mIsLayoutSizeAtLeast = con.getClass().getMethod(
						"isLayoutSizeAtLeast", int.class);
				// Both sizes are queried before branching. XLARGE always counts as a tablet. LARGE
				// defers to the R.bool.isTabletDevice resource. Anything smaller, or any
				// reflection failure, gives false.
				Boolean isXLarge = (Boolean) mIsLayoutSizeAtLeast.invoke(con,
							Configuration.SCREENLAYOUT_SIZE_XLARGE);

				Boolean isLarge = (Boolean) mIsLayoutSizeAtLeast.invoke(con,
						Configuration.SCREENLAYOUT_SIZE_LARGE);
						if (isXLarge) {
							return true;
						}
						else if (isLarge) {
							return (wrapper.getResources().getBoolean(
									R.bool.isTabletDevice));
						}
						else {
							return false;
						}
			} catch (Exception x) {
				x.printStackTrace();
				return false;
			}

		}
		return false;
	}

	public static boolean isXlargeTabletDevice(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= 11) { // honeycomb
			// test screen size, use reflection because isLayoutSizeAtLeast is
			// only available since 11
			Configuration con = context.getResources().getConfiguration();
			try {
				Method mIsLayoutSizeAtLeast = con.getClass().getMethod(
						"isLayoutSizeAtLeast", int.class);
				// The reflective result is unboxed here; any failure in lookup or invocation
				// returns false.
				boolean isXLarge = (Boolean) mIsLayoutSizeAtLeast.invoke(con,
						Configuration.SCREENLAYOUT_SIZE_XLARGE);
				return isXLarge;
			} catch (Exception x) {
				x.printStackTrace();
				return false;
			}

		}
		return false;
	}

	public static String getDeviceID(Context ctx) {
		String phoneId = "";
		SharedPreferences evssp = ctx.getSharedPreferences("IDrivePrefFile",
				Context.MODE_PRIVATE);

		String evsDedup = evssp.getString("dedup", "");
		String evsIdEncrypted = evssp.getString("evsidentifier", "");

		SharedPreferences sharedpermission = ctx.getSharedPreferences(
				"IDrivePremissionFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor Eprofileeditor = sharedpermission.edit();
		String uuid = sharedpermission.getString("phonestate", "");
		try {
			// A stored "phonestate" wins when present; otherwise the advertising id is fetched.
			// Only when dedup is "no" can a non-empty "evsidentifier" that differs from the stored
			// value, ignoring case, replace it. The "yes" branch and the final else branch behave
			// the same.
			if (!evsDedup.isEmpty() && evsDedup.equalsIgnoreCase("yes")) {

				if (uuid.isEmpty()) {
					phoneId = getAdvertisingIdFromDevice(ctx);
				} else {
					phoneId = uuid;
				}
			} else if (!evsDedup.isEmpty() && evsDedup.equalsIgnoreCase("no")) {

				if (uuid.isEmpty()) {
					phoneId = getAdvertisingIdFromDevice(ctx);

				} else {
					if (evsIdEncrypted.isEmpty() || evsIdEncrypted.equalsIgnoreCase(uuid)) {
						phoneId = uuid;
					} else {
						// the stored identifier differs, so the evs identifier is kept
						phoneId = evsIdEncrypted;
					}
				}

			} else {
				if (uuid.isEmpty()) {
					phoneId = getAdvertisingIdFromDevice(ctx);

				} else {
					phoneId = uuid;
				}
			}

			try {
				// The chosen id is always written back to "phonestate". After an "evsidentifier"
				// takeover, the next call finds the two equal and keeps returning it. apply()
				// updates the in-memory preferences at once and persists them in the background.
				Eprofileeditor.putString("phonestate", phoneId);
				Eprofileeditor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			// Any failure while choosing falls back to the stored value, which is "" when nothing
			// was stored yet. Nothing is written back on this path.
			phoneId = uuid;
			e.printStackTrace();
		}
		return phoneId;
	}

	public static void setLogout(boolean bool) {
		islogout = bool;
	}

	public static boolean getLogout() {
		return islogout;
	}

	public static void runLinkTask(Context context) {

		SharedPreferences appPreference = context.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		String is_pair_already_stored = appPreference.getString("syncEnabled",
				"");
		// This is a case-sensitive suffix test: "YES" or any value ending in it enables linking,
		// while "yes" does not. The task runs on a new thread and this method returns at once.
		if (is_pair_already_stored.endsWith("YES")) {
			LinkUnlinkTask run_link_task = new LinkUnlinkTask(
					LinkUnlinkTask.LINK_MODE, context);
			Thread run_thread = new Thread(run_link_task);
			run_thread.start();
		}

	}

	public static void runLinkTask(Context context, String pairJson,
			String evsTempSrverURL, boolean isShared) {

		SharedPreferences appPreference = context.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		String is_pair_already_stored = appPreference.getString("syncEnabled",
				"");
		if (is_pair_already_stored.endsWith("YES")) {
			LinkUnlinkTask run_link_task = new LinkUnlinkTask(
					LinkUnlinkTask.LINK_MODE, context, pairJson,
					evsTempSrverURL, isShared);
			Thread run_thread = new Thread(run_link_task);
			run_thread.start();
		}
	}

	public static void runUnlinkTask(Context context) {

		SharedPreferences appPreference = context.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		String is_pair_already_stored = appPreference.getString("syncEnabled",
				"");
		if (is_pair_already_stored.endsWith("YES")) {
			LinkUnlinkTask run_link_task = new LinkUnlinkTask(
					LinkUnlinkTask.UNLINK_MODE, context);
			Thread run_thread = new Thread(run_link_task);
			run_thread.start();
		}
	}

	public static String runUnlinkTask(Context context, String pairJson,
			boolean isShared) {

		SharedPreferences appPreference = context.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		String is_pair_already_stored = appPreference.getString("syncEnabled",
				"");
		String responseString = "";
		if (is_pair_already_stored.endsWith("YES")) {
			LinkUnlinkTask run_link_task = new LinkUnlinkTask(
					LinkUnlinkTask.UNLINK_MODE, context, pairJson, isShared);
			// Unlike the other link and unlink helpers, this one runs the call on the calling
			// thread and returns its response. It returns "" when sync is not enabled.
			responseString = run_link_task.makeServerCall();
		}
		return responseString;
	}

	public static int getTotalFileCount(int filemime, Context context) {

		// sqlEscapeString quotes the number as text, so filemime 3 gives the selection
		// uploadfilemime='3'.
		String selection = "uploadfilemime" + "="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(filemime));
		Cursor cursor = null;

		int result = 0;

		try {
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null,
					selection, null, null);

			// A null cursor, an empty result and a failed query all give 0. The cursor is closed
			// in finally on every path.
			if (cursor != null && cursor.getCount() > 0) {

				result = cursor.getCount();

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	public static int getUploadedFileCount(int filemime, Context context) {
		// For filemime 3 this builds uploadfilemime='3' AND uploadstatus='1'.
		String selection = "uploadfilemime"
				+ "="
				+ DatabaseUtils
				.sqlEscapeString(String.valueOf(filemime))
				+ " AND "
				+ "uploadstatus"
				+ "="
				+ DatabaseUtils.sqlEscapeString("1");

		Cursor cursor=null;

		int result =0;

		try {
			cursor =context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
					null, selection, null, null);
			if (cursor!=null && cursor.getCount()>0) {
				result=cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public static void updateBackupReport(Context context, int category){

		int currentlyUploadingCategory = category;
		// A category outside 1, 2, 6 and 7 is still reported, with an empty category name.
		String category_name = "";
		if(currentlyUploadingCategory == 1)
			category_name = "12";
		else if(currentlyUploadingCategory == 2)
			category_name = "13";
		else if(currentlyUploadingCategory == 6)
			category_name = "17";
		else if(currentlyUploadingCategory == 7)
			category_name = "19";

		// With no files in the category, no summary is sent. Otherwise failures are counted as
		// total minus uploaded, e.g. 10 total and 7 uploaded gives 3 failed.
		int total_uploads = Utility.getTotalFileCount(currentlyUploadingCategory, context);		
		if(total_uploads == 0)
			return;

		int success_count = Utility.getUploadedFileCount(currentlyUploadingCategory, context);
		int failed_count = total_uploads - success_count;
		updateBackupReportActivity(context, category_name, success_count ,failed_count);	
	}

	public static void updateBackupReportActivity(final Context context,
			final String category, final int succescount, final int failCount) {
		String x = "TAG::Sending summary for logout and unlink case::" + "category="+category+":success_count="+succescount+":failed_count="+failCount;
		AppLogger.log(context, x);

		// The summary is sent on a new thread, so clearData goes on without waiting. A failure
		// there is only printed and never reaches the caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					UploadSummary uploadSummary = new UploadSummary(context); 
					uploadSummary.uploadSummary("S", category, succescount, failCount );
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public static void clearData(Context $context) {

		// Update backup report before logging out for uploading operations
		int currentlyUploadingCategory = getCurrentlyUploadingCategory($context);		
		// -1 means no category is uploading. The report is built first, while the upload counts it
		// reads have not yet been touched by the deletions below.
		if(currentlyUploadingCategory != -1)
			updateBackupReport($context, currentlyUploadingCategory);

		Context context = $context;
		runUnlinkTask(context);
		UtilityLocalBackupAll.ClearBackupall();
		UtilityLocalBackupAll.getDeviceFolders().clear();
		setLogout(true);
		CategoryStatusClass.getInstance().clearAllCategoryStatus();
		// Each teardown step has its own try block, so one failed stop or delete does not keep the
		// later steps from running.
		try {
			context.stopService(new Intent(context, GetPlacesJobIntentService.class));
		} catch (Exception e) {
		}

		try {
			WorkManager.getInstance(context.getApplicationContext()).cancelAllWorkByTag("uploadServiceWorkManagerTag");
		} catch (Exception e) {
		}

		try {
			context.stopService(new Intent(context, GalleryFileUploadJobIntentService.class));
		} catch (Exception e) {
		}
		
		try {
			context.stopService(new Intent(context, LocalBackupUploadService.class));
		} catch (Exception e) {
		}
		
		try {
			context.stopService(new Intent(context, LocalBackupDownloadService.class));
		} catch (Exception e) {
		}
		try {
			context.stopService(new Intent(context, SyncFileUploadJobIntentService.class));
		} catch (Exception e) {
		}
		try {
			context.stopService(new Intent(context, OfflineJobIntentService.class));
		} catch (Exception e) {
		}
		try {
			WorkManager.getInstance(context.getApplicationContext()).cancelAllWorkByTag("downloadServiceWorkManagerTag");
			
			// This in-process flag is set after the download work is cancelled, so a task that is
			// already running can see it and stop.
			DownloadProcessTask.isCancelled = true;

		} catch (Exception e) {
		}

		try {
			context.stopService(new Intent(context, PnsJobIntentService.class));
		} catch (Exception e) {
		}

		try {
		
			FileInfoDB fileInfoDB = new FileInfoDB(context);
			fileInfoDB.deleteFileTable();

		} catch (Exception e) {
		}

		try {

			context.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE, null, null);

		} catch (Exception e) {
		}

		try {

			context.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, null);

		} catch (Exception e) {
		}


		try {

			context.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_UPLOADED_IMAGES_ORIGINAL_PATH_TABLE, null, null);

		} catch (Exception e) {
		}

		try {

			context.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_FACE_INFO_TABLE, null, null);

		} catch (Exception e) {
		}

		try {

			context.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_FACE_DETAILS_INFO_TABLE, null, null);

		} catch (Exception e) {
		}

		try {
			SyncFileInfoDB pDB = new SyncFileInfoDB(context);
			pDB.deleteFileTable();
		} catch (Exception e) {

		}
		try {
			
			OfflineUtility.deleteTableData(context);
		
		} catch (Exception e) {
		}

		fbLogout(context);
		twitterLogout(context);
		instagramLogout(context);
		try {
			removeUploadTable(context);
			removeUploadTable_selective(context);
			Utility.deleteXML(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			removeLocalBackupUploadTable(context);		
		}catch (Exception e) {
			e.printStackTrace();
		}

		// This call has no try block of its own. If it throws, clearData stops here, and the
		// search, favourite, cache, download and Md5 tables, both preference files, the
		// notifications and the in-memory maps are left as they were.
		removeSyncUploadTable(context);

		try {

			SearchInfoDB searchDB = new SearchInfoDB(context);
			searchDB.deleteFileTable();

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
		
		try {

			FavInfoDB searchDB = new FavInfoDB(context);
			searchDB.deleteFileTable();

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}

		try {

			CacheInfoDb searchDB = new CacheInfoDb(context);
			searchDB.deleteFileTable();

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}





		try {


			DownloadInfoDB downloadDb = new DownloadInfoDB(context);
			downloadDb.deleteDownloadTable();

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}


		try {

			LocalBackupDownloadInfoDB downloadDb = new LocalBackupDownloadInfoDB(context);
			downloadDb.deleteDownloadTable();

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}

		try {

			Md5InfoDB downloadDb = new Md5InfoDB(context);
			downloadDb.deleteMd5table();

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}

		try {


			// Everything in this file is cleared, including keys other steps may read. Anything
			// that must survive logout has to be written after this point, as
			// cancelSuccessNotifications does.
			SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();


			edit.clear();
			// Now the editor has cleared the whole file. Now time to apply the
			// change.
			edit.apply();


		} catch (Exception e1) {

		}


		try {


			SharedPreferences prefs = context.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();


			edit.clear();
			// Now the editor has cleared the whole file. Now time to apply the
			// change.
			edit.apply();


		} catch (Exception e1) {

		}
		// Cancel All notifications
		try {

			cancelSuccessNotifications(context);
		} catch (Exception e) {
		}

		try {
			FileTypeMap.setFileTypeMap(null);
			ArrayListContainer.clear();
		} catch (Exception e) {
		}
		
	}

	public static void deleteXML(Context context) {

		// These are temporary XML files under the app's external data folder. A file that does not
		// exist is skipped, and the result of each delete is ignored.
		File file1 = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "Android/data"
				+ File.separator + context.getPackageName() + "/calllogs/calllogs.xml");

		if (file1.exists()) {
			file1.delete();
		}

		File file2 = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "Android/data"
				+ File.separator + context.getPackageName() + "/calllogs/other/calllogs.xml");

		if (file2.exists()) {
			file2.delete();
		}

		File file3 = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "Android/data"
				+ File.separator + context.getPackageName() + "/sms/sms.xml");

		if (file3.exists()) {
			file3.delete();
		}

		File file4 = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "Android/data"
				+ File.separator + context.getPackageName() + "/sms/others/tmpsms.xml");

		if (file4.exists()) {
			file4.delete();
		}

		File file5 = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "Android/data"
				+ File.separator + context.getPackageName() + "/tmpsms.xml");
		if (file5.exists()) {
			file5.delete();
		}

		File file6 = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "Android/data"
				+ File.separator + context.getPackageName() + "/tmpversion.xml");
		if (file6.exists()) {
			file6.delete();
		}

		File file7 = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "Android/data"
				+ File.separator + context.getPackageName() + "/contact/contacts.xml");

		if (file7.exists()) {
			file7.delete();
		}

		File file8 = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "Android/data"
				+ File.separator + context.getPackageName() + "/contact/other/contacts.xml");

		if (file8.exists()) {
			file8.delete();
		}
		File file9 = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "Android/data"
				+ File.separator + context.getPackageName() + "/calendar/events.xml");

		if (file9.exists()) {
			file9.delete();
		}


		File file10 = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "Android/data"
				+ File.separator + context.getPackageName() + "/calendar/other/events.xml");

		if (file10.exists()) {
			file10.delete();
		}

	}

	public static void deleteAlldata(final Context context) {

		clearData(context);

		launchMainActivity(context);
	}

	public static void launchMainActivity(Context context) {

		try {

			// Send the user back to the launcher screen after logout
			Intent intent = new Intent(context.getApplicationContext(),
					LauncherActivity.class);
			// The extra is the string "true", not a boolean.
			intent.putExtra("fromLogout", "true");
			// NEW_TASK is required when starting from the application context. CLEAR_TASK removes
			// the screens opened before logout, so Back cannot return to them.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.getApplicationContext().startActivity(intent);

		} catch (Exception e) {
		}

	}

	public static void deleteAllDataInBackground(final Context mContext) {

		// This does the same clearing as deleteAlldata but opens no screen.
		clearData(mContext);

	}

	public static void showToast(View layout, Context mContext, String message,
			int gravity, int toastLength) {
		// The layout must contain a TextView with the id text, or this throws.
		TextView text = (TextView) layout.findViewById(com.dordero.android.idriveonline.R.id.text);
		text.setText(message);
		Toast toast = new Toast(mContext);
		toast.setGravity(gravity, 0, 0);
		toast.setDuration(toastLength);
		toast.setView(layout);
		toast.show();
	}

	public static void showToast(Context mContext, String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

	}

	public static void showLongToast(Context mContext, String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

	}



	public static String now(String dateFormat) {

		Calendar cal = Calendar.getInstance();
		// The English locale keeps month and day names independent of the device language.
		Locale locale = new Locale("en");
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, locale);
		return sdf.format(cal.getTime());

	}

	public static Long getCurrentTimeinlong() {
		Calendar cal = Calendar.getInstance();
		return cal.getTimeInMillis();
	}

	public static long getCurrentDate() {

		Calendar cal = Calendar.getInstance();
		// Formatting and then parsing with a date-only pattern drops the time of day. The result
		// is local midnight of today in milliseconds.
		SimpleDateFormat mdformat = new SimpleDateFormat("dd/MM/yyyy");
		String strDate = mdformat.format(cal.getTime());
		Date date = null;
		try {
			date = mdformat.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date.getTime();
	}

	public static String truncateText(String text) {
		// Only text longer than 20 characters is shortened. The result is the first 8 characters,
		// "..." and the last 8, which is 19 characters in all.
		if (text.length() > 20) {
			String a = text.substring(0, 8);
			String b = text.substring(text.length() - 8);
			text = a + "..." + b;
		}
		return text;
	}

	public static boolean checkSpecialCharacters(String filename) {

		if (filename.contains(">") || filename.contains("\"")
				|| filename.contains("<") || filename.contains("`")
				|| filename.contains("/") || filename.contains("?")
				|| filename.contains("|") || filename.contains(":")
				|| filename.contains("*") || filename.contains("\\")) {
			return true;
		} else
			return false;
	}

	public static String checkExternalMedia() {

		if (isSdcardAvailable()) {
			// Since this runs only when the state is mounted, the result is always
			// Environment.MEDIA_MOUNTED or "".
			return Environment.getExternalStorageState();
		}
		return "";
	}

	private static boolean isSdcardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	public static void deleteRecursive(File fileOrDirectory) {
		try {
			// Children are deleted first because a directory can only be deleted once it is empty.
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					deleteRecursive(child);

			fileOrDirectory.delete();

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public static String getMimeTypeFromExtension(String path) {
		// When the path has no dot, lastIndexOf gives -1 and the whole path is used as the
		// extension.
		String extension = path.substring(path.lastIndexOf(".") + 1);

		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// HEIC, HEIF and AVCI are answered directly as "image/<ext>" instead of going through
		// MimeTypeMap. An extension with no known type gives "".
		if(extension.toLowerCase().equals("heic") || extension.toLowerCase().equals("heif") || extension.toLowerCase().equals("avci")){
			return "image/"+extension.toLowerCase();
		}else {
			String mimeType =  mime.getMimeTypeFromExtension(extension.toLowerCase(Locale.getDefault()));
			return (mimeType == null)? "":mimeType;
		}
	}

	public static String getExtensionFromFileName(String path) {
		return path.substring(path.lastIndexOf(".") + 1);
	}

	public static String isDocumentWithExtension(String path) {
		String extension = path.substring(path.lastIndexOf(".") + 1);
		// The extension comes back with its original case. Anything not in this list gives "".
		if (extension.equalsIgnoreCase("gz")) {
			return extension;
		} else if (extension.equalsIgnoreCase("gzip")) {
			return extension;
		} else if (extension.equalsIgnoreCase("ssh")) {
			return extension;
		} else if (extension.equalsIgnoreCase("sftp")) {
			return extension;
		} else if (extension.equalsIgnoreCase("epub")) {
			return extension;
		} else {
			return "";
		}
	}

	public static String getFileSize(String filePath) {
		String size = "";
		try {
			// A missing file gives "0", not "", because File.length() returns 0 for it.
			size = String.valueOf(new File(filePath).length());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	public static String getFileLMD(String filePath) {
		long lmd = 0;
		// A null path gives the current time. A path that does not exist gives "0".
		if (filePath == null) {
			return getCurrentTimeinlong().toString();
		}

		File file = new File(filePath);
		lmd = file.lastModified();
		return "" + lmd;
	}

	public static String getFileSizeForSettings(String size) {
		String displayText = "";
		try {
			// The limits are inclusive. 1610612736 gives "1.5 GB" and 1536 gives "1.5 KB".
			// doubleValue() drops trailing zeros, so 2 GB shows as "2.0 GB". Input that is null or
			// not a number gives "".
			if (Double.valueOf(size) >= 1024 * 1024 * 1024) {
				displayText = new BigDecimal(
						(Double.valueOf(size) / (1024 * 1024 * 1024)))
						.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
						+ " GB";
			} else if (Double.valueOf(size) >= 1024 * 1024) {
				displayText = new BigDecimal(
						(Double.valueOf(size) / (1024 * 1024)))
						.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
						+ " MB";
			} else if (Double.valueOf(size) >= 1024) {
				displayText = new BigDecimal((Double.valueOf(size) / 1024))
						.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
						+ " KB";
			} else {
				displayText = new BigDecimal(Double.valueOf(size))
						+ " bytes";
			}
		} catch (Exception e) {
			displayText = "";
		}
		return displayText;
	}

	public static String getFileSizeForSettings_new(String size) {
		String displayText = "";
		try {

			double sizeDouble = Double.parseDouble(size);
			// The limits are strict, so exactly 1048576 bytes shows as "1024.0 KB". Sizes under 1
			// KB are still shown in KB, e.g. 512 gives "0.5 KB".
			if (sizeDouble > (1024 * 1024 * 1024)) {
				displayText = new BigDecimal(
						(Double.valueOf(sizeDouble) / (1024 * 1024 * 1024)))
						.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
						+ " GB";
			} else if (sizeDouble > (1024 * 1024)) {
				displayText = new BigDecimal(
						(Double.valueOf(sizeDouble) / (1024 * 1024)))
						.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
						+ " MB";
			} else {
				displayText = new BigDecimal(
						(Double.valueOf(sizeDouble) / 1024))
						.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
						+ " KB";
			}
		} catch (Exception e) {
			displayText = "";

		}
		return displayText;
	}

	public static String getTotalQuota(String size) {
		String displayText = "";
		try {
			double sizeDouble = Double.parseDouble(size);

			// GB keeps two decimals, e.g. "1.50 GB". MB and KB go through intValue(), which drops
			// the fraction, so 1572864 bytes gives "1 MB".
			if (sizeDouble >= (1024 * 1024 * 1024)) {
				displayText = ""
						+ new BigDecimal(sizeDouble / (1024 * 1024 * 1024))
								.setScale(2, BigDecimal.ROUND_HALF_UP) + " GB";

			} else if (sizeDouble >= (1024 * 1024)) {
				displayText = new BigDecimal((sizeDouble / (1024 * 1024)))
						.setScale(2, BigDecimal.ROUND_HALF_UP).intValue()
						+ "";
				displayText = displayText + " MB";
			} else {
				displayText = new BigDecimal((sizeDouble / 1024)).setScale(2,
						BigDecimal.ROUND_HALF_UP).intValue()
						+ "";
				displayText = displayText + " KB";

			}
		} catch (Exception e) {
			return "";
		}
		return displayText;
	}

	// Cancels the app's status notifications and resets the passcode preference
	public static void cancelSuccessNotifications(Context context) {
		NotificationManager mNotifyManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);


		try {

			mNotifyManager.cancel(3456789);
			mNotifyManager.cancel(345678);
			mNotifyManager.cancel(2000);
			mNotifyManager.cancel(2001);
			mNotifyManager.cancel(77456787);
			mNotifyManager.cancel(77345678);
			mNotifyManager.cancel(123456789);
			mNotifyManager.cancel(12345678);
			mNotifyManager.cancel(23456789);
			mNotifyManager.cancel(2345678);
			mNotifyManager.cancel(123456777);
			mNotifyManager.cancel(123456666);
			mNotifyManager.cancel(623456789);
			mNotifyManager.cancel(72345678);
			mNotifyManager.cancel(823456789);
			mNotifyManager.cancel(92345678);
			mNotifyManager.cancel(92345679);
			mNotifyManager.cancel(92345679);
			mNotifyManager.cancel(345678901);
			mNotifyManager.cancel(345678902);
			mNotifyManager.cancel(1119);
			mNotifyManager.cancel(1120);
			mNotifyManager.cancel(123456778);
			mNotifyManager.cancel(123456667);
			mNotifyManager.cancel(1111);
			mNotifyManager.cancel(1112);
			mNotifyManager.cancel(1113);
			mNotifyManager.cancel(1114);
			mNotifyManager.cancel(1115);
			mNotifyManager.cancel(1116);
			mNotifyManager.cancel(1117);
			mNotifyManager.cancel(1118);
			mNotifyManager.cancel(1121);
			mNotifyManager.cancel(1150);
			mNotifyManager.cancel(1151);
			mNotifyManager.cancel(345678930);

			SharedPreferences prefs = context.getSharedPreferences(
					"IDrivePrefFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			// This commit runs after clearData has already cleared IDrivePrefFile with apply(), so
			// after logout the file still holds this one key, set to a single space.
			edit.putString("showPasscode", " ");
			edit.commit();





		} catch (Exception e) {
		}

	}

	public static void cancelNotificationswithId(Context mContext, int id) {
		NotificationManager mNotifyManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			mNotifyManager.cancel(id);
		} catch (Exception e) {
		}
	}

	// Calculate Camera Rotation
	public static int rotationForImage(Context context, Uri uri) {
		try {
			// A content URI takes the MediaStore orientation column. A file URI reads EXIF and
			// converts it to degrees. Any other scheme gives 0, and a null scheme throws into the
			// outer catch, which also gives 0.
			if (uri.getScheme().equals("content")) {
				String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
				Cursor c = context.getContentResolver().query(uri, projection,
						null, null, null);
				try {
					if (c.moveToFirst()) {
						return c.getInt(0);
					}
				} catch (Exception e) {
					AppLogger.log(context, "Exception 1 in Utility -> rotationForImage() : "+Utility.getStackTrace(e));
				} finally {
					if (c != null) {
						c.close();
					}
				}
				return 0;
			} else if (uri.getScheme().equals("file")) {
				InputStream inputStream = null;
				try {
					inputStream = context.getContentResolver().openInputStream(
							uri);
					ExifInterface exif = new ExifInterface(inputStream);
					int rotate = exif.getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
					return (int) exifOrientationToDegrees(rotate);
				} catch (Exception e) {
					AppLogger.log(context, "Exception 2 in Utility -> rotationForImage() : "+Utility.getStackTrace(e));
				}

				catch (StackOverflowError e) {
					return 0;

				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException ignored) {
						}
					}
				}
				return 0;
			}
			return 0;
		} catch (Exception e) {
			AppLogger.log(context, "Exception 3 in Utility -> rotationForImage() : "+Utility.getStackTrace(e));
			return 0;
		}
	}

	// Returns the raw EXIF orientation value of the file, 0 when it can't be read
	public static int rotationForImageNew(String Path) {
		int rotation = 0;
		try {
			// A missing orientation tag makes parseInt throw, and the result is left at 0.
			ExifInterface exif = new ExifInterface(Path);
			rotation = Integer.parseInt(exif
					.getAttribute(ExifInterface.TAG_ORIENTATION));

		} catch (Exception e) {
			e.printStackTrace();

		}
		return rotation;
	}

	public static String getBucketName(Context con, String path, String type) {

		// Any type other than "photo" is looked up as a video.
		if (type.equals("photo")) {
			return getImageBucketName(con, path);
		} else {
			return getVideoBucketName(con, path);
		}

	}

	private static String getImageBucketName(Context con, String path) {
		String strPath = "";

		String[] projection = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = null;
		try {
			// The row is matched on its full file path. When there are several rows, the last
			// one's bucket is kept. No match or a failed query gives "".
			cursor = con.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					MediaStore.Images.Media.DATA + " = ?", new String[] { path },
					"");

			if (cursor.moveToFirst()) {
				do {
					int bucketColumnIndex = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					int imageidcolindex = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

					strPath = cursor.getString(bucketColumnIndex);
					cursor.getString(imageidcolindex);

				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return strPath;

	}

	private static String getVideoBucketName(Context con, String path) {
		String strPath = "";

		String[] projection = { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = null;
		try {
			cursor = con.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
					MediaStore.Video.Media.DATA + " = ?", new String[] { path },
					"");

			if (cursor.moveToFirst()) {
				do {
					int bucketColumnIndex = cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
					int imageidcolindex = cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
					strPath = cursor.getString(bucketColumnIndex);
					cursor.getString(imageidcolindex);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return strPath;

	}

	public static boolean checkFileExists(Context context, String filepath,
			String filename) {

		FileInfoDB fInfoDB = new FileInfoDB(context);
		boolean result = false;
		try {
			result = fInfoDB.isFilePresent("0", filepath, filename);
			return result;
		} catch (Exception e) {
			// A lookup failure is reported as the file not being present.
			return result;
		}
	}

    /**
     * Any exception from the sync database is swallowed and reported as not present.
     */
    public static boolean checkFileExists_sync(Context con, String filename, String currentPath) {
        // check whether file exist or not

        boolean isPresent = false;
        SyncFileInfoDB syncDB = new SyncFileInfoDB(con);
        try {
            isPresent = syncDB.isFilePresent("0", filename, currentPath);
        } catch (Exception e) {

        }
        return isPresent;
    }

    /**
     * The flag passed to isFilePresent is "0" for FileInfoDB and "1" for SyncFileInfoDB. Any
     * exception from the database is swallowed and reported as not present.
     */
    public static boolean isFileExistsInFileInfoDB(Context con, String filename, String currentPath, boolean isSyncFile) {
        // check whether file exist or not

        boolean isPresent = false;
        if (!isSyncFile) {
            FileInfoDB fileDB = new FileInfoDB(con);
            try {
                isPresent = fileDB.isFilePresent("0", filename, currentPath);

            } catch (Exception e) {

            }
        } else {
            SyncFileInfoDB syncDB = new SyncFileInfoDB(con);
            try {
                isPresent = syncDB.isFilePresent("1", filename, currentPath);

            } catch (Exception e) {

            }

        }

        return isPresent;
    }

    /**
     * The lookup is by name, folder path and udid. Failures read as not present.
     */
    public static boolean checkUploadFileExists(Context con, String filename, String currentPath, String udid) {
        // check whether file exist or not

        boolean isPresent = false;
        UploadInfoDB uploadDB = new UploadInfoDB(con);
        try {
            isPresent = uploadDB.isFilePresent(filename, currentPath, udid);
        } catch (Exception e) {

        }
        return isPresent;
    }

    /**
     * filePath is compared as a bare extension, lowercased with the default locale. Explicit
     * extensions are checked first, then the MimeTypeMap type. A mime type that matches none of
     * the substrings keeps unknownfile.
     */
    public static int getDrawableIDLargeIcon(String filePath) {
        String tempPathmode = filePath.toLowerCase(Locale.getDefault());
        int drawableFileModeType = R.drawable.unknownfile;
        if (tempPathmode.equals("exe")) {
            drawableFileModeType = R.drawable.exe;
        } else if (tempPathmode.equals("doc")
                || tempPathmode.equals("docx")) {
            drawableFileModeType = R.drawable.word;
        } else if (tempPathmode.equals("xls")
                || tempPathmode.equals("xlsx")) {
            drawableFileModeType = R.drawable.excel;
        } else if (tempPathmode.equals("7z")
                || tempPathmode.equals("rar")) {
            drawableFileModeType = R.drawable.zip;
        } else if (tempPathmode.equals("html")
                || tempPathmode.equals("htm")) {
            drawableFileModeType = R.drawable.html;
        } else if (tempPathmode.equals("dll")) {
            drawableFileModeType = R.drawable.dll;
        } else if (tempPathmode.equals("dmg")) {
            drawableFileModeType = R.drawable.dmg;
        } else if (tempPathmode.equals("ppt")
                || tempPathmode.equals("pptx")) {
            drawableFileModeType = R.drawable.ppt;
        } else if (tempPathmode.equals("js") || tempPathmode.equals("php") || tempPathmode.equals("jsp")) {
            drawableFileModeType = R.drawable.script;
        } else if (tempPathmode.equals("xml")) {
            drawableFileModeType = R.drawable.xml;
        }   else if(tempPathmode.equalsIgnoreCase("AVCI") || tempPathmode.equalsIgnoreCase("HEIC")
                || tempPathmode.equalsIgnoreCase("HEIF") || tempPathmode.equalsIgnoreCase("NEF")){
            drawableFileModeType = R.drawable.jpeg;
        }  else {
            String mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(tempPathmode);
            if (mimeType == null)
                drawableFileModeType = R.drawable.unknownfile;
            else{
                if (mimeType.indexOf("image") != -1){
                    drawableFileModeType = R.drawable.jpeg;
                }else if (mimeType.indexOf("audio") != -1){
                    drawableFileModeType = R.drawable.music;
                } else if (mimeType.indexOf("video") != -1){
                    drawableFileModeType = R.drawable.mov;
                }else if (mimeType.indexOf("excel") != -1){
                    drawableFileModeType = R.drawable.excel;
                } else if (mimeType.indexOf("powerpoint") != -1){
                    drawableFileModeType = R.drawable.ppt;
                } else if (mimeType.indexOf("pdf") != -1) {
                    drawableFileModeType = R.drawable.pdf;
                }else if (mimeType.indexOf("msword") != -1){
                    drawableFileModeType = R.drawable.word;
                } else if (mimeType.indexOf("zip") != -1){
                    drawableFileModeType = R.drawable.zip;
                }else if (mimeType.indexOf("text") != -1){
                    drawableFileModeType = R.drawable.file;
                }
            }
        }
        return drawableFileModeType;
    }


    /**
     * The argument is a bare extension. The result is never empty: every path ends in one of the
     * icon URLs, and unknown or unmatched types get unknown.png. Unlike the drawable lookups,
     * excel and powerpoint are tested before audio and video here, and there is no
     * AVCI/HEIC/HEIF/NEF branch.
     */
    public static String getURLForFileTypes(String filePath) {
        String tempPathmode = filePath.toLowerCase(Locale.getDefault());
        String urlString = "";
        if (tempPathmode.equals("exe")) {
            urlString = "https://www.files-vendor.example/mailer/images/exe.png";
        } else if (tempPathmode.equals("doc")
                || tempPathmode.equals("docx")) {
            urlString = "https://www.files-vendor.example/mailer/images/word.png";
        } else if (tempPathmode.equals("xls")
                || tempPathmode.equals("xlsx")) {
            urlString = "https://www.files-vendor.example/mailer/images/excel.png";
        } else if (tempPathmode.equals("7z")
                || tempPathmode.equals("rar")) {
            urlString = "https://www.files-vendor.example/mailer/images/zip.png";
        } else if (tempPathmode.equals("html")
                || tempPathmode.equals("htm")) {
            urlString = "https://www.files-vendor.example/mailer/images/html.png";
        } else if (tempPathmode.equals("dll")) {
            urlString = "https://www.files-vendor.example/mailer/images/ddl.png";
        } else if (tempPathmode.equals("dmg")) {
            urlString = "https://www.files-vendor.example/mailer/images/unknown.png";
        } else if (tempPathmode.equals("ppt")
                || tempPathmode.equals("pptx")) {
            urlString = "https://www.files-vendor.example/mailer/images/ppt.png";
        }else if (tempPathmode.equals("js") ||  tempPathmode.equals("php") || tempPathmode.equals("jsp")) {
            urlString = "https://www.files-vendor.example/mailer/images/script.png";
        } else if (tempPathmode.equals("xml")) {
            urlString = "https://www.files-vendor.example/mailer/images/xml.png";
        } else {
            String mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(tempPathmode);
            if (mimeType == null)
                urlString = "https://www.files-vendor.example/mailer/images/unknown.png";
            else if (mimeType.indexOf("excel") != -1){
                urlString = "https://www.files-vendor.example/mailer/images/excel.png";
            }else if (mimeType.indexOf("powerpoint") != -1) {
                urlString = "https://www.files-vendor.example/mailer/images/ppt.png";
            }else if (mimeType.indexOf("audio") != -1){
                urlString = "https://www.files-vendor.example/mailer/images/music.png";
            }else if (mimeType.indexOf("video") != -1){
                urlString = "https://www.files-vendor.example/mailer/images/mov.png";
            } else if (mimeType.indexOf("pdf") != -1){
                urlString = "https://www.files-vendor.example/mailer/images/pdf.png";
            }else if (mimeType.indexOf("msword") != -1){
                urlString = "https://www.files-vendor.example/mailer/images/word.png";
            } else if (mimeType.indexOf("zip") != -1){
                urlString = "https://www.files-vendor.example/mailer/images/zip.png";
            }else if (mimeType.indexOf("text") != -1){
                urlString = "https://www.files-vendor.example/mailer/images/file.png";
            } else {
                urlString = "https://www.files-vendor.example/mailer/images/unknown.png";
            }
        }
        return urlString;
    }
    public static int getDrawableID(String filePath) {
        String tempPathmode = filePath.toLowerCase(Locale.getDefault());
        // The argument is a bare extension such as "pdf", not a full path. Results are cached in
        // the shared FileTypeMap: the named extensions are cached under the extension itself, but
        // every other extension is cached under its mime type. So a later lookup of such an
        // extension misses here and goes through MimeTypeMap again.
        HashMap<String,Integer> fileTypeMap = FileTypeMap.getFileTypeMap();
        if(fileTypeMap.containsKey(tempPathmode)) {
            return  fileTypeMap.get(tempPathmode);
        } else {
            int drawableFileModeType = R.drawable.jpeg_ft;
            if (tempPathmode.equals("exe")) {
                drawableFileModeType = R.drawable.exe_ft;
                fileTypeMap.put(tempPathmode, R.drawable.exe_ft);
            } else if (tempPathmode.equals("doc")
                    || tempPathmode.equals("docx")) {
                drawableFileModeType = R.drawable.word_ft;
                fileTypeMap.put(tempPathmode, R.drawable.word_ft);
            } else if (tempPathmode.equals("xls")
                    || tempPathmode.equals("xlsx")) {
                drawableFileModeType = R.drawable.excel_ft;
                fileTypeMap.put(tempPathmode, R.drawable.excel_ft);
            } else if (tempPathmode.equals("7z")
                    || tempPathmode.equals("rar")) {
                drawableFileModeType = R.drawable.zip_ft;
                fileTypeMap.put(tempPathmode, R.drawable.zip_ft);
            } else if (tempPathmode.equals("html")
                    || tempPathmode.equals("htm")) {
                drawableFileModeType = R.drawable.html_ft;
                fileTypeMap.put(tempPathmode, R.drawable.html_ft);
            } else if (tempPathmode.equals("dll")) {
                drawableFileModeType = R.drawable.dll_ft;
                fileTypeMap.put(tempPathmode, R.drawable.dll_ft);
            } else if (tempPathmode.equals("dmg")) {
                drawableFileModeType = R.drawable.dmg_ft;
                fileTypeMap.put(tempPathmode, R.drawable.dmg_ft);
            } else if (tempPathmode.equals("ppt")
                    || tempPathmode.equals("pptx")) {
                drawableFileModeType = R.drawable.ppt_ft;
                fileTypeMap.put(tempPathmode, R.drawable.ppt_ft);
            }else if (tempPathmode.equals("js") ||  tempPathmode.equals("php") || tempPathmode.equals("jsp")) {
                drawableFileModeType = R.drawable.script_ft;
                fileTypeMap.put(tempPathmode, R.drawable.script_ft);
            } else if (tempPathmode.equals("xml")) {
                drawableFileModeType = R.drawable.xml_ft;
                fileTypeMap.put(tempPathmode, R.drawable.xml_ft);
            }
            else if (tempPathmode.equals("apk")) {
                drawableFileModeType = R.drawable.app_ft;
                fileTypeMap.put(tempPathmode, R.drawable.app_ft);
            }   else if(tempPathmode.equalsIgnoreCase("AVCI") || tempPathmode.equalsIgnoreCase("HEIC")
                    || tempPathmode.equalsIgnoreCase("HEIF") || tempPathmode.equalsIgnoreCase("NEF")){
                // These extensions are cached with the default jpeg_ft icon, which
                // drawableFileModeType already holds.
                fileTypeMap.put(tempPathmode, R.drawable.jpeg_ft);
            } else {
                String mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(tempPathmode);
                // Checked before the null test so a cached null-key entry answers unknown
                // extensions. For example, "abc" with no mime type is stored under null as
                // unknownfile_ft.
                if(fileTypeMap.containsKey(mimeType)){
                    return  fileTypeMap.get(mimeType);
                }
                if (mimeType == null)
                    drawableFileModeType = R.drawable.unknownfile_ft;
                else {
                    // Order matters because the tests are substring matches; the first match wins.
                    // For example, "text/html" would reach "text" only after the earlier types
                    // fail.
                    if (mimeType.contains("image")) {
                        // images keep the default jpeg_ft icon
                    } else if (mimeType.contains("audio")) {
                        drawableFileModeType = R.drawable.music_ft;
                    } else if (mimeType.contains("video")) {
                        drawableFileModeType = R.drawable.mov_ft;
                    } else if (mimeType.contains("excel")) {
                        drawableFileModeType = R.drawable.excel_ft;
                    } else if (mimeType.contains("powerpoint")) {
                        drawableFileModeType = R.drawable.ppt_ft;
                    } else if (mimeType.contains("pdf")) {
                        drawableFileModeType = R.drawable.pdf_ft;
                    } else if (mimeType.contains("msword")) {
                        drawableFileModeType = R.drawable.word_ft;
                    } else if (mimeType.contains("zip")) {
                        drawableFileModeType = R.drawable.zip_ft;
                    } else if (mimeType.contains("text")) {
                        drawableFileModeType = R.drawable.file_ft;
                    } else {
                        drawableFileModeType = R.drawable.unknownfile_ft;
                    }
                }
                // cached by mime type; a missing mime type is cached under the null key
                fileTypeMap.put(mimeType, drawableFileModeType);
            }
            return drawableFileModeType;
        }
    }

    /**
     * Errors from the favourites table are swallowed, so the caller gets no signal that nothing
     * was deleted.
     */
    public static void deleteFileDataForFav(String filename, String fileSize, Context con, String isFileOrFolder){
        FavInfoDB favDB = new FavInfoDB(con);
        try
        {
            favDB.deleteFileTableData(filename, fileSize, isFileOrFolder);
        }
        catch(Exception e)
        {

        }
    }
    /**
     * Only "1" (case-insensitive) selects the sync database. Any other value uses FileInfoDB. A
     * null isSyncFile throws before the try. Returns null when the lookup fails.
     */
    public static HashMap<String, String> getFileDetails(String currentPath, String filename, Context con, String isSyncFile) {
        HashMap<String, String> filedetails = null;
        if (isSyncFile.equalsIgnoreCase("1")) {
            SyncFileInfoDB syncDB = new SyncFileInfoDB(con);
            try {
                filedetails = syncDB.getFileDetails(filename, currentPath);

            } catch (Exception e) {

            }
        } else {
            FileInfoDB fileDB = new FileInfoDB(con);
            try {
                filedetails = fileDB.getFileDetails(filename, currentPath);

            } catch (Exception e) {

            }
        }

        return filedetails;
    }

    /**
     * Returns null when the lookup throws.
     */
    public static HashMap<String, String> getFileDetailsFromSearch(String currentPath, String filename, Context con) {
        HashMap<String, String> filedetails = null;
        SearchInfoDB searchDB = new SearchInfoDB(con);
        try {
            filedetails = searchDB.getFileDetails(filename, currentPath);

        } catch (Exception e) {

        }
        return filedetails;
    }

    public static HashMap<String, String> getFileDetailsFromShare(String currentPath, String filename, Context con) {
        HashMap<String, String> filedetails = null;
        ShareInfoDB shareDB = new ShareInfoDB(con);
        try {
            filedetails = shareDB.getFileDetails(filename, currentPath);

        } catch (Exception e) {

        }
        return filedetails;
    }

    /**
     * Shortcut and offline details both read the same FavInfoDB table with the same arguments.
     */
    public static HashMap<String, String> getFileDetailsFromShortcut(String currentPath, String filename, Context con, String UDID) {
        HashMap<String, String> filedetails = null;
        FavInfoDB favDB = new FavInfoDB(con);
        try {
            filedetails = favDB.getFileDetails(filename, currentPath, UDID);

        } catch (Exception e) {

        }
        return filedetails;
    }
    public static HashMap<String, String> getFileDetailsFromOffline(String currentPath, String filename, Context con, String UDID) {
        HashMap<String, String> filedetails = null;
        FavInfoDB favDB = new FavInfoDB(con);
        try {
            filedetails = favDB.getFileDetails(filename, currentPath, UDID);

        } catch (Exception e) {

        }
        return filedetails;
    }


    /**
     * Matches the service's fully qualified class name. Returns false on any exception, and also
     * when the platform returns only a subset of running services.
     */
    public static boolean isMyServiceRunning(Context context, String activityClassname) {
        boolean serviceRunning = false;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (activityClassname.equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return serviceRunning;
    }


    public static File doesFileExist(Context con, String path, String fileName) {
        File fileExists = null;

        File tempFile = Environment.getExternalStorageDirectory();
        String filePath = null;
        if (path.endsWith("/")) {
            // The cache layout is external storage/Android/data/<package>/files/temp + path +
            // /name/name. path is appended straight after "temp", so it is expected to start with
            // "/". For example, path "/docs" and "a.txt" give .../files/temp/docs/a.txt/a.txt. The
            // trailing-slash branch avoids a doubled slash.
            filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp" + path + fileName + "/" + fileName;
        } else {
            filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp" + path + "/" + fileName + "/" + fileName;
        }

        File file = new File(Utility.modifiedStringForLinuxSystem(filePath));
        // Returns null unless the file both exists and is readable.
        if (file.exists() && file.canRead()) {
            fileExists = file;
        }

        return fileExists;
    }

    /**
     * Same layout as doesFileExist, but under temp1. A sync file ("1", any case) is looked up
     * under /Sync/files/temp1 instead.
     */
    public static File doesFileExist1(Context con, String path, String fileName, String isSyncFile) {
        File fileExists = null;
        String filePath = null;


        File localPath = Environment.getExternalStorageDirectory();

        if (isSyncFile.equalsIgnoreCase("1")) {

            if (path.endsWith("/")) {
                filePath = localPath.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/Sync/files/temp1" + path + fileName + "/" + fileName;
            } else {
                filePath = localPath.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/Sync/files/temp1" + path + "/" + fileName + "/" + fileName;
            }
        } else {


            if (path.endsWith("/")) {
                filePath = localPath.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp1" + path + fileName + "/" + fileName;
            } else {
                filePath = localPath.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp1" + path + "/" + fileName + "/" + fileName;
            }
        }
        File file = new File(Utility.modifiedStringForLinuxSystem(filePath));
        if (file.exists() && file.canRead()) {
            fileExists = file;
        }

        return fileExists;
    }

    /**
     * Rebuilds the doesFileExist1 path, but lowercases both path and fileName, using the default
     * locale. Only a text/plain file has its MD5 stored. The single "md5valuefile" key is
     * overwritten on each call, and any failure while hashing stores "".
     */
    public static void savetoMD5Preference(Context con, String path, String fileName, String isSyncFile) {

        File tempFile = Environment.getExternalStorageDirectory();
        String filePath = null;
        if (isSyncFile.equalsIgnoreCase("1")) {
            if (path.endsWith("/")) {
                filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/Sync/files/temp1" + path.toLowerCase() + fileName.toLowerCase() + "/" + fileName.toLowerCase();
            } else {
                filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/Sync/files/temp1" + path.toLowerCase() + "/" + fileName.toLowerCase() + "/" + fileName.toLowerCase();
            }
        } else {

            if (path.endsWith("/")) {
                filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp1" + path.toLowerCase() + fileName.toLowerCase() + "/" + fileName.toLowerCase();
            } else {
                filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp1" + path.toLowerCase() + "/" + fileName.toLowerCase() + "/" + fileName.toLowerCase();
            }
        }
        // The mime type is derived from the full built path, not from a bare extension.
        String mimeType = Utility.getMimeTypeFromExtension(filePath);
        String md5Str = "";
        try {
            md5Str = Utility.getMd5FromFile(filePath);
        } catch (Exception e) {
            md5Str = "";
        }
        if (mimeType.equalsIgnoreCase("text/plain")) {
            SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("md5valuefile", md5Str);
            editor.apply();

        }
    }

    public static void deleteFileFromCache(Context con, String path, String fileName) {

        File tempFile = Environment.getExternalStorageDirectory();
        String filePath = null;
        // Root is special-cased so "temp" + "/" does not become "temp/" before the "/" + fileName
        // below.
        if (path.equals("/")) {
            filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp";

        } else {
            filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp" + path;

        }


        filePath  =  Utility.modifiedStringForLinuxSystem(filePath);
        fileName =  Utility.modifiedStringForLinuxSystem(fileName);
        // This is the per-file folder, not the inner file, so deleteRecursive removes the folder
        // and its copy together.
        File file = new File(filePath + "/" + fileName);

        if (file.exists() && file.canRead()) {
            Utility.deleteRecursive(file);
        }


    }

    public static void changeFileFromCacheForRename(Context con, String path, String fileName, String newfileName) {

        File tempFile = Environment.getExternalStorageDirectory();
        String filePath = null;
        if (path.equals("/")) {
            filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp";

        } else {
            filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp" + path;

        }
        filePath  =  Utility.modifiedStringForLinuxSystem(filePath);
        fileName =  Utility.modifiedStringForLinuxSystem(fileName);
        newfileName =  Utility.modifiedStringForLinuxSystem(newfileName);
        // Each cached file lives in a folder named after itself. The inner file is renamed first,
        // while the outer folder still has the old name. Example: temp/docs/a.txt/a.txt becomes
        // temp/docs/a.txt/b.txt, then temp/docs/b.txt/b.txt. Reversing the steps would leave the
        // first path pointing at nothing.
        File file = new File(filePath + "/" + fileName + "/" + fileName);

        if (file.exists() && file.canRead()) {

            // The renameTo result is not checked, so the folder rename below runs either way.
            file.renameTo(new File(filePath + "/" + fileName + "/" + newfileName));
        }
        file = new File(filePath + "/" + fileName);
        if (file.exists() && file.canRead()) {

            file.renameTo(new File(filePath + "/" + newfileName));
        }


    }

  public static void changeFileFromCacheForMove(Context context,
      String sourcePath, String destPath, String filename) {

    File mediaStorageDir = Environment.getExternalStorageDirectory();
    File sourceFile, destFile;
    // ":" and "*" become "-" in the name and both paths before any cache path is built.
    String name = modifiedStringForLinuxSystem(filename);
    String spath = modifiedStringForLinuxSystem(sourcePath);
    String dpath = modifiedStringForLinuxSystem(destPath);

    if(spath.equals("/")) {
      sourceFile = new File(mediaStorageDir.getAbsolutePath() + "/Android/data/"
          + context.getPackageName() + "/files/temp");
    } else {
      sourceFile = new File(mediaStorageDir.getAbsolutePath() + "/Android/data/"
          + context.getPackageName() + "/files/temp" + spath);
    }

    if(dpath.equals("/")) {
      destFile = new File(mediaStorageDir.getAbsolutePath() + "/Android/data/"
          + context.getPackageName() + "/files/temp");
    } else {
      destFile = new File(mediaStorageDir.getAbsolutePath() + "/Android/data/"
          + context.getPackageName() + "/files/temp/" + dpath);
    }

    // The destination directory is created first because File.renameTo does not create missing
    // parent directories.
    if(!destFile.exists()) {
      destFile.mkdirs();
    }

    // The file moved is <source dir>/<name> into <dest dir>/<name>; nothing happens unless it
    // exists and is readable.
    File currentFile = new File(sourceFile + "/" + name);
    if(currentFile.exists() && currentFile.canRead()) {
      File newFile = new File(destFile + "/" + name);
      currentFile.renameTo(newFile);
    }
  }

  public static void updateFileDb(Context context, String fileReferPath,
      String filename, String contentLength, String lastModifiedDate,
      String thumbNail, String version,boolean isSyncTabSelected) {
    // The same four cache columns go to the sync table or the file table, chosen by the tab;
    // failures are swallowed.
    if(isSyncTabSelected){
      SyncFileInfoDB fileInfoDb = new SyncFileInfoDB(context);
      try {
        ContentValues values = new ContentValues();
        values.put("contentlength", contentLength);
        values.put("lastmodifieddate", lastModifiedDate);
        values.put("hasthumbnail", thumbNail);
        values.put("version", version);
        fileInfoDb.updateCacheDetails(values, filename, fileReferPath);
      } catch(Exception in_e) {

      }
    }else {
      FileInfoDB fileInfoDb = new FileInfoDB(context);
      try {
        ContentValues values = new ContentValues();
        values.put("contentlength", contentLength);
        values.put("lastmodifieddate", lastModifiedDate);
        values.put("hasthumbnail", thumbNail);
        values.put("version", version);

        fileInfoDb.updateCacheDetails(values, filename, fileReferPath);
      } catch(Exception in_e) {

      }
    }
  }

  public static void updateFileInfoDb(Context context, String fileReferPath,
                               String filename,
                               String isPhoneFile, String isCurrentPhoneFile, String phoneType,
                               String phoneName, String phoneReferencePath) {

    FileInfoDB fileInfoDb = new FileInfoDB(context);
    try {
      ContentValues values = new ContentValues();
      values.put("isdevice", isPhoneFile);
      values.put("iscurrentdevice", isCurrentPhoneFile);
      values.put("devicetype", phoneType);
      values.put("devicename", phoneName);
      values.put("devicereferencepath", phoneReferencePath);
      fileInfoDb.updateCacheDetails(values, filename, fileReferPath);
    } catch(Exception in_e) {
      in_e.printStackTrace();
    }
  }

  public static void updateUploadstatusInFileInfoDb(Context context, String fileReferPath,
                                                    String filename, String uploadStatus) {

    FileInfoDB fileInfoDb = new FileInfoDB(context);
    try {
      ContentValues values = new ContentValues();
      values.put("uploadstatus", uploadStatus);
      fileInfoDb.updateCacheDetails(values, filename, fileReferPath);
    } catch(Exception in_e) {
    }
  }

  public static void updateUploadstatusInFileInfoDb(Context context, String fileReferPath,
                                                    String filename, ContentValues input_values) {

    FileInfoDB fileInfoDb = new FileInfoDB(context);
    try {
      fileInfoDb.updateCacheDetails(input_values, filename, fileReferPath);
    } catch(Exception in_e) {

    }
  }

  public static void updateUploadstatusInSyncFileInfoDb(Context context, String fileReferPath,
                                                    String filename, ContentValues input_values) {

    SyncFileInfoDB fileInfoDb = new SyncFileInfoDB(context);
    try {
      fileInfoDb.updateCacheDetails(input_values, filename, fileReferPath);
    } catch(Exception in_e) {

    }
  }

  public static void deleteCacheDataForDelete(Context context, String folderPath,
      String fileName){

      CacheInfoDb cacheDb = new CacheInfoDb(context);
    try {
      cacheDb.deleteFileTableData(folderPath, fileName);
    } catch(Exception e) {

    } finally {
      cacheDb = null;
    }
  }

  public static void deleteSyncFileDataForDelete(Context context, String folderPath,
                                      String fileName){

      SyncFileInfoDB fileDb = new SyncFileInfoDB(context);
    try {
      fileDb.deleteFileTableData(folderPath, fileName);
    } catch(Exception e) {

    } finally {
      fileDb = null;
    }
  }

  public static void deleteFileDataForDelete(Context context, String folderPath,
                                             String fileName,String isSyncTabSelected) {
    // Only the exact string "1" selects the sync table; any other value uses FileInfoDB. A null
    // flag throws before the try.
    if(isSyncTabSelected.equals("1")){
      SyncFileInfoDB fileDb = new SyncFileInfoDB(context);
      try {
        fileDb.deleteFileTableData(folderPath, fileName);
      } catch(Exception e) {

      } finally {
        fileDb = null;
      }
    }else {
      FileInfoDB fileDb = new FileInfoDB(context);
      try {
        fileDb.deleteFileTableData(folderPath, fileName);
      } catch(Exception e) {

      } finally {
        fileDb = null;
      }
    }
  }

  public static void deleteSearchDataForDelete(Context context, String folderPath,
      String fileName){

      SearchInfoDB searchDb = new SearchInfoDB(context);
    try {
      searchDb.deleteFileTableData(folderPath, fileName);
    } catch(Exception e) {

    } finally {
      searchDb = null;
    }
  }

  public static void deleteShareDataForDelete(Context context) {
      ShareInfoDB shareDb = new ShareInfoDB(context);
    try {
      try {
        // This deletes the whole share table, not one entry.
        shareDb.deleteFileTable();
      } catch(Exception e) {
        System.out.println("error sqllite db:::" + e);
      }
    } finally {
      shareDb = null;
    }
  }

  public static void updateFileDataForRename(Context context, String newFileName,
      String fileName, String folderPath, String parentDir, boolean fromSyncTab) {

    ContentValues mActivationValues = new ContentValues();
    // The row gets the new name and parentDir as its reference folder, in the sync or the file
    // table.
    mActivationValues.put("filename", newFileName);
    mActivationValues.put("referencefolder", parentDir);
    if(fromSyncTab){
      SyncFileInfoDB filedb = new SyncFileInfoDB(context);
      try {
        filedb.updateFileDetailsForRename(mActivationValues, folderPath, parentDir, fileName);
      } catch(Exception e) {
      } finally {
        filedb = null;
      }
    }else {
      FileInfoDB filedb = new FileInfoDB(context);
      try {
        filedb.updateFileDetailsForRename(mActivationValues, folderPath, parentDir, fileName);
      } catch(Exception e) {
      } finally {
        filedb = null;
      }
    }
  }

  public static void updateCacheDataForRename(Context context, String newFileName,
      String fileName, String folderPath, String parentDir) {

    ContentValues mActivationValues = new ContentValues();
    mActivationValues.put("filename", newFileName);
    mActivationValues.put("referencefolder", parentDir);

      CacheInfoDb filedb = new CacheInfoDb(context);
    try {
      filedb.updateFileDetailsForRename(mActivationValues, folderPath, parentDir, fileName);
    } catch(Exception e) {
    } finally {
      filedb = null;
    }
  }


  public static String modifiedStringForLinuxSystem(String name) {
    name = name.replaceAll(":", "-");
    // replaceAll takes a regex, so "*" must be escaped as "\\*"; a bare "*" is a dangling
    // quantifier and throws PatternSyntaxException. ":" needs no escape. Example: "a:b*c.txt"
    // becomes "a-b-c.txt". A null name throws before any replacement.
    name = name.replaceAll("\\*", "-");
    return name;
  }

  public static boolean willThumbFormForVideo (String input) {
    if (input == null || input.isEmpty ()) {
      return false;
    }

    // Without a dot lastIndexOf gives -1, so the whole string is compared; "mp4" alone returns
    // true. Example: "clip.MP4" yields "MP4", a match since the compare ignores case.
    String tempstr =  input.substring (input.lastIndexOf (".") + 1);
    if (tempstr.equalsIgnoreCase ("wmv") || tempstr.equalsIgnoreCase ("avi") || tempstr.equalsIgnoreCase ("mov") ||
        tempstr.equalsIgnoreCase ("mpeg") || tempstr.equalsIgnoreCase ("mpg") || tempstr.equalsIgnoreCase ("flv") ||
        tempstr.equalsIgnoreCase ("3gp") || tempstr.equalsIgnoreCase ("3gpp") || tempstr.equalsIgnoreCase ("mp4") ||
        tempstr.equalsIgnoreCase ("mts") || tempstr.equalsIgnoreCase ("vob") || tempstr.equalsIgnoreCase ("m2t") ||
        tempstr.equalsIgnoreCase ("m4v")) {

      return true;
    }

    return false;
  }

  public static boolean willThumbFormForPhoto (String input) {
   // endsWith is case-sensitive: only HEIC, HEIF, AVCI and NEF are listed in both cases, so
   // "photo.JPG" returns false. Unlike the video check, null input is not handled.
   if (input.endsWith (".jpg") || input.endsWith (".jpeg") || input.endsWith (".bmp") || input.endsWith (".gif") ||
        input.endsWith (".png")  || input.endsWith (".tiff") || input.endsWith (".ai") || input.endsWith (".tif")  ||  input.endsWith (".jpe")  ||
        input.endsWith (".jfif") || input.endsWith (".HEIC")  || input.endsWith (".HEIF") ||  input.endsWith (".AVCI")  ||
        input.endsWith (".heic")  || input.endsWith (".heif") ||  input.endsWith (".avci") ||  input.endsWith (".NEF") || input.endsWith (".nef"))
      return true;

    return false;
  }

  public static boolean haveNetworkConnection(Context context) {
    boolean haveConnectedWifi = false;
    boolean haveConnectedMobile = false;

    ConnectivityManager cm = (ConnectivityManager)
        context.getSystemService(Context.CONNECTIVITY_SERVICE);
    String PREF_NAME_WITH_USERNAME = getPreferenceNameWithUsername(context);
    SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME_WITH_USERNAME,
        Context.MODE_PRIVATE);
    // Mobile counts only when this per-user preference contains "data"; with the default "" only a
    // connected Wi-Fi network makes this true.
    String PrefuploadMethod = sharedPref.getString("UploadMethod", "");
    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
    for(NetworkInfo ni : netInfo) {
      if(ni.getTypeName().equalsIgnoreCase("WIFI"))
        if(ni.isConnected())
          haveConnectedWifi = true;
      if(ni.getTypeName().equalsIgnoreCase("MOBILE"))
        if(PrefuploadMethod.contains("data"))
          if(ni.isConnected())
            haveConnectedMobile = true;
    }
    return haveConnectedWifi || haveConnectedMobile;
  }

  public static boolean isMobileNetwork(Context context) {
    boolean havemobiledata = false;
    ConnectivityManager connMgr = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo[] netInfo = connMgr.getAllNetworkInfo();
    for(NetworkInfo ni : netInfo) {
      if(ni.getTypeName().equalsIgnoreCase("MOBILE"))
        if(ni.isConnected())
          havemobiledata = true;

    }
    return havemobiledata;

  }


  public static boolean isMobileNetwork1(Context context) {
    boolean havemobiledata = false;
    ConnectivityManager connMgr = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo[] netInfo = connMgr.getAllNetworkInfo();
    // Unlike isMobileNetwork, this logs the state of each mobile network and stops at the first in
    // the CONNECTED state.
    for(NetworkInfo ni : netInfo) {
      if(ni.getTypeName().equalsIgnoreCase("MOBILE")) {
        AppLogger.log(context, "printing::networkstate::" + ni.getState());
        if((ni.getState() == NetworkInfo.State.CONNECTED)) {
          havemobiledata = true;
          break;
        }
      }
    }
    return havemobiledata;

  }

  public static int getVersion(Context context) {
    PackageInfo pInfo = null;
    try {
         pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch(Exception e) {
      e.printStackTrace();
    }
    return pInfo.versionCode;
  }

  public static String getVersionName(Context context) {
    PackageInfo pInfo = null;
    try {
      pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch(Exception e) {
      e.printStackTrace();
    }
    return pInfo.versionName;
  }

  public static boolean isPhone (String referencePath, ArrayList<Hashtable<String, String>> deviceList) {
    boolean isPhone = false;
    for(int counter = 0; counter < deviceList.size(); counter ++) {
      Hashtable<String, String> device = deviceList.get (counter);
      String deviceidentifier = device.get ("Identifier");
      // The empty check matters because referencePath.contains("") is always true, so a device
      // with an empty Identifier would otherwise match every path. Every entry must hold an
      // Identifier, or equals throws.
      if (!deviceidentifier.equals ("") && referencePath.contains (deviceidentifier)) {
        isPhone = true;
        break;
      }
    }
    return isPhone;
  }

  public static Hashtable<String, String> isPhoneAndTypeIsAndroid (String referencePath, ArrayList<Hashtable<String, String>> deviceList) {
    Hashtable<String, String> device = new Hashtable<String, String>();
    for(int counter = 0; counter < deviceList.size(); counter ++) {
      Hashtable<String, String> tempDevice = deviceList.get (counter);
      String deviceidentifier = tempDevice.get ("Identifier");
      if (!deviceidentifier.equals ("") && referencePath.contains (deviceidentifier)) {
        String phoneType = tempDevice.get ("Type");
        String phoneName = tempDevice.get ("Name");
        if(phoneType.equalsIgnoreCase("android") && phoneName.equalsIgnoreCase(getDeviceName())) {
          device.put ("Name", tempDevice.get ("Name"));
          device.put ("Identifier", tempDevice.get ("Identifier"));
          if(tempDevice.get ("AdvertisingID")!= null){
            if(!tempDevice.get ("AdvertisingID").isEmpty()){
              device.put ("AdvertisingID", tempDevice.get ("AdvertisingID"));
            }else{
              device.put ("AdvertisingID", "NA");
            }
          }else{
            device.put ("AdvertisingID", "NA");
          }
          if(tempDevice.get ("Nickname") != null){
            if(!tempDevice.get ("Nickname").isEmpty()){
              device.put ("Nickname", tempDevice.get ("Nickname"));
            }
          }
        }
        // The loop stops at the first device whose identifier is in the path, even when that
        // device is not this Android phone; the caller then gets an empty table.
        break;
      }
    }
    return device;
  }

  public static Hashtable<String, String> comapreBrowseFolderAndLogin (String referencePath, ArrayList<Hashtable<String, String>> deviceList) {
    Hashtable<String, String> device = new Hashtable<String, String>();
    for(int counter = 0; counter < deviceList.size(); counter ++) {
      Hashtable<String, String> tempDevice = deviceList.get (counter);
      String deviceidentifier = tempDevice.get ("Identifier");
      String advertisingID = tempDevice.get ("AdvertisingID");
      // the path may hold either the device identifier or its advertising id
      if (!deviceidentifier.isEmpty () && referencePath.contains (deviceidentifier) || (!deviceidentifier.isEmpty () && advertisingID != null && !advertisingID.isEmpty () && referencePath.contains (advertisingID))) {
        String phoneType = tempDevice.get ("Type");
        String phoneName = tempDevice.get ("Name");
        if(phoneType.equalsIgnoreCase("android") && phoneName.equalsIgnoreCase(getDeviceName())) {
          device.put ("Name", tempDevice.get ("Name"));
          device.put ("Identifier", tempDevice.get ("Identifier"));
          if(tempDevice.get ("AdvertisingID")!= null){
            if(!tempDevice.get ("AdvertisingID").isEmpty()){
              device.put ("AdvertisingID", tempDevice.get ("AdvertisingID"));
            }else{
              device.put ("AdvertisingID", "NA");
            }
          }else{
            device.put ("AdvertisingID", "NA");
          }
          if(tempDevice.get ("Nickname") != null){
            if(!tempDevice.get ("Nickname").isEmpty()){
              device.put ("Nickname", tempDevice.get ("Nickname"));
            }
          }
        }
        break;
      }
    }
    return device;
  }


  public static boolean isPhoneFolder (String path, ArrayList<Hashtable<String, String>> deviceList) {
    boolean isPhoneFolder = false;
    for(int counter = 0; counter < deviceList.size(); counter ++) {
      Hashtable<String, String> device = deviceList.get (counter);
      String deviceidentifier = device.get ("ReferencingFolder");
      // Exact equality on ReferencingFolder, not the substring test used elsewhere.
      if (!deviceidentifier.equals ("") && path.equals (deviceidentifier)) {
        isPhoneFolder = true;
        break;
      }
    }
    return isPhoneFolder;
  }


  public static String getPhoneType (String referencePath, ArrayList<Hashtable<String, String>> deviceList) {
    String phoneType = "";
    for(int counter = 0; counter < deviceList.size(); counter ++) {
      Hashtable<String, String> device = deviceList.get (counter);
      String deviceidentifier = device.get ("Identifier");
      // The first device whose identifier occurs in the path wins; "" when none does.
      if (!deviceidentifier.equals ("") && referencePath.indexOf (deviceidentifier) != -1) {
        phoneType = device.get ("Type");
        break;
      }
    }
    return phoneType;
  }

  public static String getPhoneReference (String path, ArrayList<Hashtable<String, String>> deviceList) {
    String referencingFolder = "";
    for(int counter = 0; counter < deviceList.size(); counter ++) {
      Hashtable<String, String> device = deviceList.get (counter);
      String deviceidentifier = device.get ("Identifier");
      if (!deviceidentifier.equals ("") && path.indexOf (deviceidentifier) != -1) {
        referencingFolder = device.get ("ReferencingFolder");
        break;
      }
    }
    return referencingFolder;
  }

  public static String getPhoneName (String path, ArrayList<Hashtable<String, String>> deviceList) {
    String deviceName = "";
    if(deviceList != null) {
      for(int counter = 0; counter < deviceList.size(); counter ++) {
        Hashtable<String, String> device = deviceList.get (counter);
        String deviceID = device.get ("Identifier");
        String name;
        if(device.containsKey("Nickname")){
          name = device.get ("Nickname");
        }else {
          name = device.get ("Name");
        }
        String nameWithID = name + "_" + deviceID;
        // The search runs the other way from the other lookups: path must occur inside "name_id".
        // Example: Name "Pixel", Identifier "ab12", path "Pixel_ab12" gives "Pixel", or the
        // Nickname when that key is present.
        if (!nameWithID.equals ("") && nameWithID.indexOf (path) != -1) {
          deviceName = name;
          break;
        }

      }
    }
    // With no match, or a matched empty Nickname, the path itself is returned.
    return deviceName.equals ("") ? path : deviceName;
  }

  public static String getDeviceidentifier (String filepath, ArrayList<Hashtable<String, String>> deviceList) {
    String deviceID = "";
    if(deviceList != null) {
      for(int counter = 0; counter < deviceList.size(); counter ++) {
        Hashtable<String, String> device = deviceList.get (counter);
        deviceID = device.get ("Identifier");
        // Stops at the first device whose identifier occurs in filepath; a null or empty list
        // gives "".
        if (!deviceID.equals ("") && filepath.indexOf (deviceID) != -1) {
          break;
        }
      }
    }
    return deviceID;
  }

  public static String replacePathWithName (Context con, String sourcepath, ArrayList<Hashtable<String, String>> deviceList) {
    String name = "";
    for(int counter = 0; counter < deviceList.size(); counter ++) {
      Hashtable<String, String> device = deviceList.get (counter);
      String deviceidentifier = device.get ("Identifier");
      if (!deviceidentifier.equals ("") && sourcepath.indexOf (deviceidentifier) != -1) {
        String deviceOriginalName = device.get ("Name");
        String deviceNickName = "";
        if(device.containsKey("Nickname")){
          deviceNickName = device.get ("Nickname");
        }
        if(deviceNickName.equals(""))
          name = sourcepath.replace (deviceOriginalName + "_" + deviceidentifier, deviceOriginalName);
        else
          name = sourcepath.replace (deviceOriginalName + "_" + deviceidentifier, deviceNickName);
        // Any remaining "name_id" of this device is replaced by the localized DEFAULT_PHONE_NAME
        // string.
        if(name.indexOf (getDeviceName () + "_" + getDeviceID (con)) != -1) {
          name = name.replaceAll (getDeviceName () + "_" + getDeviceID (con),
                                  con.getResources ().getString (R.string.DEFAULT_PHONE_NAME));
        }

        break;
      }
    }
    // The source path comes back unchanged when no device identifier occurs in it.
    return name.equals ("") ? sourcepath : name;
  }

  public static void clearPreferences(Context context) {
    try {
      SharedPreferences sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = sharedPreferences.edit();
      edit.clear();
      // commit writes synchronously. Only "IDrivePrefFile" is cleared, not the per-user file named
      // by getPreferenceNameWithUsername.
      edit.commit();

    } catch(Exception e) {
    }
  }

  /**
   * Null when the upload table yields nothing or throws; the same holds for the three variants
   * below.
   */
  public static HashMap<String, String> getNextUploadFilePathDetails(Context context) {
    HashMap<String, String> fileDetailsMap = null;
    UploadInfoDB uploadInfoDb = new UploadInfoDB(context);
    try {
      fileDetailsMap = uploadInfoDb.getNextUploadFilePathDetails();
    } catch(Exception e) {

    } finally {
      uploadInfoDb = null;
    }
    return fileDetailsMap;
  }

  public static HashMap<String, String> getNextUploadFilePathDetailsForUploadFailed(Context context) {
    HashMap<String, String> fileDetailsMap = null;
    UploadInfoDB uploadInfoDb = new UploadInfoDB(context);
    try {
      fileDetailsMap = uploadInfoDb.getNextUploadFilePathDetailsForUploadFailed();
    } catch(Exception e) {

    } finally {
      uploadInfoDb = null;
    }
    return fileDetailsMap;
  }

  public static HashMap<String, String> getNextUploadFilePathDetailsForUploadInQueue(Context context) {
    HashMap<String, String> fileDetailsMap = null;
    UploadInfoDB uploadInfoDb = new UploadInfoDB(context);
    try {
      fileDetailsMap = uploadInfoDb.getNextUploadFilePathDetailsForUploadInQueue();
    } catch(Exception e) {

    } finally {
      uploadInfoDb = null;
    }
    return fileDetailsMap;
  }

  public static HashMap<String, String> getNextUploadFilePathDetailsForFilesUploading(Context context) {
    HashMap<String, String> fileDetailsMap = null;
    UploadInfoDB uploadInfoDb = new UploadInfoDB(context);
    try {
      fileDetailsMap = uploadInfoDb.getNextUploadFilePathDetailsForFilesUploading();
    } catch(Exception e) {

    } finally {
      uploadInfoDb = null;
    }
    return fileDetailsMap;
  }

  public static HashMap<String, String> getNextUploadFilePathDetails_selective(Context context) {
    HashMap<String, String> fileDetailsMap = null;

        Cursor cr = null;
    try {
      // sqlEscapeString quotes the value, giving uploadstatus='0'.
      String selection = "uploadstatus" + "="
          + DatabaseUtils.sqlEscapeString("0");

      cr = context.getContentResolver().query(
          MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, null, selection, null,
          "isphoto DESC, _id");

      if(cr != null && cr.getCount() > 0) {
        if(cr.moveToFirst()) {
          String filename = cr.getString(cr
              .getColumnIndex("uploadfilename"));
          String filepath = cr.getString(cr
              .getColumnIndex("uploadfilepath"));
          String uploadpath = cr.getString(cr
              .getColumnIndex("uploaddestpath"));
          String filesize = cr.getString(cr
              .getColumnIndex("uploadfilesize"));
          String fileornt = cr.getString(cr
              .getColumnIndex("uploadfileornt"));
          String filemd5 = cr.getString(cr
              .getColumnIndex("uploadfilemd5"));
          String filedate = cr.getString(cr
              .getColumnIndex("uploaddatetime"));
          String uploadfilemime = cr.getString(cr
              .getColumnIndex("uploadfilemime"));
          String filelocation = cr.getString(cr
              .getColumnIndex("uploadlocation"));
          fileDetailsMap = new HashMap<String, String>();
          fileDetailsMap.put("filename", filename);
          fileDetailsMap.put("filepath", filepath);
          fileDetailsMap.put("uploadpath", uploadpath);
          fileDetailsMap.put("filesize", filesize);
          fileDetailsMap.put("fileornt", fileornt);
          fileDetailsMap.put("filemd5", filemd5);
          fileDetailsMap.put("filedate", filedate);
          fileDetailsMap.put("uploadfilemime", uploadfilemime);
          fileDetailsMap.put("filelocation", filelocation);
        }
      }
    } catch(Exception e) {

    } finally {
      if(cr != null) {
        cr.close();
      }
    }

    // Null when no row has uploadstatus 0 or when the query or a column read fails; the cursor is
    // closed either way.
    return fileDetailsMap;
  }

  public static String getNextUploadFilePath_local(Context context) {
    String filepath = null;
    LocalBackupUploadInfoDB uploadInfoDb = new LocalBackupUploadInfoDB(context);
    try {
      filepath = uploadInfoDb.getNextUploadFilePath();
    } catch(Exception e) {

    } finally {
      uploadInfoDb = null;
    }
    return filepath;
  }
	
	public static String getNextUploadFilePath_mimetype(Context context,String mimetype){
		
		UploadInfoDB uploadInfoldb = new UploadInfoDB(context);
		String uploadfilepath=null;
		 try{
			 
		 	uploadfilepath=uploadInfoldb.getNextUploadFilePath_mimetype(mimetype);
		    
			
		}catch(Exception e){
			
		}
		return uploadfilepath;
	}
	public static String getNextSyncUploadFilePath(Context context){
		
		SyncUploadInfoTable uploadInfoldb = new SyncUploadInfoTable(context);
		String uploadfilepath=null;
		 try{
			 
		 	uploadfilepath=uploadInfoldb.getNextUploadFilePath();
		    
			
		}catch(Exception e){
			
		}
		return uploadfilepath;
	}
	
	public static HashMap<String, String> getNextSyncUploadFilePathDetails(	Context context){
		
		SyncUploadInfoTable uploadInfoldb = new SyncUploadInfoTable(context);
		HashMap<String, String> map=null;
		
		try{
			
			map=	uploadInfoldb.getNextUploadFilePathDetails();
			
		}catch(Exception e){
			
		}
		return map;
	}
	
	public static HashMap<String, String> getNextSyncUploadFilePathDetailsStatusStarted(	Context context){
		
		SyncUploadInfoTable uploadInfoldb = new SyncUploadInfoTable(context);
		HashMap<String, String> map=null;
		
		try{
			
			map=	uploadInfoldb.getNextUploadFilePathDetailsStatusStarted();
			
		}catch(Exception e){
			
		}
		return map;
	}
	public static void deleteFileFromUploadDB(Context context,String filePath,String filename) {
		
		UploadInfoDB uploadInfoldb = new UploadInfoDB(context);
		
		 try{
			 
			uploadInfoldb.deleteUploadfileDestnPath_Filename(filePath, filename);
		    
			
		}catch(Exception e){
			
		}
		
	}
	
	public static void deletefileWithStatusFiletype(Context context,String status,String type) {
		
		UploadInfoDB uploadInfoldb = new UploadInfoDB(context);
		
		 try{
			 
			uploadInfoldb.deletefileWithStatusFiletype(status,type);
		    
			
		}catch(Exception e){
			
		}
		
	}
	/**
	 * Returns "" rather than null when the lookup fails, unlike most getters here.
	 */
	public static String getDestinationPathFromUploadInfo(Context context,String filepath){
		UploadInfoDB uploadInfoDB = new UploadInfoDB(context);
		 String destnPath="";
		try {
			
			destnPath= uploadInfoDB.getDestinationPathFromUploadInfo(filepath);
		} catch (Exception e) {
			
		}
		return destnPath;		
	}
	
	/**
	 * Returns "" rather than null when the lookup fails.
	 */
	public static String getDestinationPathFromSyncUploadInfo(Context context,String filepath){
		SyncUploadInfoTable uploadInfoDB = new SyncUploadInfoTable(context);
		 String destnPath="";
		try {
			
			destnPath= uploadInfoDB.getDestinationPathFromSyncUploadInfo(filepath);
		} catch (Exception e) {
			
		}
		return destnPath;		
	}
	
	/**
	 * Returns the number of rows updated, or 0 when the update throws.
	 */
	public static int updateUploadtable(Context context,String fileName,ContentValues values){
		UploadInfoDB uploadInfoDB = new UploadInfoDB(context);
		int i=0;
		try{
			
			i= uploadInfoDB.updateRow(fileName, values);
			
		}catch(Exception e){
			
		}
		
		return i;
	}
	
	/**
	 * Returns the number of rows updated, or 0 when the update throws.
	 */
	public static int updateSyncUploadtable(Context context,String fileName,ContentValues values){
		SyncUploadInfoTable uploadInfoDB = new SyncUploadInfoTable(context);
		int i=0;
		try{
			
			i= uploadInfoDB.updateRow(fileName, values);
			
		}catch(Exception e){
			
		}
		
		return i;
	}
	
	public static UploadStatus getUploadIdForfilepath(Context context,String filePath,String destpath){
		
		UploadInfoDB uploadInfoDB=new UploadInfoDB(context);
		UploadStatus uploadStatus=null;
		
		try {			
					
		 uploadStatus=uploadInfoDB.getUploadIdForfilepath(filePath,destpath);
			
		} catch (Exception e) {
			
		}
		
		return uploadStatus;
	}
	
	/**
	 * Looks up the resume id and auth for a file/destination pair in the selective-upload table.
	 * Both values are quoted with sqlEscapeString, so quotes in paths cannot break the WHERE
	 * clause. Rows are sorted by _id, so if several rows match, the one with the lowest _id wins.
	 * Returns null when nothing matches or the query fails.
	 */
	public static  UploadStatus getUploadIdForfilepath_selective(Context context, String filePath, String destpath){
		String selection = "uploadfilepath = "+DatabaseUtils.sqlEscapeString(filePath)+" AND uploaddestpath = "+DatabaseUtils.sqlEscapeString(destpath);
		 String[] projection=new String[]{"uploadid","uploadauth"};
		 Cursor cursor=null;
		 UploadStatus uploadStatus=null;
		 try{
			 cursor=context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, projection, selection, null, "_id");
			 if(cursor!=null&&cursor.moveToFirst()){
				 uploadStatus=new UploadStatus();
				 uploadStatus.uploadID=cursor.getString(0);
				 uploadStatus.uploadAuth=cursor.getString(1);
			 }
		 }
		 catch (Exception e) {
			e.printStackTrace();
		}
		 finally{
			 if(cursor!=null)
				 cursor.close();
		 }
		return uploadStatus;
	}
	
	
	
	public static  UploadStatus getUploadSyncIdForfilepath(Context context, String filePath, String destpath){
		
		SyncUploadInfoTable uploadInfoDB=new SyncUploadInfoTable(context);
		 UploadStatus uploadStatus=null;
		
		try {			
					
			 uploadStatus=uploadInfoDB.getUploadIdForfilepath(filePath,destpath);
			
		} catch (Exception e) {
			
		}
		
		return uploadStatus;
	}
	
	/**
	 * Only one file can be resumable at a time, stored under FILE_PATH, FILE_AUTH and FILE_ID in
	 * "IDrivePrefFile". The path check ignores case, so "/a/B.jpg" matches a stored "/a/b.jpg".
	 * Returns null unless the stored path matches. A missing auth or id comes back as "".
	 */
	public static UploadStatus isThisFileResumable(Context context,String filePath) {
		
		UploadStatus uploadStatus = null;
		try {
			
			SharedPreferences pref_File = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            AppLogger.log(context,"isThisFileResumable");
            
		    if(pref_File.contains("FILE_PATH")){
		    	String strFilePath=pref_File.getString("FILE_PATH", "");
		    	 AppLogger.log(context,"isThisFileResumable FILE_PATH ---->>>>"+filePath);
		    	 AppLogger.log(context,"isThisFileResumable strFilePath ---->>>>"+strFilePath);
			    	if(strFilePath.equalsIgnoreCase(filePath)){
			    		uploadStatus=new UploadStatus();
			    		uploadStatus.uploadAuth=pref_File.getString("FILE_AUTH", "");
				    	uploadStatus.uploadID=pref_File.getString("FILE_ID", "");
			    	}
		    }
		} catch (Exception e) {
			
			AppLogger.log(context,"Exception isThisFileResumable:"+filePath+"::"+Utility.getStackTrace(e));
			e.printStackTrace();
		}
		
        
		
		return uploadStatus;
	}
	
	/**
	 * Overwrites the single resume slot, so any file marked earlier stops being resumable. apply()
	 * writes to disk asynchronously, but a read right after this call already sees the new values.
	 */
	public static void setFileResumable(Context context,String filePath,String uploadAuth,String uploadID) {
		
		SharedPreferences pref_File = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor_File = pref_File.edit();
		
		AppLogger.log(context,"setFileResumable --->>>"+filePath);
		
		editor_File.putString("FILE_PATH", filePath);            
		editor_File.putString("FILE_AUTH", uploadAuth);
		editor_File.putString("FILE_ID", uploadID);
		editor_File.apply();
	}
	
	/**
	 * Clears the resume slot only if it belongs to filePath, matched ignoring case. FILE_PATH is
	 * set to "" rather than removed, so contains() stays true afterwards. FILE_AUTH and FILE_ID
	 * keep their old values.
	 */
	public static void removeSetFileResumable(Context context,String filePath) {
		SharedPreferences pref_File = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor_File = pref_File.edit();

		if(pref_File.contains("FILE_PATH")){
			String strFilePath=pref_File.getString("FILE_PATH", "");
			if(strFilePath.equalsIgnoreCase(filePath)){
				editor_File.putString("FILE_PATH", "");
				UploadStatus status=new UploadStatus();
	 	 		status.uploadAuth=null;
	 	 		status.uploadID=null;
			}   
		}
		
		editor_File.apply();
	}
	
//COUNT
	public static int getUploadCount(Context context){
		new UploadInfoDB(context);
		UploadInfoDB uploadInfoDB=new UploadInfoDB(context);
		int totCount=0;
		try{
			totCount=uploadInfoDB.getTotalFileForUpload();
		}catch(Exception ex){
			
		}
		return totCount;
	}
	public static int getUploadCount_local(Context context){
		LocalBackupUploadInfoDB uploadInfoDB_local=new LocalBackupUploadInfoDB(context);
		int totCount=0;
		try{
			totCount=uploadInfoDB_local.getTotalFileForUpload();
		}catch(Exception ex){
			
		}
		return totCount;
	}
	
	
	public static int getSyncUploadCount(Context context){
		SyncUploadInfoTable uploadInfoDB=new SyncUploadInfoTable(context);
		int totCount=0;
		try{
			totCount=uploadInfoDB.getTotalFileForUpload();
		}catch(Exception ex){
			
		}
		return totCount;
	}
	
	/**
	 * Returns 0 on any failure, the same value as an empty download table.
	 */
	public static int getTotalFilesForDownload(Context context){
		
		DownloadInfoDB downloadInfoDB=new DownloadInfoDB(context);
		int totalfilesForDonload=0;
		try {			
					
			totalfilesForDonload=downloadInfoDB.getTotalFileForDownload();
			
		} catch (Exception e) {
			
		}
		return totalfilesForDonload;
	}
	
	public static int getTotalFilesForLocalDownload(Context context){
		
		LocalBackupDownloadInfoDB downloadInfoDB_local = new LocalBackupDownloadInfoDB(context);
		int totalfilesForDonload=0;
		try {			
			
			totalfilesForDonload=downloadInfoDB_local.getTotalFileForDownload();
		    
			
		} catch (Exception e) {
			
		}
		return totalfilesForDonload;
	}
	
	/**
	 * Clears the whole download table. Failures are ignored.
	 */
	public static void clearDownloadTable(Context context){
		DownloadInfoDB downloadInfoDB=new DownloadInfoDB(context);
		try{
			downloadInfoDB.deleteDownloadTable();
		}catch(Exception ex){
			
		}
	}
	public static void clearLocalDownloadTable(Context context){
		
		LocalBackupDownloadInfoDB downloadInfoDB_local=new LocalBackupDownloadInfoDB(context);
		try{
			downloadInfoDB_local.deleteDownloadTable();
		}catch(Exception ex){
			
		}
	}
	
	
	
	
	public static int getFilesForUploadCount(Context context,String status){
		UploadInfoDB uploadInfoldb=new UploadInfoDB(context);
		int totalFiles=0;
		
		try{
			totalFiles=uploadInfoldb.getFilesForUploadCount(status);
			
		}catch(Exception e){
			
		}
		return totalFiles;
		
	}
	
	/**
	 * An empty status counts every row in the selective-upload table. A null status throws inside
	 * the try, so the method returns 0.
	 */
	public static int getFilesForUploadCount_selective(Context context,String status){
		Cursor cursor=null;
		int count=0;
		try{
			String selection=null;
			if(!status.equals(""))
				selection="uploadstatus="+DatabaseUtils.sqlEscapeString(status);
			
			cursor=context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, null, selection, null, null);
			if(cursor!=null&&cursor.getCount()>0)
				count=cursor.getCount();
			
		}catch(Exception e){
			
		}finally{
			if(cursor!=null)
				cursor.close();
		}
		return count;
		
	}
	public static int getFilesForUploadCount_local_0or2status(Context context){
		LocalBackupUploadInfoDB uploadInfoldb_local=new LocalBackupUploadInfoDB(context);
		int totalFiles=0;
		
		try{
			totalFiles=uploadInfoldb_local.getFilesForUploadCount_0or2status();
			
		}catch(Exception e){
			
		}
		return totalFiles;
		
	}
	
	
	/**
	 * Paths of the files in the upload table with the given status; an empty list when there are
	 * none or the lookup fails.
	 */
	public static ArrayList<String> getFilesForUpload(Context context,String status){
		ArrayList<String> paths = new ArrayList<String>();
		try{
			paths = new UploadInfoDB(context).getFilesForUpload(status);
		}catch (Exception e){
		}
		return paths;
	}
	/**
	 * The same for the sync upload table.
	 */
	public static ArrayList<String> getFilesForSyncUpload(Context context,String status){
		ArrayList<String> paths = new ArrayList<String>();
		Cursor cursor = null;
		try{
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
					new String[]{"uploadfilepath"}, "uploadstatus=?", new String[]{status}, "isphoto DESC, _id");
			if(cursor != null && cursor.moveToFirst()){
				do{
					paths.add(cursor.getString(0));
				}while(cursor.moveToNext());
			}
		}catch (Exception e){
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return paths;
	}
	public static void removeFileFromUploadSync(Context context, String path, int uploadId){
		SyncUploadInfoTable obj = new SyncUploadInfoTable(context);
		try{
			obj.deleteUploadTableData(path, uploadId);
		}catch (Exception e){
		}
	}
	/**
	 * The next file waiting (status 0) in the upload table, or null.
	 */
	public static String getNextUploadFilePath(Context context){
		String path = null;
		try{
			path = new UploadInfoDB(context).getNextUploadFilePath();
		}catch (Exception e){
		}
		return path;
	}
	/**
	 * Number of files waiting (status 0) in the upload table; 0 when the lookup fails.
	 */
	public static int getTotalUploadFilePath(Context context){
		return getFilesForUpload_count(context, "0");
	}
	/**
	 * Paths of the music files waiting in the upload table; an empty list when there are none.
	 */
	public static ArrayList<String> getAllMusicFilesForUpload(Context inContext){
		ArrayList<String> paths = new ArrayList<String>();
		try{
			paths = new UploadInfoDB(inContext).getAllMusicFiles();
		}catch (Exception e){
		}
		return paths;
	}
	/**
	 * Tells the upload service that the upload queue changed.
	 */
	public static void sendUploadCountBroadcast(Context context){
		Intent uploadCount = new Intent("com.dordero.android.idrive.update.uploadcount");
		uploadCount.addCategory(Intent.CATEGORY_DEFAULT);
		context.sendBroadcast(uploadCount);
	}
	public static int getFilesForUpload_count(Context context,String status){
		UploadInfoDB uploadInfoldb= new UploadInfoDB(context);
		int count=0;
		try{
		    count=uploadInfoldb.getFilePathForStatus_count(status);
		}catch (Exception e){
				
		}
		return count;
		
	}
	
	public static int getFilesForSyncUpload_count(Context context,String status){
		SyncUploadInfoTable uploadInfoldb= new SyncUploadInfoTable(context);
		int count=0;
		try{
		    count=uploadInfoldb.getFilePathForStatusCount(status);
		}catch (Exception e){
			
		}
		return count;
		
	}
	
	public static int getRemaingFilesForSyncUpload(Context context,String status){
		SyncUploadInfoTable uploadInfoldb= new SyncUploadInfoTable(context);
		int count=0;
		try{
		    count=uploadInfoldb.getFilesSyncUpload(status);
		}catch (Exception e){
			
		}finally {
		    Log.e("", "");
		}
		return count;
		
	}
	
	public static int getFilesInSyncUploadQueue(Context context,String status){
		SyncUploadInfoTable uploadInfoldb= new SyncUploadInfoTable(context);
		int count=0;
		try{
		    count=uploadInfoldb.getTotalFilesInQueue(status);
		}catch (Exception e){
			
		}finally {
		    Log.e("", "");
		}
		return count;
		
	}
	
	public static int getFilesUploadedInSync(Context context,String status){
		SyncUploadInfoTable uploadInfoldb= new SyncUploadInfoTable(context);
		int count=0;
		try{
		    count=uploadInfoldb.getTotalFilesUploaded(status);
		}catch (Exception e){
			
		}finally {
		    Log.e("", "");
		}
		return count;
		
	}
	
	
	
	/**
	 * Returns an open cursor, or null on failure. The caller owns it and must close it.
	 */
	public static Cursor getFilesForUpload_status_filetype(Context context,String status,String filetype){
		UploadInfoDB uploadInfoldb= new UploadInfoDB(context);
		Cursor cursor=null;
		try{
		    cursor=uploadInfoldb.getFilePathForStatus_Filetype(status,filetype);
		}catch (Exception e){
		   
		}
		return cursor;
		
	}
	
	/**
	 * The status arguments "1" and "0" are fixed here and passed straight to UploadInfoDB.
	 */
	public static boolean isAllPhotoUploadInProgress(Context context){
		UploadInfoDB uploadInfodb=new UploadInfoDB(context);
		boolean isUploading=false;
		try{
			isUploading=uploadInfodb.isAllUploadInProgress("1", "0");
		}catch(Exception e){
			
		}
		return isUploading;
	}
	
	
	public static void removeUploadTable(Context context){
		UploadInfoDB uploadInfodb= new UploadInfoDB(context);
		try{
			uploadInfodb.deleteUploadTable();
		}catch (Exception e){
			
		}
		return;

	}
	
	public static void removeUploadTable_selective(Context context){
		try{
			// With no selection and no arguments, this delete removes every row in the
			// selective-upload table.
			context.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, null,null);
		}catch (Exception e){
			
		}
		return;
	}
	
	public static void removeUploadTable_Sync(Context context){
		try{
			// With no selection and no arguments, this delete removes every row in the sync-upload
			// table.
			context.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME, null, null);
		}catch (Exception e){
			
		}
		return;
	}
	
	
	public static void removeLocalBackupUploadTable(Context context){
		LocalBackupUploadInfoDB uploadInfodb= new LocalBackupUploadInfoDB(context);
		try{
			uploadInfodb.deleteLocalUploadTable();
		}catch (Exception e){
			
		}
		return;

		
	}
	
	public static void instagramLogout(Context context){
        
        try{
        	// Clears every key in "Instagram_Preferences". commit() writes synchronously, so the
        	// keys are gone from disk before this method returns.
        	SharedPreferences preferences=context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor=preferences.edit();
    			 editor.clear();
    			 editor.commit();
        }catch(Exception ex){}
		
		
	}
	
	public static void removeSyncUploadTable(Context context){
		SyncUploadInfoTable uploadInfodb= new SyncUploadInfoTable(context);
		try{
			uploadInfodb.deleteUploadTable();
		}catch (Exception e){
			
		}
		return;

	}
	/**
	 * singleRow must hold at least 10 entries, because indexes 0 to 9 are read outside the try. A
	 * shorter list throws IndexOutOfBoundsException to the caller. The column order is: filename,
	 * referencefolder, version, status, srcpath, filetype, isfromsync, filenameforsave, lmd,
	 * device id. fileName becomes downloaddestfilepath.
	 */
	public static void insertDataToDownldTable(ArrayList<String> singleRow,Context context,String fileName){
		
		ContentValues values=new ContentValues();
		
		values.put("filename", singleRow.get(0));
		values.put("referencefolder", singleRow.get(1));
		values.put("downloaddestfilepath", fileName);
		values.put("downloadfileversion", singleRow.get(2));
		values.put("downloadfilestatus",singleRow.get(3));
		values.put("downloadsrcfilepath",singleRow.get(4));
		values.put("downloadfiletype",singleRow.get(5));
		// Rows added here are never marked as coming from a share.
		values.put("downloadisfromshare", "");
		values.put("downloadisfromsync", singleRow.get(6));
		values.put("downloadfilenameforsave", singleRow.get(7));
		values.put("downloadfilelmd", singleRow.get(8));
		values.put("device_id_byserver", singleRow.get(9));
		
		DownloadInfoDB downloaddb=new DownloadInfoDB(context);
		try{
			
			// The row is skipped once DownloadProcessTask.isCancelled is set, so a cancelled
			// download stops filling the table.
			if(!DownloadProcessTask.isCancelled)
				downloaddb.insertUploadInfo(values);
			
		}catch(Exception e){
			
		}
		
		
	}
	
	
	/**
	 * Same layout as insertDataToDownldTable, except index 6 goes to downloadisfromshare and
	 * downloadisfromsync is always "0".
	 */
	public static void insertDataToDownldTable_share(ArrayList<String> singleRow,Context context,String fileName){
		
		ContentValues values=new ContentValues();
		
		values.put("filename", singleRow.get(0));
		values.put("referencefolder", singleRow.get(1));
		values.put("downloaddestfilepath", fileName);
		values.put("downloadfileversion", singleRow.get(2));
		values.put("downloadfilestatus",singleRow.get(3));
		values.put("downloadsrcfilepath",singleRow.get(4));
		values.put("downloadfiletype",singleRow.get(5));
		values.put("downloadisfromshare", singleRow.get(6));
		values.put("downloadfilenameforsave", singleRow.get(7));
		values.put("downloadisfromsync", "0");
		values.put("downloadfilelmd", singleRow.get(8));
		values.put("device_id_byserver", singleRow.get(9));
		
		DownloadInfoDB downloaddb=new DownloadInfoDB(context);
			try{
				
				if(!DownloadProcessTask.isCancelled)
					downloaddb.insertUploadInfo(values);
				
			}catch(Exception e){
				
			}
		
	}
	
	
	
	/**
	 * singleRow must hold at least 13 entries. Every element is dereferenced with toString()
	 * outside the try, so a missing or null element throws to the caller instead of being ignored.
	 */
	public static void insertDataToUploadTable(ArrayList<String> singleRow,Context context){
		
		ContentValues values=new ContentValues();
		
		values.put("uploadfilename", singleRow.get(0).toString());
		values.put("uploadfilepath", singleRow.get(1).toString());
		values.put("uploaddestpath", singleRow.get(2).toString());
		values.put("uploadfileornt", singleRow.get(3).toString());
		values.put("uploadfilesize", singleRow.get(4).toString());
		values.put("uploadstatus",singleRow.get(5).toString());
		values.put("uploaddatetime",singleRow.get(6).toString());
		values.put("isbackupall",singleRow.get(7).toString());
		values.put("uploadfilemime", singleRow.get(8).toString());
		values.put("uploadfilemd5", singleRow.get(9).toString());
		values.put("uploadusername", singleRow.get(10).toString());
		values.put("uploadautoupload", singleRow.get(11).toString());
		values.put("uploadlocation", singleRow.get(12).toString());
		
		
		// isphoto is the inverse of the index-8 value: "0" stores "1", and any other value stores
		// "0".
		if(singleRow.get(8).toString().equals("0"))
				values.put("isphoto", "1");
		else
			values.put("isphoto", "0");
		UploadInfoDB newDB = new UploadInfoDB(context);
		try {
		    newDB.insertUploadInfo(values);
		} catch (Exception e) {
		    
		}
	}
	
	public static void insertDataToSyncUploadTable(ContentValues values,Context context){
		
		SyncUploadInfoTable newDB = new SyncUploadInfoTable(context);
		try {
		    newDB.insertUploadInfo(values);
		} catch (Exception e) {
		    
		}
	}
	
	
	/**
	 * Returns null when no row matches or the lookup throws.
	 */
	public static HashMap<String,String> getFileDetailsForUpload(Context context,String filePath,String destPath){
		UploadInfoDB uploadInfoldb = new UploadInfoDB(context);
		 HashMap<String, String> fileDetailsMap=null;
	    	try{
	    		
	    		fileDetailsMap =uploadInfoldb.getFileDetailsForPath(filePath,destPath);
	    		
	    		
	    	}catch(Exception e){
	    		
	    	}
	        	        	    
	    	return fileDetailsMap;
	   
	}
	
	
	public static HashMap<String,String> getFileDetailsForUploadSync(Context context,String filePath,String destPath){
		SyncUploadInfoTable uploadInfoldb = new SyncUploadInfoTable(context);
		 HashMap<String, String> fileDetailsMap=null;
	    	try{
	    		
	    		fileDetailsMap =uploadInfoldb.getFileDetailsForPath(filePath,destPath);
	    		
	    		
	    	}catch(Exception e){
	    		
	    	}
	        	        	    
	    	return fileDetailsMap;
	   
	}
	public static HashMap<String,String> getFileDetailsForUpload_local(Context context,String filePath,String destPath){
		LocalBackupUploadInfoDB uploadInfoldb_local = new LocalBackupUploadInfoDB(context);
		HashMap<String, String> fileDetailsMap=null;
	    	try{
	    		
	    		fileDetailsMap =uploadInfoldb_local.getFileDetailsForPath(filePath,destPath);
	    		
	    		
	    	}catch(Exception e){
	    		
	    	}
	        	        	    
	    	return fileDetailsMap;
	   
	}
	/**
	 * Matches on source path, destination path and MD5 together. Returns false if the lookup
	 * throws.
	 */
	public static boolean CheckUploadFileExists_uploadPathChecksumCheck(Context context,String filePath,String destPath,String fileMd5){
		
		UploadInfoDB uploadInfoldb = new UploadInfoDB(context);
		Boolean isPresent=false;
		try{
			
			isPresent=uploadInfoldb.isFilePresentinDbWithUploadPathChecksum(filePath,destPath,fileMd5);
		} catch (Exception e) {
				    
		}
		return isPresent;
		
	}
	
	public static Boolean CheckUploadFileExists_FilenameCheck(Context context,String fileName,String refFolder,String filetype){
		
		UploadInfoDB uploadInfoldb = new UploadInfoDB(context);
		Boolean isPresent=false;
		try {
			
			isPresent=uploadInfoldb.isFilePresentinDbWithFilename(fileName,filetype,refFolder);
			
		} catch (Exception e) {
				    
		}
		return isPresent;
		
	}
	
	public static Boolean CheckUploadFileExists_FilenameCheck_local(Context context,String fileName,String refFolder,String filetype){
		
		LocalBackupUploadInfoDB uploadInfoldb_local = new LocalBackupUploadInfoDB(context);
		Boolean isPresent=false;
		try {
			
			isPresent=uploadInfoldb_local.isFilePresentinDbWithFilename(fileName, filetype, refFolder);
			
		} catch (Exception e) {
				   
		}
		return isPresent;
		
	}
	
	public static boolean CheckSyncUploadFileExists_FilenameCheck(Context context,String fileName,String refFolder,String filetype){
		
		SyncUploadInfoTable uploadInfoldb = new SyncUploadInfoTable(context);
		boolean isPresent=false;
		try {
			
			isPresent=uploadInfoldb.isFilePresentinDbWithFilename(fileName,filetype,refFolder);
			
		} catch (Exception e) {
				    
		}
		return isPresent;
		
	}
	
	

	/**
	 * Matches on source path, destination path and MD5 in the sync table. Returns false if the
	 * lookup throws.
	 */
	public static Boolean CheckSyncUploadFileExists_UploadpathChecksumCheck(Context context,String filePath,String destPath,String fileMd5){
		
			SyncUploadInfoTable uploadInfoldb = new SyncUploadInfoTable(context);
			Boolean isPresent=false;
			try {
				
				isPresent=uploadInfoldb.isFilePresentinDbWithUploadpath(filePath,destPath,fileMd5);
			} catch (Exception e) {
				    
			}
		return isPresent;
		
	}
	
	/**
	 * Runs the sync filename check for each row, with filetype "0". The cursor needs "filename"
	 * and "referencefolder" columns.
	 */
	public static void checkfilenamesForUpload(Context context,Cursor cursor){
			
			if(cursor!=null&&cursor.getCount()>0){
				
				cursor.moveToFirst();
				do{
					CheckSyncUploadFileExists_FilenameCheck(context,
							cursor.getString(cursor.getColumnIndex("filename")),
							cursor.getString(cursor.getColumnIndex("referencefolder")),
							"0");
				}while(cursor.moveToNext());
			}
			
			// This method takes ownership of the cursor and always closes it, so the caller must
			// not use it afterwards. A null cursor reaches close(), and the resulting exception is
			// caught and printed.
			try {
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

    /**
     * This returns true when the lookup throws, so a failed query looks the same as a path that is
     * still running. Callers that skip work on true will also skip it on a database error.
     */
    public static boolean isRunningPathThere_ShutdownCase(Context inContext,
            String localpath,
            String remotePath)
    {
        boolean result = true;
        // A new helper object is built on every call; nothing is kept between calls in this class.
        UploadInfoDB obj = new UploadInfoDB(inContext);
            try {
                result = obj.isRunningPathThere_ShutdownCase(localpath, remotePath);
            }
            catch (Exception e){
            }
        return result;
    }
    
    /**
     * Same rule for the local backup upload table: an exception gives true, not false.
     */
    public static boolean isRunningPathThere_ShutdownCase_local(Context inContext,
            String localpath,
            String remotePath)
    {
        boolean result = true;
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
            try {
                result = obj.isRunningPathThere_ShutdownCase(localpath, remotePath);
            }
            catch (Exception e){
            }
        return result;
    }
    
    /**
     * Method to get All Image files from Upload table
     * @param inContext
     * @return
     */
    public static ArrayList<String> getAllImageFilesForUpload(Context inContext) {
        
        // This never returns null. A null result from the helper is replaced with an empty list,
        // and if the helper throws, the starting empty list is returned.
        ArrayList<String> serverPathArr = new ArrayList<String>();
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr = obj.getAllImageFiles();
                if (serverPathArr == null) {
                    serverPathArr = new ArrayList<String>();
                }
            }
            catch (Exception e){
            }
            
        return serverPathArr;
    }
    
    public static int getAllImageFilesForUpload_count(Context inContext) {
        
        // A result of 0 means either that no rows matched or that the query threw; the two cannot
        // be told apart here.
        int serverPathArr_cnt = 0;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllImageFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    public static int getAllImageFilesForLocalUpload_count(Context inContext) {
        
        // This counts from the local backup upload table. A result of 0 also covers a failed
        // query.
        int serverPathArr_cnt = 0;
        
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllImageFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    /**
     * Method to get All files from Download table
     * @param inContext
     * @return
     */
    public static ArrayList<String> getAllFilesForDownload(Context inContext) {
        
        // This never returns null, for the same reason as getAllImageFilesForUpload. Only rows
        // with status "new" are listed.
        ArrayList<String> serverPathArr = new ArrayList<String>();
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                    serverPathArr = obj.getFilePathForStatus("new");
                    if (serverPathArr == null) {
                        serverPathArr = new ArrayList<String>();
                    }
            }
            catch (Exception e){
            }
            
        return serverPathArr;
    }
    
    /**
     * The status is passed through as given, while getAllFilesForLocalDownload_count always uses
     * "new".
     */
    public static int getAllFilesForDownload_count(Context inContext, String inStatus) {
        
        int serverPathArr_cnt = 0;
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                    serverPathArr_cnt = obj.getDownloadFiles_count(inStatus);
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    public static ArrayList<String> getAllFilesForDownload_share(Context inContext) {
        
        // This starts as null and stays null if the query throws. Unlike getAllFilesForDownload,
        // callers must check for null. Only rows with status "new" are asked for.
        ArrayList<String> serverPathArr = null;
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                    serverPathArr = obj.getFilePathsForStatus_share("new");
            }
            catch (Exception e){
            }
            
        return serverPathArr;
    }
    
    public static int getAllFilesForLocalDownload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        LocalBackupDownloadInfoDB obj = new LocalBackupDownloadInfoDB(inContext);
        
            try {
                    // The status is fixed to "new"; there is no parameter for it, unlike
                    // getAllFilesForDownload_count.
                    serverPathArr_cnt = obj.getDownloadFiles_count("new");
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    /**
     * Method to get All files from Upload table with status
     * @param inContext
     * @param inStatus
     * @return
     */
    public static ArrayList<String> getAllAutoUploadFilesForUpload_status(Context inContext, String inStatus) {
        
        // This is null when the query throws, and also whenever the helper itself returns null.
        // There is no empty-list fallback here.
        ArrayList<String> serverPathArr = null;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr = obj.getAllAutoUploadFiles_status(inStatus);
            }
            catch (Exception e){
            }
            
        return serverPathArr;
    }
    
    /**
     * Method to get All Video files from Upload table
     * @param inContext
     * @return
     */
    public static ArrayList<String> getAllVideoFilesForUpload(Context inContext) {
        
        // This is null on failure, so callers must check before iterating.
        ArrayList<String> serverPathArr = null;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr = obj.getAllVideoFiles();
            }
            catch (Exception e){
            }
            
        return serverPathArr;
    }
    
    public static int getAllVideoFilesForUpload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllVideoFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    public static int getAllVideoFilesForLocalUpload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllVideoFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    /**
     * Method to get All Apk files from Upload table
     * @param inContext
     * @return
     */
    public static ArrayList<String> getAllApkFilesForUpload(Context inContext) {
        
        // This is null on failure, so callers must check before iterating.
        ArrayList<String> serverPathArr = null;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr = obj.getAllApkFiles();
            }
            catch (Exception e){
            }
            
        return serverPathArr;
    }
    
    public static int getAllApkFilesForUpload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllApkFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    public static int getAllApkFilesForLocalUpload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllApkFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    /**
     * Method to get the count of files in Upload table with the given status and type
     * @param inContext
     * @return
     */
    public static int getAllFileCount_mime(Context inContext, String inStatus, String inType, String inStatus_timer) {
        
        // A result of 0 covers both no matching rows and a failed query.
        int serverPathArr_cnt = 0;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
            	serverPathArr_cnt = obj.getAllFiles_mime(inStatus, inType, inStatus_timer);
            }
            catch (Exception e) {
            }
            
        return serverPathArr_cnt;
    }
    
    /**
     * Method to get the count of files in Upload table with the given status
     * @param inContext
     * @return
     */
    public static int getAllFileCount(Context inContext, String inStatus, String inStatus_timer) {
        
        int serverPathArr_cnt = 0;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
            	serverPathArr_cnt = obj.getAllFiles(inStatus, inStatus_timer);
            }
            catch (Exception e) {
            }
            
        return serverPathArr_cnt;
    }
    
    public static ArrayList<String> getAllAutoVideosForUpload(Context inContext)
    {
        // This is null on failure, so callers must check before iterating.
        ArrayList<String> serverPathArr = null;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr = obj.getAllAutoCameraVideosFiles();
            }
            catch (Exception e){
            }
            
        return serverPathArr;}
    
    /**
     * Method to get All Other files from Upload table
     * @param inContext
     * @return
     */
    public static ArrayList<String> getAllOtherFilesForUpload(Context inContext) {
        
        // This never returns null: both a null result and an exception give an empty list.
        ArrayList<String> serverPathArr = new ArrayList<String>();
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr = obj.getAllOtherFiles();
                if (serverPathArr == null) {
                serverPathArr = new ArrayList<String>();
            }}
            catch (Exception e){
            }
            
        return serverPathArr;
    }
    
    /**
	 * Method to get the count of files in Upload table with the given status
	 * @param inContext
	 * @return
	 */
	public static int getuploadfilesCountWithStatus(Context inContext, String inStatus, String inStatus_timer) {
		
		// A result of 0 covers both no matching rows and a failed query.
		int uploadStatus_cnt = 0;
		
	    UploadInfoDB obj = new UploadInfoDB(inContext);
	    
		    try{
		    	uploadStatus_cnt = obj.getuploadfilesCount(inStatus, inStatus_timer);
		    }
		    catch(Exception e){
		    }
			
		return uploadStatus_cnt;
	}
	
	public static int getAllOtherFilesForUpload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllOtherFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    public static int getAllOtherFilesForLocalUpload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllOtherFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    public static int getAllMusicFilesForUpload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllMusicFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    public static int getAllMusicFilesForLocalUpload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllMusicFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
       
    /**
     * This method takes status before time, but the helper takes time before status. The two
     * middle arguments are swapped on purpose in the call. Keep that swap if either signature
     * changes, or time and status will land in each other's columns.
     */
    public static void UpdateFileDetailsInUploadTable(Context inContext,
                                                      String strPath,
                                                      String Status,
                                                      String lastuploadedtime,
                                                      String status_timer) {
        UploadInfoDB obj = new UploadInfoDB(inContext);
            try{
                obj.updateUploadDateTime(strPath, lastuploadedtime,Status, status_timer);
            }
            catch(Exception e){
                // This is the only updater here that records its failure. The four lines log
                // status, path, timer status and time so the row that failed can be identified.
                AppLogger.log(inContext, "Exception while updating Status in Uplaod table:"+Status+"-------->>>>"+e.getMessage());
                AppLogger.log(inContext, "Exception while updating strPath in Uplaod table:"+strPath);
                AppLogger.log(inContext, "Exception while updating Status in Uplaod table:"+status_timer);
                AppLogger.log(inContext, "Exception while updating Status in Uplaod table:"+lastuploadedtime);
            }
    }
    
    public static void changeUploadStatus(Context inContext,
                                                      String strPath,
                                                      String oldStatus,
                                                      String newstatus) {
        UploadInfoDB obj = new UploadInfoDB(inContext);
        try{
            obj.changeUploadStatus(strPath, oldStatus, newstatus);
        }
        catch(Exception e){
        }
    }
    
    public static void changeUploadStatus_2to0(Context inContext) {
        UploadInfoDB obj = new UploadInfoDB(inContext);
        try{
            obj.changeUploadStatus_2to0();
        }
        catch(Exception e){
            Log.e("", "");
        }
    }
    
    /**
     * Here the arguments are already in the helper's order (path, time, status) and are passed
     * unchanged, unlike the two upload table updaters.
     */
    public static void UpdateFileDetailsInUploadTable_local(Context inContext,
            String strPath,
            String lastuploadedtime,
            String Status) {
            LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
            try{
            obj.updateUploadDateTime(strPath, lastuploadedtime, Status);
            }
            catch(Exception e){
            }
}
    
    public static void UpdateFileDetailsInUploadTable_local_temp(Context inContext,
            String strPath, String Status) {
            LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
            try{
            obj.updateUploadDateTime_temp(strPath, Status);
            }
            catch(Exception e){
            }
    }
    
    /**
     * The same status/time swap as UpdateFileDetailsInUploadTable applies here: lastuploadedtime
     * goes to the helper before Status.
     */
    public static void UpdateFileDetailsInSyncUploadTable(Context inContext,
			String strPath,
			String Status,
			String lastuploadedtime,
			String status_timer) {
		SyncUploadInfoTable obj = new SyncUploadInfoTable(inContext);
		    try{
			obj.updateUploadDateTime(strPath, lastuploadedtime, Status, status_timer);
    	    }
    	    catch(Exception e){
    	    }
	}
	
	/**
	 * Methods for updating the status of file in upload table.
	 * @param inContext
	 * @param strLocalPath
	 * @param Status_Timer
	 * @param uploadStatus
	 */
	public static void UpdateFileStatusInUploadTable(Context inContext,
													 String strLocalPath,
													 String Status_Timer,
													 String uploadStatus,
													 String inCategory)
	{
		UploadInfoDB obj = new UploadInfoDB(inContext);
		
			try {
				obj.updateUploadStatus(strLocalPath, Status_Timer, uploadStatus,inCategory);
			}
			catch (Exception e) {
			}
	}
	
	public static void updateFileStatusInDownloadInfo(Context inContext, String inFullPath, String inStatus) {
		
		DownloadInfoDB obj = new DownloadInfoDB(inContext);
	    
			try {
				obj.updateFileDownloadStatus(inFullPath, inStatus);
			}
			catch (Exception e) {
			}
	}
	
    /**
     * Method to remove a file from upload table
     * @param inContext
     * @param Path
     */
    public static void removeFileFromUpload(Context inContext, String Path, int status) {
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
                
            try {
            	// The status is an int here, while the other removers take status as a string.
            	obj.deleteUploadTableData(Path, status);
            }
            catch (Exception e) {
            }
    }
    
    /**
     * Method to remove a file from upload table by its path
     * @param inContext
     * @param path
     */
    public static void removeFileFromUploadTable(Context inContext, String path)
    {
    	UploadInfoDB obj = new UploadInfoDB(inContext);
    
    	try {
    		obj.deleteUploadfileFilepath(path);
    	}
    	catch (Exception e) {
    	}
    }
    
    public static void removeFileFromSyncUploadTable(Context inContext, String path)
    {
         SyncUploadInfoTable obj = new SyncUploadInfoTable(inContext);
    
    	try {
    		obj.deleteUploadfileFilepath(path);
    	}
    	catch (Exception e) {
    	}
    }
    
    public static void removeFileFromUploadTable_local(Context inContext, String path)
    {
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
    
        try {
            obj.deleteUploadfileFilepath(path);
        }
        catch (Exception e) {
        }
    }
    
    /**
     * Method to remove a file from upload table by its MD5
     * @param inContext
     * @param md5
     */
    public static void removeFileFromUploadMD5(Context inContext, String md5)
    {
    	UploadInfoDB obj = new UploadInfoDB(inContext);
        try {
        	// Rows are matched by the md5 value, not by path.
        	obj.deleteUploadfileWithMd5(md5);
        }
        catch (Exception e) {
        }
    }
    
    /**
     * Method to remove a file from Downloaded Info table
     * @param inContext
     * @param Path
     */
    public static void removeFileFromLocalDownload(Context inContext, String Path)
    {
    	LocalBackupDownloadInfoDB obj = new LocalBackupDownloadInfoDB(inContext);
                
            try {
            	obj.deleteDownloadedTableData(Path);
            }
            catch (Exception e) {
            }
    }
    
    public static void removeFileFromDownload(Context inContext, String Path)
    {
    	DownloadInfoDB obj = new DownloadInfoDB(inContext);
                
            try {
            	obj.deleteDownloadedTableData(Path);
            }
            catch (Exception e) {
            }
    }
    
    public static void removeFileFromDownloadDB(Context inContext, String status)
    {
    	DownloadInfoDB obj = new DownloadInfoDB(inContext);
                
            try {
            	obj.deleteDownloadedTableDataForStatus(status);
            }
            catch (Exception e) {
            }
    }
    
    public static void removeFileFromDownloadDB_Share(Context inContext, String status)
    {
    	DownloadInfoDB obj = new DownloadInfoDB(inContext);
                
            try {
            	// This calls the share variant of the status delete on the same DownloadInfoDB
            	// helper as removeFileFromDownloadDB.
            	obj.deleteDownloadedTableDataForStatus_Share(status);
            }
            catch (Exception e) {
            }
    }
    
    public static void removeFileFromLocalDownloadDB(Context inContext, String status)
    {
        LocalBackupDownloadInfoDB obj = new LocalBackupDownloadInfoDB(inContext);
                
            try {
                obj.deleteDownloadedTableDataForStatus(status);
            }
            catch (Exception e) {
            }
    }
    
    /**
     * Method to remove photos from Upload table
     * @param inContext
     * @param path
     */
    public static void removeAllPhotosFromUpload(Context inContext, String path, String status, String status_timer)
    {
    	UploadInfoDB obj = new UploadInfoDB(inContext);
                
            try {
            	obj.deleteAllPhotosUploadTable(path, status, status_timer);
            }
            catch (Exception e) {
            }
    }
    
    /**
     * Method to remove photos from local backup Upload table
     * @param inContext
     * @param path
     */
    public static void removeAllPhotosFromLocalUpload(Context inContext, String path, String status)
    {
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
                
            try {
                obj.deleteAllPhotosUploadTable(path, status);
            }
            catch (Exception e) {
            }
    }
    
    /**
     * Method to remove files with the given status and mime type from local backup Upload table
     * @param inContext
     * @param inStatus
     * @param mimeType
     */
    public static void removeFilesWithStatusMimetypeFromLocalUpload(Context inContext, 
            String inStatus, String mimeType)
    {
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
                
            try {
                obj.deleteAllFilesWithStatusMimetype(inStatus, mimeType);
            }
            catch (Exception e) {
            }
    }
    
    /**
     * Method to remove file from upload table
     * @param inContext
     * @param strLocalPath
     */
    public static void deleteFileFromUploadTable(Context inContext, String strLocalPath, String status, String status_timer)
    {
    	UploadInfoDB obj = new UploadInfoDB(inContext);
                
            try {
            	obj.deletefile_UploadTable(strLocalPath, status, status_timer);
            }
            catch (Exception e) {
            }
    }
    
    public static void removeAllFilesFromUpload(Context inContext, String status) {
        
    	// This clears rows from the sync upload table, not UploadInfoDB, despite sitting beside
    	// the upload table removers.
    	SyncUploadInfoTable obj = new SyncUploadInfoTable(inContext);
                
            try {
            	obj.deleteAllUploadTableWithStatus(status);
            }
            catch (Exception e) {
            }
    }
    
    public static void removeAllPhotosFromUploadWithStatus(Context inContext, String status) {
        
    	UploadInfoDB obj = new UploadInfoDB(inContext);
                
            try {
            	obj.deleteAllUploadTableWithStatus(status);
            }
            catch (Exception e) {
            }
    }
    
    /**
     * The result is always 0, whether rows were removed, none matched, or the delete threw, so it
     * cannot serve as a count of deleted rows. Unlike the other removers, this goes through the
     * content resolver on the selective upload URI rather than through a table helper object.
     */
    public static int removeAllPhotosFromUploadWithStatus_selective(Context inContext, String status) {
        
        // The status is put straight into the WHERE text through sqlEscapeString, which wraps it
        // in single quotes and doubles any quote inside it. A status of ab'c becomes uploadstatus
        // = 'ab''c'. Because of this no selection arguments are passed on the next call.
        String where = "uploadstatus"
                + " = " + DatabaseUtils.sqlEscapeString(status);
        
        try {
            inContext.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
                
        // This is a constant, not the value returned by delete.
        return 0;
    }
    
    public static void removeAllPhotosFromUploadWithStatus_local(Context inContext, String status) {
        
LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
                
            try {
            obj.deleteAllUploadTableWithStatus(status);
            }
            catch (Exception e) {
            }
    }
    
    /**
     * This passes a null full path to the three-argument form, so only the status is given to the
     * helper.
     */
    public static String getNextDownloadPath(Context inContext, String status) {
        return getNextDownloadPath(inContext, status, null);
    }
    
    public static String getNextDownloadPath(Context inContext, String status, String inFullPath) {
        
        // This is null when the helper throws, as well as whatever the helper returns when nothing
        // is found.
        String strPath = null;
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                strPath = obj.getNextDownloadFilePath(status, inFullPath);
            }
            catch (Exception e){
            }
            
        return strPath;
    }
    
    public static HashMap<String, String> getFileDetailsOfNextDownloadPath(Context inContext, String status) {
        
        // This is null when the query throws, so callers must check before reading keys.
        HashMap<String, String> hashMap = null;
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                hashMap = obj.getFileDetailsForStatus(status);
            }
            catch(Exception e) {
            }
            
        return hashMap;
    }
    
    public static String getNextLocalDownloadPath(Context inContext, String status) {
        
        // This is null when the query throws.
        String strPath = null;
        
        LocalBackupDownloadInfoDB obj = new LocalBackupDownloadInfoDB(inContext);
        
            try {
                strPath = obj.getNextDownloadFilePath(status);
            }
            catch (Exception e){
            }
            
        return strPath;
    }
    
    
    public static String shareColumnValue_DownloadDB(Context inContext, String fullpath) {
        // This defaults to an empty string, not null, so a failed query returns "".
        String strPath = "";
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                strPath = obj.isShareColumnValue(fullpath);
            }
            catch (Exception e){
            }
            
        return strPath;
    }
    
    public static String getSyncValueDownloadPath(Context inContext, String status) {
        
        // This is null when the query throws.
        String strPath = null;
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                strPath = obj.getSyncValueDownloadFilePath(status);
            }
            catch (Exception e){
            }
            
        return strPath;
    }
    
    public static int getDownloadedFiles(Context inContext, String Status) {
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        // A result of 0 also covers a failed query.
        int downloadcount = 0;
        
            try{
                downloadcount = obj.getTotalFileCount(Status);
            }
            catch(Exception e){
            }
            
        return downloadcount;
    }
    
    public static String getDownloadFileStatus(Context inContext, String fullPath, String LocalPath,
            String ServerPath, String Status) {
        
        // This is null when the query throws. The overload below looks up by full path only.
        String strStatus = null;
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                strStatus = obj.getDownloadFileStatus(fullPath, LocalPath, ServerPath, Status);
            }
            catch(Exception e) {
            }
            
        return strStatus;
    }    
    
    public static String getDownloadFileStatus(Context inContext, String fullPath) {
        
        String strStatus = null;
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                strStatus = obj.getDownloadFileStatus(fullPath);
            }
            catch(Exception e) {
            }
            
        return strStatus;
    }
    
    /**
     * This reads from the local backup download table, not DownloadInfoDB. The result is null when
     * the query throws.
     */
    public static String getLocalDownloadFileStatus(Context inContext, String fullPath) {
        
        String strStatus = null;
        
        LocalBackupDownloadInfoDB obj = new LocalBackupDownloadInfoDB(inContext);
        
            try {
                strStatus = obj.getDownloadFileStatus(fullPath);
            }
            catch(Exception e) {
            }
            
        return strStatus;
    }
    
    /**
     * Only the downloadfilestatus column is written, on the row found by folder, name and
     * inCategory. The path is split before the try, so a null Path, or one with no '/'
     * (lastIndexOf gives -1 and substring(0, -1) throws), reaches the caller. Only failures of the
     * database update are caught and printed.
     */
    public static void updateStatusDownloadInfo(String Path,
                                                       String _status,
                                                       Context _context,
                                                       String inCategory) {
        // split the full path into its folder and file name parts
        int i = Path.lastIndexOf("/");
        String strLocalPath = null;
        String strServerPath = null;

        // A file directly under the root has its only slash at index 0. Without this branch the
        // folder would be substring(0, 0), an empty string, instead of "/". For example "/a.jpg"
        // gives "/" and "a.jpg", while "/photos/a.jpg" gives "/photos" and "a.jpg". A trailing
        // slash, as in "/photos/", leaves an empty name.
        if (i == 0) {
            strLocalPath = "/";
            strServerPath = Path.substring(i + 1);
        }
        else {
            strLocalPath = Path.substring(0, i);
            strServerPath = Path.substring(i + 1);
        }
        ContentValues _updateValues = new ContentValues();
        
        // Only this column is put in the values, so the other columns of the matched row keep
        // their contents.
        _updateValues.put("downloadfilestatus", _status);
        
        DownloadInfoDB obj = new DownloadInfoDB(_context);

            try {
                obj.updateFileDetails(_updateValues, strLocalPath, strServerPath, inCategory);
            }
            catch (Exception e) {
                // The error is printed to standard output only; the caller gets no signal.
                System.out.println("error sqllite db:::" + e);
            }
    }
    
    /**
     * Unlike updateStatusDownloadInfo, the full Path is passed unsplit, and only the
     * localbackupdownloadfilestatus column is set.
     */
    public static void updateStatusLocalDownloadInfo(String Path, 
                                                     String _status,
                                                     Context _context) {
        
        ContentValues _updateValues = new ContentValues();
        
        _updateValues.put("localbackupdownloadfilestatus", _status);
        
        LocalBackupDownloadInfoDB obj = new LocalBackupDownloadInfoDB(_context);
        
            try {
                obj.updateFileDetails(_updateValues, Path);
            }
            catch (Exception e){
            }
    }
    
    /**
     * The sync flag chooses which table helper is read, SyncFileInfoDB or FileInfoDB. Both are
     * called with the same path and type. The result is "" when the chosen query throws.
     */
    public static String getFileVersion(Context inContext, String path, String type, boolean sync) {
        
        String checksum = "";
        
        if (sync) {
            SyncFileInfoDB obj = new SyncFileInfoDB(inContext);
                try {
                    checksum = obj.getFileVersion(path, type);
                }
                catch (Exception e){
                }
        }
        else {
            FileInfoDB obj = new FileInfoDB(inContext);
            try {
                checksum = obj.getFileVersion(path, type);
            }
            catch (Exception e){
            }
        }
        return checksum;
    }

	/**
	 * Reads the DCIM images under the given storage root, such as a secondary card. It records
	 * each file path's id, date taken and date modified in the shared tables.
	 */
	public static Cursor getExternalStoragePath(Context context,String rootFolder) {

		ContentResolver objcr = null; // Content resolver

		Cursor objCursor = null;

		String CAMERA_IMAGE_BUCKET_NAME;

		CAMERA_IMAGE_BUCKET_NAME = rootFolder + "/DCIM";

		objcr = context.getContentResolver();// holds the content resolver

		String D_Projection[] = new String[] {

		MediaStore.Images.ImageColumns._ID, // id

		MediaStore.Images.ImageColumns.DATA,// filepath

		MediaStore.Images.Media.DATE_TAKEN,// datetaken
		MediaStore.Images.Media.DATE_MODIFIED // date modified
		};

		// The prefix is quoted for SQL, but % and _ inside the folder path still act as LIKE
		// wildcards. Any file whose path starts with "<root>/DCIM" matches, including files in
		// subfolders.
		String D_Selection = MediaStore.Images.ImageColumns.DATA + " LIKE " + DatabaseUtils.sqlEscapeString(CAMERA_IMAGE_BUCKET_NAME + "%");

		String D_Order_By = MediaStore.Images.Media.DATE_TAKEN + " ASC";

		objCursor = objcr.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, D_Projection,
				D_Selection, null, D_Order_By);

		// The three path tables are shared by all cursor builders and are created on first use.
		// They are never cleared, so entries pile up across calls, and a later query overwrites an
		// earlier one for the same path.
		if (pathTableForID == null) {
			pathTableForID = new Hashtable<String, String>();
		}

		if (pathTableForDateTaken == null) {
			pathTableForDateTaken = new Hashtable<String, String>();
		}

		if (pathTableForLastModifiedDate == null) {
			pathTableForLastModifiedDate = new Hashtable<String, String>();
		}

		if (objCursor != null) {
			if (objCursor.moveToFirst()) {

				int pathcolumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);

				int idColumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);

				int lmdcolumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
				
				int datemodidcolumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED);

				do {

					String uriComplete = objCursor.getString(pathcolumn);

					String id = objCursor.getString(idColumn);

					String lastmodifieddate = objCursor.getString(lmdcolumn);
					
					String digidate = objCursor.getString(datemodidcolumn);

					// Hashtable rejects null values, so a missing date is replaced by the current
					// time before the put.
					if (lastmodifieddate == null) {
						lastmodifieddate = "" + getCurrentTimeinlong();
					}
					if (digidate == null) {
						digidate = "" + getCurrentTimeinlong();
					}
					
					pathTableForID.put(uriComplete, id);
					
					pathTableForDateTaken.put(uriComplete, lastmodifieddate);
					
					pathTableForLastModifiedDate.put(uriComplete, digidate);

				} while (objCursor.moveToNext());
			}

		}

		// The cursor is returned open and positioned past its last row. The caller must move it
		// before reading and must close it.
		return objCursor;

	}

	/**
	 * Same as getExternalStoragePath, but always uses the primary storage DCIM from the class
	 * constant.
	 */
	public static Cursor getCursorForCameraImages(Context context,String rootFolder) {

		ContentResolver objcr = null; // Content resolver

		Cursor objCursor = null;

		String CAMERA_IMAGE_BUCKET_NAME;

		CAMERA_IMAGE_BUCKET_NAME = Utility.CAMERA_IMAGE_BUCKET_NAME;

		objcr = context.getContentResolver();// holds the content resolver

		String D_Projection[] = new String[] {

		MediaStore.Images.ImageColumns._ID, // id

		MediaStore.Images.ImageColumns.DATA,// filepath

		MediaStore.Images.Media.DATE_TAKEN, // date taken
		MediaStore.Images.Media.DATE_MODIFIED // date modified
		};

		String D_Selection = MediaStore.Images.ImageColumns.DATA + " LIKE " + DatabaseUtils.sqlEscapeString(CAMERA_IMAGE_BUCKET_NAME + "%");

		String D_Order_By = MediaStore.Images.Media.DATE_TAKEN + " ASC";

		objCursor = objcr.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, D_Projection,
				D_Selection, null, D_Order_By);

		if (pathTableForID == null) {
			pathTableForID = new Hashtable<String, String>();
		}

		if (pathTableForDateTaken == null) {
			pathTableForDateTaken = new Hashtable<String, String>();
		}

		if (pathTableForLastModifiedDate == null) {
			pathTableForLastModifiedDate = new Hashtable<String, String>();
		}

		if (objCursor != null) {
			if (objCursor.moveToFirst()) {

				int pathcolumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);

				int idColumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);

				int lmdcolumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);

				int datemodidcolumn = objCursor // (date modified)
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED);

				do {

					String uriComplete = objCursor.getString(pathcolumn);

					String id = objCursor.getString(idColumn);

					String lastmodifieddate = objCursor.getString(lmdcolumn);

					String digidate = objCursor.getString(datemodidcolumn);
					
					// Hashtable rejects null values, so a missing date is replaced by the
					// current time before the put. Without this the put throws
					// NullPointerException and the loop stops.
					if (lastmodifieddate == null) {
						lastmodifieddate = "" + getCurrentTimeinlong();
					}
					if (digidate == null) {
						digidate = "" + getCurrentTimeinlong();
					}

					pathTableForID.put(uriComplete, id);

					pathTableForDateTaken.put(uriComplete, lastmodifieddate);

					pathTableForLastModifiedDate.put(uriComplete, digidate);

				} while (objCursor.moveToNext());
			}

		}

		return objCursor;

	}
	
	/**
	 * A cursor builder must have run first, so the table exists. A path it did not see returns
	 * null.
	 */
	public static String getimageid(String path) {
		return pathTableForID.get(path);

	}
	
	/**
	 * Video counterpart of getCursorForCameraImages, reading the primary storage DCIM. Its rows go
	 * into the same path tables as the images.
	 */
	public static Cursor getCursorForCameraVideos(Context context, String rootFolder) {

		ContentResolver objcr = null; // Content resolver

		Cursor objCursor = null;

		String CAMERA_IMAGE_BUCKET_NAME;

		CAMERA_IMAGE_BUCKET_NAME = Utility.CAMERA_IMAGE_BUCKET_NAME;

		objcr = context.getContentResolver();// holds the content resolver

		String D_Projection[] = new String[] {

		MediaStore.Video.Media._ID, // id
		MediaStore.Video.Media.DATA, // filepath
		MediaStore.Video.Media.DATE_TAKEN, // date taken
		MediaStore.Video.Media.DATE_MODIFIED // date modified
		};

		String D_Selection =  MediaStore.Video.Media.DATA + " LIKE " + DatabaseUtils.sqlEscapeString(CAMERA_IMAGE_BUCKET_NAME + "%");

		String D_Order_By = MediaStore.Video.Media.DATE_TAKEN + " ASC";

		objCursor = objcr.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, D_Projection,
				D_Selection, null, D_Order_By);

		if (pathTableForID == null) {
			pathTableForID = new Hashtable<String, String>();
		}

		if (pathTableForDateTaken == null) {
			pathTableForDateTaken = new Hashtable<String, String>();
		}

		if (pathTableForLastModifiedDate == null) {
			pathTableForLastModifiedDate = new Hashtable<String, String>();
		}

		if (objCursor != null) {
			if (objCursor.moveToFirst()) {

				int pathcolumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

				int idColumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Video.Media._ID);

				int lmdcolumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);

				int datemodidcolumn = objCursor // (date modified)
						.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);

				do {

					String uriComplete = objCursor.getString(pathcolumn);

					String id = objCursor.getString(idColumn);

					String lastmodifieddate = objCursor.getString(lmdcolumn);

					String digidate = objCursor.getString(datemodidcolumn);

					if (lastmodifieddate == null) {
						lastmodifieddate = "" + getCurrentTimeinlong();
					}
					if (digidate == null) {
						digidate = "" + getCurrentTimeinlong();
					}
					
					pathTableForID.put(uriComplete, id);
					
					pathTableForDateTaken.put(uriComplete, lastmodifieddate);
					
					pathTableForLastModifiedDate.put(uriComplete, digidate);

				} while (objCursor.moveToNext());
			}

		}

		return objCursor;

	}
	
	public static String getDeviceName() {
		return Build.MODEL;
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getDeviceOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * Exact path match. The path is quoted with sqlEscapeString, so quotes in file names do not
	 * break the query.
	 */
	public static String getImageIDFromPath(Context context, String path) {

		String imageID = null;

		String[] projection = { MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DATA };

		String selection = MediaStore.Images.ImageColumns.DATA + " = " + DatabaseUtils.sqlEscapeString(path);

		Cursor imageCursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				selection, null, null);

		try {

			if (imageCursor != null && imageCursor.moveToFirst()) {

				int idColumn = imageCursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);

				imageID = imageCursor.getString(idColumn);
			}
		} catch (IllegalArgumentException iae) {

			iae.printStackTrace();
		} finally {
			if (imageCursor != null) {
				imageCursor.close();
				imageCursor = null;
			}
		}
		// No media id found: fall back to "0"
		if (imageID == null) {
			// Callers get "0" rather than null when the path is not in the media store or the
			// lookup fails.
			imageID = "0";
		}

		return imageID;
	}

	/**
	 * The path is passed as a bound argument, so it needs no escaping. An empty string means no
	 * match or a failed query, unlike the "0" that getImageIDFromPath returns.
	 */
	public static String getVideoID(Context context, String path) {
		String videoID = "";

		Cursor videoCursor = null;
		try {

			String[] projection = { MediaStore.Video.Media._ID,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME };
			videoCursor = context.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
					MediaStore.Video.VideoColumns.DATA + " = ?",
					new String[] { path }, "");

			if (videoCursor.moveToFirst()) {

				int idColumn = videoCursor
						.getColumnIndexOrThrow(MediaStore.Video.Media._ID);

				// If several rows share the path, the id of the last row is kept.
				do {
					videoID = videoCursor.getString(idColumn);
				} while (videoCursor.moveToNext());
			}
		} catch (Exception e) {
			// A failed query leaves the id empty
		} finally {
			if (videoCursor != null) {
				videoCursor.close();
				videoCursor = null;
			}
		}
		return videoID;
	}
	
	/**
	 * Builds "/" + model + "_" + device id + "/" + path. For example, model "M1", id "42" and path
	 * "DCIM/a.jpg" give "/M1_42/DCIM/a.jpg".
	 */
	public static String getPathWithBucketName(Context context,String path) {

		getDeviceID(context);

		String backupPath = "/" + Build.MODEL + "_" + getDeviceID(context)
				+ "/" + path;

		return backupPath;

	}


	 public static boolean isBackupInProgress(Context context) {
			boolean returnValue = false;

		 UploadInfoDB upInfoDB = new UploadInfoDB(context);
	

			try {

				
				String devID = getDeviceID(context
						.getApplicationContext());
				String devName = Build.MODEL;

			
				
				// When isDedubServer returns "yes", the whole root "/" is checked. Otherwise only
				// this device's "/model_id/" folder is checked.
				if(isDedubServer(context).equalsIgnoreCase("yes")){
					returnValue = upInfoDB.isBackupFromDevice("/");
				}else{
				returnValue = upInfoDB.isBackupFromDevice("/" + devName + "_"
						+ devID + "/");
				}
				
			
			
			} catch (Exception e) {
	
			}

			return returnValue;

		}

	 
	 /**
	  * Returns false when the upload table lookup throws.
	  */
	 public static Boolean UpdateUploadDb_formd5(Context context, String hashKey,String filepath) {
			Boolean Exist = false;

			UploadInfoDB updatemd5 = new UploadInfoDB(context);
			

			try {
				
				Exist = updatemd5.getmd5FromUploadDb_AutoUpload(
						hashKey, filepath);

				
				
			} catch (Exception e) {
	
			}

			return Exist;

		}
	 /**
	  * Returns false when the upload table lookup throws.
	  */
	 public static Boolean getStatusFromFilenameAndFilepath(Context context, String filename,String filepath) {
			Boolean Exist = false;

			UploadInfoDB checkStatusFromupDb = new UploadInfoDB(context);
			

			try {
				
				Exist = checkStatusFromupDb.getStatus(
						filename, filepath);

				
				
			} catch (Exception e) {
	
			}

			return Exist;

		}

		public static ArrayList<String> getImageListForCamera(Context context, String rootFolderPath) {
			Cursor image_cursor = null;
			Cursor image_cursor_for_d_storage = null;
			Cursor video_cursor_for_d_storage = null;
			Cursor video_cursor_for_e_storage = null;
			ArrayList<String> imageIDList = new ArrayList<String>();
			SortCursor cursor_image = null;
			
			String colName = null;

			String whichPref = getPreferenceNameWithUsername(context);

			SharedPreferences settingsPref = context.getSharedPreferences(whichPref,Context.MODE_PRIVATE);

			String BackupVideos_E_STORAGE = settingsPref.getString("UploadVideo", "");




			try {


				// Up to four sources fill this array. Slot 0 holds primary images, then optional
				// secondary images, secondary videos and primary videos in that order. Slots that
				// are not used stay null.
				Cursor cursorArray[];
				// This is the next free slot in cursorArray. It never passes 3, because at most
				// three cursors follow slot 0.
				int index= 1;
				String Path = null;
					cursorArray = new Cursor[4];

					image_cursor=getCursorForCameraImages(context, rootFolderPath);
					cursorArray[0]=image_cursor;

                    //To retrieve the path of the secondary external storage device
                    try {
                        Path = de.jockels.open.Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Path = "";
                    }

					// An empty path, set when the lookup throws, skips secondary storage. A path
					// equal to the primary storage is also skipped, so the same DCIM is not read
					// twice.
					if (!Path.equalsIgnoreCase("")) {
						if(!Path.equalsIgnoreCase(Environment.getExternalStorageDirectory().toString())) {
							image_cursor_for_d_storage = getExternalStoragePath(context, Path);
							cursorArray[index] = image_cursor_for_d_storage;
							index = index + 1;


							// Video backup is on when the "UploadVideo" preference contains
							// "enable". The primary video check below repeats this test with an
							// extra length check.
							if (BackupVideos_E_STORAGE.contains("enable")) {
								video_cursor_for_d_storage = getVideoCursorExternalStoragePath(context, Path);
								cursorArray[index] = video_cursor_for_d_storage;
								index = index + 1;
							}
						}
					}

				if ((BackupVideos_E_STORAGE.length()>0 )  && (BackupVideos_E_STORAGE.contains("enable"))) {

					video_cursor_for_e_storage = getCursorForCameraVideos(context, rootFolderPath);
					cursorArray[index] = video_cursor_for_e_storage;
				}
				
				// The source cursors are merged on the date taken column. Every source projection
				// includes it.
				cursor_image = new SortCursor(cursorArray, MediaStore.MediaColumns.DATE_TAKEN);
				
				if(cursor_image.getCount()>0){
					int count1 = 0;
					if(cursor_image.moveToFirst()){
					do{
										
						

							// Column 1 is the DATA path in both the image and video projections,
							// so the list holds file paths, not media ids.
							colName = cursor_image.getString(1);

							imageIDList.add(count1, colName);

							count1++;

					
					}while(cursor_image.moveToNext());
					}
					cursor_image.close();
					if (image_cursor != null) {
						image_cursor.close();
						image_cursor = null;
					}
					if (video_cursor_for_e_storage != null) {
						video_cursor_for_e_storage.close();
						video_cursor_for_e_storage = null;
					}
				}
				
				 // Each source is sorted oldest first by date taken. Reversing the merged list
				 // gives newest first, as long as the merge keeps that order.
				 Collections.reverse(imageIDList);

				} catch (Exception ex) {
						ex.printStackTrace();
			} finally {
				if (cursor_image != null && !cursor_image.isClosed()) cursor_image.close();
				if (image_cursor != null && !image_cursor.isClosed()) image_cursor.close();
				if (image_cursor_for_d_storage != null && !image_cursor_for_d_storage.isClosed()) image_cursor_for_d_storage.close();
				if (video_cursor_for_d_storage != null && !video_cursor_for_d_storage.isClosed()) video_cursor_for_d_storage.close();
				if (video_cursor_for_e_storage != null && !video_cursor_for_e_storage.isClosed()) video_cursor_for_e_storage.close();
			}

					
			return imageIDList;

		
	}

	/**
	 * Returns "" when the lookup throws.
	 */
	public static String getLocalDownloadDestinationPath(Context context, String filename) {
		LocalBackupDownloadInfoDB localDownloadDestinationPath = new LocalBackupDownloadInfoDB(context);
		String destinationPath ="";

		try {
			destinationPath = localDownloadDestinationPath.getDownloadDestinationPath(filename);

		} catch (Exception e) {

		}

		return destinationPath;
	}

	public static String getLocalDownloadFilename(Context context, String filename) {
		LocalBackupDownloadInfoDB localDownloadDestinationPath = new LocalBackupDownloadInfoDB(context);
		String uploadFileName ="";

		try {
			uploadFileName = localDownloadDestinationPath.getDownloadFilename(filename);

		} catch (Exception e) {

		}

		return uploadFileName;
	}
	
	 /**
	  * The DeviceId argument is stored in the filename column. The update and existence checks
	  * below use the same value as their last key.
	  */
	 public static void insertDataToCacheDB(String DeviceId,String ref_foldername,String current_version, String current_lastmodifiedDate,
				Context context) {

			ContentValues filepropertyValues = new ContentValues();
			filepropertyValues.put("filename", DeviceId);
			filepropertyValues.put("referencefolder", ref_foldername);
			filepropertyValues.put("version", current_version);
			filepropertyValues.put("lastmodifieddate", current_lastmodifiedDate);

			CacheInfoDb cacheDB = new CacheInfoDb(context);

			try {

				cacheDB.insertFileInfo(filepropertyValues);

			} catch (Exception e) {

			}

		}
	 
	 //Updates the version and last modified date of a file in the cache db
	 public static void updateDataToCacheDB(String DeviceId,String ref_foldername,String current_version, String current_lastmodifiedDate,
				Context context) {

			ContentValues filepropertyValues = new ContentValues();
			filepropertyValues.put("version", current_version);
			filepropertyValues.put("lastmodifieddate", current_lastmodifiedDate);

			CacheInfoDb cacheDB = new CacheInfoDb(context);

			try {

				cacheDB.updateFileDetailsForFAV(filepropertyValues, ref_foldername, DeviceId);

			} catch (Exception e) {

			}

		}
	 
	 //It returns true if file exists in cache db folder, else returns false.
	 public static boolean isFileExistsinCacheDB(String deviceID,String ref_foldername,Context context){

			new ContentValues();

			boolean Exist =false;
			
			CacheInfoDb cacheDB = new CacheInfoDb(context);

			try {

				// The leading "0" is passed to isFilePresent as written. Any failure is reported
				// as not present.
				Exist = cacheDB.isFilePresent("0", ref_foldername, deviceID);

			} catch (Exception e) {

			}
			
				return Exist;

		}
	 
	 /**
	  * Returns false when the version lookup throws.
	  */
	 public static boolean checkVersionForDownload(String deviceID,
				String ref_foldername, String current_version_restore,
				Context context) {

			boolean Exist = false;
			CacheInfoDb cacheDB = new CacheInfoDb(context);

			try {

				Exist = cacheDB.isVersionSame(ref_foldername, deviceID,
						current_version_restore);

			} catch (Exception e) {

			}

			return Exist;

		}
	 
	 public static boolean checkVersionForDownloadOtherFiles(String deviceID,
				String ref_foldername, String current_version,
				Context context,String folderType) {

			boolean Exist = false;
			CacheInfoDb cacheDB = new CacheInfoDb(context);

			try {

				Exist = cacheDB.isVersionSameOtherFiles(ref_foldername, deviceID,
						current_version,folderType);

			} catch (Exception e) {

			}

			return Exist;

		}
	
		/**
		 * For example, "<external storage>/Android/data/<package name>/comp". The two methods
		 * below differ only in the last part of the path.
		 */
		public static String getCompressFolderPath(Context context) {
			return android.os.Environment.getExternalStorageDirectory().getPath()+ File.separator + "Android/data"+ File.separator + context.getPackageName() + File.separator + "comp";
		}
		
		public static String getCompressFolderPath_selective(Context context) {
			return android.os.Environment.getExternalStorageDirectory().getPath()+ File.separator + "Android/data"+ File.separator + context.getPackageName() + File.separator + "compselective";
		}
		
		public static String getCompressFolderPathForSync(Context context){
			return android.os.Environment.getExternalStorageDirectory().getPath() + File.separator + "Android/data"+ File.separator + context.getPackageName()+ File.separator + "comp-sync" + File.separator + "sync";
		}

	/**
	 * Only "1" selects the sync file table; any other value selects the file table. isSyncFile
	 * must not be null, because it is read outside the try. Returns "" on failure.
	 */
	public static String getFileSize(Context context, String filename, String refFolder, String isSyncFile) {
		String fileSize = "";
		if (isSyncFile.equalsIgnoreCase("1")) {
			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				fileSize = syncFileInfoDB.getFileSize(filename, refFolder);
			} catch (Exception e) {

			}
		} else {
			FileInfoDB fileInfoDB = new FileInfoDB(context);
			try {
				fileSize = fileInfoDB.getFileSize(filename, refFolder);
			} catch (Exception e) {

			}
		}
		return fileSize;
	}

	/**
	 * Boolean form of getFileSize. Returns "" when the lookup throws.
	 */
	public static String getFileSize(Context context, String filename, String refFolder, boolean isSyncFile) {
		String fileSize = "";
		if (isSyncFile) {
			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				fileSize = syncFileInfoDB.getFileSize(filename, refFolder);
			} catch (Exception e) {

			}
		} else {
			FileInfoDB fileInfoDB = new FileInfoDB(context);
			try {
				fileSize = fileInfoDB.getFileSize(filename, refFolder);
			} catch (Exception e) {

			}
		}
		return fileSize;
	}

	/**
	 * Only "1" selects the sync file table. isSyncFile must not be null. Returns "" on failure.
	 */
	public static String getFileLMD(Context context, String filename, String refFolder, String isSyncFile) {
		String lastModifiedDate = "";
		if (isSyncFile.equalsIgnoreCase("1")) {
			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				lastModifiedDate = syncFileInfoDB.getFileLMD(filename, refFolder);
			} catch (Exception e) {

			}
		} else {
			FileInfoDB fileInfoDB = new FileInfoDB(context);
			try {
				lastModifiedDate = fileInfoDB.getFileLMD(filename, refFolder);
			} catch (Exception e) {

			}
		}
		return lastModifiedDate;
	}

	/**
	 * Returns "" when the shortcut table lookup throws. The LMD, sharelist and search getters
	 * below follow the same rule.
	 */
	public static String getFileVersionFromShortcutTable(Context context, String filename, String refFolder, String deviceId) {
		FavInfoDB favInfoDB = new FavInfoDB(context);
		String version = "";
		try {
			version = favInfoDB.getFileVersion(filename, refFolder, deviceId);
		} catch (Exception e) {

		}
		return version;
	}

	public static String getFileLMDFromShortcutTable(Context context, String filename, String refFolder, String deviceId) {
		FavInfoDB favInfoDB = new FavInfoDB(context);
		String lastModifiedDate = "";
		try {
			lastModifiedDate = favInfoDB.getFileLMD(filename, refFolder, deviceId);
		} catch (Exception e) {

		}
		return lastModifiedDate;
	}

	public static String getFileVersionFromSharelistTable(Context context, String filename, String refFolder) {
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		String version = "";
		try {
			version = shareInfoDB.getFileVersion(filename, refFolder);
		} catch (Exception e) {

		}
		return version;
	}

	public static String getFileLMDFromSharelistTable(Context context, String filename, String refFolder) {
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		String lastModifiedDate = "";
		try {
			lastModifiedDate = shareInfoDB.getFileLMD(filename, refFolder);
		} catch (Exception e) {

		}
		return lastModifiedDate;
	}

	public static String getFileVersionFromSharelistTable_ref_share(Context context, String filename, String refFolder) {
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		String version = "";
		try {
			version = shareInfoDB.getFileVersion_ref_share(filename, refFolder);
		} catch (Exception e) {

		}
		return version;
	}

	public static String getFileVersionFromSearchTable(Context context, String filename, String refFolder) {
		SearchInfoDB searchInfoDB = new SearchInfoDB(context);
		String version = "";
		try {
			version = searchInfoDB.getFileVersion(filename, refFolder);
		} catch (Exception e) {

		}
		return version;
	}

	public static String getFileLMDFromSearchTable(Context context, String filename, String refFolder) {
		SearchInfoDB searchInfoDB = new SearchInfoDB(context);
		String lastModifiedDate = "";
		try {
			lastModifiedDate = searchInfoDB.getFileLMD(filename, refFolder);
		} catch (Exception e) {

		}
		return lastModifiedDate;
	}

	public static HashMap<String, String> getFileSizeVersionFromSearchTable(Context context, String filename, String refFolder) {
		return getFileSizeVersionFromSearchTable(context, filename, refFolder, null);
	}

	/**
	 * A null deviceId uses the two-key lookup. Any exception returns null, and the shortcut,
	 * offline and share variants below do the same.
	 */
	public static HashMap<String, String> getFileSizeVersionFromSearchTable(Context context, String filename, String refFolder,
			String deviceId) {
		SearchInfoDB searchInfoDB = new SearchInfoDB(context);
		try {
			if (deviceId == null) {
				return searchInfoDB.getFileSizeVersion(filename, refFolder);
			}
			return searchInfoDB.getFileSizeVersion(filename, refFolder, deviceId);
		} catch (Exception e) {
			return null;
		}
	}

	public static HashMap<String, String> getFileSizeVersionFromShortcutTable(Context context, String filename, String refFolder) {
		return getFileSizeVersionFromShortcutTable(context, filename, refFolder, null);
	}

	public static HashMap<String, String> getFileSizeVersionFromShortcutTable(Context context, String filename, String refFolder,
			String deviceId) {
		FavInfoDB favInfoDB = new FavInfoDB(context);
		try {
			if (deviceId == null) {
				return favInfoDB.getFileSizeVersion(filename, refFolder);
			}
			return favInfoDB.getFileSizeVersion(filename, refFolder, deviceId);
		} catch (Exception e) {
			return null;
		}
	}

	public static HashMap<String, String> getFileSizeVersionFromOfflineTable(Context context, String filename, String refFolder) {
		return getFileSizeVersionFromOfflineTable(context, filename, refFolder, null);
	}

	public static HashMap<String, String> getFileSizeVersionFromOfflineTable(Context context, String filename, String refFolder,
			String deviceId) {
		OfflineInfoDB offlineInfoDB = new OfflineInfoDB(context);
		try {
			if (deviceId == null) {
				return offlineInfoDB.getFileSizeVersion(filename, refFolder);
			}
			return offlineInfoDB.getFileSizeVersion(filename, refFolder, deviceId);
		} catch (Exception e) {
			return null;
		}
	}

	public static HashMap<String, String> getFileSizeVersionFromShareTable(Context context, String filename, String refFolder) {
		return getFileSizeVersionFromShareTable(context, filename, refFolder, null);
	}

	public static HashMap<String, String> getFileSizeVersionFromShareTable(Context context, String filename, String refFolder,
			String deviceId) {
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		try {
			if (deviceId == null) {
				return shareInfoDB.getFileSizeVersion(filename, refFolder);
			}
			return shareInfoDB.getFileSizeVersion(filename, refFolder, deviceId);
		} catch (Exception e) {
			return null;
		}
	}

	public static HashMap<String, String> getFileSizeVersionFromFileListTable(Context context, String filename, String refFolder) {
		return getFileSizeVersionFromFileListTable(context, filename, refFolder, null);
	}

	// isSync: null or "0" reads the file list table, "1" the sync file list table
	public static HashMap<String, String> getFileSizeVersionFromFileListTable(Context context, String filename, String refFolder,
			String isSync) {
		// Any value other than null, "0" or "1" returns null. Exceptions from the table classes
		// propagate here, unlike the sibling lookups, which return null.
		if (isSync != null && !isSync.equalsIgnoreCase("0")) {
			if (isSync.equalsIgnoreCase("1")) {
				return new SyncFileInfoDB(context).getFileSizeVersion(filename, refFolder);
			}
			return null;
		}
		return new app.util.FileInfoStore(context).getFileSyncInfo(filename, refFolder); // with the row's device_id_byserver
	}

	/**
	 * Returns null when the sync table lookup throws.
	 */
	public static HashMap<String, String> getFileSizeVersionFromSyncFileListTable(Context context, String filename, String refFolder) {
		SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
		try {
			return syncFileInfoDB.getFileSizeVersion(filename, refFolder);
		} catch (Exception e) {
			return null;
		}
	}

    /**
     * Any failure in the delete is swallowed, so callers cannot tell whether rows were removed.
     */
    public static void removeAllAutoUploadswithStatus(Context context,
                                                      String inStatusId,
                                                      String uploadtype){
        UploadInfoDB dbUpload =new UploadInfoDB(context);
        try{
            dbUpload.deleteUploadTableDataForAutouploadwithStatus(uploadtype,inStatusId);
        }catch (Exception e) {
        } finally {
        }
    }
    public static void removeAllAutoUploadswithStatus_0or2(
            Context context,
            String inStatusId
    ){
        UploadInfoDB dbUpload =new UploadInfoDB(context);
        try{
            dbUpload.deleteUploadTableDataForAutouploadwithStatus0or2(inStatusId);
        }catch (Exception e) {
        } finally {
        }
    }
    
   /**
    * Returns "" instead of null when the file id has no entry.
    */
   public static String getImage_id(String fileId){
	   String image_id = Image_idForupload.get(fileId);
	   if(image_id==null){
		   image_id = "";
	   }
	   return image_id;
   }
   public static void dropuploadForUsername(Context context,String Username){
	   UploadInfoDB dbUpload = new UploadInfoDB(context);
	   try{
		   dbUpload.DropUploadtableForUsername(Username);
	   }catch(Exception e){
	   }finally{
	   }
   }
	   
    /**
     * Fills the three path-keyed tables with id, date taken and last-modified for every video
     * under rootpath/DCIM, oldest first. The tables are only added to, never cleared, so entries
     * from earlier calls remain. The returned cursor sits past its last row, and the caller must
     * close it.
     */
    public static Cursor getVideoCursorExternalStoragePath(Context context, String rootpath){
        String[] columns = { MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATE_MODIFIED};
        String query = MediaStore.Video.Media.DATA + " LIKE "
                + DatabaseUtils.sqlEscapeString(rootpath + "/DCIM" + "%");
        Cursor videocursor = context
                .getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns,
                        query, null,
                           "datetaken ASC");

        
        if(pathTableForID==null){
     	   pathTableForID=new Hashtable<String, String>();
      }
    	if(pathTableForDateTaken==null){
    		pathTableForDateTaken=new Hashtable<String, String>();
    	}
    	if(pathTableForLastModifiedDate==null){
    		pathTableForLastModifiedDate=new Hashtable<String, String>();
    	}
    	if (videocursor != null && videocursor.moveToFirst()) {
				do {
					int dataCol = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
					int idCol = videocursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
					int last_modSec = videocursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
					int dateTaken = videocursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN);

					String data = videocursor.getString(dataCol);
					String id = videocursor.getString(idCol);
					String lmsec = videocursor.getString(last_modSec);
					String dTaken = videocursor.getString(dateTaken);
					if (lmsec == null) {
						lmsec = "" + getCurrentTimeinlong();
					}
					if (dTaken == null) {
						dTaken = "" + getCurrentTimeinlong();
					}
					pathTableForID.put(data, id);
					pathTableForDateTaken.put(data, dTaken);
					pathTableForLastModifiedDate.put(data, lmsec);

					
				} while (videocursor.moveToNext());
			}
    	
    	
		return videocursor;
  }
    
    
    
    /**
     * Returns null when the query fails; callers must check for null and close the cursor.
     */
    public static Cursor getAllUploadFile(Context context,String inStatusId){
    	UploadInfoDB dbUpload = new UploadInfoDB(context);
    	Cursor cursors = null; 
    	try{
    		cursors = dbUpload.getAllUploadedFiles(inStatusId);
    	}catch (Exception e) {
    	} 
    	finally{
    	} 
    	return cursors;
    }
    
  ///////////Favourite Shortcut///////////////////////////
    
    public static String isSync_Shortcut(Context context,String filepath,String username){
    	 FavInfoDB dbfav = new FavInfoDB(context);
    	 String isSynced="";
    	 try{
    		 isSynced = dbfav.isSyncFile_shortcut(filepath,username);
    		 
    		 
    	 }catch(Exception e){
    	 }finally{
    		
    	 }
    	 return isSynced;
    }
  


    /**
     * Drops upload rows with status "0" whose local file no longer exists. Checksums are collected
     * first and removed only after the cursor is closed, so rows are not deleted while the query
     * is still being read.
     */
    public static void deleteUploadEntriesThatAreDeleted(Context context){
        try {
            Cursor upCur=getAllUploadFile( context, "0");
            Vector<String> vecUploadMd5s=new Vector<String>();
            if(upCur!=null) {
                if (upCur.moveToFirst()) {
                    do {
                        String uploadfilepath = upCur.getString(upCur.getColumnIndex("uploadfilepath"));
                        String md5filechecksum = upCur.getString(upCur.getColumnIndex("uploadfilemd5"));
                        if(!new File(uploadfilepath).exists()){
                            vecUploadMd5s.add(md5filechecksum);
                        }
                    } while (upCur.moveToNext());
                }
                upCur.close();
            }
            for(String eachMD5:vecUploadMd5s){
                removeFileFromUploadMD5(context,eachMD5);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    //////////Sort Technique//////////////////////////////
    
    public static String getSortTechnique(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
		if(prefs.contains("sorttechnique")){		
			
			return prefs.getString("sorttechnique", "SORTLATEST");
		}
		setSortTechnique(context,"SORTLATEST");
		return "SORTLATEST";
	}
    
    public static void setSortTechnique(Context context,String mSortTechnique){
    	SharedPreferences.Editor editor = context.getSharedPreferences("IDrivePrefFile", 0).edit();
    	editor.putString("sorttechnique", mSortTechnique);
    	editor.commit();
    }
    
    /**
     * Picks the next pending local backup type after finishing currentIndex. Indexes follow the
     * types list below (0 Contacts … 8 OtherFiles) and must match the ids from
     * getidFor_backupAll_Local. For example, with pending {"1","6"} and currentIndex 6, "6" is
     * removed, nothing is found at 7–8, and the wrap-around returns "Photos". Returns "" when
     * nothing is pending. A currentIndex outside 0–8 throws at types.get.
     */
    public static String getbackupNext_local(Context context,int currentIndex){
      String nextbackup_type = "";
      ArrayList<String>types = new ArrayList<String>();
      types.add(0,"Contacts");
      types.add(1,"Photos");
      types.add(2,"Videos");
      types.add(3,"Calendar");
      types.add(4,"Sms");
      types.add(5,"CallLogs");
      types.add(6,"Music");
      types.add(7,"Apps");
      types.add(8,"OtherFiles");
       
      SharedPreferences prefs = context.getSharedPreferences(
				"IDrivePrefFile", 0);
	  SharedPreferences.Editor editor = prefs.edit();
	  Set<String> bk_set = new HashSet<String>();
	  
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		   bk_set = new HashSet<String>(prefs.getStringSet("localBackupAllSet", bk_set));
		   if(bk_set.contains(""+currentIndex)){
			   bk_set.remove(""+currentIndex);
		   }
		   editor.putStringSet("localBackupAllSet", bk_set);
		   editor.commit();
	  }
	  else {
		   bk_set = UtilityLocalBackupAll.getBackupSet();
		   UtilityLocalBackupAll.removeFromBackupSet(""+currentIndex);
	  }
	  UtilityLocalBackupAll.setProgress_Type(types.get(currentIndex),false);
	  Utility.sendbroadcastForUpdate_local(context);
	  // The set is read again after the broadcast so the search uses the stored state, not the
	  // copy edited above.
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		   bk_set = prefs.getStringSet("localBackupAllSet", bk_set);
	  }
	  else {
		   bk_set = UtilityLocalBackupAll.getBackupSet();
	  }
     if(bk_set.size()>0){
    	 
    	 // look for the next pending type after the current one, then wrap around
    	 for(int i=currentIndex+1;i<types.size();i++){
    		 if(bk_set.contains(""+i)){
    			 nextbackup_type = types.get(i);
    			 break;
    		 }
    	 }
    	 if(nextbackup_type.equalsIgnoreCase("")){
    		 for(int i=0;i<types.size();i++){
    			 if(bk_set.contains(""+i)){
    				 nextbackup_type = types.get(i);
    				 break;
    				 
    			 }
    		 }
    		 
    	 }
    	  
     }else if(bk_set.size()==0){
    	 editor.putString("currentlocalbackup","");
    	 editor.commit();
     }
		return nextbackup_type;
    }
    
    /**
     * With dedup "yes", the result is the model plus the stored phone-state id, or plus
     * getDeviceID when none is stored. Otherwise it is the model plus evsidentifier, e.g. model
     * "X1" and identifier "abc" give "X1_abc". An empty identifier gives "X1_".
     */
    public static String getdeviceModel_deviceId(Context context){
    	String deviceModelOrIdentifier = "";
    	SharedPreferences prefs = context.getSharedPreferences("IDrivePremissionFile", 0);
		SharedPreferences prefBackup = context.getSharedPreferences("IDrivePrefFile", 0);
		String dedupValue = prefBackup.getString("dedup", "no");
		String deviceId = prefs.getString("phonestate", "");
		String evsidentifier = prefBackup.getString("evsidentifier", "");
		
    	if(dedupValue.equalsIgnoreCase("yes")){
    		if(!deviceId.isEmpty()){
    			deviceModelOrIdentifier = Build.MODEL + "_" + deviceId;
    		}
    		else{
    			deviceModelOrIdentifier = Build.MODEL + "_" + Utility.getDeviceID(context);
    		}
    		
    	} else {
    		deviceModelOrIdentifier = Build.MODEL + "_" + evsidentifier;
    	}
    	
    	return deviceModelOrIdentifier;
    }
    
    /**
     * Types without a case here keep 20. valueOf throws IllegalArgumentException for a name that
     * is not a BackupType constant.
     */
    public static String getidFor_backupAll_Local(String Ptype){
		
		 int Pid=20;

		 switch(UtilityLocalBackupAll.BackupType.valueOf(""+Ptype)){
		  case Contacts:
			  Pid=0;
			  break;
		  case Photos:
			  Pid=1;
			  break;
		  case Videos:
			  Pid=2;
			  break;
		  case Music:
			  Pid=6;
			  break;
		  case Calendar:
			  Pid=3;
			  break;
		  case Sms:
			  Pid=4;
			  break;
		  case CallLogs:
			  Pid=5;
			  break;
		  case OtherFiles:
			  Pid=8;
			  break;

		 }

		 return ""+Pid;

	 }
    
    /**
     * Id of a backup-all category in the cloud backup list: as getidFor_backupAll_Local, with
     * Apps as 7.
     */
    public static String getidFor_backupAll(String Ptype){
		if (UtilityLocalBackupAll.BackupType.valueOf(""+Ptype) == UtilityLocalBackupAll.BackupType.Apps) {
			return "7";
		}
		return getidFor_backupAll_Local(Ptype);
	}

    /**
     * Same mapping as getidFor_backupAll_Local, returned as an int; the two switches must stay in
     * step.
     */
    public static int getidFor_backupAll_int_Local(String Ptype){
		
		 int Pid=20;

		 switch(UtilityLocalBackupAll.BackupType.valueOf(""+Ptype)){
		  case Contacts:
			  Pid=0;
			  break;
		  case Photos:
			  Pid=1;
			  break;
		  case Videos:
			  Pid=2;
			  break;
		  case Music:
			  Pid=6;
			  break;
		  case Calendar:
			  Pid=3;
			  break;
		  case Sms:
			  Pid=4;
			  break;
		  case CallLogs:
			  Pid=5;
			  break;
		  case OtherFiles:
			  Pid=8;
			  break;

		 }

		 return Pid;

	 }

	 /**
	  * With no saved download path, or with one saved but no mounted secondary storage, this
	  * returns primary storage plus "/IDrive_download". Only when secondary storage is mounted is
	  * the saved path returned. Errors while probing secondary storage count as "not mounted".
	  */
	 public static String getRootDownloadPath(Context context){
		 String downdir;
		 SharedPreferences prefs = context.getSharedPreferences(getPreferenceNameWithUsername(context), 0);
		 downdir = prefs.getString("downloadpath", null);
		 if(downdir==null){
			  downdir = Environment.getExternalStorageDirectory()+"/IDrive_download";
		 }else{
			 String  secondary="";
	            try {
	            if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
	       	        secondary = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
	       	    }
	            }catch (Exception e){
	                e.printStackTrace();
	            }

	       	 if(secondary.equals("")){
	       		 downdir= Environment.getExternalStorageDirectory()+"/IDrive_download";
	       	 }

		 }
		 return downdir;
	 }

    /**
     * Same rules as getRootDownloadPath but without the "/IDrive_download" suffix.
     */
    public static String getRootDownloadPathIgnoringIDriveDownload(Context context){
        String downdir;
        SharedPreferences prefs = context.getSharedPreferences(getPreferenceNameWithUsername(context), 0);
        downdir = prefs.getString("downloadpath", null);
        if(downdir==null){
            downdir = ""+ Environment.getExternalStorageDirectory();
        }else{
            String  secondary="";
            try {
                if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                    secondary = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            if(secondary.equals("")){
                downdir= ""+ Environment.getExternalStorageDirectory();
            }

        }
        return downdir;
    }

	 /**
	  * If either storage preference is missing, both are rebuilt and re-read, with "" as default.
	  * Any path outside the two storage roots gives "".
	  */
	 public static String getRootDownloadPathNew(Context context,String currentPath){
		 SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
		 String internalpath = prefs.getString("internalpath", null);
		 String externalpath = prefs.getString("external", null);
		 String downloadPath = "";
         if (internalpath == null || externalpath == null) {
             UtilityBackupAll.setPreferenceForStorage(context);
             internalpath = prefs.getString("internalpath", "");
             externalpath = prefs.getString("external", "");
         }
		 if (currentPath.equals("/External Storage") || currentPath.contains("/Other Files/External Storage")) {
             downloadPath = externalpath;
         } else if (currentPath.equals("/Internal Storage") || currentPath.contains("/Other Files/Internal Storage")) {
             downloadPath = internalpath;
         }
		 return downloadPath;
	 }

    public static String getRootDownloadPathNewForPhotos(Context context,String currentPath){
        SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
        String internalpath = prefs.getString("internalpath", null);
        String externalpath = prefs.getString("external", null);
        String downloadPath = "";
        if (internalpath == null || externalpath == null) {
            UtilityBackupAll.setPreferenceForStorage(context);
            internalpath = prefs.getString("internalpath", "");
            externalpath = prefs.getString("external", "");
        }
        if (currentPath.equals("/External Storage") || currentPath.contains("/Photos/External Storage")) {
            downloadPath = externalpath;
        } else if (currentPath.equals("/Internal Storage") || currentPath.contains("/Photos/Internal Storage")) {
            downloadPath = internalpath;
        }
        return downloadPath;
    }

    /**
     * Index 0 is always the external path and index 1 the internal one.
     */
    public static ArrayList<String> getRootDownloadPathNewForRootUploads(Context context){
        SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
        String internalpath = prefs.getString("internalpath", null);
        String externalpath = prefs.getString("external", null);
        ArrayList<String> downloadPathList = new ArrayList<String>();
        if (internalpath == null || externalpath == null) {
            UtilityBackupAll.setPreferenceForStorage(context);
            internalpath = prefs.getString("internalpath", "");
            externalpath = prefs.getString("external", "");
        }
        downloadPathList.add(externalpath);
        downloadPathList.add(internalpath);

        return downloadPathList;
    }
		 
	public static void sendbroadcastForUpdate_local(Context context){
		Intent updateAdapter = new Intent();

		updateAdapter.setAction("com.dordero.android.localbackup.LocalBackupallActivtiy.updateadapter");
		context.sendBroadcast(updateAdapter);
	}
    /**
     * Uses LocalBroadcastManager, while the overload taking type_id sends the same action
     * system-wide. A receiver only gets the variant that matches how it was registered.
     */
    public static void sendbroadcastForUpdate(Context context){
        Intent updateAdapter = new Intent("com.dordero.android.idriveonline.BackupallActivtiy.updateadapter");
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateAdapter);
    }
   public static void sendbroadcastForUpdateTagName(Context context){
            Intent updateAdapter = new Intent();
            updateAdapter.setAction("com.dordero.android.people.activities.FaceActivity.updateadapter");
            context.sendBroadcast(updateAdapter);
        }
   /**
    * Sent system-wide with the type id so a receiver can refresh just that row.
    */
   public static void sendbroadcastForUpdate(Context context,String type_id){
	        Intent updateAdapter = new Intent();
	        updateAdapter.setAction("com.dordero.android.idriveonline.BackupallActivtiy.updateadapter");
	     
	        updateAdapter.putExtra("type_id",type_id);

	        context.sendBroadcast(updateAdapter);
	    }

    public static void sendbroadcastForUpdateCheckeditems(Context context,String type_id){
        Intent updateAdapter = new Intent();
        updateAdapter.setAction("com.dordero.android.idriveonline.BackupallActivtiy.updatecheckeditem");

        updateAdapter.putExtra("type_id",type_id);

        context.sendBroadcast(updateAdapter);
    }


    public static void sendbroadcastForUpdateFilelist(Context context){
        Intent updateFilelist= new Intent();
        updateFilelist.setAction("com.dordero.android.idriveonline.FileFragment_new.updatefilelist");
        context.sendBroadcast(updateFilelist);
    }

    /**
     * The extra is added only for calls from the upload service; otherwise it is absent.
     */
    public static void sendbroadcastToUpdatePersuasiveCount(Context context,boolean isFromServiceUpload){
        Intent updateCount= new Intent("com.dordero.android.idriveonline.DashboardActivity.updatecount");
        if(isFromServiceUpload)
        updateCount.putExtra("fromUploadService","yes");

        LocalBroadcastManager.getInstance(context).sendBroadcast(updateCount);
    }

    public static void setFilelistRefreshPref(Context context,Boolean filelistrefresh){
        SharedPreferences.Editor editor = context.getSharedPreferences("IDrivePrefFile", 0).edit();
        editor.putBoolean("facebookbackupfilelistrefresh", filelistrefresh);
        editor.commit();
    }

    public static Boolean getFilelistRefreshPref(Context context){
        SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
        return prefs.getBoolean("facebookbackupfilelistrefresh", false);
    }

    /**
     * The Facebook id itself is the preference key, so it shares one namespace with every other
     * key in this file.
     */
    public static void setFacebookBackupStatusPref(Context context,String fb_id,String status){
        SharedPreferences.Editor editor = context.getSharedPreferences("IDrivePrefFile", 0).edit();
        editor.putString(fb_id, status);
        editor.commit();
    }

    public static String getFacebookBackupStatusPref(Context context,String fb_id){
        SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
        return prefs.getString(fb_id, "");
    }

    public static void setFilelistRefreshPrefInstagram(Context context,Boolean filelistrefresh){
		SharedPreferences.Editor editor = context.getSharedPreferences("IDrivePrefFile", 0).edit();
		editor.putBoolean("instagrambackupfilelistrefresh", filelistrefresh);
		editor.commit();
	}
	
	public static Boolean getFilelistRefreshPrefInstagram(Context context){
		SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
		return prefs.getBoolean("instagrambackupfilelistrefresh", false);
	}
	
	public static void setInstagramBackupStatusPref(Context context,boolean is_backup_started,String user_id,String profile_name,String deviceNickname ){
		SharedPreferences.Editor editor = context.getSharedPreferences("IDrivePrefFile", 0).edit();
		editor.putBoolean(context.getResources().getString(R.string.MSG_INSTAGRAM_BACKUP_STARTED), is_backup_started);	
		editor.putString("Instagram_id", user_id);
		editor.putString("InstagramProfileName", profile_name);
		editor.putString("InstagramDeviceIDServ", deviceNickname);
		// apply() writes in the background, unlike the commit() calls elsewhere, so a read
		// straight after sees the in-memory values.
		editor.apply();
	}
	
	public static boolean getInstagramBackupStatusPref(Context context){
		SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
		return prefs.getBoolean(context.getResources().getString(R.string.MSG_INSTAGRAM_BACKUP_STARTED), false);
	}
	
	public static String getInstagramIdPref(Context context){
		SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
		return prefs.getString("Instagram_id", "");
	}
	
	public static String getInstagramDeviceIDServ(Context context){
		SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
		return prefs.getString("InstagramDeviceIDServ", "");
	}
	
	public static String getInstagramProfileName(Context context){
		SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
		return prefs.getString("InstagramProfileName", "");
	}
	
	 
	 /**
	  * Returns the shared set itself, so changes made by callers alter FBset.
	  */
	 public static Set<String> getFBSet(){
	    	if(FBset!=null){
	    		return FBset;
	    	}
	    	return new HashSet<String>();
	    }
		
		 public static void addToFBSet(String mFb_id){
			 if(FBset!=null && !FBset.contains(mFb_id)){
				 FBset.add(mFb_id);
			 }
		 }
		 public static void removeFromFBSet(String mFb_id){
			 if(FBset!=null && FBset.contains(mFb_id)){
				 FBset.remove(mFb_id);
			 }
		 }
		 
		 /**
		  * The list is created before the loop, so it is never null. An entry without "Type"
		  * throws, and the ids gathered so far are returned.
		  */
		 public static ArrayList<String> getFb_idList(ArrayList<Hashtable<String, String>> deviceList){
		      ArrayList<String> fb_idList = null;
		      try{
		       fb_idList = new ArrayList<String>();
		       for(int i=0;i<deviceList.size();i++){
		        Hashtable<String, String> mDeviceDetail = deviceList.get(i);
		        String mType = mDeviceDetail.get("Type");
		        // Because && binds tighter than ||, this matches a type equal to FACEBOOK ignoring
		        // case, or any type containing upper-case "FACEBOOK".
		        if(!mType.equals("") && mType.equalsIgnoreCase("FACEBOOK") || mType.contains("FACEBOOK")){
		         fb_idList.add(mDeviceDetail.get("Identifier"));
		        }
		       }
		      }catch(Exception e){
		       e.printStackTrace();
		      }
		      
		      return fb_idList;
		      
		 }

		 /**
		  * Ids with no stored status read as "", so passing "" selects them as well.
		  */
		 public static ArrayList<String> getFb_idList_withstatus(Context context,String status){
		      ArrayList<String> fb_idList = null;
		      try{
		       fb_idList = new ArrayList<String>();
		       ArrayList<String> allfb_idlList = getFb_idList(DeviceList.getDeviceList(context));
		       for(int i=0;i<allfb_idlList.size();i++){
		        if(getFacebookBackupStatusPref(context, allfb_idlList.get(i)).equalsIgnoreCase(status)){
		         fb_idList.add(allfb_idlList.get(i));
		        }
		       }
		      }catch(Exception e){
		       e.printStackTrace();
		      }
		      return fb_idList;
		      
		 }
		 
		 /**
		  * Only accounts of type "com.google" are listed.
		  */
		 public static ArrayList<String> getAllGmailAccounts(Context context){
			 AccountManager am = AccountManager.get(context);
			Account[] a = am.getAccounts();
			 ArrayList<String> emails = new ArrayList<String>();
			 for(Account account : a){
				      if(account.type.equals("com.google")){
				          emails.add(account.name);
				     }
				 }
			 return emails;
		 }

    public static void callUploadsummarytask(final Context mcontext, final String Status, final String backupType){
        // Posting to the main looper lets callers on any thread start the AsyncTask. The
        // thread-pool executor runs it in parallel instead of queuing it behind other tasks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new UploadSummaryTask(mcontext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Status, backupType);
            }
        });

		
	}

	/**
	 * An insert failure is printed and otherwise ignored.
	 */
	public static void insertDataToMd5InfoTable(String filePath,String md5CheckSum,String commonPath,Context mContext) {
		ContentValues cValues = new ContentValues();
		cValues.put("md5filepath", filePath);
		cValues.put("md5filechecksum", md5CheckSum);
		cValues.put("md5filecommonpath", commonPath);
		Md5InfoDB dbMd5 = new Md5InfoDB(mContext);
		try {
			dbMd5.insertMD5Info(cValues);
		}catch(Exception e){
			System.out.println("error sqllite db:::"+e);
		}finally { }
		
    }

	/**
	 * Removes the row for one path; the overload without a path clears the whole table.
	 */
	public static void deleteMd5Table(Context context, String filePath) {
		Md5InfoDB db = new Md5InfoDB(context);
		try {
			db.deleteMD5_path(filePath);
		}catch(Exception e){
		}finally {}
		
	}
	public static void deleteMd5Table(Context context){
		Md5InfoDB dbMd5 = new Md5InfoDB(context);
		try {
			dbMd5.deleteMd5table();
		}catch(Exception e){
		}finally {}
	}

	public static void deleteMd5Table_commonpath(Context context, String filePath,String commonpath) {
		Md5InfoDB dbMd5 = new Md5InfoDB(context);
		try {
			dbMd5.deleteMD5_checksum_commonpath(filePath, commonpath);
		}catch(Exception e){
		}finally {}
		
    }

	public static void deleteMd5Table_allfileswithcommonpath(Context context, String commonPath) {
		Md5InfoDB dbMd5 = new Md5InfoDB(context);
		try {
			dbMd5.deleteMD5_allfiles_commonpath(commonPath);
		}catch(Exception e){
		}finally { }
		
    }

	public static void deleteMd5Table_folderpath(Context context, String folderPath) {
		Md5InfoDB dbMd5 = new Md5InfoDB(context);
		try {
			dbMd5.deleteMD5_folderpath(folderPath);
		}catch(Exception e){
		}finally { }
		
   }

	/**
	 * Deletes MD5 table entries for a particular file,with a given MD5 checksum
	 * 
	 * @param context
	 * @param checksum
	 * @param filePath
	 */
	public static void deleteMd5Table_checksum_filepath(final Context context,
			String checksum, String filePath) {
		// Failures are swallowed, so the delete is best effort and gives no sign of success.
		final Md5InfoDB md5InfoDB = new Md5InfoDB(context);
		try {
			md5InfoDB.deleteMD5_checksum_filepath(checksum, filePath);
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Checks whether file info exists in MD5 table
	 * 
	 * @param context
	 * @param commonPath
	 * @param fileName
	 * @return
	 */
	public static boolean isFileExists_Commonpath_MD5table(
			final Context context, String commonPath, String fileName) {
		final Md5InfoDB md5InfoDB = new Md5InfoDB(context);
		boolean isFileExists = false;
		try {
			// commonPath is lowercased before lookup. A null commonPath throws inside the try and
			// yields false.
			isFileExists = md5InfoDB.isFileExists_commonpath(commonPath.toLowerCase(), fileName);
		} catch (Exception e) {
		} finally {
		}
		return isFileExists;
	}

	/**
	 * Checks whether file info exists in MD5 table
	 * 
	 * @param context
	 * @param commonPath
	 * @param fileName
	 * @return
	 */
	public static boolean isFileExists_Commonpath_MD5_TableForPhotosVideos(
			final Context context, String commonPath, String fileName) {
		final Md5InfoDB md5InfoDB = new Md5InfoDB(context);
		boolean isFileExists = false;
		try {
			// As above, commonPath is lowercased, and a null path yields false.
			isFileExists = md5InfoDB.isFileExists_commonpathForPhotosVideos(commonPath.toLowerCase(), fileName);
		} catch (Exception e) {
		} finally {
		}
		return isFileExists;
	}
	/**
	 * Checks whether file info exists in MD5 table
	 * 
	 * @param context
	 * @param filepath
	 * @param checksum
	 * @return
	 */
	public static boolean isFileExists_filepath_MD5table(
			final Context context, String filepath, String checksum) {
		final Md5InfoDB md5InfoDB = new Md5InfoDB(context);
		boolean isFileExists = false;
		try {
			isFileExists = md5InfoDB.isFileExists(filepath, checksum);
		} catch (Exception e) {
		} finally {
		}
		return isFileExists;
	}

	public static boolean isFileExists_only_filepath_MD5table(Context context,
			String filepath) {
		final Md5InfoDB md5InfoDB = new Md5InfoDB(context);
		boolean isFileExists = false;
		try {
			isFileExists = md5InfoDB.isFileExists_only_filepath(filepath);
		} catch (Exception e) {
		} finally {
		}
		return isFileExists;
	}

	/**
	 * The result is null if the query fails. The caller owns the cursor and must close it.
	 */
	public static Cursor get_filepath_checksumMD5table(Context context) {
		Cursor Md5Cursor = null;
		final Md5InfoDB md5InfoDB = new Md5InfoDB(context);
		try {
			Md5Cursor = md5InfoDB.get_filepath_checksum();
		} catch (Exception e) {
			AppLogger.log(context,
					"Exception in Utility -> get_filepath_checksumMD5table() : "
							+ Utility.getStackTrace(e));
		} finally {

		}
		return Md5Cursor;
	}

	/**
	 * Computes the MD5 checksum of a file as a hexadecimal string.
	 * 
	 * @param filePath
	 * @return the checksum, or null if the file can't be read
	 */
	public static String getMd5FromFile(String filePath) {

		String str = null;
		try {
			RandomAccessFile file = new RandomAccessFile(filePath, "r");
			// The whole file is read into one array sized from its length, so memory use grows
			// with the file size.
			byte[] buffer = new byte[(int) file.length()];
			file.readFully(buffer);
			file.close();
			final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(buffer);
			final byte[] messageDigestMD5 = messageDigest.digest();
			// Signum 1 makes the digest read as a positive number, and toString(16) drops leading
			// zeros. A digest starting with byte 0x0F therefore yields 31 hex characters, not 32.
			// Any comparison against stored checksums has to use this same form.
			final BigInteger number = new BigInteger(1, messageDigestMD5);
			return number.toString(16);

		} catch (IOException e) {
		} catch (NoSuchAlgorithmException e) {
		}
		// This is reached only on a read failure or a missing MD5 provider, so the result is null.
		return str;
	}

	/**
	 * 
	 * 
	 * @param context
	 * @param commonPath
	 * @return
	 */
	public static Cursor get_files_commonpath(final Context context,
			String commonPath) {
		final Md5InfoDB md5InfoDB = new Md5InfoDB(context);
		Cursor Md5Cursor = null;
		try {
			// commonPath is passed as given here, unlike the existence checks that lowercase it.
			Md5Cursor = md5InfoDB.get_files_commonpath(commonPath);
		} catch (Exception e) {
		} finally {

		}
		return Md5Cursor;
	}

	/**
	 * Calculates incremental file name for local backup handler service
	 * 
	 * @param lGroupName
	 * @param iCount
	 * @return
	 */
	public static String getFileNameForDownloadIncrementalCheck(
			String lGroupName, int iCount) {
		String strTemp = null;
		String strTemp1 = null;
		String strTemp2 = null;
		try {
			// This inserts the counter before the last dot. With "backup.tar" and 2 the result is
			// "backup(2).tar", and "a.b.c" gives "a.b(2).c".
			strTemp1 = lGroupName.substring(0, lGroupName.lastIndexOf("."));
			strTemp2 = lGroupName.substring(lGroupName.lastIndexOf(".") + 1,
					lGroupName.length());
			strTemp = strTemp1 + "(" + iCount + ")" + "." + strTemp2;

		} catch (StringIndexOutOfBoundsException e) {
			// With no dot, lastIndexOf returns -1 and substring throws, so the counter is
			// appended: "notes" and 3 give "notes(3)". Only this exception is caught, so a null
			// name still throws.
			strTemp = lGroupName + "(" + iCount + ")";

		}
		return strTemp;
	}

	/**
	 * returns whether account is created newly method acquires a lock so that
	 * it can't run simultaneously
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized boolean isAccountCreatedNewely(Context context) {
		final SharedPreferences preferences = context
				.getSharedPreferences("IDrivePrefFile", 0);
		String newAccount = preferences.getString(
				"new_backup_approach_android", "no");
		// Only "yes" in any letter case counts. A missing value defaults to "no".
		if (newAccount.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	/**
	 * Retrieves activity report type for Activity report page.
	 * 
	 * @param category
	 * @param _context
	 * @return
	 */
	public static String getActivityReportType(int category, Context _context) {
		// Backup category ids
		switch (category) {
		// Categories 11 to 19 map to list labels. Any other value returns null.
		case 11:
			return _context.getResources().getString(
					R.string.CONTACT_lISTITEM);
		case 12:
			return _context.getResources().getString(
					R.string.PHOTOS_lISTITEM);
		case 13:
			return _context.getResources().getString(
					R.string.VIDEOS_lISTITEM);
		case 14:
			return _context.getResources().getString(
					R.string.CALENDAR_lISTITEM);
		case 15:
			return _context.getResources().getString(R.string.SMS_lISTITEM);
		case 16:
			return _context.getResources().getString(
					R.string.CALLLOGS_lISTITEM_TEXT);
		case 17:
			return _context.getResources().getString(R.string.MUSIC_lISTITEM);
		case 18:
			return _context.getResources().getString(
					R.string.APPS_lISTITEM);
		case 19:
			return _context.getResources().getString(
					R.string.OTHERFILES_lISTITEM_TEXT);
		default:
			break;
		}
		return null;
	}

	/**
	 * Aquiring backup wakelock icon and NetworkLock.
	 * 
	 * @param _context
	 * @param _callingTag
	 */
	public static void acquireLock(Context _context, String _callingTag) {
		try {
			if (_powerManagement == null) {
				_powerManagement = (PowerManager) _context
						.getSystemService(Context.POWER_SERVICE);
			}
			// A new wake lock is made only when none is held. Because it is not reference counted,
			// the single release in releaseLock frees it however many times acquire ran.
			if (_wakeLock == null || !_wakeLock.isHeld()) {
				_wakeLock = _powerManagement.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, _callingTag
								+ " :: 0 Backup power lock");
				_wakeLock.setReferenceCounted(false);
				_wakeLock.acquire();
			}
			// The wifi lock is taken only while online over wifi. A call made on mobile data holds
			// just the wake lock.
			if (Utility.isOnline(_context)) {
				// The wifi lock is only taken while connected over wifi.
				if (Utility.isCurrentlyUsingWifi(_context)) {
					if (wifiManager == null) {
						wifiManager = (WifiManager) _context
								.getSystemService(Context.WIFI_SERVICE);
					}
					if (wifiManager != null) {
						// The wifi lock is created once and reused on later calls. It is
						// re-acquired if it was released, as long as releaseLock has not cleared
						// it.
						if (_wifiLock == null) {
							_wifiLock = wifiManager.createWifiLock(
									WifiManager.WIFI_MODE_FULL_HIGH_PERF,
									"0 Backup wifi lock");
							if (!_wifiLock.isHeld()) {
								_wifiLock.setReferenceCounted(false);
								_wifiLock.acquire();
							}
						} else if (!_wifiLock.isHeld()) {
							_wifiLock.setReferenceCounted(false);
							_wifiLock.acquire();
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Releasing backup wakelock icon and NetworkLock.
	 */
	public static void releaseLock() {
		try {
			if (_wakeLock != null && _wakeLock.isHeld()) {
				_wakeLock.release();
			}
			if (_wifiLock != null && _wifiLock.isHeld()) {
				_wifiLock.release();
			}
			// Clearing the fields makes the next acquireLock build fresh locks and fetch
			// PowerManager again. wifiManager is kept.
			_wakeLock = null;
			_wifiLock = null;
			_powerManagement = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the string containing receipt details of the In app purchase, from amazon devices,
	 * for server side validation
	 * 
	 * @param _response - Amazon purchase response containing receipt details
	 * @param _ApplicationId - Application id of the app
	 * @param _otp - OTP of the plan
	 * @return
	 */
	public static String createJsonForAmazonPurchase(PurchaseResponse _response, String _ApplicationId,
			String _otp){
		
		String jsonString = "";
		Receipt receipt = _response.getReceipt();
		// purchaseTime is the device clock at this call, and purchaseState is always 0. Values are
		// placed between quotes as given.
		jsonString = "\"orderId\":\"" + _response.getRequestId()+"\"," +"\"userId\":\"" + _response.getUserId()+"\","
		+ "\"packageName\":\"" + _ApplicationId +"\"," +"\"productId\":\"" + receipt.getSku() +"\"," +
		"\"purchaseTime\":" + System.currentTimeMillis() + "," +"\"purchaseState\":0," +
		"\"developerPayload\":\"" + Utility.getEncryptedVal(_otp) +"\"," +
		"\"purchaseToken\":\""+ receipt.getPurchaseToken()+"\"";
				
		// The fields are built first and wrapped in braces afterwards, so the result is a single
		// JSON object.
		jsonString = "{" + jsonString + "}";
		
		return jsonString;		
	}
	
	public static synchronized void setRunningThreads_selective(ConcurrentHashMap<String, SelectiveUpload> _runningThreads) {
		Utility.runningThreads_selective = _runningThreads;
	}
	
	/**
	 * The map is created lazily under the class lock. If the setter stores null, the next get
	 * makes a new empty map, and entries held in the old map are no longer seen.
	 */
	public static synchronized ConcurrentHashMap<String,SelectiveUpload> getRunningThreads_selective() {
		if (runningThreads_selective == null) {
			runningThreads_selective = new ConcurrentHashMap<String,SelectiveUpload>();
		}
		return runningThreads_selective;
	}
	
	/**
	 * This stores the local-backup map despite the parameter's name.
	 */
	public static synchronized void setRunningThreads_local(ConcurrentHashMap<String, LocalBackupUploadHandler> runningThreads_selective) {
		Utility.runningThreads_local = runningThreads_selective;
	}
	
	public static synchronized ConcurrentHashMap<String,LocalBackupUploadHandler> getRunningThreads_local() {
		if (runningThreads_local == null) {
			runningThreads_local = new ConcurrentHashMap<String,LocalBackupUploadHandler>();
		}
		return runningThreads_local;
	}
	
	
	
	/**
	 * Creates table locally inside local_drive.db
	 * @param context
	 * @param devicename
	 */
	public static void createLocalDrivetable(final Context context, String devicename) {
		final LocalDriveInfoDB  localdriveInfoDB = new LocalDriveInfoDB(context);
		try {
			localdriveInfoDB.createLocalDrivetable(devicename);
		} catch (Exception e) {
		} finally {
		}
	}
	
	/**
	 * Obtaining error message describing Connection loss when No-Internet has been decteted.
	 * 
	 * @param _context
	 * @return
	 */
	public static String getNoInternetErrorMessage(Context _context)
	{
		return _context.getResources().getString(
						R.string.NO_INTERNET_CONNECTION);
	}
	
	/**
	 * 
	 * 
	 * @param context
	 * @param commonPath
	 * @param devicename
	 * @return
	 */
	public static Cursor get_files_from_localdrive_db(final Context context,
			String commonPath, String devicename) {
		final LocalDriveInfoDB localdriveInfoDB = new LocalDriveInfoDB(context);
		Cursor localdriveCursor = null;
		try {
			localdriveCursor = localdriveInfoDB
					.get_files_commonpath(commonPath,devicename);
		} catch (Exception e) {
		} finally {

		}
		return localdriveCursor;
	}
	public static Cursor get_files_from_specificdevice_localdrive_db(final Context context,
			String commonPath, String devicename) {
		final LocalDriveInfoDB localdriveInfoDB = new LocalDriveInfoDB(context);
		Cursor localdriveCursor = null;
		try {
			localdriveCursor = localdriveInfoDB
					.get_files_commonpath_specificdevice(commonPath, devicename);
		} catch (Exception e) {
		} finally {

		}
		return localdriveCursor;
	}
	/**
	 * Deletes local drive table entries for a particular file path and device
	 * 
	 * @param context
	 * @param filePath,devicename
	 */
	public static void delete_files_from_localdrive_db(final Context context,
			String filePath, String devicename) {
		final LocalDriveInfoDB localdriveInfoDB = new LocalDriveInfoDB(context);
		try {
			localdriveInfoDB.deleteFileInfo(filePath,devicename);
		} catch (Exception e) {
		} finally {
		}
	}
	/**
	 * Inserts the backedup file information to the local drive table. 
	 * @param context
	 * @param filepath
	 * @param filesize
	 * @param devicename
	 */
	public static void insertDataToLocalDriveInfoTable(final Context context,
			String filepath,String filesize,String devicename) {
		ContentValues values = new ContentValues();
		values.put("localdrivefilepath", filepath);
		values.put("localdrivefilesize", filesize);
		final LocalDriveInfoDB localdriveInfoDB = new LocalDriveInfoDB(context);
		try {
			// Insert failures are only printed, and the caller gets no error.
			localdriveInfoDB.insertFileInfo(values,devicename);
		} catch (Exception e) {
			System.out.println("error sqllite db:::"+e);
		} finally {
		}
	}
	

	/**
	 * Without a display name, every contact is scanned for a matching phone or email. With a name,
	 * each raw contact whose structured name matches is checked by phone and email. The first
	 * match stores that raw contact id on the contact.
	 */
	public static boolean checkContactsForDuplicates(Context context, ContactDetails contact) {
		String contactName = contact.getDisplayName();
		if (contactName == null) {
			return checkDataInContactsProvider(context, contact);			
		}
		
		boolean foundDuplicate = false;		
		ContentResolver resolver = context.getContentResolver();
        
        String rawContactId;
    	Uri uri = ContactsContract.Data.CONTENT_URI;
    	String[] projection = {ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID};
    	// LIKE with no wildcards acts as an equality test, which SQLite makes case-insensitive for
    	// ASCII. A "%" or "_" in the name still acts as a wildcard.
    	String selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? AND "
			    + ContactsContract.Data.MIMETYPE + " == ?";
    	String[] selectionArgs = new String[] {
    	                contactName, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
    	Cursor contactLookupCur = resolver.query(uri, projection, selection, selectionArgs, null);
    	try {
    		int cursurCount = contactLookupCur.getCount();
    		if (cursurCount > 0) {
    			 while (contactLookupCur.moveToNext()) {
     	        	rawContactId = contactLookupCur.getString(contactLookupCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID));	        	
     	        	foundDuplicate = checkDataInContactsProvider(context, contact, Long.valueOf(rawContactId));
     	        	if (foundDuplicate) {
     	        		contact.setID(rawContactId);
     	        		break;
     	        	}
     	        }
    		} else {    			
    			// The first cursor is closed here before being replaced. The finally block then
    			// closes whichever cursor is current.
    			contactLookupCur.close();
    			selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? ";
    			selectionArgs = new String[] {
    		                contactName};
    			contactLookupCur = resolver.query(uri, projection, selection, selectionArgs, null);
    			cursurCount = contactLookupCur.getCount();
        		// If no structured-name row matches, any data row carrying the same display name
        		// counts as a duplicate, without comparing phones or emails.
        		if (cursurCount > 0) {
        			foundDuplicate = true;
        		}
    		}    		
    	} catch (Exception e) {			
		} finally {
			contactLookupCur.close();
		}         
         return foundDuplicate;
	}
	
	/**
	 * A raw contact is a duplicate when one of its phone or email values equals one in the
	 * contact's lists. Strings are compared exactly, so "555-1234" and "5551234" differ. A raw
	 * contact with no phone or email rows also counts as a duplicate.
	 */
	private static boolean checkDataInContactsProvider(Context context, ContactDetails contact, long rowContactId) {
		List<String> lstPhones = new ArrayList<>();
		List<String> lstEmails = new ArrayList<>();
		List<PhoneDetails> tempPhones = contact.getPhones();
		if (tempPhones != null && tempPhones.size() > 0) {
			for (PhoneDetails phoneDetails : tempPhones) {
				if (phoneDetails.getPhone() != null && !phoneDetails.getPhone().trim().equals("")) {
					lstPhones.add(phoneDetails.getPhone());
				}
			}			
		}
		List<EmailDetails> tempEmails = contact.getEmails();
		if (tempEmails != null && tempEmails.size() > 0) {
			for (EmailDetails emailDetails : tempEmails) {
				if (emailDetails.getEmail() != null && !emailDetails.getEmail().trim().equals("")) {
					lstEmails.add(emailDetails.getEmail());
				}
			}			
		}
		
	    Uri rowUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rowContactId);
	    Uri entityUri = Uri.withAppendedPath(rowUri,
	            ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);

	    String[] data_projection = {
	        ContactsContract.RawContacts.SOURCE_ID,
	        ContactsContract.RawContacts.Entity.DATA_ID,	        
	        ContactsContract.RawContacts.Entity.MIMETYPE,	        
	        ContactsContract.RawContacts.Entity.DATA1
	    };

	    Cursor data_cursor = context.getContentResolver().query(entityUri, data_projection, null,null, null);		    
	    
	    try {
	    	int cursorCount = data_cursor.getCount();	    
	    	// A single entity row means the raw contact holds nothing to compare, and it is
	    	// reported as a duplicate.
	    	if (cursorCount == 1) {
	    		return true;
	    	}
	    	boolean foundNewData = false;
	    	boolean foundAtLeastOneRecord = false;
	    	while (data_cursor.moveToNext()) {
	                // Rows with a null data id carry no data and are skipped.
	                if (!data_cursor.isNull(1)) {
	                	String mimeTypeDB = data_cursor.getString(2);
	                    String data1DB = data_cursor.getString(3);
	                    // These strings are the provider's content item types for phone and email
	                    // rows.
	                    if (mimeTypeDB.equalsIgnoreCase("vnd.android.cursor.item/phone_v2")) {
	                    	if (lstPhones.contains(data1DB)) {
	                    		foundNewData = true;
	                    	}
	                    	foundAtLeastOneRecord = true;
	        			} else if (mimeTypeDB.equalsIgnoreCase("vnd.android.cursor.item/email_v2")) {
	        				if (lstEmails.contains(data1DB)) {
	        					foundNewData = true;
	                    	}
	        				foundAtLeastOneRecord = true;
		    			}
	                }	               
	        	}
	        if (foundAtLeastOneRecord) {
	        	return foundNewData;
	        } else {
	        	return true;
	        }
		} finally {
			data_cursor.close();
		}
	}
	
    /**
     * Check if a phone number or email of the contact exists already in the contacts provider
     * @param   context not null
     * @param   contact not null
     * @return  true if the contact exists, false otherwise.
     */
	private static boolean checkDataInContactsProvider(Context context, ContactDetails contact) {
    	
    	List<String> lstPhones = new ArrayList<>();
		List<String> lstEmails = new ArrayList<>();
		List<PhoneDetails> tempPhones = contact.getPhones();
		if (tempPhones != null && tempPhones.size() > 0) {
			for (PhoneDetails phoneDetails : tempPhones) {
				if (phoneDetails.getPhone() != null && !phoneDetails.getPhone().trim().equals("")) {
					lstPhones.add(phoneDetails.getPhone());
				}
			}			
		}
		List<EmailDetails> tempEmails = contact.getEmails();
		if (tempEmails != null && tempEmails.size() > 0) {
			for (EmailDetails emailDetails : tempEmails) {
				if (emailDetails.getEmail() != null && !emailDetails.getEmail().trim().equals("")) {
					lstEmails.add(emailDetails.getEmail());
				}
			}			
		}
    	
    	boolean lFoundDuplicate = false;
        Cursor contacts = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            contacts = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (contacts != null && contacts.moveToFirst()) {
                do {
                    String id = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID));

                    Integer hasPhoneNumber = Integer.valueOf(contacts.getInt(contacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                    if (hasPhoneNumber > 0) 
                    {

                        // Get phone numbers 
                        Cursor cur2 = resolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[] { id },
                                null);
                        if (cur2 != null && cur2.getCount() == 0) {
                            cur2.close();
                            cur2 = null;
                        }

                        if (cur2 != null && cur2.moveToFirst()) 
                        {            
                            String phone = cur2.getString(cur2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));               
                            if (lstPhones.contains(phone)) {
    	                    	lFoundDuplicate = true;
    	                    }               
                            cur2.close();
                        }              
                    } 
                    else {
                    	Cursor cursorStructuredEmail =resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                null, 
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
                                new String[] { id }, null);
                    	if (cursorStructuredEmail != null && cursorStructuredEmail.getCount() == 0) {
                    		cursorStructuredEmail.close();
                    		cursorStructuredEmail = null;
                    	}
                    	if (cursorStructuredEmail != null && cursorStructuredEmail.moveToFirst()) {				                    	                        
                            String maill = cursorStructuredEmail.getString(cursorStructuredEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            if (lstEmails.contains(maill)) {
    	                    	lFoundDuplicate = true;
    	                    } 
                            cursorStructuredEmail.close();
                    	}
                    }
                } 
                while (contacts.moveToNext());
                contacts.close();
            }
        }       
        catch (Exception e) {
        	
		} 
        
        if (contacts != null && !contacts.isClosed()) {
            contacts.close();
        }
        return lFoundDuplicate;
    }
	
	/**
	 * Contacts not found on the device are kept in their original order. A null or empty list
	 * gives an empty list. Each contact costs one or more provider queries.
	 */
	public static ArrayList<ContactDetails> removeDuplicateFromContacts(Context context,ArrayList<ContactDetails> lstSrcContacts) {
		ArrayList<ContactDetails> lstDestContacts = new ArrayList<>();
		if (lstSrcContacts != null && lstSrcContacts.size() > 0) {
			for (ContactDetails contact : lstSrcContacts) {
				if (!Utility.checkContactsForDuplicates(context, contact)) {
					lstDestContacts.add(contact);
				}				
			}			
		}
		return lstDestContacts;
	}
	
	/**
	 * Validates email string
	 * @param email
	 * @return
	 */
	 public static boolean validateEmail(String email) {
		boolean valid = false;
		String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(emailPattern);
		Matcher mat = pattern.matcher(email);
		if (mat.matches()) {
			valid = true;
		}
		return valid;
		
	}
	
	 public static boolean validatePhoneNumber(String phNum) {
		boolean isValid = false;
		if (phNum == null) {
			return isValid;
		}
		// Accepted forms are "5551234567", "555-123-4567" (also with dots or spaces),
		// "555-123-4567 x123" or "ext12345", "(555)-123-4567", and "+" followed by 7 to 15 digits
		// with single optional spaces.
		if(phNum.matches("\\d{10}")) 
			isValid = true;
		else if(phNum.matches("\\d{3}[-\\.\\s]\\d{3}[-\\.\\s]\\d{4}"))
			isValid = true;
		else if(phNum.matches("\\d{3}-\\d{3}-\\d{4}\\s(x|(ext))\\d{3,5}"))
			isValid = true;
		else if(phNum.matches("\\(\\d{3}\\)-\\d{3}-\\d{4}"))
			isValid = true;
		else if(phNum.matches("^\\+(?:[0-9] ?){6,14}[0-9]$"))
			isValid = true;		
		
		return isValid;
	}
	 
	 public static String getLocalPath(String relativeFilePath, Context _context) {

		// With relative path "a/b.jpg" the result is <external
		// storage>/Android/data/<package>/Local/a/b.jpg.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data" + File.separator + _context.getPackageName() + File.separator + "Local" + File.separator + relativeFilePath;
	}
	 
	 public static String getLanguageInPhone(Context _context){
		 
		// This returns the language code of the current configuration, with "" as the fallback.
		return  _context.getResources().getConfiguration().locale.getLanguage().toString() != null ?  _context.getResources().getConfiguration().locale.getLanguage().toString() : "";
		 
	 }
	 
	 
	 
/**
 * Marks the first backup as done and, for an empty account, enables the dashboard prompt.
 * 
 * */
	 public static void changeShowBannerSettings(Context context){
		SharedPreferences preference = context.getSharedPreferences("IDrivePrefFile",0);
		SharedPreferences.Editor edit = preference.edit();
		boolean firsttimebackupdone = preference.getBoolean("firsttimebackupdone",false);
		boolean isAccEmpty = preference.getBoolean("isaccountempty",true);
		// Only the first call changes anything. isaccountempty defaults to true when unset, so the
		// prompt is enabled unless the account was marked non-empty.
		if(!firsttimebackupdone){
			edit.putBoolean("firsttimebackupdone", true);
			if(isAccEmpty){
				edit.putBoolean("showpromptdashboard", true);
		}
		}
		
		// commit writes synchronously before returning.
		edit.commit();
		
	}
	 
	 public static Cursor getFileDetailsFromURI_photo(Uri photoURI, Context context){
		 Cursor imagesCursor=null;
		 try{
			
		 String[] projection = {MediaStore.Images.Media._ID,MediaStore.Images.Media.BUCKET_ID,MediaStore.Images.Media.DATA,MediaStore.Images.Media.BUCKET_DISPLAY_NAME,MediaStore.Images.ImageColumns.DATE_TAKEN,MediaStore.Images.ImageColumns.DATE_MODIFIED,MediaStore.Images.ImageColumns.LATITUDE,MediaStore.Images.ImageColumns.LONGITUDE};
		 // The result is null if the query throws. The caller must close a non-null cursor.
		 imagesCursor =  context.getContentResolver().query(photoURI, projection, null, null, null);
		 }
		 catch (Exception e) {
		 
		 
		 }
		 return imagesCursor;
	 }
	 
	 
	 public static Cursor getFileDetailsFromURI_video(Uri videoURI, Context context){
		 Cursor videoCursor=null;
		 
		 try{
		 String[] projection = {MediaStore.Video.VideoColumns._ID,MediaStore.Video.VideoColumns.BUCKET_ID,MediaStore.Video.VideoColumns.DATA,MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,MediaStore.Video.VideoColumns.DATE_TAKEN,MediaStore.Video.VideoColumns.LATITUDE,MediaStore.Video.VideoColumns.LONGITUDE};
		 // The result is null if the query throws. This projection has no DATE_MODIFIED, unlike
		 // the photo query.
		 videoCursor = context.getContentResolver().query(videoURI, projection, null, null, null);
		 	
		 }
		 catch (Exception e) {
			 
		}
		 return videoCursor;
	 }
	 
	public static boolean shouldUploadInDataPlan(Context _context) {
	SharedPreferences preference = _context.getSharedPreferences(getPreferenceNameWithUsername(_context)
			, 0);
		String backupNetwork = preference.getString("UploadMethod", "");
		// This is a substring test, so any stored method containing "data" allows it. An unset
		// value gives false. The preference file is chosen per user name.
		if (backupNetwork.contains("data")) {
		return true;
		} else {
		return false;
		}

	}
	 
	public static void startInstalledAppDetailsActivity(Activity context) {
	    // A null activity makes this a no-op.
	    if (context == null) {
	      return;
	    }
	    Intent i = new Intent();
	    i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.setData(Uri.parse("package:" + context.getPackageName()));
	    // The settings page opens in its own task, is not kept in history, and is left out of
	    // recents.
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    context.startActivity(i);
	  }
	
	
	/**
	 * Gets the number of processors available to the VM, capped at 4.
	 * @return The number of processors to use
	 */
	public static int getNumberOfCPUAvailable() {
		int cores = Runtime.getRuntime().availableProcessors();
		// With 8 cores this gives 4, and with 2 cores it gives 2.
		return Math.min(4, cores);
	}
    
	/**
	 * Always renders into a 40x40 bitmap. With a null activity the metrics are never filled in, so
	 * the canvas density comes from an unpopulated DisplayMetrics.
	 */
	public static Drawable parseSVGFile(Activity activityInstance, Context context, int drawableId) {
		SVG mSvg;
		try {
			mSvg = SVG.getFromResource(context.getResources(), drawableId);
		} catch (SVGParseException e) {
			throw new RuntimeException(e);
		}
		DisplayMetrics displayMetrices = new DisplayMetrics();
		if (activityInstance != null) {
			activityInstance.getWindowManager().getDefaultDisplay().getMetrics(displayMetrices);
		}
		Bitmap mBitmap = Bitmap.createBitmap(40, 40,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBitmap);
		canvas.setDensity((int)displayMetrices.xdpi);
		
		canvas.drawPicture(mSvg.renderToPicture(), new Rect(0, 0, 40, 40));
		return new BitmapDrawable(context.getResources(), mBitmap);
	}

	public static Drawable parseSVGFileWithHeightAndWidth(Activity activityInstance, Context context, int drawableId,int height,int width) {
		SVG mSvg;
		try {
			mSvg = SVG.getFromResource(context.getResources(), drawableId);
		} catch (SVGParseException e) {
			throw new RuntimeException(e);
		}
		DisplayMetrics displayMetrices = new DisplayMetrics();
		if (activityInstance != null) {
			activityInstance.getWindowManager().getDefaultDisplay().getMetrics(displayMetrices);
		}
		Bitmap mBitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBitmap);
		canvas.setDensity((int)displayMetrices.xdpi);
		
		canvas.drawPicture(mSvg.renderToPicture(), new Rect(0, 0,width, height));
		return new BitmapDrawable(context.getResources(), mBitmap);
	}

	public static boolean getAddonLayoutVisibility(Context context){
		// When the preference has never been written, the add-on layout is treated as visible.
		SharedPreferences _settings_prferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		return _settings_prferences.getBoolean("isaddonlayouvisible", true);
	}
	/**
	 * The result is delivered only through callBack. A failure to start the task is printed and
	 * otherwise ignored.
	 */
	public static void checkInternetAvailableOrNot(Context context,View contextView,int request_code,InternetAvailableOrNotTask.InternetCallBack callBack,String noInternetMessage){

		try {
			InternetAvailableOrNotTask internetAvailable =
					new InternetAvailableOrNotTask(context, contextView, request_code, callBack, noInternetMessage);
			//Passing callback when the internet is available or not
			internetAvailable.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On Android 5.0 and later the window must draw system bar backgrounds before
	 * setStatusBarColor takes effect. Older versions are left unchanged.
	 */
	public static void setStatusBarColor(Window window,int color){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	         window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	         window.setStatusBarColor(color);
	     }
	}
	/**
	 * A GIF first shows as a still bitmap with the GIF icon over it. Tapping the icon loads the
	 * animated version into the same view. isGif is unboxed, so it must not be null.
	 */
	public static void loadImageOffline(final Activity context, final ImageView imageView, final Uri uri, Boolean isGif, final ImageView gifIcon, final ProgressBar progressBar) {
		if(context==null)
			return;
		if(isGif){
			gifIcon.setImageDrawable(parseSVGFile(context,context, R.raw.gif_icon));
					
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				gifIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		        
		    }
			
			Glide.with(context).asBitmap().load(uri).listener(new RequestListener<Bitmap>() {
				
				@Override
				public boolean onResourceReady(Bitmap resource, Object model,
						Target<Bitmap> target, DataSource dataSource,
						boolean isFirstResource) {
					 // The icon appears only once the still frame is ready. Returning false lets
					 // Glide put the bitmap into the view.
					 gifIcon.setVisibility(View.VISIBLE);
					 
					return false;
				}
				
				@Override
				public boolean onLoadFailed(GlideException e, Object model,
						Target<Bitmap> target, boolean isFirstResource) {
					return false;
				}
			}).placeholder(R.drawable.jpeg_ft).diskCacheStrategy(DiskCacheStrategy.NONE).transition(BitmapTransitionOptions.withCrossFade()).into(imageView);
		
			gifIcon.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					progressBar.setVisibility(View.VISIBLE);
					gifIcon.setVisibility(View.INVISIBLE);
					// Without asBitmap the GIF decodes as an animated drawable. The current still
					// frame is the placeholder, so the view does not flash back to the default
					// image.
					Glide.with(context).load(uri).listener(new RequestListener<Drawable>(){

						@Override
						public boolean onLoadFailed(GlideException e, Object model,
								Target<Drawable> target, boolean isFirstResource) {return false;
						}

						@Override
						public boolean onResourceReady(Drawable resource,
								Object model, Target<Drawable> target,
								DataSource dataSource,
								boolean isFirstResource) {
							progressBar.setVisibility(View.GONE);
							return false;
						}
						
						
					}).placeholder(imageView.getDrawable()).diskCacheStrategy(DiskCacheStrategy.NONE).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
				}
			});
		
		}else{
			// RESOURCE caches only the decoded and transformed bitmap, not the source file.
			Glide.with(context).asBitmap().load(uri).transition(BitmapTransitionOptions.withCrossFade()).placeholder(R.drawable.jpeg_ft).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imageView);
		}
	}
	/**
	 * URLs without "&pwd" are sent with the stored share cookie, which is "" if none is saved.
	 * URLs with "&pwd" are loaded plain. A null url throws.
	 */
	public static void loadImage(final Context context, ImageView imageView, String url) {
		if(context==null)
			return;
		
		if(!url.contains("&pwd")){
			SharedPreferences mSharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
			String cookie=mSharedPreferences.getString("sharecookie", "");
			
			GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                    .addHeader("Cookie", cookie)
                    .build());

			Glide.with(context).load(glideUrl).placeholder(R.drawable.jpeg_ft).
			diskCacheStrategy(DiskCacheStrategy.ALL).transition(DrawableTransitionOptions.withCrossFade()).centerCrop().into(imageView);
		}else{			
		
		Glide.with(context).load(url).placeholder(R.drawable.jpeg_ft).
		diskCacheStrategy(DiskCacheStrategy.ALL).transition(DrawableTransitionOptions.withCrossFade()).centerCrop().into(imageView);
		}
	}
		
	/**
	 * A different signatureKey gives a new cache key, so a changed file is fetched again instead
	 * of being served from the DATA disk cache.
	 */
	public static void loadImage(final Context contextRef, final ImageView imageViewRef, String path,String signatureKey){
		if(contextRef==null)
			return;
	
		if(!path.contains("&pwd")){
			SharedPreferences mSharedPreferences = contextRef.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
			String cookie=mSharedPreferences.getString("sharecookie", "");
			
			GlideUrl glideUrl = new GlideUrl(path, new LazyHeaders.Builder()
                    .addHeader("Cookie", cookie)
                    .build());

			Glide.with(contextRef).load(glideUrl).
					diskCacheStrategy(DiskCacheStrategy.DATA).
					placeholder(R.drawable.jpeg_ft).
					signature(new ObjectKey(signatureKey)).fitCenter().transition(DrawableTransitionOptions.withCrossFade()).into(imageViewRef);
		}else{
		Glide.with(contextRef).load(path).
				listener(new RequestListener<Drawable>() {
		            @Override
		            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
		                // IMPORTANT: return false to allow normal behavior
		                return false;
		            }
		            @Override
		            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
		                return false;

		            }
		        }).
					diskCacheStrategy(DiskCacheStrategy.DATA).
					signature(new ObjectKey(signatureKey)).
					placeholder(R.drawable.jpeg_ft).fitCenter().transition(DrawableTransitionOptions.withCrossFade()).into(imageViewRef);

		}
	}
	
	public static void loadImage(Context context, DrawableImageViewTarget glideImageViewTarget, Uri uri,String defautImageName) {
		if(context==null)
			return;
		
		Glide.with(context).load(uri).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(getDrawableID(defautImageName)).fitCenter().transition(DrawableTransitionOptions.withCrossFade()).into(glideImageViewTarget);
	}
	
	// Copies the app database file to the root of external storage.
	public static void pullDatabase(Context mContext) {
		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();

			if (sd.canWrite()) {
                String  currentDBPath = "/data/data/" + mContext.getPackageName() + "/databases/idrivedb.db";
				File currentDB = new File(currentDBPath);
				File backupDB = new File(sd, "idrive_db.db");
				if (currentDB.exists()) {
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
			}
		} catch (Exception e) {
		}
	}
				
	/**
	 * Expects a path shaped like "/<deviceFolder>/<rest>". For "/Pixel_7/DCIM/a.jpg" the device
	 * folder is "Pixel_7" and the path is "/DCIM/a.jpg". For "/Pixel_7" the path becomes "/". An
	 * empty string throws before the try block. Both map keys are always present, and "device_id"
	 * stays "" when nothing is found.
	 */
	public static HashMap<String,String> getDeviceUniqueIdforDedupUsers(Context context,String datasourcePath){
		HashMap<String,String> deviceIdPathMap = new HashMap<>();
		deviceIdPathMap.put("device_id","");
		deviceIdPathMap.put("path","");
		String path     = datasourcePath.substring(1,datasourcePath.length());

 	    String fileRef  = "";
 	    String deviceId = "";
 	    
 	    if(path.contains("/")){
 	    	fileRef = path.substring(path.indexOf("/"));
 	    	deviceId = path.substring(0,path.indexOf("/"));
 	    }else{
 	    	deviceId = path;
 	    }
 	    
		ContentResolver _contentresolver = context.getContentResolver();
		String selection = "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString("/")+ " AND "
				+"filename"+" = "+DatabaseUtils.sqlEscapeString(deviceId);
		String[] PROJECTION_FIELDS = new String[] {  "device_id_byserver"};
		Cursor mCursor = null;
		
		try{
			mCursor = _contentresolver.query(MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE,
					PROJECTION_FIELDS, selection, null, null);

			if (mCursor != null && mCursor.getCount() > 0 && mCursor.moveToFirst()) {
				deviceIdPathMap.put("device_id",mCursor.getString(mCursor.getColumnIndex("device_id_byserver")));
			} else {
				// With no row for this folder, the ID is resolved from the device list by name. A
				// folder name with no "_" throws there, the catch below runs, and "device_id" is
				// left as "".
				String device_id = getServerIdFromDeviceName(context,deviceId);
				deviceIdPathMap.put("device_id",device_id);
			}
			
		}catch(Exception e){
			// This closes the cursor early because the catch returns. The isClosed check in
			// finally keeps it from being closed twice.
			if(mCursor!=null && !mCursor.isClosed())
				mCursor.close();
			deviceIdPathMap.put("path",(!fileRef.equals(""))?fileRef:"/");
			return deviceIdPathMap;
		}finally{
			if(mCursor!=null && !mCursor.isClosed())
				mCursor.close();
		}
		deviceIdPathMap.put("path",(!fileRef.equals(""))?fileRef:"/");
		return deviceIdPathMap;
	}
	
	
	/**
	 * Same parsing as getDeviceUniqueIdforDedupUsers. "/Pixel_7/DCIM/a.jpg" gives "/DCIM/a.jpg",
	 * and "/Pixel_7" gives "/".
	 */
	public static String getFilePathforDedupUsers(String datasourcePath){

		String path     = datasourcePath.substring(1,datasourcePath.length());

 	    String filePath  = "";
 	    if(path.contains("/")){
 	    	filePath = path.substring(path.indexOf("/"));
 	    }
		return (!filePath.equals(""))?filePath:"/";
	}
	
	/**
	 * Returns the stored string, not a boolean, and "no" when unset.
	 */
	public static String isDedubServer(Context context){		
		 SharedPreferences pref = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		 return pref.getString("dedup", "no");
	}

	/**
	 * Reads the device folder the same way as getDeviceUniqueIdforDedupUsers and looks for its
	 * root-level row. Returns "" for null input, no row, or a query error. An empty string still
	 * throws, because the substring runs outside the try.
	 */
	public static String getDeviceServerIDFromFileInfoTable(Context context,String datasourcePath) {
		 
		 if(datasourcePath == null)
			 return "";
		 String path     = datasourcePath.substring(1,datasourcePath.length());
 	    String deviceId = "";
 	    
 	    if(path.contains("/")){
 	    	deviceId = path.substring(0,path.indexOf("/"));
 	    }else{
 	    	deviceId = path;
 	    }
		 String deviceServerID = "";
		 ContentResolver _contentresolver = context.getContentResolver();
			String selection = "referencefolder" + "="
					+ DatabaseUtils.sqlEscapeString("/")+ " AND "
					+"filename"+"="+DatabaseUtils.sqlEscapeString(deviceId);
			
			Uri uri = MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE;
			String[] PROJECTION_FIELDS = new String[] {  "device_id_byserver"};
			Cursor mCursor = null;
			try{
				mCursor = _contentresolver.query(uri, PROJECTION_FIELDS, selection, null, null);
				if (mCursor != null && mCursor.getCount() > 0) 
				{
					mCursor.moveToFirst();
					String deviceID = mCursor.getString(mCursor.getColumnIndex("device_id_byserver"));
					deviceServerID = deviceID;
				}			
			}catch(Exception e){
				e.printStackTrace();
			}
			finally{
				if(mCursor!=null)
					mCursor.close();
			}	
			return deviceServerID;
	}	
	
	/**
	 * The whole path must equal referencefolder exactly. Only the first matching row is read.
	 */
	public static String getDeviceServerIDFromSearchInfoTable(Context context,String datasourcePath) {
		 String deviceServerID = "";
		  
		 if(datasourcePath == null)
			 return deviceServerID;
		 String refFolder = datasourcePath;
		 
		 ContentResolver _contentresolver = context.getContentResolver();
			String selection = "referencefolder" + "="
					+ DatabaseUtils.sqlEscapeString(refFolder);
			
			Uri uri = MyIDriveOnlineProvider.CONTENT_URI_SEARCH_INFO_TABLE;
			String[] PROJECTION_FIELDS = new String[] {  "device_id_byserver"};
			Cursor mCursor = null;
			try{
				mCursor = _contentresolver.query(uri, PROJECTION_FIELDS, selection, null, null);
				if (mCursor != null && mCursor.getCount() > 0) 
				{
					mCursor.moveToFirst();
					String deviceID = mCursor.getString(mCursor.getColumnIndex("device_id_byserver"));
					deviceServerID = deviceID;
				}			
			}catch(Exception e){
				e.printStackTrace();
			}
			finally{
				if(mCursor!=null)
					mCursor.close();
			}	
			return deviceServerID;
	}	

	
	/**
	 * The first device whose non-empty DeviceUniqueId occurs anywhere in strPath wins and yields
	 * "Name_Identifier", for example "Pixel_7". With no match, strPath is returned unchanged.
	 */
	public static String getDeviceFolderName(String strPath,ArrayList<Hashtable<String,String>> listArray){		
		String _tempDeviceNameAndIdentifier = "";
		if(listArray!=null){
			for (int i = 0; i < listArray.size(); i++) {
				Hashtable<String, String> hashtable = listArray.get(i);
				String _tempDeviceUnique = hashtable.get("DeviceUniqueId");
					if(!_tempDeviceUnique.equals("")){
						if(strPath.contains(_tempDeviceUnique)){
							_tempDeviceNameAndIdentifier = hashtable.get("Name")+"_"+hashtable.get("Identifier");
							break;
						}
					}
			}
		}
		
		return (!_tempDeviceNameAndIdentifier.equals("") )?_tempDeviceNameAndIdentifier:strPath;	
	}

	/**
	 * If two devices share an Identifier, the later one's Name replaces the earlier.
	 */
	public static HashMap<String,String> getIdentifier_Name_Map(Context mContext){
		HashMap<String,String> list = new HashMap<String, String>();
		ArrayList<Hashtable<String,String>> deviceNameListArray = DeviceList.getDeviceList(mContext);
		if(deviceNameListArray!=null){
			for(int i=0;i<deviceNameListArray.size();i++){
				Hashtable<String, String> hashtable = deviceNameListArray.get(i);
				String identifier = hashtable.get("Identifier");
				String name = hashtable.get("Name");
				list.put(identifier,name);
			}
		}
		return list;
	}
	
	/**
	 * Any database error yields "".
	 */
	public static String getShareWithMe_deviceId(Context context, String shareUserId, String sharepath){
		String deviceId = "";
		ShareInfoDB db = new ShareInfoDB(context);
		try{
			deviceId = db.getDeviceIdByServer_share(shareUserId, sharepath);
			
		}catch(Exception e){
		}
		return deviceId;
	}
	
	/**
	 * Drops the leading "/" and the last segment, then looks for any device Identifier as a
	 * substring. "/Pixel_7/DCIM/a.jpg" is tested as "Pixel_7/DCIM". "/Pixel_7" is tested as
	 * "Pixel_7" because it has no further "/".
	 */
	public static boolean isPathStartWithDeviceFolder(Context context, String strpath) {
		if(strpath.equals("/")) {
			return false;
		} else {
			String path = strpath.substring(1);
	   	    if(path.contains("/"))
	   	    	path = path.substring(0, path.lastIndexOf("/"));
			ArrayList<Hashtable<String,String>> mlistArray = DeviceList.getDeviceList(context);
			
			if(mlistArray!=null){
				for(int i = 0 ; i < mlistArray.size(); i++) {
					Hashtable<String,String> hashTable = mlistArray.get(i);
					if(path.contains(hashTable.get("Identifier"))) {
						return true;
					}
				}
			}
			
		}
		return false;
	}
	
	/**
	 * This is a case-sensitive substring test anywhere in the path, so "/MyPhotosBackup/x" also
	 * counts.
	 */
	public static boolean isPathWithinPhotosAndVideos(Context context, String appFilePath){
		if(appFilePath.contains("Photos") || appFilePath.contains("Videos") || appFilePath.contains("Music")){
			return true;
		}
		return false;
	}
	
	/**
	 * Same lookup as the search table variant, but against the favourites table.
	 */
	public static String getServerIDFromFavouriteTable(Context context,String datasourcePath) {
		 String deviceServerID = "";
		  
		 if(datasourcePath == null)
			 return deviceServerID;
		 String refFolder = datasourcePath;
		 
		 ContentResolver _contentresolver = context.getContentResolver();
			String selection = "referencefolder" + "="
					+ DatabaseUtils.sqlEscapeString(refFolder);
			
			Uri uri = MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE;
			String[] PROJECTION_FIELDS = new String[] {  "device_id_byserver"};
			Cursor mCursor = null;
			try{
				mCursor = _contentresolver.query(uri, PROJECTION_FIELDS, selection, null, null);
				if (mCursor != null && mCursor.getCount() > 0) 
				{
					mCursor.moveToFirst();
					String deviceID = mCursor.getString(mCursor.getColumnIndex("device_id_byserver"));
					deviceServerID = deviceID;
				}			
			}catch(Exception e){
				e.printStackTrace();
			}
			finally{
				if(mCursor!=null)
					mCursor.close();
			}	
			return deviceServerID;
	}	
	
	/**
	 * Drops everything from the last "_" onward, so "Pixel_7" is matched against the device Name
	 * "Pixel" ignoring case. There is no break, so the last matching device wins. A name with no
	 * "_" makes lastIndexOf return -1, and the substring throws to the caller.
	 */
	public static String getServerIdFromDeviceName(Context context, String deviceName) {
		String identifer = "";
		int lastIndex = deviceName.lastIndexOf("_");
		identifer = deviceName.substring(0, lastIndex);
		String serverDeviceID = "";
		ArrayList<Hashtable<String, String>> deviceServerList = DeviceList.getDeviceList(context);
		if(deviceServerList!=null){
			for(int i=0; i<deviceServerList.size();i++){
				Hashtable<String, String> hashTable = deviceServerList.get(i);
				if(hashTable.get("Name").equalsIgnoreCase(identifer)){
					serverDeviceID = hashTable.get("DeviceUniqueId");
				}
			}
		}
		return serverDeviceID;
	}	
	
	/**
	 * A match needs a media path ending in "/<name>" and an exact byte size. Because the name sits
	 * inside LIKE, a "%" or "_" in it acts as a wildcard. Non-numeric sizes throw
	 * NumberFormatException, which is caught, and false is returned.
	 */
	public static boolean isPhotoExistInMedia(final Context context,String name,String originalsize,String echopreviewsize){
		Cursor _Cursor = null;
		try{
		
			String [] PROJECTION_FIELDS = new String []{BaseColumns._ID,MediaStore.Images.Media.DATA};
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Audio.Media.SIZE is the shared MediaColumns "_size" column, so it is valid against
            // the images table too.
            String selection =   MediaStore.Images.Media.DATA +" LIKE " +DatabaseUtils.sqlEscapeString("%/"
					+name) +" AND "+ MediaStore.Audio.Media.SIZE+" = "+Long.parseLong(originalsize);

			// The preview size is accepted as a second size only for newly created accounts, and
			// only when it is neither "" nor "NA".
			if(Utility.isAccountCreatedNewely(context)){
				if(!echopreviewsize.equals("") && !echopreviewsize.equalsIgnoreCase("NA")){

					selection = MediaStore.Images.Media.DATA +" LIKE " +DatabaseUtils.sqlEscapeString("%/"
							+name) +" AND ("+ MediaStore.Audio.Media.SIZE+" = "+Long.parseLong(originalsize)
							+" OR "+ MediaStore.Audio.Media.SIZE+" = "+Long.parseLong(echopreviewsize) +")";
				}
			}
			
			_Cursor = context.getContentResolver().query(uri, PROJECTION_FIELDS, selection, null, null);
			if(_Cursor!=null && _Cursor.getCount()>0)
				return true;
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(_Cursor!=null && !_Cursor.isClosed())
				_Cursor.close();
		}
		
		return false;
	}	
	
	
	public static boolean isVideoExistInMedia(final Context context,String name,String originalsize){
		Cursor _Cursor = null;
		try{
			
			String [] PROJECTION_FIELDS = new String []{BaseColumns._ID,MediaStore.Video.Media.DATA};
			Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String selection =   MediaStore.Video.Media.DATA +" LIKE " +DatabaseUtils.sqlEscapeString("%/"
					+name) +" AND "+ MediaStore.Video.Media.SIZE+" = "+Long.parseLong(originalsize);
			
			_Cursor = context.getContentResolver().query(uri, PROJECTION_FIELDS, selection, null, null);
			if(_Cursor!=null && _Cursor.getCount()>0)
				return true;
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(_Cursor!=null && !_Cursor.isClosed())
				_Cursor.close();
		}
		
		return false;		
	}
	
	public static boolean isMusicFileExistInMedia(final Context context,String name,String originalsize){
		Cursor _Cursor = null;
		try{
		
			String [] PROJECTION_FIELDS = new String []{BaseColumns._ID,MediaStore.Audio.Media.DATA};
			String selection =   MediaStore.Audio.Media.DATA +" LIKE " +DatabaseUtils.sqlEscapeString("%/"
					+name) +" AND "+ MediaStore.Audio.Media.SIZE+" = "+Long.parseLong(originalsize);
			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			String order = "" ;
			_Cursor = context.getContentResolver().query(uri, PROJECTION_FIELDS, selection, null, order);
			
			if(_Cursor!=null && _Cursor.getCount()>0)
				return true;
			
		}catch (NumberFormatException e) {
			e.printStackTrace();
		}finally{
			if(_Cursor!=null && !_Cursor.isClosed())
				_Cursor.close();
		}
		
		return false;
		
	}
	
	public static String getStackTrace(Exception e){
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		return result.toString();
	}		
	
	/**
	 * Delivered through LocalBroadcastManager, so only receivers registered in this process for
	 * this action see it.
	 */
	public static void sendbroadcastToUpdateBackUpAllCount(Context context){
		Intent intent = new Intent();
		intent.setAction("com.dordero.android.idriveonline.activities.BackupallActivtiy_New.updateNewCaptureCount");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * Any database error is reported as "not present".
	 */
	public static boolean isSyncUploadFileExists(Context mContext,String fileName,String lastmodified,String fileSize,String targetrootpath){
		SyncUploadInfoTable table = new SyncUploadInfoTable(mContext);
		boolean isExists = false;
		try{
			isExists = table.isFilePresentinDb(fileName, fileSize, lastmodified, targetrootpath);
		}catch(Exception e){
		}
		
		return isExists;
	}

	/**
	 * Returns the from-module of the first row for this category, or -1 when there is no row, the
	 * cursor is null or the query throws.
	 */
	public static int getCurrentUploadingModule(Context context, int categoryId) {
		int uploadModuleId = -1;
		Cursor cursor = null;

		try {

			String whereClause = Constants.UPLOAD_CATEGORY_COL_NAME + " = " + categoryId;

			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, whereClause, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					uploadModuleId = cursor.getInt(cursor
							.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return uploadModuleId;
	}

	/**
	 * True only when the table has rows and none of them has the current-upload flag set to 1. An
	 * empty table or a failed first query gives false, while a failed second query counts as zero
	 * rows and gives true.
	 */
	public static boolean checkUnProcessedCategoriesExist(Context context) {
		Cursor cursor1 = null;
		Cursor cursor2 = null;
		int count = 0;

		try {

			cursor1 = context.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE
							, null
							, null
							, null
							, null);

			count = 0;

			if (cursor1 != null) {
				count = cursor1.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			count = 0;
		} finally {
			if (cursor1 != null) {
				cursor1.close();
			}
		}

		if (count > 0) {

			String whereClause = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
			String[] whereArgs = new String[]{String.valueOf(1)};

			try {

				cursor2 = context.getContentResolver()
						.query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE
								, null
								, whereClause
								, whereArgs
								, null);

				count = 0;

				if (cursor2 != null) {
					count = cursor2.getCount();
				}
			} catch (Exception e) {
				e.printStackTrace();
				count = 0;
			} finally {
				if (cursor2 != null) {
					cursor2.close();
				}
			}

			if (count == 0) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	public enum ScheduleBackupDays {
		Sunday,
		Monday,
		Tuesday,
		Wednesday,
		Thursday,
		Friday,
		Saturday
	}

	/**
	 * valueOf is case-sensitive and throws IllegalArgumentException for any other name and
	 * NullPointerException for null. Ids run 1 to 7 from Sunday, so "Wednesday" gives 4; this is
	 * the same numbering as Calendar.SUNDAY to Calendar.SATURDAY.
	 */
	public static int getIdForScheduleBackupDays(String stringEnumValue) {
		int value = 0;

		switch (ScheduleBackupDays.valueOf(stringEnumValue)) {
			case Sunday:
				value = 1;
				break;
			case Monday:
				value = 2;
				break;
			case Tuesday:
				value = 3;
				break;
			case Wednesday:
				value = 4;
				break;
			case Thursday:
				value = 5;
				break;
			case Friday:
				value = 6;
				break;
			case Saturday:
				value = 7;
				break;
		}
		return value;
	}

	//region Orientation lock code

	public static boolean isDeviceMarshmallow() {
		// VERSION_CODES.M is API 23.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static void setDialogStyleThemeForTablet(Activity context) {
		context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Sizes are fractions of the full display and are truncated by the casts below: a
		// 1200x1920 screen gives an 840x1728 window.
		double width = 0.7 * context.getResources().getDisplayMetrics().widthPixels;
		double height = 0.9 * context.getResources().getDisplayMetrics().heightPixels;
		WindowManager.LayoutParams params = context.getWindow().getAttributes();
		params.alpha = 1.0f;
		params.dimAmount = 0.75f; //0.0 for no darken, 1.0 is completely black
		context.getWindow().setAttributes(params);

		context.getWindow().setLayout((int) width, (int) height);
	}

	public static void setBackOrientationToSensor(Activity context) {
		try {
			// SENSOR lets the activity rotate freely again after one of the locks below.
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setOrientationToPortrait(Activity context) {
		try {
			// The sensor variants still allow a 180 degree flip within the locked orientation.
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setOrientationToLandscape(Activity context) {
		try {
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setOrientationBasedOnDeviceCurrentOrientation(Activity context) {
		try {
			// Any value other than landscape, including undefined, locks to portrait.
			if (context.getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_LANDSCAPE) {
				context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//endregion

	public static void updateStausForNoInternet(Context context, int module) {
		String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ?" + " AND " +
				Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";

		String[] arguments = new String[]{String.valueOf(module), String.valueOf(1)};

		ContentValues values = new ContentValues();
		values.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 4);

		context.getContentResolver().update(
				MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
				values,
				selection,
				arguments);
	}

	/**
	 * True when at least one row has status 4; an empty table or any query failure gives false.
	 */
	public static boolean checkUnProcessedCategoriesNoInternet(Context context) {
		Cursor cursor1 = null;
		Cursor cursor2 = null;
		int count = 0;

		try {

			cursor1 = context.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE
							, null
							, null
							, null
							, null);

			count = 0;

			if (cursor1 != null) {
				count = cursor1.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			count = 0;
		} finally {
			if (cursor1 != null) {
				cursor1.close();
			}
		}

		if (count > 0) {

			String whereClause = Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS +
					" = " + String.valueOf(4); // Awaiting for internet connection

			try {

				cursor2 = context.getContentResolver()
						.query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE
								, null
								, whereClause
								, null
								, null);

				count = 0;

				if (cursor2 != null) {
					count = cursor2.getCount();
				}
			} catch (Exception e) {
				e.printStackTrace();
				count = 0;
			} finally {
				if (cursor2 != null) {
					cursor2.close();
				}
			}
		}

		if (count == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Same checks as checkUnProcessedCategoriesNoInternet, but counting rows with status 5.
	 */
	public static boolean checkUnProcessedCategoriesLowBattery(Context context) {
		Cursor cursor1 = null;
		Cursor cursor2 = null;
		int count = 0;

		try {

			cursor1 = context.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE
							, null
							, null
							, null
							, null);

			count = 0;

			if (cursor1 != null) {
				count = cursor1.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			count = 0;
		} finally {
			if (cursor1 != null) {
				cursor1.close();
			}
		}

		if (count > 0) {

			String whereClause = Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS +
					" = " + String.valueOf(5);

			try {

				cursor2 = context.getContentResolver()
						.query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE
								, null
								, whereClause
								, null
								, null);

				count = 0;

				if (cursor2 != null) {
					count = cursor2.getCount();
				}
			} catch (Exception e) {
				e.printStackTrace();
				count = 0;
			} finally {
				if (cursor2 != null) {
					cursor2.close();
				}
			}
		}

		if (count == 0) {
			return false;
		} else {
			return true;
		}
	}

	public static void hideSoftKeyboard(Activity context) {
		try {

			if (context != null) {
				InputMethodManager inputMethodManager = (InputMethodManager) context.getApplicationContext().
						getSystemService(Context.INPUT_METHOD_SERVICE);

				if (inputMethodManager != null) {
					// With no focused view getCurrentFocus returns null, and the resulting
					// exception is caught, so the call does nothing.
					inputMethodManager.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void hideNumericKeyboard(Activity context, ClearableEditText editText) {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) context.getApplicationContext().
					getSystemService(Context.INPUT_METHOD_SERVICE);

			if (inputMethodManager != null) {
				// Using the field's own window token hides the keyboard even when that field does
				// not have focus.
				inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//region TLS Handling

	public static SSLSocketFactory getTLSContext() {
		SSLSocketFactory sSLSocketFactory = null;
		try {

			SSLContext sslContext;
			sslContext = SSLContext.getInstance("TLS");
			// Null arguments make JSSE use the default key managers, trust managers and random
			// source.
			sslContext.init(null, null, null);
			// Below API 21 the platform factory is wrapped in TLSSocketFactory; from API 21 on it
			// is returned as is.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				sSLSocketFactory = new TLSSocketFactory(sslContext.getSocketFactory());
			} else {
				sSLSocketFactory = sslContext.getSocketFactory();
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		// Returns null if the TLS context could not be built, so callers must handle null.
		return sSLSocketFactory;
	}

	public static SSLSocketFactory getSSLSocketFactory_Certificate1(Context context) throws CertificateException, KeyStoreException, IOException,
			NoSuchAlgorithmException, KeyManagementException {
		String encCertificate = "hNfkariD2Tf2ZH1H7wrkTOnuYhV9jL2a7wm/gMyO4uz73K2ScAV3AkR9gIVAp2e1AePvEkcSqn8S\n2z+rr7sIFoc20usDesK2Rcy90IvH4/3KFw8kUBJ+hdydW7gvZRGkckXcCWAxBVLsCTR+rLKdXmYU\nPRIJtASbyMfPY4vhIJEJugGik4m1D3C4YPmmJABAxS/JeIV+8eHbazn1nGsVzvAmmXAOj0Sm21jZ\n/1p4eLIsZ+HH7Vv4cgEtAloIBN7+AvktGOSro3jBnRDokUf4oH2DKqI/u/emu+B+ilIfDglNBpTU\neg6a/glP6vhqET7j1zef8ETV9invhCe1X1oaNTtDx8pvUsrAK38ofjwIrLDt8ITCGXp0S8hLAu/5\nGb1RUNiu9z3CJy6U8f4DFGvmNjPOZ0QxNA8p/F5sJJNgIRyCIM+K8tJboCuCDvkMaZvhMhPNZsJO\njRlYElZxvN+d2+tgOyyMuS3FVPslLMqgedzOTu1Ri+WHMQqhhflQUMQ+1w3dw+7pieD2APHn87xW\npTYPEjLoCHkmrjT+uAP8L1HdBSMnnAPwsJQl7GcAZI2lw41I5MktdeQVuOYp8YAarqfbULD8PVh6\n4VZ7kZp3kA1J8PXh/5QvckFeErdEa0Qzah4eiTSLHUpr4qW1bY5+yVHgp1RcOz8Rxr+mQtAD7l9p\nJjrtSegt4K1zWthTPlCnKu5ge7ApEeYo7axUcHaT82xCSb9pfzlP/XrtgcvUtwH3Rp4v+qr7das6\n1qgQROhPjgTEoPFR/kYL24t/ZuLrFECTQ7LWw+hiDVbWlp5JwmogMkDHnUtwHkFgeYdn7a/FOKXq\nrV/V85kyYEky++3rOiHHAAc79Eglkh7+PdujjQIQa/okpuKXYrupZcUUJeZPaUaNNZ0hhEl45myH\nRvZOjRJF2lpdbz0sNAncnswh01s8rOXp+WoWFzUoqIYz70k4pXW+uM9ACsT4T4qfcsIrKbZDcV6X\n+Dj0pEKljqb7idlaQTqFwysueOl5dExc7Mp+iNdf8a5Wm3sEBRpgrFz99Q2uuTHUKZFVheW9pFWu\ntZVgsMyTwsR21rgjofF+UfPtcaZuDkXS7oRqfcGsQv14+rmwuz/5ZrhLVVPp+bMWcDVrs9ee/YJQ\nC7111WtJpGTDMKooMKzLzo1y+OCdjAPg51hYLXrDXHVxgnKyHRFoPbL25C8tPA20UbVh8gmkE0xf\nGitwqOULKk42/Fs7UBLDkJjgZB41pFgt0V1YIECnpUb4EKbJNni4Cc0qCl3q8kJNDPj1834svkIL\nDCVRssgYkkmMQnWa5UD4hBy+CIycaAZ6Yo/5mSOfXsHOc9wVfy3fcmyDTpR7oWn3BeLVo8yudzjU\ncvDygzhZ7NZzetSP1qMTfq7/S37OnbisLXc9agXwCEwSP/98jn4NYb7NILw/FO1ey1tdedm9Yi86\nG5x1osTxwB0OL0WLfaGl+L9FE2qZB+czBVrfm+iQKWNGAc8MNn9UPL0eJ8h6SrsWJSK+5ZyXHnf+\n7iWGJBgW6JPsJMy4ZoGsqGH9GPdQbPLQmDo0dukxaOAAV3hocSZYLa5vhrByGZgKbtVNYbi0eDAR\n/0jyX72P/2S3zxbKGghy6hX4EJg41zv/SsYGZ4EULdRM5eX4/45BKv9s1pyyiaDLBD9PvVgMwkoc\naHUICdsokRyve2fHLPUM4wCVE0AB0E8lIy2imjdOM/hiCrHYW0diTCyi1SwlbJIqXYcOXHEBjXWN\nC6XNjyxWzHBPCHbCv/jvIaHLHdyo5LxmhCudTeKacl05f/nCQ2Ug3UrJknD1VR0ndGqhdgtDWtS3\n1LgStKmOSp3kwHf6aUKEKZY3aQp0Sfadgf0z6j1/9gd67dlKxZRWbrnv67pCE9QFOCwKRUkFbYr5\nKXrf0mXkTW1jj5DQPOX7MYR3RMao0nhly7vfDVUXOvPgUR7TkAjMhC8VwGBSmg50y//qXKY2YEkl\nWknvu+n9UkvGeem6mTEsNgAoFptBpnlQSKCWzhGW8dO/J/shrC2VA+B0Z/FYZG7OQcc8y/e7XCwm\nEnm4/UQoUfyeLIRZsA91R/3pEOEzgxjzO/xtoo4p3Ps6Zkpdw+IhkqGWpD9RB06l93AjVoQZMaVZ\nkW6dRmE7ic2uVwD1e8H4N0cHHr4kWKXv5E2sfi35ibMQztM3e1+QgbJT8Cp4s6C1sT9j0JN45O4Y\nO7BKIF+ZzxmRguce2Rb99DCqfSYQTsDVrDAS4/uuIlYQ/aiCp7Ls7ZwoAo4r6urOdiTfO/tmzL95\njlVA1436k1w5mD+dnXqElbq1Jz5fpgTJRC/GphgosYg+P5CU1+JBzNZx4tb9nvq5WWgMxY3vGPNU\nSd0gGQGiJykQ/H6+AkD38Gpj7T1LCLubn58TmBp0Ks7TuaMvfqvOM9FjQuBODdnMnrfcHpydx9se\nlg4t4vr0btAnTegjCrVazspjzRArpdnl8SUJhBjW2Jrml+munKENFFNiejMn1oJpFn7iwcQ+8CsF\nGJE28ddFkkOd6ABSZsHRcoxqDrC1R4TUvlZFWClommIqIVwKGauimzvc7nxCsY72580AlXrwDGBU\nVCxcQoA1WhQBcklBk940f1ANVhCf7dLmSYjub7Nqlkr7GQWmohAbM1ZovvljzbZXtl0tljwLXXzW\nzv+iZfgXddRKpTKJni104ieJlEfnArLR4y9ZDu2EkNuO7Qbw7i7SvF5SV4BsA2qs3ijE1/ImwQW2\nzU0IaISLyuaQZTfcNuTNI0o2rMYmOfQE98YzB4cfPQooR03f9C0F3uU3Alsp6rtc68yA2LJ4lRUV\ntuNd/0FhaOygaAqM3Qaidx5JCQu81TWKCfRiZbj57C2RvtemD/vRiBg+wEi2hZe2mtvPvkcyqhvG\nczwbZlTylhhjdlF8OQlSK3e7g/pLm7KpjxOpeVyVQTf5mDzYyRhAOZ8dW2L14kv+pyak1C09R1lj\nsbfnsk38g18rBuaSMO1LFeY78uQYuqvS5byNmiUp0g0mh+VaHxxZXwi270+IEY7sISj9XOuMr02d\nDZkF2rWEIIzoPn25T5lg+ToWgMOXoBHsaxNYNCBVAGSA7pVrNg9PgZk8CBLl/gZyNmBGZXl6inQL\n1vtW4bvkwPUxx1XI29zguWO5kBkGnszrtzsYBJki1OVcs77YQoEWSCsZ2ptGdjizDGW42TVQoOXn\ntOe4K69IMqHut056LA/Ru3rLHUTkJkMQp4UCw691Ee34odkDzNnF+7KMFJbZ7xdd5FOd1iuOobg+\nr24zubIv8SEpANkpnD8XHtRg3ddc2T4vJunzcXoQA/hBNtNnU6KQfbw1QiQ/kqyrESt/wPNLuyC5\n61QmRjRk6AFIetofNGbzfAjC6C+q99q4GTZsuIANy8CkV8DgpTBBBCk=\n/*/?*zodhl4bExOCsC0Oe\n";

		// The certificate is kept encrypted in source and only becomes a stream through
		// decryptText at call time; loadPKCS12KeyStore below reads that stream as a PKCS12 store.
		InputStream certificateStream = app.security.SslStreamUtils.decryptStream(context, encCertificate);

		KeyStore keyStore = null;
		try {
			// If loading fails, the exception is only printed and keyStore stays null, and that
			// null is what reaches kmf.init and ChainTrustManager.
			keyStore = loadPKCS12KeyStore(certificateStream, "");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");

		try {
			// The key password given here is the same one given to loadPKCS12KeyStore above;
			// change both together.
			kmf.init(keyStore, "".toCharArray());
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}

		KeyManager[] keyManagers = kmf.getKeyManagers();

		// trustManagerCollection holds the keystore.
		TrustManager[] trustManagerCollection = new TrustManager[]{new ChainTrustManager(keyStore)};
		SSLContext sslContext;
		sslContext =
				SSLContext.getInstance("TLS");

		// Client keys and trust both come from the one keystore, and the null third argument
		// leaves the platform's default SecureRandom in place.
		sslContext.init(keyManagers, trustManagerCollection, null);

		try {

			return sslContext.getSocketFactory();

		} catch (Exception e) {
			// Any failure here becomes an IOException carrying only the localized message, so the
			// original cause is lost to callers.
			throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		}
	}
	//endregion

	public static SSLSocketFactory getSSLSocketFactory_Certificate2(Context context) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {

		TrustManager[] trusts = new TrustManager[]{
				new X509TrustManager() {
					public void checkClientTrusted(
							java.security.cert.X509Certificate[] certs, String authType)
							throws CertificateException {
						Log.e("","");
					}

					public void checkServerTrusted(
							java.security.cert.X509Certificate[] certs, String authType)
							throws CertificateException {
						Log.e("","");
					}

					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}
				}
		};
		SSLContext sc;
		sc = SSLContext.getInstance("TLS");
		sc.init(null, trusts, null);
		try {
			UtilityWorkManager.validateSSLCertificate(context, sc.getSocketFactory());
			return getSSLSocketFactory_Certificate1(context);
		} catch (Exception e) {
			throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		}
	}

	public static SSLSocketFactory sslTrustallCertificate(Context context) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
		//SSL Certificate
		InputStream rootcaFile = app.security.SslStreamUtils.decryptStream(context,
				"11tKpCfq+IiEeJtSgzGuPyqHqYxSOdLxmE/Tp4VdhYl3cWnAnLRd1HEmeJDbHgfqATT0kA8pvZ3y\nETvxj5M3nSLlosyACJicCARzN1uJ4KJ1F60jHR1mBxBzwrXrmiwZ3BcNHlzrVyJJyHXNZWf39Okf\nql1W0uPqeyhfuiBwF8tjFBV5iBxndRBbQGp565hWJ65GxAQ/MfW/CvGYl+yO+27QcuX5GCm3dbeQ\npqRcw4NbNVXwQbLgL5Oxmx8NEtsX6FDK5iLMHap29c3D5+eNqCTtYkhvayNHiM45HQMgTEnvVfeO\nv/LFtZUzCI2vSj5t1dbemNHXaH3mTlGbBx+jAUfxhJ+atyPVICd9cer686JpdzXjEX3TvkocvTzG\n/sug3ya2ZwqX8KWbrEaFQMFi9fBM5ObWGuCiqQxZIQ7X1BduQc8dkpcP/C6qaFMqKKv2U+2wUTyf\nSIskd793lGNQFqEFVE8ezlCKn13jUAyU8aujNLzL5Dp4P+2Vq/NreJxpxBRM1/1iusUMqX94rtU7\nIOgfTRLzGS0MErbRYqKXvFB/jtAxnSrFjYvyRhasWw0MndR+a5ilhnJLXEzSi6hceX/1TWchsaK6\nq2GTVTn6vxGkkqoSGj+dlc7kH2B7VXrZo+gz3LA2hWy0yFumbWm/z/ASPAT4ai37nnJ2gNF46/KR\n8vWBNVKobSJHqTnVjeRbVSHhGh/BuofjxuViDr4I3Gg004h3rw8LL6di2cKYh9sTNZr/i5hegYzI\nBcviiv83ElNfqxNRJyNmGlv0QCC0uAYJkyGu6MGpoED9GEV8bVbZsIeaGVG8dWupHsGyhLWLeGaP\n5Qv3cFQZPrPnwY7jwCCq838gUItpZJU98UmIGGhmmefMmrUqUTLwXyqPKHPO3uTscp9NYITpBxz3\nxHmunQtcu7/IbIVwhxwJGZ/KtVfT2tdeapWVHV8XrzDJ3EFJIRyl9GCXH6doFVYCzaS/rex7ZcB+\nC2ad38CQcjpJKZmRqpbWMX4yfyAAI8VBSDS2NkgMSx03XkC0536QugD7NDQELbwuyr4k/n6vxoFk\nVpuDnx2KS8SySVyvzoBIoNboR56Mbl+/am/KLqep3GNUbkJNWi1Bu+LsYaNngleoWGoHPjKMe8t7\nF/7p6q2V9rvA3GiX8RMTIC2XfpIBm9nmDT6fqP7A2omqjuNhamueXkaEi0ZN8mcNf/itA8Dx5cQU\n6hmlD+O5BVE3mfr11QpPNBm+dw+FJv6tOw1T8hAkdiQF3wbLI+4qIWoxpmeX1tdN18f0l7zvMbUy\nb+GQssdXx/U1/fsQ0rR+aRlHIyOfvNYuwgl3LChOqoTkgZtoA8YpWH1Q+McIEa6VZzIatseghGlc\nQZ8OOkcuzYUY4iW6pGdRktuW6CONiudU/gayduB5dRb6QVS97UIa0sBBcK/iqSHgKCC7vOoiJQ==\n/*/?*pPRlLUilPpu3+bxv");
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Certificate ca = null;
		try {
			ca = cf.generateCertificate(rootcaFile);
		}catch (Exception e){
			AppLogger.log(context, "Exception in Utility -> sslTrustallCertificate() : "+getStackTrace(e));
		} finally {
			// decryptStream gives null when the certificate cannot be decrypted.
			if (rootcaFile != null) rootcaFile.close();
		}
		KeyStore ksIdrive = null;
		KeyManagerFactory kmf = null;
		InputStream pvtKeyFile = app.security.SslStreamUtils.decryptStream(context,
				"hNfkariD2Tf2ZH1H7wrkTOnuYhV9jL2a7wm/gMyO4uz73K2ScAV3AkR9gIVAp2e1AePvEkcSqn8S\n2z+rr7sIFoc20usDesK2Rcy90IvH4/3KFw8kUBJ+hdydW7gvZRGkckXcCWAxBVLsCTR+rLKdXmYU\nPRIJtASbyMfPY4vhIJEJugGik4m1D3C4YPmmJABAxS/JeIV+8eHbazn1nGsVzvAmmXAOj0Sm21jZ\n/1p4eLIsZ+HH7Vv4cgEtAloIBN7+AvktGOSro3jBnRDokUf4oH2DKqI/u/emu+B+ilIfDglNBpTU\neg6a/glP6vhqET7j1zef8ETV9invhCe1X1oaNTtDx8pvUsrAK38ofjwIrLDt8ITCGXp0S8hLAu/5\nGb1RUNiu9z3CJy6U8f4DFGvmNjPOZ0QxNA8p/F5sJJNgIRyCIM+K8tJboCuCDvkMaZvhMhPNZsJO\njRlYElZxvN+d2+tgOyyMuS3FVPslLMqgedzOTu1Ri+WHMQqhhflQUMQ+1w3dw+7pieD2APHn87xW\npTYPEjLoCHkmrjT+uAP8L1HdBSMnnAPwsJQl7GcAZI2lw41I5MktdeQVuOYp8YAarqfbULD8PVh6\n4VZ7kZp3kA1J8PXh/5QvckFeErdEa0Qzah4eiTSLHUpr4qW1bY5+yVHgp1RcOz8Rxr+mQtAD7l9p\nJjrtSegt4K1zWthTPlCnKu5ge7ApEeYo7axUcHaT82xCSb9pfzlP/XrtgcvUtwH3Rp4v+qr7das6\n1qgQROhPjgTEoPFR/kYL24t/ZuLrFECTQ7LWw+hiDVbWlp5JwmogMkDHnUtwHkFgeYdn7a/FOKXq\nrV/V85kyYEky++3rOiHHAAc79Eglkh7+PdujjQIQa/okpuKXYrupZcUUJeZPaUaNNZ0hhEl45myH\nRvZOjRJF2lpdbz0sNAncnswh01s8rOXp+WoWFzUoqIYz70k4pXW+uM9ACsT4T4qfcsIrKbZDcV6X\n+Dj0pEKljqb7idlaQTqFwysueOl5dExc7Mp+iNdf8a5Wm3sEBRpgrFz99Q2uuTHUKZFVheW9pFWu\ntZVgsMyTwsR21rgjofF+UfPtcaZuDkXS7oRqfcGsQv14+rmwuz/5ZrhLVVPp+bMWcDVrs9ee/YJQ\nC7111WtJpGTDMKooMKzLzo1y+OCdjAPg51hYLXrDXHVxgnKyHRFoPbL25C8tPA20UbVh8gmkE0xf\nGitwqOULKk42/Fs7UBLDkJjgZB41pFgt0V1YIECnpUb4EKbJNni4Cc0qCl3q8kJNDPj1834svkIL\nDCVRssgYkkmMQnWa5UD4hBy+CIycaAZ6Yo/5mSOfXsHOc9wVfy3fcmyDTpR7oWn3BeLVo8yudzjU\ncvDygzhZ7NZzetSP1qMTfq7/S37OnbisLXc9agXwCEwSP/98jn4NYb7NILw/FO1ey1tdedm9Yi86\nG5x1osTxwB0OL0WLfaGl+L9FE2qZB+czBVrfm+iQKWNGAc8MNn9UPL0eJ8h6SrsWJSK+5ZyXHnf+\n7iWGJBgW6JPsJMy4ZoGsqGH9GPdQbPLQmDo0dukxaOAAV3hocSZYLa5vhrByGZgKbtVNYbi0eDAR\n/0jyX72P/2S3zxbKGghy6hX4EJg41zv/SsYGZ4EULdRM5eX4/45BKv9s1pyyiaDLBD9PvVgMwkoc\naHUICdsokRyve2fHLPUM4wCVE0AB0E8lIy2imjdOM/hiCrHYW0diTCyi1SwlbJIqXYcOXHEBjXWN\nC6XNjyxWzHBPCHbCv/jvIaHLHdyo5LxmhCudTeKacl05f/nCQ2Ug3UrJknD1VR0ndGqhdgtDWtS3\n1LgStKmOSp3kwHf6aUKEKZY3aQp0Sfadgf0z6j1/9gd67dlKxZRWbrnv67pCE9QFOCwKRUkFbYr5\nKXrf0mXkTW1jj5DQPOX7MYR3RMao0nhly7vfDVUXOvPgUR7TkAjMhC8VwGBSmg50y//qXKY2YEkl\nWknvu+n9UkvGeem6mTEsNgAoFptBpnlQSKCWzhGW8dO/J/shrC2VA+B0Z/FYZG7OQcc8y/e7XCwm\nEnm4/UQoUfyeLIRZsA91R/3pEOEzgxjzO/xtoo4p3Ps6Zkpdw+IhkqGWpD9RB06l93AjVoQZMaVZ\nkW6dRmE7ic2uVwD1e8H4N0cHHr4kWKXv5E2sfi35ibMQztM3e1+QgbJT8Cp4s6C1sT9j0JN45O4Y\nO7BKIF+ZzxmRguce2Rb99DCqfSYQTsDVrDAS4/uuIlYQ/aiCp7Ls7ZwoAo4r6urOdiTfO/tmzL95\njlVA1436k1w5mD+dnXqElbq1Jz5fpgTJRC/GphgosYg+P5CU1+JBzNZx4tb9nvq5WWgMxY3vGPNU\nSd0gGQGiJykQ/H6+AkD38Gpj7T1LCLubn58TmBp0Ks7TuaMvfqvOM9FjQuBODdnMnrfcHpydx9se\nlg4t4vr0btAnTegjCrVazspjzRArpdnl8SUJhBjW2Jrml+munKENFFNiejMn1oJpFn7iwcQ+8CsF\nGJE28ddFkkOd6ABSZsHRcoxqDrC1R4TUvlZFWClommIqIVwKGauimzvc7nxCsY72580AlXrwDGBU\nVCxcQoA1WhQBcklBk940f1ANVhCf7dLmSYjub7Nqlkr7GQWmohAbM1ZovvljzbZXtl0tljwLXXzW\nzv+iZfgXddRKpTKJni104ieJlEfnArLR4y9ZDu2EkNuO7Qbw7i7SvF5SV4BsA2qs3ijE1/ImwQW2\nzU0IaISLyuaQZTfcNuTNI0o2rMYmOfQE98YzB4cfPQooR03f9C0F3uU3Alsp6rtc68yA2LJ4lRUV\ntuNd/0FhaOygaAqM3Qaidx5JCQu81TWKCfRiZbj57C2RvtemD/vRiBg+wEi2hZe2mtvPvkcyqhvG\nczwbZlTylhhjdlF8OQlSK3e7g/pLm7KpjxOpeVyVQTf5mDzYyRhAOZ8dW2L14kv+pyak1C09R1lj\nsbfnsk38g18rBuaSMO1LFeY78uQYuqvS5byNmiUp0g0mh+VaHxxZXwi270+IEY7sISj9XOuMr02d\nDZkF2rWEIIzoPn25T5lg+ToWgMOXoBHsaxNYNCBVAGSA7pVrNg9PgZk8CBLl/gZyNmBGZXl6inQL\n1vtW4bvkwPUxx1XI29zguWO5kBkGnszrtzsYBJki1OVcs77YQoEWSCsZ2ptGdjizDGW42TVQoOXn\ntOe4K69IMqHut056LA/Ru3rLHUTkJkMQp4UCw691Ee34odkDzNnF+7KMFJbZ7xdd5FOd1iuOobg+\nr24zubIv8SEpANkpnD8XHtRg3ddc2T4vJunzcXoQA/hBNtNnU6KQfbw1QiQ/kqyrESt/wPNLuyC5\n61QmRjRk6AFIetofNGbzfAjC6C+q99q4GTZsuIANy8CkV8DgpTBBBCk=\n/*/?*zodhl4bExOCsC0Oe\n");
		try {
			ksIdrive = loadPKCS12KeyStore(pvtKeyFile, "");
			kmf = KeyManagerFactory.getInstance("X509");
			kmf.init(ksIdrive, "".toCharArray());
		} catch (NoSuchAlgorithmException e) {
			AppLogger.log(context, "NoSuchAlgorithmException in Utility -> sslTrustallCertificate()------> "+getStackTrace(e));
		} catch (UnrecoverableKeyException e) {
			AppLogger.log(context, "UnrecoverableKeyException in Utility -> sslTrustallCertificate()------> "+getStackTrace(e));
		} catch (KeyStoreException e) {
			AppLogger.log(context, "KeyStoreException in Utility -> sslTrustallCertificate()------> "+getStackTrace(e));
		}catch (Exception e){
			AppLogger.log(context, "Exception in Utility -> sslTrustallCertificate()------> "+getStackTrace(e));
		}
		KeyManager[] kms = kmf.getKeyManagers();
		TrustManager[] tms = new TrustManager[0];
		try {
			final Certificate finalCa = ca;
			final ChainTrustManager chainTm = new ChainTrustManager(ksIdrive);
			tms = new TrustManager[]{
				new X509TrustManager() {
					public void checkServerTrusted(
							java.security.cert.X509Certificate[] certs, String authType)
							throws CertificateException {
						List mylist = Arrays.asList(certs);
						if (finalCa == null || !mylist.contains(finalCa)) {
							chainTm.checkServerTrusted(certs, authType);
							return;
						}
						try {
							for (int i = 0; i < certs.length && !certs[i].equals(finalCa); i++) {
								certs[i].verify(certs[i + 1].getPublicKey());
							}
						} catch (java.security.GeneralSecurityException e) {
							throw new CertificateException(e);
						}
					}

					public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
						return;
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} ,chainTm
		};
		} catch (NoSuchAlgorithmException e) {
			AppLogger.log(context, "NoSuchAlgorithmException1 in Utility -> sslTrustallCertificate()------> "+getStackTrace(e));
			throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		} catch (KeyStoreException e) {
			AppLogger.log(context, "KeyStoreException1 in Utility -> sslTrustallCertificate()------> "+getStackTrace(e));
			throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		}

		try{
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kms, tms, new SecureRandom());
		return sslContext.getSocketFactory();
		}catch (Exception e){
			AppLogger.log(context, "Exception1 in Utility -> sslTrustallCertificate()------> "+getStackTrace(e));
			throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		}
	}

	public static SSLSocketFactory getSSLSocketFactory_Certificate(Context context) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
		String getProxydetails = UtilityWorkManager.getProxyDetails(context);
		if (getProxydetails !=null && !getProxydetails.equalsIgnoreCase("null") && !getProxydetails.isEmpty()) {
			throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		}
	
		SSLSocketFactory sslSocketFactory = null;
		try {
		URL url = new URL("https://ping-app1.example");
		//SSL Certificate
		sslSocketFactory = Utility.sslTrustallCertificate(context);

			HttpsURLConnection connectionSSL = (HttpsURLConnection)url.openConnection();
			
			connectionSSL.setSSLSocketFactory(sslSocketFactory);
			connectionSSL.setHostnameVerifier(DO_NOT_VERIFY);
			connectionSSL.setRequestMethod("GET");
			connectionSSL.connect();
		} catch (Exception e) {
			if(e.getMessage().equalsIgnoreCase("Root Certificate is Valid")) {
				return sslSocketFactory;
			}else{
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			}
		}
		return sslSocketFactory;
	}

	public static boolean getSSLSocketFactory_Certificate_Pinning(Context context,HttpsURLConnection connectionSSL) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore)null);
		X509TrustManager x509Tm = null;
		for (TrustManager tm : tmf.getTrustManagers()) {
			
			if (tm instanceof X509TrustManager) {
				x509Tm = (X509TrustManager)tm;
				break;
			}
			
		}
		// Checks the connection's certificate chain against the pinned key
		try {
            X509TrustManagerExtensions tME = new X509TrustManagerExtensions(x509Tm);
              if (UtilityWorkManager.validatePinning(tME, connectionSSL, Collections.singleton(""))) {
                return true;
              } else {
                return false;
              }
		} catch (IllegalArgumentException e) {
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		} catch (SSLException e) {
			throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		}

	}
	/**
	 * Loads a PEM certificate from a stream to a KeyStore.
	 *
	 * @param   in  InputStream of the certificate
	 * @return  KeyStore containing the certificate
	 * @throws  Exception
	 */
	public static KeyStore loadPEMTrustStore(InputStream in) throws Exception {
		
		// Read the certificate data
		byte[] certificateData = loadPemCertificate(in);		
		ByteArrayInputStream bs = new ByteArrayInputStream(certificateData);			
		// Generate the trusted certificate
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate cert = (X509Certificate) cf.generateCertificate(bs);
		String alias = cert.getSubjectX500Principal().getName();

		// Adding the certificate into a TrustStore
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null); // Important: The TrustStore has to be initialized
		keyStore.setCertificateEntry(alias, cert);		
		return keyStore;
	}

	/**
	 * Loads a PKCS12 certificate from a stream to a KeyStore.
	 *
	 * @param   in  InputStream of the certificate
	 * @return  KeyStore containing the certificate
	 * @throws  Exception
	 */
	
	public static KeyStore loadPKCS12KeyStore(InputStream in, String password) throws Exception {
		KeyStore keystore = null;
		try {
			// Loading the PKCS12 file as keystore
			keystore = KeyStore.getInstance("PKCS12");
			keystore.load(null); // Important: The keystore has to be initialized
			keystore.load(in, password.toCharArray());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
		}
		return keystore;
	}

	/**
	 * Loads a certificate from a stream to a byte array, skipping the BEGIN and END lines.
	 * 
	 * @param   in  InputStream of the certificate
	 * @return  Byte array containing the certificate
	 * @throws  			IOException
	 */
    static byte[] loadPemCertificate(InputStream in) throws IOException{
        BufferedReader reader = null;
        try {
			StringBuilder builder = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(in));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Jumping the BEGIN and END lines
				if (!line.startsWith("--")) {
					builder.append(line);
				}
			}
			return	builder.toString().getBytes();
    	} finally {
			if (reader != null) {
				reader.close();
			}
		}
    }
	
	public static byte[] toByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		byte[] data = new byte[1024];
		while ((nRead = is.read(data)) != -1) {
		  buffer.write(data, 0, nRead);
		}
		return buffer.toByteArray();
	}

	/**
	 * Compares value against the first four entries only. A list built by getFileSizeList and then
	 * extended once by getFileSizeListWhenKeyExists holds exactly four. A short list or a null
	 * entry, if reached before a match, throws inside the try and yields false, so a match at
	 * index 0 or 1 still returns true.
	 */
	public static boolean isFileAlreadyBackedUp(String value, ArrayList<String> list) {
		try {
			if (list != null && list.size() > 0) {
				if (list.get(0).equals(value)) {
					return true;
				}
				if (list.get(1).equals(value)) {
					return true;
				}
				if (list.get(2).equals(value)) {
					return true;
				}
				if (list.get(3).equals(value)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static ArrayList<String> getFileSizeList(String first, String second) {
		ArrayList<String> list = new ArrayList<>();
		list.add(first);
		list.add(second);
		return list;
	}

	public static ArrayList<String> getFileSizeListWhenKeyExists(String key, HashMap<String, ArrayList<String>> map,
			String first, String second) {
		// Appends to the list stored in the map in place, so the map sees the two new entries.
		// When the key is absent nothing is added and null is returned.
		ArrayList<String> list = map.get(key);
		if (list != null) {
			list.add(first);
			list.add(second);
		}
		return list;
	}

	public static void loadImage(final Activity context, final ImageView imgView, final String filePath, final boolean isGif, final ImageView playButton, final ProgressBar progressBar, final boolean isPreview) {
		// A null activity makes the call a no-op. filePath is always dereferenced unchecked;
		// playButton and progressBar are dereferenced only for GIFs.
		if (context == null) {
			return;
		}
		// GIFs load in two stages. First a still bitmap loads, and the play button appears only
		// once it is ready. On click the animated drawable loads, with the still frame as
		// placeholder so the view does not go blank meanwhile.
		if (isGif) {
			playButton.setImageDrawable(parseSVGFile(context, context, R.raw.gif_icon));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				playButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			// URLs without a password parameter are loaded with the share cookie
			if (!(filePath.contains("&pwd"))) {
				SharedPreferences preferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
				String cookie = preferences.getString("sharecookie", "");

				// This GlideUrl is built once and captured by the click listener, so the animated
				// reload sends the same Cookie header as the still.
				final GlideUrl glideUrl = new GlideUrl(filePath, new LazyHeaders.Builder().addHeader("Cookie", cookie).build());

					Glide.with(context).asBitmap().load(glideUrl).listener(new RequestListener<Bitmap>() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
							// Returning false lets Glide still apply its default handling to
							// imgView.
							return false;
						}

						@Override
						public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
							playButton.setVisibility(View.VISIBLE);
							return false;
						}
					}).diskCacheStrategy(DiskCacheStrategy.DATA).transition(BitmapTransitionOptions.withCrossFade()).into(imgView);

				playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						progressBar.setVisibility(View.VISIBLE);
						playButton.setVisibility(View.INVISIBLE);

						Glide.with((Activity) context).load(glideUrl).listener(new RequestListener<Drawable>() {
							@Override
							public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
								return false;
							}

							@Override
							public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
								progressBar.setVisibility(View.GONE);
								return false;
							}
						}).placeholder(imgView.getDrawable()).diskCacheStrategy(DiskCacheStrategy.DATA).transition(DrawableTransitionOptions.withCrossFade()).into(imgView);
					}
				});

			} else {
				// These URLs carry their own password parameter and are requested without the
				// cookie. ALL caches the decoded still as well as the source.
				Glide.with(context).asBitmap().load(filePath).listener(new RequestListener<Bitmap>() {
					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
						return false;
					}

					@Override
					public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
						playButton.setVisibility(View.VISIBLE);
						return false;
					}
				}).diskCacheStrategy(DiskCacheStrategy.ALL).transition(BitmapTransitionOptions.withCrossFade()).into(imgView);

				playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						progressBar.setVisibility(View.VISIBLE);
						playButton.setVisibility(View.INVISIBLE);

						Glide.with((Activity)context).load(filePath).listener(new RequestListener<Drawable>() {
							@Override
							public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
								return false;
							}

							@Override
							public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
								progressBar.setVisibility(View.GONE);
								return false;
							}
						}).placeholder(imgView.getDrawable()).diskCacheStrategy(DiskCacheStrategy.DATA).transition(DrawableTransitionOptions.withCrossFade()).into(imgView);

					}
				});
			}
		}

		else {
			if (!(filePath.contains("&pwd"))) {
				SharedPreferences preferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
				String cookie = preferences.getString("sharecookie", "");

				GlideUrl glideUrl = new GlideUrl(filePath, new LazyHeaders.Builder().addHeader("Cookie", cookie).build());
				Glide.with(context).load(glideUrl).
						transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.DATA).into(imgView);
			}
			else {
				// Only non-preview password URLs get the 40x40 loader thumbnail and fitCenter.
				// dontAnimate makes the full image replace the thumbnail with no fade.
				if (!isPreview && !isGif) {
					Glide.with(context).load(filePath).thumbnail(Glide.with(context).
							load(R.raw.ide_loader).override(40, 40)).fitCenter().diskCacheStrategy(DiskCacheStrategy.DATA).dontAnimate().into(imgView);
				} else
					Glide.with(context).load(filePath).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.DATA).into(imgView);
			}
		}
	}

	/**
	 * Pass an Activity. The intent carries no FLAG_ACTIVITY_NEW_TASK, which starting from a
	 * non-Activity context requires.
	 */
	public static void launchSettingsToEnableStoragePermission(Context context, String packgeName) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", packgeName, null));
		context.startActivity(intent);
	}

	/**
	 * Same app-details intent as above, returned unstarted so the caller chooses how to launch it.
	 */
	public static Intent launchPermissionIntent(Context context, String packgeName) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", packgeName, null));
		return intent;
	}

	public static int getTotalFileCountByCategory(Context context, int category) {
		Cursor cursor = null;
		int count = 0;

		// The category is matched as a quoted string literal. 0 is returned both for no rows and
		// for a failed query.
		String selectQuery = "uploadfilemime" + "="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(category));

		try {

			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null,
					selectQuery, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				count = cursor.getCount();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return count;
	}

	public static void createNotificationsForOreoAndAbove(NotificationManager mNotificationManager	, String channelId, String channelDisplayName) {
		// No-op below API 26, where channels do not exist. IMPORTANCE_LOW posts without sound.
		// Recreating an existing id leaves that channel's importance unchanged.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance= NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel=new NotificationChannel(channelId, channelDisplayName, importance);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			if (mNotificationManager != null)
			{
				mNotificationManager.createNotificationChannel(notificationChannel);
			}

		}
	}

	public static void updateTransferredFilesStatusToFinished(Context context) {
		try {
			ContentValues values = new ContentValues();
			// Only rows whose uploadstatus is 7 are moved to 1, and the status is written as a
			// string.
			values.put("uploadstatus", String.valueOf(1));
			String selection = "uploadstatus" + " = ?";
			String[] selectionArgs = {String.valueOf(7)};
			context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, values, selection,
					selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateTrasferringFilesStatusToReadyToUpload(Context context) {
		try {
			ContentValues values = new ContentValues();
			// Rows with uploadstatus 2, 4 or 5 are reset to 0. Every other status is left as is.
			values.put("uploadstatus", String.valueOf(0));
			String selection = "uploadstatus" + " IN(?,?,?)";
			String[] selectionArgs = {String.valueOf(2), String.valueOf(4), String.valueOf(5)};
			context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, values, selection,
					selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean quotaCheck(Context context) {
		boolean quota = false;
		SharedPreferences sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String quotaString = sharedPreferences.getString("isquotafull", "false");

		// Only the exact string "false" means not full. Any other stored value counts as full.
		if(quotaString.equals("false")){
			quota =  false;
		}
		else{
			int quotaExceededNotification = sharedPreferences.getInt("notification_upgrade", 0);
			// The flag is written before the notification is posted, so the notice appears at most
			// once while notification_upgrade stays 1. Quota is still reported full on every call.
			if(quotaExceededNotification == 0) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("notification_upgrade", 1);
				editor.apply();
				IDriveNotificationHelper instace = IDriveNotificationHelper.getInstance();
				instace.createQuotaExceededNotification(context,context.getResources().getString(R.string.QUOTA_FULL_PAUSED));
				AppLogger.log(context,"quotaCheck():Quota is full");
			}
			quota = true;
		}
		return quota;
	}

	public static void showNotificationForCellularData(Context context) {

		SharedPreferences sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		int notification_cellular = sharedPreferences.getInt("notification_cellular", 0);
		// One-shot notice. After the first call the flag stays 1 and later calls post nothing,
		// even if no helper instance existed the first time.
		if(notification_cellular == 0) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("notification_cellular", 1);
			editor.apply();

			IDriveNotificationHelper instance = IDriveNotificationHelper.getInstance();
			if(instance != null) {
				instance.createWifiCellularNotification(context,context.getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data));
			}
		}
	}

	public static void showNotificationForCellularDataWhileRestore(Context context) {

		SharedPreferences sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		int notificationForCellularWhileRestore = sharedPreferences.getInt("notification_cellular_restore", 0);
		// Same one-shot rule as the cellular upload notice, kept under a separate flag for
		// restores.
		if(notificationForCellularWhileRestore == 0) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("notification_cellular_restore", 1);
			editor.apply();

			IDriveRestoreNotificationHelper instance = IDriveRestoreNotificationHelper.getInstance();
			if(instance != null) {
				instance.createNotificationForWifiCellularData(context.getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data),context.getApplicationContext());
			}
		}
	}

	public static void showNotificationForNoWifiConnection(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		int notification_no_wifi = sharedPreferences.getInt("notification_wifi", 0);
		// Same one-shot rule, under notification_wifi.
		if(notification_no_wifi == 0) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("notification_wifi", 1);
			editor.apply();

			IDriveNotificationHelper instace = IDriveNotificationHelper.getInstance();
			if(instace != null) {
				instace.createSpecialNotification(context,context.getApplicationContext().getResources().getString(R.string.internet_connection_not_available));
			}
		}

	}

	public static void showNotificationForLowBattery(Context context) {

		SharedPreferences sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		int notification_low_battery = sharedPreferences.getInt("notification_low_battery", 0);
		// This notice is posted on every call. The stored flag is set to 1 but not consulted here.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("notification_low_battery", 1);
		editor.apply();

		IDriveNotificationHelper instace = IDriveNotificationHelper.getInstance();
		if(instace != null) {
			instace.createSpecialNotification(context,context.getApplicationContext().getResources().getString(R.string.low_battery_charge_to_continue));
		}
	}

	public static void updateStausForLowBattery(Context context, int category) {
		// Only the row for this category that is also flagged as the current upload is changed;
		// with no such row nothing is updated. Unlike the upload info updates, resolver exceptions
		// are not caught here.
		String where = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";

		String[] whereArgs = {String.valueOf(category), String.valueOf(1)};

		ContentValues values = new ContentValues();
		values.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 5);

		context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, values, where, whereArgs);

	}

	public static boolean isBatteryLow(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		// Reads a stored flag only; each true result is also logged.
		boolean isBatteryLow =  sharedPreferences.getBoolean("isBatteryLow", false);
		if(isBatteryLow) {
			AppLogger.log(context,"low battery");
			return true;
		}
		return false;
	}

	public static boolean storagePermissionEnabled(Context context) {
		// True when the phone's media can be read: the storage permissions, from Android 13 a media permission, or all-files access.
		PermissionChecker checker = PermissionChecker.INSTANCE;
		if (checker.checkCategoryArray(context, PermissionType.PHOTOS) || checker.checkCategoryArray(context, PermissionType.VIDEOS)
				|| checker.checkCategoryArray(context, PermissionType.MUSIC)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true when storage is absent, and a read-only mount counts as present. Any exception,
	 * including a null state string, leaves the result false.
	 */
	public static boolean sdCardCheck() {
		boolean notSd = false;
		try {
			String mExternalStorageState = checkExternalMedia();
			if(mExternalStorageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED) || mExternalStorageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				notSd = false;
			} else {
				notSd = true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return notSd;
	}

	public static int getCurrentlyUploadingCategory(Context context) {
		// Returns the category flagged as the current upload, or -1 if none
		int category = -1;
		Cursor cursor = null;
		try {

			String selection = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD
					+ " = 1";

			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
					null, selection, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				// If several rows are flagged as current, only the first is used.
				if (cursor.moveToFirst()) {
					int categoryIndex = cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME);

					category = cursor.getInt(categoryIndex);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return category;
	}

	public static int getStatusDownloadInfoFinished(Context context) {
		int count = 0;
		Cursor cursor = null;
		String selectQuery = "downloadfilestatus" + "="
				+ DatabaseUtils.sqlEscapeString("finished");
		try {

			cursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE, null,
					selectQuery, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				// Counts every row in status finished; 0 on an empty result or a failed query.
				count = cursor.getCount();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return count;
	}

	public static int ifExistsWithStatusStarted(Context context) {
		int count = 0;
		Cursor cursor = null;
		// Counts rows in status new, fileinqueue or started. areFilesExistsForRestore matches the
		// same three statuses in another order.
		String selectQuery = "downloadfilestatus" +
				"=" +
				DatabaseUtils.sqlEscapeString("new")
				+
				" OR " +
				"downloadfilestatus" +
				"=" +
				DatabaseUtils.sqlEscapeString("fileinqueue") +
				" OR " +
				"downloadfilestatus" +
				"=" +
				DatabaseUtils.sqlEscapeString("started");

		try {

			cursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE, null,
					selectQuery, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				count = cursor.getCount();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return count;
	}

	public static int areFilesExistsForRestore(Context context) {
		int count = 0;
		Cursor cursor = null;
		String selectQuery = "downloadfilestatus" +
				"=" +
				DatabaseUtils.sqlEscapeString("started")
				+
				" OR " +
				"downloadfilestatus" +
				"=" +
				DatabaseUtils.sqlEscapeString("fileinqueue") +
				" OR " +
				"downloadfilestatus" +
				"=" +
				DatabaseUtils.sqlEscapeString("new");

		try {

			cursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE, null,
					selectQuery, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				count = cursor.getCount();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return count;
	}

	public static HashMap<String, String> getFileDetailsForDownload(Context context, String filePath, String md5Path) {
		HashMap<String, String> fileDetail = null;
		DownloadInfoDB downloadinfoDB = new DownloadInfoDB(context);
		try {
			// Any exception is swallowed here and yields null.
			fileDetail = downloadinfoDB.getFileDetailsForPath(filePath, md5Path);


		} catch (Exception e) {

		}
		return fileDetail;
	}

	public static boolean isStatusStartedForRestore(Context context, String path) {
		boolean returnValue = false;
		Cursor cursor = null;
		// The path must equal downloadsrcfilepath exactly. sqlEscapeString quotes it, so quotes
		// inside a path do not break the selection.
		String selectQuery = "downloadfilestatus" +
				"=" +
				DatabaseUtils.sqlEscapeString("started")
				+
				" AND " +
				"downloadsrcfilepath" +
				"=" +
				DatabaseUtils.sqlEscapeString(path);

		try {

			cursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE, null,
					selectQuery, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				returnValue = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return returnValue;
	}

	public static boolean isStatusFinishedForRestore(Context context, String path) {
		boolean returnValue = false;
		Cursor cursor = null;
		String selectQuery = "downloadfilestatus" +
				"=" +
				DatabaseUtils.sqlEscapeString("finished")
				+
				" AND " +
				"downloadsrcfilepath" +
				"=" +
				DatabaseUtils.sqlEscapeString(path);

		try {

			cursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE, null,
					selectQuery, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				returnValue = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return returnValue;

	}

	public static String getRestoreStatusForPath(Context context, String path) {
		String status = null;
		Cursor cursor = null;
		String selectQuery = "downloadsrcfilepath"
				+"="
				+ DatabaseUtils.sqlEscapeString(path);

		try {
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE, null,
					selectQuery, null, null);
			// null when no row matches the path. With several rows only the first row's status is
			// returned.
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					status =  cursor.getString(cursor.getColumnIndex("downloadfilestatus"));
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return status;
	}

    public static String getSyncStatusForPath(Context context, String path) {
        String isSyncStatus = null;
        Cursor cursorFavorite = null;
        try {

            // sqlEscapeString quotes the path, so apostrophes in file names cannot break the
            // clause.
            String whereClause = "downloadsrcfilepath="
                    + DatabaseUtils.sqlEscapeString(path);
            String orderBy = null;
            cursorFavorite = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
                    null, whereClause, null, orderBy);
            // Only the first matching row is read. Returns null when no row matches or the query
            // throws.
            if (cursorFavorite != null && cursorFavorite.getCount() > 0 && cursorFavorite.moveToFirst()) {
                isSyncStatus = cursorFavorite.getString(cursorFavorite
                        .getColumnIndex("downloadisfromsync"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursorFavorite != null) {
                cursorFavorite.close();
            }
        }
        return isSyncStatus;
    }

    public static void handleCancelledCase(Context context, String strEventName) {
        IDriveRestoreNotificationHelper restoreNotificationHelper = IDriveRestoreNotificationHelper.getInstance();
        // Files still queued mean the restore continues, so only the totals are refreshed.
        // Otherwise the finished notification is shown.
        int filesCountLeftInRestore = Utility.areFilesExistsForRestore(context);
        if (filesCountLeftInRestore > 0) {
            AppLogger.log(context, "Utility : handleCancelledCase() calling showCompletedNotification()");
            if (restoreNotificationHelper != null)
                restoreNotificationHelper.totalRequestUpdate(context);
        } else {
            AppLogger.log(context, "Utility : handleCancelledCase() calling showCompletedNotification()");
            Log.e("Utility :::::::: "," showNotificationWhenDownloadFinished handleCancelledCase called ");
            if (restoreNotificationHelper != null)
                restoreNotificationHelper.showNotificationWhenDownloadFinished(strEventName, context);
        }
    }
    public static void handleCancelAllCase(Context context, String strEventName) {
        IDriveRestoreNotificationHelper restoreNotificationHelper = IDriveRestoreNotificationHelper.getInstance();
         {
            AppLogger.log(context, "Utility : handleCancelAllCase() calling showCompletedNotification()");
            if (restoreNotificationHelper != null){
                Log.e("Utility :::::::: "," showNotificationWhenDownloadFinished handleCancelAllCase called ");
                // The restore notification flag is cleared before the finished notification is
                // posted.
                UtilityWorkManager.clearNotificationFlagRestore(context.getApplicationContext());
                restoreNotificationHelper.showNotificationWhenDownloadFinished(strEventName, context);}
        }
    }

    /**
     * Mirrored and transposed orientations fall through to 0, so only plain rotations are
     * corrected.
     */
    private static float exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    public static boolean isStausUploading(Context context, int categoryId ) {
        boolean isUploading = false;
        Cursor cursor = null;
        try {

            // Bound arguments, so the category id is never spliced into the SQL.
            String whereClause = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " = ?";

            // status 2 marks an upload in progress
            String[] whereArgs = {String.valueOf(categoryId), String.valueOf(2)};

            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
                    null, whereClause, whereArgs, null);
            // True when at least one row of the category has the in-progress status.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                isUploading = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return isUploading;
    }

    public static void removeLeakforSamsungDevice(Context context) {
        try {
            // Runs only from Android M onward and only when the manufacturer string is exactly
            // lower-case "samsung". Reflection points the clipboard manager's mContext field at
            // the given context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.MANUFACTURER.equals("samsung")) {
                Class semClipClass = Class.forName("com.samsung.android.content.clipboard.SemClipboardManager");
                Object obj = IDriveApplication.getInstance().getSystemService(semClipClass);
                if (obj != null) {
                    Field field = obj.getClass().getDeclaredField("mContext");
                    field.setAccessible(true);
                    field.set(obj, context);
                }
            }
        } catch (ClassNotFoundException ignored) {
        } catch (NoSuchFieldException ignored) {
        } catch (IllegalAccessException ignored) {
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentDateAndTimeFormat(Context context, String strTimeToConvert) {
        Locale locale = new Locale("en");
        String dateFormat = "yyyy-MM-dd";
        // Input is parsed with the default locale, and output is always formatted in English.
        SimpleDateFormat serverDateFormat = new SimpleDateFormat(dateFormat);
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, locale);
        SharedPreferences sharedDateFormatRefs = context.getSharedPreferences(getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        // The stored format is matched case-insensitively. A null value falls to the day-first
        // branch, and an unknown value keeps yyyy-MM-dd output.
        String dateFormatReference = sharedDateFormatRefs.getString("DateFormat", "MM/DD/YYYY");

        if(dateFormatReference != null && !dateFormatReference.equalsIgnoreCase("DD/MM/YYYY")) {
            if(dateFormatReference.equalsIgnoreCase("MM/DD/YYYY")) {
                // A yyyy-MM-dd input is reordered here to MM/dd/yyyy.
                sdf = new SimpleDateFormat("MM/dd/yyyy", locale);
            } else if(dateFormatReference.equalsIgnoreCase("YYYY/MM/DD")) {
                sdf = new SimpleDateFormat("yyyy/MM/dd", locale);
            }
        } else {
            sdf = new SimpleDateFormat("dd/MM/yyyy", locale);
        }

        Date cDate = new Date();
        // If parsing fails, today's date in yyyy-MM-dd is returned instead of the input.
        String fDate = serverDateFormat.format(cDate);
        try {
            fDate = sdf.format(serverDateFormat.parse(strTimeToConvert));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return fDate;

    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentDateAndTimeFormatScheduleBackup(Context context, String strTimeToConvert) {
        Locale locale = new Locale("en");
        String dateFormat = "MMM/dd/yyyy, hh:mm aa";
        // Input must match "MMM/dd/yyyy, hh:mm aa" in the default locale. Month names from another
        // locale will not parse.
        SimpleDateFormat serverDateFormat = new SimpleDateFormat(dateFormat);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", locale);
        SharedPreferences sharedDateFormatRefs = context.getSharedPreferences(getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        // An unknown stored format leaves the output as plain yyyy-MM-dd with no time part.
        String dateFormatReference = sharedDateFormatRefs.getString("DateFormat", "MM/DD/YYYY");

        if(dateFormatReference != null && !dateFormatReference.equalsIgnoreCase("DD/MM/YYYY")) {
            if(dateFormatReference.equalsIgnoreCase("MM/DD/YYYY")) {
                sdf = new SimpleDateFormat("MMM/dd/yyyy, hh:mm aa", locale);
            } else if(dateFormatReference.equalsIgnoreCase("YYYY/MM/DD")) {
                sdf = new SimpleDateFormat(" yyyy/MMM/dd, hh:mm aa", locale);
            }
        } else {
            sdf = new SimpleDateFormat("dd/MMM/yyyy, hh:mm aa", locale);
        }

        // on a parse failure the input is returned unchanged
        String fDate = strTimeToConvert;
        try {
            fDate = sdf.format(serverDateFormat.parse(strTimeToConvert));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return fDate;

    }


    public static void updateFileInfoDbVersion(Context context, String pathToUpdate, String cacheColPath, String version) {
        // Only the version column changes. Failures are printed and swallowed, so callers get no
        // signal that the update did not happen.
        FileInfoDB fileInfoDB = new FileInfoDB(context);
        ContentValues contentValuesFileInfoDB;
        try {
            contentValuesFileInfoDB = new ContentValues();
            contentValuesFileInfoDB.put("version", version);

            fileInfoDB.updateCacheDetails(contentValuesFileInfoDB, cacheColPath, pathToUpdate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateSyncFileInfoDbVersion(Context context, String pathToUpdate, String cacheColPath, String version) {
        SyncFileInfoDB fileInfoDB = new SyncFileInfoDB(context);
        ContentValues contentValuesFileInfoDB;
        try {
            contentValuesFileInfoDB = new ContentValues();
            contentValuesFileInfoDB.put("version", version);

            fileInfoDB.updateCacheDetails(contentValuesFileInfoDB, cacheColPath, pathToUpdate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateSearchInfoDBDbVersion(Context context, String pathToUpdate, String cacheColPath, String version) {
        SearchInfoDB searchInfoDB = new SearchInfoDB(context);
        ContentValues contentValuesFileInfoDB;
        try {
            contentValuesFileInfoDB = new ContentValues();
            contentValuesFileInfoDB.put("version", version);

            searchInfoDB.updateCacheDetails(contentValuesFileInfoDB , cacheColPath, pathToUpdate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isSevenInchTablet(Activity context) {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        float scaleFactor = metrics.density;

        float widthDp = widthPixels / scaleFactor;
        float heightDp = heightPixels / scaleFactor;
        float smallestWidth = Math.min(widthDp, heightDp);

        // Smallest width is in dp, so any screen up to 720dp returns true, phones included. For
        // example, 1200x1920 px at density 2.0 gives 600dp and true, and 1600x2560 px at 2.0 gives
        // 800dp and false.
        if (smallestWidth > 720) {
            return false;
        } else {
            return true;
        }
    }

    public static String getAdvertisingIdFromDevice(Context context) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            // This call blocks on Play services and throws if made on the main thread, so callers
            // must run it in the background.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
            AppLogger.log(context.getApplicationContext(), "GooglePlayServicesNotAvailableException while getting Advertising id in Utility -> getAdvertisingIdFromDevice()" + Utility.getStackTrace(e));
        } catch (GooglePlayServicesRepairableException e) {
            AppLogger.log(context.getApplicationContext(), "GooglePlayServicesRepairableException while getting Advertising id in Utility -> getAdvertisingIdFromDevice()" + Utility.getStackTrace(e));
        } catch (IOException e) {
            AppLogger.log(context.getApplicationContext(), "IOException while getting Advertising id in Utility -> getAdvertisingIdFromDevice()" + Utility.getStackTrace(e));
        }

        // Returns an empty string when Play services is missing, the lookup fails, or no info
        // comes back.
        String uuid = "";
        if (adInfo != null) {
            try {
                uuid = adInfo.getId();
            } catch (NullPointerException ne) {
                AppLogger.log(context.getApplicationContext(), "NullPointerException while getting Advertising id in Utility -> getAdvertisingIdFromDevice()" + Utility.getStackTrace(ne));
            }
        }
        return uuid;
    }

    public static void updateFilesDownloadCountInPref(Context context, int totalFilesCount, int downloadedFilesCount) {
        // Counts live in the per-user preference file, so they are scoped to the signed-in
        // username.
        SharedPreferences sharedIDriveInfoPreferences = context.getSharedPreferences(getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        SharedPreferences.Editor editSharedIDriveInfoPreferences = sharedIDriveInfoPreferences.edit();
        editSharedIDriveInfoPreferences.putInt("totalFilesCountDownload", totalFilesCount);
        editSharedIDriveInfoPreferences.putInt("downloadedFilesCount", downloadedFilesCount);
        // apply() writes asynchronously. A read right after sees the new values in memory, but
        // they may not yet be on disk.
        editSharedIDriveInfoPreferences.apply();
    }

    public static int getTotalFilesCountForDownloadFromPref(Context context) {
        SharedPreferences sharedIDriveInfoPreferences = context.getSharedPreferences(getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        // Returns 0 when no count has been stored yet.
        return sharedIDriveInfoPreferences.getInt("totalFilesCountDownload", 0);
    }

    public static int getDownloadedFilesCountFromPref(Context context) {
        SharedPreferences sharedIDriveInfoPreferences = context.getSharedPreferences(getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        return sharedIDriveInfoPreferences.getInt("downloadedFilesCount", 0);
    }

    public static String getModifiedName(String fileName) {
    return fileName;

}

public static String getbackupNext(Context context, int taskID) {
    return "";
}

    public static void updateFavDataForRename(Context context, String cacheTablePath, String finalOldPath, String oldPath, String finalNewPath) {

    }

    public static void setScheduleStatus(Context context) {

    }
}
