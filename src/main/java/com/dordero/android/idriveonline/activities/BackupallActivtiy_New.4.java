package com.dordero.android.idriveonline.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import account.CredentialCheckTask;
import app.adapters.BackupAllAdapter;
import app.calllog.CallLogUploader;
import app.upload3.BackupNotifier;
import listeners.CategoryClickListener2;
import listeners.CategoryListener;
import listeners.OnDataChangeListener;
import listeners.OnProgressListener;
import permission.PermissionChecker;
import app.permissions.PermissionGroups;
import permission2.PermissionType;
import scheduler.TaskScheduler;
import app.permission.SdkVersion;
import app.upload.FileUploadHandler;
import app.util.AccountSession;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.BackupUtility;
import util.ResultDispatcher;
import app.util.UploadCategoriesHandler;
import app.util.UploadColumns;

@SuppressLint("NewApi")
public class BackupallActivtiy_New extends IDriveActivity
        implements OnDataChangeListener, CategoryClickListener2, ResultDispatcher.ResultListener, OnProgressListener,
        DialogInterface.OnCancelListener, CredentialCheckTask.ResultListener, View.OnClickListener, CategoryListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    static String logTag = "BackupallActivtiy_New ";

    private TextView bannerView;
    private DataLoadTask dataLoadTask;
    private boolean autoCameraUpload;
    public BackupAllAdapter adapter;
    Button backupButton;
    LinearLayout bottomBar;
    Button selectAllButton;
    ImageButton autoUploadInfoButton;
    CallLogUploader fiveCategoryTask;
    RecyclerView recyclerView;
    SwitchCompat autoUploadSwitch;
    public final int categoryId;
    private final int codeEleven;
    private final int codeTwelve;
    private final int codeFifteen;
    private final int codeSixteen;
    LinearLayoutManager layoutManager;
    public boolean selectAllFlag;
    boolean backupAllRequested;
    File externalStorageDir;
    boolean fromSignup;
    boolean fromLogin;
    ArrayList<String> categoryNames;
    boolean allSelected;
    private BackupNotifier loadingDialog;
    private boolean isQuotaLoaded;
    private boolean isBannerShown;
    private boolean isUploading;
    private boolean isPermissionAsked;
    private AlertDialog alertDialog;
    private String[] mediaPermissions;
    private Dialog dialog;
    private ArrayList<CategoryItem> backupEntries;
    private AccountSession dataStore;
    public String currentSelection;

    private void initViews() {
        if (!AppUtils.isEvsServerAdded(this)) {
            AppUtils.startUploadTask(getApplicationContext(), true);
        }

        dialog = new Dialog(this);

        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        autoUploadSwitch = findViewById(R.id.toggleButton);
        // The switch ignores direct taps; the surrounding switch_layout handles them and passes
        // the inverted current state.
        autoUploadSwitch.setClickable(false);
        backupButton = findViewById(R.id.id_backup_button);
        selectAllButton = findViewById(R.id.id_select_all);
        autoUploadInfoButton = findViewById(R.id.id_Autoupload_info);
        bottomBar = findViewById(R.id.id_bottombar_backupall);
        bannerView = findViewById(R.id.id_upgrade_now_banner);
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network, tapping the banner does nothing.
                if (AppUtils.isNetworkConnected(BackupallActivtiy_New.this)) {
                    BackupallActivtiy_New.this.startUpgradeCheck();
                }
            }
        });

        SharedPreferences preferences = AppPrefs.getPrefs();
        SharedPreferences.Editor myEditior = preferences.edit();

        TextView uploadText = findViewById(R.id.id_Autoupload_text);
        uploadText.setSelected(true);
        uploadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackupallActivtiy_New.this.showInfoDialog(44);
            }
        });
        autoUploadInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackupallActivtiy_New.this.showInfoDialog(44);
            }
        });
        ((RelativeLayout) findViewById(R.id.switch_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackupallActivtiy_New.this
                        .handleAutoUploadToggle(BackupallActivtiy_New.this.autoUploadSwitch.isChecked() ? false : true);
            }
        });
        externalStorageDir = new File(new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory()))
                .toString());

        if (getIntent().getExtras() != null) {
            try {
                // A missing key reads as false, so a launch without these extras counts as neither
                // signup nor login.
                fromSignup = getIntent().getExtras().getBoolean("isfromsignup");
                fromLogin = getIntent().getExtras().getBoolean("fromlogin");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        selectAllButton.setText(R.string.restore_select_all);
        autoCameraUpload = getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), 0)
                .getBoolean("Autocameraupload", false);

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (allSelected) {
                    BackupallActivtiy_New.this.refreshBackupState();
                } else {
                    BackupallActivtiy_New.this.prepareCategoryMap();
                }
            }
        });
        backupButton.setOnClickListener(this);

        if (backupEntries == null) {
            backupEntries = new ArrayList();
        }
        backupEntries.clear();
        boolean addonLayoutVisible = AppUtils.isAddonLayoutVisible(this);
        try {
            if (addonLayoutVisible) {
                SharedPreferences someInfo = getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()),
                        0);

                String notprotectedphotoscount = someInfo.getString("photoscountnotprotected", null);
                String notprotectedvideoscount = someInfo.getString("videoscountnotprotected", null);
                String notprotectedmusiccount = someInfo.getString("musiccountnotprotected", null);
                String notprotectedother = someInfo.getString("otherfilescountnotprotected", null);

                if (notprotectedphotoscount == null || notprotectedvideoscount == null
                        || notprotectedmusiccount == null || notprotectedother == null) {
                    BackupUtility.fetchServerTree(getApplicationContext());
                }


                backupEntries.add(new CategoryItem(0, "Contacts"));
                backupEntries.add(new CategoryItem(1, "Photos"));
                backupEntries.add(new CategoryItem(2, "Videos"));
                backupEntries.add(new CategoryItem(-1, "Addons"));
                backupEntries.add(new CategoryItem(3, "Calendar"));
                backupEntries.add(new CategoryItem(4, "Sms"));
                backupEntries.add(new CategoryItem(5, "CallLogs"));
                backupEntries.add(new CategoryItem(6, "Music"));
                backupEntries.add(new CategoryItem(7, "OtherFiles"));

                applySplitButtons();
                // 0 is View.VISIBLE; 8 (below) is View.GONE.
                selectAllButton.setVisibility(0);
            } else {

                BackupUtility.fetchServerFileList(this);
                backupEntries.add(new CategoryItem(0, "Contacts"));
                backupEntries.add(new CategoryItem(1, "Photos"));
                backupEntries.add(new CategoryItem(2, "Videos"));
                backupEntries.add(new CategoryItem(-1, "Addons"));

                applyFullWidthButton();
                selectAllButton.setVisibility(8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        categoryNames.add(0, "Contacts");
        categoryNames.add(1, "Photos");
        categoryNames.add(2, "Videos");
        categoryNames.add(3, "Calendar");
        categoryNames.add(4, "Sms");
        categoryNames.add(5, "CallLogs");
        categoryNames.add(6, "Music");
        categoryNames.add(7, "OtherFiles");

        // The adapter is created and attached only once; later calls keep the existing one.
        if (adapter == null) {
            adapter = new BackupAllAdapter(this, backupEntries, this);
            recyclerView.setAdapter(adapter);
        }
        if (autoCameraUpload) {
            autoUploadSwitch.setChecked(true);
            // One-shot flag: it is cleared before initDashboardUploads so the dashboard uploads
            // start once per login.
            if (preferences.getBoolean("isFromLoginModule", false)) {
                myEditior.putBoolean("isFromLoginModule", false);
                myEditior.apply();
                initDashboardUploads();
            }
        } else {
            autoUploadSwitch.setChecked(false);
        }
        if (fromSignup && selectAllFlag) {
            long timeForRegister =
                    BackupUtility.getDaysSinceUploadTokenFetched(getApplicationContext());
            // The last argument is true once at least one full day has passed since the token was
            // fetched; 0 days gives false.
            AppUtils.startBackupIfIdle(getApplicationContext(), false, timeForRegister >= 1);
            // Cleared so this signup path runs only once.
            selectAllFlag = false;
            requestPermissions();
        }
        BackupUtility.generateWebSocketClientId(getApplicationContext(), false);
    }

    private void addToUploadCategoryDb() {

        // Must run before saveDashboardCounts, which resets isUploading and isPermissionAsked
        // along with the other two flags; in the other order this method would always see both as
        // false and save nothing.
        saveSelectiveCounts();
        saveDashboardCounts();

        // One row per selected category, each with IS_SELECTED 0. An empty selection gives a
        // zero-length array, so bulkInsert adds no rows but the upload handler is still started.
        ContentValues[] allValues = new ContentValues[adapter.selection.size()];

        int itr = 0;
        for (Integer key : adapter.selection.keySet()) {
            ContentValues value = new ContentValues();
            value.put(UploadColumns.CATEGORY_ID, key);
            value.put(UploadColumns.CATEGORY_NAME, adapter.selection.get(key));
            value.put(UploadColumns.IS_SELECTED, 0);
            allValues[itr++] = value;
        }

        // Runs while adapter.selection still holds the chosen ids, because it reads them; the
        // selection is cleared right after.
        removeDeselectedCategories();

        adapter.selection.clear();

        updateSelectAllState();

        // The rows were built before the selection was cleared, so clearing it above does not
        // empty this insert.
        getContentResolver().bulkInsert(MyIDriveOnlineProvider.uploadCategoryTableUri, allValues);

        // The upload handler runs on a plain worker thread, not the UI thread.
        new Thread(new Runnable() {
            public void run() {
                UploadCategoriesHandler handler = new UploadCategoriesHandler(
                        BackupallActivtiy_New.this.getApplicationContext());
                AppLogger.appendLog(BackupallActivtiy_New.this,
                        BackupallActivtiy_New.logTag + ":addToUploadCategoryDB:calling UploadCategoriesHandler");
                handler.onBackupNowButtonClicked();
            }
        }).start();
    }

    private void reloadCategories() {
        boolean addonviewvisible;
        SharedPreferences prefFileInfo = getApplicationContext()
                .getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), 0);
        String opnotProtected = prefFileInfo.getString("otherfilescountnotprotected", null);
        String muNotProtected = prefFileInfo.getString("musiccountnotprotected", null);
        // Toggles the add-on layout before rebuilding the list
        if (AppUtils.isAddonLayoutVisible(this)) {
            setAddonLayoutVisible(false);
        } else {
            setAddonLayoutVisible(true);
        }
        backupEntries.clear();
        addonviewvisible = AppUtils.isAddonLayoutVisible(this);
        try {
            if (addonviewvisible) {
                // Only the music and other-files counts are checked here, while initViews checks
                // all four counts before fetching the tree.
                if (!(muNotProtected != null && opnotProtected != null)) {
                    BackupUtility.fetchServerTree(getApplicationContext());
                }
                // Expanded list: nine rows, with the Addons row (-1) placed after Videos.
                // Collapsed list: the first four rows only.
                backupEntries.add(new CategoryItem(0, "Contacts"));
                backupEntries.add(new CategoryItem(1, "Photos"));
                backupEntries.add(new CategoryItem(2, "Videos"));
                backupEntries.add(new CategoryItem(-1, "Addons"));
                backupEntries.add(new CategoryItem(3, "Calendar"));
                backupEntries.add(new CategoryItem(4, "Sms"));
                backupEntries.add(new CategoryItem(5, "CallLogs"));
                backupEntries.add(new CategoryItem(6, "Music"));
                backupEntries.add(new CategoryItem(7, "OtherFiles"));
                refreshAdapter();
                applySplitButtons();
                selectAllButton.setVisibility(0);
            } else {
                backupEntries.add(new CategoryItem(0, "Contacts"));
                backupEntries.add(new CategoryItem(1, "Photos"));
                backupEntries.add(new CategoryItem(2, "Videos"));
                backupEntries.add(new CategoryItem(-1, "Addons"));
                refreshAdapter();
                applyFullWidthButton();
                selectAllButton.setVisibility(8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startDataLoad() {
        // The account info task runs only when the quota is full, on BackgroundTask.executor.
        if (AppUtils.isQuotaFull(this)) {
            dataLoadTask = new DataLoadTask(this);
            dataLoadTask.executeOnExecutor(BackgroundTask.executor, new Void[0]);
        }
    }

    private void showUploadError() {
        try {
            // Wipes the whole preference file and turns the auto-upload switch off before any
            // dialog is shown.
            clearPreferences();
            // If the error dialog is already on screen, no second one is built; only the backup
            // notification is cancelled.
            if (alertDialog == null || !alertDialog.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.upload_could_not_completed_error_message);
                builder.setTitle("");
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BackupallActivtiy_New.this.loadingDialog
                                .cancelBackupNotification(BackupallActivtiy_New.this.getApplicationContext());
                        BackupallActivtiy_New.this.loadingDialog
                                .cancelCompletedNotification(BackupallActivtiy_New.this.getApplicationContext());
                    }
                });
                alertDialog = builder.create();
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                // -1 is DialogInterface.BUTTON_POSITIVE. The button exists only after show(), so
                // this must follow it.
                alertDialog.getButton(-1).setAllCaps(false);
                return;
            }
            loadingDialog.cancelBackupNotification(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPermissionDeniedDialog(int categoryId) {
        dialog.setContentView(R.layout.permission_open_settings_dialog);
        TextView textView = dialog.findViewById(R.id.textView);
        String content5 = getResources().getString(R.string.permission_deny_rationale);
        // Categories 1, 2, 6 and 7 share the Storage label; any other id leaves the rationale text
        // without a suffix.
        switch (categoryId) {
            case 0:
                content5 = content5.concat(" ").concat("Contacts");
                break;
            case 1:
            case 2:
            case 6:
            case 7:
                content5 = content5.concat(" ").concat("Storage");
                break;
            case 3:
                content5 = content5.concat(" ").concat("Calendar");
                break;
            case 4:
                content5 = content5.concat(" ").concat("SMS");
                break;
            case 5:
                content5 = content5.concat(" ").concat("Phone");
                break;
        }
        textView.setText(content5);
        Button button = dialog.findViewById(R.id.button);
        button.setText(R.string.open_settings);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppUtils.openAppSettings(BackupallActivtiy_New.this);
            }
        });
        dialog.show();
    }

    private void requestPermissions() {
        ArrayList<String> permissionsNeeded = new ArrayList<>();
        HashMap<Integer, Integer> mIsSelectedMap;
        if (AppUtils.alwaysTrue()) {
            // Only permissions that are not yet granted (checkSelfPermission other than 0,
            // PERMISSION_GRANTED) are requested, under request code 14.
            for (int o = 0; o < mediaPermissions.length; o++) {
                if (ContextCompat.checkSelfPermission(this, mediaPermissions[o]) != 0) {
                    permissionsNeeded.add(mediaPermissions[o]);
                }
            }
            if (permissionsNeeded.size() > 0) {
                String[] permission = new String[permissionsNeeded.size()];
                for (int k = 0; k < permissionsNeeded.size(); k++) {
                    permission[k] = (String) permissionsNeeded.get(k);
                }
                ActivityCompat.requestPermissions(this, permission, 14);
                return;
            }
            // Reached only when every media permission is already granted; categories 0, 1 and 2
            // are then marked with 1.
            mIsSelectedMap = new HashMap();
            mIsSelectedMap.put(0, 1);
            mIsSelectedMap.put(1, 1);
            mIsSelectedMap.put(2, 1);
            saveCountsAndUpdate(mIsSelectedMap);
        } else {
            mIsSelectedMap = new HashMap();
            mIsSelectedMap.put(0, 1);
            mIsSelectedMap.put(1, 1);
            mIsSelectedMap.put(2, 1);
            saveCountsAndUpdate(mIsSelectedMap);
        }

    }

    private void applyCategorySelection(boolean isChecked, int categoryType) {
        // Checking toggles the category on; unchecking opens its category screen instead of
        // toggling it off.
        if (isChecked) {
            toggleType(categoryType, 1);
        } else {
            openCategoryScreen(categoryType);
        }
    }

    private void refreshAdapter() {
        adapter.refresh();
    }

    private void clearPreferences() {
        getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), 0).edit().clear().apply();
        autoUploadSwitch.setChecked(false);
    }

    private void markCategoryFiles(int categoryId) {
        String WHERE = UploadColumns.CATEGORY_ID + " = ? AND " + UploadColumns.IS_SELECTED + " = ?";
        String[] WHEREPARAMS = new String[]{String.valueOf(categoryId), String.valueOf(1)};
        ContentValues value = new ContentValues();
        // Only rows of this category whose IS_SELECTED is 1 get the new status.
        value.put(UploadColumns.STATUS, 3);
        getContentResolver().update(MyIDriveOnlineProvider.uploadCategoryTableUri, value, WHERE, WHEREPARAMS);
    }

    private void startUploadWork(int categoryId) {
        // Cancels the work scheduled under this tag before the quota-full state is set.
        TaskScheduler
                .getInstance(getApplicationContext())
                .cancelByTag("uploadServiceWorkManagerTag");
        FileUploadHandler.setQuotaFull(true);
        // The cancelled notification is shown only for the storage-based categories (photos,
        // videos, music, other files).
        if (categoryId == 1 || categoryId == 2 || categoryId == 6 || categoryId == 7) {
            loadingDialog.showCancelledNotification(getApplicationContext(), categoryId);
        }
    }

    private void saveMissingCounts() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()),
                0);
        String photo = sharedPreferences.getString("photoscountnotprotected", null);
        String video = sharedPreferences.getString("videoscountnotprotected", null);
        String music = sharedPreferences.getString("musiccountnotprotected", null);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A stored "0" is treated like a missing value, so these counts are recounted from the
        // device whenever they are zero.
        if (photo == null || photo.equals("0")) {
            editor.putString("photoscountnotprotected", String.valueOf(BackupUtility.countImages(getApplicationContext())));
        }

        if (video == null || video.equals("0")) {
            editor.putString("videoscountnotprotected", String.valueOf(BackupUtility.countVideos(getApplicationContext())));
        }

        if (music == null || music.equals("0")) {
            editor.putString("musiccountnotprotected", String.valueOf(BackupUtility.countAudioFiles(getApplicationContext())));
        }

        editor.apply();
    }

    private void updateSelectAllState() {
        try {
            // The button switches to "deselect all" only when the selection count equals
            // getFreeSlots() exactly.
            if (adapter.selection.size() == adapter.getFreeSlots()) {
                selectAllButton.setText(R.string.restore_deselect_all);
                allSelected = true;
            } else {
                selectAllButton.setText(R.string.restore_select_all);
                allSelected = false;
            }
            updateBackupButtons();
            // The adapter refresh goes through runOnUiThread, so it runs on the UI thread
            // whichever thread calls this method.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.refresh();
                }
            });
        } catch (Exception e) {
        }

    }

    private void saveSelectiveCounts() {
        SharedPreferences preferences = getSharedPreferences(AppUtils.getPrefsName(this), 0);
        int videoCount;
        // With both flags set, both totals are saved. With only isUploading, only photos are
        // saved. With only isPermissionAsked, only videos are saved. With neither, nothing is
        // saved.
        if (!isUploading || !isPermissionAsked) {
            if (isUploading) {
                BackupUtility.saveTotalPhotosCount(this, preferences.getInt("totalPhotosCountSelectiveDashboard", 0));
            } else if (isPermissionAsked) {
                videoCount = preferences.getInt("totalVideosCountSelectiveDashboard", 0);
                BackupUtility.saveTotalVideosCount(this, videoCount);
            }
            return;
        }
        int photoCount = preferences.getInt("totalPhotosCountSelectiveDashboard", 0);
        videoCount = preferences.getInt("totalVideosCountSelectiveDashboard", 0);
        BackupUtility.saveTotalPhotosCount(this, photoCount);
        BackupUtility.saveTotalVideosCount(this, videoCount);
    }

    private boolean hasAutoCameraFiles(int categoryId) {
        Cursor cursor = null;
        boolean canCheck = false;
        // Five bind values in order: the category id is matched against uploadfilemime, the three
        // status values fill the IN list, and "1" matches uploadautoupload.
        String[] WHEREPARAMS = new String[]{String.valueOf(categoryId), String.valueOf(0),
                String.valueOf(2), String.valueOf(4), "1"};

        try {
            cursor = getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri,
                    null, "uploadfilemime = ? AND uploadstatus IN ( ?, ?, ? ) AND uploadautoupload = ? ", WHEREPARAMS, null);
            // True only when at least one matching row exists. If the query throws, the result
            // stays false and the cursor is still closed in finally.
            if (cursor != null && cursor.getCount() > 0) {
                canCheck = true;
            } else {
                Log.e(logTag, "Only Auto camera files are in UPLoad DB category = " + categoryId);
            }
        } catch (Exception mex) {
            Log.e(logTag, "Exception::::" + mex.getMessage());
            mex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return canCheck;
    }

    private void setAddonLayoutVisible(boolean addonstatus) {
        SharedPreferences sharedPreferences = AppPrefs.getPrefs();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isaddonlayouvisible", addonstatus);
        editor.apply();
    }

    private void requestCategoryPermission(int categoryId, boolean checked) {
        PermissionType permissionType = null;
        String[] permission;

        switch (categoryId) {
            case 1:
                permissionType = PermissionType.PHOTOS;
                break;
            case 2:
                permissionType = PermissionType.VIDEOS;
                break;
            case 6:
                permissionType = PermissionType.MUSIC;
                break;
            case 7:
                permissionType = PermissionType.MANAGE_STORAGE;
                break;
        }

        if (PermissionChecker.INSTANCE.checkCategoryArray(this, permissionType)) {
            applyCategorySelection(checked, categoryId);
            return;
        } else if (SdkVersion.INSTANCE.isAndroid11OrLater()) {
            if (categoryId == 7) {
                handleManageStorageResult(checked ? 716768 : 716767);
                return;
            }
        }

        permission = PermissionGroups.INSTANCE.getPermissionsForCategories(permissionType);

        // Selecting uses the category id as request code, deselecting uses 10-13
        int code = 0;
        // Any category other than 1, 2, 6 or 7 returns here without requesting anything.
        switch (categoryId) {
            case 1:
                code = 10;
                break;
            case 2:
                code = 11;
                break;
            case 6:
                code = 12;
                break;
            case 7:
                code = 13;
                break;
            default:
                return;
        }

        // When selecting, the request code is the category id (1, 2, 6 or 7); when deselecting, it
        // is the matching code from 10 to 13.
        if (checked) {
            ActivityCompat.requestPermissions(this, permission, categoryId);
            return;
        }
        ActivityCompat.requestPermissions(this, permission, code);
    }

    private void saveDashboardCounts() {
        SharedPreferences sharedPreferences = getSharedPreferences(AppUtils.getPrefsName(this), 0);
        int photoCount;
        int videoCount;
        // Saves one combined total. Worked example: 120 photos and 30 videos. With both flags set,
        // 150 is saved. With only isQuotaLoaded set and video (2) neither tracked nor selected,
        // 120 is saved. With only isBannerShown set and photos (1) neither tracked nor selected,
        // 30 is saved. With neither flag set, nothing is written.
        if (isQuotaLoaded && isBannerShown) {
            photoCount = sharedPreferences.getInt("totalPhotosCountDashboard", 0);
            videoCount = sharedPreferences.getInt("totalVideosCountDashboard", 0);
            BackupUtility.saveTotalPhotosVideosCount(this, photoCount + videoCount);
        } else if (isQuotaLoaded) {
            photoCount = sharedPreferences.getInt("totalPhotosCountDashboard", 0);
            videoCount = (adapter.isTracked(2) || adapter.selection.contains(2)) ? sharedPreferences.getInt("totalVideosCountDashboard", 0) : 0;
            BackupUtility.saveTotalPhotosVideosCount(this, photoCount + videoCount);
        } else if (isBannerShown) {
            photoCount = (adapter.isTracked(1) || adapter.selection.contains(1)) ? sharedPreferences.getInt("totalPhotosCountDashboard", 0) : 0;
            videoCount = sharedPreferences.getInt("totalVideosCountDashboard", 0);
            BackupUtility.saveTotalPhotosVideosCount(this, photoCount + videoCount);
        }
        // All four flags are reset on every call, so each flag affects at most one save.
        isQuotaLoaded = false;
        isBannerShown = false;
        isUploading = false;
        isPermissionAsked = false;
    }

    private void uploadAllInBackground() {
        new Thread(new Runnable() {
            public void run() {
                // Both checks run on the worker thread; the handler starts only when both pass.
                if (AppUtils.hasRecordsWithCode4(BackupallActivtiy_New.this.getApplicationContext())
                        && AppUtils.isNetworkConnected(BackupallActivtiy_New.this.getApplicationContext())) {
                    new UploadCategoriesHandler(BackupallActivtiy_New.this.getApplicationContext())
                            .onBackupNowButtonClicked();
                }
            }
        }).start();
    }


    private void removeDeselectedCategories() {

        if (adapter.selection.contains(1))
            dataStore.setPassword("");
        if (adapter.selection.contains(2))
            dataStore.setServerName("");
        if (adapter.selection.contains(6))
            dataStore.setLocale("");
        if (adapter.selection.contains(7))
            dataStore.setPort("");
    }

    /**
     * Writes the key that saveSelectiveCounts reads back as the selective photo total.
     */
    public static void saveSelectivePhotosCount(Context context, int photoCount) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getPrefsName(context),
                0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("totalPhotosCountSelectiveDashboard", photoCount);
        editor.apply();
    }

    public class CategoryItem {
        /**
         * Either a category id from 0 to 7, the same numbering used for categoryNames and the
         * permission switches, or -1 for the Addons row, which has no category.
         */
        public int code;
        public String label;

        public CategoryItem(int code, String displayText) {
            this.code = code;
            label = displayText;
        }
    }

    /**
     * Keeps a reference to the activity and calls handleQuotaResult on it once the background
     * fetch has finished.
     */
    private class DataLoadTask extends BackgroundTask<Void, Void, Void> {
        private String details;
        private BackupallActivtiy_New activity;

        public DataLoadTask(BackupallActivtiy_New activity) {
            details = "";
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            details = fetchAccountInfo();
            return null;
        }

        /**
         * Returns "" until doInBackground has stored the fetched info.
         */
        public String getResult() {
            return details;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (activity != null) {
                activity.handleQuotaResult();
            }
        }
    }
}
