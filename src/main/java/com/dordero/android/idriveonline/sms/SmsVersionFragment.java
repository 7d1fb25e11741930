/*
 * Shows a dialog that lists the saved versions of a drive's SMS backup file and reports the
 * version the user picks to the host. onCreateView reads the drive arguments, builds the list and
 * adapter, then starts VersionListTask, which posts a getVersions request in the background via
 * fetchVersionsXml. On a SUCCESS reply, onPostExecute turns the parsed entries into rows in
 * versionRows and calls startDownload. The SmsBackupTask then calls back onBackupChecked, which
 * adds a "latest backup" row and fills the adapter. Each row is an ArrayList<String> of version,
 * formatted date and size, where version "0" marks the latest backup.
 */
package com.dordero.android.idriveonline.sms;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordero.android.idriveonline.BaseDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.phone.SmsBackupTask;

import app.backup.XmlResponseParser;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

// Dialog listing the backed-up SMS versions of a drive
public class SmsVersionFragment extends BaseDialogFragment implements SmsBackupTask.BackupCompletionListener{
	/**
	 * Both start empty and are replaced from the arguments bundle in onCreateView; drivePath +
	 * "/sms.xml" is the file whose versions are listed and checked.
	 */
	private String drivePath = "", deviceId = "";
	MySMSActivity activity;
	private TextView emptyView;
	private ListView listView;
	VersionAdapter versionAdapter;

	private String status = "";
	private SharedPreferences prefs;
	private String username, password, encPassword, serverName;

	/**
	 * Raw parser output; entry 0 holds the folder path and file count, and later entries each
	 * describe one version.
	 */
	private ArrayList<Hashtable<String, String>> parsedVersions = null;
	private Hashtable<String, String> currentVersion = null;
	/**
	 * Rows built from parsedVersions, newest last-parsed entry first; onBackupChecked may prepend
	 * a latest-backup row before they reach the adapter.
	 */
	private ArrayList<Object> versionRows = null;
	private ArrayList<String> currentRow = null;
	String driveName = "";
	String versionPath = "";
	String fileCount = "0";
	String resultStatus;

	private boolean isMyPhone = false;
	boolean isBackedUp = false;

	String backupDate;
	Context appContext;
	ArrayList<Object> versionItems;
	SmsBackupTask downloadTask;
	/**
	 * Runs HttpUtils.fetchServerAddress on a new thread, so the network call stays off the UI
	 * thread that calls this from onPostExecute, using the saved username and password.
	 */
	private void reconnectAccount() {
		Runnable runnable = new Runnable() {
			public void run() {
				SharedPreferences prefs = AppPrefs.getPreferences();
				String enpassword = prefs.getString("password", "");
				String account = prefs.getString("username", "");
				HttpUtils.fetchServerAddress(account, enpassword, activity, false);
			}
		};
		Thread reconnectTask = new Thread(runnable);
		reconnectTask.start();
	}

	/**
	 * Must run after versionRows is built, since its completion callback onBackupChecked copies
	 * versionRows into the adapter.
	 */
	public void startDownload()
	{
		downloadTask = new SmsBackupTask(activity.getApplicationContext(), this, deviceId);
		String filePath = drivePath +"/sms.xml";
		downloadTask.setFilePath(filePath);
		downloadTask.execute();
	}

	/**
	 * Called by SmsBackupTask once its check ends; getResult decides whether a latest-backup row
	 * with version "0", the formatted backup time and an empty size is put in front.
	 */
	@Override
	//SmsBackupTask.BackupCompletionListener
	public void onBackupChecked() {
		resultStatus = downloadTask.getResult();

		if("SUCCESS".equalsIgnoreCase(resultStatus))
		{
			backupDate = downloadTask.getBackupTime();
			backupDate = AppUtils.formatDate(activity.getApplicationContext(), backupDate);
			currentRow = new ArrayList<String>();
			currentRow.add(0, "0");
			currentRow.add(1, backupDate);
			currentRow.add(2, "");

			if(versionRows == null){
				versionRows = new ArrayList<Object>();
			}
			versionRows.add(0, currentRow);

			// Adds every row, including the new one at index 0. For example, with rows for
			// versions 3 and 2 the list shows latest, 3, 2.
			for(int a=0; a < versionRows.size(); a++){
				versionAdapter.add(versionRows.get(a));
			}

			emptyView.setVisibility(View.GONE);
		}
		else
		{
			// When the check fails, the version rows are still shown, and the empty text appears
			// only if nothing was added.
			if(versionRows != null){
				for(int a=0; a < versionRows.size(); a++){
					versionAdapter.add(versionRows.get(a));
				}
			}
			if(versionAdapter.getCount() > 0){
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setText(R.string.NO_VERSIONS);
				emptyView.setVisibility(View.VISIBLE);
			}
		}
		versionAdapter.notifyDataSetChanged();
	}

