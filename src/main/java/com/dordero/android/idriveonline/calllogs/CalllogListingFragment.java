/*
 * Lists the call-log entries of a backed-up calllogs.xml file as a selectable, searchable list and
 * hands chosen entries to RestoreCalllogTask. Without a version, FileExistTask first asks the
 * server whether the file exists; on success it fetches the file's getLmd value through
 * FileFolderDetailsTask and starts DisplayCalllogTask, which runs directly when a version is
 * given. DisplayCalllogTask downloads the XML into a folder on external storage and parses it into
 * calllogList. onDisplayTaskCompleted then turns that table into six-field rows for OrderAdapter.
 * Long presses open an action mode whose checks, keyed by event id, feed the restore once call-log
 * permissions are granted.
 */
package com.dordero.android.idriveonline.calllogs;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.phone.FileFolderDetailsTask;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ClearableEditText;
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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import permissions.dispatcher.PermissionUtils;

/**
 * Serves as its own dialog cancel listener, restore and file-details task callback, and click
 * listener for the permission button, so those tasks report back by calling methods on this
 * instance.
 */
public class CalllogListingFragment extends Fragment implements DialogInterface.OnCancelListener,
		RestoreCalllogTask.RestoreCalllogTaskInterface, FileFolderDetailsTask.FileFolderDetailsTaskInterface,
		View.OnClickListener {

	/**
	 * Hidden while rows are being selected and shown again when the action mode ends.
	 */
	ViewGroup bottomBar;
	private File root = null;
	/**
	 * Remote folder that holds calllogs.xml; an empty-string argument falls back to the stored
	 * path preference.
	 */
	private String strSelectedDrivePath = "";
	private String strSelectedDriveName = "";
	/**
	 * Sent as device_id. Private requests include it only when the dedup preference is "yes";
	 * share requests include it whenever it is non-empty.
	 */
	private String deviceIdbyServ = "";
	/**
	 * Null until known. While null, getLMDforPath asks the server for it, and showBackupTime falls
	 * back to the stored date.
	 */
	private String backup_time = null;
	/**
	 * Together with an empty strversion, selects the own-phone path: the calllogs folder,
	 * fetchCalllogDetails and the stored backup time.
	 */
	private boolean isMyPhone = false;
	private String encValue = "";
	/**
	 * Only its nullness is read. Non-null switches the fetch and existence checks to the share
	 * endpoints and cookie, and hides the version button.
	 */
	private String isfromShare;
	/**
	 * Empty means the latest backup. The fetch methods turn "latest" into "", and any other value
	 * is sent as the version parameter.
	 */
	private String strversion = "";
	public Button versionButton = null;
	private Button backupButton = null;
	/**
	 * Full, unfiltered rows. CalllogFilter always filters from this list, while the adapter may
	 * hold a filtered list.
	 */
	private ArrayList<Object> m_orders = null;
	private OrderAdapter m_adapter = null;
	private ListView lv = null;
	/**
	 * Entry count as text, set by getcalllogList.
	 */
	private String strTotalFiles = "0";
	/**
	 * Parsed entries keyed 0 to size-1. getcalllogList reads them by that index, and the restore
	 * task receives the whole table.
	 */
	private Hashtable<Integer, CallLogInfo> calllogList = null;
	private TextView textEmpty = null;
	private ProgressBar myProgressBar = null;
	public ClearableEditText filterField = null;
	private ViewGroup backup_header = null;
	private IntentFilter filter = null;
	/**
	 * Set when the existence check or an upload broadcast succeeds; passed to the version dialog.
	 */
	public Boolean isbackedup = false;
	/**
	 * Options-menu flag. Each change here is followed by invalidateOptionsMenu, so the activity
	 * rebuilds its menu.
	 */
	public Boolean isMenuEnable = false;
	public DisplayCalllogTask displaycalllogTask = null;
	public FileExistTask fileExistTask = null;
	private ResponseReceiverForCallLog receiver = null;
	/**
	 * RESTORE_STATUS response header stored by the connection helpers, or "" when the header is
	 * absent. The download methods read it right after opening the stream, so the helper must run
	 * first.
	 */
	private String strRestoreStatus = null;
	/**
	 * Buffer for the response body in whetherFileExists.
	 */
	private ByteArrayOutputStream bout = null;
	/**
	 * Read from the backupProgressCalllog preference when loading fails on the own phone.
	 */
	private boolean backupInProgress = false;
	private TextView backup_time_tv = null;
	public RestoreCalllogTask restoreCalllogTask = null;
	public FileFolderDetailsTask fileFolderDetailsTask=null;
	private String strSyncEnabled = "";
	Context mContext;
	SharedPreferences settings;
	Activity act;
	/**
	 * Unless both are granted, onCreateView shows the permission prompt instead of loading.
	 */
	private String[] storagePermissions =new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE
	};
	/**
	 * Checked when restore is tapped and again in onRequestPermissionsResult.
	 */
	private String[] callLogsPermissions =new String[] {
			Manifest.permission.READ_CALL_LOG,Manifest.permission.WRITE_CALL_LOG
	};
	private Button permission_turn_on_button;
	/**
	 * Holds either the stored isNeverAskAgain preference or the latest rationale result; after
	 * each denial, the preference is written from it.
	 */
	private boolean showRationale=true;
	/**
	 * Set when restore is tapped without permission, no rationale is due and the stored value is
	 * false. While it is set, a denial opens the settings dialog instead of reaching the
	 * dispatcher.
	 */
	private boolean isNeverAskAgainPermission=false;
	/**
	 * Created once in onCreateView and reused, so onRequestPermissionsResult checks isShowing
	 * before showing it again.
	 */
	Dialog dialogForOpenSettings=null;
	/**
	 * Event ids handed to the restore task, rebuilt by generateSelectedList before each restore.
	 */
	private ArrayList<Long> selectedList;
	
	/**
	 * onCreateView reads these keys from args: drivepath, device_id, drivename, version,
	 * ismyphone, backup_time and isfromShare.
	 */
	public static CalllogListingFragment getInstance(Bundle args) {
		CalllogListingFragment CallLogListingFragment = new CalllogListingFragment();
		CallLogListingFragment.setArguments(args);
		return CallLogListingFragment;
	}

	/**
	 * Called when the fragment is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}
/**
 * Non-null only between onCreateActionMode and onDestroyActionMode. The selection code calls
 * mode.invalidate, so it must run only while the action mode is showing.
 */
