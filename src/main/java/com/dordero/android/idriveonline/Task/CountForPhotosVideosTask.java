/*
 * Counts the gallery photos and videos that the account server does not yet hold. It asks the
 * server which files are stored under the Photos and Videos folders, then checks each local
 * MediaStore file against that listing. doInBackground runs getSearchResultFromServer, which posts
 * the search through OpenHttpConnectionForSearch, parses the XML reply and walks the image and
 * video cursors. It writes the "not protected" counts and the upload-category totals into the
 * per-user SharedPreferences. The three category helpers read the static module value set by the
 * constructor. onPostExecute then turns the returned string into count broadcasts, a wipe of local
 * data with a toast, a server-address lookup, or a plain toast.
 */
package com.dordero.android.idriveonline.Task;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.GetMd5FromThumbnail;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.idriveonline.util.XMLParser;
import com.dordero.android.workmanager.UtilityWorkManager;

import java.io.DataOutputStream;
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
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 *  An asynchronous task class which will fetch the search result.
 */

public class CountForPhotosVideosTask extends AsyncTask<String, Void, String> {
	
    /**
     * Held weakly so a finished screen can still be collected; doInBackground and onPostExecute
     * both return early once it is gone.
     */
    WeakReference<Context> Con;

    /**
     * Static, so it is shared by every instance; each constructor call overwrites it, and the
     * static category helpers read whatever value was set last.
     */
    static  int isFromWhichModule;
    
	/**
	 * Filled by doInBackground and read through getResult; it stays null until the background step
	 * ends, and is never set when the context was already gone.
	 */
	String result;
	protected void onPreExecute() {
	        super.onPreExecute();
	      }

	/**
	 * Stores the module value in the shared static field, which the category helpers later compare
	 * with 2.
	 */
	public  CountForPhotosVideosTask(Context context, int isFromWhichModule) {
	        Con = new WeakReference<Context>(context);
	        this.isFromWhichModule=isFromWhichModule;
	  }
	
	
	public String getResult(){
		return result;
	}
	
