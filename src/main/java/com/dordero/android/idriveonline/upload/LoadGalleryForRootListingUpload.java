/*
 * Shows the device's images and videos in a grid grouped by bucket, lets the user pick files or
 * whole buckets, and queues the picks for upload to a remote folder. onStart runs LoadGalleryTask,
 * which first fetches what the remote folder already holds (into md5Store, or into the backup hash
 * maps under the older approach) and only then starts the cursor loader, so the adapter can mark
 * files already present as shielded and unselectable. Clicking upload runs UploadTask, which
 * checks each selected cursor position against md5Store and fills pendingValues with at most 200
 * rows. startUploadService then bulk-inserts those rows into the selective or sync table, enqueues
 * the matching job service and finishes the activity. The fields md5Store, cursor, pendingValues
 * and the adapter's selectedPositions carry this state between the background tasks and the UI
 * thread.
 */
package com.dordero.android.idriveonline.upload;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.OtpDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.widget.FaceRecyclerView;
import com.dordero.android.idriveonline.widget.FastScrollRecyclerView;
import com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService;
import com.dordero.android.jobIntentService.SyncFileUploadJobIntentService;

import account.CredentialCheckTask;

import app.adapters.SectionCursorAdapter;

import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.BackupUtility;
import app.util.GetTokenTask;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.StringListStore;
import app.util.ThumbnailUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.apache.http.client.ClientProtocolException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/**
 * Acts as its own click listener, loader callback and receiver for token and credential-check
 * results; isFromSync, read from the launch extras, decides which account's credentials, server
 * and upload table are used throughout.
 */
public class LoadGalleryForRootListingUpload extends IDriveActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.ResultListener, CredentialCheckTask.ResultListener {
	
	private ProgressBar progressBar;
	private Bitmap placeholderBitmap;
	private GalleryAdapter galleryAdapter;
	/**
	 * Remote destination folder; onCreate replaces a missing or empty value with "/".
	 */
	private String drivePath;
	private LoadGalleryTask loadTask;
	TextView selectedCountView;
	private String syncEnabled = "";
	/**
	 * Set only when the loader returns a non-empty cursor, so onStart keeps reloading after an
	 * empty result but not after a successful load.
	 */
	private boolean galleryLoaded 			= false;
	private GridLayoutManager layoutManager 			= null;
	public ArrayList<String> selectedFileList = new ArrayList<>();
	private Button uploadButton                			= null;
	private Button cancelButton              			= null;
	private ProgressDialog progressDialog = null;
	private TextView emptyView                 			= null;
	private ArrayList<String> fileNames = null;
	private String currentFolder = "";
	/**
	 * Media cursor from queryDcimMedia, filled by LoadGalleryTask and read by the upload checks;
	 * it is separate from the loader's cursor, but both come from the same URI, filter and sort
	 * order, which is what lets an adapter cursor position index this one.
	 */
	Cursor cursor = null;
	private String driveName                            = "";
	private final Object lock 				= new Object();
	protected boolean isRunning = false;
	private boolean isBusy 						= false;
	/**
	 * Last path segment of the "bucketname" extra; for "/storage/emulated/0/DCIM/Camera" it
	 * becomes "Camera".
	 */
	private String bucketName							=	"";
	private String bucketRaw							=	"";
	/**
	 * Empty when the activity was started without a "launchedFrom" extra; that empty value turns
	 * on local-hash handling in fetchMd5List and lets the back key finish the activity.
	 */
	private String launchedFrom 						= 	"";
	private String displayType 							= 	"";
	Boolean selectAll = null;
	/**
	 * Read from the "isFromSync" extra, defaulting to false.
	 */
	boolean isFromSync = false;
	/**
	 * Remote listing used for duplicate and shield checks; getSearchResultFromServer3 replaces the
	 * whole object on a successful response, and keys are compared in lower case, as in
	 * "/photos/img_1.jpg".
	 */
	StringListStore md5Store = new StringListStore();
	private Toolbar toolbar = null;
	private ActionBar actionBar                			= null;
	/**
	 * Fixed column positions. The upload methods do not use them: the media cursor has no
	 * projection, so they look each column up by name.
	 */
	private int columnIdIndex		    		= 0;
	private int columnDataIndex	    			= 1;
	private int columnBucketIndex				= 2;
	private int columnDateIndex					= 3;
	private int columnMediaTypeIndex 			= 4;
	private int columnSizeIndex					= 5;
	private int columnOrientationIndex			= 6;
	private int columnLatitudeIndex 			= 7;
	private int columnLongitudeIndex 			= 8;
	private CursorLoader cursorLoader				= 	null;
	/**
	 * Name of the most recent duplicate found, used in the single-file duplicate message.
	 */
	private String duplicateName                        = "";
	// Values queued for the bulk insert once the selection has been checked.
	private ContentValues[] pendingValues = new ContentValues[200];
	private FaceRecyclerView recyclerView = null;
	
	/**
	 * Header rows (view type 0) take the full row width and item rows take one column, so each
	 * bucket starts on a new grid line.
	 */
	GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

