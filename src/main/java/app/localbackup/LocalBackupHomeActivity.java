/*
 * Shows the local backup home screen and keeps its device panel in step with Wi-Fi. When
 * BackupState.isConnectedToBackupWifi is true, the panel shows a banner with the SSID; otherwise
 * it shows a no-device message, an alert icon and a tappable connect-from-settings link. A
 * broadcast receiver registered in onCreate repaints that panel on network state changes and is
 * unregistered in onDestroy. Taps on restore and backup open their screens directly when the DHCP
 * gateway equals a fixed address. Otherwise those taps, like the connect link, go through location
 * permission steps and LocalBackupPermissions, which calls back into openWifiDrive,
 * openLocalBackup or openWifiNetworks once permission is held.
 */
package app.localbackup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.MyWebView;
import com.dordero.android.idriveonline.R;
import com.dordero.android.localbackup.LocalBackupallActivtiy;
import com.dordero.android.localbackup.WifiDriveListingActivity;
import com.dordero.android.localbackup.WifiNetworksListingActivity;

import permissions.PermissionUtils;
import common.AppUtils;

@SuppressLint("NewApi")
public class LocalBackupHomeActivity extends IDriveActivity implements
		View.OnClickListener {
	RelativeLayout localBackupRestoreLayout = null;
	RelativeLayout localBackupLayout = null;
	/**
	 * Registered on the application context in onCreate, so it is unregistered from that same
	 * context in onDestroy.
	 */
	WifiStateReceiver wifiStateReceiver;
	private ImageView infoIcon = null;
	private TextView backupText = null;
	private RelativeLayout deviceInfoLayout = null;
	private TextView noDevicesText = null;
	private TextView connectFromSettingsText = null;
	private ImageView alertIcon = null;
	private RelativeLayout localBackupIconLayout = null;
	/**
	 * A single dialog created in onCreate and reused by showPermissionDialog; onDestroy dismisses
	 * it if it is still showing.
	 */
	private Dialog dialog = null;
	/**
	 * Together with settingsRequested, tracks where the user is in the deny, rationale and
	 * open-settings sequence across clicks and permission results; onClick and
	 * onRequestPermissionsResult both read and change the two flags.
	 */
	private boolean rationaleShown = false;
	private boolean settingsRequested = false;
	/**
	 * The click handlers skip their flag updates only when both of these are held, whereas the
	 * requests made through LocalBackupPermissions ask only for coarse location.
	 */
	private String[] locationPermissions = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base activity's onCreate takes this class's name as an extra argument.
		super.onCreate(savedInstanceState, this.getClass().getName());
		setContentView(R.layout.localbackuphomepage);
		// Using actionbar

		SpannableString spannableTitle = new SpannableString(getResources()
				.getString(R.string.local_backup));
		// Colours the whole title black by spanning from index 0 to the string's length.
		spannableTitle.setSpan(
				new ForegroundColorSpan(Color.BLACK), 0,
				spannableTitle.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		getSupportActionBar().setTitle(
				spannableTitle);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color
						.parseColor("#dce1e5")));
		// A transparent indicator hides the up arrow while the home button stays enabled, so
		// tapping that area still reaches onOptionsItemSelected and finishes the activity.
		getSupportActionBar().setHomeAsUpIndicator(
				android.R.color.transparent);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		localBackupLayout = (RelativeLayout) findViewById(R.id.rl_local_backup);
		localBackupLayout.setOnClickListener(this);
		localBackupRestoreLayout = (RelativeLayout) findViewById(R.id.rl_local_access_restore);
		localBackupRestoreLayout.setOnClickListener(this);
		infoIcon = (ImageView) findViewById(R.id.im_info_icon);
		infoIcon.setOnClickListener(this);
		localBackupIconLayout = (RelativeLayout) findViewById(R.id.rl_local_backup_icon);
		deviceInfoLayout = (RelativeLayout) findViewById(R.id.device_info);
		noDevicesText = (TextView) findViewById(R.id.no_devices);
		connectFromSettingsText = (TextView) findViewById(R.id.connect_fromsettings);
		connectFromSettingsText.setOnClickListener(this);
		alertIcon = (ImageView) findViewById(R.id.alertIcon);
		backupText = (TextView) findViewById(R.id.backup_text);

		// View sizes are only known after layout, so the alert icon is positioned in the first
		// global layout pass, and the listener then removes itself so later passes do not move it
		// again.
		localBackupIconLayout
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {

							@Override
							public void onGlobalLayout() {
								int heightmainlayout = localBackupIconLayout
										.getWidth();
								int widthmainlayout = localBackupIconLayout
										.getHeight();

								int widthalertIcon = alertIcon.getWidth();
								RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								// The left margin centres the icon on the layout's width, and the
								// top margin is the layout's height minus half the icon's width;
								// for example, a 200-wide, 120-high layout with a 40-wide icon
								// gives leftMargin 80 and topMargin 100.
								layoutParams.leftMargin = heightmainlayout / 2
										- widthalertIcon / 2;
								layoutParams.topMargin = widthmainlayout
										- widthalertIcon / 2;

								alertIcon
										.setLayoutParams(layoutParams);

								localBackupIconLayout.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}

						});

		// Sets the initial panel state; the receiver below repeats the same two branches whenever
		// the network changes.
		if (BackupState.isConnectedToBackupWifi(getApplicationContext())) {

			backupText.setText(getApplicationContext().getResources().getText(
					R.string.below_local_backup_text)
					+ " "
					+ BackupState.getWifiSsid(getApplicationContext()));
			backupText.setVisibility(View.VISIBLE);
			noDevicesText.setVisibility(View.INVISIBLE);
			connectFromSettingsText.setVisibility(View.INVISIBLE);
			connectFromSettingsText.setClickable(false);
			alertIcon.setVisibility(View.GONE);
			deviceInfoLayout.setBackgroundColor(getResources().getColor(
					R.color.access_restore));
		} else {
			backupText.setVisibility(View.INVISIBLE);
			noDevicesText.setVisibility(View.VISIBLE);
			connectFromSettingsText.setVisibility(View.VISIBLE);
			connectFromSettingsText.setClickable(true);
			alertIcon.setVisibility(View.VISIBLE);
			deviceInfoLayout.setBackgroundColor(getResources().getColor(
					R.color.device_notconnected_bg));
		}

		wifiStateReceiver = new WifiStateReceiver();
		// Listens for the Wi-Fi network state broadcast so the panel updates while this screen
		// exists.
		getApplicationContext().registerReceiver(wifiStateReceiver,
				new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		dialog = new Dialog(this);
	}

	/** WifiStateReceiver BroadcastReceiver to track change in network **/
	public class WifiStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The network state is read from the NetworkInfo extra carried by the Wi-Fi state
			// broadcast.
			NetworkInfo networkInfo = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			NetworkInfo.State state = networkInfo.getState();
			// Don't react to state changes on intermediate states.
			if (NetworkInfo.State.CONNECTING.equals(state)) {
				return;
			}
			if (NetworkInfo.State.CONNECTED.equals(state)) {
				// A connected state alone is not enough: the SSID banner appears only when
				// isConnectedToBackupWifi is true, and any other network gets the not-connected
				// look.
				if (BackupState.isConnectedToBackupWifi(getApplicationContext())) {
					backupText.setText(getApplicationContext().getResources()
							.getText(R.string.below_local_backup_text)
							+ " "
							+ BackupState
									.getWifiSsid(getApplicationContext()));
					backupText.setVisibility(View.VISIBLE);
					noDevicesText.setVisibility(View.INVISIBLE);
					connectFromSettingsText.setVisibility(View.INVISIBLE);
					connectFromSettingsText.setClickable(false);
					alertIcon.setVisibility(View.GONE);
					deviceInfoLayout.setBackgroundColor(getResources()
							.getColor(R.color.access_restore));
				} else {
					backupText.setVisibility(View.INVISIBLE);
					noDevicesText.setVisibility(View.VISIBLE);
					connectFromSettingsText.setVisibility(View.VISIBLE);
					connectFromSettingsText.setClickable(true);
					alertIcon.setVisibility(View.VISIBLE);
					deviceInfoLayout.setBackgroundColor(getResources()
							.getColor(R.color.device_notconnected_bg));
				}

			} else if (NetworkInfo.State.DISCONNECTING.equals(state)
					|| NetworkInfo.State.DISCONNECTED.equals(state)
					|| NetworkInfo.State.UNKNOWN.equals(state)) {
				// Disconnecting, disconnected and unknown states all show the not-connected panel;
				// other states, such as SUSPENDED, leave the panel as it was.
				backupText.setVisibility(View.INVISIBLE);
				noDevicesText.setVisibility(View.VISIBLE);
				connectFromSettingsText.setVisibility(View.VISIBLE);
				connectFromSettingsText.setClickable(true);
				alertIcon.setVisibility(View.VISIBLE);
				deviceInfoLayout.setBackgroundColor(getResources().getColor(
						R.color.device_notconnected_bg));
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered and the dialog dismissed before super.onDestroy; any
		// exception is printed and swallowed.
		try {
			if (wifiStateReceiver != null) {
				getApplicationContext().unregisterReceiver(wifiStateReceiver);
			}
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int iKeyCode, KeyEvent event) {
		switch (iKeyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Sets the base activity's static isBackPressed flag before finishing; the back key is
			// consumed and never reaches the superclass.
			IDriveActivity.isBackPressed = true;
			finish();
			return true;
		}
		return super.onKeyDown(iKeyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button only finishes the activity; the event still falls through to the
			// superclass afterwards.
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void openWebPage(String url) {
		// Opens the URL in the app's own web view screen, passing it under the link extra.
		Intent intent = new Intent(LocalBackupHomeActivity.this,
				MyWebView.class);
		intent.putExtra("link", url);
		startActivity(intent);
	}

	private void showPermissionDialog() {
		// Returns early so repeated denials do not rebuild a dialog that is already visible.
		if (dialog.isShowing()) {
			return;
		}

		dialog.setContentView(R.layout.permission_open_settings_dialog);
		TextView mTextView = (TextView) dialog
				.findViewById(R.id.textView);
		mTextView.setText(R.string.permission_deny_location_rationale);

		final Button openSeettingsButton = (Button) dialog
				.findViewById(R.id.button);
		openSeettingsButton.setText(R.string.open_settings);
		openSeettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Closes the dialog before sending the user to this app's settings page, where
				// location permission can be granted by hand.
				AppUtils.openAppSettings(LocalBackupHomeActivity.this);
			}
		});

		dialog.show();
	}

	public void openWifiNetworks() {
                /* check wifi is enabled or not */
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi off, only a toast is shown and no screen opens.
		if (wifiManager.isWifiEnabled()) {
			startActivity(new Intent(getApplicationContext(),
					WifiNetworksListingActivity.class));
		} else {
			Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getResources().getText(
							R.string.local_backup_enable_wifi),
					Toast.LENGTH_SHORT).show();
		}
	}

	public void openWifiDrive() {
                /* check wifi is enabled or not */
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			// The DHCP gateway is an int, so it is formatted to dotted text before the string
			// comparison below.
			String ipAddress = Formatter.formatIpAddress(wifiManager
					.getDhcpInfo().gateway);
			// Only on that exact gateway does the drive listing open, with the address passed as
			// an extra; any other network sends the user to the network list instead.
			if (ipAddress.equals("10.10.10.254")) {
				Intent sintent = new Intent(getApplicationContext(),
						WifiDriveListingActivity.class);
				sintent.putExtra("ipaddress", ipAddress);
				startActivity(sintent);
			} else {
				startActivity(new Intent(getApplicationContext(),
						WifiNetworksListingActivity.class));
			}
		} else {
			Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getResources().getText(
							R.string.local_backup_enable_wifi),
					Toast.LENGTH_SHORT).show();
			// Switches the panel to the not-connected look, matching what the receiver shows on
			// disconnect.
			backupText.setVisibility(View.INVISIBLE);
			noDevicesText.setVisibility(View.VISIBLE);
			connectFromSettingsText.setVisibility(View.VISIBLE);
			connectFromSettingsText.setClickable(true);
			alertIcon.setVisibility(View.VISIBLE);
			deviceInfoLayout.setBackgroundColor(getResources().getColor(
					R.color.device_notconnected_bg));
		}
	}

	public void openLocalBackup() {
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			String ipAddress = Formatter.formatIpAddress(wifiManager
					.getDhcpInfo().gateway);
			if (ipAddress.equals("10.10.10.254")) {
				Intent sintent = new Intent(getApplicationContext(),
						LocalBackupallActivtiy.class);
				sintent.putExtra("ipaddress", ipAddress);
				startActivity(sintent);
				// Unlike openWifiDrive, this finishes the home screen after starting the backup
				// screen, so pressing back there does not return here.
				finish();
			} else {
				startActivity(new Intent(getApplicationContext(),
						WifiNetworksListingActivity.class));
			}
		} else {
			Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getResources().getText(
							R.string.local_backup_enable_wifi),
					Toast.LENGTH_SHORT).show();
			backupText.setVisibility(View.INVISIBLE);
			noDevicesText.setVisibility(View.VISIBLE);
			connectFromSettingsText.setVisibility(View.VISIBLE);
			connectFromSettingsText.setClickable(true);
			alertIcon.setVisibility(View.VISIBLE);
			deviceInfoLayout.setBackgroundColor(getResources().getColor(
					R.color.device_notconnected_bg));
		}
	}

	public void openHelpPage() {
		// Online, the chosen page opens in an external viewer through ACTION_VIEW; offline, only
		// the no-internet toast is shown.
		if (AppUtils.isNetworkConnected(getApplicationContext())) {
			String url = "https://www.backupvendor.example/android-help-wifi/local-backup";

			// Spanish, French and German each get their own page; English and every other language
			// keep the default page.
			if (!AppUtils.getDeviceLanguage(getApplicationContext())
					.equalsIgnoreCase("en")) {
				if (AppUtils.getDeviceLanguage(getApplicationContext())
						.equalsIgnoreCase("es")) {
					url = "https://www.backupvendor.example/spanish/android-help/local-backup";
				} else if (AppUtils.getDeviceLanguage(getApplicationContext())
						.equalsIgnoreCase("fr")) {
					url = "https://www.backupvendor.example/french/android-help/local-backup";
				} else if (AppUtils.getDeviceLanguage(getApplicationContext())
						.equalsIgnoreCase("de")) {
					url = "https://www.backupvendor.example/german/android-help/local-backup";
				}
			}

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivityForResult(intent, 0);
		} else {
			Toast.makeText(getApplicationContext(),
					AppUtils.getNoInternetMessage(getApplicationContext()),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View view) {
		// Wi-Fi and gateway are checked here first, and the open methods check them again after
		// permission handling.
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		switch (view.getId()) {
		case R.id.rl_local_access_restore:
			if (wifiManager.isWifiEnabled()) {
				String ipAddress = Formatter.formatIpAddress(wifiManager
						.getDhcpInfo().gateway);
				// On the expected gateway, restore opens at once with no location permission step.
				if (ipAddress.equals("10.10.10.254")) {
					openWifiDrive();
				} else {
					// If both location permissions are held, or shouldShowRationale is true and
					// rationaleShown is already set, the request goes straight through without
					// changing the flags.
					if (PermissionUtils.hasPermissions(
							LocalBackupHomeActivity.this, locationPermissions)
							|| (PermissionUtils.shouldShowRationale(this,
									locationPermissions) && rationaleShown)) {
						LocalBackupPermissions
								.requestWifiDrive(this);
						return;
					}
					// Otherwise a pending rationale or an earlier rationale sets
					// settingsRequested, so the next denial can lead toward settings; in both
					// branches rationaleShown is cleared before the request.
					if (PermissionUtils.shouldShowRationale(this,
							locationPermissions) || rationaleShown) {
						rationaleShown = false;
						settingsRequested = true;
					} else {
						rationaleShown = false;
					}

					LocalBackupPermissions
							.requestWifiDrive(this);
				}

			} else {
				Toast.makeText(
						getApplicationContext(),
						getApplicationContext().getResources().getText(
								R.string.local_backup_enable_wifi),
						Toast.LENGTH_SHORT).show();
				backupText.setVisibility(View.INVISIBLE);
				noDevicesText.setVisibility(View.VISIBLE);
				connectFromSettingsText.setVisibility(View.VISIBLE);
				connectFromSettingsText.setClickable(true);
				alertIcon.setVisibility(View.VISIBLE);
				deviceInfoLayout.setBackgroundColor(getResources().getColor(
						R.color.device_notconnected_bg));
			}
			break;
		case R.id.rl_local_backup:
			if (wifiManager.isWifiEnabled()) {
				String ipAddress = Formatter.formatIpAddress(wifiManager
						.getDhcpInfo().gateway);
				if (ipAddress.equals("10.10.10.254")) {
					openLocalBackup();
				} else {
					// Same permission flow as restore, ending in openLocalBackup once coarse
					// location is held.
					if (PermissionUtils.hasPermissions(
							LocalBackupHomeActivity.this, locationPermissions)
							|| (PermissionUtils.shouldShowRationale(this,
									locationPermissions) && rationaleShown)) {
						LocalBackupPermissions
								.requestLocalBackup(this);
						return;
					}
					if (PermissionUtils.shouldShowRationale(this,
							locationPermissions) || rationaleShown) {
						rationaleShown = false;
						settingsRequested = true;
					} else {
						rationaleShown = false;
					}

					LocalBackupPermissions
							.requestLocalBackup(this);
				}

			} else {
				Toast.makeText(
						getApplicationContext(),
						getApplicationContext().getResources().getText(
								R.string.local_backup_enable_wifi),
						Toast.LENGTH_SHORT).show();
				backupText.setVisibility(View.INVISIBLE);
				noDevicesText.setVisibility(View.VISIBLE);
				connectFromSettingsText.setVisibility(View.VISIBLE);
				connectFromSettingsText.setClickable(true);
				alertIcon.setVisibility(View.VISIBLE);
				deviceInfoLayout.setBackgroundColor(getResources().getColor(
						R.color.device_notconnected_bg));
			}
			break;
		case R.id.im_info_icon:
			if (AppUtils.isNetworkConnected(getApplicationContext())) {
				openHelpPage();
			} else {
				// Offline, a bundled asset page is chosen by language; unlike the online help, any
				// language other than these four returns without opening anything.
				String url = "";
				if (AppUtils.getDeviceLanguage(getApplicationContext())
						.equalsIgnoreCase("en")) {
					url = "file:///android_asset/local-backup.html";
				} else if (AppUtils.getDeviceLanguage(getApplicationContext())
						.equalsIgnoreCase("es")) {
					url = "file:///android_asset/local-backup-es.html";
				} else if (AppUtils.getDeviceLanguage(getApplicationContext())
						.equalsIgnoreCase("fr")) {
					url = "file:///android_asset/local-backup-french.htm";
				} else if (AppUtils.getDeviceLanguage(getApplicationContext())
						.equalsIgnoreCase("de")) {
					url = "file:///android_asset/local-backup-german.htm";
				} else {
					return;
				}

				openWebPage(url);

			}
			break;
		case R.id.connect_fromsettings:
			// Connecting from settings has no gateway check; it needs only Wi-Fi on, then follows
			// the same flag steps before opening the network list.
			if (wifiManager.isWifiEnabled()) {
				if (PermissionUtils.hasPermissions(
						LocalBackupHomeActivity.this, locationPermissions)
						|| (PermissionUtils.shouldShowRationale(this,
								locationPermissions) && rationaleShown)) {
					LocalBackupPermissions
							.requestWifiNetworks(this);
					return;
				}
				if (PermissionUtils.shouldShowRationale(this,
						locationPermissions) || rationaleShown) {
					rationaleShown = false;
					settingsRequested = true;
				} else {
					rationaleShown = false;
				}

				LocalBackupPermissions
						.requestWifiNetworks(this);

			} else {
				Toast.makeText(
						getApplicationContext(),
						getApplicationContext().getResources().getText(
								R.string.local_backup_enable_wifi),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Runs for every request made through LocalBackupPermissions; only an empty result array
		// or a denied first result enters the flag logic below.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Example: a first denial with no rationale due and both flags clear sets rationaleShown.
		// On the next tap the flags become settingsRequested true and rationaleShown false. A
		// further denial with no rationale due then reaches the else branch and shows the settings
		// dialog.
		if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			// The three alternatives reduce to this: either shouldShowRationale is true, or both
			// flags are clear. In that case rationaleShown is set and the result still goes on to
			// LocalBackupPermissions below.
			if (!PermissionUtils.shouldShowRationale(this, locationPermissions)
					&& !settingsRequested && !rationaleShown
					|| PermissionUtils.shouldShowRationale(this, locationPermissions)
					&& !settingsRequested
					|| PermissionUtils.shouldShowRationale(this, locationPermissions)
					&& settingsRequested) {
				rationaleShown = true;
			} else {
				// Reached only when no rationale is due and at least one flag is set; with
				// settingsRequested clear, rationaleShown must be set, and the method stops here.
				if (PermissionUtils.shouldShowRationale(
						LocalBackupHomeActivity.this, locationPermissions)
						|| !settingsRequested) {
					return;
				}
				// Permission permanently denied after a settings request: offer the settings dialog
				if (!rationaleShown) {
					showPermissionDialog();
					return;
				}
				// When both flags are set, settingsRequested is cleared and the denial is
				// forwarded instead of showing the dialog.
				settingsRequested = false;
			}
		}
		// Passes on grants, and any denial that did not return early, so the helper can open the
		// screen matching the request code.
		LocalBackupPermissions.onPermissionResult(this,
				requestCode, grantResults);
	}
}
