package com.dordero.android.idriveonline.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.localbackup.UtilityLocalBackupAll;

import de.jockels.open.Environment2;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class Utility {

    public static Set<String> FBset = new HashSet<String>();

    public static Hashtable<String, String> pathTableForID;
    public static Hashtable<String, String> pathTableForDateTaken;
    public static Hashtable<String, String> pathTableForLastModifiedDate;
    public static Hashtable<String, String> Image_idForupload;

    /**
     * Any failure in the delete is swallowed, so callers cannot tell whether rows were removed.
     */
    public static void removeAllAutoUploadswithStatus(Context context,
                                                      String inStatusId,
                                                      String uploadtype){
        UploadInfoDB dbUpload =new UploadInfoDB(context);
        try{
            dbUpload.deleteUploadTableDataForAutouploadwithStatus(uploadtype,inStatusId);
        }catch (Exception e) {
        } finally {
        }
    }
    public static void removeAllAutoUploadswithStatus_0or2(
            Context context,
            String inStatusId
    ){
        UploadInfoDB dbUpload =new UploadInfoDB(context);
        try{
            dbUpload.deleteUploadTableDataForAutouploadwithStatus0or2(inStatusId);
        }catch (Exception e) {
        } finally {
        }
    }
    
   /**
    * Returns "" instead of null when the file id has no entry.
    */
   public static String getImage_id(String fileId){
	   String image_id = Image_idForupload.get(fileId);
	   if(image_id==null){
		   image_id = "";
	   }
	   return image_id;
   }
   public static void dropuploadForUsername(Context context,String Username){
	   UploadInfoDB dbUpload = new UploadInfoDB(context);
	   try{
		   dbUpload.DropUploadtableForUsername(Username);
	   }catch(Exception e){
	   }finally{
	   }
   }
	   
    /**
     * Fills the three path-keyed tables with id, date taken and last-modified for every video
     * under rootpath/DCIM, oldest first. The tables are only added to, never cleared, so entries
     * from earlier calls remain. The returned cursor sits past its last row, and the caller must
     * close it.
     */
    public static Cursor getVideoCursorExternalStoragePath(Context context, String rootpath){
        String[] columns = { MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATE_MODIFIED};
        String query = MediaStore.Video.Media.DATA + " LIKE "
                + DatabaseUtils.sqlEscapeString(rootpath + "/DCIM" + "%");
        Cursor videocursor = context
                .getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns,
                        query, null,
                           "datetaken ASC");

        
        if(pathTableForID==null){
     	   pathTableForID=new Hashtable<String, String>();
      }
    	if(pathTableForDateTaken==null){
    		pathTableForDateTaken=new Hashtable<String, String>();
    	}
    	if(pathTableForLastModifiedDate==null){
    		pathTableForLastModifiedDate=new Hashtable<String, String>();
    	}
    	if (videocursor != null && videocursor.moveToFirst()) {
				do {
					int dataCol = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
					int idCol = videocursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
					int last_modSec = videocursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
					int dateTaken = videocursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN);

					String data = videocursor.getString(dataCol);
					String id = videocursor.getString(idCol);
					String lmsec = videocursor.getString(last_modSec);
					String dTaken = videocursor.getString(dateTaken);
					pathTableForID.put(data, id);
					pathTableForDateTaken.put(data, dTaken);
					pathTableForLastModifiedDate.put(data, lmsec);

					
				} while (videocursor.moveToNext());
			}
    	
    	
		return videocursor;
  }
    
    
    
    /**
     * Returns null when the query fails; callers must check for null and close the cursor.
     */
    public static Cursor getAllUploadFile(Context context,String inStatusId){
    	UploadInfoDB dbUpload = new UploadInfoDB(context);
    	Cursor cursors = null; 
    	try{
    		cursors = dbUpload.getAllUploadedFiles(inStatusId);
    	}catch (Exception e) {
    	} 
    	finally{
    	} 
    	return cursors;
    }
    
  ///////////Favourite Shortcut///////////////////////////
    
    public static String isSync_Shortcut(Context context,String filepath,String username){
    	 FavInfoDB dbfav = new FavInfoDB(context);
    	 String isSynced="";
    	 try{
    		 isSynced = dbfav.isSyncFile_shortcut(filepath,username);
    		 
    		 
    	 }catch(Exception e){
    	 }finally{
    		
    	 }
    	 return isSynced;
    }
  


    /**
     * Drops upload rows with status "0" whose local file no longer exists. Checksums are collected
     * first and removed only after the cursor is closed, so rows are not deleted while the query
     * is still being read.
     */
    public static void deleteUploadEntriesThatAreDeleted(Context context){
        try {
            Cursor upCur=getAllUploadFile( context, "0");
            Vector<String> vecUploadMd5s=new Vector<String>();
            if(upCur!=null) {
                if (upCur.moveToFirst()) {
                    do {
                        String uploadfilepath = upCur.getString(upCur.getColumnIndex("uploadfilepath"));
                        String md5filechecksum = upCur.getString(upCur.getColumnIndex("uploadfilemd5"));
                        if(!new File(uploadfilepath).exists()){
                            vecUploadMd5s.add(md5filechecksum);
                        }
                    } while (upCur.moveToNext());
                }
                upCur.close();
            }
            for(String eachMD5:vecUploadMd5s){
                removeFileFromUploadMD5(context,eachMD5);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    //////////Sort Technique//////////////////////////////
    
    public static String getSortTechnique(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
		if(prefs.contains("sorttechnique")){		
			
			return prefs.getString("sorttechnique", "SORTLATEST");
		}
		setSortTechnique(context,"SORTLATEST");
		return "SORTLATEST";
	}
    
    public static void setSortTechnique(Context context,String mSortTechnique){
    	SharedPreferences.Editor editor = context.getSharedPreferences("IDrivePrefFile", 0).edit();
    	editor.putString("sorttechnique", mSortTechnique);
    	editor.commit();
    }
    
    /**
     * Picks the next pending local backup type after finishing currentIndex. Indexes follow the
     * types list below (0 Contacts … 8 OtherFiles) and must match the ids from
     * getidFor_backupAll_Local. For example, with pending {"1","6"} and currentIndex 6, "6" is
     * removed, nothing is found at 7–8, and the wrap-around returns "Photos". Returns "" when
     * nothing is pending. A currentIndex outside 0–8 throws at types.get.
     */
    public static String getbackupNext_local(Context context,int currentIndex){
      String nextbackup_type = "";
      ArrayList<String>types = new ArrayList<String>();
      types.add(0,"Contacts");
      types.add(1,"Photos");
      types.add(2,"Videos");
      types.add(3,"Calendar");
      types.add(4,"Sms");
      types.add(5,"CallLogs");
      types.add(6,"Music");
      types.add(7,"Apps");
      types.add(8,"OtherFiles");
       
      SharedPreferences prefs = context.getSharedPreferences(
				"IDrivePrefFile", 0);
	  SharedPreferences.Editor editor = prefs.edit();
	  Set<String> bk_set = new HashSet<String>();
	  
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		   bk_set = prefs.getStringSet("localBackupAllSet", bk_set);
		   if(bk_set.contains(""+currentIndex)){
			   bk_set.remove(""+currentIndex);
		   }
		   editor.putStringSet("localBackupAllSet", bk_set);
		   editor.commit();
	  }
	  else {
		   bk_set = UtilityLocalBackupAll.getBackupSet();
		   UtilityLocalBackupAll.removeFromBackupSet(""+currentIndex);
	  }
	  UtilityLocalBackupAll.setProgress_Type(types.get(currentIndex),false);
	  Utility.sendbroadcastForUpdate_local(context);
	  // The set is read again after the broadcast so the search uses the stored state, not the
	  // copy edited above.
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		   bk_set = prefs.getStringSet("localBackupAllSet", bk_set);
	  }
	  else {
		   bk_set = UtilityLocalBackupAll.getBackupSet();
	  }
     if(bk_set.size()>0){
    	 
    	 // look for the next pending type after the current one, then wrap around
    	 for(int i=currentIndex+1;i<types.size();i++){
    		 if(bk_set.contains(""+i)){
    			 nextbackup_type = types.get(i);
    			 break;
    		 }
    	 }
    	 if(nextbackup_type.equalsIgnoreCase("")){
    		 for(int i=0;i<types.size();i++){
    			 if(bk_set.contains(""+i)){
    				 nextbackup_type = types.get(i);
    				 break;
    				 
    			 }
    		 }
    		 
    	 }
    	  
     }else if(bk_set.size()==0){
    	 editor.putString("currentlocalbackup","");
    	 editor.commit();
     }
		return nextbackup_type;
    }
    
    /**
     * With dedup "yes", the result is the model plus the stored phone-state id, or plus
     * getDeviceID when none is stored. Otherwise it is the model plus evsidentifier, e.g. model
     * "X1" and identifier "abc" give "X1_abc". An empty identifier gives "X1_".
     */
    public static String getdeviceModel_deviceId(Context context){
    	String deviceModelOrIdentifier = "";
    	SharedPreferences prefs = context.getSharedPreferences("IDrivePremissionFile", 0);
		SharedPreferences prefBackup = context.getSharedPreferences("IDrivePrefFile", 0);
		String dedupValue = prefBackup.getString("dedup", "no");
		String deviceId = prefs.getString("phonestate", "");
		String evsidentifier = prefBackup.getString("evsidentifier", "");
		
    	if(dedupValue.equalsIgnoreCase("yes")){
    		if(!deviceId.isEmpty()){
    			deviceModelOrIdentifier = Build.MODEL + "_" + deviceId;
    		}
    		else{
    			deviceModelOrIdentifier = Build.MODEL + "_" + Utility.getDeviceID(context);
    		}
    		
    	} else {
    		deviceModelOrIdentifier = Build.MODEL + "_" + evsidentifier;
    	}
    	
    	return deviceModelOrIdentifier;
    }
    
    /**
     * Types without a case here keep 20. valueOf throws IllegalArgumentException for a name that
     * is not a BackupType constant.
     */
    public static String getidFor_backupAll_Local(String Ptype){
		
		 int Pid=20;

		 switch(BackupallActivtiy_New.BackupType.valueOf(""+Ptype)){
		  case Contacts:
			  Pid=0;
			  break;
		  case Photos:
			  Pid=1;
			  break;
		  case Videos:
			  Pid=2;
			  break;
		  case Music:
			  Pid=6;
			  break;
		  case Calendar:
			  Pid=3;
			  break;
		  case Sms:
			  Pid=4;
			  break;
		  case CallLogs:
			  Pid=5;
			  break;
		  case OtherFiles:
			  Pid=8;
			  break;

		 }

		 return ""+Pid;

	 }
    
    /**
     * Same mapping as getidFor_backupAll_Local, returned as an int; the two switches must stay in
     * step.
     */
    public static int getidFor_backupAll_int_Local(String Ptype){
		
		 int Pid=20;

		 switch(BackupallActivtiy_New.BackupType.valueOf(""+Ptype)){
		  case Contacts:
			  Pid=0;
			  break;
		  case Photos:
			  Pid=1;
			  break;
		  case Videos:
			  Pid=2;
			  break;
		  case Music:
			  Pid=6;
			  break;
		  case Calendar:
			  Pid=3;
			  break;
		  case Sms:
			  Pid=4;
			  break;
		  case CallLogs:
			  Pid=5;
			  break;
		  case OtherFiles:
			  Pid=8;
			  break;

		 }

		 return Pid;

	 }

	 /**
	  * With no saved download path, or with one saved but no mounted secondary storage, this
	  * returns primary storage plus "/IDrive_download". Only when secondary storage is mounted is
	  * the saved path returned. Errors while probing secondary storage count as "not mounted".
	  */
	 public static String getRootDownloadPath(Context context){
		 String downdir;
		 SharedPreferences prefs = context.getSharedPreferences(getPreferenceNameWithUsername(context), 0);
		 downdir = prefs.getString("downloadpath", null);
		 if(downdir==null){
			  downdir = Environment.getExternalStorageDirectory()+"/IDrive_download";
		 }else{
			 String  secondary="";
	            try {
	            if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
	       	        secondary = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
	       	    }
	            }catch (Exception e){
	                e.printStackTrace();
	            }

	       	 if(secondary.equals("")){
	       		 downdir= Environment.getExternalStorageDirectory()+"/IDrive_download";
	       	 }

		 }
		 return downdir;
	 }

    /**
     * Same rules as getRootDownloadPath but without the "/IDrive_download" suffix.
     */
    public static String getRootDownloadPathIgnoringIDriveDownload(Context context){
        String downdir;
        SharedPreferences prefs = context.getSharedPreferences(getPreferenceNameWithUsername(context), 0);
        downdir = prefs.getString("downloadpath", null);
        if(downdir==null){
            downdir = ""+ Environment.getExternalStorageDirectory();
        }else{
            String  secondary="";
            try {
                if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                    secondary = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            if(secondary.equals("")){
                downdir= ""+ Environment.getExternalStorageDirectory();
            }

        }
        return downdir;
    }

	 /**
	  * If either storage preference is missing, both are rebuilt and re-read, with "" as default.
	  * Any path outside the two storage roots gives "".
	  */
	 public static String getRootDownloadPathNew(Context context,String currentPath){
		 SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
		 String internalpath = prefs.getString("internalpath", null);
		 String externalpath = prefs.getString("external", null);
		 String downloadPath = "";
         if (internalpath == null || externalpath == null) {
             UtilityBackupAll.setPreferenceForStorage(context);
             internalpath = prefs.getString("internalpath", "");
             externalpath = prefs.getString("external", "");
         }
		 if (currentPath.equals("/External Storage") || currentPath.contains("/Other Files/External Storage")) {
             downloadPath = externalpath;
         } else if (currentPath.equals("/Internal Storage") || currentPath.contains("/Other Files/Internal Storage")) {
             downloadPath = internalpath;
         }
		 return downloadPath;
	 }

    public static String getRootDownloadPathNewForPhotos(Context context,String currentPath){
        SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
        String internalpath = prefs.getString("internalpath", null);
        String externalpath = prefs.getString("external", null);
        String downloadPath = "";
        if (internalpath == null || externalpath == null) {
            UtilityBackupAll.setPreferenceForStorage(context);
            internalpath = prefs.getString("internalpath", "");
            externalpath = prefs.getString("external", "");
        }
        if (currentPath.equals("/External Storage") || currentPath.contains("/Photos/External Storage")) {
            downloadPath = externalpath;
        } else if (currentPath.equals("/Internal Storage") || currentPath.contains("/Photos/Internal Storage")) {
            downloadPath = internalpath;
        }
        return downloadPath;
    }

    /**
     * Index 0 is always the external path and index 1 the internal one.
     */
    public static ArrayList<String> getRootDownloadPathNewForRootUploads(Context context){
        SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
        String internalpath = prefs.getString("internalpath", null);
        String externalpath = prefs.getString("external", null);
        ArrayList<String> downloadPathList = new ArrayList<String>();
        if (internalpath == null || externalpath == null) {
            UtilityBackupAll.setPreferenceForStorage(context);
            internalpath = prefs.getString("internalpath", "");
            externalpath = prefs.getString("external", "");
        }
        downloadPathList.add(externalpath);
        downloadPathList.add(internalpath);

        return downloadPathList;
    }
		 
	public static void sendbroadcastForUpdate_local(Context context){
		Intent updateAdapter = new Intent();

		updateAdapter.setAction("com.dordero.android.localbackup.LocalBackupallActivtiy.updateadapter");
		context.sendBroadcast(updateAdapter);
	}
    /**
     * Uses LocalBroadcastManager, while the overload taking type_id sends the same action
     * system-wide. A receiver only gets the variant that matches how it was registered.
     */
    public static void sendbroadcastForUpdate(Context context){
        Intent updateAdapter = new Intent("com.dordero.android.idriveonline.BackupallActivtiy.updateadapter");
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateAdapter);
    }
   public static void sendbroadcastForUpdateTagName(Context context){
            Intent updateAdapter = new Intent();
            updateAdapter.setAction("com.dordero.android.people.activities.FaceActivity.updateadapter");
            context.sendBroadcast(updateAdapter);
        }
   /**
    * Sent system-wide with the type id so a receiver can refresh just that row.
    */
   public static void sendbroadcastForUpdate(Context context,String type_id){
	        Intent updateAdapter = new Intent();
	        updateAdapter.setAction("com.dordero.android.idriveonline.BackupallActivtiy.updateadapter");
	     
	        updateAdapter.putExtra("type_id",type_id);

	        context.sendBroadcast(updateAdapter);
	    }

    public static void sendbroadcastForUpdateCheckeditems(Context context,String type_id){
        Intent updateAdapter = new Intent();
        updateAdapter.setAction("com.dordero.android.idriveonline.BackupallActivtiy.updatecheckeditem");

        updateAdapter.putExtra("type_id",type_id);

        context.sendBroadcast(updateAdapter);
    }


    public static void sendbroadcastForUpdateFilelist(Context context){
        Intent updateFilelist= new Intent();
        updateFilelist.setAction("com.dordero.android.idriveonline.FileFragment_new.updatefilelist");
        context.sendBroadcast(updateFilelist);
    }

    /**
     * The extra is added only for calls from the upload service; otherwise it is absent.
     */
    public static void sendbroadcastToUpdatePersuasiveCount(Context context,boolean isFromServiceUpload){
        Intent updateCount= new Intent("com.dordero.android.idriveonline.DashboardActivity.updatecount");
        if(isFromServiceUpload)
        updateCount.putExtra("fromUploadService","yes");

        LocalBroadcastManager.getInstance(context).sendBroadcast(updateCount);
    }

    public static void setFilelistRefreshPref(Context context,Boolean filelistrefresh){
        SharedPreferences.Editor editor = context.getSharedPreferences("IDrivePrefFile", 0).edit();
        editor.putBoolean("facebookbackupfilelistrefresh", filelistrefresh);
        editor.commit();
    }

    public static Boolean getFilelistRefreshPref(Context context){
        SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
        return prefs.getBoolean("facebookbackupfilelistrefresh", false);
    }

    /**
     * The Facebook id itself is the preference key, so it shares one namespace with every other
     * key in this file.
     */
    public static void setFacebookBackupStatusPref(Context context,String fb_id,String status){
        SharedPreferences.Editor editor = context.getSharedPreferences("IDrivePrefFile", 0).edit();
        editor.putString(fb_id, status);
        editor.commit();
    }

    public static String getFacebookBackupStatusPref(Context context,String fb_id){
        SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
        return prefs.getString(fb_id, "");
    }

    public static void setFilelistRefreshPrefInstagram(Context context,Boolean filelistrefresh){
		SharedPreferences.Editor editor = context.getSharedPreferences("IDrivePrefFile", 0).edit();
		editor.putBoolean("instagrambackupfilelistrefresh", filelistrefresh);
		editor.commit();
	}
	
	public static Boolean getFilelistRefreshPrefInstagram(Context context){
		SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
		return prefs.getBoolean("instagrambackupfilelistrefresh", false);
	}
	
	public static void setInstagramBackupStatusPref(Context context,boolean is_backup_started,String user_id,String profile_name,String deviceNickname ){
		SharedPreferences.Editor editor = context.getSharedPreferences("IDrivePrefFile", 0).edit();
		editor.putBoolean(context.getResources().getString(R.string.MSG_INSTAGRAM_BACKUP_STARTED), is_backup_started);	
		editor.putString("Instagram_id", user_id);
		editor.putString("InstagramProfileName", profile_name);
		editor.putString("InstagramDeviceIDServ", deviceNickname);
		// apply() writes in the background, unlike the commit() calls elsewhere, so a read
		// straight after sees the in-memory values.
		editor.apply();
	}
	
	public static boolean getInstagramBackupStatusPref(Context context){
		SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
		return prefs.getBoolean(context.getResources().getString(R.string.MSG_INSTAGRAM_BACKUP_STARTED), false);
	}
	
	public static String getInstagramIdPref(Context context){
		SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
		return prefs.getString("Instagram_id", "");
	}
	
	public static String getInstagramDeviceIDServ(Context context){
		SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
		return prefs.getString("InstagramDeviceIDServ", "");
	}
	
	public static String getInstagramProfileName(Context context){
		SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
		return prefs.getString("InstagramProfileName", "");
	}
	
	 
	 /**
	  * Returns the shared set itself, so changes made by callers alter FBset.
	  */
	 public static Set<String> getFBSet(){
	    	if(FBset!=null){
	    		return FBset;
	    	}
	    	return new HashSet<String>();
	    }
		
		 public static void addToFBSet(String mFb_id){
			 if(FBset!=null && !FBset.contains(mFb_id)){
				 FBset.add(mFb_id);
			 }
		 }
		 public static void removeFromFBSet(String mFb_id){
			 if(FBset!=null && FBset.contains(mFb_id)){
				 FBset.remove(mFb_id);
			 }
		 }
		 
		 /**
		  * The list is created before the loop, so it is never null. An entry without "Type"
		  * throws, and the ids gathered so far are returned.
		  */
		 public static ArrayList<String> getFb_idList(ArrayList<Hashtable<String, String>> deviceList){
		      ArrayList<String> fb_idList = null;
		      try{
		       fb_idList = new ArrayList<String>();
		       for(int i=0;i<deviceList.size();i++){
		        Hashtable<String, String> mDeviceDetail = deviceList.get(i);
		        String mType = mDeviceDetail.get("Type");
		        // Because && binds tighter than ||, this matches a type equal to FACEBOOK ignoring
		        // case, or any type containing upper-case "FACEBOOK".
		        if(!mType.equals("") && mType.equalsIgnoreCase("FACEBOOK") || mType.contains("FACEBOOK")){
		         fb_idList.add(mDeviceDetail.get("Identifier"));
		        }
		       }
		      }catch(Exception e){
		       e.printStackTrace();
		      }
		      
		      return fb_idList;
		      
		 }

		 /**
		  * Ids with no stored status read as "", so passing "" selects them as well.
		  */
		 public static ArrayList<String> getFb_idList_withstatus(Context context,String status){
		      ArrayList<String> fb_idList = null;
		      try{
		       fb_idList = new ArrayList<String>();
		       ArrayList<String> allfb_idlList = getFb_idList(DeviceList.getDeviceList(context));
		       for(int i=0;i<allfb_idlList.size();i++){
		        if(getFacebookBackupStatusPref(context, allfb_idlList.get(i)).equalsIgnoreCase(status)){
		         fb_idList.add(allfb_idlList.get(i));
		        }
		       }
		      }catch(Exception e){
		       e.printStackTrace();
		      }
		      return fb_idList;
		      
		 }
		 
		 /**
		  * Only accounts of type "com.google" are listed.
		  */
		 public static ArrayList<String> getAllGmailAccounts(Context context){
			 AccountManager am = AccountManager.get(context);
			Account[] a = am.getAccounts();
			 ArrayList<String> emails = new ArrayList<String>();
			 for(Account account : a){
				      if(account.type.equals("com.google")){
				          emails.add(account.name);
				     }
				 }
			 return emails;
		 }

    public static void callUploadsummarytask(final Context mcontext, final String Status, final String backupType){
        // Posting to the main looper lets callers on any thread start the AsyncTask. The
        // thread-pool executor runs it in parallel instead of queuing it behind other tasks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new UploadSummaryTask(mcontext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Status, backupType);
            }
        });

		
	}

	/**
	 * An insert failure is printed and otherwise ignored.
	 */
	public static void insertDataToMd5InfoTable(String filePath,String md5CheckSum,String commonPath,Context mContext) {
		ContentValues cValues = new ContentValues();
		cValues.put("md5filepath", filePath);
		cValues.put("md5filechecksum", md5CheckSum);
		cValues.put("md5filecommonpath", commonPath);
		Md5InfoDB dbMd5 = new Md5InfoDB(mContext);
		try {
			dbMd5.insertMD5Info(cValues);
		}catch(Exception e){
			System.out.println("error sqllite db:::"+e);
		}finally { }
		
    }

	/**
	 * Removes the row for one path; the overload without a path clears the whole table.
	 */
	public static void deleteMd5Table(Context context, String filePath) {
		Md5InfoDB db = new Md5InfoDB(context);
		try {
			db.deleteMD5_path(filePath);
		}catch(Exception e){
		}finally {}
		
	}
	public static void deleteMd5Table(Context context){
		Md5InfoDB dbMd5 = new Md5InfoDB(context);
		try {
			dbMd5.deleteMd5table();
		}catch(Exception e){
		}finally {}
	}

	public static void deleteMd5Table_commonpath(Context context, String filePath,String commonpath) {
		Md5InfoDB dbMd5 = new Md5InfoDB(context);
		try {
			dbMd5.deleteMD5_checksum_commonpath(filePath, commonpath);
		}catch(Exception e){
		}finally {}
		
    }

	public static void deleteMd5Table_allfileswithcommonpath(Context context, String commonPath) {
		Md5InfoDB dbMd5 = new Md5InfoDB(context);
		try {
			dbMd5.deleteMD5_allfiles_commonpath(commonPath);
		}catch(Exception e){
		}finally { }
		
    }

	public static void deleteMd5Table_folderpath(Context context, String folderPath) {
		Md5InfoDB dbMd5 = new Md5InfoDB(context);
		try {
			dbMd5.deleteMD5_folderpath(folderPath);
		}catch(Exception e){
		}finally { }
		
   }

}