		@Override
		public int getSpanSize(int position) {
			int itemViewType = galleryAdapter.getItemViewType(position);
			if (itemViewType == 0) {
				return layoutManager.getSpanCount();
			} 
			return 1;
		}
	};
	
	/**
	 * Starts the background load on the shared executor; the loader is started only after that
	 * task finishes.
	 */
	private void loadGalleryFiles(){
		loadTask = new LoadGalleryTask(drivePath);
		loadTask.executeOnExecutor(BackgroundTask.executor, new Void[0]);
	}
	
	/**
	 * Counts selected cursor positions and enables upload only when at least one is picked; with
	 * zero the count label is hidden too.
	 */
	private void updateSelectedCount(){
		int count = 0;
		count = galleryAdapter.selectedPositions.size();
		if (count > 0 ) {
			uploadButton.setEnabled(true);
			selectedCountView.setVisibility(View.VISIBLE);
			selectedCountView.setTextColor(Color.WHITE);
			selectedCountView.setText(count+ " " +getResources().getString(R.string.selected));
		} else {
			selectedCountView.setVisibility(View.GONE);
			uploadButton.setEnabled(false);
		}
	}
	
	/**
	 * Asks for the server address again on a new thread, using the sync account's stored
	 * credentials when isFromSync is set and the regular ones otherwise; the listing methods call
	 * it when the server reports an invalid server address.
	 */
	private void refreshCredentials() {
		Runnable runnable = new Runnable(){
			@Override
			public void run(){
				String userName;
				String password;
				boolean syncAccount;
				SharedPreferences preferences;
				preferences = AppPrefs.getPreferences();
				if (isFromSync){
					userName = preferences.getString("idrivesync_username", "");
					password = preferences.getString("idrivesync_password", "");
					syncAccount = true;
				} else {
					userName = preferences.getString("username", "");
					password = preferences.getString("password", "");
					syncAccount = false;
				}
				HttpUtils.getServerAddress2(userName, password, getApplicationContext(), syncAccount);
			}
		};
		Thread appThread = new Thread(runnable);
		appThread.start();
	}
	
	/**
	 * Builds upload rows for the regular listing: for each selected cursor position it reads the
	 * media columns, builds the remote path, skips files md5Store already holds, writes a file
	 * record and queues a ContentValues row. Returns the duplicate count, or -1 once a 201st row
	 * would be queued. Any exception ends the loop, and the duplicates counted so far are
	 * returned.
	 */
	private int uploadFromListingWithDuplicateCheck2() {
		int fileListCount = 0, duplicateFilesCount = 0;
		try {
			// A null or empty cursor queues nothing and returns 0, which onPostExecute treats as
			// no duplicates.
			if (cursor != null && cursor.getCount() > 0 )
			{
				AppLogger.appendLog(getApplicationContext(), "LoadGalleryForRootListingUpload -> uploadFromListingWithDuplicateCheck() photosVideosCursor :: "+cursor.getCount()+", galleryImageAdapter.checkBoxMap.keySet() :: "+String.valueOf(galleryAdapter.selectedPositions.keySet()));
				Iterator<Integer> iterator = galleryAdapter.selectedPositions.keySet().iterator();
				while(iterator.hasNext()){
					int pos = iterator.next();
					// Keys in selectedPositions are cursor positions, so the row can be reached
					// directly; columns are looked up by name because the query uses no
					// projection.
					cursor.moveToPosition(pos);
					String mediaId = cursor.getString(cursor.getColumnIndex("_id"));
					int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
					String filePath = cursor.getString(cursor.getColumnIndex("_data"));
					String dateTaken = cursor.getString(cursor.getColumnIndex("datetaken"));
					double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
					double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
					// The file name is whatever follows the last "/" in the local path, for
					// example "IMG_1.jpg" from ".../DCIM/Camera/IMG_1.jpg".
					String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
					String destinationPath;
					// Adds a separator only when needed: drivePath "/Photos" gives
					// "/Photos/IMG_1.jpg", and "/Photos/" gives the same.
					if (drivePath.endsWith("/")){
						destinationPath = drivePath + fileName;
					} else {
						destinationPath = drivePath + "/" + fileName;
					}
					//pathand filename with drive path
					//will be used as key in md5store for duplicate checking
					String filePathNFilename = destinationPath;
					int fileOrientation;
					// For images the rotation is read from the file itself; videos fall back to
					// the media store's orientation column.
					if (AppUtils.getMimeType(filePathNFilename.substring(filePathNFilename.lastIndexOf("/")+1)).contains("image")){
						Uri imageUri=Uri.fromFile(new File(filePath));
						fileOrientation = AppUtils.getImageRotation(getApplicationContext(),imageUri);
					} else {
						fileOrientation = cursor.getInt(cursor.getColumnIndex("orientation"));
					}

					// Location is "latxlong", for example "12.5x-3.25"; a value of exactly 0.0 for
					// both is treated as no location and stored as "x".
					String location = "x";
					if (latitude != 0.0 || longitude != 0.0){
						location = latitude + "x" + longitude;
					}

					String pathMd5 = "";
					String path = "";
					// The value from AppUtils.getFileLength is stored as the size and, under the
					// newer backup approach, also as the checksum field.
					String fileMd5 = AppUtils.getFileLength(filePath);	
					// Under the older approach the checksum is a thumbnail hash, reused from the
					// shared remote hash map when that path is cached, otherwise computed and
					// cached; a failure only logs and leaves the checksum empty.
					if (AppUtils.isNewBackupApproach(getApplicationContext())){
						pathMd5 = fileMd5;
					} else {
						try {
							if (drivePath.endsWith("/")){
								path = drivePath+fileName;
							} else {
								path = drivePath+"/"+fileName;
							}
							if (BackupUtility.getRemoteFileHashes().containsKey(path)){
								pathMd5 = BackupUtility.getRemoteFileHashes().get(path);
							} else {
								pathMd5 = ThumbnailUtils.getThumbnailHash(this, filePath, mediaId, AppUtils.getMimeType(filePath));
								BackupUtility.addRemoteFileHash(path, pathMd5);
							}	
						} catch (Exception e) {
							AppLogger.appendLog(getApplicationContext(), "====> Exception in LoadGalleryForRootListingUpload -> uploadFromListingWithDuplicateCheck(). Exception is :: "+AppUtils.stackTraceToString(e));
						}
					}
					//check duplicate here
					if (md5Store.hasMapping(destinationPath.toLowerCase())){
						// The lower-cased remote path is looked up in md5Store; a hit is counted,
						// remembered by name and skipped, so no record or row is made for it.
						duplicateFilesCount++;
						duplicateName = fileName;
						continue;
					}
					// Row for the upload table: status "0", isphoto "1" with mime "0" for
					// media_type 1 (image), and isphoto "0" with mime "1" for anything else.
					ContentValues values = new ContentValues();
					values.put("uploadfilename", fileName);
					values.put("uploadfilepath", filePath);
					values.put("uploaddestpath", drivePath);
					values.put("uploadfileornt", "" + fileOrientation);
					values.put("uploadfilesize", fileMd5);
					String date = AppUtils.getLastModifiedString(filePath);
					// The media store's date taken is preferred; a null or empty value falls back
					// to the file's last-modified string.
					if (dateTaken != null && !dateTaken.equals("")){
						values.put("uploaddatetime", dateTaken);
					} else {
						values.put("uploaddatetime", date);
					}
					values.put("uploadfilemd5", pathMd5);
					values.put("uploadlocation", location);
					if (mediaType == 1){
						values.put("isphoto", "1");
						values.put("uploadfilemime", "0");
					} else {
						values.put("isphoto", "0");
						values.put("uploadfilemime", "1");
					}
					values.put("uploadstatus", "0");
					// Twenty positional fields for AppUtils.insertFileRecord; the order is what
					// that method reads, so entries must not be moved, and slot 16 is deliberately
					// an empty string.
					ArrayList<String> arrayList = new ArrayList<String>();
					arrayList.add(0, fileName);
					arrayList.add(1, "1");
					arrayList.add(2, fileMd5);
					arrayList.add(3, drivePath);//dirPath
					arrayList.add(4, "1");
					arrayList.add(5, date);
					arrayList.add(6, AppUtils.formatDate("yyyy-MM-dd"));//curDate
					arrayList.add(7, "0");
					arrayList.add(8, "Y");
					arrayList.add(9, "0");
					arrayList.add(10, "0");
					arrayList.add(11, "folder");
					arrayList.add(12, fileName);
					arrayList.add(13, "noname");
					arrayList.add(14, date);
					if (dateTaken != null && !dateTaken.equals("")){
						arrayList.add(15, dateTaken);
					} else {
						arrayList.add(15, date);
					}
					arrayList.add(16, "");
					arrayList.add(17, fileMd5);
					arrayList.add(18, "new");
					arrayList.add(19, filePath);
					// The record is written before the capacity check below, so the row that
					// triggers -1 still has a record.
					AppUtils.insertFileRecord(arrayList,getApplicationContext());
					// pendingValues holds 200 slots; the 201st non-duplicate makes the method
					// return -1 instead of overflowing the array.
					if (fileListCount >= 200) {
						return -1;
					}
					pendingValues[fileListCount] = values;
					fileListCount ++;
				}
			}
			AppLogger.appendLog(getApplicationContext(), "====> LoadGalleryForRootListingUpload -> uploadFromListingWithDuplicateCheck() Total files selected for selective ROOT upload <=== totalFiles :: "+fileListCount+", duplicateFilesCount :: "+duplicateFilesCount);
			return duplicateFilesCount;
			
		} catch (Exception e) {
			AppLogger.appendLog(getApplicationContext(), "====> Exception in LoadGalleryForRootListingUpload -> uploadFromListingWithDuplicateCheck(). Exception is 1 :: "+AppUtils.stackTraceToString(e));
		}
		return duplicateFilesCount;
	}
	
	/**
	 * Same flow as the regular listing method but for sync uploads: it also requires an open
	 * cursor, writes 19 positional fields with insertDownloadRecord, and prints exceptions instead
	 * of logging them. Returns the duplicate count, or -1 past 200 rows.
	 */
	private int uploadFromSyncListingWithDuplicateCheck2() {
		int fileListCount = 0, duplicateFilesCount = 0;
		try {
			// A closed cursor is skipped here, so the method then returns 0 with nothing queued.
			if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 )
			{
				Iterator<Integer> iterator = galleryAdapter.selectedPositions.keySet().iterator();
				while(iterator.hasNext()){
					int pos = iterator.next();
					cursor.moveToPosition(pos);
					String mediaId = cursor.getString(cursor.getColumnIndex("_id"));
					int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
					String filePath = cursor.getString(cursor.getColumnIndex("_data"));
					String dateTaken = cursor.getString(cursor.getColumnIndex("datetaken"));
					double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
					double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
					String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
					String destinationPath;
					if (!drivePath.endsWith("/")){
						destinationPath = drivePath + "/" + fileName;
					} else {
						destinationPath = drivePath + fileName;
					}
					
					//pathand filename with drive path
					//will be used as key in md5store for duplicate checking
					String filePathNFilename = destinationPath;
					int fileOrientation;
					if (AppUtils.getMimeType(filePathNFilename.substring(filePathNFilename.lastIndexOf("/")+1)).contains("image")){
						Uri imageUri=Uri.fromFile(new File(filePath));
						fileOrientation = AppUtils.getImageRotation(getApplicationContext(),imageUri);
					} else {
						fileOrientation = cursor.getInt(cursor.getColumnIndex("orientation"));
					}

					String location = "x";
					if (latitude != 0.0 || longitude != 0.0){
						location = latitude + "x" + longitude;
					}

					String pathMd5 = "";
					String path = "";
					String fileMd5 = AppUtils.getFileLength(filePath);
					if (AppUtils.isNewBackupApproach(getApplicationContext())){
						pathMd5 = fileMd5;
					} else {
					    try {
					    	if (drivePath.endsWith("/")){
								path = drivePath+fileName;
							} else {
								path = drivePath+"/"+fileName;
							}
							if (BackupUtility.getRemoteFileHashes().containsKey(path)){
								pathMd5 = BackupUtility.getRemoteFileHashes().get(path);
							} else {
								pathMd5 = ThumbnailUtils.getThumbnailHash(this, filePath, mediaId, AppUtils.getMimeType(filePath));
								BackupUtility.addRemoteFileHash(path, pathMd5);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					//check duplicate file here
					if (md5Store.hasMapping(destinationPath.toLowerCase())){
						// Duplicates are counted and skipped exactly as in the regular listing,
						// keyed by the lower-cased remote path.
						duplicateName = fileName;
						duplicateFilesCount++;
						continue;
					}
					ContentValues values = new ContentValues();
					values.put("uploadfilename", fileName);
					values.put("uploadfilepath", filePath);
					values.put("uploaddestpath", drivePath);
					values.put("uploadfileornt", "" + fileOrientation);
					values.put("uploadfilesize", fileMd5);
					String date = AppUtils.getLastModifiedString(filePath);
					if (dateTaken != null && !dateTaken.equals("")){
						values.put("uploaddatetime", dateTaken);
					} else {
						values.put("uploaddatetime", date);
					}
					values.put("uploadfilemd5", pathMd5);
					values.put("uploadlocation", location);
					if (mediaType == 1){
						values.put("isphoto", "1");
						values.put("uploadfilemime", "0");
					} else {
						values.put("isphoto", "0");
						values.put("uploadfilemime", "1");
					}
					values.put("uploadstatus", "0");
					ArrayList<String> arrayList = new ArrayList<String>();
					arrayList.add(0, fileName);
					arrayList.add(1, "1");
					arrayList.add(2, fileMd5);
					arrayList.add(3, drivePath);//dirPath
					arrayList.add(4, "1");
					arrayList.add(5, date);
					arrayList.add(6, AppUtils.formatDate("yyyy-MM-dd"));//curDate
					arrayList.add(7, "0");
					arrayList.add(8, "Y");
					arrayList.add(9, "0");
					arrayList.add(10, "0");
					arrayList.add(11, "folder");
					arrayList.add(12, fileName);
					arrayList.add(13, "noname");
					arrayList.add(14, date);
					if (dateTaken != null && !dateTaken.equals("")){
						arrayList.add(15, dateTaken);
					} else {
						arrayList.add(15, date);
					}
					// Unlike the regular record there is no empty slot at 16: the size, "new" and
					// the local path shift up by one position.
					arrayList.add(16, fileMd5);
					arrayList.add(17, "new");
					arrayList.add(18, filePath);
					
					// Written before the 200-row check below, like the regular path.
					AppUtils.insertDownloadRecord(arrayList,getApplicationContext());
					if (fileListCount >= 200) {
						return -1;
					}
					pendingValues[fileListCount] = values;
					fileListCount ++;
				}
			}
			AppLogger.appendLog(getApplicationContext(), "====> LoadGalleryForRootListingUpload -> uploadFromSyncListingWithDuplicateCheck() Total files selected for selective SYNC upload <=== totalFiles :: "+fileListCount);
			return duplicateFilesCount;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return duplicateFilesCount;
	}

	/**
	 * Posts the account credentials and folder as a form body over HTTPS and returns the response
	 * stream, wrapped in GZIPInputStream when the server says the body is gzip. Every failure
	 * surfaces as an IOException (or ClientProtocolException) with a readable message.
	 */
	private static InputStream postMd5Request(String url, String userName, String password, String p, String pvtkey,String mdcount,Context context,boolean isFromSync) throws IOException {
		InputStream inputStream = null;
		try {
			String request;
			// Both branches build the same uid, pwd and p fields, each URL-encoded as UTF-8.
			if (!AppUtils.isNewBackupApproach(context)){
				request = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd="+ URLEncoder.encode(password, "UTF-8")+"&p="+ URLEncoder.encode(p, "UTF-8") ;
			} else {
				request = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd="+ URLEncoder.encode(password, "UTF-8")+ "&p="+ URLEncoder.encode(p, "UTF-8");
			}
			// pvtkey is sent only when non-empty.
			if (pvtkey.length() > 0) {
				request += "&pvtkey=" + URLEncoder.encode(pvtkey, "UTF-8");
			}
			URL urlForRequest;
			HttpsURLConnection connection;
			urlForRequest=new URL(url);
			connection = (HttpsURLConnection) urlForRequest.openConnection();
			
			try
			{
				// Every key-store or certificate failure while building the socket factory is
				// reported as the same client-certificate message.
				connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
			}
			catch (CertificateException certificateException)
			{
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (NoSuchAlgorithmException exception)
			{
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyStoreException keyStoreException)
			{
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyManagementException managementException)
			{
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			// gzip is requested here, and the stream is unwrapped below only if the response
			// actually declares it.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "CloudApp-Android(" + AppUtils.getVersionName(context)+ ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// Writing the body is what sends the POST; getInputStream then blocks for the response
			// and throws on connection errors.
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(request);
			wr.flush();
			wr.close();
			inputStream = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}
		} catch (ClientProtocolException e) {
			// Caught ahead of IOException, which it extends; if the order were swapped this
			// handler could never run.
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// An IOException with no message is replaced by the generic server-connection text so
			// callers always have something to show.
			String msg = e.getMessage();
			if (msg != null)
				throw new IOException(msg);
			else
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
		}
		return inputStream;
	}
	
	/**
	 * Posts credentials, device key and folder to the browse endpoint and returns the (possibly
	 * gunzipped) response stream; errors are reworded like postMd5Request, except a protocol error
	 * uses AppUtils.getProtocolErrorMessage.
	 */
	private InputStream postSearchRequest(String url, String userName, String password, String deviceKey, String folderPath) throws IOException {
		InputStream inputStream = null;
		try {
			String p = folderPath;
			// The folder always ends with "/" before sending, so "/Photos" is sent as "/Photos/".
			if (!folderPath.endsWith("/")){
				p += "/";
			}
			// Unlike postMd5Request, pvtkey is always included, even when empty.
			String request = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd="+ URLEncoder.encode(password, "UTF-8")+"&pvtkey="+ URLEncoder.encode(deviceKey, "UTF-8")+"&p="+ URLEncoder.encode((p), "UTF-8");
			URL urlForCheck = new URL(url);
			HttpsURLConnection connection = (HttpsURLConnection) urlForCheck.openConnection();
			
			try{
				connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(getApplicationContext()));
			}
			catch (CertificateException certificateException){
				throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (NoSuchAlgorithmException exception){
				throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyStoreException keyStoreException){
				throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyManagementException managementException){
				throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			// Declares the body as a UTF-8 form, matching the URL-encoded fields.
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "CloudApp-Android("+AppUtils.getVersionName(this)+")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
			dataOutputStream.writeBytes(request);
			dataOutputStream.flush();
			dataOutputStream.close();
			inputStream = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}
		} catch (ClientProtocolException e) {
			// Replaces the exception text with the app's protocol-error message.
			throw new ClientProtocolException(AppUtils.getProtocolErrorMessage(getApplicationContext()));
		} catch (IOException e) {
			String msg = e.getMessage();
			if (msg != null)
				throw new IOException(msg);
			else
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
		}
		return inputStream;
	}
	
	/**
	 * Queries images and videos on external storage, DCIM entries first.
	 * 
	 * @param _context The context used for the query.
	 * @return A media cursor, or null when the query fails.
	 */
	public Cursor queryDcimMedia(Context _context) {
		// Local cursor, separate from the field; callers store the result themselves.
		Cursor cursor = null;
		try {
			File DCIM  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			String dcimDir = DCIM.getAbsolutePath();
			Uri uri = MediaStore.Files.getContentUri("external");
			String [] projection = null;
			// Passed as the sort order, not a filter: the LIKE test is 1 for paths under DCIM and
			// 0 otherwise, so DESC puts DCIM files first, then buckets by descending id, then
			// newest date taken first.
			String selection = "_data" + " LIKE " + DatabaseUtils.sqlEscapeString(dcimDir + "%")
					+ " DESC"
					+ ","
					+ "bucket_id"
					+ " DESC" + "," + "datetaken"
					+ " DESC";
			// media_type 1 and 3 are the media store's image and video types, so other files are
			// excluded.
			cursor = _context.getContentResolver().query(uri, projection, "media_type=1"+" OR "+"media_type=3", null,selection);
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Fetches the remote checksum listing for folderPath and reconciles it with local state. Under
	 * the older approach it calls getMD5List and, when launchedFrom is empty, refills the local
	 * file-hash map; under the newer one it calls getMD5Tree and syncs the local MD5 records read
	 * from md5listcursor. Error replies can wipe account data or trigger a credential refresh.
	 * Runs on LoadGalleryTask's background thread.
	 */
	public void fetchMd5List (String folderPath,Context context,String mdcount,Cursor md5listcursor) {
		SharedPreferences preferences = AppPrefs.getPreferences();
		String encPassword = preferences.getString("encpassword", "");
        String deviceKey = "";
        // A non-empty stored encrypted password is passed through AppUtils.encryptPassword to make
        // the device key; an empty one is sent as is.
        if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
	      deviceKey = AppUtils.encryptPassword(context, encPassword);
        } else {
        	deviceKey = encPassword;
        }
        preferences.getString("syncEnabled", "");
		String userName = "",password = "";
		String serverAddress = "";
		String serverName = "";
		String urlnamne = null;
		// The older approach picks the sync or regular account and server; the newer one always
		// uses the regular account and server.
		if (!AppUtils.isNewBackupApproach(context)){
			if (isFromSync){
				userName = preferences.getString("idrivesync_username", "");
				password = preferences.getString("idrivesync_password", "");
				serverName = "idrive_sync_server_address";
			} else {
				userName = preferences.getString("username", "");
				password = preferences.getString("password", "");
				serverName = "servername";
			}
			serverAddress = preferences.getString(serverName, "");
			urlnamne = "https://"+serverAddress+"/sc/evs/getMD5List";
		} else {
			userName = preferences.getString("username", "");
			password = preferences.getString("password", "");
			serverName = "servername";
			serverAddress = preferences.getString(serverName, "");
			urlnamne = "https://" + serverAddress + "/sc/evs/getMD5Tree";
		}
	
		String response = null;
		Resources resources = null;
		String p=folderPath;
		// The folder is sent with a trailing "/", and that same form is used as the prefix for
		// stored paths below.
		if (!folderPath.endsWith("/")){
			p+="/";
		}
		InputStream in = null;
		ByteArrayOutputStream bos = null;
		try {
			in = postMd5Request(urlnamne, userName, password, p, deviceKey,mdcount,context,isFromSync);
			// The whole response is read into memory in 8 KB chunks and decoded as UTF-8 before
			// parsing.
			bos = new ByteArrayOutputStream();
			byte[] data = new byte[8192];
			int nRead;
			while ((nRead = in.read(data)) >= 0) {
				bos.write(data, 0, nRead);
			}
			response = new String(bos.toByteArray(), "UTF-8");
			AppLogger.appendLog(context, "LoadGalleryForRootListingUpload -> getMD5List response :: "+response);
			// A blank reply is treated as no response and nothing is changed.
			if (response.trim().equals("")) {
				resources = context.getResources();
				response = resources.getString(R.string.ERROR_NO_RESPONSE);
			} else {
				ResponseParser parser = null;
				// Parser mode 8 is the one used for checksum listings here; the browse call uses
				// mode 32.
				parser = new ResponseParser(8, context);
				parser.parseXmlString(response);
				String message = parser.getMessage();
				ArrayList<Hashtable<String, String>> results = null;
				if (message.equalsIgnoreCase("SUCCESS")) {
					if (!AppUtils.isNewBackupApproach(context)){
						results = parser.getResults();
						boolean md5Flag = parser.getMd5Flag();
						// The local file-hash map is cleared only for a launch with an empty
						// launchedFrom, the same condition under which it is refilled below.
						if (launchedFrom.equalsIgnoreCase("")){
							BackupUtility.clearLocalFileHashes(); 
						}
						for (int idx = 0; idx < results.size(); idx++) {
							// The first parsed result is skipped in both loops of this method;
							// only entries from index 1 on are files.
							if (idx == 0){
								continue;
							}
							Hashtable<String, String> resultTable = results.get(idx);
							if (md5Flag) {
								String checksum = resultTable.get("md5");
								String filename = resultTable.get("name");
								if (launchedFrom.equalsIgnoreCase("")){
									// Keyed by checksum with the full remote path as value, for
									// example "ab12..." to "/Photos/IMG_1.jpg".
									BackupUtility.putLocalFileHash(checksum, p+filename);
								}
							} else {
								resultTable.get("resname");
								resultTable.get("size");
							}
						}
					} else {
						results = parser.getResults();
						Boolean md5Flag = parser.getMd5Flag();
						// Local to this method and shadowing the field, so the reconciliation
						// below does not touch the md5Store used for duplicate checks.
						StringListStore md5Store = new StringListStore();
						// When the server has no records for the folder, the folder's local entry
						// is cleared (path without its trailing slash) and the method returns
						// early, closing the cursor first.
						if (parser.isNoRecords()){
							AppUtils.clearEntry(context, p.substring(0, p.lastIndexOf("/")));
							if (md5listcursor != null){
								md5listcursor.close();
							}
							return;
						}
						
						String filepath = "";
						String filecommonpath = "";
						String checksum = "";
			            // Builds two views of the local records: checksum to path, and folder path
			            // to its list of checksums. Both paths are lower-cased, so later lookups
			            // must lower-case too.
			            if (md5listcursor != null) {
						    if (md5listcursor != null && md5listcursor.getCount() > 0) {
						    	md5listcursor.moveToFirst();
						    	do {
									filepath = md5listcursor.getString(md5listcursor.getColumnIndex("md5filepath")).toLowerCase();
									filecommonpath = md5listcursor.getString(md5listcursor.getColumnIndex("md5filecommonpath")).toLowerCase();
									checksum = md5listcursor.getString(md5listcursor.getColumnIndex("md5filechecksum"));
									
									md5Store.addMapping(checksum,filepath);
									ArrayList<String> checksumList;
									// Appends to an existing folder list or starts a new one;
									// replaceList stores the result either way.
									if (md5Store.hasList(filecommonpath)){
										checksumList = md5Store.findList(filecommonpath);
										checksumList.add(checksum);
									} else {
										checksumList = new ArrayList<String>();
										checksumList.add(checksum);
									}
									md5Store.replaceList(filecommonpath, checksumList);
						        } while (md5listcursor.moveToNext());
						    }
					    }
					    // When the server sends no checksums, every locally known checksum is
					    // passed to AppUtils.updateEntry with its folder path.
					    if (!md5Flag && md5Store.listCount() > 0){
					    	Iterator listKeyItr = md5Store.listKeys().iterator();
							while (listKeyItr.hasNext()){
								String listkey = (String) listKeyItr.next();
								ArrayList<String> parsedList = md5Store.findList(listkey);
								Iterator parsedListItr = parsedList.iterator();
								while (parsedListItr.hasNext()) {
									String chksum = (String) parsedListItr.next();
									AppUtils.updateEntry(context, chksum, listkey);
								}
							}
					    }
			            // Closed here once read, before the server results are walked; the
			            // caller's finally also checks and closes it.
			            if (md5listcursor != null){
							md5listcursor.close();
						}
			            // Walks the server results: a checksum not yet listed locally for its
			            // folder gets a new MD5 record, and a matched one is taken out of that
			            // folder's list.
			            for (int idx = 0; idx < results.size(); idx++) {
							if (idx == 0){ 
								continue;
							}
							Hashtable<String, String> resultTable = results.get(idx);
							// Without a checksum flag the server entries carry no checksums to
							// compare, so the loop stops.
							if (!md5Flag) {
								break;
							}
			  				checksum = resultTable.get("md5");
							filepath = resultTable.get("file_path");
							// The folder part is everything before the last "/", for example
							// "/Photos/A/x.jpg" gives "/Photos/A".
							int indx = filepath.lastIndexOf("/");
							String commonpath = filepath.substring(0,indx);
							if (md5Store.hasList(commonpath.toLowerCase())){
								ArrayList<String> parsedlist = md5Store.findList(commonpath.toLowerCase());
								//checksum for this file already exist in db,else insert
								int index = parsedlist.indexOf(checksum);
								// indexOf returns -1 when this folder has no local record with
								// that checksum.
								if (index == -1) {
									AppUtils.insertMd5Record(filepath, checksum, commonpath, context);
								} else {
									//should remove so the it should not get deleted in final deletion stage
									parsedlist.remove(index);
									md5Store.replaceList(commonpath.toLowerCase(), parsedlist);
									ArrayList<String> list = md5Store.findList(commonpath.toLowerCase());
									// An emptied folder list is removed from the store altogether.
									if (list.size() == 0) {
										md5Store.removeList(commonpath.toLowerCase());
									}
								}
							} else {
								//no list for this commonpath in db,so can be inserted
								AppUtils.insertMd5Record(filepath, checksum, commonpath, context);
							}
						}
					}
				} else if (message.equalsIgnoreCase("ERROR")) {
					String errorDesc = parser.getErrorDesc();
					// Credential, cancelled, blocked and not-configured errors, and a failed
					// authentication, all delete the local account data and show a message; an
					// invalid server address only refreshes credentials, and the two maintenance
					// texts only show a message.
					if (errorDesc.toLowerCase().contains("invalid username or password") ||
							errorDesc.equalsIgnoreCase("INVALID PASSWORD") ||
							errorDesc.equalsIgnoreCase("INVALID USER")){
						AppLogger.appendLog(context, "Utility.deleteAlldata() called from LoadGalleryForRootListingUpload - > getMd5tree1() :: "+errorDesc);
						AppUtils.deleteAllData(context);
						Toast.makeText(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();
					} else if (errorDesc.equalsIgnoreCase("you are trying to access a canceled account.")){
						AppLogger.appendLog(context, "Utility.deleteAlldata() called from LoadGalleryForRootListingUpload - > getMd5tree1() 1:: "+errorDesc);
						AppUtils.deleteAllData(context);
						Toast.makeText(context, context.getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT).show();
					} else if (errorDesc.contains("ACCOUNT IS BLOCKED")) {
						AppLogger.appendLog(context, "Utility.deleteAlldata() called from LoadGalleryForRootListingUpload - > getMd5tree1() 2:: "+errorDesc);
						AppUtils.deleteAllData(context);
		        		Toast.makeText(context, context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();
					} else if(errorDesc.contains("INVALID SERVER ADDRESS")) {
		        		refreshCredentials();
		        	} else if(errorDesc.contains("ACCOUNT NOT YET CONFIGURED")) {
		        		AppLogger.appendLog(context, "Utility.deleteAlldata() called from LoadGalleryForRootListingUpload - > getMd5tree1() 3:: "+errorDesc);
		        		AppUtils.deleteAllData(context);
		        		Toast.makeText(context, context.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();
		        	} else if(errorDesc.equalsIgnoreCase("AUTHENTICATION FAILED")){
		        		AppLogger.appendLog(context, "Utility.deleteAlldata() called from LoadGalleryForRootListingUpload - > getMd5tree1() 4:: "+errorDesc);
		        		AppUtils.deleteAllData(context);
		        		AppUtils.showToast2(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		        	} else if(errorDesc.contains("Your account is temporarily unavailable")){
		        		AppUtils.showMessage2(this, context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		        	} else if(errorDesc.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
		        		AppUtils.showMessage(this, context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		        	}
				} else {
					resources = context.getResources();
					response = resources.getString(R.string.ERROR_NO_RESPONSE);
				}
			}
		} catch (ClientProtocolException e) {
			resources = context.getResources();
			response = resources.getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			// A refused connection is passed over silently; other I/O failures set the connection
			// message.
			if (!String.valueOf(e.getMessage()).contains("Connection refused")) {
				resources = context.getResources();
				response = resources.getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			resources = context.getResources();
			response = resources.getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Streams may still be null if the request failed; the resulting exception is
			// swallowed along with any close failure.
			try {
				in.close();
				bos.close();
			} catch (Exception e1) {
			}
		}
	}
	
	//method for reading data from getsearchresults api
	public void getSearchResultFromServer3(Context context,String folderPath) {
		// Fetches the remote folder listing from the browse endpoint and, on success, replaces
		// md5Store with the parser's cache; the adapter and both upload checks read that store
		// afterwards.
		SharedPreferences preferences = AppPrefs.getPreferences();
		String encPassword = preferences.getString("encpassword", "");
        String deviceKey = "";
        if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
	      deviceKey = AppUtils.encryptPassword(getApplicationContext(), encPassword);
        } else {
        	deviceKey = encPassword;
        }
        preferences.getString("syncEnabled", "");
		String userName = "",password = "";
		String serverName = "";
		if (isFromSync){
			userName = preferences.getString("idrivesync_username", "");
			password = preferences.getString("idrivesync_password", "");
			serverName = "idrive_sync_server_address";
		} else {
			userName = preferences.getString("username", "");
			password = preferences.getString("password", "");
			serverName = "servername";
		}
		// Host comes from the sync or regular server preference, chosen by isFromSync like the
		// credentials above.
		String urlnamne = "https://" + preferences.getString(serverName, "") + "/sc/evs/browseFolder";
		String response = null;
		Resources resources = null;
		InputStream inputStream = null ;
		try {
			// postSearchRequest appends the trailing "/" to folderPath itself.
			inputStream = postSearchRequest(urlnamne, userName, password, deviceKey, folderPath);
		     ByteArrayOutputStream baos = new ByteArrayOutputStream();
		     byte[] byteChunk = new byte[8000];          
		     int bytesRead = 0;
		     // Reads until read() returns a negative count, which marks end of stream.
		     do { 
		           bytesRead = inputStream.read(byteChunk);
		           if(bytesRead < 0) break;
		           baos.write(byteChunk, 0, bytesRead);
		     } while (true);
		     byte[] bs = baos.toByteArray();
		     String response2 = new String(bs, "UTF-8");
			if (response2.trim().equals("")) {
				resources = getResources();
				response = resources.getString(R.string.ERROR_NO_RESPONSE);
			} else {
			    ResponseParser parser = null;
			    // Parser mode 32 yields the cached listing returned by getCache.
			    parser = new ResponseParser(32, context);
			    parser.parseXmlString(response2);
			    String message = parser.getMessage();
			    if (message.equalsIgnoreCase("SUCCESS")) {
			    	// The whole store is swapped, so nothing from an earlier listing survives a
			    	// successful call.
			    	md5Store = parser.getCache();
			    } else if (message.equalsIgnoreCase("ERROR")) {
			    	// Same error handling as fetchMd5List, followed by the extra placeholder call
			    	// below when the network is up.
			    	String errorDesc = parser.getErrorDesc();
			    	if (errorDesc.toLowerCase().contains("invalid username or password") ||
							errorDesc.equalsIgnoreCase("INVALID PASSWORD") ||
							errorDesc.equalsIgnoreCase("INVALID USER")){
			    		AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from LoadGalleryForRootListingUpload - > getSearchResultFromServer() :: "+errorDesc);
						AppUtils.deleteAllData(getApplicationContext());
						Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();
					} else if (errorDesc.equalsIgnoreCase("you are trying to access a canceled account.")){
						AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from LoadGalleryForRootListingUpload - > getSearchResultFromServer() 1:: "+errorDesc);
						AppUtils.deleteAllData(getApplicationContext());
						Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT).show();
					} else if (errorDesc.contains("ACCOUNT IS BLOCKED")) {
						AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from LoadGalleryForRootListingUpload - > getSearchResultFromServer() 2:: "+errorDesc);
						AppUtils.deleteAllData(getApplicationContext());
		        		Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();
					} else if(errorDesc.contains("INVALID SERVER ADDRESS")) {
		        		refreshCredentials();
		        	} else if(errorDesc.contains("ACCOUNT NOT YET CONFIGURED")) {
		        		AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from LoadGalleryForRootListingUpload - > getSearchResultFromServer() 3:: "+errorDesc);
		        		AppUtils.deleteAllData(getApplicationContext());
		        		Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();
		        	} else if(errorDesc.equalsIgnoreCase("AUTHENTICATION FAILED")){
		        		AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from LoadGalleryForRootListingUpload - > getSearchResultFromServer() 4:: "+errorDesc);
		        		AppUtils.deleteAllData(getApplicationContext());
		        		AppUtils.showToast2(getApplicationContext(), getApplicationContext().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		        	} else if(errorDesc.contains("Your account is temporarily unavailable")){
		        		AppUtils.showMessage2(this, getApplicationContext(), getApplicationContext().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		        	} else if(errorDesc.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
		        		AppUtils.showMessage(this, getApplicationContext(), getApplicationContext().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		        	}
			    	// Passes the endpoint and raw error reply to AppUtils.placeholder only while a
			    	// network connection is reported.
			    	if (AppUtils.isNetworkConnected(getApplicationContext())){
			        	AppUtils.placeholder(getApplicationContext(), urlnamne, "Error : "+response2, "true");
			        }
			    } else {
			    	resources = getResources();
					response = resources.getString(R.string.ERROR_NO_RESPONSE);
			    }
			}
		} catch (ClientProtocolException e) {
			resources = getResources();
			response = resources.getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			// A refused connection leaves no message; other I/O failures set the connection text.
			if (!String.valueOf(e.getMessage()).contains("Connection refused"))
			{
				resources = getResources();
				response = resources.getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			// inputStream is null if the request itself threw; the close failure is ignored.
			try {
				inputStream.close();
			} catch (Exception e1) {
			}
		}
	}
	
	/**
	 * Opens the token-bearing auth page in whatever app handles ACTION_VIEW for that URL.
	 */
	public void openDesktopAuthPage(String token) {
		String url = "https://www.service.example/desktop/Auto?token="+token;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	
	/**
	 * Credential-check results are accepted but not acted on here.
	 */
	@Override
	public void onResult(boolean isSuccess, View view, int requestCode, String errorString) {
	}
	
	/**
	 * A non-empty cursor marks the gallery as loaded and hides the empty view; an empty or null
	 * one shows "no files". The adapter takes the cursor last, and that recomputes sections and
	 * per-bucket counts.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if(cursor != null && cursor.getCount() > 0)
		{
			galleryLoaded = true;
			emptyView.setVisibility(View.GONE);
			AppLogger.appendLog(LoadGalleryForRootListingUpload.this, ":::::::::::::"+" LoadGalleryForRootListingUpload Gallery cursor count :: "+cursor.getCount()+" :::::::::::::");
		} else {
			emptyView.setText(R.string.no_files);
			emptyView.setVisibility(View.VISIBLE);
		}
		progressBar.setVisibility(View.GONE);
		// Runs before the swap, while no selection exists yet, so the upload button stays
		// disabled.
		updateSelectedCount();
		galleryAdapter.swapCursor(cursor); 
		galleryAdapter.notifyDataSetChanged();
	}

	/**
	 * restartLoader rather than initLoader, so a fresh query runs each time, which happens after
	 * LoadGalleryTask has filled md5Store.
	 */
	public void initLoader() {
		getSupportLoaderManager().restartLoader(0, null, this);
	}
	
	/**
	 * Removes the fragment shown under the "dialog" tag; errors such as a call after state loss
	 * are ignored.
	 */
	public void dismissProgressDialog () {
		try {
			DialogFragment fragment = (DialogFragment)getSupportFragmentManager().findFragmentByTag("dialog");
			if (fragment != null) {
				fragment.dismiss();
			}
		} catch (Exception e2) {
		}
	}
	
	/**
	 * Removes the "upgrade" fragment if one is present; nothing happens when there is none.
	 */
	void dismissUpgradeFragment() {
		Fragment prev = getSupportFragmentManager().findFragmentByTag("upgrade");
		if (prev != null) {
			getSupportFragmentManager().beginTransaction().remove(prev).commit();
		}
	}
	
	/**
	 * Drops any fragment tagged with the dialog type's number and then shows a new
	 * OtpDialogFragment under the fixed tag "dialog".
	 */
	public void showProgressDialogFragment(int dialogType){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(String.valueOf(dialogType));
		if (prev != null) {
			ft.remove(prev);
		}
		new OtpDialogFragment(dialogType).show(ft, "dialog");
	}
		
	/**
	 * Same replacement as above, with a message and the isFromSync flag handed to the dialog.
	 */
	public void showMessageDialog(int dialogType, String message){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(String.valueOf(dialogType));
		if (prev != null) {
			ft.remove(prev);
		}
		new OtpDialogFragment(dialogType, message, getApplicationContext(), isFromSync).show(ft, "dialog");
	}
	
	/**
	 * Nothing is released here; the field cursor is closed in onDestroy.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	/**
	 * Inserts the queued rows into the sync or selective upload table, enqueues the matching job
	 * service (job ids 99003 and 99002) and closes the activity. It must run after one of the
	 * duplicate-check methods has filled pendingValues.
	 */
	public void startUploadService(boolean isSync){
		if (isSync) {
			getApplicationContext().getContentResolver().bulkInsert(MyIDriveOnlineProvider.syncUploadInfoUri, pendingValues);
			Intent intent = new Intent(getApplicationContext(), SyncFileUploadJobIntentService.class);
			SyncFileUploadJobIntentService.enqueueUpload(getApplicationContext(), intent, 99003);
		} else {
			getApplicationContext().getContentResolver().bulkInsert(MyIDriveOnlineProvider.selectiveUploadInfoUri, pendingValues);
			Intent intent = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
			GalleryFileUploadJobIntentService.enqueueUpload(getApplicationContext(), intent, 99002);	
		}
		// The activity ends as soon as the work is queued; the upload itself continues in the job
		// service.
		finish();
	}
	
	@Override
	public void onTokenReceived(String result) {
		dismissUpgradeFragment();
		// Expects "STATUS:message"; a result without ":" does nothing beyond dismissing the
		// upgrade fragment.
		if (result.indexOf(":") != -1){
			// Only the first two parts are read, so "SUCCESS:abc" opens the auth page with token
			// "abc".
			String[] returnValues = result.split(":");
			String msg = returnValues[1];
			if (returnValues[0].equalsIgnoreCase("SUCCESS")){
				openDesktopAuthPage(msg);
			} else {
				if (msg.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
					AppUtils.showMessage(this, getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
				} else if (msg.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))){
					AppUtils.showMessage2(this,getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
				} else {
					AppUtils.showMessage2(this,getApplicationContext(), msg);
				}
			}
		}
	}
	
	/**
	 * Same URI, filter and sort order as queryDcimMedia, keeping the loader's row positions
	 * aligned with the field cursor the upload checks use.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		File DCIM  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		String dcimDir = DCIM.getAbsolutePath();
		Uri uri = MediaStore.Files.getContentUri("external");
		String [] projection = null;
		String selection = "_data" + " LIKE " + DatabaseUtils.sqlEscapeString(dcimDir + "%")
				+ " DESC"
				+ ","
				+ "bucket_id"
				+ " DESC" + "," + "datetaken"
				+ " DESC";
		// Kept in a field; this method is reached through restartLoader with loader id 0.
		cursorLoader =  new CursorLoader(this, uri, projection, "media_type=1"+" OR "+"media_type=3", null, selection);
		return cursorLoader;
	}
	
	/**
	 * Cancel discards the local hash map and closes; upload needs a reachable internet connection
	 * and otherwise only shows a message.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.id_cancel:
			BackupUtility.clearLocalFileHashes(); 
			finish();
			break;
		case R.id.id_upload:
			if (AppUtils.isInternetReachable(getApplicationContext())){
				// Disabled before the task starts, so a second tap cannot queue another run.
				uploadButton.setEnabled(false);
				UploadTask uploadTask = new UploadTask(this);
				uploadTask.executeOnExecutor(BackgroundTask.executor, new Void[0]);
			} else {
				AppUtils.showMessage2(this, getApplicationContext(), getResources().getString(R.string.NO_INTERNET_CONNECTION));
			}	
			break;
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// IDriveActivity's two-argument onCreate takes the class name as well.
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.uploadgallerylocal);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setPadding(0,0,0,0);
		toolbar.setContentInsetsAbsolute(0,0);
		setSupportActionBar(toolbar);
		AppUtils.setStatusBarColor(getWindow(),ContextCompat.getColor(this,R.color.statusbar_color));
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		uploadButton = (Button) findViewById(R.id.id_upload);
		cancelButton = (Button) findViewById(R.id.id_cancel);
		
        uploadButton.setEnabled(false);
		
		cancelButton.setOnClickListener(this);
		uploadButton.setOnClickListener(this);
		
		// Without extras every launch field keeps its default: empty strings, a null drivePath
		// (replaced below) and isFromSync false.
		final Bundle extras = getIntent().getExtras();
		Context context = getApplicationContext();
		placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.jpeg);
		
		if(extras != null) {
			drivePath		= extras.getString("drivepath");
			driveName 		= extras.getString("drivename");
			bucketRaw		= extras.getString("bucketname");
			displayType 	= extras.getString("displaytype");
			launchedFrom 	= extras.getString("launchedFrom");
			selectAll       = extras.getBoolean("selectall");
			isFromSync 		= extras.getBoolean("isFromSync", false);
			// A missing bucket extra leaves bucketName empty and sets bucketRaw to "".
			if(bucketRaw != null){
				bucketName 		= bucketRaw.substring(bucketRaw.lastIndexOf("/")+1);
			}else{
				bucketRaw = "";
			}
		}
		AppLogger.appendLog(LoadGalleryForRootListingUpload.this, ":::::::::::::"+" LoadGalleryForRootListingUpload isFromSyncListing :: "+isFromSync+" :::::::::::::");
		// A missing destination becomes the root "/".
		if (drivePath == null || "".equals(drivePath))
			drivePath = "/";
		ArrayList<String> tempList = new ArrayList<>();
		if (launchedFrom == null)
			launchedFrom = "";
		SharedPreferences preferences = AppPrefs.getPreferences();
		syncEnabled = preferences.getString("syncEnabled", "");
		uploadButton.setText(R.string.uploadtext);
		// BackupAll from Cloud or Panel
		if (launchedFrom.equalsIgnoreCase("")){
			if (drivePath.equalsIgnoreCase("/")){
				tempList.add("");
			} else {
				tempList.add(drivePath);
			}
		} else {
			tempList = new ArrayList<>();
			String modificationTemp = "";
			if (drivePath.endsWith("/")){
				modificationTemp = drivePath+bucketName;
			} else {
				modificationTemp = drivePath+"/"+bucketName;
			}
			tempList.add(modificationTemp);
		}
		progressBar = (ProgressBar) findViewById(R.id.title_progress_bar);
		emptyView = (TextView) findViewById(R.id.empty);
		progressBar.setVisibility(View.GONE);
		selectedCountView = (TextView) findViewById(R.id.total_count);
		selectedCountView.setVisibility(View.GONE);
		recyclerView = (FaceRecyclerView) findViewById(R.id.recyclerView);
		// The grid manager comes from the layout XML, and this cast requires it to be a
		// GridLayoutManager; the span lookup makes headers full width.
		layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
		layoutManager.setSpanSizeLookup(spanSizeLookup);
		recyclerView.setLayoutManager(layoutManager);
		// Created without a cursor; onLoadFinished swaps one in. basePath inside it becomes
		// drivePath plus bucketName.
		galleryAdapter  = new GalleryAdapter(this, null,drivePath,bucketName,displayType);
		recyclerView.setAdapter(galleryAdapter);
	}

	  /**
	   * Dialog id 2 is a loading spinner that neither Back nor an outside touch can dismiss.
	   */
	  @Override
	    protected Dialog onCreateDialog(int id) {
	        switch(id) {
	        case 2:
	            progressDialog = new ProgressDialog(this);
	            progressDialog.setCancelable(false);
	            progressDialog.setCanceledOnTouchOutside(false);
	            progressDialog.setMessage(getResources().getString(R.string.MESG_LOADING));
	            return progressDialog;
	        default:
	            return super.onCreateDialog(id);
	        }
	 
	    }
	
	/**
	 * Clears the shared local hash map and closes the field cursor; the close sits in finally so
	 * it runs even if super.onDestroy throws.
	 */
	@Override
	protected void onDestroy() {
		try {
			BackupUtility.clearLocalFileHashes();
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Back finishes only when launchedFrom is empty, and it is always consumed (returns true), so
	 * for other launches Back does not close this screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			
			if (launchedFrom.equals("")) {
				finish();
			}
			return true;
		}
		}		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The toolbar's up arrow closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	/**
	 * Buttons are reset on each start; the gallery is loaded only until a non-empty load has
	 * completed.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		uploadButton.setEnabled(false);
		uploadButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		// Shows a bold loading text and the spinner until onLoadFinished replaces them.
		if (!galleryLoaded) {
			emptyView.setText(R.string.MESG_LOADING);
			emptyView.setTextSize(16f);
			emptyView.setTypeface(null, Typeface.BOLD);
			progressBar.setVisibility(View.VISIBLE);
			loadGalleryFiles();
		}
	}
	
	/**
	 * Runs the duplicate check off the UI thread and then, on the UI thread, either reports a
	 * problem or starts the upload.
	 */
	private class UploadTask extends BackgroundTask<Void, Void, Integer> {
		
		/**
		 * Weak reference, so a pending task does not keep a finished activity alive; each phase
		 * returns early when it has been cleared.
		 */
		WeakReference<LoadGalleryForRootListingUpload> activityRef;

		private UploadTask(LoadGalleryForRootListingUpload activity) {
			this.activityRef = new WeakReference<>(activity);
		}
		
		/**
		 * A dialog shown after the activity's state has been saved throws IllegalStateException,
		 * which is ignored so the check still runs.
		 */
		@Override
		protected void onPreExecute() {
			LoadGalleryForRootListingUpload activity = activityRef.get();
			if (activity == null) return;
			super.onPreExecute();
			try{
				activity.showProgressDialogFragment(1);
			} catch (IllegalStateException _e) { }
		}
		
		/**
		 * Returns null when the activity is gone, and onPostExecute then returns before reading
		 * the result.
		 */
		@Override
		protected Integer doInBackground(Void... params) {

			LoadGalleryForRootListingUpload activity = activityRef.get();
			if (activity == null) return null;
			// isFromSync picks the sync table and record layout; otherwise the root listing path
			// is used. Each check fills empty slots, so no earlier attempt's values are queued.
			pendingValues = new ContentValues[200];
			if (isFromSync) {
				return uploadFromSyncListingWithDuplicateCheck2();
			}
			return uploadFromListingWithDuplicateCheck2();
		}
		
		/**
		 * -1 means more than 200 files; a count of 1 with one file selected names that file; any
		 * other positive count reports the number; 0 starts the upload.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			LoadGalleryForRootListingUpload activity = activityRef.get();
			if (activity == null) return;
			super.onPostExecute(result);
			activity.dismissProgressDialog();
			if(result == -1) {
				AppUtils.showToast2(getApplicationContext(), "Not more than 200 files can be given for upload in one go");
			} else if (result == 1 && galleryAdapter.selectedPositions.size() == 1) {
				showMessageDialog(51, getApplicationContext().getResources().getString(R.string.duplicate_file)+duplicateName+getApplicationContext().getResources().getString(R.string.duplicate_file_1));
			} else if ( result > 0) {
				showMessageDialog(51, result+getApplicationContext().getResources().getString(R.string.duplicate_files));
			} else {
				// Reached only with no duplicates and at most 200 rows queued.
				startUploadService(isFromSync);
			}
			// The local hash map is cleared however the run ended.
			BackupUtility.clearLocalFileHashes();
		}
	}
	
	/**
	 * Loads the remote state for the destination and then the media cursor in the background;
	 * onPostExecute starts the loader, so the adapter's first bind already sees filled hash data.
	 */
	private class LoadGalleryTask extends BackgroundTask<Void, Void, Void> {
		
		private String path;
		
		public LoadGalleryTask(String path) {
			this.path = path;
		}
		
		/**
		 * For a "backupall" launch the listed folder is "/<device id>/Photos/<bucket>" or
		 * "/<device id>/Videos/<bucket>", chosen by displayType; any other display type gives
		 * "/<device id>/". Every other launch uses the task's path.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			String md5listpath;
			StringBuilder md5listPathBilder;
			if (launchedFrom.equalsIgnoreCase("backupall")){
				md5listPathBilder = new StringBuilder();
				md5listPathBilder.append("/").append(AppUtils.getDeviceIdentifier(getApplicationContext())).append("/");
				if (displayType.equalsIgnoreCase("photo")){
					md5listPathBilder.append("Photos/").append(bucketName);
				} else if (displayType.equalsIgnoreCase("video")){
					md5listPathBilder.append("Videos/").append(bucketName);
				}
				md5listpath = md5listPathBilder.toString();
			} else {
				md5listpath = path;
			}
			// The newer approach reads the browse listing into md5Store; the older one reconciles
			// local MD5 records through fetchMd5List.
			if (AppUtils.isNewBackupApproach(getApplicationContext())) {
				getSearchResultFromServer3(getApplicationContext(), md5listpath);
			} else {
				Cursor md5listcursor = AppUtils.getMd5Records(getApplicationContext(), md5listpath);
				try {
					// The record count is passed as a string: "0" when the cursor is null or
					// empty.
					int count = md5listcursor != null ? md5listcursor.getCount() : 0;
					if (count > 0 ) {
						fetchMd5List(md5listpath, getApplicationContext(), "" + count, md5listcursor);
					} else {
						fetchMd5List(md5listpath, getApplicationContext(), "0", md5listcursor);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (md5listcursor != null){
						md5listcursor.close();
					}
				}
			}
			// Queried here on the background thread into the field the upload methods read.
			cursor = queryDcimMedia(LoadGalleryForRootListingUpload.this);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the remote data is in place, which is why the loader
			// starts here and not in onStart.
			initLoader();
			super.onPostExecute(result);
		}
	}

	/**
	 * Sectioned adapter over the media cursor: a header per bucket followed by that bucket's
	 * files, with per-file and per-bucket selection and shielding of files the remote folder
	 * already holds.
	 */
	class GalleryAdapter extends SectionCursorAdapter<GalleryAdapter.ItemViewHolderBase> implements FastScrollRecyclerView.FastScrollSections {

		private LayoutInflater inflater 					= null;
		private String basePath = "";
		private String displayName = "";
		private int headerSpan = 4;
		private Context context;
		/**
		 * Cursor position to local file path; synchronized because bind, click and the upload task
		 * reach it from different threads, and entries are removed by value.
		 */
		private Map<Integer,String> selectedPositions;
		/**
		 * Buckets whose header checkbox is checked.
		 */
		public Set<Long> selectedBuckets;
		/**
		 * Selected files per bucket id, compared with the total to decide whether a header should
		 * be checked.
		 */
		private HashMap<Long, Integer> selectedCountByBucket;
		/**
		 * Files per bucket that are not shielded, filled in computeSections; a 0 means everything
		 * in the bucket is already uploaded.
		 */
		private HashMap<Long, Integer> totalCountByBucket;
		
		GalleryAdapter(Context _context, Cursor cursor,String drivePath,String bucketName,String displayName) {
			super(_context, cursor);
			context = _context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// basePath is the remote folder for this bucket; it is the prefix for md5Store
			// lookups.
			selectedPositions = Collections.synchronizedMap(new HashMap<>());
			if (drivePath.endsWith("/")) {
				basePath = drivePath + bucketName;
			} else {
				basePath = drivePath + "/" + bucketName;
			}
			this.displayName = displayName;
			selectedBuckets = new HashSet<>();
			selectedCountByBucket = new HashMap<>();
			totalCountByBucket = new HashMap<>();
			// Stable ids let the RecyclerView keep item views matched across the full refreshes
			// done after selection changes.
			setHasStableIds(true);
		}
		
		/**
		 * Selects or clears every file under the header at adapterPosition by walking the cursor
		 * from the first item after it until the next header or the end. Selecting skips files
		 * already on the remote side; clearing removes them by path. Any failure is logged and the
		 * list still refreshes.
		 */
		private void selectAlbumItems(int adapterPosition, boolean checked) {
			try {	
				int pos = adapterPosition;
				// The first item sits one adapter position after its header.
				int i = toCursorPosition(pos + 1);
				getCursor().moveToPosition(i);
				long bucketId = getCursor().getLong(getCursor().getColumnIndex("bucket_id"));
				// Checking sets the bucket's selected count straight to its selectable total, so a
				// later single click on an item compares correctly.
				if (checked) {
					int value = totalCountByBucket.get(bucketId);
					selectedCountByBucket.put(bucketId, value);
				} else {
					selectedCountByBucket.remove(bucketId);
				}
				do {
					String filePath = getCursor().getString(mdataIdColumn);
					if (checked) {
						String fileSize = AppUtils.getFileLength(filePath);
						String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
						String commonPath = basePath;
						if (!commonPath.endsWith("/"))
							commonPath += "/";
						// Older approach: a file is selectable when the local hash map has no key
						// for its remote path; newer approach: when md5Store lacks the path or
						// maps it to a different file length.
						if (!AppUtils.isNewBackupApproach(context)){
							try {
								if (!BackupUtility.getLocalFileHashes().containsKey(commonPath+filename)){
									selectedPositions.put(i, filePath);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}	
						} else {
							if (!md5Store.hasMapping(commonPath.toLowerCase()+filename.toLowerCase())
									|| !md5Store.getMapping(commonPath.toLowerCase()+filename.toLowerCase()).equals(fileSize)){
								selectedPositions.put(i, filePath);
							}
						}
					} else {
						// Cleared by value, since any file of the bucket may be selected under its
						// own position.
						selectedPositions.values().remove(filePath);
					}
					// Cursor and adapter positions advance together, as no header lies inside one
					// bucket's run.
					i += 1;
					pos += 1;
				} while (pos < getItemCount() && !isHeaderPosition(pos + 1) && getCursor().moveToNext());
				notifyDataSetChanged();
			} catch (Exception e) {
				AppLogger.appendLog(context, "Exception in LoadGalleryForRootListingUploadAdapter -> selectAllImagesInTheAlbum(). Exception is :: "+AppUtils.stackTraceToString(e));
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Walks the cursor from its current row to the end and returns the adapter positions of
		 * the bucket headers, counting selectable files per bucket along the way. Rows must
		 * already be grouped by bucket, which the sort order provides.
		 */
		@Override
		protected List<Integer> computeSections(Cursor cursor, boolean showEmptySections) {
			List<Integer> sections = new ArrayList<>();
			List<Long> bucketIds = new ArrayList<>();
			int index = 0;
			do {
				long bucketId = 0;
				String file = "";
				String fileSize = "";
				try {
					bucketId = cursor.getLong(cursor.getColumnIndex("bucket_id"));
					file = cursor.getString(cursor.getColumnIndex("_data"));
				} catch (Exception e) {
					e.printStackTrace();
					file = "";
				}
				String filename = file.substring(file.lastIndexOf("/") + 1);
				String commonPath = basePath;
				if (!commonPath.endsWith("/"))
					commonPath += "/";
				// The file length is read only when md5Store has the path; otherwise fileSize
				// stays "" and the file counts as selectable.
				if (md5Store.hasMapping(commonPath.toLowerCase()+filename.toLowerCase())){
					fileSize = AppUtils.getFileLength(file);
				}
				if (!bucketIds.contains(bucketId)) {
					// Each earlier header shifts later rows by one: with bucket A on rows 0 to 2
					// and bucket B from row 3, the headers land at 0 and 3 + 1 = 4.
					sections.add(index + sections.size());
					bucketIds.add(bucketId);
					// The bucket's first row sets its total to 0 if that file is shielded and 1
					// otherwise.
					if (md5Store.hasMapping(commonPath.toLowerCase()+filename.toLowerCase()) && md5Store.getMapping(commonPath.toLowerCase()+filename.toLowerCase()).equals(fileSize)){
						totalCountByBucket.put(bucketId, 0);
					} else {
						totalCountByBucket.put(bucketId, 1);	
					}
				} else if (!md5Store.hasMapping(commonPath.toLowerCase()+filename.toLowerCase()) || !md5Store.getMapping(commonPath.toLowerCase()+filename.toLowerCase()).equals(fileSize)) {
					// Later unshielded rows add one to their bucket's total.
					int value = totalCountByBucket.get(bucketId);
					value += 1;
					totalCountByBucket.put(bucketId, value);
				}
				index++;
			} while (cursor.moveToNext());
			return sections;
		}

		/**
		 * Headers get the bucket name and a checkbox from selectedBuckets; items get a thumbnail,
		 * video badge and duration, and are shielded (unselectable, shield icon shown) when the
		 * remote side already has them, which also drops them from the selection.
		 */
		@Override
		protected void bindViewHolder(GalleryAdapter.ItemViewHolderBase holder, Cursor cursor, int cursorPosition, boolean isHeader) {
			toCursorPosition(cursorPosition);
			String filePath = cursor.getString(mdataIdColumn);
			String mediaId = cursor.getString(cursor.getColumnIndex("_id"));
			String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
			String fileSize = AppUtils.getFileLength(filePath);
			String commonPath = basePath;
			if (!commonPath.endsWith("/"))
				commonPath += "/";
			// A header shares the cursor row of its bucket's first file, so the bucket columns are
			// read from that row.
			if(isHeader){
				String imagesBucketName = cursor.getString(cursor.getColumnIndex("bucket_display_name"));
				HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
				headerViewHolder.headerText.setText(imagesBucketName);
				long bucketId = cursor.getLong(cursor.getColumnIndex("bucket_id"));
				if (selectedBuckets.contains(bucketId)) {
					headerViewHolder.headerCheckBox.setChecked(true);
				} else {
					headerViewHolder.headerCheckBox.setChecked(false);
				}
			} else {
				String fileType = AppUtils.getMimeType(fileName);// Content type
				// The video check uses the file name's mime type, not the media store column.
				if (!fileType.contains("video")) {
					ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
					itemViewHolder.videoIcon.setVisibility(View.GONE);
					itemViewHolder.videoDuration.setVisibility(View.GONE);
				} else {
					String duration = cursor.getString(cursor.getColumnIndex("duration"));
					ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
					itemViewHolder.videoIcon.setVisibility(View.VISIBLE);
					itemViewHolder.videoDuration.setVisibility(View.VISIBLE);
					if (duration != null){
						// Duration is read as milliseconds from the media store and formatted by
						// BackupUtility; a null value shows blank.
						itemViewHolder.videoDuration.setText(BackupUtility.formatElapsedTime(Long.parseLong(duration)));
					} else {
						itemViewHolder.videoDuration.setText("");
					}
					
				}
				Uri uri = null;
				File tempFile = new File(filePath);
				uri = Uri.fromFile(tempFile);
				// The thumbnail is loaded only for an existing, readable regular file, so a
				// missing file keeps whatever the view showed before.
				if (tempFile.exists() && tempFile.canRead() && tempFile.isFile()) {
					Glide.with(context).load(uri).placeholder(R.drawable.placeholder_bg_selective).diskCacheStrategy(DiskCacheStrategy.RESOURCE).transition(DrawableTransitionOptions.withCrossFade()).into(((ItemViewHolder)holder).thumbImage);
				}

				// The older approach compares thumbnail hashes, so the file length is not used
				// there.
				if (!AppUtils.isNewBackupApproach(context)){
					fileSize = "";
				}
				if (AppUtils.isNewBackupApproach(context)) {
					if (md5Store.hasMapping(commonPath.toLowerCase()+fileName.toLowerCase()) && md5Store.getMapping(commonPath.toLowerCase()+fileName.toLowerCase()).equals(fileSize)) {
						//shielded case
						if (selectedPositions.containsValue(filePath)) {
							// A file that turns out to be shielded is taken out of any earlier
							// selection.
							selectedPositions.values().remove(filePath);
						}
						((ItemViewHolder)holder).checkboxImage.setVisibility(View.GONE);
						holder.itemView.setClickable(false);
						((ItemViewHolder)holder).shieldedImage.setVisibility(View.VISIBLE);
					} else {
						((ItemViewHolder)holder).checkboxImage.setVisibility(View.VISIBLE);
						holder.itemView.setClickable(true);
						((ItemViewHolder)holder).shieldedImage.setVisibility(View.GONE);
					}
				} else {
					// For a basePath other than "/", everything from the last "/" on is dropped;
					// "/Photos/Camera" gives "/Photos".
					String tempPath = basePath;
					if (!basePath.equalsIgnoreCase("/")){	
						tempPath = tempPath.substring(0, tempPath.lastIndexOf("/"));
					}
					// Reuses a cached thumbnail hash when one is present, otherwise computes it
					// and caches it; a failure leaves the previous value in fileSize.
					try {
						if (!BackupUtility.getRemoteFileHashes().containsKey(tempPath+fileName)){
							fileSize = ThumbnailUtils.getThumbnailHash(getApplicationContext(), filePath, mediaId, AppUtils.getMimeType(filePath));
							BackupUtility.addRemoteFileHash(basePath+fileName, fileSize);
						} else {
							fileSize = BackupUtility.getRemoteFileHashes().get(basePath+fileName);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// The file is shielded when its hash is among the values of the local
					// file-hash map filled by fetchMd5List.
					if (BackupUtility.getLocalFileHashes().containsValue(fileSize)) {
						selectedPositions.values().remove(filePath);
						((ItemViewHolder)holder).checkboxImage.setVisibility(View.GONE);
						holder.itemView.setClickable(false);
						((ItemViewHolder)holder).shieldedImage.setVisibility(View.VISIBLE);
					} else {
						((ItemViewHolder)holder).checkboxImage.setVisibility(View.VISIBLE);
						holder.itemView.setClickable(true);
						((ItemViewHolder)holder).shieldedImage.setVisibility(View.GONE);
					}
				}
				// The file path is stored on the view so ItemViewHolder.onClick can find the
				// selection entry.
				holder.itemView.setTag(filePath);
				// Selection is tested by path, so the background still matches after positions
				// shift.
				boolean selected = selectedPositions.containsValue(filePath);
				int backgroundResource = selected ? R.drawable.checkbox_selected_bg: R.drawable.checkbox_not_selected_bg;
				((ItemViewHolder)holder).checkboxImage.setBackgroundResource(backgroundResource);
			}
		}

		/**
		 * View type 0 is a header and takes the header layout; anything else is a grid item.
		 */
		@Override
		public GalleryAdapter.ItemViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			if (viewType == 0) {
				view = inflater.inflate(R.layout.backupall_selective_backup_header, parent, false);
				return new HeaderViewHolder(view);
			} else {
				view = inflater.inflate(R.layout.gallery_selective_backupall_item, parent, false);
				return new ItemViewHolder(view);
			}
		}
		
		/**
		 * Bucket name shown by the fast scroller for the item at this position, or "" when the row
		 * cannot be reached.
		 */
		@Override
		public String getSectionName(int position) {
			int cursorPosition = toCursorPosition(position);
			Cursor cursor = getCursor();
			if (cursor != null && cursor.moveToPosition(cursorPosition)) {
				return cursor.getString(cursor.getColumnIndex("bucket_display_name"));
			}
			return "";
		}

		/**
		 * Delegates to SectionCursorAdapter; the stable-id setting in the constructor relies on
		 * it.
		 */
		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		/**
		 * Common parent type, so one adapter can bind both header and item holders.
		 */
		public class ItemViewHolderBase extends RecyclerView.ViewHolder {

			public ItemViewHolderBase(View itemView) {
				super(itemView);
			}
		}

		/**
		 * Header view holder.
		 */
		private class HeaderViewHolder extends ItemViewHolderBase implements View.OnClickListener {

			private TextView headerText						= null;
			private RelativeLayout headerLayout;
			private CheckBox headerCheckBox;

			/**
			 * Only the header layout takes clicks; the checkbox is updated from code.
			 */
			public HeaderViewHolder(View itemView) {
				super(itemView);
				headerLayout 		= (RelativeLayout)		itemView.findViewById(R.id.layout_header);
				headerLayout.setOnClickListener(this);
				headerText			= (TextView) 		itemView.findViewById(R.id.album_header_text);
				headerCheckBox = (CheckBox) itemView.findViewById(R.id.checkbox_select_album);
			}
			
			/**
			 * Toggles the whole bucket; a bucket whose selectable total is 0 stays unchecked and
			 * shows "all files are uploaded".
			 */
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.layout_header) {
					try {
						int adapterPosition = getAdapterPosition();
						// The bucket id is read from the first item after the header.
						int cursorPosition = toCursorPosition(adapterPosition + 1);
						getCursor().moveToPosition(cursorPosition);
						long bucketId = getCursor().getLong(getCursor().getColumnIndex("bucket_id"));
						// Unboxing an absent total would throw; only Resources.NotFoundException
						// is caught here.
						int count = totalCountByBucket.get(bucketId);
						if (count != 0) {
							// Membership in selectedBuckets is the header's current state, so this
							// branch unchecks and clears the bucket.
							if (selectedBuckets.contains(bucketId)) {
								selectedBuckets.remove(bucketId);
								headerCheckBox.setChecked(false);
								selectAlbumItems(adapterPosition, false);
							} else {
								selectedBuckets.add(bucketId);
								headerCheckBox.setChecked(true);
								selectAlbumItems(adapterPosition, true);
							}
						} else {
							headerCheckBox.setChecked(false);
							Toast.makeText(context, R.string.all_files_are_uploaded, Toast.LENGTH_SHORT).show();
						}
						updateSelectedCount();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Grid cell for one file: the thumbnail, shield, video badge, duration and selection
		 * background.
		 */
		private class ItemViewHolder extends ItemViewHolderBase implements View.OnClickListener {

			private ImageView thumbImage					= null;
			private ImageView shieldedImage					= null;
			private ImageView videoIcon						= null;
			private ImageView checkboxImage					= null;
			private TextView videoDuration;
			
			public ItemViewHolder(View itemView) {
				super(itemView);
				thumbImage = (ImageView) itemView.findViewById(R.id.thumbImage);
				shieldedImage = (ImageView) itemView.findViewById(R.id.id_shielded_image);
				videoIcon = (ImageView) itemView.findViewById(R.id.vdoIcon);
				checkboxImage = (ImageView) itemView.findViewById(R.id.id_checkbox_image);
				videoDuration = (TextView) itemView.findViewById(R.id.id_video_duration);
				// The whole cell is clickable; bindViewHolder turns clicking off for shielded
				// files, so touches on those do not reach this handler.
				itemView.setOnClickListener(this);
			}
			
			/**
			 * Toggles one file's selection, keeps the per-bucket count in step, and checks or
			 * unchecks the bucket header.
			 */
			@Override
			public void onClick(View v) {
				try {
					int position = getAdapterPosition();
					// Clicks that resolve to a header position are ignored.
					if (!isHeaderPosition(position)) {
						int cursorPosition = toCursorPosition(position);
						getCursor().moveToPosition(cursorPosition);
						long bucketId = getCursor().getLong(getCursor().getColumnIndex("bucket_id"));
						// The tag holds the file path set in bindViewHolder.
						String imageID = (String) v.getTag();
						if (selectedPositions.containsValue(imageID)) {	
							selectedPositions.values().remove(imageID);
							// The count is floored at 0, and any deselection unchecks the bucket
							// header.
							if (selectedCountByBucket.containsKey(bucketId)) {
								int count = selectedCountByBucket.get(bucketId);
								count -= 1;
								if (count < 0)
									count = 0;
								selectedCountByBucket.put(bucketId, count);
							}
							selectedBuckets.remove(bucketId);
						} else {
							selectedPositions.put(cursorPosition, imageID);
							if (selectedCountByBucket.containsKey(bucketId)) {
								int count = selectedCountByBucket.get(bucketId);
								count += 1;
								selectedCountByBucket.put(bucketId, count);
							} else {
								selectedCountByBucket.put(bucketId, 1);
							}
							// The header becomes checked once every selectable file in the bucket
							// is picked: with a total of 3 and 2 already selected, picking the
							// third gives 3 == 3.
							if (selectedCountByBucket.get(bucketId).intValue() == totalCountByBucket.get(bucketId).intValue()){
								selectedBuckets.add(bucketId);
							}
						}
						updateSelectedCount();
						notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
