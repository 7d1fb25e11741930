/*
 * Shows the contacts from a backed-up contacts.xml for this phone, another device or a share, and
 * lets the user restore, share or back them up. onCreateView reads the arguments and, if storage
 * permission is held, either starts FileExistTask, which asks the server whether contacts.xml
 * exists, or goes straight to DisplayContactTask when a version is given. DisplayContactTask
 * downloads and parses the XML into contactList and contactsToRestore. onDisplayTaskCompleted then
 * turns contactList into rows of name, id and index for OrderAdapter. Checked rows live in
 * bCheckedList, keyed by contact id, and must be copied into selection lists before the action
 * mode ends, because ending it clears them.
 */
package com.dordero.android.idriveonline.phone;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.ContactXMLParser;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import permissions.dispatcher.PermissionUtils;

import app.calendar.Contact;

/**
 * Besides being a list fragment, it receives completion callbacks from the restore, share and
 * file-details tasks and from the export dialog. It also acts as the cancel listener that stops
 * running tasks, and as the click listener for the permission button.
 */
public class MyContactListingFragment extends Fragment 
        implements RestoreContactsTask.RestoreCallback, ShareContactsTask.ShareContactsTaskInterface,
        ExportDialogFragment.ExportInterface, FileFolderDetailsTask.FileFolderDetailsTaskInterface,
        DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * Listener of the activity that is notified when a contact item is selected.
     */
	OnContactListItemSelectedListener _act;
	/**
	 * The action mode of multi-select. It is assigned in onCreateActionMode and set back to null
	 * in onDestroyActionMode, so a non-null value means checkboxes are showing. deSelectAll and
	 * selectAll call mode.invalidate() without a null check, so they rely on this.
	 */
	ActionMode mode;
	/**
	 * The host activity, cast in onAttach. OrderAdapter.notifyDataSetChanged passes it to
	 * invalidateOptionsMenu on every data change.
	 */
	ContactActivity act;
	/**
	 * The <code>Context</code> in which this fragment is attached.
	 */
	Context mContext;
	/**
	 * Root storage directory of the device.
	 */
	private File root = null;

	/**
	 * List of contacts.
	 */
	private ArrayList<ContactDetails> contactList = null;

	/**
	 * The contacts of the contacts.xml that contactList was read from, as the restore takes them;
	 * read before that file is deleted.
	 */
	ArrayList<Contact> contactsToRestore = new ArrayList<Contact>();

	/**
	 * Current selected drive name.
	 */
	private String strSelectedDriveName = "";

	/**
	 * Current selected drive path.
	 */
	private String strSelectedDrivePath = "";

	/**
	 * Device id from server
	 */
	private String deviceIdbyServ = "";

	/**
	 * Backup time of the current selected drive.
	 */
	private String backup_time = "";

	/**
	 * Non-null when the contacts are opened from a share.
	 */
	private String isfromShare = "";

	/**
	 * Selected items <code>boolean</code> list.
	 */
	private ArrayList<Boolean> selectedList;

	/**
	 * Async task that is used to share contacts from the selected drive.
	 */
	private ShareContactsTask shareContactsTask;

	/**
	 * Async task that is used to restore contacts to the phone.
	 */
	private RestoreContactsTask restoreContactsTask;
	

	/**
	 * Buffer for the server response.
	 */
	private ByteArrayOutputStream bout;

	/**
	 * Broadcast intent filter.
	 */
	private IntentFilter filter;

	/**
	 * Broadcast receiver for contact backup of this fragment.
	 */
	private ResponseReceiverForContacts receiver;

	/**
	 * Whether the contacts were shared by this user.
	 */
	private boolean fromSharedByme = false;

	/**
	 * Current drive is this phone or another device.
	 */
	private boolean isMyPhone = false;

	/**
	 * Selected contacts version to show contact details or restore the contacts.
	 */
	private String strversion = "";

	/**
	 * Decrypted encrypted value
	 */
	private String encValue = "";

	/**
	 * Progress bar shown while the contacts are loading.
	 */
	private ProgressBar myProgressBar = null;

	/**
	 * Filter field for search functionality.
	 * 
	 */
	public ClearableEditText filterField_contact = null;

	/**
	 * Contacts adapter that holds the backup contacts list of the current selected drive.
	 */
	private OrderAdapter m_adapter;

	/**
	 * Text view to show confirmation message if the contact list is empty.
	 */
	private TextView textEmpty = null;


	/**
	 * Text view for backup statistics
	 */
	private TextView backup_time_tv = null;


	/**
	 * Backup header for share contacts.
	 */
	private ViewGroup backup_header = null;

	/**
	 * Fetch contacts from the selected drive.
	 */
	public DisplayContactTask disContactTask = null;

	/**
	 * Check whether contact backup already has been done for the selected drive.
	 */
	public FileExistTask fileExistTask = null;

	/**
	 * Show latest modified date for contacts of the selected drive.
	 */
	public FileFolderDetailsTask fileFolderDetailsTask = null;

	/**
	 * Button for contact backup.
	 */
	private Button backupButton = null;

	/**
	 * Button for showing version listing for this fragment.
	 */
	private Button versionButton = null;

	/**
	 * Contact items adapter.
	 */
	private ArrayList<ArrayList<String>> m_orders = null;

	/**
	 * List view of the contact list.
	 */
	private ListView lv = null;

	/**
	 * Number of contacts as a decimal string, set by getOrders from contactList.size(), for
	 * example "42" for 42 contacts.
	 */
	String strTotalFiles = "0";
	/**
	 * Intent returned from the <code>ExportDialogFragment</code>.
	 */
	Intent imageReturnedIntent;
	/**
	 * Value of the RESTORE_STATUS response header.
	 */
	private String strRestoreStatus = null;

	/**
	 * Becomes true when the existence check succeeds, when a version is opened directly, or when a
	 * backup broadcast reports SUCCESS. It is false after a failed existence check.
	 * showVersionListing passes it on as "isbackedup".
	 */
	public Boolean isbackedup = false;

	/**
	 * Set in onAttach. It is used for the permission checks, the settings dialog, the app-settings
	 * launch and the preferences read in showBackupTime.
	 */
	private FragmentActivity oFragmentActivity = null;

	/**
	 * Manifest permission names as plain strings. The storage pair gates the whole listing in
	 * onCreateView, and the contacts pair gates restore.
	 */
	private final static String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	private final static String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
	private final static String READ_CONTACTS = "android.permission.READ_CONTACTS";
	private final static String WRITE_CONTACT_PERMISSION = "android.permission.WRITE_CONTACTS";

	/**
	 * Checked together with PermissionUtils.hasSelfPermissions; the check passes only if every
	 * entry is granted.
	 */
	private String[] storagePermissions = new String[]{WRITE_EXTERNAL_STORAGE,READ_EXTERNAL_STORAGE};

	/**
	 * Both contact permissions are needed for restore. onRequestPermissionsResult looks for
	 * WRITE_CONTACTS to choose the rationale text.
	 */
	private String[] contactsPermissions = new String[]{READ_CONTACTS,WRITE_CONTACT_PERMISSION};

	/**
	 * Holds the last answer of shouldShowRequestPermissionRationale. It is saved as
	 * "isNeverAskAgain" in the permission preferences and read back when Restore is tapped.
	 */
	private boolean showRationale = true;

	/**
	 * Set to true from the restore menu when no rationale is due and the saved flag is false. It
	 * is cleared as soon as any requested permission still allows a rationale. While it is true, a
	 * denied result opens the settings dialog instead of going to the dispatcher.
	 */
	private boolean isNeverAskAgainPermission = false;
	private Button permission_turn_on_button;

	/**
	 * Created in onCreateView once oFragmentActivity is set. onRequestPermissionsResult sets its
	 * content view again on each denial before filling it in.
	 */
	Dialog dialogForOpenSettings = null;

	/**
	 * Filters the contact list while the search text changes.
	 */
	private TextWatcher oTextWatcher = new TextWatcher() {
		// The filter runs asynchronously. ContactsFilter.publishResults swaps the adapter's list,
		// and setting the adapter on lv again makes the list rebind.
		@Override
		public void afterTextChanged(Editable s) {
			// The filter always reads the full m_orders list rather than the adapter's current
			// rows. So both narrowing and widening the text give the right result, and clearing
			// the text brings back every row.
			m_adapter.getFilter().filter(s);
			lv.setAdapter(m_adapter);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};


    /**
     * Factory method.
     * 
     * @param bundle the arguments
     * @return MyContactListingFragment
     */
	public static MyContactListingFragment getInstance(Bundle bundle) {
        // Arguments are read in onCreateView under the keys drivepath, device_id, drivename,
        // version, ismyphone, backup_time, isfromShare and fromSharedByme.
        MyContactListingFragment f = new MyContactListingFragment();
        f.setArguments(bundle);
        return f;
    }

	
	/**
	 * Instantiates a new my contact listing fragment.
	 */
	public MyContactListingFragment() {
		// Fragments need a public no-argument constructor because the framework recreates them by
		// reflection; the state comes only from the arguments set in getInstance.
		super();
	}
	
    @Override
   		public void onCreate(Bundle savedInstanceState) {
   			super.onCreate(savedInstanceState);
   		}

	/**
	 * Is action mode showing boolean.
	 * @return boolean
 	 */
	boolean isActionModeShowing() {
		// True from onCreateActionMode until onDestroyActionMode. The list click and long-click
		// handlers use it to decide between toggling a checkbox and opening a contact.
		return mode != null;
    }
	
    /**
     * Shows version dialog.
     * @param args the args
     */
   void showVersionDialog(Bundle args) {
	   
	   // If a VersionListingFragment is already tagged "dialog", the new instance replaces it only
	   // when the new instance's own dialog is showing. Otherwise the existing one stays. When
	   // nothing, or a different fragment, holds the tag, a fresh listing dialog is added under
	   // "dialog".
	   try
	   {
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        VersionListingFragment f = VersionListingFragment.newInstance(args);
        if (prev != null && prev instanceof VersionListingFragment) {
        	if (f.getDialog() != null && f.getDialog().isShowing()) 
        	{
        		getFragmentManager().beginTransaction().remove(f).commit();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(f, "dialog");
                ft.commit();
        	}
        }
        else
        {
        	f = VersionListingFragment.newInstance(args);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(f, "dialog");
            ft.commit();
        }
	   }
	   catch(IllegalStateException e)
	   {
		   e.printStackTrace();
	   }
    }
    
    /**
     * Shows export dialog.
     * @param bundle the bundle
     */
    void showExportDialog(Bundle bundle)
    {
    	// DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
        	ft.detach(prev);

        ExportDialogFragment fragment = new ExportDialogFragment();
        fragment.setArguments(bundle);
        // The export dialog gets a reference to this fragment through getTargetFragment. This
        // fragment implements ExportInterface, whose doSomethingWithReceivedIntent is the
        // receiving end; 4000 is only the request code stored with the target.
        fragment.setTargetFragment(this, 4000);
        fragment.show(ft, "dialog");
    }
    
    @Override
    public void doSomethingWithReceivedIntent(Intent imgRetrnIntent) {
    	
    	// The chooser is closed first. The chosen intent is then kept in imageReturnedIntent,
    	// because onShareContactTaskCompleted adds the vCard stream, subject and text to it once
    	// the share task has written the file.
    	removeExportDialog();
    	
    	imageReturnedIntent = imgRetrnIntent;
    	// For the one package name compared here, the intent is stored but no share task is
    	// started. Every other target goes on to launchShareTask.
    	if(!(imgRetrnIntent.getComponent().getPackageName().equalsIgnoreCase("com.dordero.android.idrivesync.sdcard")))
    	{
    		launchShareTask();
    	}
    }

    /**
     * Deselects all items in the list view.
     */
    private void deSelectAll() {
        // Clearing the map is enough to uncheck every row, since getView checks each row against
        // bCheckedList. mode.invalidate() runs onPrepareActionMode again, so the title drops to "0
        // selected".
        m_adapter.bCheckedList.clear();
        m_adapter.notifyDataSetChanged();
        mode.invalidate();
    }

	
	/**
	 * Search contacts based on the field value.
	 */

	public void searchContactsFromAdapter(String field) {
		// The same path as the text watcher. It lets the host activity push a search string, which
		// is matched case-insensitively against the row names.
		m_adapter.getFilter().filter(field);
		lv.setAdapter(m_adapter);
	}

	
	/**
	 * Async task to fetch contacts from the selected drive.
	 */
	public class DisplayContactTask extends AsyncTask<Uri, Void, Void> {
		/**
		 * "SUCCESS" when at least one contact was parsed. Otherwise it holds an error text from
		 * the server or the network layer, the no-internet string, or "" when the download worked
		 * but no contacts came out.
		 */
		private String strResult =  "";
		private MyContactListingFragment activity;
		private DisplayContactTask(MyContactListingFragment activity)
		{
			this.activity = activity;
		}
		
		public String getResult() {
			return strResult;
		}
		
		@Override
		protected void onPreExecute()
		{
			// The progress bar and the "fetching" text appear only when no rows are shown. The
			// backup broadcast receiver calls m_adapter.clear() before starting this task, so a
			// reload after a backup shows them as well.
			if(m_adapter.isEmpty())
			{
				activity.myProgressBar.setVisibility(View.VISIBLE);
				activity.textEmpty.setText(R.string.fetching_contacts);
				activity.backupButton.setEnabled(false);
				activity.versionButton.setEnabled(false);
			}
		}

		@Override
		protected Void doInBackground(Uri... uri) {
			// The source is chosen in this order. Any non-null isfromShare, which includes the
			// initial "" kept when there are no arguments, takes the share endpoint. Otherwise
			// this phone at the current or "latest" version uses the local contact folder, and
			// every other case uses the contact/other folder.
			if(Utility.isOnline1(mContext))
			{
				if(isfromShare != null)
				{
					strResult = fetchContactDetails_Share();
				}
				else
				{
					if(isMyPhone && strversion.equals(""))
						strResult = fetchContactDetails();  
					else if(isMyPhone && strversion.equals("latest"))
						strResult = fetchContactDetails();
					else
						strResult = fetchContactDetailsForOtherDevice();
				}
			}
			else
			{
				strResult = mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			// Runs on the UI thread. onDisplayTaskCompleted reads disContactTask.getResult(), so
			// disContactTask must still point at this task when it finishes.
			activity.textEmpty.setText("");
			activity.backupButton.setEnabled(true);
			if(isfromShare != null)
				activity.versionButton.setVisibility(View.GONE);
			notifyActivityTaskCompleted();
						
		}
		
		private void notifyActivityTaskCompleted() {
			if (null != this.activity) {
				this.activity.onDisplayTaskCompleted();
			}
		}

	}
	
	/**
	 * Async task to check whether the contact backup already done for this drive.
	 */
	public class FileExistTask extends AsyncTask<Uri, Void, Void> {
		/**
		 * "SUCCESS" only when the server lists contacts.xml for this path with a result of
		 * SUCCESS. Otherwise it holds the server's error message, a network error string, or ""
		 * when the path is not listed.
		 */
		private String strResult =  "";
		private MyContactListingFragment activity;
		private FileExistTask(MyContactListingFragment activity)
		{
			this.activity = activity;
		}
		
		public String getResult() {
			return strResult;
		}
		
		@Override
		protected void onPreExecute()
		{
			if(m_adapter.isEmpty())
			{
				activity.myProgressBar.setVisibility(View.VISIBLE);
				activity.textEmpty.setText(R.string.fetching_contacts);
				activity.backupButton.setEnabled(false);
				activity.versionButton.setEnabled(false);
			}
		}

		@Override
		protected Void doInBackground(Uri... uri) {
			// Shared contacts are checked with the share cookie and the path drivepath plus
			// drivename. Everything else is checked with the stored username, password and private
			// key, using drivepath alone.
			if(Utility.isOnline1(mContext))
			{
				if(isfromShare != null)
				{
					strResult = whetherFileExists_Share();
				}
				else
				{
					strResult = whetherFileExists();
				}
			}
			else
			{
				strResult = mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			activity.textEmpty.setText("");
			activity.backupButton.setEnabled(true);
			if(isfromShare != null)
				activity.versionButton.setVisibility(View.GONE);
			// onFileExistTaskCompleted reads fileExistTask.getResult(). If the check succeeded, it
			// goes on to start DisplayContactTask.
			notifyActivityTaskCompleted();
		}
		
		private void notifyActivityTaskCompleted() {
			if (null != this.activity) {
				this.activity.onFileExistTaskCompleted();
			}
		}

	}

	/**
	 * Handles view creation.
	 * 
	 * @param inflater
	 *            the inflater
	 * @param container
	 *            the container
	 * @param savedInstanceState
	 *            the saved instance state
	 * @return the view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle  bundle = this.getArguments();

		// The app's preferences file supplies the sync flag, the stored encryption password and,
		// later, the credentials and server names used for the downloads.
		SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);
		contactList = new ArrayList<ContactDetails>();
		strSyncEnabled = getActivity().getSharedPreferences("IDrivePrefFile", 0).getString("syncEnabled", strSyncEnabled);
		
		if(bundle != null)
		{
			strSelectedDrivePath = bundle.getString("drivepath");
			deviceIdbyServ = bundle.getString("device_id", "");
			strSelectedDriveName = bundle.getString("drivename");
			strversion = bundle.getString("version");
			// Falls back to the field's current value, false, when the argument is missing. It
			// picks the layout, the local cache folder and how the backup time is stored.
			isMyPhone = bundle.getBoolean("ismyphone", isMyPhone); 
			backup_time = bundle.getString("backup_time");
			isfromShare = bundle.getString("isfromShare");
			fromSharedByme = bundle.getBoolean("fromSharedByme",false);
			
		}
		View v;
			// Only this phone's layout gets a working backup click handler. It first checks that
			// the device contact store has at least one live raw contact. The other-device layout
			// disables the button.
			if(isMyPhone)
			{
		        v = inflater.inflate(R.layout.contact, container, false);
				backupButton = (Button) v.findViewById(R.id.id_backup);
				backupButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (MyContactListingFragment.checkContactsExist(v.getContext()))
							backupContacts();
						else
							Utility.showToast(v.getContext(),mContext.getResources().getString(R.string.ERROR_ADDR_EMPTY));
					}
		    	});
				backupButton.setEnabled(true);
			}
			else
			{
				v = inflater.inflate(R.layout.contactotherdevice, container, false);
				backupButton = (Button) v.findViewById(R.id.id_backup);
				backupButton.setEnabled(false);
			}

		// The backup button is hidden in both layouts right after being set up. Any later use of
		// it depends on another place making it visible.
		backupButton.setVisibility(View.GONE);

		bottomBar=(ViewGroup)v.findViewById(R.id.id_uploadbottom);

		// A missing "version" argument gives null. It is turned into "" because later code calls
		// equals on strversion without a null check, and "" means the current backup.
		if(strversion == null)
			strversion = "";
		String encpassword = pref.getString("encpassword", "");

		encValue = encpassword;
		// The stored private key is decrypted only when one is present; an absent or empty value
		// stays as it is.
		if (encValue != null && !encValue.equalsIgnoreCase("")) {
			encValue = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), encValue);
		}
		myProgressBar = (ProgressBar) v.findViewById(R.id.title_progress_bar);
		
		filterField_contact = (ClearableEditText) v.findViewById(R.id.filterField);
		filterField_contact.addTextWatcher(oTextWatcher);
		// The search field starts hidden. The version button hides it again and empties it before
		// opening the version list.
		filterField_contact.setVisibility(View.GONE);
		
		textEmpty = (TextView) v.findViewById(R.id.empty);
		versionButton = (Button) v.findViewById(R.id.id_version);

		backup_time_tv = (TextView) v.findViewById(R.id.id_backup_time_contact);
		backup_header = (ViewGroup) v.findViewById(R.id.id_backup_header_contact);
		// The header stays hidden until showBackupTime or a share count fills backup_time_tv.
		backup_header.setVisibility(View.GONE);

		if(isfromShare != null)
			versionButton.setVisibility(View.GONE);

		// Disabled until onDisplayTaskCompleted sees SUCCESS for a non-shared listing. This keeps
		// the version list from opening before a backup is known to exist.
		versionButton.setEnabled(false);
		versionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				filterField_contact.setVisibility(View.GONE);
				// Emptying the text fires the watcher. The watcher filters with "", which puts the
				// full m_orders list back before the dialog opens.
				filterField_contact.setText("");
				showVersionListing();
			}
    	});
		
		if(strSelectedDriveName == null || strSelectedDriveName.equals(""))
			strSelectedDriveName = "";
		
		// The adapter starts on an empty list. getOrders later builds a new m_orders and hands it
		// over with setList.
		m_orders = new ArrayList<ArrayList<String>>();
 		this.m_adapter = new OrderAdapter(getActivity(), m_orders,OrderAdapter.NON_EDIT_MODE);
 		lv = (ListView) v.findViewById(R.id.mylist);
 		lv.setAdapter(m_adapter);
 		m_adapter.notifyDataSetChanged();
 		
 		lv.setTextFilterEnabled(true);
 		lv.setItemsCanFocus(true);
 		lv.setFastScrollEnabled(true);
 		dialogForOpenSettings=new Dialog(oFragmentActivity);
 	
		// The long-click checks isActionModeShowing a second time after setEditMode. A row is
		// toggled only if the action mode really started, so mode is non-null when invalidate is
		// called.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
				
				CheckBox checkboxRow = (CheckBox)view.findViewById(R.id.checkBox1); 

				if(isActionModeShowing()) //if already in action mode then will toggle the checkbox
				{
					if(checkboxRow.isChecked())
					{
						// The id is the row's parsed contact id from getItemId, not its position.
						// Checks therefore stay with the same contact when filtering changes which
						// row it is in.
						m_adapter.bCheckedList.remove(id);
						checkboxRow.setChecked(false);
					}
					else
					{
						m_adapter.bCheckedList.put(id, true);
						checkboxRow.setChecked(true);
					}
					mode.invalidate();
					return true;
				}
				else
				{
					setEditMode();
					//In case if no items found show no menu is triggered, 
					//Hence, added to avoid no menu crash
					if(isActionModeShowing())
					{
						if(checkboxRow.isChecked())
						{
							m_adapter.bCheckedList.remove(id);
							checkboxRow.setChecked(false);
						}
						else
						{
							m_adapter.bCheckedList.put(id, true);
							checkboxRow.setChecked(true);
						}
						mode.invalidate();
					}
				}
				// Returning true consumes the long press, so the normal item click does not also
				// fire on release.
				return true;
			}
		});	
	
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) 
			{
				if(isActionModeShowing())
				{
					CheckBox checkboxRow = (CheckBox)view.findViewById(R.id.checkBox1);
					
					if(checkboxRow.isChecked()){
						
						m_adapter.bCheckedList.remove(id);
						checkboxRow.setChecked(false);
					}
					else{
						m_adapter.bCheckedList.put(id, true);
						checkboxRow.setChecked(true);
					}
					mode.invalidate();
					
				}
				else
				{
					if(_act!=null)
					{
						getActivity().getSupportFragmentManager().findFragmentById(R.id.id_contactdetailfragment);
						// call detail fragment from here
						ArrayList<String> orderList = m_adapter.getList().get(position);
						if(isfromShare != null)
							_act.onContactListItemSelected(contactList.get(Integer.parseInt(orderList.get(2))), strversion, isMyPhone, strSelectedDrivePath,true,deviceIdbyServ);
						else
							_act.onContactListItemSelected(contactList.get(Integer.parseInt(orderList.get(2))), strversion, isMyPhone, strSelectedDrivePath,false,deviceIdbyServ);
					}
				}
			}
		});
		
		// Only shows the backup line when rows already exist. The adapter was just built empty, so
		// in practice the time is shown later by the task completion handlers.
		if(m_adapter.getCount() > 0)
			showBackupTime(backup_time);

		permission_turn_on_button = (Button)v.findViewById(R.id.permission_turn_on);
		permission_turn_on_button.setVisibility(View.GONE);

		// This fragment's onClick handles only this button, opening the app's details screen in
		// system settings so the user can grant storage.
		permission_turn_on_button.setOnClickListener(this);
			//Broadcast receiver
		filter = new IntentFilter(ResponseReceiverForContacts.ACTION_RESP);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new ResponseReceiverForContacts();
        getActivity().registerReceiver(receiver, filter);


		// Without both storage permissions nothing is fetched. The list area shows a permission
		// message and the button to open settings, and the version button is hidden.
		if(!PermissionUtils.hasSelfPermissions(oFragmentActivity,storagePermissions))
		{
			myProgressBar.setVisibility(View.GONE);
			textEmpty.setTextSize(15);
			textEmpty.setTypeface(null,Typeface.NORMAL);
			textEmpty.setText(mContext.getResources().getString(R.string.no_permission_contacts));
			versionButton.setVisibility(View.GONE);
			permission_turn_on_button.setVisibility(View.VISIBLE);
		}

		else
		{

			myProgressBar.setVisibility(View.VISIBLE);
			textEmpty.setTextSize(18);
			textEmpty.setTypeface(null,Typeface.BOLD);
			textEmpty.setText("");
			versionButton.setVisibility(View.VISIBLE);
			permission_turn_on_button.setVisibility(View.GONE);

			// A given version is loaded at once. Without one, the server is first asked whether a
			// contacts.xml backup exists for the drive.
			if(!strversion.equals(""))
			{
				callDisplayContactTask();
			}
			else
			{
				callFileExistTask();
			}

		}

		return v;
	}




	/**
	 * Returns true if the device contact provider has at least one raw contact with DELETED = 0.
	 * The cursor is closed on every path, and a null cursor counts as no contacts.
	 */
	public static boolean checkContactsExist(Context context) {
		boolean hasContacts = false;
		Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI;
		String[] rawContactProjection = new String[] { ContactsContract.RawContacts._ID,
				ContactsContract.RawContacts.CONTACT_ID };
		String rawContactSelection = ContactsContract.RawContacts.DELETED + "=0";
		final ContentResolver contentResolver = context.getContentResolver();
		final Cursor rawContactCursor = contentResolver.query(rawContactUri, rawContactProjection,
				rawContactSelection, null, null);
		if (rawContactCursor != null && rawContactCursor.getCount() > 0 && rawContactCursor.moveToFirst()) {
			hasContacts = true;
        }
		if (rawContactCursor != null)
			rawContactCursor.close();
		return hasContacts;
	}

    /**
     * Fetches the last modified date of a file.
     */
	void getLMDforPath()
	{
		// Runs only while no backup time is known. For shares it shows the count of contacts
		// shared. Otherwise it asks FileFolderDetailsTask for the last-modified time of
		// drivepath/contacts.xml, and the answer arrives in onFileFolderDetailsTaskCompleted.
		if(backup_time == null)
		{
			if(isfromShare != null)
			{
				if(m_adapter.getCount() > 0)
				{
					// Called from onFileExistTaskCompleted before the display task has filled the
					// list. At that point the count can still be 0, and then the share header
					// stays hidden here.
					backup_time_tv.setText(m_adapter.getCount() + mContext.getResources().getString(R.string.contacts_shared));
					backup_header.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				fileFolderDetailsTask = new FileFolderDetailsTask(getActivity().getApplicationContext(),this, deviceIdbyServ);
				// The path is built the same way the existence check builds it for a non-shared
				// drive.
				fileFolderDetailsTask.setPath(strSelectedDrivePath+"/contacts.xml");
				if (Build.VERSION.SDK_INT >= 14)
					fileFolderDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				else
					fileFolderDetailsTask.execute(new Void[0]);
			}
		}
	}

    /**
     * Handles view destroy.
     */
	@Override
	public void onDestroyView() {
		// Both fetch tasks are cancelled and dropped, so their completion handlers do not touch
		// views that are being destroyed.
		if(disContactTask != null){
			disContactTask.cancel(true);
			disContactTask=null;
		}
		if(fileExistTask != null){
			fileExistTask.cancel(true);
			fileExistTask=null;
		}
        super.onDestroyView();
		
        // Pairs with the registerReceiver call in onCreateView. Calling this without that
        // registration would throw.
        getActivity().unregisterReceiver(receiver);
    }


    /**
     * Backup the contacts. It starts the background <code>MyContactService</code>
     *
     */
    protected void backupContacts() {
		
		
		// The "isbackup" flag is written with commit, synchronously, before the service starts.
		SharedPreferences prefs = getActivity().getSharedPreferences("IDrivePrefFile", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isbackup", true);
		editor.commit();
		
		Intent intent = new Intent(getActivity(),MyContactService.class);

		ArrayList<Object> items=new ArrayList<Object>();
		// One entry per upload: the local path, the file name after the last '/', the target
		// folder with a trailing '/', and the action "backup". For example "/x/y/c.vcf" gives
		// "c.vcf". The receiver later compares the reported path with drivepath plus "/" in the
		// same form.
		String[] array ={strFileLocalPath,strFileLocalPath.substring(strFileLocalPath.lastIndexOf("/")+1),strSelectedDrivePath +"/","backup" };
		items.add(array);
		Bundle b=new Bundle();
		ParcelList pl=new ParcelList();
		pl.setList(items);
		b.putParcelable("filelist", pl);
		intent.putExtras(b);
		// The count is sent as a string, "1" here, because items always holds the single array
		// built above.
		intent.putExtra("uploadfilecount", Integer.toString(items.size()));
		getActivity().startService(intent);
	}
	
	/**
	 * Handle the actions for the contact backup done.
	 *
	 */
	public class ResponseReceiverForContacts extends BroadcastReceiver
	{  
		/**
		 * Must match the action the backup service broadcasts. It is used with CATEGORY_DEFAULT in
		 * the filter built in onCreateView.
		 */
		public static final String ACTION_RESP = "com.dordero.intent.action.idrive_contact_backup";

		@Override
		public void onReceive(Context context, Intent intent) {
			String strFileResult=intent.getStringExtra("uploadresult");
			String uploadresult=intent.getStringExtra("uploadresult");
			String uploadfilepath = intent.getStringExtra("uploadfilepath");
			
			// The broadcast must carry "uploadresult". A SUCCESS for this drive's folder reloads
			// the list; any other result only changes the empty-list message, and only when no
			// rows are shown.
			if(uploadresult.equalsIgnoreCase("SUCCESS"))
				{
				
				isbackedup = true;
				if(uploadfilepath.equalsIgnoreCase(strSelectedDrivePath+"/"))
					{
						m_adapter.clear();
						// backup_time is set to null so that showBackupTime, after the reload,
						// takes the saved "backupTime" preference instead of the old argument
						// value.
						backup_time = null;
						
						disContactTask = new DisplayContactTask(MyContactListingFragment.this);
						if (Build.VERSION.SDK_INT >= 14)
						disContactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[0]);
						else
						disContactTask.execute(new Uri[0]);
					}
				}
			else
			{
				if(m_adapter.getCount() == 0)
					textEmpty.setText(R.string.ERROR_NO_CONTACT);
			}
			
		}
	}
	

	/**
	 * Shows version listing.
	 */
	void showVersionListing()
	{
		// Uses the same keys that onCreateView reads. The version dialog can therefore open this
		// fragment again for a chosen version with the same drive, device and phone flag.
		Bundle bundle= new Bundle();
		bundle.putString("drivepath", strSelectedDrivePath);
		bundle.putString("device_id", deviceIdbyServ);
		bundle.putString("drivename", strSelectedDriveName);
		bundle.putBoolean("ismyphone", isMyPhone);
		bundle.putBoolean("isbackedup", isbackedup);
		showVersionDialog(bundle);
	}
	
	/**
	 * Local path of the file handed to the backup service in backupContacts.
	 */
	private String strFileLocalPath="";
	private String strSyncEnabled = "";

	/**
	 * Read from the "backupProgressContact" preference. When it is true and no rows exist, the
	 * empty text says a backup is running instead of "no contacts".
	 */
	private boolean backupInProgress = false;

    /**
     * Sets the edit mode for this fragment.
     */
	void setEditMode() {
		// setMode also clears all checks, so every edit session starts with nothing selected.
		// startActionMode leads to onCreateActionMode, which stores mode.
		m_adapter.setMode(OrderAdapter.EDIT_MODE);
		bottomBar.setVisibility(View.GONE); // hide bottom bar
		m_adapter.notifyDataSetChanged();
		getActivity().startActionMode(acCallback);//starts the action mode
    }

    /**
     * Sets the non edit mode for this fragment.
     */
	void setNonEditMode() {
		// Called from onDestroyActionMode. setMode clears bCheckedList here, so selections must be
		// read before the action mode finishes.
		m_adapter.setMode(OrderAdapter.NON_EDIT_MODE);
		bottomBar.setVisibility(View.VISIBLE); // show bottom bar
		m_adapter.notifyDataSetChanged();
    }
	
	/**
	 * Rows are three-string lists: display name, contact id, and index into contactList. items is
	 * either the full m_orders list or a filtered list produced by ContactsFilter.
	 */
	private class OrderAdapter extends BaseAdapter implements Filterable
	{
		private LayoutInflater inflater;
		static final int NON_EDIT_MODE=0;
		static final int EDIT_MODE=1;
		int _mode;
		/**
		 * Keys are row ids from getItemId; a present key means checked and the Boolean value is
		 * not read. Its size is the count shown in the action-mode title.
		 */
		HashMap<Long,Boolean> bCheckedList;
		
		@Override
		public Filter getFilter() {
			return contactsFilter;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Every data change also refreshes the activity's options menu, so menu items that
			// depend on the list are rebuilt.
			ActivityCompat.invalidateOptionsMenu(act);
		}
		

		   /**
		    * items can be the same object as m_orders, because getOrders passes m_orders to
		    * setList. In that case clearing here also empties the filter's source list.
		    */
		   void clear() {
	   		items.clear();
	   		bCheckedList.clear();
	   		notifyDataSetChanged();
	   	}
	   	boolean isItEditMode()
	   	{
	   		return _mode==EDIT_MODE;
	   	}
		
		/**
		 * Switching modes always clears the checked set, in both directions.
		 */
		void setMode(int mode)
		{
			_mode=mode;
			bCheckedList.clear();
		}
		
		private ArrayList<ArrayList<String>> items;
		public OrderAdapter(Context context, ArrayList<ArrayList<String>> items,int mode) {
			this.setList(items);
			
			_mode=mode;
			bCheckedList=new HashMap<Long,Boolean>();
			// Uses getActivity(), so the adapter can only be built while the fragment is attached.
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		}
        public int getCount() {
           
            return items.size();
        }
        /**
		 * @see android.widget.Adapter#getView(int, View, ViewGroup)
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView;
			
			ViewHolder viewHolder = new ViewHolder();
			rowView = inflater.inflate(R.layout.contactdata, null);
			// configure view holder
			viewHolder.listText = (TextView) rowView.findViewById(R.id.listdata);
			viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.checkBox1);
			rowView.setTag(viewHolder);
			
			ArrayList curItems = (ArrayList) getItem(position);
			// fill data
			if (items != null && items.size() > 0) 
			{
				String sourceString = curItems.get(0).toString();
				viewHolder.listText.clearComposingText();
				
				viewHolder.listText.setTextKeepState(sourceString);
			}
			
			
		if(isItEditMode())
		{
			viewHolder.checkBox.setVisibility(View.VISIBLE);
			viewHolder.checkBox.setChecked(bCheckedList.containsKey(getItemId(position)));
		}
		else
		{
			viewHolder.checkBox.setVisibility(View.GONE);
		}

			
			return rowView;
		}
	
		

		ArrayList<ArrayList<String>> getList() {
        return items;
    }
	
        
        void setList(ArrayList<ArrayList<String>> list) {
        items = list;
    }
        public Object getItem(int position) {
            
            return items.get(position);
        }
        /**
         * Column 1 is parsed as a long. A null or non-numeric value gives 0, so such rows share id
         * 0 and check or uncheck together. For example, ids "12" and "abc" map to 12 and 0.
         */
        public long getItemId(int position) {
            long id = 0;
            ArrayList<String> arrayList = (ArrayList<String>) getItem(position);
            String pos = arrayList.get(1);
            if (pos != null) {
                try {
                    id = Long.parseLong(pos);
                } catch (NumberFormatException e) {}
            }
            return id;
        }
    
	/**
	 * One filter instance per adapter. getFilter always returns it, so both search paths share it.
	 */
	ContactsFilter contactsFilter =new ContactsFilter();
	}
	
	/**
	 * Filtering runs on a worker thread of the Filter class, and publishResults runs on the UI
	 * thread. The source is always the field m_orders, never the adapter's current list.
	 */
	private class ContactsFilter extends Filter 
	{

	        @Override
	        protected FilterResults performFiltering(CharSequence constraint) 
	        {
	        	String pattern=constraint.toString();

	        	//Initiate our results object
	            FilterResults results = new FilterResults();
	            
	            final ArrayList<ArrayList<String>> matchValues = new ArrayList<ArrayList<String>>();

	            //no list yet, return it as it is
	            if(m_orders == null)
	            {
	            	results.values = m_orders;
	            	return results; 
	            }
	           //if no filter constraint is given just return the original result
	            else if(pattern.trim().equals(""))  
	            { 
	            	results.values = m_orders; 
	            } 
	            else  
	            { 
	                // We perform filtering operation
	                for (int i = 0; i < m_orders.size(); i++)
	                {
	                	String strName = "";
	                	ArrayList<String> dataNames = m_orders.get(i);
	                	strName = dataNames.get(0);

	                    // Case-insensitive substring match on the name column. For example "jo"
	                    // matches "John Smith" and "Major Tom", but not "Ann".
	                    if (strName.toLowerCase().contains(pattern.toLowerCase())) 
	                    {
	                    	matchValues.add(dataNames);
	                    }
	                }
	                //Set values
	                results.values = matchValues; 
	               
	            }
	            return results; 
	        }
	        //Now we have to inform the adapter about the new list filtered
	       @Override
	        protected void publishResults(CharSequence constraint, FilterResults results)
	        {
	        	// Results are null only when m_orders was null. Otherwise the adapter switches to
	        	// the matched list, and an empty match shows the "no contacts found" text.
	        	if(results!=null && results.values!=null){
	        		final ArrayList<ArrayList<String>> items = (ArrayList<ArrayList<String>>) results.values;
	        		m_adapter.setList(items);
		            m_adapter.notifyDataSetChanged();
		            if(items.size() < 1)
		                textEmpty.setText(R.string.no_contacts_found);
		            else
		            	textEmpty.setText("");
	        	}
	        	else{
	        		textEmpty.setText(R.string.no_contacts_found);
	        	}
	            
	        }

	    }
	
	
	
	
	/**
	 * The Class ViewHolder.
	 * 
	 * 
	 */
	private static class ViewHolder {

		/** The list text. */
		TextView listText;		
		/** The check box. */
		CheckBox checkBox;
	}

   /**
    * With a null result, the saved "backupTime" is shown only for this phone at the current
    * version. With a result, the line reads count, label, then the first space-separated token,
    * and the full value is saved under "backupTime" or "backupTimeForOtherDevice" when no version
    * is selected.
    */
   void showBackupTime(String result)
   {

	   SharedPreferences prefs = oFragmentActivity.getSharedPreferences("IDrivePrefFile", 0);
	   String arrLastUpdatedTime = null;
	   if(result == null)
	   {
		   String lastupdatated = prefs.getString("backupTime", "");
		   if(isMyPhone && strversion.equals("") && !lastupdatated.equals(""))
		   {
			   StringTokenizer lastUpdated = new StringTokenizer(lastupdatated);
			   // Only the first token is shown. For example, a stored value "A B" displays "A".
			   String lastUpdatedDate = lastUpdated.nextToken();

			   backup_time_tv.setText(m_adapter.getCount() + mContext.getResources().getString(R.string.contact_backedup_date) + lastUpdatedDate);
			   backup_header.setVisibility(View.VISIBLE);
		   }
	   }
	   else
	   {
		   arrLastUpdatedTime = new StringTokenizer(result).nextToken();
		   backup_time_tv.setText(m_adapter.getCount() + mContext.getResources().getString(R.string.contact_backedup_date) + arrLastUpdatedTime);
		   backup_header.setVisibility(View.VISIBLE);

		   if(isMyPhone && strversion.equals(""))
		   {
			   SharedPreferences.Editor editor = prefs.edit();
			   editor.putString("backupTime", result);
			   editor.commit();
		   }
		   if(!isMyPhone && strversion.equals(""))
		   {
			   SharedPreferences.Editor editor = prefs.edit();
			   editor.putString("backupTimeForOtherDevice", result);
			   editor.commit();
		   }
	   }

   }
   
   /**
    * Runs on the UI thread after DisplayContactTask. On SUCCESS it builds the rows and shows the
    * count header. Otherwise it maps the server or network message to a toast and shows the
    * empty-list text.
    */
   private void onDisplayTaskCompleted()
	{
    	String strResult = disContactTask.getResult();
		myProgressBar.setVisibility(View.INVISIBLE);
    	if(strResult != null && strResult.equalsIgnoreCase("SUCCESS"))
    	{
    	if(isfromShare != null)
			versionButton.setVisibility(View.GONE);
		else
		{
			versionButton.setEnabled(true);
			versionButton.setClickable(true);
		}
			
		// Rows are built from contactList before any count is displayed, because the header texts
		// use m_adapter.getCount().
		getOrders();
		if(isfromShare != null)
		{
			if(m_adapter.getCount() > 0)
			{
				backup_time_tv.setText(m_adapter.getCount() + mContext.getResources().getString(R.string.contacts_shared));
				backup_header.setVisibility(View.VISIBLE);
			}
		}
		// For shares this can replace the "shared" header with the backup-time line whenever
		// backup_time is not null.
		showBackupTime(backup_time);
		
		myProgressBar.setVisibility(View.GONE);
    	}
    	else // not equal to success
    	{
			myProgressBar.setVisibility(View.INVISIBLE);
    		// The credential and account errors clear all stored data through
    		// Utility.deleteAlldata before the toast. An invalid server address starts a
    		// background lookup of the server address instead.
    		if(strResult.equalsIgnoreCase("invalid username or password") || strResult.equalsIgnoreCase("INVALID PASSWORD"))
    		{
    			Utility.deleteAlldata(getActivity());
    			Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
    		}
    		else if (strResult.equalsIgnoreCase("you are trying to access a canceled account."))
	    	{
    			Utility.deleteAlldata(getActivity());
    			Toast.makeText(getActivity().getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
	    	}
	    	else if (strResult != null && strResult.indexOf("ACCOUNT IS BLOCKED")!= -1)
	    	{
	    		Utility.deleteAlldata(getActivity());
	    		Toast.makeText(getActivity().getApplicationContext(), R.string.account_blocked, Toast.LENGTH_SHORT).show();
	    	}
    		else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {
				// fetch the server address again
				getServerThreadCall();
			}           
			else if (strResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				Utility.deleteAlldata(getActivity());
				Toast.makeText(getActivity().getApplicationContext(), R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
			}
			else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.deleteAlldata(getActivity());
				Utility.showToast(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			}
			else if (strResult.indexOf("Your account is temporarily unavailable") != -1) {
				Utility.showToast(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			}
			else if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE"))

			{
				Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
    			
    		}
    		else if (strResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg)))
			{
				Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.server_error_connection_msg));
    			
    		}
    		else
    		{
				// "invalid path" means no contacts backup exists at this path. Other unmatched
				// non-empty messages are shown to the user as they are.
				if (strResult.equalsIgnoreCase("invalid path"))
					Toast.makeText(getActivity().getApplicationContext(), R.string.NO_CONTACTS_BACKEDUP, Toast.LENGTH_SHORT).show();
				else if (!strResult.equals(""))
					Utility.showToast(getActivity().getApplicationContext(), strResult);
			}

			myProgressBar.setVisibility(View.GONE);
			getActivity().invalidateOptionsMenu();
			textEmpty.setText(R.string.ERROR_NO_CONTACT);

			// For this phone, a backup still running takes precedence over the no-contact text,
			// but only while the list is empty.
			if (isMyPhone) {
				backupInProgress = getActivity().getSharedPreferences("IDrivePrefFile", 0)
						.getBoolean("backupProgressContact", backupInProgress);
				if (backupInProgress) {
					if (m_adapter.getCount() == 0) {
						textEmpty.setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);
					}
				}
			}
    	} //End of not equal to success
		
	}
   
	private void callFileExistTask()
	{
		// The completion handler reads fileExistTask, so the field is set before the task starts.
		fileExistTask = new FileExistTask(this);
		if (Build.VERSION.SDK_INT >= 14)
    	{
        	fileExistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[0]);
    	}
        else
        {
        	fileExistTask.execute(new Uri[0]);
        }
	}
	
	private void callDisplayContactTask()
	{
		// A given version is taken to mean a backup exists, so the flag is set without the
		// existence check.
		isbackedup = true;
		disContactTask = new DisplayContactTask(this);
   		if(Build.VERSION.SDK_INT >= 14)
    		disContactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[0]);
    	else
    		disContactTask.execute(new Uri[0]);
	}

	@Override
	public void onClick(View view) {

		if(view.getId()== R.id.permission_turn_on)
		{
			Utility.startInstalledAppDetailsActivity(oFragmentActivity);

		}



	}

    /**
     * Shows options listing.
     *
     */
	public void callOnrestore()
	{
		// A restore needs at least one checked row. The options dialog (type 2) is posted to a
		// Handler on the current thread's looper, so it opens after the current menu callback has
		// returned.
		if (m_adapter.bCheckedList.size()>0)
		{
			Handler myHandler = new Handler();
			myHandler.post(new Runnable() {
			     @Override
			     public void run() {
						   showOptionsDialogFromListing(2);
					 }
			});
		}
		else
		{
			Utility.showToast(getActivity().getApplicationContext(),mContext.getResources().getString(R.string.ERROR_CONTACT_NOT_SELECTED));
		}
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// A local copy of the field, holding the application context from onAttach.
		Context mContext = this.mContext;

		SharedPreferences Premission_pref =mContext.getSharedPreferences("IDrivePremissionFile", 0);
		SharedPreferences.Editor prefs_premission=Premission_pref.edit();

		// Setting the layout again inflates fresh views, so findViewById below returns the current
		// TextView and button for this showing.
		dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);

		TextView textRationale=(TextView)dialogForOpenSettings.findViewById(R.id.textView);

		// Only the first grant result is looked at; if it is granted, the dispatcher handles the
		// request.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			MyContactListingFragmentPermissionsDispatcher.onRequestPermissionsResult(this,requestCode,grantResults);

		}
		else {

			if (PermissionUtils.shouldShowRequestPermissionRationale(oFragmentActivity, contactsPermissions))
			{
				for (String permission :permissions) {
					// The assignment inside the if is deliberate. It stores each permission's
					// answer, so after the loop showRationale holds the answer for the last
					// permission, and any true answer clears the never-ask flag. For example,
					// answers false then true leave showRationale true and the flag false.
					if(showRationale = shouldShowRequestPermissionRationale(permission))
					{
						isNeverAskAgainPermission=false;
					}

				}
				prefs_premission.putBoolean("isNeverAskAgain",showRationale);
				prefs_premission.commit();
				// Still set after the loop means no requested permission allows a rationale. The
				// app then offers the settings screen once, without stacking a second dialog on an
				// open one.
				if (isNeverAskAgainPermission) {
					if (dialogForOpenSettings.isShowing()) return;
					for (String permission : permissions) {
						// The contacts rationale text is set only when WRITE_CONTACTS was among
						// the requested permissions; otherwise the layout's own text stays.
						if (WRITE_CONTACT_PERMISSION.equals(permission)) {
							textRationale.setText(R.string.permission_deny_contacts_rationale);
						}

					}
					Button open_settings_button = (Button) dialogForOpenSettings.findViewById(R.id.button);
					open_settings_button.setText(R.string.open_settings);
					open_settings_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialogForOpenSettings.dismiss();
							Utility.startInstalledAppDetailsActivity(oFragmentActivity);

						}
					});
					dialogForOpenSettings.show();

				} else {

					MyContactListingFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);


				}
			}
			else
			{

				// Same handling as the rationale branch above: save the last rationale answer and
				// either open the settings dialog or hand the result to the dispatcher.
				for (String permission :permissions) {
					if(showRationale = shouldShowRequestPermissionRationale(permission))
					{
						isNeverAskAgainPermission=false;
					}

				}
				prefs_premission.putBoolean("isNeverAskAgain",showRationale);
				prefs_premission.commit();
				if (isNeverAskAgainPermission) {
					//Show a dialog whose button opens the app detail settings page
					if (dialogForOpenSettings.isShowing()) return;
					for (String permission : permissions) {
						if (WRITE_CONTACT_PERMISSION.equals(permission)) {
							textRationale.setText(R.string.permission_deny_contacts_rationale);
						}

					}
					Button open_settings_button = (Button) dialogForOpenSettings.findViewById(R.id.button);
					open_settings_button.setText(R.string.open_settings);
					open_settings_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialogForOpenSettings.dismiss();
							Utility.startInstalledAppDetailsActivity(oFragmentActivity);

						}
					});
					dialogForOpenSettings.show();


				} else {

					MyContactListingFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
				}

			}

		}

	}


	/**
	 * The order matters. generateSelectedList must run before hideActionMode, because finishing
	 * the action mode calls setNonEditMode, which clears bCheckedList. Dialog type 5 is then shown
	 * while the restore task runs on the thread-pool executor.
	 */
	public void launchRestoreTask(boolean bOverwrite) 
    {
    	removeContactDialog();
		generateSelectedList();//Required for both restore operations
		hideActionMode();

		showContactDialog(5,null);

		// The only difference between the two constructions is the flag that marks a shared
		// source.
		if(isfromShare != null)
			restoreContactsTask = new RestoreContactsTask(this, getActivity(), bOverwrite, selectedList, contactsToRestore, strversion,
					isMyPhone, strSelectedDrivePath, true, deviceIdbyServ, selectedContactsToRestore);
		else
			restoreContactsTask = new RestoreContactsTask(this, getActivity(), bOverwrite, selectedList, contactsToRestore, strversion,
					isMyPhone, strSelectedDrivePath, false, deviceIdbyServ, selectedContactsToRestore);

		restoreContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}	
    
    /**
     * Filled only when selection happens in search mode. It then holds the ids of the checked rows
     * in adapter order.
     */
    private ArrayList<Long> selectedContactsToRestore=null;
    
    /**
	 * Gets the selected items from the adapter, which can be used in next restore or share operations.
	 */
	public void generateSelectedList()
	{
		selectedList = new ArrayList<Boolean>();
		selectedContactsToRestore = new ArrayList<Long>();

        boolean isFromSearch= ContactActivity.searchMode;

		if(isFromSearch)
		{
			ContactActivity.searchMode=false;
			for(int i=0;i<m_adapter.getCount();i++)
			{
				if(m_adapter.bCheckedList.containsKey(m_adapter.getItemId(i)))
				{
					selectedList.add(m_adapter.bCheckedList.containsKey(m_adapter.getItemId(i)));
					selectedContactsToRestore.add(m_adapter.getItemId(i));
				}
			}
		}
		else
		{
			for (int i = 0; i < m_adapter.getCount(); i++)
			{
				selectedList.add(m_adapter.bCheckedList.containsKey(m_adapter.getItemId(i)));
			}
		}
		
	}
        
	/**
	 * Covers only the adapter's current rows, so with a filter active only the visible contacts
	 * become checked.
	 */
	public void selectAll() {
		for(int i=0;i < m_adapter.getCount();i++)
			m_adapter.bCheckedList.put(m_adapter.getItemId(i), true);
		
		m_adapter.notifyDataSetChanged();
        mode.invalidate();
    }
	
	/**
	 * Action mode variable to display menu items.
	 */
	ActionMode.Callback acCallback= new ActionMode.Callback() {
        
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			getActivity().getMenuInflater().inflate(R.menu.restoremenu, menu);
			MyContactListingFragment.this.mode=mode;
			// Fast scroll is turned off during selection and back on in onDestroyActionMode.
			lv.setFastScrollEnabled(false);
			return true;
		}
        
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			
			MenuItem shareItem = menu.findItem(R.id.id_menu_share);
			// Sharing is hidden for shared sources; restore stays available.
			if(isfromShare != null)
				shareItem.setVisible(false);
			else
				shareItem.setVisible(true);
			// Show selected count
			mode.setTitle("" + m_adapter.bCheckedList.size() + " " + getResources().getString(R.string.selected));
			return true;
        }
        
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	Bundle bundle;
            switch (item.getItemId()) {
            case R.id.id_menu_select_all:
                selectAll();
                return true;
				case R.id.id_menu_share:
					if(m_adapter.bCheckedList.size() > 0)
					{
						bundle = new Bundle();
						// The export dialog receives the vCard MIME type. Its choice comes back
						// through doSomethingWithReceivedIntent.
						String strType = "text/x-vCard";
						bundle.putString("mimetype", strType);
						MyContactListingFragment.this.showExportDialog(bundle);	
					}
					else
					{
						Utility.showToast(getActivity().getApplicationContext(), mContext.getResources().getString(R.string.ERROR_CONTACT_NOT_SELECTED_SHARE));
					}
					return true;
                case R.id.id_menu_restore:
                	 SharedPreferences panelPremission=mContext.getSharedPreferences("IDrivePremissionFile", 0);
					 // Reloads the saved rationale answer, so a permanent denial from an earlier
					 // session is still known.
					 showRationale=panelPremission.getBoolean("isNeverAskAgain", showRationale);

					if(!(PermissionUtils.hasSelfPermissions(mContext,contactsPermissions)))
					{
						if(PermissionUtils.shouldShowRequestPermissionRationale(oFragmentActivity,contactsPermissions))
						{
							MyContactListingFragmentPermissionsDispatcher.callOnrestoreWithCheck(MyContactListingFragment.this);

						}
						else
						{
							// No rationale is due and the saved answer was false: either nothing
							// has been asked yet, or the user chose never to ask again. The flag
							// makes a denied result open the settings dialog.
							if(!showRationale)
							{
								isNeverAskAgainPermission=true;
							}
							MyContactListingFragmentPermissionsDispatcher.callOnrestoreWithCheck(MyContactListingFragment.this);



						}
					}
					else
					{
						MyContactListingFragmentPermissionsDispatcher.callOnrestoreWithCheck(MyContactListingFragment.this);
					}
                	return true;
                case R.id.id_menu_deselect_all:
                	MyContactListingFragment.this.deSelectAll();                	
                	return true;
                default:
                    return false;
            }
        }
        
        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	// Ending selection, including through hideActionMode, resets the adapter to normal
        	// mode, clears the checks and drops mode.
        	lv.setFastScrollEnabled(true);
        	setNonEditMode();
        	MyContactListingFragment.this.mode=null;
        }
    };
	
	/**
	 * Builds the list items from the fetched contacts.
	 *
	 */
	private void getOrders() {

		try 
		{
			SharedPreferences prefs = getActivity().getSharedPreferences("IDrivePrefFile", 0);
			
			// Rows are built only when the "configstatus" preference equals "set" (ignoring case);
			// otherwise the adapter keeps its old list.
			if(prefs.getString("configstatus", "").equalsIgnoreCase("set"))
			{
				// A new m_orders list is assigned, so ContactsFilter and selectionForAllContacts
				// see these rows from now on.
				m_orders = new ArrayList<ArrayList<String>>();
				if (contactList!=null && contactList.size() > 0)
				{
					strTotalFiles = Integer.toString(contactList.size());
					
					for(int counter = 0; counter < contactList.size(); counter++)
					{
						ContactDetails contact_details = contactList.get(counter);
						String firstName = contact_details.getDisplayName();
						
						// Falls back to given, middle and family names, each followed by a space,
						// then to the organisation. For example, given "Ann" and family "Lee" give
						// "Ann Lee " with a trailing space.
						if(firstName == null || firstName.equals(""))
							{
							firstName = "";
							if(contact_details.getGivenName() != null)
								firstName  = contact_details.getGivenName() + " ";
							if(contact_details.getMiddleName() != null)
								firstName  = firstName + contact_details.getMiddleName() + " ";
							if(contact_details.getFamilyName() != null)
								firstName  = firstName + contact_details.getFamilyName() + " ";
							if(firstName == null || firstName.equals(""))
								firstName=getOrganisationName(contact_details);
							}
						
						ArrayList<String> titles = new ArrayList<String>();
						titles.add(0, firstName);
						
						// A numeric ID is normalised through Long, so "007" becomes "7". A
						// non-numeric ID is replaced by the modified contact id. getItemId parses
						// this column for the checked-row keys.
						String  pkId=contact_details.getID();
						try{
						long xmid=Long.parseLong(pkId);
						pkId=xmid+"";
						}catch(Exception e)
						{
							pkId=contact_details.getModifiedContactID();
						}
						titles.add(1, pkId);
						// Column 2 keeps the contact's position in contactList, so rows can be
						// mapped back after filtering.
						titles.add(2, counter+"");
						
						m_orders.add(counter, titles);
					} // End of for loop
					
				}// End of if
				// Closes any dialog tagged "dialog" on success and on every caught exception, so
				// no dialog stays open over the list.
				removeDialog(0);
				m_adapter.setList(m_orders);
				m_adapter.notifyDataSetChanged();
			}
		} // End of try
		catch (SQLException e) {
			removeDialog(0);
		}
		
		catch (Exception e) {
			removeDialog(0);
		}
		
	}// End of getOrders()

	
	/**
	 * Returns the first non-blank company among the organisations, skipping null entries. If there
	 * are no organisations or every company is blank, it returns "No name".
	 */
	private String getOrganisationName(ContactDetails contact_details)
	{
		String name = "";
		ArrayList<OrganizationDetails> orgDetails =contact_details.getOrganization() ;
		
		if(orgDetails!=null)
		{
			for(int i=0;i<orgDetails.size();i++)
			{
				OrganizationDetails orgDetail=orgDetails.get(i);
				if(orgDetail!=null)
				{
					name=orgDetail.getCompany();
					if(name!=null && !name.trim().equalsIgnoreCase(""))
					{
						break;
					}
				}
			}
			if(name==null || name.trim().equalsIgnoreCase(""))
				name="No name";
		}
		else
		name="No name";
		
		return name;
	}
	
    /**
     * Reads the xml and converts the contact details.
     * @return String status
     */
	private String fetchContactDetails()
	{
		boolean isFromLONName = false;
		// Mutates the field, so after this load "latest" behaves like the current version
		// everywhere else too, including showBackupTime and downloadContactXML's folder choice.
		if(strversion.equalsIgnoreCase("latest"))
			strversion = "";
		
		String strResult = "";
		contactList = new ArrayList<ContactDetails>();
		ContactXMLParser conXmlParser = new ContactXMLParser(getActivity().getApplicationContext(), isFromLONName);
		root = Environment.getExternalStorageDirectory();
		
		File file = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator + getActivity().getApplication().getPackageName() + "/" + "contact");
		if (!file.exists()) {
			file.mkdirs(); // making all directories in the
							// given path
		}
		// The folder could not be made a directory. The main-thread handler shows the
		// mount-SD-card toast, and "" is returned, which the completion handler treats as a
		// failure.
		if( ! file.isDirectory())
		{
			final Message message = handler.obtainMessage();
		    handler.sendMessage(message);
		    return strResult;
		}
		
		//To avoid contacts entering into Default gallery , hidding it.
		File oFileForNomediaFile=new File(file, ".nomedia");
	    if (!oFileForNomediaFile.exists()) {
	        try {
	        	oFileForNomediaFile.createNewFile();
	        } catch (IOException ioe) 
			{
				ioe.printStackTrace();
			}
	    }

		String filePath=file + "/" + "contacts.xml";
		File contactsXmlFile=new File(filePath);
		// A file left in the folder is parsed first. It is downloaded again only when parsing
		// yields a null list.
		if(contactsXmlFile.exists())
		{
			conXmlParser.parseDocument(contactsXmlFile);
			contactList = conXmlParser.getContacts();
			if(contactList == null)
			{
				String downloadResult = downloadContactXML("contacts.xml", strSelectedDrivePath, strversion, "");
				if(!downloadResult.equalsIgnoreCase("SUCCESS"))
					return downloadResult;

				File contacts111Xml=new File(filePath);
					
				{
					try
					{
						conXmlParser.parseDocument(contacts111Xml);
					}
					catch(Exception  e)
					{
					}
					
					contactList = conXmlParser.getContacts();
				}
					
			}
			
			// SUCCESS requires at least one parsed contact; a backup with zero contacts returns
			// "".
			if(contactList!=null && contactList.size()>0)
			{
				strResult="SUCCESS";
			}
			
		}
		else
		{
			String downloadResult = downloadContactXML("contacts.xml", strSelectedDrivePath, strversion, "");
			if(!downloadResult.equalsIgnoreCase("SUCCESS"))
				return downloadResult;
			File contacts111Xml=new File(filePath);
			
			{
				try
				{
					conXmlParser.parseDocument(contacts111Xml);
				}
				catch(Exception  e){}
				
				contactList = conXmlParser.getContacts();
			}
				
			if(contactList!=null && contactList.size()>0)
			{
				strResult="SUCCESS";
			}
		}

		// The restore copy has to be read from the same file before it is deleted just below.
		contactsToRestore = RestoreContactsTask.readBackupContacts(getActivity().getApplicationContext(), filePath);
		//Remove the temp file after every load
		contactsXmlFile.delete();
		
		return strResult;
	}
	
	
	/**
	 * The file is downloaded into contact/other, the folder downloadContactXML picks whenever this
	 * is not this phone at the current version, and is parsed from there. Download errors are
	 * returned as they came.
	 */
	private String fetchContactDetailsForOtherDevice()
	{
		
		String strResult = "";
		
		String downloadResult = downloadContactXML("contacts.xml", strSelectedDrivePath, strversion, "");
		if(downloadResult.equalsIgnoreCase("SUCCESS"))
		{
			contactList = new ArrayList<ContactDetails>();
			ContactXMLParser conXmlParser = new ContactXMLParser(getActivity().getApplicationContext(), false);
			root = Environment.getExternalStorageDirectory();
			
			File file = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator + getActivity().getApplication().getPackageName() + "/" + "contact/other");
			if (!file.exists()) {
				file.mkdirs(); // making all directories in the
								// given path
			}
			
			//To avoid contacts entering into Default gallery , hidding it.
			File oFileForNomediaFile=new File(file, ".nomedia");
			if (!oFileForNomediaFile.exists()) {
				try {
					oFileForNomediaFile.createNewFile();
				} catch (IOException ioe) 
				{
					ioe.printStackTrace();
				}
			}
			
			String filePath=file + "/" + "contacts.xml";
			File contactsXmlFile=new File(filePath);

			try
			{
				conXmlParser.parseDocument(contactsXmlFile);
			}
			catch(Exception  e){}
			
			contactList = conXmlParser.getContacts();
			if(contactList!=null && contactList.size()>0)
			{
				strResult="SUCCESS";
			}
			
			// Both the display list and the restore list come from the same downloaded file, and
			// the file is deleted afterwards.
			contactsToRestore = RestoreContactsTask.readBackupContacts(getActivity().getApplicationContext(), filePath);
			contactsXmlFile.delete();//deletes the temp file
			return strResult;
		}
		
		return downloadResult;
	}
	

    /**
     * Fetches the shared contact details.
     * @return String status
     */
	private String fetchContactDetails_Share()
	{
		
		String strResult = "";
		
		// The server path is drive path plus drive name, the same path the shared existence check
		// used.
		String downloadResult = downloadContactXML_Share("contacts.xml", strSelectedDrivePath + strSelectedDriveName, strversion);
		if(downloadResult.equalsIgnoreCase("SUCCESS"))
		{
			contactList = new ArrayList<ContactDetails>();
			ContactXMLParser conXmlParser = new ContactXMLParser(getActivity().getApplicationContext(), false);
			root = Environment.getExternalStorageDirectory();
			
			File file = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator + getActivity().getApplication().getPackageName() + "/" + "contact/other");
			if (!file.exists()) {
				file.mkdirs(); // making all directories in the
								// given path
			}
			if( ! file.isDirectory())
			{
				final Message message = handler.obtainMessage();
			    handler.sendMessage(message);
			    return strResult;
			}
			
			//To avoid contacts entering into Default gallery hidding it
			File oFileForNomediaFile=new File(file, ".nomedia");
			if (!oFileForNomediaFile.exists()) {
				try {
					oFileForNomediaFile.createNewFile();
				} catch (IOException ioe) 
				{
					ioe.printStackTrace();
				}
			}
			
			String contactsxmlPath=file + "/" + "contacts.xml";
			File contactsXmlFile=new File(contactsxmlPath);
			
			{
				try
				{
					conXmlParser.parseDocument(contactsXmlFile);
				}
				catch(Exception  e){}
				
				contactList = conXmlParser.getContacts();
				
			}
			if(contactList!=null && contactList.size()>0)
				strResult="SUCCESS";
			
			contactsToRestore = RestoreContactsTask.readBackupContacts(getActivity().getApplicationContext(), contactsxmlPath);
			contactsXmlFile.delete();//deletes the temp file
			return strResult;
		}
		
		return downloadResult;
	}
	
	/**
	 * The handler that shows the message to mount the SD card.
	 * 
	 * 
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(getActivity(), R.string.MOUNT_SDCARD, Toast.LENGTH_LONG).show();
		}
	};
	
/**
 * Reads the file in 1024-byte chunks and appends each decoded chunk. It returns "" when the file
 * is missing and whatever was read before an I/O error.
 */
