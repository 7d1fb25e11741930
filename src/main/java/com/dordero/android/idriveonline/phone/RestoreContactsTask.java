/*
 * Restores a chosen set of backed-up contacts into the device's contacts provider on a background
 * thread. doInBackground picks the contacts from the selection lists. restore2 then optionally
 * deletes existing contacts, downloads the backup's photos as one zip, and for each contact either
 * reuses a matching raw contact or inserts a new one. The update methods queue data-row inserts or
 * updates into the shared operations list, which restore2 applies in batches of up to batchSize,
 * while updatePhotos2 applies its photo rows at once. When the background work returns,
 * onPostExecute tells the listener.
 */
package com.dordero.android.idriveonline.phone;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.dordero.android.idriveonline.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import app.calendar.Address2;
import app.calendar.Contact;
import app.calendar.EmailAddress;
import app.calendar.Event;
import app.calendar.ImAccount;
import app.calendar.Memo;
import app.calendar.Phone;
import app.calendar.Relation;
import app.calendar.Url;

import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.ContactXmlParser;
import app.util.HttpUtils;
import app.util.ResponseParser;

/**
 * Background task whose inputs are fixed by the constructor; the mutable fields (operations,
 * dataCursor, zipReader, prefs, restoreStatus, accountType) are read and written only along the
 * doInBackground call chain, and listener is used only in onPostExecute.
 */
public class RestoreContactsTask  extends BackgroundTask<Void, Void, Void>
{
	
	/**
	 * Callback the owner supplies to learn that the restore task has finished.
	 */
	public interface RestoreCallback
	{
		/**
		 * Called from onPostExecute with no result data; the outcome of individual contacts is not
		 * reported through it.
		 */
		public void onRestoreDone();
	
	}
	
	/**
	 * Receives onRestoreDone; it must be non-null because onPostExecute calls it without a check.
	 */
	RestoreCallback listener;
	/**
	 * Source of the content resolver, resources and application context for every query, write,
	 * log line and network call.
	 */
	Activity activity;
	/**
	 * When true, restore2 deletes existing device contacts before anything else, even if filtering
	 * later leaves no contacts to restore.
	 */
	boolean deleteExisting;
	/**
	 * One flag per entry of contacts, matched by index; used only when selectedIds is null or
	 * empty.
	 */
	ArrayList<Boolean> selectedFlags;
	/**
	 * Ids compared in string form with each Contact's company field to pick contacts; a non-empty
	 * list takes precedence over selectedFlags.
	 */
	ArrayList<Long> selectedIds;
	/**
	 * The parsed backup contacts to choose from; entries are changed in place, since
	 * insertRawContact overwrites a contact's company with the new raw contact id.
	 */
	ArrayList<Contact> contacts;
	/**
	 * status holds the message parsed from an error response; basePath is only compared with the
	 * empty string in restore2.
	 */
	String status,basePath;
	/**
	 * Set to the error text when the photo download returns an error response or an empty body.
	 */
	Object resultMessage;
	Boolean pendingFlag;
	/**
	 * Prefix of every photo path sent to the server and, when the device-id flag is off, searched
	 * for the device name to decide whether the backup came from this device.
	 */
	String remoteFolder;
	/**
	 * Chooses openShareDownloadStream (share server plus cookie) over openDownloadStream (stored
	 * credentials) for the photo zip.
	 */
	private boolean useShareServer; 
	/**
	 * Value of the RESTORE_STATUS response header, set by whichever download method ran, with a
	 * missing header stored as ""; getPhotosFromServer2 compares it with "ERROR".
	 */
	private String restoreStatus;
	/**
	 * Sent as device_id with the download and compared with the server-assigned id in preferences
	 * to recognise backups made on this device.
	 */
	private String deviceId;
	/**
	 * Parses the XML error body; a new parser is built for each error response.
	 */
	private ResponseParser responseHandler;
	/**
	 * Account type read from preferences by openDownloadStream; it picks the ResponseParser mode
	 * and stays null when only the share download has run.
	 */
	private String accountType;
	/**
	 * Loaded lazily inside the restore loop and reassigned by each download method.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Upper bound on how many queued operations restore2 sends in one applyBatch call.
	 */
	int batchSize = 400;
	/**
	 * Operations queued by the update methods for all contacts since the last flush; restore2
	 * creates it, flushes it and replaces it with the leftover list.
	 */
	private ArrayList<ContentProviderOperation> operations;
	/**
	 * While false, insertRawContact sets each new raw contact's aggregation mode to disabled.
	 */
	private boolean aggregationDisabled = false;
	/**
	 * Cursor over the id, raw contact id and mimetype of all data rows, opened at the start of
	 * restore2 and closed and cleared at its end.
	 */
	private Cursor dataCursor;
	/**
	 * Reader over the downloaded photo zip, built from the path getPhotosFromServer2 returns;
	 * updatePhotos2 asks it for one entry per memo category.
	 */
	private Decompress zipReader;
	/**
	 * Checked by every update method before it queues an insert; while false, the method first
	 * queues a raw contact insert with null account type and name and sets it to true. It starts
	 * true.
	 */
	boolean rawContactInserted = true;
	/**
	 * Restores the given contacts in order: delete when asked, filter, download photos, resolve or
	 * create a raw contact per contact, queue its data rows through the update methods, and flush
	 * operations in batches. An exception outside the batch handling is logged and ends the
	 * restore, so later contacts are not written.
	 */
	private void restore2(ArrayList<Contact> backupContacts)
	{
		try{
			
			// Starts this restore with an empty queue.
			operations = new ArrayList<ContentProviderOperation>();
			
			// Deletion runs before filtering, so existing contacts are removed even when the
			// filtered list turns out empty.
			if(deleteExisting)
				deleteAllContacts();
			
			// AppUtils.filterContacts may drop contacts or return null; everything below works
			// only on its result.
			backupContacts = AppUtils.filterContacts(activity, backupContacts);
			
			// A null or empty result ends the restore with nothing written and no photos
			// downloaded.
			if(backupContacts==null || backupContacts.size()<=0){
				
				return;
			}
			
			
			Uri uri = RawContacts.CONTENT_URI;
		
			// The cursor is held open until the end of the method and then closed.
			Cursor rawcontactCursor = activity.getContentResolver().query(uri, new String[] { RawContacts._ID }, RawContacts.DELETED+ "=?", null,null);
			
			Uri contentUri = ContactsContract.Data.CONTENT_URI;
			String dataProjection[] = new String[] { Data._ID,
										Data.RAW_CONTACT_ID, 
										Data.MIMETYPE };
			
			// Kept in the dataCursor field until the end of the method, when it is closed and set
			// to null.
			dataCursor = activity.getContentResolver().query(contentUri,dataProjection,null, null, null);
			
			Vector<String> photoV = new Vector<String>();
			// Collect the first memo's category of each contact as a photo file name to download.
			// Null and "noimage" (in any case) are left out, as are contacts with no memos.
			for (int i = 0; i < backupContacts.size(); i++)
			{
				Contact c = backupContacts.get(i);
				if (c ==null) {
					continue;
				}
				ArrayList<Memo> memos = c.getMemos();
				if(memos==null || memos.isEmpty()){
					continue;
				}
				
				Memo m = memos.get(0);
				if(m==null )
					continue;
				
				String photoName = m.getCategory();
				if(photoName==null || photoName.equalsIgnoreCase("noimage"))
					continue;
				
				photoV.add(photoName); 
			}
			if (basePath.equalsIgnoreCase(""))
			{
				if (pendingFlag)
				{

				}
			}
			// One request fetches every collected photo; the result is a local zip path on
			// success, "" after an error response, or message text after an IO failure, and it
			// goes to Decompress as is.
			String filename = getPhotosFromServer2(photoV);
			// updatePhotos2 treats a failed or empty lookup in this reader as a contact without a
			// photo.
			zipReader = new Decompress(filename);
		
			boolean rawConInserted = false;
			// Stops early when the task is cancelled; operations queued since the last flush are
			// then not applied, because flushing happens only at the size threshold or on the last
			// contact.
			for (int i = 0; i < backupContacts.size() && !isCancelled(); i++)
			{
				boolean  rawcontactInserted = false;
				
				Contact cobj = backupContacts.get(i);
				if (prefs == null)
					prefs   = AppPrefs.getPreferences();
				
				// Decides whether this backup came from this device: with the device-id flag
				// "yes", the server-assigned id in preferences must equal deviceId ignoring case;
				// otherwise remoteFolder must contain the device name.
				if (AppUtils.getDeviceIdFlag(activity).equalsIgnoreCase("yes")){
					
					String deviceIdbyserver = prefs.getString("device_id_byserver", "");
					
					rawcontactInserted = deviceIdbyserver.equalsIgnoreCase(deviceId); // backup belongs to this device
				}else {
					rawcontactInserted =   remoteFolder.contains(AppUtils.getDeviceName(activity))?true:false; // backup folder belongs to this device
				}
				String primaryName = "";
				
				boolean contactDisplayName =false; 
				// For a backup from this device, the code looks for the original contact still on
				// the phone so its rows can be updated rather than duplicated.
				if (rawcontactInserted) {
					
					Uri  uri1 =  ContactsContract.Data.CONTENT_URI;
					String[] projection = new String[]{ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DISPLAY_NAME};
					// find the raw contact whose display name and contact id match the backup
					String selection = ContactsContract.Data.DISPLAY_NAME + " LIKE ? AND "+ ContactsContract.Data.CONTACT_ID+" == ?";
					
					// The contact's key goes in as the LIKE pattern for the display name and its
					// photoUri as the contact id, so % or _ in the key act as wildcards.
					String[] selectionArgs = new String[]{cobj.getKey(),cobj.getPhotoUri()};
					Cursor cursor = activity.getContentResolver().query(uri1, projection, selection, selectionArgs, null);
					
					// On a match, primaryName becomes the matched row's raw contact id, and
					// contactDisplayName makes the update methods look for existing rows.
					if (cursor!=null && cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						contactDisplayName = true; // contactDisplayName exists
						// The raw contact id is read as a string and passed on as primaryName,
						// which the update methods write into RAW_CONTACT_ID of inserted rows.
						primaryName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
						Log.e("PRIMARY NAME", cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)));
						rawConInserted = true;
					}else {
					
						// No match: a new raw contact is inserted and its id written into cobj's
						// company, which the update methods then use as the raw contact id.
						rawConInserted = insertRawContact(cobj);
					}
					cursor.close();
				}
				else
				{
					// For a backup from another device, a contact that AppUtils.isContactPresent
					// reports is not inserted again, yet the update methods still run with
					// contactDisplayName false, so they queue inserts against cobj's own company
					// value.
					if (!AppUtils.isContactPresent(activity, cobj))
						rawConInserted = insertRawContact(cobj);
					else
						rawConInserted = true;
				}
				
				// A failed raw contact insert skips all of this contact's data rows. The name row
				// is queued first and photos last; photos are applied inside updatePhotos2, while
				// the other rows wait in operations.
				if(rawConInserted ){
					updateName2(cobj,contactDisplayName,primaryName);
					updateEmails(cobj,contactDisplayName,primaryName);
					updatePhones(cobj,contactDisplayName,primaryName);
					updateIms(cobj,contactDisplayName,primaryName);
					updateNotes(cobj,contactDisplayName,primaryName);
					updateAddresses(cobj,contactDisplayName,primaryName);
					updateOrganizations(cobj,contactDisplayName,primaryName);
					updateWebsites2(cobj,contactDisplayName,primaryName);
					updateNickNames2(cobj,contactDisplayName,primaryName);
					updatePhotos2(cobj,contactDisplayName,primaryName);
					
				}
				
				// Flush rule: send when the queue has reached batchSize or this is the last
				// contact.
				int batchCount = operations.size();
				
				if (batchCount >= batchSize || i == backupContacts.size() - 1)
				{	
					
					// newlist becomes the next operations list in the finally block, whether or
					// not the batch succeeds.
					ArrayList<ContentProviderOperation> newlist  = new ArrayList<ContentProviderOperation>();
					try
					{
						// Copies the operations past the first batchSize into newlist so they
						// survive the flush; e.g. 450 queued puts indices 400 to 449, 50
						// operations, into newlist.
						for (int j = batchSize; j < operations.size(); j++)
						{
							newlist.add(operations.get(j));
						}
						
						// With more than batchSize queued, only the first batchSize are sent; with
						// exactly 400 nothing is cut and newlist stays empty.
						if (batchCount > batchSize)
						{
							List<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
                            list.addAll(operations.subList(0, batchSize));
                            operations = new ArrayList<ContentProviderOperation>(list);
						}
						// If this batch throws, the catch drops it and the finally block still
						// moves on to the leftovers.
						activity.getContentResolver().applyBatch("com.android.contacts", operations);
					}
					catch (Exception e)
					{
						// a failed batch is dropped
					}
					finally
					{
						// keep the operations beyond the batch size for the next batch
						operations = newlist;
						// On the last contact the leftovers are sent at once in a second call,
						// e.g. 430 queued gives one call of 400 and one of 30; on earlier contacts
						// they wait for the next flush.
						try
						{
							if ((i == backupContacts.size() - 1) && operations.size() > 0)
								activity.getContentResolver().applyBatch("com.android.contacts", operations);
						}
						catch (Exception e1)
						{
							AppLogger.appendLog(activity, "Exception in RestoreContactsTask -> restore() 1:: " + AppUtils.getStackTraceString(e1));
						}
					}
				}
			}
			
