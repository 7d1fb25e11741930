/*
 * Shows the stored versions of one file in a dialog and hands the chosen version to the list or
 * detail fragment. onCreateView builds the path from the drive path and file name and starts
 * VersionListTask. The task's background step, fetchVersions, posts that path to the getVersions
 * endpoint through openServerStream and parses the reply into rows of strings. Rows travel through
 * the versions field: fetchVersions replaces it off the main thread, then onVersionTaskCompleted3
 * copies it into the adapter, sorts it and may put a stored backup-time row on top. Any result
 * other than success is matched against known server texts, which can wipe local data, start a
 * server-address lookup or show a message.
 */
package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import app.filebrowser.ListFragment;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtils;
import app.util.ResponseParser;

public class FileVersionListingFragment2 extends BaseDialogFragment{ 

	private Context appContext;
	/**
	 * Starts as the adapter's own backing list; fetchVersions later points it at a fresh list on
	 * the background thread, and onVersionTaskCompleted3 copies from that list into the adapter.
	 */
	private ArrayList<Object> versions = null;
	String pendingMessage = "";
	SharedPreferences prefs = null;
	private String drivePath = "";
	private ListView listView = null;
	private String fileName = "";
	private String filePath = "";
	String fromSync = "";
	private String lastModified = "";
	ArrayList<Object> selectedItems = null;
	String driveName = "";
	private TextView emptyView = null;

	private VersionListTask loadTask=null;
	
	private VersionAdapter versionAdapter;

	/**
	 * Holds the last task result, the same string onVersionTaskCompleted3 checks.
	 */
	private String lastError="";
	
	/**
	 * Set in onAttach and used only for the final fallback toast.
	 */
	private FragmentActivity hostActivity=null;
	
	String deviceServerId="";
	
	String serverId = "";
	
	/**
	 * Scratch state of fetchVersions: the parsed records, the record being read and the row being
	 * built for it.
	 */
	private ArrayList<Hashtable<String,String>> versionRecords=null;

	private Hashtable<String,String> currentRecord=null;
	
	private ArrayList<String> currentRow=null;
	
	/**
	 * Both are taken from the first record of a successful reply; fileCount stays "0" until then.
	 */
	String backupPath="";
	
	String fileCount="0";
	
	@Override
	public void onAttach(Context arg0) {
		super.onAttach(arg0);
		hostActivity=(AppCompatActivity)arg0;
	}

	/**
	 * Reads the arguments, builds the list over an empty row list and starts loading; rows appear
	 * only when onVersionTaskCompleted3 runs.
	 */
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	
		appContext=requireActivity().getApplicationContext();
		BaseBundle args = this.getArguments();
		prefs=AppPrefs.getPreferences();
		// Touches outside the dialog do not close it.
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setTitle(R.string.drive_version_list_header);

		if (args != null) {
			drivePath = args.getString("drivepath");
			driveName = args.getString("drivename");
			fileName = args.getString("filename");
			filePath = args.getString("filepath");
			// A missing is_fromSync reads as "0", which makes reconnectAccount use the regular
			// account keys; lmd is passed on when the top row is opened.
			fromSync = args.getString("is_fromSync","0");
			lastModified = args.getString("lmd","");
			deviceServerId=args.getString("deviceserverID", "");
		}


		// The filepath argument is overwritten: the request path is drivePath plus fileName, with
		// a slash added only when drivePath lacks one, so "/a" and "x" give "/a/x".
		filePath=(drivePath.endsWith("/")?drivePath:drivePath+"/")+fileName;

		View myView = inflater.inflate(R.layout.contactversion,null);

		emptyView=(TextView) myView.findViewById(R.id.empty);
	
		// The adapter keeps this very list; later rows reach it through the adapter's methods.
		versions = new ArrayList<>();
		
		versionAdapter=new VersionAdapter(requireActivity().getApplicationContext(),R.layout.contactdata,versions);
		
		listView = (ListView) myView.findViewById(android.R.id.list);
		listView.setAdapter(versionAdapter);
		listView.setTextFilterEnabled(true);
		listView.setItemsCanFocus(true);
		listView.setFastScrollEnabled(true);
		
