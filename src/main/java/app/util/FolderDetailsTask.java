/*
 * Runs a server file search on a background thread. It then compares the server's per-path
 * checksums with local photos, videos, audio and other storage files to count how many are not yet
 * backed up. doInBackground calls runSearch, which posts the search through openSearchConnection
 * and parses the reply. On SUCCESS it walks each media source, records gallery rows and writes the
 * not-protected counts to shared preferences before broadcasting dashboard updates. runSearch
 * returns the server message or an error string, and onPostExecute branches on that text: it may
 * wipe account data and show a toast, or fetch the server address again on a new thread and start
 * a fresh task.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;

import app.upload.UtilityWorkManager;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Takes String parameters and yields a String result, but doInBackground ignores the parameters,
 * so callers may execute it with none.
 */
public class FolderDetailsTask extends BackgroundTask<String, Void, String> {

	/**
	 * Prefix used in the per-category count log lines.
	 */
	private final String logTag;
	
	Context context;
	/**
	 * Set in doInBackground to the same value that is returned, and read in onPostExecute for the
	 * "INVALID USER" check; it stays null until doInBackground finishes.
	 */
	String searchResult;
	private HashMap<String, String> resultMap;
		
	public FolderDetailsTask(Context ctx){
		logTag = "FolderDetailsTask ";
		context = ctx;
	}

	/**
	 * Builds a form body, posts it over HTTPS and returns the response stream, which the caller
	 * must close. Certificate or key-store failures while building the SSL factory become an
	 * IOException with a localized message. Every IOException is logged and rethrown with its own
	 * message, or with the generic connection message when it has none.
	 */
	private InputStream openSearchConnection(String serverAddress, String username, String password, String startnum, String pattern, String dedup, String deviceId)
			throws IOException {
        String deviceIdentifier = AppUtils.getDeviceIdentifier(context);
		try {
			String params = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8")
					+ "&searchkey=" + URLEncoder.encode(pattern, "UTF-8");
			// With dedup "yes" the search covers five shared root folders and sends device_id;
			// otherwise each folder is prefixed with the local device identifier and no device_id
			// is sent. URLEncoder turns "/Other Files/" into "%2FOther+Files%2F", so slashes and
			// spaces are always encoded.
			if (dedup.equalsIgnoreCase("yes")) {
				params = params+ "&p=" + URLEncoder.encode("/Photos/", "UTF-8")
						+"&p=" + URLEncoder.encode("/Videos/", "UTF-8")
						+"&p=" + URLEncoder.encode("/Music/", "UTF-8")
						+"&p=" + URLEncoder.encode("/Apps/", "UTF-8")
						+"&p=" + URLEncoder.encode("/Other Files/", "UTF-8");
				params = params + "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
			} else {
				params = params+ "&p=" + URLEncoder.encode("/" + deviceIdentifier + "/Photos/", "UTF-8")
						+"&p=" + URLEncoder.encode("/" + deviceIdentifier + "/Videos/", "UTF-8")
						+"&p=" + URLEncoder.encode("/" + deviceIdentifier + "/Music/", "UTF-8")
						+"&p=" + URLEncoder.encode("/" + deviceIdentifier + "/Apps/", "UTF-8")
						+"&p=" + URLEncoder.encode("/" + deviceIdentifier + "/Other Files/", "UTF-8");
				}
			try {
				URL url = new URL(serverAddress);
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				// The factory comes from AppUtils; its checked certificate and key exceptions are
				// caught below and turned into an IOException.
				conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        		conn.setRequestProperty("Accept-Encoding", "gzip");
        		conn.setRequestProperty("User-Agent", "CloudBackup-Android("+AppUtils.getVersionName(context)+")");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);

				// The body must be written and closed before getInputStream, which sends the
				// request and throws an IOException for an error status, so the response code
				// logged below is only seen for non-error replies.
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				// writeBytes keeps only the low byte of each char, which loses nothing here
				// because URL-encoded text is plain ASCII.
				wr.writeBytes(params);
				wr.flush();
				wr.close();

				InputStream in = conn.getInputStream();

				int responseCode = conn.getResponseCode();
				 AppLogger.appendLog(context, "FoderDetailsTask response status code :: "+responseCode);

				// Accept-Encoding was set by hand, so the stream is unwrapped here only when the
				// server reports gzip; any other encoding is returned unchanged.
				String contentEncoding = conn.getContentEncoding();
				if (contentEncoding!=null && contentEncoding.equalsIgnoreCase("gzip"))
				{
					in = new GZIPInputStream(in);
				}
				return in;
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
		} catch (IOException e) {
			// This also catches the IOException thrown just above for certificate failures, so
			// that localized message is logged and passed on unchanged.
			AppLogger.appendLog(context.getApplicationContext(), "Exception in FolderDetailsTask 6------>> OpenHttpConnectionForSearch() ---> "+ AppUtils.stackTraceToString(e));
			String message = e.getMessage();
			if (message != null) {
				throw new IOException(message);
			} else {
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
			}
		}
	}