ActionMode mode;
	boolean isActionModeShowing() {
		return mode != null;
	}

	/**
	 * Keeps the application context for resources and preferences, and the activity for action
	 * modes, permission checks and dialogs.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        this.mContext=activity.getApplicationContext();
		act=activity;
	}

	/**
	 * Finishing triggers onDestroyActionMode, which restores non-edit mode and clears mode; it
	 * requires an action mode to be showing.
	 */
	void hideActionMode() { 
		mode.finish();
	}
	/**
	 * Detaching any fragment tagged "dialog" in the same transaction keeps one dialog under that
	 * tag. This fragment is passed through the three-argument show. A failure is printed, and no
	 * dialog is shown.
	 */
	private void showOptionsDialogFromListing(int strID) {
		 try{
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.detach(prev);
		}
		CalllogDialogFragment calllog_listing_dialog  = new CalllogDialogFragment(strID,null);
        calllog_listing_dialog.show(ft, "dialog",this);
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
	}

	/**
	 * Replaces the "dialog" tag the same way, here with the version list built from args.
	 */
	void showVersionDialog(Bundle args) {
		final FragmentTransaction ft = getFragmentManager()
				.beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.detach(prev);
		}
		DialogFragment calllog_listing_dialog = VersionListingCalllogFragment
				.getInstance(args);
		calllog_listing_dialog.show(ft, "dialog");

	}

	/**
	 * Clears every check; invalidate makes onPrepareActionMode refresh the count in the title.
	 */
	private void deSelectAll() {

		m_adapter.bCheckedList.clear();
		m_adapter.notifyDataSetChanged();
		mode.invalidate();
	}

	/**
	 * Filter.filter runs asynchronously, so the emptiness test here sees the adapter's list from
	 * before this search. publishResults sets the empty text again once the results arrive.
	 */
	public void searchCallLogsFromAdapter(String constraint) {

		m_adapter.getFilter().filter(constraint);
		this.lv.setAdapter(m_adapter);
		this.textEmpty.setVisibility(View.GONE);
		if (m_adapter.isEmpty()) {
			this.textEmpty.setVisibility(View.VISIBLE);
			this.textEmpty.setText(R.string.ERROR_NO_CALLLOGS);
		}

	}

	/**
	 * Reads the arguments, wires the list and its listeners, and registers the upload receiver.
	 * Only with storage permission does it start the first load: DisplayCalllogTask for a given
	 * version, otherwise FileExistTask.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle bundle = getArguments();

		// This preference file supplies a fallback drive path and the stored key.
		SharedPreferences sharedpreferences=getActivity().getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
		if (bundle != null) {
			this.strSelectedDrivePath = bundle.getString("drivepath");
			deviceIdbyServ = bundle.getString("device_id", "");
			this.strSelectedDriveName = bundle.getString("drivename");
			this.strversion = bundle.getString("version");
			isMyPhone = bundle.getBoolean("ismyphone", isMyPhone);
			backup_time = bundle.getString("backup_time");
			isfromShare = bundle.getString("isfromShare");

		}

		View ll = inflater.inflate(R.layout.callloglist, container, false);
		bottomBar = (ViewGroup) ll.findViewById(R.id.id_uploadbottom);
		if (strversion == null)
			strversion = "";

        // Only an empty string falls back to the stored path; null stays null.
        if(strSelectedDrivePath!=null && strSelectedDrivePath.equals(""))
        {
            strSelectedDrivePath=sharedpreferences.getString("path","");
        }

		// A stored key is decrypted before use; an empty value is kept as it is.
		encValue = sharedpreferences.getString("encpassword", "");
		if (encValue != null && !encValue.equalsIgnoreCase(""))
			encValue = Utility.getDecryptedPvtKey(getActivity()
                    .getApplicationContext(), encValue);

		this.myProgressBar = (ProgressBar) ll
				.findViewById(R.id.title_progress_bar);
		filterField = (ClearableEditText) ll.findViewById(R.id.filterField);
		// Each edit re-filters through oTextWatcher.
		filterField.addTextWatcher(oTextWatcher);
		filterField.setVisibility(View.GONE);
		textEmpty = (TextView) ll.findViewById(R.id.empty);
		versionButton = (Button) ll.findViewById(R.id.id_version);
		backup_time_tv = (TextView) ll.findViewById(R.id.id_backup_time);
		backup_header = (ViewGroup) ll.findViewById(R.id.id_backup_header);
		backup_header.setVisibility(View.GONE);
		backupButton = (Button) ll.findViewById(R.id.id_backup);
		backupButton.setVisibility(View.GONE);
		if (isfromShare != null)
			versionButton.setVisibility(View.GONE);

		versionButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				filterField.setVisibility(View.GONE);
				filterField.setText("");
				showVersionListing();

			}
		});
		if (strSelectedDriveName == null || strSelectedDriveName.equals("")) {
			this.strSelectedDriveName = "";
		}

		// The adapter starts on the same list object as m_orders.
		this.m_orders = new ArrayList<Object>();
		this.m_adapter = new OrderAdapter(getActivity(), m_orders,
				OrderAdapter.NON_EDIT_MODE);

		lv = (ListView) ll.findViewById(R.id.mylist);
		lv.setAdapter(this.m_adapter);
		m_adapter.notifyDataSetChanged();
		lv.setTextFilterEnabled(true);
		lv.setItemsCanFocus(true);
		lv.setFastScrollEnabled(true);

        dialogForOpenSettings=new Dialog(act);

		// A long press opens the action mode and toggles the pressed row. The row view's checkbox
		// state decides whether the row's id is added or removed.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> adapterview, View view,
					int position, long id) {

				// Starting the action mode switches the adapter to edit mode, which clears earlier
				// checks.
				showActionMode();
				if (isActionModeShowing()) {
					CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox_calllog);

					if (cb.isChecked()) {
						m_adapter.bCheckedList.remove(id);

						cb.setChecked(false);
					} else {
						// Checks are keyed by getItemId, the parsed event id, not by position, so
						// they survive filtering and reordering.
						m_adapter.bCheckedList.put(id, true);
						cb.setChecked(true);
					}

					m_adapter.notifyDataSetChanged();
					// Refreshes the selected count in the action-mode title.
					mode.invalidate();
				}

				return true;
			}
		});

		// A plain tap toggles selection only while the action mode is showing; otherwise it does
		// nothing.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterview, View view,
					int position, long id) {
				if (isActionModeShowing()) {
					CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox_calllog);

					if (cb.isChecked()) {
						m_adapter.bCheckedList.remove(id);
						cb.setChecked(false);
					} else {
						m_adapter.bCheckedList.put(id, true);
						cb.setChecked(true);
					}

					m_adapter.notifyDataSetChanged();
					mode.invalidate();
				}

			}
		});

		// Registered here and unregistered in onDestroyView, so the receiver lives as long as the
		// view does.
		this.filter = new IntentFilter(
				ResponseReceiverForCallLog.ACTION_RESP);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		this.receiver = new ResponseReceiverForCallLog();
		getActivity().registerReceiver(receiver, filter);

		permission_turn_on_button = (Button) ll.findViewById(R.id.permission_turn_on);
		permission_turn_on_button.setVisibility(View.GONE);
		permission_turn_on_button.setOnClickListener(this);
		// Without storage permission nothing is loaded. The turn-on button then opens the app's
		// details screen through onClick.
		if (!PermissionUtils.hasSelfPermissions(act, storagePermissions)) {
			myProgressBar.setVisibility(View.GONE);
			textEmpty.setTextSize(15);
			textEmpty.setTypeface(null, Typeface.NORMAL);
			textEmpty.setText(mContext.getResources().getString(R.string.no_permission_contacts));
			versionButton.setVisibility(View.GONE);
			permission_turn_on_button.setVisibility(View.VISIBLE);
		} else {
			myProgressBar.setVisibility(View.VISIBLE);
			textEmpty.setTextSize(18);
			textEmpty.setTypeface(null, Typeface.BOLD);
			textEmpty.setText("");
			versionButton.setVisibility(View.VISIBLE);
			permission_turn_on_button.setVisibility(View.GONE);

			if (!strversion.equals("")) {

				callDisplayCalllogTask();
			} else // Checking whether file exists in IDrive,if exists,fetches
					// the files else shows no messages
			{
				callFileExistTask();
			}
		}
        return ll;

	}
	/**
	 * Cancels and clears both load tasks. FileExistTask checks its field before calling back, so a
	 * cleared task does not report.
	 */
	@Override
	public void onDestroyView() {

		if (displaycalllogTask != null) {
			displaycalllogTask.cancel(true);
			displaycalllogTask = null;
		}
		if (fileExistTask != null) {
			fileExistTask.cancel(true);
			fileExistTask = null;
		}
       super.onDestroyView();
		getActivity().unregisterReceiver(receiver);
	}
	/**
	 * Passes the current source and isbackedup to the version dialog.
	 */
	void showVersionListing() {
		Bundle version_dialog_bundle = new Bundle();
		version_dialog_bundle.putString("drivepath", strSelectedDrivePath);
		version_dialog_bundle.putString("device_id", deviceIdbyServ);
		version_dialog_bundle.putString("drivename", strSelectedDriveName);
		version_dialog_bundle.putBoolean("ismyphone", isMyPhone);
		version_dialog_bundle.putBoolean("isbackedup", isbackedup);
		showVersionDialog(version_dialog_bundle);

	}
	/**
	 * On "SUCCESS" it builds rows from calllogList, shows the header and enables the menu. Any
	 * other result is matched against server messages, and several of those call
	 * Utility.deleteAlldata before the toast. Every failure then leaves the list marked empty with
	 * the version button and menu disabled.
	 */
	private void onDisplayTaskCompleted() {
		String result = displaycalllogTask.getResult();
		this.myProgressBar.setVisibility(View.GONE);
		if (result.equalsIgnoreCase("SUCCESS")) {
			// calllogList was filled by the fetch method on the worker thread before this
			// completion step runs.
			getcalllogList();

			// In share mode with at least one row, the header shows the row count followed by the
			// shared-entries text.
			if (isfromShare != null) {
				if (m_adapter.getCount() > 0) {
					backup_time_tv.setText(m_adapter.getCount()
							+ mContext.getResources().getString(
									R.string.CALLLOGS_SHARED));
					backup_header.setVisibility(View.VISIBLE);
				}
			}

			// Writes the date header. With a null backup_time it uses the stored date only for the
			// own phone's latest backup.
			showBackupTime(backup_time);
			this.myProgressBar.setVisibility(View.GONE);
			isMenuEnable = true;
			getActivity().invalidateOptionsMenu();
			if (isfromShare != null) {
				versionButton.setVisibility(View.GONE);
			} else
				versionButton.setEnabled(true);
		} else {
			this.myProgressBar.setVisibility(View.GONE);
			if (result
					.equalsIgnoreCase("invalid username or password")

					|| result.equalsIgnoreCase("INVALID PASSWORD")) {
				// Calls Utility.deleteAlldata before the toast, as the blocked,
				// authentication-failed and not-configured branches also do.
				Utility.deleteAlldata(getActivity());
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT)
						.show();
			}

			else if (result
					.equalsIgnoreCase(getActivity()
							.getApplicationContext()
							.getResources()
							.getString(R.string.cancelled_account))) {
				Utility.deleteAlldata(getActivity());
				Toast.makeText(
						getActivity().getApplicationContext(),
						R.string.try_to_access_cancelled_account,
						Toast.LENGTH_SHORT).show();
			} else if (result != null
					&& result.indexOf("ACCOUNT IS BLOCKED") != -1) {
				Utility.deleteAlldata(getActivity()
						.getApplicationContext());
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.account_blocked, Toast.LENGTH_SHORT).show();
			}

			else if (result
					.indexOf("Your account is temporarily unavailable") != -1) {
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.ERROR_ACCOUNT_MAINTENANCE,
						Toast.LENGTH_SHORT).show();
			} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {

				// The server address is refreshed on a background thread; this load is not retried
				// here.
				getServerThreadCall();
			}

			else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.deleteAlldata(getActivity()
						.getApplicationContext());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity()
								.getResources()
								.getString(
										R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				Utility.deleteAlldata(getActivity()
						.getApplicationContext());
				Utility.showToast(
						getActivity()
								.getApplicationContext(),
						getActivity()
								.getResources()
								.getString(
										R.string.accountnotyetconfigured));
			}

			else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

				Utility.showLongToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.ERROR_ACCOUNT_MAINTENANCE));

			} else if (result
					.equalsIgnoreCase(getResources().getString(
							R.string.server_error_connection_msg))) {

				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.server_error_connection_msg));
			}

			else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

				Utility.showLongToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.ERROR_ACCOUNT_MAINTENANCE));

			}

			else if (result
					.equalsIgnoreCase(getResources().getString(
							R.string.server_error_connection_msg))) {

				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.server_error_connection_msg));

			}
			else if (result.equalsIgnoreCase("invalid path"))
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.NO_CALLLOGS_BACKEDUP, Toast.LENGTH_SHORT)
						.show();

			else if (result.equals(""))
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.ERROR_NO_RESPONSE, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getActivity().getApplicationContext(), result,
						Toast.LENGTH_SHORT).show();

			// Runs for every non-success result, whichever branch toasted above.
			textEmpty.setText(R.string.ERROR_NO_CALLLOGS);
			versionButton.setEnabled(false);
			versionButton.setClickable(false);
			backup_header.setVisibility(View.GONE);
			isMenuEnable = false;
			getActivity().invalidateOptionsMenu();
			// On the own phone, a backup still running with an empty list replaces the message
			// with the in-progress text read from preferences.
			if (isMyPhone) {
				SharedPreferences settings = getActivity()
						.getSharedPreferences("IDrivePrefFile", 0);
				backupInProgress = settings.getBoolean(
						"backupProgressCalllog", backupInProgress);
				if (backupInProgress && m_adapter.getCount() == 0) {
					textEmpty
							.setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);

				} else {
					Bundle backup_bundle = new Bundle();
					backup_bundle
							.putString("selecteddrivepath", strSelectedDrivePath);
				}
			}
		}

	}

	/**
	 * Runs only while backup_time is unknown. In share mode it shows the shared-count header when
	 * rows exist. Otherwise it asks FileFolderDetailsTask for details of calllogs.xml under the
	 * drive path, and the result arrives in onFileFolderDetailsTaskCompleted.
	 */
	void getLMDforPath() {
        if(backup_time==null) {
            if (isfromShare != null) {
                if (m_adapter.getCount() > 0) {
                    backup_time_tv.setText(m_adapter.getCount()
                            + mContext.getResources().getString(
                            R.string.CALLLOGS_SHARED));
                    backup_header.setVisibility(View.VISIBLE);
                }

            }
            else {
                fileFolderDetailsTask = new FileFolderDetailsTask(getActivity()
                        .getApplicationContext(), this, deviceIdbyServ);
                fileFolderDetailsTask.setPath(strSelectedDrivePath + "/calllogs.xml");
                // From SDK level 14 the task runs through executeOnExecutor with
                // THREAD_POOL_EXECUTOR; lower levels use execute().
                if (Build.VERSION.SDK_INT >= 14)
                    fileFolderDetailsTask
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    fileFolderDetailsTask.execute();
            }
        }
	}

	/**
	 * Stores getLmd as backup_time. The header is redrawn only if rows are already loaded;
	 * otherwise onDisplayTaskCompleted shows it later.
	 */
	public void onFileFolderDetailsTaskCompleted() {
		String result = fileFolderDetailsTask.getResult();
		if (result != null && result.equalsIgnoreCase("SUCCESS")) {

			backup_time = fileFolderDetailsTask.getLmd();
			if (m_adapter.getCount() > 0) {

				showBackupTime(backup_time);
			}
		}

	}

	/**
	 * On "SUCCESS" it marks the file as backed up, enables the menu, requests the date and starts
	 * DisplayCalllogTask, whose onPreExecute shows progress again while the list is empty. Other
	 * results only toast, except unmatched ones, which reach the final branch.
	 */
	void onFileExistTaskCompleted() {
		this.myProgressBar.setVisibility(View.GONE);
		String fileExistsTaskResult = this.fileExistTask.getResult();

		if (fileExistsTaskResult.equalsIgnoreCase("SUCCESS")) {

			this.isbackedup = true;

			isMenuEnable = true;
			getActivity().invalidateOptionsMenu();
			getLMDforPath();

			displaycalllogTask = new DisplayCalllogTask(this);
			if (Build.VERSION.SDK_INT >= 14)
				displaycalllogTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				displaycalllogTask.execute();
		} else {
			this.isbackedup = false;

			if (fileExistsTaskResult
					.equalsIgnoreCase("invalid username or password")

					|| fileExistsTaskResult.equalsIgnoreCase("INVALID PASSWORD")) {
				Utility.deleteAlldata(getActivity());
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT)
						.show();

			}

			else if (fileExistsTaskResult.indexOf("INVALID SERVER ADDRESS") != -1) {

				getServerThreadCall();
			}

			else if (fileExistsTaskResult
					.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.deleteAlldata(getActivity());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity()
								.getResources()
								.getString(
										R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (fileExistsTaskResult
					.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				Utility.deleteAlldata(getActivity()
						.getApplicationContext());
				Utility.showToast(
						getActivity()
								.getApplicationContext(),
						getActivity()
								.getResources()
								.getString(
										R.string.accountnotyetconfigured));
			}

			else if (fileExistsTaskResult
					.indexOf("Your account is temporarily unavailable") != -1) {
				Utility.showToast(
						getActivity().getApplicationContext(),

						getActivity().getResources().getString(
								R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if (fileExistsTaskResult.equalsIgnoreCase(Utility.getNoInternetErrorMessage(mContext))) {
				// Matches the text whetherFileExists_Share returns for non-IO failures.
				Toast.makeText(getActivity().getApplicationContext(),
						Utility.getNoInternetErrorMessage(mContext),
						Toast.LENGTH_SHORT).show();
			}

			else if (fileExistsTaskResult
					.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

				Utility.showLongToast(
						getActivity().getApplicationContext(),
						getResources()
								.getString(
										R.string.ERROR_ACCOUNT_MAINTENANCE));

			} else if (fileExistsTaskResult
					.equalsIgnoreCase(getResources().getString(
							R.string.server_error_connection_msg))) {

				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.server_error_connection_msg));
			}

			else if (fileExistsTaskResult
					.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

				Utility.showLongToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.ERROR_ACCOUNT_MAINTENANCE));

			}

			else if (fileExistsTaskResult
					.equalsIgnoreCase(getResources().getString(
							R.string.server_error_connection_msg))) {

				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.server_error_connection_msg));
			}

			else {
				// Reached only by results that match no branch above, such as the "" returned when
				// no listed path matches.
				textEmpty.setText(R.string.ERROR_NO_CALLLOGS);
				this.myProgressBar.setVisibility(View.GONE);
				isMenuEnable = false;
				getActivity().invalidateOptionsMenu();

			}
		}
	}

	/**
	 * Shows the row count, the backed-up text, then the first token of the time: with 12 rows and
	 * a time "A B", the header reads 12, the text, then A. A non-null time is saved only for the
	 * latest version, under separate keys for the own phone and for other devices.
	 */
	void showBackupTime(String backup_time) {
		if (backup_time == null) {
			settings = mContext
					.getSharedPreferences(
							"IDrivePrefFile",
							Context.MODE_PRIVATE);
			String backupTime = settings.getString("backupTimeCalllog", "");
			if (isMyPhone && strversion.equals("") && !backupTime.equals("")) {
				// Only the first whitespace-separated token is shown.
				StringTokenizer st = new StringTokenizer(backupTime);
				backupTime = st.nextToken();
				backup_time_tv.setText(m_adapter.getCount()
						+ mContext.getResources()
								.getString(R.string.CALLLOGS_BACKEDUP_DATE)
						+ backupTime);
				backup_header.setVisibility(View.VISIBLE);
			}
		}

		else {
			settings = mContext
					.getSharedPreferences(
							"IDrivePrefFile",
							Context.MODE_PRIVATE);
			StringTokenizer st = new StringTokenizer(backup_time);
			String token = st.nextToken();
			backup_time_tv.setText(m_adapter.getCount()
					+ mContext.getResources().getString(
							R.string.CALLLOGS_BACKEDUP_DATE) + token);
			backup_header.setVisibility(View.VISIBLE);
			// update the shared preferences for storing backuptime

			// if the versions are not being accessed
			if (isMyPhone && strversion.equals("")) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("backupTimeCalllog", backup_time);
				editor.commit();

			}

			if (!isMyPhone && strversion.equals("")) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("backupTimeCalllogForOtherDevice",
						backup_time);
				editor.commit();
			}

		}

	}

	/**
	 * Each item is an ArrayList<String> holding, in order, name, event id, date, number, duration
	 * in seconds and call-type code; getView, getItemId and the filter read those positions.
	 * bCheckedList maps the event id of each checked row to true.
	 */
	private class OrderAdapter extends BaseAdapter implements Filterable {

        /**
         * One filter instance serves every search and replaces items with its results.
         */
        CalllogFilter calllogFilter = new CalllogFilter();
		static final int NON_EDIT_MODE = 0;
		static final int EDIT_MODE = 1;
		int _mode;
		public HashMap<Long, Boolean> bCheckedList;
		private ArrayList<Object> items;
		private LayoutInflater vi;

		public Filter getFilter() {

			return calllogFilter;
		}

		void clear() {
			items.clear();
			bCheckedList.clear();
			notifyDataSetChanged();
		}

		boolean isItEditMode() {
			return _mode == EDIT_MODE;
		}

		/**
		 * Entering edit mode clears the checks; leaving it keeps them, which launchRestoreTask
		 * relies on after finishing the action mode.
		 */
		void setMode(int mode) {
			this._mode = mode;
			if (mode == EDIT_MODE)
				bCheckedList.clear();
		}
		
		public int getCount() {
			return items.size();
		}

		/**
		 * Replaces the reference without copying; for a blank search the filter passes m_orders
		 * itself.
		 */
		void setList(ArrayList<Object> items) {
			this.items = items;
		}

		public ArrayList<Object> getList() {
			return this.items;
		}

		/**
		 * Reuses convertView and its ViewHolder when one is given, and binds fields only when the
		 * row's name entry is non-null.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;
			if (row == null) {

				holder = new ViewHolder();

				row = vi.inflate(R.layout.calllogdata, null);

				holder.name = (TextView) row.findViewById(R.id.tv_name);
				holder.date_time = (TextView) row
						.findViewById(R.id.tv_call_time);
				holder.phone_number = (TextView) row
						.findViewById(R.id.tv_mobile_no);
				holder.duration = (TextView) row
						.findViewById(R.id.tv_call_duration);
				holder.call_type = (ImageView) row
						.findViewById(R.id.img_call_status);

				holder.checkBox = (CheckBox) row.findViewById(R.id.checkBox_calllog);

				row.setTag(holder);

			} else {
				holder = (ViewHolder) row.getTag();
			}
			ArrayList<String> list = new ArrayList<String>();
			// The stored item is cast back to its six-field row.
			list = (ArrayList) getItem(position);
			if (this.items != null && this.items.size() > 0
					&& list.get(0) != null) {

				String name = list.get(0).toString();

				String date = list.get(2).toString();
				String phone_number = list.get(3).toString();
				String duration = list.get(4).toString();
				// The duration entry must parse as an int, or parseInt throws.
				duration = getDuration(Integer.parseInt(duration),
						duration);

				String call_type = list.get(5).toString();

				holder.name.setText(name);
				holder.date_time.setText(date);
				holder.phone_number.setText(phone_number);
				holder.duration.setText(duration);

				// Type codes 1 to 5 each pick an icon, and 1 and 5 share the same one.
				if (call_type.equals("1")) {
					holder.call_type.setImageResource(R.drawable.callincome_icon);
				} else if (call_type.equals("2")) {
					holder.call_type.setImageResource(R.drawable.calloutgong_icon);
				} else if (call_type.equals("3")) {
					holder.call_type.setImageResource(R.drawable.misscall_filetype_icon);
				} else if (call_type.equals("4")) {
					holder.call_type.setImageResource(R.drawable.voicemailcion);
				} else if (call_type.equals("5")) {
					holder.call_type.setImageResource(R.drawable.callincome_icon);
				}

				// Checkboxes show only in edit mode and are ticked from bCheckedList by event id,
				// so a recycled view takes this row's state.
				if (isItEditMode()) {

					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setChecked(this.bCheckedList
							.containsKey(getItemId(position)));
				} else {
					holder.checkBox.setVisibility(View.GONE);
				}

			}
			

			return row;
		}

		private class ViewHolder {
			TextView name;
			TextView date_time;
			TextView phone_number;
			TextView duration;
			ImageView call_type;
			CheckBox checkBox;

		}

		// formats a duration in seconds as hh:mm:ss
		public String getDuration(int duration, String ChangedDuration) {
			// Splits into minutes and seconds first, then into hours only when minutes reach 60.
			// For example, 3725 gives minutes 62 and seconds 5, then hours 1 and minutes 2, so
			// "01:02:05"; 45 gives "00:00:45" and 3600 gives "01:00:00". Hours above 99 keep all
			// their digits.
			int seconds = 0, minutes = 0, hours = 0;
			String strHours = "00", strMinutes, strSeconds;
			if (duration < 60) {
				seconds = duration;

				if (seconds < 10) {
					strSeconds = "" + 0 + seconds;
				} else {
					strSeconds = "" + seconds;
				}
				strMinutes = "00";
			} else {
				minutes = duration / 60;
				if (minutes < 10) {
					strMinutes = "" + 0 + minutes;
				} else {
					strMinutes = "" + minutes;
				}
				seconds = duration % 60;
				if (seconds < 10) {
					strSeconds = "" + 0 + seconds;
				} else {
					strSeconds = "" + seconds;
				}

				if (minutes >= 60) {
					hours = minutes / 60;
					if (hours < 10) {
						strHours = "" + 0 + hours;
					} else {
						strHours = "" + hours;
					}
					minutes = minutes % 60;
					if (minutes < 10) {
						strMinutes = "" + 0 + minutes;
					} else {
						strMinutes = "" + minutes;
					}

				}

			}
			ChangedDuration = strHours + ":" + strMinutes + ":" + strSeconds;
			return ChangedDuration;
		}

		public OrderAdapter(Context context, ArrayList<Object> items, int mode) {

			setList(items);
			this._mode = mode;

			// A new adapter starts with no checks.
			this.bCheckedList = new HashMap<Long, Boolean>();

			vi = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * Parses the event id at position 1, so it must be numeric. A null id maps to 0, and rows
		 * sharing an id share one check.
		 */
		public long getItemId(int position) {

			ArrayList<String> list = new ArrayList<String>();
			list = (ArrayList) getItem(position);

			return (list.get(1) != null) ? Long.parseLong(list.get(1)) : 0;
		}

	}

	/**
	 * Rebuilds m_orders only when the configstatus preference is "set", reading calllogList by
	 * keys 0 to size-1. It then dismisses the "dialog" fragment and gives the new list to the
	 * adapter. Any exception, including a missing key, dismisses the dialog and leaves the
	 * adapter's list unchanged.
	 */
	private void getcalllogList() {
		try {
			SharedPreferences android_settings =getActivity()
					.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
			if (android_settings.getString("configstatus", "")
					.equalsIgnoreCase("set")) {

				m_orders = new ArrayList<Object>();
				if (this.calllogList != null && this.calllogList.size() > 0) {
					// Records the number of parsed entries as text.
					this.strTotalFiles = Integer.toString(this.calllogList
							.size());

					for (int i = 0; i < this.calllogList.size(); i++) {
						CallLogInfo c = this.calllogList.get(i);

						String name = c.getName();
						String eventId = c.getEventID();
						String phone_number = c.getNumber();
						String duration = c.getDuration();
						String date = c.getDate();
						String callType = c.getCallLogType();

						// These positions must match the ones read by getView, getItemId and
						// CalllogFilter.
						final ArrayList<String> list = new ArrayList<String>();
						list.add(0, name);
						list.add(1, eventId);
						list.add(2, date);
						list.add(3, phone_number);
						list.add(4, duration);
						list.add(5, callType);
						m_orders.add(i, list);
					}
				}
				Thread.sleep(2000);
				removeDialog(0);
				m_adapter.setList(m_orders);
				m_adapter.notifyDataSetChanged();
			}
		} catch (SQLException e) {
			removeDialog(0);
		} catch (Exception e) {
			removeDialog(0);
		}
	}
	/**
	 * Dismisses whichever dialog fragment holds the "dialog" tag; any exception is swallowed.
	 */
	public void removeDialog(int dialogid) {
		try {
			DialogFragment newFragment1 = (DialogFragment) getFragmentManager()
					.findFragmentByTag("dialog");

			if (newFragment1 != null) {
				newFragment1.dismiss();
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Checks only the rows the adapter currently holds, so during a search only the matching rows
	 * are selected.
	 */
	void selectAll() {

		for (int i = 0; i < m_adapter.getCount(); i++) {
			m_adapter.bCheckedList.put(m_adapter.getItemId(i), true);
		}
		m_adapter.notifyDataSetChanged();
		mode.invalidate();
	}
/**
 * Always filters from m_orders, so narrowing and then widening a search brings rows back.
 */
private class CalllogFilter extends Filter {

	/**
	 * Runs on the filter's worker thread. A blank constraint returns m_orders itself. Otherwise a
	 * row matches when its name contains the text, ignoring case, or its number contains the text
	 * as typed: "ann" matches "Anna", and "555" matches any number containing 555.
	 */
	protected FilterResults performFiltering(CharSequence constraint) {

		String constraintStr = constraint.toString();
		FilterResults result = new FilterResults();
		ArrayList<ArrayList<String>> filteredOrders = new ArrayList<ArrayList<String>>();

		if (m_orders == null) {

			result.values = m_orders;
			return result;
		}

		// Whitespace-only text counts as blank.
		if (constraint.toString().trim().equals("")) {
			result.values = m_orders;

		} else {

			for (int i = 0; i < m_orders.size(); i++) {
				ArrayList<String> array_calllog = (ArrayList) m_orders
						.get(i);
				String name = array_calllog.get(0).toString();
				String phone = array_calllog.get(3);

				// Only the name is lower-cased; the number is compared exactly, so letters typed
				// in any case match names only.
				if (name.toLowerCase().contains(
						constraintStr.toLowerCase())
						|| phone.contains(constraintStr)) {
					filteredOrders.add(array_calllog);

				}
			}

			result.values = filteredOrders;
		}

		return result;
	}

	protected void publishResults(CharSequence constraint,
			FilterResults results) {
		// Runs on the main thread. A null result, as when m_orders is null, shows the no-call-logs
		// text.
		if (results != null && results.values != null) {
			ArrayList<Object> filterList = (ArrayList<Object>) results.values;

			m_adapter.setList(filterList);
			m_adapter.notifyDataSetChanged();

			if (filterList.size() < 1) {
				textEmpty.setText(R.string.ERROR_NO_CALLLOGS);
			} else {
				textEmpty.setText("");
			}

		} else {
			textEmpty.setText(R.string.ERROR_NO_CALLLOGS);

		}

	}
}
 /**
  * The activity calls onCreateActionMode before startActionMode returns, and that stores mode. So
  * isActionModeShowing is already true when the long-press listener checks it.
  */
 void showActionMode() {
	
	 act.startActionMode(acCallback);
		setEditMode();
	}

	/**
	 * Edit mode shows the checkboxes and clears earlier checks; the bottom bar stays hidden while
	 * selecting.
	 */
	void setEditMode() {

		m_adapter.setMode(OrderAdapter.EDIT_MODE);
		bottomBar.setVisibility(View.GONE);
		m_adapter.notifyDataSetChanged();
	}

	void setNonEditMode() {
		m_adapter.setMode(OrderAdapter.NON_EDIT_MODE);
		bottomBar.setVisibility(View.VISIBLE);		
		m_adapter.notifyDataSetChanged();
	}

	private ActionMode.Callback acCallback = new ActionMode.Callback() {

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			// Fast scroll is off while selecting and comes back on in onDestroyActionMode.
			act.getMenuInflater().inflate(R.menu.restoremenu_calendar, menu);
			CalllogListingFragment.this.mode = mode;
			lv.setFastScrollEnabled(false);
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// The title is the number of checked ids.
			mode.setTitle(m_adapter.bCheckedList.size() +" "+ getResources().getString(R.string.selected));

			return true;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			item.getItemId();
			switch (item.getItemId()) {

			// All three branches call the same dispatcher method and differ only in
			// isNeverAskAgainPermission. That flag is set when permission is missing, no rationale
			// is due and the stored value is false, so the denial that follows opens the settings
			// dialog.
			case R.id.id_menu_restore:

				SharedPreferences premissionPrefs = act.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);
				// When the preference is absent, the current field value is kept.
				showRationale=premissionPrefs.getBoolean("isNeverAskAgain", showRationale);

				if(!PermissionUtils.hasSelfPermissions(act,callLogsPermissions)){
					if (PermissionUtils.shouldShowRequestPermissionRationale(act,callLogsPermissions)){
						CalllogListingFragmentPermissionsDispatcher.callOnrestoreWithCheck(CalllogListingFragment.this);
					} else{
						if(!showRationale){
							isNeverAskAgainPermission=true;
						}
						CalllogListingFragmentPermissionsDispatcher.callOnrestoreWithCheck(CalllogListingFragment.this);
					}
				} else {
					CalllogListingFragmentPermissionsDispatcher.callOnrestoreWithCheck(CalllogListingFragment.this);
				}

				return true;

			case R.id.id_menu_select_all:
				selectAll();
				return true;
			case R.id.id_menu_deselect_all:
				deSelectAll();

				return true;

			}
			return false;
		}

		// Leaving edit mode keeps bCheckedList, so launchRestoreTask can still read the checks
		// after finishing the action mode.
		public void onDestroyActionMode(ActionMode mode) {
			lv.setFastScrollEnabled(true);
			setNonEditMode();
			CalllogListingFragment.this.mode = null;
		}
	};

	/**
	 * Re-filters after each edit, with the same asynchronous order as searchCallLogsFromAdapter.
	 */
	private TextWatcher oTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			m_adapter.getFilter().filter(s);
			lv.setAdapter(m_adapter);
			textEmpty.setVisibility(View.GONE);
			if (m_adapter.isEmpty()) {
				textEmpty.setVisibility(View.VISIBLE);
				textEmpty.setText(R.string.ERROR_NO_CALLLOGS);
			}

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	// shows a toast when the storage folder cannot be used
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler uses the looper of the thread that created the fragment. The
			// fetch methods, running on a worker thread, send an empty message to get this toast
			// shown there.
			Toast.makeText(getActivity(), R.string.MOUNT_SDCARD,
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Switches to another version. A fresh empty adapter makes the load task show progress. An
	 * empty name runs the existence check as for the latest backup, and any other name is
	 * downloaded directly.
	 */
	public void fromVersion(String driveVersionName) {
		this.m_orders = new ArrayList<Object>();
		this.m_adapter = new OrderAdapter(getActivity(), m_orders,
				OrderAdapter.NON_EDIT_MODE);

		this.lv.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
		strversion = driveVersionName;

		if (!strversion.equals("")) {
			displaycalllogTask = new DisplayCalllogTask(this);
			if(Build.VERSION.SDK_INT >= 14)
	            displaycalllogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        else
	        	displaycalllogTask.execute();
		} else {
			fileExistTask = new FileExistTask(this);
			if (Build.VERSION.SDK_INT >= 14)
				fileExistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				fileExistTask.execute();
		}
	}

	/**
	 * Downloads and parses the file off the main thread, then hands control to
	 * onDisplayTaskCompleted, which reads strResult.
	 */
	public class DisplayCalllogTask extends AsyncTask<Uri, Void, Void> {

		private CalllogListingFragment activity;
		private String strResult = "";

		private DisplayCalllogTask(CalllogListingFragment activity) {
			this.activity = activity;

		}

		public String getResult() {
			return strResult;
		}

		@Override
		protected void onPreExecute() {
			// Progress and the fetching text appear only while the list is empty, so a reload over
			// existing rows keeps them on screen.
			if (m_adapter.isEmpty()) {
				activity.myProgressBar.setVisibility(View.VISIBLE);
				isMenuEnable = false;
				getActivity().invalidateOptionsMenu();
				activity.textEmpty.setText(R.string.fetching_call_logs);
				activity.versionButton.setEnabled(false);
				activity.versionButton.setClickable(false);
			}
		}

		protected Void doInBackground(Uri... params) {

			// Offline, no request is made and the no-connection text becomes the result, which
			// onDisplayTaskCompleted handles as a failure.
			if (Utility.isOnline1(mContext)) {
				if (isfromShare != null) {
					strResult = fetchCalllogDetails_Share();
				} else {
					// Only the own phone's latest backup uses the calllogs folder; named versions
					// and other devices go through the other folder.
					if (isMyPhone && strversion.equals(""))
						strResult = fetchCalllogDetails();
					else
						strResult = fetchCalllogDetailsForOtherDevice();
				}
			} else {
				strResult = mContext.getResources().getString(
						R.string.NO_INTERNET_CONNECTION);

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clears the fetching text before onDisplayTaskCompleted sets the final one.
			activity.textEmpty.setText("");
			if (isfromShare != null) {
				activity.versionButton.setVisibility(View.GONE);
			} else if (this.strResult
					.equalsIgnoreCase(("SUCCESS"))) {
				activity.versionButton.setEnabled(true);
				activity.versionButton.setClickable(true);
			}
			notifyActivityTaskCompleted();
		}

		private void notifyActivityTaskCompleted() {
			if (null != this.activity) {
				activity.onDisplayTaskCompleted();
			}
		}

	}

	/**
	 * Share-mode fetch into calllogs/other. It returns "SUCCESS" only when the parsed table is
	 * non-empty. Otherwise it returns the download error, or "" when the download worked but
	 * nothing parsed or the folder is unusable.
	 */
	private String fetchCalllogDetails_Share() {
		String fileDownloadResult = "";
		if (strversion.equalsIgnoreCase("latest")) {
			strversion = "";
		}

		calllogList = new Hashtable<Integer, CallLogInfo>();
		CallLogParser callLogParser = new CallLogParser();
		root = Environment.getExternalStorageDirectory();
		File rootDir = new File(root.getAbsolutePath() + "/Android/data/"
				+ getActivity().getApplication().getPackageName()
				+ "/calllogs/other");
		File rootdirectory = null;
		if (!rootDir.exists()) {
			rootdirectory = rootDir;

			rootDir.mkdirs();
		}
		
		// A path that exists but is not a folder, or that could not be created, stops here with ""
		// after the toast.
		if(!rootDir.isDirectory())
		{
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
			return fileDownloadResult;
		}

		rootdirectory = rootDir;
		String path = rootdirectory + "/calllogs.xml";
		File file = new File(path);
		// A calllogs.xml left in this folder by an earlier listing is removed, so the share's own
		// file is downloaded. The server is contacted when the file is missing or parsing yields
		// no table.
		if (file.exists())
			file.delete();
		boolean exists = file.exists();
		if (exists) {
			callLogParser.parseXML(getActivity().getBaseContext(), path);
			calllogList = callLogParser.getcallLogs();
			if (calllogList == null) {
				String downloadResult = downloadCalllogXML_Share("calllogs.xml",
						strSelectedDrivePath + strSelectedDriveName, strversion);
				if (!downloadResult.equalsIgnoreCase("SUCCESS")) {
					fileDownloadResult = downloadResult;

				} else {

					try {
						callLogParser.parseXML(getActivity()
								.getBaseContext(), path);
					} catch (Exception e) {
					}

				}
			}

		} else {
			// The remote folder is strSelectedDrivePath followed directly by strSelectedDriveName,
			// and the download adds the slash before the file name.
			String downloadResult = downloadCalllogXML_Share("calllogs.xml",
					strSelectedDrivePath + strSelectedDriveName, strversion);
			if (!downloadResult.equalsIgnoreCase("SUCCESS")) {
				fileDownloadResult = downloadResult;

			} else {

				file = new File(path);
				try {
					callLogParser.parseXML(getActivity().getBaseContext(),
							path);
				} catch (Exception e) {
				}

			}

		}
		// Success is judged by the parsed entries, not by the download result.
		calllogList = callLogParser.getcallLogs();
		if (calllogList != null && calllogList.size() > 0) {
			fileDownloadResult = "SUCCESS";
		}

		return fileDownloadResult;
	}

	/**
	 * Own-phone fetch of the latest backup into the calllogs folder. It returns the download
	 * result unless parsing yields entries, which forces "SUCCESS"; parse exceptions are ignored.
	 */
	private String fetchCalllogDetails() {

		String fileDownloadResult = "";
		if (strversion.equalsIgnoreCase("latest")) {
			strversion = "";
		}

		calllogList = new Hashtable<Integer, CallLogInfo>();
		CallLogParser callLogParser = new CallLogParser();
		root = Environment.getExternalStorageDirectory();
		File rootDir = new File(root.getAbsolutePath() + "/Android/data/"
				+ getActivity().getApplication().getPackageName()
				+ "/calllogs");
		File rootdirectory = null;
		if (!rootDir.exists()) {
			rootdirectory = rootDir;

			rootDir.mkdirs();
		}
			if(!rootDir.isDirectory())
			{
				Message msg = handler.obtainMessage();
				handler.sendMessage(msg);
				return fileDownloadResult;
			}

		rootdirectory = rootDir;
		String path = rootdirectory + "/calllogs.xml";
		File file = new File(path);
		// downloadCalllogXML reads the stored key itself, so the "" passed here does not reach the
		// request.
		fileDownloadResult = downloadCalllogXML("calllogs.xml",
				strSelectedDrivePath, strversion, "");
		if (fileDownloadResult.equalsIgnoreCase("SUCCESS")) {
			file = new File(path);
			try {
				callLogParser.parseXML(getActivity().getBaseContext(), path);
				calllogList = callLogParser.getcallLogs();
			} catch (Exception e) {

			}

		}

		if (calllogList != null && calllogList.size() > 0) {
			fileDownloadResult = "SUCCESS";
		}

		return fileDownloadResult;
	}

	/**
	 * Used for other devices and for any named version. downloadCalllogXML writes those into
	 * calllogs/other, the folder parsed here, so the two folder choices must stay in step.
	 */
	private String fetchCalllogDetailsForOtherDevice() {

		calllogList = new Hashtable<Integer, CallLogInfo>();
		String fileDownloadResult = downloadCalllogXML("calllogs.xml",
				strSelectedDrivePath, strversion, "");
		if (fileDownloadResult.equalsIgnoreCase("SUCCESS")) {
			String path;

			calllogList = new Hashtable<Integer, CallLogInfo>();
			CallLogParser callLogParser = new CallLogParser();
			root = Environment.getExternalStorageDirectory();
			File rootDir = new File(root.getAbsolutePath() + "/Android/data/"
					+ getActivity().getApplication().getPackageName()
					+ "/calllogs/other");
			File rootdirectory = null;
			if (!rootDir.exists()) {
				rootdirectory = rootDir;

				rootDir.mkdirs();
			}

			rootdirectory = rootDir;
			path = rootdirectory + "/calllogs.xml";
			File file = null;

			try {
				file = new File(path);
				callLogParser.parseXML(getActivity().getBaseContext(), path);
				calllogList = callLogParser.getcallLogs();
			} catch (Exception e) {

			}

		}
		if (calllogList != null && calllogList.size() > 0) {
			fileDownloadResult = "SUCCESS";
		}

		return fileDownloadResult;

	}

	// downloading calllogs xml (into the other folder for versions and other devices)

	private String downloadCalllogXML(String fileName, String remoteFilePath,
			String version, String encValue) {
		// Returns "SUCCESS" after saving the body in the chosen folder. When RESTORE_STATUS is
		// "ERROR", the body is read as an XML error instead: an empty body gives the no-response
		// text, an ERROR response gives the parser's message, and anything else leaves "".
		String result = "";
		int BUFFER = 1024;
		File dir = null;
		root = Environment.getExternalStorageDirectory();
		// Must match the folder the fetch methods parse from.
		if (isMyPhone && strversion.equals("")) {
			dir = new File(root.getAbsolutePath() + "/Android/data/"
					+ getActivity().getApplication().getPackageName()
					+ "/calllogs");
		} else {
			dir = new File(root.getAbsolutePath() + "/Android/data/"
					+ getActivity().getApplication().getPackageName()
					+ "/calllogs/other");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}

		SharedPreferences settings = getActivity()
				.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String userName = settings.getString("username", "");
		String password = settings.getString("password", "");
		// The encValue argument is replaced by the stored key, which is decrypted below.
		encValue = settings.getString("encpassword", "");
		strSyncEnabled = settings.getString("syncEnabled", "");
		String strServerName = settings.getString("servername", "");
		String dedupEnabledOrNot = settings.getString("dedup", "no");
		if (encValue != null && !encValue.equalsIgnoreCase(""))
			encValue = Utility.getDecryptedPvtKey(getActivity()
					.getApplicationContext(), encValue);

		// The request goes to the downloadFile path on the stored server name.
		String Url = "https://"
				+ settings.getString("servername", strServerName)+
				"/sc/evs/downloadFile";

		FileOutputStream fOut = null;
		InputStream bais = null;
		try {
			bais = OpenHttpConnectionForPrivateXMLDownload(Url, userName,
					password, fileName, remoteFilePath, version, encValue,
					dedupEnabledOrNot);
			BufferedInputStream bufIn = new BufferedInputStream(bais);
			// OpenHttpConnectionForPrivateXMLDownload has just set strRestoreStatus, so it
			// reflects this response; an absent header leaves "" and the body is saved.
			if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
				ByteArrayOutputStream bas = new ByteArrayOutputStream();
				int count;
				byte data[] = new byte[1024];
				while ((count = bais.read(data)) >= 0) {
					bas.write(data, 0, count);
				}
				byte[] receivedData = bas.toByteArray();

				String s2 = new String(receivedData, "UTF-8");
				if (s2.trim().equals("")) {
					result = mContext.getResources().getString(
							R.string.ERROR_NO_RESPONSE);
				} else {

					XMLParser parser = new XMLParser(
							8,
							getActivity()
									.getApplicationContext());
					parser.parseDocument(s2);
					String response = parser.getResponse();

					// A SUCCESS or any other non-ERROR response leaves result "".
					// fetchCalllogDetails then returns "", and onDisplayTaskCompleted shows the
					// no-response toast.
					if (!response.equalsIgnoreCase("SUCCESS")) {
						if (response.equalsIgnoreCase("ERROR")) {
							result = parser.getErrorMessage();
						}
					}

				}
			} else {

				// a file that cannot be created fails below as a general error
				try {
					fOut = new FileOutputStream(dir + "/" + fileName);
				} catch (Exception e) {
				}

				byte[] buf = new byte[BUFFER];
				int len;
				while ((len = bufIn.read(buf)) > 0) {
					fOut.write(buf, 0, len);
				}
				bais.close();
				bufIn.close();

				fOut.close();
				result = "SUCCESS";
			}

		} catch (ClientProtocolException e) {
			result = mContext.getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);
		} catch (MalformedURLException e) {
			result = mContext.getResources().getString(
					R.string.ERROR_URLMALFUNCTION);
		} catch (ProtocolException e) {
			result = mContext.getResources().getString(R.string.ERROR_PROTOCOL);
		} catch (FileNotFoundException e) {
			result = mContext.getResources().getString(
					R.string.ERROR_DOWNLOADING_FILE);
		} catch (IOException e) {

			// Failures from the connection helper arrive as a plain IOException carrying its
			// message. A message containing "Connection refused" becomes the maintenance result,
			// which onDisplayTaskCompleted shows as a maintenance toast. Anything else, including
			// a certificate failure, becomes the server-connection text.
			if (String.valueOf(e.getMessage()).contains("Connection refused")) {
				result = "ACCOUNT IS UNDER MAINTENANCE";
			} else
				result = getResources().getString(
						R.string.server_error_connection_msg);

		} catch (Exception e) {
			result = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Closes again after a normal copy; errors from closing, or from a stream that was
			// never opened, are swallowed.
			try {
				bais.close();
				fOut.close();
			} catch (Exception e) {

			}
		}

		return result;
	}

	// downloading calllogs xml from our share
	private String downloadCalllogXML_Share(String fileName,
			String remoteFilePath, String version) {
		// Share version of the download. The host comes from the shareevsserver preference, the
		// session from the sharecookie preference sent as a Cookie, and the file always goes to
		// calllogs/other. An ERROR status returns the parser's error message, or "" for an empty
		// body.
		String result = "";
		int BUFFER = 1024;
		File dir_Share = null;
		root = Environment.getExternalStorageDirectory();
		dir_Share = new File(root.getAbsolutePath() + "/Android/data/"
				+ getActivity().getApplication().getPackageName()
				+ "/calllogs/other");

		if (!dir_Share.exists()) {
			dir_Share.mkdirs();
		}

		SharedPreferences settings = getActivity()
				.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String strRequestCookie = settings.getString("shareevsserver", "");
		Long length = null;
		String shared_cookie = settings.getString("sharecookie", "");
		String dedupEnabledOrNot = settings.getString("dedup", "no");
		String requestUrl = "https://"
				+ strRequestCookie+ "/sc/evs/downloadFile";
		InputStream in_download = null;
		ByteArrayOutputStream bos = null;
	 FileOutputStream fOut = null;
		try {
			// The range starts at the size of favtempfile.file when that file exists, else at 0; a
			// 500-byte file sends "bytes=500-".
			length = new Long(0);
			File f = new File(dir_Share + "/favtempfile.file");
			if (f.exists())
				length = Long.parseLong(Utility.getFileSize(dir_Share
						+ "/favtempfile.file"));
			

			// remoteFilePath and fileName are joined with exactly one slash: "/A/B" and "/A/B/"
			// both give "/A/B/calllogs.xml".
			in_download = OpenHttpConnectionForPrivateXMLDownload_Share(
					requestUrl, shared_cookie, (remoteFilePath
							.endsWith("/")) ? remoteFilePath + fileName
							: remoteFilePath + "/" + fileName, version, length,
					"", dedupEnabledOrNot);

			BufferedInputStream bufIn = new BufferedInputStream(in_download);
			if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
				bos = new ByteArrayOutputStream();
				int count;
				byte data[] = new byte[1024];
				while ((count = in_download.read(data)) >= 0) {
					bos.write(data, 0, count);
				}
				byte[] receivedData = bos.toByteArray();
				String s2 = new String(receivedData, "UTF-8");
				if (s2.trim().equals("")) {

				} else {
						XMLParser parser = new XMLParser(
								8,
								getActivity()
										.getApplicationContext());
						parser.parseDocument(s2);
						result = parser.getErrorMessage();

				}
				// Returning inside try still runs the finally block that closes the streams.
				return result;

				
			}

			else {

				// Read the file and save to SD card
				// a file that cannot be created fails below as a general error
				try {
					fOut = new FileOutputStream(dir_Share + "/" + fileName);
				} catch (Exception e) {
				}

				byte[] buf = new byte[BUFFER];
				int len;
				while ((len = bufIn.read(buf)) > 0) {
					fOut.write(buf, 0, len);
				}
				in_download.close();
				bufIn.close();

				fOut.close();
				result = "SUCCESS";
				return result;
			} 
			
		} catch (ProtocolException e) {

			result = mContext.getResources().getString(R.string.ERROR_PROTOCOL);
		} catch (ClientProtocolException e) {
			result = mContext.getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);
		} catch (MalformedURLException e) {
			result = mContext.getResources().getString(
					R.string.ERROR_URLMALFUNCTION);
		} catch (FileNotFoundException e) {

			result = mContext.getResources().getString(
					R.string.ERROR_DOWNLOADING_FILE);

		} catch (IOException e) {
			// "Connection refused" maps to the maintenance result, and any other IO failure to the
			// server-connection text, as in the private download.
			if (String.valueOf(e.getMessage()).contains("Connection refused")) {
				result = "ACCOUNT IS UNDER MAINTENANCE";
			} else
				result = getResources().getString(
						R.string.server_error_connection_msg);

		} catch (Exception e) {

			result = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try {
				in_download.close();
				fOut.close();
			} catch (Exception e) {

			}
		}
		return result;
	}

	// get server address
	private void getServerThreadCall() {
		// Runs HttpUtils.getServerAddress with the stored username and password on a new thread,
		// keeping the network call off the caller's thread.
		Runnable r2 = new Runnable() {

			@Override
			public void run() {

				SharedPreferences settings = getActivity()
						.getSharedPreferences("IDrivePrefFile",
								Context.MODE_PRIVATE);

				String savedUserName = settings.getString("username", "");
				String savedPassword = settings.getString("password", "");

				HttpUtils
						.getServerAddress(savedUserName, savedPassword, act,false);

			}
		};
		Thread t = new Thread(r2);
		t.start();
	}

	// open HTTP connection for private calllogs xml download (non share)
	private InputStream OpenHttpConnectionForPrivateXMLDownload(String strURL,
			String userName, String password, String fileName,
			String strFileName, String version, String pvtoken,
			String dedup) throws IOException {
		// Posts a form to strURL and returns the response stream after recording RESTORE_STATUS in
		// strRestoreStatus. The p parameter is strFileName + "/" + fileName, so "/A" and
		// "calllogs.xml" encode as "%2FA%2Fcalllogs.xml". device_id is added when dedup is "yes",
		// and pvtkey when pvtoken is non-empty.
		InputStream inputStream = null;
		String strContentEncoding = null;
		String result = "";
		if (pvtoken == null)
			pvtoken = "";

		String dataToSend = "uid=" + URLEncoder.encode(userName, "UTF-8")
				+ "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p="
				+ URLEncoder.encode(strFileName + "/" + fileName, "UTF-8")+
				"&version="+ URLEncoder.encode(version,"UTF-8")+"&iscontacts="+URLEncoder.encode("yes","UTF-8");

		if(dedup.equalsIgnoreCase("yes"))
			dataToSend=dataToSend+"&device_id="
					+ URLEncoder.encode(deviceIdbyServ, "UTF-8");

		if (!pvtoken.equals(""))
			dataToSend = dataToSend + "&pvtkey="
					+ URLEncoder.encode(pvtoken, "UTF-8");

		try {
			URL Url = new URL(strURL);

			HttpsURLConnection connection = (HttpsURLConnection) Url
					.openConnection();
			// Each SSL setup failure becomes an IOException carrying the certificate-error text.
			try {
				connection
						.setSSLSocketFactory(Utility
								.getSSLSocketFactory_Certificate(mContext
										.getApplicationContext()));
			} catch (CertificateException e) {
				
				result = mContext
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception);
				throw new IOException(result);
			} catch (NoSuchAlgorithmException e) {
				
				result = mContext
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception);
				throw new IOException(result);
			} catch (KeyStoreException e) {
				
				result = mContext
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception);
				throw new IOException(result);
			} catch (KeyManagementException e) {
				
				result = mContext
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception);
				throw new IOException(result);
			}
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");

			// The body is wrapped in GZIPInputStream only when the response declares gzip
			// encoding.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + Utility.getVersionName(mContext)
							+ ")");

			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.writeBytes(dataToSend);
			wr.flush();
			wr.close();
			// Stored before the stream is returned, so callers can branch on it right after this
			// call.
			strRestoreStatus = connection.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null)
				strRestoreStatus = "";

			inputStream = connection.getInputStream();
			strContentEncoding = connection.getContentEncoding();
			if ((strContentEncoding != null)
					&& (strContentEncoding.equalsIgnoreCase("gzip"))) {
				inputStream = new GZIPInputStream(inputStream);
			}
		} catch (IOException e) {
			// Every IOException leaves as a plain IOException carrying the original message, or
			// the server-connection text when the message is null.
			String mess=e.getMessage();
			if(mess!=null)
				throw new IOException(mess);
			else
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
		}

		return inputStream;
	}

	private InputStream OpenHttpConnectionForPrivateXMLDownload_Share(
			String strURL, String requestCookie, String strFileName,
			String version, Long start, String end, String dedup) throws IOException {
		// Same request flow as the private download, but authenticated by the Cookie header
		// instead of uid and pwd. It sends a Range header "bytes=<start>-<end>", and device_id
		// whenever deviceIdbyServ is non-empty. With end "", as the caller passes, the range is
		// open-ended.
		InputStream inputStream = null;
		String strContentEncoding = null;
		String result = "";
		String dataToSend = "p="
				+ URLEncoder.encode(strFileName, "UTF-8")
				+ "&version="
				+ URLEncoder.encode(version, "UTF-8")
				+ "&iscontacts="
				+ URLEncoder.encode("yes", "UTF-8");


		if(deviceIdbyServ!=null && !deviceIdbyServ.isEmpty())
			dataToSend=dataToSend+"&device_id="
					+ URLEncoder.encode(deviceIdbyServ, "UTF-8");


		try {
			URL Url = new URL(strURL);

			HttpsURLConnection connection = (HttpsURLConnection) Url
					.openConnection();
			try {
				connection
						.setSSLSocketFactory(Utility
								.getSSLSocketFactory_Certificate(mContext
										.getApplicationContext()));
			} catch (CertificateException e) {
				
				result = mContext
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception);
				throw new IOException(result);
			} catch (NoSuchAlgorithmException e) {
				
				result = mContext
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception);
				throw new IOException(result);
			} catch (KeyStoreException e) {
				
				result = mContext
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception);
				throw new IOException(result);
			} catch (KeyManagementException e) {
				
				result = mContext
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception);
				throw new IOException(result);
			}
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
			connection.setRequestProperty("Cookie", requestCookie);

			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + Utility.getVersionName(mContext)
							+ ")");

			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.writeBytes(dataToSend);
			wr.flush();
			wr.close();

			strRestoreStatus = connection.getHeaderField("RESTORE_STATUS");
			if(strRestoreStatus==null)
				strRestoreStatus="";

			inputStream = connection.getInputStream();
			strContentEncoding = connection.getContentEncoding();
			if ((strContentEncoding != null)
					&& (strContentEncoding.equalsIgnoreCase("gzip"))) {
				inputStream = new GZIPInputStream(inputStream);
			}

		} catch (IOException e) {
			String mess=e.getMessage();
			if(mess!=null)
				throw new IOException(mess);
			else
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
		}

		return inputStream;
	}

	// checking whether calllogs xml for our share exists or not
	private String whetherFileExists_Share() {
		// Asks isFileFolderExists, with the share cookie, about drive path + drive name +
		// "/calllogs.xml". On a SUCCESS response, entries after the first are scanned, and the
		// first whose path contains that string supplies the result. No match or an empty body
		// gives "", and a non-IO exception gives the no-internet message.
		SharedPreferences settings = getActivity()
				.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

		String strRequestCookie = settings.getString("sharecookie", "");
		String strRequestServer = settings.getString("shareevsserver", "");
		String dedupEnabledOrNot = settings.getString("dedup", "no");
		String reqUrl = "https://"
				+ strRequestServer + "/sc/evs/isFileFolderExists";
		String result = "";
		InputStream in = null;
		ByteArrayOutputStream bas = null;
		try {
			in = OpenHttpConnectionForFileExists1(reqUrl, strRequestCookie,
					strSelectedDrivePath + strSelectedDriveName
							+ "/" + "calllogs.xml", dedupEnabledOrNot);
			bas = new ByteArrayOutputStream();
			int count;
			byte data[] = new byte[1024];
			while ((count = in.read(data)) >= 0) {
				bas.write(data, 0, count);
			}

			byte[] receivedData = bas.toByteArray();

			String s2 = new String(receivedData, "UTF-8");
			if (s2.trim().equals("")) {

			} else {
					XMLParser parser = new XMLParser(8,
							getActivity().getApplicationContext());

					parser.parseDocument(s2);

					String response1 = parser.getResponse();

					if (response1.equalsIgnoreCase("SUCCESS")) {
						ArrayList<Hashtable<String, String>> totalList = parser
								.getTotalList();

						Hashtable<String, String> file;
						for (int i = 0; i < totalList.size(); i++) {
							file = (Hashtable) totalList.get(i);
							String strPath = file.get("path");

							// The first listed entry is never compared; matching starts at the
							// second.
							if (i == 0) {

							} else {
								if (strPath.contains(strSelectedDrivePath
										+ strSelectedDriveName + "/"
										+ "calllogs.xml")) {

									result = file.get("result");

									break;
								}

							}

						}

					}

					else
						result = parser.getErrorMessage();
				}

		} catch (IOException e) {
			// "Connection refused" maps to the maintenance result, and any other IO failure to the
			// server-connection text.
			if (String.valueOf(e.getMessage()).contains("Connection refused")) {
				result = "ACCOUNT IS UNDER MAINTENANCE";
			} else
				result = getResources().getString(
						R.string.server_error_connection_msg);
		} catch (Exception e) {
			result = Utility.getNoInternetErrorMessage(mContext);
		} finally {
			try {
				in.close();
				bas.close();
			} catch (Exception e) {

			}
		}

		return result;
	}

	private InputStream OpenHttpConnectionForFileExists1(String strURL,
			String requestCookie, String strFileName, String dedup)
			throws IOException {

		// Share existence request: it sends only p, plus device_id when deviceIdbyServ is
		// non-empty, with the Cookie header and no Content-Type header.
		InputStream inputStream = null;
		String strContentEncoding = null;
		String result = "";

		String dataToSend = "p=" + URLEncoder.encode(strFileName, "UTF-8");

		if(deviceIdbyServ!=null && !deviceIdbyServ.isEmpty())
			dataToSend=dataToSend+"&device_id="
					+ URLEncoder.encode(deviceIdbyServ, "UTF-8");
		try {
			URL Url = new URL(strURL);

			HttpsURLConnection connection = (HttpsURLConnection) Url
					.openConnection();
			try {
				connection
						.setSSLSocketFactory(Utility
								.getSSLSocketFactory_Certificate(mContext
										.getApplicationContext()));
			} catch (CertificateException e) { 
				
				result = mContext
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception);
				throw new IOException(result);
			} catch (NoSuchAlgorithmException e) {
				
				result = mContext
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception);
				throw new IOException(result);
			} catch (KeyStoreException e) {
				
				result = mContext
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception);
				throw new IOException(result);
			} catch (KeyManagementException e) {
				
				result = mContext
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception);
				throw new IOException(result);
			}
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Cookie", requestCookie);

			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + Utility.getVersionName(mContext)
							+ ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.writeBytes(dataToSend);
			wr.flush();
			wr.close();

			inputStream = connection.getInputStream();
			strContentEncoding = connection.getContentEncoding();
			if ((strContentEncoding != null)
					&& (strContentEncoding.equalsIgnoreCase("gzip"))) {
				inputStream = new GZIPInputStream(inputStream);
			}

		} catch (IOException e) {
			String mess=e.getMessage();
			if(mess!=null)
				throw new IOException(mess);
			else
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
		}

		return inputStream;
	}

	// check whether the file exists or not

	public String whetherFileExists() {

		// Private existence check for strSelectedDrivePath + "/calllogs.xml". Unlike the share
		// check, the listed path must equal that string exactly, and a match returns its result at
		// once. An empty body or no match gives "", and an error response gives the parser's
		// message.
		SharedPreferences settings = getActivity()
				.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String savedservername = settings.getString("servername", "");
		String reqUrl = "https://" + savedservername+"/sc/evs/isFileFolderExists";

		String savedUserName = settings.getString("username", "");
		String savedPassword = settings.getString("password", "");
		String dedupEnabledOrNot = settings.getString("dedup", "no");
		String encValue = settings.getString("encpassword", "");
		if (encValue != null && !encValue.equalsIgnoreCase(""))
			encValue = Utility.getDecryptedPvtKey(getActivity()
					.getApplicationContext(), encValue);

		String result = "";
		InputStream in = null;
		try {
			in = OpenHttpConnectionForFileExists(reqUrl, savedUserName,
					savedPassword, strSelectedDrivePath + "/calllogs.xml",
					encValue, dedupEnabledOrNot);
			// The body is gathered in the bout field.
			bout = new ByteArrayOutputStream();
			int count;
			byte data[] = new byte[1024];
			while ((count = in.read(data)) >= 0) {
				bout.write(data, 0, count);
			}

			byte[] receivedData = bout.toByteArray();

			String s2 = new String(receivedData, "UTF-8");
			if (s2.trim().equals("")) {
				return "";
			} else {
	
					XMLParser parser = new XMLParser(8,
							getActivity().getApplicationContext());

					parser.parseDocument(s2);

					String response1 = parser.getResponse();

					if (response1.equalsIgnoreCase("SUCCESS")) {
						ArrayList<Hashtable<String, String>> totalList = parser
								.getTotalList();

						Hashtable<String, String> file;
						for (int i = 0; i < totalList.size(); i++) {
							file = (Hashtable) totalList.get(i);
							String strPath = file.get("path");

							// The first listed entry is never compared; matching starts at the
							// second.
							if (i == 0) {

							} else {
								if (strPath.equals(strSelectedDrivePath
										+ "/calllogs.xml")) {

									return file.get("result");
								}
							}
						}
					}

					else
						result = parser.getErrorMessage();
				}
		} catch (IOException e) {
			// As in the downloads, "Connection refused" maps to the maintenance result, and other
			// IO failures to the server-connection text.
			if (String.valueOf(e.getMessage()).contains("Connection refused")) {
				result = "ACCOUNT IS UNDER MAINTENANCE";
			} else
				result = getResources().getString(
						R.string.server_error_connection_msg);
		} finally {
			try {
				in.close();
			} catch (Exception e) {

			}
		}

		return result;

	}

	private InputStream OpenHttpConnectionForFileExists(String strURL,
			String userName, String password, String strFileName,
			String pvtoken, String dedup) throws IOException {

		// Same request flow as the private download helper, with p set to the full file path and
		// no version or iscontacts parameter; it also records RESTORE_STATUS.
		InputStream inputStream = null;
		String strContentEncoding = null;
		String result = "";

		if (pvtoken == null)
			pvtoken = "";

		String dataToSend = "uid=" + URLEncoder.encode(userName, "UTF-8")
				+ "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p="
				+ URLEncoder.encode(strFileName, "UTF-8");

		if(dedup.equalsIgnoreCase("yes"))
			dataToSend=dataToSend+"&device_id="
					+ URLEncoder.encode(deviceIdbyServ, "UTF-8");


		if (!pvtoken.equals(""))
			dataToSend = dataToSend + "&pvtkey="
					+ URLEncoder.encode(pvtoken, "UTF-8");

		try {
			URL Url = new URL(strURL);

			HttpsURLConnection connection = (HttpsURLConnection) Url
					.openConnection();
			try {
				connection
						.setSSLSocketFactory(Utility
								.getSSLSocketFactory_Certificate(mContext
										.getApplicationContext()));
			} catch (CertificateException e) {
				
				result = mContext
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception);
				throw new IOException(result);
			} catch (NoSuchAlgorithmException e) {
				
				result = mContext
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception);
				throw new IOException(result);
			} catch (KeyStoreException e) {
				
				result = mContext
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception);
				throw new IOException(result);
			} catch (KeyManagementException e) {
				
				result = mContext
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception);
				throw new IOException(result);
			}
			connection.setRequestMethod("POST");

		
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + Utility.getVersionName(mContext)
							+ ")");

			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.writeBytes(dataToSend);
			wr.flush();
			wr.close();

			strRestoreStatus = connection.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null)
				strRestoreStatus = "";

			inputStream = connection.getInputStream();
			strContentEncoding = connection.getContentEncoding();
			if ((strContentEncoding != null)
					&& (strContentEncoding.equalsIgnoreCase("gzip"))) {
				inputStream = new GZIPInputStream(inputStream);
			}

		} catch (IOException e) {
			String mess=e.getMessage();
			if(mess!=null)
				throw new IOException(mess);
			else
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
		}

		return inputStream;
	}

    /**
     * Same dismissal as removeDialog, used around the restore flow.
     */
    public void removeCalllogDialog() {
        try {
            DialogFragment newFragment1 = (DialogFragment) getFragmentManager()
                    .findFragmentByTag("dialog");

            if (newFragment1 != null) {
                newFragment1.dismiss();
            }
        } catch (Exception e) {
        }
    }

	/**
	 * Replaces the "dialog" tag like the other dialog helpers, but passes this fragment, the
	 * class's cancel listener, to the dialog's constructor.
	 */
	void showDialog(int strID) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.detach(prev);
		}
		DialogFragment newFragment1 = new CalllogDialogFragment(strID, this);
        newFragment1.show(ft, "dialog");

	}

	/**
	 * Cancels the restore task when one has been started; the field is not cleared.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (restoreCalllogTask != null) {
			restoreCalllogTask.cancel(true);

		}
	}

	/**
	 * Requires an action mode to be showing, since hideActionMode calls mode.finish. Finishing
	 * keeps the checks, so generateSelectedList still sees them. The dialog with id 6 replaces any
	 * dialog under the "dialog" tag, and the share flag is the last constructor argument.
	 */
	public void launchRestoreTask(boolean overwrite) {
		hideActionMode();
		removeCalllogDialog();
		showDialog(6);

		generateSelectedList();
		if (isfromShare != null) {
            restoreCalllogTask = new RestoreCalllogTask(this, getActivity(),
                    overwrite, selectedList, calllogList, strversion,
                    isMyPhone, strSelectedDrivePath, true);

        } else {
            restoreCalllogTask = new RestoreCalllogTask(this, getActivity(),
                    overwrite, selectedList, calllogList, strversion,
                    isMyPhone, strSelectedDrivePath, false);
        }

        // Runs on the pool executor at every SDK level, unlike the load tasks.
        restoreCalllogTask
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Collects the checked ids of rows the adapter currently holds, in list order; checked rows
	 * hidden by a search are left out.
	 */
	private void generateSelectedList() {
		selectedList = new ArrayList<Long>();
		for (int i = 0; i < m_adapter.getCount(); i++) {
			if (m_adapter.bCheckedList.containsKey(m_adapter.getItemId(i)))
				selectedList.add(m_adapter.getItemId(i));

		}
	}


	/**
	 * Dismisses the dialog and shows the success text without checking any result.
	 */
	public void onRestoreCalllogTaskCompleted() {

		removeCalllogDialog();
		Utility.showToast(getActivity().getApplicationContext(),
				(mContext.getResources().getString(
						R.string.SUCCESS_RESTORE_CALLLOGS)));

	}

	/**
	 * Reloads the list only for a successful upload whose uploadfilepath equals the drive path
	 * plus "/". Other successful uploads only set isbackedup, and any other result disables the
	 * menu.
	 */
	public class ResponseReceiverForCallLog extends BroadcastReceiver {
		public static final String ACTION_RESP = "com.dordero.intent.action.idrive_callLog_backup";

		@Override
		public void onReceive(Context context, Intent intent) {
			String result = intent.getStringExtra("uploadresult");
			result = intent.getStringExtra("uploadresult");
			String uploadFilePath = intent.getStringExtra("uploadfilepath");
			if (result.equalsIgnoreCase("SUCCESS")) {
				isbackedup = true;
				if (uploadFilePath.equalsIgnoreCase(strSelectedDrivePath + "/")) {
					// Clearing first lets DisplayCalllogTask show its progress state, since it
					// checks for an empty adapter.
					m_adapter.clear();
					displaycalllogTask = new DisplayCalllogTask(
							CalllogListingFragment.this);
					displaycalllogTask
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				if (m_adapter.getCount() == 0)
					textEmpty.setText(R.string.ERROR_NO_CALLLOGS);
				isMenuEnable = false;
				getActivity().invalidateOptionsMenu();

			}

		}
	}
	/**
	 * Runs the existence check off the main thread and hands the result to
	 * onFileExistTaskCompleted.
	 */
	public class FileExistTask extends AsyncTask<Uri, Void, Void> {

		private CalllogListingFragment activity;

		private String strResult = "";

		public String getResult() {
			return strResult;
		}

		private FileExistTask(CalllogListingFragment activity) {
			this.activity = activity;

		}

		@Override
		protected void onPreExecute() {
			if (m_adapter.isEmpty()) {
				activity.myProgressBar.setVisibility(View.VISIBLE);
				isMenuEnable = false;
				getActivity().invalidateOptionsMenu();
				activity.textEmpty.setText(R.string.fetching_call_logs);
				activity.versionButton.setEnabled(false);
				activity.versionButton.setClickable(false);
				// The date header stays hidden until a successful load shows it again.
				backup_header.setVisibility(View.GONE);
			}

		}

		@Override
		protected Void doInBackground(Uri... arg0) {
			if (Utility.isOnline1(mContext)) {
				if (isfromShare != null)
					strResult = whetherFileExists_Share();
				else
					strResult = whetherFileExists();
			} else {
				strResult = mContext.getResources().getString(
						R.string.NO_INTERNET_CONNECTION);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.textEmpty.setText("");
			// The version button is enabled on success and, in share mode, hidden regardless of
			// the result.
			if (this.strResult.equalsIgnoreCase(("SUCCESS"))) {
				activity.versionButton.setEnabled(true);
				activity.versionButton.setClickable(true);

			}

			if (isfromShare != null) {
				activity.versionButton.setVisibility(View.GONE);
			}
			notifyActivityTaskCompleted();
		}


		private void notifyActivityTaskCompleted() {
			// A task that onDestroyView has cleared does not call back.
			if (null != this.activity && fileExistTask != null) {
				activity.onFileExistTaskCompleted();
			}
		}

	}
	private void callFileExistTask() {
		fileExistTask = new FileExistTask(CalllogListingFragment.this);
		if (Build.VERSION.SDK_INT >= 14)
			fileExistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			fileExistTask.execute();
	}

	private void callDisplayCalllogTask() {
		displaycalllogTask = new DisplayCalllogTask(CalllogListingFragment.this);
		if (Build.VERSION.SDK_INT >= 14)
			displaycalllogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			displaycalllogTask.execute();
	}
	/**
	 * Only the permission button is handled; it opens the app's installed-details screen through
	 * Utility.
	 */
	@Override
	public void onClick(View view) {
		switch(view.getId()){

		case R.id.permission_turn_on:
			Utility.startInstalledAppDetailsActivity(act);
			break;

		}
	}


		/**
		 * Reached through the permission dispatcher after the restore action. It requires at least
		 * one checked row and a device that Utility reports as supporting a SIM. The options
		 * dialog is posted to a new Handler, so it opens after the current callback returns.
		 */
		public void callOnrestore() {
			if(m_adapter.bCheckedList.size()>0){
				if(Utility.whetherDeviceSupportsSim(getActivity().getApplicationContext())){
					Handler handler=new Handler();
					Runnable r=new Runnable(){
						@Override
						public void run() {
							showOptionsDialogFromListing(2);
						}
					};

					handler.post(r);
				}
				else{
					Utility.showToast(getActivity().getApplicationContext(),
							(mContext.getResources().getString(
									R.string.NO_SIM_CARD_CALL_LOG)));
				}
				
			}
			else{
				Utility.showToast(getActivity().getApplicationContext(),
						(mContext.getResources().getString(
								R.string.ERROR_CALLLOG_NOT_SELECTED)));
			}
		}


	/**
	 * A granted first result goes to the dispatcher. Otherwise each requested permission's
	 * rationale state is read, and the last one is stored as isNeverAskAgain. If
	 * isNeverAskAgainPermission is still set, the settings dialog opens instead of passing the
	 * denial on. Both branches of the rationale check run these same steps.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// NOTE: delegate the permission handling to generated method

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SharedPreferences premissionPrefs = act.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = premissionPrefs.edit();

		// The layout is set on every result, before either branch looks up the dialog's views.
		dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
		TextView rationaleText = (TextView) dialogForOpenSettings.findViewById(R.id.textView);

		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			CalllogListingFragmentPermissionsDispatcher.onRequestPermissionsResult(CalllogListingFragment.this, requestCode, grantResults);
		} else {
			//Check Rationale Permissions
			if(PermissionUtils.shouldShowRequestPermissionRationale(act,callLogsPermissions)){
				for (String permission : permissions) {
					showRationale = shouldShowRequestPermissionRationale(permission);
					// Any permission whose rationale is due clears the never-ask flag.
					if (showRationale) {
						isNeverAskAgainPermission = false;
					}
				}
				editor.putBoolean("isNeverAskAgain", showRationale);
				editor.commit();
				if (isNeverAskAgainPermission) {

					// The dialog is reused, so it is not shown a second time while already open.
					if (dialogForOpenSettings.isShowing())
						return;
					for (String permission : permissions) {
						// If WRITE_CALL_LOG is among the requested permissions, the phone-state
						// rationale text is used.
						if (Manifest.permission.WRITE_CALL_LOG.equals(permission)) {
							rationaleText.setText(R.string.permission_deny_phone_state_rationale);
						}
					}
					Button button = (Button) dialogForOpenSettings.findViewById(R.id.button);
					button.setText(R.string.open_settings);
					// The button closes the dialog, then opens the app's details screen.
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialogForOpenSettings.dismiss();
							Utility.startInstalledAppDetailsActivity(act);
						}
					});
					dialogForOpenSettings.show();
				} else {
					CalllogListingFragmentPermissionsDispatcher.onRequestPermissionsResult(CalllogListingFragment.this, requestCode, grantResults);
				}
			}
			else{
				// Runs the same steps as the branch above.
				for (String permission : permissions) {
					showRationale = shouldShowRequestPermissionRationale(permission);
					if (showRationale) {
						isNeverAskAgainPermission = false;
					}
				}
				editor.putBoolean("isNeverAskAgain", showRationale);
				editor.commit();
				if (isNeverAskAgainPermission) {

					if (dialogForOpenSettings.isShowing())
						return;


					for (String permission : permissions) {
						if (Manifest.permission.WRITE_CALL_LOG.equals(permission)) {
							rationaleText.setText(R.string.permission_deny_phone_state_rationale);
						}

					}
					Button button = (Button) dialogForOpenSettings.findViewById(R.id.button);
					button.setText(R.string.open_settings);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialogForOpenSettings.dismiss();
							Utility.startInstalledAppDetailsActivity(act);
						}
					});
					dialogForOpenSettings.show();
				} else {
					CalllogListingFragmentPermissionsDispatcher.onRequestPermissionsResult(CalllogListingFragment.this, requestCode, grantResults);
				}
			}

		}

    }
}
