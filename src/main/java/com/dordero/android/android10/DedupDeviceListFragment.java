/*
 * Lets the user pick which existing device this installation should continue as, or start fresh,
 * and then links the choice on the server before leaving for the next screen. onCreateView reads
 * the fragment arguments and the "dedup" preference. It fills the list either from the stored
 * device list, keeping only Android entries, or from the device list passed in the arguments. A
 * row tap records listItemSelectedPosition and enables Continue. onClickOfContinue then either
 * runs CreateBucketOrCreateFolder (position 0) or runs UnlinkDevice followed by callUpdateID
 * (positions from 2 up). The update tasks receive this fragment and report back through
 * updatedUniqueID or updatedDeviceNameWithAdID. Every success path ends in
 * gotoHome_AutoCameraUploadCheck, and every failure path calls Utility.deleteAlldata and shows a
 * toast.
 */
package com.dordero.android.android10;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.MyDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.services.CreateBucketDedupClass;
import com.dordero.android.idriveonline.sharelist.ShareListActivity;
import com.dordero.android.idriveonline.upload.UploadFromGalleryActivity;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.GetEVSDeviceListClass;
import com.dordero.android.idriveonline.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Fields are filled in onCreateView and read later by the click handlers, the background tasks and
 * the navigation helpers, so none of those paths should run before the view has been created.
 */
public class DedupDeviceListFragment extends Fragment implements View.OnClickListener , UpdateUniqueIDInterface{