			rawcontactCursor.close();
			dataCursor.close();
			dataCursor = null;
		
		
		}catch(Exception e)
		{
			AppLogger.appendLog(activity, "Exception in RestoreContactsTask -> restore() :: " + AppUtils.getStackTraceString(e));
		}
		
		
	}

	/**
	 * Builds the list of contacts to restore from selectedIds or selectedFlags and hands it to
	 * restore2; any exception is logged and nothing further happens.
	 */
	private void restoreContacts2() {	
		
		try
		{
			
			ArrayList<Contact> backupContacts = new ArrayList<Contact>();
			if (selectedIds!=null &&  selectedIds.size()>0)
			{
				// The result follows selectedIds order: each id takes the first contact whose
				// company equals its string form, e.g. id 17 matches company "17"; ids with no
				// match are skipped, and a repeated id adds the same contact twice.
				for (int i = 0; i < selectedIds.size(); i++)
				{
					for (int j = 0; j < contacts.size(); j++)
					{
						if (String.valueOf(selectedIds.get(i)).equals(contacts.get(j).company))
						{
							backupContacts.add(contacts.get(j));
							break;
						}
					}
				}
				// The id selection is cleared once it has been used.
				selectedIds = new ArrayList<Long>();
			}
			else
			{
				
				// Indexes of true flags in order; e.g. flags [true, false, true] give positions 0
				// and 2, so contacts 0 and 2 are restored.
				ArrayList<Integer> positions = new ArrayList<Integer>();
				for (int i = 0; i < selectedFlags.size(); i++)
				{
					if (selectedFlags.get(i))
						positions.add(i);
				}
				// With nothing selected the method returns before restore2, so deleteExisting has
				// no effect either.
				if (positions.size() <= 0)
				{
					return;
				}
				for (int i = 0; i < positions.size(); i++)
				{
					// A true flag at an index past the end of contacts makes this throw; the catch
					// below logs it and nothing is restored.
					backupContacts.add(contacts.get(positions.get(i)));
				}
			}
			
			restore2(backupContacts);
		}
		catch (Exception e)
		{
			AppLogger.appendLog(activity, "Exception in RestoreContactsTask -> restoreContacts() 2:: " + AppUtils.getStackTraceString(e));
		}
	
	}
	
	/**
	 * Queues one postal-address data row per entry of getAddresses: an update when
	 * contactDisplayName is set and a row whose _ID equals the entry's street value exists,
	 * otherwise an insert. Returns true when the list is non-null and non-empty; it returns false
	 * for null or empty input, and on an exception, which also skips the remaining entries.
	 */
	private boolean updateAddresses(Contact cobj,boolean contactDisplayName,String primaryName){
		
		
		Uri uri = ContactsContract.Data.CONTENT_URI;
		ArrayList<Address2> data;
		Address2 dtl;
		boolean rtn = false;
		
		try{
			
			data =cobj.getAddresses();
			if(data!=null){
			
			 boolean handled = false;
			 for(int i=0;i<data.size();i++){
				 
				 dtl = data.get(i);
				 
				 boolean contactInseted=false;
				 //check if the address row exists, then update it or else add it
				 if(contactDisplayName  ){
					 boolean nameExists=false;
					 // The street value is used as a data row _ID here, not as text; e.g. street
					 // "512" checks whether data row 512 is a postal address.
					 if(dtl.getStreet()!=null && dtl.getStreet().trim().length()!=0 ){
						
						Cursor nameCursor = activity.getContentResolver().query(uri,
							        new String[] {Data._ID},
							         
							           Data._ID + "=? and " + Data.MIMETYPE + "=?", 
							                new String[] {dtl.getStreet().trim(), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}, null);

							if((nameCursor!=null)  && (nameCursor.getCount() > 0))
								nameExists=true;
							if(nameCursor!=null) nameCursor.close();
						 
					 }
					 
					 // contactInseted true means the row exists and will be updated; it stays
					 // false whenever contactDisplayName is false.
					 contactInseted = nameExists;
				 }
				 
				ContentValues values = new ContentValues();
				
				
				// An entry with no note value, which becomes the address TYPE, queues nothing,
				// though it still counts toward a true result.
				if (dtl.getNote()!=null)
				{
					values.put(StructuredPostal.TYPE, dtl.getNote());
				
					if (dtl.getCity()!=null)
						values.put(StructuredPostal.CITY, dtl.getCity());
					
					// Fields map by the code, not by their names: province goes to COUNTRY,
					// district to NEIGHBORHOOD, landmark to POBOX, area to STREET and addressLine
					// to LABEL, each only when non-null.
					if (dtl.getProvince()!=null)
						values.put(StructuredPostal.COUNTRY, dtl.getProvince());
					
					if (dtl.getDistrict()!=null)
						values.put(StructuredPostal.NEIGHBORHOOD, dtl.getDistrict());
					
					if (dtl.getLandmark()!=null)
						values.put(StructuredPostal.POBOX, dtl.getLandmark());
					
					if (dtl.getPostalCode()!=null)
						values.put(StructuredPostal.POSTCODE, dtl.getPostalCode());
					
					if (dtl.getRegion()!=null)
						values.put(StructuredPostal.REGION, dtl.getRegion());
					
					if (dtl.getArea()!=null)
						values.put(StructuredPostal.STREET, dtl.getArea());
					
					if (dtl.getAddressLine()!=null)
						values.put(StructuredPostal.LABEL, dtl.getAddressLine());
					
					// Rows for an update carry no raw contact id; inserted rows go to primaryName
					// when the original contact was matched, otherwise to cobj's company, which
					// holds the new raw contact id after insertRawContact.
					if(contactDisplayName && !contactInseted )
						values.put(StructuredPostal.RAW_CONTACT_ID,primaryName);
					else if(!contactInseted )
						values.put(StructuredPostal.RAW_CONTACT_ID, cobj.getCompany());
					
					
					values.put(StructuredPostal.MIMETYPE,ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE );
				// update the existing row, otherwise insert a new one
				
				if(contactInseted){
					
					 // The update targets the row found by the lookup above, selected by the same
					 // street value and mimetype.
					 String stringToSearch = dtl.getStreet().trim();
					 String rawContactId=stringToSearch;
					 String selection = Data._ID +"=? and "+Data.MIMETYPE+"=?";
					 String[] selectArgs= new String[]{rawContactId, StructuredPostal.CONTENT_ITEM_TYPE};
					
                   operations.add(ContentProviderOperation.newUpdate(uri)
                           .withValues(values).withSelection(selection, selectArgs).build());
					
				}else 
				{
					if(!rawContactInserted){
						operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
								.withValue(RawContacts.ACCOUNT_TYPE, null )
			                    .withValue(RawContacts.ACCOUNT_NAME, null ).build());
					
						rawContactInserted=true;
					}
					
					 operations.add(ContentProviderOperation
		                           .newInsert(uri)
		                           .withValues(values).build());
				   
				}
				}
				handled = true;
			 
			 }
			 rtn = handled;
			}

		}catch(Exception e)
		{
			AppLogger.appendLog(activity, "Exception in RestoreContactsTask -> updateAddress() 1:: " + AppUtils.getStackTraceString(e));
		}
		
		return rtn;
		
	}

	/**
	 * Same flow as updateAddresses for getEmails: the entry's type is the data row _ID looked up,
	 * and its label must be non-null before anything is queued; the return value follows the same
	 * rule.
	 */
	private boolean updateEmails(Contact cobj,boolean contactDisplayName,String primaryName){
		
		
		Uri uri = ContactsContract.Data.CONTENT_URI;
		ArrayList<EmailAddress> data;
		EmailAddress dtl;
		boolean rtn = false;
		
		try{
			
			data = cobj.getEmails();
			if(data!=null){
			
			 boolean handled = false;
			 for(int i=0;i<data.size();i++){
				 
				 dtl = data.get(i);
				 
				 boolean contactInseted=false;
				 //check if the email row exists, then update it or else add it
				 if( contactDisplayName  ){
					 boolean nameExists=false;
					 // Only a non-blank type triggers the lookup; a null or blank type leaves
					 // contactInseted false, so the entry is inserted.
					 if(dtl.getType()!=null && dtl.getType().trim().length()!=0 ){
						
						Cursor nameCursor = activity.getContentResolver().query(uri,
							        new String[] {Data._ID, Data.RAW_CONTACT_ID},
							          
							           Data._ID + "=? and " + Data.MIMETYPE + "=?", 
							                new String[] {dtl.getType().trim(), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, null);

							nameCursor.moveToFirst();
							if( nameCursor.getCount() > 0)
								nameExists=true;
							nameCursor.close();
						 
					 }
					 
					 contactInseted = nameExists;
				 }
				 
				ContentValues values = new ContentValues();
				
				if (dtl.getLabel()!=null)
				{
					values.put(Email.TYPE, dtl.getLabel());
				
					// The address fills both DISPLAY_NAME and ADDRESS; label becomes the TYPE, and
					// extra, trimmed, becomes LABEL when present.
					values.put(Email.DISPLAY_NAME, dtl.getAddress());
					values.put(Email.ADDRESS, dtl.getAddress());
					
					if (dtl.getExtra()!=null)
						values.put(Email.LABEL, dtl.getExtra().trim());

					if(contactDisplayName && !contactInseted )
						values.put(Email.RAW_CONTACT_ID,primaryName);
					else if(!contactInseted )
						values.put(Email.RAW_CONTACT_ID, cobj.getCompany());
					
					values.put(Email.MIMETYPE,ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE );
			
			
			// update the existing row, otherwise insert a new one
			
			if(contactInseted){
				
				 String stringToSearch = dtl.getType().trim();
				 String rawContactId=stringToSearch;
				 String selection = Data._ID +"=? and "+Data.MIMETYPE+"=?";
				 String[] selectArgs= new String[]{rawContactId, Email.CONTENT_ITEM_TYPE};
				
               operations.add(ContentProviderOperation.newUpdate(uri)
                       .withValues(values).withSelection(selection, selectArgs).build());
				
			}else 
			{
				
				if(!rawContactInserted){
					operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
							.withValue(RawContacts.ACCOUNT_TYPE,null )
		                    .withValue(RawContacts.ACCOUNT_NAME,null ).build());
					
					rawContactInserted=true;
				}
				
				 operations.add(ContentProviderOperation
	                           .newInsert(uri)
	                           .withValues(values).build());
		    
		   
		}
				}
				handled = true;
			 
			 }
			 rtn = handled;
			}

		}catch(Exception e)
		{
			AppLogger.appendLog(activity, "Exception in RestoreContactsTask -> updateEmail() 1:: " + AppUtils.getStackTraceString(e));
		}
		
		return rtn;
		
	}
	
	/**
	 * Queues IM data rows built from the contact's getPhones list, with the same lookup,
	 * update-or-insert and return rules as updateAddresses; the phone's type is the _ID looked up
	 * and its extension must be non-null.
	 */
	private boolean updateIms(Contact cobj,boolean contactDisplayName,String primaryName){
		
		
		Uri uri = ContactsContract.Data.CONTENT_URI;
        ContentValues values;
	
		
		ArrayList<Phone> data;
		Phone dtl;
		boolean rtn = false;
		
		try{
			
			data = cobj.getPhones();
			if(data!=null){
			
			 boolean handled = false;
			 for(int i=0;i<data.size();i++){
				 
				 dtl = data.get(i);
				
				boolean contactInseted=false;
				 if( contactDisplayName  ){
					 boolean nameExists=false;
					 if(dtl.getType()!=null && dtl.getType().trim().length()!=0 ){
						 
						Cursor nameCursor = activity.getContentResolver().query(uri,
							        new String[] {Data._ID},
							         
							           Data._ID + "=? and " + Data.MIMETYPE + "=?", 
							                new String[] {dtl.getType().trim(), CommonDataKinds.Im.CONTENT_ITEM_TYPE}, null);

							if((nameCursor!=null)  && (nameCursor.getCount() > 0))
								nameExists=true;
							if(nameCursor!=null) nameCursor.close();
						 
					 }
					 
					 contactInseted = nameExists;
				 }
				 
				values = new ContentValues();
				
				 if (dtl.getExtension()!=null)
				 {
					 values.put(CommonDataKinds.Im.TYPE, dtl.getExtension());
				 
					 // label goes to DATA5, the protocol column, formattedNumber to DATA1, the IM
					 // handle, and number to CUSTOM_PROTOCOL when present.
					 values.put(CommonDataKinds.Im.DATA5, dtl.getLabel());
					 	
					 values.put(CommonDataKinds.Im.DATA1, dtl.getFormattedNumber());
					 	
					 if (dtl.getNumber()!= null)
					 values.put(CommonDataKinds.Im.CUSTOM_PROTOCOL, dtl.getNumber());
				 
					if(contactDisplayName && !contactInseted )
						values.put(CommonDataKinds.Im.RAW_CONTACT_ID,primaryName);
					else if(!contactInseted )
						values.put(CommonDataKinds.Im.RAW_CONTACT_ID, cobj.getCompany());
					
					values.put(Im.MIMETYPE,CommonDataKinds.Im.CONTENT_ITEM_TYPE );
					
				 // update the existing row, otherwise insert a new one
				 if(contactInseted){
						
					 String stringToSearch = dtl.getType().trim();
					 String rawContactId=stringToSearch;
					 String selection = Data._ID +"=? and "+Data.MIMETYPE+"=?";
					 String[] selectArgs= new String[]{rawContactId,  CommonDataKinds.Im.CONTENT_ITEM_TYPE};
					
	                   operations.add(ContentProviderOperation.newUpdate(uri)
	                           .withValues(values).withSelection(selection, selectArgs).build());
					
				}else 
				{
					if(!rawContactInserted){
						operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
								.withValue(RawContacts.ACCOUNT_TYPE,null )
			                    .withValue(RawContacts.ACCOUNT_NAME,null ).build());
						     
						rawContactInserted=true;
					}
					
					 operations.add(ContentProviderOperation
		                           .newInsert(uri)
		                           .withValues(values).build());
				   
				}
				 }
				 handled = true;

			 }
				rtn = handled;
			 
			 }
			
			
		}catch(Exception e)
		{
			AppLogger.appendLog(activity, "Exception in RestoreContactsTask -> updateIMS() 1:: " + AppUtils.getStackTraceString(e));
		}
		
		return rtn;
		
	}
	
	
	
	/**
	 * Queues at most one structured-name row for the contact, looked up by getNameId when
	 * contactDisplayName is set. Unlike the list methods it returns true unless an exception
	 * occurs, even when nothing was queued.
	 */
	private boolean updateName2(Contact cobj,boolean contactDisplayName,String primaryName){
		
		
		Uri uri = ContactsContract.Data.CONTENT_URI;
		
		boolean rtn = true;
		
		try{
				ContentValues values;
				
					boolean contactInseted=false;
					if(contactDisplayName )
					{
						boolean nameExists=false;
						if(cobj.getNameId()!=null && cobj.getNameId().trim().length()!=0 ){
							
							Cursor nameCursor = activity.getContentResolver().query(uri,
								        new String[] {Data._ID},
								         
								           Data._ID + "=? and " + Data.MIMETYPE + "=?", 
								                new String[] {cobj.getNameId().trim(), StructuredName.CONTENT_ITEM_TYPE}, null);
							 
							if((nameCursor!=null)  && (nameCursor.getCount() > 0))
								nameExists=true;
							if(nameCursor!=null) nameCursor.close();
								
							 
						}
						
						contactInseted = nameExists;
					}
					
					values = new ContentValues();
					
					// bTest records whether any name field was present; with none, neither an
					// update nor an insert is queued, so the contact gets no name row.
					boolean bTest = false;
					
					if (cobj.getLastName()!=null) {
						// Every present value is trimmed; a value that is empty after trimming is
						// still written and still sets bTest.
						values.put(CommonDataKinds.StructuredName.FAMILY_NAME, cobj.getLastName().trim());
						bTest = true;
					}
					if (cobj.getFirstName()!=null) {
						values.put(CommonDataKinds.StructuredName.GIVEN_NAME, cobj.getFirstName().trim());
						bTest = true;
					}
					if (cobj.getMiddleName()!=null) {
						values.put(CommonDataKinds.StructuredName.MIDDLE_NAME, cobj.getMiddleName().trim());
						bTest = true;
					}
					if (cobj.getNamePrefix()!=null) {
						values.put(CommonDataKinds.StructuredName.PREFIX, cobj.getNamePrefix().trim());
						bTest = true;
					}
					if (cobj.getNameSuffix()!=null) {
						values.put(CommonDataKinds.StructuredName.SUFFIX, cobj.getNameSuffix().trim());
						bTest = true;
					}
					// Three fields go to phonetic columns: jobTitle to PHONETIC_GIVEN_NAME,
					// department to PHONETIC_MIDDLE_NAME and sortName to PHONETIC_FAMILY_NAME.
					if (cobj.getJobTitle()!=null) {
						values.put(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, cobj.getJobTitle().trim());
						bTest = true;
					}
					if (cobj.getDepartment()!=null) {
						values.put(CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, cobj.getDepartment().trim());
						bTest = true;
					}
					if (cobj.getSortName()!=null) {
						values.put(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, cobj.getSortName().trim());
						bTest = true;
					}
					
					if(contactDisplayName && !contactInseted )
						values.put(StructuredName.RAW_CONTACT_ID,primaryName);
					else if(!contactInseted )
						values.put(StructuredName.RAW_CONTACT_ID, cobj.getCompany());
					
					values.put(StructuredName.MIMETYPE,StructuredName.CONTENT_ITEM_TYPE );
					
					
			 	// update the existing row, otherwise insert a new one
			if(contactInseted && bTest){
				
				 // The update selects the row found by the lookup, by name id and mimetype.
				 String stringToSearch = cobj.getNameId().trim();
				 String rawContactId=stringToSearch;
				 String selection = Data._ID +"=? and "+Data.MIMETYPE+"=?";
				 String[] selectArgs= new String[]{rawContactId,   StructuredName.CONTENT_ITEM_TYPE};
				
               operations.add(ContentProviderOperation.newUpdate(uri)
                       .withValues(values).withSelection(selection, selectArgs).build());
				
			}else if(bTest)
			{
				if(!rawContactInserted){
					operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
							.withValue(RawContacts.ACCOUNT_TYPE,null)
		                    .withValue(RawContacts.ACCOUNT_NAME,null).build());
					
					rawContactInserted=true;
				}
				
				 operations.add(ContentProviderOperation
	                           .newInsert(uri)
	                           .withValues(values).build());
		   
		}

		}catch(Exception e)
		{
			AppLogger.appendLog(activity, "Exception in RestoreContactsTask -> updateName() 1:: " + AppUtils.getStackTraceString(e));
			rtn = false;
		}
		
		return rtn;
		
	}
