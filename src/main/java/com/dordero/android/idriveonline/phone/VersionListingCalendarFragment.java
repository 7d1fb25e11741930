/*
 * Shows a dialog listing the backed-up versions of a drive's calendar file and passes the tapped
 * version to the host activity. onCreateView reads the drive path and device details from the
 * arguments, builds a list with a header, and starts ListVersionTask. That task posts credentials
 * to the server's getVersions endpoint on a worker thread and parses the XML reply into rows of
 * version, backup time and size. When the task finishes, onTaskCompleted either copies those rows
 * into the adapter, sorts them and puts a latest-backup row from shared preferences on top, or
 * handles the error text. Error handling may clear stored account data, refresh the server address
 * or show a toast. A separate download path saves one file under the app's folder on external
 * storage, checking a response header for an error status first.
 */
package com.dordero.android.idriveonline.phone;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.android.idriveonline.IDriveDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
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
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Dialog listing the file versions available for a calendar.
 * Controls : 
 * 	1. ListView
 */

public class VersionListingCalendarFragment extends IDriveDialogFragment {

	/**
	 * The host activity, cast in onAttach; it receives the chosen version, after which the dialog
	 * dismisses itself.
	 */
	private VersionClickListenerCalendar versionClickListener = null;
	/**
	 * Application context taken in onAttach; the worker thread and the result handling use it for
	 * resources, preferences and toasts.
	 */
	Context context;
	private File root= null;
	/**
	 * Set to the local file path each time downloadContactXML opens its output file.
	 */
	private String strDeleteFile = "";
	private OrderAdapter m_adapter;
	/**
	 * Rows of the list, each an ArrayList of [version, backup time, size]. The adapter keeps the
	 * list passed to it at creation, while getVersionForCalendar assigns a fresh list here, so
	 * rows reach the screen only through the copy in onTaskCompleted.
	 */
	private ArrayList<Object> m_orders=  null;
	private ArrayList<String> tpm_orders = null;
	private String strPassword = "";
	private String strUsername = "";
	private XMLParser parser = null;
	private SharedPreferences settings = null;
	private String strSelectedDrivePath = "";
	/**
	 * Replaced with "0" in onCreateView when the account type is mac or evs.
	 */
	String strHostID = "";
	private String strResponse = "";
	String strCommonPath = "";
	/**
	 * Filled from the first entry of a successful version reply, together with strCommonPath.
	 */
	String strTotalFiles = "0";
	private ArrayList<Hashtable<String,String>> listTotalData = null;
	private Hashtable<String,String> tempTableData = null;
	// List view for versions
	private ListView lv = null;
	// Account type
	private String acctType = "";
	View footerView = null;
	/**
	 * Value of the RESTORE_STATUS response header. OpenHttpConnectionForPrivateXMLDownload sets it
	 * and downloadContactXML reads it right after; it is "" when the header is absent.
	 */
	private String strRestoreStatus = null;
	ArrayList<Object> pageResult=  null;
	// Selected drive name
	private String selectedDriveName = "";
	/**
	 * Chooses which saved backup time supplies the latest-backup row: the calendar time for this
	 * device or the one kept for another device.
	 */
	private boolean isMyPhone = false;
	private TextView textEmpty = null;
	// Task for fetching data from server.
	private ListVersionTask versionTask = null;
	private String strResultData = "";
	/**
	 * When true, the error path in onTaskCompleted still adds the latest-backup row.
	 */
	private Boolean isBackedup = false;

	private Activity oActivity = null;

	/**
	 * Fetches the version list off the main thread. onPostExecute calls back into the fragment,
	 * which then reads the outcome through getResult(). setActivity lets a new fragment instance
	 * collect a result that arrived while none was attached.
	 */
	private class ListVersionTask extends AsyncTask<Uri, Void, Void> {
		private VersionListingCalendarFragment activity;
		private boolean completed;
		private String strResult = "";
		public String getResult() {
			return strResult;
		}
		private ListVersionTask (VersionListingCalendarFragment activity) {
			this.activity = activity;
		}

		@Override 
		protected void onPreExecute () {
			// Loading text appears only while the list has no rows.
			if (m_adapter.isEmpty())
			{
				textEmpty.setText(R.string.MESG_LOADING);
			}

		}

