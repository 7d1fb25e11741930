/*
 * Lists nearby Wi-Fi networks, connects to the one the user picks, and unlocks backup and restore
 * only while the DHCP gateway equals one fixed address, which it then passes on to the backup or
 * restore screen. Each scan-results broadcast rebuilds the list, the connect-menu icon and the
 * button state. A tap either enables a saved network or adds a new one, asking for a password
 * first when the scan shows PSK. Supplicant-state broadcasts then close the progress and password
 * dialogs, drop configs that failed authentication, and trigger a rescan. The click listener, the
 * dialogs and both receivers share the pending, connecting, ignore and selected fields. Location
 * mode decides whether a scan runs or a prompt is shown that opens the location-settings check.
 */
package com.dordero.android.localbackup;

import com.dordero.android.localbackup.WifiNetworkItem;
import app.localbackup.WifiDeviceAdapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.ClearableEditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import prefs.AppPrefs;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

/**
 * The GoogleApiClient callback interfaces exist only to satisfy the client built in
 * requestLocationSettings; their handlers do nothing.
 */
@SuppressLint("NewApi")
public class WifiNetworksListingActivity extends IDriveActivity implements OnClickListener, 
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	WifiManager wifiManager;
	ListView networkList;
	ScanResultsReceiver scanResultsReceiver;
	SupplicantStateReceiver supplicantStateReceiver;
	WifiDeviceAdapter networkAdapter = null;
	/**
	 * Kept index-aligned with networkItems, so a list position from the click listener can be used
	 * directly as an index here. Both lists are replaced on every scan.
	 */
	ArrayList<String> ssids = null;
	ArrayList<WifiNetworkItem> networkItems = null;
	ProgressDialog progressDialog;
	AlertDialog passwordDialog = null;
	Button okButton = null;
	Button cancelButton = null;
	Button backupButton;
	Button restoreButton;
	ClearableEditText passwordField = null;
	/**
	 * A non-empty value means the attempt in progress is for a network with no saved config.
	 * SupplicantStateReceiver picks its branch on this.
	 */
	String pendingSsid = "";
	/**
	 * Id returned by addNetwork for a newly added network, or -1 when there is none. The config is
	 * removed again if authentication fails.
	 */
	int pendingNetworkId = -1;
	/**
	 * Id of the saved network being enabled, or -1. Each tap resets it, and a completed or failed
	 * attempt resets it again.
	 */
	int connectingNetworkId = -1;
	/**
	 * Set in onCreate so that the first broadcast reaching the saved-network branch of
	 * SupplicantStateReceiver is skipped. That branch clears it after every broadcast, so it
	 * suppresses one at most.
	 */
	boolean ignoreStateChanges = false;
	String selectedSsid = "";
	private TextView locationPromptView;
	/**
	 * Dialog ids passed to showDialog and removeDialog. onCreateDialog builds the matching dialog
	 * for each.
	 */
	private static final int SCAN_PROGRESS = 0;
	private static final int PASSWORD_DIALOG = 1;
	private static final int CONNECTING_PROGRESS = 2;
	public static ArrayList<String> recentSsids = new ArrayList<String>(10);
	private String[] locationPermissions = { Manifest.permission.ACCESS_COARSE_LOCATION, 
			Manifest.permission.ACCESS_FINE_LOCATION };
    /**
     * Refreshed from isLocationEnabled in onCreate, onResume and the refresh menu item, and set
     * directly from the result of the location-settings resolution.
     */
    private boolean locationEnabled = false;

	/**
	 * Reads the secure LOCATION_MODE setting. Returns true for any mode other than off, and false
	 * when the setting is missing, because the caught exception leaves turnedOn false.
	 */
	public static boolean isLocationEnabled(Context c) {
		boolean turnedOn = false;
		try {
			int mode = Settings.Secure.getInt(c.getContentResolver(), Settings.Secure.LOCATION_MODE);
			if (mode == Settings.Secure.LOCATION_MODE_OFF) {
				turnedOn = false;
			} else {
				turnedOn = true;
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return turnedOn;
	}

	/**
	 * Connects a throwaway client and checks the settings a high-accuracy request would need.
	 * setAlwaysShow makes the system dialog show even when it otherwise would not. Only
	 * RESOLUTION_REQUIRED acts: it starts that dialog on the given activity, and the answer
	 * arrives in onActivityResult. Every other status is ignored.
	 */
	public void requestLocationSettings(final WifiNetworksListingActivity activity) {
		final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(activity)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		googleApiClient.connect();
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Intervals are in milliseconds: 30 * 1000 = 30000 ms normally, and no faster than 5000
		// ms.
		locationRequest.setInterval(30 * 1000);
		locationRequest.setFastestInterval(5 * 1000);
		LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder()
				.addLocationRequest(locationRequest);
		locationSettingsRequestBuilder.setAlwaysShow(true);
		LocationServices.SettingsApi.checkLocationSettings(googleApiClient, locationSettingsRequestBuilder.build())
				.setResultCallback(new ResultCallback<LocationSettingsResult>() {
			@Override
			public void onResult(LocationSettingsResult locationSettingsResult) {
			  // The client is needed for this one check only, so it is disconnected once the
			  // result arrives.
			  googleApiClient.disconnect();
			  final Status status = locationSettingsResult.getStatus();
			  locationSettingsResult.getLocationSettingsStates();
			  switch (status.getStatusCode()) {
				case CommonStatusCodes.RESOLUTION_REQUIRED:
					try {
						// Request code 1002 must match the case in onActivityResult, or the user's
						// answer is never handled.
						status.startResolutionForResult(activity, 1002);
					} catch (IntentSender.SendIntentException e) {
						//ignore
					}
					break;
				}
			}
		});
	}

	/**
	 * The connection state is not needed, because checkLocationSettings delivers its own result
	 * callback.
	 */
	@Override 
	public void onConnected(Bundle bundle) {
		//ignore
	}

	@Override 
	public void onConnectionSuspended(int cause) {
		//ignore
	}

	@Override 
	public void onConnectionFailed(ConnectionResult connectionResult) {
		//ignore
	}

	 /**
	  * Rebuilds the visible list from the latest scan on each scan-results broadcast.
	  */
	 public class ScanResultsReceiver extends BroadcastReceiver {
		
		 @SuppressLint("NewApi")
		@Override
		public void onReceive(Context c, Intent intent) 
		{
			 try {
				 	boolean secured=false;	
					List<ScanResult> scanResults = wifiManager.getScanResults();
					ssids = new ArrayList<String>();
					networkItems=new ArrayList<WifiNetworkItem>();
					
					for (int i=0; i<scanResults.size(); i++)
					{
						// Results with an empty SSID, such as hidden networks, are never listed.
						if (!scanResults.get(i).SSID.equals(""))
						{
							String ssid = scanResults.get(i).SSID;
							int level=scanResults.get(i).level;
							
							// Only capability strings containing "PSK" mark a network as secured.
							// Any other capability set gets no "secured" label.
							secured=scanResults.get(i).capabilities.contains("PSK");
							
							// Maps the RSSI in dBm onto 4 buckets, giving a rating from 0 to 3.
							int rating = WifiManager.calculateSignalLevel(level, 4);
							
							// getSSID may return the name wrapped in double quotes, so the
							// comparison below accepts both the quoted and the bare form.
							String connectedWifi = wifiManager.getConnectionInfo().getSSID();
							
							// When the connection info has no SSID, this scan result is not added
							// at all.
							if (connectedWifi != null)
							{
								if (connectedWifi.equals("\""+ssid+"\"") || connectedWifi.equals(ssid))
								{
									String connected = getResources().getString(R.string.connected);
									// The connected network goes to index 0 of both lists, which
									// keeps them aligned and shows it first. For example, a scan
									// of A, B (connected), C is listed as B, A, C.
									networkItems.add(0, new WifiNetworkItem(ssid, rating, secured, connected));
									ssids.add(0, ssid);
								}
								else
								{
									String label = "";
									
									if (secured)
										label = getResources().getString(R.string.secured);
									
									networkItems.add(new WifiNetworkItem(ssid, rating, secured, label));
									ssids.add(ssid);
								}
							}
						}
					}
					
					// The scanning dialog from onCreate, refresh or the location result is
					// removed, and a fresh adapter replaces the old list.
					removeDialog(SCAN_PROGRESS);
					networkAdapter = new WifiDeviceAdapter(c, networkItems);
					networkList.setAdapter(networkAdapter); 
					
					// The connection may have changed since the last scan. The buttons are
					// recomputed, and invalidateOptionsMenu makes onCreateOptionsMenu rerun its
					// gateway check.
					updateConnectionButtons();
					invalidateOptionsMenu();	
					
			 }
			 catch(Exception e)
			 {}
		}
	}
	
	public class SupplicantStateReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context c, Intent intent) 
		{

			SupplicantState substate = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
			
			// Defaults to -1 when the broadcast carries no error extra, so only an explicit
			// ERROR_AUTHENTICATING takes the failure branches.
			int supl_err=intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
			
			String connectedWifi = wifiManager.getConnectionInfo().getSSID();
			
			Log.e("supl_error",supl_err+" substate::"+substate+"connectedWifi::"+connectedWifi);
				
			// pendingSsid is set only when a network not yet saved is chosen, and cleared when a
			// saved one is chosen.
			if (!pendingSsid.equals(""))
			{
				// A wrong password for a new network: the added config is removed and the id
				// cleared, so the next OK adds a fresh config. The password dialog is then shown
				// again with an empty field.
				if (supl_err == WifiManager.ERROR_AUTHENTICATING)
				{
					wifiManager.removeNetwork(pendingNetworkId);
					pendingNetworkId=-1;
					
					if(passwordField!=null)
					{
						passwordField.setText("");
					}

					removeDialog(CONNECTING_PROGRESS);
					showDialog(PASSWORD_DIALOG);
						
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
					invalidateOptionsMenu();	
					wifiManager.startScan();
				}
				else if (substate.equals(SupplicantState.COMPLETED))
				{
					removeDialog(CONNECTING_PROGRESS);
					removeDialog(PASSWORD_DIALOG);
					
					pendingNetworkId=-1;
					
					invalidateOptionsMenu();	
					wifiManager.startScan();
				}
				else if (substate.equals(SupplicantState.DISCONNECTED))
				{
					// A disconnect only hides the progress dialog; the pending id is kept.
					removeDialog(CONNECTING_PROGRESS);
				}
			}
			else
			{
				if (!ignoreStateChanges)
				{
					if (substate.equals(SupplicantState.COMPLETED))
					{
						removeDialog(CONNECTING_PROGRESS);
						removeDialog(PASSWORD_DIALOG);
					}
					else if (supl_err == WifiManager.ERROR_AUTHENTICATING)
					{
						// Authentication failed for a saved network, so its stored config is
						// removed. The toast appears only when a saved-network attempt was being
						// tracked, that is, when the id is not -1.
						wifiManager.removeNetwork(connectingNetworkId);
						removeDialog(CONNECTING_PROGRESS);
						
						if (connectingNetworkId != -1)
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
					}
					else if (substate.equals(SupplicantState.DISCONNECTED))
					{
						removeDialog(CONNECTING_PROGRESS);
					}
		
					// only a finished connection attempt resets the state and rescans
					if (substate.equals(SupplicantState.COMPLETED) || supl_err == WifiManager.ERROR_AUTHENTICATING)
					{
						connectingNetworkId = -1;
						invalidateOptionsMenu();
						wifiManager.startScan();
					}
				}
				
				// Cleared on every broadcast in this branch, whether or not it was ignored.
				ignoreStateChanges = false;
			}
		}
	}
	
	 /**
	  * Handles a tap on a list row. A network that is already connected only gets a toast.
	  * Otherwise the listener enables a saved config, adds an open network directly, or asks for a
	  * password for a PSK network.
	  */
	 final OnItemClickListener networkClickListener = new OnItemClickListener() {
		  @Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
		    {
			  // Cleared first, so an earlier attempt's id cannot be removed or reported by
			  // SupplicantStateReceiver for this tap.
			  connectingNetworkId = -1;
			    
				WifiInfo wifiInfo= wifiManager.getConnectionInfo();
						
				String currentlyConnectedDevice=wifiInfo.getSSID();
				
				// A null SSID is treated as empty, so the equals checks below cannot throw.
				if(currentlyConnectedDevice==null) currentlyConnectedDevice="";
				
				String checkSSID= "\""+ssids.get(pos)+"\"";
				
				int ipAddress = wifiInfo.getIpAddress();
				
			    String ip = String.format("%d.%d.%d.%d",  
			      (ipAddress & 0xff),  
			      (ipAddress >> 8 & 0xff),  
			      (ipAddress >> 16 & 0xff),  
			      (ipAddress >> 24 & 0xff));
				
				//if the current ssid is equal to selected one then we will show already conected toast.
				if(currentlyConnectedDevice.equals(checkSSID) || currentlyConnectedDevice.equals(ssids.get(pos))){
					
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.already_connected_to)+ssids.get(pos), Toast.LENGTH_SHORT).show();
				}
				else {
					
		    	int networkId=-1;
		    	boolean configuredNetwork=false;
		    	boolean passwordRequired=true;

		    	List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

		    	
		    	// With no configured-network list available, the tap does nothing and no dialog is
		    	// shown.
		    	if (configuredNetworks == null)
		    		return;
		    		
		    	Iterator<WifiConfiguration> i = configuredNetworks.iterator();

		    	// The first saved config whose SSID matches in quoted or bare form is used.
		    	while(i.hasNext())
		    	{
		    		WifiConfiguration config = i.next();
		    		
		    		if (config.SSID != null && (config.SSID.equals("\""+ssids.get(pos)+"\"") || config.SSID.equals(ssids.get(pos))))
		    		{
		    			configuredNetwork = true;
		    			networkId = config.networkId;
		    			break;
		    		}
		    	}
		    	
		    	// passwordRequired starts true and is cleared only when the first scan result with
		    	// this SSID lacks PSK. If no result matches, a password is still asked for.
		    	List<ScanResult> scanResults = wifiManager.getScanResults();
		    	
		    	if (scanResults != null)
		    	{
			    	for (int i2=0; i2 < scanResults.size(); i2++)
		    		{
		    			if (scanResults.get(i2).SSID != null && scanResults.get(i2).SSID.equals(ssids.get(pos)))
		    			{
		    					if (!scanResults.get(i2).capabilities.contains("PSK"))
		    						passwordRequired = false;
		    					break;
		    			}
		    		}
		    	}
		    	
		    	// Saved network: clearing pendingSsid sends later supplicant broadcasts to the
		    	// saved-network branch. enableNetwork with true also disables the other networks.
		    	// If it returns false, the progress dialog is removed straight away.
		    	if (configuredNetwork)
		    	{
		    		pendingSsid = "";
		    		selectedSsid=ssids.get(pos);
		    		connectingNetworkId = networkId;
		    		boolean ret = wifiManager.enableNetwork(networkId, true);
		    		showDialog(CONNECTING_PROGRESS);
		    		
		    		if(ret){
		    	        Log.e("enabled to", ssids.get(pos));
		    	    }
		    		else {
		    			removeDialog(CONNECTING_PROGRESS);
		    		}
		    	 
		    	}
		    	else
		    	{
		    		// New network: setting pendingSsid sends supplicant broadcasts to the
		    		// new-network branch. selectedSsid becomes the password dialog's title and the
		    		// SSID used by submitPassword.
		    		pendingSsid = ssids.get(pos);
		    		selectedSsid=ssids.get(pos);
		    		
		    		if (passwordRequired)
		    		{
		    			showDialog(PASSWORD_DIALOG);
		    		}
		    		else
		    		{
		    			// An open network is added with key management NONE and a quoted SSID.
		    			// addNetwork returns -1 when it refuses the config.
		    			WifiConfiguration config = new WifiConfiguration();
		    			config.SSID = "\"" + selectedSsid + "\"";
		    			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		    			pendingNetworkId = wifiManager.addNetwork(config);
		    			
		    			if (pendingNetworkId != -1)
		    			{
		    				wifiManager.enableNetwork(pendingNetworkId, true);
		    			}
		    			else
		    			{
		    				removeDialog(CONNECTING_PROGRESS);
		    				Toast.makeText(getApplicationContext(), getResources().getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
		    			}
		    		}
		    	}
		    }
		}
	};
	
	/**
	 * Runs from the password dialog's OK after the connecting dialog has been shown. It hides the
	 * keyboard and adds a PSK config for selectedSsid, quoting both values; for example, a typed
	 * abc is stored as "abc" with the quotes. On success the outcome arrives through
	 * SupplicantStateReceiver. On -1 the field is cleared, the progress dialog removed and a toast
	 * shown, while the password dialog stays open for a retry.
	 */
	public void submitPassword()
	{
		 InputMethodManager imm = (InputMethodManager)passwordField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		 imm.hideSoftInputFromWindow(passwordField.getApplicationWindowToken(), 0);
		
		String wifipassword = passwordField.getText().toString(); 	
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + selectedSsid + "\"";
		config.preSharedKey = "\"" + wifipassword + "\"";
		
		pendingNetworkId = wifiManager.addNetwork(config);
		
		if (pendingNetworkId != -1)
		{
			
			wifiManager.enableNetwork(pendingNetworkId, true);
		}
		else
		{
			
			passwordField.setText("");
			
			removeDialog(CONNECTING_PROGRESS);
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
		}
	}

	final OnClickListener noOpClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Converts the DHCP gateway int into dotted form with Formatter.formatIpAddress. Backup and
	 * restore are enabled only when it equals one fixed address. In that case two failure flags
	 * are cleared in the app preferences and notification 1121 is cancelled. Otherwise both
	 * buttons are disabled and the editor is committed with no changes.
	 */
	public void updateConnectionButtons()
	{	
		DhcpInfo d = wifiManager.getDhcpInfo();
	
		String gatewayAddress = Formatter.formatIpAddress(d.gateway);
	
		final SharedPreferences.Editor editor = AppPrefs.getPreferences().edit();
		if (gatewayAddress.equals("10.10.10.254")) {
			backupButton.setEnabled(true);
			restoreButton.setEnabled(true);
	
			editor.putBoolean("driveConnectionFailed", false);
			editor.putBoolean("driveAuthenticationFailed", false);
			editor.commit();
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(1121);
		} else {
			backupButton.setEnabled(false);
			restoreButton.setEnabled(false);
	
			editor.commit();
		}
	}

	/**
	 * Handles the answer to the location dialog started with 1002. On OK the prompt is hidden and
	 * a scan starts with its progress dialog. On cancel the prompt returns and the adapter is
	 * emptied, so no stale networks stay listed.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Check for the integer request code originally supplied to startResolutionForResult().
			case 1002: //Location setting
				switch (resultCode) {
					case RESULT_OK:
						locationPromptView.setVisibility(View.GONE);
						locationEnabled = true;
						wifiManager.startScan();
						showDialog(SCAN_PROGRESS);
						break;
					case RESULT_CANCELED:
						locationPromptView.setVisibility(View.VISIBLE);
						locationEnabled = false;
						networkAdapter.clear();
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Dispatches the restore and backup buttons and the location prompt text, which starts the
	 * location-settings check.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.id_restore) {
			startRestore();
		} else if (viewId == R.id.id_backup) {
			startBackup();
		} else if (viewId == R.id.turn_on_location) {
			requestLocationSettings(this);
		}
	}
	
	 /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The views and listeners are set up before the receivers, because the receivers write to
		// the list and to the buttons.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifideviceslisting);
		getSupportActionBar().setTitle(R.string.local_backup);
		getSupportActionBar().setHomeAsUpIndicator(android.R.color.transparent);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		networkList = (ListView) findViewById(R.id.wifilist);
		networkList.setOnItemClickListener(networkClickListener);
		
		backupButton = (Button) findViewById(R.id.id_backup);
		locationPromptView = (TextView) findViewById(R.id.turn_on_location);
		locationPromptView.setOnClickListener(this);
		locationPromptView.setVisibility(View.GONE);
		backupButton.setOnClickListener(this);
		
		restoreButton = (Button) findViewById(R.id.id_restore);
		
		restoreButton.setOnClickListener(this);

		// Both buttons stay disabled until the first scan result runs updateConnectionButtons.
		backupButton.setEnabled(false);
		restoreButton.setEnabled(false);

	
		ssids = new ArrayList<String>();
		networkItems = new ArrayList<WifiNetworkItem>();
		scanResultsReceiver = new ScanResultsReceiver();
		supplicantStateReceiver = new SupplicantStateReceiver();
	
		// Set before the supplicant receiver is registered, so that the first state broadcast for
		// the saved-network branch is ignored.
		ignoreStateChanges = true;
		registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		
		registerReceiver(supplicantStateReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The scan and its progress dialog start whatever the location mode is; only the prompt
		// below depends on it.
		wifiManager.startScan();
		showDialog(SCAN_PROGRESS);

		// The assignment stores the current mode in locationEnabled and tests it in the same step.
		if ((locationEnabled = isLocationEnabled(this))) {
			locationPromptView.setVisibility(View.GONE);
		} else {
			locationPromptView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * showDialog reuses the dialog built here for an id until removeDialog is called for it. That
	 * is why the rest of the activity uses removeDialog: the next showDialog builds a fresh
	 * dialog, so the password dialog's title is the current selectedSsid.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		
		switch (id) 
		{
			case SCAN_PROGRESS:
			{	 
				// Both progress cases write the same progressDialog field, so it holds whichever
				// progress dialog was built last.
				progressDialog = new ProgressDialog(this);
				 progressDialog.setCancelable(false);
				 progressDialog.setCanceledOnTouchOutside(false);
				 progressDialog.setMessage(getResources().getString(R.string.scanning));
                return progressDialog;
            }
            case PASSWORD_DIALOG:
            {
            	passwordDialog= new AlertDialog.Builder(this).create();
        		OnClickListener okClickListener = new OnClickListener(){
   				  public void onClick(View v) 
        	    	{
        	    		// The connecting dialog is shown before submitPassword, so its failure
        	    		// path and the receiver have a dialog to remove.
        	    		showDialog(CONNECTING_PROGRESS);
        	    		submitPassword();
        	    		
        	    	}
        		};
        		
        		OnClickListener cancelClickListener = new OnClickListener(){
  				  public void onClick(View v) 
       	    	{
       	    		removeDialog(PASSWORD_DIALOG);
       	    	}
        		};
        		
        		passwordDialog.setCanceledOnTouchOutside(false);
        		// Back can dismiss the password dialog, but a touch outside it cannot.
        		passwordDialog.setCancelable(true);

        		passwordDialog.setTitle(selectedSsid);
    			LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			View layout = inflater.inflate(R.layout.enterwifinetworkpassword, (ViewGroup) findViewById(R.id.wifipasswordlayout));

    			// passwordField points at the field of the newest password dialog; the receiver
    			// and submitPassword read it.
    			passwordField = (ClearableEditText)layout.findViewById(R.id.wifipassword);
        		okButton = (Button)layout.findViewById(R.id.id_but_ok);
        		cancelButton = (Button)layout.findViewById(R.id.id_but_cancel);
        		okButton.setOnClickListener(okClickListener);
        		cancelButton.setOnClickListener(cancelClickListener);

        		passwordDialog.setView(layout,0,0,0,0);
        		passwordDialog.setInverseBackgroundForced(true);
        		// The keyboard stays hidden when the dialog opens, until the user taps the field.
        		passwordDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        		return passwordDialog;
            }
            case CONNECTING_PROGRESS:
            {
            	 progressDialog = new ProgressDialog(this);
            	 progressDialog.setCancelable(false);
       		     progressDialog.setCanceledOnTouchOutside(false);
       		     progressDialog.setMessage(getResources().getString(R.string.authenticating));
       		 return progressDialog;
           }
           default:
            return super.onCreateDialog(id);
        }
    }
	
	/**
	 * The connect-to-internet item is enabled, with the white icon, only when an SSID is present,
	 * is not empty or "0x", and the gateway equals the same fixed address used in
	 * updateConnectionButtons. The receivers call invalidateOptionsMenu, which reruns this check.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 
		 getMenuInflater().inflate(R.menu.wifi_devicelisting_refresh, menu);

		 MenuItem refresh = menu.findItem(R.id.id_wifi_connecttointernet);
		 
	    
	     WifiInfo wInfo = wifiManager.getConnectionInfo();
	     String currentSsid=wInfo.getSSID();
	     boolean enableGoogleBtn=true;
	     
	     if(currentSsid!=null&&!currentSsid.equals("")&&!currentSsid.equals("0x")){
	    	 
	    	 String gatewayAddress = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
	    	 
	    	  if(gatewayAddress !=null && gatewayAddress.equals("10.10.10.254")){
	    		  	enableGoogleBtn=true;
	    	  }
	    	  else {
	    		  enableGoogleBtn=false;
	    	  }
	     }
	     else{
	    	 enableGoogleBtn=false;
	     } 
	     
	     if(enableGoogleBtn){
	    	 refresh.setIcon(R.drawable.wifi_enable_white);
	    	 refresh.setEnabled(true);
	     }  
	     else {
	    	 refresh.setIcon(R.drawable.wifi_disable);
	    	 refresh.setEnabled(false);
	     }
	    
	     return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Both receivers were registered in onCreate, so they are unregistered here when the
		// activity is destroyed.
		super.onDestroy();

		if (scanResultsReceiver != null)
			unregisterReceiver(scanResultsReceiver);

		if (supplicantStateReceiver != null)
			unregisterReceiver(supplicantStateReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		
		try
		{
		super.onKeyDown(keyCode, msg);

		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_HOME) {
			// isBackPressed is set for both the back and the home key codes.
			isBackPressed = true;
		}

		
		return super.onKeyDown(keyCode, msg);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// If key handling throws, the event is reported as consumed.
			return true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	int itemId = item.getItemId();
	// Respond to the action bar's Up/Home button
	if (itemId == android.R.id.home)
	{
		// Up simply finishes the activity.
		finish();
	}
	else if (itemId == R.id.id_wifirefresh) {
			// Refresh checks the location mode again. It scans only when location is on, and
			// otherwise empties the list and shows the prompt.
			if ((locationEnabled = isLocationEnabled(this))) {
				locationPromptView.setVisibility(View.GONE);
				wifiManager.startScan();
				showDialog(SCAN_PROGRESS);
			} else {
				networkAdapter.clear();
				locationPromptView.setVisibility(View.VISIBLE);
			}
	}
	else if (itemId == R.id.id_wifi_connecttointernet) {
			try {
					String currentSsid=wifiManager.getConnectionInfo().getSSID();
				if(!currentSsid.equals("")) {
                	final String gatewayAddress = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + gatewayAddress + "/"));
					startActivity(intent);
				}
			} catch (ActivityNotFoundException activityNotFound) {
				Toast.makeText(this, getResources().getString(R.string.please_install_webbrowser), Toast.LENGTH_LONG).show();
				activityNotFound.printStackTrace();
			}
	}
	// The superclass result is returned for every item, including those handled above.
	return super.onOptionsItemSelected(item);
	}
	
	 @Override
		public boolean onPrepareOptionsMenu(Menu menu) 
	 	{
		return super.onPrepareOptionsMenu(menu);
	}

	 @Override
		protected void onRestoreInstanceState(Bundle savedInstanceState)
		{			
			super.onRestoreInstanceState(savedInstanceState);
		}
		
		
		@Override
		protected void onResume()
		{ 
			
			super.onResume();
			// Checked again on each resume, so returning from the system settings updates the
			// prompt's visibility.
			if ((locationEnabled = isLocationEnabled(this))) {
				locationPromptView.setVisibility(View.GONE);
			} else {
				locationPromptView.setVisibility(View.VISIBLE);
			}
		}
		

	    @Override
	    protected void onSaveInstanceState(Bundle outState) 
	    {
	    	super.onSaveInstanceState(outState);
		}
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
		}
		
	/**
	 * Sends the current gateway address as the "ipaddress" extra to the backup screen and
	 * finishes, so back does not return here.
	 */
	public void startBackup()
	{
		final DhcpInfo d = wifiManager.getDhcpInfo();
		final String gatewayAddress = Formatter.formatIpAddress(d.gateway);
		final Intent i = new Intent(this, LocalBackupallActivtiy.class);
		i.putExtra("ipaddress", gatewayAddress);
		startActivity(i);
		finish();
	}

	/**
	 * Does the same as startBackup for the restore screen, but reads the gateway and starts the
	 * activity from a new thread.
	 */
	public void startRestore()
	{

		final Runnable r = new Runnable()
		{
			public void run()
			{
				final DhcpInfo d = wifiManager.getDhcpInfo();
				final String gatewayAddress = Formatter.formatIpAddress(d.gateway);
				final Intent i = new Intent(WifiNetworksListingActivity.this, WifiDriveListingActivity.class);
				i.putExtra("ipaddress", gatewayAddress);
				startActivity(i);
				finish();
			}
		};
		final Thread t = new Thread(r);

		t.start();
	 }
	
	}
