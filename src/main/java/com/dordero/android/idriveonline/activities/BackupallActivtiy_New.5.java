package com.dordero.android.idriveonline.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.IDriveApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.client.ClientProtocolException;

import app.adapters.BackupAllAdapter;
import app.permission.PermissionUtils;
import listeners.CategoryClickListener2;
import listeners.CategoryListener;
import listeners.OnDataChangeListener;
import listeners.OnProgressListener;
import app.upload3.BackupNotifier;
import permission2.PermissionType;
import permission.PermissionChecker;
import requests.ServerRequest;
import utils.AlertHelper;
import utils.AppPrefs;
import utils.AppUtils;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.UploadColumns;

@SuppressLint("NewApi")
public class BackupallActivtiy_New extends IDriveActivity implements OnDataChangeListener, CategoryClickListener2,
		AlertHelper.ResultListener, OnProgressListener, DialogInterface.OnCancelListener, ServerRequest.Callback,
		View.OnClickListener, CategoryListener, LoaderManager.LoaderCallbacks<Cursor> {

	public BackupAllAdapter adapter;

	private BackupNotifier loadingDialog;

	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	private String accountPassword;
	private String accountName;
	private boolean isResumed;

	private TextView bannerView;
	SwitchCompat autoUploadSwitch;

	ArrayList<PermissionType> pendingCategories;

	private final String[] contactsPermissions;
	private final String[] calendarPermissions;
	private final String[] callLogPermissions;
	private final String[] smsPermissions;
	private SharedPreferences dedupPrefs;
	public String statusMessage;

	/**
	 * Written to the prefs file named by AppUtils.getPrefsName; apply saves asynchronously, though
	 * in-process reads see the value at once.
	 */
	public static void saveTotalVideosCount(Context context, int totalVideosCount) {
		SharedPreferences pref = context.getSharedPreferences(AppUtils.getPrefsName(context), MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("totalVideosCountSelectiveDashboard", totalVideosCount);
		editor.apply();
	}

	/**
	 * Moves every row of the category (matched on uploadfilemime) whose status is 0 or 2 to status
	 * 6, whether or not it came from auto upload. Rows in any other status are left alone.
	 */
	private void cancelPendingUploads(int category) {
		ContentValues values = new ContentValues();
		values.put("uploadstatus", String.valueOf(6));

		String whereClause = "uploadfilemime = ? AND uploadstatus IN(?,?)";
		String[] whereArgs = {String.valueOf(category), String.valueOf(0), String.valueOf(2)};

		getContentResolver().update(
				MyIDriveOnlineProvider.uploadInfoUri,
				values,
				whereClause,
				whereArgs
		);
	}


	/**
	 * Same status change as cancelPendingUploads, narrowed to rows with uploadautoupload = "1".
	 */
	private void cancelAutoUploads(final int category) {
		ContentValues values = new ContentValues();
		values.put("uploadstatus", String.valueOf(6));

		String whereClause =
				"uploadfilemime = ? AND uploadstatus IN(?,?) AND uploadautoupload = ? ";
		String[] whereArgs = {
				String.valueOf(category),
				String.valueOf(0),
				String.valueOf(2),
				"1"
		};

		getContentResolver().update(
				MyIDriveOnlineProvider.uploadInfoUri,
				values,
				whereClause,
				whereArgs
		);
	}

	/**
	 * Returns a message string, or null when the status contains "INVALID SERVER ADDRESS": that
	 * branch only starts a background relogin and sets no result. A blank response or any caught
	 * exception yields a resource message instead of throwing.
	 */
	private String fetchAccountInfo() {
		String fetchedInfo = null;

		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;

		SharedPreferences preferences = AppPrefs.getPrefs();

		String accountName = preferences.getString("username", "");
		String accountPassword = preferences.getString("password", "");
		preferences.getString("servername", accountPassword);
		final String encryptedPassword = preferences.getString("encpassword", "");
		String decryptedPassword = encryptedPassword;

		if (null != encryptedPassword && !encryptedPassword.equalsIgnoreCase(""))
			decryptedPassword = AppUtils.encryptPassword(
					getApplicationContext(), encryptedPassword);
		try {
			final String targetUrl = "https://app.storage-service.example/appjsp/LiteAccountInfo.jsp";
			inputStream = openServerStream(
					targetUrl,
					accountName, accountPassword, decryptedPassword);
			outputStream = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int bytesRead;

			// read returns -1 at end of stream; a zero-length read just loops again.
			while ((bytesRead = inputStream.read(buffer)) >= 0) {
				outputStream.write(buffer, 0, bytesRead);
			}

			final byte[] responseBytes = outputStream.toByteArray();
			final String responseText = new String(responseBytes, "UTF-8");

			// A whitespace-only body is treated as no response and is never parsed.
			if (!responseText.trim().equals("")) {
				final ResponseParser parser = new ResponseParser(22, getApplicationContext());
				parser.parse(responseText);
				String operationStatus = parser.getStatus();

				if (operationStatus.equalsIgnoreCase("SUCCESS")) {
					final ArrayList<Hashtable<String, String>> accountDataList = parser.getResults();
					if (null != accountDataList && accountDataList.size() > 0) {
						final Hashtable<String, String> accountDetails = accountDataList.get(0);
						final String totalQuota = accountDetails.get("totalquota");
						final String usedQuota = accountDetails.get("usedquota");
						final String fileCount = accountDetails.get("fcount");
						final String restoreAllowed = accountDetails.get("playtype");
						String expiryDate = accountDetails.get("enddate");
						final String planCode = accountDetails.get("planCode");

						final String accountType = accountDetails.get("accounttype");

						// Absent keys become "", and empty values are skipped below, so a stored
						// data center or socket server survives a response that leaves it out.
						final String evs_data_center = accountDetails.containsKey("data_center") ? accountDetails.get("data_center") : "";
						final String sync_data_center = accountDetails.containsKey("sync_datacenter") ? accountDetails.get("sync_datacenter") : "";
						final String websocket_server = accountDetails.containsKey("websock_server")? accountDetails.get("websock_server") : "";

						SharedPreferences.Editor appPref = AppPrefs.getPrefs().edit();
						if((evs_data_center != null) && (!evs_data_center.isEmpty())){
							appPref.putString("evs_data_center", evs_data_center);
						}

						if((sync_data_center != null) && (!sync_data_center.isEmpty())){
							appPref.putString("sync_data_center", sync_data_center);
						}

						if((websocket_server != null) && (!websocket_server.isEmpty())){
							appPref.putString("webSocketServerName", websocket_server);
						}
						appPref.apply();


						// The seven account fields are written together; without totalquota none
						// of them changes.
						if (null != totalQuota) {
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("totalquota", totalQuota);
							editor.putString("usedquota", usedQuota);
							editor.putString("filecount", fileCount);
							editor.putString("playtype", restoreAllowed);
							editor.putString("enddate", expiryDate);
							editor.putString("typeofaccount", planCode);
							editor.putString("accoutypeforbanner", accountType);
							editor.apply();
						}else {

							fetchedInfo = getResources().getString(R.string.ERROR_NO_RESPONSE);
						}

					} else {

						fetchedInfo = getResources().getString(R.string.ERROR_NO_RESPONSE);

					}
					fetchedInfo = "SUCCESS";

				} else if (operationStatus.contains("INVALID SERVER ADDRESS"))  {

					// Reconnect in background
					reloginInBackground();

				} else {
					fetchedInfo = parser.getErrorMessage();
				}
				// Every non-SUCCESS status, the relogin case included, is reported with the full
				// response body, but only while a network is connected.
				if (AppUtils.isNetworkConnected(BackupallActivtiy_New.this)
						&& !operationStatus.equalsIgnoreCase("SUCCESS")) {
					AppUtils.reportError(BackupallActivtiy_New.this, targetUrl, "Error : " + responseText, "true");
				}

			} else {

				fetchedInfo = getResources().getString(R.string.ERROR_NO_RESPONSE);

			}


		} catch (final ClientProtocolException e) {
			fetchedInfo = getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (final IOException e) {
			final String errorMessage = e.getMessage();

			// The checks run in order and the first match wins, so "Connection refused" takes
			// precedence over the no-network text.
			if (errorMessage.contains("Connection refused")) {
				fetchedInfo = "ACCOUNT IS UNDER MAINTENANCE";
			} else if (errorMessage.contains(getResources().getString(
					R.string.server_error_no_network))) {
				fetchedInfo = getResources().getString(
						R.string.NO_INTERNET_CONNECTION);
			} else {
				fetchedInfo = getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (final Exception e) {

			fetchedInfo= getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Close failures are only printed and never replace the result already chosen.
			try {
				if (null != inputStream) {
					inputStream.close();
				}
				if (null != outputStream) {
					outputStream.close();
				}
			} catch (final Exception ce) {
				ce.printStackTrace();
			}
		}
		return fetchedInfo;
	}

	/**
	 * Relogin runs on a new thread that nothing waits on, so its outcome never reaches
	 * fetchAccountInfo's return value.
	 */
	private void reloginInBackground() {
		Runnable relogin = new Runnable() {
			@Override
			public void run() {
				SharedPreferences preferences = AppPrefs.getPrefs();
				String accountName = preferences.getString("username", "");
				String accountPassword = preferences.getString("password", "");

				HttpUtils.relogin(accountName, accountPassword, BackupallActivtiy_New.this.getApplicationContext(), false);
			}
		};


		Thread thread = new Thread(relogin);
		thread.start();
	}

	/**
	 * A missing selection or an empty one goes straight to the dashboard; otherwise dialog 75 is
	 * shown.
	 */
	private void handleUploadTap() {
		if (adapter.selection == null || adapter.selection.getSelectedCount() < 1) {
			goToDashboard();
		} else {
			showInfoDialog(75);
		}
	}




	/**
	 * Turning camera auto upload off clears the switch and the "Autocameraupload" pref first, then
	 * cancels any backup notification before the per-category records are reconciled. Category 2
	 * is only considered when "UploadVideo" is "enable".
	 */
	private void reconcileVideoUploads() {
		autoUploadSwitch.setChecked(false);
		prefsEditor.putBoolean("Autocameraupload", false);
		prefsEditor.apply();
		if (null != loadingDialog) {
			loadingDialog.cancelBackupNotification(getApplicationContext());
		}



		String selectiveVideoFlag = prefs.getString("UploadVideo", "");
		if (selectiveVideoFlag.equalsIgnoreCase("enable")){
			if (adapter.isTracked(1) &&
					adapter.isTracked(2)) {

				if (!adapter.isQueued(1)) {
					// The queued state of category 2 is read before category 1's record is
					// deleted.
					boolean videoQueued = adapter.isQueued(2);
					deleteUploadRecord(1);
					if (videoQueued) {
						// Upload work restarts only when the category has auto camera files or an
						// enabled category row. Otherwise only the auto-upload rows are cancelled,
						// and manually queued rows keep their status.
						if (hasAutoCameraFiles(2) || hasUploadRecord(2)) {
							markCategoryFiles(2);
							startUploadWork(2);
							cancelPendingUploads(2);
						} else {

							cancelAutoUploads(2);
						}
					} else {
						deleteUploadRecord(2);
					}
				} else {
					deleteUploadRecord(2);
					if (hasAutoCameraFiles(1) || hasUploadRecord(1)) {
						cancelPendingUploads(1);
						markCategoryFiles(1);
						startUploadWork(1);
					} else {
						cancelAutoUploads(1);
					}
				}
			} else if (!adapter.isTracked(1) && adapter.isTracked(2)) {
				if (adapter.isQueued(2)) {
					if (hasAutoCameraFiles(2) || hasUploadRecord(2)) {
						markCategoryFiles(2);
						cancelPendingUploads(2);
						startUploadWork(2);
					} else {
						cancelAutoUploads(2);
					}
				} else {
					deleteUploadRecord(2);
				}
			} else if (adapter.isTracked(1)) {
				if (adapter.isQueued(1)) {
					if (hasAutoCameraFiles(1) || hasUploadRecord(1)) {
						markCategoryFiles(1);
						cancelPendingUploads(1);
						startUploadWork(1);
					} else {
						cancelAutoUploads(1);
					}
				} else {
					deleteUploadRecord(1);
				}
			}
		}else {
			if (adapter.isTracked(1)) {
				if (adapter.isQueued(1)) {
					if (hasAutoCameraFiles(1) || hasUploadRecord(1)) {
						markCategoryFiles(1);
						cancelPendingUploads(1);
						startUploadWork(1);
					} else {
						cancelAutoUploads(1);
					}
				} else {
					deleteUploadRecord(1);
				}
			}
		}
	}

	private void enableAutoCameraUpload() {
		autoUploadSwitch.setChecked(true);
		prefsEditor.putBoolean("Autocameraupload", true);
		prefsEditor.apply();
		initDashboardUploads();
	}

	/**
	 * True only if at least one category row has enabled = 1. Query errors are printed and read as
	 * false.
	 */
	private boolean hasUploadRecord(final int uploadCategory) {
		Cursor cursor = null;
		boolean exists = false;

		try {
			final String selection = UploadColumns.COLUMN_CATEGORY + " = ? AND " + UploadColumns.COLUMN_ENABLED + " = ?";
			final String[] selectionArgs = new String[]{String.valueOf(uploadCategory), String.valueOf(1)};

			cursor = getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri,
					null, selection, selectionArgs, null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				exists = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return exists;
	}

	/**
	 * For 1, 2, 6 and 7, an active category with status 2 opens the progress screen, and a tracked
	 * category does nothing. Otherwise a picker opens, but only with a network connection. Any
	 * other category value does nothing.
	 */
	private void openCategoryScreen(int category) {
		Intent intent;

		switch (category) {

			case 1:
				if (getActiveCategoryId() == category &&
						getActiveCategoryStatus() == 2) {

					intent = new Intent(getApplicationContext(), UploadProgressActivity.class);
					intent.putExtra("category", 1);
					startActivity(intent);
					break;
				}

				if (adapter.isTracked(category)) {
					break;
				}

				if (AppUtils.isNetworkConnected(BackupallActivtiy_New.this)) {

					// With dedup "yes" the path is "/Photos"; otherwise the device identifier is
					// prefixed, e.g. identifier "abc" gives "/abc/Photos".
					String drivePath = "/" +
							AppUtils.getDeviceIdentifier(getApplicationContext())
							+ "/Photos";

					intent = new Intent(
							getApplicationContext(),
							LoadGalleryForBackupAllActivity.class
					);

					if (dedupPrefs.getString("dedup", "no")
							.equalsIgnoreCase("yes")) {

						intent.putExtra("drivepath", "/Photos");

					} else {
						intent.putExtra("drivepath", drivePath);
					}

					intent.putExtra("displaytype", "photo");
					intent.setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP |
									Intent.FLAG_ACTIVITY_SINGLE_TOP
					);

					// The request code equals the category, so the returning picker can be told
					// apart.
					startActivityForResult(intent, 1);
					break;
				}

				Toast.makeText(
						getApplicationContext(),
						AppUtils.getNoInternetMessage(BackupallActivtiy_New.this),
						Toast.LENGTH_SHORT
				).show();

				break;
			case 2:
				if (getActiveCategoryId() == category &&
						getActiveCategoryStatus() == 2) {

					intent = new Intent(getApplicationContext(), UploadProgressActivity.class);
					intent.putExtra("category", 2);
					startActivity(intent);
					break;
				}

				if (adapter.isTracked(category)) {
					break;
				}

				if (AppUtils.isNetworkConnected(BackupallActivtiy_New.this)) {

					String drivePath = "/" +
							AppUtils.getDeviceIdentifier(getApplicationContext())
							+ "/Videos";

					intent = new Intent(
							getApplicationContext(),
							LoadGalleryForBackupAllActivity.class
					);

					if (dedupPrefs.getString("dedup", "no")
							.equalsIgnoreCase("yes")) {

						intent.putExtra("drivepath", "/Videos");

					} else {
						intent.putExtra("drivepath", drivePath);
					}

					intent.putExtra("displaytype", "video");
					intent.setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP |
									Intent.FLAG_ACTIVITY_SINGLE_TOP
					);

					startActivityForResult(intent, 2);
					break;
				}

				Toast.makeText(
						getApplicationContext(),
						AppUtils.getNoInternetMessage(BackupallActivtiy_New.this),
						Toast.LENGTH_SHORT
				).show();

				break;
			case 6:
				if (getActiveCategoryId() == category &&
						getActiveCategoryStatus() == 2) {

					intent = new Intent(getApplicationContext(), UploadProgressActivity.class);
					intent.putExtra("category", 6);
					startActivity(intent);
					break;
				}

				if (adapter.isTracked(category)) {
					break;
				}

				if (AppUtils.isNetworkConnected(BackupallActivtiy_New.this)) {

					String drivePath = "/" +
							AppUtils.getDeviceIdentifier(getApplicationContext())
							+ "/Music";

					intent = new Intent(
							getApplicationContext(),
							MusicAlbumsListActivity.class
					);

					if (dedupPrefs.getString("dedup", "no")
							.equalsIgnoreCase("yes")) {

						intent.putExtra("drivepath", "/Music");

					} else {
						intent.putExtra("drivepath", drivePath);
					}

					intent.setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP |
									Intent.FLAG_ACTIVITY_SINGLE_TOP
					);

					startActivityForResult(intent, 6);
					break;
				}

				Toast.makeText(
						getApplicationContext(),
						AppUtils.getNoInternetMessage(BackupallActivtiy_New.this),
						Toast.LENGTH_SHORT
				).show();

				break;
			case 7:
				if (getActiveCategoryId() == category &&
						getActiveCategoryStatus() == 2) {

					intent = new Intent(getApplicationContext(), UploadProgressActivity.class);
					intent.putExtra("category", 7);
					startActivity(intent);
					break;
				}

				if (adapter.isTracked(category)) {
					break;
				}

				if (AppUtils.isNetworkConnected(BackupallActivtiy_New.this)) {

					// This picker gets no drivepath extra, unlike the photo, video and music ones.
					intent = new Intent(
							getApplicationContext(),
							OtherFilesListingActivity.class
					);

					intent.setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP |
									Intent.FLAG_ACTIVITY_SINGLE_TOP
					);

					startActivityForResult(intent, 7);
					break;
				}

				Toast.makeText(
						getApplicationContext(),
						AppUtils.getNoInternetMessage(BackupallActivtiy_New.this),
						Toast.LENGTH_SHORT
				).show();

				break;
		}
	}

	/**
	 * The request code passed to requestPermissions is the category itself, so the result callback
	 * can tell which category asked. Categories 1, 2, 6 and 7 are handed to
	 * requestCategoryPermission; 0, 3, 4 and 5 collect their own missing permissions.
	 */
	private void requestCategoryPermissions(int category) {
		ArrayList<String> permissionsToRequest = new ArrayList<>();
		switch (category) {
			case 2:
			case 1:
			case 7:
			case 6:
				requestCategoryPermission(category, true);
				break;
			case 4:
				for (String permission : smsPermissions) {
					if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
						permissionsToRequest.add(permission);
					}
				}

				// For SMS, if any contacts permission is missing while READ_SMS is also missing,
				// dialog 61 is shown and nothing is requested or toggled.
				for (String permission : contactsPermissions) {
					if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
						if (ContextCompat.checkSelfPermission(this,
								Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
							showInfoDialog(61);
							return;
						}
					}
				}

				break;
			case 0:
				for (String permission : contactsPermissions) {
					if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
						permissionsToRequest.add(permission);
					}
				}
				break;
			case 5:
				for (String permission : callLogPermissions) {
					if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
						permissionsToRequest.add(permission);
					}
				}

				break;
			case 3:
				for (String permission : calendarPermissions) {
					if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
						permissionsToRequest.add(permission);
					}
				}
				break;
		}

		// Without runtime permissions every category is toggled on directly. With them, only 0, 3,
		// 4 and 5 are toggled here, and only when nothing is missing.
		if (AppUtils.needsRuntimePermissions()) {
			if (permissionsToRequest.size() > 0) {
				ActivityCompat.requestPermissions(this,
						permissionsToRequest.toArray(new String[permissionsToRequest.size()]), category);
			} else {
				if (category == 5 ||
						category == 4 ||
						category == 0 ||
						category == 3) {
					toggleType(category, 1);
				}
			}
		} else {
			toggleType(category, 1);
		}
	}

	/**
	 * MANAGE_STORAGE is dropped from pendingCategories before the check, so the later
	 * requestMissingPermissions call never asks for it again. If access is still missing, the
	 * request repeats with the same request code.
	 */
	private void handleManageStorageResult(int requestCode) {

		if (pendingCategories != null) {
			pendingCategories.remove(PermissionType.MANAGE_STORAGE);
		}

		if (!PermissionChecker.INSTANCE.checkCategoryArray(
				this,
				PermissionType.MANAGE_STORAGE)) {
			PermissionUtils.requestAllFilesAccess(
					this,
					requestCode
			);

		} else {
			// Only this request code turns on all four file categories (7, 6, 2, 1) and then asks
			// for the remaining pending permissions. When access is granted, any other code does
			// nothing.
			if(requestCode == 716765) {
                toggleType(7, 1);
                toggleType(6, 1);
                toggleType(2, 1);
                toggleType(1, 1);

                requestMissingPermissions(pendingCategories);
            }

		}
	}

	/**
	 * Deletes only the category rows with status 2; rows of that category in other statuses
	 * remain.
	 */
	private void deleteUploadRecord(int category) {
		String selection = UploadColumns.COLUMN_CATEGORY + " = ? AND " + UploadColumns.COLUMN_STATUS + " = ?";
		String[] selectionArgs = {String.valueOf(category), String.valueOf(2)};
		getContentResolver().delete(MyIDriveOnlineProvider.uploadCategoryTableUri, selection, selectionArgs);
	}

    /**
     * The banner shows only for account type "F" whose quota is not cleared. The upgrade banner
     * opens only when details are not loaded and the activity is resumed.
     */
    private void updateQuotaBanner() {
        String accountType = AppPrefs.getPrefs().getString("accoutypeforbanner", "");
        if (accountType.equals("F") && !AppUtils.clearQuotaExceeded(getApplicationContext(), accountName, accountPassword)) {
            if (!isFinishing()) {
                bannerView.setVisibility(View.VISIBLE);
                if (!IDriveApplication.isDetailsLoaded && isResumed) {
                    AppUtils.openUpgradeBanner(BackupallActivtiy_New.this.getApplicationContext());
                }
            }
        } else {
            bannerView.setVisibility(View.GONE);
            SharedPreferences.Editor editor = AppPrefs.getPrefs().edit();
            // Stored as the string "false", not a boolean, so readers must use getString.
            editor.putString("isquotafull", "false");
            editor.apply();
        }
    }
}