		@Override
		protected Void doInBackground(Uri... params) {
			if (Utility.isOnline1(context)) {
				// The calendar is always requested as events.xml under the selected drive path, so
				// "/Phone" becomes "/Phone/events.xml".
				strResult = getVersionForCalendar(strSelectedDrivePath+"/events.xml");
			} else {
				// Without a connection the result holds the no-internet message; it matches no
				// known reply, so onTaskCompleted shows it as a toast.
				strResult = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}
			return null;
		}

		@Override
		protected void onPostExecute (Void param) {
			textEmpty.setText("");
			// Marked before notifying so that setActivity can deliver the result again to a later
			// target.
			completed = true;
			notifyActivityTaskCompleted();
		}

		private void setActivity (VersionListingCalendarFragment activity) {
			this.activity = activity;
			if (completed) {
				notifyActivityTaskCompleted();
			}
		}

		private void notifyActivityTaskCompleted () {
			if (null != activity) {
				activity.onTaskCompleted();
			}
		}
	}

	/**
	 * Passes the bundle on as fragment arguments; onCreateView reads drivepath, device_id, hostid,
	 * drivename, ismyphone and isbackedup from it.
	 */
	public static VersionListingCalendarFragment getInstance(Bundle bundle){
		VersionListingCalendarFragment versionListingfragment = new VersionListingCalendarFragment();
		versionListingfragment.setArguments(bundle);
		return versionListingfragment;
	}

	AdapterView.AdapterContextMenuInfo info = null;
	TelephonyManager mTelephonyMgr = null;
	String strDeviceID = "";
	String strDeviceName = "";
	private String strSyncEnabled = "";