		selectedItems=new ArrayList<>();
	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,int position, long id) { 
		
				// Every row this class builds is a list of strings, so the cast holds for each of
				// them.
				ArrayList<Object> versionValue=(ArrayList<Object>) FileVersionListingFragment2.this.listView.getItemAtPosition(position);

				openVersionDetail(versionValue,position);
			}
		});
		
	
		// onVersionTaskCompleted3 reads the result back through this field, so it must hold the
		// running task.
		loadTask=new VersionListTask(requireActivity().getApplicationContext(),this);
		
		// Runs on BackgroundTask.EXECUTOR with the combined path as the only parameter.
		loadTask.executeOnExecutor(BackgroundTask.EXECUTOR,new String[]{this.filePath});
		
		return myView;
	}

	/**
	 * Shares the handed-in list by reference, so changes made through insertItem, addItem and
	 * sortItems show after notifyDataSetChanged.
	 */
	private class VersionAdapter extends BaseAdapter{
		private ArrayList<Object> items;
		LayoutInflater inflater;
		public VersionAdapter(Context context, int textViewResourceId,ArrayList<Object> arrayListForAdapter) { 
		this.items = arrayListForAdapter;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Used to put the stored backup-time row above the sorted rows.
		 */
		public void insertItem(int index,Object item){
			this.items.add(index,item);
		}

		public void addItem(Object item){
			this.items.add(item);
		}

		/**
		 * Orders rows by index 0, compared as text rather than as numbers, largest first.
		 */
		public void sortItems(){
			Collections.sort(this.items, reverseComparator);
		}

		public int getCount() {

			return items.size();

		}

		/**
		 * Rows are handed out as lists of strings; getView and the click listener rely on that.
		 */
		public Object getItem(int index) {

			return (ArrayList<String>)items.get(index);

		}

		/**
		 * Every row reports id 0, so rows are told apart by position only.
		 */
		public long getItemId(int position) {

			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View viewRow = convertView;

			// Reuses a recycled row view when the list offers one.
			if(viewRow == null ) {
				viewRow = inflater.inflate(R.layout.contactversiondata, null);
			}
			
			ArrayList<String> values=(ArrayList<String>)getItem(position);

			// Indexes 0 and 3 are read, so a row needs at least four entries; every row built here
			// has them. The summary row shows the label with the record count and the version_lmd
			// text.
			if(values != null && values.size()>0){
				TextView versionValueColumn = (TextView) viewRow.findViewById(R.id.id_version_value);
				TextView lastBackupValueColumn = (TextView) viewRow.findViewById(R.id.id_version_last_backup);

				String versionValue = values.get(0).toString();
				String lastBackupValue = values.get(3).toString();

				versionValueColumn.setText(appContext.getResources().getString(R.string.drive_version_button_text) +" "+ versionValue);
				lastBackupValueColumn.setText(lastBackupValue);

			}

			return viewRow;
		}



		Comparator<Object> byFirstValue=new Comparator<Object>(){
			public int compare(Object obj1, Object obj2) {

				ArrayList<String> vls1=(ArrayList)obj1; 
				ArrayList<String> vls2=(ArrayList)obj2; 
				return vls1.get(0).toString().compareTo(vls2.get(0).toString());

			}

		};

		/**
		 * Used by sortItems; each row needs a non-null entry at index 0.
		 */
		Comparator<Object> reverseComparator=new Comparator<Object>(){
			public int compare(Object obj1, Object obj2) {

				ArrayList<String> vls1=(ArrayList)obj1; 
				ArrayList<String> vls2=(ArrayList)obj2;
				int comparison=vls1.get(0).toString().compareTo(vls2.get(0).toString());

				// The reverse of byFirstValue: the greater text comes first
				return -comparison;
			}

		};

	}

	/**
	 * Runs fetchVersions off the main thread and reports back to the fragment once done.
	 */
	private class VersionListTask extends BackgroundTask<String,Void,Void> { 

		private FileVersionListingFragment2 owner; 

		private boolean finished; 

		private String result="";

		private VersionListTask(Context context,FileVersionListingFragment2 owner) { 
			this.owner = owner;
		}

		private void notifyOwner() { 
			// Skips the callback when the fragment was removed, so onVersionTaskCompleted3 only
			// runs while it is added.
			if (owner != null && owner.isAdded()) {
				owner.onVersionTaskCompleted3();
			}
		} 

		@Override 
		protected void onPreExecute() { 
			// The loading text shows only while no rows are shown yet.
			if(FileVersionListingFragment2.this.versionAdapter.isEmpty()){
				FileVersionListingFragment2.this.emptyView.setText(R.string.MESG_LOADING);
			}
		}

		@Override 
		protected Void doInBackground(String... params) { 
			// Without a reachable network no request is made, and the no-internet text goes
			// through the message checks in onVersionTaskCompleted3.
			if(AppUtils.isInternetReachable(FileVersionListingFragment2.this.appContext)){
				result=fetchVersions(params[0]);
			}else{
				result=appContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}

			return null; 
		}

		public String getResult(){ 
			return this.result;
		} 

		@Override 
		protected void onPostExecute(Void param) { 
			// Clears the loading text before the result is handled; on failure
			// onVersionTaskCompleted3 sets the empty text again.
			FileVersionListingFragment2.this.emptyView.setText(""); 
			finished = true; 
			notifyOwner(); 
		} 


	} 

	/**
	 * Runs on the background thread. It returns "SUCCESS" after filling versions, otherwise an
	 * error text for onVersionTaskCompleted3 to match; its parameter is the full path built in
	 * onCreateView, not only the file name.
	 */
	private String fetchVersions(String fileName){

		InputStream is = null;

		ByteArrayOutputStream baos = null;
		
		String versionString="";

		try {

			SharedPreferences prefs=AppPrefs.getPreferences();
			
			// Host and session cookie come from saved preferences; the cookie is sent as is in the
			// Cookie header.
			String evsServerAddress=prefs.getString("shareevsserver", "");
	
			String cookie = prefs.getString("sharecookie", "");
			
			baos = new ByteArrayOutputStream();
			
    		String request="https://"+evsServerAddress+ "/sc/evs/getVersions";

			is = openServerStream(request, cookie, fileName);
			
			byte[] data = new byte[1024];

			int num_read;

			// Reads until the end of the stream in 1 KB chunks; read returns -1 only at the end.
			while ((num_read = is.read(data)) >= 0){
				baos.write(data, 0, num_read);
			}

			byte[] result = baos.toByteArray();

			String response=new String(result, "UTF-8");

			
			// A blank body is reported as no response without parsing.
			if(response.trim().equals("")){
				versionString=appContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
			}else{
				// The parsed status decides the branch; only "SUCCESS" fills the rows.
				ResponseParser parser=new ResponseParser(8,appContext);
				parser.parse(response);
				versionString=parser.getStatus();

				String fileSize="";
				String lastModifiedText="";
				
				if(versionString.equals("SUCCESS")){ 
					
					versionRecords=parser.getRecords();

					ArrayList<String> topRow=null;
					
					// Counts every record, including the first one that carries the path and count
					// fields, so two records give a summary row showing 2 for one version row.
					int initialLoaded=versionRecords!=null?versionRecords.size():0;

					versions=new ArrayList<Object>();
					
					// A null record list reaches the NullPointerException handler below and gives
					// an empty result.
					for(int i=0;i<versionRecords.size();i++){

						currentRecord=new Hashtable<String,String>();

						currentRecord=versionRecords.get(i);

						String version=null;

						// The first record is not a version: it supplies backupPath and fileCount
						// and becomes the summary row [record count, version_lmd text, "0",
						// version_lmd text].
						if(i==0){

							backupPath=currentRecord.get("path");
							fileCount=currentRecord.get("fcount");
							
							topRow=new ArrayList<String>();
							
							lastModifiedText=appContext.getResources().getString(R.string.version_lmd);
							
							String verCountString=""+initialLoaded;
							
							topRow.add(0, verCountString);
							
							topRow.add(1, lastModifiedText);

							topRow.add(2, "0");
							
							topRow.add(3, lastModifiedText);
							
							fileSize="0";
							
						}else{

							currentRow=new ArrayList<String>();

							lastModifiedText=currentRecord.get("lmd");
							version=currentRecord.get("ver");
							fileSize=currentRecord.get("size");
						}
						
						// Each later record ends as [ver, time in ms or "", size, lmd text or "",
						// "", "", ""], seven entries of which only the first four are read.
						if(i>0){  
							
							// set file version
							currentRow.add(0, version);
 					 
							String minDateTime=null;
							
							currentRow.add(1, "");
							currentRow.add(2, "");
							currentRow.add(3, "");
							
							// Empty and "0" times are not parsed, which leaves "" at index 1.
							if(lastModifiedText!=null && !lastModifiedText.equals("") && !lastModifiedText.equals("0")){
								
								// The lmd text must match year/month/day hours:minutes:seconds; it
								// is read in the device's default time zone and stored as
								// milliseconds since the epoch, and a parse failure leaves index 1
								// empty.
								DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", new Locale("en"));
								
								try {
									minDateTime=Long.toString(sdf.parse(lastModifiedText).getTime());
								} catch (ParseException e) {
									e.printStackTrace();
								}catch(Exception e){
									e.printStackTrace();
								}
							}

							// the values are inserted in front of the placeholders added above
							if(minDateTime!=null){
								currentRow.add(1, minDateTime);
							}else{
								currentRow.add(1, "");
							}
		 
							currentRow.add(2, fileSize);
							
							if(lastModifiedText!=null){
								currentRow.add(3, lastModifiedText);
							}else{
								currentRow.add(3, "");
							}
							
							// Inserting at the front reverses the server order; the later sort
							// sets the final order.
							versions.add(0, currentRow);
							
						}

					} 

					// The summary row goes in front after the loop; with a single record it is the
					// only row.
					versions.add(0, topRow);

				}else{

					// A FAIL status returns the server message so onVersionTaskCompleted3 can
					// match it, for example the invalid username or password text.
					if(versionString.equalsIgnoreCase("FAIL")){

						// the comparison result is not used
						parser.getMessage().equalsIgnoreCase("invalid username or password");

						versionString=parser.getMessage();

					}else{

						// An empty status means the reply could not be read and is reported as no
						// response.
						if(versionString.equalsIgnoreCase("")){

							versionString=appContext.getResources().getString(R.string.ERROR_NO_RESPONSE);

						}else{

							versionString=parser.getMessage();

						}

					}
					
				}
			}

		} catch (NullPointerException npe) {

			// A NullPointerException anywhere above returns an empty string, which matches none of
			// the known texts in onVersionTaskCompleted3.
			versionString="";

		} catch (IOException ioe) {

			// A message containing "Connection refused" becomes "ACCOUNT IS UNDER MAINTENANCE",
			// which is matched later; any other I/O failure, including the certificate text from
			// openServerStream, becomes the generic connection message.
			String message=ioe.getMessage();

			if(message!=null)
				versionString=message.contains("Connection refused") ? "ACCOUNT IS UNDER MAINTENANCE" : appContext.getResources().getString(R.string.server_error_connection_msg);
			else{
				versionString=appContext.getResources().getString(R.string.server_error_connection_msg);
			}

		} catch (Exception e) {

			versionString=AppUtils.getErrorMessage(appContext);

		}finally{
			// Close failures are ignored; closing a ByteArrayOutputStream has no effect anyway.
			try{
				is.close();
				baos.close();
			}catch(Exception e){

			}
		}

		return versionString;

	}

	/**
	 * Posts the path as the form field p, URL-encoded as UTF-8, so "a b/c" is sent as "p=a+b%2Fc".
	 * Returns the reply body, unwrapped from gzip when the server says so; the caller must close
	 * it.
	 */
	private InputStream openServerStream(String request,String cookie,String fileName)throws NullPointerException,IOException{

		try {

			String fileNameParameter="";

			String fname = URLEncoder.encode(fileName, "UTF-8");

			fileNameParameter = "p=" + fname;

			URL url = new URL(request);

			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			try {
				// Certificate, algorithm, key-store and key-management failures all become one
				// IOException with the client certificate text, which reaches fetchVersions
				// through the catch below.
				connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(appContext.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Cookie", cookie);

			// Asking for gzip means the reply may be compressed; the check after the request
			// unwraps it.
			connection.setRequestProperty("Accept-Encoding", "gzip");

			connection.setRequestProperty("User-Agent", "SampleClient-Android("+ AppUtils.getVersionName(appContext) + ")");

			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Writing the body sends the request; getInputStream then waits for the response and
			// throws IOException on error statuses.
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());

			out.writeBytes(fileNameParameter);

			out.flush();

			out.close();

			InputStream is = connection.getInputStream();

			String contentEncoding = connection.getContentEncoding();

			// Only a gzip Content-Encoding header is unwrapped; any other encoding is returned as
			// is.
			if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {

				is = new GZIPInputStream(is);

			}

			return is;

		} catch (ClientProtocolException e) {
			// ClientProtocolException is an IOException, so after this rethrow fetchVersions
			// handles it like any I/O failure.
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// A failure without a message gets the generic connection text, so the caller receives
			// readable text.
			String message=e.getMessage();
			if(message!=null){
				throw new IOException(message);
			}
			throw new IOException(getResources().getString(R.string.server_error_connection_msg));
		}
	}

	/**
	 * Runs on the main thread after the task, only while the fragment is added. On success the
	 * fetched rows are appended to the adapter's list and sorted. Any other result is matched in
	 * order against known texts, the first match wins, and the empty text is then set from the row
	 * count.
	 */
	public void onVersionTaskCompleted3() {

		String message=loadTask.getResult();
		lastError=message;

		if(message.equalsIgnoreCase("SUCCESS") || message.equalsIgnoreCase("NO FILE VERSIONS FOUND")){

			// When no reply was parsed, versions is still the adapter's own list, empty on the
			// first load, so nothing is copied.
			if(versions!=null && versions.size()>0){

				for(int i=0;i<versions.size();i++){

					this.versionAdapter.addItem(versions.get(i));

				}

			}
			
			// Sorting comes before the backup-time row is inserted, so that row stays on top
			// whatever its values.
			this.versionAdapter.sortItems();
			
			ArrayList<String> providedBackupTime = new ArrayList<String>();
			
			SharedPreferences prefs=AppPrefs.getPreferences();
			
			String backupTimeForOtherDevice=prefs.getString("backupTimeForOtherDevice", "");
			
			// That row has four entries, index 0 "0" and indexes 1 and 3 the stored backup time.
			if(!backupTimeForOtherDevice.equalsIgnoreCase("")){
				
				providedBackupTime.add(0, "0");
				providedBackupTime.add(1, backupTimeForOtherDevice);
				providedBackupTime.add(2, "size");
				providedBackupTime.add(3, backupTimeForOtherDevice);
				this.versionAdapter.insertItem(0, providedBackupTime);
			}
			
			// Redraws the list once, after all additions and the optional insert.
			this.versionAdapter.notifyDataSetChanged();

		}else{

			// Password errors wipe all local data through AppUtils.deleteAllData and show the
			// password-change message; the next branches do the same for canceled, blocked,
			// failed-authentication and not-configured accounts, each with its own text.
			if(message.equalsIgnoreCase("invalid username or password")||lastError.equalsIgnoreCase("INVALID PASSWORD")){

				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from FileVersionListingFragment - > onVersionTaskCompleted() :: "+message);
				AppUtils.deleteAllData(requireActivity());

				Toast.makeText(requireActivity(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();

			}else{ 
				
				if(message.equalsIgnoreCase("you are trying to access a canceled account.")){

					AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from FileVersionListingFragment - > onVersionTaskCompleted() 1:: "+message);
					AppUtils.deleteAllData(requireActivity());

					Toast.makeText(requireActivity(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();

				} else if (message.contains("ACCOUNT IS BLOCKED")){
					AppLogger.appendLog(requireActivity().getApplicationContext(),"Utility.deleteAlldata() called from FileVersionListingFragment - > onVersionTaskCompleted() 2:: "+ message);
					AppUtils.deleteAllData(requireActivity());
					Toast.makeText(requireActivity(),R.string.account_blocked, Toast.LENGTH_SHORT).show();
				} else if(message.equalsIgnoreCase("AUTHENTICATION FAILED")){

					AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from FileVersionListingFragment - > onVersionTaskCompleted() 3:: "+message);
					AppUtils.deleteAllData(requireActivity().getApplicationContext());

					AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
				} else if(message.contains("INVALID SERVER ADDRESS")){

					// An invalid server address does not wipe data; it starts a new lookup of the
					// server address on another thread.
					reconnectAccount();

				} else if(message.contains("ACCOUNT NOT YET CONFIGURED")){

					AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from FileVersionListingFragment - > onVersionTaskCompleted() 4:: "+message);
					AppUtils.deleteAllData(requireActivity().getApplicationContext());

					AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
				} else if(message.contains("Your account is temporarily unavailable")){
					
					// Both maintenance cases show the same text through different AppUtils calls;
					// the second case is the one fetchVersions produces from a refused connection.
					AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

				} else if(message.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
					AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
				}else if(message.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))){
					AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
				}else if(hostActivity.getApplicationContext()!=null){
					Toast.makeText(hostActivity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
			}

			// Failure leaves earlier rows in place; the no-versions text shows only when the
			// adapter is empty.
			if(this.versionAdapter.getCount()>0){
				this.emptyView.setText("");
			}else{
				this.emptyView.setText(R.string.NO_VERSIONS);
			}

		}

	}

	/**
	 * Reads the saved credentials of the sync account or the regular account, chosen by fromSync
	 * being "1", and passes them to HttpUtils.getServerAddress2 on a new thread; nothing here
	 * waits for or reads its outcome.
	 */
	private void reconnectAccount(){

		Runnable runnable=new Runnable() {

			@Override
			public void run() {

				SharedPreferences prefs=AppPrefs.getPreferences();

				boolean isFromSync=fromSync.equals("1");

				String userName=prefs.getString(isFromSync?"idrivesync_username":"username", "");

				String password=prefs.getString(isFromSync?"idrivesync_password":"password", "");

				HttpUtils.getServerAddress2(userName,password,requireActivity().getApplicationContext(), isFromSync);

			}

		};

		Thread thread=new Thread(runnable);

		thread.start();


	}

	/**
	 * onCreateView reads this bundle under the keys drivepath, drivename, filename, filepath,
	 * is_fromSync, lmd and deviceserverID.
	 */
	public static FileVersionListingFragment2 newInstance(Bundle args){
		FileVersionListingFragment2 newFragment=new FileVersionListingFragment2();
		newFragment.setArguments(args);
		return newFragment;
	}

	/**
	 * Closes this dialog, then passes the chosen version to the fragment in the detail slot, or to
	 * the one in the list slot when the detail slot is empty; either one must be an app
	 * ListFragment.
	 */
	private void openVersionDetail(ArrayList<Object> values,int position){
		dismiss();
		ListFragment fragment=null;

		Fragment detailFragment=getFragmentManager().findFragmentById(R.id.id_detailfragment);

		if(detailFragment!=null){

			fragment=((ListFragment)getFragmentManager().findFragmentById(R.id.id_detailfragment));

		}else{

			fragment=((ListFragment)getFragmentManager().findFragmentById(R.id.id_listfragment));

		}

		// Position 0 passes the lmd argument from the bundle instead of the row's own index 1;
		// other rows pass index 1, the time in milliseconds or "".
		if(position==0){

			fragment.openVersion(fileName, drivePath,values.get(0).toString(),lastModified);

		}else{

			fragment.openVersion(fileName, drivePath,values.get(0).toString(),values.get(1).toString());

		}

	}

}
