/*
 * Shows the links the user has shared, lets them pick links and remove the shares, and re-sends a
 * link through a chooser of messaging and mail apps. A LoadTask posts the saved username and
 * password over HTTPS. parseShareListResponse replaces the sharedLinks field, and the task's
 * onPostExecute then binds a new SharedByMeAdapter to it. A long press starts an action mode,
 * which records picks in the static selectedLinks map (list position to share id). Unshare copies
 * those ids into selectedShareIds and shows a confirmation dialog. unshareSelected then runs an
 * UnshareTask, which posts the ids and rebuilds the list without the picked positions.
 */
package com.dordero.android.idriveonline.sharelist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.JsonReader;
import android.view.ActionMode;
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

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.FileDialogFragment;

import java.io.BufferedReader;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.ShareHelper;
import app.util.ShareTargetFragment;
import app.util.UploadColumns;

/**
 * Fragment whose host activity must implement SharedLinkClickListener, or onAttach throws. It also
 * receives chooser results as a ShareTargetFragment target listener.
 */
public class SharedLinksFragment extends Fragment implements ShareTargetFragment.TargetListener 
{
	/** Checked links in selection mode: list position to share id. */
	public static HashMap<Integer, String> selectedLinks = null;
	/**
	 * Implemented by the host activity; onAttach casts the activity to this type and fails with
	 * ClassCastException if it does not implement it.
	 */
	public static interface SharedLinkClickListener 
	{
        public void onSharedLinkClicked(int position, String id, String date,
				String name, boolean isFolder);
    }
	/** The listener. */
	public SharedLinkClickListener listener;
	
	public TextView sharedLinksCount = null;
	public ImageView dummyView = null;
	public ImageView placeholderImage = null;
	public TextView emptyText = null;
	public TextView noFilesText = null;
	public ProgressBar progressBar = null; 
	public LinearLayout bottomProgressBar = null;
	private ListView listView;
	SwipeRefreshLayout swipeRefresh;
	/**
	 * Share id used by onTargetChosen to build the link that is sent to the chosen app.
	 */
	private String shareLink = null;
	public SharedByMeAdapter adapter = null;	
	/**
	 * The adapter is built over this exact list object; parseShareListResponse and UnshareTask
	 * replace the reference rather than editing it, so a new adapter must be bound after each
	 * replacement.
	 */
	private ArrayList<SharedLink> sharedLinks = new ArrayList<>();
	private String message = ""; 
	String statusText = "";
	private ActionMode actionMode = null;	
	/**
	 * Filled from selectedLinks when Unshare is chosen; unshareSelected passes it to UnshareTask,
	 * so it must be filled before that call.
	 */
	private String[] selectedShareIds = null;
	private ProgressDialog progressDialog = null;	
	/** The activity. */
	Activity activity;
	/**
	 * Application context taken in onAttach; the background tasks also use it to read resources
	 * and check the network.
	 */
	Context context;
	/**
	 * Set true when a swipe refresh starts and false in onDestroy; no method shown here reads it.
	 */
	private boolean refreshing = false;