	/**
	 * Overriding fragment class onAttach() method. This gets called when the fragment is added to the activity. 
	 */  
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that doesn't implement the listener fails here with a ClassCastException
			// naming the activity, rather than later on a tap.
			versionClickListener = (VersionClickListenerCalendar)activity;
			oActivity = activity;
			// Get Application context.
			context = activity.getApplicationContext();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement On Verion Reload Listener");
		}
	}

	/**
	 * Overriding fragment class onCreateView() method. Gets called every time when the fragment gets UI.
	 *
	 * @return returns View including ListView, Text view ...
	 */  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		/**
		 * Get Bundle information for the
		 * 		1. Drive Path for the selected drive.
		 * 		2. Selected device id
		 */
		Bundle versionInfoBundle = getArguments();
		settings = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		getDialog().setCanceledOnTouchOutside(false);
		//Set Version Dialog Titile
		getDialog().setTitle(R.string.drive_version_list_header);
		// Bundle Information 
		if (versionInfoBundle != null) {
			strSelectedDrivePath = versionInfoBundle.getString("drivepath");
			
			strDeviceID = versionInfoBundle.getString("device_id","");
			strHostID = versionInfoBundle.getString("hostid");
			selectedDriveName = versionInfoBundle.getString("drivename");
			// For indicationg whether the selected device is mobile /CPU.
			isMyPhone = versionInfoBundle.getBoolean("ismyphone", isMyPhone);
			isBackedup = versionInfoBundle.getBoolean("isbackedup", false);
		}
		// Read from the same preference file; the current "" stays when the key is missing.
		strSyncEnabled = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE).getString("syncEnabled", strSyncEnabled);

		if (acctType.equalsIgnoreCase("mac") || acctType.equalsIgnoreCase("evs")) {
			strHostID = "0";
		}
		//set layout for Version List
		View v = inflater.inflate(R.layout.contactversion,null);
		// Text View : Display No records available 
		textEmpty = (TextView) v.findViewById(R.id.empty);

		// List Adapter
		m_orders = new ArrayList<Object>();
		// The adapter holds this same list object, so a later assignment to m_orders does not
		// change what the adapter shows.
		m_adapter = new OrderAdapter(context, R.layout.contactdata, m_orders);
		lv = (ListView)v.findViewById(android.R.id.list);
		//Header Text View : Version Dialog Screen
		ViewGroup listViewhdr = (ViewGroup) getLayoutInflater().inflate(R.layout.versiondialog_header, lv, false);
		// The header is added before setAdapter because older Android versions reject
		// addHeaderView afterwards. With a header the ListView wraps the adapter, so list position
		// 0 is the header and position n maps to row n-1.
		lv.addHeaderView(listViewhdr);

		lv.setAdapter(m_adapter);
		lv.setTextFilterEnabled(true);
		lv.setItemsCanFocus(true);
		lv.setFastScrollEnabled(true);
		// Array list for storing page result from the server.
		pageResult = new ArrayList<Object>(); 
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header was added without a data object, so tapping it returns null here and
				// is ignored.
				if (lv.getItemAtPosition(position) != null) {
					displayContactScreen((ArrayList<Object>)lv.getItemAtPosition(position));
				}
			}
		});
		
		versionTask = new ListVersionTask(this);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// On API 14 and later the task runs on the thread-pool executor; older versions use
			// plain execute.
			versionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[] {});
		} else {
			versionTask.execute(new Uri[] {});
		}
		
		
		return v;
	}

	private void displayContactScreen(ArrayList<Object> versionData) {
		// Passes the row's backup time (entry 1) as the first argument and its version number
		// (entry 0) as the third, with the drive path and name, then closes the dialog.
		versionClickListener.onVersionClickReload(versionData.get(1).toString(),strSelectedDrivePath, versionData.get(0).toString(),selectedDriveName);
		dismiss();
	}

	// Version : Data Adapter
	/**
	 * To handle ListView elements in the version list.
	 */
	private class OrderAdapter extends BaseAdapter {

		/**
		 * Orders rows by their version text as plain strings, ascending.
		 */
		Comparator<Object> asc_compar = new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				ArrayList<Object> dataTxlhs1 = (ArrayList<Object>)lhs;
				ArrayList<Object> dataTxrhs1 = (ArrayList<Object>)rhs;
				String data1= dataTxlhs1.get(0).toString();
				String data2= dataTxrhs1.get(0).toString();
				int compred= data1.compareTo(data2);
				return compred;
			}};
			/**
			 * Descending order used by desc_sort, made by flipping the sign of the comparison. For
			 * equal lengths, "12" against "21" compares negative, is flipped to 1, and "21" comes
			 * first. So ["9","21","12","10"] sorts to ["21","12","10","9"].
			 */
			Comparator<Object> desc_compar = new Comparator<Object>() {
				@Override
				public int compare(Object lhs, Object rhs) {
					ArrayList<Object> dataTxlhs1 = (ArrayList<Object>)lhs;
					ArrayList<Object> dataTxrhs1 = (ArrayList<Object>)rhs;
					String data1= dataTxlhs1.get(0).toString();
					String data2= dataTxrhs1.get(0).toString();
					// Version numbers: the longer one is the larger, so "10" sorts above "9".
					int compred= data1.length() != data2.length() ? data1.length() - data2.length() : data1.compareTo(data2);
					if(compred > 0) {
						compred= -1;
					} else if (compred < 0) {
						compred = 1;
					}
					return compred;
				}};

				private ArrayList<Object> items;
				LayoutInflater inflater;

				public OrderAdapter(Context context, int textViewResourceId, ArrayList<Object> objects) {
					items = objects;
					inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				}
				/**
				 * Appends without notifying; callers call notifyDataSetChanged once after all
				 * changes.
				 */
				public void add(Object order) {
					items.add(order);
				}
				/**
				 * onTaskCompleted inserts at 0 after desc_sort, so the latest-backup row stays on
				 * top.
				 */
				public void add(int position,Object order) {
					items.add(position, order);
				}

				/**
				 * Sorts the backing list in place with desc_compar.
				 */
				public void desc_sort() {
					Collections.sort(items, desc_compar);
				}


				@Override
				public View getView(int position, View convertView, ViewGroup parent) {


					View v = convertView;
					// Reuses the recycled row view when the list supplies one, and inflates a new
					// row otherwise.
					if (v == null) {
						v= inflater.inflate(R.layout.contactversiondata, null);
					}
					ArrayList<Object> versionData =  (ArrayList<Object>) getItem(position);

					// A row with no entries keeps whatever text the recycled view already showed.
					if (versionData != null && versionData.size() > 0) {
						TextView itemVersion = (TextView) v.findViewById(R.id.id_version_value);
						TextView itemLastBackupTime = (TextView) v.findViewById(R.id.id_version_last_backup);
						String strVersion = versionData.get(0).toString();
						String strBackupTime = versionData.get(1).toString();
						/* Displaying Latest Version for version "0" */

						if (strVersion.equalsIgnoreCase("0")) {
						itemVersion.setText(context.getResources().getString(R.string.latest_backup));
						} else {
							itemVersion.setText(context.getResources().getString(R.string.drive_version_button_text) + " " + strVersion);
						}
						
						itemLastBackupTime.setText(getResources().getString(R.string.backed_up_on_txt)+ " " +strBackupTime);
					}
					return v;
				}
				@Override
				public int getCount() {
					return items.size();
				}
				@Override
				public Object getItem(int position) {
					return items.get(position);
				}
				@Override
				public long getItemId(int position) {
					// Row ids are not used; every row reports 0.
					return 0;
				}
	}

	/**
	 * Runs on the main thread after the task finishes. SUCCESS, or the no-versions message, fills
	 * the list. Any other text is matched against known server errors, several of which wipe
	 * stored account data through Utility.deleteAlldata.
	 */
	private void onTaskCompleted () {
		try {
			strResultData = versionTask.getResult();
			
			// "NO FILE VERSIONS FOUND" takes the success path, so the latest-backup row can still
			// appear when there are no earlier versions.
			if(strResultData.equalsIgnoreCase("SUCCESS") || strResultData.equalsIgnoreCase("NO FILE VERSIONS FOUND"))
			{
				// Copies the rows built in getVersionForCalendar() into the adapter's own list.
				if (null != m_orders && m_orders.size() > 0) {
					for (int i = 0; i < m_orders.size(); i++) {
						m_adapter.add(m_orders.get(i));
					}
				}
				// Sorting happens before the latest row is inserted, so that row stays first.
				m_adapter.desc_sort();
				/**
				 * Showing latest backup versions if available 
				 */
				if (isMyPhone) {
					
					// The preference key depends on whether the versions belong to this phone; an
					// empty saved time adds no row.
					ArrayList<String> tpm_orders = new ArrayList<String>();
					SharedPreferences settings_data = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
					String latestBackupDateAndTime = settings_data.getString("backupTimeCalendar", "");
					if (!latestBackupDateAndTime.equalsIgnoreCase("")) {
						// The row has the same shape as the server rows: version "0", the saved
						// time, and the literal "size" in the size slot.
						tpm_orders.add(0,"0");
						tpm_orders.add(1,latestBackupDateAndTime);
						tpm_orders.add(2,"size");
						m_adapter.add(0,tpm_orders);
					}
				} else {
					ArrayList<String> tpm_orders = new ArrayList<String>();
					SharedPreferences settings_data = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
					String latestBackupDateAndTime = settings_data.getString("backupTimeCalendarForOtherDevice", "");
					if (!latestBackupDateAndTime.equalsIgnoreCase("")) {
					    tpm_orders.add(0,"0");
						tpm_orders.add(1,latestBackupDateAndTime);
						tpm_orders.add(2,"size");
						m_adapter.add(0,tpm_orders);
					}
				}	
				
				
				m_adapter.notifyDataSetChanged();
				
			} else {
				// Both wrong-password replies clear stored data and ask the user to sign in again.
				if (strResultData
						.equalsIgnoreCase("invalid username or password") || strResultData
						.equalsIgnoreCase("INVALID PASSWORD")) {
					Utility.deleteAlldata(context);
					Toast.makeText(context,
							R.string.ERROR_PASSWORD_CHANGE,
							Toast.LENGTH_SHORT).show();
				} else if (strResultData
						.equalsIgnoreCase("you are trying to access a canceled account.")) {
					Utility.deleteAlldata(context);
					Toast.makeText(context,
							R.string.try_to_access_cancelled_account,
							Toast.LENGTH_SHORT).show();
				} else if (strResultData.indexOf("INVALID SERVER ADDRESS") != -1) {
					// Starts a background lookup of a fresh server address; the list is not
					// reloaded here.
					getServerThreadCall();
				}
				
	           else if (strResultData != null
						&& strResultData.indexOf("ACCOUNT IS BLOCKED") != -1) {
					Utility.deleteAlldata(context);
					Toast.makeText(context, R.string.account_blocked,
							Toast.LENGTH_SHORT).show();
				} else if (strResultData
						.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
					Utility.deleteAlldata(context);
					Toast.makeText(context,
							R.string.accountnotyetconfigured,
							Toast.LENGTH_SHORT).show();
				} else if (strResultData
						.equalsIgnoreCase("AUTHENTICATION FAILED")) {
					Utility.deleteAlldata(context);
					Utility.showToast(context,context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
				} else if (strResultData.indexOf("Your account is temporarily unavailable") != -1) {
					
					Utility.showToast(context,context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
				} else if (strResultData
						.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
					// The request methods turn "Connection refused" I/O errors into this exact
					// text, so those errors land here with a long toast.
					Utility.showLongToast(context,context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
				} else if(strResultData.equalsIgnoreCase(context.getResources().getString(R.string.server_error_connection_msg))) {
					Utility.showToast(context,context.getResources().getString(R.string.server_error_connection_msg));
				} else {
					// Unmatched text, including the no-internet message, is shown as it is.
					Utility.showToast(context,strResultData);
					// Include Activity Status for this Drive.
					if (isBackedup) {
						ArrayList<String> tpm_orders = new ArrayList<String>();
						// Reads through the activity instead of the application context, but uses
						// the same preference file.
						SharedPreferences settings_data = oActivity.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
						String latestBackupDateAndTime = settings_data.getString("backupTimeCalendar", "");
						if (!latestBackupDateAndTime.equalsIgnoreCase("")) {
							tpm_orders.add(0,"0");
							tpm_orders.add(1,latestBackupDateAndTime);
							tpm_orders.add(2,"size");
							m_adapter.add(0,tpm_orders);
						}
					}
					m_adapter.notifyDataSetChanged();
					
				} 
				
				
				// Display Text if the List do not have data.
				if (m_adapter.getCount() > 0) {
					textEmpty.setText("");
				} else {
					textEmpty.setText(R.string.MESG_LOADING);
				}
			}
		} catch (Resources.NotFoundException e) {
			// Only missing-resource errors are caught here.
			e.printStackTrace();
		}


	}


	// Get Contact xml from the server based on the selected item.
	private String downloadContactXML(String path, String deviceId,  String itemCount,String pvtkey ) {
		// Downloads one file for a device into Android/data/<package>/contact/other on external
		// storage. It returns "SUCCESS", the server's error text, "" for a handled account error,
		// or a resource message for a failure.
		InputStream in = null;
		FileOutputStream out = null;
		String strURL = "";
		String response = "";
		String privateKey = pvtkey;
		root = Environment.getExternalStorageDirectory();

		File fdirectory = new File(root.getAbsolutePath() + File.separator+ "Android/data" + File.separator + context.getPackageName()+  "/contact/other" );

		if(!fdirectory.exists()) {
			// create the folder
			fdirectory.mkdirs();
		}

		SharedPreferences pref = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		strUsername = pref.getString("username", strUsername);
		strPassword = pref.getString("password", strPassword);

		// Fall back to the user name when no private key is given.
		if (pvtkey == null || pvtkey.equals("")) {
			privateKey = strUsername;
		}

		// get EVS private key
		if (acctType.equalsIgnoreCase("evs")) {
			// For evs accounts the stored encpassword replaces any key passed in or the user-name
			// fallback, and is decrypted when non-empty.
			privateKey = pref.getString("encpassword", "");
			if (null == privateKey) {
				privateKey  = "";
			}

			if (null != privateKey && !privateKey.equalsIgnoreCase("")) {
				privateKey = Utility.getDecryptedPvtKey(context.getApplicationContext(), privateKey);
			}
		}
		// Server Name
		strURL = "https://"+pref.getString("servername", "")+"/sc/evs/downloadFile";
		// The connection call must run first, because it sets strRestoreStatus, which the next
		// check reads.
		try {
			in = OpenHttpConnectionForPrivateXMLDownload(strURL, strUsername,strPassword, path, deviceId,itemCount,privateKey);
			BufferedInputStream bi = new BufferedInputStream(in);
			byte[] buffer = new byte[1024];
			// Check if OpenHttpConnectionForPrivateXMLDownload() returned an error status.
			if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				int nextChar = 0;
				// On error the body is an XML message rather than file data, so it is read fully
				// and parsed.
				while ((nextChar = in.read(buffer)) >= 0) {
					bo.write(buffer, 0, nextChar);
				}

				byte[] data = bo.toByteArray();
				String strResponseFromServer = new String(data,"UTF-8");
				// A body that is empty or only whitespace gives the no-response message.
				if (strResponseFromServer.trim().equals("")) {
					response = context.getResources()
							.getString(R.string.ERROR_NO_RESPONSE);
					return response;
				} else {
					parser = new XMLParser(8,context);
					parser.parseDocument(strResponseFromServer);
					strResponse = parser.getResponse();
					String errorMessage = parser.getErrorMessage();

					// Account and credential errors are handled here with a toast and leave the
					// response as "", while any other message is returned to the caller.
					if (errorMessage.equalsIgnoreCase("invalid username or password")
							|| strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
						Utility.deleteAlldata(context);
						Toast.makeText(context,R.string.ERROR_PASSWORD_CHANGE,
								Toast.LENGTH_SHORT).show();
					} else if (errorMessage.equalsIgnoreCase("you are trying to access a canceled account.")) {
						Utility.deleteAlldata(context);
						Toast.makeText(context,R.string.try_to_access_cancelled_account,
								Toast.LENGTH_SHORT).show();
					} else if (errorMessage != null && errorMessage.indexOf("ACCOUNT IS BLOCKED") != -1) {
						Utility.deleteAlldata(context);
						Toast.makeText(context, R.string.account_blocked,
								Toast.LENGTH_SHORT).show();
					} else if (errorMessage.indexOf("INVALID SERVER ADDRESS") != -1) {
						getServerThreadCall();
					}
					else if (errorMessage.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
						Utility.deleteAlldata(context);
						Toast.makeText(context,
								R.string.accountnotyetconfigured,
								Toast.LENGTH_SHORT).show();
					} else if (errorMessage.equalsIgnoreCase("AUTHENTICATION FAILED")) {
						Utility.deleteAlldata(context);
						Utility.showToast(context,context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
					} else if (errorMessage.indexOf("Your account is temporarily unavailable") != -1) {
						
						Utility.showToast(context,context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
					}else {
						response = parser.getErrorMessage();
					}
					return response;
				}
			}
			try {
				// The output path is the folder plus the given path, and it is remembered in
				// strDeleteFile.
				out = new FileOutputStream(strDeleteFile = fdirectory + "/" + path);
			} catch (Exception e) {
			}

			int numRead = 0;
			// Copies in 1024-byte chunks until read returns -1; the > 0 check also stops on a
			// zero-length read.
			while ((numRead = bi.read(buffer)) > 0) {
				out.write(buffer, 0, numRead);
			}

			in.close();
			bi.close();
			out.close();
			response = "SUCCESS";
			return response;
		} catch (ClientProtocolException e) {
			response = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
			return response;

		} catch (MalformedURLException e) {
			response = context.getResources().getString(R.string.ERROR_URLMALFUNCTION);
			return response;
		} catch (ProtocolException e) {
			response = context.getResources().getString(R.string.ERROR_PROTOCOL);
			return response;
		} catch (FileNotFoundException e) {
			response = context.getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
			return response;
		} catch (IOException e) {
			String message = e.getMessage();
			// String.valueOf turns a null message into "null", so contains never throws; a refused
			// connection maps to the maintenance text that onTaskCompleted recognizes.
			if (String.valueOf(message).contains("Connection refused")) {
				response = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				response = getResources().getString(R.string.server_error_connection_msg);
			}
			return response;
		} catch (Exception e) {
			response = context.getResources().getString(R.string.ERROR_EXCEPTION);
			return response;
		}  finally {
			// Closes the streams again after a successful return; errors here, including a null
			// stream, are ignored.
			try {
				in.close();
				out.close();
			} catch(Exception e) {

			}
		}

	}

	// Execute this method to call server address fetch request.
	private void getServerThreadCall() {

		// Runs the address lookup on a new thread with the stored user name and password, and
		// returns at once without waiting.
		Runnable serverThread = new Runnable() {
			@Override
			public void run() {
				// Get Updated Server Address
				SharedPreferences pref = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
				String uName = pref.getString("username", "");
				String pCode = pref.getString("password", "");
				HttpUtils.getServerAddress(uName,pCode,context,false);
			}};

			new Thread(serverThread).start();
	}


	// Open http connection to download Contact xml.
	private InputStream OpenHttpConnectionForPrivateXMLDownload(
			String strURL, String uname, String pword, String path,
			String strDriveDeviceId,String version_no,String pvtKey) throws IOException, ClientProtocolException {
		// Posts form-encoded uid, pwd, p (device id and path joined by "/"), an empty version and,
		// when present, pvtkey. It returns the response stream, unzipped when the server reports
		// gzip. Device "D1" with path "a.xml" gives p=D1%2Fa.xml.
		InputStream in = null;
		final String charEnc = "UTF-8";
		String parameters = "";

		if (pvtKey == null) {
			pvtKey = "";
		}

		try {

			parameters = "uid=" + URLEncoder.encode(uname,charEnc)+ "&";
			parameters += "pwd="+ URLEncoder.encode(pword,charEnc)+ "&";
			parameters += "p="+ URLEncoder.encode(strDriveDeviceId + "/" + path,charEnc)+ "&";
			parameters += "version="+URLEncoder.encode("",charEnc);

			if (!pvtKey.equals("")) {
				parameters = parameters+"&pvtkey="+URLEncoder.encode(pvtKey, charEnc);
			}


			URL url = new URL(strURL);
			HttpsURLConnection conn;

			conn = (HttpsURLConnection)url.openConnection();

			try {
				// Certificate setup errors become IOExceptions with one client-certificate
				// message, so callers handle them like other I/O errors.
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			// Asking for gzip is why the stream is wrapped below when Content-Encoding says gzip.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(context) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream output = new DataOutputStream(
					conn.getOutputStream());
			// Write prepared parameters string to connection
			if(parameters != null && parameters.length() > 0) {
				output.writeBytes(parameters);
			}
			output.flush();
			output.close();
			// Restore status comes from the response header
			strRestoreStatus = conn.getHeaderField("RESTORE_STATUS");
			// A missing header becomes "", so the caller's equalsIgnoreCase never runs on null.
			if (strRestoreStatus == null) {
				strRestoreStatus = "";
			}
			
			in = conn.getInputStream();
			String gzipEncoding = conn.getContentEncoding();
			if (gzipEncoding != null && gzipEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {

			// Rethrown with the original message, so callers can still detect "Connection
			// refused"; a null message gets the generic server error text instead.
			String message = e.getMessage();
			if (message != null) {
				throw new IOException(message);
			} else {
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
			}

		}
		return in;
	}

	// Get List of Versions for a calendar
	
	private String getVersionForCalendar(String itemPath ) {

		// Requests the version list for itemPath and returns "SUCCESS" after filling m_orders, or
		// an error text otherwise. It runs on the task's worker thread.
		InputStream in = null;
		ByteArrayOutputStream bo = null;
		String response = "";
		String strURL = "";

		// Also refreshes the settings field with the same preferences.
		SharedPreferences pref = settings = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		strUsername = pref.getString("username", strUsername);
		strPassword = pref.getString("password", strPassword);
		String pvtKey = pref.getString("encpassword", "");
		if (pvtKey == null) {
			pvtKey = "";
		}
		// The key is stored encrypted and decrypted only when non-empty; an empty key means no
		// pvtkey parameter is sent.
		if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
			pvtKey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), pvtKey);
		}

		strURL = "https://" + pref.getString("servername", "") + "/sc/evs/getVersions";
		try {
			in = OpenHttpConnectionForCalendarVersion(strURL, strUsername,strPassword, itemPath, pvtKey);
			bo = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int nextChar = 0;

			// Reads the whole body, which may already be unzipped, before parsing.
			while ((nextChar = in.read(buffer)) >= 0) {
				bo.write(buffer, 0, nextChar);
			}

			byte[] data = bo.toByteArray();
			String strResponseFromServer = new String(data,"UTF-8");
			if (strResponseFromServer.trim().equals("")) {
				response = context.getResources()
						.getString(R.string.ERROR_NO_RESPONSE);
				return response;
			} else {
				parser = new XMLParser(8,context);
				parser.parseDocument(strResponseFromServer);
				strResponse = parser.getResponse();

				// "SUCCESS" is compared case-sensitively here, unlike most checks in
				// onTaskCompleted.
				if (strResponse.equals("SUCCESS")) {
					listTotalData = parser.getTotalList();
					// A new list, separate from the one the adapter holds.
					m_orders = new ArrayList<Object>();
					
					String strBackupTime = "";
					String strFileSize = "";

					
					for (int i = 0; i < listTotalData.size(); i++) {
						tempTableData = new Hashtable<String, String>();
						tempTableData = listTotalData.get(i);

						/* Index 0 holds the common path and file count,
						 * the following entries hold the versions.
						 */
						if (i == 0) {
							strCommonPath = tempTableData.get("path");
							strTotalFiles = tempTableData.get("fcount");
						} else {
							tpm_orders = new ArrayList<String>();
							strBackupTime = tempTableData.get("lmd");
							// response briefly holds each version number and is reset to "SUCCESS"
							// after the loop.
							response = tempTableData.get("ver");
							strFileSize = tempTableData.get("size");
						}

						if(i > 0)
						{
							tpm_orders.add(0,response);
							tpm_orders.add(1,strBackupTime);
							tpm_orders.add(2,strFileSize);
							
							
							// Each row goes to the front, so server order is reversed: versions 1,
							// 2, 3 become [3, 2, 1]. desc_sort in onTaskCompleted then sets the
							// final order.
							m_orders.add(0, tpm_orders);

						}
							
					}

					
					response = "SUCCESS";
				} else if (strResponse.indexOf("INVALID SERVER ADDRESS") != -1) {
					getServerThreadCall();
					// The raw reply is passed on, so onTaskCompleted sees the same invalid-address
					// text.
					response = strResponse;
				} 
				else if (strResponse.equalsIgnoreCase("FAIL")) {
					// For FAIL the reason is in the parser's error message, which onTaskCompleted
					// matches against known replies.
					response = parser.getErrorMessage();
					return response;
				} else  {
					response = (parser.getErrorMessage());
					return response;
				}

			}
		} catch (ClientProtocolException e) {

			response = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
			return response;
		} catch (IOException e) {
			String message = e.getMessage();
			if (String.valueOf(message).contains("Connection refused")) {
				response = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				response = getResources().getString(R.string.server_error_connection_msg);
			}

			return response;
		} catch (Exception e) {
			response = context.getResources().getString(R.string.ERROR_EXCEPTION);

			return response;
		} finally {
			// If the connection failed, in and bo are still null; the resulting exception is
			// swallowed here.
			try {
				in.close();
				bo.close();
			} catch(Exception e) {

			} 
		}
		// Reached by the SUCCESS and invalid-server-address paths.
		return response;
	}
	
	// Open http connection to get the list of version calendar
	private InputStream OpenHttpConnectionForCalendarVersion(String strURL, String uName, String pCode, String itemPath, String pvtKey)
			throws IOException, ClientProtocolException {

		// Posts uid, pwd and p, plus device_id when Utility.isDedubServer answers "yes" and pvtkey
		// when non-empty, and returns the stream, wrapped for gzip when needed. URLEncoder turns
		// "/Phone/events.xml" into "%2FPhone%2Fevents.xml" and a space into "+".
		InputStream in = null;
		final String charEnc = "UTF-8";
		String parameters = "";

		if (pvtKey == null) {
			pvtKey = "";
		}

		try {
			parameters = "uid=" + URLEncoder.encode(uName, charEnc) + "&";
			parameters = parameters + "pwd="+ URLEncoder.encode(pCode,charEnc);
			parameters = parameters + "&p=" + URLEncoder.encode(itemPath, charEnc);
			if (Utility.isDedubServer(context).equalsIgnoreCase("yes")) {
				
				// The device id comes from the bundle's device_id and is "" when that key is
				// absent.
				parameters = parameters + "&device_id="+URLEncoder.encode(strDeviceID,charEnc);
					
			}
			
			if (!pvtKey.equals("")) {
				parameters = parameters+"&pvtkey="+URLEncoder.encode(pvtKey, charEnc);
			}


			URL url = new URL(strURL);
			HttpsURLConnection conn;

			conn = (HttpsURLConnection)url.openConnection();

			try {
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}


			conn.setRequestMethod("POST");

			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(context) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(

					conn.getOutputStream());  
			// The body is never empty, because uid, pwd and p are always present.
			wr.writeBytes(parameters);
			wr.flush();
			wr.close();
			in = conn.getInputStream();
			// getInputStream throws an IOException on an HTTP error status, which the catch below
			// rethrows.
			String gzipEncoding = conn.getContentEncoding();
			if (gzipEncoding != null && gzipEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String message = e.getMessage();
			if (message != null) {
				throw new IOException(message);
			} else {
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
			}

		}
		return in;
	}
	
	
	/**
	 * Implemented by the host activity; onAttach enforces this with a cast.
	 */
	interface VersionClickListenerCalendar {

		public void onVersionClickReload(String strVersion, String itemPath, String deviceId,String driveStandardName);
	}


	
}