    /**
     * Holds the application context rather than the activity, set in onCreateView; it is null
     * until then, which matters for callCreateBucketOrCreateFolder and handleBackButton.
     */
    private Context mContext;
    /**
     * Prefix for every AppLogger message written by this fragment.
     */
    private String TAG = DedupDeviceListFragment.class.getSimpleName() + ":::::::::::::::";
    private Button button_continue;
    /**
     * -1 means no row has been chosen, and onClick checks for it; onClickOfContinue treats 0 and 1
     * as special and maps larger values to list index position - 2.
     */
    private int listItemSelectedPosition = -1;
    /**
     * Built only in dedup mode from the stored device list; each entry carries the Nickname,
     * Identifier, BucketCreationTime and DeviceUniqueId keys.
     */
    private ArrayList<Hashtable<String, String>> list_dedup_devices_android;
    /**
     * Device list taken from the "listOfDevices" argument and used when dedup is off;
     * onClickOfContinue reads the Name, Identifier and AdvertisingID keys from its entries.
     */
    private ArrayList<Hashtable<String, String>> listOfDevicesFromBrowseFolderCall;
    /**
     * The shared preference file whose "dedup" value selects between the two list sources and the
     * two link paths.
     */
    private SharedPreferences settings = null;
    private boolean isCountZero = false;
    /**
     * A non-empty value sends gotoHome_AutoCameraUploadCheck to ShareListActivity with this id.
     */
    private String share_id = "";
    /**
     * When true, navigation forwards the three gallery fields below to UploadFromGalleryActivity.
     */
    private boolean extras_sharefromGallery = false;
    /**
     * Image paths passed through unchanged to UploadFromGalleryActivity as "uploadPathsArraylist".
     */
    private ArrayList<String> listImgPath = null;
    /**
     * Per-path location data forwarded as "locationslist" when sharing from the gallery.
     */
    private HashMap<String, String> locationForupload = null;
    /**
     * Per-path date-taken data forwarded as "datetakenlist" when sharing from the gallery.
     */
    private HashMap<String, String> dateTakenForupload = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor, so all input
     * arrives through getArguments() instead of constructor parameters.
     */
    public DedupDeviceListFragment(){

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and the info item appears.
        setHasOptionsMenu(true);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_list_of_dedup_devices, container, false);
        // The settings must be loaded here, before the dedup check further down reads them.
        mContext = getActivity().getApplicationContext();
        settings = mContext.getSharedPreferences("IDrivePrefFile", 0);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.choose_device);
        toolbar.setPadding(0,0,0,0);
        toolbar.setContentInsetsAbsolute(0, 0);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }



        // The toolbar's up arrow takes the same route as the hardware back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackButton();
            }
        });

        // The root view has to be focusable and focused, or its OnKeyListener never receives the
        // back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_DOWN handles each press once; returning true consumes
                // the event so the activity's default back handling does not also run.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    handleBackButton();
                    return true;
                }
                return false;

            }
        });


        // Defaults for when no arguments are present; when arguments do exist, each of these is
        // replaced by the stored value, which is null for a missing key.
        listImgPath = new ArrayList<String>();
        locationForupload = new HashMap<String, String>();
        dateTakenForupload = new HashMap<String, String>();
        listOfDevicesFromBrowseFolderCall = new ArrayList<>();

        Bundle extras = getArguments();
        if (extras != null) {
            // The current field value is the fallback, so an absent key leaves false or "" in
            // place.
            isCountZero = extras.getBoolean("isCountZero", isCountZero);

            share_id = extras.getString("share_id", share_id);
            extras_sharefromGallery = extras.getBoolean("extras_sharefromGallery", extras_sharefromGallery);
            listImgPath = extras.getStringArrayList("listImgPath");
            locationForupload = (HashMap<String, String>)extras.getSerializable("locationForupload");
            dateTakenForupload = (HashMap<String, String>)extras.getSerializable("dateTakenForupload");
            listOfDevicesFromBrowseFolderCall = (ArrayList<Hashtable<String, String>>) extras.getSerializable("listOfDevices");
        }

        // Tablets keep whatever orientation they are in, while phones are locked to portrait.
        if(Utility.isTabletDevice(getActivity().getApplicationContext())) {
            Utility.setOrientationBasedOnDeviceCurrentOrientation(getActivity());
        } else {
            Utility.setOrientationToPortrait(getActivity());
        }



        TextView textView_Description = (TextView) rootView.findViewById(R.id.id_description_text);
        // The description ends with the manufacturer and model in upper case, followed by "
        // device".
        textView_Description.setText(getResources().getString(R.string.choose_device_desc) + " " + Utility.getDeviceManufacturer().toUpperCase() + " " + Utility.getDeviceName().toUpperCase() +" device");

        button_continue = (Button) rootView.findViewById(R.id.id_continue_button);
        // Continue stays disabled and faded until the row listener enables it.
        button_continue.setClickable(false);
        button_continue.setEnabled(false);
        button_continue.setBackgroundColor(getResources().getColor(R.color.signup_button_opacity));
        button_continue.setOnClickListener(this);

        final ListView listView_devices = (ListView) rootView.findViewById(R.id.id_listview);

        final DedupDevicesListCutomAdapter dedup_devices_cutomAdapter;
        // Any case of "yes" enables dedup mode; a missing key reads as "no".
        if (settings.getString("dedup", "no").equalsIgnoreCase("yes")) {
            ArrayList<Hashtable<String, String>> list_devices = DeviceList.getDeviceList(mContext);
            list_dedup_devices_android = new ArrayList<>();
            if(list_devices.size() > 0) {
                for(int i = 0; i < list_devices.size(); i++) {
                    Hashtable<String, String> hashTable = new Hashtable<String, String>();
                    Hashtable<String, String> device = list_devices.get(i);
                    String deviceNickName = device.get("Nickname");
                    String device_id_from_server = device.get("Identifier");
                    String bucketCreationTime = device.get("BucketCreationTime");
                    String device_Unique_Id = device.get("DeviceUniqueId");
                    String device_type = device.get("Type");
                    // Only entries whose Type is "android", in any case, are kept; others are
                    // skipped. Hashtable rejects null values, so each kept entry must carry all
                    // four copied keys.
                    if(device_type != null && !device_type.isEmpty() && device_type.equalsIgnoreCase("android")) {
                        hashTable.put("Nickname", deviceNickName);
                        hashTable.put("Identifier", device_id_from_server);
                        hashTable.put("BucketCreationTime", bucketCreationTime);
                        hashTable.put("DeviceUniqueId", device_Unique_Id);
                        list_dedup_devices_android.add(hashTable);


                    }
                }
            }
            // An empty list has nothing to choose from, so stored data is cleared, a connection
            // error is shown and no adapter is set.
            if(list_dedup_devices_android.size() > 0) {
                dedup_devices_cutomAdapter = new DedupDevicesListCutomAdapter(mContext, list_dedup_devices_android);
                listView_devices.setAdapter(dedup_devices_cutomAdapter);
            } else {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
                dedup_devices_cutomAdapter = null;
            }
        } else {

            Hashtable<String, String> fromBrowseFolderDeviceList = new Hashtable<>();
            // The same empty-list handling applies to the device list passed in the arguments.
            if(listOfDevicesFromBrowseFolderCall.size() > 0) {

                dedup_devices_cutomAdapter = new DedupDevicesListCutomAdapter(mContext, listOfDevicesFromBrowseFolderCall);
                listView_devices.setAdapter(dedup_devices_cutomAdapter);

            } else {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
                dedup_devices_cutomAdapter = null;
            }

        }
         // Row taps drive the selection; listItemSelectedPosition is what onClick and
         // onClickOfContinue later read.
         listView_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 // Taps on position 1 are ignored. Any other tap enables Continue, moves the radio
                 // mark to that row and records the position; for example, tapping position 3
                 // stores 3, which later selects list index 1.
                 if(position != 1) {
                     button_continue.setClickable(true);
                     button_continue.setEnabled(true);
                     button_continue.setBackgroundColor(getResources().getColor(R.color.toolbar_color));
                     dedup_devices_cutomAdapter.setSelectedRadioButton(position);
                     dedup_devices_cutomAdapter.notifyDataSetChanged();
                     listItemSelectedPosition = position;
                 }


             }
         });




        return rootView;
    }

    /**
     * Both back routes end here: the keyboard is hidden and all stored data is cleared through
     * Utility.deleteAlldata.
     */
    private void handleBackButton() {
        Utility.hideSoftKeyboard(getActivity());
        Utility.deleteAlldata(mContext.getApplicationContext());

    }



    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_continue_button) {
            // With a row chosen, Continue opens the status-68 dialog instead of acting directly;
            // without one, the user only gets a prompt to select a device.
            if(listItemSelectedPosition != -1) {
                showDialogFromFragment(68);

            } else {
                Toast.makeText(mContext, R.string.select_device_to_continue, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * The dialog is built with this fragment and a status code and shown under the tag "dialog",
     * which is the tag removeDialog searches for.
     */
    public void showDialogFromFragment(int status) {
        // Create and show the dialog.
        MyDialogFragment dialogFragment = new MyDialogFragment(this, status);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");

    }

    /**
     * Dismisses the fragment tagged "dialog" only if its dialog exists and is showing; any
     * exception is printed and ignored, so calling this with no dialog open does nothing.
     */
    public void removeDialog() {
        try {
            DialogFragment prev = (DialogFragment)getFragmentManager().findFragmentByTag("dialog");
            if(prev != null) {
                if (prev.getDialog() != null) {
                    if (prev.getDialog().isShowing()) {
                        prev.dismiss();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dedup_device_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info item opens the status-69 dialog; the call still falls through to the
        // superclass.
        if(item.getItemId() == R.id.menu_info) {
            showDialogFromFragment(69);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the keyboard when the fragment is destroyed, matching what handleBackButton does.
        Utility.hideSoftKeyboard(getActivity());
    }

    @Override
    public void updatedUniqueID(String result, String device_id_from_server, String nick_Name_of_current_deivce) {
        removeDialog();
        try {
            if (result.equalsIgnoreCase("SUCCESS")) {
                SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // update the new identifier in the stored device list
                ArrayList<Hashtable<String, String>> listDeviceInformation = DeviceList.getDeviceList(mContext);
                if (listDeviceInformation.size() > 0) {
                    for (int i = 0; i < listDeviceInformation.size(); i++) {

                        Hashtable<String, String> device = listDeviceInformation.get(i);
                        String deviceNickName = device.get("Nickname");
                        String bucketCreationTime = device.get("BucketCreationTime");
                        String oldAdID = device.get("DeviceUniqueId");
                        String oldReferncingDevice = device.get("Identifier");

                        // The current device is matched by nickname, ignoring case; an entry is
                        // rewritten only when its Identifier differs from the server's id.
                        if(deviceNickName != null && !deviceNickName.isEmpty() && deviceNickName.equalsIgnoreCase(nick_Name_of_current_deivce)) {

                            if(!oldReferncingDevice.equalsIgnoreCase(device_id_from_server)) {

                                // With nickname "Phone1" and server id "abc", this gives the
                                // referencing folder "/Phone1_abc/", while filename and
                                // current_device both become "Phone1_abc".
                                String concat_referencing_id = "/" + deviceNickName + "_" + device_id_from_server + "/";
                                device.put("Identifier", device_id_from_server);
                                device.put("ReferencingFolder", concat_referencing_id);

                                // sqlEscapeString quotes both values. Rows are matched on device
                                // name plus the entry's old DeviceUniqueId stored in
                                // device_id_byserver.
                                String selection1 = "devicename = " + DatabaseUtils.sqlEscapeString(deviceNickName) + " AND device_id_byserver = " + DatabaseUtils.sqlEscapeString(oldAdID);
                                ContentValues values = new ContentValues();
                                values.put("filename", deviceNickName + "_" + device_id_from_server);
                                values.put("devicereferencepath", concat_referencing_id);
                                values.put("device_identifier", device_id_from_server);

                                // Points the file-info rows for the old device at the new
                                // identifier and its folder path.
                                getActivity().getApplicationContext().getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE, values, selection1, null);
                                // The old DeviceUniqueId, not the new server id, is what gets
                                // stored under device_id_byserver.
                                editor.putString("device_id_byserver", oldAdID);
                                editor.putString("current_device", deviceNickName + "_" + device_id_from_server);
                                editor.putString("nick_name_of_current_device", deviceNickName);
                                editor.apply();
                            }

                        }
                    }

                    // Persists the modified entries; this runs even when no entry matched.
                    DeviceList.setDeviceList(listDeviceInformation);
                }

                // Navigation happens after the list update, whether or not an entry was changed.
                gotoHome_AutoCameraUploadCheck();


            } else if (result.equalsIgnoreCase("ERROR")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            } else if (result.toLowerCase().contains("invalid username or password") ||
                    result.equalsIgnoreCase("INVALID PASSWORD")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            } else if (result.contains("INVALID SERVER ADDRESS")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
            } else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));

            } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {

                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

            } else if (result.contains("ACCOUNT IS BLOCKED")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_blocked));
            } else if (result.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
            } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            } else if (result.equalsIgnoreCase("INVALID DEVICE ID")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplication(), getResources().getString(R.string.other_device_folder_deleted));
            } else {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Toast.makeText(getActivity().getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Common success exit. It records that launch came from this fragment, then routes by account
     * type, whether the account is empty, a pending share id and the gallery-share flag.
     */
    private void gotoHome_AutoCameraUploadCheck() {

        final SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String strACCtype = sharedPreferences.getString("acctype", "");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // This flag is written before routing, so it is set even on the branch that clears data.
        editor.putBoolean("launchfromdevicefragmentdedup", true);
        editor.apply();

        boolean isAccountEmpty = sharedPreferences.getBoolean("isaccountempty", false);



        // Only accounts whose type is "evs" go on to a next screen; any other type, including a
        // missing one, clears stored data.
        if (strACCtype.equalsIgnoreCase("evs")) {
            // For an empty account, a share id takes priority over a gallery share, and
            // gotoHomeForWelcome is the fallback.
            if (isAccountEmpty) {
                if (share_id != null && !share_id.equals("")) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), ShareListActivity.class);
                    intent.putExtra("shareid", share_id);
                    intent.putExtra("isfrombrowser", true);
                    startActivity(intent);
                    getActivity().finish();
                } else if (extras_sharefromGallery) {
                    getGallerySharedDetails();
                } else {
                    gotoHomeForWelcome();
                }
            } else {
                // A non-empty account uses the same share-id-then-gallery priority but falls back
                // to the dashboard with "fromLogin" set.
                if (share_id != null && !share_id.equals("")) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), ShareListActivity.class);
                    intent.putExtra("shareid", share_id);
                    intent.putExtra("isfrombrowser", true);
                    startActivity(intent);
                } else if (extras_sharefromGallery) {
                    getGallerySharedDetails();
                } else {
                    Intent lIntent = new Intent(getActivity().getApplicationContext(), DashboardActivityNew.class);
                    lIntent.putExtra("fromLogin", true);
                    startActivity(lIntent);
                }

                // Finishes the host activity once the next screen has been started.
                getActivity().finish();
            }
        } else {
            Utility.deleteAlldata(getActivity().getApplicationContext());
        }
    }

    private void getGallerySharedDetails() {
        // Forwards the paths, locations and dates received in the arguments, then finishes the
        // host activity.
        Intent intent = new Intent(getActivity().getApplicationContext(), UploadFromGalleryActivity.class);
        intent.putStringArrayListExtra("uploadPathsArraylist",listImgPath);
        intent.putExtra("locationslist",locationForupload);
        intent.putExtra("datetakenlist",dateTakenForupload);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * Resets the media counts for an empty account and opens the backup-all screen
     * unless the launch came from a gallery share.
     */
    private void gotoHomeForWelcome() {

        // These counts live in a preference file named per user, not in the shared file used
        // elsewhere here; commit() writes them synchronously before the activity finishes.
        SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), 0);
        SharedPreferences.Editor ed;
        ed = settings.edit();
        ed.putString("photoscountinaccount", "0");
        ed.putString("videoscountinaccount", "0");
        ed.commit();
        if (!extras_sharefromGallery) {
            Intent lIntent = new Intent(getActivity().getApplicationContext(), BackupallActivtiy_New.class);
            lIntent.putExtra("isfromsignup", true);
            startActivity(lIntent);
        }
        getActivity().finish();
    }


    /**
     * Unlinks the selected old device on the server in the background, then hands the ids on to
     * callUpdateID when the outcome allows it.
     */
    private class UnlinkDevice extends AsyncTask<String, Void, Void> {
        private String strResult = "";
        private String deviceUniqueIDOld = "";
        private String deviceIDByServer = "";
        private String nickName = "";
        private boolean isFromDedup = true;
        /**
         * Read once at construction, so later changes to "syncEnabled" do not affect this task.
         */
        String strSyncEnabled = "";
        SharedPreferences settings;
        private Context context;

        /**
         * deviceUniqueIDOld receives the list entry's Identifier and deviceIDByServer its
         * DeviceUniqueId or AdvertisingID, as onClickOfContinue passes them.
         */
        private UnlinkDevice(Context context,String deviceUniqueIDOld, String deviceIDByServer, String nickName, boolean isFromDedup) {
            this.context = context;
            this.deviceUniqueIDOld = deviceUniqueIDOld;
            this.deviceIDByServer = deviceIDByServer;
            this.nickName = nickName;
            this.isFromDedup = isFromDedup;
            settings = context.getSharedPreferences("IDrivePrefFile", 0);
            strSyncEnabled = settings.getString("syncEnabled", "");
        }


        public String getResult() {
            return strResult;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is posted to a Handler on the current thread's looper rather
            // than shown inline.
            new Handler().post(new Runnable() {
                @Override
                public void run() {

                    showDialogFromFragment(1);
                }
            });

        }

        @Override
        protected Void doInBackground(String... url) {
            // When offline, the no-connection message becomes the result, which onPostExecute then
            // shows through its failure branch or passes over.
            if (Utility.isOnline1(context)) {
                // The unlink runs against the selected entry's Identifier.
                strResult = Utility.runUnlinkTask(getActivity().getApplicationContext(), deviceUniqueIDOld, true);

            } else {
                strResult = getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            removeDialog();
            // With sync enabled, the update continues only on SUCCESS or when the server reports
            // the record does not exist. Any other result is shown and stored data is cleared.
            // With sync not enabled, the update continues whatever the unlink result was.
            if (strSyncEnabled.endsWith("YES")) {
                if (strResult.equalsIgnoreCase("SUCCESS")) {


                    callUpdateID(deviceIDByServer, deviceUniqueIDOld, nickName, isFromDedup);


                } else if (strResult.equalsIgnoreCase("Unlinking failed. The record does not exist.")) {


                    callUpdateID(deviceIDByServer, deviceUniqueIDOld, nickName, isFromDedup);


                } else {
                    Utility.showToast(context, strResult);
                    Utility.deleteAlldata(context);
                }
            } else {

                callUpdateID(deviceIDByServer, deviceUniqueIDOld, nickName, isFromDedup);

            }
        }
    }

    /**
     * Dedup selections run the unique-id update and others run the device-name update. Both
     * receive this fragment, and their results come back through updatedUniqueID or
     * updatedDeviceNameWithAdID. The two constructors take the id arguments in different orders.
     */
    private void callUpdateID(String deviceIDByServer, String deviceUniqueIDOld, String nickName, boolean isFromDedup) {
        if(isFromDedup) {
            new UpdateUniqueIdWithAdIdForDedupAccountsTask(getActivity().getApplicationContext(), deviceIDByServer, deviceUniqueIDOld, this,nickName, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            new UpdateDeviceNameWithAdIdForEVSAccountsTask(getActivity().getApplicationContext(), this, nickName, deviceUniqueIDOld, deviceIDByServer, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }



    }

    /**
     * Handles the position-0 choice: creates a bucket or folder for this device in the background,
     * then navigates on success.
     */
    private class CreateBucketOrCreateFolder extends AsyncTask<String, Void, Void> {

        private String strResult = "";
        private Context context;

        private CreateBucketOrCreateFolder(Context context) {
            this.context = context;
        }


        public String getResult() {
            return strResult;
        }

        @Override
        protected void onPreExecute() {
            new Handler().post(new Runnable() {
                @Override
                public void run() {

                    showDialogFromFragment(1);
                }
            });

        }

        @Override
        protected Void doInBackground(String... url) {
            if (Utility.isOnline1(context)) {
                // Runs callCreateBucketOrCreateFolder off the calling thread.
                strResult = callCreateBucketOrCreateFolder();
            } else {
                strResult = getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            removeDialog();
            // Only an exact SUCCESS, in any case, continues; any other text, including the offline
            // message, is shown as a toast and stored data is cleared.
            if (strResult.equalsIgnoreCase("SUCCESS")) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("launchfromdevicefragmentdedup", true);
                editor.apply();
                gotoHome_AutoCameraUploadCheck();
            } else {

                Utility.showToast(context, strResult);
                Utility.deleteAlldata(context);
            }
        }
    }

    /**
     * Returns the server's result string. Dedup accounts get a new bucket. Other accounts first
     * store this device's id as "evsidentifier" and then fetch the EVS device list, whose result
     * is returned.
     */
    private String callCreateBucketOrCreateFolder() {
        String str = "";
        if (settings.getString("dedup", "no").equalsIgnoreCase("yes")) {
                CreateBucketDedupClass obj = new CreateBucketDedupClass();
                str = obj.createBucketDedup(mContext.getApplicationContext(), false);
        } else {
            SharedPreferences.Editor editor = settings.edit();
            // Stored before the device list fetch, which may read it from the preferences.
            editor.putString("evsidentifier", Utility.getDeviceID(mContext.getApplicationContext()));

            editor.apply();
            AppLogger.log(mContext.getApplicationContext(), TAG + "callCreateBucketOrCreateFolder  :: EVS_IDENTIFIER :: " + Utility.getDeviceID(mContext.getApplicationContext()));
            GetEVSDeviceListClass getEVSDeviceListClass = new GetEVSDeviceListClass(mContext.getApplicationContext(), true, false);
            str = getEVSDeviceListClass.getDeviceList();
        }
        return str;
    }

    /**
     * Acts on the recorded selection. Position 0 creates a new bucket or folder. Position 1 does
     * nothing. Any larger position picks list entry position - 2 (position 2 picks index 0) and
     * starts the unlink-then-update chain.
     */
    public void onClickOfContinue() {
        try {
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("IDrivePrefFile", 0).edit();
            if (listItemSelectedPosition == 0) {
                AppLogger.log(getActivity().getApplicationContext(), TAG + "on click continue  :: selected position 0");
                new CreateBucketOrCreateFolder(getActivity().getApplicationContext()).executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
            } else if (listItemSelectedPosition == 1) {

            } else {
                if(settings.getString("dedup", "no").equalsIgnoreCase("yes")) {
                    // The index comes from the dedup list built in onCreateView, so the same
                    // "dedup" setting must still hold here.
                    Hashtable<String, String> fromDedupDeviceList = list_dedup_devices_android.get(listItemSelectedPosition - 2);
                    String old_id_referncingFolder = fromDedupDeviceList.get("Identifier");
                    String serverID_referncingFolder = fromDedupDeviceList.get("DeviceUniqueId");
                    String nick_Name_of_current_deivce = fromDedupDeviceList.get("Nickname");

                    showDialogFromFragment(1);
                    // current_device is written as nickname, underscore, Identifier before the
                    // unlink starts, so it is already changed if the chain later fails.
                    editor.putString("current_device", nick_Name_of_current_deivce + "_" + old_id_referncingFolder);
                    editor.apply();
                    AppLogger.log(getActivity().getApplicationContext(), TAG + "on click continue else block deudp :: old id :: " + old_id_referncingFolder + " serverID :: " + serverID_referncingFolder + "nickName :: " + nick_Name_of_current_deivce);
                    new UnlinkDevice(getActivity().getApplicationContext(), old_id_referncingFolder, serverID_referncingFolder, nick_Name_of_current_deivce, true).executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
                } else {

                    // Entries from the passed device list use Name and AdvertisingID instead of
                    // Nickname and DeviceUniqueId.
                    Hashtable<String, String> fromBrowseFolderDeviceList = listOfDevicesFromBrowseFolderCall.get(listItemSelectedPosition - 2);
                    String nick_Name_of_current_deivce = fromBrowseFolderDeviceList.get("Name");
                    String old_id_referncingFolder = fromBrowseFolderDeviceList.get("Identifier");
                    String serverID_referncingFolder = fromBrowseFolderDeviceList.get("AdvertisingID");
                    showDialogFromFragment(1);
                    // For these accounts the selected Identifier also replaces "evsidentifier",
                    // the value callCreateBucketOrCreateFolder would otherwise set from this
                    // device.
                    editor.putString("evsidentifier", old_id_referncingFolder );
                    editor.putString("current_device", nick_Name_of_current_deivce + "_" + old_id_referncingFolder);
                    editor.apply();
                    AppLogger.log(getActivity().getApplicationContext(), TAG + "on click continue else block evs ::  id :: " + old_id_referncingFolder + " aid :: " + serverID_referncingFolder + "nickName :: " + nick_Name_of_current_deivce);
                    new UnlinkDevice(getActivity().getApplicationContext(), old_id_referncingFolder, serverID_referncingFolder, nick_Name_of_current_deivce, false).executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
                }



            }
        } catch (Exception e) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            e.printStackTrace();

        }

    }

    @Override
    public void updatedDeviceNameWithAdID(String result) {

        removeDialog();
        try {
            if (result.equalsIgnoreCase("SUCCESS")) {
                gotoHome_AutoCameraUploadCheck();

            } else if (result.equalsIgnoreCase("ERROR")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            } else if (result.toLowerCase().contains("invalid username or password") ||
                    result.equalsIgnoreCase("INVALID PASSWORD")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            } else if (result.contains("INVALID SERVER ADDRESS")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
            } else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));

            } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {

                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

            } else if (result.contains("ACCOUNT IS BLOCKED")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_blocked));
            } else if (result.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
            } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            } else if (result.equalsIgnoreCase("INVALID DEVICE ID")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplication(), getResources().getString(R.string.other_device_folder_deleted));
            } else {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Toast.makeText(getActivity().getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
