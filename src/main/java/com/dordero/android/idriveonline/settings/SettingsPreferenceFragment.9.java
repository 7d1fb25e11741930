package com.dordero.android.idriveonline.settings;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.view.View;
import androidx.core.preference.PreferenceFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.UpgradeDialogFragment;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.UploadCategoriesHandler;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.http.client.ClientProtocolException;

public class SettingsPreferenceFragment extends PreferenceFragment
		implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
		GetTokenTask.GetTokenTaskInterface, UpgradeDialogFragment.ConfirmationDialogFragmentInterface,
        ExportDialogFragment.ExportInterface, Preference.OnPreferenceClickListener {
	public Context mContext;
	private SharedPreferences settings_new;
	private String TAG = SettingsPreferenceFragment.class.getSimpleName() + " ::";
	private static String syncEnabled = "";
	private String acctype = "";
	private boolean isScheduleBackupStarted = false;

	/**
	 * Returns "SUCCESS" whenever the server reply says so. Otherwise it returns an error text, or
	 * an empty string after an invalid server address reply.
	 */
	private String getAccountDetails() {
		String userName = null;
		String pinpassword = null;
		String msreplay = "";
		String encpassword = "";
		String acctResponse = "";
		SharedPreferences wmod = mContext.getSharedPreferences("IDrivePrefFile", 0);
		userName = wmod.getString("username", "");
		pinpassword = wmod.getString("password", "");
		encpassword = wmod.getString("encpassword", "");

		if (encpassword != null && !encpassword.equalsIgnoreCase("")) {
			encpassword = Utility.getDecryptedPvtKey(mContext, encpassword);
		}
		InputStream in = null;
		ByteArrayOutputStream bout = null;
		try {
			/********************* GET Account Info Request ***********************/
			in = OpenHttpConnectionForAccountDetails("https://app.backupservice.example/appjsp/AccountInfo.jsp",
					userName, pinpassword, encpassword, mContext);
			bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len = 0;

			// Reads until end of stream, so the whole reply is held in memory before parsing.
			while ((len = in.read(buffer)) >= 0) {
				bout.write(buffer, 0, len);
			}

			byte[] result = bout.toByteArray();
			String xmlResponse = new String(result, "UTF-8");

			// A blank reply is reported as no response rather than passed to the parser.
			if (!xmlResponse.trim().equals("")) {
				XMLParser xpp = new XMLParser(22, mContext);
				xpp.parseDocument(xmlResponse);
				msreplay = xpp.getResponse();

				if (msreplay.equalsIgnoreCase("SUCCESS")) {
					ArrayList<Hashtable<String, String>> listofobj = xpp.getTotalList();
					if (listofobj != null && listofobj.size() > 0) {
						Hashtable<String, String> res = listofobj.get(0);
						String totalquota = res.get("totalquota");
						String usedquota = res.get("usedquota");
						String fcount = res.get("fcount");
						String playType = res.get("playtype");
						String enddate = res.get("enddate");
						// This local shadows the field; it is copied into this.acctype only when
						// totalquota is present.
						String acctype = res.get("accounttype");

						String packageSpecialType = res.get("planCode");

						if (totalquota != null) {
							SharedPreferences.Editor settings_new = wmod.edit();
							settings_new.putString("totalquota", totalquota);
							settings_new.putString("usedquota", usedquota);
							settings_new.putString("filecount", fcount);
							settings_new.putString("playtype", playType);
							settings_new.putString("enddate", enddate);
							settings_new.putString("accounttype", acctype);
							settings_new.putString("typeofaccount", packageSpecialType);
							this.acctype = acctype;
							settings_new.commit();
						} else {
							acctResponse = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
						}
						// Sync quotas are read only when the static syncEnabled flag is "yes",
						// compared case-insensitively.
						if (SettingsPreferenceFragment.syncEnabled.equalsIgnoreCase("yes")) {
							String totalsyncquota = res.get("idrivesync_totalquota");
							String usedsyncquota = res.get("idrivesync_usedQuota");
							if (totalsyncquota != null) {
								SharedPreferences.Editor settings_new = wmod.edit();
								settings_new.putString("synctotalquota", totalsyncquota);
								settings_new.putString("syncusedquota", usedsyncquota);
								settings_new.commit();

							} else {
								acctResponse = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
							}

						}
					} else {
						acctResponse = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
					}
					return "SUCCESS";
				} else if (xpp.getResponse().indexOf("INVALID SERVER ADDRESS") != -1) {
					getServerThreadCall(true, mContext);

				} else {
					acctResponse = xpp.getErrorMessage();
				}
			} else {
				acctResponse = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
			}

		} catch (ClientProtocolException e) {
			acctResponse = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			String msg = e.getMessage();
			// A refused connection is reported as maintenance, and any other I/O failure as a
			// connection error.
			if (msg != null && msg.contains("Connection refused")) {

				acctResponse = "ACCOUNT IS UNDER MAINTENANCE";
			} else {

				acctResponse = mContext.getResources().getString(R.string.server_error_connection_msg);
			}

		} catch (Exception e) {
			acctResponse = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Each stream is closed in its own try, so a failure closing one still closes the
			// other.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (bout != null) {
				try {
					bout.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return acctResponse;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = new CursorLoader(mContext, MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
				null, null, null, null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The flag is cleared first and set if any row comes from module 3, so a stale true never
		// survives a reload.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			isScheduleBackupStarted = false;
			do {
				int moduleName = cursor
						.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
				// module 3 = scheduled backup
				if (moduleName == 3) {
					isScheduleBackupStarted = true;
					break;
				}

			} while (cursor.moveToNext());
		} else {
			isScheduleBackupStarted = false;
		}
		// The summary is refreshed only after the flag is settled.
		setAutomaticBackupSummaryText();
	}

	/**
	 * return next scheduled day
	 */
	private String getNextScheduledDay() {
		// Day numbers are stored as strings and sorted as text. This matches numeric order only
		// because every value is a single digit from 1 to 7, the Calendar.DAY_OF_WEEK range.
		Set<String> days = this.settings_new.getStringSet("scheduled_days", new HashSet<String>());
		SortedSet<String> sortedDays = new TreeSet<String>(days);

		int scheduledHour = this.settings_new.getInt("PREF_SCHEDULE_HOUR", 0);
		int scheduledMinute = this.settings_new.getInt("PREF_SCHEDULE_MINUTE", 0);

		// No selected days, or a time of 00:00, counts as not scheduled and yields an empty
		// string.
		if (days.size() == 0 || (scheduledHour == 0 && scheduledMinute == 0)) {
			return "";
		}

		// With one selected day, that day is always next, whatever today or the time is.
		if (sortedDays.size() == 1) {
			return getDayOfWeek(Integer.parseInt(sortedDays.first()));
		}

		Calendar calendar = Calendar.getInstance();

		int today = calendar.get(Calendar.DAY_OF_WEEK);
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMinute = calendar.get(Calendar.MINUTE);

		// This keeps the selected days from today onward. If none remain, the week wraps to the
		// earliest selected day.
		SortedSet<String> tempDays = sortedDays.tailSet(String.valueOf(today));

		if (tempDays.isEmpty()) {
			return getDayOfWeek(Integer.parseInt(sortedDays.first()));
		}

		// If today is selected, it counts only while the scheduled minute has not passed; the
		// equal minute still counts. For example, with days {2,5} at 10:00 on day 5 and a 09:30
		// schedule, nothing is left after day 5, so this wraps to "Mon".
		if (Integer.parseInt(tempDays.first()) == today) {
			if (currentHour < scheduledHour) {
				return getDayOfWeek(Integer.parseInt(tempDays.first()));
			} else if (currentHour == scheduledHour && currentMinute <= scheduledMinute) {
				return getDayOfWeek(Integer.parseInt(tempDays.first()));
			} else {
				tempDays = sortedDays.tailSet(String.valueOf(today + 1));
				if (tempDays.isEmpty()) {
					return getDayOfWeek(Integer.parseInt(sortedDays.first()));
				}
				return getDayOfWeek(Integer.parseInt(tempDays.first()));
			}
		}

		return getDayOfWeek(Integer.parseInt(tempDays.first()));
	}

	/**
	 * return day corresponding to number
	 */
	private String getDayOfWeek(int dayoftheweek) {
		AppLogger.log(mContext, TAG + "getDayoftheweek ==" + String.valueOf(dayoftheweek));
		switch (dayoftheweek) {
		case 1:
			return "Sun";

		case 2:
			return "Mon";
		case 3:
			return "Tue";
		case 4:
			return "Wed";
		case 5:
			return "Thur";
		case 6:
			return "Fri";
		case 7:
			return "Sat";

		default:
			return "";

		}
	}

	private String getScheduledTime() {
		String nextScheduledTime = this.settings_new.getString("PREF_SCHEDULE_TIME", "");
		return nextScheduledTime;

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * function to remove or insert auto camera video backups to upload category
	 * table
	 * 
	 * @param isAutoCameraPhotosSelected
	 *            : true = selected, false = deselected
	 */
	private void onAutoCameraVideosSelected(boolean isAutoCameraPhotosSelected) {
		// Both branches do content provider I/O on a new thread, off the caller's thread.
		if (isAutoCameraPhotosSelected) {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					ContentValues values = new ContentValues();
					// category 2 = videos, module 2 = auto camera backup
					values.put(Constants.UPLOAD_CATEGORY_COL_NAME, 2);
					values.put(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE, 2);
					values.put(Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD, 0);

					UploadCategoriesHandler handler = new UploadCategoriesHandler(mContext);
					handler.onAutoCameraVideosEnable(values);
				}
			});
			thread.start();

		} else {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					int category = getCurrentlyUploadingCategory();

					// While videos are the current upload, the category row is kept and the
					// pending auto-upload files are cancelled instead.
					if (category == 2) {
						// update status of files to cancel upload
						updateUploadFilesStatusToCancelAutoCamera(category);
					} else {
						removeAutoCategoryFromuploadDB(2);
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * get category which is currently uploading
	 * 
	 * @return int Code for currently uploading category
	 */
	private int getCurrentlyUploadingCategory() {
		// Stays -1 when no row is marked current or the query throws. Only the first matching row
		// is read.
		int category = -1;
		Cursor cursor = null;
		try {
			String where = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = 1";
			cursor = mContext.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null,
							where, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					category = cursor.getInt(cursor
							.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return category;
	}

	/**
	 * remove a category from upload category db
	 * 
	 * @param category
	 */
	private void removeAutoCategoryFromuploadDB(int category) {
		// Matches module 2 only, so the same category added by other modules is left in place.
		String where = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
				+ Constants.UPLOAD_CATEGORY_COL_FROM_MODULE + " = ?";

		String[] whereArgs = new String[] { String.valueOf(category), String.valueOf(2) };

		mContext.getContentResolver().delete(
				MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, where, whereArgs);
		Log.e(TAG, "Removed auto camera video category " + category);
    }

	/**
	 * update the status to Cancelled of files
	 * 
	 * @param category
	 */
	private void updateUploadFilesStatusToCancelAutoCamera(int category) {
		ContentValues values = new ContentValues();
		values.put("uploadstatus",
				String.valueOf(6));
		// The category code is matched against the uploadfilemime column. Only rows with status 0
		// and the auto-upload flag "1" change.
		String whereClause = "uploadfilemime = ? AND uploadstatus = ? AND uploadautoupload = ? ";
		String[] whereArgs = new String[]{String.valueOf(category),
				String.valueOf(0), "1"};
		int data = mContext.getContentResolver().
				update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, values,
				whereClause, whereArgs);
		Log.e(TAG, "updated count to Auto disabled case:" + data + ":category=" + category);

	}

	/**
	 * Get whether the device is currently on wifi
	 *
	 * @param context
	 * @return true - device is currently on wifi, false - otherwise
	 */
	private boolean isCurrentlyUsingWifi(Context context) {
		// Having no active network counts as not on Wi-Fi.
		Integer networkType = getNetworkType(context);
		return networkType != null ?
				networkType.equals(ConnectivityManager.TYPE_WIFI) : false;
	}

	/**
	 * Returns the type like mobile, WiFi, etc. Returns null on no connectivity.
	 *
	 * @param context application context
	 * @return Type like Wi-Fi, Mobile, etc., null for not connected
	 */
	private Integer getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null) {

            return networkInfo.getType();
        } else {
			return null;
		}
    }

	/**
	 * Return whether the current upload method is set to upload in data plan
	 *
	 * @param context application context
	 * @return true - if user wants uploads in data plan, false - otherwise
	 */
	private boolean shouldUploadInDataPlan(Context context) {

		// Reads the preference file of the current user. A missing value is empty and gives false;
		// any value containing "data" gives true.
		SharedPreferences preference = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context), 0);
		String uploadMethod_preference = preference.getString(
				"UploadMethod", "");

		if (uploadMethod_preference.contains("data")) {
			return true;
		}
		return false;
	}

	// Does nothing in this fragment.
	public void stopOrientation(boolean isStop) {
	}

}