	/**
	 * Starts a new task on the shared executor with no parameters. The new task reads the server
	 * name from preferences again, so it uses whatever address is stored when it runs.
	 */
	private void retryWithNewAddress(Context context) {
		 AppLogger.appendLog(context, "Calling FolderDetailsTask again after getting new server address...");
		new FolderDetailsTask(context).executeOnExecutor(BackgroundTask.EXECUTOR);
	}
	/**
	 * Returns the parsed server message, the parser's error text on ERROR, a connection or
	 * maintenance message on IOException, or the last value of message when another exception
	 * escapes. That last value is null before parsing and the response text after it.
	 */
	private String runSearch()
	{
		String message = null;
		InputStream in = null;
		// Credentials come from AppPrefs.getPreferences, while all counts are written to the file
		// named by getPrefsName. That file is also where the combined photo and video total is
		// read back below.
		SharedPreferences mSharedPreferences = AppPrefs.getPreferences();
		SharedPreferences.Editor spEditor = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE).edit();

		resultMap = new HashMap<String, String>();
		String username = mSharedPreferences.getString("username", "");
		String password = mSharedPreferences.getString("password", "");
		String serverAddress = mSharedPreferences.getString("servername", "");
		String dedup = mSharedPreferences.getString("dedup", "no");
		String deviceId = mSharedPreferences.getString("device_id_byserver", "");
		String deviceIdentifier      = AppUtils.getDeviceIdentifier(context);
		
