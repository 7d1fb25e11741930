package com.dordero.android.idriveonline.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.widget.Toast;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.download.DownloadInfoDB;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class implements the background tasks for the insertion of list of files
 * not yet in media into the download table
 * 
 * @{link AsyncTask}
 * 
 */
public class DownloadFilesInsertionTask extends AsyncTask<String, Void, String> {

	/**
	 * Static, so it is shared by all instances. Every run resets it to false before inserting.
	 */
	public static boolean isCancelled = false;

	Context myCon = null;
	private ArrayList<String> filePath = null;
	private List<HashMap<String, String>> fileDetails = null;
	
	DownloadProcessInterface activity;

	DownloadInfoDB downloadInfo = null;

	private String result;
	
	private Handler handler ;

	// Constructor for DownloadFilesInsertionTask

	public DownloadFilesInsertionTask(final Context context,
			DownloadProcessInterface activity,
			List<HashMap<String, String>> fileDetails) {
		this.activity = activity;
		myCon = context;
		this.fileDetails = fileDetails;
	}

	@Override
	protected String doInBackground(final String... params) {
		if (isCancelled()) {
			isCancelled = true;
			filePath.clear();
		}
		isCancelled = false;

		// The insertion runs only while no result is cached on this instance.
		if (result == null) {
			result = insertDataToDownloadTableForList();
		}

		return result;
	}

	@Override
	 protected void  onPreExecute(){
		 super.onPreExecute();
 		 // Handler() binds to the Looper of the thread that runs onPreExecute. The toast posted
 		 // later therefore runs there and not on the worker thread.
 		 handler = new Handler();
	}

	protected void onPostExecute(final String result) {

		super.onPostExecute(result);

		if (activity != null) {
			activity.onDownloadProcessCompleted(result);
		}

	}
 
 
	/**
	 * This method inserts data to download info table.
	 * 
	 * @return (String.)
	 */

	private String insertDataToDownloadTableForList() {
 
		// Counts images and videos already in MediaStore. These are not queued and are reported
		// together in one toast.
		int existingCount = 0;
		for (final HashMap<String, String> item : fileDetails) {
				
			String deviceName = item.get("device_name");
			String fileName_path = item.get("filepath");
			String referenceFolder = item.get("parentpath");
			String filename = item.get("filename");
			
			// Built before the device prefix is added, so the local target folder never includes
			// the device name.
			String realReferenceFolder = Utility.getRootDownloadPath(myCon)
					+ referenceFolder;
			
			final String strVersion = item.get("version");
			String strLMD = item.get("lmd");
			String strFlSize = item.get("size");
			final String strDevice_id = item.get("device_id");
			String chkSum = item.get("chk");
			
			// On a dedup server, stored paths get the device folder. For example, "Pixel" with
			// "/DCIM/a.jpg" gives "/Pixel/DCIM/a.jpg". An empty device name is resolved from the
			// device id.
			if (Utility.isDedubServer(myCon).equalsIgnoreCase("yes") ){
				if(deviceName.isEmpty()){
					String sharedDownloadedDeviceName=Utility.getDeviceFolderName(strDevice_id, DeviceList.getDeviceList(myCon));
					fileName_path = "/"+sharedDownloadedDeviceName +fileName_path;
					referenceFolder ="/"+sharedDownloadedDeviceName +referenceFolder;
				}else{
					
					fileName_path = "/"+deviceName +fileName_path;
					referenceFolder ="/"+deviceName +referenceFolder;
				}
			}
			

			boolean isMediaAvailable = false;
			String mediaType;
			String mimeType = Utility.getMimeTypeFromExtension(filename);

			if (mimeType.contains("image")) {

				isMediaAvailable = isPhotoExistInMedia(filename, strFlSize,
						chkSum);

				mediaType = "image";

				if (isMediaAvailable) {
					existingCount++;
				}

			} else {

				// Files that are neither image nor video are skipped; they are neither counted nor
				// queued.
				if (!mimeType.contains("video")) {
					continue;
				}

				isMediaAvailable = isVideoExistInMedia(filename, strFlSize);
				mediaType = "video";

				if (isMediaAvailable) {
					existingCount++;

				}
			}

			if (!isMediaAvailable) {

				// The insert helper reads this list by position, so the order must stay fixed. The
				// filename fills both slot 0 and slot 7.
				ArrayList<String> fileinfo = new ArrayList<String>();

				fileinfo.add(0, filename);
				fileinfo.add(1, referenceFolder);
				fileinfo.add(2, strVersion);
				fileinfo.add(3, "new");
				fileinfo.add(4, fileName_path);
				fileinfo.add(5, mediaType);
				fileinfo.add(6, "0");
				fileinfo.add(7, filename);
				fileinfo.add(8, strLMD);
				fileinfo.add(9, strDevice_id);

				// Skips an entry already queued with the same path, version and device, so
				// repeated runs add no duplicate rows.
				boolean isFileExit = checkDownloadFileExists(myCon,
						fileName_path, strVersion, "0", strDevice_id);

				if (!isFileExit) {
					insertDataToDownloadTable(realReferenceFolder, fileinfo);
				}

			}

		}

		if(existingCount>0){
			final String strToastMsg = existingCount+" "+myCon.getResources().getString(
					R.string.FILES_ALREADY_RESTRORED);
				
			
			handler.post(new Runnable() {
				
				
				@Override
				public void run() {
					
					Toast.makeText(myCon,strToastMsg,
							Toast.LENGTH_LONG).show();
					
				}
			});
		
			
		}

		return "SUCCESS";

	}

