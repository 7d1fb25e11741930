package com.dordero.android.idriveonline.util;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;
import androidx.work.WorkManager;
import com.dordero.android.idriveonline.activities.LauncherActivity;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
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
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers: backup reports, logout and data clearing, file and size formatting,
 * media lookups and image rotation.
 */
public class Utility {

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

}
