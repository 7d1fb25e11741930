package com.dordero.android.idriveonline.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import account.CredentialCheckTask;
import app.adapters.BackupAllAdapter;
import app.upload3.BackupNotifier;
import listeners.CategoryCallbacks;
import listeners.CategoryListener;
import listeners.OnDataChangeListener;
import listeners.OnProgressListener;
import permission.PermissionChecker;
import permission2.PermissionType;
import app.permissions.PermissionGroups;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.BackupUtility;
import app.util.GetTokenTask;
import app.util.UploadCategoriesHandler;
import app.util.UploadColumns;

import com.dordero.android.idriveonline.BaseActivity;
import com.dordero.android.idriveonline.ErrorDialog;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.UpgradeDialog;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.IDriveApplication;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Screen for choosing and backing up the categories with ids 0 to 7. It handles permission
 * requests, the auto camera upload switch, per-category cancellation and the upgrade token reply.
 */
@SuppressLint("NewApi")
public class BackupallActivtiy_New extends BaseActivity implements
        OnDataChangeListener, CategoryCallbacks,
        GetTokenTask.ResultListener, OnProgressListener, DialogInterface.OnCancelListener, CredentialCheckTask.ResultListener, View.OnClickListener, CategoryListener, LoaderManager.LoaderCallbacks<Cursor> {


    private final int requestCode;
    private final PermissionType[] allCategories;
    SharedPreferences prefs;
    public BackupAllAdapter adapter;
    LinearLayout linearLayout;
    final public int categoryId;
    private boolean isFirstRun;
    private BackupNotifier loadingDialog;
    public String currentSelection;

    private BroadcastReceiver progressReceiver;
    private BroadcastReceiver errorDialogReceiver;
    private BroadcastReceiver captureCountReceiver;
    // shared pref instance to store videoupload preferences
    SharedPreferences.Editor prefsEditor;
    // Switch instance to check whether auto upload is enabled or not

    SwitchCompat autoUploadSwitch;
    GetTokenTask upgradeLoader;


    // flag to check whether backupAll is requested
    boolean backupAllRequested;

    private boolean isQuotaLoaded;
    private SharedPreferences dedupPrefs;
    // variable to store categories for which permission is denied
    ArrayList<PermissionType> pendingCategories;
    private boolean busy;

    /**
     * Connects to the server and returns an input stream for reading data.
     *
     * @param urlStr   String containing the URL to connect
     * @param userName UserName for login
     * @param pwd      Password of the user for login
     * @param pvtKey   Private key of the user, sent only when not empty
     * @return An <code>InputStream</code> from the network connection
     */
    private InputStream openServerStream(String urlStr, String userName,
                                         String pwd, String pvtKey) {
        try {
            InputStream in = null;

            // A null key is treated like an empty one so the equals check below cannot throw. An
            // empty key leaves the pvtkey field out of the body entirely.
            if (pvtKey == null) {
                pvtKey = "";
            }

            try {
                String urlParameters = "";
                // Every value is URL-encoded as UTF-8 so characters such as "&" or "=" in a
                // password cannot split the form body, e.g. "a&b" is sent as "a%26b".
                urlParameters = "USERNAME=" + URLEncoder.encode(userName, "UTF-8")
                        + "&PASSWORD=" + URLEncoder.encode(pwd, "UTF-8");
                if (!pvtKey.equals("")) {
                    urlParameters += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
                }
                URL url = new URL(urlStr);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url
                        .openConnection();
                try {
                    // Any certificate or key-store failure while building the socket factory
                    // becomes a plain IOException with a localized message, so callers handle it
                    // like a network error.
                    urlConnection.setSSLSocketFactory(AppUtils.getSslSocketFactory(getApplicationContext()));
                } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                    throw new IOException(getResources().getString(R.string.client_certificate_exception));
                }

                urlConnection.setRequestMethod("POST");
                // Setting Accept-Encoding by hand turns off the platform's transparent
                // decompression, which is why the response is unwrapped below.
                urlConnection.setRequestProperty("Accept-Encoding", "gzip");
                urlConnection.setRequestProperty("User-Agent", "CloudBackup-Android("
                        + AppUtils.getVersionName(this) + ")");
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The whole form body is written and the stream closed before getInputStream,
                // because reading the response commits the request.
                DataOutputStream wr3 = new DataOutputStream(
                        urlConnection.getOutputStream());
                wr3.writeBytes(urlParameters);
                wr3.flush();
                wr3.close();

                in = urlConnection.getInputStream();
                String encoding = urlConnection.getContentEncoding();
                // Decompress only when the server reports gzip, compared case-insensitively.
                // Accept-Encoding only asks for gzip, so a plain response must pass through
                // unwrapped.
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    in = new GZIPInputStream(in);
                }
            } catch (ClientProtocolException e) {
                throw new ClientProtocolException(e.getMessage());
            } catch (IOException e) {
                // An IOException without a message is replaced by the localized connection-error
                // text, so callers always get something to show.
                String exceptionMsg = e.getMessage();
                if (exceptionMsg != null) {
                    throw new IOException(e.getMessage());
                } else {
                    throw new IOException(getResources().getString(R.string.server_error_connection_msg));
                }
            }

            // The caller owns the returned stream and must close it. It is already unwrapped from
            // gzip when the server used gzip.
            return in;
        } catch (Throwable undeclared) {
            // passes the checked exceptions on without declaring them
            throw sneakyThrow(undeclared);
        }

    }


    private void checkVideoUploadPref() {
        String UploadVideo = prefs.getString("UploadVideo", "");
        // Only "enable" (in any case) counts as opted in. A missing preference reads as "" and
        // shows dialog 28 instead of enabling auto upload.
        if (!UploadVideo.equalsIgnoreCase("enable")) {
            showInfoDialog(28);
            return;
        }

        updateAutoUpload(true);
    }

    /**
     * Ids 1, 2, 6 and 7 go through the single-category request, and 0, 3, 4 and 5 through the
     * multi-permission request. Any other id is ignored.
     */
    @Override
    public void onCategoryAction(int id) {
        switch (id) {
            case 2:
            case 7:
            case 1:
            case 6:
                requestCategoryPermission(id, false);
                break;
            case 5:
            case 3:
            case 4:
            case 0:
                requestCategoryPermissions(id);
                break;
            default:
                break;
        }
    }


    /**
     * Method to check again the categories still missing permissions and ask for them
     */
    public void checkPermissionsBeforeUpload() {
        // In this class busy is cleared again only in prepareCategoryMap, once every category is
        // granted.
        busy = true;

        // From API level R on, the manage-storage handler is used instead of per-category checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            handleManageStorageResult(716765);
        } else {

            // Below API level R only the categories recorded by prepareCategoryMap are re-checked,
            // so pendingCategories must have been filled there first.
            ArrayList<PermissionType> pendingPermissions = new ArrayList<>();
            for (PermissionType category : pendingCategories) {
                if (!PermissionChecker.INSTANCE.checkCategoryArray(this, category)) {
                    pendingPermissions.add(category);
                }
            }

            requestMissingPermissions(pendingPermissions);
        }
    }

    /**
     * Choice 1 clears the preference, 2 sets it to "enable", and any other choice leaves it
     * unchanged. Auto upload is enabled in every case.
     */
    @Override
    public void onVideoUploadChoice(int which) {
        switch (which) {
            case 1:
                prefsEditor.putString("UploadVideo", "");
                prefsEditor.apply();
                break;
            case 2:
                prefsEditor.putString("UploadVideo", "enable");
                prefsEditor.apply();
                break;

        }
        updateAutoUpload(true);
    }

    @Override
    public void onUploadCancel(int categoryId) {

        // A queued category is only asked about: dialog 40 receives the category id and the rows
        // stay until the user confirms. Otherwise the rows are deleted at once.
        if (adapter.isQueued(categoryId)) {

            AppLogger.appendLog(this, "BackupallActivity_New -> onCancelClickListener() called----- >>>>" + categoryId);

            showCancelConfirm(40, categoryId);
        } else {
            // The category id is bound as a selection argument rather than concatenated into the
            // clause.
            String where = UploadColumns.category + " = ?";
            String[] selectionArgs = {
                    String.valueOf(categoryId)
            };
            // Delete the data that is being uploaded
            getContentResolver().delete(MyIDriveOnlineProvider.uploadCategoryTableUri, where,
                    selectionArgs);

            where = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(categoryId)) + " AND uploadstatus=" + DatabaseUtils.sqlEscapeString("3");

            getContentResolver().delete(MyIDriveOnlineProvider.uploadInfoUri, where, null);

            if (loadingDialog != null && adapter.isQueued(categoryId))
                loadingDialog.cancelBackupNotification(getApplicationContext());

            if (categoryId == 1 || categoryId == 2) {
                BackupUtility.updateTotalProcessedCounts(this, categoryId);
                try {
                    if (DashboardActivityNew.processingCategories != null)
                        DashboardActivityNew.processingCategories.remove(categoryId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            updateSelectAllState();
        }

        AppLogger.appendLog(this, "BackupallActivity_New -> onCancelClickListener() upload cancelled by the user ----- >>>>" + categoryId);


    }

    @Override
    public void onResult(boolean bool, View ctv, int which, String tag) {
        if (bool) {
            switch (tag) {
                case "BackupNow":
                    startBackupNow();
                    break;
                case "AutoCameraUpload":
                    SharedPreferences prefs = getSharedPreferences("IDrivePremissionFile", MODE_PRIVATE);
                    isFirstRun = prefs.getBoolean("isNeverAskAgain", isFirstRun);

                    // An unchecked switch means the user is turning auto upload on. Missing photo
                    // and video permissions are requested first with code 15; otherwise the video
                    // preference decides.
                    if (!autoUploadSwitch.isChecked()) {
                        if (AppUtils.alwaysTrue()) {
                            ArrayList<String> notGranted = new ArrayList<>();

                            for (String perm : PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.PHOTOS, PermissionType.VIDEOS)) {
                                if (!PermissionChecker.INSTANCE.hasPermission(this, perm)) {
                                    notGranted.add(perm);
                                }
                            }
                            if (notGranted.size() > 0) {
                                ActivityCompat.requestPermissions(this, notGranted.toArray(new String[notGranted.size()]), 15);

                            } else {
                                checkVideoUploadPref();
                            }
                        } else {
                            checkVideoUploadPref();
                        }
                    } else {
                        updateAutoUpload(false);
                    }
                    break;
                case "Photos":
                    String extStorage = "/" + AppUtils.getDeviceIdentifier(getApplicationContext()) + "/Photos";
                    Intent photoIntent = new Intent(getApplicationContext(),
                            LoadGalleryForBackupAllActivity.class);
                    // With dedup set to "yes" the drive path is the top-level folder, e.g.
                    // "/Photos". Otherwise it sits under the device identifier, as "/<device
                    // id>/Photos".
                    if (dedupPrefs.getString("dedup", "no").equalsIgnoreCase("yes"))
                        photoIntent.putExtra("drivepath", "/Photos");
                    else
                        photoIntent.putExtra("drivepath", extStorage);
                    photoIntent.putExtra("displaytype", "photo");
                    photoIntent.setFlags(0x4000000
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Each picker uses its own request code (1, 2, 6 or 7), so onActivityResult
                    // can tell the results apart.
                    startActivityForResult(photoIntent, 1);
                    break;
                case "Videos":
                    String videoStorage = "/" + AppUtils.getDeviceIdentifier(getApplicationContext()) + "/Videos";
                    Intent videoIntent = new Intent(getApplicationContext(),
                            LoadGalleryForBackupAllActivity.class);
                    if (dedupPrefs.getString("dedup", "no").equalsIgnoreCase("yes"))
                        videoIntent.putExtra("drivepath", "/Videos");
                    else
                        videoIntent.putExtra("drivepath", videoStorage);
                    videoIntent.putExtra("displaytype", "video");
                    videoIntent.setFlags(0x4000000
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(videoIntent, 2);
                    break;
                case "Music":
                    String musicStorage = "/" + AppUtils.getDeviceIdentifier(getApplicationContext()) + "/Music";
                    Intent musicIntent = new Intent(getApplicationContext(),
                            MusicAlbumsListActivity.class);
                    if (dedupPrefs.getString("dedup", "no").equalsIgnoreCase("yes"))
                        musicIntent.putExtra("drivepath", "/Music");
                    else
                        musicIntent.putExtra("drivepath", musicStorage);
                    musicIntent.setFlags(0x4000000 | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(musicIntent, 6);
                    break;
                case "Other Files":
                    Intent fileOtherIntent = new Intent(getApplicationContext(), OtherFilesListingActivity.class);
                    fileOtherIntent
                            .setFlags(0x4000000 | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(fileOtherIntent, 7);
                    break;

            }
        } else {
            // A negative result turns a checked switch off and reconciles video uploads. With the
            // switch already off, it only shows the no-internet toast.
            if (autoUploadSwitch.isChecked()) {
                autoUploadSwitch.setChecked(false);
                reconcileVideoUploads();
            } else {
                Toast.makeText(getApplicationContext(), AppUtils.getNoInternetMessage(this), android.widget.Toast.LENGTH_SHORT).show();
            }
        }

    }

    public void updateAutoUpload(boolean isEnabled) {
        if (isEnabled)
            enableAutoCameraUpload();
        else
            reconcileVideoUploads();


    }

    public void showInfoDialog(int id) {
        // The fragment tag is the id plus "_dialog", e.g. 28 gives "28_dialog". The same tag is
        // used for lookup and for show.
        FragmentTransaction ft = getSupportFragmentManager().p();
        Fragment prev = getSupportFragmentManager().i0(
                String.valueOf(id) + "_dialog");
        if (prev != null) {
            ft.m(prev);
        }
        ErrorDialog mDialog = new ErrorDialog(id,
                this);
        mDialog.show(ft, String.valueOf(id) + "_dialog");
    }

    public void startBackupNow() {
        // The categories are queued before backupAllRequested is set.
        addToUploadCategoryDb();
        backupAllRequested = true;
    }

    public void showCancelConfirm(int id, int category) {
        FragmentTransaction ft = getSupportFragmentManager().p();
        Fragment prev = getSupportFragmentManager().i0(
                String.valueOf(id) + "_dialog");
        if (prev != null) {
            ft.m(prev);
        }
        ErrorDialog mDialog = new ErrorDialog(id);
        // The category travels in the dialog arguments under the key "category".
        Bundle args = new Bundle();
        args.putInt("category", category);
        mDialog.setArguments(args);
        mDialog.show(ft, String.valueOf(id) + "_dialog");
    }

    public void handleAutoUploadToggle(boolean v) {
        if (AppUtils.isNetworkConnected(this)) {
            SharedPreferences prefs = getSharedPreferences("IDrivePremissionFile", MODE_PRIVATE);
            isFirstRun = prefs.getBoolean("isNeverAskAgain", isFirstRun);


            // The switch's current state decides the action: unchecked means turning auto upload
            // on.
            if (!autoUploadSwitch.isChecked()) {
                if (AppUtils.alwaysTrue()) {
                    PermissionGroups instance = PermissionGroups.INSTANCE;

                    PermissionType[] categories = new PermissionType[]{PermissionType.PHOTOS, PermissionType.VIDEOS};

                    final String[] permissions = instance.getPermissionsForCategories(PermissionType.PHOTOS, PermissionType.VIDEOS);

                    if (!PermissionChecker.INSTANCE.checkCategoryArray(this, categories)) {

                        ActivityCompat.requestPermissions(this, permissions, 15);
                    } else {
                        checkVideoUploadPref();
                    }
                } else {

                    checkVideoUploadPref();
                }
            } else {
                updateAutoUpload(false);
            }
        } else {
            // Offline, a checked switch is turned off and video uploads are reconciled. An
            // unchecked switch only shows the no-internet toast.
            if (autoUploadSwitch.isChecked()) {
                autoUploadSwitch.setChecked(false);
                reconcileVideoUploads();
            } else {
                Toast.makeText(getApplicationContext(), AppUtils.getNoInternetMessage(this), android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Method to start the backup now if the network is available
    public void checkBackupNowPermission() {
        if (AppUtils.isNetworkConnected(this)) {
            startBackupNow();
        } else {
            Toast.makeText(getApplicationContext(), AppUtils.getNoInternetMessage(this), android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * To show upgrade dialog
     *
     * @param id id passed to the upgrade dialog
     */
    void showUpgradeDialog(int id) {
        UpgradeDialog mDialog = new UpgradeDialog(id);
        mDialog.z0(getSupportFragmentManager(), "upgrade");
    }


    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    public void prepareCategoryMap() {
        HashMap<Integer, Integer> map;

        SharedPreferences prefs = getSharedPreferences("IDrivePremissionFile", MODE_PRIVATE);
        isFirstRun = prefs.getBoolean("isNeverAskAgain", isFirstRun);


        if (AppUtils.alwaysTrue()) {
            pendingCategories = new ArrayList<>();

            for (int x = 0; x < allCategories.length; x++) {
                PermissionType category = allCategories[x];
                if (!PermissionChecker.INSTANCE.checkCategoryArray(this, category)) {
                    pendingCategories.add(category);
                }
            }


            // If any category still lacks permissions, dialog 62 is shown and no selection is
            // stored. pendingCategories keeps those categories for checkPermissionsBeforeUpload.
            if (pendingCategories.size() > 0) {
                showInfoDialog(62);
            } else {
                // All eight category ids 0 to 7 are selected with value 1, and busy is cleared
                // before storing.
                map = new HashMap<>();
                map.put(0, 1);
                map.put(1, 1);
                map.put(2, 1);
                map.put(3, 1);
                map.put(5, 1);
                map.put(4, 1);
                map.put(6, 1);
                map.put(7, 1);
                busy = false;
                storeSelectedCategories(map);
            }
        } else {
            map = new HashMap<>();
            map.put(0, 1);
            map.put(1, 1);
            map.put(2, 1);
            map.put(3, 1);
            map.put(5, 1);
            map.put(4, 1);
            map.put(6, 1);
            map.put(7, 1);
            busy = false;
            storeSelectedCategories(map);
        }
    }

    public void saveCountsAndUpdate(HashMap<Integer, Integer> counts) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), MODE_PRIVATE);
        String photoscountnotprotected = prefs.getString("photoscountnotprotected", null);
        String videoscountnotprotected = prefs.getString("videoscountnotprotected", null);

        // If a count is zero or missing, count the photos and videos stored on the device.
        SharedPreferences.Editor editor = prefs.edit();
        // A stored count of "0" is treated like a missing one and recounted from the device, so a
        // real zero is recounted on every call.
        if (photoscountnotprotected == null || photoscountnotprotected.equals("0")) {
            photoscountnotprotected = String.valueOf(BackupUtility.countImages(getApplicationContext()));
            editor.putString("photoscountnotprotected", photoscountnotprotected);
        }
        if (videoscountnotprotected == null || videoscountnotprotected.equals("0")) {
            videoscountnotprotected = String.valueOf(BackupUtility.countVideos(getApplicationContext()));
            editor.putString("videoscountnotprotected", videoscountnotprotected);
        }

        // Both counts are written in one apply, which runs even when nothing changed.
        editor.apply();


        HashMap<Integer, Integer> selectedCategories = new HashMap<>();
        // Only categories not yet in the adapter's selection are added, and existing choices are
        // kept. For example, selection {0=1} and counts {0=5, 1=3} add only 1=3, and only that
        // entry is passed to applySelectedCounts.
        for (Map.Entry<Integer, Integer> item : counts.entrySet()) {
            Integer k = item.getKey();
            Integer v = item.getValue();

            if (!this.adapter.selection.containsKey(k)) {
                this.adapter.selection.put(k, v);
                selectedCategories.put(k, v);

            }
        }

        updateSelectAllState();
        this.applySelectedCounts(selectedCategories);
    }

    public void toggleAutoUpload() {
        handleAutoUploadToggle(!autoUploadSwitch.isChecked());
    }

    @Override
    public void onTokenReceived(String response) {
        dismissUpgradeFragment();
        // The response is expected as "STATUS:payload", e.g. "SUCCESS:abc123" opens the web
        // dashboard with token "abc123". A response without any colon shows nothing, and only the
        // text between the first and second colon is used as the payload.
        if (response.contains(":")) {
            final String[] split = response.split(":");
            final String token = split[1];
            if (split[0].equalsIgnoreCase("SUCCESS")) {
                openWebDashboard(token);
            } else if (token
                    .equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                AppUtils.showMessage(
                        BackupallActivtiy_New.this, getApplicationContext(),
                        getResources().getString(
                                R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (!token.equalsIgnoreCase(getResources().getString(
                    R.string.server_error_connection_msg))) {

                AppUtils.showServerMessage(BackupallActivtiy_New.this,
                        getApplicationContext(), token);
            }
        }
    }

    /**
     * Method to get current category in an active state
     *
     * @return id of current category
     */

    public int getActiveCategoryId() {
        // Returns -1 when no row is active or the query fails. Only the first active row is read,
        // and the cursor is always closed.
        int categoryId = -1;
        Cursor cursor = null;
        try {
            String where = UploadColumns.active + " = 1";
            cursor = getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, where, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    categoryId = cursor.getInt(cursor.getColumnIndex(UploadColumns.category));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return categoryId;
    }

    /**
     * Method to get the status of the category in an active state
     *
     * @return status of current category
     */


    public int getActiveCategoryStatus() {
        // Uses the same query as getActiveCategoryId; -1 means no active row or a failed query.
        int status = -1;
        Cursor cursor = null;
        try {
            String where = UploadColumns.active + " = 1";
            cursor = getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, where, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndex(UploadColumns.status));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    public void startUpgradeCheck() {
        // The upgrade dialog is shown before the task starts, and onTokenReceived dismisses it
        // when the reply arrives.
        showUpgradeDialog(0);
        upgradeLoader = new GetTokenTask(getApplicationContext(),
                BackupallActivtiy_New.this);
        upgradeLoader.execute(BackgroundTask.taskType, "upgrade");
    }

    public void goToDashboard() {
        // The static flags are set before the dashboard starts. FLAG_ACTIVITY_CLEAR_TOP reuses an
        // existing dashboard, and finish removes this screen.
        BaseActivity.isBackPressed = true;
        IDriveApplication.isForeground = false;
        Intent i = new Intent(getApplicationContext(), DashboardActivityNew.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    public void onRefresh() {
        reloadCategories();
    }

    public void openWebDashboard(String token) {
        final String deltaURL = "https://www.backupvault.example/desktop/Auto?token=";
        String deltaAddr = (deltaURL + token);
        Intent deltaBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse(deltaAddr));

        startActivity(deltaBrowserIntent);
    }

    @Override
    public void onCategoryTap(int categoryId) {
        requestCategoryPermissions(categoryId);
    }


    @Override
    public void cancelCategoryUpload(final int category) {

        // The dialog is shown on the calling thread before the worker starts. Each branch
        // dismisses it through runOnUiThread because the work below runs off the main thread.
        showInfoDialog(41);
        new Thread(new Runnable() {

            @Override
            public void run() {

                // Categories split into the same two groups as in onCategoryAction: 0, 3, 4 and 5
                // versus 1, 2, 6 and 7. Any other id does no work.
                switch (category) {


                    case 5:
                    case 4:
                    case 3:
                    case 0:
                        // Active statuses 4 and 5 take the second branch. The status is queried
                        // from the provider once for each comparison.
                        if (getActiveCategoryStatus() != 4 && getActiveCategoryStatus() != 5) {

                            markCategoryFiles(category);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDialog(41);
                                }
                            });
                            // The upload work is restarted only when the cancelled category is the
                            // one marked active. The queue then advances synchronously on this
                            // worker thread.
                            if (getActiveCategoryId() == category) {

                                startUploadWork(category);
                                if (loadingDialog != null)
                                    loadingDialog.cancelBackupNotification(getApplicationContext());
                            }
                            UploadCategoriesHandler handler = new UploadCategoriesHandler(getApplicationContext());
                            handler.removeCurrentAndProcessNext();

                        } else {

                            markCategoryFiles(category);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDialog(41);
                                }
                            });
                            // In this branch the upload work is restarted whatever category is
                            // active. The queue advances on a further thread, so the notifications
                            // below are cancelled without waiting for it.
                            startUploadWork(category);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    UploadCategoriesHandler handler = new UploadCategoriesHandler(getApplicationContext());
                                    handler.removeCurrentAndProcessNext();
                                }
                            }).start();

                            if (loadingDialog != null) {
                                loadingDialog.cancelCategoryNotification(getApplicationContext(), category);
                                loadingDialog.cancelBackupNotification(getApplicationContext());
                            }

                            AppLogger.appendLog(BackupallActivtiy_New.this, ">>>>>> BackupallActivity_New -> cancelSelectedCategory() upload cancelled by the user <<<<<<" + category);

                        }
                        updateSelectAllState();

                        AppLogger.appendLog(BackupallActivtiy_New.this, ">>>>>> BackupallActivity_New -> cancelSelectedCategory() upload cancelled by the user 1 <<<<<<" + category);

                        break;
                    case 2:
                    case 1:
                    case 7:
                    case 6:
                        AppLogger.appendLog(BackupallActivtiy_New.this, ">>>>>> BackupallActivity_New -> cancelSelectedCategory() upload cancelled by the user <<<<<<" + category);
                        markCategoryFiles(category);
                        cancelPendingUploads(category);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog(41);
                            }
                        });
                        if (getActiveCategoryId() == category) {
                            startUploadWork(category);
                            if (loadingDialog != null)
                                loadingDialog.cancelBackupNotification(getApplicationContext());
                        }
                        // Cancelling category 1 also clears the stored "selectiveBackup" set.
                        if (category == 1) {
                            SharedPreferences.Editor editor = AppPrefs.getPrefs().edit();
                            editor.putStringSet("selectiveBackup", null);
                            editor.apply();
                        }

                        // Categories 1 and 2 also refresh their processed totals and are removed
                        // from DashboardActivityNew.processingCategories. An exception there is
                        // printed and ignored, so the cancel still completes.
                        if (category == 1 || category == 2) {
                            BackupUtility.updateTotalProcessedCounts(getApplicationContext(), category);
                            try {
                                if (DashboardActivityNew.processingCategories != null)
                                    DashboardActivityNew.processingCategories.remove(category);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        updateSelectAllState();

                }
            }
        }).start();
    }
}
