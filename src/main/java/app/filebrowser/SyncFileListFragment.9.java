package app.filebrowser;

import app.adapters.FileListAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.BrandingFragment;
import com.dordero.android.idriveonline.ShareMethod;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import app.cursor.FileListLoader;
import app.offline.OfflineStore;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import util.BackgroundTask;
import app.util.DeleteFilesTask;
import app.util.GetTokenTask;
import app.util.Md5Util;
import app.util.PushNotifier;
import app.util.Refreshable;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import app.util.UpdateListener;
import app.util.UrlListener;
import share.ShareListener;
import websocket2.WebSocketManager;

public class SyncFileListFragment extends Fragment implements SwipeRefreshLayout.j_2,
        androidx.loader.app.a_2.a_3<Cursor>, ShareResultCallback, Refreshable, StateCallback, ShareListener, ShareTargetFragment.TargetListener, TwitterAuthTask.AuthUrlListener, TweetTask.TweetFinishedListener, TwitterAuthDialog.TwitterLoginListener, UpdateListener, UrlListener, BackupListFragment.ItemsListener, GetTokenTask.ResultListener, ListFragment.OptionsListener {

    private static Boolean DEFAULT_SYNC_FLAG = false;
    public final int requestCode;
    public boolean isFullscreen = false;
    public String currentPath = "";
    public TextView loadingText = null;
    public RecyclerView recyclerView = null;
    public SwipeRefreshLayout swipeRefresh;
    public String currentCategory = "";
    public FileListLoader syncTask2 = null;
    public boolean backgroundFlag;
    ActionListener actionListener;
    Activity hostActivity;
    ShareMethod accountInfo;
    GetTokenTask itemSelector;
    public FileListAdapter adapter = null;
    String lastSearch;
    public boolean restoreOnResume = false;
    public String breadcrumbPath = "";
    public boolean hasSelection = false;
    public ActionMode actionMode = null;
    ScrollListener adapter2;
    private boolean isCancelled;
    private boolean isPaused2;
    private boolean isCreated;
    private TextView statusText;
    private TweetTask contextMenuHelper;
    private androidx.appcompat.app.a_2 actionBar;
    private String category = null;
    private androidx.fragment.app.e_2 activeDialog = null;
    private String actionType;
    private String destinationRoot = "";
    private boolean isLoading = false;
    private TextView countView = null;
    private ImageView emptyIcon = null;
    private int viewMode = 0;
    private boolean isConnected = false;
    private boolean hasLoaded2 = false;
    LinearLayoutManager layoutManager = null;
    public TextView emptyText = null;
    public TextView filePathView = null;
    public ProgressBar progressBar = null;
    private DeleteFilesTask copyTask = null;
    private com.facebook.f_2 facebookSession = null;
    public ImageView dummyView = null;
    OfflineStore itemSorter = new OfflineStore();

    public String getThumbnailUrl(String result, String currentPath2, String result2) {
        SharedPreferences prefs = AppPrefs.getPreferences();
        String result3 = "";
        String pwdPassword = prefs.getString("encpassword", "");
        String username = prefs.getString("idrivesync_username", "");
        String password = prefs.getString("idrivesync_password", "");
        String serverAddress = prefs.getString("idrive_sync_server_address", "");
        String pwdForDecryptionEncrypted = "";
        if (pwdPassword != null) {
            pwdForDecryptionEncrypted = pwdPassword;
        }
        if (!pwdForDecryptionEncrypted.equalsIgnoreCase("")) {
            pwdForDecryptionEncrypted = AppUtils.encryptPassword(requireActivity().getApplicationContext(), pwdForDecryptionEncrypted);
        }
        String version = AppUtils.lookupValue(requireActivity().getApplicationContext(), result, currentPath2, true);
        StringBuilder sb = new StringBuilder();
        sb.append(currentPath2);
        sb.append(result);
        sb.append(result2);
        Md5Util.md5(sb.toString());
        String file = "";
        if (currentPath2.endsWith("/")) {
            file = currentPath2 + result;
        } else {
            file = currentPath2 + "/" + result;
        }
        try {
            result3 = "https://" + serverAddress + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p=" + URLEncoder.encode(file, "UTF-8") + "&thumbnail_type=I&version=" + version + "&pvtkey=" + URLEncoder.encode(pwdForDecryptionEncrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result3;
    }

    @Override
    public void copyPublicLink() {
        accountInfo = ShareMethod.COPY_PUBLIC_LINK;
        startFileTask("", "");
    }

    public void checkUpgrade() {
        showDialog(16);
        itemSelector = new GetTokenTask(requireActivity().getApplicationContext(), this);
        itemSelector.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{"upgrade"});
    }

    @Override
    public void onSharedItems(String username, ArrayList<String> myParam, String pwdActionState, boolean isAccountIdrive) {
        SharedPreferences prefs;
        dismissDialog(5);
        if (!hostActivity.isFinishing()) {
            String resultMeta = copyTask.getResult();
            if (resultMeta != null) {
                if (resultMeta.equalsIgnoreCase("SUCCESS")) {
                    prefs = AppPrefs.getPreferences();
                    String webSocketServer = prefs.getString("syncWebSocketServerName", "");
                    if (webSocketServer.isEmpty()) {
                        new PushNotifier(requireActivity().getApplicationContext()).execute(new String[]{"", "1004"});
                    } else {
                        WebSocketManager.INSTANCE.getController().send(1004);
                    }
                    Iterator it = myParam.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        String d = (String) it.next();
                        String path = "/";
                        if (d.endsWith("/")) {
                            d = d.substring(0, d.lastIndexOf("/"));
                        }
                        // Split the entry into its parent folder and its name
                        int lastIndexOf = d.lastIndexOf("/");
                        int lastSlashIdx2 = lastIndexOf;
                        String fileName = d.substring(lastIndexOf + 1);
                        String filePath = d.substring(0, lastSlashIdx2);
                        if (!filePath.equalsIgnoreCase("")) {
                            path = filePath;
                        }
                        AppUtils.deleteDownloadRecord(requireActivity().getApplicationContext(), path, fileName);
                        OfflineStore.setFolderFlag(requireActivity().getApplicationContext(), path, fileName, "1");
                        AppUtils.deleteFileRecord(requireActivity().getApplicationContext(), path, fileName);
                        AppUtils.setFileField(path, fileName, requireActivity().getApplicationContext(), "1");
                        AppUtils.deleteTempFile(requireActivity().getApplicationContext(),path,fileName);
                        AppUtils.removeCacheEntry(requireActivity().getApplicationContext(), path,fileName);
                        SharedPreferences.Editor editData = prefs.edit();
                        if (prefs.getString("issyncquotafull", "true").equalsIgnoreCase("true")) {
                            editData.putString("issyncquotafull", "false");
                            editData.apply();
                        }
                        try {
                            ((SyncFileListActivity) hostActivity).onDownloadFinished(d);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    adapter.selection.clearSelection();
                    if (syncTask2 != null) {
                        syncTask2.cancelLoad();
                    }
                    if (adapter.getItemCount() != myParam.size()) {
                        actionListener.onItemRemoved(0, "sync");
                    } else {
                        actionListener.hideProgress();
                    }
                    if (myParam.size() > 1) {
                        Toast.makeText(requireActivity().getApplicationContext(), R.string.SUCCESS_DELETE_ITEM, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT).show();
                    }
                } else if (resultMeta.equals("")) {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_DELETE, Toast.LENGTH_SHORT).show();
                } else if (resultMeta.toLowerCase().contains("invalid username or password") || resultMeta.equalsIgnoreCase("INVALID PASSWORD")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskMultipleDeleteCompleted() :: " + resultMeta);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                } else if (destinationRoot.equalsIgnoreCase("you are trying to access a canceled account.")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskMultipleDeleteCompleted() 1:: " + resultMeta);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
                } else if (resultMeta.contains("ACCOUNT IS BLOCKED")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskMultipleDeleteCompleted() 2:: " + resultMeta);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
                } else if (destinationRoot.indexOf("INVALID SERVER ADDRESS") != -1) {
                    startSyncLogin();
                    AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
                } else if (destinationRoot.contains("ACCOUNT NOT YET CONFIGURED")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskMultipleDeleteCompleted() 3:: " + resultMeta);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
                } else if (destinationRoot.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskMultipleDeleteCompleted() 4:: " + resultMeta);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                } else if (destinationRoot.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                } else if (destinationRoot.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                    AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
                } else if (!resultMeta.equalsIgnoreCase("")) {
                    Toast.makeText(requireActivity().getApplicationContext(), resultMeta, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void openFolder(String categoryName, String dirPath) {
        String str;
        String str2 = dirPath;
        // Reset the detail pane when it is shown
        if (requireActivity().getSupportFragmentManager().h0(R.id.id_detailfragment) != null) {
            BrandingFragment brandingFragment = new BrandingFragment();
            requireActivity().getSupportFragmentManager().p().s(R.id.id_detailfragment, brandingFragment).i();
        }
        if (requireActivity().getRequestedOrientation() == 0) {
            isLoading = true;
            if (!isFullscreen) {
                if (!activeDialog.isVisible()) {
                    showDialog(1);
                }
                restoreOnResume = true;
            }
            requireActivity().setRequestedOrientation(-1);
        }
        requireActivity().invalidateOptionsMenu();
        countView.setVisibility(View.GONE);
        adapter.setCursor(null);
        loadingText.setText(R.string.MESG_LOADING);
        loadingText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        countView.setVisibility(View.GONE);
        currentPath = str2;
        currentCategory = categoryName;
        if (dirPath == null || dirPath.equalsIgnoreCase("")) {
            currentPath = "/";
        }
        if (currentCategory == null || currentCategory.equalsIgnoreCase("")) {
            currentCategory = "Sync";
        }
        if (currentPath.length() <= 1 || !currentPath.endsWith("/")) {
            str = currentPath;
        } else {
            currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
            str = currentPath;
        }
        if (!currentPath.equals("/")) {
            if (actionType.equalsIgnoreCase("copy")) {
                actionBar.K(R.string.copy_to);
            } else if (actionType.equalsIgnoreCase("move")) {
                actionBar.K(R.string.move_to);
            } else {
                actionBar.L(AppUtils.abbreviateString(AppUtils.abbreviateString(currentCategory)));
            }
            if (currentPath.equals("/") || currentPath.equals("")) {
                filePathView.setText(R.string.home);
            } else {
                if (!hasSelection) {
                    breadcrumbPath += "/" + AppUtils.abbreviateString(AppUtils.abbreviateString(currentCategory));
                }
                filePathView.setText(breadcrumbPath);
            }
        } else {
            if (actionType.equalsIgnoreCase("copy")) {
                actionBar.K(R.string.copy_to);
            } else if (actionType.equalsIgnoreCase("move")) {
                actionBar.K(R.string.move_to);
            } else {
                actionBar.L(AppUtils.abbreviateString(AppUtils.abbreviateString(getResources().getString(R.string.sync))));
            }
            filePathView.setText(R.string.home);
        }
        if ((category == null || !category.equalsIgnoreCase("search") && !category.equalsIgnoreCase("shortcut")) && DEFAULT_SYNC_FLAG) {
            reloadList("", 0);
        } else {
            AppUtils.countBackupItems(str, requireActivity().getApplicationContext(), true);
            reloadList("", 1);
        }
    }

    public void openDesktopAuth(String str) {
        String authUrl = "https://www.cloudstore.example/cloud/desktop/Auto?token=" + str;
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(authUrl));
        startActivity(intent);
    }

    public String getSyncState(Context context, String str, String str2, String str3) {
        return itemSorter != null ? itemSorter.getSyncState(context, str, str2, str3) : "0";
    }

    class ScrollListener extends RecyclerView.t_2 {
        public ScrollListener() {
        }

        @Override
        public void a(RecyclerView recyclerView, int i) {
            super.a(recyclerView, i);
        }

        @Override
        public void b(RecyclerView recyclerView, int i, int i2) {
            boolean z = true;
            super.b(recyclerView, i, i2);
            if (actionType.equalsIgnoreCase("copy") || actionType.equalsIgnoreCase("move")) {
                swipeRefresh.setEnabled(false);
            } else if (swipeRefresh != null && recyclerView != null && layoutManager != null) {
                // Pull-to-refresh only while the list sits at its very top
                if (swipeRefresh.h() || layoutManager.k2() != 0 || (SyncFileListFragment.this.recyclerView.getChildAt(0) != null && SyncFileListFragment.this.recyclerView.getChildAt(0).getTop() != 0)) {
                    z = false;
                }
                if (actionMode == null) {
                    swipeRefresh.setEnabled(z);
                }
            }
        }
    }

    public interface ActionListener {
        void onItemChosen(int i, String str, String str2);

        void onItemRemoved(int i, String str);

        void hideProgress();

        void onItemsAction(int i, String str, String str2, String str3, String str4);
    }
}
