package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.browse.DedupListener;
import app.listeners.DeleteListener;
import app.listeners.NicknameListener;
import app.listeners.ShareListener;
import app.permission.PermissionUtils;
import app.permissions.PermissionGroups;
import app.tasks.FileOperationTask;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.FileListAdapter2;
import app.util.HttpDiskCache;
import app.util.ImageCache;
import app.util.Refreshable;
import app.util.ResultHandler;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import app.util.UpdateListener;
import app.util.UrlListener;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService;
import java.util.ArrayList;
import java.util.Arrays;
import permission.PermissionChecker;
import permission2.PermissionType;

/**
 * Fragment that lists the files of the account.
 */
public class FileListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>,
        ShareResultCallback, Refreshable, StateCallback, ShareListener, ShareTargetFragment.TargetListener, TwitterAuthTask.AuthUrlListener,
        TweetTask.TweetFinishedListener, TwitterAuthDialog.TwitterLoginListener, UpdateListener, UrlListener, FileOperationTask.ItemsListener, ResultHandler.ResultListener, NicknameListener, DeleteListener, DedupListener {

    private CallbackManager facebookManager = null;
    private t3.a_2 cloudClient = null;
    public FileListAdapter2 adapter = null;
    /**
     * With isDirty, cancelled and deduplicated, this flag selects the action that resumes after a
     * successful OTP check in onActivityResult.
     */
    private boolean isOfflineQueued;
    String accountId2;
    /**
     * These values are kept while another screen or permission prompt is open, so the interrupted
     * action can be replayed with the same arguments.
     */
    String parentPath,folderName,folderId,newFolderName,renameTo, fileId, copiedPath, lastActionMessage;
    String otpVerificationResponse;
    public String deviceType;
    private boolean cancelled, isDirty;
    private ActionMode actionMode2;
    CheckBox selectAllBox;
    boolean deduplicated;
    private GalleryFileUploadJobIntentService galleryUploadService;
    OfflineJobIntentService offlineJobService;
    private HttpDiskCache adapterCallback;
    public Boolean autoLoadMore;
    public boolean isRefreshing, backupRunning;
    private boolean hasSessionSupport, hasAccountSupport;
    private BroadcastReceiver backupReceiver, mediaRefreshReceiver;
    public RefreshReceiver refreshReceiver;
    public boolean isDownloadPending;
    private BroadcastReceiver uploadReceiver;
    private FacebookCallback<q3.b_2> facebookCallback;
    Activity hostActivity;
    Context appContext;
    private LinearLayout bottomBar;
    public LinearLayout bottomBar2;
    private Button actionButton;
    DialogCallback listener;
    private Boolean hasPendingOffline;

    /**
     * The host activity must implement this. onAttach casts it and fails the attach otherwise.
     */
    public interface DialogCallback {
        public void onDialogConfirmed(int id, String arg0, String arg1, String arg2, String arg3);

        public void onDialogCancelled();

        public void onDialogDismissed(int dialogID, String filePath);

        public void onDialogAction(int option, String action, String filePath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is handed to the Facebook callback manager first, whatever the request
        // code, so a login or share flow started through the SDK can complete.
        facebookManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 331 carries a server status in the "Result" extra
        if (resultCode == 331) {
            if (data == null)
                return;
            String result = data.getStringExtra("Result");
            // A result screen that returns no "Result" text gets a generic error rather than being
            // ignored.
            if (result == null) {
                AppUtils.showErrorDialog(requireActivity(), appContext, appContext.getResources().getString(R.string.ERROR_EXCEPTION));
                return;
            }
            if (result != null && result.equalsIgnoreCase("SUCCESS")) {
                showShareSuccessDialog();
            } else {
                // Credential failures are a case-insensitive "invalid username or password"
                // anywhere in the text, or exactly "INVALID PASSWORD". They skip this block and
                // wipe local data at the else branch below.
                if (result != null && !result.toLowerCase().contains("invalid username or password") && !result.equalsIgnoreCase("INVALID PASSWORD")) {
                    if (result.contains("INVALID SERVER ADDRESS") || result.contains("ACCOUNT NOT YET CONFIGURED")) {
                        // If both markers are present, the invalid-server path wins and data is
                        // kept. Data is wiped only for "ACCOUNT NOT YET CONFIGURED" alone. Both
                        // checks are case-sensitive, unlike the equalsIgnoreCase tests around
                        // them.
                        if (!result.contains("INVALID SERVER ADDRESS")) {
                            AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onActivityResult() 1:: " + result);
                            AppUtils.deleteAllData(appContext);
                            AppUtils.showLogoutMessage(appContext, requireActivity().getResources().getString(R.string.accountnotyetconfigured));
                        } else {
                            reauthenticate();
                            AppUtils.showErrorDialog(requireActivity(), appContext, requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
                        }
                    } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                        AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onActivityResult() 2:: " + result);
                        AppUtils.deleteAllData(appContext);
                        AppUtils.showLogoutMessage(appContext, requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                    } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                        AppUtils.showMaintenanceDialog(requireActivity(), appContext, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                    } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                        AppUtils.showErrorDialog(requireActivity(), appContext, getResources().getString(R.string.server_error_connection_msg));
                    } else if (!result.equalsIgnoreCase("")) {
                        AppUtils.showErrorDialog(requireActivity(), appContext, result);
                    }
                } else {
                    // A rejected password logs the user out and clears all stored account data.
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onActivityResult() :: " + result);
                    AppUtils.deleteAllData(appContext);
                    AppUtils.showLogoutMessage(appContext, requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                }
            }
        } else if (requestCode == 3023) {
            if (data == null)
                return;
            // The trusted-device check passes only on an exact, case-sensitive "SUCCESS". A
            // missing extra or any other text silently ends the flow.
            otpVerificationResponse = data.getStringExtra("VerifyTrustedDeviceOTPTaskResponse");
            if (otpVerificationResponse == null)
                return;
            if (!otpVerificationResponse.equals("SUCCESS"))
                return;
            // Only the first set flag is acted on, checked in this order: offline queue, then
            // dirty list, then cancelled, then deduplicated. The fallback adds the selection to
            // offline.
            if (isOfflineQueued)
                checkTrustedDevice();
            else if (isDirty)
                checkTrustedDeviceAndLoad();
            else if (cancelled) {
                finishActionMode(actionMode2);
            } else if (deduplicated)
                showDeviceDialog(37, accountId2, folderId, parentPath);
            else {
                // The offline copy runs off the main thread. Dialog 39 is dismissed, the list
                // refreshed and the toast shown only after it finishes, back on the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        addFilesToOffline();
                        if (requireActivity() != null) {
                            requireActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dismissNumberedDialog(39);
                                    adapter.refresh();
                                    Toast.makeText(requireActivity().getApplicationContext(), R.string.FILES_ADDED_TO_OFFLINE, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        } else if (requestCode == 5865735) {
            // The pending action is retried with the arguments saved in the fields before leaving
            // the screen. If storage is still denied, it is requested again instead.
            if (PermissionUtils.hasStoragePermission(hostActivity))
                toggleItemSelection(lastActionMessage, folderName, newFolderName, renameTo, fileId, copiedPath, selectAllBox);
            else
                PermissionUtils.requestStoragePermission(requireActivity(), 1, true);
        } else if (requestCode == 4578566) {
            if (PermissionUtils.hasStoragePermission(hostActivity))
                addItemSelection(lastActionMessage, folderName, newFolderName, renameTo, fileId, copiedPath, selectAllBox, deviceType);
            else
                PermissionUtils.requestStoragePermission(requireActivity(), 1, true);
        } else if (requestCode == 929296) {
            if (!PermissionUtils.hasStoragePermission(hostActivity))
                PermissionUtils.requestStoragePermission(requireActivity(), 1, true);
            else
                checkTrustedDevice();
        } else if (requestCode == 767785 || requestCode == 1233444) {
            PermissionChecker instance = PermissionChecker.INSTANCE;
            Context context = appContext;
            // The requests below run only when the combined check fails. Storage comes first. Once
            // storage is granted, only the missing contacts, calendar, SMS and call-log
            // permissions are asked for.
            if (!instance.checkCategoryArray(context, new PermissionType[]{PermissionType.MANAGE_STORAGE, PermissionType.CONTACTS, PermissionType.CALENDAR, PermissionType.CALL_LOGS, PermissionType.SMS})) {
                if (PermissionUtils.hasStoragePermission(appContext)) {
                    ArrayList<String> permissions = new ArrayList<>();
                    if (!PermissionUtils.hasContactsPermission(appContext))
                        permissions.addAll(Arrays.asList(app.permissions.PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.CONTACTS)));
                    if (!PermissionUtils.hasCalendarPermission(appContext))
                        permissions.addAll(Arrays.asList(app.permissions.PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.CALENDAR)));
                    if (!PermissionUtils.hasSmsPermission(appContext))
                        permissions.addAll(Arrays.asList(app.permissions.PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.SMS)));
                    if (!PermissionUtils.hasCallLogPermission(appContext))
                        permissions.addAll(Arrays.asList(app.permissions.PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.CALL_LOGS)));
                    if (requestCode == 767785) {
                        // The incoming request code is reused so the permission result can still
                        // tell which flow asked: 767785 goes on to the trusted-device check,
                        // 1233444 to the filter reset.
                        String[] strings = permissions.toArray(new String[0]);
                        ActivityCompat.requestPermissions(requireActivity(), strings, 767785);
                    } else if (requestCode == 1233444) {
                        String[] strings = permissions.toArray(new String[0]);
                        ActivityCompat.requestPermissions(requireActivity(), strings, 1233444);
                    }
                } else
                    PermissionUtils.requestStoragePermission(requireActivity(), 1, true);
            } else {
                // When the combined check passes, the flow continues directly without prompting.
                if (requestCode == 767785) {
                    checkTrustedDevice();
                } else if (requestCode == 1233444) {
                    resetFilterCursor();
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            hostActivity = activity;
            // A host that does not implement DialogCallback makes the cast throw. It is rethrown
            // with the activity named in the message.
            listener = (DialogCallback) activity;
            appContext = activity.getApplicationContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        ImageCache.ImageCacheBuilder cacheBuilder = new ImageCache.ImageCacheBuilder(
                requireActivity(), "thumbs");
        cacheBuilder.setMemCacheSizePercent(requireActivity(), 0.1f);
        adapterCallback = new HttpDiskCache(requireActivity(), 50);
        adapterCallback.setLoadingImage(R.drawable.jpeg_ft);
        adapterCallback.addImageCache(
                requireActivity().getSupportFragmentManager(),
                cacheBuilder);
        adapterCallback.setImageFadeIn(true);

        // The receiver is created before registration below, since registering needs the instance.
        refreshReceiver = new RefreshReceiver();
        galleryUploadService = new GalleryFileUploadJobIntentService();
        offlineJobService = new OfflineJobIntentService();

        AppUtils.registerReceiver(hostActivity.getApplicationContext(), backupReceiver, new IntentFilter("com.dordero.android.workmanager.FilesDownloadWorkManager"));
        // Receivers are registered on the application context, so unregistering has to use that
        // same context.
        AppUtils.registerReceiver(hostActivity.getApplicationContext(), refreshReceiver, new IntentFilter("com.dordero.android.idriveonline.FileFragment_new.updatefilelist"));
        AppUtils.registerReceiver(hostActivity.getApplicationContext(), mediaRefreshReceiver, new IntentFilter("com.dordero.android.idriveonline.offlineprogress"));

        //Initialize the facebook instance and the required callbacks.
        FacebookSdk.sdkInitialize(requireActivity().getApplicationContext());
        // The same manager receives activity results in onActivityResult, so it exists before any
        // Facebook login or share can start.
        facebookManager = CallbackManager.Factory.create();
        n3.m_2.e().p(facebookManager, new FacebookCallback<n3.o_2>() {
            @Override
            public void onSuccess(n3.o_2 loginResult) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
        cloudClient = new t3.a_2(this);
        cloudClient.g(facebookManager, facebookCallback);
        this.hasSessionSupport = t3.a_2.r(s3.f_2.class);
        hasAccountSupport = t3.a_2.r(s3.t_2.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Each broadcast on the file-list update action reloads the list through the adapter.
     */
    public class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context contexts, Intent i) {
            adapter.refresh();
        }
    }
}
