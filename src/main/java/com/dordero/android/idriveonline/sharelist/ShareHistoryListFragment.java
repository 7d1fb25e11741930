/*
 * Lists share entries fetched from a server for the account whose credentials are saved in
 * preferences, and lets the user open a share or delete one or several. A background task posts
 * those credentials over HTTPS, parses the JSON reply into fileitem rows and, back on the UI
 * thread, binds a new ShareHistoryListAdaptor to that list. A tap in normal mode passes the row to
 * the host activity's OnShareItemSelectedListener. A long press starts an action mode in which
 * taps toggle entries in the static checkBoxMap, which maps row position to share id. Single
 * deletes go through ShareidCancelTask with a row position, multiple deletes through
 * MultipleDeleteTask with the ids copied into share_ids, and both rebind the adapter to the
 * resulting list.
 */
package com.dordero.android.idriveonline.sharelist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordero.android.idriveonline.MyDialogfileFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.cursorloader.ShareSQLiteCursorLoader;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.DownloadProcessTask;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.ShareHistoryListAdaptor;
import com.dordero.android.idriveonline.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareHistoryListFragment extends Fragment {
	public static final String	TAG_RES_TYPE	= "resourceType";

	public static final String	TAG_RES_PATH	= "resourcePath";

	private View				oView			= null;

	public ListView				listView		= null;

	public TextView				pathToDisplayView= null;

	public ImageView			dummyView		= null;
	public ImageView			noFilesView		= null;

	/**
	 * Replaced with a new instance after every fetch or delete, so code holding an old reference
	 * sees a stale list; its mode (edit or non-edit) drives both click handling and refresh.
	 */
	public ShareHistoryListAdaptor	myshareHistoryListAdapter	= null;

	public String				strSelectedDrivePath = "";

	public String				strSelectedDriveName = "";

	public String				strRootPhotoPath = "";

	boolean						isLoading		= false;

	boolean						moveTaskToBackCalled	= false;

	public TextView				textMiddle		= null;

	public TextView				textNoFile		= null;

	public ProgressBar			titleProgressBar= null;

	public ShareSQLiteCursorLoader	queueloader		= null;

	/**
	 * Written by the delete-response parsers on the background thread and read back through
	 * getResultDesc.
	 */
	String						strDesc			= "";

	String						strDeviceID		= "";

	/**
	 * Static, so every instance of this fragment shares the same selection; keys are row positions
	 * in shareHistoryList and values are the share ids of those rows, which is why the list must
	 * not be reordered while a selection exists.
	 */
	public static HashMap<Integer, String>	checkBoxMap;

	public String				oldFileName		= "";

	public Boolean				isloaderActive	= false;
	public Boolean				isMyPhone		= false;
	public Boolean				isphonefolder_selected= false;

	HashMap<String, String>		offline_menu_item;

	/**
	 * Static so the static date helpers can read it; set in onCreate from the per-user preferences
	 * and compared case-insensitively in getDateFormat.
	 */
	static String				date_format;

	private String				strShareid		= "";

	private ImageFetcher				tinyImageFetcher;
	public String				fullpath_forWelcomeScreen	= "";

	public String				strSyncEnabled	= "";

	public Boolean				isLoadingFinished_forwelcome	= false;

	public Boolean				isfromWelcome	= false;
	public LinearLayout			cancel_restore_bottom_layout	= null;
	ImageView					btn_cancel;
	String welcomeitemname			= "";
	String welcomeitempath			= "";

	public DownloadProcessTask	downloadProcesstask	= null;
	SwipeRefreshLayout			mSwipeRefreshLayout;
	public String				is_syncList				= "0";
	public boolean isRootPhoneFolder = false;
	public boolean isPhoneFolder = false;
	public boolean isMyPhoneFolder = false;

	private String isInvalidShare = "";
	/**
	 * Only dismissed here (in the fetch task and onDestroy), and only when it is not null and
	 * still showing.
	 */
	private ProgressDialog myProgressDialog = null;
	/**
	 * Row order matches the adapter. After a fetch or a multiple delete it is replaced with a new
	 * list rather than edited in place.
	 */
	private ArrayList<fileitem>		shareHistoryList							= new ArrayList<fileitem>();
	/**
	 * Scratch list built by MultipleDeleteTask from the rows that survive a delete; it then
	 * becomes shareHistoryList.
	 */
	private ArrayList<fileitem>		tempList; 
	/**
	 * Scratch map from row position to row, used by MultipleDeleteTask to drop checked positions
	 * before rebuilding the list.
	 */
	private HashMap<Integer,fileitem>	tempMap;

	/**
	 * One row of the list. As filled by parseResponse_Sharedetails_JSONOJECT, filename holds the
	 * server's "sharedby" value and username holds its "username" value, so the field names do not
	 * match the JSON keys one for one.
	 */
	public static class fileitem {
		public String	filename	= "";
		public String	filedate	= "";
		public String	shareid	= "";
		public String	username	= "";
		public String	status	= "";

		public fileitem(String filename, String filedate, String shareid,
				String username, String status) {
			this.filename	= filename;
			this.filedate	= filedate;
			this.shareid	= shareid;
			this.username	= username;
			this.status	= status;
		}

		public String getFileName() {
			return filename;
		}

		public void setFileName(String filename) {
			this.filename = filename;
		}

		public String getFileDate() {
			return filedate;
		}

		public void setFileDate(String filedate) {
			this.filedate = filedate;
		}

		public String getShareId() {
			return shareid;
		}

		public void setShareId(String shareid) {
			this.shareid = shareid;
		}
		
		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}
		
		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

	}

	boolean				isActivityFreshlyStarted	= true;

	public boolean mDualFragments = false;


	/**
	 * Set in onAttach; con is the application context and is used from background threads, so it
	 * outlives the activity.
	 */
	Activity	 act										= null;
	Context con = null;

	/**
	 * Non-null exactly while edit mode is shown; onCreateActionMode sets it and
	 * onDestroyActionMode clears it, and the long-press handler uses it to decide whether to start
	 * edit mode.
	 */
	private ActionMode actionMode = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Thumbnail cache parameters that limit the memory cache to a tenth of the app's available
		// memory via setMemCacheSizePercent.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "thumbs");
		cacheParams.setMemCacheSizePercent(getActivity(), 0.1f);
		tinyImageFetcher = new ImageFetcher(getActivity(), 50);
        tinyImageFetcher.setLoadingImage(R.drawable.jpeg_ft);
        tinyImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
                cacheParams);
        tinyImageFetcher.setImageFadeIn(true);
		// The date format is read from the username-specific preference file, not the shared
		// "IDrivePrefFile"; missing values fall back to "MM/DD/YYYY".
		SharedPreferences sh =	getContext().getSharedPreferences(Utility.getPreferenceNameWithUsername(getContext()),	0);
		date_format = sh.getString("DateFormat", "MM/DD/YYYY");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		strDeviceID = Utility.getDeviceID(getActivity().getApplicationContext());
		oView = inflater.inflate(R.layout.sharehistlist, container, false);
		listView = (ListView) oView.findViewById(R.id.mylistview);
		pathToDisplayView = (TextView) oView.findViewById(R.id.filepath);

		pathToDisplayView.setVisibility(View.GONE);
		getActivity().getSharedPreferences("IDrivePrefFile", 0);
		listView.setOnItemClickListener(myClickListener);
		listView.setOnItemLongClickListener(onItemLongClickListener);
		// Single choice mode only highlights one row; multi-selection state lives in checkBoxMap,
		// not in the ListView.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		dummyView = (ImageView) oView.findViewById(R.id.dummyview);
		textMiddle = (TextView) oView.findViewById(R.id.empty);
		btn_cancel = (ImageView) oView.findViewById(R.id.id_cancelimage);
		cancel_restore_bottom_layout = (LinearLayout) oView.findViewById(R.id.bottom_progress_bar);
		// Hidden at start; nothing else in this file shows it again.
		cancel_restore_bottom_layout.setVisibility(View.GONE);
		textNoFile = (TextView) oView.findViewById(R.id.no_files);
		mSwipeRefreshLayout = (SwipeRefreshLayout) oView.findViewById(R.id.swipe_refresh);
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {    
						// Refresh runs only outside edit mode, and before the first fetch has bound
						// an adapter. Reloading would reorder rows and leave checkBoxMap positions
						// pointing at the wrong items.
						if(myshareHistoryListAdapter == null || myshareHistoryListAdapter.getMode() == Constants.NON_EDIT_MODE){
							
						// Set before the task starts and cleared only in onDestroy.
						fromRefresh = true;
						mSwipeRefreshLayout.setRefreshing(true);
						if (Utility.isOnline(con)) {
							if (shareHistoryList != null) {
								// Clears the list the current adapter is bound to, so the rows
								// vanish at once; the fetch task then replaces the list and binds
								// a new adapter.
								shareHistoryList.clear();
							}
							ShareidTask shareidTask = new ShareidTask(ShareHistoryListFragment.this);
							shareidTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						else{
							Toast.makeText(con, Utility.getNoInternetErrorMessage(con), Toast.LENGTH_SHORT).show();
						}
						// The spinner is turned off right after the task is queued, not when the
						// fetch ends, so it does not track the request.
						mSwipeRefreshLayout.setRefreshing(false);
						// Redraws the now empty list; the null check covers a refresh before the
						// first fetch has bound an adapter.
						if (myshareHistoryListAdapter != null)
							myshareHistoryListAdapter.notifyDataSetChanged();
						}else{
							mSwipeRefreshLayout.setRefreshing(false);
						}					}
				});
		// Starts the first fetch on every view creation; con is already set because onAttach runs
		// before onCreateView, and offline the list stays empty with a toast.
		if(Utility.isOnline(con)) {
			ShareidTask shareidTask = new ShareidTask(ShareHistoryListFragment.this);
			shareidTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else {
			Toast.makeText(con, Utility.getNoInternetErrorMessage(con), Toast.LENGTH_SHORT).show();
		}
		return oView;
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnShareItemSelectedListener; any other host fails
			// here with a ClassCastException naming the activity.
			act = activity;
			con = act.getApplicationContext();
			mListener = (OnShareItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnShareItemSelectedListener");
		}
	}

	public static ShareHistoryListFragment newInstance() {
		ShareHistoryListFragment f = new ShareHistoryListFragment();
		return f;
	}

	// The container Activity must implement this interface so the frag can
	// deliver messages
	public interface OnShareItemSelectedListener {
		public void onItemSelected(int index, String curseloader, String loadtypeString);
	}

	// The callback interface used by all the activities that
	// has to host this fragment
	private OnShareItemSelectedListener	mListener;

	final AdapterView.OnItemClickListener	myClickListener	= new AdapterView.OnItemClickListener() {
																@Override
																public void onItemClick(AdapterView<?> arg0,
																	View v, int index, long arg3) {
																	
																	// The tapped position indexes shareHistoryList
																	// directly, relying on the adapter showing that same
																	// list in the same order.
																	fileitem i = shareHistoryList.get(index);
																	if(myshareHistoryListAdapter.getMode() == Constants.NON_EDIT_MODE) {
																	// In normal mode the host gets the row position, the
																	// row's filename (the server's "sharedby" value) and
																	// its share id.
																	mListener.onItemSelected(index, i.getFileName(),i.getShareId());
																	}else{
																		// A row counts as selected when its share id appears
																		// among the map's values, and deselecting removes
																		// the entry by position; with positions 0 and 2
																		// checked, tapping row 2 removes key 2.
																		if (checkBoxMap.containsValue(i.getShareId())) {
																			checkBoxMap.remove(index);
																		} else {
																			checkBoxMap.put(index, i.getShareId());
																		}
																		// Re-runs onPrepareActionMode so the title shows the
																		// new count and the select-all item switches between
																		// its two titles.
																		actionMode.invalidate();
																		myshareHistoryListAdapter
																				.notifyDataSetChanged();
																	}}};

	final AdapterView.OnItemLongClickListener	onItemLongClickListener	= new AdapterView.OnItemLongClickListener() {

																	@Override
																	public boolean onItemLongClick(
																			AdapterView<?> arg0,
																			View arg1,
																			int position,
																			long arg3) {
																		// Only the first long press enters edit mode and
																		// checks the pressed row; actionMode is non-null
																		// right after getActionEditMode because
																		// startActionMode calls onCreateActionMode, which
																		// stores it.
																		if (actionMode == null) {
																			getActionEditMode();
																			fileitem i = shareHistoryList.get(position);
																			checkBoxMap.put(position, i.getShareId());
																			actionMode.invalidate();
																		} else if (actionMode != null) {
																			// Returning false leaves the long press unhandled
																			// while edit mode is already showing.
																			return false;
																		}
																		return true;

																	}

																};

	/**
	 * Switches the adapter to edit mode before starting the action mode so rows redraw with their
	 * selection state; ending the mode in onDestroyActionMode switches it back.
	 */
	public void getActionEditMode() {
		myshareHistoryListAdapter.setMode(Constants.EDIT_MODE);
		myshareHistoryListAdapter.notifyDataSetChanged();
		actionMode = getActivity().startActionMode(new ActionModeCallBack());
	}

	DialogFragment	newFragment	= null;

	/**
	 * Looks up the dialog by the fixed tag "dialog", the tag showDialog uses; errors are swallowed
	 * so a missing fragment manager does nothing.
	 */
	public void removeDialog() {
		try {
			DialogFragment mydialogfileFragment = (DialogFragment) getFragmentManager()
					.findFragmentByTag("dialog");
			if (mydialogfileFragment != null)
				mydialogfileFragment.dismiss();
		} catch (Exception glex) {
		}
	}

	/**
	 * Shows a MyDialogfileFragment built for this id; id 1 is used as the wait dialog by the
	 * delete tasks and id 34 when the user deletes checked rows.
	 */
	public void showDialog(final int id) {
		try {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// The previous fragment is looked up by the id's string, while the new dialog is
			// always added under the tag "dialog".
			Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id));
			if (prev != null) {
				ft.detach(prev);
			}
			newFragment = new MyDialogfileFragment(this, id);
			newFragment.show(ft, "dialog");
		} catch (Exception glex) {
		} finally {
			// Cleared in finally so the field never keeps a reference to the shown dialog, even if
			// show threw.
			newFragment = null;
		}
	}

	/**
	 * Runs on the fetch task's background thread; it reads username, password and emailid from
	 * "IDrivePrefFile", posts them, and returns the parser's status string, or an error text when
	 * the request fails.
	 */
	private static String getsharefiledetails(ShareHistoryListFragment me) {
		SharedPreferences prefs = me.con.getSharedPreferences("IDrivePrefFile",	0);
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String emailid = prefs.getString("emailid", "");
		InputStream response = null;
		String detail = "";
		try {
			response = OpenHttpConnectionForSharedetails(
					"https://app.sharestore.example/backup/appjsp/IDEliteShareWithMeNew.jsp", username, password, emailid,me);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int current = 0;
			// Reads until read returns -1, collecting the whole (possibly gunzipped) reply before
			// decoding it as UTF-8.
			while ((current = response.read(data)) >= 0) {
				baos.write(data, 0, current);

			}

			byte[] buffer = baos.toByteArray();
			String strResponse = null;
			strResponse = new String(buffer, "UTF-8");

			// Besides returning a status, the parser replaces me.shareHistoryList on success.
			detail = parseResponse_Sharedetails_JSONOJECT(strResponse,me);
		} catch (IOException e) {
			// A refused connection is mapped to the fixed text "ACCOUNT IS UNDER MAINTENANCE";
			// other I/O failures give the server-error string, but only while the fragment is
			// added, otherwise the result stays "".
			if ((e.getMessage()).contains("Connection refused")) {
				detail = "ACCOUNT IS UNDER MAINTENANCE";
			} else if (me.isAdded()) {
				detail = me.getActivity().getResources()
						.getString(R.string.server_error_connection_msg);
			}
		}

		catch (Exception e) {
		} finally {
			// Closing is wrapped so a stream that was never opened (response still null) does not
			// throw out of finally.
			try {
				response.close();
			} catch (Exception e) {
			}
		}
		return detail;
	}
	
	/**
	 * Builds a form-encoded POST with USERNAME, EMAIL and PASSWORD and returns the reply stream,
	 * wrapped in a GZIPInputStream when the server answers with gzip Content-Encoding.
	 */
	private static InputStream OpenHttpConnectionForSharedetails(
			String serviceUrl, String username, String password, String email,ShareHistoryListFragment me)
			throws IOException {
		InputStream in = null;
		try {

			// Each value is URL-encoded as UTF-8, so characters such as & or = in a password
			// cannot break the form fields.
			String request = "USERNAME=" + URLEncoder.encode(username, "UTF-8") + "&EMAIL="
					+ URLEncoder.encode(email, "UTF-8") + "&PASSWORD="
					+ URLEncoder.encode(password, "UTF-8");
			URL url = new URL(serviceUrl);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			try {
				// Any of the four certificate setup failures is turned into an IOException
				// carrying the client-certificate message, so callers only need to handle
				// IOException.
				urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(me.con.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(me.con.getResources().getString(
						R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(me.con.getResources().getString(
						R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(me.con.getResources().getString(
						R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(me.con.getResources().getString(
						R.string.client_certificate_exception));
			}
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// Asking for gzip is why the Content-Encoding header must be checked below before the
			// stream is read.
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			wr.writeBytes(request);
			wr.flush();
			wr.close();
			// Get Response
			in = urlConnection.getInputStream();
			String encoding = urlConnection.getContentEncoding();

			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException ex) {
			throw new ClientProtocolException(
					Utility.getNoInternetErrorMessage(me.con));
		} catch (IOException ex) {
			// An IOException without a message is replaced by one carrying the server-error
			// string, so callers that call getMessage().contains(...) get text to test.
			String exceptionmsg = ex.getMessage();
			if (exceptionmsg != null) {
				throw new IOException(exceptionmsg);
			} else {
				throw new IOException(me.getActivity().getResources()
						.getString(R.string.server_error_connection_msg));
			}
		}
		return in;
	}

	/**
	 * Returns "message". For ERROR or FAIL it returns "desc" instead. On SUCCESS a new list is
	 * filled from "details" in server order.
	 */
	public static String parseResponse_Sharedetails_JSONOJECT(String response,ShareHistoryListFragment me) {
		// Runs on a background thread. If "message" is missing the JSONException leaves status as
		// "", and if "details" is missing after a SUCCESS the old list is kept while "SUCCESS" is
		// still returned.
		String status = "";
		JSONObject json;
		try {
			json = new JSONObject(response);
			status = json.getString("message");
			if (status.equalsIgnoreCase("SUCCESS")) {
				JSONArray jArray = json.getJSONArray("details");
				  // A new list is filled and then takes the old one's place, so the adapter's list
				  // is not changed off the UI thread.
				  ArrayList<fileitem> rows = new ArrayList<fileitem>();
				for(int i=0; i<jArray.length(); i++){
					String sharefilename = jArray.getJSONObject(i).getString("username");
					String shareFilePath = jArray.getJSONObject(i).getString("sharedby");
					String status_share = jArray.getJSONObject(i).getString("status");
					// The date is reformatted for display here, so rows hold the user's format,
					// not the server's.
					String sharefiledate = getFormattedDate(jArray.getJSONObject(i).getString("accept_date"));
					String share_id = jArray.getJSONObject(i).getString("shareid");
					// Positional constructor order is filename, date, shareid, username, status,
					// so "sharedby" goes into filename.
					fileitem myfiles = new fileitem(shareFilePath, sharefiledate, share_id,sharefilename,status_share);
					  // fileitem does not define equals, so contains compares references and each
					  // freshly built row is added.
					  if(!rows.contains(myfiles)){
						  rows.add(myfiles);
					   }
				}
				// Swapping the reference happens on the background thread; the UI only sees the
				// new list once onPostExecute binds a new adapter to it.
				me.shareHistoryList = rows;
			} else if (status.equalsIgnoreCase("ERROR")) {
				status = json.getString("desc");
				// For ERROR and FAIL the returned value becomes the server's "desc" text; when it
				// contains "ACCOUNT IS BLOCKED" all local data is deleted and a toast is shown.
				if (status != null && status.indexOf("ACCOUNT IS BLOCKED") != -1) {
					Utility.deleteAlldata(me.con);
					Toast.makeText(me.con, R.string.account_blocked,
							Toast.LENGTH_SHORT).show();
				}
			} else if (status.equalsIgnoreCase("FAIL")) {
				status = json.getString("desc");
				if (status != null && status.indexOf("ACCOUNT IS BLOCKED") != -1) {
					Utility.deleteAlldata(me.con);
					Toast.makeText(me.con, R.string.account_blocked,
							Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status;
	}

	
	/**
	 * Fetches the list off the UI thread and binds it on the UI thread. It holds the fragment
	 * through a WeakReference so a finished fragment is not kept alive; each step returns early
	 * when it is gone.
	 */
	private static class ShareidTask extends AsyncTask<String, Void, Void> {

		private String strResult;
		private WeakReference<ShareHistoryListFragment> activity;

		ShareidTask(ShareHistoryListFragment frag){
			activity = new WeakReference<ShareHistoryListFragment>(frag);
		}
				
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ShareHistoryListFragment me = activity.get();
			if(me == null) return;  
			    // textNoFile is made visible while the request is running, and onPostExecute then
			    // decides whether it stays visible.
			    me.textNoFile.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(String... params) {
			ShareHistoryListFragment me = activity.get();
			if(me == null) return null;
			// Offline, strResult becomes the NO_INTERNET_CONNECTION string and the list is left as
			// it was.
			if (Utility.isOnline1(me.getActivity())) {
				strResult = getsharefiledetails(me);
			} else
				strResult = me.con.getResources().getString(
						R.string.NO_INTERNET_CONNECTION);
			return null;
		}

		
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try{
				ShareHistoryListFragment me = activity.get();
				if(me == null) return;
				  me.textNoFile.setVisibility(View.GONE);
				  // An empty list, after either a failure or an empty reply, shows the placeholder
				  // text instead of rows.
				  if(me.shareHistoryList.size() <=0){
						me.textNoFile.setText(R.string.sharedwithme_links_appear_here);
						me.textNoFile.setVisibility(View.VISIBLE);
					}else {
						me.textNoFile.setVisibility(View.GONE);
					}          
					
					// The toast fires only when the result equals this exact English text,
					// ignoring case.
					if (strResult.equalsIgnoreCase("No Internet Connection"))
				    	Toast.makeText(me.getActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(me.getActivity().getApplicationContext()), Toast.LENGTH_SHORT).show();
					
					// A new adapter is bound each time, so the adapter and shareHistoryList point
					// at the same list after the parser's swap.
					me.myshareHistoryListAdapter = new ShareHistoryListAdaptor(me.act,0,me.shareHistoryList);
					me.listView.setAdapter(me.myshareHistoryListAdapter);
					me.myshareHistoryListAdapter.notifyDataSetChanged();

				   
					// The dialog is dismissed only if it exists, is showing, and the activity is
					// not finishing.
					if(me.myProgressDialog != null && me.myProgressDialog.isShowing() && !me.act.isFinishing())
					{
						me.myProgressDialog.dismiss();
					}
					
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public String getResult() {
			return strResult;
		}
	}
	
	/**
	 * Deletes one share on the server and, on a matching reply, removes the row at position from
	 * the list.
	 */
	public void cancelSharedDetails(String shareid,int position) {
		ShareidCancelTask sharecancelTask = new ShareidCancelTask(ShareHistoryListFragment.this,position);
		sharecancelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,shareid);
			
	}
	
/**
 * Single-delete counterpart of MultipleDeleteTask; it shows dialog 1 while running and removes it
 * when done.
 */
private static class ShareidCancelTask extends AsyncTask<String, Void, Void> {

		
		private String strResult;
		WeakReference<ShareHistoryListFragment> activity;
		int position;
			
		ShareidCancelTask(ShareHistoryListFragment frag,int position){
			activity = new WeakReference<ShareHistoryListFragment>(frag);
			// The position is captured when the task starts, so it must still index the same row
			// when onPostExecute runs.
			this.position = position;
		}
				
		@Override
		protected void onPreExecute() {
			ShareHistoryListFragment me = activity.get();
			if(me == null) return;  
			super.onPreExecute();
			me.showDialog(1);
		}

		@Override
		protected Void doInBackground(String... shareID) {
			ShareHistoryListFragment me = activity.get();
			if(me == null) return null;
			if (Utility.isOnline1(me.con)) {
				strResult = deleteSaveShareLink(shareID[0],me);
			} else
				strResult = me.con.getResources().getString(
						R.string.NO_INTERNET_CONNECTION);

			return null;
		}

		
		
		@Override
		protected void onPostExecute(Void result) {
			ShareHistoryListFragment me = activity.get();
			if(me == null) return;  
			super.onPostExecute(result);
			me.removeDialog();
			// Any of these three replies removes the row locally, "share not deleted" included;
			// any other result keeps it. Which text arrives depends on the parser
			// deleteSaveShareLink picked.
			if (strResult.equalsIgnoreCase("SUCCESS") || strResult.equalsIgnoreCase("deleted the share") || strResult.equalsIgnoreCase("share not deleted")){
					me.shareHistoryList.remove(position); 
			   }
				// The adapter is rebuilt even when nothing was removed, and the empty-state views
				// are updated from the list size.
				me.myshareHistoryListAdapter = new ShareHistoryListAdaptor(me.act,0,me.shareHistoryList);
				me.listView.setAdapter(me.myshareHistoryListAdapter);
				  if(me.shareHistoryList.size() <=0){
						me.dummyView.setVisibility(View.VISIBLE);
						me.textMiddle.setText(R.string.sharedwithme_links_appear_here);
						me.textMiddle.setVisibility(View.VISIBLE);
					}else {
						me.textMiddle.setVisibility(View.GONE);
						me.dummyView.setVisibility(View.GONE);
					}
				me.myshareHistoryListAdapter.notifyDataSetChanged();
				// Compared with the same resource string doInBackground stores offline, so this
				// toast is shown only for the offline case.
				if (strResult.equalsIgnoreCase(me.con.getResources()
						.getString(R.string.NO_INTERNET_CONNECTION)))
					Utility.showToast(me.getActivity().getApplicationContext(),
							Utility.getNoInternetErrorMessage(me.getActivity().getApplicationContext()));
		}
		public String getResult() {
			return strResult;
		}
	}

	

	/**
	 * Posts one share id for deletion and returns a status string; the parser used, and so the
	 * meaning of that string, depends on the platform level.
	 */
	static String deleteSaveShareLink(String shareid, ShareHistoryListFragment me) {
		String result = "";
		SharedPreferences savedPrefFile = me.getActivity().getSharedPreferences(
				"IDrivePrefFile", 0);
		String username = savedPrefFile.getString("username", "");
		String password = savedPrefFile.getString("password", "");

		InputStream res_li = null;
		try {
			res_li = OpenHttpConnectionForDeleteShareLink(
					"https://app.sharestore.example/backup/appjsp/IDELiteDeleteShare.jsp", shareid, username, password, me);

			// Below SDK 11 the reply is buffered and parsed with JSONObject, whose variant returns
			// the "desc" text on SUCCESS or ERROR; from SDK 11 the streaming JsonReader variant
			// returns the "message" value, such as "SUCCESS".
			if (android.os.Build.VERSION.SDK_INT < 11) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				int current = 0;
				while ((current = res_li.read(data)) >= 0) {
					baos.write(data, 0, current);

				}
				byte[] buffer = baos.toByteArray();
				String strResponse = null;
				strResponse = new String(buffer, "UTF-8");
				result = parseResponse_SaveShare_JSONOJECT(strResponse,me);
			}

			else {
				result = parseResponse_saveshare(res_li,me);
			}
			// Returning inside try still runs the finally block, which closes the stream.
			return result;
		} catch (IOException e) {
			// Same mapping as the fetch: a refused connection gives "ACCOUNT IS UNDER
			// MAINTENANCE", other I/O failures the server-error string.
			if ((e.getMessage()).contains("Connection refused")) {
				result = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				result = me.getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			// Any non-I/O failure, such as a parser exception, is reported as the no-internet
			// message.
			result = Utility.getNoInternetErrorMessage(me.con);
		} finally {
			try {
				res_li.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Same request setup as the fetch connection, but it sends shareid, email, USERNAME and
	 * PASSWORD, sets a User-Agent with the app version, and sends no explicit Content-Type.
	 */
	private static InputStream OpenHttpConnectionForDeleteShareLink(
			String serviceUrl,String shareid, String username, String password,ShareHistoryListFragment me)
			throws IOException {
		InputStream in = null;
		SharedPreferences savedPrefFile = me.con.getSharedPreferences(
				"IDrivePrefFile", 0);
		String email = savedPrefFile.getString("emailid",
				"");

		try {

			// The email is read here from preferences, while username and password come from the
			// caller.
			String request = "shareid="
					+ URLEncoder.encode(shareid, "UTF-8") + "&email="
					+ URLEncoder.encode(email, "UTF-8") + "&USERNAME="
					+ URLEncoder.encode(username, "UTF-8") + "&PASSWORD="
					+ URLEncoder.encode(password, "UTF-8");
			URL url = new URL(serviceUrl);

			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			try {
				urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(me.con.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(me.con.getResources().getString(
						R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(me.con.getResources().getString(
						R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(me.con.getResources().getString(
						R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(me.con.getResources().getString(
						R.string.client_certificate_exception));
			}
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(me.con) + ")");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(
					urlConnection.getOutputStream());
			wr.writeBytes(request);
			wr.flush();
			wr.close();
			// Get Response
			in = urlConnection.getInputStream();
			String encoding = urlConnection.getContentEncoding();

			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException ex) {
			throw new ClientProtocolException(ex.getMessage());
		} catch (IOException ex) {
			String exceptionmsg = ex.getMessage();
			if (exceptionmsg != null) {
				throw new IOException(exceptionmsg);
			} else {
				throw new IOException( me.getResources().getString(
						R.string.server_error_connection_msg));
			}
		}
		return in;
	}

	

	/**
	 * Streams the reply with a lenient JsonReader and returns the "message" value; "desc" is
	 * captured into strDesc only when it follows "message" in the object. An IOException is
	 * printed and the status read so far is returned.
	 */
	public static String parseResponse_saveshare(InputStream iS,ShareHistoryListFragment me) {
		String status = "";
		JsonReader jr = new JsonReader(new InputStreamReader(iS));
		// Lenient mode accepts slightly malformed JSON from the server instead of failing on it.
		jr.setLenient(true);
		try {
			jr.beginObject();
			while (jr.hasNext()) {
				String responsemsg = jr.nextName();
				if (responsemsg.equalsIgnoreCase("message")) {
					status = jr.nextString();
					if (status.equalsIgnoreCase("SUCCESS")) {
						SharedPreferences settings = me.getActivity()
								.getSharedPreferences("IDrivePrefFile", 0);
						SharedPreferences.Editor editor = settings.edit();
						// After SUCCESS the remaining names are read in this inner loop, so
						// strDesc ends up with the last "desc" seen.
						while (jr.hasNext()) {
							String headvalue = jr.nextName();
							if (headvalue.equalsIgnoreCase("desc")) {
								me.strDesc = jr.nextString();
							}
						}
					} else if (status.equalsIgnoreCase("ERROR")) {
						// After ERROR the inner loop stops at the first "desc" and hands control
						// back to the outer loop.
						while (jr.hasNext()) {
							String headvalue = jr.nextName();
							if (headvalue.equalsIgnoreCase("desc")) {
								me.strDesc = jr.nextString();
								break;
							}
						}
					}
				}
			}
			// endObject requires every member to have been consumed; an error here is an
			// IOException and is only printed.
			jr.endObject();

			jr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return status;
	}

	/**
	 * Deletes every checked share in one request, then rebuilds the list without the checked
	 * positions and ends edit mode.
	 */
	private static class MultipleDeleteTask extends AsyncTask<String, Void, Void> {

		private String strResult;
		WeakReference<ShareHistoryListFragment> activity;
			
		MultipleDeleteTask(ShareHistoryListFragment frag){
			activity = new WeakReference<ShareHistoryListFragment>(frag);
		}
				
		@Override
		protected void onPreExecute() {
			ShareHistoryListFragment me = activity.get();
			if(me == null) return;  
			super.onPreExecute();
			me.showDialog(1);
		}
		
		@Override
		protected Void doInBackground(String... shareID) {
			ShareHistoryListFragment me = activity.get();
			if(me == null) return null;
			if (Utility.isOnline1(me.con)) {
				// The ids passed in are share_ids, captured from checkBoxMap when the delete
				// action was chosen.
				strResult = deleteSaveShareLink_multipleDelete(shareID,me);
			} else
				strResult = me.con.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ShareHistoryListFragment me = activity.get();
			if(me == null) return;  
			super.onPostExecute(result);
			// Only these two replies drop rows locally; "share not deleted" rebinds the unchanged
			// list, and any other result changes no rows.
			if (strResult.equalsIgnoreCase("SUCCESS") || strResult.equalsIgnoreCase("deleted the share")) {
			   // Rows are first copied into a map keyed by position, so checked positions can be
			   // dropped by key without shifting the positions of later rows.
			   me.tempMap = new HashMap<Integer,fileitem>();
			   me.tempList = new ArrayList<fileitem>();
			   for(int i=0; i<me.shareHistoryList.size(); i++){
				   me.tempMap.put(i, me.shareHistoryList.get(i));
			   }
                 
                 // Must run before actionMode.finish below, because ending the mode clears
                 // checkBoxMap; for example, with four rows and positions 1 and 3 checked, rows 0
                 // and 2 remain.
                 for (Map.Entry<Integer, String>  e : checkBoxMap.entrySet()) {
	                    Integer key = e.getKey();
	                    me.tempMap.remove(key);
                 }
           
                 // The surviving rows are collected into a new list, which then replaces
                 // shareHistoryList and gets a new adapter.
                 for (Map.Entry<Integer, fileitem> entry : me.tempMap.entrySet()) {
                	 Integer key = entry.getKey();
                	 me.tempList.add(me.tempMap.get(key));
                 }
                 me.shareHistoryList = me.tempList;
					me.myshareHistoryListAdapter = new ShareHistoryListAdaptor(me.act,0,me.shareHistoryList);
					me.listView.setAdapter(me.myshareHistoryListAdapter);
					  if(me.shareHistoryList.size() <=0){
							me.dummyView.setVisibility(View.VISIBLE);
							me.textMiddle.setText(R.string.sharedwithme_links_appear_here);
							me.textMiddle.setVisibility(View.VISIBLE);
						}else {
							me.textMiddle.setVisibility(View.GONE);
							me.dummyView.setVisibility(View.GONE);
						}
					me.myshareHistoryListAdapter.notifyDataSetChanged();
			}
			else if (strResult.equalsIgnoreCase("share not deleted")){
				me.myshareHistoryListAdapter = new ShareHistoryListAdaptor(me.act,0,me.shareHistoryList);
				me.listView.setAdapter(me.myshareHistoryListAdapter);
				  if(me.shareHistoryList.size() <=0){
						me.dummyView.setVisibility(View.VISIBLE);
						me.textMiddle.setText(R.string.sharedwithme_links_appear_here);
						me.textMiddle.setVisibility(View.VISIBLE);
					}else {
						me.textMiddle.setVisibility(View.GONE);
						me.dummyView.setVisibility(View.GONE);
					}
				me.myshareHistoryListAdapter.notifyDataSetChanged();
			if (strResult.equalsIgnoreCase(me.con.getResources().getString(
					R.string.NO_INTERNET_CONNECTION)))
				Utility.showToast(me.getActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(me.getActivity().getApplicationContext()));
	            }
				// Ending the action mode for every result clears the selection and returns the
				// adapter to non-edit mode through onDestroyActionMode.
				if(me.actionMode!=null){
					me.actionMode.finish();
				}
				// Removes the wait dialog shown in onPreExecute.
				me.removeDialog();				
		}

		public String getResult() {
			return strResult;
		}
	}

	void onback(int keyCode, KeyEvent event) {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Clears the list, ends any open action mode and dismisses the progress dialog; exceptions,
	 * including from super.onDestroy, are printed and swallowed.
	 */
	@Override
	public void onDestroy() {
		try {
			fromRefresh = false;
			shareHistoryList.clear();
			if (actionMode != null) {
				actionMode.finish();
				actionMode = null;
			}
			if (myProgressDialog != null && myProgressDialog.isShowing()) {
				myProgressDialog.dismiss();
			}
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


		/**
		 * Joins all share ids into one comma-separated value and posts it as a single shareid
		 * field; as with the single delete, the parser picked depends on the platform level.
		 */
		static String deleteSaveShareLink_multipleDelete(String[] shareIDs,
				ShareHistoryListFragment me) {
			String result = "";
			SharedPreferences savedPrefFile = me.getActivity()
					.getSharedPreferences("IDrivePrefFile", 0);
			String username = savedPrefFile.getString("username",
					"");
			String password = savedPrefFile.getString("password",
					"");

			InputStream res_li = null;
			try {
				String ids_JsonArry = "";
								
				// Each id is prefixed with a comma, so ["a","b"] becomes ",a,b" and the leading
				// comma is stripped below to give "a,b"; an empty array leaves "".
				for(String ids:shareIDs ){
					ids_JsonArry = ids_JsonArry + "," + ids;
				}
				if (ids_JsonArry.startsWith(",")) {
					ids_JsonArry = ids_JsonArry.substring(1);
				}

				// The joined value is URL-encoded by the connection helper, so the commas travel
				// as %2C inside one field.
				res_li = OpenHttpConnectionForDeleteShareLink_multipleDelete(
						"https://app.sharestore.example/backup/appjsp/IDELiteDeleteShare.jsp", ids_JsonArry, username,
						password, me);

				if (android.os.Build.VERSION.SDK_INT < 11) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] data = new byte[1024];
					int current = 0;
					while ((current = res_li.read(data)) >= 0) {
						baos.write(data, 0, current);
					}
					byte[] buffer = baos.toByteArray();
					String strResponse = null;
					strResponse = new String(buffer, "UTF-8");
					result = parseResponse_SaveShare_JSONOJECT_multipleDelete(
							strResponse,me);
				}
				else {
					result = parseResponse_saveshare_multipleDelete(res_li,me);
				}
				return result;
			} catch (IOException e) {
				if ((e.getMessage()).contains("Connection refused")) {
					result = "ACCOUNT IS UNDER MAINTENANCE";
				} else {
					result = me.getResources().getString(
							R.string.server_error_connection_msg);
				}
			} catch (Exception e) {
				result = Utility.getNoInternetErrorMessage(me.con);
			} finally {
				try {
					res_li.close();
				} catch (Exception e) {
				}
			}
			return result;
		}

		/**
		 * Same request as the single-delete connection except that the shareid field carries the
		 * comma-joined ids.
		 */
		private static InputStream OpenHttpConnectionForDeleteShareLink_multipleDelete(
				String serviceUrl,String ids_JsonArry, String username, String password,ShareHistoryListFragment me)
				throws IOException {
			InputStream in = null;
			SharedPreferences savedPrefFile = me.con.getSharedPreferences(
					"IDrivePrefFile", 0);
			String email = savedPrefFile.getString("emailid",
					"");

			try {

				String request = "shareid="
						+ URLEncoder.encode(ids_JsonArry, "UTF-8") + "&email="
						+ URLEncoder.encode(email, "UTF-8") + "&USERNAME="
						+ URLEncoder.encode(username, "UTF-8") + "&PASSWORD="
						+ URLEncoder.encode(password, "UTF-8");
				URL url = new URL(serviceUrl);
				HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
				try {
					urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(me.con.getApplicationContext()));
				} catch (CertificateException e) {
					throw new IOException(me.con.getResources().getString(
							R.string.client_certificate_exception));
				} catch (NoSuchAlgorithmException e) {
					throw new IOException(me.con.getResources().getString(
							R.string.client_certificate_exception));
				} catch (KeyStoreException e) {
					throw new IOException(me.con.getResources().getString(
							R.string.client_certificate_exception));
				} catch (KeyManagementException e) {
					throw new IOException(me.con.getResources().getString(
							R.string.client_certificate_exception));
				}
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Accept-Encoding", "gzip");
				urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android("
						+ Utility.getVersionName(me.con) + ")");
				urlConnection.setUseCaches(false);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				// Send request
				DataOutputStream wr = new DataOutputStream(
						urlConnection.getOutputStream());
				wr.writeBytes(request);
				wr.flush();
				wr.close();

				// Get Response
				in = urlConnection.getInputStream();
				String encoding = urlConnection.getContentEncoding();

				if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}
			} catch (ClientProtocolException ex) {
				throw new ClientProtocolException(ex.getMessage());
			} catch (IOException ex) {
				String exceptionmsg = ex.getMessage();
				if (exceptionmsg != null) {
					throw new IOException(exceptionmsg);
				} else {
					throw new IOException(me.getResources().getString(
							R.string.server_error_connection_msg));
				}
			}
			return in;
		}

		/**
		 * Returns the last "desc" text stored by a delete parser; it reflects the most recent
		 * delete response, whichever task produced it.
		 */
		public String getResultDesc() {
			return strDesc;
		}

		/**
		 * Same streaming logic as parseResponse_saveshare, applied to the multiple-delete reply.
		 */
		public static String parseResponse_saveshare_multipleDelete(InputStream iS,
				ShareHistoryListFragment me) {
			String status = "";
			JsonReader jr = new JsonReader(new InputStreamReader(iS));
			jr.setLenient(true);
			try {
				jr.beginObject();
				while (jr.hasNext()) {
					String responsemsg = jr.nextName();
					if (responsemsg.equalsIgnoreCase("message")) {
						status = jr.nextString();
						if (status.equalsIgnoreCase("SUCCESS")) {
							SharedPreferences settings = me.getActivity()
									.getSharedPreferences("IDrivePrefFile", 0);
							SharedPreferences.Editor editor = settings.edit();
							while (jr.hasNext()) {
								String headvalue = jr.nextName();
								if (headvalue.equalsIgnoreCase("desc")) {
									me.strDesc = jr.nextString();
								}
							}
						} else if (status.equalsIgnoreCase("ERROR")) {
							while (jr.hasNext()) {
								String headvalue = jr.nextName();
								if (headvalue.equalsIgnoreCase("desc")) {
									me.strDesc = jr.nextString();
									break;
								}
							}
						}
					}
				}
				jr.endObject();

				jr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return status;
		}

		/**
		 * Returns "desc" when the message is SUCCESS or ERROR and also stores it in strDesc; any
		 * other message is returned as is, and a JSON error returns what was read so far.
		 */
		public static String parseResponse_SaveShare_JSONOJECT_multipleDelete(
				String response,ShareHistoryListFragment me) {
			String status = "";
			JSONObject json;
			try {
				json = new JSONObject(response);
				status = json.getString("message");
				if (status.equalsIgnoreCase("SUCCESS")) {
					status = json.getString("desc");
					me.strDesc = status;
				} else if (status.equalsIgnoreCase("ERROR")) {
					status = json.getString("desc");
					me.strDesc = status;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return status;
		}

		/**
		 * Buffered single-delete parser with the same rules as the multiple-delete variant, so on
		 * SUCCESS its result is the "desc" text, not "SUCCESS".
		 */
		public static String parseResponse_SaveShare_JSONOJECT(
				String response,ShareHistoryListFragment me) {
			String status = "";
			JSONObject json;
			try {
				json = new JSONObject(response);
				status = json.getString("message");
				if (status.equalsIgnoreCase("SUCCESS")) {
					status = json.getString("desc");
					me.strDesc = status;
				} else if (status.equalsIgnoreCase("ERROR")) {
					status = json.getString("desc");
					me.strDesc = status;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return status;
		}

		// Output pattern follows the user's "DateFormat" preference
		private static SimpleDateFormat getDateFormat() {
			// The slash pattern is kept only when date_format is set to a value other than the
			// three known ones.
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
			// MM/DD/YYYY gives "MM-dd-yyyy hh:mm:ss" and YYYY/MM/DD gives "yyyy-MM-dd hh:mm:ss";
			// the displayed separators are dashes even though the preference values use slashes.
			if (date_format != null && !date_format.equalsIgnoreCase("DD/MM/YYYY")) {
				if (date_format.equalsIgnoreCase("MM/DD/YYYY")) {
					format = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
				} else if (date_format.equalsIgnoreCase("YYYY/MM/DD")) {
					format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
				}
			} else {
				// Reached when date_format is null or equals DD/MM/YYYY, giving "dd-MM-yyyy
				// hh:mm:ss".
				format = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
			}
			return format;
		}

		/**
		 * Server dates come as yyyy-MM-dd hh:mm:ss. A parse failure is logged and gives "".
		 */
		private static String getFormattedDate(String serverDate) {
			// hh is the 12-hour field and the pattern has no AM/PM marker, so the output also
			// carries no AM/PM marker.
			SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			Date date;
			try {
				date = serverFormat.parse(serverDate);
			} catch (Exception e) {
				Log.e("DateFormatter", e.toString());
				date = null;
			}
			// A new formatter is built on each call, because date_format can change and
			// SimpleDateFormat instances are not shared across threads here.
			return date == null ? "" : getDateFormat().format(date);
		}
		
		/**
		 * share_ids must have been filled by the delete action before this runs; from SDK 14 the
		 * task goes to the thread pool, otherwise it uses the default execute.
		 */
		public void multipleDeleteSharedDetails() {
			MultipleDeleteTask multishareTask = new MultipleDeleteTask(this);
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				multishareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						share_ids);
			} else {
				multishareTask.execute(share_ids);
			}
				
		}
		
		/**
		 * Filled from checkBoxMap values when the delete action is chosen and read by
		 * multipleDeleteSharedDetails.
		 */
		private String[] share_ids = null;
		/**
		 * Set true when a swipe refresh starts and reset to false in onDestroy.
		 */
		private boolean fromRefresh = false; 
		 /**
		  * Drives edit mode: the title shows the selection count, the select-all item toggles
		  * every row, delete gathers the checked ids, and closing the mode clears the selection.
		  */
		 private final class ActionModeCallBack implements ActionMode.Callback {
			
				/**
				 * Kept from onCreateActionMode so the select-all handler can retitle its item
				 * without a menu argument.
				 */
				private Menu menu;

		        @Override
		        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		        	this.menu = menu; 
		        	mode.setTitle(R.string.MESG_SELECT_ITEM);
		            getActivity().getMenuInflater().inflate(R.menu.select_all, menu);
		            // Storing the mode here makes it available while startActionMode is still
		            // running, before its return value is assigned.
		            actionMode = mode;		            
		            return true;
		        }

		        @Override
		        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {		        	
		           	MenuItem menuItem = menu.findItem(R.id.action_selectall);
               		// "Deselect all" shows only when at least one row is checked and every row is;
               		// with 5 rows and 5 checked it shows, with 4 checked it does not.
               		if(checkBoxMap.size() > 0 && checkBoxMap.size() == shareHistoryList.size()) {
               			menuItem.setTitle(R.string.restore_deselect_all);
               		}else{
               			menuItem.setTitle(R.string.restore_select_all);
               		}
               		if(checkBoxMap.size() == 0) {
               			mode.setTitle(R.string.MESG_SELECT_ITEM);
               		}else{
               			// The title shows the count, for example "3 " followed by the localized
               			// "selected" text.
               			mode.setTitle(checkBoxMap.size()+ " "+ getResources().getString(R.string.selected));
               		}
		            return true;
		        }

		        @Override
		        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		        	switch (item.getItemId()) {
		        	case R.id.action_delete:
		        		// Ids are copied in the map's iteration order, which the server request
		        		// does not depend on.
		        		share_ids = new String[checkBoxMap.keySet().size()];
		        		int i =0;
		        		 for (Integer key : checkBoxMap.keySet()) {
		        	            String s = checkBoxMap.get(key);
		        	            share_ids[i] = s;
		        	            i++;
		        	        }

		        		// With nothing checked a toast asks for a selection; otherwise dialog 34
		        		// is shown before any delete starts.
		        		if(share_ids.length == 0){
		        			Toast.makeText(act.getApplicationContext(), R.string.SELECT_ITEMS_TO_DELETE, Toast.LENGTH_SHORT).show();
		        		}
		        		else{
		        			showDialog(34);
		        		}
		        		break;
		        	case R.id.action_selectall:
		        		int size = checkBoxMap.size();
		           		MenuItem menuItem = menu.findItem(R.id.action_selectall);
		           		// Compares counts only: when every row is checked the selection is
		           		// cleared, otherwise every position is put, so with 5 rows and 2 checked
		           		// all 5 end up checked.
		           		if(size == shareHistoryList.size()){
		           			checkBoxMap.clear();
		           			menuItem.setTitle(R.string.restore_select_all);
		           		}else{
		           			for (int ind = 0; ind < shareHistoryList.size(); ind++) {
		               			checkBoxMap.put(ind,shareHistoryList.get(ind).shareid);
		               		}
		           			menuItem.setTitle(R.string.restore_deselect_all);
		           		}
		        		// Invalidating re-runs onPrepareActionMode so the title count matches the
		        		// new selection.
		        		actionMode.invalidate();		           		
		        		myshareHistoryListAdapter.notifyDataSetChanged();
		        		break;
		        	
		        	}
	        		return true;	            
		        }		        

		        @Override
		        public void onDestroyActionMode(ActionMode mode) {
			        // Cleared first so a later long press starts a new action mode.
			        actionMode = null;		        	
		        	// Clearing here means every way out of edit mode, including MultipleDeleteTask
		        	// calling finish, drops the selection before the adapter returns to non-edit
		        	// mode.
		        	checkBoxMap.clear();
		        	myshareHistoryListAdapter.setMode(Constants.NON_EDIT_MODE);
		        	myshareHistoryListAdapter.notifyDataSetChanged();
		        }
		    }
		
	}
