/*
 * Reads the server's reply to one file upload from an HTTPS connection, reduces it to a single
 * message string, and turns that message into an upload-status change, a notification, a toast or
 * an account-data wipe. call() runs the steps in a fixed order: getUploadResponseFromResponse
 * drains the stream, closes it and disconnects, parseUploadResponse reduces the XML body to one
 * string, and handleUploadResponse dispatches on that string by exact or substring match. The
 * connection is consumed once, and the field is nulled afterwards. The preferences file
 * IDrivePrefFile is shared state: it supplies the dedup flag and the stored credentials, and it
 * receives the quota-full and folder-dedup flags.
 */
package com.dordero.android.idriveonline.UploadUtility;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.upload.IDriveNotificationHelper;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

public class FileUploadResponseHandler implements Callable<String> {
	private String TAG = FileUploadResponseHandler.class.getSimpleName();
	private Context context = null;
	private HttpsURLConnection urlConnection = null;
	private XMLParser responseParser = null;
	private int category;
	/**
	 * Its source and destination paths key every status change, so it must be non-null whenever a
	 * status handler runs, since those handlers read its paths directly.
	 */
	private UploadingFileInfo uploadingFileInfo = null;
	/**
	 * Used only in log lines; it stays empty when the path has no slash.
	 */
	private String filename = "";
	private IDriveNotificationHelper mNotificationHelper = null;
	private Handler toastHandler;
	private volatile SharedPreferences settings_log_count = null;

	public FileUploadResponseHandler(Context context,
			HttpsURLConnection urlConnection,
			UploadingFileInfo uploadingFileInfo, int catergory) {
		this.context = context;
		this.urlConnection = urlConnection;
		this.uploadingFileInfo = uploadingFileInfo;
		this.category = catergory;
		this.responseParser = new XMLParser(11, context);
		mNotificationHelper = IDriveNotificationHelper.getInstance();
		toastHandler = new Handler(Looper.getMainLooper());

		settings_log_count = context.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);

