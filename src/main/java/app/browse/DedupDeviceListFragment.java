/*
 * Shows the account's devices in a list, lets the user pick one, and on continue either sets up a
 * new device (row 0) or links this phone to an existing device row (rows from 2), then routes to
 * the next screen. The "dedup" preference selects the mode: "yes" builds the list from DeviceList
 * filtered to Android rows, and anything else uses the "listOfDevices" argument. A row click
 * stores selectedPosition and enables the continue button, and onContinueClicked reads that
 * position to start CreateBucketTask or UnlinkDeviceTask. UnlinkDeviceTask ends in startDedupTask,
 * whose tasks receive this fragment as the DedupListener whose callbacks are onDedupResult and
 * onStatusChanged. Each success path ends in proceedAfterLogin, and almost every failure calls
 * AppUtils.deleteAllData and shows a toast, with the progress dialog shown and dismissed under the
 * shared tag "dialog".
 */
package app.browse;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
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

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.OtpDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.sharelist.ShareListActivity;
import com.dordero.android.idriveonline.upload.UploadFromGalleryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import app.upload2.BucketDedupCreator;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.EvsDeviceList;

public class DedupDeviceListFragment extends Fragment implements View.OnClickListener, DedupListener {

    /**
     * Prefix added to some log lines so entries from this fragment can be picked out in the app
     * log.
     */
    private String logTag = "::::::::::::::: DedupDeviceListFragment ::::::::::::::: ";
    private Context appContext;
    /**
     * Holds -1 until a list row is clicked, so onClick can refuse to continue without a choice.
     * Positions 0 and 1 are fixed entries and device rows start at 2, which is why
     * onContinueClicked subtracts 2 before indexing a device list.
     */
    private int selectedPosition = -1;
    /**
     * Assigned in onCreateView. createBucketOrFolder and onContinueClicked read the "dedup" key
     * from it, so they depend on the view having been created first.
     */
    private SharedPreferences prefs = null;
    private Button continueButton;
    private boolean isCountZero = false;
    /**
     * An empty or null value means no share is pending. A non-empty value from the "share_id"
     * argument makes proceedAfterLogin open ShareListActivity.
     */
    private String shareId = "";
    private boolean fromGallery = false;
    /**
     * These three gallery payloads are only forwarded to UploadFromGalleryActivity. Once arguments
     * are present they are replaced by the bundle values, which are null when the keys are absent.
     */
    private ArrayList<String> uploadPaths = null;
    private HashMap<String, String> locations = null;
    private HashMap<String, String> dateTaken = null;
    /**
     * Device rows for the non-dedup mode, read from the "listOfDevices" argument. These rows carry
     * the keys Name, Identifier and AdvertisingID.
     */
    private ArrayList<Hashtable<String, String>> evsDevices;
    /**
     * Filled only in dedup mode by onCreateView, and indexed by selectedPosition - 2 in
     * onContinueClicked.
     */
    private ArrayList<Hashtable<String, String>> dedupDevices;

    /**
     * Runs createBucketOrFolder on a worker thread when the network is reachable. Only a result
     * equal to "SUCCESS" (case-insensitive) continues to proceedAfterLogin. Any other string,
     * including the no-internet message, is shown to the user and local data is deleted.
     */
    private class CreateBucketTask extends BackgroundTask<String, Void, Void> {
        /**
         * Starts empty rather than null, so the equalsIgnoreCase test in onPostExecute cannot
         * throw even if doInBackground set nothing.
         */
        private String result = "";
        private Context context;

