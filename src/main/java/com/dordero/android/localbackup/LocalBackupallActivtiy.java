package com.dordero.android.localbackup;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.Utility;

import java.util.ArrayList;

import app.util.AppUtils;

/**
 * Backs up the phone to the Wi-Fi drive: one row per category (contacts, calendar, SMS, call logs, photos,
 * videos, music, other files). The user checks categories and starts the backup; the categories are
 * queued in the "localBackupAllSet" preference and run one after the other (UtilityLocalBackupAll.Backupnext).
 * A running category shows its progress and can be cancelled. The services report through the broadcast
 * "com.dordero.android.localbackup.LocalBackupallActivtiy.updateadapter", which redraws the list.
 * The drive address comes in the "ipaddress" extra.
 */
public class LocalBackupallActivtiy extends IDriveActivity {

	public static final String ACTION_UPDATE_ADAPTER = "com.dordero.android.localbackup.LocalBackupallActivtiy.updateadapter";

	/**
	 * Row order; each name is a LocalBackupAllAdapter.BackupType. Apps has no place in the drive's backup order
	 * (Utility.getidFor_backupAll_Local), so it is not offered here.
	 */
	private static final String[] CATEGORIES = { "Contacts", "Calendar", "Sms", "CallLogs", "Photos", "Videos",
			"Music", "OtherFiles" };

	/** True while a scan for files is running (the other-files row shows it). */
	public boolean isTaskCalled = false;
	/** Same flag under the name BackupAllAdapter reads. */
	public boolean isLoading = false;

