/*
 * Counts the device's gallery photos and videos that have no gallery entry ("not protected"). It
 * fetches the account's file list from the server and checks each local media item against it.
 * doInBackground calls fetchSearchResult, which posts a search through openSearchConnection and
 * parses the reply. It then walks the image and video cursors, stores each not-protected count in
 * preferences and passes it to updatePhotoCounts or updateVideoCounts, then calls
 * updateDashboardTotals; those helpers read the upload category table and the static mode to
 * decide whether totals are saved. onPostExecute turns the returned status string into a dashboard
 * broadcast, a data wipe with a toast, a toast alone, or a relogin that starts a fresh task in
 * mode 1.
 */
package account;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import app.upload.UtilityWorkManager;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BackupUtility;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.ThumbnailUtils;
import app.util.UploadColumns;

/**
 * The arguments are ignored and there is no progress type; the String result is the status text
 * that onPostExecute matches against.
 */
public class CountForPhotosVideosTask extends BackgroundTask<String, Void, String> {
	/**
	 * Held weakly so a running task does not keep the context alive; doInBackground and
	 * onPostExecute both return at once when it has been cleared.
	 */
	WeakReference<Context> contextRef;
	/**
	 * Holds the last value doInBackground produced, the same string that is passed on to
	 * onPostExecute.
	 */
	String result;
	// 2 saves the counts regardless of the upload status of the category
	static int mode = 0;

	/**
	 * mode is static, so this assignment changes it for every instance. The static count helpers
	 * read whichever value the most recently built task set, including the 1 used by
	 * retryWithNewServer.
	 */
	public CountForPhotosVideosTask(Context context, int mode) {
		this.contextRef = new WeakReference<Context>(context);
		this.mode = mode;
	}

