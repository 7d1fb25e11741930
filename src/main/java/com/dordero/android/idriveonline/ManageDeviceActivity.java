/*
 * Shows the account's linked devices in a list and lets the user unlink one. onCreate calls
 * loadDevices, which starts a DeviceListTask whose result arrives in onListLoaded; that stores the
 * list in devices and attaches a DeviceAdapter. Tapping a row's unlink or quick-action view
 * records selectedPosition and opens dialog 0, whose OK button either wipes local data (when the
 * chosen device is this one) or runs a DeviceLinkTask on a new thread. That task reports through
 * onStatus, which reloads the list and sends a push on success, or shows the result text as a
 * toast otherwise.
 */
package com.dordero.android.idriveonline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.DeviceLinkTask;
import app.util.DeviceListTask;
import app.util.PushNotifier;
import app.util.ResultListener;

public class ManageDeviceActivity extends IDriveActivity implements
		ResultListener {
	LayoutInflater inflater;
	ListView deviceList;
	TextView emptyView, messageText;
	/**
	 * Row index into devices, set by DeviceAdapter.onClick just before showDialog(0); both
	 * onCreateDialog and the OK listener read it, so it must still match devices while the dialog
	 * is open.
	 */
	int selectedPosition;

	Button okButton, cancelButton;
	/**
	 * Null until the first successful onListLoaded, and replaced on every successful load;
	 * getCount treats null as an empty list.
	 */
	ArrayList<DeviceItem> devices;
	AlertDialog dialog;
	boolean firstLoad = true;
	int loadAttempts = 0;
	ArrayList<String> selectedDeviceIds = new ArrayList<String>();
	/**
	 * Shows whatever lastResultMessage holds when the message is handled; onStatus writes that
	 * field before sending, so the toast carries the latest failure text.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(getApplicationContext(), lastResultMessage,
					Toast.LENGTH_SHORT).show();
		}
	};
	String lastResultMessage = "";

	/**
	 * Only id 0 is built here. Every exit path (OK, cancel, back key) calls removeDialog(0),
	 * because managed dialogs are otherwise cached and a later showDialog(0) would reuse the old
	 * message and the old row.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			android.view.View.OnClickListener okBtnListener = new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row is looked up at click time, so the fields come from the device at
					// selectedPosition when OK is pressed.
					String selectedDeviceName = devices
							.get(selectedPosition).getDeviceName();
					String selectedDeviceGUID = devices
							.get(selectedPosition).getDeviceId();
					String deviceOSType = devices.get(selectedPosition)
							.getOsType();
					String appversion = devices.get(
							selectedPosition).getAppVersion();

					// Mobile clients (iOS and Android) are notified differently after unlinking
					boolean isMobile = false;
					// Numeric types "2" to "6" must match exactly, while the named types are
					// compared ignoring case; any other value leaves isMobile false.
					if (deviceOSType.equals("2") || deviceOSType.equals("3") || deviceOSType.equals("4")
							|| deviceOSType.equals("5") || deviceOSType.equals("6") 
							|| deviceOSType.equalsIgnoreCase("ids_android") || deviceOSType.equalsIgnoreCase("ids_android_tablet")
							|| deviceOSType.equalsIgnoreCase("ids_iph") || deviceOSType.equalsIgnoreCase("ids_ipad")) {
						isMobile = true;
					}
					// unlinkDevice2 decides between wiping this device and unlinking a remote one.
					unlinkDevice2(selectedDeviceGUID, selectedDeviceName,
							isMobile, deviceOSType, appversion);
					removeDialog(0);
				}
			};

			View.OnClickListener cancelBtnListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					removeDialog(0);
				}
			};
			LayoutInflater layoutInflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = layoutInflater.inflate(R.layout.deviceunlinkmsge,
					(ViewGroup) findViewById(R.id.enclayout));

			messageText = (TextView) layout.findViewById(R.id.contentnew);

			okButton = (Button) layout.findViewById(R.id.okbutton);
			cancelButton = (Button) layout.findViewById(R.id.cancelbutton);

			// When the selected device's id equals this device's client id, the logout warning is
			// appended, since unlinking this device wipes its local data in unlinkDevice2.
			String deviceClientId = AppUtils
					.getPhoneState(getApplicationContext());
			// Any exception here, such as a missing row, is swallowed and the message keeps the
			// layout's own text.
			try {
				String deviceName = devices.get(selectedPosition)
						.getDeviceName();
				if (deviceClientId
						.equals(devices.get(selectedPosition)
								.getDeviceId())) {
					messageText.setText(getResources().getString(
							R.string.UNLINK_CONFIRMATION)
							+ " \""
							+ deviceName
							+ "\" ?"
							+ getResources().getString(
									R.string.LOGOUT_CONFIRMATION));

				} else {
					messageText.setText(getResources().getString(
							R.string.UNLINK_CONFIRMATION)
							+ " \"" + deviceName + "\" ?");
				}
			} catch (Exception e) {
			}
			dialog = new AlertDialog.Builder(this).create();

			okButton.setOnClickListener(okBtnListener);
			cancelButton.setOnClickListener(cancelBtnListener);

			// The custom layout replaces the dialog's content with no spacing around it.
			dialog.setView(layout, 0, 0, 0, 0);
			dialog.setInverseBackgroundForced(true);

			// The dialog closes through its buttons or the back key, which also discard it.
			dialog.setCanceledOnTouchOutside(false);
			// A back-key cancel also discards the cached dialog, matching the two buttons.
			dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(android.content.DialogInterface d) {
					removeDialog(0);
				}
			});

			return dialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, this.getClass().getName());

		AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

		setContentView(R.layout.devicelist);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle(R.string.linked_devices);
		mToolbar.setPadding(0, 0, 0, 0);
		mToolbar.setContentInsetsAbsolute(0,0);
		setSupportActionBar(mToolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);			
		}
		deviceList = (ListView) findViewById(R.id.mydevicelist);
		emptyView = (TextView) findViewById(R.id.empty);
		// The list stays hidden behind the loading text until onListLoaded succeeds.
		loadDevices();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				exitScreen();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the shared IDriveActivity.isBackPressed flag, as onKeyDown does, before finishing.
	 */
	private void exitScreen() {
		IDriveActivity.isBackPressed=true;
		finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onListLoaded(ArrayList<DeviceItem> list, String status) {
		// Success is matched ignoring case. On failure the list stays hidden from loadDevices, the
		// loading text is cleared, and only the no-connection case leaves text in emptyView;
		// unknown statuses are shown as a toast verbatim.
		if (status.equalsIgnoreCase("SUCCESS")) {
			deviceList.setVisibility(android.view.View.VISIBLE);
			this.devices = list;
			
			// A fresh adapter per load rereads the dedup preference in its constructor.
			DeviceAdapter adapter = new DeviceAdapter(this);
			deviceList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			emptyView.setText("");
		} else {
			emptyView.setText("");
			if (status.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				AppUtils.showMessage(this, getApplicationContext(),
						getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if (status
					.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				AppUtils.showMessage2(this, getApplicationContext(), getResources()
						.getString(R.string.server_error_connection_msg));
			} else if (status.equalsIgnoreCase(getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
				emptyView.setText(R.string.NO_INTERNET_CONNECTION);
			} else {
				Toast.makeText(getApplicationContext(), status,
						Toast.LENGTH_SHORT).show();
				}
		}
	}

	/**
	 * Passes this activity as the listener, so the task's result comes back through onListLoaded.
	 */
	void loadDevices() {
		deviceList.setVisibility(android.view.View.INVISIBLE);
		emptyView.setVisibility(android.view.View.VISIBLE);
		emptyView.setText(R.string.MESG_LOADING);
		new DeviceListTask(getApplicationContext(), this).execute(new String[0]);
	}

	/**
	 * UI work is moved to the UI thread, by runOnUiThread on success and by messageHandler on
	 * failure, since startUnlinkTask runs DeviceLinkTask on its own thread.
	 */
	@Override
	public void onStatus(final String deviceUnlinkedId, String result,
			boolean isMobile) {
		lastResultMessage = result;
		if (result.equalsIgnoreCase("SUCCESS")) {
			// Copied into a final local so the anonymous Runnable can capture it.
			final boolean isMob = isMobile;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					loadDevices();
					AppUtils.showToast(getApplicationContext(),getResources().getString(R.string.selected_device_unlinked));
					
					// The third push argument is "1" for mobile devices and "0" for others; the id
					// and "1203" are the same in both branches.
					if(isMob)
					{
					  new PushNotifier(getApplicationContext()).execute(new String[]{deviceUnlinkedId, "1203", "1"});
					}
						else{
							new PushNotifier(getApplicationContext()).execute(new String[]{deviceUnlinkedId, "1203", "0"});
						}
				}
			});
		} else {
			// A zero delay still queues the message on the handler's thread instead of showing the
			// toast directly here.
			messageHandler.sendEmptyMessageDelayed(0, 0);
		}
	}

	/**
	 * The task is a Runnable on a new, unmanaged thread; its result returns through onStatus on
	 * this activity.
	 */
	void startUnlinkTask(String deviceToUnlink,String unlinkedDeviceName, boolean isMobile,String OSType,String appVersion) {
		DeviceLinkTask task = new DeviceLinkTask(this, deviceToUnlink, unlinkedDeviceName, isMobile,
				this, OSType,false,appVersion);
		 Thread t = new Thread(task);
		 t.start();
	}

	public void unlinkDevice2(String deviceToUnlink,String unlinkedDeviceName, boolean isMobile,String OSType,String appVersion) {
		String clientId = AppUtils.getPhoneState(getApplicationContext());
		// The comparison uses the same client id as the dialog text, so the wipe happens exactly
		// when the logout warning was shown.
		if (clientId.equals(deviceToUnlink)) {
			// Unlinking this device itself: wipe local data instead
			AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from ManageDeviceActivity - > unlinkDevice() :: " );
			AppUtils.deleteAllData(this);
		} else {
			startUnlinkTask(deviceToUnlink,unlinkedDeviceName, isMobile,OSType,appVersion);
		}
	}

	/**
	 * Reads the enclosing activity's devices directly and acts as the single click listener for
	 * every row's unlink and quick-action views.
	 */
	private class DeviceAdapter extends BaseAdapter implements View.OnClickListener {

		SharedPreferences sp= null;
		String dedupFlag = "no";
		private HashMap<String, String> dedupMap = new HashMap<String, String>(); 
		/**
		 * Parses "yyyy-MM-dd HH:mm:ss" and rewrites it as "dd MMM yyyy | hh:mm aa" with English
		 * month names and a 12-hour clock, so 14:30 becomes 02:30 PM; if parsing fails, the input
		 * is returned unchanged.
		 */
		public String formatDate(String input) {
			String result = input;
			try {
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss",new Locale("en"));
				Date date = format.parse(input);
				long d = date.getTime();
				SimpleDateFormat newFormat = new SimpleDateFormat(
						"dd MMM yyyy '|' hh:mm aa",new Locale("en"));

				// The Calendar date is overwritten with the parsed instant, so only that instant
				// is formatted.
				Date currentDate = Calendar.getInstance().getTime();
				currentDate.setTime(d);
				result = newFormat.format(currentDate);

			} catch (Exception e) {
			}

			return result;
		}

		public DeviceAdapter(Context context) {
			this.sp = AppPrefs.getPreferences();
			// Only a "dedup" value of "yes", in any case, loads the identifier-name map; otherwise
			// the map stays empty.
			this.dedupFlag = sp.getString("dedup", "no");
			if(this.dedupFlag.equalsIgnoreCase("yes"))
			{
				this.dedupMap =  AppUtils.getIdentifierNameMap(context);
			}
		}

		@Override
		public int getCount() {
			return devices == null ? 0 : devices.size();
		}

		@Override
		public Object getItem(int arg0) {
			return devices.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// Recycled row views are reused and only inflated when the list passes none.
			if (arg1 == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				arg1 = inflater.inflate(R.layout.devicerow, null);
			}
			TextView name = (TextView) arg1.findViewById(R.id.editHeader1);
			TextView date = (TextView) arg1.findViewById(R.id.editHeader2);
			TextView unlink = (TextView) arg1.findViewById(R.id.id_unlink);
			// Listeners and tags are reset on every bind because recycled views may have belonged
			// to another position.
			unlink.setOnClickListener(this);
			ImageView quickAction = (ImageView) arg1.findViewById(R.id.id_quickAction);
			ImageView iconImage = (ImageView) arg1.findViewById(R.id.id_deviceicon);
			String deviceName = "";
			quickAction.setOnClickListener(this);
			deviceName =  devices.get(arg0).getDeviceName();				
			String deviceGUID = devices.get(arg0).getDeviceId();				
			String lastLogindate = devices.get(arg0).getLastLoginDate();
			String OStype = devices.get(arg0).getOsType();
			// A non-numeric OS type such as "ids_android" fails parsing and keeps 5, the Android
			// icon; numbers outside 0 to 6 also fall to the Android icon.
			int val = 5;
			try{
				val = Integer.valueOf(OStype);
			}catch (NumberFormatException e) {
				e.printStackTrace();
			}
			switch (val) {
			case 0: iconImage.setImageResource(R.drawable.windows_ft); break;
			case 1: iconImage.setImageResource(R.drawable.mac); break;
			case 2: iconImage.setImageResource(R.drawable.iphone_ft); break;
			case 3: iconImage.setImageResource(R.drawable.ipad_ft); break;
			case 4: iconImage.setImageResource(R.drawable.iphone_ft); break;
			case 5: iconImage.setImageResource(R.drawable.android_ft); break;
			case 6: iconImage.setImageResource(R.drawable.windows_ft); break;				
			default: iconImage.setImageResource(R.drawable.android_ft);break;
			}
			
			name.setText(deviceName);
			date.setText(formatDate(lastLogindate));
			// The position stored as a tag is how onClick finds the row.
			unlink.setTag(arg0);
			quickAction.setTag(arg0);
			return arg1;
		}

		@Override
		public void onClick(View av) {
			// The tag was set from an int in getView, so it unboxes back to the row position.
			selectedPosition = (Integer) av.getTag();
			showDialog(0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}

	/**
	 * The flag is set for any key press, then default handling continues, so the back key still
	 * finishes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		IDriveActivity.isBackPressed = true;
		return super.onKeyDown(keyCode, event);
	}

}
