package com.dordero.android.idriveonline.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.util.IDriveApplication;
import app.adapters.BackupAllAdapter;
import account.CredentialCheckTask;
import app.util.AccountSession;
import common.AppPrefs;
import common.AppUtils;
import app.util.BackgroundTask;
import app.util.BackupUtility;
import app.util.GetTokenTask;
import app.util.UploadCategoriesHandler;
import app.upload3.BackupNotifier;
import listeners.CategoryClickListener2;
import listeners.CategoryListener;
import listeners.OnDataChangeListener;
import listeners.OnProgressListener;
import permission.PermissionChecker;
import permissiongroups.PermissionGroupsUtils;
import permission2.PermissionType;
import permissionutil.PermissionUtils;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Backup-all screen. Category ids used in this class: 0 contacts, 1 photos, 2 videos, 3 calendar,
 * 4 SMS, 5 call logs, 6 music, 7 the category enabled only with MANAGE_STORAGE.
 */
@SuppressLint("NewApi")
public class BackupallActivtiy_New extends IDriveActivity implements OnDataChangeListener,
        CategoryClickListener2,
        GetTokenTask.ResultListener, OnProgressListener, DialogInterface.OnCancelListener,
        CredentialCheckTask.ResultListener, View.OnClickListener, CategoryListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    public final int categoryId;

    public String currentSelection;

    private AccountSession dataStore;

    /**
     * indicates that the activity is running
     */
    private boolean isResumed = false;

    private SharedPreferences dedupPrefs;

    private BroadcastReceiver progressReceiver;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    private BroadcastReceiver dashboardCountReceiver;

    public BackupAllAdapter adapter;

    private final int firstRequestCode;

    private DataLoadTask dataLoadTask;

    private Dialog dialog;

    private boolean busy;

    private final String[] requiredPermissions;

    private String[] mediaPermissions;

    LinearLayoutManager layoutManager;


    private BroadcastReceiver errorDialogReceiver;

    private BroadcastReceiver quotaExceededReceiver;

    SwitchCompat autoUploadSwitch;

    private boolean isFirstRun = false;
    ProgressDialog progressDialog;
    private BroadcastReceiver captureCountReceiver;
    private BackupNotifier loadingDialog;
    private final int secondRequestCode;

    private StatusRefreshTask bannerQuotaTask;

    /**
     * Holds the activity only through a WeakReference, so the thread does not keep it reachable.
     * If the activity has been collected, nothing is inserted. A null values array is skipped.
     */
    private static class ContentValuesSaver extends Thread {


        ContentValues[] values;

        WeakReference<BackupallActivtiy_New> activityRef = null;

        public ContentValuesSaver(ContentValues[] vls, BackupallActivtiy_New activity) {
            values = vls;
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            if(activityRef.get() == null){
                return;
            }
            UploadCategoriesHandler categoriesHandler = new UploadCategoriesHandler(activityRef.get().getApplicationContext());
            if (values != null) {
                categoriesHandler.insertCategories(values);
            }
        }
    }


    /**
     * Cancelling a dialog has no effect on the screen.
     */
    @Override
    public void onCancel(DialogInterface arg0) {

    }

    @Override
    public void onClick(View v) {
        // Backup Now starts with a permission check before any upload.
        if (v.getId() == R.id.id_backup_button) {
            checkBackupNowPermission();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        return super.onContextItemSelected(item);
    }


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getClass().getName());
        setContentView(R.layout.backupall);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.backup_all_screen_toolbar_txt);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.J(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.x(true);
            actionBar.z(true);
        }
        AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));
        dedupPrefs = AppPrefs.getPreferences();
        loadingDialog = BackupNotifier.getInstance();
        prefs = getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), Context.MODE_PRIVATE);
        // A single editor is created here and reused for every preference write.
        prefsEditor = prefs.edit();

        dataStore = AccountSession.getInstance();

        // Runs before the receivers below are registered, which use the receiver fields as they
        // are at that point.
        initViews();

        getSupportLoaderManager().e(100, null, BackupallActivtiy_New.this);
        AppUtils.registerReceiver(getApplicationContext(), captureCountReceiver,
                new IntentFilter("com.dordero.android.idriveonline.activities.BackupallActivtiy_New.updateNewCaptureCount"));
        AppUtils.registerReceiver(getApplicationContext(), errorDialogReceiver,
                new IntentFilter("com.dordero.android.idriveonline.activities.BackupallActivtiy_New.errorDialog"));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (captureCountReceiver != null) {
            AppUtils.unregisterReceiver(getApplicationContext(), captureCountReceiver);
        }
        // Errors here are logged, so super.onDestroy still runs.
        try {
            // The upload queue is cleared only when the activity is really finishing, not when it
            // is destroyed to be recreated.
            if (isFinishing()) {
                clearUploadQueue();
            }
            if (errorDialogReceiver != null) {
                AppUtils.unregisterReceiver(getApplicationContext(), errorDialogReceiver);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // HOME and BACK both go to handleUploadTap and return false without calling super, so
            // the default key handling is skipped.
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_BACK:

                    handleUploadTap();
                    return false;
            }

            return super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception was thrown; the key then counts as handled.
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The Up button takes the same path as BACK, but super is still called afterwards.
            case android.R.id.home:
                handleUploadTap();
                break;
            default:

                break;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {
        if (progressDialog != null && progressDialog.isShowing()) {

            super.onWindowFocusChanged(hasWindowFocus());
        }
        // Stops a pending data load when the activity pauses.
        if (dataLoadTask != null) {
            dataLoadTask.cancel(true);
        }
        if (progressReceiver != null) {
            AppUtils.unregisterReceiver(getApplicationContext(), progressReceiver);
        }
        if (quotaExceededReceiver != null) {
            AppUtils.unregisterReceiver(getApplicationContext(), quotaExceededReceiver);
        }
        if (dashboardCountReceiver != null) {
            AppUtils.unregisterReceiver(getApplicationContext(), dashboardCountReceiver);
        }
        // Reset on every pause, so the next onResume fetches account details again when a network
        // is available.
        IDriveApplication.isDetailsLoaded = false;
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }



    /**
     * Two modes. While busy is set, the result belongs to a batch request: requestCode is ignored,
     * categories are stored from the permissions now held, and the method returns. Otherwise
     * requestCode selects the flow: 0 and 3 to 7 toggle that category on, 10/11 and 12/13 open
     * category screens 1/2 and 6/7, 14 is the media batch, 15 the auto-upload switch and 16 Backup
     * Now.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The dialog is set up on every result, so dialog must be created before any permission
        // result can arrive.
        dialog.setContentView(R.layout.permission_open_settings_dialog);
        TextView textView = (TextView) dialog.findViewById(R.id.textView);

        boolean isPermissionGrant = false;
        if (busy) {
            List<String> permissionList = new ArrayList<>();
            // The result is required permissions not asked this time, plus those granted now. For
            // example, required {A, B, C}, asked {B, C} and B granted gives {A, B}.
            for (int i = 0; i < requiredPermissions.length; i++) {
                permissionList.add(requiredPermissions[i]);
            }

            List<String> requestedDeniedPermission = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                requestedDeniedPermission.add(permissions[i]);
            }
            permissionList.removeAll(requestedDeniedPermission);

            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                    permissionList.add(permissions[i]);
                }
            }

            //check rationale of denied permissions
            List<String> checkRationaleListForDeniedPermissions = new ArrayList<>();
            String[] permisionCategories = PermissionGroupsUtils.instance.getPermissionsForCategories(PermissionType.CONTACTS,
                    PermissionType.CALENDAR, PermissionType.SMS, PermissionType.CALL_LOGS);
            // A permission is listed for the settings dialog only when the system would show no
            // rationale and it is absent from permissionList. isFirstRun ends up holding the value
            // for the last permission checked.
            for (String permission : permisionCategories) {

                isPermissionGrant = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                isFirstRun = isPermissionGrant;
                if (!isPermissionGrant && !permissionList.contains(permission)) {
                    checkRationaleListForDeniedPermissions.add(permission);
                }
            }
            if (checkRationaleListForDeniedPermissions.size() > 0) {
                List<String> rationaleMessages = new ArrayList<>();
                for (int i = 0; i < checkRationaleListForDeniedPermissions.size(); i++) {
                    String permission = checkRationaleListForDeniedPermissions.get(i);

                    // READ and WRITE of one group give a single label. Permissions not listed here
                    // add no label, so the message can end up as the base text alone.
                    switch (permission) {
                        case Manifest.permission.READ_CONTACTS:
                        case Manifest.permission.WRITE_CONTACTS:

                            if (!rationaleMessages.contains("Contacts")) {
                                rationaleMessages.add("Contacts");
                            }
                            break;
                        case Manifest.permission.READ_CALENDAR:
                        case Manifest.permission.WRITE_CALENDAR:

                            if (!rationaleMessages.contains("Calendar")) {

                                rationaleMessages.add("Calendar");
                            }
                            break;
                        // Call logs
                        case Manifest.permission.READ_CALL_LOG:
                        case Manifest.permission.WRITE_CALL_LOG:

                            if (!rationaleMessages.contains("Phone")) {
                                rationaleMessages.add("Phone");
                            }
                            break;
                        //SMS
                        case Manifest.permission.READ_SMS:

                            if (!rationaleMessages.contains("SMS")) {
                                rationaleMessages.add("SMS");
                            }
                            break;
                    }

                }
                // List.toString gives "[Contacts, SMS]". Stripping the brackets leaves "Contacts,
                // SMS" for the message.
                String messages = rationaleMessages.toString();
                messages = messages.replace("[", "");
                messages = messages.replace("]", "");

                String fullMessage = getResources().getString(R.string.permission_deny_rationale) + " " + messages;
                textView.setText(fullMessage);
                Button openSettingBtn = (Button) dialog.findViewById(R.id.button);
                openSettingBtn.setText(R.string.open_settings);
                openSettingBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                        AppUtils.openAppSettings(BackupallActivtiy_New.this);
                    }
                });
                dialog.show();
            }

            // keys are category ids, value 1 turns the category on
            HashMap<Integer, Integer> toggleFlagMap = new HashMap<>();
            PermissionChecker checker = PermissionChecker.INSTANCE;
            // With MANAGE_STORAGE, categories 1, 2, 6 and 7 all turn on. Without it, each media
            // type needs its own permission, and category 7 is never set.
            if (checker.hasPermissions(this, PermissionType.MANAGE_STORAGE)) {
                toggleFlagMap.put(1, 1);
                toggleFlagMap.put(2, 1);
                toggleFlagMap.put(6, 1);
                toggleFlagMap.put(7, 1);
            }else{
                if (checker.hasPermissions(this, PermissionType.PHOTOS)) {
                    toggleFlagMap.put(1, 1);
                }
                if (checker.hasPermissions(this, PermissionType.VIDEOS)) {
                    toggleFlagMap.put(2, 1);
                }
                if (checker.hasPermissions(this, PermissionType.MUSIC)) {
                    toggleFlagMap.put(6, 1);
                }
            }

            if (checker.hasPermissions(this, PermissionType.CONTACTS)) {
                toggleFlagMap.put(0, 1);
            }
            if (checker.hasPermissions(this, PermissionType.CALENDAR)) {
                toggleFlagMap.put(3, 1);
            }
            if (checker.hasPermissions(this, PermissionType.CALL_LOGS)) {
                toggleFlagMap.put(5, 1);
            }
            if (checker.hasPermissions(this, PermissionType.SMS)) {
                toggleFlagMap.put(4, 1);
            }

            // Cleared before storing, so later results go through the requestCode switch.
            busy = false;
            storeSelectedCategories(toggleFlagMap);
            return;
        }
        switch (requestCode) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                List<String> granedPermissionsList = new ArrayList<>();
                List<String> deniedPermissionsList = new ArrayList<>();
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                        granedPermissionsList.add(permissions[i]);
                    } else {
                        deniedPermissionsList.add(permissions[i]);
                    }
                }

                // One granted permission is enough to turn the category on. The settings dialog
                // appears only when the first denied permission shows no rationale. With an empty
                // result, get(0) throws, the catch logs it and nothing else happens.
                if (!granedPermissionsList.isEmpty()) {
                    BackupUtility.onPermissionsGranted(getApplicationContext());
                    toggleType(requestCode, 1);
                } else {
                    try {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, deniedPermissionsList.get(0))) {
                            showPermissionDeniedDialog(requestCode);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                break;
            }
            case 1:
            case 2:
            case 10:
            case 11:
                try {
                    boolean status;
                    // Request codes 1 and 10 check PHOTOS, and 2 and 11 check VIDEOS. Status comes
                    // from the checker, not from grantResults.
                    if (requestCode == 10 || requestCode == 1) {
                        status = PermissionChecker.INSTANCE.hasPermissions(this, PermissionType.PHOTOS);
                    } else {
                        status = PermissionChecker.INSTANCE.hasPermissions(this, PermissionType.VIDEOS);
                    }
                    if (status) {
                        switch (requestCode) {
                            case 10:
                                BackupUtility.onPermissionsGranted(getApplicationContext());
                                openCategoryScreen(1);
                                break;
                            case 11:
                                BackupUtility.onPermissionsGranted(getApplicationContext());
                                openCategoryScreen(2);
                                break;
                            case 1:
                            case 2:
                                BackupUtility.onPermissionsGranted(getApplicationContext());
                                toggleType(requestCode, 1);
                                break;
                        }
                    } else if (PermissionUtils.somePermissionDenied(this, PermissionGroupsUtils.instance.getPermissionsForCategories(PermissionType.PHOTOS))
                            || PermissionChecker.INSTANCE.isPermanentlyDenied(this)) {
                        // The denied dialog is always shown with code 1, whatever the request.
                        showPermissionDeniedDialog(1);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                break;

            case 12:
            case 13:
                try {
                    List<String> granedPermissionsList = new ArrayList<>();
                    List<String> deniedPermissionsList = new ArrayList<>();
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                            granedPermissionsList.add(permissions[i]);
                        } else {
                            deniedPermissionsList.add(permissions[i]);
                        }
                    }

                    if (!granedPermissionsList.isEmpty()) {
                        BackupUtility.onPermissionsGranted(getApplicationContext());
                        switch (requestCode) {
                            case 12:
                                openCategoryScreen(6);
                                break;
                            case 13:
                                openCategoryScreen(7);
                                break;
                        }
                    } else if (deniedPermissionsList.size() > 0
                            && !ActivityCompat.shouldShowRequestPermissionRationale(BackupallActivtiy_New.this, deniedPermissionsList.get(0))) {
                        showPermissionDeniedDialog(1);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                break;
            case 14:
                try {
                    List<String> permissionsList = new ArrayList<>();
                    // mediaPermissions must be set before a code 14 result. A null array throws,
                    // and the catch only logs it.
                    Collections.addAll(permissionsList, mediaPermissions);
                    List<String> requestedDeniedPermission = new ArrayList<>();
                    Collections.addAll(requestedDeniedPermission, permissions);
                    permissionsList.removeAll(requestedDeniedPermission);

                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                            permissionsList.add(permissions[i]);
                        }
                    }

                    //check rationale of denied permissions
                    List<String> checkRationaleListForDeniedPermissions = new ArrayList<>();
                    for (String permission : mediaPermissions) {
                        isPermissionGrant = ActivityCompat.shouldShowRequestPermissionRationale(BackupallActivtiy_New.this, permission);
                        isFirstRun = isPermissionGrant;
                        if (!isPermissionGrant && !permissionsList.contains(permission)) {
                            checkRationaleListForDeniedPermissions.add(permission);
                        }
                    }
                    if (checkRationaleListForDeniedPermissions.size() > 0) {
                        List<String> rationaleMessages = new ArrayList<>();
                        PermissionChecker checker = PermissionChecker.INSTANCE;
                        // One "Storage" label covers a missing PHOTOS or VIDEOS permission.
                        if (!checker.hasPermissions(this, PermissionType.PHOTOS)
                                || !checker.hasPermissions(this, PermissionType.VIDEOS)) {
                            if (!rationaleMessages.contains("Storage")) {
                                rationaleMessages.add("Storage");
                            }
                        }
                        if (!checker.hasPermissions(this, PermissionType.CONTACTS)) {
                            if (!rationaleMessages.contains("Contacts")) {
                                rationaleMessages.add("Contacts");
                            }
                        }
                        String messages = rationaleMessages.toString();
                        messages = messages.replace("[", "");
                        messages = messages.replace("]", "");

                        String fullMessage = getResources().getString(R.string.permission_deny_rationale) + " " + messages;
                        textView.setText(fullMessage);
                        Button openSettingBtn = (Button) dialog.findViewById(R.id.button);
                        openSettingBtn.setText(R.string.open_settings);
                        openSettingBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                dialog.dismiss();
                                AppUtils.openAppSettings(BackupallActivtiy_New.this);
                            }
                        });
                        dialog.show();
                    }

                    HashMap<Integer, Integer> toggleFlagMap = new HashMap<>();
                    PermissionChecker checker = PermissionChecker.INSTANCE;
                    if (checker.hasPermissions(this, PermissionType.PHOTOS)) {
                        toggleFlagMap.put(1, 1);
                    }
                    if (checker.hasPermissions(this, PermissionType.VIDEOS)) {
                        toggleFlagMap.put(2, 1);
                    }
                    if (checker.hasPermissions(this, PermissionType.CONTACTS)) {
                        toggleFlagMap.put(0, 1);
                    }
                    // permissionsList also holds media permissions that were not part of this
                    // request. Those alone are enough to call onMediaPermissionsGranted.
                    if (permissionsList.size() > 0) {
                        BackupUtility.onMediaPermissionsGranted(this);
                    }
                    saveCountsAndUpdate(toggleFlagMap);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }

                break;
            case 15:
                try {
                    PermissionChecker checker = PermissionChecker.INSTANCE;
                    // Both PHOTOS and VIDEOS must be held. Otherwise the switch is turned back
                    // off.
                    if (checker.hasPermissions(this, PermissionType.PHOTOS, PermissionType.VIDEOS)) {
                        BackupUtility.onMediaPermissionsGranted(this);
                        checkVideoUploadPref();
                    } else {
                        autoUploadSwitch.setChecked(false);
                        showPermissionDeniedDialog(1);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                break;
            case 16:
                try {
                    List<String> granedPermissionsList = new ArrayList<>();
                    List<String> deniedPermissionsList = new ArrayList<>();
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                            granedPermissionsList.add(permissions[i]);
                        } else {
                            deniedPermissionsList.add(permissions[i]);
                        }
                    }

                    if (granedPermissionsList.size() > 0) {
                        if (AppUtils.isNetworkAvailable(this)) {
                            startBackupNow();
                        } else {
                            Toast.makeText(getApplicationContext(), AppUtils.getNetworkErrorMessage(this), Toast.LENGTH_SHORT).show();
                        }
                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, deniedPermissionsList.get(0))
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, deniedPermissionsList.get(1))) {
                        showPermissionDeniedDialog(1);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // These three receivers pair with onPause, and captureCountReceiver and
        // errorDialogReceiver pair with onDestroy. Both registration and unregistration use the
        // application context, so keep each pair in matching lifecycle callbacks.
        AppUtils.registerReceiver(getApplicationContext(), progressReceiver,
                new IntentFilter("com.dordero.android.idriveonline.BackupallActivtiy.updateadapter"));
        AppUtils.registerReceiver(getApplicationContext(), quotaExceededReceiver,
                new IntentFilter("com.dordero.android.idriveonline.upload.MyUploadQueue"));
        AppUtils.registerReceiver(getApplicationContext(), dashboardCountReceiver,
                new IntentFilter("com.dordero.android.idriveonline.DashboardActivity.updatecount"));
        updateBackupButtons();
        // The adapter must exist before the first onResume.
        adapter.refresh();
        // Account details are fetched only with a network and when not yet loaded since the last
        // pause.
        if (AppUtils.isNetworkAvailable(this) && !IDriveApplication.isDetailsLoaded) {
            if (isResumed) {
                bannerQuotaTask = new StatusRefreshTask(BackupallActivtiy_New.this);
                if (bannerQuotaTask.getStatus() != BackgroundTask.TaskStatus.RUNNING) {
                    bannerQuotaTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        }
    }

    /**
     * super is not called, so no instance state, including view state, is saved for recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Runs on every start; failures are logged and do not stop the activity.
            uploadAllInBackground();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared on stop, not on pause.
        isResumed = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    public enum BackupCategory {
        Contacts, Calendar, Addons, Sms, CallLogs, Music, Photos, Videos, OtherFiles, empty
    }

    ;

    /**
     * A non-static inner class, so each item holds a reference to its activity.
     */
    public class CategoryItem {
        public int code;
        public String label;

        public CategoryItem(int c, String d) {
            code = c;
            label = d;
        }
    }

    /**
     * Keeps a strong reference to the activity. getResult returns an empty string until
     * doInBackground has finished. When the task completes, handleQuotaResult is called.
     */
    private class DataLoadTask extends BackgroundTask<Void, Void, Void> {

        private String details;
        private BackupallActivtiy_New activity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public DataLoadTask(BackupallActivtiy_New activity) {
            this.activity = activity;
            details = "";
        }

        @Override
        protected Void doInBackground(Void... params) {
            details = fetchAccountInfo();
            return null;
        }

        public String getResult() {
            return details;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (activity != null) {
                activity.handleQuotaResult();
            }
        }
    }

    /**
     * Same shape as DataLoadTask, but completion calls handleBannerQuotaResult. getDetails is
     * empty until doInBackground finishes.
     */
    private class StatusRefreshTask extends BackgroundTask<Void, Void, Void> {

        private String details;
        private BackupallActivtiy_New activity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public StatusRefreshTask(BackupallActivtiy_New activity) {
            this.activity = activity;
            details = "";
        }

        @Override
        protected Void doInBackground(Void... params) {
            details = fetchAccountInfo();
            return null;
        }

        public String getDetails() {
            return details;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (activity != null) {
                activity.handleBannerQuotaResult();
            }
        }
    }


}