		String searchUrl = "https://"+serverAddress+"/sc/evs/searchFiles";
		AppLogger.appendLog(context, "Search API called FolderDetailsTask");
		try
		{
	    	in = openSearchConnection(searchUrl, username, password, "0", "*", dedup, deviceId);
	    	String responseMessage = null;
	    	ResponseParser responseParser = null;
	    	if (in != null) 
	    	{
	    		// The parser consumes the whole stream; its message decides which branch below
	    		// runs.
	    		responseParser = new ResponseParser(26, this.context.getApplicationContext());
	    		responseParser.parseChecksums(in);
	    		responseMessage = responseParser.getMessage();
	    	}
	    	else 
	    	{
	    		message = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
	    		return message;
	    	}
	    	message = responseMessage;
	    	
	    	AppLogger.appendLog(this.context.getApplicationContext(), "FolderDetailsTask API response :: "+responseMessage);
	    	if (responseMessage.equalsIgnoreCase("SUCCESS")) 
	    	{
	    		Cursor cursor = null;
	    		// Deleting Gallery table data; failures are ignored
	    		try
	    		{
	    			// Clearing the gallery table first means the rows recorded by the passes below
	    			// reflect only this scan.
	    			this.context.getContentResolver().delete(MyIDriveOnlineProvider.galleryImagesPathInfoUri,null,null);
	    		}
	    		catch (Exception e)
	    		{
	    		}

		    	// Path-to-checksum maps from the response; the other-files pass looks paths up in
		    	// lower case.
		    	HashMap<String, String> checkSumByPath = responseParser.getChecksumByPath();
		    	HashMap<String, ArrayList<String>> checkSumListByPath=responseParser.getChecksumListsByPath();
	
		    	// One ContentValues is shared by every recordGalleryItem call in the image, video
		    	// and music passes. If the image query throws before it is created, the later
		    	// passes receive null.
		    	ContentValues valueForGalleryTable = null;
	
	    		try
	    		{
					cursor = BackupUtility.queryImagesCursor(context.getApplicationContext());
	    			valueForGalleryTable = new ContentValues();
	
	    			int imagesFilesCountNotProtected = 0;
	    			int uploadedImagesFilesCountFromUploadedGalleryTable = 0;
			    	if (cursor != null) 
			    	{
			    		// An empty cursor stores "0" and saves 0 as the dashboard totals.
			    		if (cursor.getCount() == 0) 
			    		{
			    			spEditor.putString("photoscountnotprotected", "0");
			    			spEditor.apply();
			    			// Dashboard totals are overwritten from local counts only when
			    			// hasUploadedFiles finds no upload-category rows of types 1 or 2.
			    			if (!hasUploadedFiles(context)) {
			    				BackupUtility.saveTotalPhotosCount(context, 0);
			    				BackupUtility.saveOtherUploadsPhotosCount(context, 0);
			    			}
			    		}
			    		else 
			    		{
			    			cursor.moveToFirst();
			    			// The loop reads the current row first and stops when moveToNext
			    			// fails, which is correct only because the empty-cursor case was
			    			// handled above.
			    			while (true) 
			    			{
			    		    	String folderName = cursor.getString(cursor.getColumnIndex("bucket_display_name"));
				    			String filePath = cursor.getString(cursor.getColumnIndex("_data"));
				    			String imgId = cursor.getString(cursor.getColumnIndex("_id"));
			    				String fileSize = null;
								// fileSize carries either the real file length or a thumbnail
								// hash, depending on the backup approach, and recordGalleryItem
								// receives whichever one was chosen.
								if (AppUtils.isNewBackupApproach(context)) {
									fileSize = AppUtils.getFileLength(filePath);
								}
								else {
									fileSize = ThumbnailUtils.getThumbnailHash(context, filePath, imgId, "image");
								}
				    			// Takes the text after the last "/"; a path with no slash gives
				    			// lastIndexOf -1, so the whole path becomes the name.
				    			String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
				    			String mimetype = AppUtils.getMimeType(fileName);
				    			UtilityWorkManager.recordGalleryItem(checkSumByPath, context, filePath, fileName, dedup, deviceIdentifier, folderName, valueForGalleryTable, mimetype, fileSize, checkSumListByPath);
								// An item counts as not protected when no gallery entry exists for
								// it after recording. Ten images with three lacking entries store
								// "3".
								if(!UtilityWorkManager.hasGalleryEntry(context, filePath, fileName, folderName)){
				    				imagesFilesCountNotProtected++;
				    			}
	
			    				if (!cursor.moveToNext())
			    					break;
			    			}
			    			// The uploaded count for category 1 is only logged here; the stored
			    			// value is the not-protected count.
			    			uploadedImagesFilesCountFromUploadedGalleryTable = UtilityWorkManager.countUploadedInCategory(context, 1);

	
			    	    	AppLogger.appendLog(context.getApplicationContext(), logTag + " -> getSearchResultFromServer()  ------>>  Local Gallery Photos Cursor Count -> "
			    	    			+ cursor.getCount()
			    	    			+ " :: uploadedImagesFilesCountFromUploadedGalleryTable -> "
			    	    			+ uploadedImagesFilesCountFromUploadedGalleryTable
			    	    			+ " :: notProtectedPhotosCount -> " + imagesFilesCountNotProtected);
	
			    			spEditor.putString("photoscountnotprotected", String.valueOf(imagesFilesCountNotProtected));
			    			spEditor.apply();

							if (!hasUploadedFiles(context)) {
								BackupUtility.saveTotalPhotosCount(context, imagesFilesCountNotProtected);
								BackupUtility.saveOtherUploadsPhotosCount(context, imagesFilesCountNotProtected);
							}
			    		}
			    	}
	    		}
	    		catch (Exception e1) 
	    		{
	    			// Any failure in the image pass is logged and the video pass still runs; the
	    			// cursor is closed in finally either way.
	    			e1.printStackTrace();
	    			AppLogger.appendLog(context.getApplicationContext(), "Exception in FolderDetailsTask 1 photosCursor ------>> getSearchResultFromServer() ---> " + AppUtils.stackTraceToString(e1));
	    		}
	    		finally 
	    		{
	    			if (cursor != null)
	    				cursor.close();
				}

	    		Cursor videoCursor = null;
	    		try 
	    		{
	    			// The video pass repeats the image steps with the "video" thumbnail type,
	    			// separate preference keys and category 2.
	    			videoCursor = BackupUtility.queryVideosCursor(context.getApplicationContext());
			    	if (videoCursor != null) 
			    	{
			    		if (videoCursor.getCount() == 0) 
			    		{
			    			spEditor.putString("videoscountnotprotected", "0");
			    			spEditor.apply();
			    			if (!hasUploadedFiles(context)) {
			    				BackupUtility.saveTotalVideosCount(context, 0);
			    				BackupUtility.saveOtherUploadsVideosCount(context, 0);
			    			}
			    		}
			    		else 
			    		{
			    			videoCursor.moveToFirst();
			    			int videosFilesCountNotProtected = 0;
			    			int uploadedVideosFilesCountFromUploadedGalleryTable = 0;
	
			    			while (true)
			    			{
				    			String folderName = videoCursor.getString(videoCursor.getColumnIndex("bucket_display_name"));
				    			String filePath = videoCursor.getString(videoCursor.getColumnIndex("_data"));
								String imgId = videoCursor.getString(videoCursor.getColumnIndex("_id"));
				    			String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
				    			String fileSize = null;
								if (AppUtils.isNewBackupApproach(context)) {
									fileSize = AppUtils.getFileLength(filePath);
								}
								else {
									fileSize = ThumbnailUtils.getThumbnailHash(context, filePath, imgId, "video");
								}
	
				    			String mimetype = AppUtils.getMimeType(fileName);
				    			UtilityWorkManager.recordGalleryItem(checkSumByPath, context, filePath, fileName, dedup, deviceIdentifier, folderName, valueForGalleryTable, mimetype, fileSize, checkSumListByPath);
								if(!UtilityWorkManager.hasGalleryEntry(context, filePath, fileName, folderName)){
				    				videosFilesCountNotProtected++;
				    			}
	
			    				if (!videoCursor.moveToNext())
			    					break;
			    			}
				    	    uploadedVideosFilesCountFromUploadedGalleryTable = UtilityWorkManager.countUploadedInCategory(context, 2);
	
			    	    	AppLogger.appendLog(context.getApplicationContext(), logTag + " -> getSearchResultFromServer()  ------>>  Local Gallery Videos Cursor Count -> "
			    	    			+ videoCursor.getCount()
			    	    			+ " :: uploadedVideosFilesCountFromUploadedGalleryTable -> "
			    	    			+ uploadedVideosFilesCountFromUploadedGalleryTable
			    	    			+ " :: notProtectedVideosCount -> " + videosFilesCountNotProtected);
	
			    			spEditor.putString("videoscountnotprotected", String.valueOf(videosFilesCountNotProtected));
			    			spEditor.apply();

							if (!hasUploadedFiles(context)) {
								BackupUtility.saveTotalVideosCount(context, videosFilesCountNotProtected);
								BackupUtility.saveOtherUploadsVideosCount(context, videosFilesCountNotProtected);
							}
			    		}
			    	}
	    		}
	    		catch (Exception e1)
	    		{
	    			e1.printStackTrace();
	    			AppLogger.appendLog(context.getApplicationContext(), "Exception in FolderDetailsTask 2 videosCursor ------>> getSearchResultFromServer() ---> " + AppUtils.stackTraceToString(e1));
	    		}
				finally {
					if (videoCursor != null) {
						videoCursor.close();
					}
				}

				Cursor musicCursor = null;

				// When no uploads exist, the combined total is the sum of the two stored dashboard
				// counts; for example, 40 photos and 5 videos save 45.
				if (!hasUploadedFiles(context)) {
					SharedPreferences preferences = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
					int photcurrent_size = preferences.getInt("totalPhotosCountDashboard", 0);
					int video_current_size = preferences.getInt("totalVideosCountDashboard", 0);
					BackupUtility.saveTotalPhotosVideosCount(context, (photcurrent_size + video_current_size));
				}
				// Broadcast before the music and other-files passes, so the dashboard gets photo
				// and video numbers without waiting for them.
				AppUtils.broadcastDashboardUpdate(context, false);
				AppUtils.broadcastNewCaptureCount(context);

				try
				{
					musicCursor = BackupUtility.queryAudioCursor(context.getApplicationContext());
					if (musicCursor != null) 
					{
						if (musicCursor.getCount() == 0) 
						{
							spEditor.putString("musiccountnotprotected", "0");
							spEditor.apply();
						}
						else 
						{
							musicCursor.moveToFirst();
							int musicFilesCountNotProtected = 0;
							int uploadedMusicFilesCountFromUploadedGalleryTable = 0;
	
							while (true) 
							{
								String filePath = musicCursor.getString(musicCursor.getColumnIndex("_data"));
								String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
								String folderPath = filePath.substring(0, filePath.lastIndexOf("/"));
								// The album column serves as the folder name. Rows with a null
								// album are neither recorded nor counted, but they still appear in
								// the logged cursor count.
								String folderName = musicCursor.getString(musicCursor.getColumnIndex("album"));
	
								if (folderName != null) 
								{
									// Music uses the stored _size column rather than reading the
									// file length or a thumbnail hash.
									String fileSize = musicCursor.getString(musicCursor.getColumnIndex("_size"));
			
									UtilityWorkManager.recordGalleryItem(checkSumByPath, context, filePath, fileName, dedup, deviceIdentifier, folderName, valueForGalleryTable, "music", fileSize, checkSumListByPath);
			
									if(!UtilityWorkManager.hasGalleryEntry(context, filePath, fileName, folderName)){
										musicFilesCountNotProtected++;
									}
								}
								if (!musicCursor.moveToNext())
									break;
							}
							uploadedMusicFilesCountFromUploadedGalleryTable = UtilityWorkManager.countUploadedInCategory(context, 6);
	
							AppLogger.appendLog(context.getApplicationContext(), logTag
									+ "-> getSearchResultFromServer()  ------>>  Local Gallery Music Cursor Count -> "
									+ musicCursor.getCount()
									+ " :: uploadedMusicFilesCountFromUploadedGalleryTable -> "
									+ uploadedMusicFilesCountFromUploadedGalleryTable
									+ " :: notProtectedMusicCount -> " + musicFilesCountNotProtected);
	
							spEditor.putString("musiccountnotprotected", String.valueOf(musicFilesCountNotProtected));
							spEditor.apply();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					AppLogger.appendLog(context.getApplicationContext(), "Exception in FolderDetailsTask 3 musicCursor ------>> getSearchResultFromServer() ---> " + AppUtils.stackTraceToString(e));
				}
				finally
				{
					if (musicCursor != null) 
					{
						musicCursor.close();
					}
				}
	
				List<String> otherFilesPathList = new ArrayList<String>();
				// The list is filled in place by saveStoragePathsAndScan; an empty list leaves the
				// count at 0.
				BackupUtility.saveStoragePathsAndScan(context, otherFilesPathList);
				int otherFilesCountNotProtected = 0;
				for (int i = 0; i < otherFilesPathList.size(); i++) 
				{
					String filePath = otherFilesPathList.get(i);
					String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
					String folderPath = filePath.substring(0, filePath.lastIndexOf("/"));
					String fileSize = AppUtils.getFileLength(filePath);
					// The local signature is the string hash of lastModified + size + name. For
					// example, size "120", name "a.txt" and modified "1000" hash the text
					// "1000120a.txt".
					String fileNameLastModifiedConcat = fileSize + fileName;
					String fileLastModified = AppUtils.getLastModifiedString(filePath);
					String lastModifiedHash = String.valueOf((fileLastModified + fileNameLastModifiedConcat).hashCode());
	    	    	
	    	        String newFolderPath;
		    		// Builds the server-side path in the same shared or per-device layout used for
		    		// the search folders, with the storage root shortened by shortenStoragePath.
		    		if (dedup.equalsIgnoreCase("yes"))
					{
		    			newFolderPath = "/Other Files" + BackupUtility.shortenStoragePath(context, folderPath);
					}
					else
					{
						newFolderPath = "/" + deviceIdentifier + "/Other Files" + BackupUtility.shortenStoragePath(context,folderPath);
					}
		    		String newFilePath = newFolderPath+"/"+fileName;

		    		// A path absent from the server map, or present with a different signature,
		    		// counts as not protected.
		    		if (checkSumByPath.containsKey(newFilePath.toLowerCase())) 
		    		{
	    				if (!checkSumByPath.get(newFilePath.toLowerCase()).equalsIgnoreCase(lastModifiedHash)) {
	    					otherFilesCountNotProtected++;
	    				}
		    		}
		    		else {
		    			otherFilesCountNotProtected++;
		    		}
				}
				spEditor.putString("otherfilescountnotprotected", String.valueOf(otherFilesCountNotProtected));
				spEditor.apply();
				
				AppLogger.appendLog(context.getApplicationContext(), logTag
						+ "-> getSearchResultFromServer()  ------>>  Local Gallery Other Files Cursor Count -> "
						+ otherFilesPathList.size() + " :: notProtectedOtherFilesCount -> " + otherFilesCountNotProtected);

				// The API log entry is written only when the device is online and the server
				// returned at least one path.
				if (AppUtils.isNetworkConnected(context.getApplicationContext()))
				{
					if (checkSumByPath != null && checkSumByPath.size() != 0) 
					{
						AppUtils.logApiCall(context.getApplicationContext(), searchUrl, "Success : Search files API call files count - " + checkSumByPath.size(), "false");
					}
				}
	    	}
	    	else if(responseMessage.equalsIgnoreCase("ERROR"))
	    	{
	    		// On ERROR the returned message becomes the parser's error description, which
	    		// onPostExecute matches against known account states.
	    		message = responseParser.getErrorDesc();

	    		AppLogger.appendLog(context.getApplicationContext(), "Error response in FolderDetailsTask error message is :: "+message);
	    		if(AppUtils.isNetworkConnected(context.getApplicationContext()))
				{
		    		AppUtils.logApiCall(context.getApplicationContext(),searchUrl, "Error : "+message, "true");
				}
	    	 }
		}
    	catch (IOException e) 
    	{
    		String errorMessage = e.getMessage();
			// String.valueOf turns a null message into "null". Only "Connection refused" maps to
			// the maintenance text that onPostExecute matches exactly; every other IOException
			// gets the generic connection message.
			if (String.valueOf(errorMessage).contains("Connection refused")) {
				errorMessage = "ACCOUNT IS UNDER MAINTENANCE";
			}
			else {
				errorMessage = context.getResources().getString(R.string.server_error_connection_msg);
			}
    		message = errorMessage;
    		
			AppLogger.appendLog(context.getApplicationContext(), "Exception in FolderDetailsTask 4------>> getSearchResultFromServer() ---> " + AppUtils.stackTraceToString(e));

		}
		catch (Exception e)
		{
			// Other exceptions only log. The returned message keeps its last value, so a failure
			// after parsing still returns the server's response text, for example "SUCCESS".
			AppLogger.appendLog(context, "FolderDetailsTask Exception = " + AppUtils.stackTraceToString(e));
		}
		finally {
			// The response stream is closed on every path, and a failure while closing is only
			// logged.
			if (in != null) 
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					AppLogger.appendLog(context.getApplicationContext(), "Exception in FolderDetailsTask 5------>> getSearchResultFromServer() ---> " + AppUtils.stackTraceToString(e));
				}
			}
		}
				
