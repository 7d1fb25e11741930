package com.dordero.android.idriveonline.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.phone.ContactDetails;
import com.dordero.android.idriveonline.phone.EmailDetails;
import com.dordero.android.idriveonline.phone.PhoneDetails;
import com.dordero.android.idriveonline.services.SelectiveUploadHandler;
import com.dordero.android.localbackup.LocalBackupUploadHandler;
import com.dordero.android.localbackup.LocalDriveInfoDB;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {
	
	/**
	 * These stay null until a getter or setter runs, so read them through the getters.
	 */
	public static ConcurrentHashMap<String,LocalBackupUploadHandler> runningThreads_local=null;
	public static ConcurrentHashMap<String,SelectiveUploadHandler> runningThreads_selective=null;

	/**
	 * Deletes MD5 table entries for a particular file,with a given MD5 checksum
	 * 
	 * @param context
	 * @param checksum
	 * @param filePath
	 */
	public static void deleteMd5Table_checksum_filepath(final Context context,
			String checksum, String filePath) {
		// Failures are swallowed, so the delete is best effort and gives no sign of success.
		final Md5InfoDB md5InfoDB = new Md5InfoDB(context);
		try {
			md5InfoDB.deleteMD5_checksum_filepath(checksum, filePath);
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Checks whether file info exists in MD5 table
	 * 
	 * @param context
	 * @param commonPath
	 * @param fileName
	 * @return
	 */
	public static boolean isFileExists_Commonpath_MD5table(
			final Context context, String commonPath, String fileName) {
		final Md5InfoDB md5InfoDB = new Md5InfoDB(context);
		boolean isFileExists = false;
		try {
			// commonPath is lowercased before lookup. A null commonPath throws inside the try and
			// yields false.
			isFileExists = md5InfoDB.isFileExists_commonpath(commonPath.toLowerCase(), fileName);
		} catch (Exception e) {
		} finally {
		}
		return isFileExists;
	}

	/**
	 * Checks whether file info exists in MD5 table
	 * 
	 * @param context
	 * @param commonPath
	 * @param fileName
	 * @return
	 */
	public static boolean isFileExists_Commonpath_MD5_TableForPhotosVideos(
			final Context context, String commonPath, String fileName) {
		final Md5InfoDB md5InfoDB = new Md5InfoDB(context);
		boolean isFileExists = false;
		try {
			// As above, commonPath is lowercased, and a null path yields false.
			isFileExists = md5InfoDB.isFileExists_commonpathForPhotosVideos(commonPath.toLowerCase(), fileName);
		} catch (Exception e) {
		} finally {
		}
		return isFileExists;
	}
	/**
	 * Checks whether file info exists in MD5 table
	 * 
	 * @param context
	 * @param filepath
	 * @param checksum
	 * @return
	 */
	public static boolean isFileExists_filepath_MD5table(
			final Context context, String filepath, String checksum) {
		final Md5InfoDB md5InfoDB = new Md5InfoDB(context);
		boolean isFileExists = false;
		try {
			isFileExists = md5InfoDB.isFileExists(filepath, checksum);
		} catch (Exception e) {
		} finally {
		}
		return isFileExists;
	}

	public static boolean isFileExists_only_filepath_MD5table(Context context,
			String filepath) {
		final Md5InfoDB md5InfoDB = new Md5InfoDB(context);
		boolean isFileExists = false;
		try {
			isFileExists = md5InfoDB.isFileExists_only_filepath(filepath);
		} catch (Exception e) {
		} finally {
		}
		return isFileExists;
	}

	/**
	 * The result is null if the query fails. The caller owns the cursor and must close it.
	 */
	public static Cursor get_filepath_checksumMD5table(Context context) {
		Cursor Md5Cursor = null;
		final Md5InfoDB md5InfoDB = new Md5InfoDB(context);
		try {
			Md5Cursor = md5InfoDB.get_filepath_checksum();
		} catch (Exception e) {
			AppLogger.log(context,
					"Exception in Utility -> get_filepath_checksumMD5table() : "
							+ Utility.getStackTrace(e));
		} finally {

		}
		return Md5Cursor;
	}

	/**
	 * Computes the MD5 checksum of a file as a hexadecimal string.
	 * 
	 * @param filePath
	 * @return the checksum, or null if the file can't be read
	 */
	public static String getMd5FromFile(String filePath) {

		String str = null;
		try {
			RandomAccessFile file = new RandomAccessFile(filePath, "r");
			// The whole file is read into one array sized from its length, so memory use grows
			// with the file size.
			byte[] buffer = new byte[(int) file.length()];
			file.readFully(buffer);
			file.close();
			final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(buffer);
			final byte[] messageDigestMD5 = messageDigest.digest();
			// Signum 1 makes the digest read as a positive number, and toString(16) drops leading
			// zeros. A digest starting with byte 0x0F therefore yields 31 hex characters, not 32.
			// Any comparison against stored checksums has to use this same form.
			final BigInteger number = new BigInteger(1, messageDigestMD5);
			return number.toString(16);

		} catch (IOException e) {
		} catch (NoSuchAlgorithmException e) {
		}
		// This is reached only on a read failure or a missing MD5 provider, so the result is null.
		return str;
	}

	/**
	 * 
	 * 
	 * @param context
	 * @param commonPath
	 * @return
	 */
	public static Cursor get_files_commonpath(final Context context,
			String commonPath) {
		final Md5InfoDB md5InfoDB = new Md5InfoDB(context);
		Cursor Md5Cursor = null;
		try {
			// commonPath is passed as given here, unlike the existence checks that lowercase it.
			Md5Cursor = md5InfoDB.get_files_commonpath(commonPath);
		} catch (Exception e) {
		} finally {

		}
		return Md5Cursor;
	}

	/**
	 * Calculates incremental file name for local backup handler service
	 * 
	 * @param lGroupName
	 * @param iCount
	 * @return
	 */
	public static String getFileNameForDownloadIncrementalCheck(
			String lGroupName, int iCount) {
		String strTemp = null;
		String strTemp1 = null;
		String strTemp2 = null;
		try {
			// This inserts the counter before the last dot. With "backup.tar" and 2 the result is
			// "backup(2).tar", and "a.b.c" gives "a.b(2).c".
			strTemp1 = lGroupName.substring(0, lGroupName.lastIndexOf("."));
			strTemp2 = lGroupName.substring(lGroupName.lastIndexOf(".") + 1,
					lGroupName.length());
			strTemp = strTemp1 + "(" + iCount + ")" + "." + strTemp2;

		} catch (StringIndexOutOfBoundsException e) {
			// With no dot, lastIndexOf returns -1 and substring throws, so the counter is
			// appended: "notes" and 3 give "notes(3)". Only this exception is caught, so a null
			// name still throws.
			strTemp = lGroupName + "(" + iCount + ")";

		}
		return strTemp;
	}

	/**
	 * returns whether account is created newly method acquires a lock so that
	 * it can't run simultaneously
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized boolean isAccountCreatedNewely(Context context) {
		final SharedPreferences preferences = context
				.getSharedPreferences("IDrivePrefFile", 0);
		String newAccount = preferences.getString(
				"new_backup_approach_android", "no");
		// Only "yes" in any letter case counts. A missing value defaults to "no".
		if (newAccount.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	/**
	 * Retrieves activity report type for Activity report page.
	 * 
	 * @param category
	 * @param _context
	 * @return
	 */
	public static String getActivityReportType(int category, Context _context) {
		// Backup category ids
		switch (category) {
		// Categories 11 to 19 map to list labels. Any other value returns null.
		case 11:
			return _context.getResources().getString(
					R.string.CONTACT_lISTITEM);
		case 12:
			return _context.getResources().getString(
					R.string.PHOTOS_lISTITEM);
		case 13:
			return _context.getResources().getString(
					R.string.VIDEOS_lISTITEM);
		case 14:
			return _context.getResources().getString(
					R.string.CALENDAR_lISTITEM);
		case 15:
			return _context.getResources().getString(R.string.SMS_lISTITEM);
		case 16:
			return _context.getResources().getString(
					R.string.CALLLOGS_lISTITEM_TEXT);
		case 17:
			return _context.getResources().getString(R.string.MUSIC_lISTITEM);
		case 18:
			return _context.getResources().getString(
					R.string.APPS_lISTITEM);
		case 19:
			return _context.getResources().getString(
					R.string.OTHERFILES_lISTITEM_TEXT);
		default:
			break;
		}
		return null;
	}

	/**
	 * This lock state is static and shared by every caller, so one releaseLock ends the locks for
	 * all of them.
	 */
	public static PowerManager.WakeLock _wakeLock;
	public static WifiManager wifiManager;
	public static WifiManager.WifiLock _wifiLock;
	public static PowerManager _powerManagement;

	/**
	 * Aquiring backup wakelock icon and NetworkLock.
	 * 
	 * @param _context
	 * @param _callingTag
	 */
	public static void acquireLock(Context _context, String _callingTag) {
		try {
			if (_powerManagement == null) {
				_powerManagement = (PowerManager) _context
						.getSystemService(Context.POWER_SERVICE);
			}
			// A new wake lock is made only when none is held. Because it is not reference counted,
			// the single release in releaseLock frees it however many times acquire ran.
			if (_wakeLock == null || !_wakeLock.isHeld()) {
				_wakeLock = _powerManagement.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, _callingTag
								+ " :: 0 Backup power lock");
				_wakeLock.setReferenceCounted(false);
				_wakeLock.acquire();
			}
			// The wifi lock is taken only while online over wifi. A call made on mobile data holds
			// just the wake lock.
			if (Utility.isOnline(_context)) {
				// The wifi lock is only taken while connected over wifi.
				if (Utility.isCurrentlyUsingWifi(_context)) {
					if (wifiManager == null) {
						wifiManager = (WifiManager) _context
								.getSystemService(Context.WIFI_SERVICE);
					}
					if (wifiManager != null) {
						// The wifi lock is created once and reused on later calls. It is
						// re-acquired if it was released, as long as releaseLock has not cleared
						// it.
						if (_wifiLock == null) {
							_wifiLock = wifiManager.createWifiLock(
									WifiManager.WIFI_MODE_FULL_HIGH_PERF,
									"0 Backup wifi lock");
							if (!_wifiLock.isHeld()) {
								_wifiLock.setReferenceCounted(false);
								_wifiLock.acquire();
							}
						} else if (!_wifiLock.isHeld()) {
							_wifiLock.setReferenceCounted(false);
							_wifiLock.acquire();
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Releasing backup wakelock icon and NetworkLock.
	 */
	public static void releaseLock() {
		try {
			if (_wakeLock != null && _wakeLock.isHeld()) {
				_wakeLock.release();
			}
			if (_wifiLock != null && _wifiLock.isHeld()) {
				_wifiLock.release();
			}
			// Clearing the fields makes the next acquireLock build fresh locks and fetch
			// PowerManager again. wifiManager is kept.
			_wakeLock = null;
			_wifiLock = null;
			_powerManagement = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the string containing receipt details of the In app purchase, from amazon devices,
	 * for server side validation
	 * 
	 * @param _response - Amazon purchase response containing receipt details
	 * @param _ApplicationId - Application id of the app
	 * @param _otp - OTP of the plan
	 * @return
	 */
	public static String createJsonForAmazonPurchase(PurchaseResponse _response, String _ApplicationId,
			String _otp){
		
		String jsonString = "";
		Receipt receipt = _response.getReceipt();
		// purchaseTime is the device clock at this call, and purchaseState is always 0. Values are
		// placed between quotes as given.
		jsonString = "\"orderId\":\"" + _response.getRequestId()+"\"," +"\"userId\":\"" + _response.getUserId()+"\","
		+ "\"packageName\":\"" + _ApplicationId +"\"," +"\"productId\":\"" + receipt.getSku() +"\"," +
		"\"purchaseTime\":" + System.currentTimeMillis() + "," +"\"purchaseState\":0," +
		"\"developerPayload\":\"" + Utility.getEncryptedVal(_otp) +"\"," +
		"\"purchaseToken\":\""+ receipt.getPurchaseToken()+"\"";
				
		// The fields are built first and wrapped in braces afterwards, so the result is a single
		// JSON object.
		jsonString = "{" + jsonString + "}";
		
		return jsonString;		
	}
	
	public static synchronized void setRunningThreads_selective(ConcurrentHashMap<String, SelectiveUploadHandler> _runningThreads) {
		Utility.runningThreads_selective = _runningThreads;
	}
	
	/**
	 * The map is created lazily under the class lock. If the setter stores null, the next get
	 * makes a new empty map, and entries held in the old map are no longer seen.
	 */
	public static synchronized ConcurrentHashMap<String,SelectiveUploadHandler> getRunningThreads_selective() {
		if (runningThreads_selective == null) {
			runningThreads_selective = new ConcurrentHashMap<String,SelectiveUploadHandler>();
		}
		return runningThreads_selective;
	}
	
	/**
	 * This stores the local-backup map despite the parameter's name.
	 */
	public static synchronized void setRunningThreads_local(ConcurrentHashMap<String, LocalBackupUploadHandler> runningThreads_selective) {
		Utility.runningThreads_local = runningThreads_selective;
	}
	
	public static synchronized ConcurrentHashMap<String,LocalBackupUploadHandler> getRunningThreads_local() {
		if (runningThreads_local == null) {
			runningThreads_local = new ConcurrentHashMap<String,LocalBackupUploadHandler>();
		}
		return runningThreads_local;
	}
	
	
	
	/**
	 * Creates table locally inside local_drive.db
	 * @param context
	 * @param devicename
	 */
	public static void createLocalDrivetable(final Context context, String devicename) {
		final LocalDriveInfoDB  localdriveInfoDB = new LocalDriveInfoDB(context);
		try {
			localdriveInfoDB.createLocalDrivetable(devicename);
		} catch (Exception e) {
		} finally {
		}
	}
	
	/**
	 * Obtaining error message describing Connection loss when No-Internet has been decteted.
	 * 
	 * @param _context
	 * @return
	 */
	public static String getNoInternetErrorMessage(Context _context)
	{
		return _context.getResources().getString(
						R.string.NO_INTERNET_CONNECTION);
	}
	
	/**
	 * 
	 * 
	 * @param context
	 * @param commonPath
	 * @param devicename
	 * @return
	 */
	public static Cursor get_files_from_localdrive_db(final Context context,
			String commonPath, String devicename) {
		final LocalDriveInfoDB localdriveInfoDB = new LocalDriveInfoDB(context);
		Cursor localdriveCursor = null;
		try {
			localdriveCursor = localdriveInfoDB
					.get_files_commonpath(commonPath,devicename);
		} catch (Exception e) {
		} finally {

		}
		return localdriveCursor;
	}
	public static Cursor get_files_from_specificdevice_localdrive_db(final Context context,
			String commonPath, String devicename) {
		final LocalDriveInfoDB localdriveInfoDB = new LocalDriveInfoDB(context);
		Cursor localdriveCursor = null;
		try {
			localdriveCursor = localdriveInfoDB
					.get_files_commonpath_specificdevice(commonPath, devicename);
		} catch (Exception e) {
		} finally {

		}
		return localdriveCursor;
	}
	/**
	 * Deletes local drive table entries for a particular file path and device
	 * 
	 * @param context
	 * @param filePath,devicename
	 */
	public static void delete_files_from_localdrive_db(final Context context,
			String filePath, String devicename) {
		final LocalDriveInfoDB localdriveInfoDB = new LocalDriveInfoDB(context);
		try {
			localdriveInfoDB.deleteFileInfo(filePath,devicename);
		} catch (Exception e) {
		} finally {
		}
	}
	/**
	 * Inserts the backedup file information to the local drive table. 
	 * @param context
	 * @param filepath
	 * @param filesize
	 * @param devicename
	 */
	public static void insertDataToLocalDriveInfoTable(final Context context,
			String filepath,String filesize,String devicename) {
		ContentValues values = new ContentValues();
		values.put("localdrivefilepath", filepath);
		values.put("localdrivefilesize", filesize);
		final LocalDriveInfoDB localdriveInfoDB = new LocalDriveInfoDB(context);
		try {
			// Insert failures are only printed, and the caller gets no error.
			localdriveInfoDB.insertFileInfo(values,devicename);
		} catch (Exception e) {
			System.out.println("error sqllite db:::"+e);
		} finally {
		}
	}
	

	/**
	 * Without a display name, every contact is scanned for a matching phone or email. With a name,
	 * each raw contact whose structured name matches is checked by phone and email. The first
	 * match stores that raw contact id on the contact.
	 */
	public static boolean checkContactsForDuplicates(Context context, ContactDetails contact) {
		String contactName = contact.getDisplayName();
		if (contactName == null) {
			return checkDataInContactsProvider(context, contact);			
		}
		
		boolean foundDuplicate = false;		
		ContentResolver resolver = context.getContentResolver();
        
        String rawContactId;
    	Uri uri = ContactsContract.Data.CONTENT_URI;
    	String[] projection = {ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID};
    	// LIKE with no wildcards acts as an equality test, which SQLite makes case-insensitive for
    	// ASCII. A "%" or "_" in the name still acts as a wildcard.
    	String selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? AND "
			    + ContactsContract.Data.MIMETYPE + " == ?";
    	String[] selectionArgs = new String[] {
    	                contactName, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
    	Cursor contactLookupCur = resolver.query(uri, projection, selection, selectionArgs, null);
    	try {
    		int cursurCount = contactLookupCur.getCount();
    		if (cursurCount > 0) {
    			 while (contactLookupCur.moveToNext()) {
     	        	rawContactId = contactLookupCur.getString(contactLookupCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID));	        	
     	        	foundDuplicate = checkDataInContactsProvider(context, contact, Long.valueOf(rawContactId));
     	        	if (foundDuplicate) {
     	        		contact.setID(rawContactId);
     	        		break;
     	        	}
     	        }
    		} else {    			
    			// The first cursor is closed here before being replaced. The finally block then
    			// closes whichever cursor is current.
    			contactLookupCur.close();
    			selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? ";
    			selectionArgs = new String[] {
    		                contactName};
    			contactLookupCur = resolver.query(uri, projection, selection, selectionArgs, null);
    			cursurCount = contactLookupCur.getCount();
        		// If no structured-name row matches, any data row carrying the same display name
        		// counts as a duplicate, without comparing phones or emails.
        		if (cursurCount > 0) {
        			foundDuplicate = true;
        		}
    		}    		
    	} catch (Exception e) {			
		} finally {
			contactLookupCur.close();
		}         
         return foundDuplicate;
	}
	
	/**
	 * A raw contact is a duplicate when one of its phone or email values equals one in the
	 * contact's lists. Strings are compared exactly, so "555-1234" and "5551234" differ. A raw
	 * contact with no phone or email rows also counts as a duplicate.
	 */
	private static boolean checkDataInContactsProvider(Context context, ContactDetails contact, long rowContactId) {
		List<String> lstPhones = new ArrayList<>();
		List<String> lstEmails = new ArrayList<>();
		List<PhoneDetails> tempPhones = contact.getPhones();
		if (tempPhones != null && tempPhones.size() > 0) {
			for (PhoneDetails phoneDetails : tempPhones) {
				if (phoneDetails.getPhone() != null && !phoneDetails.getPhone().trim().equals("")) {
					lstPhones.add(phoneDetails.getPhone());
				}
			}			
		}
		List<EmailDetails> tempEmails = contact.getEmails();
		if (tempEmails != null && tempEmails.size() > 0) {
			for (EmailDetails emailDetails : tempEmails) {
				if (emailDetails.getEmail() != null && !emailDetails.getEmail().trim().equals("")) {
					lstEmails.add(emailDetails.getEmail());
				}
			}			
		}
		
	    Uri rowUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rowContactId);
	    Uri entityUri = Uri.withAppendedPath(rowUri,
	            ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);

	    String[] data_projection = {
	        ContactsContract.RawContacts.SOURCE_ID,
	        ContactsContract.RawContacts.Entity.DATA_ID,	        
	        ContactsContract.RawContacts.Entity.MIMETYPE,	        
	        ContactsContract.RawContacts.Entity.DATA1
	    };

	    Cursor data_cursor = context.getContentResolver().query(entityUri, data_projection, null,null, null);		    
	    
	    try {
	    	int cursorCount = data_cursor.getCount();	    
	    	// A single entity row means the raw contact holds nothing to compare, and it is
	    	// reported as a duplicate.
	    	if (cursorCount == 1) {
	    		return true;
	    	}
	    	boolean foundNewData = false;
	    	boolean foundAtLeastOneRecord = false;
	    	while (data_cursor.moveToNext()) {
	                // Rows with a null data id carry no data and are skipped.
	                if (!data_cursor.isNull(1)) {
	                	String mimeTypeDB = data_cursor.getString(2);
	                    String data1DB = data_cursor.getString(3);
	                    // These strings are the provider's content item types for phone and email
	                    // rows.
	                    if (mimeTypeDB.equalsIgnoreCase("vnd.android.cursor.item/phone_v2")) {
	                    	if (lstPhones.contains(data1DB)) {
	                    		foundNewData = true;
	                    	}
	                    	foundAtLeastOneRecord = true;
	        			} else if (mimeTypeDB.equalsIgnoreCase("vnd.android.cursor.item/email_v2")) {
	        				if (lstEmails.contains(data1DB)) {
	        					foundNewData = true;
	                    	}
	        				foundAtLeastOneRecord = true;
		    			}
	                }	               
	        	}
	        if (foundAtLeastOneRecord) {
	        	return foundNewData;
	        } else {
	        	return true;
	        }
		} finally {
			data_cursor.close();
		}
	}
	
    /**
     * Check if a phone number or email of the contact exists already in the contacts provider
     * @param   context not null
     * @param   contact not null
     * @return  true if the contact exists, false otherwise.
     */
	private static boolean checkDataInContactsProvider(Context context, ContactDetails contact) {
    	
    	List<String> lstPhones = new ArrayList<>();
		List<String> lstEmails = new ArrayList<>();
		List<PhoneDetails> tempPhones = contact.getPhones();
		if (tempPhones != null && tempPhones.size() > 0) {
			for (PhoneDetails phoneDetails : tempPhones) {
				if (phoneDetails.getPhone() != null && !phoneDetails.getPhone().trim().equals("")) {
					lstPhones.add(phoneDetails.getPhone());
				}
			}			
		}
		List<EmailDetails> tempEmails = contact.getEmails();
		if (tempEmails != null && tempEmails.size() > 0) {
			for (EmailDetails emailDetails : tempEmails) {
				if (emailDetails.getEmail() != null && !emailDetails.getEmail().trim().equals("")) {
					lstEmails.add(emailDetails.getEmail());
				}
			}			
		}
    	
    	boolean lFoundDuplicate = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            Cursor contacts = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (contacts != null && contacts.moveToFirst()) {
                do {
                    String id = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID));

                    Integer hasPhoneNumber = Integer.valueOf(contacts.getInt(contacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                    if (hasPhoneNumber > 0) 
                    {

                        // Get phone numbers 
                        Cursor cur2 = resolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[] { id },
                                null);

                        if (cur2 != null && cur2.moveToFirst()) 
                        {            
                            String phone = cur2.getString(cur2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));               
                            if (lstPhones.contains(phone)) {
    	                    	lFoundDuplicate = true;
    	                    }               
                            cur2.close();
                        }              
                    } 
                    else {
                    	Cursor cursorStructuredEmail =resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                null, 
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
                                new String[] { id }, null);
                    	if (cursorStructuredEmail != null && cursorStructuredEmail.moveToFirst()) {				                    	                        
                            String maill = cursorStructuredEmail.getString(cursorStructuredEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            if (lstEmails.contains(maill)) {
    	                    	lFoundDuplicate = true;
    	                    } 
                            cursorStructuredEmail.close();
                    	}
                    }
                } 
                while (contacts.moveToNext());
                contacts.close();
            }
        }       
        catch (Exception e) {
        	
		} 
        
        return lFoundDuplicate;
    }
	
	/**
	 * Contacts not found on the device are kept in their original order. A null or empty list
	 * gives an empty list. Each contact costs one or more provider queries.
	 */
	public static ArrayList<ContactDetails> removeDuplicateFromContacts(Context context,ArrayList<ContactDetails> lstSrcContacts) {
		ArrayList<ContactDetails> lstDestContacts = new ArrayList<>();
		if (lstSrcContacts != null && lstSrcContacts.size() > 0) {
			for (ContactDetails contact : lstSrcContacts) {
				if (!Utility.checkContactsForDuplicates(context, contact)) {
					lstDestContacts.add(contact);
				}				
			}			
		}
		return lstDestContacts;
	}
	
	/**
	 * Validates email string
	 * @param email
	 * @return
	 */
	 public static boolean validateEmail(String email) {
		boolean valid = false;
		String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(emailPattern);
		Matcher mat = pattern.matcher(email);
		if (mat.matches()) {
			valid = true;
		}
		return valid;
		
	}
	
	 public static boolean validatePhoneNumber(String phNum) {
		boolean isValid = false;
		if (phNum == null) {
			return isValid;
		}
		// Accepted forms are "5551234567", "555-123-4567" (also with dots or spaces),
		// "555-123-4567 x123" or "ext12345", "(555)-123-4567", and "+" followed by 7 to 15 digits
		// with single optional spaces.
		if(phNum.matches("\\d{10}")) 
			isValid = true;
		else if(phNum.matches("\\d{3}[-\\.\\s]\\d{3}[-\\.\\s]\\d{4}"))
			isValid = true;
		else if(phNum.matches("\\d{3}-\\d{3}-\\d{4}\\s(x|(ext))\\d{3,5}"))
			isValid = true;
		else if(phNum.matches("\\(\\d{3}\\)-\\d{3}-\\d{4}"))
			isValid = true;
		else if(phNum.matches("^\\+(?:[0-9] ?){6,14}[0-9]$"))
			isValid = true;		
		
		return isValid;
	}
	 
	 public static String getLocalPath(String relativeFilePath, Context _context) {

		// With relative path "a/b.jpg" the result is <external
		// storage>/Android/data/<package>/Local/a/b.jpg.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data" + File.separator + _context.getPackageName() + File.separator + "Local" + File.separator + relativeFilePath;
	}
	 
	 public static String getLanguageInPhone(Context _context){
		 
		// This returns the language code of the current configuration, with "" as the fallback.
		return  _context.getResources().getConfiguration().locale.getLanguage().toString() != null ?  _context.getResources().getConfiguration().locale.getLanguage().toString() : "";
		 
	 }
	 
	 
	 
/**
 * Marks the first backup as done and, for an empty account, enables the dashboard prompt.
 * 
 * */
	 public static void changeShowBannerSettings(Context context){
		SharedPreferences preference = context.getSharedPreferences("IDrivePrefFile",0);
		SharedPreferences.Editor edit = preference.edit();
		boolean firsttimebackupdone = preference.getBoolean("firsttimebackupdone",false);
		boolean isAccEmpty = preference.getBoolean("isaccountempty",true);
		// Only the first call changes anything. isaccountempty defaults to true when unset, so the
		// prompt is enabled unless the account was marked non-empty.
		if(!firsttimebackupdone){
			edit.putBoolean("firsttimebackupdone", true);
			if(isAccEmpty){
				edit.putBoolean("showpromptdashboard", true);
		}
		}
		
		// commit writes synchronously before returning.
		edit.commit();
		
	}
	 
	 public static Cursor getFileDetailsFromURI_photo(Uri photoURI, Context context){
		 Cursor imagesCursor=null;
		 try{
			
		 String[] projection = {MediaStore.Images.Media._ID,MediaStore.Images.Media.BUCKET_ID,MediaStore.Images.Media.DATA,MediaStore.Images.Media.BUCKET_DISPLAY_NAME,MediaStore.Images.ImageColumns.DATE_TAKEN,MediaStore.Images.ImageColumns.DATE_MODIFIED,MediaStore.Images.ImageColumns.LATITUDE,MediaStore.Images.ImageColumns.LONGITUDE};
		 // The result is null if the query throws. The caller must close a non-null cursor.
		 imagesCursor =  context.getContentResolver().query(photoURI, projection, null, null, null);
		 }
		 catch (Exception e) {
		 
		 
		 }
		 return imagesCursor;
	 }
	 
	 
	 public static Cursor getFileDetailsFromURI_video(Uri videoURI, Context context){
		 Cursor videoCursor=null;
		 
		 try{
		 String[] projection = {MediaStore.Video.VideoColumns._ID,MediaStore.Video.VideoColumns.BUCKET_ID,MediaStore.Video.VideoColumns.DATA,MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,MediaStore.Video.VideoColumns.DATE_TAKEN,MediaStore.Video.VideoColumns.LATITUDE,MediaStore.Video.VideoColumns.LONGITUDE};
		 // The result is null if the query throws. This projection has no DATE_MODIFIED, unlike
		 // the photo query.
		 videoCursor = context.getContentResolver().query(videoURI, projection, null, null, null);
		 	
		 }
		 catch (Exception e) {
			 
		}
		 return videoCursor;
	 }
	 
	public static boolean shouldUploadInDataPlan(Context _context) {
	SharedPreferences preference = _context.getSharedPreferences(getPreferenceNameWithUsername(_context)
			, 0);
		String backupNetwork = preference.getString("UploadMethod", "");
		// This is a substring test, so any stored method containing "data" allows it. An unset
		// value gives false. The preference file is chosen per user name.
		if (backupNetwork.contains("data")) {
		return true;
		} else {
		return false;
		}

	}
	 
	public static void startInstalledAppDetailsActivity(Activity context) {
	    // A null activity makes this a no-op.
	    if (context == null) {
	      return;
	    }
	    Intent i = new Intent();
	    i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.setData(Uri.parse("package:" + context.getPackageName()));
	    // The settings page opens in its own task, is not kept in history, and is left out of
	    // recents.
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    context.startActivity(i);
	  }
	
	
	/**
	 * Gets the number of processors available to the VM, capped at 4.
	 * @return The number of processors to use
	 */
	public static int getNumberOfCPUAvailable() {
		int cores = Runtime.getRuntime().availableProcessors();
		// With 8 cores this gives 4, and with 2 cores it gives 2.
		return Math.min(4, cores);
	}
	
}