private String getXmlContentAsString(String fileName)
    {
    	BufferedInputStream buf = null;
    	String strElement = "";
    	
    	try
    	{

    		File contactsXmlFile=new File(fileName);
    		
    		buf=new BufferedInputStream(new FileInputStream(contactsXmlFile));

        	byte[] buffer = new byte[1024];
            int read;


            while ((read = buf.read(buffer)) != -1) {
            	strElement += new String(buffer, 0, read);
            }
    	}
    	catch(FileNotFoundException e)
    	{
    		
    	} catch (IOException e) {
    		
		}
    	finally{
    		if (buf != null) 
    		{
                try {
					buf.close();
				} catch (IOException e) {
					
				}
               
            }
    	}
    	
    	return strElement;
    }

   
    
    /**
     * Sorts the list alphabetically by display name.
     * 
     * @param list
     *            the contact list
     * @return ArrayList
     */
    private ArrayList  sortListAlphabetical(ArrayList<ContactDetails> list)
	{
	   ArrayList<ContactDetails> shortedList = null;
	   String strName1 = "";
		String strName2 = "";
		ContactDetails oDetails1, oDetails2; 
		if(list != null)
		{
			for (int peak = 0; peak < list.size(); peak++)
			{
				if(peak < list.size() - 1)
				{
					for(int cr = peak + 1; cr < list.size(); cr++)
					{
						oDetails1 = list.get(peak); 
						strName1 = getDisplayname(oDetails1);
						
						oDetails2 = list.get(cr);
						strName2 = getDisplayname(oDetails2);
						if(strName2.compareToIgnoreCase(strName1) < 0)
						{
							list.remove(cr);
							list.add(cr, oDetails1);
							list.remove(peak);
							list.add(peak, oDetails2);
						}
					}
				}
				
			}
		}
		shortedList = list;
		return shortedList;
	}

	/**
	 * The get display name.
	 * 	
	 * @return the string
	 */
	private String getDisplayname(ContactDetails oDetails1)

	{
		String firstname = "";
		if(oDetails1.getGivenName() != null && oDetails1.getGivenName().trim().length() > 0)
			firstname = oDetails1.getGivenName().trim();
		
		if(oDetails1.getFamilyName() != null && oDetails1.getFamilyName().trim().length() > 0)
			firstname = firstname + " " + oDetails1.getFamilyName().trim();
		
		if(oDetails1.getMiddleName() != null && oDetails1.getMiddleName().trim().length() > 0)
			firstname = firstname + " " + oDetails1.getMiddleName().trim();
		
		if((firstname.trim().length() == 0))
		{
			ArrayList<PhoneDetails> arrPhones = null;
			ArrayList<EmailDetails> arrEmails = null;
			if((firstname.trim().length() == 0))
			{
				arrPhones = oDetails1.getPhones();
				if(arrPhones != null)
				{
					for(int pCnt = 0; ((firstname.trim().length() == 0) && (pCnt < arrPhones.size())); pCnt++)
					{
						
						PhoneDetails tmpPhoneDetails = arrPhones.get(pCnt);
						if(tmpPhoneDetails.getPhone() != null && tmpPhoneDetails.getPhone().trim().length() > 0)
						{
							firstname = tmpPhoneDetails.getPhone().trim();
							tmpPhoneDetails = null;
						}
						
					}
					arrPhones = null;
				}
			}
			if((firstname.trim().length() == 0))
			{
				arrEmails = oDetails1.getEmails();
				if(arrEmails != null)
				{
					for(int pCnt = 0; ((firstname.trim().length() == 0) && (pCnt < arrEmails.size())); pCnt++)
					{
						
						EmailDetails tmpEmailDetails = arrEmails.get(pCnt);
						if(tmpEmailDetails.getEmail() != null && tmpEmailDetails.getEmail().trim().length() > 0)
						{
							firstname = tmpEmailDetails.getEmail().trim();
							tmpEmailDetails = null;
						}
						
					}
					arrEmails = null;
				}
			}
			
		}
		if((firstname.trim().length() == 0))
		{
			firstname = "Unknown";
		}
		return firstname;
	}
	 
    /**
     * Opens the http connection for the shared contacts xml download.
     * 
     * @param strUrl
     *            the url
     * @param strCookie
     *            the share cookie
     * @param strPath
     *            the file path
     * @param version
     *            the version
     * @param offset
     *            the start of the requested byte range
     * @param rangeEnd
     *            the end of the requested byte range
     * @param isDuplicateEnabled
     *            the dedup setting
     * @return the input stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
	private InputStream OpenHttpConnectionForPrivateXMLDownload_Share(String strUrl, String strCookie,String strPath, String version,Long offset,String rangeEnd,String isDuplicateEnabled) throws IOException {

		String param;
		InputStream in = null;
		
		try {
			param = "p=" + URLEncoder.encode(strPath, "UTF-8") +"&version="+ URLEncoder.encode(version, "UTF-8");
			
				if (deviceIdbyServ != null && !deviceIdbyServ.isEmpty())
				    param = param + "&device_id=" + URLEncoder.encode(deviceIdbyServ, "UTF-8");
			
			URL url = new URL(strUrl);
			HttpsURLConnection con = ((HttpsURLConnection) url.openConnection());
			try {
				// Certificate, algorithm, keystore and key-management failures are turned into an
				// IOException with a localized message, so callers only handle I/O errors.
				con.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
			} catch (CertificateException certificate) {
				throw new IOException(mContext.getApplicationContext().getResources().
						getString(R.string.client_certificate_exception));

			} catch (NoSuchAlgorithmException noSuchAlgorithm) {
				throw new IOException(mContext.getApplicationContext().getResources().
						getString(R.string.client_certificate_exception));

			} catch (KeyStoreException keyStoreException) {
				throw new IOException(mContext.getApplicationContext().getResources().
						getString(R.string.client_certificate_exception));

			} catch (KeyManagementException keyManagement) {
				throw new IOException(mContext.getApplicationContext().getResources().
						getString(R.string.client_certificate_exception));

			}

			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			con.setRequestProperty("Range", "bytes=" + offset + "-" + rangeEnd);
			
			con.setRequestProperty("Cookie", strCookie);
			con.setRequestProperty("Accept-Encoding", "gzip");
			con.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(mContext) + ")");
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
			
			DataOutputStream wr = new DataOutputStream( con.getOutputStream());
			wr.writeBytes(param);
			wr.flush();
			wr.close();
			
			// Response header with the restore status
			strRestoreStatus = con.getHeaderField("RESTORE_STATUS");
			if(strRestoreStatus == null)
				strRestoreStatus = "";
			
			Long iContentLen = new Long(0);
			iContentLen=offset;
			if (iContentLen == 0)
				iContentLen = new Long(con.getContentLength());
			else
				iContentLen = new Long(con.getContentLength()+iContentLen);
			
			in = con.getInputStream();
			String encodingType = con.getContentEncoding();
			// A gzip-encoded response is unwrapped here, so callers always read plain bytes.
			if ((encodingType != null) && encodingType.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
			
		} catch (ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException ioe) {
			// IOExceptions without a message get the generic server-connection string. The callers
			// compare against that same string to choose their toast.
			String msg = ioe.getMessage();
			if(msg != null){
				throw new IOException(msg);
			}else{
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
			}
		}
		return in;
	}
	
    /**
     * Opens the http connection that checks whether a shared file exists.
     *
     * @param strUrl
     *            the url
     * @param cookie
     *            the share cookie
     * @param strPath
     *            the path
     * @param isDuplicateEnabled
     *            the dedup setting
     * @return the input stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private InputStream OpenHttpConnectionForFileExists1(String strUrl, String cookie, String strPath,String isDuplicateEnabled) throws IOException {
		String param;
		InputStream inputStream = null;
		
		try {
			param = "p=" + URLEncoder.encode(strPath, "UTF-8");
			
			if (deviceIdbyServ != null && !deviceIdbyServ.isEmpty())
			    param = param + "&device_id=" + URLEncoder.encode(deviceIdbyServ, "UTF-8");
						
			URL url = new URL(strUrl);
			HttpsURLConnection con = ((HttpsURLConnection) url.openConnection());
			try {
				con.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
			} catch (CertificateException certificate) {
				throw new IOException(mContext.getApplicationContext().getResources().
						getString(R.string.client_certificate_exception));

			} catch (NoSuchAlgorithmException noSuchAlgorithm) {
				throw new IOException(mContext.getApplicationContext().getResources().
						getString(R.string.client_certificate_exception));

			} catch (KeyStoreException keyStoreException) {
				throw new IOException(mContext.getApplicationContext().getResources().
						getString(R.string.client_certificate_exception));

			} catch (KeyManagementException keyManagement) {
				throw new IOException(mContext.getApplicationContext().getResources().
						getString(R.string.client_certificate_exception));

			}


			con.setRequestMethod("POST");
			con.setRequestProperty("Cookie", cookie);
			con.setRequestProperty("Accept-Encoding", "gzip");
			con.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(mContext) + ")");
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
			
			DataOutputStream wr = new DataOutputStream( con.getOutputStream());
			wr.writeBytes(param);
			wr.flush();
			wr.close();
			
			
			inputStream = con.getInputStream();
			String encodingType = con.getContentEncoding();
			if ((encodingType != null) && encodingType.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}
			
		} catch (IOException ioe) {
			String msg = ioe.getMessage();
			if(msg != null){
				throw new IOException(msg);
			}else{
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
			}
		}
		return inputStream;
	}

	/**
	 * Posts the stored username and password, the file path, the version and iscontacts=yes.
	 * device_id is added only when the dedup preference is "yes", and pvtkey only when a key is
	 * present. A null key is treated as none.
	 */
	private InputStream OpenHttpConnectionForPrivateXMLDownload(String strUrl, String username, String password, String fileName, String path, String version,String encKey,String isDuplicateEnabled) throws IOException {
		String param;
		InputStream in = null;
		
		try {
			if (encKey == null)
				encKey = "";
			
			// path and fileName are joined with '/', and URLEncoder turns that into %2F. For
			// example "/Phone" and "contacts.xml" are sent as p=%2FPhone%2Fcontacts.xml.
			param = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p=" + URLEncoder.encode(path + "/" + fileName, "UTF-8") + "&version=" + URLEncoder.encode(version, "UTF-8")+ "&iscontacts=" + URLEncoder.encode("yes", "UTF-8");
			if(isDuplicateEnabled.equalsIgnoreCase("yes"))
				param+=  "&device_id=" + URLEncoder.encode(deviceIdbyServ, "UTF-8");
			if(!encKey.equals(""))
				param += "&pvtkey=" + URLEncoder.encode(encKey, "UTF-8");
			
			URL url = new URL(strUrl);
			HttpsURLConnection con = ((HttpsURLConnection) url.openConnection());

			try {
				con.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
			} catch (CertificateException certificate) {
				throw new IOException(mContext.getApplicationContext().getResources().
						getString(R.string.client_certificate_exception));

			} catch (NoSuchAlgorithmException noSuchAlgorithm) {
				throw new IOException(mContext.getApplicationContext().getResources().
						getString(R.string.client_certificate_exception));

			} catch (KeyStoreException keyStoreException) {
				throw new IOException(mContext.getApplicationContext().getResources().
						getString(R.string.client_certificate_exception));

			} catch (KeyManagementException keyManagement) {
				throw new IOException(mContext.getApplicationContext().getResources().
						getString(R.string.client_certificate_exception));

			}

			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			con.setRequestProperty("Accept-Encoding", "gzip");
			con.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(mContext) + ")");
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
			
			DataOutputStream wr = new DataOutputStream( con.getOutputStream());
			wr.writeBytes(param);
			wr.flush();
			wr.close();


			// Response header with the restore status
			strRestoreStatus = con.getHeaderField("RESTORE_STATUS");
			if(strRestoreStatus == null)
				strRestoreStatus = "";
			
			in = con.getInputStream();
			String encodingType = con.getContentEncoding();
			if ((encodingType != null) && encodingType.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
			
		} catch (IOException ioe) {
			String msg = ioe.getMessage();
			if(msg != null){
				throw new IOException(msg);
			}else{
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
			}
		}
		return in;
	}
	
	/**
	 * Downloads the shared contacts.xml into contact/other. It returns "SUCCESS", the server's
	 * parsed error message, or a localized error string. "Connection refused" maps to the
	 * maintenance text that the completion handlers look for.
	 */
	private String downloadContactXML_Share(String fileName,String strPath, String strLocalVersion)
	{
		
		String strResult = "";
		InputStream src = null;
		FileOutputStream dest = null;

		try
		{
		
			File file = null;
			root = Environment.getExternalStorageDirectory();
			file = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator + getActivity().getApplication().getPackageName() + "/" + "contact/other");
			if (!file.exists()) {
				file.mkdirs(); // making all directories in the
								// given path
			}
			
			SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);
			String strServer = pref.getString("shareevsserver", "");
			String strCookie = pref.getString("sharecookie", "");
			String isDuplicateEnabled = pref.getString("dedup","no");
			
			String sUrl = "https://"+strServer+"/sc/evs/downloadFile";//This is downloads url
			
			int size = 1024;
			
			try {
				// resume from the size of an existing temporary file
				Long iContentLen = new Long(0);
				String strTempFilePath = file + "/favtempfile.file";
				// The size of an existing "favtempfile.file" in the same folder is used as the
				// starting byte of the request range; without that file the range starts at 0.
				if (new File(strTempFilePath).exists())
					iContentLen = Long.valueOf(Long.parseLong(Utility.getFileSize(strTempFilePath)));

				String strFilePath = strPath.endsWith("/") ? strPath + fileName : strPath + "/" + fileName;
				src = OpenHttpConnectionForPrivateXMLDownload_Share(sUrl,strCookie, strFilePath, strLocalVersion, iContentLen, "",isDuplicateEnabled);
				BufferedInputStream buf = new BufferedInputStream(src);
				
				//Error situation
				if(strRestoreStatus.equalsIgnoreCase("ERROR"))
				{
					ByteArrayOutputStream response = new ByteArrayOutputStream();
					byte[] responseBuf = new byte[1024];
                  
					// read response.
	            	           while(true) {
	            	                     int read = src.read(responseBuf);
	            	                     if (read < 0) {
	            	                         break;
	            	                     }
	            	                     response.write(responseBuf, 0, read);
	            	           }
                  
					final byte[] data = response.toByteArray();
					String strData = new String(data, "UTF-8");
					if (strData.trim().equals(""))
						return getResources().getString(R.string.ERROR_NO_RESPONSE);
					
					XMLParser xmlparser = new XMLParser(8,getActivity().getApplicationContext());
					xmlparser.parseDocument(strData);
					
					strResult = xmlparser.getErrorMessage();
					
					return strResult;
				}

				// The download always goes to contacts.xml in the folder, replacing any earlier
				// copy, because the stream is opened without append.
				String strOrdFilePath = file + "/" + fileName;
				
				try {
					dest = new FileOutputStream(strOrdFilePath);
				} catch (Exception e) {
					// a missing output stream fails on the first write below
				}
				

				byte data[] = new byte[size];
				int count;

				while ((count = buf.read(data)) > 0) {
					dest.write(data, 0, count);
				}

				src.close();
				buf.close();
				dest.close();

				strResult = "SUCCESS";
				
			}
			catch (ClientProtocolException cpe) {
				strResult = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
			}
			
			catch (MalformedURLException mue) {
				strResult = mContext.getResources().getString(R.string.ERROR_URLMALFUNCTION);
			} 
			catch (ProtocolException pe) {
				strResult = mContext.getResources().getString(R.string.ERROR_PROTOCOL);	
			} catch (FileNotFoundException fnfe) {
				strResult = mContext.getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
			} catch (IOException ioe) {
				
				if (String.valueOf(ioe.getMessage()).contains("Connection refused"))
					strResult = "ACCOUNT IS UNDER MAINTENANCE";
				else
					strResult = getResources().getString(R.string.server_error_connection_msg);
			
			}
			catch (Exception e) {
				
				strResult = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
			}
			
		}
		finally
    	{
			// Closing in finally uses one try, so a null src skips closing dest. Any exception
			// here is ignored.
			try{
				src.close();
				dest.close();
        	}catch(Exception e){}

    	}		
		
		return strResult;

		
	}
	
	
	
	/**
	 * Downloads the contacts xml file from the server to the local directory.
	 * 
	 * @param fileName
	 *            the file name
	 * @param strPath
	 *            the drive path
	 * @param strLocalVersion
	 *            the version
	 * @param strPassword
	 *            not used
	 * @return the string
	 */
	private String downloadContactXML(String fileName,String strPath, String strLocalVersion,String strPassword)
	{
		
		String strResult = "";
		InputStream src = null;
		FileOutputStream dest = null;
		File file = null;
		try
		{
		
			
			root = Environment.getExternalStorageDirectory();
			// This phone at the current version caches in "contact"; every other case uses
			// "contact/other". The fetch methods parse from the matching folder.
			if(isMyPhone && strversion.equals(""))
				file = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator + getActivity().getApplication().getPackageName() + "/" + "contact");
			else
				file = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator + getActivity().getApplication().getPackageName() + "/" + "contact/other");
			if (!file.exists()) {
				file.mkdirs(); // making all directories in the
								// given path
			}
			if(file.isDirectory())
			{
				SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);
				String strUsername = pref.getString("username", "");
				String password = pref.getString("password", "");
				String encKey = pref.getString("encpassword", "");
				String isDuplicateEnabled = pref.getString("dedup","no");

				// The stored private key is decrypted before being posted as pvtkey; an empty
				// value is sent as no key.
				if (encKey!= null && !encKey.equalsIgnoreCase(""))
					encKey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), encKey);
				
				String strServer = pref.getString("servername", "");
				String sUrl = "https://"+strServer+"/sc/evs/downloadFile";
				int size = 1024;
				try {
					src = OpenHttpConnectionForPrivateXMLDownload(sUrl, strUsername,password, fileName, strPath, strLocalVersion,encKey,isDuplicateEnabled);
					BufferedInputStream buf = new BufferedInputStream(src);
					
					//Error situation
					if(strRestoreStatus.equalsIgnoreCase("ERROR"))
					{
						ByteArrayOutputStream response = new ByteArrayOutputStream();
						byte[] responseBuf = new byte[1024];
                      
						// read response.
		            	           while(true) {
		            	                     int read = src.read(responseBuf);
		            	                     if (read < 0) {
		            	                         break;
		            	                     }
		            	                     response.write(responseBuf, 0, read);
		            	           }
                      
						final byte[] data = response.toByteArray();
						String strData = new String(data, "UTF-8");
						if (strData.trim().equals(""))
							return mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
						
						XMLParser xmlparser = new XMLParser(8,getActivity().getApplicationContext());
						xmlparser.parseDocument(strData);
						
						strResult = xmlparser.getErrorMessage();
						
						return strResult;
					}

					String strOrdFilePath = file + "/" + fileName;
					
					try {
						dest = new FileOutputStream(strOrdFilePath);
					} catch (Exception e) {
						// a missing output stream fails on the first write below
					}
					

					byte data[] = new byte[size];
					int count;

					while ((count = buf.read(data)) > 0) {
						dest.write(data, 0, count);
					}

					src.close();
					buf.close();
					dest.close();

					strResult = "SUCCESS";
				}
				catch (MalformedURLException mue) {
					strResult = mContext.getResources().getString(R.string.ERROR_URLMALFUNCTION);
				} 
				catch (ProtocolException pe) {
					strResult = mContext.getResources().getString(R.string.ERROR_PROTOCOL);	
				} catch (FileNotFoundException fnfe) {
					strResult = mContext.getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
				} catch (IOException ioe) {
					
					if (String.valueOf(ioe.getMessage()).contains("Connection refused"))
						strResult = "ACCOUNT IS UNDER MAINTENANCE";
					else
						strResult = getResources().getString(R.string.server_error_connection_msg);
				
				}
				catch (Exception e) {
					strResult = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
				}
				
			} else {
		    
				try {
					final Message message = handler.obtainMessage();
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// No folder means the toast is shown and "" is returned, which fetchContactDetails
				// passes on as a failed download.
				return "";
			}
			
		}
		finally
    	{
			try{
				src.close();
				dest.close();
        	}catch(Exception e){}

    	}
		
		return strResult;

		
	}

	
	/**
	 * Implemented by the host activity. A tap outside selection mode passes the chosen contact
	 * with the version, phone flag, drive path, share flag and device id used for this listing.
	 */
	public interface OnContactListItemSelectedListener {
		
	public	void onContactListItemSelected(ContactDetails contactDetails,String versionFromContactListing,Boolean isMyphone,String path,boolean isfromShare,String deviceId);

	}


	/**
	 * Called when the fragment is attached.
	 * 
	 * @param activity
	 *            the activity
	 */
	@Override
	public void onAttach(Activity activity) {  
		// The host must be a ContactActivity that also implements the listener, otherwise these
		// casts throw. mContext keeps the application context for use after detach.
		act=(ContactActivity)activity;
		_act=(OnContactListItemSelectedListener)activity;
		super.onAttach(activity);
		oFragmentActivity=(FragmentActivity)activity;
        mContext = activity.getApplicationContext();
	
	}
	
	@Override
	public void onDetach() {
         // Clearing the listener makes the item click check _act != null, so taps after detach
         // open nothing.
         _act=null;
         super.onDetach();
	}


	/**
	 * The bottom bar is hidden while in edit mode and shown again when edit mode ends.
	 */
	ViewGroup bottomBar;

	
	void hideActionMode()
	{
		// Finishing the mode calls onDestroyActionMode, which ends edit mode and clears the
		// checked rows.
		if(mode!=null)
			mode.finish();
	}
	
    /**
     * Handles file exist task completion.
     */
    void onFileExistTaskCompleted() {
        myProgressBar.setVisibility(View.INVISIBLE);
        String strResult = fileExistTask.getResult();

        // Existence confirmed: the last-modified lookup and the contact download start together.
        // getLMDforPath runs first, so the time can arrive before or after the rows.
        if(strResult.equalsIgnoreCase("SUCCESS"))
        {
            isbackedup = true;
			getLMDforPath();
			disContactTask = new DisplayContactTask(MyContactListingFragment.this);
            if (Build.VERSION.SDK_INT >= 14)
            disContactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[0]);
            else
            disContactTask.execute(new Uri[0]);
        }
        else {
                // Failure messages are handled like the display errors, with an extra no-internet
                // case. An unmatched message, including "" for a path the server did not list,
                // shows the no-contact text and disables the version button.
                isbackedup = false;
                if ((strResult.equalsIgnoreCase("invalid username or password") || strResult.equalsIgnoreCase("INVALID PASSWORD"))) {
                    Utility.deleteAlldata(getActivity());
                    Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
                }
                else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {
                    // fetch the server address again
                    getServerThreadCall();
                }
                else if (strResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                    Utility.deleteAlldata(getActivity());
                    Toast.makeText(getActivity().getApplicationContext(), R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
                }
                else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    Utility.deleteAlldata(getActivity());
                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                }
                else if (strResult.equalsIgnoreCase("you are trying to access a canceled account.")) {
                    Utility.deleteAlldata(getActivity().getApplicationContext());
                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
                }
                else if (strResult != null && strResult.indexOf("ACCOUNT IS BLOCKED") != -1) {
                    Utility.deleteAlldata(getActivity().getApplicationContext());
                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_blocked));
                }
                else if (strResult.indexOf("Your account is temporarily unavailable") != -1) {
                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                }
                else if (strResult.equalsIgnoreCase(Utility.getNoInternetErrorMessage(mContext))) {
                    Toast.makeText(getActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
                }
                else if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                }
                else if (strResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                    Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
                }
                else {
                    textEmpty.setText(R.string.ERROR_NO_CONTACT);
                    myProgressBar.setVisibility(View.GONE);
                    versionButton.setEnabled(false);

                    if (isMyPhone) {
                        backupInProgress = getActivity().getSharedPreferences("IDrivePrefFile", 0)
                                .getBoolean("backupProgressContact", backupInProgress);
                        if (backupInProgress) {
                            if (m_adapter.getCount() == 0) {
                                textEmpty.setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);
                            }
                        }
                    }
                }
        }



    }
    