	private ListView listView;
	private Button selectAllButton;
	private LocalBackupAllAdapter adapter;
	private String ipAddress = "";
	private boolean isSelectAll = false;
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.localbackupall_layout);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.idrivewifi_name);
		}

		if (getIntent().getStringExtra("ipaddress") != null) {
			ipAddress = getIntent().getStringExtra("ipaddress");
		}

		listView = (ListView) findViewById(R.id.lvBackupAllList);
		adapter = new LocalBackupAllAdapter(this, CATEGORIES, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onRowClick(view, position);
			}
		});

		selectAllButton = (Button) findViewById(R.id.btnSelectAll);
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isSelectAll) {
					LocalBackupallActivtiyPermissionsDispatcher.SelectallWithCheck(LocalBackupallActivtiy.this);
				} else {
					deselectAll();
				}
			}
		});
		findViewById(R.id.btnBackupNow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backupNow();
			}
		});

		if (!isBackupRunning()) {
			LocalBackupallActivtiyPermissionsDispatcher.DefaultSelectionWithCheck(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.registerReceiverCompat(getApplicationContext(), updateReceiver, new IntentFilter(ACTION_UPDATE_ADAPTER));
		refreshList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			getApplicationContext().unregisterReceiver(updateReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		LocalBackupallActivtiyPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
		PermissionHelper.handlePermissionResult(this, requestCode, grantResults);
	}

	private void refreshList() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private boolean isBackupRunning() {
		SharedPreferences prefs = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		return prefs.getStringSet("localBackupAllSet", null) != null
				&& !prefs.getStringSet("localBackupAllSet", null).isEmpty();
	}

	/** A row click asks for the permissions its category needs, then toggles it. */
	private void onRowClick(View view, int position) {
		String type = CATEGORIES[position];
		if (type.equals("Contacts")) {
			LocalBackupallActivtiyPermissionsDispatcher.callListOnContactsListnerWithCheck(this, view, position);
		} else if (type.equals("Calendar")) {
			LocalBackupallActivtiyPermissionsDispatcher.callListOnCalendarListnerWithCheck(this, view, position);
		} else if (type.equals("Sms")) {
			LocalBackupallActivtiyPermissionsDispatcher.callListOnSMSListnerWithCheck(this, view, position);
		} else if (type.equals("CallLogs")) {
			LocalBackupallActivtiyPermissionsDispatcher.callListOnCallLogsListnerWithCheck(this, view, position);
		} else {
			LocalBackupallActivtiyPermissionsDispatcher.callListOnListnerWithCheck(this, view, position);
		}
	}

	/** Checks or unchecks a category that is not running. */
	private void toggle(String type) {
		String id = Utility.getidFor_backupAll_Local(type);
		if (UtilityLocalBackupAll.isExistsInPrefSet(getApplicationContext(), type)) {
			return;
		}
		if (adapter.oCheckeditems.containsKey(id)) {
			adapter.oCheckeditems.remove(id);
		} else {
			adapter.oCheckeditems.put(id, type);
		}
		refreshList();
	}

	private void select(String type) {
		if (!UtilityLocalBackupAll.isExistsInPrefSet(getApplicationContext(), type)) {
			adapter.oCheckeditems.put(Utility.getidFor_backupAll_Local(type), type);
		}
	}

	// Targets of LocalBackupallActivtiyPermissionsDispatcher, run once the permissions are granted.

	public void callListOnListner(View view, int position) {
		toggle(CATEGORIES[position]);
	}

	public void callListOnContactsListner(View view, int position) {
		toggle(CATEGORIES[position]);
	}

	public void callListOnCalendarListner(View view, int position) {
		toggle(CATEGORIES[position]);
	}

	public void callListOnSMSListner(View view, int position) {
		toggle(CATEGORIES[position]);
	}

	public void callListOnCallLogsListner(View view, int position) {
		toggle(CATEGORIES[position]);
	}

	/** The check icon of a media row. */
	public void onCheckboxClick(String type) {
		toggle(type);
	}

	/** Selects every category that is not running. */
	public void Selectall() {
		for (String type : CATEGORIES) {
			select(type);
		}
		isSelectAll = true;
		selectAllButton.setText(R.string.deselect_all);
		refreshList();
	}

	/** The selection a first visit starts with: the phone data, photos, videos and music. */
	public void DefaultSelection() {
		String[] defaults = { "Contacts", "Calendar", "Sms", "CallLogs", "Photos", "Videos", "Music" };
		for (String type : defaults) {
			select(type);
		}
		refreshList();
	}

	private void deselectAll() {
		adapter.oCheckeditems.clear();
		isSelectAll = false;
		selectAllButton.setText(R.string.select_all);
		refreshList();
	}

	public void showRationaleForContact(final permissions.dispatcher.PermissionRequest request) {
		new AlertDialog.Builder(this).setMessage(R.string.permission_deny_contacts_storage_rationale)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						request.proceed();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						request.cancel();
					}
				}).show();
	}

	// Names the adapters use for the row icons.

	/** The check icon of a media row (LocalBackupAllAdapter). */
	public void callOnCheckBoxClick(String type) {
		LocalBackupallActivtiyPermissionsDispatcher.onCheckboxClickWithCheck(this, type);
	}

	/** Same as callOnCheckBoxClick (BackupAllAdapter). */
	public void onCheckIconClicked(String type) {
		callOnCheckBoxClick(type);
	}

	/** Same as onCancelclick (BackupAllAdapter). */
	public void cancelBackup(String type) {
		onCancelclick(type);
	}

	// Targets of PermissionHelper.

	public void onStartupPermissionsGranted() {
		DefaultSelection();
	}

	public void onBackupPermissionsGranted() {
		backupNow();
	}

	public void onCalendarPermissionGranted(View view, int position) {
		callListOnCalendarListner(view, position);
	}

	public void onCallLogPermissionGranted(View view, int position) {
		callListOnCallLogsListner(view, position);
	}

	public void onContactsPermissionGranted(View view, int position) {
		callListOnContactsListner(view, position);
	}

	public void onStoragePermissionGranted(View view, int position) {
		callListOnListner(view, position);
	}

	public void onSmsPermissionGranted(View view, int position) {
		callListOnSMSListner(view, position);
	}

	public void onFilePermissionGranted(String type) {
		onCheckboxClick(type);
	}

	public void showPermissionRationale(final listeners.PermissionRequest request) {
		showRationaleForContact(request);
	}

	/**
	 * Queues the checked categories and starts the first one when nothing is running; the services start
	 * the next one when they finish.
	 */
	private void backupNow() {
		if (adapter.oCheckeditems.size() == 0) {
			Toast.makeText(this, R.string.select_items, Toast.LENGTH_SHORT).show();
			return;
		}
		boolean running = isBackupRunning();
		ArrayList<String> queued = new ArrayList<String>();
		for (String type : CATEGORIES) {
			if (adapter.oCheckeditems.containsKey(Utility.getidFor_backupAll_Local(type))) {
				UtilityLocalBackupAll.AddPrefSet(getApplicationContext(), type);
				queued.add(type);
			}
		}
		adapter.oCheckeditems.clear();
		isSelectAll = false;
		selectAllButton.setText(R.string.select_all);
		SharedPreferences prefs = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String current = prefs.getString("currentlocalbackup", "");
		if (!running || current.equals("") || current.equals("empty")) {
			new UtilityLocalBackupAll().Backupnext(getApplicationContext(), queued.get(0));
		}
		refreshList();
	}

	/** Stops a queued or running category. */
	public void onCancelclick(String type) {
		SharedPreferences.Editor editor = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE).edit();
		switch (LocalBackupAllAdapter.BackupType.valueOf(type)) {
		case Contacts:
			UtilityLocalBackupAll.setContactStatus(true);
			editor.putBoolean("backupProgressContact", false);
			break;
		case Calendar:
			UtilityLocalBackupAll.setCalendarStatus(true);
			editor.putBoolean("backupProgressCalendar", false);
			break;
		case Sms:
			UtilityLocalBackupAll.setSmsStatus(true);
			editor.putBoolean("backupProgressSms", false);
			break;
		case CallLogs:
			UtilityLocalBackupAll.setCallLogsStatus(true);
			editor.putBoolean("backupProgressCalllog", false);
			break;
		case Photos:
			UtilityLocalBackupAll.setPhotoStatus(true);
			break;
		case Videos:
			UtilityLocalBackupAll.setVideoStatus(true);
			editor.putBoolean("backupProgressVideos", false);
			break;
		case Music:
			UtilityLocalBackupAll.setMusicStatus(true);
			break;
		case Apps:
			UtilityLocalBackupAll.setAppsStatus(true);
			break;
		case OtherFiles:
			UtilityLocalBackupAll.setOtherfileStatus(true);
			break;
		}
		editor.commit();
		UtilityLocalBackupAll.removefromPrefSet(getApplicationContext(), type);
		UtilityLocalBackupAll.setProgress_Type(type, false);
		SharedPreferences prefs = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		if (type.equals(prefs.getString("currentlocalbackup", ""))) {
			String next = Utility.getbackupNext_local(getApplicationContext(),
					Integer.parseInt(Utility.getidFor_backupAll_Local(type)));
			new UtilityLocalBackupAll().Backupnext(getApplicationContext(), next);
		}
		refreshList();
	}
}
