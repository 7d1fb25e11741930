package com.dordero.android.idriveonline.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.localbackup.LocalBackupUploadInfoDB;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Static helpers for the local file cache, the cache tables, device lookups in path strings,
 * network state and upload queue reads. Most database helpers swallow exceptions, so callers get
 * no sign of failure.
 */
public class Utility {

  public static void changeFileFromCacheForMove(Context context,
      String sourcePath, String destPath, String filename) {

    File mediaStorageDir = Environment.getExternalStorageDirectory();
    File sourceFile, destFile;
    // ":" and "*" become "-" in the name and both paths before any cache path is built.
    String name = modifiedStringForLinuxSystem(filename);
    String spath = modifiedStringForLinuxSystem(sourcePath);
    String dpath = modifiedStringForLinuxSystem(destPath);

    if(spath.equals("/")) {
      sourceFile = new File(mediaStorageDir.getAbsolutePath() + "/Android/data/"
          + context.getPackageName() + "/files/temp/" + name);
    } else {
      sourceFile = new File(mediaStorageDir.getAbsolutePath() + "/Android/data/"
          + context.getPackageName() + "/files/temp" + spath);
    }

    if(dpath.equals("/")) {
      destFile = new File(mediaStorageDir.getAbsolutePath() + "/Android/data/"
          + context.getPackageName() + "/files/temp/" + name);
    } else {
      destFile = new File(mediaStorageDir.getAbsolutePath() + "/Android/data/"
          + context.getPackageName() + "/files/temp/" + dpath);
    }

    // The destination directory is created first because File.renameTo does not create missing
    // parent directories.
    if(!destFile.exists()) {
      destFile.mkdirs();
    }

    // The file moved is <source dir>/<name> into <dest dir>/<name>; nothing happens unless it
    // exists and is readable.
    File currentFile = new File(sourceFile + "/" + name);
    if(currentFile.exists() && currentFile.canRead()) {
      File newFile = new File(destFile + "/" + name);
      currentFile.renameTo(newFile);
    }
  }

  public static void updateFileDb(Context context, String fileReferPath,
      String filename, String contentLength, String lastModifiedDate,
      String thumbNail, String version,boolean isSyncTabSelected) {
    // The same four cache columns go to the sync table or the file table, chosen by the tab;
    // failures are swallowed.
    if(isSyncTabSelected){
      SyncFileInfoDB fileInfoDb = new SyncFileInfoDB(context);
      try {
        ContentValues values = new ContentValues();
        values.put("contentlength", contentLength);
        values.put("lastmodifieddate", lastModifiedDate);
        values.put("hasthumbnail", thumbNail);
        values.put("version", version);
        fileInfoDb.updateCacheDetails(values, filename, fileReferPath);
      } catch(Exception in_e) {

      }
    }else {
      FileInfoDB fileInfoDb = new FileInfoDB(context);
      try {
        ContentValues values = new ContentValues();
        values.put("contentlength", contentLength);
        values.put("lastmodifieddate", lastModifiedDate);
        values.put("hasthumbnail", thumbNail);
        values.put("version", version);

        fileInfoDb.updateCacheDetails(values, filename, fileReferPath);
      } catch(Exception in_e) {

      }
    }
  }

  public static void updateFileInfoDb(Context context, String fileReferPath,
                               String filename,
                               String isPhoneFile, String isCurrentPhoneFile, String phoneType,
                               String phoneName, String phoneReferencePath) {

    FileInfoDB fileInfoDb = new FileInfoDB(context);
    try {
      ContentValues values = new ContentValues();
      values.put("isdevice", isPhoneFile);
      values.put("iscurrentdevice", isCurrentPhoneFile);
      values.put("devicetype", phoneType);
      values.put("devicename", phoneName);
      values.put("devicereferencepath", phoneReferencePath);
      fileInfoDb.updateCacheDetails(values, filename, fileReferPath);
    } catch(Exception in_e) {
      in_e.printStackTrace();
    }
  }