	/**
	 * The branch order decides the outcome. "SUCCESS" sends both count broadcasts. Credential,
	 * cancelled, blocked, not-configured and authentication failures call Utility.deleteAlldata
	 * before showing a toast. An invalid server address starts a lookup instead. Maintenance
	 * messages only show a toast. The connection-error text, null and empty results show nothing,
	 * and any other text is shown as it is.
	 */
	@Override
    protected void onPostExecute(String result) {
  
       // Once the context has been collected, no broadcast or toast is produced for this result.
       Context context = Con.get();
       if(context == null)
    	   return;
       
       super.onPostExecute(result);
      
   		try {
				
				// Counting is done and successfully completed.
				if (result != null && result.equalsIgnoreCase("SUCCESS")) {
					Utility.sendbroadcastToUpdatePersuasiveCount(context, false);
					Utility.sendbroadcastToUpdateBackUpAllCount(context);
				}
		
				else if(result != null && (result.toLowerCase().indexOf("invalid username or password") != -1 || result.equalsIgnoreCase("INVALID PASSWORD") || result.equalsIgnoreCase("INVALID USER"))){
					// The credential case ignores case for "INVALID PASSWORD" and "INVALID USER",
					// and also matches "invalid username or password" anywhere inside the
					// lowercased message.
					Utility.deleteAlldata(context);
					Toast.makeText(Con.get(), context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();	
				}else if((result != null && result.equalsIgnoreCase("you are trying to access a canceled account."))){
					Utility.deleteAlldata(context);
					Toast.makeText(Con.get(), context.getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT).show();
				}else if((result != null && result.indexOf("ACCOUNT IS BLOCKED") != -1)){
					// Unlike the credential checks, "ACCOUNT IS BLOCKED" is matched as a
					// case-sensitive substring.
					Utility.deleteAlldata(context);
					Toast.makeText(Con.get(), context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();
				}else if((result != null && result.indexOf("INVALID SERVER ADDRESS") != -1)){
					// Local data is kept here; the stored credentials are passed to a separate
					// thread that asks for the server address.
					getServerThreadCall(context);
				}else if((result != null && result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1)){
					Utility.deleteAlldata(context);
					Toast.makeText(Con.get(), context.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();
				}else if ((result != null && result.equalsIgnoreCase("AUTHENTICATION FAILED"))) {
					Utility.deleteAlldata(context);
					Utility.showToast(Con.get(), context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
				}else if (result != null && result.indexOf("Your account is temporarily unavailable") != -1) {

					// This message is matched as a substring anywhere in the result, while the
					// next branch needs an exact match, ignoring case.
					Utility.showToast(Con.get(), context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

				} else if (result != null && result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
					// getSearchResultFromServer returns this exact text when the connection is
					// refused, so a refused connection ends in this long toast.
					Utility.showLongToast(Con.get(), context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

				}

				else if ((result != null && result.equalsIgnoreCase(context.getResources().getString(R.string.server_error_connection_msg)))) {
		      // Connection errors are not shown.
		   } else if(result == null || result.isEmpty()) {
		      // Nothing to show.
		   } else if (result != null && result.equals("")) {
		      // Nothing to show.
		   } else {
		  		// Any unmatched text, such as an error message taken from the parsed reply, is
		  		// shown to the user unchanged.
		  		Toast.makeText(Con.get(), result, Toast.LENGTH_SHORT).show();
		   }
		} catch (Exception e1) {
			e1.printStackTrace();
			// The application context is used for logging, since the exception may have come from
			// the UI calls above.
			context = context.getApplicationContext();			
			AppLogger.log(context, "Exception in CountForPhotosVideosTask 1------>> onPostExecute() ---> "+Utility.getStackTrace(e1));		}
	}
	
	/**
	 * Background thread to fetch the counts
	 * */
	   @Override
	    protected String doInBackground(String... params) {
		   // The params are not used; the value is also kept in the result field so getResult can
		   // return it later.
		   Context context = Con.get();
		   if(context == null)
	    	   return null;  	  
		   
		   result=getSearchResultFromServer(context);
		   return result;
		  
	    }
		   
	/**
	 * Get Response from the search URL and update the counts of not protected photos and videos.
	 * 
	 * @param context
	 * @return valid response string if got success, else error message.
	 */
	private static String getSearchResultFromServer(Context context) {
		
		// Credentials and the server name come from the shared "IDrivePrefFile", while the counts
		// go to a file named per user, so each account keeps its own counts.
		SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0); 
    	final SharedPreferences preference = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
		String response = null;
		InputStream instr = null;
		
		SharedPreferences.Editor settings1 = preference.edit();
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");

		String servername = prefs.getString("servername", "");
		// Defaults to "no", which makes the request use folder paths prefixed with the local
		// device id rather than the shared folders.
		String dedup = prefs.getString("dedup", "no");
		String device_id_byserver = prefs.getString("device_id_byserver", ""); 
		String device_id = Utility.getdeviceModel_deviceId(context);
		
		// making HTTP Connection and getting response from server.
		String VALIDATE_URL = "https://" + servername	+ "/sc/evs/searchFiles";

		
		try {
			// Triggering URL and get the response.
			
			instr = OpenHttpConnectionForSearch(VALIDATE_URL, username, password, "0", "*", dedup, device_id_byserver, context);

			// A null stream becomes the no-response resource text, which onPostExecute shows as a
			// plain toast.
			if (instr != null) {
					// making XML Parsing on the received response.

					XMLParser myparser = new XMLParser(26, context.getApplicationContext());
					// Parsing reads the whole stream before the counting starts, so the file
					// listing is complete when the cursors are walked.
					myparser.parseDocument(instr);
					response = myparser.getResponse();
					// Only a SUCCESS reply starts the counting. An ERROR reply is replaced by the
					// parser's error message, and any other reply is returned unchanged.
					if (response.equalsIgnoreCase("SUCCESS")) {
						// getting list of photo and video
						HashMap<String, String> mMapOfFilePath = myparser.getAllFilesDetails();
						// Both maps come from the same parsed listing and are passed unchanged
						// into every per-file check for photos and videos.
						HashMap<String, ArrayList<String>> mMapOfFilePathforSize = myparser.getAllFilesSizeDetails();	
						Cursor cursor = null;
						Cursor cursorVideo = null;
						// Each counter starts at 0 and grows by one for every local file the check
						// reports as not added.
						int notProtectedPhotos = 0;
						int notProtectedVideos = 0;


					 // fetching list of photo from mobile
					
						ContentValues contentValues = new ContentValues();		
						
						// The application context is used here so the query does not depend on the
						// task's own context.
						cursor = UtilityBackupAll.getCursorForPhotos(context.getApplicationContext());
						if (cursor != null) {
							try {
							// An empty gallery still stores "0", so a count from an earlier run
							// does not linger, and the category totals are updated with 0.
							if (cursor.getCount() == 0) {
								settings1.putString("photoscountnotprotected", "0");
								settings1.commit();
								checkUploadIsGoingOnOrNotPhotos(context, 0);
							}
							else {
								// Safe to call because the count is known to be above zero on this
								// branch.
								cursor.moveToFirst();
								String bucket, data_filepath, filename, image_mimetype, md5;	
								
								do {
									String id = "";
									// getColumnIndex returns -1 for a missing column; the indexes
									// are looked up again on every row.
									int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
									int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
									int id_column = cursor.getColumnIndex(MediaStore.Images.Media._ID);
									
									bucket = cursor.getString(bucketColumn);
									data_filepath = cursor.getString(dataColumn);
									id = cursor.getString(id_column);
									
									// For an account that is not new, an MD5 from
									// GetMd5FromThumbnail is used. For a new account, the
									// file-size string is passed in the md5 slot instead.
									if (!Utility.isAccountCreatedNewely(context)) {
										md5 = GetMd5FromThumbnail.getMD5(context, data_filepath, id, "image");
									} else {
										md5 = Utility.getFileSize(data_filepath);	
									}
									
									// Keeps the text after the last slash, so
									// "/storage/emulated/0/DCIM/a.jpg" gives "a.jpg"; a path with
									// no slash is kept whole, since lastIndexOf gives -1 and
									// substring(0) follows.
									filename = data_filepath.substring(data_filepath.lastIndexOf("/") + 1);
									image_mimetype = Utility.getMimeTypeFromExtension(filename);
									// The check gets the server listing, the file's details and
									// the running count; only a false return counts the photo as
									// not protected.
									boolean flagADDStoHashPhotosVideos = UtilityWorkManager.addUploadedFilesToUploadedImagesDB(mMapOfFilePath, context, data_filepath, filename, dedup, device_id, bucket, contentValues, image_mimetype, md5, mMapOfFilePathforSize, notProtectedPhotos);
									if(!flagADDStoHashPhotosVideos){
										notProtectedPhotos++;
									}
								} while (cursor.moveToNext()); 
								// The count is stored as a string, not an int, and commit writes
								// it to disk at once, before the category totals are refreshed.
								settings1.putString(
										"photoscountnotprotected",
										String.valueOf(notProtectedPhotos));
								settings1.commit();
								// number of not protected photos is updated for the photos upload category
								checkUploadIsGoingOnOrNotPhotos(context,notProtectedPhotos);	
							}								
							} finally {
							// Closing in finally releases the cursor even when a per-row call
							// throws; that exception then reaches the outer catch and the video
							// pass is skipped.
							cursor.close();
							}
						}			
									
					
					// Videos go through the same steps with their own counter. They run after
					// photos, so the photo count is already stored when this starts.
					cursorVideo = UtilityBackupAll.getCursorForVideos(context.getApplicationContext());
						if (cursorVideo != null) {
							try {
							if (cursorVideo.getCount() == 0) {
								settings1.putString("videoscountnotprotected", "0");
								settings1.commit();
								// An empty video list still stores "0" and refreshes the video
								// category totals with 0.
								checkUploadIsGoingOnOrNotVideos(context, 0);
							}
							else{
								
									cursorVideo .moveToFirst();
									String bucket, data_filepath, filename, video_mimetype, md5;
									
									do {
										String id = "";
										int bucketColumn = cursorVideo.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
										int dataColumn = cursorVideo.getColumnIndex(MediaStore.Video.Media.DATA);
										int id_column = cursorVideo.getColumnIndex(MediaStore.Video.Media._ID);
										
										bucket = cursorVideo.getString(bucketColumn);
										data_filepath = cursorVideo.getString(dataColumn);
										id = cursorVideo.getString(id_column);
										filename = data_filepath.substring(data_filepath.lastIndexOf("/") + 1);
										video_mimetype = Utility.getMimeTypeFromExtension(filename);
										
										if (!Utility.isAccountCreatedNewely(context)) {
											// Same choice as for photos, but the MD5 lookup is
											// given the "video" media type.
											md5 = GetMd5FromThumbnail.getMD5(context, data_filepath, id, "video");
										} else {
										md5 = Utility.getFileSize(data_filepath);
										}
										
										// Passes the running video count; a false return counts
										// this video as not protected.
										boolean flagADDStoHashPhotosVideos1 = UtilityWorkManager.addUploadedFilesToUploadedImagesDB(mMapOfFilePath, context, data_filepath, filename, dedup, device_id, bucket, contentValues, video_mimetype, md5, mMapOfFilePathforSize, notProtectedVideos);		
										if(!flagADDStoHashPhotosVideos1){
											notProtectedVideos++;
										}
									} while (cursorVideo.moveToNext());
									
									
								// Stored as a string under its own key, matching the photo
								// counterpart.
								settings1.putString(
										"videoscountnotprotected",
										String.valueOf(notProtectedVideos));
								settings1.commit();
								if (notProtectedVideos >= 0) {
									// number of not protected videos is updated for the videos upload category
									checkUploadIsGoingOnOrNotVideos(context,notProtectedVideos);
								}
								
							}
							} finally {
							// Closed in finally, as with the photo cursor.
							cursorVideo.close();
							}
						}
						// Runs only after both media passes. It sums the dashboard photo and video
						// totals kept in the per-user preferences.
						updateTotalCountInPref(context);
					} else if (response.equalsIgnoreCase("ERROR")) {
							// The parser's error text becomes the return value, so onPostExecute
							// can match it against the known account messages.
							response = myparser.getErrorMessage();
					}
			} 
			else {
			
				// Returned in place of a parser response when no stream was opened.
				response = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
			}
			
		} catch (IOException e) {
			// A "Connection refused" message maps to the maintenance text, which is shown as a
			// long toast. Any other I/O failure maps to the connection-error text, which
			// onPostExecute does not show. String.valueOf turns a null message into "null", so
			// this check cannot throw.
			AppLogger.log(context.getApplicationContext(), "Exception in CountForPhotosVideosTask 4------>> getSearchResultFromServer() ---> "+Utility.getStackTrace(e));
			String errMsg = e.getMessage();
			
			if(String.valueOf(errMsg).contains("Connection refused")){
				response = "ACCOUNT IS UNDER MAINTENANCE";
			}else{
				response = context.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			// Other exceptions are only logged, and response keeps its last value, for example
			// null when parsing threw before getResponse ran.
			AppLogger.log(context.getApplicationContext(), "Exception in CountForPhotosVideosTask 5------>> getSearchResultFromServer() ---> "+Utility.getStackTrace(e));

		} finally{
			// Close input stream
			if (instr != null) {
				try {
					// Closing the gzip wrapper also closes the connection stream it wraps.
					instr.close();
				} catch (Exception e) {
					AppLogger.log(context.getApplicationContext(), "Exception in CountForPhotosVideosTask 6------>> getSearchResultFromServer() ---> "+Utility.getStackTrace(e));
				}
			}
		}

		return response;
	}
	

/**
 * Builds a URL-encoded form body with uid, pwd, searchkey and two p folder paths. With dedup "yes"
 * the paths are "/Photos/" and "/Videos/" plus the server-issued device_id. Otherwise each path is
 * prefixed with the local device id, so "/<id>/Photos/" is encoded as "%2F<id>%2FPhotos%2F". It
 * returns the response stream, wrapped in gzip when the server compressed it.
 */
private static InputStream OpenHttpConnectionForSearch(String urlString,
		String uname, String pswd, String startIndex, String searchkey,
		String dedup, String device_id_byserver, Context context) throws IOException {
	
	InputStream in = null;

	// Used only for the non-dedup folder paths.
	String  device_id = Utility.getdeviceModel_deviceId(context);
	
		try {
			String parameters = "uid="+ URLEncoder.encode(uname, "UTF-8") + "&pwd=" 
		            + URLEncoder.encode(pswd, "UTF-8") 	  
			        + "&searchkey="+ URLEncoder.encode(searchkey, "UTF-8");
				
			if (dedup.equalsIgnoreCase("yes")) {
				
				parameters += "&p="+ URLEncoder.encode("/Photos/", "UTF-8") 
				  		 + "&p="+ URLEncoder.encode("/Videos/", "UTF-8")			  		 
			  		 	 + "&device_id="+ URLEncoder.encode(device_id_byserver, "UTF-8");
			} else {
				
				parameters += "&p="+ URLEncoder.encode("/"+device_id+"/Photos/", "UTF-8") 
			  		 + "&p="+ URLEncoder.encode("/"+device_id+"/Videos/", "UTF-8");
			}
							
			URL url = new URL(urlString);

			// The cast needs an https URL, which getSearchResultFromServer always builds.
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
				try {
					 // All four certificate setup errors become one IOException with the same
					 // message. The caller then takes the connection-error path, since that
					 // message does not contain "Connection refused".
					 urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
				} catch (CertificateException e) {			
					throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (NoSuchAlgorithmException e) {
					throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyStoreException e) {
					throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyManagementException e) {
					throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				}

				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				// Asks for gzip; the response is decompressed only if the server's
				// Content-Encoding says gzip.
				urlConnection.setRequestProperty("Accept-Encoding", "gzip");
				urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android"+"("+Utility.getVersionName(context)+")");
				urlConnection.setUseCaches(false);

				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				// writeBytes writes only the low byte of each char, which is enough because
				// URL-encoded text is ASCII.
				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.writeBytes(parameters);
				wr.flush();
				wr.close();

				// getResponseCode sends the request and reads the status. For an error status,
				// getInputStream then throws an IOException.
				urlConnection.getResponseCode();
				//Invoke the service
				urlConnection.getResponseCode();
				//and get the response.
			    in = urlConnection.getInputStream();
			    // getContentEncoding is null when the header is missing, so the null check keeps
			    // an uncompressed reply on the plain path.
			    String gzip = urlConnection.getContentEncoding();
			    if(gzip != null && gzip.equalsIgnoreCase("gzip")){
					GZIPInputStream gzInputStream = new GZIPInputStream(in);
					
					// The caller gets the gzip wrapper and owns closing it.
					return gzInputStream;
			    }		
		} 
		catch (IOException e) {
			// The exception is rethrown with its own message, or the connection-error text when
			// there is none, so the caller always has a message to match.
			AppLogger.log(context.getApplicationContext(), "Exception in CountForPhotosVideosTask 7------>> OpenHttpConnectionForSearch() ---> "+Utility.getStackTrace(e));
			String errMsg = e.getMessage();
			if(errMsg != null){
				throw new IOException(errMsg);
			}else{
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
			}
		}	

	// An uncompressed reply is returned as the raw connection stream.
	return in;
}

/**
 * This method is used to start a thread to get the valid server address for
 * given username.
 */
	private void getServerThreadCall(final Context myCon) {
		// Creating new thread to get server address from server.
				Runnable serverAddressThread = new Runnable() {
					// The credentials are read when the thread runs, not when the call is made.
					public void run() {

						SharedPreferences prefs = myCon.getSharedPreferences(
								"IDrivePrefFile", 0);
						String username = prefs.getString("username", "");
						String password = prefs.getString("password", "");
						
						HttpUtils.getServerAddress(
								username, password, myCon, false);
					}
				};
				// A plain thread that is not tied to the task or any lifecycle; its result is not
				// reported back here.
				final Thread thread5 = new Thread(serverAddressThread);
				thread5.start();
		}



	   /**
	    * Reads every row of the upload category table. For rows of category 1, both photo totals
	    * are set when the row's module column is 3 or 4, and set again when isFromWhichModule is
	    * 2, so one row can cause two identical updates. An empty table or null cursor sets both
	    * totals once. Exceptions are only printed.
	    */
	   private static void checkUploadIsGoingOnOrNotPhotos(Context context,int numberOfPhotosInMobile){
		   Cursor cursor = null;
		    try {
		    	cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, null, null, null);
		    	// An empty table and a null cursor both go to the else branch, so the totals are
		    	// always set at least once on that path.
		    	if(cursor!= null && cursor.getCount() > 0 && cursor.moveToFirst()){
				    	 do {
				    		 int category_type = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
				    		 int cat_fromModule = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
				    		 // category 1 is photos
				    		 if (category_type == 1){
					    		 if(cat_fromModule == 3 || cat_fromModule == 4){
					    		  UtilityBackupAll.updateTotalFileCountOfPhotosInPref(context, numberOfPhotosInMobile);
					    		  UtilityBackupAll.updateOtherUploadsTotalFileCountOfPhotosInPref(context, numberOfPhotosInMobile);
					    		  }
					    		 if(isFromWhichModule == 2){
						    		    UtilityBackupAll.updateTotalFileCountOfPhotosInPref(context, numberOfPhotosInMobile);
						    		  	UtilityBackupAll.updateOtherUploadsTotalFileCountOfPhotosInPref(context, numberOfPhotosInMobile);
						    		 }
				    		   }  
				    	 } while (cursor.moveToNext());

		    	}else{
		    		  UtilityBackupAll.updateTotalFileCountOfPhotosInPref(context, numberOfPhotosInMobile);
		    		  UtilityBackupAll.updateOtherUploadsTotalFileCountOfPhotosInPref(context, numberOfPhotosInMobile);
		    	}
		    } catch (Exception e) {
		    	e.printStackTrace();
			}finally{
				if(cursor != null){
					cursor.close();
				}
			}
	   }

	   /**
	    * Same rules as the photo helper, but for rows of category 2 and the two video totals.
	    */
	   private static void checkUploadIsGoingOnOrNotVideos(Context context,int numberOfVideosInMobile){
		    Cursor cursor = null;
		    try {
		    		    	
		    	cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, null, null, null);
		    	if(cursor!= null && cursor.getCount() > 0 && cursor.moveToFirst()){
				    	 do {
				    		 int category_type_videos = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
				    		 int cat_fromModule_videos = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
				    		 // category 2 is videos
				    		 if (category_type_videos == 2){
					    		 if(cat_fromModule_videos == 3 || cat_fromModule_videos == 4){
					    		  UtilityBackupAll.updateTotalFileCountOfVideosInPref(context, numberOfVideosInMobile);
					    		  UtilityBackupAll.updateOtherUploadsTotalFileCountOfVideosInPref(context, numberOfVideosInMobile);
					    		 }
					    		 if(isFromWhichModule == 2){
						    		    UtilityBackupAll.updateTotalFileCountOfVideosInPref(context, numberOfVideosInMobile);
						    		  	UtilityBackupAll.updateOtherUploadsTotalFileCountOfVideosInPref(context, numberOfVideosInMobile);
						    		 }
				    		  }  
				    	 } while (cursor.moveToNext());
		    	}else{	
		    		  UtilityBackupAll.updateTotalFileCountOfVideosInPref(context, numberOfVideosInMobile);
		    		  UtilityBackupAll.updateOtherUploadsTotalFileCountOfVideosInPref(context, numberOfVideosInMobile);
		    	}
		     
		    } catch (Exception e) {
		    	e.printStackTrace();
			}finally{
				if(cursor != null){
					cursor.close();
				}
			}
	
		   }

	   /**
	    * Sums "totalPhotosCountDashboard" and "totalVideosCountDashboard", each 0 when missing,
	    * and stores the sum as the combined total. It does this under the same row conditions as
	    * the helpers above, for rows of category 1 or 2, or once when the table gives no rows.
	    */
	   private static void updateTotalCountInPref(Context context){
		    Cursor cursor = null;
		    try {
		    	cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, null, null, null);
		    	if(cursor!= null && cursor.getCount() > 0 && cursor.moveToFirst()){
				    	 do {
				    		 int category_type = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
				    		 int cat_fromModule = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
				    		 if (category_type == 1 || category_type == 2){
					    		 if(cat_fromModule == 3 || cat_fromModule == 4){
					    			 SharedPreferences prefs = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
					    			 int totalPhotos = prefs.getInt("totalPhotosCountDashboard", 0);
					    			 int totalVideos = prefs.getInt("totalVideosCountDashboard", 0);
					    			 // An int sum, for example 120 photos and 15 videos give 135.
					    			 int grand_total = totalPhotos+totalVideos;
					    			 UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(context, grand_total);
					    		  }
					    		 if(isFromWhichModule == 2){	
					    			    SharedPreferences prefs = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
					    				int totalPhotos = prefs.getInt("totalPhotosCountDashboard", 0);
						    			int totalVideos = prefs.getInt("totalVideosCountDashboard", 0);
						    			int grand_total = totalPhotos+totalVideos;
						    			UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(context, grand_total);			    			 
						    		 }
				    		  }  
				    	 } while (cursor.moveToNext());
		    	}else{	
			    		 SharedPreferences prefs = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
		    			 int totalPhotos = prefs.getInt("totalPhotosCountDashboard", 0);
		    			 int totalVideos = prefs.getInt("totalVideosCountDashboard", 0);
		    			 int grand_total = totalPhotos+totalVideos;
		    			 UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(context, grand_total);
		    	}
		     
		    } catch (Exception e) {
		    	e.printStackTrace();
			}finally{
				if(cursor != null){
					cursor.close();
				}
			}
	  
		   }
	}
