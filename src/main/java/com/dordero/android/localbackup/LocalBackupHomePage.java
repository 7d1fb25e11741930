/*
 * Shows the local-backup home screen and tracks whether the phone is on the backup device's Wi-Fi
 * network, switching the views between a connected state and a not-connected state. The state is
 * chosen once in onCreate. After that, WifiStateChangedReceiver updates it; the receiver is
 * registered in onCreate and unregistered in onDestroy. Taps on backup, restore and connect go
 * through onClick, which checks Wi-Fi and the DHCP gateway and routes through the
 * location-permission dispatcher before opening the backup, drive-listing or network-listing
 * screen. onRequestPermissionsResult uses two shared flags to choose between passing the result to
 * the dispatcher and showing a dialog that leads to app settings.
 */
package com.dordero.android.localbackup;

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
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.dordero.android.idriveonline.util.Utility;

import permissions.dispatcher.PermissionUtils;

/**
 * Acts as the single click listener for the backup row, the restore row, the info icon and the
 * connect-from-settings text, so every tap arrives at the one onClick switch.
 */
public class LocalBackupHomePage extends IDriveActivity implements
        View.OnClickListener {

    /**
     * Tappable rows for restore and backup, looked up in onCreate; both route their clicks to this
     * activity.
     */
    RelativeLayout local_access_resore = null;
    RelativeLayout local_Backup = null;
    /**
     * Created and registered in onCreate, then unregistered in onDestroy. While the screen exists,
     * it rewrites the same views that onCreate set up.
     */
    WifiStateChangedReceiver wifiStateChangedReciever;
    private ImageView localBackup_infoIcon = null;
    /**
     * Holds the connected network's name after the below_local_backup_text string. It is visible
     * only in the connected state and INVISIBLE otherwise, so it keeps its space in the layout.
     */
    private TextView textLocalWifiView = null;
    private RelativeLayout deviceInfoLayout = null;
    /**
     * no_devices, connect_fromsettings and alertIcon are shown together in the not-connected state
     * and hidden together in the connected state. connect_fromsettings is also made clickable only
     * while it is visible.
     */
    private TextView no_devices = null;
    private TextView connect_fromsettings = null;
    private ImageView alertIcon=null;
    private RelativeLayout localbackup_drive_layout=null;
    /**
     * Built once in onCreate and reused by showSnackBar, which refills its content each time.
     * onDestroy dismisses it if it is still showing.
     */
    private Dialog dialogForOpenSettings=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, this.getClass().getName());
        setContentView(R.layout.localbackuphomepage);
        // A span over the title's full length makes the action-bar title draw in black on the
        // light background set just after.
        Spannable title = new SpannableString(getResources().getString(
                R.string.local_backup));
        title.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(),
                android.text.Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor("#dce1e5")));
        getSupportActionBar().setIcon(android.R.color.transparent);
        // Turns on the up arrow. Its android.R.id.home selection is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        local_Backup = (RelativeLayout) findViewById(R.id.rl_local_backup);
        local_Backup.setOnClickListener(this);
        local_access_resore = (RelativeLayout) findViewById(R.id.rl_local_access_restore);
        local_access_resore.setOnClickListener(this);
        localBackup_infoIcon = (ImageView) findViewById(R.id.im_info_icon);
        localBackup_infoIcon.setOnClickListener(this);
        localbackup_drive_layout=(RelativeLayout)findViewById(R.id.rl_local_backup_icon);
        deviceInfoLayout=(RelativeLayout)findViewById(R.id.device_info);
        no_devices=(TextView)findViewById(R.id.no_devices);
        connect_fromsettings=(TextView)findViewById(R.id.connect_fromsettings);
        connect_fromsettings.setOnClickListener(this);
        alertIcon=(ImageView)findViewById(R.id.alertIcon);
        textLocalWifiView=(TextView)findViewById(R.id.backup_text);
        // View widths and heights are zero until layout has run, so the alert icon is positioned
        // from a global-layout callback rather than directly in onCreate.
        localbackup_drive_layout.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width=localbackup_drive_layout.getWidth();
                int height=localbackup_drive_layout.getHeight();
                int alertwidth=alertIcon.getWidth();
                // Fresh LayoutParams replace whatever rules the XML gave alertIcon, so only the
                // two margins below place it within its parent.
                RelativeLayout.LayoutParams layout_Description = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The icon's centre is placed at the horizontal middle and on the bottom edge of
                // the drive layout. Example: width 200, height 150 and icon width 40 give
                // leftMargin 100-20=80 and topMargin 150-20=130. The icon width is used for both
                // offsets.
                layout_Description.leftMargin = (width/2)-(alertwidth/2);
                layout_Description.topMargin =height-(alertwidth/2);
                alertIcon.setLayoutParams(layout_Description);
                // removeOnGlobalLayoutListener exists only from API 16. On older releases the
                // listener stays attached and repositions the icon on every layout pass.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    localbackup_drive_layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        // Picks the initial view state from the UtilityLocalBackupAll connection check. The
        // receiver later applies the same two view setups when the network changes.
        if(UtilityLocalBackupAll.isDeviceConnectedtoIDrivewifi(getApplicationContext())){
            String wifiName = UtilityLocalBackupAll.getWIFIDeviceName(getApplicationContext());
            // The displayed text is the resource string, a space, then the network name returned
            // by getWIFIDeviceName.
            textLocalWifiView.setText(getApplicationContext().getResources().getText(R.string.below_local_backup_text) + " "
                    + wifiName);
            textLocalWifiView.setVisibility(View.VISIBLE);
            no_devices.setVisibility(View.INVISIBLE);
            connect_fromsettings.setVisibility(View.INVISIBLE);
            connect_fromsettings.setClickable(false);
            alertIcon.setVisibility(View.GONE);
            deviceInfoLayout.setBackgroundColor(getResources().getColor(R.color.access_restore));
        }else {
           textLocalWifiView.setVisibility(View.INVISIBLE);
            no_devices.setVisibility(View.VISIBLE);
            connect_fromsettings.setVisibility(View.VISIBLE);
            connect_fromsettings.setClickable(true);
            alertIcon.setVisibility(View.VISIBLE);
            deviceInfoLayout.setBackgroundColor(getResources().getColor(R.color.device_notconnected_bg));
        }
        // Registered on the application context for NETWORK_STATE_CHANGED_ACTION. onDestroy must
        // unregister it from that same context.
        wifiStateChangedReciever = new WifiStateChangedReceiver();
        if (wifiStateChangedReciever != null) {
            getApplicationContext().registerReceiver(wifiStateChangedReciever,
                    new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
        // Created empty here. showSnackBar sets its layout and texts when it is first needed.
        dialogForOpenSettings = new Dialog(this);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the screen. The item is still passed to super, and super's result
        // is returned.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Fetched from the application context on every click. All three click cases below start
        // by asking whether Wi-Fi is enabled.
        WifiManager wifimanager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        switch (v.getId()) {

            case R.id.rl_local_backup:
                // Backup: with Wi-Fi off, only a toast appears and the views switch to the
                // not-connected state. With Wi-Fi on, the DHCP gateway decides the path.
                if(wifimanager.isWifiEnabled()){
                    // DhcpInfo holds the gateway as an int. Formatter.formatIpAddress turns it
                    // into dotted text, so the test below is a plain string comparison against one
                    // fixed address.
                    String ipaddress = Formatter.formatIpAddress(wifimanager.getDhcpInfo().gateway);
                    // A matching gateway calls onClickLocalBackup directly, without any
                    // location-permission check. Any other gateway goes through the permissions
                    // dispatcher.
                    if(ipaddress.equals("10.10.10.254")){
                        onClickLocalBackup();
                    }else {
                        // Every branch ends in the same dispatcher call; they differ only in the
                        // flags they leave for onRequestPermissionsResult. The else branch is
                        // reached when the rationale answer and firstTimePermissionDeny disagree.
                        // There it clears firstTimePermissionDeny and sets
                        // isNeverAskAgainPermission.
                        if (!PermissionUtils.hasSelfPermissions(this, locationPermission)) {
                            // A rationale is due and an earlier denial is recorded, so the flags
                            // are left as they are and the request is made again.
                            if(PermissionUtils.shouldShowRequestPermissionRationale(this, locationPermission) && firstTimePermissionDeny){
                                LocalBackupHomePagePermissionsDispatcher.onClickLocalBackupWithCheck(this);
                            }else if(!PermissionUtils.shouldShowRequestPermissionRationale(this, locationPermission) && !firstTimePermissionDeny){
                                firstTimePermissionDeny =false;
                                LocalBackupHomePagePermissionsDispatcher.onClickLocalBackupWithCheck(this);
                            }else{
                                firstTimePermissionDeny =false;
                                isNeverAskAgainPermission =true;
                                LocalBackupHomePagePermissionsDispatcher.onClickLocalBackupWithCheck(this);
                            }
                        }else {
                            LocalBackupHomePagePermissionsDispatcher.onClickLocalBackupWithCheck(this);
                        }
                    }
                }else {
                    // The not-connected state is applied even if the receiver last showed the
                    // connected state, because Wi-Fi is now off.
                    Toast.makeText(
                            getApplicationContext(),
                            getApplicationContext().getResources().getText(
                                    R.string.local_backup_enable_wifi),
                            Toast.LENGTH_SHORT).show();
                    textLocalWifiView.setVisibility(View.INVISIBLE);
                    no_devices.setVisibility(View.VISIBLE);
                    connect_fromsettings.setVisibility(View.VISIBLE);
                    connect_fromsettings.setClickable(true);
                    alertIcon.setVisibility(View.VISIBLE);
                    deviceInfoLayout.setBackgroundColor(getResources().getColor(R.color.device_notconnected_bg));
                }
                break;
            // Online, help goes through showInfoURL. Offline, a bundled HTML asset opens in
            // MyWebView, but only for en, es, fr and de; any other phone language leads to nothing
            // happening.
            case R.id.im_info_icon:
                if(Utility.isOnline(getApplicationContext()))
                    showInfoURL();
                else {
                    if(Utility.getLanguageInPhone(getApplicationContext()).equalsIgnoreCase("en")){
                        goToWebView("file:///android_asset/" + "local-backup.html");
                    }else if(Utility.getLanguageInPhone(getApplicationContext()).equalsIgnoreCase("es")){
                        goToWebView("file:///android_asset/" + "local-backup-es.html");
                    }else if(Utility.getLanguageInPhone(getApplicationContext()).equalsIgnoreCase("fr")){
                        goToWebView("file:///android_asset/" + "local-backup-french.htm");
                    }else if(Utility.getLanguageInPhone(getApplicationContext()).equalsIgnoreCase("de")){
                        goToWebView("file:///android_asset/" + "local-backup-german.htm");
                    }
                }
                break;
            // Restore follows the same Wi-Fi, gateway and permission path as backup, but its
            // target is callLocalRestore.
            case R.id.rl_local_access_restore:
                if(wifimanager.isWifiEnabled()){
                    String ipaddress = Formatter.formatIpAddress(wifimanager.getDhcpInfo().gateway);
                    if(ipaddress.equals("10.10.10.254")){
                        callLocalRestore();
                    }else {
                        if (!PermissionUtils.hasSelfPermissions(this, locationPermission)) {
                            if(PermissionUtils.shouldShowRequestPermissionRationale(this, locationPermission) && firstTimePermissionDeny){
                                LocalBackupHomePagePermissionsDispatcher.callLocalRestoreWithCheck(this);
                            }else if(!PermissionUtils.shouldShowRequestPermissionRationale(this, locationPermission) && !firstTimePermissionDeny){
                                firstTimePermissionDeny =false;
                                LocalBackupHomePagePermissionsDispatcher.callLocalRestoreWithCheck(this);
                            }else{
                                firstTimePermissionDeny =false;
                                isNeverAskAgainPermission =true;
                                LocalBackupHomePagePermissionsDispatcher.callLocalRestoreWithCheck(this);
                            }
                        }else {
                            LocalBackupHomePagePermissionsDispatcher.callLocalRestoreWithCheck(this);
                        }
                    }
                }else {
                    Toast.makeText(
                            getApplicationContext(),
                            getApplicationContext().getResources().getText(
                                    R.string.local_backup_enable_wifi),
                            Toast.LENGTH_SHORT).show();
                    textLocalWifiView.setVisibility(View.INVISIBLE);
                    no_devices.setVisibility(View.VISIBLE);
                    connect_fromsettings.setVisibility(View.VISIBLE);
                    connect_fromsettings.setClickable(true);
                    alertIcon.setVisibility(View.VISIBLE);
                    deviceInfoLayout.setBackgroundColor(getResources().getColor(R.color.device_notconnected_bg));
                }
                break;
            // Connect-from-settings has no gateway test. With Wi-Fi on, it always goes through the
            // permission dispatcher. With Wi-Fi off, it only shows the toast and leaves the views
            // unchanged.
            case R.id.connect_fromsettings:
                if(wifimanager.isWifiEnabled()){
                    if (!PermissionUtils.hasSelfPermissions(this, locationPermission)) {
                        if(PermissionUtils.shouldShowRequestPermissionRationale(this, locationPermission) && firstTimePermissionDeny){
                            LocalBackupHomePagePermissionsDispatcher.callConnectfromSettingsWithCheck(this);
                        }else if(!PermissionUtils.shouldShowRequestPermissionRationale(this, locationPermission) && !firstTimePermissionDeny){
                            firstTimePermissionDeny =false;
                            LocalBackupHomePagePermissionsDispatcher.callConnectfromSettingsWithCheck(this);
                        }else {
                            firstTimePermissionDeny = false;
                            isNeverAskAgainPermission = true;
                            LocalBackupHomePagePermissionsDispatcher.callConnectfromSettingsWithCheck(this);
                        }
                    }else {
                        LocalBackupHomePagePermissionsDispatcher.callConnectfromSettingsWithCheck(this);
                    }
                }else {
                    Toast.makeText(
                            getApplicationContext(),
                            getApplicationContext().getResources().getText(
                                    R.string.local_backup_enable_wifi),
                            Toast.LENGTH_SHORT).show();
                }

                break;



            default:
                break;
        }
    }

    /**
     * Hands the page address to MyWebView under the "link" extra.
     */
    private void goToWebView(String link) {
        Intent myIntent = new Intent(LocalBackupHomePage.this,
                MyWebView.class);
        myIntent.putExtra("link", link);
        startActivity(myIntent);
    }

    /**
     * to_show starts at the English page, so languages other than the four listed fall back to it.
     * When offline, a toast is shown and the method returns before any intent is built.
     */
    public void showInfoURL() {
        String to_show = "https://www.cloudvault.example/android-help-wifi/local-backup";
        if (Utility.isOnline(getApplicationContext())){
            if(Utility.getLanguageInPhone(getApplicationContext()).equalsIgnoreCase("en"))
                to_show = "https://www.cloudvault.example/android-help-wifi/local-backup";
            else if(Utility.getLanguageInPhone(getApplicationContext()).equalsIgnoreCase("es"))
                to_show = "https://www.cloudvault.example/spanish/android-help/local-backup";
            else if(Utility.getLanguageInPhone(getApplicationContext()).equalsIgnoreCase("fr"))
                to_show = "https://www.cloudvault.example/french/android-help/local-backup";
            else if(Utility.getLanguageInPhone(getApplicationContext()).equalsIgnoreCase("de"))
                to_show = "https://www.cloudvault.example/german/android-help/local-backup";

        }else {
            Toast.makeText(
                    getApplicationContext(),
                    Utility.getNoInternetErrorMessage(getApplicationContext()),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // An ACTION_VIEW intent with an https URI lets the system pick an app, usually a browser,
        // to open the page. It is started with request code 0.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse(to_show));
        startActivityForResult(intent, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets isBackPressed before finishing; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isBackPressed = true;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the same application context used in onCreate. A still-showing dialog
        // is dismissed so no window outlives the activity. Any exception in these steps is caught
        // and printed.
        try {
            if (wifiStateChangedReciever != null) {
                getApplicationContext().unregisterReceiver(wifiStateChangedReciever);
            }
            if (dialogForOpenSettings != null && dialogForOpenSettings.isShowing()) {
                dialogForOpenSettings.dismiss();
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-static inner class, so it reads and changes the activity's view fields directly.
     * Registered without a handler, it runs onReceive on the main thread, where touching views is
     * allowed.
     */
    public class WifiStateChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // NETWORK_STATE_CHANGED_ACTION broadcasts carry the network's NetworkInfo under
            // EXTRA_NETWORK_INFO.
            NetworkInfo info = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            android.net.NetworkInfo.State state = info.getState();
            // CONNECTING is ignored, so the views keep their previous state until CONNECTED or a
            // disconnect state arrives.
            if (android.net.NetworkInfo.State.CONNECTING.equals(state)) {
                // Do nothing
            } else if (android.net.NetworkInfo.State.CONNECTED.equals(state)) {

                // Being CONNECTED is not enough on its own. Only a network that passes the
                // UtilityLocalBackupAll check gets the connected state; any other network gets the
                // not-connected state.
                if (UtilityLocalBackupAll.isDeviceConnectedtoIDrivewifi(getApplicationContext())) {
                    String wifiName = UtilityLocalBackupAll.getWIFIDeviceName(getApplicationContext());
                    textLocalWifiView.setText(getApplicationContext().getResources().getText(R.string.below_local_backup_text) + " "
                            + wifiName);
                    textLocalWifiView.setVisibility(View.VISIBLE);
                    no_devices.setVisibility(View.INVISIBLE);
                    connect_fromsettings.setVisibility(View.INVISIBLE);
                    connect_fromsettings.setClickable(false);
                    alertIcon.setVisibility(View.GONE);
                    deviceInfoLayout.setBackgroundColor(getResources().getColor(R.color.access_restore));
                } else {
                    textLocalWifiView.setVisibility(View.INVISIBLE);
                    no_devices.setVisibility(View.VISIBLE);
                    connect_fromsettings.setVisibility(View.VISIBLE);
                    connect_fromsettings.setClickable(true);
                    alertIcon.setVisibility(View.VISIBLE);
                    deviceInfoLayout.setBackgroundColor(getResources().getColor(R.color.device_notconnected_bg));
                }

            } else if (android.net.NetworkInfo.State.DISCONNECTING.equals(state)) {
                // DISCONNECTING, DISCONNECTED and UNKNOWN all apply the not-connected state.
                // SUSPENDED matches no branch and leaves the views as they were.
                textLocalWifiView.setVisibility(View.INVISIBLE);
                no_devices.setVisibility(View.VISIBLE);
                connect_fromsettings.setVisibility(View.VISIBLE);
                connect_fromsettings.setClickable(true);
                alertIcon.setVisibility(View.VISIBLE);
                deviceInfoLayout.setBackgroundColor(getResources().getColor(R.color.device_notconnected_bg));
            } else if (android.net.NetworkInfo.State.DISCONNECTED.equals(state)) {
                textLocalWifiView.setVisibility(View.INVISIBLE);
                no_devices.setVisibility(View.VISIBLE);
                connect_fromsettings.setVisibility(View.VISIBLE);
                connect_fromsettings.setClickable(true);
                alertIcon.setVisibility(View.VISIBLE);
                deviceInfoLayout.setBackgroundColor(getResources().getColor(R.color.device_notconnected_bg));
            } else if (android.net.NetworkInfo.State.UNKNOWN.equals(state)) {
                textLocalWifiView.setVisibility(View.INVISIBLE);
                no_devices.setVisibility(View.VISIBLE);
                connect_fromsettings.setVisibility(View.VISIBLE);
                connect_fromsettings.setClickable(true);
                alertIcon.setVisibility(View.VISIBLE);
                deviceInfoLayout.setBackgroundColor(getResources().getColor(R.color.device_notconnected_bg));
            }

        }

    }

    /**
     * firstTimePermissionDeny is set to true by onRequestPermissionsResult after a denial and
     * cleared by onClick's branches. isNeverAskAgainPermission is set in onClick's else branches
     * and cleared in onRequestPermissionsResult.
     */
    private boolean firstTimePermissionDeny =false;
    private boolean isNeverAskAgainPermission =false;
    /**
     * Both location permissions are passed as one group to every PermissionUtils check and to the
     * permission flow.
     */
    private String[] locationPermission={"android.permission.ACCESS_COARSE_LOCATION","android.permission.ACCESS_FINE_LOCATION"};

    /**
     * Repeats the Wi-Fi and gateway checks itself because it is reached both directly from onClick
     * and through the dispatcher after a permission grant. A matching gateway opens
     * LocalBackupallActivtiy with the address as the "ipaddress" extra; any other gateway opens
     * the network listing.
     */
    public void onClickLocalBackup() {
        WifiManager wifimanager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if(wifimanager.isWifiEnabled()){
            String ipaddress = Formatter.formatIpAddress(wifimanager.getDhcpInfo().gateway);
            if(ipaddress.equals("10.10.10.254")){
                Intent intent=new Intent(getApplicationContext(),LocalBackupallActivtiy.class);
                intent.putExtra("ipaddress",ipaddress);
                startActivity(intent);
               // Only the backup path finishes this screen, so going back from the backup screen
               // does not return here. The restore path keeps it.
               finish();
            }else {
                Intent intent=new Intent(getApplicationContext(),WifiNetworksListingActivity.class);
                startActivity(intent);
            }
        }else {
            Toast.makeText(
                    getApplicationContext(),
                    getApplicationContext().getResources().getText(
                            R.string.local_backup_enable_wifi),
                    Toast.LENGTH_SHORT).show();
            textLocalWifiView.setVisibility(View.INVISIBLE);
            no_devices.setVisibility(View.VISIBLE);
            connect_fromsettings.setVisibility(View.VISIBLE);
            connect_fromsettings.setClickable(true);
            alertIcon.setVisibility(View.VISIBLE);
            deviceInfoLayout.setBackgroundColor(getResources().getColor(R.color.device_notconnected_bg));
        }
    }

    /**
     * Only grantResults[0] is checked, and an empty array counts as a denial. Trace: the first
     * denial sets firstTimePermissionDeny through the rationale branch. If the user then blocks
     * the prompt, the next result matches no branch. The following click hits onClick's else
     * branch, which sets isNeverAskAgainPermission. The next denied result, with no rationale and
     * no recorded denial, then opens the settings dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant, the dispatcher runs whichever of the three permission-guarded methods was
        // waiting.
        if ((grantResults.length > 0) && ((grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
            LocalBackupHomePagePermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        }else if(!PermissionUtils.shouldShowRequestPermissionRationale(this, locationPermission) && !isNeverAskAgainPermission && !firstTimePermissionDeny){
            firstTimePermissionDeny =true;
            LocalBackupHomePagePermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        }else if(PermissionUtils.shouldShowRequestPermissionRationale(this, locationPermission) && !isNeverAskAgainPermission){
            firstTimePermissionDeny =true;
            LocalBackupHomePagePermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        }else if(PermissionUtils.shouldShowRequestPermissionRationale(this, locationPermission) && isNeverAskAgainPermission){
            firstTimePermissionDeny =true;
            LocalBackupHomePagePermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        }else if(!PermissionUtils.shouldShowRequestPermissionRationale(this, locationPermission) && isNeverAskAgainPermission){
            if(!firstTimePermissionDeny){
                showSnackBar();
            }else {
                isNeverAskAgainPermission =false;
                LocalBackupHomePagePermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
            }
        }
    }

    /**
     * Shows the reusable dialog, not a snackbar. The early return keeps repeated denials from
     * re-inflating a dialog that is already on screen.
     */
    private void showSnackBar(){
        if (dialogForOpenSettings.isShowing()) {
            return;
        }
        dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
        TextView textView = (TextView) dialogForOpenSettings.findViewById(R.id.textView);
        textView.setText(R.string.permission_deny_location_rationale);
        Button button = (Button) dialogForOpenSettings.findViewById(R.id.button);
        button.setText(R.string.open_settings);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before Utility opens this app's details page, so it is
                // closed when the user returns.
                dialogForOpenSettings.dismiss();
                Utility.startInstalledAppDetailsActivity(LocalBackupHomePage.this);
            }
        });

        dialogForOpenSettings.show();
    }

    /**
     * Mirrors onClickLocalBackup, but a matching gateway opens WifiDriveListingActivity with the
     * "ipaddress" extra and leaves this screen open underneath.
     */
    public void callLocalRestore() {
        WifiManager wifimanager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if(wifimanager.isWifiEnabled()){
            String ipaddress = Formatter.formatIpAddress(wifimanager.getDhcpInfo().gateway);
            if(ipaddress.equals("10.10.10.254")){
                Intent intent=new Intent(getApplicationContext(),WifiDriveListingActivity.class);
                intent.putExtra("ipaddress",ipaddress);
                startActivity(intent);
            }else {
                Intent intent=new Intent(getApplicationContext(),WifiNetworksListingActivity.class);
                startActivity(intent);
            }
        }else {
            Toast.makeText(
                    getApplicationContext(),
                    getApplicationContext().getResources().getText(
                            R.string.local_backup_enable_wifi),
                    Toast.LENGTH_SHORT).show();
            textLocalWifiView.setVisibility(View.INVISIBLE);
            no_devices.setVisibility(View.VISIBLE);
            connect_fromsettings.setVisibility(View.VISIBLE);
            connect_fromsettings.setClickable(true);
            alertIcon.setVisibility(View.VISIBLE);
            deviceInfoLayout.setBackgroundColor(getResources().getColor(R.color.device_notconnected_bg));
        }
    }

    /**
     * Always leads to the network listing while Wi-Fi is on. With Wi-Fi off, it shows only the
     * toast and does not touch the view state, unlike the backup and restore paths.
     */
    public void callConnectfromSettings(){
        WifiManager wifimanager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if(wifimanager.isWifiEnabled()){
            Intent intent=new Intent(getApplicationContext(),WifiNetworksListingActivity.class);
            startActivity(intent);
        }else {
            Toast.makeText(
                    getApplicationContext(),
                    getApplicationContext().getResources().getText(
                            R.string.local_backup_enable_wifi),
                    Toast.LENGTH_SHORT).show();
        }
    }


}
