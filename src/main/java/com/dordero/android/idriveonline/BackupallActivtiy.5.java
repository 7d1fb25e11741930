package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import com.dordero.android.idriveonline.cursorloader.UploadSQLiteCursorLoader;
import com.dordero.android.idriveonline.upload.OtherFilesUploadActivity;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.BackupAllAdapter;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.UploadInfoDB;
import com.dordero.android.idriveonline.util.UtilityBackupAll;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;
import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * This is the backupallActivity which contains list of all types and their
 * progress.
 */
@SuppressLint("NewApi")
public class BackupallActivtiy extends IDriveActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		GetTokenTask.GetTokenTaskInterface {

	/**
	 * Static, so every instance shares this list, and nothing here ever clears it. Repeated scans
	 * keep adding entries, duplicates included.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<String> selectAll = new ArrayList();
	BackupAllAdapter oBackupAllAdapter;
	String[] folder_List_new;
	String[] file_List_new;
	File itemPath;
	boolean isToCheckPath = false;
	int filecount = 0;
	private String rawUploadQueueQuery = "SELECT * FROM uploadinfo WHERE uploadstatus=0";
	private ArrayList<String> allFiles = new ArrayList<String>();
	File path = new File("" + Environment.getExternalStorageDirectory());
	UploadSQLiteCursorLoader queueloader = null;
	Locale englishLocale = new Locale("en");

	File interSdPath = null;
	File extSdName = null;

	public enum BackupType {
		Contacts, Calendar, Sms, CallLogs, Music, Photos, Videos, Apps, OtherFiles, empty

	}

	/**
	 * Collects file paths into allFiles and selectAll, then scans the secondary storage as well.
	 * filecount is reset to this folder's direct file count only when that folder has files;
	 * otherwise the earlier total stays and loadNewList keeps adding to it.
	 */
	public void getFileCount(File file) {

		interSdPath = new File("" + Environment.getExternalStorageDirectory());

		itemPath = new File("" + file);

		if (file.exists() && file.isDirectory()) {

			FilenameFilter filter = new FilenameFilter() {

				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					boolean show = false;
					try {

						show = sel.isDirectory();

						if (show && sel.getName().startsWith(".")) {
							show = false;
						}

					} catch (Exception e) {

					}
					return show;

				}

			};

			FilenameFilter file_filter = new FilenameFilter() {

				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					boolean show = false;
					try {

						show = sel.isFile();
					} catch (Exception e) {

					}
					return show;
				}
			};

