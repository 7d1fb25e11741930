/*
 * Shows a dialog listing the stored backup versions of a drive's contacts.xml and passes the
 * chosen one to the hosting activity. onCreateView builds the list and starts VersionLoadTask,
 * whose background step calls fetchVersions, which posts credentials over HTTPS through
 * openPostStream and parses the XML reply into row lists of [version, formatted time, size]. When
 * the task finishes, onVersionsLoaded copies those rows into VersionAdapter, sorts them newest
 * first, may insert a latest-backup row at the top, or else reacts to the error text. A row tap
 * goes to openVersion, which dismisses the dialog and calls VersionSelectListener on the activity.
 */
package com.dordero.android.idriveonline.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.dordero.android.idriveonline.BaseDialogFragment;
import com.dordero.android.idriveonline.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtils;
import app.util.ResponseParser;

public class VersionListingFragment extends BaseDialogFragment{
	
	/**
	 * Application context captured in onAttach; the background load uses it to read resources and
	 * check the network.
	 */
	Context appContext;
	private VersionAdapter adapter;
	private File tempFile = null;
	private String pathSuffix = "";
	/**
	 * Rows built by fetchVersions on the background thread; each element is an ArrayList of
	 * version, formatted time and size.
	 */
	private ArrayList<Object> resultItems = null;
	private ArrayList<String> rowValues = null;
	private String password = "";
	private String username = "";
	private ResponseParser responseParser = null;
	private SharedPreferences preferences = null;
	private String drivePath = "";
	String hostId = "";
	private String statusMessage = "";
	String rootPath = "";
	/**
	 * Set from the header entry (index 0) of a successful reply; this class only stores it.
	 */
	String fileCount = "0";
	private ArrayList<Hashtable<String, String>> results = null;
	private Hashtable<String, String> currentItem = null;
	private ListView listView = null;
	private String platform = "";
	View headerView = null;
	private String ownerId = null;
	ArrayList<Object> versionItems = null;	
	private String driveName = "";
	private boolean isMyPhone = false;
	private String syncEnabled = "";
	private TextView emptyView = null;
	/**
	 * Created in onCreateView; onVersionsLoaded reads its result string, so it must be set before
	 * the task completes.
	 */
	private VersionLoadTask loadTask = null;
	private String loadResult = "";	
	
	private FragmentActivity parentActivity = null;
	