		if (uploadingFileInfo != null) {
			String path = uploadingFileInfo.getPath();
			// Keeps the text after the last slash, e.g. /sdcard/DCIM/a.jpg gives a.jpg.
			if (path.contains("/")) {
				filename = path.substring(path.lastIndexOf("/") + 1);
			}
		}

	}

	@Override
	public String call() throws Exception {
		try {
			if (urlConnection != null) {

				// Reading must come first: it produces the result and also disconnects and nulls
				// urlConnection.
				String strResult = getUploadResponseFromResponse();
				handleUploadResponse(strResult);

			}
		} catch (Exception e) {
			// Any exception is only logged; the caller gets null either way.
			AppLogger.log(context, TAG + ":: Exception in call():"
					+ e.getMessage());
		}

		return null;
	}

	private void handleUploadResponse(String strResult) {

		// Read up front but consulted only by the INVALID DEVICE ID branch, where any value other
		// than yes (the default is no) leaves that reply unhandled.
		String dd = settings_log_count.getString("dedup", "no");

		// When offline, the reply is ignored and the file gets status 4 instead, with no
		// notification.
		if (Utility.isOnline1(context)== true) {

			if (strResult != null) {
				AppLogger.log(context, "Upload Response for " + filename + ":"
						+ strResult);
			} else {
				AppLogger.log(context, "Upload Reponse for " + filename
						+ ":is null");
			}

			if (strResult == null) {
				handleFailureCase();
			}

			else {

				// Every non-success reply is logged at error level before dispatch.
				if (!strResult.equalsIgnoreCase("SUCCESS")) {
					Log.e(TAG, "strResult=" + strResult);
				}

				// Branches are tested top to bottom and the first match wins; some compare
				// exactly, some case-insensitively, and some by substring on the upper-cased text,
				// so e.g. 'Invalid server address given' reaches the server-address branch.
				if (strResult.equalsIgnoreCase("SUCCESS")) {
					handleSuccessCase();

				}

				else if (strResult.equals("Empty Response")) {
					handleFailureCase();

				}

				else if (strResult.equals("exception occured while uploading")) {
					handleFailureCase();

				}

				else if (strResult.equals("uploading cancelled")) {
					handleCancelledCase();

				}

				else if (strResult.equals("input stream is not available")) {
					handleFailureCase();

				}

				else if (strResult.toUpperCase().contains("INVALID SERVER ADDRESS")) {

					// Asks for the server address again with the stored credentials, then still
					// marks this file as failed (status 5).
					getServerThreadCall();

					AppLogger.log(context, "In handleUploadResponse(): getServerThreadCall() called");
					
					handleFailureCase();
					

				}

				else if (strResult.equalsIgnoreCase("invalid username or password") || strResult.equalsIgnoreCase("INVALID PASSWORD")) {

						// Toast.makeText needs a Looper thread, so every toast is posted to the
						// main-looper handler, whatever thread runs call().
						toastHandler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(
										context,
										context.getResources()
												.getString(
														R.string.ERROR_PASSWORD_CHANGE),
										Toast.LENGTH_SHORT).show();
								
							}
						});
					
					// These account-level branches wipe stored data but change no upload status
					// and show no completion notification for the file.
					Utility.deleteAlldata(context);// delete all data currently
													// present.

				} else if (strResult.toUpperCase().contains("ACCOUNT NOT YET CONFIGURED")) {
					
					toastHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(
									context,
									context.getResources()
											.getString(
													R.string.accountnotyetconfigured),
									Toast.LENGTH_SHORT).show();
							
						}
					});

					Utility.deleteAlldata(context);// delete all data currently
													// present.
				} else if (strResult
						.contains("you are trying to access a canceled account")) {

						toastHandler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(
										context,
										context.getResources()
												.getString(
														R.string.try_to_access_cancelled_account),
										Toast.LENGTH_SHORT).show();
								
							}
						});

					Utility.deleteAlldata(context);// delete all data currently
													// present.
				} else if (strResult.toUpperCase().contains(
						"ACCOUNT IS BLOCKED")) {

						toastHandler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(
										context,
										context.getResources()
												.getString(
														R.string.account_blocked),
										Toast.LENGTH_SHORT).show();

								
							}
						});

					Utility.deleteAlldata(context);// delete all data currently
													// present.
				} else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {

					toastHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(
									context,
									context.getResources()
											.getString(
													R.string.MSG_AUTHEHTICATION_FAILED),
									Toast.LENGTH_SHORT).show();
							
						}
					});
					
					Utility.deleteAlldata(context);// delete all data currently
													// present.

				} else if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
					
					
					toastHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(
									context,
									context.getResources()
											.getString(
													R.string.ERROR_ACCOUNT_MAINTENANCE),
									Toast.LENGTH_SHORT).show();
							
							
						}
					});

					Utility.deleteAlldata(context);//delete all data i.e. uname,pwd
				
				}
				
				else if (strResult.contains("Your account is temporarily unavailable")) {
					
					// The maintenance and temporarily-unavailable replies share one message, and
					// both wipe data.
					toastHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(
									context,
									context.getResources()
											.getString(
													R.string.ERROR_ACCOUNT_MAINTENANCE),
									Toast.LENGTH_SHORT).show();
							
							
						}
					});

					Utility.deleteAlldata(context);//delete all data i.e. uname,pwd
				
				}

				else if (strResult.equalsIgnoreCase(context.getResources()
						.getString(R.string.server_error_connection_msg))) {
					toastHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(
									context,
									context.getResources()
											.getString(
													R.string.server_error_connection_msg),
									Toast.LENGTH_SHORT).show();
							
						}
					});

				}

				else if (strResult.contains("File could not be transferred. Used quota reached the limit")) {
					
					//set quota full flag
					SharedPreferences.Editor e= settings_log_count.edit();
					
					// Stored as the string true; apply writes in the background.
					e.putString("isquotafull", "true");
					e.apply();
					mNotificationHelper.completed(context);
					

					mNotificationHelper
							.createQuotaExceededNotification(
									context,
									context.getResources()
											.getString(
													R.string.QUOTA_FULL_PAUSED));

					handleFailureCase();
				}

				else if (strResult
						.contains("Your files could not be uploaded. Try again later")) {
					
					// no action required
				
				}

				else if (strResult
						.contains("FILE ALREADY EXISTS")) {
					// An existing copy on the server counts as success, status 1.
					handleSuccessCase();

				}

				else if (strResult.contains("INCOMPLETE UPLOAD"))
				{
					handleFailureCase();

				}
				
				
				//folder dedup invalid device id
				
				else if (strResult.contains("INVALID DEVICE ID") && dd.equalsIgnoreCase("yes")) {
					
					// Only reached when the dedup preference is yes; the flag is stored as the
					// string true.
					SharedPreferences.Editor e2= settings_log_count.edit();
					
					e2.putString("devicefolderdeldedup", "true");
					e2.apply();
					
					//cancel and remove all pending uploads and categories
					removeAllUploadCategories();
					// A null selection deletes every row of the upload info table, not just this
					// file or category.
					context.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
							null, null);
					
					mNotificationHelper.completed(context);

		            mNotificationHelper.deleteFolderDedupNotification(context, context.getResources().getString(
		                    R.string.DELETE_DEVICE_FOLDER_DEDUP_NOTIFICATION));
					
				}

			}
		}//end of if network is up
		else {//end of if network is down
			handleNoInternetCase();
			AppLogger.log(context, TAG + " handle upload response no internet");
		}
		

	}

	private void handleNoInternetCase() {

		Utility.changeUploadStatus(context, uploadingFileInfo.getPath(),
				"4",
				uploadingFileInfo.getDestPath());

		// do not show notification in this case

	}

	private void handleFailureCase() {

		// Status 5; the notification check that follows is the same in the success and cancel
		// paths.
		Utility.changeUploadStatus(context, uploadingFileInfo.getPath(),
				"5",
				uploadingFileInfo.getDestPath());

		// check whether uploads with the transferred status are present i.e.
		// for which notification is already shown
		boolean areFilesTransferred = areFilesWithTransferredStatusExist(category);

		// The completion notification is shown only if the category has no row at status 7; a
		// query error also counts as none.
		if (!areFilesTransferred) {
			mNotificationHelper.showCompletedNotification(context, category);
		}

	}
	
	private void handleSuccessCase() {
		// Status 1, passed as a string like the other codes.
		Utility.changeUploadStatus(context, uploadingFileInfo.getPath(),
				String.valueOf(1),
				uploadingFileInfo.getDestPath());

		boolean areFilesTransferred = areFilesWithTransferredStatusExist(category);
		if (!areFilesTransferred) {
			mNotificationHelper.showCompletedNotification(context, category);
		}
	}
	

	private void handleCancelledCase() {
		// Status 6 for a cancelled upload.
		Utility.changeUploadStatus(context, uploadingFileInfo.getPath(),
				"6",
				uploadingFileInfo.getDestPath());

		// check whether uploads with the transferred status are present i.e.
		// for which notification is already shown
		boolean areFilesTransferred = areFilesWithTransferredStatusExist(category);

		if (!areFilesTransferred) {
			mNotificationHelper.showCompletedNotification(context, category);
		}

	}

	private String getUploadResponseFromResponse() {
		InputStream is = null;
		// Default result: if reading throws before a value is assigned, this string flows to
		// handleUploadResponse and the file is marked failed.
		String strResult = "exception occured while uploading";
		try {
			is = urlConnection.getInputStream();
			if (is != null) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = rd.readLine()) != null) {
					// Line breaks are dropped; the joined text is what the XML parser receives.
					sb.append(line);
				}
				strResult = parseUploadResponse(sb.toString());
			} else {
				strResult = "input stream is not available";
			}

		} catch (IOException ioException) {
			AppLogger.log(context,
					"IOException in getUploadResponseFromResponse:" + filename
							+ ":" + ioException.getMessage());

		} catch (Exception exception) {
			AppLogger.log(context,
					"Exception in getUploadResponseFromResponse:" + filename
							+ ":" + exception.getMessage());

		} finally {

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			// Runs even on failure; nulling the field makes any later call() skip reading.
			if (urlConnection != null) {
				urlConnection.disconnect();
				urlConnection = null;
			}
		}

		return strResult;
	}

	/**
	 * Reduces the XML reply to one string: an ERROR response yields its error message; a SUCCESS
	 * response yields SUCCESS only when its message entry is SUCCESS, otherwise its desc entry;
	 * any other response text is returned as is. Blank input or a blank result becomes Empty
	 * Response. Example: response SUCCESS, message FAILED, desc FILE ALREADY EXISTS returns that
	 * desc, which the dispatcher treats as success.
	 */
	private String parseUploadResponse(String result) {
		Hashtable<String, String> tableData;
		String message = "";
		if (result == null || result.equals("")) {
			return "Empty Response";
		}
		responseParser.parseDocument(result);
		String response = responseParser.getResponse();
		if (response.equalsIgnoreCase("ERROR"))
			message = responseParser.getErrorMessage();
		else if (response.equalsIgnoreCase("SUCCESS")) {
			tableData = responseParser.getTableData();
			if (tableData.containsKey("message")) {
				if (tableData.get("message").equalsIgnoreCase("SUCCESS")) {
					message = response;
				} else {
					if (tableData.containsKey("desc"))
						message = tableData.get("desc");
					else
						message = "";
				}
			} else
				message = "";
		} else
			message = response;
		if (message == null || message.equals(""))
			return "Empty Response";
		return message;
	}

	/**
	 * Credentials default to empty strings when not stored; the call's result is not used here.
	 */
	private void getServerThreadCall() {
		if (context != null) {

			HttpUtils.getServerAddress(
					settings_log_count.getString("username", ""),
					settings_log_count.getString("password", ""), context, false);

		}
	}

	/**
	 * Deletes every category row with no selection; the deleted count is only logged.
	 */
	private void removeAllUploadCategories() {

		int n = context.getContentResolver().delete(
				MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null,
				null);

		Log.e(TAG, "Cancelled category " + n);
	}

	/**
	 * True when at least one upload row for this category has status 7; exceptions are printed and
	 * yield false.
	 */
	private boolean areFilesWithTransferredStatusExist(int catergoryId) {

		Cursor cursor = null;

		boolean bExists = false;

		try {

			// The category id is quoted by sqlEscapeString, e.g. 3 becomes '3', while the status
			// is bound as a selection argument.
			String whereClause = "uploadfilemime="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(catergoryId))
					+ " AND uploadstatus = ?";

			String[] selectionArgs = new String[] { String
					.valueOf(7) };

			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null,
					whereClause, selectionArgs, null);

			if (cursor != null && cursor.getCount() > 0) {
				bExists = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return bExists;

	}

}
