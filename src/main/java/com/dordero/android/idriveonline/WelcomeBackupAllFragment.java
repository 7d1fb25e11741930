/*
 * Runs the "back up everything" welcome screen: it locks the screen to landscape, and a tap on the
 * backup button records flags in "IDrivePrefFile", opens a device-named folder in the file
 * fragment, swaps in a branding fragment and starts each selected backup. Photos, and videos when
 * their flag is set, are read from the media store on a worker thread and queued as rows in the
 * "uploadinfo" table. Calendar and contact backups are handed to their own services, each with a
 * one-entry ParcelList. The queued rows share one database transaction, which
 * insertDataToUploadTable opens on its first insert and getAllPath commits and closes before it
 * posts counts to fetchHandler and starts UploadService. Every context comes from oActivity, so
 * onAttach must run before the view is built.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.dordero.android.idriveonline.phone.CalendarService;
import com.dordero.android.idriveonline.phone.MyContactService;
import com.dordero.android.idriveonline.phone.ParcelList;
import com.dordero.android.idriveonline.upload.UploadService;
import com.dordero.android.idriveonline.util.GetMd5FromThumbnail;
import com.dordero.android.idriveonline.util.UploadInfoDB;
import com.dordero.android.idriveonline.util.Utility;

import java.io.File;
import java.util.ArrayList;

public class WelcomeBackupAllFragment extends SherlockFragment {

	/**
	 * Set on the backup click to "<model>_<deviceID>" and used as the root of every destination
	 * path; for example "ModelX_1234" gives "/ModelX_1234/Photos/Camera".
	 */
	private String filename = "";
	private String strDeviceID = "";
	private String strDeviceName = "";
	private DialogFragment newFragment = null;

	/**
	 * Filled from the cursor row counts in getAllPath and read by fetchHandler; zero means no rows
	 * or a failed query, not the number actually queued.
	 */
	private int totalPhotoCount = 0;
	private int totalVideoCount = 0;


	private RelativeLayout layout_calendar;

	/**
	 * These flags start true and, being private, are changed by no code here, so a backup click
	 * runs every kind of backup.
	 */
	private Boolean isContactBtn_checked = true;
	private Boolean isPhotoBtn_checked = true;
	private Boolean isVideoBtn_checked = true;
	private Boolean isCalendarBtn_checked = true;

	/**
	 * Mirrors the checkbox image next to the calendar row and starts true; the stored preference
	 * is only written, never read here.
	 */
	private boolean isauto_upload_checked = true;

	private ImageButton backupAll_imgbtn;
	private ImageButton img_autoupload;
	private View rootView;
	
	private Activity oActivity = null;


	/**
	 * Batch-insert state shared between getAllPath and insertDataToUploadTable: it is null between
	 * runs, created on the first insert and reset to null in getAllPath's finally block.
	 */
	Thread insertThread = null;
	DatabaseUtils.InsertHelper insertHelper = null;
	UploadInfoDB uploadInfo = null;
	SQLiteDatabase db =null;


	// Shows a toast when no photos or videos were found
	Handler fetchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The two checks are independent, so with neither photos nor videos both toasts
			// appear; the totalCount carried in the message is not read.
			if(totalPhotoCount<=0)
			{
				Utility.showToast(oActivity.getApplicationContext(), getResources().getString(R.string.NoImagesFoundInConatactsMsg));
			}
			if(totalVideoCount<=0)
			{
				Utility.showToast(oActivity.getApplicationContext(), getResources().getString(R.string.NoVideosFoundInConatactsMsg));
			}
		}
	};


	 @Override
	 public void onResume()
	 {
         super.onResume();
	 }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().getRequestedOrientation();
		// Landscape is forced while this screen shows; the backup click switches back to the full
		// sensor before leaving.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		rootView = inflater.inflate(R.layout.fragment_backup_all, container, false);
		layout_calendar = (RelativeLayout)rootView.findViewById(R.id.layout_calendar);

		backupAll_imgbtn = (ImageButton)rootView.findViewById(R.id.backupall_imgbtn);
		img_autoupload =(ImageButton)rootView.findViewById(R.id.img_autoupload);

		// Marks this screen as shown; the backup click clears the flag when any backup kind is
		// selected. commit writes synchronously.
		SharedPreferences pref = oActivity.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isbackupallfrag", true);    	
		editor.commit();

		// The device ID and the model are joined into filename only at click time.
		strDeviceID = Utility.getDeviceID(getActivity().getApplicationContext());
		strDeviceName = Build.MODEL;

		// A tap on the calendar row flips the auto-upload checkbox and stores the new value,
		// rather than changing a calendar selection.
		layout_calendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isauto_upload_checked){
					img_autoupload.setImageResource(R.drawable.unchecked_button);
					isauto_upload_checked=false;
					setAutoUploadInPreference(false);
				}
				else{
					img_autoupload.setImageResource(R.drawable.checked_button);
					isauto_upload_checked=true;
					setAutoUploadInPreference(true);
				}
			}
		});

		backupAll_imgbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast assumes a FileFragment sits in the layout under this id; it is sent to
				// the folder name and to that name as an absolute path.
				FileFragment oFileFragment = (FileFragment)getFragmentManager().findFragmentById(R.id.filemanagerfragment);
				filename = strDeviceName+"_"+strDeviceID;
				oFileFragment.goToFilesScreen(filename,"/"+filename);

				BrandingFragment brandingFragment = new BrandingFragment();
				// The branding fragment replaces the right pane and is put on the back stack, so
				// Back returns to this screen.
				getFragmentManager().beginTransaction().replace(R.id.rightframeContainer, brandingFragment).addToBackStack(null).commit();        		
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				getSherlockActivity().getSupportActionBar().setTitle(R.string.actionbar_title);


				// The non-short-circuit | unboxes each Boolean and is true when any kind is
				// selected; the three flags mark that a backup-all run has begun.
				if(isPhotoBtn_checked | isCalendarBtn_checked |isContactBtn_checked |isVideoBtn_checked){
					SharedPreferences pref = oActivity.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("isbackup", true);
					editor.putBoolean("isbackupallfrag", false);    	
					editor.putBoolean("backupallinitiated", true);
					editor.commit();
				}

				// Photo queueing runs on its own thread, so the calendar and contact backups below
				// start without waiting for it. Videos are queued inside that same run, not by a
				// separate call.
				if(isPhotoBtn_checked){
					addDataForUpload("photo");
				}

				if(isCalendarBtn_checked){
					// The calendar service is started only when the events query returns at least
					// one row.
					if(checkEventsExists(oActivity.getApplicationContext())){
						backupCalendar();
					}
					else{
						Toast.makeText(oActivity.getApplicationContext(), R.string.Nocalendar, Toast.LENGTH_SHORT).show();
					}
				}
				if(isContactBtn_checked){
					if(checkContactsExist(oActivity.getApplicationContext())){
						backupContacts();
					}
					else{
						Utility.showToast(oActivity.getApplicationContext(), getResources().getString(R.string.NoContactsFoundInConatactsMsg));
					}
				}
			}
		});

		return rootView;
	}

	/**
	 * Writes to the per-user preference file named by Utility, in mode 0 (private), so each
	 * account keeps its own auto-upload setting.
	 */
	private void setAutoUploadInPreference(boolean bVal)
	{
		SharedPreferences settings = getSherlockActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(getSherlockActivity().getApplicationContext()), 0);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("Autocameraupload", bVal);
		edit.commit();
	}

	/**
	 * Dismisses the fragment with tag "dialog", the tag showDialog uses. Any exception is
	 * swallowed; this is called from the worker thread at the end of getAllPath.
	 */
	public void removeDialog() {

		try {
			DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
			if (dialogFragment != null) {
				dialogFragment.dismiss();
			}
		} catch(Exception e){

		} 
	}

	/**
	 * Detaches any fragment tagged with the id as a string, then shows a new MyDialogfileFragment
	 * under the tag "dialog" so that removeDialog can find it.
	 */
	void showDialog(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id));
		if (prev != null) {
			ft.detach(prev);
		}
		newFragment = new MyDialogfileFragment(this,id);
		newFragment.show(ft, "dialog");
	}
	/**
	 * Account column names depend on the API level: 14 and up use account_type/account_name, older
	 * ones _sync_account_type/ownerAccount. The result is false for a null or empty cursor, and
	 * the cursor is always closed.
	 */
	public static Boolean checkEventsExists(Context myCon) {

		Boolean isbackup = true;
		String account_type;
		String account_name;

		if(Build.VERSION.SDK_INT>=14){
			account_type = "account_type";
			account_name = "account_name";
		}else{
			account_type = "_sync_account_type";
			account_name = "ownerAccount";
		}

		String[] COLS = { "_id", account_type, account_name, "title",
				"eventLocation", "description", "eventTimezone", "rrule",
				"hasAlarm", "dtstart", "dtend", "calendar_id" };
		Cursor managedCursor = getCalendarManagedCursor(COLS, null, "events", myCon);
		if (managedCursor == null || managedCursor.getCount() <= 0) {
			isbackup = false;
		}
		if (managedCursor != null) {
			managedCursor.close();
		}
		return isbackup;
	}

	protected void backupCalendar()
	{
		// The local path is empty, so lastIndexOf gives -1 and substring(0) gives "", making the
		// entry {"", "", "/<filename>/Calendar/", "backup"}; the count is sent as the string "1".
		String strFileLocalPath="";
		String strSelectedDrivePath = "/"+ filename+"/Calendar";
		Intent myIntent = new Intent(oActivity.getApplicationContext(), CalendarService.class);
		String uploadArray[] = {strFileLocalPath, 
				strFileLocalPath.substring(strFileLocalPath.lastIndexOf("/")+1), 
				strSelectedDrivePath+"/", "backup"};

		ArrayList<Object> listArray = new ArrayList<Object>();
		listArray.add(uploadArray);

		Bundle b = new Bundle();
		ParcelList pList1 = new ParcelList();
		pList1.setList(listArray);
		b.putParcelable("filelist_calendar", pList1);
		myIntent.putExtras(b);
		myIntent.putExtra("uploadfilecount_calendar", Integer.toString(listArray.size()));
		oActivity.startService(myIntent);

	}

	// Tries the legacy calendar provider first, then the current one
	private static Cursor getCalendarManagedCursor(String[] projection, String selection, String path, Context myCon) {
		// The "calendar" authority is tried first; an IllegalArgumentException for an unknown URI
		// is swallowed and leaves the cursor null, which triggers the "com.android.calendar"
		// query. The caller closes the cursor.
		Uri calendars = Uri.parse("content://calendar/"+path);

		Cursor managedCursor = null;
		try { 
			managedCursor = myCon.getContentResolver().query(calendars, 
					projection, selection, null, null); 
		} 
		catch (IllegalArgumentException e) { 
		}

		if (managedCursor == null) { 
			calendars = Uri.parse("content://com.android.calendar/"+path);
			try { 
				managedCursor = myCon.getContentResolver().query(calendars,
						projection, selection, null, null); 
			} 
			catch (IllegalArgumentException e) { 
			}
		}
		return managedCursor; 
	}

	/**
	 * Counts raw contacts whose DELETED column is 0; the result is true only when there is at
	 * least one row and moveToFirst succeeds.
	 */
	public static boolean checkContactsExist(Context myCon) {
		boolean isbackup = false;
		Uri contactUri = ContactsContract.RawContacts.CONTENT_URI;
		String[] projection = { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID};
		String selection = ContactsContract.RawContacts.DELETED + "=0";
		Cursor managedCursor = myCon.getContentResolver()
				.query(contactUri, projection, selection, null, null);
		if(managedCursor !=null && managedCursor.getCount()>0 && managedCursor.moveToFirst())
		{
			isbackup = true;
		}
		if(managedCursor != null) {
			managedCursor.close();
		}
		return isbackup;
	}

	protected void backupContacts(){

		// Builds the same single entry as backupCalendar but with "/Contacts/" and the extras keys
		// "filelist" and "uploadfilecount".
		String strFileLocalPath="";
		String strSelectedDrivePath = "/"+ filename+"/Contacts";

		Intent myIntent = new Intent(oActivity.getApplicationContext(), MyContactService.class);
		String uploadArray[] = {strFileLocalPath, 
				strFileLocalPath.substring(strFileLocalPath.lastIndexOf("/")+1), 
				strSelectedDrivePath+"/", "backup"};


		ArrayList<Object> listArray = new ArrayList<Object>();
		listArray.add(uploadArray);

		Bundle b = new Bundle();
		ParcelList pList1 = new ParcelList();
		pList1.setList(listArray);
		b.putParcelable("filelist", pList1);
		myIntent.putExtras(b);
		myIntent.putExtra("uploadfilecount", Integer.toString(listArray.size()));
		oActivity.startService(myIntent);

	}

	public void addDataForUpload(String strtype){
		// Shows progress dialog 1 on the caller's thread, then runs getAllPath on a new thread
		// named "insertdata" and returns at once; errors from start are ignored.
		showDialog(1);

		final String strtype1 = strtype;

		Runnable insertdata = new Runnable(){

			public void run(){	
				getAllPath(strtype1);
			}		
		};

		insertThread = new Thread(insertdata,"insertdata");
		try {
			insertThread.start();
		} catch(IllegalThreadStateException ie) {

		} catch(Exception e){

		}
	}

	private void getAllPath(String strtype){

		Cursor c = null ;
		Cursor cursor_video = null ;
		String strSelectedDrivePath ="";
		// "photo" maps to "/<filename>/Photos" and "video" to "/<filename>/Videos"; any other type
		// leaves the path empty.
		if(strtype.equals("photo")){
			strSelectedDrivePath  = "/"+filename+"/Photos";
		}
		else if(strtype.equals("video")){
			strSelectedDrivePath  = "/"+filename+"/Videos";
		} 
		boolean isUploadinPogress = false;
		// Rows with status "0" count as pending uploads. If there are any, the table is kept and
		// duplicates are skipped below; if not, the whole upload table is cleared first.
		try {
			ArrayList<String> list = Utility.getFilesForUpload(
					oActivity.getApplicationContext(), "0");
			if (list != null && list.size() > 0) {
				isUploadinPogress = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!isUploadinPogress) {
			Utility.removeUploadTable(oActivity.getApplicationContext());
		}

		int totalCount = 0;
		String strUploadPath = strSelectedDrivePath;
		try{
			// For "photo" the video cursor is also opened when isVideoBtn_checked is set, so a
			// single run queues both kinds of media.
			if(strtype.equals("photo"))
				{
				c = getCursorForPhotos();
				if(isVideoBtn_checked)
					{
				   cursor_video=getCursorForVideos();
					}
				}
				else
				{
				if(strtype.equals("video"))
		        cursor_video=getCursorForVideos();
				}
			
				String bucket;
			
				String data;
				String orntn;
			    String size;
				String filenametext;
				String mime;
				String checkSum;
				SharedPreferences settings ;
			    String imageid;
			   
			    int bucketimage_id = 0;
			    int bucketColumn = 0;
			    int bucketIDColumn = 0;
			    int bucketDataColumn = 0;
				
				if (c != null && c.getCount() > 0 && c.moveToFirst()) {
					// Records all rows returned, even those later skipped as duplicates.
					totalPhotoCount = c.getCount(); 


				// Both branches read the same four columns.
				if(strtype.equals("photo")){
					 bucketColumn = c.getColumnIndex("bucket_display_name");
					 bucketIDColumn = c.getColumnIndex("bucket_id");
					 bucketDataColumn = c.getColumnIndex("_data");
					 bucketimage_id = c.getColumnIndex("_id");
				}
				else{
					 bucketColumn = c.getColumnIndex("bucket_display_name");
					 bucketIDColumn = c.getColumnIndex("bucket_id");
					 bucketDataColumn = c.getColumnIndex("_data");
					 bucketimage_id = c.getColumnIndex("_id");
				}

				do {
					bucket = c.getString(bucketColumn);
					c.getString(bucketIDColumn);
					data = c.getString(bucketDataColumn);
					imageid = c.getString(bucketimage_id);
					// Everything under DCIM goes to the "Camera" folder
					if(data.indexOf("/DCIM/")!=-1){
						bucket = "Camera";
					}
					// For the row "/sdcard/DCIM/100/IMG_1.jpg", the file name is "IMG_1.jpg", the
					// bucket becomes "Camera" and the destination is "/<filename>/Photos/Camera".
					Uri imageuri = Uri.fromFile(new File(data));
					filenametext = data.substring(data.lastIndexOf("/") + 1);
					mime = Utility.getMimeTypeFromExtension(filenametext);
					size = Utility.getFileSize(data);
					checkSum = GetMd5FromThumbnail.getMD5(getSherlockActivity().getApplicationContext(), data, imageid, Utility.getMimeTypeFromExtension(data));
					orntn = "" + Utility.rotationForImage(oActivity.getApplicationContext(), imageuri);
					String strCommonPath;
					// Joins the path and bucket with exactly one slash; an empty upload path
					// yields "/<bucket>".
					if (strUploadPath.endsWith("/")) {
						strCommonPath = strUploadPath + bucket;
					} else {
						strCommonPath = strUploadPath + "/" + bucket;
					}
					// The order is fixed because insertDataToUploadTable binds by index: 0 name, 1
					// local path, 2 destination, 3 orientation, 4 size, 5 status, 6 date, 7
					// isbackupall, 8 media flag, 9 checksum, 10 username, 11 auto-upload "0".
					ArrayList<String> data1 = new ArrayList<String>();
					data1.add(filenametext);
					data1.add(data);
					data1.add(strCommonPath);
					data1.add(orntn);//Orientation
					data1.add(size);//Size
					data1.add("0");//Uploadstatus
					data1.add(Utility.now("yyyy-MM-dd"));//uploaddate
					data1.add("1");//isbackupall
					// Any MIME type that does not contain "image", video included, is stored as 1.
					if(mime.indexOf("image")!=-1)
					{
						data1.add("0");//uploadmime: photo = 0, video = 1
					}
					else
					{
						data1.add("1");//uploadmime: photo = 0, video = 1
					}
					data1.add(checkSum);//Checksum
					settings = getSherlockActivity().getSharedPreferences("IDrivePrefFile", 0);
					data1.add(settings.getString("username", "")); //username
					data1.add("0");

					// When uploads were pending, a row is queued only if no queued entry matches
					// this path, status "0" and destination; totalCount counts only the rows
					// inserted.
					if(isUploadinPogress){
						boolean bFileExist = Utility.checkUploadFileExists(oActivity.getApplicationContext(), data, "0", strCommonPath);
						if(!bFileExist){
							totalCount = totalCount+1;
							insertDataToUploadTable(data1);

						}
					}
					else{
						totalCount = totalCount+1;
						insertDataToUploadTable(data1);

					}
				}while (c.moveToNext());
			}

			if(isVideoBtn_checked){
				// Videos always go under "/<filename>/Videos/<bucket>", because the upload path is
				// reset on every row whatever strtype was.
				if (cursor_video != null && cursor_video.getCount() > 0 && cursor_video.moveToFirst()) {

					totalVideoCount = cursor_video.getCount();
					bucketColumn = cursor_video.getColumnIndex("bucket_display_name");
					bucketIDColumn = cursor_video.getColumnIndex("bucket_id");
					bucketDataColumn = cursor_video.getColumnIndex("_data");
					bucketimage_id = cursor_video.getColumnIndex("_id");

					do {


						bucket = cursor_video.getString(bucketColumn);
						cursor_video.getString(bucketIDColumn);
						data = cursor_video.getString(bucketDataColumn);
						imageid = cursor_video.getString(bucketimage_id);
						if(data.indexOf("/DCIM/")!=-1){
							bucket = "Camera";
						}	
						Uri imageuri = Uri.fromFile(new File(data));
						filenametext = data.substring(data.lastIndexOf("/") + 1);		
						mime = Utility.getMimeTypeFromExtension(filenametext);
						size = Utility.getFileSize(data);
						orntn = "" + Utility.rotationForImage(oActivity.getApplicationContext(), imageuri);
						checkSum = GetMd5FromThumbnail.getMD5(getSherlockActivity().getApplicationContext(), data, imageid, Utility.getMimeTypeFromExtension(data));
						strUploadPath = "/" + filename + "/Videos";
						String strCommonPath;
						if (strUploadPath.endsWith("/")) {
							strCommonPath = strUploadPath + bucket;
						} else {
							strCommonPath = strUploadPath + "/" + bucket;
						}

						ArrayList<String> data1 = new ArrayList<String>();
						data1.add(filenametext);
						data1.add(data);
						data1.add(strCommonPath);
						data1.add(orntn);
						data1.add(size);
						data1.add("0");
						data1.add(Utility.now("yyyy-MM-dd"));
						data1.add("1");
						if(mime.indexOf("image")!=-1)
						{
							data1.add("0");//uploadmime: photo = 0, video = 1
						}
						else
						{
							data1.add("1");//uploadmime: photo = 0, video = 1
						}
						data1.add(checkSum);//Checksum
						settings = getSherlockActivity().getSharedPreferences("IDrivePrefFile", 0);
						data1.add(settings.getString("username", "")); //username
						data1.add("0");


						if(isUploadinPogress){
							boolean bFileExist = Utility.checkUploadFileExists(oActivity.getApplicationContext(), data, "0", strCommonPath);
							if(!bFileExist){
								totalCount = totalCount+1;
								insertDataToUploadTable(data1);

							}
						}
						else{
							totalCount = totalCount+1;
							insertDataToUploadTable(data1);

						}
					}while (cursor_video.moveToNext());
				}
			}
			// The photo cursor is closed on success, on exception and again in finally; the video
			// cursor only in finally.
			if(c != null)
				c.close();
			}catch (Exception e) {
				if(c != null)
					c.close();
			} finally {
				if(c != null)
	             c.close();
				if(cursor_video != null)
					cursor_video.close();

				// Commit the batched inserts and release the database
				try {
					// When nothing was inserted, insertHelper is null and the first call throws
					// into the empty catch, so no transaction is touched. Resetting the fields
					// makes the next run open a fresh database and transaction.
					insertHelper.close();
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
					insertHelper = null;
					uploadInfo = null;
					db = null;
				} catch (Exception e) {
				}
			}
		
		// Posting the count lets fetchHandler show its toasts on its own thread; the upload
		// service start and the dialog removal then run even when nothing was queued.
		Message msg = new Message();
		msg.obj = totalCount;
		fetchHandler.sendMessage(msg);

		startUploadService();
		removeDialog();
	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Every context used later comes from this reference, so the methods only work while the
		// fragment is attached.
		oActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private Cursor getCursorForPhotos() {

		Cursor c = null;
		// Queries external images for id, bucket id, file path and bucket name with empty
		// selection and sort; any exception yields null, which getAllPath treats as no photos.
		try {
			String[] projection = new String[] { MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
			final Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			c = oActivity.getContentResolver().query(images, projection, "",
					null, "");
		} catch (Exception e) {
		}
		return c;
	}

	private Cursor getCursorForVideos() {
		Cursor c = null;
		// Same as getCursorForPhotos but against external video; a null result means no videos are
		// queued.
		try {
			String[] projection = new String[] { MediaStore.Video.VideoColumns._ID,
					MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.VideoColumns.DATA,
					MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME };
			final Uri video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			c = oActivity.getContentResolver().query(video, projection, "",
					null, "");
		} catch (Exception e) {
		}
		return c;
	}

	public void insertDataToUploadTable(ArrayList<String> data) {
		// Each call binds the twelve list values by column name, plus isphoto derived from index
		// 8. Any exception is swallowed, so a failing row is just skipped while the batch
		// continues.
		try {
			// Open the database and start one transaction on the first insert
			if (insertHelper == null) {
				if (uploadInfo == null) {
					uploadInfo = new UploadInfoDB(
							oActivity.getApplicationContext());
					uploadInfo.open();
				}

				if (db == null) {
					db = uploadInfo.getDb();
				}
				db.beginTransaction();
				insertHelper = new DatabaseUtils.InsertHelper(db, "uploadinfo");
			}
			// Starts a new row for the helper before the values are bound.
			insertHelper.prepareForInsert();
			insertHelper.bind(insertHelper
					.getColumnIndex("uploadfilename"), data.get(0)
					.toString());
			insertHelper.bind(insertHelper
					.getColumnIndex("uploadfilepath"), data.get(1)
					.toString());
			insertHelper.bind(insertHelper
					.getColumnIndex("uploaddestpath"), data.get(2)
					.toString());
			insertHelper.bind(insertHelper
					.getColumnIndex("uploadfileornt"),
					data.get(3).toString());
			insertHelper.bind(insertHelper
					.getColumnIndex("uploadfilesize"), data.get(4)
					.toString());
			insertHelper.bind(insertHelper
					.getColumnIndex("uploadstatus"), data.get(5)
					.toString());
			insertHelper.bind(insertHelper
					.getColumnIndex("uploaddatetime"), data.get(6)
					.toString());
			insertHelper.bind(insertHelper
					.getColumnIndex("isbackupall"), data.get(7).toString());
			insertHelper.bind(insertHelper
					.getColumnIndex("uploadfilemime"), data.get(8).toString());
			insertHelper.bind(insertHelper
					.getColumnIndex("uploadfilemd5"), data.get(9).toString());
			insertHelper.bind(insertHelper
					.getColumnIndex("uploadusername"), data.get(10).toString());
			insertHelper.bind(insertHelper
					.getColumnIndex("uploadautoupload"), data.get(11).toString());
			// isphoto is the inverse of the media flag: "0" (image) stores "1", and anything else
			// stores "0".
			if(data.get(8).toString().equals("0")){
				insertHelper.bind(insertHelper
						.getColumnIndex("isphoto"), "1");

			}
			else{
				insertHelper.bind(insertHelper
						.getColumnIndex("isphoto"), "0");
			}
			insertHelper.execute();

		} catch (Exception e) {
		} finally {
			insertHelper.close();
		}
	}

	private void startUploadService(){
		
		// The service is looked up by its fully qualified class name and started with the
		// application context only when it is not already running.
		boolean isUploadServiceRunning = Utility.isMyServiceRunning(oActivity.getApplicationContext(), "com.dordero.android.idriveonline.upload.UploadService");
		
		if(!isUploadServiceRunning){
			Intent intentUpload = new Intent(oActivity.getApplicationContext(), UploadService.class);
			oActivity.getApplicationContext().startService(intentUpload);
		}
	}
}
