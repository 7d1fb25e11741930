/*
 * Turns selected backup paths on an SMB share into queued restore jobs, then starts the download
 * service that processes them. doInBackground first resolves the internal and secondary storage
 * roots, because the path mapping relies on both. For each requested path it reads matching rows
 * from the local drive table. It derives each file's original name and a device destination, and
 * it skips files already present with the same size. Rows not yet queued as "new" are inserted
 * into the download table. onPostExecute reports how many files were already restored and then
 * notifies the callback.
 */
package com.dordero.android.localbackup;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.interfaces.DownloadHelperTaskInterface;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Utility;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class DownloadHelperTask extends AsyncTask<Void, Void, Void> {

	private ArrayList<String> folderPaths = null;
	private ArrayList<String> filePaths = null;
	LocalBackupDownloadInfoDB downloadInfo = null;
	private Context context = null;
	DownloadHelperTaskInterface downloadHelperTaskInterface = null;

	String ipaddress = "";
	String username = "";
	String password = "";
	String idriveusername = "";
	
	/**
	 * Counts files skipped because a same-named file with the recorded size already exists at the
	 * destination; onPostExecute shows it in a toast.
	 */
	int totalFilesAlreadyRestored = 0;
	
	/**
	 * Both roots are filled in doInBackground before any browsing. extSdPath is "" when no
	 * secondary storage is found.
	 */
	private String intSdPath = "";
	private String extSdPath = "";
	private Handler handler;

	public DownloadHelperTask(ArrayList<String> folderPaths,
			ArrayList<String> filePaths, Context context,
			DownloadHelperTaskInterface downloadHelperTaskInterface, String ipaddress) {
		this.folderPaths = folderPaths;
		this.filePaths = filePaths;
		this.context = context;
		this.downloadHelperTaskInterface = downloadHelperTaskInterface;
		this.ipaddress = ipaddress;
		
		SharedPreferences settings = context.getSharedPreferences(
				"IDrivePrefFile", 0);
		username = settings.getString("wifidevice_username", "admin");
		password = settings.getString("wifidevice_password", "");
		idriveusername = settings.getString("username", "");
		
	}

	public DownloadHelperTask(ArrayList<String> folderpathsOrFilepaths,
			boolean isFolder, Context context,
			DownloadHelperTaskInterface downloadHelperTaskInterface, String ipaddress) {
		if(isFolder)
		this.folderPaths = folderpathsOrFilepaths;
		else 
			this.filePaths = folderpathsOrFilepaths;
		this.context = context;
		this.downloadHelperTaskInterface = downloadHelperTaskInterface;
		this.ipaddress = ipaddress;
		SharedPreferences settings = context.getSharedPreferences(
				"IDrivePrefFile", 0);
		username = settings.getString("wifidevice_username", "admin");
		password = settings.getString("wifidevice_password", "");
		idriveusername = settings.getString("username", "");
		
	
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}

	@Override
	protected Void doInBackground(Void... params) {
		

		// These must run before the inserts, because browseDirectory maps destinations onto these
		// roots.
		intSdPath = getRootDirectoryOfDevice();
		extSdPath = getSecondaryExternalPath();

		insertFolderToDB();
		insertFileToDB();
		
		// The service is started only after all rows are queued, so it can find them in the
		// download table.
		Intent downloadService = new Intent(context , LocalBackupDownloadService.class);
		context.startService(downloadService); 
		
		return null;

	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		// A toast appears only when at least one file was skipped as already restored.
		if(this.totalFilesAlreadyRestored >0){
			String msgStr = this.totalFilesAlreadyRestored + " "+ context.getResources().getString(R.string.FILES_ALREADY_RESTRORED);
			Toast.makeText(this.context, msgStr, Toast.LENGTH_SHORT).show();
			
		}
		
		downloadHelperTaskInterface
				.onDownloadHelperTaskCompleted();

	}

	public void insertFolderToDB() {

		if (folderPaths != null) {

			// Folder paths and file paths take the same route: each one is passed to
			// browseDirectory as a lookup key for the local drive table.
			for (int j = 0; j < folderPaths.size(); j++) {
				browseDirectory(folderPaths.get(j));

			}
		}

	}

	public void insertFileToDB() {

		if (filePaths != null) {

			for (int k = 0; k < filePaths.size(); k++) {
				browseDirectory(filePaths.get(k));

			}
		}

	}

	public void browseDirectory(String remotePath) {
		
		Cursor cursor = null;

        try {
		
		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null,
				username, password);
			String filepath = "";
			String filesize = "";

			// The cursor holds the local drive table rows that the helper returns for this path
			// and account. It is closed in the finally block even if an exception is thrown.
			cursor = Utility.get_files_from_localdrive_db(context, remotePath,
					idriveusername);

			if (cursor != null && cursor.getCount() > 0) {

				cursor.moveToFirst();

				do {
					// Any exception inside this try skips only the current row. A continue inside
					// the do-while jumps to moveToNext, so the loop goes on with the next row.
					try {

						filepath = cursor.getString(cursor
								.getColumnIndex("localdrivefilepath"));
						SmbFile folderOrFile = new SmbFile(filepath, auth);

						// Rows whose share file no longer exists are passed over silently.
						if (folderOrFile.exists()) {

							String localRestoreBasePath = "/Examplesoft Mobile Backup/"+ idriveusername + "/";
							filesize = cursor.getString(cursor
									.getColumnIndex("localdrivefilesize"));
							String filename = filepath.substring(filepath
									.lastIndexOf("/") + 1);
							
							String extension = "";
							String filename2 = "";
							
							// Stored names look like "<name>_<size>.<ext>"; the known backup archives keep their name
							if (!filename.equalsIgnoreCase("contacts.zip")
									&& !filename.equalsIgnoreCase("calllogs.zip")
									&& !filename.equalsIgnoreCase("sms.zip")
									&& !filename.equalsIgnoreCase("events.zip")) {
								// Trace for "photo_2048.jpg": fileNameLen is 11, so extension is
								// "jpg". FileWithEx is "photo_2048", filename2 is "photo", and
								// filename becomes "photo.jpg". A name with no "." or no "_" makes
								// substring(0, -1) throw, and the row is skipped.
								int fileNameLen = filepath.substring(filepath
										.lastIndexOf("/") + 1).lastIndexOf(".") + 1;
								extension = filepath
										.substring((filepath.lastIndexOf("/") + 1)
												+ fileNameLen);
								int filePathLen = filepath.substring(
										filepath.lastIndexOf("/") + 1).lastIndexOf("."); 
								String FileWithEx = filepath.substring( filepath.lastIndexOf("/") + 1).substring(0, filePathLen);
								int fileNameLen2 = FileWithEx.lastIndexOf("_");
								filename2 = FileWithEx.substring(0, fileNameLen2);
								filename = filename2 + "." + extension;
							
							}
							// This rejects empty names, "." and "..", and any name that still
							// contains a path separator.
							if (!isPlainFileName(filename))
								continue;
							// For parent ".../Examplesoft Mobile Backup/u1/Dev/Photos/DCIM", the base
							// is removed to give "Dev/Photos/DCIM", and the first segment is then
							// dropped to give "/Photos/DCIM". With no "/" left, substring(-1)
							// throws and the row is skipped.
							String strParent = filepath.substring(0, filepath.lastIndexOf("/"));
							String strRebasedParent = strParent;
							if(strParent.indexOf(localRestoreBasePath) != -1)
								strRebasedParent = strParent.substring(strParent.indexOf(localRestoreBasePath));
							String strReplacedLocalRestoreBasePath = strRebasedParent.replace(localRestoreBasePath, "");
							String strCloudRelativePath = strReplacedLocalRestoreBasePath.substring(strReplacedLocalRestoreBasePath.indexOf("/"));
							String strLocalAbsPath = strCloudRelativePath;
							
							// Contacts, calendar, call log and SMS files go to fixed restore
							// folders with an empty file type. They are queued before the storage
							// mapping and the same-size check that follow.
							if(strCloudRelativePath.startsWith("/Contacts")) {
								
								

								strLocalAbsPath =  Utility.getLocalPath("Restore/Contacts" ,context);
							
								insertContactsToDownloadTable(filename, filepath, strLocalAbsPath ,"");
								
								continue;
							
							} else if (strCloudRelativePath.startsWith("/Calendar")) {

								
								strLocalAbsPath = Utility.getLocalPath("Restore/Calendar" ,context);
								
								insertContactsToDownloadTable(filename, filepath, strLocalAbsPath,"");
								
								continue;
							
							} else if (strCloudRelativePath.startsWith("/Call Logs")) {

								

								strLocalAbsPath = Utility.getLocalPath("Restore/Call Logs" ,context);
							
								insertContactsToDownloadTable(filename, filepath, strLocalAbsPath,"");
								
								continue;
							
							} else if (strCloudRelativePath.startsWith("/SMS")) {
								
								
								strLocalAbsPath = Utility.getLocalPath("Restore/SMS" ,context);
								
								insertContactsToDownloadTable(filename, filepath, strLocalAbsPath,"");
								
								continue;
							}

							// The category folder is removed from the front, so
							// "/Photos/DCIM/Camera" becomes "/DCIM/Camera". Under "/Apps" the path
							// is kept as it is.
							if (strCloudRelativePath.startsWith("/Photos")) {

							

								strLocalAbsPath = strCloudRelativePath.replaceFirst("/Photos", ""); 
								
							} else if (strCloudRelativePath.startsWith("/Videos")) {

								

								strLocalAbsPath = strCloudRelativePath.replaceFirst("/Videos", "");

							} else if (strCloudRelativePath.startsWith("/Music")) {

								
								
								strLocalAbsPath = strCloudRelativePath.replaceFirst("/Music", "");

							} else if (strCloudRelativePath.startsWith("/Apps")) {

							} else if (strCloudRelativePath
									.startsWith("/Other Files/")) {


								// filename2 already lacks the size suffix. If it still contains a
								// "_", the name is cut before that "_" and the text after it
								// replaces filesize.
								int lastIndex = filename2.lastIndexOf("_");

								if (lastIndex != -1) {

									filename = filename2.substring(0,
											filename2.lastIndexOf("_"))
											+ "."
											+ extension;

									filesize = filename2.substring(filename2
											.lastIndexOf("_") + 1);
								}
								
								strLocalAbsPath = strCloudRelativePath.replaceFirst("/Other Files", "");

							}

										
							boolean isFileAlreadyRestored = false;

							// A path already under the secondary root is moved onto the internal
							// root only on KitKat and later. On older releases it stays on the SD
							// card.
							if (!extSdPath.equals("")
									&& strLocalAbsPath.startsWith(extSdPath)) {
								

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
									if (strLocalAbsPath.equals("/Apps"))
										strLocalAbsPath = intSdPath + strLocalAbsPath;

									else {
										strLocalAbsPath = strLocalAbsPath
												.substring(1);

										strLocalAbsPath = strLocalAbsPath
												.substring(strLocalAbsPath
														.indexOf("/"));
										strLocalAbsPath = intSdPath
												+ strLocalAbsPath;

									}
									
								}
							}else if (!strLocalAbsPath.startsWith(intSdPath)) {
								if (strLocalAbsPath.equals("/Apps")) {
									strLocalAbsPath = intSdPath + strLocalAbsPath;
								} else {
									strLocalAbsPath = strLocalAbsPath
											.substring(1);

									strLocalAbsPath = strLocalAbsPath
											.substring(strLocalAbsPath
													.indexOf("/"));
									strLocalAbsPath = intSdPath
											+ strLocalAbsPath;

								}

							}

							// The renamed file must still be a plain name, and its canonical path
							// must lie inside one of the two storage roots.
							if (!isPlainFileName(filename)
									|| !isInsideStorage(strLocalAbsPath, filename))
								continue;
							
							// The sizes are compared as strings. A match marks the file as already
							// restored. A mismatch tries the next incremented name, starting from
							// i = 1, until a free name or a same-size file is found.
							int i=1;
							while (true) {
								File file = new File(strLocalAbsPath + File.separator + filename);

								if (!file.exists()) {
									break;
								} else {
									if (Utility.getFileSize(strLocalAbsPath + File.separator + filename).equalsIgnoreCase(filesize)) {

										isFileAlreadyRestored = true;
										totalFilesAlreadyRestored++;
										break;

									}
									// Same name but different size - try incremental naming
									filename = Utility.getFileNameForDownloadIncrementalCheck(filename , i);
									i++;
								}

							}

							

							if (isFileAlreadyRestored)
								continue;

							String filetype = Utility
									.getMimeTypeFromExtension(filename);

							// Only a pending "new" row for the same source blocks the insert. Rows
							// in other statuses do not.
							boolean checkflag = checkDownloadFileExists(context,
									filepath, "new");

							if (!checkflag) {
								insertDataToDownloadTable(filename, filepath,
										strLocalAbsPath, filetype);
							}

						}

					} catch (MalformedURLException e) {

						e.printStackTrace();
					} catch (SmbException e) {

						e.printStackTrace();
					} catch (Exception ex) {

						ex.printStackTrace();
					}

				} while (cursor.moveToNext());

			}
		

        }catch(Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
	}
	
	/**
	 * Returns true only for a non-empty single path component, with neither "/" nor "\".
	 */
	private boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && !name.equals(".")
				&& !name.equals("..") && name.indexOf('/') == -1
				&& name.indexOf('\\') == -1;
	}

	/**
	 * Both paths are canonicalised, so ".." and symbolic links are resolved before the prefix
	 * test. The separator is appended so that a sibling such as "/storage/emulated/01" does not
	 * match "/storage/emulated/0". Empty roots are skipped, and an IOException gives false.
	 */
	private boolean isInsideStorage(String dirPath, String name) {
		try {
			String target = new File(dirPath, name).getCanonicalPath();
			String[] bases = { intSdPath, extSdPath };
			for (String base : bases) {
				if (base == null || base.equals(""))
					continue;
				String root = new File(base).getCanonicalPath();
				if (target.startsWith(root + File.separator))
					return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The same dedup rule applies as for ordinary files, but there is no size check and no
	 * collision renaming.
	 */
	private void insertContactsToDownloadTable(String filename, String filepath, String localDrivePath, String filetype){
 
		boolean checkflag = checkDownloadFileExists(context,
				filepath, "new");

		if (!checkflag) {
			insertDataToDownloadTable(filename, filepath,
					localDrivePath, filetype);
 
		}
	}

	/**
	 * Each job is written with status "new", the share path as source and the destination folder.
	 * Failures are printed and the job is dropped.
	 */
	private void insertDataToDownloadTable(String filename, String filepath,
			String localDrivePath, String filetype) {
		try {
			ContentValues fileValues = new ContentValues();

			fileValues.put("filename", filename);
			
			fileValues.put("localbackupdownloaddestfilepath",
					localDrivePath);
			fileValues.put("localbackupdownloadfilestatus", "new");
			fileValues.put("localbackupdownloadsrcfilepath", filepath);
			fileValues.put("localbackupdownloadfiletype",
					filetype);
			new LocalBackupDownloadInfoDB(context).insertDownloadInfo(fileValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any exception from the lookup is swallowed, and the result is false, so the caller goes on
	 * to insert.
	 */
	public boolean checkDownloadFileExists(Context context, String srcfile,
			String filestatus) {
		boolean flag = false;

		LocalBackupDownloadInfoDB cdinfoObj = new LocalBackupDownloadInfoDB(
				context);
		try {

			flag = cdinfoObj.isFilePresent(srcfile, filestatus);

		} catch (Exception ex) {

		}

		return flag;
	}

	/**
	 * Returns the primary external storage root, which is used as the internal root for
	 * destinations.
	 */
	public String getRootDirectoryOfDevice() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * The Environment2 library is asked first. On KitKat and later, the first entry of the
	 * SECONDARY_STORAGE environment variable takes precedence when it names an existing directory.
	 * "" means no secondary storage.
	 */
	public String getSecondaryExternalPath() {

		Environment2.updateDevices();

		String dirSecondaryStorage = "";

		try {
			dirSecondaryStorage = Environment2
					.getSecondaryExternalStorageDirectory().getAbsolutePath();
		} catch (NoSecondaryStorageException ex) {

		}

		if (dirSecondaryStorage.equals("")) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

				// Example: "/storage/sdcard1:/storage/usbotg" is cut at the first ":" to give
				// "/storage/sdcard1".
				dirSecondaryStorage = System.getenv("SECONDARY_STORAGE");
				if (dirSecondaryStorage != null
						&& dirSecondaryStorage.contains(":"))
					dirSecondaryStorage = dirSecondaryStorage.substring(0,
							dirSecondaryStorage.indexOf(":"));

				if (dirSecondaryStorage != null
						&& (new File(dirSecondaryStorage).exists())) {

					return dirSecondaryStorage;
				}

			}

			return "";
		} else {
			// When the library found a path, an existing path from the environment variable still
			// replaces it on KitKat and later. Otherwise the library's path is returned.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

				String envSecondaryStorage = System.getenv("SECONDARY_STORAGE");
				if (envSecondaryStorage != null
						&& envSecondaryStorage.contains(":"))
					envSecondaryStorage = envSecondaryStorage.substring(0,
							envSecondaryStorage.indexOf(":"));

				if (envSecondaryStorage != null
						&& (new File(envSecondaryStorage).exists())) {

					return envSecondaryStorage;
				}

			} else {

				// Below KitKat, the library's path is used only if it reports the storage as
				// available; otherwise "" is returned.
				Environment2.updateDevices();

				try {
					if (!Environment2.isSecondaryExternalStorageAvailable())
						return "";
				} catch (NoSecondaryStorageException e) {
					return "";
				}
			}

			return dirSecondaryStorage;

		}

	}

}
