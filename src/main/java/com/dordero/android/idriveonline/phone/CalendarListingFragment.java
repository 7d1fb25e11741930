/*
 * Lists the calendar events held in an events.xml backup on a remote server, lets the user check
 * events and restore them, and hands a phone calendar backup to CalendarService. When storage
 * permission is granted, onCreateView starts FileExistTask for the latest version, or
 * DisplayCalendarTask for a chosen one. FileExistTask asks the server whether events.xml exists
 * and, on "SUCCESS", onFileExistTaskCompleted starts DisplayCalendarTask, which downloads the file
 * under the app's external storage folder and parses it into calendarEventList and
 * eventid_arraylist. onDisplayTaskCompleted turns these into title, start time and event id rows
 * for OrderAdapter, whose checked ids feed RestoreCalendarEventsTask from the action mode.
 * Background steps report a status string, "SUCCESS" or an error text, that the completion methods
 * map to toasts and, for account errors, to clearing stored data; shared listings (isfromShare
 * non-null) use a share server and cookie instead of stored credentials.
 */
package com.dordero.android.idriveonline.phone;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CalendarXMLParser;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import permissions.dispatcher.PermissionUtils;

/**
 * The fragment is the callback target for RestoreCalendarEventsTask and FileFolderDetailsTask,
 * cancels a running restore when a dialog it listens to is cancelled, and handles the permission
 * button click; the static network and parsing helpers below read and write its fields through the
 * fragment reference they are given.
 */
public class CalendarListingFragment extends Fragment implements DialogInterface.OnCancelListener ,RestoreCalendarEventsTask.RestoreCalendarTaskInterface ,FileFolderDetailsTask.FileFolderDetailsTaskInterface, View.OnClickListener {
    /**
     * External storage root, reassigned by each download and fetch helper before it builds the
     * calendar folder path beneath it.
     */
    private File root = null;

	/**
	 * Name of the selected drive folder; shared listings append it to strSelectedDrivePath to form
	 * the remote events.xml path, and onBack uses it to cut out the parent path.
	 */
	private String strSelectedDriveName = "";

	private String strSelectedDrivePath = "";

	/**
	 * Device id sent to the server as device_id: by the credential requests only when the stored
	 * "dedup" setting is "yes", and by the share requests whenever it is non-empty.
	 */
	private String deviceIdbyServ = "";

	/**
	 * Last-modified time of the backup passed in the arguments; when null, getLMDforPath asks
	 * FileFolderDetailsTask for it and onFileFolderDetailsTaskCompleted fills it in.
	 */
	private String backup_time = null;

	/**
	 * True when the listing is this phone's own backup; it enables the backup button, and together
	 * with an empty strversion it selects fetchCalendarDetails and the "calendar" folder instead
	 * of "calendar/other".
	 */
	private boolean isMyPhone = false;

	/**
	 * Backup version to show; empty means the latest, which is checked with FileExistTask first,
	 * while a non-empty value goes straight to DisplayCalendarTask. The fetch helpers turn
	 * "latest" into "".
	 */
	private String strversion = "";
	/**
	 * Any non-null value, even an empty string, marks a shared listing; every check in this class
	 * tests for null, not for content.
	 */
	private String isfromShare ="";
	/**
	 * Private key decrypted from the stored "encpassword" setting; it stays empty when no key is
	 * stored.
	 */
	private String encValue = "";

    private ProgressBar myProgressBar = null;

    public ClearableEditText filterField = null;

    private TextView textEmpty = null;

	private String strSyncEnabled = "";

	private TextView backup_time_tv = null;

	private ViewGroup backup_header = null;

	Button backupButton = null;

	public Button versionButton = null;

	/**
	 * Full, unfiltered rows; each is an ArrayList<String> holding title, formatted start time and
	 * event id at indexes 0, 1 and 2. CalendarFilter always searches this list, while the adapter
	 * may hold a filtered copy.
	 */
	private ArrayList<Object> m_orders = null;

	private ListView lv = null;

	/**
	 * Event count as text, set from calendarEventList's size when rows are built.
	 */
	private String strTotalFiles = "0";

	/**
	 * Parsed events keyed by event id string; a row's id at index 2 looks up the CalendarInfo that
	 * item clicks pass to the host.
	 */
	private Hashtable<String, CalendarInfo> calendarEventList = null;

	/**
	 * Event ids in the order the parser returned them; getcalendarEventsList reads it from the end
	 * to build rows.
	 */
	private ArrayList<String> eventid_arraylist = null;

	private  OrderAdapter m_adapter = null;

	private  IntentFilter filter = null;

	private ResponseReceiverForCalendar receiver =null;

	/**
	 * Buffer that whetherFileExists fills with the response body before decoding it as UTF-8.
	 */
	private ByteArrayOutputStream bout = null;

	/**
	 * Copy of the "backupProgressCalendar" setting, refreshed when a load fails so the empty text
	 * can say a backup is running.
	 */
	private boolean backupInProgress = false;

	/**
	 * Local file path handed to CalendarService by backupCalendar; the part after its last slash
	 * becomes the upload file name.
	 */
	private String strFileLocalPath = "";

	public DisplayCalendarTask displaycalendarTask = null;

	public FileExistTask fileExistTask = null;

	/**
	 * Value of the RESTORE_STATUS response header, set to "" when absent by the connection helpers
	 * that read it; the download methods treat "ERROR" as meaning the body is an XML error message
	 * rather than file data.
	 */
	private String strRestoreStatus = null;

	/**
	 * Set false while loading or after a failed load and true after a successful one, each time
	 * followed by invalidateOptionsMenu so the host's options menu is rebuilt.
	 */
	public Boolean isMenuEnabled = true;

	/**
	 * True once the server has confirmed events.xml or a backup upload succeeded; passed as
	 * "isbackedup" to the version dialog.
	 */
	public Boolean isbackedup = false;

	public FileFolderDetailsTask fileFolderDetailsTask = null;
	/**
	 * Storage permissions checked in onCreateView, because downloaded events.xml files are written
	 * to external storage.
	 */
	private String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
	/**
	 * Calendar permissions checked before a restore is offered.
	 */
	private String[] calendarPermissions = new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
	/**
	 * showRationale mirrors the persisted "isNeverAskAgain" setting and the last rationale answer;
	 * isNeverAskAgainPermission, once set, makes onRequestPermissionsResult show the open-settings
	 * dialog instead of passing the result on.
	 */
	private boolean showRationale=true,isNeverAskAgainPermission=false;
	/**
	 * Dialog reused for the open-settings prompt; its content view is set again on every
	 * permission result.
	 */
	Dialog dialogForOpenSettings = null;
	private Button permission_turn_on_button;

	/**
	 * Arguments read by onCreateView: "drivepath", "device_id", "drivename", "version",
	 * "ismyphone", "backup_time" and "isfromShare".
	 */
	public static CalendarListingFragment getInstance(Bundle args) {
		CalendarListingFragment fragment = new CalendarListingFragment();
		fragment.setArguments(args);
		return fragment;
	}



    /**
     * Implemented by the host activity; onAttach casts the activity to it, so a host without it
     * fails on attach with ClassCastException.
     */
    public interface OnCalendarListItemSelectedListener{
		public void onCalendarListItemSelected(CalendarInfo calendarinfo,String version,Boolean ismyPhone,String strSelDrivePath,boolean isfromShare,String deviceIdbyServ);
	}
	/**
	 * Cleared in onDetach so that item clicks arriving after detach are not forwarded.
	 */
	OnCalendarListItemSelectedListener _act ;
	/**
	 * Non-null while the action mode is showing: set in onCreateActionMode and cleared in
	 * onDestroyActionMode.
	 */
	ActionMode mode;

	Activity activity;
	/**
	 * Row highlighted on click when the detail fragment is in the same layout; the previous one
	 * gets its normal background back.
	 */
	private View currentSelectedView;
	Context context;
	ViewGroup bottomBar;
    private RestoreCalendarEventsTask restoreCalendarEventsTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

    /**
     * Decides whether clicks toggle checks or open an event, and whether back closes the action
     * mode.
     */
    boolean isActionModeShowing(){
		return mode != null;
	}



	//for opening version listing dialog
    void showVersionDialog(Bundle fileInfo){
		try{
            FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("dialog");


			// One dialog at a time uses the "dialog" tag, so an existing one is detached before
			// the version list is shown. The catch drops the request if the transaction cannot
			// run, for example after the host has saved its state.
			if (prev != null)	ft.detach(prev);
			VersionListingCalendarFragment df = VersionListingCalendarFragment.getInstance(fileInfo);

			df.show(ft, "dialog");
		}catch(IllegalStateException e){
		}
	}
	//for deselect
	private void deSelectAll(){
		// Requires the action mode to be showing, since mode is dereferenced; invalidate re-runs
		// onPrepareActionMode so the title count drops to 0.
		m_adapter.bCheckedList.clear();
		m_adapter.notifyDataSetChanged();
		mode.invalidate();
	}

	SharedPreferences settings;