		return message;
	}

	/**
	 * The server-address lookup is a blocking network call, so it runs on a plain new thread. A
	 * fresh task is started only when that lookup returns "SUCCESS"; any other result ends the
	 * retry silently.
	 */
	private void refreshCredentialsAndRetry() {
		Runnable retryRunnable = new Runnable() {
			
			@Override
			public void run() {
				SharedPreferences preferences = AppPrefs.getPreferences();
    	    	String username = preferences.getString("username", "");
    			String password = preferences.getString("password", "");
    			String serverResult = HttpUtils.getServerAddress2(username, password, context, false); // Requests the server address again
    			if (serverResult.equalsIgnoreCase("SUCCESS")) {
    				retryWithNewAddress(context);
				}
			}
		};
		Thread retryThread = new Thread(retryRunnable);
		retryThread.start();
	}

	/**
	 * Returns true when the upload category table has at least one row whose file type is 1 or 2.
	 * A null cursor counts as no uploads, and the cursor is always closed before returning.
	 */
	private boolean hasUploadedFiles(Context context) {
		String selection = UploadColumns.FILE_TYPE + " IN(?,?)";
		String[] selectionArgs = new String[] {String.valueOf(1), String.valueOf(2)};
		Cursor cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri,
				null, selection, selectionArgs, null);
		boolean hasFiles = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		return hasFiles;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result == null)
		{
			return;
		}
 		if (result != null && result.equalsIgnoreCase("SUCCESS"))
 		{
 			
			AppUtils.broadcastDashboardUpdate(context, false);
			AppUtils.broadcastNewCaptureCount(context);
 		}
 		else if ((result != null && result.toLowerCase().contains("invalid username or password")) || result.equalsIgnoreCase("INVALID PASSWORD") || searchResult.equalsIgnoreCase("INVALID USER")) 
 		{
 			AppLogger.appendLog(context.getApplicationContext(), "Utility.deleteAlldata() called from FolderDetailsTask - > onPostExecute() :: " + result);
 			AppUtils.deleteAllData(context);
			Toast.makeText(context,context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();
 		}
 		else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) 
		{
 			AppLogger.appendLog(context.getApplicationContext(), "Utility.deleteAlldata() called from FolderDetailsTask - > onPostExecute() 1:: " + result);
 			AppUtils.deleteAllData(context);
			Toast.makeText(context,context.getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT).show();				
		}
 		else if (result.contains("ACCOUNT IS BLOCKED")) 
 		{
 			AppLogger.appendLog(context.getApplicationContext(), "Utility.deleteAlldata() called from FolderDetailsTask - > onPostExecute() 2:: " + result);
 			AppUtils.deleteAllData(context);
			Toast.makeText(context,context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();
 		}
 		else if (result.contains("INVALID SERVER ADDRESS")) 
 		{
			// Fetches the server address again in the background and reruns the search when that
			// lookup succeeds.
			refreshCredentialsAndRetry();
 		}
 		else if (result.contains("ACCOUNT NOT YET CONFIGURED")) 
 		{
 			AppLogger.appendLog(context.getApplicationContext(), "Utility.deleteAlldata() called from FolderDetailsTask - > onPostExecute() 3:: " + result);
 			AppUtils.deleteAllData(context);
			Toast.makeText(context,context.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();
 		}
 		else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) 
 		{
 			AppLogger.appendLog(context.getApplicationContext(), "Utility.deleteAlldata() called from FolderDetailsTask - > onPostExecute() 4:: " + result);
 			AppUtils.deleteAllData(context);
 			AppUtils.showToast2(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
 		}
 		else if (result.contains("Your account is temporarily unavailable")) 
 		{
 			AppUtils.showToast2(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
 		}
 		else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) 
 		{
 			AppUtils.showToast(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
 		}
 		else if (result.equalsIgnoreCase(context.getResources().getString(R.string.server_error_connection_msg)))
 		{

 		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(String... params) 
	{
		// Stores the result in searchResult as well, so onPostExecute can read it from the field.
		return searchResult = runSearch();
	}
}