	AdapterView.AdapterContextMenuInfo contextMenuInfo = null;
	TelephonyManager telephonyManager = null;
	String deviceId = "";
	String accountKey = "";
	/**
	 * Read from the "isbackedup" argument; on the user's own phone the latest-backup row is added
	 * only when it is true.
	 */
	private Boolean backedUp = false;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parentActivity = (FragmentActivity)activity;
		appContext=activity.getApplicationContext();
	}

	/**
	 * Runs fetchVersions off the main thread and then calls back into the fragment on the main
	 * thread; the result string decides what onVersionsLoaded shows.
	 */
	private class VersionLoadTask extends BackgroundTask<Uri, Void, Void> {
		
		private VersionListingFragment owner;
		private boolean loaded;
		private String result = "";
		
		private VersionLoadTask(VersionListingFragment owner) {
			this.owner = owner;
		}
		
		private void notifyOwner() {
			if (owner != null) {
				owner.onVersionsLoaded();
			}
		}
		
		@Override
		protected void onPreExecute() {
			// The loading text only appears while the list has no rows yet.
			if (adapter.isEmpty()) {
				emptyView.setText(R.string.MESG_LOADING);
			}
		}
		@Override
		protected Void doInBackground(Uri... uris) {
			boolean goAhead = AppUtils.isNetworkAvailable(appContext);
			if (goAhead) {
				// The server's "p" parameter is the drive path with "/contacts.xml" appended, e.g.
				// "/phone" gives "/phone/contacts.xml".
				result = fetchVersions(drivePath + "/"
						+ "contacts.xml");
			} else {
				// Without a network the error text becomes the result and falls through to the
				// generic toast branch in onVersionsLoaded.
				result = appContext.getResources().getString(
						R.string.NO_INTERNET_CONNECTION);
			}
			return null;
		}
		
		public String getResult() {
			return result;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Clears the loading text before the owner fills in a final message or rows.
			emptyView.setText("");
			loaded = true;
			notifyOwner();
		}
	}
	
	/**
	 * Sends a form-encoded POST and returns the response body, unzipped when the server says it is
	 * gzip. Any failure surfaces as an IOException that always carries a message, so fetchVersions
	 * can test the text.
	 */
	private InputStream openPostStream(String urlString, String username,
			String password, String type, String encpassword, String device_id)
			throws IOException {
		String postBody = null;
		try {
			if (encpassword == null)
				encpassword = "";
			postBody = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8") + "&p="
					+ URLEncoder.encode(type, "UTF-8");
			// The private key field is sent only when one is stored; null was turned into empty
			// above so this check cannot throw.
			if (!encpassword.equals("")) {
				postBody = postBody + "&pvtkey="
						+ URLEncoder.encode(encpassword, "UTF-8");

			}
			// The device id is appended only while the app's device-id flag reads "yes" (case
			// ignored).
			if (AppUtils.getDeviceIdFlag(appContext)
					.equalsIgnoreCase("yes")) {

				postBody = postBody + "&device_id="
						+ URLEncoder.encode(device_id, "UTF-8");
			}
			URL url = new URL(urlString);
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			try {
				// Each failure to build the socket factory is turned into an IOException with the
				// same client-certificate message, so callers handle one exception type.
				conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(
						appContext.getApplicationContext()));
			} catch (CertificateException e) {
				
				throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				
				throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				
				throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				
				throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			// Asking for gzip is why the Content-Encoding check below is needed before returning
			// the stream.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android("+AppUtils.getAppVersion(appContext)+")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(postBody);
			wr.flush();
			wr.close();
			// Get Response
			InputStream is = conn.getInputStream();
			String encoding = conn.getContentEncoding();
			if ((encoding != null) && encoding.equalsIgnoreCase("gzip")) {
				return new GZIPInputStream(is);
			}
			return is;
		} catch (IOException ex) {
			// Rethrown with the original message, or with the generic connection message when
			// there is none.
			String err = ex.getMessage();
			if (err != null) {
				throw new IOException(err);
			}
			else
			{
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
			}
		}
	}

	/**
	 * Dismisses first, then hands the row to the activity; a null row, such as the header's item,
	 * only closes the dialog.
	 */
	private void openVersion(final ArrayList<Object> data) {
		
		dismiss();
		
		try {
			
			// The activity must implement VersionSelectListener; if it does not, the cast throws
			// and the catch below only prints it.
			VersionSelectListener listener = (VersionSelectListener) requireActivity();
			
			if (listener != null) {
				if (data != null) {
					// Row index 1 (backup time) goes in as versionDate and index 0 as version,
					// matching the listener's parameter order.
					listener.onVersionSelected(data.get(1).toString(), drivePath, data.get(0).toString(), driveName);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Backs the ListView with the list passed to its constructor; rows are added by
	 * onVersionsLoaded, not by fetchVersions directly.
	 */
	private class VersionAdapter extends BaseAdapter {

		private ArrayList<Object> items;

		LayoutInflater inflater;

		public void insertItem(final int index, final Object item) {
			items.add(index, item);

		}

		public void addItem(final Object item) {
			items.add(item);

		}

		/**
		 * Sorting uses the descending comparator so the highest version number comes first.
		 */
		public void sortItems() {
			Collections.sort(items, this.descendingComparator);

		}
		
		

		public VersionAdapter(final Context context, final int textViewResourceId,
				final ArrayList<Object> items) {
			this.items = items;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(final int index) {
			return items.get(index);
		}

		public long getItemId(final int position) {
			return 0;
		}

		public View getView(final int position, View convertView, final ViewGroup parent) {
			// convertView is a recycled view, which is cached for later use.
			final View view;
			if (convertView != null) {
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.contactversiondata, null);
			}

			// Each item is a list whose index 0 is the version and index 1 the formatted backup
			// time.
			final ArrayList<?> data = (ArrayList<?>) getItem(position);
			if (data != null && data.size() > 0) {
				TextView versionValue = (TextView) view
						.findViewById(R.id.id_version_value);
				TextView lastBackupValue = (TextView) view
						.findViewById(R.id.id_version_last_backup);
				
				String version = data.get(0).toString();
				String backedUpTime = data.get(1).toString();
				
				// Version "0" marks the inserted latest-backup row and gets its own label; any
				// other value, e.g. "3", shows the version label followed by " 3".
				if (version.equalsIgnoreCase("0")) {
					versionValue.setText(appContext.getResources().getString(R.string.latest_backup));
				} else {
					versionValue.setText(appContext.getResources().getString(R.string.drive_version_button_text)
							+ " " + version);
					
				}
				lastBackupValue.setText(getResources().getString(R.string.backed_up_on_txt)
						+ " " + backedUpTime);
			}
			

			return view;
		}
		
		/**
		 * Compares versions as longs, largest first; if either is not a number it falls back to
		 * reversed string order. With "10" and "9" the numeric path puts 10 first, where plain
		 * string order would put "9" first.
		 */
		Comparator<Object> descendingComparator =  new Comparator<Object>() 
		{
		    public int compare(Object object1, Object object2) 
		    {
		    	ArrayList<Object> firstObject = (ArrayList<Object>) object1;
		    	ArrayList<Object> secondObject = (ArrayList<Object>) object2;
		    	
		    	String firstVersion = firstObject.get(0).toString();
		    	
		    	String secondVersion = secondObject.get(0).toString();
		    	
		    	
		    	int comparedValue;
		    	try {
		    		comparedValue = Long.valueOf(secondVersion.trim()).compareTo(Long.valueOf(firstVersion.trim()));
		    	} catch (NumberFormatException e) {
		    		comparedValue = secondVersion.compareTo(firstVersion);
		    	}
		    	
		        return comparedValue;
		    }
		};
		
		Comparator<Object> ascendingComparator = new Comparator<Object>() {
	        @Override
	        public int compare (Object object1, Object object2) {
	        	ArrayList<Object> firstObject = (ArrayList<Object>) object1;
		    	ArrayList<Object> secondObject = (ArrayList<Object>) object2;
		    	
		    	String firstVersion = firstObject.get(0).toString();
		    	
		    	String secondVersion = secondObject.get(0).toString();
		    	
		    	return firstVersion.compareTo(secondVersion);
		    }
	    };
	}

	/**
	 * The bundle supplies drivepath, device_id, hostid, drivename, ismyphone and isbackedup, all
	 * read in onCreateView.
	 */
	public static VersionListingFragment newInstance(Bundle data) {
		VersionListingFragment dialog = new VersionListingFragment();
		dialog.setArguments(data);
		return dialog;
	}
	
	/**
	 * Runs HttpUtils.getServerAddress2 with the stored username and password on a new thread, so
	 * the network work stays off the main thread.
	 */
	private void reauthenticate() {
		// create a Runnable
		Runnable run = new Runnable() {
			@Override
			public void run() {
				SharedPreferences preferences = AppPrefs.getPreferences();
				String username = preferences.getString("username","");
				String password = preferences.getString("password","");
				HttpUtils.getServerAddress2(username,password,appContext,false);
			}
		};
		// create a new thread and start the job
		Thread thread = new Thread(run);
		thread.start();
	}

	/**
	 * Runs on the background thread and returns "SUCCESS" or a message that onVersionsLoaded
	 * matches on. On success it replaces resultItems with the parsed rows.
	 */
	private String fetchVersions( final String param) {
		String result = "SUCCESS";
		String errorMessage = "";
		// Stored credentials override the fields; the current field values are only the defaults.
		preferences = AppPrefs.getPreferences();
		username = preferences.getString("username", username);
		password = preferences.getString("password", password);
		String encpassword = preferences.getString("encpassword", "");
		// A stored encrypted key is decrypted before it is sent as pvtkey.
		if (encpassword != null && !encpassword.equalsIgnoreCase(""))
			encpassword = AppUtils.decrypt(appContext,
					encpassword);
		String server = "https://"
				+ preferences.getString("servername", "")
				+ "/sc/evs/getVersions";
		InputStream is = null;
		ByteArrayOutputStream outStream = null;
		try {
			is = openPostStream(server, username, password, param,
					encpassword, deviceId);
			outStream = new ByteArrayOutputStream();
			byte[] tmp = new byte[1024];
			int len;
			// Reads until end of stream in 1 KB chunks, so the whole reply is buffered before
			// parsing.
			while ((len = is.read(tmp)) >= 0) {
				outStream.write(tmp, 0, len);
			}
			byte[] arr = outStream.toByteArray();
			String str = new String(arr, "UTF-8");

			// A blank reply is reported as no response rather than handed to the parser.
			if (str.trim().equals("")) {
				result = appContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {
				responseParser = new ResponseParser(8, requireActivity().getApplicationContext());
				responseParser.parseXmlString(str);
				statusMessage = responseParser.getMessage();
				if (statusMessage.equals("SUCCESS")) {
					results = responseParser.getResults();
					// A new list is assigned here, so the adapter still holds the list from
					// onCreateView and onVersionsLoaded copies these rows into it.
					resultItems = new ArrayList<Object>();
					String lastModifiedTime = "", lifeTime = "", fileSize = "";
					for (int i = 0; i < results.size(); i++) {

						currentItem = new Hashtable<String, String>();

						currentItem = results.get(i);
						// Entry 0 is a header with path and file count; every later entry is one
						// version.
						if (i == 0) {
							rootPath = currentItem.get("path");
							fileCount = currentItem.get("fcount");
						} else{

							rowValues = new ArrayList<String>();
		
							lastModifiedTime = currentItem.get("lmd");
							lastModifiedTime = AppUtils.formatDateTime(appContext,
									lastModifiedTime);
		
							lifeTime = currentItem.get("ver");
		
							fileSize = currentItem.get("size");

						}
						if (i > 0) {
							rowValues.add(0, lifeTime);
							rowValues.add(1, lastModifiedTime);
							rowValues.add(2, fileSize);

							// Inserting at the front reverses server order, e.g. entries v1, v2,
							// v3 become v3, v2, v1; sortItems later orders them anyway.
							resultItems.add(0, rowValues);
						}
					}
				} else if (!statusMessage.equalsIgnoreCase("")) {

					// A non-SUCCESS status returns the parser's error description, which
					// onVersionsLoaded compares against known account errors.
					result = responseParser
							.getErrorDesc();

				} else {
					result = appContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
				}
			}
		} catch (ClientProtocolException e) {
			errorMessage = appContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
			return errorMessage;
		} catch (NullPointerException e) {
			errorMessage = appContext.getResources().getString(R.string.ERROR_EXCEPTION);
			return errorMessage;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			// A refused connection is reported as server maintenance
			if (errorMessage.contains("Connection refused")) {
				errorMessage = "ACCOUNT IS UNDER MAINTENANCE";
			} else
				errorMessage = appContext.getResources().getString(R.string.server_error_connection_msg);
			return errorMessage;
		} catch (Exception e) {
			errorMessage = appContext.getResources().getString(R.string.ERROR_EXCEPTION);
			return errorMessage;
		} finally {
			try {
				is.close();
				outStream.close();
			} catch (Exception e) {
			}
		}
		return result;

	}

	/**
	 * Sets up the dialog, list, header and click handling, then starts the load last, because
	 * onPreExecute and onVersionsLoaded use the adapter and emptyView set here.
	 */
	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		preferences = AppPrefs.getPreferences();
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setTitle(R.string.drive_version_list_header);
		syncEnabled = AppPrefs.getPreferences().getString("syncEnabled",syncEnabled);
		if (arguments != null) {
			drivePath = arguments.getString("drivepath");
			deviceId = arguments.getString("device_id", "");
			this.hostId = arguments.getString("hostid");
			driveName = arguments.getString("drivename");
			isMyPhone = arguments.getBoolean("ismyphone", isMyPhone);
			backedUp = arguments.getBoolean("isbackedup", false);
		}

		if (platform.equalsIgnoreCase("mac") || platform.equalsIgnoreCase("evs")) {
			hostId = "0";
		}

		View view = inflater.inflate(R.layout.contactversion, null);
		emptyView = (TextView) view.findViewById(R.id.empty);
		// The adapter keeps this list; fetchVersions later assigns a different one to the field.
		resultItems = new ArrayList<Object>();
		adapter = new VersionAdapter(requireActivity().getApplicationContext(), R.layout.contactdata, resultItems);
		listView = (ListView) view.findViewById(android.R.id.list);
		// Adding a header shifts list positions by one, so clicks resolve rows through
		// getItemAtPosition rather than adapter indexes.
		ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.versiondialog_header, listView, false);
		listView.addHeaderView(header);
		try {
			ImageView cancelIcon = ((ImageView) header.findViewById(R.id.id_cancel_icon));
			cancelIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if (getDialog() != null) {
						getDialog().dismiss();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);
		listView.setItemsCanFocus(true);
		listView.setFastScrollEnabled(true);
		versionItems = new ArrayList<Object>();

		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, View view,
									final int position, long id) {

				// getItemAtPosition accounts for the header; the header itself yields null, which
				// openVersion treats as close only.
				openVersion((ArrayList<Object>) listView.getItemAtPosition(position));
			}
		});
		
		loadTask = new VersionLoadTask(this);
		loadTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new Uri[0]);
		
		return view;
	}

	/**
	 * Called on the main thread once the load ends; returns early if the fragment is no longer
	 * attached, since requireActivity would throw.
	 */
	private void onVersionsLoaded() {
		
		if (!isAdded()) {
			return;
		} 
		
		loadResult = loadTask.getResult(); 
		// A "no versions" reply is treated like success, so the latest-backup row can still appear
		// with no server rows.
		if (loadResult.equalsIgnoreCase("SUCCESS")
				|| loadResult.equalsIgnoreCase("NO FILE VERSIONS FOUND")) {
			
			if (resultItems != null && resultItems.size() > 0) {
				for (int i = 0; i < resultItems.size(); i++) {
					adapter.addItem(resultItems.get(i));
				}
			}
			// Sorted before the latest-backup row is inserted, so that row stays first.
			adapter.sortItems();

			// On the user's own phone the top row uses "backupTime" and needs the isbackedup
			// argument; other devices use "backupTimeForOtherDevice".
			if (isMyPhone) {
				if (backedUp) {
					ArrayList<String> rowvalues = new ArrayList<String>();
					SharedPreferences p = AppPrefs.getPreferences();
					String backupTime = p.getString("backupTime", "");
					backupTime = AppUtils.formatDateTime(appContext, backupTime);
					
					// The row is added only when the formatted time is non-empty; its size slot
					// holds the literal "size".
					if (!backupTime.equalsIgnoreCase("")) {
						rowvalues.add(0, "0");
						rowvalues.add(1, backupTime);
						rowvalues.add(2, "size");

						adapter.insertItem(0, rowvalues);
					}
				}
			}

			if (!isMyPhone) {
				ArrayList<String> rowvalues = new ArrayList<String>();
				SharedPreferences p = AppPrefs.getPreferences();
				String backupTime = p.getString("backupTimeForOtherDevice", "");
				backupTime = AppUtils.formatDateTime(appContext, backupTime);
				if (!backupTime.equalsIgnoreCase("")) {
					rowvalues.add(0, "0");
					rowvalues.add(1, backupTime);
					rowvalues.add(2, "size");

					adapter.insertItem(0, rowvalues);
				}
			}
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
			
		} else if (loadResult.equalsIgnoreCase("invalid username or password")
				|| loadResult.equalsIgnoreCase("INVALID PASSWORD")) {
			
			AppLogger.appendLog(requireActivity().getApplicationContext(),"Utility.deleteAlldata() called from VersionListingFragment - > onTaskCompleted() :: "+loadResult);
			AppUtils.deleteAllData(requireActivity());
			Toast.makeText(requireActivity().getApplicationContext(),requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();
			
		} else if (loadResult.equalsIgnoreCase("you are trying to access a canceled account.")) {
			AppLogger.appendLog(requireActivity().getApplicationContext(),"Utility.deleteAlldata() called from VersionListingFragment - > onTaskCompleted() 1:: "+loadResult);
			AppUtils.deleteAllData(requireActivity());
			Toast.makeText(requireActivity(),requireActivity().getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT).show();
			
		} else if (loadResult.contains("ACCOUNT IS BLOCKED")) {
			AppLogger.appendLog(requireActivity().getApplicationContext(),"Utility.deleteAlldata() called from VersionListingFragment - > onTaskCompleted() 2:: "+loadResult);
			AppUtils.deleteAllData(requireActivity());
			Toast.makeText(requireActivity(), requireActivity().getResources().getString(R.string.account_blocked),Toast.LENGTH_SHORT).show();
		
		} else if (loadResult.contains("INVALID SERVER ADDRESS")){
			// A wrong server address triggers a background reauthentication instead of a message.
			reauthenticate();
						
		} else if (loadResult.contains("ACCOUNT NOT YET CONFIGURED")) {
			
			AppLogger.appendLog(requireActivity().getApplicationContext(),"Utility.deleteAlldata() called from VersionListingFragment - > onTaskCompleted() 3:: "+loadResult);
			AppUtils.deleteAllData(requireActivity());
			Toast.makeText(requireActivity(), requireActivity().getResources().getString(R.string.accountnotyetconfigured),Toast.LENGTH_SHORT).show();			
		}
		 else if (loadResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			 AppLogger.appendLog(requireActivity().getApplicationContext(),"Utility.deleteAlldata() called from VersionListingFragment - > onTaskCompleted() 4:: "+loadResult);
			 AppUtils.deleteAllData(requireActivity());
			AppUtils.showAlert(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			
		} else if (loadResult.contains("Your account is temporarily unavailable")) {
			AppUtils.showErrorDialog(requireActivity(),requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		} else if (loadResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

			AppUtils.showMaintenanceDialog(requireActivity(), requireActivity().getApplicationContext(),requireActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		} else if (loadResult.equalsIgnoreCase(requireActivity().getResources().getString(R.string.server_error_connection_msg))) {
			
			AppUtils.showErrorDialog(requireActivity(),requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.server_error_connection_msg));
		}
		else if (!loadResult.equalsIgnoreCase("")
				&& parentActivity.getApplicationContext() != null
				&& loadResult != null) {
			
			Toast.makeText(parentActivity.getApplicationContext(),loadResult, Toast.LENGTH_SHORT).show();
		}
		
		String emptyValue = "";
		
		// Reached only when the load did not succeed, since the success branch returns early; then
		// NO_VERSIONS shows if the list holds no rows.
		if (adapter.getCount() > 0) {
			emptyValue = "";
		} else {
			// Set the empty value
			emptyValue = requireActivity().getResources().getString(R.string.NO_VERSIONS);			
		}
		
		emptyView.setText(emptyValue);
	}
	
	/**
	 * The hosting activity implements this; openVersion casts the activity to it and passes backup
	 * time, drive path, version and drive name.
	 */
	interface VersionSelectListener {
		void onVersionSelected(String versionDate, String drivePath, String version, String driveName);
	}

}