	/**
	 * Filter.filter works asynchronously, so publishResults later swaps in the matched rows; the
	 * emptiness check here sees the adapter as it stands when the call is made.
	 */
	public void searchCalendarEventsFromAdapter(String strFilter) {
        m_adapter.getFilter().filter(strFilter);
		lv.setAdapter(m_adapter);
		textEmpty.setVisibility(View.GONE);
		if(m_adapter.isEmpty()){
			textEmpty.setVisibility(View.VISIBLE);
			textEmpty.setText(R.string.no_events_found);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
        // Mode 0 is Context.MODE_PRIVATE; the same preference file holds the credentials, server
        // names, path and cached backup times that the rest of this class reads.
        SharedPreferences settings = activity.getSharedPreferences("IDrivePrefFile", 0);
        strSyncEnabled = activity.getSharedPreferences("IDrivePrefFile", 0).getString("syncEnabled", strSyncEnabled);

		// Without arguments the fields keep their initial values, including isfromShare as an
		// empty string, which counts as a shared listing.
		if (args != null) {
			 
		  strSelectedDrivePath = args.getString("drivepath");
		  deviceIdbyServ = args.getString("device_id","");
		  strSelectedDriveName = args.getString("drivename");
		  strversion = args.getString("version");
		  isMyPhone = args.getBoolean("ismyphone", isMyPhone);
		  backup_time = args.getString("backup_time");
		  isfromShare = args.getString("isfromShare");
		}

		View view = inflater.inflate(R.layout.calendarlist, container,false);
        backupButton =(Button) view.findViewById(R.id.id_backup);
		backupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The backup starts only when the device calendar returns at least one event row;
				// otherwise a toast reports that none were found.
				if (checkEventsExists(v.getContext())) {
					backupCalendar();
				} else {
					Toast.makeText(activity.getApplicationContext(),R.string.ERROR_NO_CALENDAR_EVENTS_FOUND, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Backup is possible only for this phone's own listing; the button is also hidden later in
		// onCreateView.
		backupButton.setEnabled(isMyPhone);
		bottomBar =(ViewGroup) view.findViewById(R.id.id_uploadbottom);

		if (strversion == null){
			strversion = "";
		}

		// An empty path falls back to the stored "path" setting; a null path from the arguments is
		// left as null.
		if(strSelectedDrivePath !=null && strSelectedDrivePath.equals("")){
			strSelectedDrivePath = settings.getString("path", strSelectedDrivePath);
		}

		encValue = settings.getString("encpassword", "");
		if (encValue != null && !encValue.equalsIgnoreCase("")) {
			encValue = Utility.getDecryptedPvtKey(activity.getApplicationContext(), encValue);
		}
        myProgressBar = (ProgressBar) view.findViewById(R.id.title_progress_bar);
        filterField = (ClearableEditText) view.findViewById(R.id.filterField);
		// Typing filters the list through OrderAdapter's filter; the field starts hidden.
		filterField.addTextWatcher(oTextWatcher);
		filterField.setVisibility(View.GONE);
        textEmpty = (TextView) view.findViewById(R.id.empty);
        versionButton = (Button)  view.findViewById(R.id.id_version);
		backup_time_tv = (TextView) view.findViewById(R.id.id_backup_time);
		backup_header = (ViewGroup) view.findViewById(R.id.id_backup_header);
		backup_header.setVisibility(View.GONE);
		backupButton.setVisibility(View.GONE);

		if(isfromShare != null){
			versionButton.setVisibility(View.GONE);
		}
		versionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterField.setVisibility(View.GONE);
				filterField.setText("");
				showVersionListing();
			}
		});

		if(strSelectedDriveName == null || strSelectedDriveName.equals(""))
			strSelectedDriveName = "";
		 m_orders = new ArrayList<Object>();

		// Starts empty and in NON_EDIT_MODE; the tasks fill it later through setList.
		m_adapter= new OrderAdapter(activity, m_orders, OrderAdapter.NON_EDIT_MODE);

		lv = (ListView) view.findViewById(R.id.mylist);
		lv.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
		lv.setTextFilterEnabled(true);
		lv.setItemsCanFocus(true);
		lv.setFastScrollEnabled(true);
		dialogForOpenSettings = new Dialog(activity);
		// A long press opens the action mode if needed and then toggles the pressed row, keyed by
		// its parsed event id. The toggle comes after showActionMode because entering edit mode
		// clears bCheckedList. Returning true stops a normal click from following.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos, long id) {
				if(!isActionModeShowing())
					showActionMode();
				if(isActionModeShowing()){
					CheckBox cb =(CheckBox)v.findViewById(R.id.checkBox_calender);
					if(cb.isChecked()){
						m_adapter.bCheckedList.remove(id);
						cb.setChecked(false);
					}
					else {
						m_adapter.bCheckedList.put(id,true);
						cb.setChecked(true);
					}
					m_adapter.notifyDataSetChanged();
					mode.invalidate();
				}
				return true;
			}
		});
		// In action mode a click toggles the row's check; otherwise the host is told which event
		// was chosen, with the row highlighted when the detail fragment shares the screen.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				if(isActionModeShowing()){
					CheckBox cb =(CheckBox)view.findViewById(R.id.checkBox_calender);
					if(cb.isChecked()){
						m_adapter.bCheckedList.remove(id);
						cb.setChecked(false);
					}
					else {
						m_adapter.bCheckedList.put(id,true);
						cb.setChecked(true);
					}
					m_adapter.notifyDataSetChanged();
					mode.invalidate();
				}else if(_act != null ){
					 if( getActivity().getSupportFragmentManager().findFragmentById(R.id.id_calendardetailfragment)!=null){
						 if (currentSelectedView != null && currentSelectedView != view) {
							 currentSelectedView.setBackgroundResource(R.drawable.strip_ft);
						 }
						 currentSelectedView = view;
						 currentSelectedView.setBackgroundResource(R.drawable.strip_hover_ft);
					 }

					// The position is taken from the adapter's current list, so after filtering it
					// points at the filtered row, whose index 2 is the event id key into
					// calendarEventList.
					ArrayList<String> tempArrayList = (ArrayList<String>) m_adapter.getList().get(pos);
					String eventId = tempArrayList.get(2);
					// The two calls differ only in the isfromShare flag passed to the host.
					if(isfromShare!=null)
						_act.onCalendarListItemSelected(calendarEventList.get(eventId), strversion, isMyPhone, strSelectedDrivePath,true,deviceIdbyServ);
					else
						_act.onCalendarListItemSelected(calendarEventList.get(eventId), strversion, isMyPhone, strSelectedDrivePath,false,deviceIdbyServ);

				}
			}
		});

        // Listens for the backup result broadcast; registered here and unregistered in
        // onDestroyView, so each created view registers one receiver.
        filter = new IntentFilter(ResponseReceiverForCalendar.ACTION_RESP);

		filter.addCategory(Intent.CATEGORY_DEFAULT);

		receiver = new ResponseReceiverForCalendar();

		activity.registerReceiver(receiver, filter);

		permission_turn_on_button = (Button) view.findViewById(R.id.permission_turn_on);
		permission_turn_on_button.setVisibility(View.GONE);
		permission_turn_on_button.setOnClickListener(this);

		// Without storage permission no task is started; the list shows a message and a button
		// that opens the app's settings page.
		if (!PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
			myProgressBar.setVisibility(View.GONE);
			textEmpty.setTextSize(15);
			textEmpty.setTypeface(null, Typeface.NORMAL);
			textEmpty.setText(context.getResources().getString(R.string.no_permission_contacts));
			versionButton.setVisibility(View.GONE);
			permission_turn_on_button.setVisibility(View.VISIBLE);
		}else{
			versionButton.setVisibility(View.VISIBLE);
			permission_turn_on_button.setVisibility(View.GONE);
			// An empty version means the latest, so the server is first asked whether events.xml
			// exists; a chosen version is loaded directly.
			if(strversion.equals(""))
				callFileExistTask();
			else
				callDisplayCalendarTask();
		}

		return view;
	}

	/**
	 * Same filtering as searchCalendarEventsFromAdapter, run after each edit of the filter field.
	 */
	private TextWatcher oTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
            m_adapter.getFilter().filter(s);
			lv.setAdapter(m_adapter);
			textEmpty.setVisibility(View.GONE);
			if(m_adapter.isEmpty()){
				textEmpty.setVisibility(View.VISIBLE);
				textEmpty.setText(R.string.no_events_found);
			}
			
		}

	};

	@Override
	public void onDestroyView() {
		// Both running tasks are cancelled and their references dropped before the view goes away;
		// the receiver registered in onCreateView is removed after super.
		if (displaycalendarTask != null) {
			displaycalendarTask.cancel(true);
			displaycalendarTask = null;
		}
		if (fileExistTask != null) {
			fileExistTask.cancel(true);
			fileExistTask = null;
		}
		super.onDestroyView();
		activity.unregisterReceiver(receiver);

	}
	
	//get last modified date for selected path
    void getLMDforPath() {

		// Acts only when no backup time is known yet. A shared listing shows the shared-event
		// count if rows are already present; otherwise FileFolderDetailsTask fetches details of
		// events.xml under the drive path and reports back through
		// onFileFolderDetailsTaskCompleted.
		if(backup_time == null)
		{
			if(isfromShare != null){
				if(m_adapter.getCount() >0){
					backup_time_tv.setText(m_adapter.getCount()+getResources().getString(R.string.events_shared));
					backup_header.setVisibility(View.VISIBLE);
				}
			}else {
				fileFolderDetailsTask = new FileFolderDetailsTask(getActivity().getApplicationContext(), this, deviceIdbyServ);
				fileFolderDetailsTask.setPath(strSelectedDrivePath + "/" + "events.xml");
				fileFolderDetailsTask.executeOnExecutor(FileFolderDetailsTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Sets "isbackup", then starts CalendarService with a one-entry upload list. The entry holds
	 * the local path, the file name after the last slash, the destination folder with a trailing
	 * slash, and the word "backup"; for "/a/b/events.xml" the name is "events.xml", and a path
	 * without a slash is used whole as the name.
	 */
	protected void backupCalendar() {

		SharedPreferences settings = getActivity().getSharedPreferences(
				"IDrivePrefFile", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isbackup", true);
		editor.commit();
		Intent service = new Intent(activity, CalendarService.class);
		String strFilePath = strFileLocalPath;
		String strFileName = "";
		
		int slashindex = strFilePath.lastIndexOf("/");
		strFileName = strFilePath.substring(slashindex+1);
		
		ArrayList<Object> listArray = new ArrayList<Object>();
		String[] strInfoArray = new String[4];
		strInfoArray[0] = strFilePath;
		strInfoArray[1] = strFileName;
		// The trailing slash matches the form ResponseReceiverForCalendar compares
		// "uploadfilepath" against when deciding whether to reload.
		strInfoArray[2] = strSelectedDrivePath+"/";
		strInfoArray[3] = "backup";
		
		listArray.add(strInfoArray);
		
		Bundle bundle = new Bundle();
		ParcelList parcel = new ParcelList();
		parcel.setList(listArray);
		bundle.putParcelable("filelist_calendar", parcel);
		service.putExtras(bundle);
		// The count is the list size as text, "1" here.
		String strFileCount = Integer.toString(listArray.size());
		service.putExtra("uploadfilecount_calendar", strFileCount);
		activity.startService(service);
	}

	/**
	 * Packs the current drive, device and backup flags as arguments for
	 * VersionListingCalendarFragment.
	 */
	void showVersionListing(){
		Bundle args = new Bundle();
		args.putString("drivepath", strSelectedDrivePath);
		args.putString("device_id", deviceIdbyServ);
		args.putString("drivename", strSelectedDriveName);
		args.putBoolean("ismyphone", isMyPhone);
		args.putBoolean("isbackedup",isbackedup);
		 
		showVersionDialog(args);
	}
	
	
     
      
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// While the action mode shows, the context menu is skipped. Otherwise the pressed item is
		// checked after setEditMode, since setMode(EDIT_MODE) clears bCheckedList and an earlier
		// put would be lost.
		if (isActionModeShowing())  return;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		long item_id = info.id;
		getActivity().startActionMode(acCallback);
		setEditMode();
		m_adapter.bCheckedList.put(item_id,true);
		mode.invalidate();
		m_adapter.notifyDataSetChanged();
	}



	
	/**
	 * Entering the action mode switches the adapter to edit mode, which shows check boxes and
	 * clears prior checks.
	 */
	void showActionMode(){
		getActivity().startActionMode(acCallback);
		setEditMode();
	}
	
	/**
	 * Edit mode clears checks, shows check boxes and hides the bottom bar.
	 */
	void setEditMode(){
		
		m_adapter.setMode(OrderAdapter.EDIT_MODE);
		bottomBar.setVisibility(View.GONE);
		m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Leaving edit mode keeps bCheckedList, which launchRestoreTask relies on after
	 * hideActionMode.
	 */
	void setNonEditMode(){
		
		m_adapter.setMode(OrderAdapter.NON_EDIT_MODE);
		bottomBar.setVisibility(View.VISIBLE);
		m_adapter.notifyDataSetChanged();
	
	}
	

	
	/**
	 * Adapter over rows of title, start time and event id. The list it holds is m_orders itself or
	 * a filtered list from CalendarFilter, and checks are stored by event id so they survive
	 * filtering.
	 */
	private class OrderAdapter extends BaseAdapter implements Filterable{
		static final int EDIT_MODE = 1;
		static final int NON_EDIT_MODE = 0;
		private ArrayList<Object> items;
	    CalendarFilter calendarFilter = new CalendarFilter();
	    int _mode = NON_EDIT_MODE;
	    
	     
	    private LayoutInflater vi;
        /**
         * Ids of checked rows; presence means checked, and the stored value is true in every put.
         */
        public HashMap<Long, Boolean> bCheckedList;
	    public OrderAdapter(Context context,ArrayList<Object> items,int mode) {
	      
	        setList(items);
	        _mode = mode;
	        bCheckedList = new HashMap<Long, Boolean>();
	        vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	 
		@Override
		public Filter getFilter() {
			
			return calendarFilter;
		}
		/**
		 * Clears the list object the adapter holds, which is m_orders itself unless a filter has
		 * replaced it.
		 */
		void clear(){
			items.clear(); bCheckedList.clear(); notifyDataSetChanged();
		}
	 
		boolean isItEditMode(){
			return _mode == EDIT_MODE;
		}
		 
		/**
		 * Switching into edit mode drops any earlier selection; switching out does not.
		 */
		void setMode(int m){

			_mode = m;
			if(m == EDIT_MODE){ bCheckedList.clear(); }
		}
		 
	  public int getCount() {
	      return items.size();
	  }
	  
	  void setList(ArrayList<Object> objects){
		  this.items = objects;
	  }
	 
	  public ArrayList<Object> getList(){
		  return this.items;
	  }
	 
	  public View getView(int position, View convertView, ViewGroup parent) {
	       ViewHolder holder;
	       // Views are recycled through ViewHolder so findViewById runs only when a row view is
	       // first inflated.
	       if (convertView == null) {
	            holder = new ViewHolder();	           
	           
	           convertView = vi.inflate(R.layout.calendaritem, null);
	           holder.title = (TextView) convertView.findViewById(R.id.listdata_calendar);
	           holder.date_time = (TextView) convertView.findViewById(R.id.date_textview);
	           holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox_calender);
	                
	           convertView.setTag(holder);
	       } 
	       else { holder = (ViewHolder) convertView.getTag(); }
	       
	       ArrayList<?> temparraylist = (ArrayList<?>) getItem(position);
	  
	          // Text is set only when the row's title entry is non-null; a recycled view otherwise
	          // keeps its previous texts.
	          if (items != null && items.size() > 0 && temparraylist.get(0)!=null) {
	          
	        	  String title = temparraylist.get(0).toString();
		  
		          String date_time = temparraylist.get(1).toString();
		    
		          holder.title.setText(title);
		          holder.date_time.setText(date_time);
	           }
	             
	          // In edit mode the check box reflects bCheckedList for this row's event id; outside
	          // it the box is hidden.
	          if(isItEditMode() ){ holder.checkBox.setVisibility(View.VISIBLE);
		          long cur_pos = getItemId(position);
		          holder.checkBox.setChecked(bCheckedList.containsKey(cur_pos));
		      }
	          else holder.checkBox.setVisibility(View.GONE);
	       
	      return convertView;
	  }

	 public Object getItem(int position) {
	      return items.get(position);
	  }
	 
	  /**
	   * Parses the event id at index 2 as a long. A null or non-numeric id gives 0, so such rows
	   * share the id 0 and are checked and unchecked together.
	   */
	  public long getItemId(int position) {

		  ArrayList<String> tempArrayList = (ArrayList<String>) getItem(position);
		  
		  String eventId = tempArrayList.get(2);
		  long lEventID = 0;
		  
		  if(eventId != null){
			  try{
				  lEventID = Long.parseLong(eventId);
			  }catch(NumberFormatException e){ e.printStackTrace(); }
		  }
		  return lEventID; 
	  }
	}

	/**
	 * Holds a row's views so getView can reuse them.
	 */
	private static class ViewHolder{
		TextView title;
	    TextView date_time;
		CheckBox checkBox;
	}


	/**
	 * Case-insensitive substring match on row titles, always over m_orders rather than the current
	 * adapter list; for example "meet" keeps "Team Meeting". A blank or whitespace-only query
	 * returns m_orders itself.
	 */
	private class CalendarFilter extends Filter {

		@Override
	    protected FilterResults performFiltering(CharSequence constraint) {
	        String filterString = constraint.toString();
	        FilterResults results = new FilterResults();
	        ArrayList<Object> tempList = new ArrayList<Object>();
	        if(m_orders == null){
	        	results.values = m_orders;
	            return results;
	        }
	            if(filterString.trim().equals("")){
		        	results.values = m_orders;
		            return results;
		        }
	  
		    for(int i = 0; i <m_orders.size();i++){
		    	 
		    		ArrayList<?> temparraylist = (ArrayList<?>) m_orders.get(i);
		    		String titleString = temparraylist.get(0).toString().toLowerCase();
                    if(titleString.contains(filterString.toLowerCase())){
                       tempList.add(temparraylist);
		    		}
		    	}
	
		        results.values = tempList;
	        
	        return results;
	    }

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results){

	    	// The adapter is pointed at the result list and the no-events text set when it has no
	    	// rows; results without values also show the no-events text.
	    	if(results != null && results.values != null){
	    		 ArrayList<?> temparraylist = (ArrayList<?>) results.values;
                 m_adapter.setList((ArrayList<Object>) temparraylist);
                 m_adapter.notifyDataSetChanged();
                 if(temparraylist.size()<1){
	        		textEmpty.setText(R.string.no_events_found);
	        	}
	        	else
	        		textEmpty.setText("");
	    	}
	    	else textEmpty.setText(R.string.no_events_found);
        }
	}
	

	    /*
		 * All the menu for ActionMode is setup here
		 */
		ActionMode.Callback acCallback = new ActionMode.Callback () {
			// Inflates the restore menu and records the mode so isActionModeShowing turns true;
			// fast scroll is off while selecting and comes back in onDestroyActionMode.
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			    MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.restoremenu_calendar, menu);
			    CalendarListingFragment.this.mode = mode;
				lv.setFastScrollEnabled(false);
			    return true;
			}
			 
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	 
			    switch (item.getItemId()) {
			        case R.id.id_menu_restore:
						// Every branch ends in callOnrestoreWithCheck; the branches differ only in
						// setting isNeverAskAgainPermission when no rationale is due and the
						// stored "isNeverAskAgain" value is false, which
						// onRequestPermissionsResult reads to decide on the open-settings dialog.
						SharedPreferences preferencesForPermission = context.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);
						showRationale = preferencesForPermission.getBoolean("isNeverAskAgain", showRationale);

						if (!PermissionUtils.hasSelfPermissions(context, calendarPermissions)) {
							if (PermissionUtils.shouldShowRequestPermissionRationale(activity, calendarPermissions)) {
								CalendarListingFragmentPermissionsDispatcher.callOnrestoreWithCheck(CalendarListingFragment.this);
							} else {
								if (!showRationale){
									isNeverAskAgainPermission = true;
								}
								CalendarListingFragmentPermissionsDispatcher.callOnrestoreWithCheck(CalendarListingFragment.this);
							}
						} else {
							CalendarListingFragmentPermissionsDispatcher.callOnrestoreWithCheck(CalendarListingFragment.this);
						}
			            return true;
			        // Select all checks the rows in the adapter's current list, so after filtering
			        // only the matched rows; deselect all clears every check.
			        case R.id.id_menu_select_all:
			            selectAll();
			            return true;
			        case R.id.id_menu_deselect_all:
			        	deSelectAll();   
			            return true;
			        
			        default:
			            return false;
			    }
			}
			 
			// Closing the action mode leaves edit mode and clears mode, so later clicks open
			// events again.
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				lv.setFastScrollEnabled(true);
				setNonEditMode();
				CalendarListingFragment.this.mode = null;
			}
			 
			// Runs after each mode.invalidate; with three rows checked the title becomes "3 "
			// followed by the selected label.
			@Override
			public boolean onPrepareActionMode(ActionMode m, Menu menu) {
			    m.setTitle(m_adapter.bCheckedList.size() + " "+ getResources().getString(R.string.selected));
			    return true;
			}
			
			
		};	
	@Override
	public void onAttach(Activity act) {
		// The activity must implement OnCalendarListItemSelectedListener; the application context
		// kept here is used later for toasts and resources.
		_act = (OnCalendarListItemSelectedListener) act;
		activity = act;
		context = act.getApplicationContext();
		super.onAttach(act);
	}

	@Override
	public void onDetach() {
		_act = null;
		super.onDetach();
	}
	
	/**
	 * Requires a showing action mode; finish leads to onDestroyActionMode, which resets edit mode
	 * and mode.
	 */
	void hideActionMode(){
		mode.finish();
		 
	}
	

	/**
	 * Back closes the action mode if shown; otherwise it opens the file list at the parent of the
	 * current drive path. For path "/Docs/Cal" and name "Cal", lastIndexOf gives 6, the parent is
	 * "/Docs/", and the name becomes "/Docs"; a path already ending in "/" is kept as it is, and a
	 * parent of "/" gives an empty name.
	 */
	void onBack(int keyCode, KeyEvent msg){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			
			if(isActionModeShowing()) hideActionMode();
			else{ 
				String strParentDrivePath = "";
				 if(strSelectedDrivePath.endsWith("/"))
            	{
            		strParentDrivePath = strSelectedDrivePath;
            	}
            	else{
            		strParentDrivePath = strSelectedDrivePath.substring(0,strSelectedDrivePath.lastIndexOf(strSelectedDriveName));
            	}
				strSelectedDrivePath = strParentDrivePath;
            	
				if(strSelectedDrivePath.equals("/"))	strSelectedDriveName = "";
            	else strSelectedDriveName =  strSelectedDrivePath.substring(0,strSelectedDrivePath.lastIndexOf("/"));
            	gotoFileActivity(strSelectedDrivePath,strSelectedDriveName);

			} 
		}
	}


	/**
	 * used for launching file activity from calendar
	 * @param strParentDrivePath
	 * @param parentDriveName
	 */
	private void gotoFileActivity(String strParentDrivePath,	String parentDriveName) {
		// Extras use the same "drivepath" and "drivename" keys the fragment arguments use.
		Intent intent = new Intent(activity, FileListActivity.class);
		intent.putExtra("drivepath", strParentDrivePath);
		intent.putExtra("drivename", parentDriveName);
		startActivity(intent);
	}


	void onFileExistTaskCompleted(){
		myProgressBar.setVisibility(View.GONE);
		// The result is the server's result for the matching events.xml entry, "" when no entry
		// matched, or an error text.
		String result = fileExistTask.getResult();

		// With the file present, the backup time is requested and the events are downloaded and
		// shown by DisplayCalendarTask.
		if(result.equalsIgnoreCase("SUCCESS")){
			isbackedup = true;
			isMenuEnabled = true;
			getActivity().invalidateOptionsMenu();
			getLMDforPath();
			displaycalendarTask = new DisplayCalendarTask(this);
			if (Build.VERSION.SDK_INT >= 14)
				displaycalendarTask.executeOnExecutor(DisplayCalendarTask.THREAD_POOL_EXECUTOR);
			else
				displaycalendarTask.execute();

		} else{
			isbackedup = false;
			// Credential, configuration, cancelled and blocked-account errors clear the stored
			// account data through Utility.deleteAlldata before the message is shown.
			if (result.equalsIgnoreCase("invalid username or password")|| result.equalsIgnoreCase("INVALID PASSWORD")) {
				Utility.deleteAlldata(activity);
				Toast.makeText(activity.getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
			} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
				// A changed server address is looked up again on a background thread; no list
				// reload is started here.
				getServerThreadCall();
			} else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				Utility.deleteAlldata(activity);
				Utility.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.accountnotyetconfigured));
			} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.deleteAlldata(activity);
				Utility.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (result.equalsIgnoreCase("you are trying to access a canceled account."))
			{
				Utility.deleteAlldata(activity.getApplicationContext());
				Utility.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.try_to_access_cancelled_account));
			} else if (result != null && result.indexOf("ACCOUNT IS BLOCKED") != -1){
				Utility.deleteAlldata(activity.getApplicationContext());
				Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();
			} else if (result.indexOf("Your account is temporarily unavailable") != -1){
				Utility.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if (result.equalsIgnoreCase(Utility.getNoInternetErrorMessage(activity))){
				Toast.makeText(activity.getApplicationContext(), Utility.getNoInternetErrorMessage(activity), Toast.LENGTH_SHORT).show();
			} else if(result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
				Utility.showLongToast(activity.getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if(result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))){
				Utility.showToast(activity.getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
			} else if(result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
				Utility.showLongToast(activity.getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if(result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))){
				Utility.showToast(activity.getApplicationContext(), getResources().getString(
						R.string.server_error_connection_msg));
			} else {
				// Any other result shows the no-events text and disables the menu. On this phone,
				// when a backup is running and the list is empty, the text changes to
				// backup-in-progress if the device calendar has events.
				textEmpty.setText(R.string.ERROR_NO_CALENDAR_EVENTS);
				myProgressBar.setVisibility(View.GONE);
				isMenuEnabled = false;
				getActivity().invalidateOptionsMenu();
				if (isMyPhone) {
					backupInProgress = activity.getSharedPreferences("IDrivePrefFile", 0).getBoolean("backupProgressCalendar", backupInProgress);
					if(backupInProgress && m_adapter.getCount() == 0) {
						if (checkEventsExists(getActivity().getApplicationContext())) {
							textEmpty.setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);
						} else {
							textEmpty.setText(R.string.ERROR_NO_CALENDAR_EVENTS);
							isMenuEnabled = false;
							getActivity().invalidateOptionsMenu();
						}
					}
				}
			}
		}
	}


	/**
	 * Skipped while the activity is finishing. A null time falls back to the cached
	 * "backupTimeCalendar" for this phone's latest backup; a non-null time is shown and cached.
	 * Only the first whitespace-separated token is shown, so a value made of a date, a space and a
	 * time shows just the date.
	 */
	void showBackupTime(String strLMD){
		if (activity.isFinishing()) {
			return;
		}
		if(strLMD == null )
		{

			 settings = activity.getSharedPreferences("IDrivePrefFile", 0);
			 String strBackupTimeCalendar = settings.getString("backupTimeCalendar", "");
			 if(isMyPhone && strversion.equals("") && !strBackupTimeCalendar.equals("")){
				String strBackupDate = new StringTokenizer(strBackupTimeCalendar).nextToken();
				// Header text is the row count followed by the backed-up label and the date token.
				backup_time_tv.setText(m_adapter.getCount()+context.getResources().getString(R.string.events_backedup_on)+strBackupDate);
				backup_header.setVisibility(View.VISIBLE);
			 }
		}
		else {
			 settings = activity.getSharedPreferences("IDrivePrefFile", 0);
			 String strBackupDate = new StringTokenizer(strLMD).nextToken();
			backup_time_tv.setText(m_adapter.getCount()+context.getResources().getString(R.string.events_backedup_on)+strBackupDate);
			backup_header.setVisibility(View.VISIBLE);
			// Times are cached only for the latest version, under separate keys for this phone and
			// for other devices.
			if(isMyPhone && strversion.equals("")) {
				SharedPreferences.Editor prefsEditor = settings.edit();
				prefsEditor.putString("backupTimeCalendar", strLMD);
				prefsEditor.commit();
			}
			if(!isMyPhone && strversion.equals("")) {
				SharedPreferences.Editor prefsEditor = settings.edit();
				prefsEditor.putString("backupTimeCalendarForOtherDevice", strLMD);
				prefsEditor.commit();
			}
		}


	}
    /**
     * Loads events off the main thread. The weak reference lets the fragment be collected while
     * the task runs, so each step returns early once it is gone; strResult is written in the
     * background and read by onDisplayTaskCompleted through getResult.
     */
    public static class DisplayCalendarTask extends AsyncTask<Uri, Void, Void> {
		private WeakReference<CalendarListingFragment> activity;
		private String strResult = "";
		private DisplayCalendarTask(CalendarListingFragment activity) {
			this.activity = new WeakReference<CalendarListingFragment>(activity);
		}

		public String getResult() {
			return strResult;
		}

		@Override
		protected void onPreExecute() {
			CalendarListingFragment act = activity.get();
			if (act == null)
				return;
			// Loading feedback appears only when the list is empty, as on first load or after the
			// receiver clears it for a reload.
			if(act.m_adapter.isEmpty()) {
				act.myProgressBar.setVisibility(View.VISIBLE);
				act.isMenuEnabled = false;
				act.getActivity().invalidateOptionsMenu();
				act.textEmpty.setText(R.string.fetching_calendar_events);
				act.backupButton.setEnabled(false);
				act.versionButton.setEnabled(false);
				act.backupButton.setClickable(false);
				act.versionButton.setClickable(false);
			}
		}

		@Override
		protected Void doInBackground(Uri... params) {
			CalendarListingFragment act = activity.get();
			if (act == null)
				return null;
			// No network gives the no-internet text; otherwise a shared listing, this phone's
			// latest backup, and any other device or version each use their own fetch helper.
			boolean isNetAvailable = Utility.isOnline1(act.getActivity().getApplicationContext());
			if(isNetAvailable)
			{
				if(act.isfromShare != null){
					strResult = fetchCalendarDetails_Share(act);
				}else {
					if (act.isMyPhone && act.strversion.equals(""))
						strResult = fetchCalendarDetails(act);
					else
						strResult = fetchCalendarDetailsForOtherDevice(act);
				}
			} else {
				strResult = act.context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}

			return null;
		}

		/**
		 * Re-enables backup here; the version button is re-enabled by onDisplayTaskCompleted only
		 * after a successful load.
		 */
		protected void onPostExecute(Void result) {
			CalendarListingFragment act = activity.get();
			if (act == null)
				return;
			act.textEmpty.setText("");
			act.backupButton.setEnabled(true);
			act.backupButton.setClickable(true);
			notifyActivityTaskCompleted();

		}

		private void notifyActivityTaskCompleted() {
			CalendarListingFragment act = activity.get();
			if (act == null)
				return;
			if (null != act){
				act.onDisplayTaskCompleted();
            }
		}
	}
    /**
     * Checks whether events.xml exists on the server before loading, with the same weak-reference
     * pattern as DisplayCalendarTask; onFileExistTaskCompleted reads the answer through getResult.
     */
    public static class FileExistTask extends AsyncTask<Uri, Void, Void> {

    	private WeakReference<CalendarListingFragment> activity;
    	private String strResult = "";
    	private FileExistTask(CalendarListingFragment activity) {
    		this.activity = new WeakReference<CalendarListingFragment>(activity);
    	}

    	public String getResult() {
    		return strResult;
    	}

		@Override
		protected void onPreExecute() {
			CalendarListingFragment act = activity.get();
			if(act == null)
				return;

			if(act.m_adapter.isEmpty()) {
				act.myProgressBar.setVisibility(View.VISIBLE);
				act.isMenuEnabled = false;
				act.getActivity().invalidateOptionsMenu();
				act.textEmpty.setText(R.string.fetching_calendar_events);
				act.backupButton.setEnabled(false);
				act.versionButton.setEnabled(false);
				act.backupButton.setClickable(false);
				act.versionButton.setClickable(false);
			}
		}

		@Override
		protected Void doInBackground(Uri... params) {
			CalendarListingFragment act = activity.get();
			if(act == null)
				return null;

			boolean isNetAvailable = Utility.isOnline1(act.getActivity().getApplicationContext());
			if(isNetAvailable)
			{
				// Shared listings ask the share server with the cookie; others use the stored
				// credentials.
				if(act.isfromShare != null){
					strResult = whetherFileExists_Share(act);
				}else {
					strResult = whetherFileExists(act);
				}
			} else {
				strResult =act.getActivity().getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			CalendarListingFragment act = activity.get();
			if(act == null)
				return;

			act.textEmpty.setText("");

			// Shared listings keep the version button hidden after the check.
			if(act.isfromShare != null){
				act.versionButton.setVisibility(View.GONE);
			}
			notifyActivityTaskCompleted();

		}

		private void notifyActivityTaskCompleted() {
			CalendarListingFragment act = activity.get();
			if(act == null)
				return;

			if (null != activity)
				act.onFileExistTaskCompleted();
		}
	}

	/**
	 * Receives the backup result broadcast. On "SUCCESS" for the folder this fragment shows, it
	 * clears the adapter and reloads with DisplayCalendarTask; a failure leaves the list and sets
	 * the no-events text only when it is empty.
	 */
	public class ResponseReceiverForCalendar extends BroadcastReceiver {
		/**
		 * Action matched by the IntentFilter built in onCreateView.
		 */
		public static final String ACTION_RESP = "com.dordero.intent.action.idrive_calendar_backup";

		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getStringExtra("uploadresult");
			String result = intent.getStringExtra("uploadresult");
			String strPath = intent.getStringExtra("uploadfilepath");

			if(result.equalsIgnoreCase("SUCCESS")){
				isbackedup = true;
				// The path is compared, ignoring case, in the drive-path-plus-slash form that
				// backupCalendar puts in the upload list.
				if(strPath.equalsIgnoreCase(strSelectedDrivePath + "/"))
				    {
						m_adapter.clear();
						displaycalendarTask = new DisplayCalendarTask(CalendarListingFragment.this);
						if (Build.VERSION.SDK_INT >= 14)
							displaycalendarTask.executeOnExecutor(DisplayCalendarTask.THREAD_POOL_EXECUTOR);
						else
							displaycalendarTask.execute();
					}
			}
			else{
				if (m_adapter.getCount() == 0) {
					textEmpty.setText(R.string.ERROR_NO_CALENDAR_EVENTS);
				}
			}
		}

	}


	/**
	 * Returns 0 before onCreateView has created the adapter.
	 */
	public int numberListItems(){
		if(m_adapter == null) return 0;
		return m_adapter.getCount();
	}

	/**
	 * Checks whether calendar events present or not
	 * 
	 * 
	 * @return false if no calendar events were found, otherwise true
	 */
	public static Boolean checkEventsExists(Context context) {
		// Queries the device calendar's events table and reports whether it returned any row. A
		// null cursor or zero rows gives false; an exception leaves the initial true in place.
		Cursor cursor = null;
		Boolean eventExists = true;
		try {
			String strColumnEventType = "account_type";
			String strColumnEventOwner = "account_name";
			// Before API 14 the account type and owner columns have older names.
			if (Build.VERSION.SDK_INT < 14) {
				strColumnEventType = "_sync_account_type";
				strColumnEventOwner = "ownerAccount";
			}
			String[] eventInfos = { "_id", strColumnEventType, strColumnEventOwner, "title", "eventLocation", "description", "eventTimezone", "rrule", "hasAlarm", "dtstart", "dtend", "calendar_id" };
			cursor = getCalendarManagedCursor(eventInfos, null,
					"events", context);
			if (cursor == null || cursor.getCount() <= 0) {
				eventExists = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return eventExists;
	}



	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling a dialog this fragment listens to cancels a running restore.
		cancelRestoreCalendarEventsTask();
	}

	private void callFileExistTask() {
		fileExistTask = new FileExistTask(CalendarListingFragment.this);
		// From API 14 the task uses the pool executor; below it, plain execute.
		if (Build.VERSION.SDK_INT >= 14)
			fileExistTask.executeOnExecutor(FileExistTask.THREAD_POOL_EXECUTOR);
		else
			fileExistTask.execute();
	}

	private void callDisplayCalendarTask() {
		displaycalendarTask = new DisplayCalendarTask(CalendarListingFragment.this);
		if (Build.VERSION.SDK_INT >= 14)
			displaycalendarTask.executeOnExecutor(DisplayCalendarTask.THREAD_POOL_EXECUTOR);
		else
			displaycalendarTask.execute();
	}

	private static Cursor getCalendarManagedCursor(String[] strInfoArray,
			String whereClause, String CalendarManagedURI, Context context) {
		Cursor cursor = null;
		try {
			Uri calendar = Uri
					.parse("content://calendar/" + CalendarManagedURI);

			cursor = context.getContentResolver().query(calendar, strInfoArray,
					whereClause, null, null);
		} catch (IllegalArgumentException ex) {
		}

		if (cursor == null) {
			try {
				Uri calendar = Uri.parse("content://com.android.calendar/"
						+ CalendarManagedURI);
				cursor = context.getContentResolver().query(calendar,
						strInfoArray, whereClause, null, null);
			} catch (IllegalArgumentException ex) {
			}
		}

		return cursor;
	}

	/**
	 * Asks the share server whether events.xml exists under the shared folder, using the stored
	 * share cookie. The body is read in 1024-byte chunks and parsed; on "SUCCESS" the matching
	 * entry's "result" is returned, "" if none matches, and an error text otherwise.
	 */
	private static String whetherFileExists_Share(CalendarListingFragment act){
		String exists = "";
		SharedPreferences settings = act.getActivity().getSharedPreferences("IDrivePrefFile", 0);
		String cookie = settings.getString("sharecookie", "");

		String servername = settings.getString("shareevsserver", "");
		String dedup = settings.getString("dedup", "no");

		InputStream in = null;
		ByteArrayOutputStream bout = null;

		String strServUrl = "https://" + servername
				+ "/sc/evs/isFileFolderExists";

		try {
					in = OpenHttpConnectionForFileExists1(strServUrl,cookie,act.strSelectedDrivePath+act.strSelectedDriveName+"/"+"events.xml",dedup,act);

					bout = new ByteArrayOutputStream();
					int ch;
					byte[] buffer = new byte[1024];

					while ((ch = in.read(buffer)) >= 0)
					{
						bout.write(buffer, 0, ch);
					}
					byte[] output = bout.toByteArray();
					String response = new String(output, "UTF-8");

					// An empty or whitespace-only body returns the no-response text before any
					// parsing.
					if (response.trim().equals("")) {
						exists = act.getActivity().getResources().getString( R.string.ERROR_NO_RESPONSE );
						return exists;
					}

					XMLParser parser = new XMLParser(8, act.getActivity().getApplicationContext());
					parser.parseDocument(response);
					String strResponse = parser.getResponse();

					if (strResponse.equalsIgnoreCase("SUCCESS")) {
						ArrayList<Hashtable<String, String>> AlFileExists =	parser.getTotalList();

						for (int i = 0; i < AlFileExists.size(); i++) {
							Hashtable<String, String> hashFile = AlFileExists
									.get(i);
							// The entry at index 0 is never compared; matching starts at index 1.
							if (i != 0) {
								String strPath = hashFile.get("path");
								// Shared paths match by containment, while the owner check below
								// matches by equality.
								if (strPath.contains(act.strSelectedDrivePath + act.strSelectedDriveName + "/" + "events.xml")) {
									exists = hashFile.get("result");
									break;
							}
						}
						}
					} else {
						exists = parser.getErrorMessage();
					}
			} catch (ClientProtocolException clientProtocolException) {
					// Network IOExceptions become the no-internet text, which
					// onFileExistTaskCompleted shows as a toast; other failures whose message
					// mentions "Connection refused" become "ACCOUNT IS UNDER MAINTENANCE".
					exists = act.getActivity().getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
			} catch (IOException iOException) {
				exists = Utility.getNoInternetErrorMessage(act.getActivity().getApplicationContext());
			} catch (Exception generalException) {
				boolean connectionRefused = String.valueOf(generalException.getMessage()).contains("Connection refused");
				exists = connectionRefused ? "ACCOUNT IS UNDER MAINTENANCE" : act.getActivity().getResources().getString(R.string.server_error_connection_msg);
			} finally {
				// Close failures are ignored so they cannot replace the computed result.
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception securityException) {
				}
				try {
					if (bout != null) {
						bout.close();
					}
				} catch (Exception e) {
			}
		}

		return exists;
	}

	/**
	 * Owner variant of the existence check: posts the stored user name, password, optional device
	 * id and private key, and matches the entry whose path equals the drive path plus
	 * "/events.xml".
	 */
	public static String whetherFileExists(CalendarListingFragment act) {

		String exists = "";
		SharedPreferences settings = act.getActivity().getSharedPreferences(
				"IDrivePrefFile", 0);
		String servername = settings.getString("servername", "");
		String strServUrl = "https://" + servername
				+ "/sc/evs/isFileFolderExists";
		String strUserName = settings.getString("username", "");
		String strPassword = settings.getString("password", "");
		String dedup = settings.getString("dedup", "no");
		String encValue = settings.getString("encpassword", "");
		if (encValue != null && !encValue.equalsIgnoreCase("")) {
			encValue = Utility.getDecryptedPvtKey(act.getActivity().getApplicationContext(), encValue);
		}
		InputStream in = null;
		try {
			in = OpenHttpConnectionForFileExists(strServUrl, strUserName,strPassword, act.strSelectedDrivePath+"/"+"events.xml", encValue,dedup,act);
			// The body is buffered in the fragment's bout field and decoded from it as UTF-8.
			act.bout = new ByteArrayOutputStream();
			int ch;
			byte[] buffer = new byte[1024];
			while ((ch = in.read(buffer)) >= 0) {
				act.bout.write(buffer, 0, ch);
			}
			byte[] output = act.bout.toByteArray();
			String response = new String(output, "UTF-8");
			if (response.trim().equals("")) {
				exists = act.getActivity().getResources().getString( R.string.ERROR_NO_RESPONSE );
				return exists;
			}			XMLParser parser = new XMLParser(8,	act.getActivity().getApplicationContext());
			parser.parseDocument(response);
			String strResponse = parser.getResponse();
			if (strResponse.equalsIgnoreCase("SUCCESS")) {
				ArrayList<Hashtable<String, String>> AlFileExists = parser.getTotalList();
				for (int i = 0; i < AlFileExists.size(); i++) {
					Hashtable<String, String> hashFile = AlFileExists.get(i);
					if (i != 0) {
						String strPath = hashFile.get("path");
						if (strPath.equals(act.strSelectedDrivePath+"/"+"events.xml")) {
							exists = hashFile.get("result");
							break;
						}
					}
				}
			} else {
				exists = parser.getErrorMessage();
			}
			
		} catch (IOException ioException) {
			// An IOException whose message contains "Connection refused" becomes the maintenance
			// text; any other becomes the server connection error text, both handled in
			// onFileExistTaskCompleted.
			boolean connectionRefused = String.valueOf(ioException.getMessage()).contains(
					"Connection refused");
			exists = connectionRefused ? "ACCOUNT IS UNDER MAINTENANCE"
					: act.getActivity().getResources().getString(
							R.string.server_error_connection_msg);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
		return exists;
	}

    /**
     * Opens a POST to the existence endpoint and returns the response stream, unzipped when the
     * server answers with gzip. For user "a b" the form field is "uid=a+b", since URLEncoder turns
     * spaces into "+"; device_id is added only when dedup is "yes" and pvtkey only when a key is
     * present.
     */
    private static InputStream OpenHttpConnectionForFileExists(
			String strServUrl, String strUser, String strPassword,
			String strListingPath, String encValue, String dedup, CalendarListingFragment act) throws IOException {
		InputStream in = null;

		try {

            if (encValue == null) {
				encValue = "";
			}

			String strParams = "uid=" + URLEncoder.encode(strUser, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(strPassword, "UTF-8")
					+ "&p="+URLEncoder.encode(strListingPath, "UTF-8");

			if (dedup.equalsIgnoreCase("yes")) {
				strParams += "&device_id="
						+ URLEncoder.encode(act.deviceIdbyServ, "UTF-8");
			}
			if (!encValue.equals("")) {
				strParams += "&pvtkey="
						+ URLEncoder.encode(encValue, "UTF-8");

			}
			URL url = new URL(strServUrl);

			HttpsURLConnection client = (HttpsURLConnection) url
					.openConnection();
			// Certificate setup failures are rethrown as IOException with the client-certificate
			// message, so callers handle them like other network errors.
			try {
				client.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(act.getActivity().getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(act.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(act.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(act.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(act.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			client.setRequestMethod("POST");

			client.setRequestProperty("Accept-Encoding", "gzip");
			client.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(act.getActivity().getApplicationContext())
					+ ")");
			client.setUseCaches(false);
			client.setDoInput(true);
			client.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(client
					.getOutputStream());
			wr.writeBytes(strParams);

			wr.flush();
			wr.close();

			// Stores the RESTORE_STATUS header, "" when absent, so later checks can call
			// equalsIgnoreCase on it.
			act.strRestoreStatus = client.getHeaderField("RESTORE_STATUS");
			if (act.strRestoreStatus == null)
				act.strRestoreStatus = "";
			in = client.getInputStream();
			final String encoding = client.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}

		} catch (IOException ex) {
			// The IOException is rethrown with its message, or with the server connection text
			// when it has none, so the callers' "Connection refused" test looks at a non-null
			// message.
			String message = ex.getMessage();
			if (message != null) {
				throw new IOException(message);
			} else {
				throw new IOException(act.getActivity().getResources().getString(R.string.server_error_connection_msg));
			}

		}

		return in;
	}


	/**
	 * Share variant: sends only the path and, when present, the device id, with the share cookie
	 * as the Cookie header. Unlike the owner variant it does not read RESTORE_STATUS.
	 */
	private static InputStream OpenHttpConnectionForFileExists1(
			String strServUrl, String cookievalue,
			String strListingPath, String dedup, CalendarListingFragment act) throws IOException {
		InputStream in = null;


		try {

			String strParams ="p="+URLEncoder.encode(strListingPath, "UTF-8");
			if(act.deviceIdbyServ!=null && !(act.deviceIdbyServ.isEmpty())){
				strParams+="&device_id="+URLEncoder.encode(act.deviceIdbyServ, "UTF-8");
			}
			URL url = new URL(strServUrl);

			HttpsURLConnection client = (HttpsURLConnection) url
					.openConnection();

			try {
				client.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(act.getActivity().getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(act.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(act.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(act.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(act.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			client.setRequestMethod("POST");

			client.setRequestProperty("Cookie", cookievalue);
			client.setRequestProperty("Accept-Encoding", "gzip");
			client.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(act.getActivity().getApplicationContext())
					+ ")");
			client.setUseCaches(false);
			client.setDoInput(true);
			client.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(client
					.getOutputStream());
			wr.writeBytes(strParams);

			wr.flush();
			wr.close();

			in = client.getInputStream();
			final String encoding = client.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}

		} catch (IOException ex) {
			String message = ex.getMessage();
			if (message != null) {
				throw new IOException(message);
			} else {
				throw new IOException(act.getActivity().getResources().getString(R.string.server_error_connection_msg));
			}

		}

		return in;
	}
	
	/**
	 * Runs HttpUtils.getServerAddress with the stored user name and password on a new thread, so
	 * the calling UI callback returns at once; no result is handled here.
	 */
	private void getServerThreadCall() {
		
		Runnable serverRun = new Runnable() {
			@Override
			public void run() {
				SharedPreferences settings = (SharedPreferences) activity.getSharedPreferences("IDrivePrefFile", 0);
				String strUserName = settings.getString("username", "");
				String strPassword = settings.getString("password", "");
				HttpUtils.getServerAddress(strUserName, strPassword, context,false);
				
			}
		};
		Thread th = new Thread(serverRun);
		th.start();
		
	}

    
    /**
     * Turns calendarEventList into adapter rows, only when the stored "configstatus" is "set".
     * Rows come out in reverse parser order: with ids [A, B, C], i runs 2, 1, 0 and inserts at 0,
     * 1, 2, giving C, B, A. Afterwards the dialog tagged "dialog" is dismissed and the adapter
     * gets the new list.
     */
    private void getcalendarEventsList(){
		try {
			SharedPreferences settings = activity.getSharedPreferences(
													"IDrivePrefFile", 0);
			String strConfigStatus = settings.getString("configstatus", "");
			if (!strConfigStatus.equalsIgnoreCase("set")) {
				return;
			}

			m_orders = new ArrayList<Object>();

			if (calendarEventList != null && calendarEventList.size() > 0) {

				strTotalFiles = Integer.toString(calendarEventList.size());
				// An English locale keeps weekday and month names in English whatever the device
				// language.
				Locale locale = new Locale("en");
	
				for (int i = (calendarEventList.size() - 1); i >= 0; i--) {
					
					CalendarInfo eventInfo = calendarEventList.get(eventid_arraylist.get(i));
					String title = eventInfo.gettitle();
					String startTime;
					
					// Gives weekday, month, day, year and 12-hour time with AM or PM, in the
					// event's own time zone when one is stored and the device zone otherwise.
					SimpleDateFormat sdf = new SimpleDateFormat(
							"EEE, MMM dd, yyyy, hh:mm aa", locale);
					
					if (eventInfo.geteventTimezone() != null ) 
					{
						sdf.setTimeZone(TimeZone.getTimeZone(eventInfo.geteventTimezone()));
					}
					startTime = sdf.format(eventInfo.getStartTime());
					//is this is all day event we need to change the date accordingly
						try {
							// All-day events (getAllDay "1") are re-read: the start instant's
							// device-local text from toLocaleString, with " GMT" appended, is
							// parsed back as GMT, which shifts it by the device's offset before
							// sdf formats it again. If that text does not fit the parse pattern,
							// the first formatting stays.
							if (eventInfo.getAllDay().equalsIgnoreCase("1")) {
								SimpleDateFormat pstFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a zzz");
								 Date uTCDate = new Date(eventInfo.getStartTime());
								try {
									Long localStartTime = pstFormat.parse(uTCDate.toLocaleString() + " GMT").getTime();
									
									startTime = sdf.format(localStartTime);	
									
								} catch (ParseException e) {
									e.printStackTrace();
								}
								
							}

						} catch (Exception e) {
						e.printStackTrace();
						}
					
					//setup the listview
					if(title==null || title.equalsIgnoreCase("")){
						// Blank titles show as "No Title", which the search then matches.
						title = "No Title";
					}
					ArrayList<String> ALTitles = new ArrayList<String>();
					ALTitles.add(0, title);
					ALTitles.add(1, startTime);
					ALTitles.add(2, eventInfo.getEventID());
					// The index calendarEventList.size() - 1 - i equals the current row count, so
					// each add appends.
					m_orders.add(calendarEventList.size() - 1 - i, ALTitles);
				}
			}
			// Pauses the calling thread for two seconds before the dialog is dismissed and the
			// rows are published.
			Thread.sleep(2000);
			removeDialog(0);
			// m_orders now holds the new rows, so later filtering searches them too.
			m_adapter.setList(m_orders);
			m_adapter.notifyDataSetChanged();
		} catch (SQLException e) {
			removeDialog(0);
		} catch (Exception e) {
			removeDialog(0);
		}
	}

	/**
	 * Loads a shared folder's events into the fragment. It resets both event collections, makes
	 * sure the "calendar/other" folder exists under the app's external storage folder, downloads
	 * the share's events.xml there and parses it. Returns "SUCCESS" with at least one event, ""
	 * when the folder cannot be used or no events parse, or the download's error text.
	 */
	private static String fetchCalendarDetails_Share(CalendarListingFragment act) {
		String strReturn = "";
		// "latest" is sent as an empty version.
		if (act.strversion.equalsIgnoreCase("latest"))
			act.strversion = "";

		act.calendarEventList = new Hashtable<String,CalendarInfo>();
		act.eventid_arraylist = new ArrayList<String>();
		CalendarXMLParser eventsParser = new CalendarXMLParser(null);

		 act.root = Environment.getExternalStorageDirectory();

		File mFolder = new File(act.root.getAbsolutePath() + File.separator + "Android/data" + File.separator +act. getActivity().getApplication().getPackageName() + "/calendar" + "/other");
		if (!mFolder.exists()) {
			mFolder.mkdirs();
		}

		if (!mFolder.isDirectory()) {
			// The handler was created with the fragment, so the mount-storage toast is shown on
			// that thread and not on the background thread calling here.
			Message msg = act.handler.obtainMessage();
			act.handler.sendMessage(msg);

			return "";
		}

		String eventstxtpath = mFolder +"/"+"events.xml";
		File eventsFlTxt = new File(eventstxtpath);
		// An events.xml left in calendar/other may belong to another source, so it is removed and
		// the share's copy is downloaded.
		if(eventsFlTxt.exists())
			eventsFlTxt.delete();
		if(eventsFlTxt.exists())
		{
			eventsParser.parseDocument(eventsFlTxt);
			act.calendarEventList = eventsParser.getCalendar_Events();
			act.eventid_arraylist = eventsParser.getcal_event_info();
			if(act.calendarEventList == null)
			{
				String strEvents =downloadCalendarXML_Share("events.xml",act.strSelectedDrivePath+act.strSelectedDriveName,act.strversion,act);
				if(strEvents.equalsIgnoreCase("SUCCESS"))
				{

					eventsFlTxt = new File(eventstxtpath);
					try {
						eventsParser.parseDocument(eventsFlTxt);
					} catch (Exception e) {
					}

					act.calendarEventList = eventsParser.getCalendar_Events();
					act.eventid_arraylist = eventsParser.getcal_event_info();

					if(act.calendarEventList==null || act.calendarEventList.size() <= 0){

						return strReturn;
					}
				}
				else{
					return strEvents;
				}
				
			}
			else if(act.calendarEventList.size()<=0)
				return strReturn;
		}
		else{

			// Downloads from the share folder path formed by drive path plus drive name, then
			// parses the saved file.
			String strEvents =downloadCalendarXML_Share("events.xml",act.strSelectedDrivePath+act.strSelectedDriveName,act.strversion,act);
			if(strEvents.equalsIgnoreCase("SUCCESS"))
			{

				eventsFlTxt = new File(eventstxtpath);
				try {
					// Parse errors are ignored; a failed parse shows up as a null or empty event
					// table and returns "".
					eventsParser.parseDocument(eventsFlTxt);
				} catch (Exception e) {
				}

				act.calendarEventList = eventsParser.getCalendar_Events();
				act.eventid_arraylist = eventsParser.getcal_event_info();

				if(act.calendarEventList==null || act.calendarEventList.size() <= 0){

					return strReturn;
				}

			}
			else{
				return strEvents;
			}

		}

		strReturn="SUCCESS";
		return strReturn;
	}
	/**
	 * Owner variant for this phone's latest backup: resets the collections, checks the "calendar"
	 * folder, downloads events.xml there and parses it, with return values as in
	 * fetchCalendarDetails_Share.
	 */
	private static String fetchCalendarDetails(CalendarListingFragment act){
		String strReturn = "";
		// Clearing "latest" before downloading matters because downloadCalendarXML picks the
		// "calendar" folder only when strversion is empty, and the file must be parsed from the
		// folder it was written to.
		if (act.strversion.equalsIgnoreCase("latest"))
			act.strversion = "";

		act.calendarEventList = new Hashtable<String,CalendarInfo>();
		act.eventid_arraylist = new ArrayList<String>();
		CalendarXMLParser eventsParser = new CalendarXMLParser(null);

		act.root = Environment.getExternalStorageDirectory();

		File mFolder = new File(act.root.getAbsolutePath() + File.separator + "Android/data" + File.separator +act. getActivity().getApplication().getPackageName() + "/calendar" );
		if (!mFolder.exists()) {
			mFolder.mkdirs();
		}

		if (!mFolder.isDirectory()) {
			Message msg = act.handler.obtainMessage();
			act.handler.sendMessage(msg);

			return "";
		}

		String eventstxtpath = mFolder +"/"+"events.xml";

		// The empty key argument is replaced inside downloadCalendarXML by the stored one.
		String strEvents =downloadCalendarXML("events.xml",act.strSelectedDrivePath,act.strversion,"",act);
		if(strEvents.equalsIgnoreCase("SUCCESS"))
		{
			File eventsFlTxt;
			eventsFlTxt = new File(eventstxtpath);
			try {
				eventsParser.parseDocument(eventsFlTxt);
			} catch (Exception e) {
			}

			act.calendarEventList = eventsParser.getCalendar_Events();
			act.eventid_arraylist = eventsParser.getcal_event_info();

			if(act.calendarEventList==null || act.calendarEventList.size() <= 0){

				return strReturn;
			}

		}
		else
		{

			return strEvents;
		}


		strReturn="SUCCESS";
		return strReturn;
	}

	//for other device
    private static String fetchCalendarDetailsForOtherDevice(CalendarListingFragment act) {

		// Downloads first and only then prepares the collections; the file lands in
		// "calendar/other" because downloadCalendarXML uses that folder whenever the listing is
		// not this phone's latest backup, which is the case for every call here.
		String strReturn = "";
		String strEvents = "";
		strEvents =downloadCalendarXML("events.xml",act.strSelectedDrivePath,act.strversion,"",act);
		if(strEvents.equalsIgnoreCase("SUCCESS"))
		{
			act.calendarEventList = new Hashtable<String, CalendarInfo>();
			act.eventid_arraylist = new ArrayList<String>();
			CalendarXMLParser eventsParser = new CalendarXMLParser(null);

			act.root = Environment.getExternalStorageDirectory();

			File mFolder = new File(act.root.getAbsolutePath() + File.separator + "Android/data" + File.separator +act. getActivity().getApplication().getPackageName() + "/calendar" + "/other");
			if (!mFolder.exists()) {
				mFolder.mkdirs();
			}

			if (!mFolder.isDirectory()) {
				Message msg = act.handler.obtainMessage();
				act.handler.sendMessage(msg);

				return "";
			}

			String eventstxtpath = mFolder +"/"+"events.xml";
			File eventsFlTxt = new File(eventstxtpath);


				try {
					eventsParser.parseDocument(eventsFlTxt);
				} catch (Exception e) {
				}

				act.calendarEventList = eventsParser.getCalendar_Events();
				act.eventid_arraylist = eventsParser.getcal_event_info();

				if (act.calendarEventList == null || act.calendarEventList.size() <= 0) {

					return strReturn;
				}

			strReturn = "SUCCESS";
			return strReturn;
		}else
		{
			// A failed download returns its error text unchanged.
			strReturn=strEvents;
		}
		
		return strReturn;
	}
	
	//downloads the calendar events file of a shared item
        private static String downloadCalendarXML_Share(String eventsFileName,String path,String version,CalendarListingFragment act){
		// Downloads the share's events.xml into "calendar/other" with the share cookie, returning
		// "SUCCESS" or an error text.
		InputStream in = null;
		FileOutputStream out = null;
		String strReturnVal = "";
		act.root = Environment.getExternalStorageDirectory();

		File mFolder = new File(act.root.getAbsolutePath() + File.separator + "Android/data" + File.separator +act. getActivity().getApplication().getPackageName() + "/calendar" + "/other");
		if (!mFolder.exists()) {
			mFolder.mkdirs();
		}
		SharedPreferences settings = act.getActivity().getSharedPreferences("IDrivePrefFile", 0);

		String servername = settings.getString("shareevsserver", "");
		String cookieValue = settings.getString("sharecookie", "");
		String strdedup = settings.getString("dedup", "no");

		String strServUrl = "https://" + servername + "/sc/evs/downloadFile";
		String downloadingFilePath = "";
				
		try {
			// If a "favtempfile.file" exists in the folder, its size becomes the Range start; for
			// a 500-byte file the header reads "bytes=500-", otherwise "bytes=0-".
			Long offset = new Long(0);
					
					String strfile = mFolder+"/"+"favtempfile.file";
					File fltotal = new File(strfile);
					if(fltotal.exists())
					{
						String total = Utility.getFileSize(mFolder+"/"+"favtempfile.file");
						offset = Long.parseLong(total);
					}	    
		
			
					// A slash is added between folder and file name unless the folder already ends
					// with one.
					if(path.endsWith("/"))
						downloadingFilePath = path+eventsFileName;
					else	
					    downloadingFilePath = path+"/"+eventsFileName;
					in = OpenHttpConnectionForPrivateXMLDownload_Share(strServUrl, cookieValue, downloadingFilePath, version, offset,"",strdedup,act);
		
					int read;
					BufferedInputStream bin = new BufferedInputStream(in);
		
		
					// A RESTORE_STATUS of "ERROR" means the body is an XML error; its message is
					// returned and no file is written.
					if(act.strRestoreStatus.equalsIgnoreCase("ERROR")){
		
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						int ch;
						byte[] buf = new byte[1024];
						while ((ch = in.read(buf)) >= 0) {
							bout.write(buf, 0, ch);
						}
						byte[] output = bout.toByteArray();
						String response = new String(output, "UTF-8");
		
						if (response.trim().equals("")) {
							strReturnVal = act.getActivity().getResources().getString(R.string.ERROR_NO_RESPONSE);
							return strReturnVal;
						}
		
						XMLParser parser = new XMLParser(8, act.getActivity().getApplicationContext());
						parser.parseDocument(response);
						strReturnVal = parser.getErrorMessage();
		
						return strReturnVal;
		
		
					}

					// Overwrites events.xml in the folder; an empty response leaves an empty file
					// and still returns "SUCCESS".
					out = new FileOutputStream(mFolder +"/"+eventsFileName);
		        	byte[] buffer = new byte[1024];		        		        	
		        	while((read = bin.read(buffer)) > 0){
						out.write(buffer,0,read);		        		
		        	}
		        	
		        	in.close();
		        	bin.close();
		        	out.close();				
					
					strReturnVal = "SUCCESS";

		} 
		catch (ClientProtocolException clientProtocolException) {
			strReturnVal = act.getActivity().getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (MalformedURLException malformedException) {
			strReturnVal = act.getActivity().getResources().getString(R.string.ERROR_URLMALFUNCTION);
		} catch (ProtocolException protocolException) {
			strReturnVal = act.getActivity().getResources().getString(R.string.ERROR_PROTOCOL);
		} catch (FileNotFoundException filenotFound) {
			strReturnVal = act.getActivity().getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
		} catch (IOException ioException) {
					boolean connectionRefused = String.valueOf(ioException.getMessage()).contains("Connection refused");
					strReturnVal = connectionRefused ? "ACCOUNT IS UNDER MAINTENANCE" : act.getActivity().getResources().getString(R.string.server_error_connection_msg);
				} catch (Exception generalException) {
					strReturnVal = act.getActivity().getResources().getString(R.string.ERROR_EXCEPTION);
				}finally {
					try {
						in.close();
						out.close();
					} catch (Exception securityException) {
					}
				}
		
		return strReturnVal;
					

	}
            
    /**
     * Opens a POST to the download endpoint with the stored credentials. The folder arrives in
     * downloadingFilePath and the file name in strFilePath; they are joined with "/" and encoded,
     * so "/Phone/Cal" and "events.xml" become "%2FPhone%2FCal%2Fevents.xml". device_id and pvtkey
     * follow the same rules as the existence request.
     */
    private static InputStream OpenHttpConnectionForPrivateXMLDownload(
			String strServUrl, String strUser, String strPassword,
			String strFilePath, String downloadingFilePath, String strVersion,
			String encValue, String dedup, CalendarListingFragment act) throws IOException {

		InputStream in = null;

		try {

			if (encValue == null) {
				encValue = "";
			}

			downloadingFilePath = URLEncoder.encode(downloadingFilePath + "/" + strFilePath, "UTF-8");
			strVersion = URLEncoder.encode(strVersion, "UTF-8");
			//for fetching contacts
			String strIsContacts = URLEncoder.encode(
					"yes", "UTF-8");

			String strParams = "uid=" + URLEncoder.encode(strUser, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(strPassword, "UTF-8")
					+ "&p=" + downloadingFilePath + "&version=" + strVersion
					+ "&iscontacts=" + strIsContacts;
					if (dedup.equalsIgnoreCase("yes")) {
						strParams += "&device_id="
								+ URLEncoder.encode(act.deviceIdbyServ, "UTF-8");
					}
					if (!encValue.equals("")) {
						strParams += "&pvtkey="
								+ URLEncoder.encode(encValue, "UTF-8");
					}

					URL url = new URL(strServUrl);

			HttpsURLConnection client = (HttpsURLConnection) url
					.openConnection();
			try {
				client.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(act.getActivity().getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(act.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(act.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(act.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(act.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			client.setRequestMethod("POST");

			// Declares the body as a UTF-8 form, matching the URLEncoder calls above.
			client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			client.setRequestProperty("Accept-Encoding", "gzip");
			client.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(act.getActivity().getApplicationContext())
					+ ")");
			client.setUseCaches(false);
			client.setDoInput(true);
			client.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(client
					.getOutputStream());
			wr.writeBytes(strParams);

			wr.flush();
			wr.close();

			// Records RESTORE_STATUS, "" when absent, for downloadCalendarXML to test before
			// saving.
			act.strRestoreStatus = client.getHeaderField("RESTORE_STATUS");
			if (act.strRestoreStatus == null)
				act.strRestoreStatus = "";
			in = client.getInputStream();
			final String encoding = client.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);

			}

		} catch (IOException ex) {
			String message = ex.getMessage();
			if (message != null) {
				throw new IOException(message);
			} else {
				throw new IOException(act.getActivity().getResources().getString(R.string.server_error_connection_msg));
			}

		}

		return in;
	}

           /**
            * Share variant of the download request: path, version and the contacts flag in the
            * body, plus the share cookie and a Range header built from rangeStart and rangeEnd;
            * with an empty rangeEnd the range is open-ended.
            */
           private static InputStream OpenHttpConnectionForPrivateXMLDownload_Share(
			String strServUrl, String cookievalue,
			String downloadingFilePath, String strVersion,Long rangeStart,String rangeEnd,
			String dedup, CalendarListingFragment act) throws IOException{
		
		InputStream in = null; 
		
		try {
			strVersion = URLEncoder.encode(strVersion,"UTF-8");	
			//for fetching contacts
			String strIsContacts = URLEncoder.encode("yes","UTF-8");
			String strParams = "p="+URLEncoder.encode(downloadingFilePath, "UTF-8") +"&version="+strVersion+"&iscontacts="+strIsContacts;
			if(act.deviceIdbyServ!=null && !(act.deviceIdbyServ.isEmpty())){
				strParams+="&device_id="+URLEncoder.encode(act.deviceIdbyServ, "UTF-8");
			}

			URL url = new URL(strServUrl);
			HttpsURLConnection client = (HttpsURLConnection) url.openConnection();
			try {
				client.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(act.getActivity().getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(act.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(act.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(act.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(act.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			client.setRequestMethod("POST");

			client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			client.setRequestProperty("Range", "bytes="+rangeStart+"-"+rangeEnd);
			client.setRequestProperty("Cookie", cookievalue);
			client.setRequestProperty("Accept-Encoding", "gzip");
			client.setRequestProperty("User-Agent",   "IDriveOnline-Android("+ Utility.getVersionName(act.getActivity().getApplicationContext())+ ")");
			client.setUseCaches(false);
			client.setDoInput(true);
			client.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(client.getOutputStream());
			wr.writeBytes(strParams);

			wr.flush();
			wr.close();

			act.strRestoreStatus = client.getHeaderField("RESTORE_STATUS");
			if(act.strRestoreStatus==null)act.strRestoreStatus="";
			in = client.getInputStream();
			final String encoding = client.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);

			}
			
		} catch (IOException ex) {
			String message = ex.getMessage();
			if(message != null){
				throw new IOException(message);
			}else{
					throw new IOException(act.getActivity().getResources().getString(R.string.server_error_connection_msg));	
				}
			
		}

		return in;
	}

	/**
	 * Downloads events.xml for an owner listing with the stored credentials and key and saves it
	 * under the app's external folder, returning "SUCCESS" or an error text.
	 */
	private static String downloadCalendarXML(String backupfilename,String path,String strversion,String encValue,CalendarListingFragment act) {
		InputStream in = null;
		FileOutputStream out = null;
		String strReturnVal = "";
		act.root = Environment.getExternalStorageDirectory();

		File mFolder = null;
		// The folder must match the one the calling fetch helper parses: "calendar" for this
		// phone's latest backup, "calendar/other" for anything else.
		if(act.isMyPhone && act.strversion.equals("")){

			mFolder = new File(act.root.getAbsolutePath() + File.separator + "Android/data"+ File.separator +act. getActivity().getApplication().getPackageName()+"/calendar");
		}else{
			mFolder = new File(act.root.getAbsolutePath() + File.separator + "Android/data"+ File.separator +act. getActivity().getApplication().getPackageName()+"/calendar"+"/other");
		}
		if (!mFolder.exists()) {
			mFolder.mkdirs();
		}


		SharedPreferences settings = act.getActivity().getSharedPreferences("IDrivePrefFile", 0);
		String strUserName = settings.getString("username", "");
		String strPassword = settings.getString("password", "");
		String dedup = settings.getString("dedup", "no");

		// The encValue argument is overwritten with the decrypted stored key.
		encValue = settings.getString("encpassword", "");
		if (encValue != null && !encValue.equalsIgnoreCase("")) {
			encValue = Utility.getDecryptedPvtKey(act.getActivity().getApplicationContext(), encValue);
		}

		String servername = settings.getString("servername", "");
		String strServUrl = "https://" + servername + "/sc/evs/downloadFile";

		try {

			in = OpenHttpConnectionForPrivateXMLDownload(strServUrl,
					strUserName, strPassword, backupfilename,
					path, strversion, encValue, dedup, act);

			int read;
			BufferedInputStream bin = new BufferedInputStream(in);

			// Same ERROR handling as the shared download: the parsed error message is returned
			// instead of a file.
			if (act.strRestoreStatus.equalsIgnoreCase("ERROR")) {

				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				int ch;
				byte[] buf = new byte[1024];
				while ((ch = in.read(buf)) >= 0) {
					bout.write(buf, 0, ch);
				}
				byte[] output = bout.toByteArray();
				String response = new String(output, "UTF-8");

				if (response.trim().equals("")) {
					strReturnVal = act.getActivity().getResources().getString( R.string.ERROR_NO_RESPONSE );
					return strReturnVal;
				}

				XMLParser parser = new XMLParser(8,act.getActivity().getApplicationContext());
				parser.parseDocument(response);
				strReturnVal = parser.getErrorMessage();

				return strReturnVal;

			}

			// Copies through the buffered stream in 1024-byte chunks into events.xml, replacing
			// any earlier copy.
			out = new FileOutputStream(mFolder +"/"+backupfilename);
			byte[] buffer = new byte[1024];
			while ((read = bin.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			in.close();
			bin.close();
			out.close();
			strReturnVal = "SUCCESS";

		} catch (ClientProtocolException clientProtocolException) {
			strReturnVal = act.getActivity().getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (MalformedURLException malformedException) {
			strReturnVal = act.getActivity().getResources().getString(R.string.ERROR_URLMALFUNCTION);
		} catch (ProtocolException protocolException) {
			strReturnVal = act.getActivity().getResources().getString(R.string.ERROR_PROTOCOL);
		} catch (FileNotFoundException filenotFound) {
			strReturnVal = act.getActivity().getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
		} catch (IOException ioException) {
			boolean connectionRefused = String.valueOf(ioException.getMessage()).contains("Connection refused");
			strReturnVal = connectionRefused ? "ACCOUNT IS UNDER MAINTENANCE": act.getActivity().getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception generalException) {
			strReturnVal = act.getActivity().getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try {
				in.close();
				out.close();
			} catch (Exception securityException) {
			}
		}

	return strReturnVal;
	}

    /**
     * Dismisses whatever DialogFragment holds the "dialog" tag; exceptions, for example when the
     * fragment is no longer attached, are swallowed.
     */
    public void removeDialog(int i)
	{
		try {

            FragmentManager fm = getFragmentManager();

			DialogFragment existingFragment = (DialogFragment) fm
					.findFragmentByTag("dialog");
			if (existingFragment != null) {
				existingFragment.dismiss();
			}
		} catch (Exception e) {
		}

		
	}
	/**
	 * Dismisses the same tag as removeDialog and removeCalendarDialog, so any of them closes
	 * whichever dialog is current.
	 */
	public void removeExportDialog()
	{
		try {
			FragmentManager fm = getFragmentManager();
			DialogFragment existingFragment = (DialogFragment) fm
					.findFragmentByTag("dialog");
			if (existingFragment != null) {
				existingFragment.dismiss();
			}
		} catch (Exception e) {
		}

	}
	public void removeCalendarDialog()
	{
		try {
			FragmentManager fm = getFragmentManager();
			DialogFragment existingFragment = (DialogFragment) fm
					.findFragmentByTag("dialog");
			if (existingFragment != null) {
				existingFragment.dismiss();
			}
		} catch (Exception e) {
		}

	}

    /**
     * Replaces any dialog under the "dialog" tag with a CalendarDialogFragment of the given type,
     * constructed with this fragment.
     */
    void showDialog(int type){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null)	ft.detach(prev);
		CalendarDialogFragment df = new CalendarDialogFragment(type,this);
		df.show(ft, "dialog");	
	}
	void showExportDialog(Bundle args){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null)	ft.detach(prev);
		ExportDialogFragment df = new ExportDialogFragment();
		df.setArguments(args);
		df.setTargetFragment(CalendarListingFragment.this,4000);//this is used to get callback in parent fragment(calendarlistfragment)
		df.show(ft, "dialog");
	}
	/**
	 * Same replacement, but the fragment is passed to show instead of the constructor; failures
	 * are printed and the dialog is skipped.
	 */
	void showOptionsDialogFromListing(int type){
		try{
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("dialog");
			if (prev != null)	ft.detach(prev);
			CalendarDialogFragment df = new CalendarDialogFragment(type,null);
			df.show(ft, "dialog", this);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Optional arguments are attached before the dialog is shown.
	 */
	void showCalendarDialog(int type,Bundle args){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null)	ft.detach(prev);
		CalendarDialogFragment df = new CalendarDialogFragment(type,null);
		if(args != null) df.setArguments(args);
		df.show(ft, "dialog", this);
	}

	/**
	 * Collects checked event ids in the adapter's current row order. Rows sharing an id each add
	 * it, so the list can hold the same id more than once.
	 */
	void generateSelectedList(){
		selectedList = new ArrayList<Long>();

			for (int i = 0; i < m_adapter.getCount(); i++) {

				if (m_adapter.bCheckedList.containsKey(m_adapter.getItemId(i)))
					selectedList.add(Long.valueOf(m_adapter.getItemId(i)));

			}
	}

    /*
	 * Select all events
	 */
	void selectAll(){
		for(int i = 0; i< m_adapter.getCount();i++){
			m_adapter.bCheckedList.put(m_adapter.getItemId(i), true);
		}
		m_adapter.notifyDataSetChanged(); mode.invalidate();
	}
	private ArrayList<Long> selectedList;
	/**
	 * Order matters: hideActionMode leaves edit mode without clearing bCheckedList, so
	 * generateSelectedList still sees the checks afterwards. The task then gets the selection,
	 * both event collections, the version and the share flag.
	 */
	void launchRestoreTask(boolean overwrite){
		hideActionMode();
		removeCalendarDialog();
		showDialog(6);
		generateSelectedList();
		
		if(isfromShare != null){
			// The shared and owner calls differ only in the share flag.
			restoreCalendarEventsTask = new RestoreCalendarEventsTask(this, activity, overwrite,
					selectedList,calendarEventList,strversion,isMyPhone,strSelectedDrivePath, eventid_arraylist,true,deviceIdbyServ);
		}else {
			restoreCalendarEventsTask = new RestoreCalendarEventsTask(this, activity, overwrite, selectedList, calendarEventList, strversion, isMyPhone, strSelectedDrivePath, eventid_arraylist, false, deviceIdbyServ);
		}

		if (Build.VERSION.SDK_INT >= 14)
			restoreCalendarEventsTask.executeOnExecutor(RestoreCalendarEventsTask.THREAD_POOL_EXECUTOR);
		else
			restoreCalendarEventsTask.execute();
		
	}
	/**
	 * Dismisses the progress dialog and, unless the activity is finishing, reports success with a
	 * toast.
	 */
	@Override
	public void onRestoreCalendarTaskCompleted() {
		removeCalendarDialog();
		if(!activity.isFinishing()) {
			Utility.showToast(activity.getApplicationContext(),activity.getResources().getString(R.string.SUCCESS_RESTORE_CALENDAR_EVENTS));
		}

	}
	void cancelRestoreCalendarEventsTask(){

		// Does nothing when no restore has been started.
		if(restoreCalendarEventsTask!=null){
			restoreCalendarEventsTask.cancel(true);
		}
	}
	/**
	 * called when selecting version from dropdown.(details fragment->file listfragment)
	 */
    public void fromVersion(String version){

		// Cancels both loading tasks, replaces the adapter with an empty one, which also drops any
		// checks, and hides the header before loading the chosen version; an empty version goes
		// through the existence check first.
		if (displaycalendarTask != null) {
			displaycalendarTask.cancel(true);
			displaycalendarTask = null;
		}
		if (fileExistTask != null) {
			fileExistTask.cancel(true);
			fileExistTask = null;
		}
		m_orders = new ArrayList<Object>();
		m_adapter= new OrderAdapter(activity, m_orders, OrderAdapter.NON_EDIT_MODE);
		backup_header.setVisibility(View.GONE);
		lv.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
		strversion = version;

		if(!version.equals("")) {
			displaycalendarTask = new DisplayCalendarTask(CalendarListingFragment.this);
			if (Build.VERSION.SDK_INT >= 14)
				displaycalendarTask.executeOnExecutor(DisplayCalendarTask.THREAD_POOL_EXECUTOR);
			else
				displaycalendarTask.execute();
		}else {
			fileExistTask = new FileExistTask(CalendarListingFragment.this);
			if (Build.VERSION.SDK_INT >= 14)
				fileExistTask.executeOnExecutor(FileExistTask.THREAD_POOL_EXECUTOR);
			else
				fileExistTask.execute();

		}


	}

	/**
	 * Keeps the last-modified time from the details task and shows it only when rows are already
	 * listed; a failed lookup leaves backup_time unchanged.
	 */
	public void onFileFolderDetailsTaskCompleted()
	{
		String strResult = fileFolderDetailsTask.getResult();
		
		if(strResult!=null && strResult.equalsIgnoreCase("SUCCESS"))
		{
			backup_time = fileFolderDetailsTask.getLmd();
			if(m_adapter.getCount()>0){
				showBackupTime(backup_time);
			}
		}
	}


	/**
	 * Any message shows the mount-storage toast; the fetch helpers send one when the calendar
	 * folder is not a directory.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Toast tst = Toast.makeText(activity, R.string.MOUNT_SDCARD, Toast.LENGTH_LONG);
			tst.show();

		}
	};

	/**
	 * Called from DisplayCalendarTask.onPostExecute. On "SUCCESS" rows are built, the header shows
	 * the shared count or backup time, and the menu and version button are enabled again. Any
	 * other result is mapped to a toast, with account errors clearing stored data, and the list
	 * shows the no-events text.
	 */
	private void onDisplayTaskCompleted(){
		String strTaskResult = displaycalendarTask.getResult();
		myProgressBar.setVisibility(View.GONE);
		if(strTaskResult != null && strTaskResult.equalsIgnoreCase("SUCCESS"))
		{
			getcalendarEventsList();
			if(isfromShare != null)
			{
				if(m_adapter.getCount()>0){
					backup_time_tv.setText(m_adapter.getCount()+getResources().getString(R.string.events_shared));
					backup_header.setVisibility(View.VISIBLE);
				}
			}
			showBackupTime(backup_time);
			myProgressBar.setVisibility(View.GONE);
			isMenuEnabled = true;
			getActivity().invalidateOptionsMenu();
			versionButton.setEnabled(true);
			versionButton.setClickable(true);
			if(isfromShare != null){
				versionButton.setVisibility(View.GONE);
			}
		}
		else{
			if (strTaskResult.equalsIgnoreCase("invalid username or password")|| strTaskResult.equalsIgnoreCase("INVALID PASSWORD")) {
				Utility.deleteAlldata(activity);
				Toast.makeText(activity.getApplicationContext(),
						R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT)
						.show();
			} else if (strTaskResult.equalsIgnoreCase("you are trying to access a canceled account."))
			{
				Utility.deleteAlldata(activity);
				Toast.makeText(activity.getApplicationContext(),
						R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT)
						.show();

			} else if (strTaskResult != null
					&& strTaskResult.indexOf("ACCOUNT IS BLOCKED") !=  -1){
				Utility.deleteAlldata(activity.getApplicationContext());
				Toast.makeText(activity.getApplicationContext(),
						R.string.account_blocked, Toast.LENGTH_SHORT).show();
			}
			else if(strTaskResult.indexOf("INVALID SERVER ADDRESS")!=-1)
			{
				getServerThreadCall();
			}
			else if(strTaskResult.indexOf("ACCOUNT NOT YET CONFIGURED")!=-1)
			{
				Utility.deleteAlldata(activity);
				Toast.makeText(activity.getApplicationContext(),R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
			}
			else if(strTaskResult.equalsIgnoreCase("AUTHENTICATION FAILED"))
			{
				Utility.deleteAlldata(activity);
				Utility.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			}
			else if(strTaskResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
				Utility.showLongToast(activity.getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if(strTaskResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))){
				Utility.showToast(activity.getApplicationContext(), getResources().getString(
						R.string.server_error_connection_msg));
			}
			else if(strTaskResult.equalsIgnoreCase("invalid path"))
			{
				// "invalid path" means no backup exists at the drive path and gets its own
				// message.
				Toast.makeText(activity.getApplicationContext(),R.string.ERROR_NO_CALENDAR_EVENTS_BACKEDUP, Toast.LENGTH_SHORT).show();
			}
			else{
					// Unrecognised non-empty texts are shown as they are.
					if(!strTaskResult.equals(""))
					Toast.makeText(activity.getApplicationContext(), strTaskResult, Toast.LENGTH_SHORT).show();
					
				}
			
			
			myProgressBar.setVisibility(View.GONE);
			getActivity().invalidateOptionsMenu();
			textEmpty.setText(R.string.ERROR_NO_CALENDAR_EVENTS);
			isMenuEnabled = false;
		// On this phone a running backup with an empty list shows backup-in-progress instead.
		if(isMyPhone)
		{
			backupInProgress = activity.getSharedPreferences("IDrivePrefFile", 0).getBoolean("backupProgressCalendar", backupInProgress);
			if(backupInProgress && m_adapter.getCount() == 0) {
				textEmpty.setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);
			}
			}
		}

	}

	@Override
	public void onClick(View v) {
		// The permission button opens this app's system settings page so storage access can be
		// granted there.
		if(v.getId() == R.id.permission_turn_on){
			Utility.startInstalledAppDetailsActivity(activity);
		}
	}


	public void callOnrestore() {
		// Needs at least one checked row. The dialog is posted to a new Handler on the current
		// thread, so it opens after the current callback finishes.
		if (m_adapter.bCheckedList.size() > 0){
			Handler handler = new Handler();
			handler.post(new Runnable(){
				public void run() {
					showOptionsDialogFromListing(2);
				}
			});
		}
		else
			Utility.showToast(activity.getApplicationContext(), getResources().getString(R.string.ERROR_CALENDAR_NOT_SELECTED));
	}

	/**
	 * Permission request result receiver
	 */

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The settings dialog's content is set before the outcome is known, so its text view and
		// button exist whichever branch runs.
		SharedPreferences.Editor prefsEditor = activity.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE).edit();
		dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
		TextView dialog_textView = (TextView) dialogForOpenSettings.findViewById(R.id.textView);

		// Only the first result is tested; a grant passes the result to the dispatcher.
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			CalendarListingFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
		}else if(PermissionUtils.shouldShowRequestPermissionRationale(activity,calendarPermissions)){
			// showRationale ends as the answer for the last permission in the request and is
			// stored as "isNeverAskAgain"; any true answer clears isNeverAskAgainPermission.
			for (String per : permissions) {
				showRationale = shouldShowRequestPermissionRationale(per);
				if (showRationale) {
					isNeverAskAgainPermission = false;
				}
			}
			prefsEditor.putBoolean("isNeverAskAgain", showRationale);
			prefsEditor.commit();
			// With the never-ask flag still set, the open-settings dialog is shown unless already
			// showing, worded for calendar access when WRITE_CALENDAR was requested; otherwise the
			// denial goes to the dispatcher.
			if (isNeverAskAgainPermission) {
				if (dialogForOpenSettings.isShowing())
					return;
				for (String permission : permissions) {
					if (Manifest.permission.WRITE_CALENDAR.equals(permission)) {
						dialog_textView.setText(R.string.permission_deny_calendar_rationale);
					}
				}
				Button button = (Button) dialogForOpenSettings.findViewById(R.id.button);
				button.setText(R.string.open_settings);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogForOpenSettings.dismiss();
						Utility.startInstalledAppDetailsActivity(activity);
					}
				});
				dialogForOpenSettings.show();
			} else {
				CalendarListingFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
			}
		} else {

			// Same handling when no rationale is due for the calendar permissions.
			for (String per : permissions) {
				showRationale = shouldShowRequestPermissionRationale(per);
				if (showRationale) {
					isNeverAskAgainPermission = false;
				}
			}
			prefsEditor.putBoolean("isNeverAskAgain", showRationale);
			prefsEditor.commit();
			if (isNeverAskAgainPermission) {
				if (dialogForOpenSettings.isShowing())
					return;
				for (String permission : permissions) {
					if (Manifest.permission.WRITE_CALENDAR.equals(permission)) {
						dialog_textView.setText(R.string.permission_deny_calendar_rationale);
					}
				}
				Button button = (Button) dialogForOpenSettings.findViewById(R.id.button);
				button.setText(R.string.open_settings);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogForOpenSettings.dismiss();
						Utility.startInstalledAppDetailsActivity(activity);
					}
				});
				dialogForOpenSettings.show();

			} else {
				CalendarListingFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
			}
		}

	}

	}