/**
 * Posts the path drivepath/contacts.xml to isFileFolderExists and scans the parsed entries after
 * the first. It returns the "result" of the first entry whose path contains the target, "" when
 * none matches, or the error message of a failed response.
 */
public String whetherFileExists()
{
		
		String strResult = "";
		
		SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);
		String strServer = pref.getString("servername", "");
		String sUrl = "https://"+strServer+"/sc/evs/isFileFolderExists";

		String strUsername = pref.getString("username", "");
		String strPassword = pref.getString("password", "");
		String encKey = pref.getString("encpassword", "");
		String isDuplicateEnabled = pref.getString("dedup","no");
		
		if (encKey != null && !encKey.equalsIgnoreCase(""))
			encKey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), encKey);
		InputStream src = null;
		
		try
		{
			
		src = OpenHttpConnectionForFileExists(sUrl, strUsername,strPassword, strSelectedDrivePath+ "/contacts.xml", encKey,isDuplicateEnabled);
        bout = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
            
			// read response.
       	           while(true) {
       	                     int read = src.read(buf);
       	                     if (read < 0) {
       	                         break;
       	                     }
       	                     bout.write(buf, 0, read);
       	           }
            
     		final byte[] data = bout.toByteArray();
     		String strData = new String(data, "UTF-8");
     		if (strData.trim().equals(""))
     			return mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
     		
     		XMLParser xmlparser =  new XMLParser(8,getActivity().getApplicationContext());
     		xmlparser.parseDocument(strData);
			
			if(xmlparser.getResponse().equalsIgnoreCase("SUCCESS"))
			{ 
				ArrayList<Hashtable<String,String>> totalList = xmlparser.getTotalList();
				for (int i = 0; i < totalList.size(); i++)
				{
					Hashtable<String,String> contents = totalList.get(i);
					
					// Index 0 is skipped; only entries from index 1 on are matched against the
					// path.
					if(i != 0)
					{
						
						if (contents.get("path").contains(strSelectedDrivePath+ "/contacts.xml"))
						{
							strResult = contents.get("result");
							break;
						}
						
					}
				}
				
			} else
				return xmlparser.getErrorMessage();
		}
		catch(IOException ioe)
		{
			// Only IOExceptions are caught here. Other exceptions propagate to the task's
			// background thread.
			if (String.valueOf(ioe.getMessage()).contains("Connection refused"))
				strResult = "ACCOUNT IS UNDER MAINTENANCE";
			else
				strResult = getResources().getString(R.string.server_error_connection_msg);
		}
		finally
		{
			try {
				if (src != null)
					src.close();
			} catch (IOException e) {}
		}
		
		return strResult;
	}