/**
 * Queues nickname rows from getEvents: the event's date is the _ID looked up, its location must be
 * non-null and becomes the nickname TYPE, and its title is written as NAME; the other rules match
 * updateAddresses.
 */
private boolean updateNickNames2(Contact cobj,boolean contactDisplayName,String primaryName){
		
		
		Uri uri = ContactsContract.Data.CONTENT_URI;
		
		ArrayList<Event> data;
		Event dtl;
		boolean rtn = false;
		
		try{
			
			data = cobj.getEvents();
			if(data!=null){
			
			 boolean handled = false;
			 for(int i=0;i<data.size();i++){
				 
				 dtl = data.get(i);
				
				boolean contactInseted=false;
				 if( contactDisplayName  ){
					 boolean nameExists=false;
					 if(dtl.getDate()!=null && dtl.getDate().trim().length()!=0 ){
						
						Cursor nameCursor = activity.getContentResolver().query(uri,
							        new String[] {Data._ID},
							          
							           Data._ID + "=? and " + Data.MIMETYPE + "=?", 
							                new String[] {dtl.getDate().trim(), ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE}, null);

							if((nameCursor!=null)  && (nameCursor.getCount() > 0))
								nameExists=true;
							if(nameCursor!=null) nameCursor.close();
						 
					 }
					 
					 contactInseted = nameExists;
				 }
				 
				ContentValues values = new ContentValues();
				
				 if (dtl.getLocation()!=null)
				 {
					 values.put(ContactsContract.CommonDataKinds.Nickname.TYPE, dtl.getLocation());
				 
					 values.put(ContactsContract.CommonDataKinds.Nickname.NAME , dtl.getTitle());
			
				 if(contactDisplayName && !contactInseted )
						values.put(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID,primaryName);
					else if(!contactInseted )
						values.put(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, cobj.getCompany());
					
				 values.put(Nickname.MIMETYPE,ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE );
					
				// update the existing row, otherwise insert a new one
				 if(contactInseted){
						
					 String stringToSearch = dtl.getDate().trim();
					 String rawContactId=stringToSearch;
					 String selection = Data._ID +"=? and "+Data.MIMETYPE+"=?";
					 String[] selectArgs= new String[]{rawContactId,ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};
					
	                   operations.add(ContentProviderOperation.newUpdate(uri)
	                           .withValues(values).withSelection(selection, selectArgs).build());
					
				}else 
				{
					if(!rawContactInserted){
						operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
								.withValue(RawContacts.ACCOUNT_TYPE,null)
			                    .withValue(RawContacts.ACCOUNT_NAME,null).build());
					
						rawContactInserted=true;
					}
					
					 operations.add(ContentProviderOperation
		                           .newInsert(uri)
		                           .withValues(values).build());
				   
				}
				 }
				handled = true;
			 
			 }
			 rtn = handled;
			}

		}catch(Exception e)
		{
			AppLogger.appendLog(activity, "Exception in RestoreContactsTask -> updateNickNames() 1:: " + AppUtils.getStackTraceString(e));
		}
		
		return rtn;
		
	}
	
	/**
	 * Queues note rows from getGroups, where each element is a String array: index 0 is the _ID
	 * looked up and index 1 the note text, which must be non-null. An array with fewer than two
	 * elements throws, which is logged and ends the loop with false.
	 */
	private boolean updateNotes(Contact cobj,boolean contactDisplayName,String primaryName){
		
		
		Uri uri = ContactsContract.Data.CONTENT_URI;
		
		ArrayList<String[]> data;
		String[] dtl;
		boolean rtn = false;
		
		try{
			
			data = cobj.getGroups();
			if(data!=null){
			
			 boolean handled = false;
			 for(int i=0;i<data.size();i++){
				 
				 dtl = data.get(i);
				 
				 boolean contactInseted=false;
				 if( contactDisplayName  ){
					 boolean nameExists=false;
					 if(dtl[0]!=null && dtl[0].trim().length()!=0 ){
						
						Cursor nameCursor = activity.getContentResolver().query(uri,
							        new String[] {Data._ID},
							          
							           Data._ID + "=? and " + Data.MIMETYPE + "=?", 
							                new String[] {dtl[0].trim(), Note.CONTENT_ITEM_TYPE}, null);

							if((nameCursor!=null)  && (nameCursor.getCount() > 0))
								nameExists=true;
							if(nameCursor!=null) nameCursor.close();
						 
					 }
					 
					 contactInseted = nameExists;
				 }
				 
				ContentValues values = new ContentValues();
				
				// The note text is trimmed before storing, as is the lookup id.
				String notes = dtl[1];
				
				if (notes!=null)
				{
				values.put(Note.NOTE, notes.trim());
					 
				 if(contactDisplayName && !contactInseted )
						values.put(Note.RAW_CONTACT_ID,primaryName);
					else if(!contactInseted )
						values.put(Note.RAW_CONTACT_ID, cobj.getCompany());
					 
				values.put(Note.MIMETYPE,Note.CONTENT_ITEM_TYPE );
				
				// update the existing row, otherwise insert a new one
				 if(contactInseted){
						
					 String stringToSearch = dtl[0].trim();
					 String rawContactId=stringToSearch;
					 String selection = Data._ID +"=? and "+Data.MIMETYPE+"=?";
					 String[] selectArgs= new String[]{rawContactId,Note.CONTENT_ITEM_TYPE};
					
	                   operations.add(ContentProviderOperation.newUpdate(uri)
	                           .withValues(values).withSelection(selection, selectArgs).build());
					
				}else 
				{
					if(!rawContactInserted){
						operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
								.withValue(RawContacts.ACCOUNT_TYPE,null)
			                    .withValue(RawContacts.ACCOUNT_NAME,null).build());
						
						rawContactInserted=true;
					}
					
					 operations.add(ContentProviderOperation
		                           .newInsert(uri)
		                           .withValues(values).build());
				   
				}
				}
				 handled = true;
			 
			 }
			 rtn = handled;
			}

		}catch(Exception e)
		{
			AppLogger.appendLog(activity, "Exception in RestoreContactsTask -> updateNote() 1:: "+ AppUtils.getStackTraceString(e));
		}
		
		return rtn;
		
	}
	
	/**
	 * Queues organization rows from getRelations: the entry's type is the _ID looked up and its
	 * nickname, required, becomes the organization TYPE; the other rules match updateAddresses.
	 */
	private boolean updateOrganizations(Contact cobj,boolean contactDisplayName,String primaryName){
		
		
		Uri uri = ContactsContract.Data.CONTENT_URI;
		ArrayList<Relation> data;
		Relation dtl;
		boolean rtn = false;
		
		try{
			
			data = cobj.getRelations();
			if(data!=null){
			
			 boolean handled = false;
			 for(int i=0;i<data.size();i++){
				 
				 dtl = data.get(i);
				 
				 boolean contactInseted=false;
				 if(contactDisplayName  ){
					 boolean nameExists=false;
					 if(dtl.getType()!=null && dtl.getType().trim().length()!=0 ){
						
						Cursor nameCursor = activity.getContentResolver().query(uri,
							        new String[] {Data._ID},
							          
							           Data._ID + "=? and " + Data.MIMETYPE + "=?", 
							                new String[] {dtl.getType().trim(), Organization.CONTENT_ITEM_TYPE}, null);

							if((nameCursor!=null)  && (nameCursor.getCount() > 0))
								nameExists=true;
							if(nameCursor!=null) nameCursor.close();
						 
					 }
					 
					 contactInseted = nameExists;
				 }
				 
				ContentValues values = new ContentValues();
					 
				 if (dtl.getNickname()!=null)
				 {
					 values.put(Organization.TYPE, dtl.getNickname());
				 
				 // name goes to COMPANY, phone to DEPARTMENT, email to JOB_DESCRIPTION, address to
				 // OFFICE_LOCATION, jobTitle to PHONETIC_NAME, role to SYMBOL, spouseName to TITLE
				 // and notes to LABEL, each only when non-null.
				 if (dtl.getName()!=null)
					 values.put(Organization.COMPANY, dtl.getName());
				 
				 if (dtl.getPhone()!=null)
					 values.put(Organization.DEPARTMENT, dtl.getPhone());
				 
				 if (dtl.getEmail()!=null)
					 values.put(Organization.JOB_DESCRIPTION, dtl.getEmail());
				 
				 if (dtl.getAddress()!=null)
					 values.put(Organization.OFFICE_LOCATION, dtl.getAddress());
				 
				 if (dtl.getJobTitle()!=null)
					 values.put(Organization.PHONETIC_NAME, dtl.getJobTitle());

				 if(dtl.getRole()!=null)
					 values.put(Organization.SYMBOL, dtl.getRole());
				 
				 if(dtl.getSpouseName()!=null)
  					values.put(Organization.TITLE, dtl.getSpouseName());
				 
				  if(dtl.getNotes()!=null)
					values.put(Organization.LABEL, dtl.getNotes());
				  
				  if(contactDisplayName && !contactInseted )
						values.put(Organization.RAW_CONTACT_ID,primaryName);
					else if(!contactInseted )
						values.put(Organization.RAW_CONTACT_ID, cobj.getCompany());
					
				  values.put(Organization.MIMETYPE,Organization.CONTENT_ITEM_TYPE );
					
					
				 // update the existing row, otherwise insert a new one
				 if(contactInseted){
						
					 String stringToSearch = dtl.getType().trim();
					 String rawContactId=stringToSearch;
					 String selection = Data._ID +"=? and "+Data.MIMETYPE+"=?";
					 String[] selectArgs= new String[]{rawContactId,Organization.CONTENT_ITEM_TYPE};
					
	                   operations.add(ContentProviderOperation.newUpdate(uri)
	                           .withValues(values).withSelection(selection, selectArgs).build());
					
				}else 
				{
					if(!rawContactInserted){
						operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
								.withValue(RawContacts.ACCOUNT_TYPE,null)
			                    .withValue(RawContacts.ACCOUNT_NAME,null  ).build());
						 
						rawContactInserted=true;
					}
					
					 operations.add(ContentProviderOperation
		                           .newInsert(uri)
		                           .withValues(values).build());
					
				   
				}
				 }
				handled = true;
				
			 }
			 rtn = handled;
			}

		}catch(Exception e)
		{
			AppLogger.appendLog(activity, "Exception in RestoreContactsTask -> updateorganizations() 1:: " + AppUtils.getStackTraceString(e));
		}
		
		return rtn;
		
	}
	
	/**
	 * Queues phone rows from getChatAccounts: the service value is the _ID looked up, status is
	 * required and becomes the phone TYPE, handle the NUMBER and displayName, trimmed, the LABEL;
	 * the other rules match updateAddresses.
	 */
	private boolean updatePhones(Contact cobj,boolean contactDisplayName,String primaryName){
		
		
		Uri uri = ContactsContract.Data.CONTENT_URI;
		ArrayList<ImAccount> data = null;
		ImAccount dtl;
		boolean rtn = false;
		
		try{
			
			data = cobj.getChatAccounts();
			if(data!=null){
			
			boolean handled = false;
			for(int i=0;i<data.size() ;i++){
				 
				dtl = data.get(i);
				
				 boolean contactInseted=false;
				//check if the phone row exists, then update it or else add it
				 if(contactDisplayName   ){
					 
					 boolean nameExists=false;
					
					 if(dtl.getService()!=null && dtl.getService().trim().length()!=0 ){
						
						Cursor nameCursor = activity.getContentResolver().query(uri,
							        new String[] {Data._ID},
							           Data._ID + "=? and " + Data.MIMETYPE + "=?", 
							                new String[] {dtl.getService().trim(), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);

							if((nameCursor!=null)  && (nameCursor.getCount() > 0))
								nameExists=true;
							if(nameCursor!=null) nameCursor.close();
							
							 
					 }
					 
					 contactInseted = nameExists;
				 }
				ContentValues values = new ContentValues();
				
				
				if (dtl.getStatus()!=null)
				{
				values.put(ContactsContract.CommonDataKinds.Phone.TYPE, dtl.getStatus());
				
				values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, dtl.getHandle());
				
				if (dtl.getDisplayName()!=null)
				values.put(ContactsContract.CommonDataKinds.Phone.LABEL, dtl.getDisplayName().trim());
				
				if(contactDisplayName && !contactInseted )
					values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, primaryName);
			    else if(!contactInseted )
					values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, cobj.getCompany());
			    
				
				values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE );
				
			// update the existing row, otherwise insert a new one
			if(contactInseted){
				
				 String stringToSearch = dtl.getService().trim();
				 String rawContactId=stringToSearch;
				 String selection = Data._ID +"=? and "+Data.MIMETYPE+"=?";
				 String[] selectArgs= new String[]{rawContactId , ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
				
               operations.add(ContentProviderOperation.newUpdate(uri)
                       .withValues(values).withSelection(selection, selectArgs).build());
				
			}else 
			{
				
				if(!rawContactInserted){
					operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
							.withValue(RawContacts.ACCOUNT_TYPE,null)
		                    .withValue(RawContacts.ACCOUNT_NAME,null).build());
			
					rawContactInserted=true;
				}
				
				 operations.add(ContentProviderOperation
	                           .newInsert(uri)
	                           .withValues(values).build());
		    
		   
		}
				}
				handled = true;
			}
			rtn = handled;
			}
		}catch(Exception e)
		{
			AppLogger.appendLog(activity, "Exception in RestoreContactsTask -> updatePhone() 1:: " + AppUtils.getStackTraceString(e));
		}
		
		return rtn;
		
	}

	/**
	 * Restores one photo per memo whose category names an entry in the downloaded zip, writing the
	 * pixels through writeDisplayPhoto rather than in the data row. The result reflects the last
	 * memo handled: true after a success or a missing zip entry, false after a failed decode or
	 * write or an exception in the loop.
	 */
	private boolean updatePhotos2(Contact cobj,boolean contactDisplayName,String primaryName){
		boolean rtn = false;
		
		// The local list hides the field, so photo rows never enter restore2's batches and are
		// applied here per memo.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		Uri uri = ContactsContract.Data.CONTENT_URI;
        ContentValues values;
      
		ArrayList<Memo> data;
		Memo dtl;		
		
		try{
		
				data = cobj.getMemos();
				// A null memo list returns false with nothing written.
				if (data == null)
					return rtn;
	
				
				 for(int i=0;i<data.size();i++){
					 
					 dtl = data.get(i);
					 
					 boolean contactInseted=false;
					 if( contactDisplayName  ){
						 boolean nameExists=false;
						 if(dtl.getCategory()!=null && dtl.getCategory().trim().length()!=0 ){
							  
							 // The lookup id is the category up to its last dot, e.g. "305.png"
							 // gives "305"; a category with no dot makes substring throw, which
							 // the outer catch logs, ending the remaining memos with false.
							 String photoViewId = dtl.getCategory();
							 String id = photoViewId.substring(0, photoViewId.lastIndexOf(".")); 
							 
							Cursor nameCursor = activity.getContentResolver().query(uri,
								        new String[] {Data._ID},
								          
								           Data._ID + "=? and " + Data.MIMETYPE + "=?", 
								                new String[] {id.trim(), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null);
	
								if((nameCursor!=null)  && (nameCursor.getCount() > 0))
									nameExists=true;
								if(nameCursor!=null) nameCursor.close();
							 
						 } 
						 
						 contactInseted = nameExists;
					 }
					 
					 values = new ContentValues();
					 
					    // This check is case-sensitive, while restore2 left out "noimage" ignoring
					    // case, so a category such as "NoImage" still goes to the zip lookup.
					    if (dtl.getCategory()==null || dtl.getCategory().equals("noimage"))
							continue;
						else
						{
							ZipInputStream vcard = null;
							try {
								// Any exception from the zip lookup leaves vcard null, which is
								// handled the same as a missing entry.
								vcard = zipReader.getInputStream(dtl.getCategory());
							} catch (Exception e1) {
								// a missing entry is treated like no photo
							}
							// A missing entry counts as success and moves on to the next memo.
							if(vcard==null)
							{
								rtn = true;
								continue;
							}
							ByteArrayOutputStream stream;
							try {
								// Decoding and re-encoding as PNG stores one format whatever the
								// zip entry held; the quality value is ignored for PNG. If
								// decodeStream returns null, compress throws and the memo is
								// skipped with false.
								Bitmap bitmap = BitmapFactory.decodeStream(vcard);
								stream = new ByteArrayOutputStream();
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
							} catch (Exception e) {
								rtn = false;
								continue;
							}
							try {
								// Pixels are written only when no existing photo row was found;
								// the raw contact id must parse as a long, so a non-numeric
								// primaryName or company throws and skips the memo with false.
								if(contactDisplayName  && !contactInseted )
								{
									values.put(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, primaryName);
									writeDisplayPhoto(Long.parseLong(primaryName), stream.toByteArray(), activity);
								}
								else if(!contactInseted )
								{
									values.put(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, cobj.getCompany());
									writeDisplayPhoto(Long.parseLong(cobj.getCompany()), stream.toByteArray(), activity);
								}
								
								values.put(Photo.MIMETYPE,Photo.CONTENT_ITEM_TYPE );
								
								// update the existing row, otherwise insert a new one
								 if(contactInseted){
										
									 // An existing row is selected by the memo's title as _ID, not
									 // by the category-derived id used in the lookup, and the
									 // values hold only the mimetype.
									 String stringToSearch = dtl.getTitle().trim();
									 String rawContactId=stringToSearch;
									 String  selection = Data._ID +"=? and "+Data.MIMETYPE+"=?";
									 String[] selectArgs= new String[]{rawContactId, Photo.CONTENT_ITEM_TYPE };
									
					                   operations.add(ContentProviderOperation.newUpdate(uri)
					                           .withValues(values).withSelection(selection, selectArgs).build());
									
								}else 
								{
									   if(!rawContactInserted){
										   operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
												.withValue(RawContacts.ACCOUNT_TYPE,null)
							                    .withValue(RawContacts.ACCOUNT_NAME, null).build());
									   
										   rawContactInserted=true;
									   }
										
										 operations.add(ContentProviderOperation
							                           .newInsert(uri)
							                           .withValues(values).build());
								   
								}
							} catch (Exception e) {
								rtn = false;
								continue;
							}
								
							// Failures of this batch are swallowed, and the list is cleared either
							// way so the next memo starts empty.
							if(operations.size()>0)
							{
								try{
									activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
								}catch(Exception e)
								{
									// photo batch failures are ignored
								}
								operations.clear();
							}
							rtn= true;
						}
					 
					}
					
		}catch(Exception e)
		{
			AppLogger.appendLog(activity, "Exception in RestoreContactsTask -> updatePhotos() 1:: " + AppUtils.getStackTraceString(e));
			rtn = false;
		}
		
		return rtn;
		
	}

	
	/**
	 * Queues website rows from getWebsites: the entry's id is the _ID looked up and its type must
	 * be non-null; the other rules match updateAddresses.
	 */
	private boolean updateWebsites2(Contact cobj,boolean contactDisplayName,String primaryName){
		
		
		Uri uri = ContactsContract.Data.CONTENT_URI;
		ArrayList<Url> data;
		Url dtl;
		boolean rtn = false;
		
		try{
			
			data = cobj.getWebsites();
			if(data!=null){
			
			 boolean handled = false;
			 for(int i=0;i<data.size();i++){
				 
				 dtl = data.get(i);
				 
				 boolean contactInseted=false;
				 if(contactDisplayName ){
					 boolean nameExists=false;
					 if(dtl.getId()!=null && dtl.getId().trim().length()!=0 ){
						
						Cursor nameCursor = activity.getContentResolver().query(uri,
							        new String[] {Data._ID},
							          
							           Data._ID + "=? and " + Data.MIMETYPE + "=?", 
							                new String[] {dtl.getId().trim(), Website.CONTENT_ITEM_TYPE}, null);

							if((nameCursor!=null)  && (nameCursor.getCount() > 0))
								nameExists=true;
							if(nameCursor!=null) nameCursor.close();
						 
					 }
					 
					 contactInseted = nameExists;
				 }
				
				ContentValues values = new ContentValues();
				
				if(dtl.getType()!=null){
					values.put(Website.TYPE, dtl.getType());
				
				// Once type is present the URL is written even when it is null.
				values.put(Website.URL, dtl.getUrl());
				
				if(contactDisplayName && !contactInseted )
					values.put(Website.RAW_CONTACT_ID, primaryName);
			    else if(!contactInseted )
				values.put(Website.RAW_CONTACT_ID, cobj.getCompany());
				
				values.put(Website.MIMETYPE,Website.CONTENT_ITEM_TYPE );
				
				
			// update the existing row, otherwise insert a new one
			if(contactInseted){
				
				 String stringToSearch = dtl.getId().trim();
				 String rawContactId=stringToSearch;
				 
				 String selection = Data._ID +"=? and "+Data.MIMETYPE+"=?";
				 String[] selectArgs= new String[]{rawContactId, Website.CONTENT_ITEM_TYPE};
				
                operations.add(ContentProviderOperation.newUpdate(uri)
                       .withValues(values).withSelection(selection, selectArgs).build());
				
			}else 
			{
								 
				if(!rawContactInserted){
					operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
							.withValue(RawContacts.ACCOUNT_TYPE,null)
		                    .withValue(RawContacts.ACCOUNT_NAME,null).build());
			
				    rawContactInserted=true;
				}
				
				 operations.add(ContentProviderOperation
	                           .newInsert(uri)
	                           .withValues(values).build());
		    
		   
		}
				}
				handled = true;
			 
			 }
			 rtn = handled;
			}

		}catch(Exception e)
		{
			AppLogger.appendLog(activity, "Exception in RestoreContactsTask -> updateWebsites() 1:: " + AppUtils.getStackTraceString(e));
		}
		
		return rtn;
		
	}

	/**
	 * Writes full-size photo bytes for a raw contact through that raw contact's display_photo file
	 * in the contacts provider; contactId is used as a raw contact id. Only IOException is caught
	 * and logged; other exceptions reach updatePhotos2's inner catch.
	 */
	private void writeDisplayPhoto(long contactId, byte[] photo, Context context) {
	    // Builds the raw contact's URI from its id and appends the display_photo path segment.
	    Uri rawContactPhotoUri = Uri.withAppendedPath(
	            ContentUris.withAppendedId(RawContacts.CONTENT_URI, contactId),
	            "display_photo");
	    try {
	        // Opened read-write; the bytes go in one write, then the stream and the descriptor are
	        // closed in that order.
	        AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(rawContactPhotoUri, "rw");
	        OutputStream os = fd.createOutputStream();
	        os.write(photo);
	        os.close();
	        fd.close();
	    } catch (IOException e) {
	    	AppLogger.appendLog(activity, "Exception in RestoreContactsTask -> writeContactDisplayPhoto() :: " + AppUtils.getStackTraceString(e));
	    }
	}
	
	/**
	 * Deletes every aggregate contact the provider lists, in batches of 450 delete operations, and
	 * stops early when the task is cancelled. Deleting an aggregate contact removes its raw
	 * contacts as well.
	 */
	private void deleteAllContacts(){
		
		ContentResolver cr = activity.getContentResolver();
		Cursor curContacts = cr.query(Contacts.CONTENT_URI, null,null, null, null);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		while (curContacts!=null && curContacts.moveToNext() && !isCancelled()) {
			try
			{
				Long id =  curContacts.getLong(curContacts.getColumnIndex(ContactsContract.Contacts._ID));
			    ContentProviderOperation.Builder AndroidBuilder = ContentProviderOperation.newDelete(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
			    ContentProviderOperation operation = AndroidBuilder.build();
				// The size check runs before adding, so each batch holds exactly 450 and the 451st
				// contact starts the next batch.
				if (ops.size() == 450)
				{
					
					cr.applyBatch(ContactsContract.AUTHORITY, ops);
					AppLogger.appendLog(activity, "successfully delete contact count = " + ops.size());
					ops.clear();
				}
				ops.add(operation);
			}
			catch(Exception e)
			{
				// Any exception in an iteration, including a failed batch, discards every queued
				// delete not yet applied, so those contacts stay on the device.
				ops.clear();
			}
		}
		
		// Leftovers, at most 450, are applied after the loop, including when it ended through
		// cancellation.
		if (ops.size() > 0)
		{
			try
			{
				cr.applyBatch(ContactsContract.AUTHORITY, ops);
				AppLogger.appendLog(activity, "successfully delete contact count = " + ops.size());
				ops.clear();
			}
			catch(Exception e)
			{
				ops.clear();
			}
		}
		if (curContacts != null)
			curContacts.close();
		
	}
	
	/**
	 * Downloads all requested photos as one zip and returns its local path; after an error
	 * response it handles the account error and returns "", and after a failure it returns message
	 * text. The chosen download method must set restoreStatus before it is read here.
	 */
	private String getPhotosFromServer2(Vector<String> photos)
	{
		InputStream stream = null;
		try
		{
			if (useShareServer)
			{
				stream = openShareDownloadStream(photos);
			}
			else
				stream = openDownloadStream(photos);
			// Only the zip copy below reads through this buffer; the error branch reads the raw
			// stream directly.
			InputStream in2 = new BufferedInputStream(stream);
			
			// An "ERROR" status header means the body is an XML error description rather than zip
			// data.
			if(this.restoreStatus.equalsIgnoreCase("ERROR"))
			{
		        ByteArrayOutputStream bo = new ByteArrayOutputStream();
		        byte[] buf = new byte[1024];
		        int read = 0;
		        while ((read = stream.read(buf)) >= 0) {
		            bo.write(buf, 0, read);
		        }
		        byte[] data = bo.toByteArray();
				String response = new String(data, "UTF-8");
				// A blank body yields the no-response message and "".
				if (response.trim().equals(""))
				{
					resultMessage = activity.getResources().getString(R.string.ERROR_NO_RESPONSE);
					return "";
				}
				
				// Parser mode 8 for account type "evs" and 6 otherwise, including when accountType
				// is still null after a share download.
				if("evs".equalsIgnoreCase(accountType)){// if it is evs account 
					responseHandler = new ResponseParser(8,activity);
				}else {
					responseHandler = new ResponseParser(6,activity);
				}
				responseHandler.parseXmlString(response);
				status = responseHandler.getMessage();
				
				if (status.equalsIgnoreCase("ERROR"))
				{
					String strErrDesc = responseHandler.getErrorDesc();
					resultMessage = strErrDesc;
					
					// The first matching branch wins; some checks compare ignoring case and others
					// use case-sensitive contains. The credential, configuration, authentication,
					// cancelled and blocked errors call AppUtils.deleteAllData and then
					// showAccountError with a matching message.
					if (strErrDesc.equalsIgnoreCase("invalid username or password") 
						|| strErrDesc.equalsIgnoreCase("INVALID PASSWORD") )
					{
						AppLogger.appendLog(activity.getApplicationContext(), "Utility.deleteAlldata() called from RestoreContactsTask - > getPhotosFromServer() :: " + strErrDesc);
						
						AppUtils.deleteAllData(activity.getApplicationContext());
						
						AppUtils.showAccountError(activity.getApplicationContext(), activity.getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
					
					}
					else if (strErrDesc.contains("INVALID SERVER ADDRESS"))
					{
						// A bad server address starts a re-login on another thread and returns
						// without waiting for it.
						reloginInBackground();
						return "";
					}
					else if (strErrDesc.contains("ACCOUNT NOT YET CONFIGURED")){
						
						AppLogger.appendLog(activity.getApplicationContext(), "Utility.deleteAlldata() called from RestoreContactsTask - > getPhotosFromServer() 1:: " + strErrDesc);
						
						AppUtils.deleteAllData(activity.getApplicationContext());
						
						AppUtils.showAccountError(activity.getApplicationContext(), activity.getApplicationContext().getResources().getString(R.string.accountnotyetconfigured));
					}
					else if(strErrDesc.equalsIgnoreCase("AUTHENTICATION FAILED")){
						
						AppLogger.appendLog(activity.getApplicationContext(), "Utility.deleteAlldata() called from RestoreContactsTask - > getPhotosFromServer() 2:: " + strErrDesc);
						
						AppUtils.deleteAllData(activity.getApplicationContext());
						
						AppUtils.showAccountError(activity.getApplicationContext(), activity.getApplicationContext().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED)); 
					
					}else if(strErrDesc.equalsIgnoreCase("you are trying to access a canceled account.")){// the account is cancelled
                           
						AppLogger.appendLog(activity.getApplicationContext(), "Utility.deleteAlldata() called from RestoreContactsTask - > getPhotosFromServer() 3:: " + strErrDesc);
						
						AppUtils.deleteAllData(activity.getApplicationContext());
						
						AppUtils.showAccountError(activity.getApplicationContext(), activity.getResources().getString(R.string.try_to_access_cancelled_account)); 
					
					}else if(strErrDesc.contains("ACCOUNT IS BLOCKED")){
						
						AppLogger.appendLog(activity.getApplicationContext(), "Utility.deleteAlldata() called from RestoreContactsTask - > getPhotosFromServer() 4:: " + strErrDesc);
						
						AppUtils.deleteAllData(activity.getApplicationContext());
						
						AppUtils.showAccountError(activity.getApplicationContext(), activity.getResources().getString(R.string.account_blocked)); 
					}
					else if (strErrDesc.contains("Your account is temporarily unavailable"))
					{
						// Temporary unavailability shows the maintenance message only; no data is
						// deleted.
						AppUtils.showMaintenanceError(activity, activity.getApplicationContext(), activity.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
					}
				}
				
				// Every error response returns "", whether or not one of the branches above
				// matched.
				return "";
			}
			else{
				
				// Saved as temp.zip under the app's folder on external storage, replacing any
				// earlier file of that name.
				String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator +
						"Android/data" + File.separator + activity.getApplication().getPackageName() + "/contact/other/";
				
				File folderCreate = new File(storageDir);
				if (!folderCreate.exists())
					folderCreate.mkdirs();
	        
		        String strPath = storageDir + "temp.zip";
		        
		        FileOutputStream fileOut = new FileOutputStream(strPath);
		        try {
		
		        byte[] buf1 = new byte[8192];
			    int read1 = 0;
			    
			    while ((read1 = in2.read(buf1)) > 0)
			    {
			    	// Cancelling stops the copy, but the path of the partial file is still
			    	// returned.
			    	if (isCancelled())
			    		break;
					fileOut.write(buf1, 0, read1);
				}
		        } finally {
				fileOut.close();
		        }
				
				return strPath;
			}
		}
		catch (IOException ex)
		{
			AppLogger.appendLog(activity, "IOException in RestoreContactsTask -> getPhotosFromServer() :: " + AppUtils.getStackTraceString(ex));
			// A refused connection returns a fixed maintenance text and any other IO error the
			// connection-error string; restore2 passes either one to Decompress as if it were a
			// path.
			if(String.valueOf(ex.getMessage()).contains("Connection refused"))
				return "ACCOUNT IS UNDER MAINTENANCE";
			else
				return activity.getResources().getString(R.string.server_error_connection_msg);
		}
		catch (Exception ex)
		{
			AppLogger.appendLog(activity, "Exception in RestoreContactsTask -> getPhotosFromServer() :: " + AppUtils.getStackTraceString(ex));
			// Any other exception returns "".
			return "";
		}
		finally
		{
			// Closes the raw stream, which in2 and any gzip wrapper read from.
			if (stream != null)
			{
				try {
					stream.close();
				} catch (IOException e) {
					// nothing more to release
				}
			}
		}
	}
	
	/**
	 * Starts a new thread that calls HttpUtils.getServerAddress2 with the stored username and
	 * password; nothing here waits for it or reads its result.
	 */
	private void reloginInBackground() {
		Runnable runnable = new Runnable() {
		    @Override
		    public void run() {
		       
		       SharedPreferences prefs1 = AppPrefs.getPreferences();
		       HttpUtils.getServerAddress2(prefs1.getString("username", ""), prefs1.getString("password", ""), activity.getApplicationContext(), false);
		    }
		};
		
		new Thread(runnable).start();
	}
	
	/**
	 * Inserts an empty raw contact with no account and stores its new id, as text, in the
	 * contact's company field, where the update methods and updatePhotos2 read it as the raw
	 * contact id. Returns false and leaves company unchanged when the insert fails or throws.
	 */
	private boolean insertRawContact(Contact curContact)
	{
		boolean flgRawCon = false;
		try
		{
			ContentValues values = new ContentValues();
			values.put(RawContacts.ACCOUNT_TYPE, (String) null);
			values.put(RawContacts.ACCOUNT_NAME, (String) null);
			// A disabled aggregation mode keeps the provider from joining the restored raw contact
			// with other contacts.
			if (!aggregationDisabled)
				values.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED);
	        Uri newGroupUri = activity.getContentResolver().insert(RawContacts.CONTENT_URI, values);
	        // e.g. an insert URI ending in raw_contacts/87 sets company to "87".
	        curContact.setCompany(""+ContentUris.parseId(newGroupUri));
			
			flgRawCon = true;
		}
		catch(Exception e)
		{
			AppLogger.appendLog(activity, "Exception in RestoreContactsTask -> insertRawcontact() :: " + AppUtils.getStackTraceString(e));
		}
		
		return flgRawCon;
	}
	
	/**
	 * Runs after doInBackground returns and notifies the listener, whatever the outcome of the
	 * restore.
	 */
	@Override
	protected  void onPostExecute(Void result) {
		super.onPostExecute(result);
		listener.onRestoreDone();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	/**
	 * download contact photos from the evs server
	 */
	InputStream openDownloadStream(Vector<String> photos) throws IOException {
		// Reads server, credentials and account type from preferences on each call; the stored
		// private key is decrypted only when it is non-empty.
		prefs  = AppPrefs.getPreferences();
		String server = prefs.getString("servername", "");
		String address = "https://" + server + "/sc/evs/downloadFile";
		String encpassword = prefs.getString("encpassword", "");

		if (encpassword != null && !encpassword.equalsIgnoreCase("")) {
			encpassword = AppUtils.decryptPrivateKey(activity.getApplicationContext(), encpassword);
		}

		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		
		accountType = "";
		accountType = prefs.getString("acctype", "");
		
		String data, p;
		data = "";
		try {
			// Form body: uid, pwd, pvtkey, an empty version and zipfile=yes, each URL-encoded as
			// UTF-8.
			data = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8") + "&pvtkey="
					+ URLEncoder.encode(encpassword, "UTF-8") + "&version="
					+ URLEncoder.encode("", "UTF-8") + "&zipfile="
					+ URLEncoder.encode("yes", "UTF-8");
			
			// device_id is added only when the device-id flag is "yes"; deviceId must then be
			// non-null or the encode call throws.
			if (AppUtils.getDeviceIdFlag(activity).equalsIgnoreCase("yes")) {
				data += "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
			}

			// One p parameter per photo, remoteFolder plus "/" plus the name; e.g. folder "/bk"
			// and "7.png" send p=%2Fbk%2F7.png.
			for (String contactName: photos)
			{
				p = "";
				p = remoteFolder + "/" + contactName;
				data += "&p=" + URLEncoder.encode(p, "UTF-8");
			}
		
			URL url = new URL(address);
	    	HttpsURLConnection conn;
	    	
			conn = (HttpsURLConnection)url.openConnection();
			try {
			    // Failures while building the socket factory become IOExceptions carrying the
			    // certificate error string, so callers handle a single exception type.
			    conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(activity.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(activity.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(activity.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(activity.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(activity.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			
			conn.setRequestMethod("POST");
			
			conn.setRequestProperty("Accept-Encoding", "gzip"); //allow gzip
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getAppVersion(activity.getApplicationContext()) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes(data);
			out.flush();
			out.close();
			
			// Reading a header sends the request; the status is stored before the body stream is
			// returned, so getPhotosFromServer2 can check it first.
			String strHdrRstrStatus = conn.getHeaderField("RESTORE_STATUS"); 
			restoreStatus = strHdrRstrStatus;
			restoreStatus = (restoreStatus == null ? "" : restoreStatus);
			
			InputStream in = conn.getInputStream();
			String strEncoding = conn.getContentEncoding();
			// With gzip content encoding the body is unwrapped here, so callers read plain bytes.
			if (strEncoding != null && strEncoding.equalsIgnoreCase("gzip")) {
		        return new GZIPInputStream(in);
			}
			else
				return in;
		} 
		catch (IOException ex) {
			// An IOException without a message is replaced by the connection-error string; others
			// are rethrown with their message only.
			String strExcpMsg = ex.getMessage();
			
			if (strExcpMsg == null) {
				strExcpMsg = activity.getResources().getString(R.string.server_error_connection_msg);
				throw new IOException(strExcpMsg);
			}
			else 
				throw new IOException(strExcpMsg);
		}
	}
	
	/**
	 * Share-server variant: it authenticates with the stored share cookie instead of credentials,
	 * sends iscontacts=yes, and leaves accountType untouched.
	 */
	InputStream openShareDownloadStream(Vector<String>  photos) throws IOException {
		prefs  = AppPrefs.getPreferences();
		String shareServer = prefs.getString("shareevsserver", "");
		String cookie = prefs.getString("sharecookie", "");
		String address = "https://" + shareServer + "/sc/evs/downloadFile";
		String data, p;

		data = "";
		try {
			
			data = "version=" + URLEncoder.encode("", "UTF-8") + "&iscontacts=" + URLEncoder.encode("yes", "UTF-8");
				
			for (String contactName: photos)
			{
				p = "";
				// No slash is added after remoteFolder, so it needs its own trailing separator;
				// e.g. "/s/" and "7.png" give "/s/Contacts/7.png".
				p = remoteFolder + "Contacts/" + contactName;
				data += "&p=" + URLEncoder.encode(p, "UTF-8");
			}
		
			URL url = new URL(address);
	    	HttpsURLConnection conn;
	    	
			conn = (HttpsURLConnection)url.openConnection();
			try {
			    conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(activity.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(activity.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(activity.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(activity.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(activity.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Cookie", cookie);
			
			conn.setRequestProperty("Accept-Encoding", "gzip"); //allow gzip
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getAppVersion(activity.getApplicationContext()) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes(data);
			out.flush();
			out.close();
			
			// Same status-header and encoding handling as openDownloadStream.
			String strHdrRstrStatus = conn.getHeaderField("RESTORE_STATUS"); 
			restoreStatus = strHdrRstrStatus;
			restoreStatus = (restoreStatus == null ? "" : restoreStatus);

			InputStream in = conn.getInputStream();
			String strEncoding = conn.getContentEncoding();
			if (strEncoding != null && strEncoding.equalsIgnoreCase("gzip")) {
		        return new GZIPInputStream(in);
			}
			else
				return in;
		} 
		catch (IOException ex) {
			String strExcpMsg = ex.getMessage();
			
			if (strExcpMsg == null) {
				strExcpMsg = activity.getResources().getString(R.string.server_error_connection_msg);
				throw new IOException(strExcpMsg);
			}
			else 
				throw new IOException(strExcpMsg);
		}
	}
	
	/**
	 * The whole restore runs here, off the main thread, and produces no result value.
	 */
	@Override
	protected Void doInBackground(Void... arg0) {
		restoreContacts2();
		return null;
	}
	
	/**
	 * The contacts of a downloaded contacts.xml as this task restores them, in file order. The
	 * browse screens hold the same file parsed into ContactDetails, so a row keeps its position and
	 * its idstring (getID() there, company here) in both lists.
	 */
	static ArrayList<Contact> readBackupContacts(Context context, String contactsXmlPath) {
		ContactXmlParser parser = new ContactXmlParser(context, false);
		parser.parseFile(new File(contactsXmlPath));
		ArrayList<Contact> list = parser.getContacts();
		// A null parse result becomes an empty list, so callers can iterate without a null check.
		return list == null ? new ArrayList<Contact>() : list;
	}

	/**
	 * Stores the inputs: selectedFlags is indexed against contacts, and selectedIds, when
	 * non-empty, overrides it. contacts is kept by reference, so the task changes the caller's
	 * Contact objects.
	 */
	RestoreContactsTask(RestoreCallback listener, Activity activity, boolean deleteExisting, ArrayList<Boolean> selectedFlags,
			ArrayList<Contact> contacts, String basePath, Boolean pendingFlag, String remoteFolder,
			boolean useShareServer, String deviceId, ArrayList<Long> selectedIds)
	{
		this.listener = listener;
		this.activity = activity;
		this.deleteExisting = deleteExisting;
		this.selectedFlags = selectedFlags;
		this.contacts = contacts;
		this.basePath = basePath;
		this.pendingFlag = pendingFlag;
		this.remoteFolder = remoteFolder;
		this.useShareServer = useShareServer;
		this.deviceId = deviceId;
		this.selectedIds = selectedIds;
	}
}