  public static void updateUploadstatusInFileInfoDb(Context context, String fileReferPath,
                                                    String filename, String uploadStatus) {

    FileInfoDB fileInfoDb = new FileInfoDB(context);
    try {
      ContentValues values = new ContentValues();
      values.put("uploadstatus", uploadStatus);
      fileInfoDb.updateCacheDetails(values, filename, fileReferPath);
    } catch(Exception in_e) {
    }
  }

  public static void updateUploadstatusInFileInfoDb(Context context, String fileReferPath,
                                                    String filename, ContentValues input_values) {

    FileInfoDB fileInfoDb = new FileInfoDB(context);
    try {
      fileInfoDb.updateCacheDetails(input_values, filename, fileReferPath);
    } catch(Exception in_e) {

    }
  }

  public static void updateUploadstatusInSyncFileInfoDb(Context context, String fileReferPath,
                                                    String filename, ContentValues input_values) {

    SyncFileInfoDB fileInfoDb = new SyncFileInfoDB(context);
    try {
      fileInfoDb.updateCacheDetails(input_values, filename, fileReferPath);
    } catch(Exception in_e) {

    }
  }

  public static void deleteCacheDataForDelete(Context context, String folderPath,
      String fileName){

      CacheInfoDb cacheDb = new CacheInfoDb(context);
    try {
      cacheDb.deleteFileTableData(folderPath, fileName);
    } catch(Exception e) {

    } finally {
      cacheDb = null;
    }
  }

  public static void deleteSyncFileDataForDelete(Context context, String folderPath,
                                      String fileName){

      SyncFileInfoDB fileDb = new SyncFileInfoDB(context);
    try {
      fileDb.deleteFileTableData(folderPath, fileName);
    } catch(Exception e) {

    } finally {
      fileDb = null;
    }
  }

  public static void deleteFileDataForDelete(Context context, String folderPath,
                                             String fileName,String isSyncTabSelected) {
    // Only the exact string "1" selects the sync table; any other value uses FileInfoDB. A null
    // flag throws before the try.
    if(isSyncTabSelected.equals("1")){
      SyncFileInfoDB fileDb = new SyncFileInfoDB(context);
      try {
        fileDb.deleteFileTableData(folderPath, fileName);
      } catch(Exception e) {

      } finally {
        fileDb = null;
      }
    }else {
      FileInfoDB fileDb = new FileInfoDB(context);
      try {
        fileDb.deleteFileTableData(folderPath, fileName);
      } catch(Exception e) {

      } finally {
        fileDb = null;
      }
    }
  }

  public static void deleteSearchDataForDelete(Context context, String folderPath,
      String fileName){

      SearchInfoDB searchDb = new SearchInfoDB(context);
    try {
      searchDb.deleteFileTableData(folderPath, fileName);
    } catch(Exception e) {

    } finally {
      searchDb = null;
    }
  }

  public static void deleteShareDataForDelete(Context context) {
      ShareInfoDB shareDb = new ShareInfoDB(context);
    try {
      try {
        // This deletes the whole share table, not one entry.
        shareDb.deleteFileTable();
      } catch(Exception e) {
        System.out.println("error sqllite db:::" + e);
      }
    } finally {
      shareDb = null;
    }
  }

  public static void updateFileDataForRename(Context context, String newFileName,
      String fileName, String folderPath, String parentDir, boolean fromSyncTab) {

    ContentValues mActivationValues = new ContentValues();
    // The row gets the new name and parentDir as its reference folder, in the sync or the file
    // table.
    mActivationValues.put("filename", newFileName);
    mActivationValues.put("referencefolder", parentDir);
    if(fromSyncTab){
      SyncFileInfoDB filedb = new SyncFileInfoDB(context);
      try {
        filedb.updateFileDetailsForRename(mActivationValues, folderPath, parentDir, fileName);
      } catch(Exception e) {
      } finally {
        filedb = null;
      }
    }else {
      FileInfoDB filedb = new FileInfoDB(context);
      try {
        filedb.updateFileDetailsForRename(mActivationValues, folderPath, parentDir, fileName);
      } catch(Exception e) {
      } finally {
        filedb = null;
      }
    }
  }