	/**
	 * In normal mode a tap is forwarded to the host listener. In selection mode it toggles the
	 * tapped row in selectedLinks, then invalidates the action mode so its title and select-all
	 * label are recomputed.
	 */
	final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		@SuppressLint("NewApi")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SharedLink link = sharedLinks.get(position);
			if (adapter.getViewMode() == UploadColumns.NORMAL_MODE.intValue()) {
				listener.onSharedLinkClicked(position, link.getShareId(), link.getCreationDate(),
						link.getName(), link.isFolder());
			} else {
				// Membership is checked by share id but removal is by position key. Tapping a
				// selected row at position 2 removes key 2.
				if (selectedLinks.containsValue(link.getShareId())) {
					selectedLinks.remove(Integer.valueOf(position));
				} else {
					selectedLinks.put(position, link.getShareId());
				}
				actionMode.invalidate();
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * A long press only starts selection when no action mode is active. It then marks the pressed
	 * row as the first pick.
	 */
	final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		@SuppressLint("NewApi")
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (actionMode == null) {
				// startSelectionMode assigns actionMode (the callback's onCreateActionMode also
				// stores it), so the invalidate call two lines below has a mode to work on.
				startSelectionMode();
				SharedLink link = sharedLinks.get(position);
				selectedLinks.put(position, link.getShareId());
				actionMode.invalidate();
				adapter.notifyDataSetChanged();
			} else {
				// Returning false reports the long press as unhandled while selection mode is
				// already running.
				return false;
			}
			return true;
		}
	};
    
    /**
     * Row model for one shared link. The date is already reformatted for display when the object
     * is built in parseShareListResponse.
     */
    public static class SharedLink
    {
		public String creationDate;
		public boolean isFolder;
		public String shareId;
		String name;
		public String link;
		public SharedLink(String creationDate,String link, String name, boolean isFolder, String shareId)
		{
			this.creationDate = creationDate;
			this.name = name;
			this.isFolder = isFolder;
			this.shareId = shareId;
			this.link = link;
		}
		public String getCreationDate()
		{
			return creationDate;
		}
		public String getShareId()
		{
			return shareId;
		}
		public boolean isFolder()
		{
			return isFolder;
		}
		public String getName() {
			return name;
		}
    }
    
	/**
	 * Keeps the activity, its application context and the listener cast. It also reads the user's
	 * date format preference, defaulting to "MM/DD/YYYY", into the static field createDateFormat
	 * consults.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		/* This makes sure that the container activity has implemented
         * the callback interface. If not, it throws an exception
         */
        try 
        {
            this.activity = activity;
            context = activity.getApplicationContext();
            listener = (SharedLinkClickListener) activity;
            SharedPreferences sp = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
    		dateFormatPattern = sp.getString("DateFormat", "MM/DD/YYYY");
        } 
        catch (ClassCastException e) 
        {
            throw new ClassCastException(activity.toString()+ 
            		" must implement onSharedByMeItemClickListener");
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	
	/**
	 * Creates a new shared links fragment.
	 */
	public static SharedLinksFragment newInstance() 
	{
		SharedLinksFragment fragment = new SharedLinksFragment();
		return fragment;
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{		
		// Binds views and list listeners. It then starts the first load when the network is up, so
		// a new load runs each time the view is recreated.
		View v = inflater.inflate(R.layout.sharelist, container, false);
		listView = (ListView) v.findViewById(R.id.mylistview);
		sharedLinksCount = (TextView)v.findViewById(R.id.id_shared_links_count);
		sharedLinksCount.setVisibility(View.GONE);
		dummyView = (ImageView)v.findViewById(R.id.dummyview);
		emptyText = (TextView)v.findViewById(R.id.empty);
		cancelImage = (ImageView) v.findViewById(R.id.id_cancelimage);
		bottomProgressBar = (LinearLayout)v.findViewById(R.id.bottom_progress_bar);
		bottomProgressBar.setVisibility(View.GONE);
		noFilesText = (TextView)v.findViewById(R.id.no_files);
		// Multiple choice mode on the list; which rows count as selected is tracked in
		// selectedLinks rather than read back from the list.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		
		swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Refresh acts only in normal mode. In selection mode the spinner is simply
				// stopped, so the list that the position keys in selectedLinks point into is not
				// replaced.
				if(adapter.getViewMode() == UploadColumns.NORMAL_MODE.intValue()){
					refreshing = true;
					swipeRefresh.setRefreshing(true);
					if(AppUtils.isNetworkConnected(context))
					{
						if(sharedLinks != null){
							// Clears the list the current adapter holds, so the rows disappear at
							// once; LoadTask binds a fresh adapter when the reload finishes.
							sharedLinks.clear();
						}
						sharedLinksCount.setVisibility(View.GONE);
						new LoadTask(SharedLinksFragment.this).executeOnExecutor(BackgroundTask.executor);
					}
					else
						Toast.makeText(context,
								AppUtils.getNoInternetMessage(context),
								Toast.LENGTH_SHORT).show();
					// The spinner is turned off straight away, not when the load completes;
					// progress during the load shows through the views LoadTask toggles.
					swipeRefresh.setRefreshing(false);
					adapter.notifyDataSetChanged();
				}else{
					swipeRefresh.setRefreshing(false);
				}
			}
		});
		
		if( AppUtils.isNetworkConnected( context ) )
		{
			new LoadTask( this ).executeOnExecutor(BackgroundTask.executor);
		}
		else
			Toast.makeText(context,AppUtils.getNoInternetMessage(context),Toast.LENGTH_SHORT).show();
		return v;
	}
	
	/**
	 * Finishing an active action mode here runs onDestroyActionMode, which resets the adapter mode
	 * and clears selectedLinks. Any exception, including one from super.onDestroy, is printed and
	 * swallowed.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onDestroy() 
	{
		this.refreshing = false;
		try
		{
			sharedLinks.clear();
			if(actionMode!=null)
			{
				actionMode.finish();
				actionMode = null;
			}
			super.onDestroy();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Show confirm dialog.
	 * 
	 * @param dialogType
	 *            the dialog type
	 */
	public void showConfirmDialog(int dialogType)
	{
		// Removes a previous dialog tagged with the type's decimal string (for example "33" for
		// UNSHARE_CONFIRMATION). The new FileDialogFragment is always shown under the tag
		// "dialog", which dismissProgress looks up.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(dialogType));
		if (prev != null) 
		{
			ft.remove(prev);
		}
		DialogFragment newFragment = new FileDialogFragment(this,dialogType);
		newFragment.show(ft, "dialog");
	}
	
	ImageView cancelImage;
	
	/**
	 * Start selection mode.
	 */	
	@SuppressLint("NewApi")
	public void startSelectionMode()
	{
		// The adapter is switched to selection mode before the action mode starts, so rows redraw
		// in selection style at once.
		adapter.setViewMode(UploadColumns.SELECTION_MODE);
		adapter.notifyDataSetChanged();
		actionMode = requireActivity().startActionMode(new ActionModeCallback());
	}
	
	/**
	 * Action mode that drives multi-select: its menu offers Unshare and Select all. Its end always
	 * returns the adapter to normal mode and clears the picks.
	 */
	@SuppressLint("NewApi")
    private final class ActionModeCallback implements ActionMode.Callback
	{
		/**
		 * Kept from onCreateActionMode so onActionItemClicked can relabel the select-all item
		 * directly.
		 */
		private Menu menu;
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) 
		{
			this.menu = menu;
			mode.setTitle(R.string.MESG_SELECT_ITEM);
			requireActivity().getMenuInflater().inflate(R.menu.unshare_multiple, menu);
			actionMode = mode;
			return true;
		}
	
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
		{
			// Runs on every invalidate. With 3 links and all 3 picked, select-all reads "deselect
			// all" and the title reads "3" followed by the selected text; with none picked, the
			// title falls back to the prompt.
			MenuItem selectAllItem = menu.findItem(R.id.action_selectall);
			if (selectedLinks.size() > 0 && selectedLinks.size() == sharedLinks.size()) {
				selectAllItem.setTitle(R.string.restore_deselect_all);
			} else {
				selectAllItem.setTitle(R.string.restore_select_all);
			}
			if (selectedLinks.size() == 0){
				mode.setTitle(R.string.MESG_SELECT_ITEM);
			}else{
				mode.setTitle(selectedLinks.size()+" "+getResources().getString(R.string.selected));
			}
			return true;
		}
	
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
		{
			int itemId = item.getItemId();
			int menuItemId = R.id.action_selectall;
			if (itemId == R.id.action_unshare) {
				// Copies the picked share ids in the map's key iteration order; the array length
				// equals the number of picks.
				selectedShareIds = new String[selectedLinks.keySet().size()];
				int index = 0;
				for (int pos : selectedLinks.keySet()) {
					String shareId = selectedLinks.get(pos);
					selectedShareIds[index] = shareId;
					index++;
				}
				if (selectedShareIds.length == 0) {
					Toast.makeText(context,
							R.string.SELECT_ITEMS_TO_UNSHARE,
							Toast.LENGTH_SHORT).show();
				} else {
					showConfirmDialog(UNSHARE_CONFIRMATION);	
				}
			}
			if(itemId == R.id.action_selectall)
			{
				int selectedCount = selectedLinks.size();
				// Toggle: if every row is picked the map is cleared; otherwise every index is put.
				// With 5 links and 2 picked, keys 0 through 4 end up mapped to their ids.
				if (selectedCount == sharedLinks.size()) {
					selectedLinks.clear();
					menu.findItem(menuItemId).setTitle(
							R.string.restore_select_all);
				} else {
					for (int i = 0; i < sharedLinks.size(); i++) {
						selectedLinks.put(i, sharedLinks.get(i).getShareId());
					}
					menu.findItem(menuItemId).setTitle(
							R.string.restore_deselect_all);
				}
				actionMode.invalidate();
				adapter.notifyDataSetChanged();							
			}
			return true;
		}		
	
		/**
		 * Called when the mode ends by any path, including finish() from onDestroy or UnshareTask.
		 * actionMode is nulled first, so the long-press handler can start a new mode later.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) 
		{
			actionMode=null;
			adapter.setViewMode(UploadColumns.NORMAL_MODE);
			adapter.notifyDataSetChanged();
			if(selectedLinks.size()>=0)
			{
				selectedLinks.clear();
			}
		}
	}	
	
	/** The date format pattern. */
	static String dateFormatPattern;
	/**
	 * Maps the preference to an output pattern: null or "DD/MM/YYYY" gives dd-MM-yyyy,
	 * "MM/DD/YYYY" gives MM-dd-yyyy, "YYYY/MM/DD" gives yyyy-MM-dd, and any other value gives
	 * dd/MM/yyyy. Each uses the 12-hour hh field. A new instance is built per call.
	 */
	private static SimpleDateFormat createDateFormat(){
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
		if (dateFormatPattern == null || dateFormatPattern.equalsIgnoreCase("DD/MM/YYYY")) {
			sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
		} else if (dateFormatPattern.equalsIgnoreCase("MM/DD/YYYY")) {
			sdf = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
		} else if (dateFormatPattern.equalsIgnoreCase("YYYY/MM/DD")) {
			sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		} else {
			sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
		}
		return sdf;
	}
	/**
	 * Parses the server's yyyy-MM-dd hh:mm:ss text and re-emits it in the user's pattern; with
	 * "MM/DD/YYYY" the day and month move to MM-dd-yyyy. Unparsable or null input is swallowed and
	 * yields "".
	 */
	private static String formatCreationDate(String cDate){
		java.text.DateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		Date  _Date=null;
		try {
			_Date = dFormat.parse(cDate);
		} catch (Exception e) {
		}
		SimpleDateFormat sdf = createDateFormat();
		return _Date == null ? "" : sdf.format(_Date);
	}	
	private static String getUsername( Context context )
	{				
		SharedPreferences settings = AppPrefs.getPreferences();
		String uName = settings.getString( "username", "" );
		return uName;
	}
	
	/**
	 * Sends a form-encoded POST of username, password and json=yes over HTTPS with the app's
	 * socket factory. It returns the response stream, wrapped in GZIPInputStream when the reply
	 * says gzip. The caller owns the stream and must close it.
	 */
	private static InputStream postShareHistoryRequest(String url,
			String uname, String pswd, SharedLinksFragment sharedLinksActivity) throws IOException
	{
		try 
		{
			String urlParameters = "USERNAME=" + URLEncoder.encode(uname, "UTF-8")
			+ "&password=" + URLEncoder.encode(pswd,"UTF-8")
			+ "&json="+URLEncoder.encode("yes", "UTF-8");
			URL urlObj = new URL( url );		
			HttpsURLConnection connection = (HttpsURLConnection)urlObj.openConnection();
			try
			{ 
				// Each of the four key and certificate setup failures becomes an IOException
				// carrying the client certificate message, so callers handle them as I/O errors.
				connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(sharedLinksActivity.context.getApplicationContext()));
			}catch(CertificateException cEx){
				throw new IOException(sharedLinksActivity.context.getResources().getString(R.string.client_certificate_exception));
			}catch(NoSuchAlgorithmException nEx){
				throw new IOException(sharedLinksActivity.context.getResources().getString(R.string.client_certificate_exception));
			}catch(KeyStoreException kEx){
				throw new IOException(sharedLinksActivity.context.getResources().getString(R.string.client_certificate_exception));
			}catch(KeyManagementException mEx){
				throw new IOException(sharedLinksActivity.context.getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			// Since the request sets Accept-Encoding itself, decompression is done below rather
			// than left to the connection.
			connection.setRequestProperty ( "Accept-Encoding", "gzip" );		
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			
			//Send request
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			InputStream is = connection.getInputStream();
			String encoding = connection.getContentEncoding ();
			if( encoding != null && encoding.equalsIgnoreCase( "gzip" ) )
			{
				return ( new GZIPInputStream( is ) );
			}
			return is;		
		}
		catch (ClientProtocolException ce) 
		{
			throw new ClientProtocolException (ce.getMessage());
		} 
		catch (IOException e) 
		{
			// An IOException without a message is replaced by the server connection error text, so
			// callers always have a message to test.
			String result = e.getMessage();
			if(result != null)
				throw new IOException (e.getMessage());
			else
				throw new IOException (sharedLinksActivity.getResources().getString(R.string.server_error_connection_msg));
		}
	}
	/**
	 * Runs on the background thread. Returns "SUCCESS", a server description, or an error text. A
	 * refused connection yields the maintenance string, any other IOException the server error
	 * text, and any other exception the no-internet message.
	 */
	static String fetchSharedLinks(SharedLinksFragment sharedLinksActivity) 
	{		
		String uname, pswd, url;
		InputStream is = null;
		String shareLinksResult = "";
		SharedPreferences settings = AppPrefs.getPreferences();
		uname = settings.getString( "username", "" );
		pswd = settings.getString( "password", "" );
		try 
		{	
				url = "https://app.sharehost.example/appjsp/ShareHistory.jsp";			
					is = postShareHistoryRequest(url, uname, pswd, sharedLinksActivity);
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					byte[] byteBuffer = new byte[1024];
					int len;
					// Reads the whole body in 1 KB chunks until read returns -1, then decodes it
					// as UTF-8 before JSON parsing.
					while ((len = is.read(byteBuffer)) >= 0) {
						byteArrayOutputStream.write(byteBuffer, 0, len);
					}
					byte[] bytes = byteArrayOutputStream.toByteArray();
					String result = new String(bytes, "UTF-8");
					result = parseShareListResponse(result,sharedLinksActivity,url);
					shareLinksResult = result;
		} 
		catch (IOException e) 
		{
			if(String.valueOf(e.getMessage()).contains("Connection refused"))
				shareLinksResult = "ACCOUNT IS UNDER MAINTENANCE";
			else		
				shareLinksResult = sharedLinksActivity.context.getResources().getString(R.string.server_error_connection_msg);
		} 
		catch (Exception e) 
		{		
			shareLinksResult = AppUtils.getNoInternetMessage(sharedLinksActivity.context);
		} 
		finally
		{
			try
			{
				// If the request failed before a stream was returned, is is null; the resulting
				// exception is swallowed here.
				is.close();
			}
			catch(Exception e){}
		}
		return shareLinksResult;
	}
	/**
	 * On "SUCCESS" this replaces sharedLinks with a list of the "shared_details" entries and
	 * returns "SUCCESS". On "ERROR" or "FAIL" it returns the "desc" text instead. If the JSON is
	 * malformed it returns whatever status was read so far, and "" if none was read.
	 */
	public static String parseShareListResponse(String result, SharedLinksFragment sharedLinksActivity,String url)
	{
		String shareListStatus = "";
		try 
		{
			JSONObject jObject = new JSONObject(result);
			shareListStatus = jObject.getString("res");
			if(shareListStatus.equalsIgnoreCase("SUCCESS"))
			{
				// A new list is filled only on success, so a failed reload leaves nothing stale
				// to merge with, and the list the shown adapter holds is not changed off the main thread.
				ArrayList<SharedLink> links = new ArrayList<>();
				JSONArray jArray = jObject.getJSONArray("shared_details");
				for( int i = 0; i < jArray.length(); ++i )
				{
					// Each field is read with a getter that throws JSONException when missing,
					// which ends the loop and leaves sharedLinks unchanged for that response.
					String creationDate = formatCreationDate(jArray.getJSONObject(i).getString("creation_date"));
					String shareLink = jArray.getJSONObject(i).getString("sharedLink");
					String fileName = jArray.getJSONObject(i).getString("shared_resources");
					boolean isFolder = jArray.getJSONObject(i).getBoolean("sync_acc");
					String shareId = jArray.getJSONObject(i).getString("shareid");
					SharedLink shareObj = new SharedLink(creationDate,shareLink,fileName,isFolder,shareId);
					if (!links.contains(shareObj)) {
						links.add(shareObj);
					}
				}
				// Swaps in the new list on the background thread; LoadTask.onPostExecute binds an
				// adapter to it afterwards.
				sharedLinksActivity.sharedLinks = links;
			}
			else if(shareListStatus.equalsIgnoreCase("ERROR"))
			{
				shareListStatus = jObject.getString("desc");
			}
			else if(shareListStatus.equalsIgnoreCase("FAIL"))
			{
				shareListStatus = jObject.getString("desc");
				if(shareListStatus != null)
				{
					// A "FAIL" description containing "ACCOUNT IS BLOCKED" makes the app delete
					// all its local data and show the blocked-account toast.
					if(shareListStatus.indexOf("ACCOUNT IS BLOCKED")!= -1)
					{
						AppUtils.deleteAllData(sharedLinksActivity.context);						
						Toast.makeText(sharedLinksActivity.context,R.string.account_blocked,Toast.LENGTH_SHORT).show();
					}
				}
			}
			// Any non-success status while the network is up is passed to AppUtils.placeholder
			// with the request URL and the raw response text.
			if((AppUtils.isNetworkConnected(sharedLinksActivity.context)) && (!shareListStatus.equalsIgnoreCase("SUCCESS")))
			{
				AppUtils.placeholder(sharedLinksActivity.context,url,"Error : "+result,"true");
			}
			
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return shareListStatus;
	}

	/**
	 * Dialog types passed to FileDialogFragment: the unshare confirmation, and the dialog shown
	 * while the unshare request runs.
	 */
	private static final int UNSHARE_CONFIRMATION = 33;
	private static final int UNSHARE_ALERTING = 44;
	/**
	 * Static task holding the fragment only weakly; each phase returns early if the fragment has
	 * been collected. It shows the working dialog, posts the ids, and on success rebuilds the list
	 * and ends the action mode.
	 */
	private static class UnshareTask extends BackgroundTask<String,Void,String> 
	{
		WeakReference<SharedLinksFragment> activityRef;
		private String initialMessage = "";
		String result = "";

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			final SharedLinksFragment body = activityRef.get();
			if ( body == null )
				return;
			body.showConfirmDialog(UNSHARE_ALERTING);
		}
		@Override
		protected String doInBackground(String... strings) 
		{
			final SharedLinksFragment body = activityRef.get();
			if ( body == null )
				return null;
			// A reachability check runs before posting; when it fails the result is the
			// NO_INTERNET_CONNECTION string, which onPostExecute compares against.
			if(AppUtils.isInternetReachable(body.context))
			{
				result = unshareLinks(strings, body);
			}
			else
			{
				result = body.context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}
			return result;
		}
        @Override
        @SuppressLint("NewApi")
        protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			final SharedLinksFragment body = activityRef.get();
			if ( body == null )
				return;
			// The dialog shown in onPreExecute is dismissed whatever the result.
			body.dismissProgress();
			// Success is judged only by the server description matching "unshared successfully",
			// ignoring case; any other text skips the rebuild but still ends the action mode
			// below.
			if(result.equalsIgnoreCase("unshared successfully"))
			{
				// Rebuilds by position: with 4 links and picks at positions 1 and 3, the map
				// starts with keys 0 to 3, loses 1 and 3, and the new list holds the links at 0
				// and 2.
				body.remainingLinks = new HashMap<>();
				body.remainingList = new ArrayList<>();
				for (int i=0;i<body.sharedLinks.size();i++) {
					body.remainingLinks.put(i, body.sharedLinks.get(i));
				}
				for(Map.Entry<Integer, String> entry : selectedLinks.entrySet()){
					Integer key = entry.getKey();
					body.remainingLinks.remove(key);
				}
				for(Iterator it = body.remainingLinks.entrySet().iterator(); it.hasNext();){
					Map.Entry entry = (Map.Entry)it.next();
					Integer key = (Integer)entry.getKey();
					body.remainingList.add(body.remainingLinks.get(key));
				}
				body.sharedLinks = body.remainingList;
				// A new adapter is bound because sharedLinks now refers to a different list object
				// than the old adapter holds.
				body.adapter = new SharedByMeAdapter(body.requireActivity(), 0, body.sharedLinks,body.requireActivity(),body);
				body.listView.setAdapter(body.adapter);
				body.adapter.notifyDataSetChanged();
				if (body.sharedLinks.size() <= 0) 
				{
					body.emptyText.setText(body.requireActivity().getResources().getString(R.string.sharedbyme_links_appear_here));
					body.emptyText.setVisibility(View.VISIBLE);
					body.sharedLinksCount.setVisibility(View.GONE);	
				} 
				else 
				{
					int sharesCount = body.sharedLinks.size();
					body.sharedLinksCount.setVisibility(View.VISIBLE);
					// The count is the size followed by the items text; 2 remaining links display
					// "2" plus that text.
					body.sharedLinksCount.setText(sharesCount+body.requireActivity().getResources().getString(R.string.items_text));
					body.emptyText.setVisibility(View.GONE);
					body.dummyView.setVisibility(View.GONE);
				}
				if (selectedLinks != null) {
					selectedLinks.clear();
				}
			}
			else if (result.equalsIgnoreCase(body.context.getResources().getString(R.string.NO_INTERNET_CONNECTION))) 
			{
				AppUtils.showToast2(body.context,AppUtils.getNoInternetMessage(body.context));
			}
			// Finishing the mode runs onDestroyActionMode, which returns the adapter to normal
			// mode.
			if (body.actionMode != null)
				body.actionMode.finish();
		}
		UnshareTask(SharedLinksFragment activityInstance)
		{
			activityRef = new WeakReference<SharedLinksFragment>(activityInstance);
	    } 
	}
	
	/**
	 * Joins the ids with commas: ["a","b","c"] becomes ",a,b,c" and then "a,b,c"; an empty array
	 * sends an empty list. Error results follow the same mapping as fetchSharedLinks.
	 */
	private static String unshareLinks(String[] shareIds,SharedLinksFragment sharedLinksActivity) 
	{	
		String uname, pswd;
		InputStream is = null;
		String unshareResult = "";
		String csvIds = "";
		SharedPreferences settings = AppPrefs.getPreferences();
		uname = settings.getString("username", "");
		pswd = settings.getString("password", "");
		try 
		{
			for (String id : shareIds) {
				csvIds += "," + id;
			}
			if (csvIds.startsWith(",")) csvIds = csvIds.substring(1);
			String url = "https://app.sharehost.example/appjsp/UnShare.jsp";
			is = postUnshareRequest(url, uname, csvIds, pswd,
					sharedLinksActivity);
			// parseUnshareResponse only catches IOException. Other reader exceptions reach the
			// catch-all below and become the no-internet message.
			unshareResult = parseUnshareResponse(is, sharedLinksActivity);
		} catch (IOException e) {
			if (String.valueOf(e.getMessage()).contains("Connection refused")) {
				unshareResult = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				unshareResult = sharedLinksActivity.context.getResources()
						.getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			unshareResult = AppUtils
					.getNoInternetMessage(sharedLinksActivity.context);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return unshareResult;
	}
	
	/**
	 * Reads the "desc" value of a successful unshare response; for an
	 * error response the description is consumed but not returned.
	 */
	public static String parseUnshareResponse(InputStream is,	final SharedLinksFragment sharedLinksFragment) 
	{
		// The reader is lenient. "desc" is only looked for after "res" has been read as SUCCESS,
		// so "res" must come before "desc" in the object; otherwise "" is returned.
		JsonReader reader = new JsonReader(new InputStreamReader(is));
		String searchResult = "";
		reader.setLenient(true);
		try
		{
			reader.beginObject();
			while(reader.hasNext())
			{
				String s1 = reader.nextName();
				if(s1.equalsIgnoreCase("res"))
				{	
					String resValue = reader.nextString();
					if(resValue.equalsIgnoreCase("SUCCESS"))
					{
						while(reader.hasNext())
						{
							String s2 = reader.nextName();
							if(s2.equalsIgnoreCase("desc"))
							{
								searchResult = reader.nextString();
							}
						
						}
					}
					else if(resValue.equalsIgnoreCase("ERROR"))
					{
						while(reader.hasNext())
						{
							String s2 = reader.nextName();
							if(s2.equalsIgnoreCase("desc"))
							{
								reader.nextString();
								break;
							}
						
						}
					}
				}
			}
			reader.endObject();
			reader.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			
		}
		return searchResult;
	}
	/**
	 * Same request setup, security exception mapping and gzip handling as postShareHistoryRequest,
	 * with the comma-joined ids added as the shareIds form field.
	 */
	private static InputStream postUnshareRequest(String url,
			String uname, String shareIds, String pswd,SharedLinksFragment sharedLinksFragment) throws IOException
	{
		try 
		{
			String urlParameters = "USERNAME=" + URLEncoder.encode(uname, "UTF-8")
			+ "&shareIds=" + URLEncoder.encode(shareIds, "UTF-8")
			+ "&password=" + URLEncoder.encode(pswd,"UTF-8") 
			+ "&json="+URLEncoder.encode("yes", "UTF-8");
			URL urlObj = new URL( url );		
			HttpsURLConnection connection = (HttpsURLConnection)urlObj.openConnection();
			try
			{ 
				connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(sharedLinksFragment.context.getApplicationContext()));
			}catch(CertificateException cEx){
				throw new IOException(sharedLinksFragment.context.getResources().getString(R.string.client_certificate_exception));
			}catch(NoSuchAlgorithmException nEx){
				throw new IOException(sharedLinksFragment.context.getResources().getString(R.string.client_certificate_exception));
			}catch(KeyStoreException kEx){
				throw new IOException(sharedLinksFragment.context.getResources().getString(R.string.client_certificate_exception));
			}catch(KeyManagementException mEx){
				throw new IOException(sharedLinksFragment.context.getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			connection.setRequestProperty ( "Accept-Encoding", "gzip" );		
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			
			//Send request
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			InputStream is = connection.getInputStream();
			
			String encoding = connection.getContentEncoding ();
			if( encoding != null && encoding.equalsIgnoreCase( "gzip" ) )
			{
				return ( new GZIPInputStream( is ) );
			}
			return is;		
		}
		catch (ClientProtocolException ce) 
		{
			throw new ClientProtocolException (ce.getMessage());
		} 
		catch (IOException e) 
		{
			String result = e.getMessage();
			if(result != null)
				throw new IOException (e.getMessage());
			else
				throw new IOException (sharedLinksFragment.getResources().getString(R.string.server_error_connection_msg));
		}
	}
	/**
	 * Builds selectedShareIds from selectedLinks rather than from its argument. With no picks it
	 * shows a toast; otherwise it opens the unshare confirmation dialog.
	 */
	public void confirmUnshare(String[] ids)
	{
		selectedShareIds = new String[selectedLinks.keySet().size()];
		int index = 0;
		for (int pos : selectedLinks.keySet()) {
			String shareId = selectedLinks.get(pos);
			selectedShareIds[index] = shareId;
			index++;
		}
		if (selectedShareIds.length == 0) {
			Toast.makeText(context,
					R.string.SELECT_ITEMS_TO_UNSHARE,
					Toast.LENGTH_SHORT).show();
		} else {
			showConfirmDialog(UNSHARE_CONFIRMATION);
		}		
	}
	/**
	 * Appends the first id to the fixed share URL as its k query value and opens the share
	 * chooser; the array must have at least one element.
	 */
	@SuppressLint("NewApi")
	public void shareFirstLink(String[] shareIds)
	{
		shareByIntent("https://www.sharehost.example/sh/sh?k="+shareIds[0]);
	}
	/**
	 * Builds the link from the shareLink field and sends it to the component the user chose
	 * through ShareHelper, then closes the tagged dialog.
	 */
	@Override
	public void onTargetChosen(Intent intent) {
		String link = "https://www.sharehost.example/sh/sh?k="+shareLink;
		ShareHelper.sendShareLink(intent.getComponent(), requireActivity(), link);
		dismissProgress();
	}
	/**
	 * Closes whatever DialogFragment is tagged "dialog"; exceptions, such as having no fragment
	 * manager after detaching, are ignored.
	 */
	public void dismissProgress()
	{
		try
		{
			DialogFragment fragment = 
					(DialogFragment) getFragmentManager().findFragmentByTag("dialog");
			if (fragment != null) {
				fragment.dismiss();
			}
			
		}
		catch(Exception ex)
		{}
	}
	/**
	 * Needs selectedShareIds filled first by the Unshare action or confirmUnshare; without a
	 * network it only shows a toast.
	 */
	@SuppressLint("NewApi")
	public void unshareSelected()
	{
		if(AppUtils.isNetworkConnected(context))
		{
			new UnshareTask(this).executeOnExecutor(BackgroundTask.executor,selectedShareIds);
		}
		else
			Toast.makeText(context,AppUtils.getNoInternetMessage(context),Toast.LENGTH_SHORT).show();
		
	}
	
	/**
	 * Builds a mail-style send intent with an HTML body from the asset template, and a chooser
	 * with extra per-app intents. The sender name falls back from first name to last name to
	 * username. With all three empty except a username "u", firstname becomes "u" and the subject
	 * is "u", two spaces, then the subject text.
	 */
	public void shareByIntent(String link)
	{
		Resources resources = getResources();
		SharedPreferences settings = AppPrefs.getPreferences();
		String firstname = settings.getString("firstname", "");
		String lastname = settings.getString("lastname", "");
		String uName = settings.getString("username", "");
		if (firstname.equalsIgnoreCase("")) {
			if (lastname.equals("")) {
				firstname = uName;
			} else {
				firstname = lastname;
			}
		}
		
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				Html.fromHtml(buildShareMessage(context, link)));
		// This branch runs only when the fallback left firstname empty, which means the username
		// was empty too; the subject then starts with a single space.
		if ((firstname.equalsIgnoreCase("")) && lastname.equalsIgnoreCase("")) {
			sendIntent.putExtra(
					android.content.Intent.EXTRA_SUBJECT,
					uName + " "
							+ context.getResources().getString(
									R.string.MAIL_SUBJECT_FOR_SHARE));
		} else {
			sendIntent.putExtra(
					android.content.Intent.EXTRA_SUBJECT,
					firstname + " " + lastname + " "
							+ context.getResources().getString(
									R.string.MAIL_SUBJECT_FOR_SHARE));
		}
		sendIntent.setType("message/rfc822");

		PackageManager pm = context.getPackageManager();
		Intent sendIntentlist = new Intent(Intent.ACTION_SEND);
		sendIntentlist.setType("text/*");
		Intent openInChooser = Intent.createChooser(sendIntent,
				resources.getString(R.string.emailLink));
		// Lists every activity that accepts a text send. Only packages whose names contain one of
		// a fixed set of substrings get an extra labeled intent in the chooser.
		List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntentlist, 0);
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		for (int i = 0; i < resInfo.size(); i++) {
			// Extract the label, append it, and repackage it in a
			// LabeledIntent
			ResolveInfo ri = resInfo.get(i);
			String packageName = ri.activityInfo.packageName;
			if (packageName.contains("android.email")) {
				sendIntent.setPackage(packageName);
			} else if (packageName.contains("mms")
					|| packageName.contains("android.gm")
					|| packageName.contains("whatsapp")
					|| packageName.contains("talk")
					|| packageName.contains("viber")) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(packageName,
						ri.activityInfo.name));
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.setPackage(packageName);
				// Messaging-type targets get the bare link padded with spaces; the mail-type
				// target instead gets the HTML body, the same subject rules and a message/rfc822
				// type.
				if (packageName.contains("twitter")
						|| packageName.contains("talk")
						|| packageName.contains("whatsapp")
						|| packageName.contains("viber")
						|| packageName.contains("mms")) {
					intent.putExtra(Intent.EXTRA_TEXT,
							padWithSpaces(context, link));
				} else if (packageName.contains("android.gm")) {
					intent.putExtra(
							android.content.Intent.EXTRA_TEXT,
							Html.fromHtml(buildShareMessage(context, link)));
					if ((firstname.equalsIgnoreCase(""))
							&& lastname.equalsIgnoreCase("")) {
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
								uName
										+ " "
										+ context.getResources().getString(
												R.string.MAIL_SUBJECT_FOR_SHARE));
					} else {
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
								firstname + " " + lastname + " "
										+ context.getResources().getString(
												R.string.MAIL_SUBJECT_FOR_SHARE));
					}
					intent.setType("message/rfc822");
				}

				intentList.add(new LabeledIntent(intent, packageName, ri
						.loadLabel(pm), ri.icon));
			}
		}
		/* convert intentList to array */
		LabeledIntent[] extraIntents = intentList
				.toArray(new LabeledIntent[intentList.size()]);
		openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
		openInChooser.removeExtra("com.dordero.android.idriveonline");
		// Launches the chooser with request code 9.
		startActivityForResult(openInChooser, 9);	
	}
	/**
	 * Surrounds the link with one space on each side.
	 */
	private static String padWithSpaces(Context context, String link) {
		String mes = " " + link + " ";
		return mes;
	}
	
	/** The remaining links. */
	private HashMap<Integer, SharedLink> remainingLinks;
	
	/** The remaining list. */
	private ArrayList<SharedLink> remainingList;
	/**
	 * Fills the reshare.html template: $USERNAME$ becomes the stored username, and both $filelink$
	 * and $file0$ become the link.
	 */
	private String buildShareMessage(Context context, String link) {
		String mesg = "";
		mesg += readAssetText("reshare.html", context);
		mesg = mesg.replace("$USERNAME$", "" + getUsername(context));
		mesg = mesg.replace("$filelink$", link);
		mesg = mesg.replace("$file0$", link);
		return mesg;
	}
	/**
	 * Concatenates the asset's lines without line separators. On an IOException it returns
	 * whatever was read before the failure, possibly "".
	 */
	private String readAssetText(String fileName,Context context){
		StringBuilder returnString = new StringBuilder();

		try {
			InputStream fIn = context.getAssets().open(fileName);
			BufferedReader input = new BufferedReader(new InputStreamReader(fIn));
			String line = "";
			while ((line = input.readLine()) != null) {
				returnString.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnString.toString();
	}
	/**
	 * Inner task that loads the list. onPreExecute swaps the no-files text for the emptyText view,
	 * doInBackground fetches, and onPostExecute shows the count and binds a new adapter.
	 */
	private class LoadTask extends BackgroundTask<String, Void, Void> 
	{
		WeakReference<SharedLinksFragment> activityRef;
		private String result;
		LoadTask(SharedLinksFragment activityInstance)
		{
			activityRef = new WeakReference<SharedLinksFragment>(activityInstance);
		}		
		@Override
		protected void onPreExecute() 
		{
			final SharedLinksFragment body = activityRef.get();
			if ( body == null )
				return;
			super.onPreExecute();
			body.noFilesText.setVisibility(View.GONE);
			body.emptyText.setVisibility(View.VISIBLE);
		}		
		@Override
		protected Void doInBackground(String... params) 
		{
			final SharedLinksFragment body = activityRef.get();
			if ( body == null )
				return null;
			// result holds "SUCCESS", an error text, or the NO_INTERNET_CONNECTION string;
			// onPostExecute reads it.
			if( AppUtils.isInternetReachable( body.context ) )
				result = fetchSharedLinks(body);
			else
				result = body.context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			return null;
		}
		@Override
		protected void onPostExecute(Void v)
		{
			final SharedLinksFragment body = activityRef.get();
			if ( body == null )
				return;
			super.onPostExecute(v);
			body.emptyText.setVisibility(View.GONE);
			// After a failed reload the list is still the one cleared at refresh, so the "links
			// appear here" text is shown.
			if(body.sharedLinks.size()<=0){
				body.noFilesText.setText(body.context.getResources().getString(R.string.sharedbyme_links_appear_here));
				body.noFilesText.setVisibility(View.VISIBLE);
				body.sharedLinksCount.setVisibility(View.GONE);
			}else{
				int sharesCount = body.sharedLinks.size();
				body.sharedLinksCount.setVisibility(View.VISIBLE);
				body.sharedLinksCount.setText(sharesCount+body.context.getResources().getString(R.string.items_text));
				body.noFilesText.setVisibility(View.GONE);
			}
			if(result.equalsIgnoreCase("No Internet Connection"))
				Toast.makeText(body.context,AppUtils.getNoInternetMessage(body.context),Toast.LENGTH_SHORT).show();
			// Uses the enclosing fragment's attachment state; when detached, it stops before
			// requireActivity would throw.
			if(!SharedLinksFragment.this.isAdded()){
				return;
			}
			body.adapter = new SharedByMeAdapter(body.context, 0, body.sharedLinks,body.requireActivity(),body);
			body.listView.setAdapter(body.adapter);
			body.adapter.notifyDataSetChanged();
			// The dialog is dismissed only when assigned and showing; an IllegalArgumentException
			// from dismiss is ignored.
			if( body.progressDialog != null )
				if( body.progressDialog.isShowing() )
				{
					try
					{
						body.progressDialog.dismiss();	
					}
					catch(IllegalArgumentException e)
					{
					}						
				}
		}		
	}
	
}