/**
 * Like whetherFileExists but for shares. It authenticates with the share cookie, needs an exact
 * path match, and maps other exceptions to the no-internet message.
 */
private String whetherFileExists_Share() 
{
	String strResult = "";

	SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);
	String strCookie = pref.getString("sharecookie", "");

	String strServer = pref.getString("shareevsserver", "");

	String isDuplicateEnabled = pref.getString("dedup","no");
			
	String sUrl = "https://"+strServer+"/sc/evs/isFileFolderExists";

	InputStream src = null;
	ByteArrayOutputStream bxml = null;
	try
	{

		src = OpenHttpConnectionForFileExists1(sUrl, strCookie, strSelectedDrivePath+strSelectedDriveName+ "/contacts.xml", isDuplicateEnabled);
		
		bxml = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
	
		// read response.
       	           while(true) {
       	                     int read = src.read(buf);
       	                     if (read < 0) {
       	                         break;
       	                     }
       	                     bxml.write(buf, 0, read);
       	           }
	
     		final byte[] data = bxml.toByteArray();
     		String strData = new String(data, "UTF-8");
     		if (strData.trim().equals(""))
     			return mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
     		
     		XMLParser xmlparser =  new XMLParser(8,getActivity().getApplicationContext());
     		xmlparser.parseDocument(strData);
     		
		if(xmlparser.getResponse().equalsIgnoreCase("SUCCESS"))
		{ 
			ArrayList<Hashtable<String,String>> totalList = xmlparser.getTotalList();
			for ( int i = 0; i < totalList.size(); i++)
			{
				Hashtable<String,String> contents = totalList.get(i);
				
				if(i != 0)
				{
					
					// Exact equality here, where the own-drive check uses contains.
					if (contents.get("path").equals(strSelectedDrivePath+strSelectedDriveName+ "/contacts.xml"))
					{
						strResult = contents.get("result");
						break;
					}
					
				}
			}
		} else
			strResult = xmlparser.getErrorMessage();
		
	}
	catch ( ClientProtocolException cpe ) {
		strResult = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
	}
	catch ( IOException ioe ) {
		if (String.valueOf(ioe.getMessage()).contains("Connection refused"))
			strResult = "ACCOUNT IS UNDER MAINTENANCE";
		else
			strResult = getResources().getString(R.string.server_error_connection_msg);
	}
	catch ( Exception e ) {
		strResult = Utility.getNoInternetErrorMessage(mContext);
	}
	finally {
		try {
			src.close();
			bxml.close();
		}
		catch (Exception e) {}
	}
	
	return strResult;
}
		
		// Fetches the server address again on a background thread
		private void getServerThreadCall() {
			// The server address lookup uses the network, so it runs on a new thread. Nothing
			// waits for it, and the user has to reload afterwards.
			Thread tread = new Thread() {
				@Override
				public void run() {

					SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);
					String username = pref.getString("username", "");
					String pwd = pref.getString("password", "");
					HttpUtils.getServerAddress(username, pwd, mContext, false);
				}
			};
			tread.start();
		}	

	
	/**
	 * Posts the credentials, the path and an empty version for the existence check. device_id and
	 * pvtkey follow the same rules as the download request.
	 */
	private InputStream OpenHttpConnectionForFileExists(String strUrl, String username, String password,String strPath,String encKey,String isDuplicateEnabled) throws IOException {
		String param;
		InputStream inputStream = null;
		try {
			
			if (encKey == null)
				encKey = "";
			
			param = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p=" + URLEncoder.encode(strPath, "UTF-8")+ "&version=" + URLEncoder.encode("", "UTF-8");
			if(isDuplicateEnabled.equalsIgnoreCase("yes"))
				param+=  "&device_id=" + URLEncoder.encode(deviceIdbyServ, "UTF-8");
				
			if(!encKey.equals(""))
				param += "&pvtkey=" + URLEncoder.encode(encKey, "UTF-8");
			
			URL url = new URL(strUrl);
			HttpsURLConnection  con = ((HttpsURLConnection) url.openConnection());

			try {
				con.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
			} catch (CertificateException certificate) {
				throw new IOException(mContext.getApplicationContext().getResources().
						getString(R.string.client_certificate_exception));

			} catch (NoSuchAlgorithmException noSuchAlgorithm) {
				throw new IOException(mContext.getApplicationContext().getResources().
						getString(R.string.client_certificate_exception));

			} catch (KeyStoreException keyStoreException) {
				throw new IOException(mContext.getApplicationContext().getResources().
						getString(R.string.client_certificate_exception));

			} catch (KeyManagementException keyManagement) {
				throw new IOException(mContext.getApplicationContext().getResources().
						getString(R.string.client_certificate_exception));

			}


			con.setRequestMethod("POST");
			con.setRequestProperty("Accept-Encoding", "gzip");
			con.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(mContext) + ")");
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
			
			DataOutputStream wr = new DataOutputStream( con.getOutputStream());
			wr.writeBytes(param);
			wr.flush();
			wr.close();
			
			// Response header with the restore status
			strRestoreStatus = con.getHeaderField("RESTORE_STATUS");
			if(strRestoreStatus == null)
				strRestoreStatus = "";
			
			inputStream = con.getInputStream();
			String encodingType = con.getContentEncoding();
			
			if ((encodingType != null) && encodingType.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}
			
		} catch (IOException ioe) {
			String msg = ioe.getMessage();
			if(msg != null)
				throw new IOException(msg);
			else
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
		}
		
		
		return inputStream;
	
}	
	
    /**
     * Dismisses whatever DialogFragment holds the "dialog" tag. If that fragment is not a
     * DialogFragment, the cast exception is swallowed and nothing changes.
     */
    public void removeExportDialog() {
		try {
			DialogFragment prevdf = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
			if (null != prevdf) {
				prevdf.dismiss();
			}
		}
		catch(Exception e)
        {}
    }

	/**
	 * Called before the restore starts and when the share or restore finishes, to close the
	 * options or progress dialog held under the "dialog" tag.
	 */
	public void removeContactDialog() {
		try {
			DialogFragment prevdf = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
			if (null != prevdf) {
				prevdf.dismiss();
			}
		}
		catch(Exception e)
        {}
    }
	
	/**
	 * getOrders uses this, so every dialog helper in this fragment works on the single "dialog"
	 * tag.
	 */
	public void removeDialog(int id) {
		try {
			DialogFragment prevdf = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
			if (null != prevdf) {
				prevdf.dismiss();
			}
		}
		catch(Exception e)
        {}
    }
	
	/**
	 * Any fragment under "dialog" is detached in the same transaction, and a ContactDialogFragment
	 * of the given type is shown with this fragment as its listener. Type 2 comes from
	 * callOnrestore.
	 */
	public void showOptionsDialogFromListing(int dialogtype)
	{
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null)
			ft.detach(prev);

		ContactDialogFragment fragment = new ContactDialogFragment(dialogtype,null);
		fragment.show(ft, "dialog", this);
	}
	/**
	 * Type 5 is shown during restore and type 3 during share. An optional arguments bundle is
	 * attached, and any failure is printed rather than thrown.
	 */
	public void showContactDialog(int dialogType,Bundle updatesBundle)
	{
		try
		{
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null)
			ft.detach(prev);

		ContactDialogFragment fragment = new ContactDialogFragment(dialogType,this);
		if (updatesBundle != null) {
			fragment.setArguments(updatesBundle);
		}
		fragment.show(getFragmentManager(), "dialog");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Cancelling the dialog stops whichever restore or share task has been started.
	 */
	@Override
	public void onCancel(DialogInterface arg0) {

		cancelRestoreContactTask();

	}

	/**
	 * Both tasks are cancelled whenever they exist, even if only one of them is running.
	 */
	void cancelRestoreContactTask()
	{
		if(restoreContactsTask!=null)
		{
			restoreContactsTask.cancel(true);
		}
		if(shareContactsTask!=null)
		{

			shareContactsTask.cancel(true);
		}
	}






	/**
	 * On success the written vCard is exposed through FileProvider. The authority must match a
	 * provider declared with packageName + ".provider". It is added to the intent kept from the
	 * export dialog, and that intent is started.
	 */
	@Override
	public void onShareContactTaskCompleted() {
		try
		{
		removeContactDialog();
		if (shareContactsTask.result) 
		{
			Uri U;
			U=FileProvider.getUriForFile(getActivity().getApplicationContext(),
					getActivity().getApplicationContext().getPackageName() + ".provider",
					new File(shareContactsTask.getPath()));
			imageReturnedIntent.putExtra(Intent.EXTRA_STREAM, U);

			
			SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);
			String firstname = pref.getString("firstname", "");
			String lastname = pref.getString("lastname", "");
			// With no first or last name stored, the subject starts with the stored username
			// instead.
			if(firstname.equalsIgnoreCase("") && lastname.equalsIgnoreCase(""))
			{
				String strEmail = pref.getString("username", "");
				imageReturnedIntent.putExtra(Intent.EXTRA_SUBJECT, strEmail + getResources().getString(R.string.MAIL_SUBJECT_FOR_SHARE));
			}
			else
			{
				imageReturnedIntent.putExtra(Intent.EXTRA_SUBJECT, firstname + " " + lastname + getResources().getString(R.string.MAIL_SUBJECT_FOR_SHARE));
			}
	 		
			
			String fromEmail = generateMailContentContactShare_template(getActivity().getApplicationContext());

			// The body comes from the contactshare.html asset with the username filled in, turned
			// into styled text with Html.fromHtml.
			imageReturnedIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(fromEmail));
			startActivity(imageReturnedIntent);
		}
		else
		{
			Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.ERROR_CANNOT_SHARE_CONTACT));
				
		}
		}
	catch(SecurityException se){se.printStackTrace();}

	}
	
	/**
	 * Share contacts
	 */
	public void launchShareTask()
	{
			// generateSelectedList runs only for its effect of resetting search mode. The share
			// list is then rebuilt over all contacts. Both must run before hideActionMode clears
			// the checks.
			generateSelectedList();
			selectedList = selectionForAllContacts();
			hideActionMode();
			
			showContactDialog(3,null);
			
			// Flags in selectedList line up with contactList because row i of m_orders was built
			// from contact i.
			shareContactsTask = new ShareContactsTask(getActivity(),this,selectedList,contactList,strversion,isMyPhone);
			if (Build.VERSION.SDK_INT >= 14)
				shareContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			else
				shareContactsTask.execute(new Void[0]);
	}
	/**
	 * One entry per contact in contactList order, true when that contact's row is checked.
	 */
	private ArrayList<Boolean> selectionForAllContacts() {
		// Uses m_orders rather than the adapter, so contacts checked and then filtered out still
		// count. For example, ids 3, 4, 5 with {4} checked give [false, true, false]. A
		// non-numeric id is looked up as 0.
		ArrayList<Boolean> list = new ArrayList<Boolean>();
		for (int i = 0; i < m_orders.size(); i++) {
			long id = 0;
			try {
				id = Long.parseLong(m_orders.get(i).get(1));
			} catch (NumberFormatException e) {}
			list.add(m_adapter.bCheckedList.containsKey(id));
		}
		return list;
	}

	/**
	 * The toast needs an attached activity. If the fragment is already detached, the
	 * NullPointerException is swallowed.
	 */
	@Override
	public void onRestoreDone() {
		removeContactDialog();
		try
		{
		Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.SUCCESS_RESTORE_CONTACTS));
		}catch(NullPointerException ne) {}
	}
	
   