        private CreateBucketTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown from a message posted to this Handler rather than inline. The
            // fixed type code 1 is what onPostExecute later removes through dismissProgress.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(1);
                }
            });
        }

        @Override
        protected Void doInBackground(String... params) {
            // When offline, result becomes the localized no-internet text. That text fails the
            // "SUCCESS" test and is shown as the toast.
            if (AppUtils.isInternetReachable(context)) {
                AppLogger.appendLog(requireActivity().getApplicationContext(), "CreateBucketOrCreateFolder -> doInBackground()");
                result = createBucketOrFolder();
            } else {
                AppLogger.appendLog(requireActivity().getApplicationContext(), "CreateBucketOrCreateFolder -> doInBackground() -> No internet");
                result = getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            dismissProgress();
            // Success stores the launchfromdevicefragmentdedup flag and then hands routing to
            // proceedAfterLogin.
            if (result.equalsIgnoreCase("SUCCESS")) {
                SharedPreferences settings_prefs = AppPrefs.getPreferences();
                SharedPreferences.Editor editor = settings_prefs.edit();
                editor.putBoolean("launchfromdevicefragmentdedup", true);
                editor.apply();
                proceedAfterLogin();
            } else {
                // The toast is shown before the data wipe, so the message reaches the user even
                // though the local state is cleared.
                AppUtils.showToast2(context, result);
                AppUtils.deleteAllData(context);
            }
        }
    }

    /**
     * Runs on the CreateBucketTask worker thread and returns the raw status string that the caller
     * compares to "SUCCESS". The "dedup" preference picks between
     * BucketDedupCreator.createBucketDedup2 and an EvsDeviceList device-list request.
     */
    private String createBucketOrFolder() {
        // A missing key defaults to "no", so anything other than "yes" (in any case) takes the EVS
        // branch.
        String isDedup = prefs.getString("dedup", "no");
        AppLogger.appendLog(requireActivity().getApplicationContext(), "callCreateBucketOrCreateFolder()");

        String result = "";

        if (isDedup.equalsIgnoreCase("yes")) {
            AppLogger.appendLog(requireActivity().getApplicationContext(), "isDedup -> Yes");
            BucketDedupCreator bucketCreator = new BucketDedupCreator();
            result = bucketCreator.createBucketDedup2(appContext.getApplicationContext(), false);
        } else {
            AppLogger.appendLog(requireActivity().getApplicationContext(), "isDedup -> No");
            SharedPreferences.Editor editor = prefs.edit();
            // The EVS identifier is stored before the device-list request is made, so it is
            // already in preferences when EvsDeviceList runs.
            editor.putString("evsidentifier", AppUtils.getPhoneState(appContext.getApplicationContext()));
            editor.apply();
            AppLogger.appendLog(appContext.getApplicationContext(), logTag + "callCreateBucketOrCreateFolder  :: EVS_IDENTIFIER :: " + AppUtils.getPhoneState(appContext.getApplicationContext()));
            EvsDeviceList cls_cb_evs = new EvsDeviceList(appContext.getApplicationContext(), true, false);
            result = cls_cb_evs.getDeviceList2();
        }
        return result;
    }

    /**
     * Carries the chosen device's values through a sync-status request and then passes them,
     * unchanged, to startDedupTask.
     */
    private class UnlinkDeviceTask extends BackgroundTask<String, Void, Void> {

        private String result = "";
        private Context context;
        private String deviceId;
        private String advertisingId;
        private String nickname;
        private boolean isDedup;
        /**
         * Read once in the constructor, so a later change to "syncEnabled" while the task runs
         * does not affect the decision in onPostExecute.
         */
        String syncEnabled = "";

        SharedPreferences prefs;

        private UnlinkDeviceTask(Context context, String deviceId, String advertisingId, String nickname, boolean isDedup) {
            this.context = context;
            this.deviceId = deviceId;
            this.advertisingId = advertisingId;
            this.nickname = nickname;
            this.isDedup = isDedup;
            prefs = AppPrefs.getPreferences();
            syncEnabled = prefs.getString("syncEnabled", "");
        }

        @Override
        protected void onPreExecute() {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(1);
                }
            });
        }

        @Override
        protected Void doInBackground(String... params) {
            if (AppUtils.isInternetReachable(context)) {
                // The server is asked about the sync status of deviceId, with the flag true passed
                // through. The returned string is compared in onPostExecute.
                result = AppUtils.fetchSyncStatus(requireActivity().getApplicationContext(),deviceId, true);
            } else {
                result = getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            dismissProgress();
            // A failed unlink stops the flow only when the syncEnabled value read at
            // construction ends with "YES". Otherwise the dedup step runs whatever the result was,
            // including the no-internet message. A "record does not exist" reply counts as success
            // here.
            if(syncEnabled.endsWith("YES") && !result.equalsIgnoreCase("SUCCESS") && !result.equalsIgnoreCase("Unlinking failed. The record does not exist.")){
                AppUtils.showToast2(context, result);
                AppUtils.deleteAllData(context);
            } else {
                startDedupTask(advertisingId, deviceId, nickname, isDedup);
            }

        }
    }


    /**
     * Mind the argument orders, which differ between the two tasks: UpdateUniqueIdTask takes
     * (context, advertisingId, deviceId, listener, nickname, false) and DedupTask takes (context,
     * listener, nickname, deviceId, advertisingId, false). In dedup mode, onContinueClicked passes
     * the row's Identifier as deviceId and its DeviceUniqueId as advertisingId. Both tasks run on
     * THREAD_POOL_EXECUTOR, while the tasks started from onContinueClicked use SERIAL_EXECUTOR.
     */
    private void startDedupTask(String advertisingId, String deviceId, String nickname, boolean isDedup){
        if (isDedup) {
            new UpdateUniqueIdTask(requireActivity().getApplicationContext(), advertisingId, deviceId, this, nickname, false).executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            new DedupTask(requireActivity().getApplicationContext(), this, nickname, deviceId, advertisingId, false).executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }


    /**
     * Turns the status string into an outcome. Only "SUCCESS" proceeds, and every other branch
     * deletes all local data and shows a message. The "contains" tests are case-sensitive while
     * the equalsIgnoreCase tests are not. So "Account is blocked" misses the blocked branch and is
     * shown raw, and "SERVER ERROR" does not match "ERROR" and falls to the final branch.
     */
    @Override
    public void onDedupResult(String res) {
        AppLogger.appendLog(requireActivity().getApplicationContext(), "DedupDeviceListFragment -> updatedDeviceNameWithAdID() result :: " + res);
        // The dialog is dismissed before branching, so it does not stay on screen after any
        // outcome.
        dismissProgress();
        // A null res, or requireActivity() throwing IllegalStateException when the fragment is no
        // longer attached, is caught here and only printed.
        try {
            if (res.equalsIgnoreCase("SUCCESS")) {
                proceedAfterLogin();
            } else if (res.equalsIgnoreCase("ERROR")) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            } else if (res.toLowerCase().contains("invalid username or password") || res.equalsIgnoreCase("INVALID PASSWORD")) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            } else if (res.contains("INVALID SERVER ADDRESS")) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
            } else if (res.contains("ACCOUNT NOT YET CONFIGURED")) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
            } else if (res.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (res.contains("ACCOUNT IS BLOCKED")) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
            } else if (res.equalsIgnoreCase(requireActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
            } else if (res.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast(requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (res.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            } else if (res.equalsIgnoreCase("INVALID DEVICE ID")) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplication(), getResources().getString(R.string.other_device_folder_deleted));
            } else {
                // Any unmatched status is shown verbatim in a short toast after the data wipe.
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                Toast.makeText(requireActivity().getApplicationContext(), res, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On "SUCCESS", cached device entries and fileinfo database rows whose nickname matches
     * nickName are rebound to the new uniqueId, and then proceedAfterLogin runs. Any other status
     * goes through the same wipe-and-message ladder as onDedupResult.
     */
    @Override
    public void onStatusChanged(String res, String uniqueId, String nickName) {
        AppLogger.appendLog(requireActivity().getApplicationContext(), "DedupDeviceListFragment -> updatedUniqueID() result :: " + res);
        dismissProgress();
        try {
            if (res.equalsIgnoreCase("SUCCESS")) {
                SharedPreferences settings_prefs = AppPrefs.getPreferences();
                SharedPreferences.Editor editor = settings_prefs.edit();
                // Entries are edited in place and the list is passed back through
                // DeviceList.setDevices after the loop.
                ArrayList<Hashtable<String, String>> deviceList = DeviceList.getDevices(appContext);
                if (deviceList != null && deviceList.size() > 0) {
                    for (int i = 0; i < deviceList.size(); i++) {
                        Hashtable<String, String> hshDevice = deviceList.get(i);
                        String nickname_dd = hshDevice.get("Nickname");
                        String bucketCreationTime = hshDevice.get("BucketCreationTime");
                        String deviceId = hshDevice.get("DeviceUniqueId");
                        String identifier_dd = hshDevice.get("Identifier");
                        if(nickname_dd != null && !nickname_dd.isEmpty()){
                            // Only devices with the chosen nickname (case-insensitive) whose
                            // Identifier differs from the new uniqueId are rewritten. Example:
                            // nickname "Pixel" and uniqueId "a1" give the folder "/Pixel_a1/" and
                            // the file name "Pixel_a1". A matching device without an Identifier
                            // is rewritten as well.
                            if(nickname_dd.equalsIgnoreCase(nickName) && (identifier_dd == null || !identifier_dd.equalsIgnoreCase(uniqueId))){
                                String path = "/" + nickname_dd + "_" + uniqueId + "/";
                                hshDevice.put("Identifier", uniqueId);
                                hshDevice.put("ReferencingFolder", path);
                                // Both values are escaped with sqlEscapeString, because they are
                                // inlined into the selection and the selectionArgs passed below
                                // are null. A nickname containing a quote still forms a valid
                                // clause.
                                String where = "devicename = " + DatabaseUtils.sqlEscapeString(nickname_dd)
                                        + " AND device_id_byserver = " + DatabaseUtils.sqlEscapeString(deviceId);
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("filename", nickname_dd + "_" + uniqueId);
                                contentValues.put("devicereferencepath", path);
                                contentValues.put("device_identifier", uniqueId);
                                requireActivity().getApplicationContext().getContentResolver().update(MyIDriveOnlineProvider.fileInfoUri, contentValues, where, null);
                                // These preferences are written for every matching entry. If
                                // several entries share the nickname, the last one in list order
                                // decides current_device and device_id_byserver.
                                editor.putString("device_id_byserver", deviceId);
                                editor.putString("current_device", nickname_dd + "_" + uniqueId);
                                editor.putString("nick_name_of_current_device", nickname_dd);
                                editor.apply();
                            }
                        }

                    }
                    // The list is written back only when it was non-empty, because the surrounding
                    // if skips both the loop and this call for a null or empty list.
                    DeviceList.setDevices(deviceList);
                }

                // Runs even when no entry matched, so success always continues routing whatever
                // the cache held.
                proceedAfterLogin();

            } else if (res.equalsIgnoreCase("ERROR")) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            } else if (res.toLowerCase().contains("invalid username or password") || res.equalsIgnoreCase("INVALID PASSWORD")) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            } else if (res.contains("INVALID SERVER ADDRESS")) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
            } else if (res.contains("ACCOUNT NOT YET CONFIGURED")) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
            } else if (res.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (res.contains("ACCOUNT IS BLOCKED")) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
            } else if (res.equalsIgnoreCase(requireActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
            } else if (res.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast(requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (res.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            } else if (res.equalsIgnoreCase("INVALID DEVICE ID")) {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplication(), getResources().getString(R.string.other_device_folder_deleted));
            } else {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                Toast.makeText(requireActivity().getApplicationContext(), res, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * Continue only acts once a row is chosen, and then opens the dialog with type 68 rather than
     * starting work directly. The button is also disabled until a selectable row is clicked.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_continue_button) {
            if (selectedPosition != -1) {
                showProgressDialog(68);
            } else {
                Toast.makeText(appContext, R.string.select_device_to_continue, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Required for onCreateOptionsMenu to be called, which inflates the menu holding the info
     * item.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dedup_device_list_menu,menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    /**
     * Sets up the toolbar, the back handling and the arguments, then fills the list from one of
     * two sources picked by the "dedup" preference.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View dedupDeviceListView = inflater.inflate(R.layout.layout_list_of_dedup_devices, container, false);
        // appContext and prefs are first assigned here, and later methods such as
        // createBucketOrFolder and exitFragment use them without null checks.
        appContext = requireActivity().getApplicationContext();
        prefs = AppPrefs.getPreferences();
        Toolbar toolbar = dedupDeviceListView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.choose_device);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        activity.setSupportActionBar(toolbar);
        AppLogger.appendLog(appContext, "DedupDeviceListFragment called");
        ActionBar bar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitFragment();
            }
        });

        // The key listener below only receives events while the root view holds focus, which is
        // why it is made focusable and given focus here.
        dedupDeviceListView.setFocusableInTouchMode(true);
        dedupDeviceListView.requestFocus();
        dedupDeviceListView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                // Only ACTION_DOWN of the back key is consumed, by exitFragment. All other keys
                // and actions return false and pass through.
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                    if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                        exitFragment();
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });

        // Empty defaults used when there are no arguments. When a bundle exists, the assignments
        // below replace them even with null.
        uploadPaths = new ArrayList<>();
        locations = new HashMap<>();
        dateTaken = new HashMap<>();
        evsDevices = new ArrayList<>();

        Bundle bundle = getArguments();
        if (bundle != null) {
            isCountZero = bundle.getBoolean("isCountZero", isCountZero);
            shareId = bundle.getString("share_id", shareId);
            fromGallery = bundle.getBoolean("extras_sharefromGallery", fromGallery);
            uploadPaths = bundle.getStringArrayList("listImgPath");
            // The casts to HashMap and ArrayList are checked at runtime, but their generic element
            // types are not.
            locations = (HashMap<String, String>) bundle.getSerializable("locationForupload");
            dateTaken = (HashMap<String, String>) bundle.getSerializable("dateTakenForupload");
            evsDevices = (ArrayList<Hashtable<String, String>>) bundle.getSerializable("listOfDevices");
        }
        // Tablet layouts get a general orientation lock, and other devices are locked to portrait.
        if (AppUtils.isTabletLayout(requireActivity().getApplicationContext()))
            AppUtils.lockActivityOrientation(requireActivity());
        else
            AppUtils.lockPortraitOrientation(requireActivity());
        TextView textView = (TextView) dedupDeviceListView.findViewById(R.id.id_description_text);
        // For example, manufacturer "samsung" and model "sm-a515f" produce the description text
        // followed by "SAMSUNG SM-A515F device".
        textView.setText(getResources().getString(R.string.choose_device_desc) + " " + AppUtils.getManufacturer().toUpperCase() + " " + AppUtils.getDeviceModel().toUpperCase() + " device");
        continueButton = dedupDeviceListView.findViewById(R.id.id_continue_button);
        // The button starts disabled and dimmed, and the row click listener enables it and
        // switches its colour.
        continueButton.setClickable(false);
        continueButton.setEnabled(false);
        continueButton.setBackgroundColor(getResources().getColor(R.color.signup_button_opacity));
        continueButton.setOnClickListener(this);
        ListView devicesListView = (ListView) dedupDeviceListView.findViewById(R.id.id_listview);
        DedupDeviceAdapter adapter = null;
        // Each kept row is copied with only four keys. Only rows whose Type is "android" and whose
        // Nickname is non-null and not exactly "IDrive Photos" are kept. Hashtable rejects null
        // values, so each kept row must carry Identifier, BucketCreationTime and DeviceUniqueId.
        if (prefs.getString("dedup", "no").equalsIgnoreCase("yes")) {
            ArrayList<Hashtable<String, String>> deviceList = DeviceList.getDevices(appContext);
            dedupDevices = new ArrayList<>();
            if (deviceList != null && deviceList.size() > 0) {
                for (int i = 0; i < deviceList.size(); i++) {
                    Hashtable<String, String> hashDeviceList = new Hashtable<String, String>();
                    Hashtable<String, String> hshDevice = deviceList.get(i);
                    String nickname_dd = hshDevice.get("Nickname");
                    String identifier_dd = hshDevice.get("Identifier");
                    String bucketCreationTime = hshDevice.get("BucketCreationTime");
                    String deviceId = hshDevice.get("DeviceUniqueId");
                    String type = hshDevice.get("Type");
                    if (type != null && type.equalsIgnoreCase("android") && !(nickname_dd == null) && !(nickname_dd.equals("IDrive Photos"))) {
                        hashDeviceList.put("Nickname", nickname_dd);
                        hashDeviceList.put("Identifier", identifier_dd);
                        hashDeviceList.put("BucketCreationTime", bucketCreationTime);
                        hashDeviceList.put("DeviceUniqueId", deviceId);
                        dedupDevices.add(hashDeviceList);
                    }
                }
            }
            // An empty result wipes local data and shows the server error, but the view is still
            // returned without an adapter.
            if(dedupDevices != null && dedupDevices.size() > 0){
                adapter = new DedupDeviceAdapter(appContext, dedupDevices);
                devicesListView.setAdapter(adapter);
            } else {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            }
        } else {
            Hashtable<String, String> hashDeviceInfo = new Hashtable<String, String>();
            if(evsDevices != null && evsDevices.size() > 0){
                adapter = new DedupDeviceAdapter(appContext, evsDevices);
                devicesListView.setAdapter(adapter);
            } else {
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            }
        }
        // An effectively final copy, so the anonymous click listener below can capture the
        // adapter.
        DedupDeviceAdapter finalAdapter = adapter;
        devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position 1 is not selectable
                if (position != 1) {
                    // A selectable click enables and recolours continue, marks the row in the
                    // adapter, and records the position for onContinueClicked.
                    continueButton.setClickable(true);
                    continueButton.setEnabled(true);
                    continueButton.setBackgroundColor(getResources().getColor(R.color.toolbar_color));
                    finalAdapter.setSelectedPosition(position);
                    finalAdapter.notifyDataSetChanged();
                    selectedPosition = position;
                }
            }
        });
        return dedupDeviceListView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the soft keyboard as the fragment is destroyed.
        AppUtils.hideKeyboard(requireActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info item opens the dialog with type 69. The call always falls through to super, so
        // the result reports whatever the superclass returns.
        if (item.getItemId() == R.id.menu_info) {
            showProgressDialog(69);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards the three gallery payloads under the extra keys "uploadPathsArraylist",
     * "locationslist" and "datetakenlist", then finishes the host activity.
     */
    private void openGalleryUpload() {
        Intent intent = new Intent(requireActivity().getApplicationContext(), UploadFromGalleryActivity.class);
        intent.putStringArrayListExtra("uploadPathsArraylist", uploadPaths);
        intent.putExtra("locationslist", locations);
        intent.putExtra("datetakenlist", dateTaken);

        requireActivity().startActivity(intent);
        requireActivity().finish();
    }

    private void openBackupSetup() {
        // Writes to the preferences file named by AppUtils.getPrefsName with a synchronous
        // commit(), so the zeroed counts are stored before the activity is finished.
        SharedPreferences.Editor editor = requireActivity().getApplicationContext().getSharedPreferences(AppUtils.getPrefsName(requireActivity().getApplicationContext()), Context.MODE_PRIVATE).edit();
        editor.putString("photoscountinaccount", "0");
        editor.putString("videoscountinaccount", "0");
        editor.commit();
        // From the gallery flow no backup screen is started, and the activity is still finished.
        if (!fromGallery) {
            Intent intent = new Intent(requireActivity().getApplicationContext(), BackupallActivtiy_New.class);
            intent.putExtra("isfromsignup", true);
            startActivity(intent);
        }
        requireActivity().finish();
    }

    /**
     * Only the "evs" account type navigates, and any other type just wipes local data without
     * finishing. Example routes: empty account with no shareId and fromGallery false goes to
     * openBackupSetup. Non-empty account with no shareId and no gallery goes to
     * DashboardActivityNew with fromLogin. A non-empty shareId opens ShareListActivity whether or
     * not the account is empty.
     */
    private void proceedAfterLogin() {
        SharedPreferences settings_prefs = AppPrefs.getPreferences();
        String accountType = settings_prefs.getString("acctype", "");
        SharedPreferences.Editor editor = settings_prefs.edit();
        // The flag is stored on every call, before any route is chosen.
        editor.putBoolean("launchfromdevicefragmentdedup", true);
        editor.apply();
        boolean isAccountEmpty = settings_prefs.getBoolean("isaccountempty", false);
        if (accountType.equalsIgnoreCase("evs")) {
            if (isAccountEmpty) {
                if (shareId == null || shareId.equals("")) {
                    if (fromGallery) {
                        // The early returns skip the finish at the end, because openGalleryUpload
                        // and openBackupSetup finish the activity themselves.
                        openGalleryUpload();
                        return;
                    }
                    openBackupSetup();
                    return;
                } else {
                    Intent intent = new Intent(requireActivity().getApplicationContext(), ShareListActivity.class);
                    intent.putExtra("shareid", shareId);
                    intent.putExtra("isfrombrowser", true);
                    startActivity(intent);
                }
            } else {
                if (shareId != null && !shareId.equals("")) {
                    Intent intent = new Intent(requireActivity().getApplicationContext(), ShareListActivity.class);
                    intent.putExtra("shareid", shareId);
                    intent.putExtra("isfrombrowser", true);
                    startActivity(intent);
                } else if (fromGallery) {
                    openGalleryUpload();
                } else {
                    Intent intent = new Intent(requireActivity().getApplicationContext(), DashboardActivityNew.class);
                    intent.putExtra("fromLogin", true);
                    startActivity(intent);
                }
            }
            // Finishes after starting the share, gallery or dashboard screen, so the device picker
            // is not left on the back stack.
            requireActivity().finish();
        } else {
            AppUtils.deleteAllData(requireActivity().getApplicationContext());
        }
    }

    /**
     * Dispatches on selectedPosition: 0 creates a new bucket or device, 1 does nothing, and 2 or
     * higher links the chosen existing device. Any exception inside, such as an index past the end
     * of the device list, wipes data and shows the server error.
     */
    public void onContinueClicked() {

        try {
            AppLogger.appendLog(requireActivity().getApplicationContext(), "DedupDeviceListFragment onClickOfContinue() called");
            SharedPreferences settings_prefs = AppPrefs.getPreferences();
            SharedPreferences.Editor editor = settings_prefs.edit();
            if (selectedPosition == 0) {
                AppLogger.appendLog(requireActivity().getApplicationContext(), logTag + "on click continue  :: selected position 0");
                AppLogger.appendLog(requireActivity().getApplicationContext(), "DedupDeviceListFragment onClickOfContinue() :: Handle logic for new devices");
                // SERIAL_EXECUTOR runs this task in order with the other serial tasks rather than
                // in parallel.
                new CreateBucketTask(requireActivity().getApplicationContext()).executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR, new String[0]);
            } else if(selectedPosition == 1){
                AppLogger.appendLog(requireActivity().getApplicationContext(), "DedupDeviceListFragment onClickOfContinue() :: selected position 1 :: return");
                return;
            } else {
                AppLogger.appendLog(requireActivity().getApplicationContext(), "DedupDeviceListFragment onClickOfContinue() :: Handle logic for existing devices");
                // device rows start after the two fixed entries at positions 0 and 1
                if (prefs.getString("dedup", "no").equalsIgnoreCase("yes")) {
                    // Position 2 maps to dedupDevices index 0 and position 3 to index 1. The row
                    // is copied so later reads do not touch the stored Hashtable.
                    HashMap<String, String> hashDeviceInfo = new HashMap<String, String>(dedupDevices.get(selectedPosition - 2));
                    String identifier = hashDeviceInfo.get("Identifier");
                    String serverId = hashDeviceInfo.get("DeviceUniqueId");
                    String nickName = hashDeviceInfo.get("Nickname");
                    // current_device is stored before the task runs, so it stays set even if the
                    // unlink later fails. A successful onStatusChanged can overwrite it with the
                    // new identifier.
                    editor.putString("current_device", nickName + "_" + identifier);
                    editor.apply();
                    AppLogger.appendLog(requireActivity().getApplicationContext(), logTag + "on click continue else block deudp :: old id :: " + identifier + " serverID :: " + serverId + "nickName :: " + nickName);

                    new UnlinkDeviceTask(requireActivity().getApplicationContext(), identifier, serverId, nickName, true).executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR, new String[0]);


                } else {
                    // EVS rows use the keys Name and AdvertisingID where dedup rows use Nickname
                    // and DeviceUniqueId.
                    HashMap<String, String> hashDeviceInfo = new HashMap<String, String>(evsDevices.get(selectedPosition - 2));
                    String name = hashDeviceInfo.get("Name");
                    String identifier = hashDeviceInfo.get("Identifier");
                    String advertisingID = hashDeviceInfo.get("AdvertisingID");
                    // Replaces the evsidentifier that createBucketOrFolder would otherwise derive
                    // from the phone state.
                    editor.putString("evsidentifier", identifier);
                    editor.putString("current_device", name + "_" + identifier);
                    editor.apply();
                    AppLogger.appendLog(requireActivity().getApplicationContext(), logTag + "on click continue else block evs ::  id :: " + identifier + " aid :: " + advertisingID + "nickName :: " + name);

                    new UnlinkDeviceTask(requireActivity().getApplicationContext(), identifier, advertisingID, name, false).executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR, new String[0]);

                }
            }
        } catch (Exception ex) {

            // Any failure while preparing a task leaves the user logged out locally, with the
            // generic server-error toast.
            AppUtils.deleteAllData(requireActivity().getApplicationContext());
            AppUtils.showToast2(requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            ex.printStackTrace();
        }

    }

    /**
     * Shared by the toolbar navigation button and the back key. Leaving this screen clears local
     * data before finishing the activity.
     */
    private void exitFragment() {
        AppUtils.hideKeyboard(requireActivity());
        AppUtils.deleteAllData(appContext.getApplicationContext());
        requireActivity().finish();
    }

    /**
     * Looks up the dialog by the tag "dialog" that showProgressDialog uses, and dismisses it only
     * if it is currently showing. Exceptions are printed and ignored, so a call with no dialog
     * present is harmless.
     */
    public void dismissProgress() {
        try {
            DialogFragment fragment = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
            if (fragment != null) {
                if (fragment.getDialog() != null && fragment.getDialog().isShowing()) {
                    fragment.dismiss();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates a new OtpDialogFragment on each call, passing this fragment and a type code: 1 from
     * the background tasks, 68 from continue and 69 from the info item.
     */
    public void showProgressDialog(int type) {
        OtpDialogFragment dialogFragment = new OtpDialogFragment(this, type);
        dialogFragment.show(requireActivity().getSupportFragmentManager(), "dialog");
    }

}