  public static void updateCacheDataForRename(Context context, String newFileName,
      String fileName, String folderPath, String parentDir) {

    ContentValues mActivationValues = new ContentValues();
    mActivationValues.put("filename", newFileName);
    mActivationValues.put("referencefolder", parentDir);

      CacheInfoDb filedb = new CacheInfoDb(context);
    try {
      filedb.updateFileDetailsForRename(mActivationValues, folderPath, parentDir, fileName);
    } catch(Exception e) {
    } finally {
      filedb = null;
    }
  }


  public static String modifiedStringForLinuxSystem(String name) {
    name = name.replaceAll(":", "-");
    // replaceAll takes a regex, so "*" must be escaped as "\\*"; a bare "*" is a dangling
    // quantifier and throws PatternSyntaxException. ":" needs no escape. Example: "a:b*c.txt"
    // becomes "a-b-c.txt". A null name throws before any replacement.
    name = name.replaceAll("\\*", "-");
    return name;
  }

  public static boolean willThumbFormForVideo (String input) {
    if (input == null || input.isEmpty ()) {
      return false;
    }

    // Without a dot lastIndexOf gives -1, so the whole string is compared; "mp4" alone returns
    // true. Example: "clip.MP4" yields "MP4", a match since the compare ignores case.
    String tempstr =  input.substring (input.lastIndexOf (".") + 1);
    if (tempstr.equalsIgnoreCase ("wmv") || tempstr.equalsIgnoreCase ("avi") || tempstr.equalsIgnoreCase ("mov") ||
        tempstr.equalsIgnoreCase ("mpeg") || tempstr.equalsIgnoreCase ("mpg") || tempstr.equalsIgnoreCase ("flv") ||
        tempstr.equalsIgnoreCase ("3gp") || tempstr.equalsIgnoreCase ("3gpp") || tempstr.equalsIgnoreCase ("mp4") ||
        tempstr.equalsIgnoreCase ("mts") || tempstr.equalsIgnoreCase ("vob") || tempstr.equalsIgnoreCase ("m2t") ||
        tempstr.equalsIgnoreCase ("m4v")) {

      return true;
    }

    return false;
  }

  public static boolean willThumbFormForPhoto (String input) {
   // endsWith is case-sensitive: only HEIC, HEIF, AVCI and NEF are listed in both cases, so
   // "photo.JPG" returns false. Unlike the video check, null input is not handled.
   if (input.endsWith (".jpg") || input.endsWith (".jpeg") || input.endsWith (".bmp") || input.endsWith (".gif") ||
        input.endsWith (".png")  || input.endsWith (".tiff") || input.endsWith (".ai") || input.endsWith (".tif")  ||  input.endsWith (".jpe")  ||
        input.endsWith (".jfif") || input.endsWith (".HEIC")  || input.endsWith (".HEIF") ||  input.endsWith (".AVCI")  ||
        input.endsWith (".heic")  || input.endsWith (".heif") ||  input.endsWith (".avci") ||  input.endsWith (".NEF") || input.endsWith (".nef"))
      return true;

    return false;
  }