	/**
	 * Runs the server-address lookup on a new plain thread, using the stored username and password
	 * (empty strings when absent). Only a reply equal to SUCCESS, ignoring case, leads to
	 * retryWithNewServer; any other reply ends the retry without logging or a toast.
	 */
	private void reloginAndRetry(final Context context) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = AppPrefs.getPreferences();
				String username = prefs.getString("username", "");
				String password = prefs.getString("password", "");
				String response = HttpUtils.getServerAddress2(username, password, context, false);
				if (response.equalsIgnoreCase("SUCCESS")) {
					retryWithNewServer(context);
				}
			}
		};

		Thread t = new Thread(r);
		t.start();
	}

	@Override
	protected void onPostExecute(String response) {
		// When the context has been collected the method returns before super.onPostExecute, so no
		// branch below runs.
		Context context = contextRef.get();
		if (context == null) return;
		super.onPostExecute(response);
		try {
			AppLogger.appendLog(context.getApplicationContext(), "CountForPhotosVideosTask -> onPostExecute() response ---> " + response);
			// SUCCESS comes only from fetchSearchResult after the counts were stored. The null
			// case, from a cleared context or an exception before any reply was parsed, lands in
			// an empty branch. It must be tested before the later branches because they call
			// methods on response.
			if (response != null && response.equalsIgnoreCase("SUCCESS")) {
				AppUtils.broadcastDashboardUpdate(context, false);
				AppUtils.broadcastNewCaptureCount(context);
			} else if (response == null) {
			} else if ((response != null && response.toLowerCase().contains("invalid username or password"))
					|| response.equalsIgnoreCase("INVALID PASSWORD")
					|| response.equalsIgnoreCase("INVALID USER")) {
				// Matches the credential text anywhere in the reply, ignoring case, or the two
				// exact replies. It then wipes local data through deleteAllData before showing the
				// password-change toast.
				AppLogger.appendLog(context, "Utility.deleteAlldata() called from CountForPhotosVideosTask - > onPostExecute() :: " + response);
				AppUtils.deleteAllData(context);
				Toast.makeText(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();
			} else if (response.equalsIgnoreCase("you are trying to access a canceled account.")) {
				// Exact match ignoring case; the following "ACCOUNT IS BLOCKED" and "INVALID
				// SERVER ADDRESS" tests use contains and are case-sensitive.
				AppLogger.appendLog(context, "Utility.deleteAlldata() called from CountForPhotosVideosTask - > onPostExecute() 1:: " + response);
				AppUtils.deleteAllData(context);
				Toast.makeText(context, context.getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT).show();
			} else if (response.contains("ACCOUNT IS BLOCKED")) {
				AppLogger.appendLog(context, "Utility.deleteAlldata() called from CountForPhotosVideosTask - > onPostExecute() 2:: " + response);
				AppUtils.deleteAllData(context);
				Toast.makeText(context, context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();
			} else if (response.contains("INVALID SERVER ADDRESS")) {
				// Returns without a toast or wipe; the relogin thread decides whether a new task
				// runs.
				reloginAndRetry(context);
				return;
			} else if (response.contains("ACCOUNT NOT YET CONFIGURED")) {
				// Like the other account branches, the local data is wiped first and only then is
				// the user told why.
				AppLogger.appendLog(context, "Utility.deleteAlldata() called from CountForPhotosVideosTask - > onPostExecute() 3:: " + response);
				AppUtils.deleteAllData(context);
				Toast.makeText(context, context.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();
			} else if (response.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				AppLogger.appendLog(context, "Utility.deleteAlldata() called from CountForPhotosVideosTask - > onPostExecute() 4:: " + response);
				AppUtils.deleteAllData(context);
				AppUtils.showToast2(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (response.contains("Your account is temporarily unavailable")) {
				// No data is wiped here; it shows the maintenance text through showToast2, while
				// the exact maintenance reply below uses showToast.
				AppUtils.showToast2(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if (response.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				// Also reached when fetchSearchResult maps a "Connection refused" IOException to
				// this exact string.
				AppUtils.showToast(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if (response
					.equalsIgnoreCase(context.getResources().getString(R.string.server_error_connection_msg))) {
			}
		} catch (Exception e) {
			// Any exception raised while handling a reply, for example from a toast or a
			// broadcast, is logged and swallowed so the task ends quietly.
			e.printStackTrace();
			AppLogger.appendLog(context.getApplicationContext(), "Exception in CountForPhotosVideosTask 1------>> onPostExecute() ---> " + AppUtils.stackTraceToString(e));
		}
	}

	private void retryWithNewServer(Context context) {
		AppLogger.appendLog(context,
				"Calling CountForPhotosVideosTask again after getting new server address...");
		// Mode 1 replaces the static mode for all instances. The empty argument array is enough
		// because doInBackground never reads its arguments.
		new CountForPhotosVideosTask(context, 1).executeTask(BackgroundTask.executor,new String[] {});

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected String doInBackground(String... arg0) {
		// Returns null when the context is gone, which onPostExecute treats as "do nothing".
		Context context = contextRef.get();
		if (context == null) return null;
		result = fetchSearchResult(context);
		return result;
	}

	/**
	 * Stores the sum of totalPhotosCountDashboard and totalVideosCountDashboard, e.g. 5 + 3 saves
	 * 8. It saves for each category 1 or 2 row whose status is 3 or 4, or for any status in mode
	 * 2, so the same sum may be saved several times. A null or empty table saves it once without
	 * conditions; rows that all fail the test save nothing. Exceptions are printed and ignored,
	 * and the cursor is closed in finally.
	 */
	private static void updateDashboardTotals(Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					int category = cursor.getInt(cursor.getColumnIndex(UploadColumns.CATEGORY));
					int status = cursor.getInt(cursor.getColumnIndex(UploadColumns.STATUS));
					if ((category == 1 || category == 2) && (status == 3 || status == 4)) {
						SharedPreferences appPrefs = context.getSharedPreferences(AppUtils.getPrefsName(context), 0);
						int totalCount = appPrefs.getInt("totalPhotosCountDashboard", 0) + appPrefs.getInt("totalVideosCountDashboard", 0);
						BackupUtility.saveTotalPhotosVideosCount(context, totalCount);
					}
					if (mode == 2 && (category == 1 || category == 2)) {
						SharedPreferences appPrefs = context.getSharedPreferences(AppUtils.getPrefsName(context), 0);
						int totalCount = appPrefs.getInt("totalPhotosCountDashboard", 0) + appPrefs.getInt("totalVideosCountDashboard", 0);
						BackupUtility.saveTotalPhotosVideosCount(context, totalCount);
					}
				} while (cursor.moveToNext());
			} else {
				SharedPreferences appPrefs = context.getSharedPreferences(AppUtils.getPrefsName(context), 0);
				int totalCount = appPrefs.getInt("totalPhotosCountDashboard", 0) + appPrefs.getInt("totalVideosCountDashboard", 0);
				BackupUtility.saveTotalPhotosVideosCount(context, totalCount);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Returns a status string: SUCCESS after all counts are stored, the server's error
	 * description, any other server message unchanged, ERROR_NO_RESPONSE when no stream came back,
	 * a connection or maintenance text on IOException, or result after any other exception.
	 */
	private static String fetchSearchResult(Context context) {
		// Credentials come from AppPrefs, while counts are written through the editor of the
		// preferences named by getPrefsName.
		SharedPreferences prefs = AppPrefs.getPreferences();
		SharedPreferences.Editor editor = context.getSharedPreferences(AppUtils.getPrefsName(context),
				0).edit();
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String servername = prefs.getString("servername", "");
		// Defaults to "no", which makes openSearchConnection search the device-specific folders.
		String dedup = prefs.getString("dedup", "no");
		String deviceIdServer = prefs.getString("device_id_byserver", "");
		String deviceId = AppUtils.getDeviceIdentifier(context);
		AppLogger.appendLog(context,
				"Search API called CountForPhotosVideosTask");
		String searchUrl = "https://" + servername + "/sc/evs/searchFiles";
		InputStream inputStream = null;
		// returned when a later step fails after the server answered
		String result = null;
		try {
			// Searches with the key "*" across the photo and video folders chosen by dedup.
			inputStream = openSearchConnection(searchUrl, username, password, "0", "*", dedup, deviceIdServer, context);
			if (inputStream != null) {
				ResponseParser parser = new ResponseParser(26, context.getApplicationContext());
				parser.parseChecksums(inputStream);
				String message = parser.getMessage();
				result = message;
				AppLogger.appendLog(context, "CountForPhotosVideosTask API response :: " + message);
				if (message.equalsIgnoreCase("SUCCESS")) {
					// Both maps are only passed on to recordGalleryItem, which receives them for
					// every local photo and video.
					HashMap allFilesInAccount = parser.getChecksumByPath();
					HashMap allFilesInAccountWithCompressedSize = parser.getChecksumListsByPath();
					try {
						if (allFilesInAccount != null && allFilesInAccountWithCompressedSize != null) {
							AppLogger.appendLog(context, "CountForPhotosVideosTask total uploaded files count in account : allFilesInAccount :: " + allFilesInAccount.size() +
									", :: allFilesInAccountWithCompressedSize :: " + allFilesInAccountWithCompressedSize.size());
						}
					} catch (Exception ignored) {
						// a failed log line must not stop the count
					}
					// One ContentValues object is reused by every recordGalleryItem call, for
					// photos and videos alike.
					ContentValues cv = new ContentValues();
					Cursor cursor = BackupUtility.queryImagesCursor(context.getApplicationContext());
					if (cursor != null) {
						try {
						AppLogger.appendLog(context, "CountForPhotosVideosTask total photos count in device : " + cursor.getCount());
						// With no local photos the preference string is reset to "0" and
						// updatePhotoCounts saves 0 as the photo totals.
						if (cursor.getCount() == 0) {
							editor.putString("photoscountnotprotected", "0");
							editor.apply();
							updatePhotoCounts(context, 0);
						} else {
							// The count is known to be above zero here, so moveToFirst succeeds
							// and the do-while visits every row once.
							cursor.moveToFirst();
							int notProtectedPhotosCount = 0;
							do {
								String bucketName = cursor.getString(cursor.getColumnIndex("bucket_display_name"));
								String filePath = cursor.getString(cursor.getColumnIndex("_data"));
								String thumbNailId = cursor.getString(cursor.getColumnIndex("_id"));
								// The new backup approach identifies a file by its length;
								// otherwise a thumbnail hash of the image is used.
								String inputString = AppUtils.isNewBackupApproach(context) ? AppUtils.getFileLength(filePath) : ThumbnailUtils.getThumbnailHash(context, filePath, thumbNailId, "image");
								int bucketIdVal = filePath.lastIndexOf("/");
								// Takes the text after the last slash, e.g. "/sdcard/DCIM/a.jpg"
								// gives "a.jpg". A path without a slash gives index -1 and keeps
								// the whole path.
								String fileName = filePath.substring(bucketIdVal + 1);
								String mimeType = AppUtils.getMimeType(fileName);

								UtilityWorkManager.recordGalleryItem(allFilesInAccount, context, filePath, fileName, dedup, deviceId, bucketName, cv, mimeType, inputString, allFilesInAccountWithCompressedSize);
								// Checked after recordGalleryItem, so it sees whatever that call
								// stored for this item; only items still without an entry are
								// counted.
								if (!UtilityWorkManager.hasGalleryEntry(context, filePath, fileName, bucketName)) {
									notProtectedPhotosCount++;
								}
							} while (cursor.moveToNext());
							int uploadedImageFilesCountFromUploadedGalleryTable = UtilityWorkManager.countUploadedInCategory(context, 1);
							AppLogger.appendLog(context.getApplicationContext(), "CountForPhotosVideosTask -> getSearchResultFromServer()  ------>>  Local Gallery Photos Cursor Count -> " + cursor.getCount()
									+ " :: uploadedImagesFilesCountFromUploadedGalleryTable -> " + uploadedImageFilesCountFromUploadedGalleryTable + " :: notProtectedPhotosCount -> " + notProtectedPhotosCount);
							// Stored as a string before updatePhotoCounts runs; apply writes it
							// asynchronously.
							editor.putString("photoscountnotprotected", String.valueOf(notProtectedPhotosCount));
							editor.apply();
							updatePhotoCounts(context, notProtectedPhotosCount);
						}
						} finally {
							cursor.close();
						}
					}
					// Same walk as for photos, with "video" for the thumbnail hash; the video
					// cursor is closed in its own finally.
					Cursor videoCursor = BackupUtility.queryVideosCursor(context.getApplicationContext());
					if (videoCursor != null) {
						try {
						int count = videoCursor.getCount();
						AppLogger.appendLog(context, "CountForPhotosVideosTask total videos count in device : " + videoCursor.getCount());
						// As with photos, an empty video list resets the preference string
						// and saves 0 as the video totals.
						if (count == 0) {
							editor.putString("videoscountnotprotected", "0");
							editor.apply();
							updateVideoCounts(context, 0);
						} else {
							videoCursor.moveToFirst();
							int notProtectedVideosCount = 0;
							do {
								String bucketName = videoCursor.getString(videoCursor.getColumnIndex("bucket_display_name"));
								String filePath = videoCursor.getString(videoCursor.getColumnIndex("_data"));
								String thumbNailId = videoCursor.getString(videoCursor.getColumnIndex("_id"));
								int bucketIdVal = filePath.lastIndexOf("/");
								String fileName = filePath.substring(bucketIdVal + 1);
								String mimeType = AppUtils.getMimeType(fileName);
								String inputString = AppUtils.isNewBackupApproach(context) ? AppUtils.getFileLength(filePath) : ThumbnailUtils.getThumbnailHash(context, filePath, thumbNailId, "video");
								UtilityWorkManager.recordGalleryItem(allFilesInAccount, context, filePath, fileName, dedup, deviceId, bucketName, cv, mimeType, inputString, allFilesInAccountWithCompressedSize);
								if (!UtilityWorkManager.hasGalleryEntry(context, filePath, fileName, bucketName)) {
									notProtectedVideosCount++;
								}
							} while (videoCursor.moveToNext());
							int uploadedVideosFilesCountFromUploadedGalleryTable = UtilityWorkManager.countUploadedInCategory(context, 2);
							AppLogger.appendLog(context.getApplicationContext(), "CountForPhotosVideosTask -> getSearchResultFromServer()  ------>>  Local Gallery Videos Cursor Count -> " + videoCursor.getCount()
									+ " :: uploadedVideosFilesCountFromUploadedGalleryTable -> " + uploadedVideosFilesCountFromUploadedGalleryTable + " :: notProtectedVideosCount -> " + notProtectedVideosCount);
							editor.putString("videoscountnotprotected", String.valueOf(notProtectedVideosCount));
							editor.apply();
							if (notProtectedVideosCount >= 0) {
								updateVideoCounts(context, notProtectedVideosCount);
							}
						}
						} finally {
							videoCursor.close();
						}
					}
					// Runs after both categories were handled, then SUCCESS is returned to
					// onPostExecute.
					updateDashboardTotals(context);
					return message;
				} else if (message.equalsIgnoreCase("ERROR")) {
					// The description, not "ERROR", becomes the result, so onPostExecute can match
					// texts such as "INVALID SERVER ADDRESS".
					String errorMessage = parser.getErrorDesc();
					result = errorMessage;
					AppLogger.appendLog(context, "Error response in CountForPhotosVideosTask error message is :: " + errorMessage);
					// The error is reported to the server only when a network connection is
					// present.
					if (AppUtils.isNetworkConnected(context)) {
						AppUtils.reportApiError(context, searchUrl, "Error : " + errorMessage, "true");
					}
					return errorMessage;
				} else {
					return message;
				}
			} else {
				// Reached when openSearchConnection returns a null stream instead of throwing.
				return context.getResources().getString(R.string.ERROR_NO_RESPONSE);
			}
		} catch (IOException e) {
			AppLogger.appendLog(context.getApplicationContext(), "Exception in CountForPhotosVideosTask 4------>> getSearchResultFromServer() ---> " + AppUtils.stackTraceToString(e));
			// String.valueOf turns a null message into "null" so the test cannot throw. A refused
			// connection becomes the maintenance reply, which onPostExecute turns into the
			// maintenance toast.
			if (String.valueOf(e.getMessage()).contains("Connection refused")) {
				return "ACCOUNT IS UNDER MAINTENANCE";
			}
			return context.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			// Other exceptions fall through to return result, which is null before parsing or the
			// parsed message after it.
			AppLogger.appendLog(context.getApplicationContext(), "Exception in CountForPhotosVideosTask 5------>> getSearchResultFromServer() ---> " + AppUtils.stackTraceToString(e));
		} finally {
			// The stream, possibly wrapped in GZIPInputStream, is closed on every path; a failure
			// while closing is only logged.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {
					AppLogger.appendLog(context.getApplicationContext(), "Exception in CountForPhotosVideosTask 6------>> getSearchResultFromServer() ---> " + AppUtils.stackTraceToString(ex));
				}
			}
		}
		return result;
	}

	/**
	 * Sends the credentials and search as a URL-encoded POST body and returns the response stream,
	 * unzipped when the server used gzip. Every failure comes back as an IOException.
	 */
	private static InputStream openSearchConnection(String url, String uid, String pwd, String p, String searchKey, String dedup, String deviceIdServer, Context context)
			throws IOException {
		String post_data =null;
		String deviceId = AppUtils.getDeviceIdentifier(context);

		HttpsURLConnection conn;

		InputStream inputStream = null;

		URL u;
		try {
			// URLEncoder leaves "*" unchanged, so the default key is sent as is.
			String encodedSearchKey = URLEncoder.encode(searchKey, "UTF-8");
			StringBuilder sb = new StringBuilder();
			sb.append("uid=").append(URLEncoder.encode(uid, "UTF-8"))
					.append("&pwd=").append(URLEncoder.encode(pwd, "UTF-8"))
					.append("&searchkey=").append(encodedSearchKey);
			// With dedup "yes" the body ends "&p=%2FPhotos%2F&p=%2FVideos%2F&device_id=" plus the
			// server-assigned id. Otherwise each folder is prefixed with the local device
			// identifier and no device_id is sent.
			if (dedup.equalsIgnoreCase("yes")) {
				sb.append("&p=").append(URLEncoder.encode("/Photos/", "UTF-8"))
						.append("&p=").append(URLEncoder.encode("/Videos/", "UTF-8"))
						.append("&device_id=").append(URLEncoder.encode(deviceIdServer, "UTF-8"));
			} else {
				sb.append("&p=").append(URLEncoder.encode("/" + deviceId + "/Photos/", "UTF-8"))
						.append("&p=").append(URLEncoder.encode("/" + deviceId + "/Videos/", "UTF-8"));
			}
			post_data = sb.toString();

			u = new URL(url);

			conn = (HttpsURLConnection) u.openConnection();
			try {
				// Each certificate or key setup failure is turned into an IOException with the
				// localized client-certificate message, which the caller handles like a connection
				// error.
				conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
			} catch (CertificateException e) {

				throw new IOException(context.getApplicationContext()
						.getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {

				throw new IOException(context.getApplicationContext()
						.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {

				throw new IOException(context.getApplicationContext()
						.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {

				throw new IOException(context.getApplicationContext()
						.getResources().getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded" + ";charset=UTF-8");
			// Asking for gzip is why the Content-Encoding check below may need to wrap the stream.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + AppUtils.getVersionName(context) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// The body must be written and closed before getInputStream, which sends the request
			// and waits for the reply.
			DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

			outputStream.writeBytes(post_data);
			outputStream.flush();
			outputStream.close();

			{
				// HttpsURLConnection throws an IOException from getInputStream for error statuses,
				// so the status is logged only for readable replies.
				inputStream = conn.getInputStream();
				AppLogger.appendLog(context,
						"CountForPhotosVideosTask response status code :: " + conn.getResponseCode());
			}
			String contentEncoding = conn.getContentEncoding();
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}
		} catch (IOException e) {
			AppLogger.appendLog(context.getApplicationContext(), "Exception in CountForPhotosVideosTask 7------>> OpenHttpConnectionForSearch() ---> "
					+ AppUtils.stackTraceToString(e));
			// Rethrowing with the original message keeps the text the caller checks for
			// "Connection refused"; a null message becomes the generic connection error string.
			if (e.getMessage() != null) {
				throw new IOException(e.getMessage());
			} else {
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
			}
		}

		return inputStream;
	}

	/**
	 * Saves the photo count as both the total and the other-uploads count for each category 1 row
	 * whose status is 3 or 4, and again for any category 1 row in mode 2. A null or empty table
	 * saves once without conditions; a table with no category 1 row saves nothing. Exceptions are
	 * printed and ignored.
	 */
	private static void updatePhotoCounts(Context context, int notProtectedPhotosCount) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					int category = cursor.getInt(cursor.getColumnIndex(UploadColumns.CATEGORY));
					int status = cursor.getInt(cursor.getColumnIndex(UploadColumns.STATUS));
					if (category == 1) {
						if (status == 3 || status == 4) {
							BackupUtility.saveTotalPhotosCount(context, notProtectedPhotosCount);
							BackupUtility.saveOtherUploadsPhotosCount(context, notProtectedPhotosCount);
						}
						if (mode == 2) {
							BackupUtility.saveTotalPhotosCount(context, notProtectedPhotosCount);
							BackupUtility.saveOtherUploadsPhotosCount(context, notProtectedPhotosCount);
						}
					}
				} while (cursor.moveToNext());
			} else {
				BackupUtility.saveTotalPhotosCount(context, notProtectedPhotosCount);
				BackupUtility.saveOtherUploadsPhotosCount(context, notProtectedPhotosCount);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Mirrors updatePhotoCounts for category 2 rows with the video save methods; empty, null and
	 * mode 2 cases behave the same way.
	 */
	private static void updateVideoCounts(Context context, int notProtectedVideosCount) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					int category = cursor.getInt(cursor.getColumnIndex(UploadColumns.CATEGORY));
					int status = cursor.getInt(cursor.getColumnIndex(UploadColumns.STATUS));
					if (category == 2) {
						if (status == 3 || status == 4) {
							BackupUtility.saveTotalVideosCount(context, notProtectedVideosCount);
							BackupUtility.saveOtherUploadsVideosCount(context, notProtectedVideosCount);
						}
						if (mode == 2) {
							BackupUtility.saveTotalVideosCount(context, notProtectedVideosCount);
							BackupUtility.saveOtherUploadsVideosCount(context, notProtectedVideosCount);
						}
					}
				} while (cursor.moveToNext());
			} else {
				BackupUtility.saveTotalVideosCount(context, notProtectedVideosCount);
				BackupUtility.saveOtherUploadsVideosCount(context, notProtectedVideosCount);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
	}

}
