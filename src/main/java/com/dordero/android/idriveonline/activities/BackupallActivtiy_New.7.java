package com.dordero.android.idriveonline.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.IDriveApplication;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import listeners.CategoryClickListener2;
import listeners.CategoryListener;
import listeners.OnDataChangeListener;
import listeners.OnProgressListener;
import listeners.ProgressListener;

import app.adapters.BackupAllAdapter;
import app.backup.SmsUploader;
import app.calendar.CalendarUploader;
import app.calendar.ContactsUploader;
import app.calllog.CallLogUploader;
import app.permission.PermissionUtils;
import app.permissions.PermissionGroups;
import app.util.AccountSession;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.GetTokenTask;
import app.util.UploadColumns;
import app.util.Utility;
import account.CredentialCheckTask;
import app.upload3.BackupNotifier;
import permission2.PermissionType;

@SuppressLint("NewApi")
public class BackupallActivtiy_New extends IDriveActivity implements OnDataChangeListener, CategoryClickListener2, GetTokenTask.ResultListener,
        OnProgressListener, DialogInterface.OnCancelListener, CredentialCheckTask.ResultListener, View.OnClickListener, CategoryListener, LoaderManager.LoaderCallbacks<Cursor> {

    public BackupAllAdapter adapter;
    Button backupButton;
    Button selectAllButton;
    ContactsUploader contactsUploader;
    CallLogUploader callLogUploader;
    CalendarUploader calendarUploader;
    RecyclerView recyclerView;
    SmsUploader smsUploader;
    SwitchCompat autoUploadSwitch;
    public final int codeTen = 10;
    private final int codeEleven = 11;
    private final int codeTwelve = 12;
    private final int codeThirteen = 13;
    private final int codeFourteen = 14;
    private final int codeFifteen = 15;
    private final int codeSixteen = 16;
    LinearLayoutManager layoutManager = null;
    public boolean selectAllFlag = true;
    boolean backupAllRequested = false;
    ArrayList<PermissionType> pendingCategories = null;
    /**
     * The "" + conversion builds the File from the path string of the external storage directory.
     */
    File externalStorageDir = new File("" + Environment.getExternalStorageDirectory());
    boolean fromSignup = false;
    boolean fromLogin = false;

    /**
     * The 9 is only the initial capacity. The list starts empty.
     */
    ArrayList<String> categoryNames = new ArrayList<>(9);
    boolean allSelected = false;
    LinearLayout bottomBar;
    private BackupNotifier loadingDialog = null;
    private boolean isQuotaLoaded = false;
    private boolean isBannerShown = false;
    private boolean isUploading = false;
    private boolean isPermissionAsked = false;
    private androidx.appcompat.app.c_2 alertDialog = null;
    private TextView bannerView;
    private String accountName = "";
    private String accountPassword = "";
    private final String[] contactsPermissions = PermissionGroups.instance.getPermissionsForCategories(
            new PermissionType[]{PermissionType.CONTACTS});
    private final String[] calendarPermissions = PermissionGroups.instance.getPermissionsForCategories(
            new PermissionType[]{PermissionType.CALENDAR});
    private final String[] callLogPermissions = PermissionGroups.instance.getPermissionsForCategories(
            new PermissionType[]{PermissionType.CALL_LOGS});
    private final String[] smsPermissions = PermissionGroups.instance.getPermissionsForCategories(
            new PermissionType[]{PermissionType.SMS});
    private final String[] requiredPermissions = PermissionUtils.getAllPermissions();
    private final PermissionType[] allCategories = {
            PermissionType.MANAGE_STORAGE, PermissionType.CONTACTS,
            PermissionType.CALENDAR, PermissionType.SMS,
            PermissionType.CALL_LOGS};
    private DataLoadTask dataLoadTask;
    private StatusRefreshTask bannerQuotaTask;
    /**
     * This request set also includes contacts together with the media and notification
     * permissions.
     */
    private String[] mediaPermissions = PermissionGroups.instance.getPermissionsForCategories(
            new PermissionType[]{PermissionType.CONTACTS, PermissionType.PHOTOS,
                    PermissionType.VIDEOS, PermissionType.MEDIA_LOCATION,
                    PermissionType.NOTIFICATIONS});
    private boolean isFirstRun = true;
    private Dialog dialog = null;
    private ArrayList<CategoryItem> backupEntries = null;
    private boolean busy = false;
    private AccountSession accountSession = null;
    private android.content.SharedPreferences dedupPrefs = null;
    private boolean isResumed;

    // Refreshes the category states and hooks progress updates of the category being backed up
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the adapter exists are ignored entirely, including the
            // final refresh.
            if (adapter != null) {
                refreshAllCategoryStatus();
                // Category ids map to fixed holder arguments: 5 to 6, 0 to 0, 3 to 4 and 4 to 5.
                // Each broadcast builds a new uploader and replaces the previous field value, so
                // only the latest instance reports to the list.
                if (getActiveCategoryId() == 5) {
                    callLogUploader = new CallLogUploader(getApplicationContext());
                    callLogUploader.setProgressListener(new ProgressListener() {
                        @Override
                        public void onProgress(int progress) {
                            // Progress callbacks are posted to the UI thread because they touch
                            // views. Any exception, including a failed cast, is printed and that
                            // single update is dropped.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ((BackupAllAdapter.CategoryViewHolder) recyclerView.c0(6)).progressBar.setProgress(progress);
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                } else if (getActiveCategoryId() == 0) {
                    contactsUploader = new ContactsUploader(getApplicationContext());
                    contactsUploader.setProgressListener(new ProgressListener() {
                        @Override
                        public void onProgress(int progress) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ((BackupAllAdapter.CategoryViewHolder) recyclerView.c0(0)).progressBar.setProgress(progress);
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                } else if (getActiveCategoryId() == 3) {
                    calendarUploader = new CalendarUploader(getApplicationContext());
                    calendarUploader.setProgressListener(new ProgressListener() {
                        @Override
                        public void onProgress(int progress) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ((BackupAllAdapter.CategoryViewHolder) recyclerView.c0(4)).progressBar.setProgress(progress);
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                } else if (getActiveCategoryId() == 4) {
                    smsUploader = new SmsUploader(getApplicationContext());
                    smsUploader.setProgressListener(new ProgressListener() {
                        @Override
                        public void onProgress(int progress) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ((BackupAllAdapter.CategoryViewHolder) recyclerView.c0(5)).progressBar.setProgress(progress);
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                }
                adapter.m();
            }
        }
    };
    public String currentSelection = "";
    private BroadcastReceiver uploadResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                intent.getStringExtra("path");
                intent.getIntExtra("progress", 0);
                // Only the upload result is used. The path, progress and upload path extras are
                // read and discarded. The quota match is a case-sensitive substring check and is
                // skipped while the activity is finishing.
                String uploadResult = intent.getStringExtra("uploadresult");
                intent.getStringExtra("uploadpath");
                if (uploadResult != null && uploadResult.contains("Your account has exceeded the quota")
                        && !isFinishing()) {
                    handleQuotaExceeded();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // An exception here, such as the adapter still being null, is printed and the
                // refresh is skipped.
                adapter.m();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Statuses are recomputed before the list is notified, so rows redraw with fresh
                // values.
                refreshAllCategoryStatus();
                adapter.m();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };
    private BroadcastReceiver serviceUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                handleServiceUpdate();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };

    /**
     * Requires the adapter, buttons and bottom bar to be set. Backup is enabled only when at least
     * one category is selected.
     */
    public void updateBackupButtons() {
        boolean isSelected = adapter.selection.getSelectedCount() > 0;

        if (isSelected) {
            backupButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            selectAllButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            backupButton.setEnabled(true);
            bottomBar.setBackgroundColor(ContextCompat.getColor(this, R.color.backupnow_highlight));
        } else {
            backupButton.setTextColor(ContextCompat.getColor(this, R.color.selectall_text_color));
            selectAllButton.setTextColor(ContextCompat.getColor(this, R.color.backupnow_highlight));
            backupButton.setEnabled(false);
            bottomBar.setBackgroundColor(ContextCompat.getColor(this, R.color.selectall_bg));
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {
            HashMap<Integer, Integer> statusMap = new HashMap<>();

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // The loader sorts by upload type ascending, then status descending. So the
                    // first row seen for each type carries that type's highest status, and later
                    // rows of the same type are skipped. For example, rows (type 2, status 3) and
                    // (type 2, status 1) give {2: 3}, and no phase is taken from type 2.
                    Integer uploadtype = cursor.getInt(cursor.getColumnIndex(UploadColumns.UPLOAD_TYPE));
                    Integer status = cursor.getInt(cursor.getColumnIndex(UploadColumns.STATUS));
                    Integer phase = cursor.getInt(cursor.getColumnIndex(UploadColumns.PHASE));
                    if (!statusMap.containsKey(uploadtype)) {
                        statusMap.put(uploadtype, status);
                        // The phase is taken only from a row that is first for its type and has
                        // status 1. If several types qualify, the last one read wins.
                        if (status == 1) {
                            adapter.setPhase(phase);
                        }
                    }
                } while (cursor.moveToNext());
            }
            // An empty or null cursor still installs an empty map, which clears any earlier
            // statuses.
            adapter.setStatusMap(statusMap);
            refreshAllCategoryStatus();
            adapter.m();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // onLoadFinished depends on this sort order to keep one status per type. Changing it
        // changes which status is kept.
        return new CursorLoader(this, MyIDriveOnlineProvider.uploadCategoryTableUri, null, null, null, UploadColumns.UPLOAD_TYPE + " ASC, " + UploadColumns.STATUS + " DESC");
    }

    public void handleQuotaResult() {
        // A null result returns without any UI change. SUCCESS is matched case-insensitively.
        String retResult = dataLoadTask.getResult();

        if ((retResult != null) && retResult.equalsIgnoreCase("SUCCESS")) {
            SharedPreferences values = AppPrefs.getPreferences();
            // The totalquota value is kept in accountName and usedquota in accountPassword, and
            // the current field values serve as defaults when a key is absent.
            accountName = values.getString("totalquota", accountName);
            accountPassword = values.getString("usedquota", accountPassword);
            updateQuotaBanner();
        } else {
            if (retResult == null) {
                return;
            }

            // The credential and account-state checks run first. Every branch that logs here also
            // calls Utility.deleteAlldata before showing its message.
            if ((retResult != null && retResult.toLowerCase().contains("invalid username or password")) ||
                    retResult.equalsIgnoreCase("INVALID PASSWORD") || retResult.equalsIgnoreCase("INVALID USER")) {
                AppLogger.log(getApplicationContext(), "Utility.deleteAlldata() called from BackupallActivity_new - > onQuotaTaskCompleted() :: " + retResult);
                Utility.deleteAlldata(getApplicationContext());
                Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();

            } else if (retResult.equalsIgnoreCase("you are trying to access a canceled account.")) {

                AppLogger.log(getApplicationContext(), "Utility.deleteAlldata() called from BackupallActivity_new - > onQuotaTaskCompleted() 1:: " + retResult);
                Utility.deleteAlldata(getApplicationContext());
                Toast.makeText(getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();

            } else if (retResult.indexOf("ACCOUNT IS BLOCKED") != -1) {

                AppLogger.log(getApplicationContext(), "Utility.deleteAlldata() called from BackupallActivity_new - > onQuotaTaskCompleted() 2:: " + retResult);
                Utility.deleteAlldata(getApplicationContext());
                Toast.makeText(getApplicationContext(), R.string.account_blocked, Toast.LENGTH_SHORT).show();

            } else if (retResult.indexOf("INVALID SERVER ADDRESS") != -1) {
                // This is the only error branch that keeps local data and tries a background
                // relogin instead.
                reloginInBackground();
            } else if (retResult.contains("ACCOUNT NOT YET CONFIGURED")) {

                AppLogger.log(getApplicationContext(), "Utility.deleteAlldata() called from BackupallActivity_new - > onQuotaTaskCompleted() 3:: " + retResult);
                Utility.deleteAlldata(getApplicationContext());
                Toast.makeText(getApplicationContext(), R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();

            } else if (retResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                AppLogger.log(getApplicationContext(), "Utility.deleteAlldata() called from BackupallActivity_new - > onQuotaTaskCompleted() 4:: " + retResult);
                Utility.deleteAlldata(getApplicationContext());
                Utility.showAuthenticationError(getApplicationContext(), getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

            } else if (currentSelection.contains("Your account is temporarily unavailable")) {
                Utility.showUnavailableDialog(this, getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

            } else if (currentSelection.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                Utility.showMaintenanceDialog(this, getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

            } else if (currentSelection.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                // nothing is shown for a connection error
            }
        }
    }

    @Override
    public void uncheckBackupSwitch() {
        // Changing the checked state notifies any change listener attached to the switch.
        autoUploadSwitch.setChecked(false);
    }

    public void handleBannerQuotaResult() {
        // Uses the same error handling as handleQuotaResult, but it also decides whether the
        // over-quota banner is shown.
        String retResult = bannerQuotaTask.getDetails();

        if ((retResult != null) && retResult.equalsIgnoreCase("SUCCESS")) {

            SharedPreferences values = AppPrefs.getPreferences();
            accountName = values.getString("totalquota", accountName);
            accountPassword = values.getString("usedquota", accountPassword);

            String accountType = values.getString("accoutypeforbanner", "");
            try {

                // The banner appears only for account type "F" when used exceeds total. For
                // example, total 5000 and used 5001 shows it, while 5000 and 5000 hides it.
                if (accountType.equals("F")) {
                    long totalquota = Long.parseLong(accountName);
                    long usedquota = Long.parseLong(accountPassword);
                    if (usedquota > totalquota) {
                        bannerView.setVisibility(View.VISIBLE);
                        if (!(IDriveApplication.quotaAlertShown)
                                && isResumed) {
                            Utility.showQuotaExceededAlert(getApplicationContext());
                        }
                    } else {
                        bannerView.setVisibility(View.GONE);
                    }
                } else {
                    bannerView.setVisibility(View.GONE);
                }
            } catch (NumberFormatException ne) {
                bannerView.setVisibility(View.GONE);
            }
        } else {
            if (retResult == null) {
                return;
            }

            if ((retResult != null && retResult.toLowerCase().contains("invalid username or password")) ||
                    retResult.equalsIgnoreCase("INVALID PASSWORD") || retResult.equalsIgnoreCase("INVALID USER")) {
                AppLogger.log(getApplicationContext(), "Utility.deleteAlldata() called from BackupallActivity_new - > onQuotaTaskCompletedForBanner() :: " + retResult);
                Utility.deleteAlldata(getApplicationContext());
                Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();

            } else if (retResult.equalsIgnoreCase("you are trying to access a canceled account.")) {

                AppLogger.log(getApplicationContext(), "Utility.deleteAlldata() called from BackupallActivity_new - > onQuotaTaskCompletedForBanner() 1:: " + retResult);
                Utility.deleteAlldata(getApplicationContext());
                Toast.makeText(getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();

            } else if (retResult.contains("ACCOUNT IS BLOCKED")) {

                AppLogger.log(getApplicationContext(), "Utility.deleteAlldata() called from BackupallActivity_new - > onQuotaTaskCompletedForBanner() 2:: " + retResult);
                Utility.deleteAlldata(getApplicationContext());
                Toast.makeText(getApplicationContext(), R.string.account_blocked, Toast.LENGTH_SHORT).show();

            } else if (retResult.indexOf("INVALID SERVER ADDRESS") != -1) {

                reloginInBackground();

            } else if (retResult.contains("ACCOUNT NOT YET CONFIGURED")) {

                AppLogger.log(getApplicationContext(), "Utility.deleteAlldata() called from BackupallActivity_new - > onQuotaTaskCompletedForBanner() 3:: " + retResult);
                Utility.deleteAlldata(getApplicationContext());
                Toast.makeText(getApplicationContext(), R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();

            } else if (retResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {

                AppLogger.log(getApplicationContext(), "Utility.deleteAlldata() called from BackupallActivity_new - > onQuotaTaskCompletedForBanner() 4:: " + retResult);
                Utility.deleteAlldata(getApplicationContext());
                Utility.showAuthenticationError(getApplicationContext(), getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

            } else if (currentSelection.contains("Your account is temporarily unavailable")) {

                Utility.showUnavailableDialog(this, getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

            } else if (currentSelection.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                Utility.showMaintenanceDialog(this, getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

            } else if (currentSelection.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                // nothing is shown for a connection error
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The storage-manager request codes act only on Android 11 and above, and only when
        // all-files access was granted. Otherwise those codes fall through with no effect.
        if (Build
                .VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager())   // all files access granted
            {
                switch (requestCode) {
                    case 716765:
                        // Counts are saved before the remaining permissions are requested.
                        // Categories 7, 6, 1 and 2 are then toggled on.
                        saveMissingCounts();
                        requestMissingPermissions(pendingCategories);

                        toggleType(7, 1);
                        toggleType(6, 1);
                        toggleType(1, 1);
                        toggleType(2, 1);
                        break;

                    case 716767:
                        openCategoryScreen(7);
                        break;
                    case 716768:
                        toggleType(7, 1);
                        break;

                    case 716769:
                        openCategoryScreen(1);
                        break;
                    case 716770:
                        toggleType(1, 1);
                        break;
                    case 716771:
                        openCategoryScreen(2);
                        break;
                    case 716772:
                        toggleType(2, 1);
                        break;
                    case 716773:
                        openCategoryScreen(6);
                        break;
                    case 716774:
                        toggleType(6, 1);
                        break;
                }
            }
        }
        // This switch runs on every API level, whatever happened with the storage codes above. A
        // result code of 1 equals Activity.RESULT_FIRST_USER.
        switch (requestCode) {
            case 2:
                if (resultCode == 1 && data != null) {
                    // If the extra is missing, this falls back to category 2, or to 1 in the next
                    // case.
                    int thisCat = data.getIntExtra("category", 2);
                    // checkUploadStatus runs off the UI thread. The select-all state is updated
                    // afterwards on the UI thread.
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    checkUploadStatus(thisCat);
                                    runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateSelectAllState();
                                                }
                                            });
                                }
                            })
                            .start();
                }
                break;
            case 1:
                if (resultCode == 1 && data != null) {
                    int thisCat = data.getIntExtra("category", 1);
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    checkUploadStatus(thisCat);
                                    runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateSelectAllState();
                                                }
                                            });
                                }
                            })
                            .start();
                }
                break;

            case 6:
                if (resultCode == 1) {
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    checkUploadStatus(6);
                                    runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateSelectAllState();
                                                }
                                            });
                                }
                            })
                            .start();
                }
                break;

            case 7:
                if (resultCode == 1) {
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    checkUploadStatus(7);
                                    runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateSelectAllState();
                                                }
                                            });
                                }
                            })
                            .start();
                }
                break;
        }
    }

    public void refreshBackupState() {
        // Count messages are updated before the selection is cleared, and the select-all state is
        // recomputed after the clear.
        updateCountMessages();
        adapter.selection.clear();
        updateSelectAllState();
    }

    public void dismissDialog(int index) {
        try {
            // The dialog tag is the index followed by "_dialog", so index 3 looks up "3_dialog". A
            // missing dialog or any exception is silently ignored.
            androidx.fragment.app.e_2 dialog =
                    (androidx.fragment.app.e_2)
                            getSupportFragmentManager().i0(index +
                                    "_dialog");
            if (dialog != null)
                dialog.c0();
        } catch (Exception exception) {
        }
    }

    void dismissUpgradeFragment() {
        try {
            // Nothing happens when no fragment is tagged "upgrade". Exceptions are swallowed.
            Fragment fragment = getSupportFragmentManager().i0("upgrade");

            if (fragment == null) return;

            getSupportFragmentManager().p()
                    .r(fragment)
                    .i();
        } catch (Exception exception) {
        }
    }

    /**
     * Keys that are already selected or tracked by the adapter are skipped, and only the new
     * selections are passed on. For example, {1: 10, 2: 5} with 1 already selected passes {2: 5}.
     * An empty map still refreshes the select-all state.
     */
    public void storeSelectedCategories(HashMap<Integer, Integer> categories) {
        HashMap<Integer, Integer> updates = new HashMap<>();
        for (Map.Entry<Integer, Integer> entry : categories.entrySet()) {
            Integer key = entry.getKey();
            Integer value = entry.getValue();
            if (adapter.selection.isSelected(key) || adapter.isTracked(key))
                continue;
            adapter.selection.select(key, value);
            updates.put(key, value);
        }
        updateSelectAllState();
        applySelectedCounts(updates);
    }

    /**
     * Request code 4 identifies this request in the permission result callback.
     */
    public void requestSmsAndContactPermissions() {
        ArrayList<String> perms = new ArrayList<>();
        perms.add(android.Manifest.permission.READ_SMS);
        perms.add(android.Manifest.permission.READ_CONTACTS);
        perms.add(android.Manifest.permission.WRITE_CONTACTS);
        ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]),
                4);
    }

}