  public static boolean haveNetworkConnection(Context context) {
    boolean haveConnectedWifi = false;
    boolean haveConnectedMobile = false;

    ConnectivityManager cm = (ConnectivityManager)
        context.getSystemService(Context.CONNECTIVITY_SERVICE);
    String PREF_NAME_WITH_USERNAME = getPreferenceNameWithUsername(context);
    SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME_WITH_USERNAME,
        Context.MODE_PRIVATE);
    // Mobile counts only when this per-user preference contains "data"; with the default "" only a
    // connected Wi-Fi network makes this true.
    String PrefuploadMethod = sharedPref.getString("UploadMethod", "");
    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
    for(NetworkInfo ni : netInfo) {
      if(ni.getTypeName().equalsIgnoreCase("WIFI"))
        if(ni.isConnected())
          haveConnectedWifi = true;
      if(ni.getTypeName().equalsIgnoreCase("MOBILE"))
        if(PrefuploadMethod.contains("data"))
          if(ni.isConnected())
            haveConnectedMobile = true;
    }
    return haveConnectedWifi || haveConnectedMobile;
  }

  public static boolean isMobileNetwork(Context context) {
    boolean havemobiledata = false;
    ConnectivityManager connMgr = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo[] netInfo = connMgr.getAllNetworkInfo();
    for(NetworkInfo ni : netInfo) {
      if(ni.getTypeName().equalsIgnoreCase("MOBILE"))
        if(ni.isConnected())
          havemobiledata = true;

    }
    return havemobiledata;

  }


  public static boolean isMobileNetwork1(Context context) {
    boolean havemobiledata = false;
    ConnectivityManager connMgr = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo[] netInfo = connMgr.getAllNetworkInfo();
    // Unlike isMobileNetwork, this logs the state of each mobile network and stops at the first in
    // the CONNECTED state.
    for(NetworkInfo ni : netInfo) {
      if(ni.getTypeName().equalsIgnoreCase("MOBILE")) {
        AppLogger.log(context, "printing::networkstate::" + ni.getState());
        if((ni.getState() == NetworkInfo.State.CONNECTED)) {
          havemobiledata = true;
          break;
        }
      }
    }
    return havemobiledata;

  }

  public static int getVersion(Context context) {
    PackageInfo pInfo = null;
    try {
         pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch(Exception e) {
      e.printStackTrace();
    }
    return pInfo.versionCode;
  }

  public static String getVersionName(Context context) {
    PackageInfo pInfo = null;
    try {
      pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch(Exception e) {
      e.printStackTrace();
    }
    return pInfo.versionName;
  }

  public static boolean isPhone (String referencePath, ArrayList<Hashtable<String, String>> deviceList) {
    boolean isPhone = false;
    for(int counter = 0; counter < deviceList.size(); counter ++) {
      Hashtable<String, String> device = deviceList.get (counter);
      String deviceidentifier = device.get ("Identifier");
      // The empty check matters because referencePath.contains("") is always true, so a device
      // with an empty Identifier would otherwise match every path. Every entry must hold an
      // Identifier, or equals throws.
      if (!deviceidentifier.equals ("") && referencePath.contains (deviceidentifier)) {
        isPhone = true;
        break;
      }
    }
    return isPhone;
  }

  public static Hashtable<String, String> isPhoneAndTypeIsAndroid (String referencePath, ArrayList<Hashtable<String, String>> deviceList) {
    Hashtable<String, String> device = new Hashtable<String, String>();
    for(int counter = 0; counter < deviceList.size(); counter ++) {
      Hashtable<String, String> tempDevice = deviceList.get (counter);
      String deviceidentifier = tempDevice.get ("Identifier");
      if (!deviceidentifier.equals ("") && referencePath.contains (deviceidentifier)) {
        String phoneType = tempDevice.get ("Type");
        String phoneName = tempDevice.get ("Name");
        if(phoneType.equalsIgnoreCase("android") && phoneName.equalsIgnoreCase(getDeviceName())) {
          device.put ("Name", tempDevice.get ("Name"));
          device.put ("Identifier", tempDevice.get ("Identifier"));
          if(tempDevice.get ("AdvertisingID")!= null){
            if(!tempDevice.get ("AdvertisingID").isEmpty()){
              device.put ("AdvertisingID", tempDevice.get ("AdvertisingID"));
            }else{
              device.put ("AdvertisingID", "NA");
            }
          }else{
            device.put ("AdvertisingID", "NA");
          }
          if(tempDevice.get ("Nickname") != null){
            if(!tempDevice.get ("Nickname").isEmpty()){
              device.put ("Nickname", tempDevice.get ("Nickname"));
            }
          }
        }
        // The loop stops at the first device whose identifier is in the path, even when that
        // device is not this Android phone; the caller then gets an empty table.
        break;
      }
    }
    return device;
  }

  public static Hashtable<String, String> comapreBrowseFolderAndLogin (String referencePath, ArrayList<Hashtable<String, String>> deviceList) {
    Hashtable<String, String> device = new Hashtable<String, String>();
    for(int counter = 0; counter < deviceList.size(); counter ++) {
      Hashtable<String, String> tempDevice = deviceList.get (counter);
      String deviceidentifier = tempDevice.get ("Identifier");
      String advertisingID = tempDevice.get ("AdvertisingID");
      // the path may hold either the device identifier or its advertising id
      if (!deviceidentifier.isEmpty () && referencePath.contains (deviceidentifier) || (!deviceidentifier.isEmpty () && advertisingID != null && !advertisingID.isEmpty () && referencePath.contains (advertisingID))) {
        String phoneType = tempDevice.get ("Type");
        String phoneName = tempDevice.get ("Name");
        if(phoneType.equalsIgnoreCase("android") && phoneName.equalsIgnoreCase(getDeviceName())) {
          device.put ("Name", tempDevice.get ("Name"));
          device.put ("Identifier", tempDevice.get ("Identifier"));
          if(tempDevice.get ("AdvertisingID")!= null){
            if(!tempDevice.get ("AdvertisingID").isEmpty()){
              device.put ("AdvertisingID", tempDevice.get ("AdvertisingID"));
            }else{
              device.put ("AdvertisingID", "NA");
            }
          }else{
            device.put ("AdvertisingID", "NA");
          }
          if(tempDevice.get ("Nickname") != null){
            if(!tempDevice.get ("Nickname").isEmpty()){
              device.put ("Nickname", tempDevice.get ("Nickname"));
            }
          }
        }
        break;
      }
    }
    return device;
  }


  public static boolean isPhoneFolder (String path, ArrayList<Hashtable<String, String>> deviceList) {
    boolean isPhoneFolder = false;
    for(int counter = 0; counter < deviceList.size(); counter ++) {
      Hashtable<String, String> device = deviceList.get (counter);
      String deviceidentifier = device.get ("ReferencingFolder");
      // Exact equality on ReferencingFolder, not the substring test used elsewhere.
      if (!deviceidentifier.equals ("") && path.equals (deviceidentifier)) {
        isPhoneFolder = true;
        break;
      }
    }
    return isPhoneFolder;
  }


  public static String getPhoneType (String referencePath, ArrayList<Hashtable<String, String>> deviceList) {
    String phoneType = "";
    for(int counter = 0; counter < deviceList.size(); counter ++) {
      Hashtable<String, String> device = deviceList.get (counter);
      String deviceidentifier = device.get ("Identifier");
      // The first device whose identifier occurs in the path wins; "" when none does.
      if (!deviceidentifier.equals ("") && referencePath.indexOf (deviceidentifier) != -1) {
        phoneType = device.get ("Type");
        break;
      }
    }
    return phoneType;
  }

  public static String getPhoneReference (String path, ArrayList<Hashtable<String, String>> deviceList) {
    String referencingFolder = "";
    for(int counter = 0; counter < deviceList.size(); counter ++) {
      Hashtable<String, String> device = deviceList.get (counter);
      String deviceidentifier = device.get ("Identifier");
      if (!deviceidentifier.equals ("") && path.indexOf (deviceidentifier) != -1) {
        referencingFolder = device.get ("ReferencingFolder");
        break;
      }
    }
    return referencingFolder;
  }

  public static String getPhoneName (String path, ArrayList<Hashtable<String, String>> deviceList) {
    String deviceName = "";
    if(deviceList != null) {
      for(int counter = 0; counter < deviceList.size(); counter ++) {
        Hashtable<String, String> device = deviceList.get (counter);
        String deviceID = device.get ("Identifier");
        String name;
        if(device.containsKey("Nickname")){
          name = device.get ("Nickname");
        }else {
          name = device.get ("Name");
        }
        String nameWithID = name + "_" + deviceID;
        // The search runs the other way from the other lookups: path must occur inside "name_id".
        // Example: Name "Pixel", Identifier "ab12", path "Pixel_ab12" gives "Pixel", or the
        // Nickname when that key is present.
        if (!nameWithID.equals ("") && nameWithID.indexOf (path) != -1) {
          deviceName = name;
          break;
        }

      }
    }
    // With no match, or a matched empty Nickname, the path itself is returned.
    return deviceName.equals ("") ? path : deviceName;
  }

  public static String getDeviceidentifier (String filepath, ArrayList<Hashtable<String, String>> deviceList) {
    String deviceID = "";
    if(deviceList != null) {
      for(int counter = 0; counter < deviceList.size(); counter ++) {
        Hashtable<String, String> device = deviceList.get (counter);
        deviceID = device.get ("Identifier");
        // Stops at the first device whose identifier occurs in filepath; a null or empty list
        // gives "".
        if (!deviceID.equals ("") && filepath.indexOf (deviceID) != -1) {
          break;
        }
      }
    }
    return deviceID;
  }

  public static String replacePathWithName (Context con, String sourcepath, ArrayList<Hashtable<String, String>> deviceList) {
    String name = "";
    for(int counter = 0; counter < deviceList.size(); counter ++) {
      Hashtable<String, String> device = deviceList.get (counter);
      String deviceidentifier = device.get ("Identifier");
      if (!deviceidentifier.equals ("") && sourcepath.indexOf (deviceidentifier) != -1) {
        String deviceOriginalName = device.get ("Name");
        String deviceNickName = "";
        if(device.containsKey("Nickname")){
          deviceNickName = device.get ("Nickname");
        }
        if(deviceNickName.equals(""))
          name = sourcepath.replace (deviceOriginalName + "_" + deviceidentifier, deviceOriginalName);
        else
          name = sourcepath.replace (deviceOriginalName + "_" + deviceidentifier, deviceNickName);
        // Any remaining "name_id" of this device is replaced by the localized DEFAULT_PHONE_NAME
        // string.
        if(name.indexOf (getDeviceName () + "_" + getDeviceID (con)) != -1) {
          name = name.replaceAll (getDeviceName () + "_" + getDeviceID (con),
                                  con.getResources ().getString (R.string.DEFAULT_PHONE_NAME));
        }

        break;
      }
    }
    // The source path comes back unchanged when no device identifier occurs in it.
    return name.equals ("") ? sourcepath : name;
  }

  public static void clearPreferences(Context context) {
    try {
      SharedPreferences sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = sharedPreferences.edit();
      edit.clear();
      // commit writes synchronously. Only "IDrivePrefFile" is cleared, not the per-user file named
      // by getPreferenceNameWithUsername.
      edit.commit();

    } catch(Exception e) {
    }
  }

  /**
   * Null when the upload table yields nothing or throws; the same holds for the three variants
   * below.
   */
  public static HashMap<String, String> getNextUploadFilePathDetails(Context context) {
    HashMap<String, String> fileDetailsMap = null;
    UploadInfoDB uploadInfoDb = new UploadInfoDB(context);
    try {
      fileDetailsMap = uploadInfoDb.getNextUploadFilePathDetails();
    } catch(Exception e) {

    } finally {
      uploadInfoDb = null;
    }
    return fileDetailsMap;
  }

  public static HashMap<String, String> getNextUploadFilePathDetailsForUploadFailed(Context context) {
    HashMap<String, String> fileDetailsMap = null;
    UploadInfoDB uploadInfoDb = new UploadInfoDB(context);
    try {
      fileDetailsMap = uploadInfoDb.getNextUploadFilePathDetailsForUploadFailed();
    } catch(Exception e) {

    } finally {
      uploadInfoDb = null;
    }
    return fileDetailsMap;
  }

  public static HashMap<String, String> getNextUploadFilePathDetailsForUploadInQueue(Context context) {
    HashMap<String, String> fileDetailsMap = null;
    UploadInfoDB uploadInfoDb = new UploadInfoDB(context);
    try {
      fileDetailsMap = uploadInfoDb.getNextUploadFilePathDetailsForUploadInQueue();
    } catch(Exception e) {

    } finally {
      uploadInfoDb = null;
    }
    return fileDetailsMap;
  }

  public static HashMap<String, String> getNextUploadFilePathDetailsForFilesUploading(Context context) {
    HashMap<String, String> fileDetailsMap = null;
    UploadInfoDB uploadInfoDb = new UploadInfoDB(context);
    try {
      fileDetailsMap = uploadInfoDb.getNextUploadFilePathDetailsForFilesUploading();
    } catch(Exception e) {

    } finally {
      uploadInfoDb = null;
    }
    return fileDetailsMap;
  }

  public static HashMap<String, String> getNextUploadFilePathDetails_selective(Context context) {
    HashMap<String, String> fileDetailsMap = null;

        Cursor cr = null;
    try {
      // sqlEscapeString quotes the value, giving uploadstatus='0'.
      String selection = "uploadstatus" + "="
          + DatabaseUtils.sqlEscapeString("0");

      cr = context.getContentResolver().query(
          MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, null, selection, null,
          "isphoto DESC, _id");

      if(cr != null && cr.getCount() > 0) {
        if(cr.moveToFirst()) {
          String filename = cr.getString(cr
              .getColumnIndex("uploadfilename"));
          String filepath = cr.getString(cr
              .getColumnIndex("uploadfilepath"));
          String uploadpath = cr.getString(cr
              .getColumnIndex("uploaddestpath"));
          String filesize = cr.getString(cr
              .getColumnIndex("uploadfilesize"));
          String fileornt = cr.getString(cr
              .getColumnIndex("uploadfileornt"));
          String filemd5 = cr.getString(cr
              .getColumnIndex("uploadfilemd5"));
          String filedate = cr.getString(cr
              .getColumnIndex("uploaddatetime"));
          String uploadfilemime = cr.getString(cr
              .getColumnIndex("uploadfilemime"));
          String filelocation = cr.getString(cr
              .getColumnIndex("uploadlocation"));
          fileDetailsMap = new HashMap<String, String>();
          fileDetailsMap.put("filename", filename);
          fileDetailsMap.put("filepath", filepath);
          fileDetailsMap.put("uploadpath", uploadpath);
          fileDetailsMap.put("filesize", filesize);
          fileDetailsMap.put("fileornt", fileornt);
          fileDetailsMap.put("filemd5", filemd5);
          fileDetailsMap.put("filedate", filedate);
          fileDetailsMap.put("uploadfilemime", uploadfilemime);
          fileDetailsMap.put("filelocation", filelocation);
        }
      }
    } catch(Exception e) {

    } finally {
      if(cr != null) {
        cr.close();
      }
    }

    // Null when no row has uploadstatus 0 or when the query or a column read fails; the cursor is
    // closed either way.
    return fileDetailsMap;
  }

  public static String getNextUploadFilePath_local(Context context) {
    String filepath = null;
    LocalBackupUploadInfoDB uploadInfoDb = new LocalBackupUploadInfoDB(context);
    try {
      filepath = uploadInfoDb.getNextUploadFilePath();
    } catch(Exception e) {

    } finally {
      uploadInfoDb = null;
    }
    return filepath;
  }
}
