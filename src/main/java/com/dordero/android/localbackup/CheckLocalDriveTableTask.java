/*
 * Walks an SMB share from a root path and records the visible, non-temporary files it finds in the
 * local drive table, with a size taken from each file's name. The constructors read the share
 * credentials and the account name from shared preferences. doInBackground runs the recursive
 * walk, and onPostExecute hands the path lists the task was built with to the callback. The walk
 * reads only rootpath; the task itself never changes the lists.
 */
package com.dordero.android.localbackup;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.interfaces.CheckLocalDriveTableTaskInterface;
import com.dordero.android.idriveonline.util.AsyncTask;

import java.net.MalformedURLException;
import java.util.ArrayList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

public class CheckLocalDriveTableTask extends
AsyncTask<Void, Void, Void> {

	private ArrayList<String> folderPaths = null;
	private ArrayList<String> filePaths = null;
	private boolean isfolder = false;
	private Context context = null;
	CheckLocalDriveTableTaskInterface checkLocalDriveTableTaskInterface = null;

	String username = "";
	String password = "";
	String idriveusername = "";
	String rootpath = "";

	/**
	 * Share credentials fall back to "admin" with an empty password when the preferences hold
	 * none; the account name falls back to empty.
	 */
	public CheckLocalDriveTableTask(ArrayList<String> folderPaths,
			ArrayList<String> filePaths, Context context,
			CheckLocalDriveTableTaskInterface checkLocalDriveTableTaskInterface,
			String rootpath) {
		this.folderPaths = folderPaths;
		this.filePaths = filePaths;
		this.context = context;
		this.checkLocalDriveTableTaskInterface = checkLocalDriveTableTaskInterface;
		this.rootpath = rootpath;
		SharedPreferences settings = context.getSharedPreferences(
				"IDrivePrefFile", 0);
		username = settings.getString("wifidevice_username", "admin");
		password = settings.getString("wifidevice_password", "");
		idriveusername = settings.getString("username", "");
		

	}

	/**
	 * Only one list field is set, chosen by isfolder, and onPostExecute later uses that flag to
	 * pick the single-list callback.
	 */
	public CheckLocalDriveTableTask(ArrayList<String> folderPathsOrFilePaths,
			boolean isfolder, Context context,
			CheckLocalDriveTableTaskInterface checkLocalDriveTableTaskInterface,
			String rootpath) {
		if(isfolder)
			this.folderPaths = folderPathsOrFilePaths;
		else 
			this.filePaths = folderPathsOrFilePaths;
			
		this.isfolder = isfolder;
		this.context = context;
		this.checkLocalDriveTableTaskInterface = checkLocalDriveTableTaskInterface;
		this.rootpath = rootpath;
		SharedPreferences settings = context.getSharedPreferences(
				"IDrivePrefFile", 0);
		username = settings.getString("wifidevice_username", "admin");
		password = settings.getString("wifidevice_password", "");
		idriveusername = settings.getString("username", "");
		

	}

	@Override
	protected Void doInBackground(Void... params) {
		insertFolderToDB();

		return null;

	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		// Both lists are non-null only when the first constructor was given two non-null lists;
		// otherwise isfolder says which single list was filled.
		if(folderPaths!=null && filePaths !=null)
			checkLocalDriveTableTaskInterface.onCheckLocalDriveTableTaskCompleted(folderPaths, filePaths);
		else if(isfolder)
			checkLocalDriveTableTaskInterface.onCheckLocalDriveTableTaskCompleted(folderPaths, isfolder);
		else 
			checkLocalDriveTableTaskInterface.onCheckLocalDriveTableTaskCompleted(filePaths,isfolder);
		
	}

	public void insertFolderToDB() {

		// With a null root nothing is walked, but completion is still reported.
		if (rootpath != null) {
			browseDirectory(rootpath);
		}
	
	}

	public void browseDirectory(String remotePath) {

		SmbFile smbFile = null;

		// The domain is null, so only the user name and password are sent.
		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null,
				username, password);

		// jcifs reports directory names with a trailing "/", which is why the excluded thumbnail
		// folder name ends in one.
		SmbFileFilter fileFilter = new SmbFileFilter() {

			@Override
			public boolean accept(SmbFile file) throws SmbException {

				if (file.isDirectory() && !file.isHidden()
						&& !file.getName().equalsIgnoreCase("idrive.thumbs/")) {
					return true;
				}
				return false;
			}
		};

		// Hidden files, a file named exactly "temp" (any case), and names ending in ".temp" are
		// not recorded.
		SmbFileFilter fileOnlyFilter = new SmbFileFilter() {

			@Override
			public boolean accept(SmbFile file) throws SmbException {

				if (file.isFile() && !file.isHidden()
						&& !file.getName().equalsIgnoreCase("temp")
						&& !file.getName().endsWith(".temp")) {
					return true;
				}
				return false;
			}
		};

		try {
			// jcifs treats a URL as a directory only when it ends in "/", and listFiles needs
			// that.
			if (!remotePath.endsWith("/"))
				remotePath += "/";

			smbFile = new SmbFile(remotePath, auth);
		} catch (MalformedURLException e) {

			// After a malformed URL, smbFile stays null and the block below does nothing.
			e.printStackTrace();
		}
		
		try {
			// Subfolders are walked depth-first before this folder's files are recorded. An
			// SmbException from this folder abandons the rest of it, while each recursive call
			// catches its own.
			if (smbFile != null
					&& (smbFile.isDirectory() )) {
				SmbFile[] smbSubFolders = smbFile.listFiles(fileFilter);
				SmbFile[] smbFiles = smbFile.listFiles(fileOnlyFilter);

				if (smbSubFolders != null) {
					for (int i = 0; i < smbSubFolders.length; i++) {
						browseDirectory(smbSubFolders[i].getCanonicalPath());
					}
				}

				if (smbFiles != null && smbFiles.length > 0) {

					for (int i = 0; i < smbFiles.length; i++) {
						String filePath = smbFiles[i].getCanonicalPath();

						// Stored file names carry the size after the last underscore
						String strFileName = smbFiles[i].getName();
						// Example: "photo_2048.jpg" becomes "photo_2048" and then gives "2048".
						// With no "_", the size stays "0". With no ".", the whole name is
						// searched, so "x_12" gives "12".
						String strFileSize = "0";
						if (strFileName.lastIndexOf(".") != -1)
							strFileName = strFileName.substring(0,
									strFileName.lastIndexOf("."));
						if (strFileName.lastIndexOf("_") != -1)
							strFileSize = strFileName.substring(strFileName
									.lastIndexOf("_") + 1);

						insertDataToLocalDriveTable(filePath,strFileSize,idriveusername);
						
						
					}
				}
			}

		} catch (SmbException e) {
			e.printStackTrace();
		} 
		

	}

/**
 * Each row opens a new LocalDriveInfoDB. A failure is printed and the walk goes on with the next
 * file.
 */
private void insertDataToLocalDriveTable(String filepath, String filesize,String uname) {
		try {
			ContentValues fileValues = new ContentValues();
			fileValues.put("localdrivefilepath",
					filepath);
			fileValues.put("localdrivefilesize",
					filesize);
			
			new LocalDriveInfoDB(context).insertFileInfo(fileValues,uname);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
