package com.dordero.android.idriveonline.util;
import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.download.DownloadInfoDB;
import com.dordero.android.idriveonline.download.IDriveRestoreNotificationHelper;
import com.dordero.android.idriveonline.upload.IDriveNotificationHelper;
import java.util.ArrayList;
import java.util.HashMap;

import permissions.dispatcher.PermissionUtils;

public class Utility {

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

					Glide.with(context).load(glideUrl).asBitmap().listener(new RequestListener<GlideUrl, Bitmap>() {
						@Override
						public boolean onException(Exception e, GlideUrl model, Target<Bitmap> target, boolean isFirstResource) {
							// Returning false lets Glide still apply its default handling to
							// imgView.
							return false;
						}

						@Override
						public boolean onResourceReady(Bitmap resource, GlideUrl model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
							playButton.setVisibility(View.VISIBLE);
							return false;
						}
					}).diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().into(imgView);

				playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						progressBar.setVisibility(View.VISIBLE);
						playButton.setVisibility(View.INVISIBLE);

						Glide.with((Activity) context).load(glideUrl).listener(new RequestListener<GlideUrl, GlideDrawable>() {
							@Override
							public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
								return false;
							}

							@Override
							public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
								progressBar.setVisibility(View.GONE);
								return false;
							}
						}).placeholder(imgView.getDrawable()).diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().into(imgView);
					}
				});

			} else {
				// These URLs carry their own password parameter and are requested without the
				// cookie. ALL caches the decoded still as well as the source.
				Glide.with(context).load(filePath).asBitmap().listener(new RequestListener<String, Bitmap>() {
					@Override
					public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
						return false;
					}

					@Override
					public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
						playButton.setVisibility(View.VISIBLE);
						return false;
					}
				}).diskCacheStrategy(DiskCacheStrategy.ALL).crossFade().into(imgView);

				playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						progressBar.setVisibility(View.VISIBLE);
						playButton.setVisibility(View.INVISIBLE);

						Glide.with((Activity)context).load(filePath).listener(new RequestListener<String, GlideDrawable>() {
							@Override
							public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
								return false;
							}

							@Override
							public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
								progressBar.setVisibility(View.GONE);
								return false;
							}
						}).placeholder(imgView.getDrawable()).diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().into(imgView);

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
						crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imgView);
			}
			else {
				// Only non-preview password URLs get the 40x40 loader thumbnail and fitCenter.
				// dontAnimate makes the full image replace the thumbnail with no fade.
				if (!isPreview && !isGif) {
					Glide.with(context).load(filePath).thumbnail(Glide.with(context).
							load(R.raw.ide_loader).override(40, 40)).fitCenter().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(imgView);
				} else
					Glide.with(context).load(filePath).crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imgView);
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
		values.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, Integer.valueOf(5));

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
		// True only when both read and write storage permissions are granted.
		if (PermissionUtils.hasSelfPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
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


}
