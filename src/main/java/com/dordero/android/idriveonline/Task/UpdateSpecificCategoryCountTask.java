/*
 * Runs in the background to fetch the server's file list for one backup category folder, then
 * counts the local files of that category that the list does not already hold and stores the count
 * in the per-user preferences. The constructor fixes the category; doInBackground calls
 * getSearchResultFromServer, which builds the folder path, posts the request through
 * OpenHttpConnectionForSearch, parses the reply with XMLParser and walks the matching local cursor
 * or document list. The returned string, also kept in result, drives onPostExecute: SUCCESS sends
 * count broadcasts, while the known account texts clear data, show a toast or start a
 * server-address lookup. Photo and video totals are only rewritten while
 * isPhotosVideosUploadGoingOn finds no queued photo or video upload.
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

public class UpdateSpecificCategoryCountTask  extends AsyncTask<String, Void, String>
{

    /**
     * Source of both preference files, string resources, the content resolver and the toast
     * context for every step of the task.
     */
    Context myCon;
    /**
     * Picks the server folder and the local source: 1 photos, 2 videos, 6 music, 7 other files;
     * any other value searches "/" and counts nothing.
     */
    int category;
    // music file names already counted during the current pass
    private HashMap<String, String> checksum_for_music_paths;
    /**
     * Holds the same string doInBackground returns; null before a run finishes or after an
     * unexpected exception.
     */
    String result;
    public UpdateSpecificCategoryCountTask(Context context,int category)
    {
        myCon=context;
        this.category=category;
    }
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

    }

    /**
     * Used in onPostExecute's credential check, where it equals the result argument because
     * doInBackground stored that same string.
     */
    public String getResult()
    {
        return result;
    }

    /**
     * Branches are tested in order and the first match wins; whole-string texts are compared
     * ignoring case, while substring tests use indexOf and are case-sensitive, so "Account is
     * blocked" would not reach the blocked branch.
     */
    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        // A null result means an exception ended the run, so nothing is shown.
        if (result == null) {
            return;
        }

        // SUCCESS means the counts are already written to preferences; the two Utility broadcasts
        // follow, with false passed as is to the first.
        if(result!=null && result.equalsIgnoreCase("SUCCESS")){
        	 Utility.sendbroadcastToUpdatePersuasiveCount(myCon,false);
        	 Utility.sendbroadcastToUpdateBackUpAllCount(myCon);
        	 }
        else if(result!=null && result.toLowerCase().indexOf("invalid username or password") != -1 ||result.equalsIgnoreCase("INVALID PASSWORD")||getResult().equalsIgnoreCase("INVALID USER"))
        {
            Utility.deleteAlldata(myCon);
            Toast.makeText(myCon, myCon.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();
        }
        else if(result!=null && result.equalsIgnoreCase("you are trying to access a canceled account."))
        {
            Utility.deleteAlldata(myCon);
            Toast.makeText(myCon, myCon.getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT).show();
        }
        else if(result!=null && result.indexOf("ACCOUNT IS BLOCKED") != -1)
        {
            Utility.deleteAlldata(myCon);
            Toast.makeText(myCon, myCon.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();
        }
        else if(result.indexOf("INVALID SERVER ADDRESS") != -1 )
        {
        	// No data is cleared here; credentials are handed to a background lookup of the server
        	// address and nothing is shown.
        	getServerThreadCall();   
        }
        else if(result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1)
        {
        	 Utility.deleteAlldata(myCon); 
        	 Toast.makeText(myCon, myCon.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();
        }
        else if (result.equalsIgnoreCase("AUTHENTICATION FAILED"))
        {
        	 Utility.deleteAlldata(myCon);
	         Utility.showToast(myCon, myCon.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
	    }
        else if(result.indexOf("Your account is temporarily unavailable") != -1 ) {

            Utility.showToast(myCon,myCon.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(myCon,  myCon.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

		} else if(!result.equalsIgnoreCase(myCon.getResources().getString(R.string.server_error_connection_msg)) && !result.isEmpty() && result != null && !result.equals(""))
		 {
		    	Toast.makeText(myCon, result, Toast.LENGTH_SHORT).show();
		 }	
    }
    @Override
    protected String doInBackground(String... params) {

        return result=getSearchResultFromServer();
    }
    /**
     * Returns SUCCESS after counts are written, the server's error message, the no-response text,
     * the maintenance or connection text for I/O failures, null for any other exception, or any
     * other parsed response unchanged.
     */
    private String getSearchResultFromServer(){

    	// Login data and server name come from the shared file; counts are written to the per-user
    	// file whose name comes from getPreferenceNameWithUsername.
    	SharedPreferences options = myCon.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
        Context mContext=myCon;
        SharedPreferences options_account = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext),Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = options_account.edit();
    	 InputStream is = null;
    	 String server_url=null;
    	 XMLParser xmlobj = null;
    	 String response=null;
    	 // Created fresh on each call so names from an earlier pass never stop a file from being
    	 // counted.
    	 checksum_for_music_paths = new HashMap<String, String>();
    	try {
    		String username = options.getString("username", "");
            String pass = options.getString("password", "");
             String servername = options.getString("servername", "");
             String dedup = options.getString("dedup", "no");
             String deviceID = options.getString("device_id_byserver", "");
             String device_Name=Utility.getdeviceModel_deviceId(myCon);
             String path=null;
             // A lone asterisk is sent as the search key and page 0 is passed in; only one request
             // is made per run.
             String search_key = "*";
             search_key = search_key.trim();
           
           	 server_url="https://" + servername + "/sc/evs/searchFiles";
           	int page_no=0;
           	
           	// Example: category 1 with dedup "no" and device name D gives "/D/Photos"; with dedup
           	// "yes" the device part is dropped and it is "/Photos".
           	switch(category){
           	case 1:
           		if(dedup.equalsIgnoreCase("yes"))
   				{
   				  path="/Photos";
   				}
   				else
   				{
   				  path="/"+device_Name+ "/Photos";
   				}
           		break;
           	case 2:
           		if(dedup.equalsIgnoreCase("yes"))
   				{
   					path = "/Videos";
   				}			 
   				else
   				{
   				 path = "/"+device_Name+ "/Videos";	
   				}
           		break;
           	case 6:
				if(dedup.equalsIgnoreCase("yes"))
				{
				  path="/Music";	
				}			 
				else
				{
				  path="/"+device_Name+ "/Music";
				}
				break;
           	case 7:
           		if(dedup.equalsIgnoreCase("yes"))
	   			 {
	   				path="/Other Files"; 
	   			 }
	   			 else
	   			 {
	   				path="/"+device_Name+ "/Other Files";
	   			 }
           		break;
           	default:
           		path="/";
           	}
           	is = OpenHttpConnectionForSearch(server_url, username, pass, String.valueOf(page_no), search_key,dedup,deviceID,path);
            if (is != null)
            {
                // Parser mode 26 is passed as is; the response, file map and size map are all read
                // from this one parser after parseDocument.
                xmlobj = new XMLParser(26, myCon.getApplicationContext());
                xmlobj.parseDocument(is);
                response = xmlobj.getResponse();
                // Counts are only recomputed on SUCCESS. An ERROR response is replaced by its
                // desc; any other parsed response is returned unchanged for onPostExecute to handle.
                if (response.equalsIgnoreCase("SUCCESS"))
                {
                	
                	// Keys are lower-cased server paths; music compares the value with the size
                	// column and other files with a computed checksum, while both maps go to the
                	// photo and video helper.
                	HashMap<String, String> files_dtls = xmlobj.getAllFilesDetails();
                    HashMap<String, ArrayList<String>> file_sizes = xmlobj.getAllFilesSizeDetails();
                	
                	if(category==1)
    				{
    					Cursor cursor_photos=null;
    					String path_of_file=null;
    					int count=0;
    					
    					
    					cursor_photos = UtilityBackupAll.getCursorForPhotos(myCon.getApplicationContext());
    					String checkSum;
    					// One ContentValues instance is reused for every row and handed to
    					// addUploadedFilesToUploadedImagesDB each time.
    					ContentValues values = new ContentValues();
    					if(cursor_photos != null)
    					{
    					try {
    						// An empty media store still writes "0", so an older count is replaced
    						// rather than kept.
    						if (cursor_photos.getCount() == 0) 
    						{
    							editor.putString("photoscountnotprotected", "0");
    							editor.commit();
    							if(!isPhotosVideosUploadGoingOn(myCon)) {
    								UtilityBackupAll.updateTotalFileCountOfPhotosInPref(myCon, 0);
    								UtilityBackupAll.updateOtherUploadsTotalFileCountOfPhotosInPref(myCon, 0);
    							}
    						} 
    						else 
    						{
    							// The count check above guarantees a first row; the do/while with
    							// moveToNext as its exit test then visits each row exactly once.
    							cursor_photos.moveToFirst();
    							do
    							{
    								int pathIndex = cursor_photos.getColumnIndex(MediaStore.Images.Media.DATA);
    								int bucketname_index=cursor_photos.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
    								int thumnailid_index=cursor_photos.getColumnIndex(MediaStore.Images.Media._ID);
    								String bucketdisplayname=cursor_photos.getString(bucketname_index);
    								String imagethumnailid=cursor_photos.getString(thumnailid_index);
    								path_of_file=cursor_photos.getString(pathIndex);
    								
    								int slash_LastIndex = path_of_file.lastIndexOf("/");
    								String Image_Name = path_of_file.substring(slash_LastIndex+ 1);
    								// Newly created accounts use the file size as the checksum;
    								// otherwise GetMd5FromThumbnail builds an MD5 from the path
    								// and the row's MediaStore _ID.
    								if(Utility.isAccountCreatedNewely(myCon))
    								{
    									checkSum = Utility.getFileSize(path_of_file);
    								}
    								else
    								{
    									checkSum=GetMd5FromThumbnail.getMD5(myCon, path_of_file, imagethumnailid, "image");
    									
    								}
    								String mime_type=Utility.getMimeTypeFromExtension(Image_Name);
    								// The running count is passed in as well; only a false return
    								// adds the photo to count.
    								boolean fileAlreadyExist=UtilityWorkManager.addUploadedFilesToUploadedImagesDB(files_dtls,myCon,path_of_file,Image_Name,dedup,device_Name,bucketdisplayname,values,mime_type,checkSum,file_sizes,count);
    								if(fileAlreadyExist==false){
    								count++;
    								}
    								if (!cursor_photos.moveToNext())
    								{
    									break;
    								}
    							} while (true);
    							// Stored as a string; the dashboard totals are only updated when
    							// no photo or video upload rows exist.
    							editor.putString("photoscountnotprotected", String.valueOf(count));
    							editor.commit();
    							if(!isPhotosVideosUploadGoingOn(myCon)) {
    								UtilityBackupAll.updateTotalFileCountOfPhotosInPref(myCon, count);
                                    UtilityBackupAll.updateOtherUploadsTotalFileCountOfPhotosInPref(myCon, count);
    							}
    						}
    					} finally {
    						// Closed in finally so a failing row or helper call does not leak the
    						// cursor.
    						cursor_photos.close();
    					}
    						
    					}
    					}
                	else if(category==2)
                	{
                		// Same flow as photos, using video columns and "video" as the MD5 type.
                		Cursor cursor_videos=null;
    					String pathOfVideo=null;
    					String checkSum;
    					int count=0;
    					
    					cursor_videos = UtilityBackupAll.getCursorForVideos(myCon.getApplicationContext());
    					String videoThumnailID;
    					
    					ContentValues values = new ContentValues();
    					if(cursor_videos != null)
    					{
    					try {
    					if (cursor_videos.getCount() == 0) 
    					{
    						editor.putString("videoscountnotprotected", "0");
    						editor.commit();
    						if(!isPhotosVideosUploadGoingOn(myCon)) {
    							UtilityBackupAll.updateTotalFileCountOfVideosInPref(myCon, 0);
    							UtilityBackupAll.updateOtherUploadsTotalFileCountOfVideosInPref(myCon, 0);
    						}
    					} else 
    					{
    						cursor_videos.moveToFirst();
    						do
    						{
    							int pathIndex = cursor_videos.getColumnIndex(MediaStore.Video.Media.DATA);
    							int bucketname_index=cursor_videos.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
    							int videothumnailid_index = cursor_videos.getColumnIndex(MediaStore.Video.Media._ID);
    							String bucketdisplayname=cursor_videos.getString(bucketname_index);
    							pathOfVideo=cursor_videos.getString(pathIndex);
    							videoThumnailID=cursor_videos.getString(videothumnailid_index);
    							
    							String Video_Name = pathOfVideo.substring(pathOfVideo.lastIndexOf("/") + 1);
    							if(Utility.isAccountCreatedNewely(myCon))
        						{
        							checkSum = Utility.getFileSize(pathOfVideo);
        						}
        						else
        						{
        							checkSum=GetMd5FromThumbnail.getMD5(myCon, pathOfVideo, videoThumnailID, "video");
        						}
    							String mime_type=Utility.getMimeTypeFromExtension(Video_Name);
    							boolean fileAlreadyExist=UtilityWorkManager.addUploadedFilesToUploadedImagesDB(files_dtls,myCon,pathOfVideo,Video_Name,dedup,device_Name,bucketdisplayname,values,mime_type,checkSum,file_sizes,count);
    							if(fileAlreadyExist==false){
    							count++;
    							}
    							if (!cursor_videos.moveToNext()) {

    								break;
    							}
    						}while(true);
    						
    						
    						editor.putString("videoscountnotprotected", String.valueOf(count));
    						editor.commit();
    						if(!isPhotosVideosUploadGoingOn(myCon)) {
    							UtilityBackupAll.updateTotalFileCountOfVideosInPref(myCon, count);
                                UtilityBackupAll.updateOtherUploadsTotalFileCountOfVideosInPref(myCon, count);
    						}
    					}
    					} finally {
    					cursor_videos.close();
    					}
					}
    					// Runs even when the video cursor is null; stores the sum of the two
    					// dashboard totals, so 40 photos and 12 videos store 52.
    					if(!isPhotosVideosUploadGoingOn(myCon)) {
    						SharedPreferences prefs =  myCon.getSharedPreferences(Utility.getPreferenceNameWithUsername(myCon),Context.MODE_PRIVATE);
    						int totalPhotosCountDashboard = prefs.getInt("totalPhotosCountDashboard",0);
                    		int totalVideosCountDashboard = prefs.getInt("totalVideosCountDashboard",0);
                    		UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(myCon, totalPhotosCountDashboard+totalVideosCountDashboard);
    					}
                		
                	}else if(category==6){
                		
                		// Music skips checksums: the server path is built from the album column
                		// and file name, and the server value is compared with the size column.
                		Cursor cursor_music = UtilityBackupAll.getCursorForMusic(myCon.getApplicationContext());
                		if(cursor_music != null) {
                		try {
                			int count = 0;
                			if (cursor_music.getCount() == 0) {
                				editor.putString("musiccountnotprotected", "0");
        						editor.commit();
                			}else {
                				cursor_music.moveToFirst();
                				do
                				{
                					int pathIndex = cursor_music.getColumnIndex(MediaStore.Audio.Media.DATA);
                					String bucketDisplayName = cursor_music.getString(cursor_music.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                					String  path_of_music = cursor_music.getString(pathIndex);
                					String fileName = path_of_music.substring(path_of_music.lastIndexOf("/") + 1);
	    							String sourcepath = path_of_music.substring(0,path_of_music.lastIndexOf("/"));
	    					
	    							String music_size = null;
	    							
	    							if (dedup.equalsIgnoreCase("yes")) {
	    								// Example: dedup "yes", album Live, file a.mp3 gives
	    								// "/Music/Live/a.mp3", which is lower-cased before lookup.
	    								path_of_music = "/Music/" + bucketDisplayName + "/" + fileName;
	    							} else {
	    								path_of_music = "/" +device_Name + "/Music/" + bucketDisplayName + "/" + fileName;
	    							}
	    							music_size = cursor_music.getString(cursor_music.getColumnIndex(MediaStore.Audio.Media.SIZE));
	    							
	    							// Counted when the server lacks the path or holds a different
	    							// value, but only for the first row with a given bare file
	    							// name, so a.mp3 in two albums adds at most one.
	    							if((!files_dtls.containsKey(path_of_music.toLowerCase()) || !files_dtls.get(path_of_music.toLowerCase()).equals(music_size))
	    									&& !checksum_for_music_paths.containsKey(fileName))
                                    {
                                    	count++;
                                    }
                                    // Recorded after the check so that only later rows with the
                                    // same name are skipped.
                                    checksum_for_music_paths.put(fileName, music_size);
	    							
	    							
	    							if(!cursor_music.moveToNext()){
	    								break;
	    							}
                				}while(true);
                				editor.putString("musiccountnotprotected", String.valueOf(count));
								editor.commit();
                			}
                		} finally {
                			cursor_music.close();
                		}
                		}
                	}else if(category==7) {
                		
						// getAllDocuments fills pathslist; each path counts when the server lacks
						// it or stores a value other than the checksum below.
						int total = 0;
						List<String> pathslist = new ArrayList<String>();
						UtilityBackupAll.getAllDocuments(myCon, pathslist);
						for (int i = 0; i < pathslist.size(); i++) {
							String pathOfFile = pathslist.get(i);
							String fileName = pathOfFile.substring(pathOfFile.lastIndexOf("/") + 1);
							String source_path = pathOfFile.substring(0,pathOfFile.lastIndexOf("/"));
							
						    String fileSize = Utility.getFileSize(pathOfFile);
						    String fileLMD=String.valueOf(Utility.getFileLMD(pathOfFile));
                            // String hashCode of last-modified time, size and name joined in that
                            // order, written in decimal, so a change to any of the three counts
                            // the file again.
                            String checksum_for_file=String.valueOf((fileLMD+fileSize+fileName).hashCode());
    						String file_path = null;
    					       if(dedup.equalsIgnoreCase("yes"))
    					       {
    					      	// getTrimedPath shortens the local folder before it goes under
    					      	// Other Files; with dedup "no" the device name is prefixed, e.g.
    					      	// "/D/Other Files" plus trimmed folder, "/" and name.
    					      	file_path = "/Other Files"+UtilityBackupAll.getTrimedPath(myCon,source_path)+"/"+fileName;
    					       } else
    					       {
    					      	file_path ="/"+device_Name+"/Other Files"+UtilityBackupAll.getTrimedPath(myCon,source_path)+"/"+fileName;
    					       }
                            if(!files_dtls.containsKey(file_path.toLowerCase()))
        					{
        						total++;
        					}else
        					{
        						if(!files_dtls.get(file_path.toLowerCase()).equalsIgnoreCase(checksum_for_file)){
        						     total++;
        						}
        					}
						}
						// Other files only update this preference; no dashboard total is touched.
						editor.putString("otherfilescountnotprotected", String.valueOf(total));
						editor.commit();
                	}

                }
                else if (response.equalsIgnoreCase("ERROR"))
                {
                	// The generic ERROR is swapped for the server's own message so onPostExecute
                	// can match on its text.
                	response=xmlobj.getErrorMessage();
                }
              

            } else
            {
            	// A null stream yields the no-response text, which onPostExecute falls through to
            	// a toast.
            	response=myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
            }
        } catch (IOException e) {
            // String.valueOf keeps a null message from throwing; "Connection refused" maps to the
            // maintenance text, any other I/O failure to the generic connection message, which
            // onPostExecute does not show.
            if(String.valueOf(e.getMessage()).contains("Connection refused")){
                response="ACCOUNT IS UNDER MAINTENANCE";
            }else{

                response= myCon.getResources().getString(R.string.server_error_connection_msg);
            }

            AppLogger.log(myCon.getApplicationContext(),"Exception in UpdateSpecificCategoryCountTask 4------>> getSearchResultFromServer() ---> "+Utility.getStackTrace(e));
        }catch(Exception ex)
        {
            AppLogger.log(myCon,"UpdateSpecificCategoryCountTask Exception = "+Utility.getStackTrace(ex));
            // Null makes onPostExecute return at once, so nothing is shown for these failures.
            response = null;

            StackTraceElement[] stckTrace = ex.getStackTrace();
            for (int i = 0; i < stckTrace.length; i = i + 1){}
        }
        finally
        {
        	// Runs on success and failure alike; a close failure is only logged and does not
        	// change response.
        	if (is != null) {
				try {
					is.close();
				} catch (Exception InImage) {
					AppLogger.log(myCon.getApplicationContext(), "Exception in UpdateSpecificCategoryCountTask 5------>> getSearchResultFromServer() ---> "+Utility.getStackTrace(InImage));
				}
			}
        }
        
        return response;

    }
    /**
     * Posts uid, pwd, searchkey and p as a form body and returns the response stream, gzip-decoded
     * when the server says so; every failure leaves as an IOException for the caller's first
     * catch.
     */
    private InputStream OpenHttpConnectionForSearch(String server_url, String username, String pass, String pageToget, String searchKey,String dedup,String device_id,String device_name) throws IOException 
    {
        Utility.getdeviceModel_deviceId(myCon);

        InputStream in = null;
        try
        {
        	String encodedUrl = "uid=" + URLEncoder.encode(username, "UTF-8");
            encodedUrl += "&pwd=" + URLEncoder.encode(pass, "UTF-8");
            encodedUrl += "&searchkey=" + URLEncoder.encode(searchKey, "UTF-8");
            
            // the "p" parameter carries the folder path to search in
            if (dedup.equalsIgnoreCase("yes")) {
            	encodedUrl += "&p=" + URLEncoder.encode(device_name, "UTF-8");
          	  encodedUrl += "&device_id=" + URLEncoder.encode(device_id, "UTF-8");
            } else {
          	  encodedUrl += "&p=" + URLEncoder.encode(device_name, "UTF-8");
            }
            URL url = new URL(server_url);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {
				// Each certificate-setup exception becomes an IOException with the
				// client-certificate message; the catch below rethrows it and the caller turns it
				// into the silent connection message.
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));				
			} catch (CertificateException e) {		
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {		
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));				
			} catch (KeyStoreException e) {			
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // Advertises gzip; decoding below depends on the server's reply header, not on this
            // request.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent","IDriveOnline-Android("+Utility.getVersionName(myCon)+")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Send data
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            
            // writeBytes writes one byte per char; the URL-encoded body holds only ASCII
            // characters, so nothing is lost.
            wr.writeBytes(encodedUrl);
            wr.flush();
            wr.close();
            in = conn.getInputStream();
            // Content-Encoding is compared ignoring case; only gzip is unwrapped, and any other
            // encoding returns the raw stream.
            String contentEncoding = conn.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) 
			{				
				in = new GZIPInputStream(in);
			}
        } catch (IOException e) {
            // Rethrown keeping only the message, or the connection text when it is null, so the
            // caller's "Connection refused" check still sees the original wording.
            AppLogger.log(myCon.getApplicationContext(), "Exception in UpdateSpecificCategoryCountTask 6------>> OpenHttpConnectionForSearch() ---> "+Utility.getStackTrace(e));
            String message = e.getMessage();
            if (message != null) {

                throw new IOException(message);
            } else {
                throw new IOException(myCon.getResources().getString(
						R.string.server_error_connection_msg));
            }
        } 
        return in;
    }
  
    /**
     * Reads credentials when the new thread runs and returns at once; the lookup's outcome is
     * neither awaited nor reported here.
     */
    private void getServerThreadCall()
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run() 
			{
				SharedPreferences options = myCon.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
		        String username = options.getString("username", "");
		        String pass = options.getString("password", "");
		        HttpUtils.getServerAddress(username, pass, myCon, false);
			}
		};
		Thread t = new Thread(r);
		t.start();	
	}
    /**
     * True when the upload-category table has any row for category 1 or 2; a null cursor counts as
     * no upload.
     */
    private boolean isPhotosVideosUploadGoingOn(Context context){
        boolean isGoingOn = false;
        String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " IN(?,?)";
        String[] selectionArgs = new String[] { String.valueOf(1),String.valueOf(2) };
        Cursor photosVideosUpload_cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null,
                selection, selectionArgs, null);
        if(photosVideosUpload_cursor != null) {
            if (photosVideosUpload_cursor.getCount() >0) {
                isGoingOn = true;
            }
            photosVideosUpload_cursor.close();
        }
        return isGoingOn;
    }
	
}