public int numberListItems(){
	// Lets the host ask for the number of rows shown; it returns 0 before the view has been
	// created.
	if(m_adapter==null)
		return 0;
	return m_adapter.getCount();
}

	@Override
	public void onFileFolderDetailsTaskCompleted() {
		// A successful lookup stores the last-modified value in backup_time. It is shown now if
		// rows exist; otherwise onDisplayTaskCompleted shows it later through
		// showBackupTime(backup_time).
		String strResult = fileFolderDetailsTask.getResult();
		if(strResult != null && strResult.equalsIgnoreCase("SUCCESS"))
		{
			backup_time = fileFolderDetailsTask.getLmd();
			
			if(m_adapter.getCount() > 0)
				showBackupTime(backup_time);
		}
	}
	
	/**
	 * Lines are joined without separators, which is acceptable for the HTML template read here. An
	 * I/O error returns whatever was read, possibly "".
	 */
	private static String readAssetFile(String filePath,Context mContext){
	    StringBuilder builder = new StringBuilder();
	    BufferedReader reader = null;
	    try {
	        
	        InputStream in = mContext.getAssets().open(filePath);
	        reader = new BufferedReader(new InputStreamReader(in));
	        
	        String line;
	        while ((line = reader.readLine()) != null) {
	        	builder.append(line);
	        }
	    }catch (IOException e) {
	        e.printStackTrace();
	    }
	    finally {
	        try {
	            if (reader != null)
	                reader.close();
	        } catch (IOException e) {}
	    }
	    return builder.toString();
	}
	
private static String getUsername(Context mContext)
	{
       SharedPreferences pref = mContext.getSharedPreferences("IDrivePrefFile", 0);
       String username = pref.getString("username", "");
       return username;
	}

	/**
	 * String.replace changes every "$USERNAME$" in the template to the stored username, which is
	 * "" when no username is stored.
	 */
	private static String generateMailContentContactShare_template(Context mContext) {
		String mainContent;
		mainContent = readAssetFile("contactshare.html",mContext);

		mainContent=mainContent.replace("$USERNAME$",getUsername(mContext)+"");
		return mainContent;
	}
}