	/**
	 * This purpose of this method is to check whether particular file exist in
	 * the download table
	 * 
	 * @param filePath
	 *            (String.)
	 * @param context
	 *            (Context)
	 * 
	 * @return (boolean.)
	 */

	private boolean checkDownloadFileExists(Context context, String filePath,
			String version, String isfolder, String strDeviceId_forshare) {

		boolean isFileExists = false;

		// Created once and reused for every item in the batch.
		if (downloadInfo == null) {
			downloadInfo = new DownloadInfoDB(context);
		}

		try {
			// A failed lookup counts as absent, so the file is still queued.
			isFileExists = downloadInfo.isFilePresent_Share(filePath, version,
					strDeviceId_forshare);
		} catch (Exception e) {

		}

		return isFileExists;
	}

	/**
	 * This purpose of this method is insert data to download table
	 * 
	 * @param realReferenceFolder
	 *            (String.)
	 * @param fileinfo
	 *            (ArrayList)
	 */

	private void insertDataToDownloadTable(String realReferenceFolder,
			ArrayList<String> fileinfo) {

		try {
			// Insert failures are ignored; the batch continues and still returns SUCCESS.
			Utility.insertDataToDownldTable(fileinfo, myCon,
					realReferenceFolder);
		} catch (Exception e) {

		}

	}

	/**
	 * This method ia used for check whether photo exist in the media store
	 * 
	 * @param params
	 *            (String)
	 * @return (boolean)
	 */
	public boolean isPhotoExistInMedia(String... params) {
		// params are name, size and an optional second value, which is tried as an alternate size.
		boolean isImageExist = false;
		Cursor cursor = null;
		try {

			String[] projection = { BaseColumns._ID, MediaColumns.DATA };
			final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			String whereClause;
			// With a usable third value, either size matches. "NA" or an empty value falls back to
			// the single-size query.
			if (params.length == 3 && !params[2].equals("")
					&& !params[2].equalsIgnoreCase("NA")) {

				// "%/a.jpg" matches any path ending in "/a.jpg", so the same name in any folder
				// counts when the size also matches. A non-numeric size throws, is caught and
				// returns false.
				whereClause = MediaColumns.DATA
						+ " LIKE "
						+ DatabaseUtils.sqlEscapeString("%/" + params[0])
						+ " AND ("
						+ MediaColumns.SIZE
						+ " = "
						+ Long.parseLong(params[1])
						+ " OR "
						+ MediaColumns.SIZE
						+ " = "
						+ Long.parseLong(params[2])
						+ ")";
			} else {

				whereClause = MediaColumns.DATA
						+ " LIKE "
						+ DatabaseUtils.sqlEscapeString("%/" + params[0])
						+ " AND " + MediaColumns.SIZE + " = "
						+ Long.parseLong(params[1] + "");
			}

			cursor = myCon.getContentResolver().query(contentUri, projection,
					whereClause, null, null);
			// Any single matching row is enough to treat the photo as already present.
			if (cursor != null && cursor.getCount() > 0) {
				isImageExist = true;
			}

			return isImageExist;

		} catch (Exception e) {
			e.printStackTrace();
			return isImageExist;
		} finally {

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		}

	}

	/**
	 * This method ia used for check whether video exist in the media store
	 * 
	 * @param name
	 *            (String)
	 * @param size
	 *            (String)
	 * @return (boolean)
	 */
	public boolean isVideoExistInMedia(String name, String size) {
		boolean isVideoExist = false;
		Cursor cursor = null;
		try {

			String[] projection = { BaseColumns._ID, MediaColumns.DATA };
			final Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

			String whereClause;
			// Same matching rule as for photos: the name is matched as a path suffix and the size
			// must match exactly.
			whereClause = MediaColumns.DATA
					+ " LIKE "
					+ DatabaseUtils.sqlEscapeString("%/" + name)
					+ " AND "
					+ MediaColumns.SIZE
					+ " = "
					+ Long.parseLong(size + "");

			cursor = myCon.getContentResolver().query(contentUri, projection,
					whereClause, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				isVideoExist = true;
			}
			return isVideoExist;

		} catch (Exception e) {
			e.printStackTrace();
			return isVideoExist;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

}