			// Hidden folders (leading ".") are skipped, but hidden files are kept because the file
			// filter checks only isFile.
			folder_List_new = file.list(filter);
			file_List_new = file.list(file_filter);
			if (file_List_new != null && file_List_new.length > 0) {
				filecount = file_List_new.length;
				 
				for (String oneFile : file_List_new) {
					File filePath = new File(file + "/" + oneFile);

					String strFilePath = filePath.getAbsolutePath();
					@SuppressWarnings("unused")
					String parentFilePath = strFilePath.substring(0,
							strFilePath.lastIndexOf("/"));
					if (filePath.isFile() && filePath.exists()) {

						allFiles.add(filePath.getAbsolutePath());
						selectAll.add(filePath.getAbsolutePath());
					}

				}
			}

		} else if (file.exists() && file.isFile()) {

			// A single file puts its own path in allFiles but its parent folder in selectAll,
			// unlike the directory branch above, which puts full file paths in both.
			allFiles.add(file.getAbsolutePath());
			String strFilePath = file.getAbsolutePath();
			String parentFilePath = strFilePath.substring(0,
					strFilePath.lastIndexOf("/"));
			selectAll.add(parentFilePath);
		}

		// Sub-folders are resolved against path, the primary storage root, not against the scanned
		// folder. isToCheckPath tells loadNewList to resolve its first sub-folder against
		// itemPath.
		for (int i = 0; folder_List_new != null && i < folder_List_new.length; i++) {
			isToCheckPath = true;
			itemPath = new File(path + "/" + folder_List_new[i]);
			if (itemPath.isDirectory())
					loadNewList(itemPath);
		}

		if (Build.VERSION.SDK_INT >= 19) {

			// SECONDARY_STORAGE can list several paths joined by ":"; only the first one is
			// scanned.
			String SecondarySDcardPath = System.getenv("SECONDARY_STORAGE");
		
			if (SecondarySDcardPath!= null && SecondarySDcardPath.contains(":")) {
				
				SecondarySDcardPath = SecondarySDcardPath.substring(0, SecondarySDcardPath.indexOf(":"));
				
			}
			
			
			// If the variable is unset, new File(null) throws NullPointerException. It is caught
			// here, so the secondary scan is just skipped.
			try {
				loadNewList(new File(SecondarySDcardPath));
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// This local hides the field of the same name; the field is not touched on this path.
			String extSdName = "";
			File extPath = null;
			try {
				Environment2.updateDevices();
				String secondaryStorageState = Environment2.getSecondaryExternalStorageState();
				if (!secondaryStorageState.equalsIgnoreCase("mounted")) {
				
					return;
					
				}
				extSdName = Environment2.getSecondaryExternalStorageDirectory().getName();

			} catch (NoSecondaryStorageException e) {
				e.printStackTrace();
			}

			if (!extSdName.equals(""))
				try {
					extPath = Environment2.getSecondaryExternalStorageDirectory();
				} catch (NoSecondaryStorageException e) {
					e.printStackTrace();
					
				}

			if (extPath != null && extPath.isDirectory())
				loadNewList(extPath);

		}

	}

	/**
	 * Walks depth-first, one call per folder level. Each file adds its path to allFiles and its
	 * parent folder to selectAll, so one folder with many files adds that folder many times.
	 */
	public void loadNewList(File file) {

		if (file.isDirectory() && file.exists()) {

			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					boolean show = sel.isDirectory();
					if (show && sel.getName().startsWith(".")) {
						show = false;
					}
					return show;
				}
			};

			FilenameFilter file_filter = new FilenameFilter() {

				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					return sel.isFile();

				}
			};

			String[] folder_List_new = file.list(filter);
			String[] file_List_new = file.list(file_filter);

			if (file_List_new != null && file_List_new.length > 0) {
				filecount = filecount + file_List_new.length;
				for (String oneFile : file_List_new) {
					File filePath = new File(file + "/" + oneFile);

					String strFilePath = filePath.getAbsolutePath();

					String parentFilePath = strFilePath.substring(0,strFilePath.lastIndexOf("/"));

					if (filePath.exists() && filePath.isFile()) {
						allFiles.add(filePath.getAbsolutePath());
						 
						selectAll.add(parentFilePath);
					}

				}
			}

			if (folder_List_new != null && folder_List_new.length > 0) {

				for (String folder : folder_List_new) {
					File insidePath = null;
					// The first sub-folder after getFileCount is resolved against itemPath
					if (isToCheckPath) {

						insidePath = new File(itemPath + "/" + folder);
						isToCheckPath = false;

					} else {

						insidePath = new File(file + "/" + folder);
					}

					if (insidePath.isDirectory()) {

						loadNewList(insidePath);
					} else {
						@SuppressWarnings("unused")
						File filePath = new File(itemPath + "/" + folder);

					}

				}
			}

			else {

				return;
			}

		}

	}

	/**
	 * Runs the removal for a cancelled type off the calling thread.
	 */
	@SuppressWarnings("deprecation")
	public class removeTask extends AsyncTask<Uri, Void, String> {
		private BackupallActivtiy activity;
		private String strResult = "";
		private String Type;

		private removeTask(BackupallActivtiy oactivity,
				String type) {
			activity = oactivity;
			Type =  type;

		}

		protected void onPreExecute() {

		}

		/**
		 * Type is matched ignoring case against localized names. Any other type does nothing and
		 * returns null.
		 */
		protected String doInBackground(Uri... urls) {

			if (Type.equalsIgnoreCase(getResources().getString(R.string.lMusic))) {

				removeAllPhotos();
			} else if (Type.equalsIgnoreCase(getResources().getString(
					R.string.lVideo))) {
				removeAllVideos();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String unused) {

		}
	}

	public void onCancelclick(String canceltype) {

		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences("IDrivePrefFile", 0);
		String ScheduleStatus = settings.getString("schedulestatus", "");
		SimpleDateFormat sdf0;
		Date d;

		SharedPreferences.Editor edit = settings.edit();

		// canceltype must match a BackupType name exactly, since valueOf is case-sensitive. Any
		// other value throws IllegalArgumentException. A null becomes "null" through the
		// concatenation and throws too.
		switch (BackupType.valueOf("" + canceltype)) {
		case Contacts:

			UtilityBackupAll.setContactStatus(true);

			UtilityBackupAll
					.removefromPrefSet(getApplicationContext(), canceltype);
			oBackupAllAdapter.notifyDataSetChanged();

			UtilityBackupAll.clearNotification(getApplicationContext(), 123456789,
					getResources().getString(R.string.lContacts), 0);

			// The stored schedule status is read once before the switch, so a change made during
			// this call is not seen.
			if (ScheduleStatus.equalsIgnoreCase("started")) {

				// The English locale keeps the month name and AM/PM marker in English whatever the
				// device language.
				sdf0 = new SimpleDateFormat("MMM dd,yyyy, hh:mm aa",englishLocale);
				d = new Date();
				String currentTime = sdf0.format(d);
				UtilityBackupAll.setScheduleContactStatus(getResources().getString( R.string.lCancelledText)+ " on " + currentTime);
				}
			// The progress flag is cleared only for the four data types. Media and other-file
			// cancels do not write these preferences.
			edit.putBoolean("backupProgressContact", false);
			edit.commit();
			break;
		case Calendar:

			UtilityBackupAll.setCalendarStatus(true);
			UtilityBackupAll
					.removefromPrefSet(getApplicationContext(), canceltype);
			oBackupAllAdapter.notifyDataSetChanged();

			UtilityBackupAll.clearNotification(getApplicationContext(),23456789, getResources().getString(R.string.lCalendarEvents),1);
		
			if (ScheduleStatus.equalsIgnoreCase("started")) {

				sdf0 = new SimpleDateFormat("MMM dd,yyyy, hh:mm aa",englishLocale);
				d = new Date();
				String currentTime = sdf0.format(d);
				UtilityBackupAll.setScheduleCalendarStatus(getResources().getString(R.string.lCancelledText)+ " on " + currentTime);
				}
			edit.putBoolean("backupProgressCalendar", false);
			edit.commit();

			break;

		case Sms:

			UtilityBackupAll.setSmsStatus(true);
			UtilityBackupAll
					.removefromPrefSet(getApplicationContext(), canceltype);
			oBackupAllAdapter.notifyDataSetChanged();

			UtilityBackupAll.clearNotification(getApplicationContext(),623456789, getResources().getString(R.string.lSMSMessages),2);

			if (ScheduleStatus.equalsIgnoreCase("started")) {

				sdf0 = new SimpleDateFormat("MMM dd,yyyy, hh:mm aa",englishLocale);
				d = new Date();
				String currentTime = sdf0.format(d);
				UtilityBackupAll.setScheduleSMSStatus(getResources().getString( R.string.lCancelledText) + " on " + currentTime);
				}
			edit.putBoolean("backupProgressSms", false);
			edit.commit();
			break;
		case CallLogs:

			UtilityBackupAll.setCallLogsStatus(true);
			UtilityBackupAll
					.removefromPrefSet(getApplicationContext(), canceltype);
			oBackupAllAdapter.notifyDataSetChanged();

			UtilityBackupAll.clearNotification(getApplicationContext(),823456789, getResources().getString(R.string.lCallLogs),3);
			
			if (ScheduleStatus.equalsIgnoreCase("started")) {

				sdf0 = new SimpleDateFormat("MMM dd,yyyy, hh:mm aa",englishLocale);
				d = new Date();
				String currentTime = sdf0.format(d);
				UtilityBackupAll.setScheduleCallLogStatus(getResources().getString( R.string.lCancelledText) + " on " + currentTime);
				}
			edit.putBoolean("backupProgressCalllog", false);
			edit.commit();
			break;
		case Music:

			UtilityBackupAll.setProgress_Type(canceltype, false);
			UtilityBackupAll.setProgress__other_cancel(true);

			if (ScheduleStatus.equalsIgnoreCase("started")) {

				sdf0 = new SimpleDateFormat("MMM dd,yyyy, hh:mm aa",englishLocale);
				d = new Date();
				String currentTime = sdf0.format(d);
				// Media and file types store "Cancelled (time)". Contacts, calendar, SMS and call
				// logs store "Cancelled on time".
				UtilityBackupAll.setScheduleMusicCount(getResources().getString( R.string.lCancelledText) + " (" + currentTime + ")");
				}

			UtilityBackupAll.setMusicStatus(true);

			UtilityBackupAll
					.removefromPrefSet(getApplicationContext(), canceltype);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					removeAllMusicFiles();
				}
			});

			oBackupAllAdapter.notifyDataSetChanged();

			break;
		case Photos:

			UtilityBackupAll.setProgress_Type(canceltype, false);
			UtilityBackupAll.setPhotoStatus(true);
			UtilityBackupAll.setAutoCameraPhotosStatus(false);
			UtilityBackupAll.settext_Type(
					canceltype,
					getResources().getString(R.string.lCancelled));
			UtilityBackupAll
					.removefromPrefSet(getApplicationContext(), canceltype);

			if (ScheduleStatus.equalsIgnoreCase("started")) {

				sdf0 = new SimpleDateFormat("MMM dd,yyyy, hh:mm aa",englishLocale);
				d = new Date();
				String currentTime = sdf0.format(d);
				UtilityBackupAll.setScheduleCountPhotos(getResources().getString( R.string.lCancelledText) + " (" + currentTime + ")");
				}

			removeTask removetask = new removeTask(this, canceltype);

			// API 14 and above pass the pool executor explicitly; older versions use plain
			// execute.
			if (Build.VERSION.SDK_INT >= 14) {
				removetask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new Uri[0]);

			} else {
				removetask.execute(new Uri[0]);

			}

			oBackupAllAdapter.notifyDataSetChanged();

			break;
		case Videos:

			UtilityBackupAll.setProgress_Type(canceltype, false);
			UtilityBackupAll.setProgress_video_cancel(true);
			UtilityBackupAll.setVideoStatus(true);
			UtilityBackupAll.setAutoCameraVideosStatus(false);

			UtilityBackupAll
					.removefromPrefSet(getApplicationContext(), canceltype);

			if (ScheduleStatus.equalsIgnoreCase("started")) {

				sdf0 = new SimpleDateFormat("MMM dd,yyyy, hh:mm aa",englishLocale);
				d = new Date();
				String currentTime = sdf0.format(d);
				UtilityBackupAll.setScheduleCountVideos(getResources().getString( R.string.lCancelledText) + " (" + currentTime + ")");
				}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					removeAllVideos();
				}
			});

			UtilityBackupAll.settext_Type(
					canceltype,
					getResources().getString(R.string.lCancelled));
			oBackupAllAdapter.notifyDataSetChanged();

			break;
		case Apps:

			UtilityBackupAll.setProgress_Type(canceltype, false);
			UtilityBackupAll.setProgress__other_cancel(true);
			if (ScheduleStatus.equalsIgnoreCase("started")) {

				sdf0 = new SimpleDateFormat("MMM dd,yyyy, hh:mm aa",englishLocale);
				d = new Date();
				String currentTime = sdf0.format(d);
				UtilityBackupAll.setScheduleCountApps(getResources().getString( R.string.lCancelledText) + " (" + currentTime + ")");
				}

			UtilityBackupAll.setAppsStatus(true);
			UtilityBackupAll
					.removefromPrefSet(getApplicationContext(), canceltype);

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					removeAllApkFiles();
				}
			});

			oBackupAllAdapter.notifyDataSetChanged();

			break;
		case OtherFiles:

			UtilityBackupAll.setProgress_Type(canceltype, false);
			UtilityBackupAll.setProgress__other_cancel(true);
			UtilityBackupAll.setOtherfileStatus(true);

			// Unlike the other types, the clearing, preference removal and schedule text all run
			// inside the posted runnable, after this method returns.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					clearAllList();
					try {
						// If the thread field is null, the NullPointerException is caught and
						// logged. The field is set to null only when interrupt succeeds.
						UtilityBackupAll.insertThread_otherfiles.interrupt();
						UtilityBackupAll.insertThread_otherfiles = null;
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					UtilityBackupAll.removefromPrefSet(
							getApplicationContext(), canceltype);
					if (ScheduleStatus.equalsIgnoreCase("started")) {

						SimpleDateFormat sdf0 = new SimpleDateFormat("MMM dd,yyyy, hh:mm aa",englishLocale);
						Date d = new Date();
						String currentTime = sdf0.format(d);
						UtilityBackupAll.setScheduleOtherfileCount(getResources().getString( R.string.lCancelledText)
							+ " (" + currentTime + ")");
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					removeAllOtherfilesFiles();

					oBackupAllAdapter.notifyDataSetChanged();

				}
			});

			break;

		default:
			break;
		}

	}

	/**
	 * Empties the static selection lists shared with OtherFilesUploadActivity, so that screen also
	 * loses its selections.
	 */
	protected void clearAllList() {

		OtherFilesUploadActivity.checkUncheckForAccssRestore.clear();
		OtherFilesUploadActivity.selectAllPath.clear();
		OtherFilesUploadActivity.checkUncheckList.clear();
		OtherFilesUploadActivity.selectAllPathAccessRestore.clear();
		UtilityBackupAll.clearOtherfilesList();
		UtilityBackupAll.clearOtherfilesFromAccessRestore();
		
	}

	/**
	 * Opens a new database handle on each loader creation. The query returns only rows with
	 * uploadstatus 0.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		UploadInfoDB uploaddb = new UploadInfoDB(getApplicationContext());
		uploaddb.open();
		queueloader = new UploadSQLiteCursorLoader(getApplicationContext(),
				uploaddb, rawUploadQueueQuery, null);
		// The instance is not stored; the call is made only to pass the loader into
		// UtilityBackupAll.
		UtilityBackupAll putqueuevalue = new UtilityBackupAll(queueloader);
		return queueloader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		// The cursor is not read here; loading only dismisses dialog 0.
		removeDialog(0);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}
}