	private class VersionListTask extends BackgroundTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The loading text shows only when no rows exist yet, so a list that already has rows
			// keeps them on screen.
			if (versionAdapter.isEmpty()) {
				emptyView.setText(R.string.MESG_LOADING);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// Without a network, the localized no-connection message is returned in place of XML
			// and goes to the parser like any reply.
			String xmlResponse = "";
			if (AppUtils.isNetworkAvailable(appContext)) {
				xmlResponse = fetchVersionsXml();
			} else {
				xmlResponse = appContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}
			return xmlResponse;
		}

		@Override
		protected void onPostExecute(String result) {
			XmlResponseParser versionXmlParser;
			// A null activity does not stop the method here; only a finishing activity skips all
			// UI updates.
			if (null != activity) {
				if (activity.isFinishing()) {
					return;
				}
			}

			versionXmlParser = new XmlResponseParser(8, activity);
			versionXmlParser.parseXml(result);
			status = versionXmlParser.getMessage();
			String errorDesc = versionXmlParser.getErrorDesc();
			if (status.equals("SUCCESS")) {
				parsedVersions = versionXmlParser.getResults();
				versionRows = new ArrayList<Object>();
				String lastModTime = "", fileVersion = "", fileSize = "";

				// Each row is inserted at index 0, which reverses the parsed order. For example,
				// entries [meta, v1, v2, v3] give versionRows [v3, v2, v1].
				for (int a = 0; a < parsedVersions.size(); a++) {
					currentVersion = new Hashtable<String, String>();
					currentVersion = parsedVersions.get(a);
					// Entry 0 only fills versionPath and fileCount and produces no row.
					if (a == 0) {
						versionPath = currentVersion.get("path");
						fileCount = currentVersion.get("fcount");

						continue;
					} else {
						currentRow = new ArrayList<String>();
						String modTime = currentVersion.get("lmd");
						lastModTime = AppUtils.formatDate(activity.getApplicationContext(), modTime);
						fileVersion = currentVersion.get("ver");
						fileSize = currentVersion.get("size");
					}

					if (a > 0) {
						currentRow.add(0, fileVersion);

						currentRow.add(1, lastModTime);

						currentRow.add(2, fileSize);

						versionRows.add(0, currentRow);
					}
				}

				// Runs only on SUCCESS. onBackupChecked puts the current backup in front of
				// versionRows and pushes all of them into the adapter.
				startDownload();
			}

			// This error text gets its own path: any parsed rows are added, then a latest-backup
			// row is built from a saved backup time, then everything is sorted by byDateDesc.
			if (errorDesc.equalsIgnoreCase("NO FILE VERSIONS FOUND")) {
				if (versionRows != null && versionRows.size() > 0) {
					for (int a = 0; a < versionRows.size(); a++) {
						versionAdapter.add(versionRows.get(a));
					}
				}

				// The saved key depends on isMyPhone: this device uses backupTimeSMS and another
				// device uses backupTimeForOtherDevice. The row is inserted only when the
				// formatted date is non-empty, and its third slot holds the literal "size".
				if(isMyPhone){
					ArrayList<String> tempList = new ArrayList<String>();
					SharedPreferences prefs = AppPrefs.getPreferences();
					String lastBackupDate = prefs.getString("backupTimeSMS","");
					String finalDate = AppUtils.formatDate(activity.getApplicationContext(), lastBackupDate); 

					if(!finalDate.equalsIgnoreCase("")) {
						tempList.add(0, "0");
						tempList.add(1, finalDate);
						tempList.add(2, "size");
						versionAdapter.insertItem(0, tempList);
					}
				}

				if(!isMyPhone){
					ArrayList<String> tempList = new ArrayList<String>();
					SharedPreferences prefs = AppPrefs.getPreferences();
					String lastBackupDate = prefs.getString("backupTimeForOtherDevice","");
					String finalDate = AppUtils.formatDate(activity.getApplicationContext(), lastBackupDate); 

					if(!finalDate.equalsIgnoreCase("")) {
						tempList.add(0, "0");
						tempList.add(1, finalDate);
						tempList.add(2, "size");
						versionAdapter.insertItem(0, tempList);
					}
				}

				if (versionAdapter != null) {
					versionAdapter.sortItems();
					versionAdapter.notifyDataSetChanged();
				}
			}else if (status.equalsIgnoreCase("FAIL") || status.equalsIgnoreCase("ERROR")) {
				String strMessage = versionXmlParser.getErrorDesc();
				if (strMessage.equalsIgnoreCase("invalid username or password")
						|| strMessage.equalsIgnoreCase("INVALID PASSWORD")) {
					AppLogger.log(activity.getApplicationContext(), "Utility.deleteAlldata() called from SMSVersionFragment.VersionListTask - > onPostExecute() :: " + strMessage);
					AppUtils.deleteAllData(activity.getApplicationContext());
					AppUtils.showAccountErrorMessage(activity.getApplicationContext(), activity.getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
				} else if (strMessage.contains("INVALID SERVER ADDRESS")) {
					reconnectAccount();
				}  else if (strMessage.contains("ACCOUNT NOT YET CONFIGURED")) {
					AppLogger.log(activity.getApplicationContext(), "Utility.deleteAlldata() called from SMSVersionFragment.VersionListTask - > onPostExecute() 1:: " + strMessage);
					AppUtils.deleteAllData(activity.getApplicationContext());
					AppUtils.showAccountErrorMessage(activity.getApplicationContext(), activity.getResources().getString(R.string.accountnotyetconfigured));
				}  else if(strMessage.equalsIgnoreCase("AUTHENTICATION FAILED")){
					AppLogger.log(activity.getApplicationContext(), "Utility.deleteAlldata() called from SMSVersionFragment.VersionListTask - > onPostExecute() 2:: " + strMessage);
					AppUtils.deleteAllData(activity.getApplicationContext());
					AppUtils.showAccountErrorMessage(activity.getApplicationContext(),activity.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
				} else if (strMessage.equalsIgnoreCase("you are trying to access a canceled account.")) {
					AppLogger.log(activity.getApplicationContext(), "Utility.deleteAlldata() called from SMSVersionFragment.VersionListTask - > onPostExecute() 3:: " + strMessage);
					AppUtils.deleteAllData(activity.getApplicationContext());
					AppUtils.showAccountErrorMessage(activity.getApplicationContext(),activity.getResources().getString(R.string.try_to_access_cancelled_account));
				} else if (strMessage.contains("ACCOUNT IS BLOCKED")) {
					AppLogger.log(activity.getApplicationContext(), "Utility.deleteAlldata() called from SMSVersionFragment.VersionListTask - > onPostExecute() 4:: " + strMessage);
					AppUtils.deleteAllData(activity.getApplicationContext());
					AppUtils.showAccountErrorMessage(activity.getApplicationContext(),activity.getResources().getString(R.string.account_blocked));
				} else if(strMessage.contains("Your account is temporarily unavailable")){
					AppUtils.showErrorDialog(activity, activity.getApplicationContext(), activity.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
				} else {
					AppUtils.showErrorDialog(activity, activity.getApplicationContext(), strMessage);
				}
				
				dismiss();
			} else if (status.equalsIgnoreCase("")) {
				AppUtils.showErrorDialog(activity, activity.getApplicationContext(), activity.getResources().getString(R.string.ERROR_NO_RESPONSE));
				dismiss();
			}

			// Clears the empty text when rows exist and otherwise shows NO_VERSIONS. This runs
			// after every status, including SUCCESS, before onBackupChecked has filled the
			// adapter.
			if (versionAdapter != null && versionAdapter.getCount() > 0) {
				emptyView.setText("");
			} else {
				emptyView.setText(requireActivity().getResources().getString(R.string.NO_VERSIONS));
			}
		}

	}

	/**
	 * Credentials and server name come from preferences, each falling back to the field's current
	 * value when the key is absent. The whole response body is returned with line breaks removed;
	 * on any exception the stack trace is printed and whatever was read so far, possibly empty, is
	 * returned.
	 */
	public String fetchVersionsXml() {
		prefs = AppPrefs.getPreferences();
		username = prefs.getString("username",username);
		password = prefs.getString("password",password);
		encPassword = prefs.getString("encpassword",encPassword);

		serverName = prefs.getString("servername", serverName);
		if(encPassword != null && !encPassword.equalsIgnoreCase("")){
			encPassword = AppUtils.decryptPassword(appContext.getApplicationContext(), encPassword);
		}

		StringBuffer sb = new StringBuffer();
		HttpsURLConnection conn = null;
		DataOutputStream wr = null;
		InputStream in = null;

		String urlString = "https://" + serverName + "/sc/evs/getVersions";
		URL url = null;        
		try {
			url = new URL(urlString);
			// Form-encoded POST body: uid and pwd, plus p, which is drivePath + "/sms.xml"
			// URL-encoded as UTF-8.
			String content = "uid=" + URLEncoder.encode(username, "UTF-8")+ "&pwd=" + URLEncoder.encode(password, "UTF-8")+ "&p=" + URLEncoder.encode(drivePath+"/sms.xml", "UTF-8");

			// device_id is appended only when the stored flag equals "yes", case-insensitively.
			if(AppUtils.getDeviceIdFlag(appContext).equalsIgnoreCase("yes")){
				content += "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
			}

			conn = (HttpsURLConnection) url.openConnection();
			try {
				// Certificate and key-store failures are rethrown as an IOException with a
				// localized message, which the outer catch then logs.
				conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(appContext.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
				throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			// The server may answer gzip-compressed; the Content-Encoding check below wraps the
			// stream only when gzip is reported.
			conn.setRequestProperty ("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getAppVersion(appContext)+")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(content);
			wr.flush();
			wr.close();

			in = conn.getInputStream();
			String ce = conn.getContentEncoding();
			if (ce != null && ce.equalsIgnoreCase("gzip"))
				in = new GZIPInputStream(in);

			String tempString;
			BufferedReader rd = new BufferedReader(new InputStreamReader(in));
			while ((tempString = rd.readLine()) != null)
				sb.append(tempString);

			in.close();
			tempString = (sb.toString()).subSequence(
					sb.toString().indexOf("<"),
					sb.toString().indexOf("</tree>") + 7).toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block closes both streams again and disconnects, so streams and the
			// connection are still released after an exception partway through.
			closeQuietly(wr);
			closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
		return sb.toString();
	}

	/**
	 * Null is ignored, and an IOException from close is printed, not thrown.
	 */
	private void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The adapter keeps its own reference to the backing list, so insertItem, add and sortItems
	 * change that list directly. Callers must call notifyDataSetChanged afterwards for the
	 * ListView to redraw.
	 */
	private class VersionAdapter extends ArrayAdapter {
		private ArrayList<Object> items;
		LayoutInflater inflater ;

		public void insertItem(int position, Object row){
			items.add(position, row);
		}
		public void sortItems(){
			Collections.sort(items, byDateDesc);
		}
		public VersionAdapter(Context context, int resource, ArrayList<Object> items) {
			super(context, resource, items);
			this.items = items;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void add(Object o) {
			items.add(o);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return (ArrayList<String>) items.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		/**
		 * Orders rows by their version string in plain string order, so "10" sorts before "9".
		 */
		Comparator<Object> byName = new Comparator<Object>() {
			public int compare(Object object1, Object object2){
				ArrayList<String> o1 = (ArrayList<String>)object1;
				ArrayList<String> o2 = (ArrayList<String>)object2;
				String name1 = o1.get(0).toString();
				String name2 = o2.get(0).toString();
				return name1.compareTo(name2);
			}
		};

		/**
		 * Version "0" (latest backup) always sorts first. Other rows sort by descending number: a
		 * longer string comes first, and equal lengths compare in reverse string order. For
		 * example, "10" vs "9" returns 1 - 2 = -1, so 10 comes first; "3" vs "7" returns a
		 * positive value, so 7 comes first.
		 */
		Comparator<Object> byDateDesc = new Comparator<Object>() {
			public int compare(Object object1, Object object2){
				ArrayList<String> o1 = (ArrayList<String>)object1;
				ArrayList<String> o2 = (ArrayList<String>)object2;
				String name1 = o1.get(0).toString();
				String name2 = o2.get(0).toString();
				if (name1.equals(name2)) {
					return 0;
				} else if (name1.equals("0")) {
					return -1;
				} else if (name2.equals("0")) {
					return 1;
				} else if (name1.length() != name2.length()) {
					return name2.length() - name1.length();
				} else {
					return name2.compareTo(name1);
				}
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled view is reused as is; only the version and date text views are rewritten,
			// and the size slot is never shown.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.smsversiondata, null);
			}

			ArrayList<String> currentRow = (ArrayList<String>) getItem(position);
			if (currentRow != null && currentRow.size() > 0) {
				String version;
				String backupDate;
				String modmydate;

				TextView lastBackup = (TextView) convertView.findViewById(R.id.id_version_last_backup);

				TextView verTextView = (TextView) convertView.findViewById(R.id.id_version_value);
				version = currentRow.get(0).toString();
				backupDate = currentRow.get(1).toString();

				// Version "0" shows the latest-backup label; any other shows the version label
				// followed by the number.
				if (version.equalsIgnoreCase("0")) {
					verTextView.setText(appContext.getResources().getString(R.string.latest_backup));
				} else {
					verTextView.setText(appContext.getResources().getString(R.string.drive_version_button_text) + " " + version);
				}

				modmydate = getResources().getString(R.string.backed_up_on_txt) + " " + backupDate;
				lastBackup.setText(modmydate);
			}
			return convertView;
		}
	}

	/**
	 * appContext is set here, or from the host activity in onAttach when absent. onCreateView, the adapter and the task all dereference it, and
	 * the item click casts it to VersionSelectListener.
	 */
	public SmsVersionFragment(Context context){
		appContext = context;
	}
	public SmsVersionFragment() {
	}
	/**
	 * The cast requires the host to be a MySMSActivity; appContext falls back to the host only
	 * when no context was passed to the constructor.
	 */
	@Override
	public void onAttach(Activity activity) {
		this.activity = (MySMSActivity) activity;
		if (appContext == null) {
			appContext = activity;
		}
		super.onAttach(activity);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Argument keys: drivepath, device_id defaulting to "", drivename, ismyphone keeping its
		// current value when absent, and isbackedup defaulting to false.
		Bundle argsBundle = this.getArguments();
		if (argsBundle != null) {
			drivePath = argsBundle.getString("drivepath");
			deviceId = argsBundle.getString("device_id","");
			driveName = argsBundle.getString("drivename");
			isMyPhone = argsBundle.getBoolean("ismyphone", isMyPhone);
			isBackedUp = argsBundle.getBoolean("isbackedup", false);
		}

		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setTitle(R.string.drive_version_list_header);
		
		View view = inflater.inflate(R.layout.smsversion, null);

		emptyView = (TextView) view.findViewById(R.id.smsempty);
		listView = (ListView) view.findViewById(android.R.id.list);
		// The header with the cancel icon is added before setAdapter, so the list wraps the
		// adapter and positions include the header.
		ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.versiondialog_header, listView, false);
		listView.addHeaderView(header);
		try {
			final ImageView cancelIcon = (ImageView) header.findViewById(R.id.id_cancel_icon);
			cancelIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(getDialog()!=null)
					getDialog().dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();

		}

		// versionItems is the adapter's backing list, so every later add or insert lands in it.
		versionItems = new ArrayList<Object>();
		versionAdapter = new VersionAdapter(appContext.getApplicationContext(), R.layout.smsdata, versionItems);
		listView.setAdapter(versionAdapter);
		// The dialog is dismissed before the listener runs. getItemAtPosition goes through the
		// list, which accounts for the header offset, and any exception, such as a host that is
		// not a VersionSelectListener, is only printed.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {
				try {
					dismiss();
					ArrayList<String> temp = (ArrayList<String>) listView.getItemAtPosition(position);
					VersionSelectListener listener = (VersionSelectListener) appContext;

					listener.onVersionSelected(drivePath, temp.get(0).toString(), temp.get(1).toString());

				}catch(Exception e){
					e.printStackTrace();
				}

			}
		});

		// Started last, after the adapter and empty view exist, because its callbacks write to
		// both.
		final VersionListTask listTask = new VersionListTask();
		listTask.execute();
		return view;
	}

	/**
	 * Gets the drive path, the chosen version ("0" for the latest backup) and that row's formatted
	 * date.
	 */
	interface VersionSelectListener {
		void onVersionSelected(String drivePath, String version, String lastModDate);
	}
}
